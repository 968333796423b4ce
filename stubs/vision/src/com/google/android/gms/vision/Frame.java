/*
 * Stand-in for com.google.android.gms.vision.Frame of Google Play services vision, which no
 * registry here serves: one camera image, as a Bitmap, handed to a Detector.
 */
package com.google.android.gms.vision;

import android.graphics.Bitmap;

public class Frame {

	private Bitmap bitmap;

	public Bitmap getBitmap() {
		return bitmap;
	}

	public static class Builder {

		private final Frame frame = new Frame();

		public Builder setBitmap(Bitmap bitmap) {
			frame.bitmap = bitmap;
			return this;
		}

		public Frame build() {
			return frame;
		}
	}
}
