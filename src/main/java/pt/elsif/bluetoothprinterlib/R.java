package pt.elsif.bluetoothprinterlib;

public final class R {
    private R() {
    }
}
