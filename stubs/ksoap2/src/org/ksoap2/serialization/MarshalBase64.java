/*
 * Stand-in for org.ksoap2.serialization.MarshalBase64 of ksoap2-android (not served by any
 * registry here): registering it on an envelope lets byte[] property values go out as base64 text.
 */
package org.ksoap2.serialization;

public class MarshalBase64 {

	public void register(SoapSerializationEnvelope envelope) {
		envelope.base64 = true;
	}
}
