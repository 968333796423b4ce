/*
 * Stand-in for org.kobjects.base64.Base64 (shipped with ksoap2-android, not served by any registry
 * here): decodes the base64 text of the file chunks the service sends. Line breaks and spaces are
 * skipped; android.util.Base64 does the work.
 */
package org.kobjects.base64;

public class Base64 {

	public static byte[] decode(String s) {
		return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
	}
}
