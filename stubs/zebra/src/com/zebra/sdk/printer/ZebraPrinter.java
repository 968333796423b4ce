/*
 * Stand-in for com.zebra.sdk.printer.ZebraPrinter of the Zebra Link-OS SDK (not served by any
 * registry here): a CPCL printer on a connection. printImage sends the image as a CPCL EG graphic
 * (1 bit per dot, dark and opaque pixels print), inside a label of its own unless insideFormat.
 */
package com.zebra.sdk.printer;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.graphics.internal.ZebraImageAndroid;

public class ZebraPrinter {

	private final BluetoothConnection connection;

	ZebraPrinter(BluetoothConnection connection) {
		this.connection = connection;
	}

	public BluetoothConnection getConnection() {
		return connection;
	}

	/** width or height of 0 or less keeps the image's own size. */
	public void printImage(ZebraImageAndroid image, int x, int y, int width, int height, boolean insideFormat)
			throws ConnectionException {
		Bitmap bmp = image.getBitmap();
		int w = width > 0 ? width : bmp.getWidth();
		int h = height > 0 ? height : bmp.getHeight();
		if (w != bmp.getWidth() || h != bmp.getHeight())
			bmp = Bitmap.createScaledBitmap(bmp, w, h, true);
		int rowBytes = (w + 7) / 8;
		StringBuilder sb = new StringBuilder();
		if (!insideFormat)
			sb.append("! 0 200 200 ").append(y + h).append(" 1\r\n");
		sb.append("EG ").append(rowBytes).append(' ').append(h).append(' ').append(x).append(' ').append(y).append(' ');
		int[] row = new int[w];
		for (int r = 0; r < h; r++) {
			bmp.getPixels(row, 0, w, 0, r, w, 1);
			for (int b = 0; b < rowBytes; b++) {
				int v = 0;
				for (int i = 0; i < 8; i++) {
					int px = b * 8 + i;
					if (px < w) {
						int c = row[px];
						int luma = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
						if (Color.alpha(c) >= 128 && luma < 128)
							v |= 0x80 >> i;
					}
				}
				sb.append(String.format("%02X", v));
			}
		}
		sb.append("\r\n");
		if (!insideFormat)
			sb.append("PRINT\r\n");
		connection.write(sb.toString().getBytes());
	}
}
