/*
 * Stand-in for org.ksoap2.transport.HttpTransportSE of ksoap2-android (not served by any registry
 * here): a SOAP 1.1 call over java.net.HttpURLConnection. call() POSTs the envelope's request as
 * text/xml with the SOAPAction header, with the timeout for connecting and reading, and hands the
 * answer (or, on an HTTP error, the error body that carries the Fault) to the envelope.
 * Network errors (ConnectException, SocketTimeoutException ...) reach the caller unwrapped.
 */
package org.ksoap2.transport;

import org.ksoap2.serialization.SoapSerializationEnvelope;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTransportSE {

	private final String url;
	private final int timeout;
	private ServiceConnection connection;
	/** The app sets it; the request and response dumps it would keep are never read. */
	public boolean debug;

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
		byte[] data = envelope.createRequestData();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		connection = new ServiceConnection(conn);
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
		conn.setFixedLengthStreamingMode(data.length);
		OutputStream os = conn.getOutputStream();
		try {
			os.write(data);
		} finally {
			os.close();
		}
		int code = conn.getResponseCode();
		InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
		if (in == null)
			throw new IOException("HTTP " + code + " " + conn.getResponseMessage());
		try {
			envelope.parseResponse(in, "HTTP " + code);
		} finally {
			in.close();
		}
	}

	public ServiceConnection getConnection() {
		return connection;
	}
}
