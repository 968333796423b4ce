/*
 * Drives a Bluetooth receipt printer over an RFCOMM serial socket by queuing print objects and
 * sending them in one pass. PrinterBase_Const supplies the adapter. StartPrinter then finds a
 * bonded device by address, opens the socket and creates the queue, headed by a reset command;
 * formatting calls made before that find no queue. L, R and C overwrite positions in a fixed-width
 * filler string held by the last queued object, while NewLine, PFont and SetBold append objects
 * that carry control strings. ShowList writes each object's control bytes and then its text, with
 * short pauses, and starts a fresh queue; images, QR codes and barcodes flush the queue first so
 * they print in order.
 */
package pt.elsif.bluetoothprinterlib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

/**
 Description: 
 Zonerich AB330M Thermal Printer Lib class
 **/

public class ZonerichAB330MPrinter implements PrinterBase {

    private Context mctx;
    private String mPrinterAddress = "";
    private int mRequestCode = 0;
    private onBluetoothPrinterReadyListener mPrinterReady;
    private String mLastErrorMessage = "";
    /**
     * Characters per line, used as the width of every filler line; PFont_Base sets it to 48 or 62
     * and setPrintCols overrides it.
     */
    private int mPrintCols = 48;
    private float mPaperWidth = 75.5f;

    private BluetoothAdapter mBlueAdapter = null;
    private BluetoothSocket mBlueSocket = null;
    private BluetoothDevice mBlueDevice = null;
    private OutputStream mOutputStream = null;
    private InputStream mInputStream = null;

    /**
     * Pending output in send order. Its last entry is the line that L, R and C write into, so
     * InitBuffer keeps it non-empty; it stays null until StartPrinter connects.
     */
    private ArrayList<PrintObject> m_printobj;

    /**
     * Style state that getFont combines into one control string; PFont_Base clears the three flags
     * and SetBold sets memphasize.
     */
    private int mtempfont = 0;
    private boolean memphasize = false;
    private boolean mdblheight = false;
    private boolean mdblwidth = false;

    /**
     * Milliseconds ShowList waits before writing each text object.
     */
    private int mDelayPrintObj = 25;
    private int mNumPrintObj = 5;

    public ZonerichAB330MPrinter(){ }

    public void setOnBluetoothPrinterReadyListener(onBluetoothPrinterReadyListener OBPrinterReady){
        mPrinterReady = OBPrinterReady;
    }

    /**
     * Must run before StartPrinter, which iterates mBlueAdapter's bonded devices.
     */
    @Override
    public void PrinterBase_Const(Context ctx, BluetoothAdapter blueAdapter){
        mctx = ctx;
        mBlueAdapter = blueAdapter;
    }

    /**
     * Opens an RFCOMM socket to mBlueDevice and takes both streams; returns true only when connect
     * and both getters succeed. A null mBlueDevice surfaces as the caught NullPointerException,
     * and either failure leaves its message in mLastErrorMessage.
     */
    private boolean SocketConnect (){
        boolean Result = false;
        
        try {
            // Standard SerialPortService ID
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
            mBlueSocket = mBlueDevice.createRfcommSocketToServiceRecord(uuid);

            mBlueSocket.connect();
            mOutputStream = mBlueSocket.getOutputStream();
            mInputStream = mBlueSocket.getInputStream();
           
            Result = true;
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            mLastErrorMessage = ex.getMessage();
        } catch (Exception ex) {
            ex.printStackTrace();
            mLastErrorMessage = ex.getMessage();
        }
        
        return Result;
    }
    
    @Override
    public void StartPrinter(String printer, int requestcode) {
        mPrinterAddress = printer;
        // Matches the exact address string against bonded devices only; with no match mBlueDevice
        // keeps its previous value, which is null on first use, so SocketConnect then fails.
        for (BluetoothDevice bt : mBlueAdapter.getBondedDevices())
        {
            if (bt.getAddress().equals(mPrinterAddress))
            {
                mBlueDevice = bt;
                break;
            }
        }

        boolean opened = SocketConnect();
        // Only a successful connect creates the print queue; on failure the partly opened socket
        // and any streams are closed.
        if (opened)
            InitBuffer(true);
        else if (mBlueSocket != null){
            try {
                mBlueSocket.close();

                if (mOutputStream != null)
                    mOutputStream.close();

                if (mInputStream != null)
                    mInputStream.close();
            } catch (IOException ioEx) {
                mLastErrorMessage =  ioEx.getMessage();
                ioEx.printStackTrace();
            }
        }

        // The listener hears the outcome in both cases, with the caller's request code passed back
        // unchanged.
        if (mPrinterReady != null)
            mPrinterReady.onBluetoothPrinterReady(opened, requestcode, mPrinterAddress);
    }

    @Override
    public void ClearBuffer() {

    }

    @Override
    public void setPrintCols(int cols) {
        mPrintCols = cols;
    }

    @Override
    public int getPrintCols() {
        return mPrintCols;
    }

    @Override
    public void setPaperWidth(float longmaxcols) {
        mPaperWidth = longmaxcols;
    }

    @Override
    public float getPaperWidth() {
        return mPaperWidth;
    }

    @Override
    public void L(String text) {
        L_base(text, 0);
    }

    @Override
    public void L(String text, int startAtCol) {
        L_base(text, startAtCol);
    }

    @Override
    public void L(String text, int startAtCol, int endAtCol){
        // Cuts the text to endAtCol characters counted from the text's own start, not from
        // startAtCol.
        if (text.length() > endAtCol)
            text = text.substring(0, endAtCol);

        L_base(text, startAtCol);
    }

    /**
     * Writes text into the current line so its first character lands at one-based column
     * startAtCol (0 or 1 means the start), keeping what the line holds on either side. Example
     * with 48 columns: L("AB", 5) keeps the first 4 filler characters, puts AB at indices 4 and 5
     * and copies the line from index 6 on, so it stays 48 long; text longer than the remainder
     * makes the line grow.
     */
    private void L_base(String text, int startAtCol){
        String maux = "";
        String finaltxt = "";
        PrintObject rpo = null;
        text = BluetoothPrinter.CheckStrings(text);
        // The last queued object is the current line; a NewLine entry or the reset entry arrives
        // with null text and gets a full-width filler.
        rpo = m_printobj.get(m_printobj.size() - 1);
        if (rpo.printObj == null)
            rpo.printObj = BluetoothPrinter.GetFiller(getPrintCols());

        // A non-String text makes the cast fail, and a new line object is then started instead of
        // overwriting it.
        try {
            finaltxt = (String) rpo.printObj;
        } catch (Exception ex) {
            if (rpo.printObj == null) {
                rpo.printObj = BluetoothPrinter.GetFiller(getPrintCols());
                finaltxt = (String) rpo.printObj;
            } else {
                NewLine();
                rpo = m_printobj.get(m_printobj.size() - 1);
                rpo.printObj = BluetoothPrinter.GetFiller(getPrintCols());
                finaltxt = (String) rpo.printObj;
            }
        }

        try {
            String prefix = "";
            if (startAtCol > 0) {
                // Pads a short line, such as the empty text SetBold queues, out to the start
                // column.
                if (finaltxt.length() < (startAtCol - 1))
                    finaltxt += BluetoothPrinter.GetFiller((startAtCol - 1) - finaltxt.length());

                prefix = finaltxt.substring(0, startAtCol - 1);
            }

            maux = prefix + text;
            if (maux.length() < finaltxt.length())
                maux += finaltxt.substring(maux.length());
        } catch (Exception ex) {
            // Any failure replaces the line text with the exception message.
            maux = ex.getMessage();
        }

        rpo = m_printobj.get(m_printobj.size() - 1);
        rpo.printObj = maux;
    }

    @Override
    public void R(String text){
        R_base(text, getPrintCols());
    }

    @Override
    public void R(String text, int endAtCol) {
        R_base(text, endAtCol);
    }

    /**
     * Places text so its last character ends at one-based column endAtCol, with 0 meaning the full
     * width. Example with 48 columns: R("TOTAL") gives finalPos 43, so the line keeps indices 0 to
     * 42 and ends with TOTAL; anything past endAtCol is appended unchanged.
     */
    private void R_base(String text, int endAtCol){
        String finaltxt = "";
        PrintObject rpo = null;
        int finalPos = 0;
        text = BluetoothPrinter.CheckStrings(text);

        if (endAtCol == 0)
            endAtCol = getPrintCols();

        rpo = m_printobj.get(m_printobj.size() - 1); // pega no ultimo objeto-texto para colocar aqui o texto
        if (rpo.printObj == null)
            rpo.printObj = BluetoothPrinter.GetFiller(getPrintCols());

        try {
            finaltxt = (String) rpo.printObj;
        } catch (Exception ex) {
            if (rpo.printObj == null) {
                rpo.printObj = BluetoothPrinter.GetFiller(getPrintCols());
                finaltxt = (String) rpo.printObj;
            } else {
                NewLine();
                rpo = m_printobj.get(m_printobj.size() - 1);
                rpo.printObj = BluetoothPrinter.GetFiller(getPrintCols());
                finaltxt = (String) rpo.printObj;
            }
        }

        try {
            // When the text is at least endAtCol long, finalPos is 0 or less and the whole line
            // becomes the first endAtCol characters of the text, dropping earlier content.
            finalPos = endAtCol - text.length();
            if (finalPos > 0) {
                if (finaltxt.length() < finalPos)
                    finaltxt += BluetoothPrinter.GetFiller(finalPos - finaltxt.length());

                String maux = finaltxt.substring(0, finalPos) + text;
                if (endAtCol < finaltxt.length())
                    maux += finaltxt.substring(endAtCol);

                finaltxt = maux;
            } else
                finaltxt = text.substring(0, endAtCol);

            rpo.printObj = finaltxt;
        } catch (Exception ex) {
            rpo.printObj = ex.getMessage();
        }
    }

    @Override
    public void C(String tText) {
        C_base(tText, 0, getPrintCols());
    }

    @Override
    public void C(String tText, int centerCol) {
        // Builds a span of half the text length on each side of centerCol; for example centerCol
        // 24 and a 5-character text give sCol 22 and eCol 26.
        C_base(tText, centerCol - (tText.length() / 2), centerCol + (tText.length() / 2));
    }

    @Override
    public void C(String tText, int sCol, int eCol) {
        C_base(tText, sCol, eCol);
    }

    /**
     * Centres text in the zero-based span sCol to eCol and overwrites that span of the current
     * line. Example: C("HELLO") on 48 columns gives lensrt 48, moves sCol to 24 - 2 = 22 and eCol
     * to 27, so HELLO fills indices 22 to 26. Text at least as long as the span keeps sCol and is
     * written from there.
     */
    private void C_base(String text, int sCol, int eCol){
        String finaltxt = "";
        PrintObject rpo = null;
        text = BluetoothPrinter.CheckStrings(text);
        try {
            int lensrt = eCol - sCol;
            if (text.length() < lensrt){
                sCol += ((lensrt / 2)) - (text.length() / 2);
                eCol = sCol + text.length();
            }
            // A span starting left of the line is clamped to column 0.
            if (sCol < 0) {
                sCol = 0;
                eCol = text.length();
            }

            rpo = m_printobj.get(m_printobj.size() - 1); // pega no ultimo objeto-texto para colocar aqui o texto
            if (rpo.printObj == null)
                rpo.printObj = BluetoothPrinter.GetFiller(getPrintCols());

            try {
                finaltxt = (String) rpo.printObj;
            } catch (Exception ex) {
                if (rpo.printObj == null) {
                    rpo.printObj = BluetoothPrinter.GetFiller(getPrintCols());
                    finaltxt = (String) rpo.printObj;
                } else {
                    NewLine();
                    rpo = m_printobj.get(m_printobj.size() - 1);
                    rpo.printObj = BluetoothPrinter.GetFiller(getPrintCols());
                    finaltxt = (String) rpo.printObj;
                }
            }

            // Pads the line when it ends before sCol.
            if (sCol - finaltxt.length() > 0)
                finaltxt += BluetoothPrinter.GetFiller(sCol - finaltxt.length());

            String maux = finaltxt.substring(0, sCol) + text;
            if (finaltxt.length() > eCol)
                maux += finaltxt.substring(eCol);

            rpo.printObj = maux;
        } catch (Exception ex) {
            // Errors here only go to standard output and leave the line as it was.
            System.out.print(ex.getMessage());
        }
    }

    @Override
    public void PFont() {
        // Both shorter overloads pass ZFONT_Warwick_P4 as the font argument; PFont(int) hands its
        // own argument on in the compressRate position.
        PFont_Base(BluetoothPrinter.ZFONT_Warwick_P4, 0);
    }

    @Override
    public void PFont(int fonttype) {
        PFont_Base(BluetoothPrinter.ZFONT_Warwick_P4, fonttype);
    }

    @Override
    public void PFont(int fonttype, int compressRate) {
        PFont_Base(fonttype, compressRate);
    }

    /**
     * Selects font 0 or 1 (any value above 1 becomes 0), clears emphasis and double size, sets the
     * line width to 48 or 62 columns and queues the matching control string. Lines already queued
     * keep the width they were built with.
     */
    private void PFont_Base(int fontttype, int compressRate){
        mtempfont = fontttype;
        if (mtempfont > 1)
            mtempfont = 0;

        memphasize = false;
        mdblheight = false;
        mdblwidth = false;

        if (mtempfont == 0) // FONT-A
            setPrintCols(48);
        else // FONT-B
            setPrintCols(62);

        PrintObject obj = new PrintObject();
        obj.controlString = getFont();
        m_printobj.add(obj);
    }

    /**
     * Builds the print-mode string "27+33+n" in the plus-separated decimal form ShowList parses,
     * where n ORs the font number with the style bits. Example: font 1 with emphasis gives 1 |
     * 0x08 = 9, so "27+33+9".
     */
    private String getFont()
    {
        byte fset = (byte)mtempfont; // 0 = Font A

        if (memphasize)
            fset |= 0x08; // emphasized
        if (mdblheight)
            fset |= 0x10; // double height
        if (mdblwidth)
            fset |= 0x20; // double width

        return 27 + "+" + 33 + "+" + fset;
    }

    @Override
    public void SetBold(int effect) {
        // Any non-zero effect turns emphasis on. The queued object carries empty text, which
        // ShowList skips but which becomes the current line for the L, R and C calls that follow.
        if (effect == 0)
            memphasize = false;
        else
            memphasize = true;

        PrintObject obj = new PrintObject(getFont(), "");
        m_printobj.add(obj);
    }

    @Override
    public void NewLine() {
        // ShowList cannot parse "\r\n" as numbers, so it writes it raw; because control bytes go
        // out before an object's text, text placed after NewLine prints on the new line.
        m_printobj.add(new PrintObject("\r\n", null));
    }

    @Override
    public void PrintImage(Bitmap thisBitmap, int maxbitmapsz) {
        PrintImage_base(thisBitmap, maxbitmapsz, 0, 0);
    }

    @Override
    public void PrintImage(Bitmap thisBitmap, int maxbitmapsz, int width, int height) {
        PrintImage_base(thisBitmap, maxbitmapsz, width, height);
    }

    private void PrintImage_base(Bitmap thisBitmap, int maxbitmapsz, int width, int height) {
        // Sends and clears the queued text first so the image follows it on paper.
        ShowList(false, false);

        Bitmap resizedbitmap = thisBitmap;

        // Scales only when both dimensions are given; otherwise the bitmap goes out at its own
        // size.
        if ((width != 0) && (height != 0))
            resizedbitmap = Bitmap.createScaledBitmap(resizedbitmap, width, height, true);

        // The image bypasses the queue and is written straight to the socket stream; the 2-second
        // sleep gives the printer time before the next write.
        ESCPOSApi api = new ESCPOSApi(mOutputStream);
        try {
            api.printImage(resizedbitmap, 0);
            Thread.sleep(2000);
        } catch (Exception e) {
            mLastErrorMessage = e.getMessage();
            e.printStackTrace();
        }
    }

    @Override
    public void ShowList() {
        ShowList(false, false);
    }

    /**
     * Sends every queued object in order, then starts a new queue headed by a reset.
     */
    @Override
    public void ShowList(boolean Buffer, boolean addNewLine) {
        if (addNewLine)
            NewLine();

        for (PrintObject obj : m_printobj) {
            if (obj.controlString.length() > 0) {
                try {
                    // Control strings are plus-separated decimal byte values such as "27+64"; each
                    // value is written as a single byte after a 50 ms pause.
                    String[] controlStrings = obj.controlString.split("[+]");;
                    for (int i = 0; i < controlStrings.length; i++)
                    {
                        byte[] cmd = new byte[1];
                        cmd[0] = Integer.valueOf(controlStrings[i]).byteValue();

                        Thread.sleep(50);
                        mOutputStream.write(cmd);
                    }
                } catch (Exception e) {
                    // not a numeric command list: send the control string as raw text
                    try {
                        Thread.sleep(25);
                        mOutputStream.write(obj.controlString.getBytes());
                    } catch (Exception ex) {
                        System.out.print(ex.getMessage());
                    }
                }
            }

            if (obj.printObj != null) {
                String text = obj.printObj.toString();
                // Blank text, such as an untouched filler line, is not sent.
                if (text.trim().length() == 0)
                    continue;

                byte[] cmd = text.getBytes();
                try
                {
                    Thread.sleep(mDelayPrintObj);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                try {
                    mOutputStream.write(cmd);
                } catch (IOException e) {
                    e.printStackTrace();
                    mLastErrorMessage = e.getMessage();
                }
            }
        }

        // Replacing the queue means each object is sent once; the reset at the head of the new
        // queue goes out with the next flush.
        InitBuffer(true);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void EndPrinterTask() {
        // Flushes whatever is queued before closing the output stream and then the socket.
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

    @Override
    public void printQRCode(String qrData, int size, String LabelText) {
        // The label is queued after a PFont() call and flushed together with earlier content
        // before the QR image.
        if (LabelText.trim().length() > 0) {
            PFont();
            L(LabelText);
            NewLine();
        }

        ShowList();

        // Renders a 300 by 300 pixel QR image with no quiet zone.
        Bitmap bmImg = GeraQRCode(qrData, 300, 300, 0, 0);
        PrintImage(bmImg, 0);

        ShowList(false, false);

        // These two line feeds stay queued until the next flush.
        NewLine();
        NewLine();
    }

    @Override
    public void LMultiLine(String mutilineString, boolean newlinebeforetext) {
        // Each piece is placed with L; for example "A\nB" with newlinebeforetext false queues
        // L(A), NewLine, L(B), NewLine, so the first piece goes into the current line.
        for (String ss : mutilineString.split("\n")) {
            if (newlinebeforetext)
                NewLine();

            L(BluetoothPrinter.LimpaLineBreaks(ss));

            if (!newlinebeforetext)
                NewLine();
        }
    }

    @Override
    public void printBarCode1D(String Data, int Type, int width, float height, boolean Print_Data_After) {
        // GS  k 73 N
        ShowList();
        try {
            String cmd;

            // Set barcode height
            m_printobj.add(new PrintObject("29+104+100", null));

            // Set barcode width
            m_printobj.add(new PrintObject("29+119+2", null));

            // The barcode is sent as GS k 73, the data length, each character's code and a
            // trailing 0; for Data "12" the string is "29+107+73+2+49+50+0".
            cmd = "29+107+73+" + Data.length();
            for (int i = 0; i < Data.length(); i++) {
                char buf[] = Data.substring(i, i + 1).toCharArray();
                cmd += "+" + ((int)buf[0]);
            }
            cmd += "+0";
            m_printobj.add(new PrintObject(cmd, null));

            // Print the barcode data below barcode
            if (Print_Data_After) {
                // The readable data is queued as text under the barcode before the final flush.
                NewLine();
                L(Data, 0);
            }

            NewLine();

            ShowList();
        } catch (Exception e) {
            e.printStackTrace();
            mLastErrorMessage = e.getMessage();
        }
    }

    /**
     * Always leaves at least one entry, because L, R and C read the last element; with start true
     * that entry is the reset command, whose null text becomes the first line.
     */
    private void InitBuffer(boolean start) {
        m_printobj = new ArrayList<PrintObject>();
        if (start) {
            PrintObject pobj = new PrintObject(27 + "+" + 64, null); // RESET
            m_printobj.add(pobj);
        }

        if (m_printobj.size() == 0)
            m_printobj.add(new PrintObject("", null));
    }


    /**
     * Returns UTF-8 when any character is above 0xFF and null otherwise, so Latin-1 data leaves
     * ZXing's default character set in place.
     */
    private static String guessAppropriateEncoding(CharSequence contents) {
        // Very crude at the moment
        for (int i = 0; i < contents.length(); i++)
            if (contents.charAt(i) > 0xFF)
                return "UTF-8";

        return null;
    }

    /**
     * Encodes data as a QR code with error correction level M and turns the module matrix into an
     * ARGB bitmap, black for set modules and white otherwise; returns null when ZXing rejects the
     * input.
     */
    private static Bitmap GeraQRCode(String qrCodeData, int imgWidth, int imgHeight, int margin, int version) {
        Bitmap bitmap = null;

        BarcodeFormat barcodeFormat = BarcodeFormat.QR_CODE;

        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.MARGIN, margin);
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        // An explicit version wins; with version 0, data of up to 180 characters is fixed at
        // version 9 and longer data lets ZXing pick the version.
        if (version != 0) {
            hints.put(EncodeHintType.QR_VERSION, version); // Versão da imagem
        } else if (qrCodeData.length() <= 180) {
            hints.put(EncodeHintType.QR_VERSION, 9); // Versão da imagem
        }

        String guessedResultEncoding = guessAppropriateEncoding(qrCodeData);
        if (guessedResultEncoding != null)
            hints.put(EncodeHintType.CHARACTER_SET, guessedResultEncoding);

        MultiFormatWriter writer = new MultiFormatWriter();

        BitMatrix result = null;
        try {
            result = writer.encode(qrCodeData, barcodeFormat, imgWidth, imgHeight, hints);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        } catch (WriterException e) {
            return null;
        }

        // Uses the matrix's own dimensions, which ZXing may enlarge beyond the requested size.
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        // Fills pixels row by row, at index y * width + x.
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }

        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        return bitmap;
    }

    /**
     * Pause in milliseconds before each text write in ShowList; larger values slow printing.
     */
    public void setDelayPrintObj(int delayPrintObj){
        mDelayPrintObj = delayPrintObj;
    }

    public int getDelayPrintObj(){
        return mDelayPrintObj;
    }

    public void setNumPrintObj(int numPrintObj){
        mNumPrintObj = numPrintObj;
    }

    public int getNumPrintObj(){
        return mNumPrintObj;
    }

    /**
     * Message of the most recent caught failure; it is never cleared, so it may describe an
     * earlier call.
     */
    public String getLastErrorMessage(){
        return mLastErrorMessage;
    }
}
