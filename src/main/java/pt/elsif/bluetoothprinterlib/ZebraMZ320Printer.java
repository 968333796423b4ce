/*
 * Buffers receipt content as a list of PrintObject entries, each holding a control string and a
 * text line, and sends it over a Bluetooth connection to a label printer. L, R and C write text
 * into the padded line of the last entry; NewLine starts a new entry; PFont and SetBold append
 * control commands to the last entry. ShowList joins the entries in order, writes them in batches
 * with a pause between, and then resets the buffer. The connection and printer object are static,
 * so all instances share them. StartPrinter must run first because it creates the buffer; images,
 * QR codes and barcodes flush pending text before their own commands.
 */
package pt.elsif.bluetoothprinterlib;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Bitmap;

import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.graphics.internal.ZebraImageAndroid;
import com.zebra.sdk.printer.ZebraPrinter;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ZebraMZ320Printer implements PrinterBase {

    /**
     * Scale factor used by zebraConvert: every height or ratio passed to the printer is multiplied
     * by it, so a height of 10 is sent as "80".
     */
    private static final int zebraResolution = 8;
    private Context mctx;
    private String mPrinterAddress = "";
    private int mRequestCode = 0;
    private String mLastErrorMessage = "";
    /**
     * Line width used to build a fresh line in L, R and C and as the right edge for R and the
     * default C; PFont_Base overwrites it for the fonts it knows.
     */
    private int mPrintCols = 48;
    private float mPaperWidth = 75.5F;

    /**
     * Pending output; the last entry is the one edited by L/R/C/PFont/SetBold. It stays null until
     * StartPrinter runs InitBuffer, and InitBuffer always leaves exactly one entry, so get(size()
     * - 1) is valid afterwards.
     */
    private ArrayList<PrintObject> m_printobj;
    /**
     * Static so a later StartPrinter on any instance can reuse an open connection when the MAC
     * address matches.
     */
    private static BluetoothConnection m_printerconn;
    private static ZebraPrinter m_printer;
    /**
     * Milliseconds ShowList sleeps after each batch write.
     */
    private int mDelayPrintObj = 100;
    /**
     * Number of entries sent per write in ShowList; a value of 0 is raised to 1 there.
     */
    private int mNumPrintObj = 5;
    private PrinterBase.onBluetoothPrinterReadyListener mPrinterReady;

    /**
     * Current font and size, kept so barcode and QR output can restore the line feed height for
     * this font afterwards.
     */
    private int mFontSize = 7;
    private int mFont = 0;

    @Override
    public void setOnBluetoothPrinterReadyListener(PrinterBase.onBluetoothPrinterReadyListener lstn) {
        mPrinterReady = lstn;
    }

    @Override
    public void PrinterBase_Const(Context cnt, BluetoothAdapter Baddr) {
        mctx = cnt;
    }

    @Override
    public void StartPrinter(String addr, int requestCode) {
        boolean result = false;
        // Accepts dot-separated addresses, e.g. "00.11.22.33.44.55" becomes "00:11:22:33:44:55".
        mPrinterAddress = addr.replace(".", ":");
        mRequestCode = mRequestCode;
        mLastErrorMessage = "";
        // A new connection is built only when none exists or the stored one targets a different
        // MAC address; otherwise the shared one is reopened.
        if (m_printerconn == null || !mPrinterAddress.equals(m_printerconn.getMACAddress())) {
            m_printerconn = new BluetoothConnection(mPrinterAddress);
        }
        try {
            m_printerconn.open();
            // Retries the open once if the first call returned without a live connection.
            if (!m_printerconn.isConnected())
                m_printerconn.open();
            // The printer object is compared by reference with the connection, so a newly created
            // connection always gets a new printer instance.
            if (m_printer == null || m_printer.getConnection() != m_printerconn)
                m_printer = ZebraPrinterFactory.getInstance(m_printerconn);
            // Leaves one empty entry; the encoding command entry added below on success becomes
            // the last entry, and the first L/R/C call fills its text.
            InitBuffer(false);
            result = true;
        } catch (ConnectionException e) {
            mLastErrorMessage = e.getMessage();
        } catch (ZebraPrinterLanguageUnknownException e) {
            mLastErrorMessage = e.getMessage();
        } catch (Exception e) {
            mLastErrorMessage = e.getMessage();

        }
        if (result) {
            m_printobj.add(new PrintObject("! U1 COUNTRY LATIN9\r\n", null));
        } else {
            // On failure a connected link is closed and dropped so the next StartPrinter builds a
            // fresh one; an unconnected link is kept.
            if (m_printerconn != null)
                if (m_printerconn.isConnected()) {
                    try {
                        m_printerconn.close();
                    } catch (ConnectionException e) {
                        mLastErrorMessage = e.getMessage();

                    }
                    m_printerconn = null;
                }
        }
        // The listener runs on both success and failure and gets the requestCode argument as
        // passed.
        if (mPrinterReady != null)
            mPrinterReady.onBluetoothPrinterReady(result, requestCode, mPrinterAddress);
    }

    @Override
    public void setPrintCols(int col) {
        mPrintCols = col;
    }

    @Override
    public int getPrintCols() {
        return mPrintCols;
    }

    @Override
    public void setPaperWidth(float paperWidth) {
        mPaperWidth = paperWidth;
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
    public void L(String text, int col) {
        L_base(text, col);
    }

    @Override
    public void L(String text, int col, int limit) {
        // Cuts the text before placing it, e.g. "ABCDEFG" with limit 4 prints "ABCD".
        if (text.length() > limit)
            text = text.substring(0, limit);
        L_base(text, col);
    }

    /**
     * Writes text left-aligned starting at 1-based column col_, with 0 meaning the line start.
     * Example on a 48-character line: col 5 and text "AB" keep characters 0–3, add "AB", then
     * append the old line from index 6, so the length stays 48 and only columns 5–6 change. Text
     * that runs past the end leaves the longer line as is.
     */
    private void L_base(String printText, int col_) {
        printText = BluetoothPrinter.CheckStrings(printText);
        PrintObject lastPO = m_printobj.get(m_printobj.size() - 1);
        String printLine;
        if (lastPO.printObj == null)
            lastPO.printObj = BluetoothPrinter.GetFiller(getPrintCols());
        // If the last entry holds a non-String object the cast fails, and the text goes into a new
        // entry started by NewLine.
        try {
            printLine = (String) lastPO.printObj;
        } catch (Exception e) {
            if (lastPO.printObj == null) {
                lastPO.printObj = BluetoothPrinter.GetFiller(getPrintCols());
                printLine = (String) lastPO.printObj;
            } else {
                NewLine();
                lastPO = m_printobj.get(m_printobj.size() - 1);
                lastPO.printObj = BluetoothPrinter.GetFiller(getPrintCols());
                printLine = (String) lastPO.printObj;
            }
        }
        try {
            String tmp = "";
            if (col_ > 0) {
                // Pads a short line so substring(0, col_ - 1) cannot run past its end.
                if (printLine.length() < col_ - 1) {
                    printLine = printLine + BluetoothPrinter.GetFiller((col_ - 1) - printLine.length());
                }
                tmp = printLine.substring(0, col_ - 1);
            }
            String newLine = tmp + printText;
            if (newLine.length() < printLine.length())
                newLine = newLine + printLine.substring(newLine.length());
            lastPO.printObj = newLine;
        } catch (Exception e) {
            // Any other failure replaces the line with the exception message, so the error shows
            // up on paper.
            lastPO.printObj = e.getMessage();
        }
    }

    @Override
    public void R(String text) {
        R_base(text, 0);
    }

    @Override
    public void R(String text, int col) {
        R_base(text, col);
    }

    /**
     * Right-aligns text so its last character lands in column col_, with 0 meaning the line width.
     * Example: col 48, "12.50" gives nWidth 43, so the first 43 characters of the line are kept
     * and the text follows; characters past col_ are appended back only if the line is longer than
     * col_.
     */
    private void R_base(String printText, int col_) {
        printText = BluetoothPrinter.CheckStrings(printText);
        if (col_ == 0)
            col_ = getPrintCols();
        PrintObject lastPO = m_printobj.get(m_printobj.size() - 1);
        String printLine;
        if (lastPO.printObj == null)
            lastPO.printObj = BluetoothPrinter.GetFiller(getPrintCols());
        try {
            printLine = (String) lastPO.printObj;
        } catch (Exception e) {
            if (lastPO.printObj == null) {
                lastPO.printObj = BluetoothPrinter.GetFiller(getPrintCols());
                printLine = (String) lastPO.printObj;
            } else {
                NewLine();
                lastPO = m_printobj.get(m_printobj.size() - 1);
                lastPO.printObj = BluetoothPrinter.GetFiller(getPrintCols());
                printLine = (String) lastPO.printObj;
            }
        }
        try {
            int nWidth = col_ - printText.length();
            String newLine;
            if (nWidth > 0) {
                if (printLine.length() < nWidth)
                    printLine = printLine + BluetoothPrinter.GetFiller(nWidth - printLine.length());
                newLine = printLine.substring(0, nWidth) + printText;
                if (col_ < printLine.length())
                    newLine = newLine + printLine.substring(col_);
            } else
                newLine = printText.substring(0, col_);
            lastPO.printObj = newLine;
        } catch (Exception e) {
            lastPO.printObj = e.getMessage();
        }
    }

    @Override
    public void C(String printText) {
        C_base(printText, 0, getPrintCols());
    }

    @Override
    public void C(String printText, int col_) {
        // Centres on one column by building a span half the text length each side, e.g. "ABCD" at
        // column 20 becomes the span 18 to 22.
        C_base(printText, col_ - printText.length() / 2, col_ + printText.length() / 2);
    }

    @Override
    public void C(String text, int col_i, int col_f) {
        C_base(text, col_i, col_f);
    }

    /**
     * Centres text inside the 0-based span col_i..col_f. Example: span 0 to 48 and "TOTAL" (5
     * chars) give nCol 24, col_i 22, col_f 27, so the text occupies indexes 22–26 and the rest of
     * the line is kept.
     */
    private void C_base(String printText, int col_i, int col_f) {
        printText = BluetoothPrinter.CheckStrings(printText);
        try {
            if (printText.length() < (col_f - col_i)) {
                int nCol = col_i + (col_f - col_i) / 2;
                col_i = nCol - printText.length() / 2;
                col_f = col_i + printText.length();
            }
            // A span starting left of column 0 is pinned to the line start and sized to the text.
            if (col_i < 0) {
                col_i = 0;
                col_f = printText.length();
            }
            PrintObject lastPO = m_printobj.get(m_printobj.size() - 1);
            String printLine;
            if (lastPO.printObj == null)
                lastPO.printObj = BluetoothPrinter.GetFiller(getPrintCols());
            try {
                printLine = (String) lastPO.printObj;
            } catch (Exception e) {
                if (lastPO.printObj == null) {
                    lastPO.printObj = BluetoothPrinter.GetFiller(getPrintCols());
                    printLine = (String) lastPO.printObj;
                } else {
                    NewLine();
                    lastPO = m_printobj.get(m_printobj.size() - 1);
                    lastPO.printObj = BluetoothPrinter.GetFiller(getPrintCols());
                    printLine = (String) lastPO.printObj;
                }
            }
            if (col_i - printLine.length() > 0)
                printLine = printLine + BluetoothPrinter.GetFiller(col_i - printLine.length());
            String newLine = printLine.substring(0, col_i) + printText;
            if (printLine.length() > col_f)
                newLine = newLine + printLine.substring(col_f);
            lastPO.printObj = newLine;

        } catch (Exception e) {
            System.out.print(e.getMessage());
        }
    }

    @Override
    public void PFont() {
        // Without arguments this picks font 7 at size 0, and the one-argument form keeps font 7
        // with the given size.
        PFont_Base(7, 0);
    }

    @Override
    public void PFont(int size) {
        PFont_Base(7, size);
    }

    @Override
    public void PFont(int font, int size) {
        PFont_Base(font, size);
    }

    /**
     * Appends a font command to the last entry, so it is sent just before that entry's text. For a
     * pair with no known height the appended text is a fixed unsupported-font message instead of a
     * command. Fonts not named below leave the column count unchanged, and mFont/mFontSize are
     * stored even for unsupported pairs.
     */
    private void PFont_Base(int font, int size) {
        PrintObject lastPO = m_printobj.get(m_printobj.size() - 1);
        int fontHeight = GetFontHeightFromFont(font, size);
        String strTmp = (fontHeight < 0 ? "Fonte não suportada!\r\n" : "! U1 SETLP " + String.valueOf(font) + " " + String.valueOf(size) + " " + String.valueOf(fontHeight) + "\r\n");
        if (font == BluetoothPrinter.ZFONT_Warwick_P4) {
            setPrintCols(48);
        } else if (font == BluetoothPrinter.ZFONT_Standard_P1) {
            // For this font the column count depends on size; sizes above 6 leave it as it was.
            if (size == 0)
                setPrintCols(72);
            else if (size == 1)
                setPrintCols(36);
            else if (size == 2)
                setPrintCols(72);
            else if (size == 3)
                setPrintCols(36);
            else if (size == 4)
                setPrintCols(18);
            else if (size == 5)
                setPrintCols(36);
            else if (size == 6)
                setPrintCols(18);
        } else if (font == BluetoothPrinter.ZFONT_OCRA_P2NA) {
            setPrintCols(28);
        } else if (font == BluetoothPrinter.ZFONT_MICR_P3NA) {
            setPrintCols(20);
        }

        lastPO.controlString += strTmp;
        mFont = font;
        mFontSize = size;
    }

    @Override
    public void SetBold(int value) {
        PrintObject lastPO = m_printobj.get(m_printobj.size() - 1);
        String strTmp = "! U1 SETBOLD " + String.valueOf(value) + "\r\n";
        // Like PFont, the command is appended, so several calls on one entry all reach the printer
        // in call order.
        lastPO.controlString += strTmp;
    }

    @Override
    public void NewLine() {
        // The break is stored as the new entry's control string, so ShowList emits it before the
        // text that L/R/C later put in that entry.
        m_printobj.add(new PrintObject("\r\n", null));
    }

    @Override
    public void PrintImage(Bitmap bitmap, int position) {
        PrintImage_base(bitmap, position, 0, 0);
    }

    @Override
    public void PrintImage(Bitmap bitmap, int position, int width, int height) {
        PrintImage_base(bitmap, position, width, height);
    }

    /**
     * Flushes buffered text first so it prints above the image, then sends the image straight
     * through the SDK at x = position, y = 0. On a connection error it returns at once, leaving
     * the buffer ShowList reset; on success the buffer holds two empty entries and no encoding
     * entry.
     */
    private void PrintImage_base(Bitmap bitmap, int position, int width, int height) {
        ShowList(false, false);
        try {
            m_printer.printImage(new ZebraImageAndroid(bitmap), position, 0, width, height, false);
        } catch (ConnectionException e) {
            mLastErrorMessage = e.getMessage();
            return;
        }
        InitBuffer(false);
        m_printobj.add(new PrintObject("", null));
    }

    @Override
    public void ShowList() {
        ShowList(false, false);
    }

    @Override
    public void ShowList(boolean closeList, boolean fillLine) {
        // Ends the current line so the last text line is followed by a break before sending.
        if (fillLine) {
            NewLine();
        }
        String strOut = "";

        // Each entry contributes its control string, then its text; non-String text objects are
        // skipped silently.
        for (int i = 0; i < m_printobj.size(); i++) {

            PrintObject printObj = m_printobj.get(i);
            if (printObj.controlString.compareTo("") != 0) {
                printObj.controlString.getBytes();
                strOut += printObj.controlString;
            }
            if (printObj.printObj != null) {
                try {
                    String printText = (String) printObj.printObj;
                    printText.getBytes();
                    strOut += printText;
                } catch (Exception ex) {
                }

            }
            if (mNumPrintObj == 0)
                mNumPrintObj = 1;
            // Send the accumulated data every mNumPrintObj objects
            if (i % mNumPrintObj == 0) {
                if (strOut.getBytes().length > 0) {
                    try {
                        m_printerconn.write(strOut.getBytes());
                        Thread.sleep(mDelayPrintObj);
                    } catch (ConnectionException E) {
                        E.printStackTrace();
                        // A failed write is recorded and the loop continues with the next batch.
                        mLastErrorMessage = E.getMessage();
                    } catch (Exception E) {
                        E.printStackTrace();
                        mLastErrorMessage = E.getMessage();
                    }
                }
                strOut = "";

            }
        }
        if (strOut.length() > 0) {
            try {
                m_printerconn.write(strOut.getBytes());
            } catch (ConnectionException E) {
                E.printStackTrace();
                mLastErrorMessage = E.getMessage();
            }
        }
        // The buffer is rebuilt starting with the encoding command, so the next flush sends it
        // again.
        InitBuffer(true);
    }

    @Override
    public void EndPrinterTask() {
        // Without a buffer or a connection StartPrinter has not succeeded, so there is nothing to
        // flush or close.
        if (m_printobj == null || m_printerconn == null)
            return;
        if (m_printobj.size() > 0)
            ShowList(true, true);
        try {
            m_printerconn.close();
        } catch (ConnectionException e) {
            mLastErrorMessage = e.getMessage();
        }
        // A second close is tried if the link still reports connected, and its errors are ignored.
        // The static reference is kept, so a later StartPrinter on the same address reopens it.
        if (m_printerconn.isConnected()) {
            try {
                m_printerconn.close();
            } catch (Exception ex) {

            }
        }
    }

    @Override
    public void printQRCode(String QRCode, int QRSize, String title) {
        // Printing the title calls PFont(), which switches the current font to 7 size 0 and sets
        // its column count, and that font is the one restored after the code.
        if (title.trim().length() > 0) {
            NewLine();
            PFont();
            L(title);
            NewLine();
        }
        ShowList(false, false);
        String strOut = "";
        strOut += "! UTILITIES" + "\r\n";
        strOut += "SETFF " + zebraConvert(0) + " 0" + "\r\n";
        strOut += "PRINT" + "\r\n";
        // QRSize goes through zebraConvert, e.g. 25 is sent as "200".
        strOut += "! 0 " + "200" + " " + "200" + " " + "" + zebraConvert(QRSize) + " 1" + "\r\n";
        strOut += "CENTER" + "\r\n";
        strOut += "B QR" + " " + 0 + " " + 0 + " " + "M" + " " + "2" + " " + "U" + " " + "5" + "\r\n";
        strOut += "MA," + QRCode + "\r\n";
        strOut += "ENDQR" + "\r\n";
        strOut += "FORM" + "\r\n";
        strOut += "PRINT" + "\r\n";
        strOut += "! UTILITIES" + "\r\n";
        // Restores the line feed height for the current font after the code block set it to zero.
        strOut += "SETFF " + zebraConvert(GetFontHeightFromFont(mFont, mFontSize)) + " 0" + "\r\n";
        strOut += "PRINT" + "\r\n";
        // After the flush above the buffer has only its encoding entry, so this replaces that
        // entry's control string with the whole QR block.
        m_printobj.get(m_printobj.size() - 1).controlString = strOut;
        ShowList(false, false);
        InitBuffer(true);
    }

    @Override
    public String getLastErrorMessage() {
        return mLastErrorMessage;
    }

    /**
     * createEn true starts the buffer with the encoding command; false starts it with one empty
     * entry.
     */
    private void InitBuffer(boolean createEn) {
        m_printobj = new ArrayList<PrintObject>();
        if (createEn)
            m_printobj.add(new PrintObject("! U1 COUNTRY LATIN9\r\n", null));
        if (m_printobj.size() == 0)
            m_printobj.add(new PrintObject("", null));
    }

    @Override
    public void LMultiLine(String mLText, boolean includeEndLine) {
        // includeEndLine true puts a break before each part; false puts one after. Example "A\nB"
        // with false: "A" goes on the current line, break, "B", break.
        String[] split = mLText.split("\n");
        for (String stringToPrint :
                split) {
            if (includeEndLine) NewLine();
            L(BluetoothPrinter.LimpaLineBreaks(stringToPrint));
            if (!includeEndLine) NewLine();
        }
    }

    @Override
    public void printBarCode1D(String code, int type, int height, float ratio, boolean printCode) {
        NewLine();
        // NewLine has just added an entry to a buffer that always has at least one, so this flush
        // always runs and earlier text prints above the barcode.
        if (m_printobj.size() > 1)
            ShowList(false, false);
        String bCodeType = ConvertBarCodes(type);
        int totalHeight = height;
        // Adds room for the human-readable text, e.g. height 10 with text gives a label of
        // zebraConvert(14) = "112" while the bars stay "80".
        if (printCode)
            totalHeight += 4;
        String strOut = "";
        strOut += "! UTILITIES" + "\r\n";
        strOut += "SETFF " + zebraConvert(0) + " 0" + "\r\n";
        strOut += "PRINT" + "\r\n";
        strOut += "! 0 200 200 " + zebraConvert(totalHeight) + " 1" + "\r\n";
        strOut += "CENTER" + "\r\n";
        if (printCode)
            strOut += "BARCODE-TEXT 7 0 5" + "\r\n";
        // An unmapped type yields an empty type name here; ratio is scaled too, e.g. 1.5 becomes
        // "12".
        strOut += "BARCODE " + bCodeType + " 1 1 " + zebraConvert(height) + " " + zebraConvert(ratio) + " 0 " + code + "\r\n";
        if (printCode)
            strOut += "BARCODE-TEXT OFF" + "\r\n";
        strOut += "FORM" + "\r\n";
        strOut += "PRINT" + "\r\n";
        strOut += "! UTILITIES" + "\r\n";
        strOut += "SETFF " + zebraConvert(GetFontHeightFromFont(mFont, mFontSize)) + " 0" + "\r\n";
        strOut += "PRINT" + "\r\n";
        m_printobj.get(m_printobj.size() - 1).controlString = strOut;
        ShowList(false, false);
        InitBuffer(true);
    }

    /**
     * Formats with at most two decimals and no grouping; the comma swap keeps a dot separator in
     * locales that use a comma, e.g. 0.3 gives "2.4".
     */
    private static String zebraConvert(float val) {
        return new DecimalFormat("#######.##").format(val * zebraResolution).replace(",", ".");
    }

    /**
     * Maps the caller's numeric type to a name; -1 gives the same "128" as 18, and any other
     * unlisted value gives an empty string.
     */
    private String ConvertBarCodes(int type) {
        switch (type) {
            case 1:
                return "UPCA";
            case 2:
                return "UPCA2";
            case 3:
                return "UPCA5";
            case 4:
                return "UPCE";
            case 5:
                return "UPCE2";
            case 6:
                return "UPCE5";
            case 7:
                return "EAN13";
            case 8:
                return "EAN132";
            case 9:
                return "EAN135";
            case 10:
                return "EAN8";
            case 11:
                return "EAN82";
            case 12:
                return "EAN85";
            case 13:
                return "39";
            case 14:
                return "39C";
            case 15:
                return "F39";
            case 16:
                return "F39C";
            case 17:
                return "93";
            case 18:
                return "128";
            case 19:
                return "UCCEAN128";
            case 20:
                return "CODABAR";
            case 21:
                return "CODABAR16";
            case -1:
                return "128";
            default:
                return "";
        }
    }

    @Override
    public void setDelayPrintObj(int value) {
        mDelayPrintObj = value;
    }

    @Override
    public int getDelayPrintObj() {
        return mDelayPrintObj;
    }

    @Override
    public void setNumPrintObj(int value) {
        mNumPrintObj = value;
    }

    @Override
    public int getNumPrintObj() {
        return mNumPrintObj;
    }

    // Returns the line height for a font/size pair, or -1 if the pair is not supported
    private static int GetFontHeightFromFont(int font, int fontSize) {
        // Font 3, fonts outside 0–7 and sizes not listed below all fall through to this -1.
        int fontHeight = -1;

        switch (font) {
            case 0:
                if (fontSize == 0) return (fontHeight = 6);
                else if (fontSize == 1) return (fontHeight = 9);
                else if (fontSize == 2) return (fontHeight = 14);
                else if (fontSize == 3) return (fontHeight = 16);
                else if (fontSize == 4) return (fontHeight = 16);
                else if (fontSize == 5) return (fontHeight = 32);
                else if (fontSize == 6) return (fontHeight = 36);

                break;
            case 1:
                if (fontSize == 0) return (fontHeight = 48);
                break;
            case 2:
                if (fontSize == 0) return (fontHeight = 8);
                else if (fontSize == 1) return (fontHeight = 20);
                break;
            case 4:
                if (fontSize == 0) return (fontHeight = 20);
                else if (fontSize == 1) return (fontHeight = 94);
                else if (fontSize == 2) return (fontHeight = 45);
                else if (fontSize == 3) return (fontHeight = 90);
                else if (fontSize == 4) return (fontHeight = 180);
                else if (fontSize == 5) return (fontHeight = 270);
                else if (fontSize == 6) return (fontHeight = 360);
                else if (fontSize == 7) return (fontHeight = 450);

                break;
            case 5:
                if (fontSize == 0) return (fontHeight = 24);
                else if (fontSize == 1) return (fontHeight = 48);
                else if (fontSize == 2) return (fontHeight = 46);
                else if (fontSize == 3) return (fontHeight = 92);

                break;
            case 6:
                if (fontSize == 0) return (fontHeight = 28);

                break;
            case 7:
                if (fontSize == 0) return (fontHeight = 12);
                else if (fontSize == 1) return (fontHeight = 36);

                break;
        }
        return fontHeight;
    }

    @Override
    public void ClearBuffer(){
        // Not implemented for this printer.
    }
}
