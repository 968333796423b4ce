/*
 * Stand-in for com.google.android.gms.vision.barcode.BarcodeDetector of Google Play services vision
 * (not served by any registry here): decodes the code in a frame with ZXing. A decoded code is the
 * one item (key 0) of the result; no code gives an empty result. Every format ZXing reads is tried,
 * which is what the app asks for (formats 0, all formats).
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

public class BarcodeDetector extends Detector<Barcode> {

	private BarcodeDetector() {
	}

	@Override
	public SparseArray<Barcode> detect(Frame frame) {
		SparseArray<Barcode> items = new SparseArray<Barcode>();
		Bitmap bmp = frame.getBitmap();
		if (bmp == null)
			return items;
		int w = bmp.getWidth(), h = bmp.getHeight();
		int[] pixels = new int[w * h];
		bmp.getPixels(pixels, 0, w, 0, 0, w, h);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			Result r = new MultiFormatReader().decode(
					new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))), hints);
			Barcode b = new Barcode();
			b.displayValue = r.getText();
			items.put(0, b);
		} catch (ReaderException e) {
			// no code in this frame
		}
		return items;
	}

	public static class Builder {

		public Builder(Context context) {
		}

		public Builder setBarcodeFormats(int formats) {
			return this;
		}

		public BarcodeDetector build() {
			return new BarcodeDetector();
		}
	}
}
