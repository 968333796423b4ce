/*
 * Mutable holder that lets one call return a flag, message, number and text.
 */
package solnelia.elsif;

public class RetDiversos {
    public boolean boolResult = false;
    public String retMsg = "";
    public double dblResult = 0;
    public String strResult = "";

    public RetDiversos() {
    }

}
