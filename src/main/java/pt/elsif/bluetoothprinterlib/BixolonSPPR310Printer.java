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
import java.util.UUID;

public class BixolonSPPR310Printer implements PrinterBase {

    private String mPrinterAddress = "";
    private int mRequestCode = 0;
    private onBluetoothPrinterReadyListener mPrinterReady;
    private String mLastErrorMessage = "";
    private int mPrintCols = 48;
    private float mPaperWidth = 75.5f;

    private BluetoothAdapter mBlueAdapter = null;
    private BluetoothSocket   mBlueSocket = null;
    private BluetoothDevice mBlueDevice = null;
    private Context mctx;

    private OutputStream mOutputStream = null;
    private InputStream mInputStream = null;

    private int mtempfont=0;
    private boolean memphasize=false;
    private boolean mdblheight=false;
    private boolean mdblwidth=false;
    private int mDelayPrintObj=0;
    private int mNumPrintObj=5;

    private ArrayList<PrintObject> m_printobj;

    /**
     *  set listener for when printer is ready
     *
     * @param printerReady - listener
     */
    @Override
    public void setOnBluetoothPrinterReadyListener(onBluetoothPrinterReadyListener printerReady)
    {
        mPrinterReady = printerReady;
    }

    /**
     *  Should be called from constructor
     *
     * @param ctx - Context
     * @param BlueAdapter - BluetoothAdapter
     */
    @Override
    public void PrinterBase_Const(Context ctx, BluetoothAdapter BlueAdapter)
    {
        mctx = ctx;
        mBlueAdapter = BlueAdapter;
    }

    /**
     *  Should be called when Bluetooth adapter is ready to initiate printer setup
     *
     * @param printerAddress - Bluetooth printer address
     * @param requestCode - Request code to be passed on printer return
     */
    @Override
    public void StartPrinter(String printerAddress, final int requestCode)
    {
        boolean BTisReady=false;
        mPrinterAddress = printerAddress;
        for (BluetoothDevice device : mBlueAdapter.getBondedDevices())
            if (device.getAddress().equals(printerAddress)) {
                mBlueDevice = device;
                break;
            }
        try
        {
            UUID sppuuid=UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
            mBlueSocket = mBlueDevice.createRfcommSocketToServiceRecord(sppuuid);
            mBlueSocket.connect();
            BTisReady = true;
            mOutputStream = mBlueSocket.getOutputStream();
            mInputStream = mBlueSocket.getInputStream();
        }
        catch (NullPointerException ex) {
            ex.printStackTrace();
            mLastErrorMessage = ex.getMessage();
            BTisReady = false;
        } catch (Exception ex) {
            ex.printStackTrace();
            mLastErrorMessage = ex.getMessage();
            BTisReady = false;
        }

        if (BTisReady)
            InitBuffer(true);
        else if(mBlueSocket != null && mBlueSocket.isConnected()){
            try {
                mBlueSocket.close();
                if (mOutputStream != null) mOutputStream.close();
                if (mInputStream != null) mInputStream.close();
            } catch (IOException e) {
                mLastErrorMessage = e.getMessage();
                e.printStackTrace();
            }
        }

        if(mPrinterReady!=null) mPrinterReady.onBluetoothPrinterReady(BTisReady, requestCode, mPrinterAddress);
    }

    /**
     *  Sets the number of Printer columns
     *
     * @param cols - Number ofr printer columns
     */
    @Override
    public void setPrintCols(int cols) {
        mPrintCols = cols;
    }

    /**
     *  Returns the number ofr printer columns
     *
     * @return number of columns
     */
    @Override
    public int getPrintCols() {
        return mPrintCols;
    }

    /**
     *  Sets the printer paper width in mm
     *
     * @param mm - paper width in mm
     */
    @Override
    public void setPaperWidth(float mm) {
        mPaperWidth = mm;
    }

    /**
     *  Returns the printer paper width in mm
     *
     * @return printer paper width in mm
     */
    @Override
    public float getPaperWidth() {
        return mPaperWidth;
    }

    /**
     *  Insert text in the printer buffer (starting position 0 of the line)
     *
     * @param stringa - string to insert
     */
    @Override
    public void L(String stringa) {
        L_base(stringa, 0);
    }

    /**
     *  Insert text in the printer buffer (starting position column of the line)
     *
     * @param stringa - string to insert
     * @param column- position of the text
     */
    @Override
    public void L(String stringa, int column)
    {
        L_base(stringa, column);
    }

    /**
     *  Insert text in the printer buffer (starting position column of the line)
     *  limited to maxLength of the line
     * @param stringa - string to insert
     * @param column - position of the text
     * @param maxLength - Maximum length of the string to insert
     */
    @Override
    public void L(String stringa, int column,int maxLength)
    {
        if (stringa.length()>maxLength)
            stringa=stringa.substring(0,maxLength );
        L_base(stringa, column);
    }

    /**
     *  Insert text in the printer buffer (starting position column of the line)
     *
     * @param stringa - string to insert
     */
    private void  L_base(String stringa, int column){
        StringBuilder buff;
        String ToPrint;
        stringa = BluetoothPrinter.CheckStrings(stringa);
        PrintObject obj = m_printobj.get((m_printobj.size()-1));
        if (obj.printObj == null) obj.printObj = BluetoothPrinter.GetFiller(getPrintCols());
        try{
            buff = new StringBuilder((String) obj.printObj);
        }catch(Exception e){
            if (obj.printObj == null) {
                obj.printObj = BluetoothPrinter.GetFiller(getPrintCols());
                buff = new StringBuilder((String) obj.printObj);
            }else{
                NewLine();
                obj = m_printobj.get((m_printobj.size()-1));
                obj.printObj = BluetoothPrinter.GetFiller(getPrintCols());
                buff = new StringBuilder((String) obj.printObj);
            }
        }

        try {
            ToPrint = "";
            if (column > 0) {
                if (buff.length()< column -1 ) buff.append(BluetoothPrinter.GetFiller((column -1)-buff.length()));
                ToPrint = buff.substring(0,column - 1);
            }
            ToPrint = ToPrint + stringa;
            if(ToPrint.length()<buff.length())
                ToPrint = ToPrint + buff.substring(ToPrint.length());

        } catch (Exception e) {
            ToPrint = e.getMessage();
        }
        obj.printObj= ToPrint;

    }

    /**
     *  Insert text in the printer buffer ending in the last column of the line
     *
     * @param stringa - string to insert
     */
    @Override
    public void R(String stringa) {
        R_base(stringa, getPrintCols());
    }

    /**
     *  Inserts text in the printer buffer ending in 'column' of the line
     * @param stringa - string to insert
     * @param column - position of the text
     */
    @Override
    public void R(String stringa, int column)
    {
        R_base(stringa, column);
    }

    /**
     *  Insert text in the printer buffer in the last column of the line
     *
     * @param stringa - string to insert
     */
    private void  R_base(String stringa, int column){
        stringa = BluetoothPrinter.CheckStrings(stringa);
        if (column == 0) column = getPrintCols();
        PrintObject obj = m_printobj.get ((m_printobj.size()-1));
        if (obj.printObj == null) obj.printObj = BluetoothPrinter.GetFiller(getPrintCols());
        StringBuilder buff;
        try{
            buff = new StringBuilder((String) obj.printObj);
        }catch(Exception e){
            if (obj.printObj == null){
                obj.printObj = BluetoothPrinter.GetFiller(getPrintCols());
                buff = new StringBuilder((String) obj.printObj);
            }else{
                NewLine();
                obj = m_printobj.get((m_printobj.size()-1));
                obj.printObj = BluetoothPrinter.GetFiller(getPrintCols());
                buff = new StringBuilder((String) obj.printObj);
            }
        }

        try {
            String ToPrint;
            int pos = column - stringa.length();
            if (pos > 0){
                if (buff.length()< pos ) buff.append(BluetoothPrinter.GetFiller((pos) - buff.length()));
                ToPrint = buff.substring(0,pos);
                ToPrint = ToPrint + stringa;
                if(column<buff.length())
                    ToPrint = ToPrint + buff.substring(column);
            }else{
                ToPrint = stringa.substring(0, column);
            }
            obj.printObj= ToPrint;

        } catch (Exception e) {
            obj.printObj= e.getMessage();
        }
    }

    /**
     *  Insert text in the printer buffer centered in the last row of the buffer
     *
     * @param stringa - string to insert
     */
    @Override
    public void C(String stringa)
    {
        C_base(stringa, 0, getPrintCols());
    }

    /**
     *  Inserts text in the printer buffer centered in 'Center' column in the last row of the buffer
     * @param stringa - string to insert
     * @param Center - position of the text (is used as far as the Printer cols alows, because margins must be used
     */
    @Override
    public void C(String stringa, int Center) {
        C_base(stringa, Center-(stringa.length() / 2), Center+(stringa.length() / 2));
    }

    /**
     *  Inserts text in the printer buffer centered between start  and end column
     * @param stringa - string to insert
     * @param start - initial position of the text
     * @param end - last for the text (is used as far as the Printer cols alows, because margins must be used
     */
    @Override
    public void C(String stringa, int start,int end) {
        C_base(stringa, start, end);
    }

    /**
     *  Inserts text in the printer buffer centered between start  and end column
     * @param stringa - string to insert
     * @param start - initial position of the text
     * @param end - last for the text
     */
    private void C_base(String stringa, int start, int end){
        stringa = BluetoothPrinter.CheckStrings(stringa);
        try {
                if (stringa.length() < (end - start) ){
                    start = start + (((end - start) / 2) - (stringa.length() / 2));
                    end = start + stringa.length();
                }
                PrintObject obj = m_printobj.get((m_printobj.size() - 1));
                if (obj.printObj == null) obj.printObj = BluetoothPrinter.GetFiller(getPrintCols());
                StringBuilder buff;
                try {
                    buff = new StringBuilder((String) obj.printObj);
                } catch (Exception e) {
                    if (obj.printObj == null) {
                        obj.printObj = BluetoothPrinter.GetFiller(getPrintCols());
                        buff = new StringBuilder((String) obj.printObj);
                    } else {
                        NewLine();
                        obj = m_printobj.get((m_printobj.size() - 1));
                        obj.printObj = BluetoothPrinter.GetFiller(getPrintCols());
                        buff = new StringBuilder((String) obj.printObj);
                    }
                }

                if(start-buff.length() > 0){
                    buff.append(BluetoothPrinter.GetFiller(start-buff.length()));
                }
                String ToPrint = buff.substring(0,start);
                ToPrint = ToPrint + stringa;
                if(buff.length() > end)
                    ToPrint = ToPrint + buff.substring(end);
                obj.printObj = ToPrint;

        }catch(Exception e){
            System.out.print(e.getMessage());
        }
    }

    /**
     *  Sets the font to the default printer font
     */
    @Override
    public void PFont() {
        PFont_Base(BluetoothPrinter.ZFONT_Warwick_P4, 0);
    }

    /**
     *  Sets the font to the default printer font and boldweight (if allowed)
     * @param boldweight - weight for the font
     */
    @Override
    public void PFont( int boldweight) {
        PFont_Base(BluetoothPrinter.ZFONT_Warwick_P4, boldweight);
    }

    /**
     *  Try to set the font to font and boldweight (if allowed)
     * @param Font - Printer dependent font indicator (see manual)
     * @param boldweight - weight for the font
     */
    @Override
    public void PFont(int Font, int boldweight) {
        PFont_Base(Font,boldweight);
    }

    /**
     *  Sets printer font
     * @param Font - font indicator
     * @param boldweight - weight for the font
     */
    private void PFont_Base(int Font, int boldweight) {
        boolean toBold=false;
        if (Font > 1){
            if (Font == BluetoothPrinter.ZFONT_Warwick_P4 && boldweight > 0) toBold=true;
            Font=0;
        }

        mtempfont = Font;
        memphasize = false;
        mdblheight=false;
        mdblwidth=false;

        if(mtempfont == 0)
            setPrintCols(48);
        else
            setPrintCols(62);

        PrintObject obj = new PrintObject();
        if(toBold){
            memphasize = true;
            mdblheight=true;
        }
        obj.controlString=getFont();
        m_printobj.add(obj);

    }

    /**
     *  Returns the ESC/POS control string to set the printing font
     *
     * @return control string
     */
    private String getFont(){
        String go="";
        byte modificador=0x00;
        modificador = (byte) mtempfont;
        if (memphasize) modificador = (byte) (modificador | 0x08);
        if (mdblheight) modificador = (byte) (modificador | 0x10);
        if (mdblwidth) modificador = (byte) (modificador | 0x20);
        go="27+33+"+String.valueOf((int)modificador);
        return go;
    }

    /**
     *  Turn bold on or off
     *
     * @param boldweight - (0) turn bold off
     *                   otherwise turn bold on
     */
    @Override
    public void SetBold(int boldweight)
    {
        if (boldweight==0) memphasize = false;
        else memphasize = true;

        PrintObject obj = new PrintObject(getFont(),"");
        m_printobj.add(obj);

    }

    /**
     *  Do a printer linefeed
     */
    @Override
    public  void  NewLine(){
        PrintObject obj = new PrintObject("\r\n",null);
        m_printobj.add(obj);
    }

    /**
     *  Prints an image in the printer buffer using the default printer bitImageMode parameter
     *
     * @param bitmap - image to print
     * @param widthMM - forced with in MM - not used by this printer
     */
    @Override
    public void PrintImage(Bitmap bitmap, int widthMM)
    {
        PrintImage_base(bitmap,widthMM,0, 0);
    }

    /**
     *  Prints an image in the printer buffer using scaledWidth and scaledHeight forced dimensions
     *
     * @param bitmap - image to print
     * @param widthMM - forced with in MM - not used by this printer
     * @param scaledWidth  - forced with
     * @param scaledHeight - forced height
     */
    @Override
    public void PrintImage(Bitmap bitmap, int widthMM, int scaledWidth,int scaledHeight)
    {
        PrintImage_base(bitmap,widthMM,scaledWidth, scaledHeight);
    }

    private void PrintImage_base(Bitmap bitmap, int widthMM, int scaledWidth,int scaledHeight){
        ShowList(false, false);

        if (scaledWidth!=0 && scaledHeight!=0) bitmap=Bitmap.createScaledBitmap(bitmap,scaledWidth,scaledHeight,true);
        ESCPOSApi

        prt = new ESCPOSApi(mOutputStream);
        try {
            prt.printImage(bitmap, 24);
        } catch (Exception ex) {
            mLastErrorMessage = ex.getMessage();
            ex.printStackTrace();
        }

    }

    /**
     *  Flushes the buffer to the instructions to the printer
     */
    @Override
    public void ShowList()
    {
        ShowList(false,false);
    }

    /**
     *  Transfers the printer buffer to the printer
     *
     * @param cutPapper - not used by this printer
     * @param feed - adds a line feed before the buffer is sent
     */
    @Override
    public  void ShowList(boolean cutPapper, boolean feed){
        if (feed) NewLine();
        for (Object val : m_printobj) {
            PrintObject obj = (PrintObject) val;

            if(obj.controlString.length()>0){
                // control strings hold decimal byte values separated by '+'
                String sing[]=obj.controlString.split("[+]");
                try {
                    for (int i=0;i<sing.length;i++){

                        byte printBytes[]={(byte) Integer.valueOf(sing[i]).intValue()};
                        Thread.sleep(mDelayPrintObj);
                        mOutputStream.write(printBytes);

                    }
                } catch (Exception e) {
                    try{
                        Thread.sleep(25);
                        mOutputStream.write(obj.controlString.getBytes());
                    }catch(Exception e1){
                        System.out.print(e1.getMessage());
                    }
                }
            }

            if (obj.printObj != null) {
                String stringa = obj.printObj.toString();
                if(!(stringa.trim().length()==0)){
                    byte[] buffer = stringa.getBytes();
                    try{
                        Thread.sleep(mDelayPrintObj);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    try {
                        mOutputStream.write(buffer);
                    } catch (IOException e) {
                        e.printStackTrace();
                        mLastErrorMessage = e.getMessage();
                    }
                }
            }
        }
        InitBuffer(true);
        try{
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     *  Clears the printer buffer
     */
    @Override
    public void ClearBuffer()
    {
    }

    /**
     *  Tries to close the Bluetooth port, printer buffer must be correctly flushed
     *  - see ShowList() and ShowList(cutPapper, feed)
     */
    @Override
    public void EndPrinterTask(){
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
        try{
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * Prints a QR-Code in the printer bufferusing printer dependent indicators
     *
     * @param code - QrCode to print
     * @param layout - printer dependent layout indicator (check manual)
     * @param label - string to be printed before the code
     *
     */
    @Override
    public void printQRCode(String code, int layout, String label)
    {
        ShowList();
        try {
            byte[] buffer = {0x0A}; //0x0A=line feed
            mOutputStream.write(buffer);
            if(label.length()>0){
                mOutputStream.write(label.getBytes());
                mOutputStream.write(buffer);
            }
            byte[] buffer2 = new byte[0];
            mOutputStream.write(new byte[]{0x1d, 0x28, 0x6b, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00}); // GS ( k Function 165: model 2
            mOutputStream.write(new byte[]{0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x43, 0x06}); // Function 167: module size 6
            mOutputStream.write(new byte[]{0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x45, 0x31}); // Function 169: error correction M
            // GS ( k pl Function 180 Store the data in the symbol storage area
            buffer2 = new byte[]{(byte) 0x1d, (byte) 0x28, (byte) 0x6b, (byte) ((code.getBytes().length+3) % 256), (byte) ((code.getBytes().length+3) / 256)
                    ,0x31,0x50, 0x30 };
            mOutputStream.write(buffer2);
            buffer2 = code.getBytes();
            mOutputStream.write( buffer2);
            buffer2 = new byte[]{0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x51, 0x30}; // Function 181: print the symbol
            mOutputStream.write(buffer2);
            buffer = new byte[]{0x0A};
            mOutputStream.write(buffer);
            mOutputStream.write(buffer);
        } catch (IOException e) {
            mLastErrorMessage =e.getMessage();
            e.printStackTrace();
        }
    }

    /**
     *  Print text al next line if necessary
     *
     * @param stringa - text to print
     * @param lf - use linefeeds for devices that handles carriage returns
     */
    @Override
    public void LMultiLine(String stringa, boolean lf) {
        String ToPrint;
        String[] ToReturn;

        ToReturn= stringa.split("\n");

        for (int i = 0; i < ToReturn.length; i++) {
            if (lf) NewLine();
            ToPrint = BluetoothPrinter.LimpaLineBreaks(ToReturn[i]);
            L(ToPrint);
            if(!lf) NewLine();
        }
    }

    /**
     * Prints a CodeBar1D in the printer buffer using printer dependent indicators
     *
     * @param code - CodeBars1D to print
     * @param codetype - not used by this printer
     * @param lines - not used by this printer
     * @param widthmultiplier - not used by this printer
     * @param printText - prints the Codebars1D string after the code
     *
     */
    @Override
    public void printBarCode1D(String code, int codetype, int lines, float widthmultiplier,boolean printText)
    {
        PrintObject obj = new PrintObject("27+64", null);
        m_printobj.add(obj);
        m_printobj.add(new PrintObject("27+97+0", null));
        m_printobj.add(new PrintObject("29+72+0", null));
        m_printobj.add(new PrintObject("29+104+" + lines, null)); // GS h n: a altura (3º argumento)
        m_printobj.add(new PrintObject("29+107+" + BluetoothPrinter.GetEscPosBarCodeType(codetype), null)); // GS k m: o tipo (2º argumento)

        // data length followed by the character codes
        String bcode=code.length()+"";
        for(int i=0;i<code.length();i++) {
            String chr=code.substring(i,i+1);
            char[] chr_byte = chr.toCharArray();
            bcode=bcode+"+"+String.valueOf((int) chr_byte[0]);
        }

        m_printobj.add(new PrintObject(bcode, null));
        if(printText)
            L(code,0,getPrintCols());
        NewLine();
    }

    private void InitBuffer(boolean newWorkOrder){
        m_printobj = new ArrayList<PrintObject>();

        if (newWorkOrder) {
            // new work order
            PrintObject obj = new PrintObject("27+64", null);
            m_printobj.add(obj);
        }

        if(m_printobj.size()==0)
            m_printobj.add(new PrintObject("", null));

    }

    @Override
    public void setDelayPrintObj(int delay){mDelayPrintObj=delay;}
    @Override
    public int getDelayPrintObj(){return mDelayPrintObj;}

    @Override
    public void setNumPrintObj(int num){mNumPrintObj=num;}
    @Override
    public int getNumPrintObj(){return mNumPrintObj;}

    @Override
    public String getLastErrorMessage(){return mLastErrorMessage;}
}
