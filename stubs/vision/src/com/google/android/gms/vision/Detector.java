/*
 * Stand-in for com.google.android.gms.vision.Detector of Google Play services vision (not served by
 * any registry here): finds items in a Frame and hands them to its Processor. receiveFrame runs the
 * detection and the processor on the calling thread.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

	private Processor<T> processor;

	public abstract SparseArray<T> detect(Frame frame);

	public void setProcessor(Processor<T> processor) {
		this.processor = processor;
	}

	public void receiveFrame(Frame frame) {
		SparseArray<T> items = detect(frame);
		if (processor != null)
			processor.receiveDetections(new Detections<T>(items));
	}

	public interface Processor<T> {
		void release();

		void receiveDetections(Detections<T> detections);
	}

	public static class Detections<T> {

		private final SparseArray<T> items;

		Detections(SparseArray<T> items) {
			this.items = items;
		}

		public SparseArray<T> getDetectedItems() {
			return items;
		}
	}
}
