/*
 * Drives an ESC/POS receipt printer over a Bluetooth RFCOMM socket by buffering a page as a list
 * of PrintObject entries and then writing them out as bytes. StartPrinter must succeed first: it
 * finds the bonded device by address, opens the socket and streams, resets the buffer and tells
 * the listener. L, R and C place text into the fixed-width string held by the last buffered entry.
 * Font, bold, newline and barcode calls append entries whose control strings are "+"-separated
 * byte values. ShowList writes every entry, pausing before each write, and then resets the buffer;
 * images and QR codes flush the buffer first and then write straight to the stream.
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

public class XPrinterXPP810Printer implements PrinterBase {
	private String mPrinterAddress = "";
	private int mRequestCode = 0;
	private Context mctx;
	private String mLastErrorMessage = "";
	/**
	 * Width in characters of each buffered text line; PFont_Base resets it to 48 or 62.
	 */
	private int mPrintCols = 48;
	private float mPaperWidthMM = 75.5F;
	private BluetoothAdapter mBlueAdapter = null;
	private BluetoothSocket btsocket = null;
	private BluetoothDevice btdevice = null;
	private OutputStream btoutputstream = null;
	private InputStream btinputstream = null;
	private onBluetoothPrinterReadyListener mPrinterReady;
	private int mtempfont = 0; //0 default - 1 compressed
	private boolean memphasize=false;
	private boolean mdblheight=false;
	private boolean mdblwidth=false;
	/**
	 * Pending output, created only by InitBuffer, which StartPrinter calls after a successful
	 * connect; L_base, R_base and C_base always edit its last element.
	 */
	private ArrayList<PrintObject> m_printobj;
	/**
	 * Milliseconds slept before each write in ShowList.
	 */
	private int mDelayPrintObj = 25;
	private int mNumPrintObj = 5;

	public void setOnBluetoothPrinterReadyListener(onBluetoothPrinterReadyListener listener) {
		mPrinterReady = listener;
	}

	public void PrinterBase_Const(Context c, BluetoothAdapter Adapter) {
		mctx = c;
		mBlueAdapter = Adapter;
		
	}
	
	public void StartPrinter(final String deviceAddress, final int requestCode) {
		mPrinterAddress = deviceAddress;
		boolean success = false;
		Set<BluetoothDevice> bondedDevices = mBlueAdapter.getBondedDevices();

		// If no bonded device matches, btdevice keeps its earlier value (null on a first call),
		// and the socket call below then throws and is caught.
		for (BluetoothDevice device : bondedDevices) {
			if (device.getAddress().equals(deviceAddress)) {
				btdevice = device;
				break;
			}
		}
		try {
			// This is the standard Serial Port Profile UUID used for RFCOMM serial links.
			UUID uui = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

			btsocket = btdevice.createRfcommSocketToServiceRecord(uui);
			btsocket.connect();
			
			btoutputstream = btsocket.getOutputStream();
			btinputstream = btsocket.getInputStream();

			success = true;
		} catch (NullPointerException e) {
			e.printStackTrace();
			mLastErrorMessage = e.getMessage();
		} catch (Exception e) {
			e.printStackTrace();
			mLastErrorMessage = e.getMessage();
		}
		
		// On failure the streams are closed only when the socket still reports itself connected.
		if(success){
			InitBuffer(true);
		} else {
			if(btsocket != null && btsocket.isConnected()){
	
				try {
					btsocket.close();
					if(btoutputstream != null){
						btoutputstream.close();
					} 
					if(btinputstream != null){
						btinputstream.close();
					}
				} catch (IOException e) {
					mLastErrorMessage = e.getMessage();
					e.printStackTrace();
				}
	
			}
		}
		// The listener is told in both cases, with the success flag and the caller's requestCode.
		if (mPrinterReady != null)
			mPrinterReady.onBluetoothPrinterReady(success, requestCode, mPrinterAddress);
	}

	public void setPrintCols(int colsize) {
		mPrintCols = colsize;
	}

	public int getPrintCols() {
		return mPrintCols;
	}

	public void setPaperWidth(float mm) {
		mPaperWidthMM = mm;
	}

	public float getPaperWidth() {
		return mPaperWidthMM;
	}

	public void L(String mensagem) //Left
	{
		L_base(mensagem, 0);
	}
			
	public void L( String mensagem, int col)
	{
		L_base(mensagem, col);
	}
	
	/**
	 * The text is cut to col2 characters, not to col2 - col, before it is placed at col.
	 */
	public void L( String mensagem, int col, int col2)
	{
		if(mensagem.length() > col2)
			mensagem = mensagem.substring(0, col2);
		
		L_base(mensagem, col);
		
	}
	
	/**
	 * col is 1-based, and 0 or 1 both mean the first character. For example, on a 48-space line,
	 * L("ABC", 5) keeps 4 spaces, adds "ABC" and then appends the line from index 7, so the line
	 * stays 48 long. Text that runs past the end makes the line longer.
	 */
	private void L_base(String mensagem, int col){
		mensagem = BluetoothPrinter.CheckStrings(mensagem);
		Object array[] = m_printobj.toArray();
		PrintObject pobj = (PrintObject)array[array.length - 1];
		
		if(pobj.printObj == null){
			pobj.printObj = BluetoothPrinter.GetFiller(
					getPrintCols());
		} 

		String global;
		// If the last entry holds a non-String object, a NewLine entry is appended and the new
		// filler line becomes the target.
		try{
			global = (String)pobj.printObj;
		} catch(Exception e){
			if(pobj.printObj == null){
				pobj.printObj = BluetoothPrinter.GetFiller(
						getPrintCols());
					global = (String)pobj.printObj;
			} else {
				NewLine();
				array = m_printobj.toArray();
				pobj = (PrintObject)array[array.length - 1];
				pobj.printObj = BluetoothPrinter.GetFiller(
						getPrintCols());
				global = (String)pobj.printObj;
			}
		}
		try{
			String esquerda = "";
			String direita = "";
			if(col > 0){
				if(global.length() < col - 1)
					global = global + BluetoothPrinter.GetFiller((col - 1) - global.length());
				esquerda = global.substring(0, col -1 );
			}
			
			direita = esquerda + mensagem;
			
			if(direita.length() < global.length()){
				direita = direita + global.substring(direita.length());
			}
			mensagem = direita;
		} catch (Exception e){
			// On any exception the exception's message replaces the text.
			mensagem = e.getMessage();
		}
		pobj.printObj = mensagem;
	}
	
	public void R(String mensagem) //Right
	{
		R_base(mensagem, getPrintCols());
	}
	
	public void R(String mensagem, int col)
	{
		R_base(mensagem, col);
	}
	
	/**
	 * col is the column just after the text's last character, and 0 means the full width. Example:
	 * with 48 columns, R("TOTAL") gives tam = 43, so 43 filler characters are followed by "TOTAL"
	 * and nothing is appended. When the text is at least col long, its first col characters
	 * replace the whole line.
	 */
	private void R_base(String mensagem, int col){
		mensagem = BluetoothPrinter.CheckStrings(mensagem);
		
		if(col == 0 )
			col = getPrintCols();
		Object array[] = m_printobj.toArray();
		PrintObject pobj = (PrintObject)array[array.length - 1];
		
		if(pobj.printObj == null){
			pobj.printObj = BluetoothPrinter.GetFiller(
					getPrintCols());
		} 

		String global;
		try{
			global = (String)pobj.printObj;
		} catch(Exception e){
			if(pobj.printObj == null){
				pobj.printObj = BluetoothPrinter.GetFiller(
						getPrintCols());
					global = (String)pobj.printObj;
			} else {
				NewLine();
				array = m_printobj.toArray();
				pobj = (PrintObject)array[array.length - 1];
				pobj.printObj = BluetoothPrinter.GetFiller(
						getPrintCols());
				global = (String)pobj.printObj;
			}
		}

		try{
			String esquerda = "";
			String direita = "";
			
			int tam = col - mensagem.length();
			if(tam > 0){
				if(global.length() <  tam)
					global = global + BluetoothPrinter.GetFiller(tam - global.length());
			
				esquerda = global.substring(0, tam);
				direita = esquerda + mensagem;
				if(col < global.length()){
					direita = direita + global.substring(col);
				}
			} else {
				direita = mensagem.substring(0, col);
			}
			mensagem = direita;
		} catch (Exception e) {
			mensagem = e.getMessage();
		}
		pobj.printObj = mensagem;
	}
	
	public void C(String mensagem) //Center
	{
		C_base(mensagem, 0, getPrintCols());
	}
	
	/**
	 * The text is centred on col, spanning col - len/2 to col + len/2.
	 */
	public void C(String mensagem, int col){
		int iniMeio = col - (mensagem.length() / 2);
		int fimMeio = col + (mensagem.length() / 2);
		C_base(mensagem, iniMeio, fimMeio);
	}
	
	public void C(String mensagem, int col, int col2)
	{
		C_base(mensagem, col, col2);
	}
	
	/**
	 * When the text is shorter than the span, it is centred in it. Example: C("HELLO") with 48
	 * columns gives inicio = 24 - 2 = 22 and col2 = 27. A longer text starts at col and keeps the
	 * original col2, so the line grows.
	 */
	private void C_base(String mensagem, int col, int col2){
		mensagem = BluetoothPrinter.CheckStrings(mensagem);
		try{
			String result = mensagem;
			String direita = "";
			String global = "";
			int inicio = col;
			int tamanho_total = col2 - col;
			if(result.length() < tamanho_total){
				inicio = (col + (tamanho_total / 2)) - (result.length() / 2);
				col2 = inicio + result.length(); 
			}
			
			Object array[] = m_printobj.toArray();
			PrintObject pobj = (PrintObject)array[array.length - 1];
			if(pobj.printObj == null){
				pobj.printObj = BluetoothPrinter.GetFiller(
						getPrintCols());
			} 
			try{
				global = (String)pobj.printObj;
			} catch(Exception e){
				if(pobj.printObj == null){
					pobj.printObj = BluetoothPrinter.GetFiller(
							getPrintCols());
						global = (String)pobj.printObj;
				} else {
					NewLine();
					array = m_printobj.toArray();
					pobj = (PrintObject)array[array.length - 1];
					pobj.printObj = BluetoothPrinter.GetFiller(
							getPrintCols());
					global = (String)pobj.printObj;
				}
			}
			if((inicio - global.length()) > 0){
				global = global + BluetoothPrinter.GetFiller(inicio - global.length());
			}
				
			direita = global.substring(0, inicio) + result;
			if(global.length() > col2){
				global = direita + global.substring(col2);					
			} else {
				global = direita;
			}
			result = global;
			pobj.printObj = result;
		} catch (Exception e){
			// On error the buffer is left unchanged and only the message is printed.
			System.out.print(e.getMessage());
		}
		
	}
	
	public void PFont(){
		PFont_Base(BluetoothPrinter.ZFONT_Warwick_P4, 0);
	}
	
	public void PFont(int size){
		PFont_Base(BluetoothPrinter.ZFONT_Warwick_P4, size);
	}
	
	public void PFont(int  font, int size)
	{
		PFont_Base(font, size);
	}
	
	/**
	 * Any font above 1 becomes font 0. Only ZFONT_Warwick_P4 with a positive size turns on
	 * emphasis and double height, and every call clears the style flags first.
	 */
	private void PFont_Base(int  font, int size){
		int tempsize = 0;
		
		if(font > 1){
			if(font == BluetoothPrinter.ZFONT_Warwick_P4 ){
				if (size > 0 )
					tempsize = 1;
			}
			font = 0;
		}
		mtempfont = font;
		memphasize = false;
		mdblheight = false;
		mdblwidth =  false;
		if(mtempfont == 0)
			setPrintCols(48);
		else
			setPrintCols(62);
		
		PrintObject pobj = new PrintObject();
		if (tempsize != 0){
			memphasize = true;
			mdblheight = true;
		}
		pobj.controlString = getFont();
		
		m_printobj.add(pobj);
	}
	
	/**
	 * Builds ESC ! n. Font 1 sets bit 0x01, emphasis sets 0x08, double height 0x10 and double
	 * width 0x20. Example: font 0 with emphasis and double height gives 24, so the string is
	 * "27+33+24".
	 */
	private String getFont() {
		byte b = (byte)mtempfont;
	    if (memphasize)
	      b = (byte)(b | 0x8);
	    if (mdblheight)
	      b = (byte)(b | 0x10);
	    if (mdblwidth)
	      b = (byte)(b | 0x20);
	    return "27+33+" + String.valueOf(b);
	}
	
	public void SetBold(int doit){
		if(doit == 0)
			memphasize = false;
		else
			memphasize = true;
		
		// The entry's text is an empty String, not null, so L, R and C after it build the line
		// only as far as they need instead of starting from a full filler line.
		PrintObject pobj = new PrintObject(getFont(), "");
		m_printobj.add(pobj);
	}
	
	public void NewLine(){
		// "\r\n" is not a number, so ShowList falls back to writing its raw bytes. The null text
		// lets the next L, R or C call start a fresh filler line here.
		PrintObject p = new PrintObject("\r\n", null);
		m_printobj.add(p);
	}
	
	public void PrintImage(Bitmap img, int intensity){
		PrintImage_base(img, intensity, 0, 0);
	}
	
	public void PrintImage(Bitmap img, int intensity, int qTarget, int passos){
		PrintImage_base(img, intensity, qTarget, passos);
	}
	
	/**
	 * The image is scaled only when both sizes are nonzero. Flushing first keeps the buffered text
	 * ahead of the raster, and that flush also resets the buffer and waits one second.
	 */
	private void PrintImage_base(Bitmap img, int intensity, int imgW, int imgH){
		ShowList(false, false);
		if(imgW != 0 && imgH != 0)
			img = Bitmap.createScaledBitmap(img, imgW, imgH, true);
		ESCPOSApi e = new ESCPOSApi(btoutputstream);
		try {
			e.printImage(img, 24);
		} catch (Exception e1) {
		    mLastErrorMessage = e1.getMessage();
			e1.printStackTrace();
		}			
	}
	
	public void ShowList(){
		ShowList(false, false);
	}

	public void ShowList(boolean finalprint, boolean final_lf){
		// final_lf appends a line break before the flush.
		if (final_lf)
			NewLine();
		
			
		Iterator<PrintObject> bi = m_printobj.iterator();
		while(bi.hasNext()){
			PrintObject p = bi.next();
			// control strings hold "+"-separated byte values
			if(p.controlString.length() > 0){
				// Example: "27+33+24" sends the bytes 27, 33 and 24 one at a time. If any part is
				// not an integer, the whole control string is also sent as raw text, and any bytes
				// already sent stay sent.
				String[] t = p.controlString.split("[+]");
				
				try{
					for(int i = 0; i < t.length;i++){
						byte[] data = {(byte)Integer.valueOf(t[i]).intValue()};
						Thread.sleep(mDelayPrintObj);
						btoutputstream.write(data);

					}
				} catch (Exception ex) {
					try {
						Thread.sleep(25);
						btoutputstream.write(p.controlString.getBytes());
					} catch (Exception e) {
						System.out.print(e.getMessage());
					}
				}
			}
			if(p.printObj != null){
				String myString = p.printObj.toString();
				
				// Text that is only whitespace, such as an untouched filler line, produces no
				// output at all.
				if(myString.trim().length() != 0){
					// The text is encoded with the platform default charset.
					byte[] bytes = myString.getBytes();  
					try {
						Thread.sleep(mDelayPrintObj);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					try {
						btoutputstream.write(bytes);
					} catch (IOException e) {
						e.printStackTrace();
						mLastErrorMessage = e.getMessage();
					}
				}
			}
		}
		// The buffer is reset to a single ESC @ entry, followed by a one-second pause.
		InitBuffer(true);
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Flushes the pending buffer, then closes the output stream and the socket. Close errors are
	 * recorded but not rethrown.
	 */
	public void EndPrinterTask() {
		ShowList(true, false);
		try {
			btoutputstream.close();
		} catch (IOException e) {
			e.printStackTrace();
			mLastErrorMessage = e.getMessage();
		}
		try {
			btsocket.close();
		} catch (IOException e) {
			mLastErrorMessage = e.getMessage();
		}
	}
	
	@Override
	public void printQRCode(String code, int size, String texto) {
		// Pending text is flushed first because the QR bytes go straight to the stream and skip
		// the buffer.
		ShowList();
		try {
	        byte[] prefix = { 0xA };
	        btoutputstream.write(prefix);

	        if(texto.length() > 0){
				btoutputstream.write(texto.getBytes());
				btoutputstream.write(prefix);
	        }
	        
			btoutputstream.write(new byte[] {0x1d, 0x28, 0x6b, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00}); // GS ( k: model 2
			btoutputstream.write(new byte[] {0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x43, 0x06}); // module size 6
			btoutputstream.write(new byte[] {0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x45, 0x31}); // error correction M

			// The store command's length counts the code's bytes plus the 3 bytes 0x31 0x50 0x30.
			// Example: a 20-byte code gives 23, sent as pL = 23 and pH = 0.
			int tam = code.getBytes().length + 3;
			byte ola = (byte)(tam % 256);
			byte ola2 = (byte)(tam / 256);
			
			btoutputstream.write(new byte[] {0x1D, 0x28, 0x6B, ola, ola2, 0x31, 0x50, 0x30} );  
			btoutputstream.write(code.getBytes());
			btoutputstream.write(new byte[] {0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x51, 0x30}); // print the symbol
	        byte[] posfix = { 0xA };
	        btoutputstream.write(posfix);
	        btoutputstream.write(posfix);
		} catch (IOException e) {
			mLastErrorMessage = e.getMessage();
			e.printStackTrace();
		}
	}
	
	public String getLastErrorMessage() {
		return mLastErrorMessage;
	}

	/**
	 * Each line is placed at column 0. With forceNewLine set, a line break goes before each line;
	 * otherwise it goes after each one.
	 */
	public void LMultiLine(String mensagem, boolean forceNewLine){
		String [] arrayLin = mensagem.split("\n");
		for(String p : arrayLin){
			if(forceNewLine)
				NewLine();
			L(BluetoothPrinter.LimpaLineBreaks(p));
			if(forceNewLine == false)
				NewLine();
		}
	}

	
	public void printBarCode1D(String barcode, int type, int position, float height, boolean textLines){
		
          // Resets the printer, left-aligns and turns off the printer's own readable text, because
          // textLines controls that instead.
          m_printobj.add(new PrintObject("27+64", null));
          m_printobj.add(new PrintObject("27+97+0", null));
          m_printobj.add(new PrintObject("29+72+0", null));
        m_printobj.add(new PrintObject("29+104+" + position, null)); // GS h n: a altura (3º argumento)
        m_printobj.add(new PrintObject("29+107+" + BluetoothPrinter.GetEscPosBarCodeType(type), null)); // GS k m: o tipo (2º argumento)
        // The data entry starts with the character count, followed by each character's code.
        // Example: "AB" becomes "2+65+66". ShowList keeps only the low byte of each code.
        String tmpStrData = ""+barcode.length();
        for(int i = 0; i < barcode.length(); i++){
        	String tmpE = barcode.substring(i, i+1);
        	char[] oi = tmpE.toCharArray();
        	int ola = (int)oi[0];
        	
        	tmpStrData = tmpStrData + "+" + String.valueOf(ola);
        }
          m_printobj.add(new PrintObject(tmpStrData, null));

        if(textLines){
        	// The readable text, when asked for, is printed with L at column 0 and cut to the line
        	// width.
        	L(barcode, 0, getPrintCols());
        }
        NewLine();        
	}
	
	/**
	 * With force set, the new list starts with ESC @ (27 64). Otherwise it holds a single empty
	 * entry, so L, R and C always have a last element to edit.
	 */
	private void InitBuffer(boolean force){
		m_printobj = new ArrayList<PrintObject>();
		if(force == true)
			m_printobj.add(new PrintObject("27+64", null));
		if(m_printobj.size() == 0)
			m_printobj.add(new PrintObject("", null));		
	}
	
	public void ClearBuffer(){
	}

	public void setDelayPrintObj(int x){
		mDelayPrintObj = x;
	}
	
	public int getDelayPrintObj(){
		return mDelayPrintObj;
	}
	
	public void setNumPrintObj(int x){
		mNumPrintObj = x;
	}
	
	public int getNumPrintObj(){
		return mNumPrintObj;
	}
}
