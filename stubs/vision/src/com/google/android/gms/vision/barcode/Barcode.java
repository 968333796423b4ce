/*
 * Stand-in for com.google.android.gms.vision.barcode.Barcode of Google Play services vision (not
 * served by any registry here): a decoded code; the app reads its displayValue.
 */
package com.google.android.gms.vision.barcode;

public class Barcode {

	public String displayValue;
}
