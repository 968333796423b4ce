package pt.elsif.bluetoothprinterlib;

/**
 * Barcode type identifiers
 */
public class BarCodeTypes_2D {

    /**
     * UPC-A
     */
    public static final int BCode2D_UPCA = 1;

    /**
     * UPC-A (2 additional barcode digits)
     */
    public static final int BCode2D_UPCA2 = 2;

    /**
     * UPC-A (5 additional barcode digits)
     */
    public static final int BCode2D_UPCA5 = 3;

    /**
     * UPC-E0 (normal)
     */
    public static final int BCode2D_UPCE = 4;

    /**
     * UPC-E0 (2 additional barcode digits)
     */
    public static final int BCode2D_UPCE2 = 5;

    /**
     * UPC-E0 (5 additional barcode digits)
     */
    public static final int BCode2D_UPCE5 = 6;

    /**
     * EAN 13~Japanese Article Number
     */
    public static final int BCODE2D_EAN13 = 7;

    /**
     * EAN 13 (2 additional digits)
     */
    public static final int BCODE2D_EAN132 = 8;

    /**
     * EAN 13 (5 additional digits)
     */
    public static final int BCODE2D_EAN135 = 9;

    /**
     * EAN 8~Japanese Article Number
     */
    public static final int BCODE2D_EAN8 = 10;

    /**
     * EAN 8 (2 additional digits)
     */
    public static final int BCODE2D_EAN82 = 11;

    /**
     * EAN 8 (5 additional digits)
     */
    public static final int BCODE2D_EAN85 = 12;

    /**
     * CODE 39 (nomal)
     */
    public static final int BCODE2D_CODE39 = 13;

    /**
     * CODE 39 (internal spacing)
     */
    public static final int BCODE2D_CODE39C = 14;

    /**
     * Extended CODE 39 (nomal)
     */
    public static final int BCODE2D_CODEF39 = 15;

    /**
     * Extended CODE 39 (internal spacing)
     */
    public static final int BCODE2D_CODEF39C = 16;

    /**
     * CODE 93
     */
    public static final int BCODE2D_CODE93 = 17;

    /**
     * CODE 128
     */
    public static final int BCODE2D_128 = 18;

    /**
     * UCC/EAN-128
     */
    public static final int BCODE2D_UCCEAN128 = 19;

    /**
     * CODABAR/NW-7
     */
    public static final int BCODE2D_CODABAR = 20;

    /**
     * CODABAR/NW-7 (16 letters)
     */
    public static final int BCODE2D_CODABAR16 = 21;

    public static final int BCode2D_DEFAULTS = -1;
}
