/*
 * Stand-in for com.google.android.gms.vision.CameraSource of Google Play services vision (not
 * served by any registry here). There is no camera: when started, the source takes its frame from
 * the image file named by the system property "vision.frame" (if it is set and can be read) and
 * hands it to its detector on the calling thread. showFrame hands a frame to every started source,
 * for tests. The preview size and focus settings mean nothing for a still image.
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraSource {

	private static final List<CameraSource> started = new ArrayList<CameraSource>();

	/** frmScanner looks for a Camera field by reflection to focus; there is none to focus here. */
	private Camera camera;
	private final Detector<?> detector;

	private CameraSource(Detector<?> detector) {
		this.detector = detector;
	}

	public CameraSource start(SurfaceHolder holder) throws IOException {
		synchronized (started) {
			if (!started.contains(this))
				started.add(this);
		}
		String path = System.getProperty("vision.frame");
		Bitmap bmp = path == null ? null : BitmapFactory.decodeFile(path);
		if (bmp != null)
			detector.receiveFrame(new Frame.Builder().setBitmap(bmp).build());
		return this;
	}

	public void stop() {
		synchronized (started) {
			started.remove(this);
		}
	}

	public void release() {
		stop();
	}

	/** Hands the frame to the detector of every started source; returns how many there were. */
	public static int showFrame(Frame frame) {
		List<CameraSource> sources;
		synchronized (started) {
			sources = new ArrayList<CameraSource>(started);
		}
		for (CameraSource s : sources)
			s.detector.receiveFrame(frame);
		return sources.size();
	}

	public static class Builder {

		private final Detector<?> detector;

		public Builder(Context context, Detector<?> detector) {
			this.detector = detector;
		}

		public Builder setRequestedPreviewSize(int width, int height) {
			return this;
		}

		public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
			return this;
		}

		public Builder setFocusMode(String mode) {
			return this;
		}

		public CameraSource build() {
			return new CameraSource(detector);
		}
	}
}
