/*
 * Stand-in for org.ksoap2.SoapEnvelope of the ksoap2-android library, which no registry here
 * serves. Only the members that the app's SOAP calls use: the SOAP version constant and the
 * outgoing body (the request SoapObject).
 */
package org.ksoap2;

public class SoapEnvelope {

	/** SOAP 1.1, the only version the app asks for. */
	public static final int VER11 = 110;

	/** The request, set by setOutputSoapObject. */
	public Object bodyOut;

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}
}
