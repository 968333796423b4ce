/*
 * Drives a Bluetooth serial printer by queuing formatted lines and control codes and then writing
 * them over an RFCOMM socket. StartPrinter must succeed first, because it opens the socket and
 * creates the queue that the L, R and C placement methods and the font and barcode methods append
 * to. Each queued PrintObject pairs a '+'-separated string of decimal codes with an optional text
 * line, and the placement methods overwrite column ranges inside the last object's line. ShowList
 * streams the queue in order and then resets it. Images and QR codes flush the queue first and
 * then write straight to the same stream.
 */
package pt.elsif.bluetoothprinterlib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

public class SunmiV2 implements PrinterBase {

    private String mPrinterAddress = "", mLastErrorMessage = "";
    /**
     * mPrintCols sets the width of new filler lines and the wrap width in CheckStringLength;
     * changing it does not resize lines already filled.
     */
    private int mRequestCode = 0, mPrintCols = 32;
    private Context mctx;
    private float mPaperWidth = (float) 57.5;
    private BluetoothAdapter mBlueAdapter = null;
    private BluetoothSocket mBlueSocket = null;
    private BluetoothDevice mBlueDevice = null;
    private OutputStream mOutputStream = null;
    private InputStream mInputStream = null;
    /**
     * Print queue, created only by InitBuffer; it is null until StartPrinter connects, so the
     * placement methods need a successful connection first.
     */
    private ArrayList<PrintObject> m_printobj;
    /**
     * Font number and style flags that getFont combines into one control string; PFont_Base resets
     * all of them, while SetBold changes only the emphasis flag.
     */
    private int mtempfont = 0;
    private boolean memphasize = false, mdblheight = false, mdblwidth = false;
    /**
     * mDelayPrintObj is the sleep in milliseconds that ShowList takes before each byte or text
     * write.
     */
    private int mDelayPrintObj = 0, mNumPrintObj = 5;
    private PrinterBase.onBluetoothPrinterReadyListener mPrinterReady;

    public void setOnBluetoothPrinterReadyListener(PrinterBase.onBluetoothPrinterReadyListener listener) {
        mPrinterReady = listener;
    }

    public void PrinterBase_Const(Context ctx, BluetoothAdapter ba) {
        mctx = ctx;
        mBlueAdapter = ba;
    }

    /**
     * The listener is called whether or not the connection works, with the result, the caller's
     * RequestCode and the address; connect() blocks, so the callback only comes after the attempt
     * has ended.
     */
    public void StartPrinter(String PrinterAddress, int RequestCode) {

        mPrinterAddress = PrinterAddress;
        // Primeiro vamos buscar o device para podermos criar o socket...
        Set<BluetoothDevice> pairedDevices = mBlueAdapter.getBondedDevices();
        // The match is an exact string comparison against bonded devices only; if nothing matches
        // and mBlueDevice is still null, the call below throws a NullPointerException and is
        // reported as a failed connection.
        for (BluetoothDevice bt : pairedDevices) {
            if (bt.getAddress().equals(mPrinterAddress)) {
                mBlueDevice = bt;
                break;
            }
        }

        boolean bConn;
        try {
            UUID SerialPortServiceClass_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

            mBlueSocket = mBlueDevice.createRfcommSocketToServiceRecord(SerialPortServiceClass_UUID);
            mBlueSocket.connect();

            mOutputStream = mBlueSocket.getOutputStream();
            mInputStream = mBlueSocket.getInputStream();
            bConn = true;

        } catch (NullPointerException e) {
            e.printStackTrace();
            bConn = false;
            mLastErrorMessage = e.getMessage();
        } catch (Exception e) {
            e.printStackTrace();
            bConn = false;
            mLastErrorMessage = e.getMessage();
        }
        if (bConn) {
            // A fresh queue is built only on success, so earlier queued content is dropped on each
            // reconnect.
            InitBuffer(true);
        } else {
            // Streams are only closed when the socket reports being connected.
            if (mBlueSocket != null && mBlueSocket.isConnected()) {
                try {
                    mBlueSocket.close();
                    if (mOutputStream != null) {
                        mOutputStream.close();
                    }
                    if (mInputStream != null) {
                        mInputStream.close();
                    }
                } catch (IOException e) {
                    mLastErrorMessage = e.getMessage();
                    e.printStackTrace();
                }
            }
        }

        if (mPrinterReady != null) {
            mPrinterReady.onBluetoothPrinterReady(bConn, RequestCode, mPrinterAddress);
        }

    }

    public void setPrintCols(int cols) {
        mPrintCols = cols;
    }


    public int getPrintCols() {
        return mPrintCols;
    }

    public void setPaperWidth(float mmWidth) {
        mPaperWidth = mmWidth;
    }


    public float getPaperWidth() {
        return mPaperWidth;
    }


    public void L(String inStr) {
        L_base(inStr, 0);
    }


    public void L(String inStr, int offset) {
        L_base(inStr, offset);
    }


    /**
     * The text is cut to len characters before placement, e.g. "ABCDEF" with len 4 places "ABCD".
     */
    public void L(String inStr, int offset, int len) {
        if (inStr.length() > len) {
            inStr = inStr.substring(0, len);
        }
        L_base(inStr, offset);
    }

    /**
     * Wraps by inserting a newline every getPrintCols() characters. With 32 columns, a
     * 70-character string becomes 32 chars, newline, 32 chars, newline, 6 chars; strings that fit
     * are returned as they are.
     */
    public String CheckStringLength(String inStr) {
        String outStr = inStr;
        if (inStr.length() > getPrintCols()) {
            StringBuilder outSB = new StringBuilder();
            String tmpString = inStr;

            while (tmpString.length() > 0) {
                if (tmpString.length() > getPrintCols()) {
                    outSB.append(tmpString.substring(0, getPrintCols()));
                    outSB.append("\n");
                    tmpString = tmpString.substring(getPrintCols());
                } else {
                    outSB.append(tmpString);
                    tmpString = "";
                }
            }
            outStr = outSB.toString();
        }
        return outStr;
    }

    /**
     * Places inStr starting at the 1-based column offset inside the last queued line, keeping the
     * text before and after it. With a 32-character line, offset 5 and "ABC", the first 4
     * characters stay, ABC fills columns 5 to 7, and characters from index 7 on are appended back,
     * so the line stays 32 long. Offset 0 or 1 puts the text at the start.
     */
    private void L_base(String inStr, int offset) {
        inStr = BluetoothPrinter.CheckStrings(inStr);
        // After NewLine, the last object is the "\n" control object with a null line, so the text
        // gets attached to it and ShowList sends the break before this text.
        PrintObject inObj = m_printobj.get(m_printobj.size() - 1);
        if (inObj.printObj == null) {
            inObj.printObj = BluetoothPrinter.GetFiller(getPrintCols());
        }
        String ost = "";
        try {
            // A non-String line throws ClassCastException here; the handler then starts a new
            // queued line instead of overwriting it.
            ost = (String) inObj.printObj;
        } catch (Exception ee) {
            if (inObj.printObj == null) {
                inObj.printObj = BluetoothPrinter.GetFiller(getPrintCols());
                ost = (String) inObj.printObj;
            } else {
                // Se o objeto não é String, então estamos numa nova linha
                NewLine();
                inObj = m_printobj.get(m_printobj.size() - 1);
                inObj.printObj = BluetoothPrinter.GetFiller(getPrintCols());
                ost = (String) inObj.printObj;
            }
        }
        try {
            String lft = "";
            if (offset > 0) {
                if (ost.length() < (offset - 1)) {
                    // Pads a short line so the substring below has enough characters to take.
                    ost += BluetoothPrinter.GetFiller((offset - 1) - ost.length());
                }
                lft = ost.substring(0, (offset - 1));
            }
            String Llft = lft + inStr;
            if (Llft.length() < ost.length()) {
                Llft += ost.substring(Llft.length());
            }
            inObj.printObj = Llft;
        } catch (Exception e) {
            inObj.printObj = e.getMessage();
        }
    }

    public void R(String inStr) {
        R_base(inStr, getPrintCols());
    }

    public void R(String inStr, int lposition) {
        R_base(inStr, lposition);
    }

    /**
     * Right-aligns inStr so that it ends at column lposition, with 0 meaning the full width. With
     * 32 columns and "TOTAL", start is 27, so 27 characters of the line are kept and TOTAL fills
     * columns 28 to 32.
     */
    private void R_base(String inStr, int lposition) {
        inStr = BluetoothPrinter.CheckStrings(inStr);
        if (lposition == 0) {
            lposition = getPrintCols();
        }
        PrintObject inObj = m_printobj.get(m_printobj.size() - 1);

        if (inObj.printObj == null) {
            inObj.printObj = BluetoothPrinter.GetFiller(getPrintCols());
        }
        String ost = "";
        try {
            ost = (String) inObj.printObj;
        } catch (Exception ee) {
            if (inObj.printObj == null) {
                inObj.printObj = BluetoothPrinter.GetFiller(getPrintCols());
                ost = (String) inObj.printObj;
            } else {
                // Se o objeto não é String, então estamos numa nova linha
                NewLine();
                inObj = m_printobj.get(m_printobj.size() - 1);
                inObj.printObj = BluetoothPrinter.GetFiller(getPrintCols());
                ost = (String) inObj.printObj;
            }
        }
        try {
            int start = lposition - inStr.length();
            if (start > 0) {
                String lft;

                if (ost.length() < start) {
                    ost += BluetoothPrinter.GetFiller(start - ost.length());
                }
                lft = ost.substring(0, start);
                String Llft = lft + inStr;

                if (lposition < ost.length()) {
                    Llft += ost.substring(lposition);
                }
                inObj.printObj = Llft;
            } else {
                inObj.printObj = inStr.substring(0, lposition);
            }
        } catch (Exception e) {
            inObj.printObj = e.getMessage();
        }
    }

    public void C(String inStr) {
        C_base(inStr, 0, getPrintCols());
    }


    public void C(String inStr, int lposition) {
        // Centres on lposition using half the text length on each side. For "ABCD" at 20 the range
        // is 18 to 22; since 4 is not less than 4, the text starts at index 18.
        C_base(inStr, lposition - inStr.length() / 2, lposition + inStr.length() / 2);
    }


    public void C(String inStr, int start, int end) {
        C_base(inStr, start, end);
    }

    /**
     * Centres inStr within the index range [start, end). For 0 to 32 and "HELLO", start becomes 16
     * - 2 = 14 and end 19, so HELLO replaces indices 14 to 18. Text that does not fit keeps start,
     * and the line after end is kept only if it is longer than end. Any exception is printed and
     * leaves the line unchanged.
     */
    private void C_base(String inStr, int start, int end) {
        inStr = BluetoothPrinter.CheckStrings(inStr);
        try {

            if (inStr.length() < (end - start)) {
                start = (start + ((end - start) / 2)) - (inStr.length() / 2);
                end = start + inStr.length();
            }
            PrintObject inObj = m_printobj.get(m_printobj.size() - 1);

            if (inObj.printObj == null) {
                inObj.printObj = BluetoothPrinter.GetFiller(getPrintCols());
            }
            String ost = "";
            try {
                ost = (String) inObj.printObj;
            } catch (Exception ee) {
                if (inObj.printObj == null) {
                    inObj.printObj = BluetoothPrinter.GetFiller(getPrintCols());
                    ost = (String) inObj.printObj;
                } else {
                    // Se o objeto não é String, então estamos numa nova linha
                    NewLine();
                    inObj = m_printobj.get(m_printobj.size() - 1);
                    inObj.printObj = BluetoothPrinter.GetFiller(getPrintCols());
                    ost = (String) inObj.printObj;
                }
            }
            if (start - ost.length() > 0) {
                ost += BluetoothPrinter.GetFiller(start - ost.length());
            }

            String lft = ost.substring(0, start);
            String Llft = lft + inStr;

            if (ost.length() > end) {
                Llft += ost.substring(end);
            }
            inObj.printObj = Llft;

        } catch (Exception e) {
            System.out.print(e.getMessage());
        }

    }

    @Override
    public void PFont() {
        PFont_Base(BluetoothPrinter.ZFONT_Warwick_P4, 0);
    }

    public void PFont(int font) {
        PFont_Base(BluetoothPrinter.ZFONT_Warwick_P4, font);
    }


    public void PFont(int font, int adds) {
        PFont_Base(font, adds);
    }

    /**
     * Mtfont 0 or 1 is passed through as the font number; larger values become 0, and emphasis
     * with double height is only turned on for the Warwick P4 value with Madds above 0.
     */
    private void PFont_Base(int Mtfont, int Madds) {
        boolean bemphasize = false;
        int font = Mtfont;
        // Fonts above 1 fall back to font 0; the Warwick P4 font with adds prints emphasized and double height
        if (Mtfont > 1) {
            bemphasize = Mtfont == BluetoothPrinter.ZFONT_Warwick_P4 && Madds > 0;
            font = 0;
        }

        mtempfont = font;
        memphasize = false;
        mdblheight = false;
        mdblwidth = false;

        PrintObject inObj = new PrintObject();
        if (bemphasize) {
            memphasize = true;
            mdblheight = true;
        }
        inObj.controlString = getFont();
        m_printobj.add(inObj);
    }

    /**
     * Combines the style flags as bits into the font number. Font 0 with emphasis and double
     * height gives 0 | 8 | 16 = 24, returned as "27+33+24".
     */
    private String getFont() {

        byte font_memphasize = 8, font_dblheight = 16, font_dblwidth = 32;

        byte oFont = 0;
        oFont = (byte)mtempfont;
        if (memphasize) { oFont |= (byte) font_memphasize; }
        if (mdblheight) { oFont |= (byte) font_dblheight; }
        if (mdblwidth) { oFont |= (byte) font_dblwidth; }

        return ("27+33+" + String.valueOf((byte) oFont));
    }

    /**
     * Keeps the height and width flags from the last PFont and changes only emphasis; the empty
     * text line it queues is skipped by ShowList because it trims to nothing.
     */
    public void SetBold(int OnOff) {

        if (OnOff == 0) {
            memphasize = false;
        } else {
            memphasize=true;
        }
        PrintObject inObj = new PrintObject(getFont(), "");
        m_printobj.add(inObj);
    }

    public void NewLine() {
        // "\n" cannot be parsed as a number, so ShowList sends it through its raw-bytes fallback.
        PrintObject newLine = new PrintObject("\n", null);
        m_printobj.add(newLine);
    }


    public void PrintImage(Bitmap bm, int nbrBitsImg) {
        PrintImage_base(bm, nbrBitsImg, 0, 0);
    }


    public void PrintImage(Bitmap bm, int nbrBitsImg, int width, int height) {
        PrintImage_base(bm, nbrBitsImg, width, height);
    }

    /**
     * The queue is flushed first so the image prints after everything queued before it; scaling
     * happens only when both width and height are non-zero.
     */
    private void PrintImage_base(Bitmap bm, int nbrBitsImg, int width, int height) {
        ShowList(false, false);

        if (width != 0 && height != 0) {
            bm = Bitmap.createScaledBitmap(bm, width, height, true);
        }
        ESCPOSApi api = new ESCPOSApi(mOutputStream); // Reuse printer output stream
        try {
            api.printImage(bm,24);
        } catch (Exception e) {
            mLastErrorMessage = e.getMessage();
            e.printStackTrace();
        }
    }

    @Override
    public void ShowList() {
        // sends all printobjects from buffer
        ShowList(false, false);
    }


    /**
     * LineFeedBetweenJobs queues one more break before sending.
     */
    public void ShowList(boolean ForceEndAllJobs, boolean LineFeedBetweenJobs) {

        if (LineFeedBetweenJobs) {
            NewLine();
        }

        Iterator<PrintObject> i = m_printobj.iterator();

        PrintObject obj;

        while (i.hasNext()) {
            obj = i.next();
            if (obj.controlString.length() > 0) {
                // Temos de tentar enviar as strings...
                try {
                    // Each '+'-separated decimal is sent as one byte, e.g. "27+64" as two writes;
                    // a part that does not parse, such as "\n", jumps to the catch, which writes
                    // the whole control string as raw bytes.
                    String[] carray = obj.controlString.split("[+]");
                    for (int x = 0; x < carray.length; x++) {
                        byte[] bsend = {(byte) Integer.valueOf((String) carray[x]).intValue()};
                        Thread.sleep(mDelayPrintObj);
                        mOutputStream.write(bsend);
                    }
                } catch (Exception e) {
                    try {
                        Thread.sleep(25);

                        mOutputStream.write(obj.controlString.getBytes());
                    } catch (Exception eee) {
                        System.out.print(eee.getMessage());
                    }
                }
            }

            if (obj.printObj != null) {
                String mstring = obj.printObj.toString();

                mstring = CheckStringLength(mstring);

                // Lines that are empty or hold only whitespace are not sent, so a queued line
                // untouched by L, R or C prints nothing, and line breaks come only from the
                // control strings.
                if (mstring.trim().length() != 0) {
                    byte[] dataToSend;
                    dataToSend = mstring.getBytes();
                    try {
                        Thread.sleep(mDelayPrintObj);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    try {
                        mOutputStream.write(dataToSend);
                    } catch (IOException e) {
                        e.printStackTrace();
                        mLastErrorMessage = e.getMessage();
                    }
                }
            }
        }
        // Recycle Buffer
        InitBuffer(true);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends whatever is still queued, then closes the stream and socket; StartPrinter has to be
     * called again before printing more.
     */
    public void EndPrinterTask() {
        ShowList(true, false);
        try {
            mOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            mLastErrorMessage = e.getMessage();
        }
        try {
            mBlueSocket.close();
        } catch (IOException e) {
            mLastErrorMessage = e.getMessage();
        }
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }


    public void printQRCode(String text, int mModuleSize, String labelOver) {

        // The queue is sent first so the QR code follows it in print order.
        ShowList();

        try {
            byte[] bNewLine = {0x0A};
            byte[] bType = {0x1d, 0x28, 0x6b, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00}; // GS ( k: model 2
            byte[] bModSizes = {0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x43, 0x06}; // module size 6

            mOutputStream.write(bNewLine);
            if (labelOver.length() > 0) {

                mOutputStream.write(CheckStringLength(labelOver).getBytes());
                mOutputStream.write(bNewLine);
            }

            mOutputStream.write(bType);
            mOutputStream.write(bModSizes);
            mOutputStream.write(new byte[]{0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x45, 0x31}); // error correction M

            // The stored data length plus 3 is split into low and high bytes; 300 bytes of text
            // give 303, so cl1 is 47 and cl2 is 1.
            int tcl = text.getBytes().length + 3;
            int cl1, cl2;
            cl1 = tcl % 256;
            cl2 = tcl / 256;

            // This is the same GS ( k prefix as the lines above, written in decimal, followed by
            // the two length bytes.
            byte[] bQrCode = {29, 40, 107, (byte) cl1, (byte) cl2, 49, 80, 48};

            mOutputStream.write(bQrCode);
            mOutputStream.write(text.getBytes());
            mOutputStream.write(new byte[]{0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x51, 0x30}); // print the symbol

            byte[] bT = {0x0A};
            mOutputStream.write(bT);
            mOutputStream.write(bT);
        } catch (IOException e) {
            mLastErrorMessage = e.getMessage();
            e.printStackTrace();
        }

    }


    /**
     * With clearForDate false, "a\nb" queues a, a break, b and then a break; with true, each break
     * comes before its line.
     */
    public void LMultiLine(String inLine, boolean clearForDate) {
        String aLines[] = inLine.split("\n");
        for (String aLine : aLines) {

            if (clearForDate) {
                NewLine();
            }

            L(BluetoothPrinter.LimpaLineBreaks(aLine));

            if (!clearForDate) {
                NewLine();
            }

        }
    }


    /**
     * These control strings only go out on the next ShowList; the data string has the length
     * followed by each character code, so "abc" gives "3+97+98+99".
     */
    public void printBarCode1D(String inTxt, int type, int thick, float height, boolean print_txt) {
        PrintObject obj = new PrintObject("27+64", null);
        m_printobj.add(obj);

        obj = new PrintObject("27+97+0", null);
        m_printobj.add(obj);

        obj = new PrintObject("29+72+0", null);
        m_printobj.add(obj);

        obj = new PrintObject("29+104+" + thick, null); // GS h n: a altura (3º argumento)
        m_printobj.add(obj);

        obj = new PrintObject("29+107+" + BluetoothPrinter.GetEscPosBarCodeType(type), null); // GS k m: o tipo (2º argumento)
        m_printobj.add(obj);

        String barCodes = "";
        int lenn_l = inTxt.length();
        barCodes = "" + lenn_l;
        for (int i = 0; i < inTxt.length(); i++) {
            String tLet = inTxt.substring(i, i + 1);
            char[] cArr = tLet.toCharArray();
            int ch = (int) cArr[0];
            barCodes += "+"+String.valueOf(ch);
        }
        obj = new PrintObject(barCodes, null);
        m_printobj.add(obj);
        if (print_txt) {
            // The readable text goes after the barcode codes, cut to the print width.
            L(inTxt, 0, getPrintCols());
        }
        NewLine();
    }

    /**
     * The list is never left empty, so the get(size() - 1) calls in the placement methods always
     * find an object.
     */
    private void InitBuffer(boolean Reset) {
        m_printobj = new ArrayList<PrintObject>();
        if (Reset) {
            PrintObject Gs = new PrintObject("27+64", null);
            m_printobj.add(Gs);
        }
        if (m_printobj.size() == 0) {
            m_printobj.add(new PrintObject("", null));
        }

    }

    public void ClearBuffer() {
    }


    public void setDelayPrintObj(int mDelayPrintObj) {
        this.mDelayPrintObj = mDelayPrintObj;
    }


    public int getDelayPrintObj() {
        return mDelayPrintObj;
    }


    public void setNumPrintObj(int mNumPrintObj) {
        this.mNumPrintObj = mNumPrintObj;
    }


    public int getNumPrintObj() {
        return mNumPrintObj;
    }


    public String getLastErrorMessage() {
        return mLastErrorMessage;
    }
}
