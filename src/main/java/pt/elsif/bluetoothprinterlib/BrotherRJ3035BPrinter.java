/*
 * Drives a Bluetooth receipt printer over an RFCOMM socket by queuing formatted text and control
 * codes in a list of PrintObject entries, then streaming them out. StartPrinter must run first: it
 * opens the socket and seeds the queue. Every text method edits the string held by the last queued
 * entry, padded to the column count. Font, bold, newline and barcode calls append entries whose
 * control strings are '+'-separated decimal byte values. ShowList writes and resets the queue;
 * image and QR printing flush it first, then write straight to the stream. Most failures are
 * caught and kept as the last error message.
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
import java.util.UUID;

public class BrotherRJ3035BPrinter implements PrinterBase {

	/**
	 * mtempfont holds the font type from PFont_Base, 0 or 1; it becomes the low bits of the byte
	 * that getFont builds.
	 */
	private int mRequestCode, mPrintCols, mtempfont;
	private String mPrinterAddress, mLastErrorMessage;
	private float mPaperWidth;
	private BluetoothDevice mBlueDevice;
	private PrinterBase.onBluetoothPrinterReadyListener mPrinterReady;
	private OutputStream mOutputStream;
	/**
	 * Print queue. It stays null until InitBuffer runs from StartPrinter, and after that it always
	 * holds at least one entry, which the text methods rely on when they fetch the last element.
	 */
	private ArrayList<PrintObject> m_printobj;
	private boolean memphasize, mdblheight, mdblwidth;
	/**
	 * Milliseconds slept before each control byte and each text line in ShowList; 0 sends without
	 * pauses.
	 */
	private int mDelayPrintObj;
	private int mNumPrintObj;
	private InputStream mInputStream;
	private Context mctx;
	private BluetoothAdapter mBlueAdapter;
	private BluetoothSocket mBlueSocket;

	public BrotherRJ3035BPrinter () {
		mPrinterAddress = "";
		mRequestCode = 0;
		mLastErrorMessage = "";
		mPrintCols = 48;
		mPaperWidth = 75.5f;
		mBlueAdapter = null;
		mBlueSocket = null;
		mBlueDevice = null;
		mOutputStream = null;
		mInputStream = null;
		mtempfont = 0;
		memphasize = false;
		mdblheight = false;
		mdblwidth = false;
		mDelayPrintObj = 0;
		mNumPrintObj = 5;
	}



	@Override
	public void setOnBluetoothPrinterReadyListener(PrinterBase.onBluetoothPrinterReadyListener listener) {
		mPrinterReady = listener;
	}

	@Override
	public void PrinterBase_Const(Context ctx, BluetoothAdapter adapter) {
		mctx = ctx;
		mBlueAdapter = adapter;
	}

	@Override
	public void StartPrinter(String printerAddress, int requestCode){
		mPrinterAddress = printerAddress;
		// Only bonded devices are searched. If no address matches, mBlueDevice keeps its old
		// value, possibly null, and the NullPointerException from the next step is caught as a
		// connection failure.
		for(BluetoothDevice Device : mBlueAdapter.getBondedDevices()) {
			if(Device.getAddress().equals(printerAddress)) {
				mBlueDevice = Device;
				break;
			}
		}

		boolean bConnected = false;
		try {
			UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
			mBlueSocket = mBlueDevice.createRfcommSocketToServiceRecord(uuid);
			mBlueSocket.connect();
			mOutputStream = mBlueSocket.getOutputStream();
			mInputStream = mBlueSocket.getInputStream();
			bConnected = true;
		} catch (NullPointerException ex) {
			ex.printStackTrace();
			mLastErrorMessage = ex.getMessage();
		}catch (Exception ex) {
			ex.printStackTrace();
			mLastErrorMessage = ex.getMessage();
		}

		// The queue is only created on success, so text calls after a failed start throw on the
		// null list.
		if (bConnected) {
			InitBuffer(true);
		} else {
			if (mBlueSocket != null && mBlueSocket.isConnected()) {
				try {
					mBlueSocket.close();
					if (mOutputStream != null)
						mOutputStream.close();
					if( mInputStream != null)
						mInputStream.close();
				} catch (IOException ex) {
					mLastErrorMessage = ex.getMessage();
					ex.printStackTrace();
				}
			}
		}

		// The listener is told about both success and failure, along with the caller's request
		// code.
		if (mPrinterReady != null) {
			mPrinterReady.onBluetoothPrinterReady(bConnected, requestCode, mPrinterAddress);
		}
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
	public void setPaperWidth(float width) {
		mPaperWidth = width;
	}

	@Override
	public float getPaperWidth() {
		return mPaperWidth;
	}

	@Override
	public void L(String string){
		L_base(string,0);
	}

	@Override
	public void L(String string, int padLeft){
		L_base(string, padLeft);
	}

	@Override
	public void L(String string, int padLeft, int iLimit) {
		String _s = string;
		// Truncates to iLimit characters before placing; for example, "ABCDEF" with iLimit 4
		// places "ABCD".
		if (string.length() > iLimit) {
			_s = string.substring(0, iLimit);
		}
		L_base(_s, padLeft);
	}

	/**
	 * Overwrites part of the current line starting at the 1-based column. For example, with column
	 * 5 and text "ABC" on a 48-character filler line, prefix is the first 4 characters and the
	 * result is 7 long; line.substring(7) is then appended, so "ABC" replaces positions 4 to 6 and
	 * the length stays 48. A column of 0 or 1 writes from the start, and text longer than the line
	 * makes it grow.
	 */
	private void L_base(final String string,final int column) {
		String text = BluetoothPrinter.CheckStrings(string);
		String line = "";
		PrintObject printObject = m_printobj.get(-1 + m_printobj.size());
		if (printObject.printObj == null)
			printObject.printObj = BluetoothPrinter.GetFiller(getPrintCols());
		// The cast fails when the last entry holds something other than a String. The line is then
		// moved to a fresh NewLine entry, whose text prints after that entry's line break.
		try  {
			line = (String)printObject.printObj;
		} catch (Exception ex){
			if (printObject.printObj == null) {
				printObject.printObj = BluetoothPrinter.GetFiller(getPrintCols());
				line = (String)printObject.printObj;
			} else {
				NewLine();
				printObject = m_printobj.get(-1 + m_printobj.size());
				printObject.printObj = BluetoothPrinter.GetFiller(getPrintCols());
				line = (String)printObject.printObj;
			}
		}
		try {
			String prefix = "";
			if (column > 0) {
				if (line.length() < -1 + column){
					line = line + BluetoothPrinter.GetFiller(-1 + column - line.length());
				}
				prefix = line.substring(0, -1 + column);
			}
			String result = prefix + text;
			if (result.length() < line.length()) {
				result = result + line.substring(result.length());
			}
			line = result;
		} catch (Exception e) {
			// On any failure, the exception message replaces the line and is printed in its place.
			line = e.getMessage();
		}
		printObject.printObj = line;
	}

	@Override
	public void R(String string) {
		R_base(string, getPrintCols());
	}

	@Override
	public void R(String string, int coluna){
		R_base(string, coluna);
	}

	/**
	 * Right-aligns text so it ends at iCol. For example, with iCol 48 and "ABC", padPos is 45, and
	 * the result is the first 45 characters plus "ABC", followed by anything past column 48. When
	 * the text is at least iCol long, the whole line becomes the text cut to iCol characters,
	 * dropping earlier content.
	 */
	private void R_base(final String string, final int iCol){
		int iPad = iCol;
		String text = BluetoothPrinter.CheckStrings(string);
		if (iPad == 0) {
			iPad = getPrintCols();
		}

		String line = "";
		PrintObject printObject = m_printobj.get(-1 + m_printobj.size());
		if (printObject.printObj == null) {
			printObject.printObj = BluetoothPrinter.GetFiller(getPrintCols());
		}
		try {
			line = (String)printObject.printObj;
		} catch (Exception e) {
			if (printObject.printObj == null) {
				printObject.printObj = BluetoothPrinter.GetFiller(getPrintCols());
				line = (String)printObject.printObj;
			} else {
				NewLine();
				printObject = m_printobj.get(-1 + m_printobj.size());
				printObject.printObj = BluetoothPrinter.GetFiller(getPrintCols());
				line = (String)printObject.printObj;
			}
		}
		try {
			String offset = "";
			if (iPad - text.length() > 0){
				int padPos = iPad - text.length();
				if (line.length() < padPos) {
					line = line + BluetoothPrinter.GetFiller(padPos - line.length());
				}
				offset = line.substring(0, padPos);
				String result = offset + text;
				if (iPad < line.length()){
					result = result + line.substring(iPad);
				}
				line = result;
			} else {
				line = text.substring(0, iPad);
			}
		} catch (Exception e) {
			line = e.getMessage();
		}
		printObject.printObj = line;
	}

	@Override
	public void C(String string) {
		C_base(string, 0, getPrintCols());
	}

	@Override
	public void C(String string, int coluna) {
		// Centers on one column. For "ABCD" at column 20 the range is 18 to 22.
		C_base(string, coluna -  string.length()/2, coluna +  string.length()/2);
	}

	@Override
	public void C(String string, int beginCol, int endCol) {
		C_base(string, beginCol, endCol);
	}

	/**
	 * When the text is shorter than the range, it is centered in it. For example, with range 0 to
	 * 48 and "ABCD", beginColumn becomes 0 + 24 - 2 = 22 and endColumn 26, so line characters 22
	 * to 25 are replaced. Longer text starts at beginColumn and pushes the rest of the line past
	 * endColumn to the right.
	 */
	private void C_base(final String string, int beginColumn, int endColumn){
		String text = BluetoothPrinter.CheckStrings(string);
		try  {
			if (text.length() < -beginColumn + endColumn) {
				beginColumn += (endColumn - beginColumn) / 2 - text.length() / 2;
					endColumn = beginColumn + text.length();
			}
			String line = "";
			PrintObject printObject = m_printobj.get(-1 + m_printobj.size());
			if (printObject.printObj == null) {
				printObject.printObj = BluetoothPrinter.GetFiller(getPrintCols());
			}
			try  {
				line = (String)printObject.printObj;
			} catch (Exception e) {
				if (printObject.printObj == null) {
					printObject.printObj = BluetoothPrinter.GetFiller(getPrintCols());
					line = (String)printObject.printObj;
				} else {
					NewLine();
					printObject = m_printobj.get(-1 + m_printobj.size());
					printObject.printObj = BluetoothPrinter.GetFiller(getPrintCols());
					line = (String)printObject.printObj;
				}
			}
			if (beginColumn - line.length() > 0){
				line = line + BluetoothPrinter.GetFiller(beginColumn - line.length());
			}
			String prefix = line.substring(0, beginColumn) + text;
			if (line.length() > endColumn){
				prefix = prefix + line.substring(endColumn);
			}
			line = prefix;
			printObject.printObj = line;
		} catch (Exception e) {
			System.out.print(e.getMessage());
		}
	}

	@Override
	public void PFont() {
		PFont_Base(BluetoothPrinter.ZFONT_Warwick_P4, 0);
	}

	@Override
	public void PFont(int Bold) {
		PFont_Base(BluetoothPrinter.ZFONT_Warwick_P4, Bold);
	}

	@Override
	public void PFont(int ZFontType, int Bold) {
		PFont_Base(ZFontType, Bold);
	}

	/**
	 * Font types above 1 fall back to type 0, and bold is kept only for the Warwick_P4 constant.
	 * Type 0 sets 48 columns and type 1 sets 62. Bold turns on both emphasis and double height,
	 * and double width is always cleared. The new entry starts an empty line, so text that follows
	 * is written into it.
	 */
	private void PFont_Base(int ZFontType, int Bold) {
		int _mbold = 0;

		if (ZFontType > 1) {
			_mbold = (ZFontType == BluetoothPrinter.ZFONT_Warwick_P4) && (Bold > 0) ? 1 : 0;
			ZFontType = 0;
		}
		mtempfont = ZFontType;
		memphasize = false;
		mdblheight = false;
		mdblwidth = false;

		if (ZFontType == 0) {
			setPrintCols(48);
		} else {
			setPrintCols(62);
		}

		PrintObject printObject = new PrintObject();
		if (_mbold != 0){
			memphasize = true;
			mdblheight = true;
		}
		printObject.controlString = getFont();
		m_printobj.add(printObject);
	}

	/**
	 * Builds the mode command by ORing 0x8 for emphasis, 0x10 for double height and 0x20 for
	 * double width onto the font type. For example, type 0 with emphasis and double height gives
	 * "27+33+24".
	 */
	private String getFont() {
		byte b = (byte)mtempfont;
		if (memphasize)
		b = (byte)(b | 0x8);
		if (mdblheight)
		b = (byte)(b | 0x10);
		if (mdblwidth) {
			b = (byte)(b | 0x20);
		}
		return "27+33+" + String.valueOf(b);
	}

	@Override
	public void SetBold(int Bold) {
		if (Bold == 0)
			memphasize = false;
		else {
			memphasize = true;
		}
		// The text part is empty, so ShowList writes only the control bytes for this entry.
		PrintObject obj = new PrintObject(getFont(), "");
		m_printobj.add(obj);

	}

	@Override
	public void NewLine(){
		// "\r\n" cannot be parsed as a number, so ShowList sends it through its raw-bytes
		// fallback.
		PrintObject printObject = new PrintObject("\r\n", null);
		m_printobj.add(printObject);
	}

	@Override
	public void PrintImage(Bitmap b, int printerStyle) {
		PrintImage_base(b, printerStyle, 0, 0);
	}

	@Override
	public void PrintImage(Bitmap b, int printerStyle, int widthPixels, int heightPixels) {
		PrintImage_base(b, printerStyle, widthPixels, heightPixels);
	}

	private void PrintImage_base(Bitmap b, int printerStyle, int widthPixels, int heightPixels){
		//QUALITY 24 DOT
		ShowList(false, false);
		if ((widthPixels != 0) && (heightPixels != 0)) {
			b = Bitmap.createScaledBitmap(b, widthPixels, heightPixels, true);
		}
		ESCPOSApi pApi = new ESCPOSApi(mOutputStream);
		try {
			pApi.printImage(b,24);
		} catch (Exception e) {
			mLastErrorMessage = e.getMessage();
			e.printStackTrace();
		}
	}

	@Override
	public void ShowList() {
		ShowList(false, false);
	}

	@Override
	public void ShowList(boolean doEndPadding, boolean doLimitPaper) {
		// Two line breaks are always appended, and a third one when doLimitPaper is set, so the
		// last text line is followed by blank feed.
		if (doLimitPaper) {
			NewLine();
		}
		NewLine();
		NewLine();

		for (PrintObject printobj : m_printobj) {
			if (printobj.controlString.length() > 0) {
				try {
					// Each '+'-separated token is parsed and sent as one byte. A token that does
					// not parse jumps to the catch block, which writes the whole control string as
					// raw bytes; tokens already sent before it stay sent.
					String[] arrayString = (printobj.controlString.split("[+]"));
					for (int i = 0; i < arrayString.length; i++) {
						byte[] command = {(byte)Integer.valueOf(arrayString[i]).intValue()};
						Thread.sleep(mDelayPrintObj);
						mOutputStream.write(command);
					}
				} catch (Exception e) {
					try {
						Thread.sleep(25);
						mOutputStream.write(printobj.controlString.getBytes());
					} catch (Exception e1) {
						System.out.print(e1.getMessage());
					}
				}
			}
			if (printobj.printObj != null) {
				String str = printobj.printObj.toString();
				// Lines holding only filler or whitespace are skipped, so blank lines come only
				// from line-break control strings.
				if (str.trim().length() != 0){
					byte[] bytesImpressao = str.getBytes();
					try {
						Thread.sleep(mDelayPrintObj);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					try {
						mOutputStream.write(bytesImpressao);
					} catch (IOException e) {
						e.printStackTrace();
						mLastErrorMessage = e.getMessage();
					}
				}
			}
		}

		// The queue is reset after sending, so the same content is never sent twice. The
		// one-second sleep then gives the printer time before the next command.
		InitBuffer(true);

		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void EndPrinterTask() {
		// Flushes anything still queued before the stream and socket are closed. Printing again
		// needs a new StartPrinter call.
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
	public void printQRCode(String content, int size, String description) {
		// Queued text is flushed first so it prints above the code, because the QR bytes bypass
		// the queue.
		ShowList();
		try {
			byte[] arrayOfByte1 = {10};
			mOutputStream.write(arrayOfByte1);
			if (description.length() > 0) {
				mOutputStream.write(description.getBytes());
				mOutputStream.write(arrayOfByte1);
			}
			byte[] arrayOfByte2 = {0x1d, 0x28, 0x6b, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00}; // GS ( k: model 2
			mOutputStream.write(arrayOfByte2);
			byte[] arrayOfByte3 = {0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x43, 0x06}; // module size 6
			mOutputStream.write(arrayOfByte3);
			mOutputStream.write(new byte[] {0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x45, 0x31}); // error correction M

			// The stored length counts the 3 bytes 49, 80, 48 plus the content, split into low and
			// high bytes. For example, 300 content bytes give 303, sent as 47 and 1. The content
			// is encoded with the platform default charset.
			int store_len = content.getBytes().length + 3;
			byte[] store_pl = {29,  40,  107,  (byte)(store_len % 256), (byte)(store_len / 256), 49, 80, 48};
			mOutputStream.write(store_pl);
			mOutputStream.write(content.getBytes());
			arrayOfByte3 = new byte[] {0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x51, 0x30}; // print the symbol
			mOutputStream.write(arrayOfByte3);
			mOutputStream.write(new byte[] {10});
			mOutputStream.write(new byte[] {10});
		} catch (IOException e) {
			mLastErrorMessage = e.getMessage();
			e.printStackTrace();
		}
	}


	@Override
	public void LMultiLine(String text, boolean doReverse) {
		String[] lines = text.split("\n");


		int i = 0;
		while (i < lines.length){
			// With doReverse, each line goes into a freshly opened line entry. Otherwise the text
			// fills the current entry and the break follows it.
			if (doReverse) {
				NewLine();
			}
			L(BluetoothPrinter.LimpaLineBreaks(lines[i]));
			if (!doReverse) {
				NewLine();
			}
			i++;
		}
	}

	@Override
	public void printBarCode1D(String code, int width, int height, float flotPos, boolean doShowNumber) {
		m_printobj.add(new PrintObject("27+64", null));
		m_printobj.add(new PrintObject("27+97+0", null));
		m_printobj.add(new PrintObject("29+72+0", null));
		m_printobj.add(new PrintObject("29+104+" + height, null)); // GS h n: a altura (3º argumento)
		m_printobj.add(new PrintObject("29+107+" + BluetoothPrinter.GetEscPosBarCodeType(width), null)); // GS k m: o tipo (2º argumento)
		// Barcode data is the length followed by each character's code. For example, "12" becomes
		// "2+49+50".
		String str = "" + code.length();
		int i = 0;
		while (i < code.length()){
			str = str + "+" + String.valueOf((int)code.substring(i , i + 1).toCharArray()[0]);
			i++;
		}
		m_printobj.add(new PrintObject(str, null));
		if (doShowNumber) {
			// The readable code goes into the last entry, which is the barcode data entry, so it
			// prints right after the barcode bytes.
			L(code, 0, getPrintCols());
		}
		NewLine();
	}

	/**
	 * With s false, an entry with an empty control string is added instead, so the list is never
	 * empty.
	 */
	private void InitBuffer(boolean s) {
		m_printobj = new ArrayList<PrintObject>();
		if (s) {
			PrintObject obj = new PrintObject("27+64", null);
			m_printobj.add(obj);
		}
		if (m_printobj.size() == 0) {
			PrintObject obj = new PrintObject("", null);
			m_printobj.add(obj);
		}
	}

	@Override
	public void setDelayPrintObj(int ms) {
		mDelayPrintObj = ms;
	}

	@Override
	public int getDelayPrintObj() {
		return mDelayPrintObj;
	}

	@Override
	public void setNumPrintObj(int num) {
		mNumPrintObj = num;
	}

	@Override
	public int getNumPrintObj() {
		return mNumPrintObj;
	}

	@Override
	public void ClearBuffer() {

	}

	@Override
	public String getLastErrorMessage() {
		// Holds the message of the most recent caught exception. Successful calls do not clear it.
		return mLastErrorMessage;
	}
}
