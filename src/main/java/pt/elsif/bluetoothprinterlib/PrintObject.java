/*
 * Holds one queued print entry: control codes sent first, then an optional payload printed after
 * them.
 */
package pt.elsif.bluetoothprinterlib;

class PrintObject {
    public String controlString;
    public Object printObj;

    public PrintObject(){
        // Empty rather than null, since the sending loop calls length() on every control string.
        controlString = "";
        printObj = null;
    }

    public PrintObject(String control, Object printObject){
        controlString = control;
        printObj = printObject;

    }
}
