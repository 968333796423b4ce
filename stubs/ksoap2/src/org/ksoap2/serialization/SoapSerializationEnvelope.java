/*
 * Stand-in for org.ksoap2.serialization.SoapSerializationEnvelope of ksoap2-android (not served by
 * any registry here). It writes the SOAP 1.1 request from the SoapObject set as bodyOut and reads
 * the answer that HttpTransportSE hands it: getResponse gives the text of the result element (the
 * first child of the first element of Body), or "anyType{}" when that element is empty or missing,
 * which is how the callers recognise an empty result. A Fault becomes an IOException carrying the
 * faultstring.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

public class SoapSerializationEnvelope extends SoapEnvelope {

	static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	/** Parameters are written unprefixed inside the method element, so they take the request's
	 *  namespace, as a .NET service reads them. The app always sets it. */
	public boolean dotNet;
	/** No type attributes are ever written, so this changes nothing here. */
	public boolean implicitTypes;

	/** Set by MarshalBase64.register: byte[] values may be written (as base64 text). */
	boolean base64;
	private Object response;

	/** The request is always written as SOAP 1.1 (VER11), the only version the callers ask for. */
	public SoapSerializationEnvelope(int version) {
	}

	public Object getResponse() {
		return response;
	}

	/** The request body: one element per property, in order; byte[] as base64, null as i:null. */
	public byte[] createRequestData() throws IOException {
		SoapObject req = (SoapObject) bodyOut;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<soap:Envelope xmlns:soap=\"").append(ENV)
				.append("\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"><soap:Body>");
		sb.append('<').append(req.name.trim()).append(" xmlns=\"").append(req.namespace).append("\">");
		for (PropertyInfo p : req.properties) {
			String name = p.name.trim();
			if (p.value == null) {
				sb.append('<').append(name).append(" i:null=\"true\" />");
				continue;
			}
			String text;
			if (p.value instanceof byte[]) {
				if (!base64)
					throw new IOException("Cannot serialize: byte[] without MarshalBase64");
				text = android.util.Base64.encodeToString((byte[]) p.value, android.util.Base64.NO_WRAP);
			} else {
				text = p.value.toString();
			}
			sb.append('<').append(name).append('>');
			escape(sb, text);
			sb.append("</").append(name).append('>');
		}
		sb.append("</").append(req.name.trim()).append("></soap:Body></soap:Envelope>");
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** XML-escapes text and drops the characters that XML 1.0 does not allow. */
	private static void escape(StringBuilder sb, String s) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '&') sb.append("&amp;");
			else if (c == '<') sb.append("&lt;");
			else if (c == '>') sb.append("&gt;");
			else if (c == '\r') sb.append("&#13;");
			else if ((c < 0x20 && c != '\t' && c != '\n') || c == 0xFFFE || c == 0xFFFF) continue;
			else sb.append(c);
		}
	}

	/** Reads the response envelope; status is only for the message when it is not SOAP. */
	public void parseResponse(InputStream in, String status) throws IOException {
		Element root;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			root = dbf.newDocumentBuilder().parse(in).getDocumentElement();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Resposta SOAP inválida (" + status + "): " + e.getMessage(), e);
		}
		Element body = ENV.equals(root.getNamespaceURI()) && "Envelope".equals(root.getLocalName())
				? firstElement(root, "Body") : null;
		Element op = body == null ? null : firstElement(body, null);
		if (op == null)
			throw new IOException("Resposta SOAP inválida (" + status + ")");
		if ("Fault".equals(op.getLocalName()) && ENV.equals(op.getNamespaceURI())) {
			Element fs = firstElement(op, "faultstring");
			throw new IOException(fs == null ? "SOAP Fault" : fs.getTextContent());
		}
		Element result = firstElement(op, null);
		String text = result == null ? "" : result.getTextContent();
		response = text.length() == 0 ? "anyType{}" : text;
	}

	/** The first child element with that local name (any name when null). */
	private static Element firstElement(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && (localName == null || localName.equals(n.getLocalName())))
				return (Element) n;
		}
		return null;
	}
}
