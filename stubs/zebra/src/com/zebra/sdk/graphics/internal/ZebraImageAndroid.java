/*
 * Stand-in for com.zebra.sdk.graphics.internal.ZebraImageAndroid of the Zebra Link-OS SDK (not
 * served by any registry here): an Android Bitmap handed to ZebraPrinter.printImage.
 */
package com.zebra.sdk.graphics.internal;

import android.graphics.Bitmap;

public class ZebraImageAndroid {

	private final Bitmap bitmap;

	public ZebraImageAndroid(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
