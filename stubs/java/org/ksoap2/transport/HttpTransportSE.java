// Stands in for the ksoap2-android SOAP library (served by no registry): POSTs the envelope's
// request to the service URL with its SOAPAction and parses the answer into envelope.bodyIn.
// A failed call (no connection, an HTTP error, a SOAP fault) throws and leaves bodyIn null.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE {
	private static final int TIMEOUT = 20000;
	private final String url;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		envelope.bodyIn = null;
		byte[] request = envelope.writeRequest().getBytes(StandardCharsets.UTF_8);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
			connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			connection.setFixedLengthStreamingMode(request.length);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(request);
			}
			int status = connection.getResponseCode();
			// A SOAP 1.1 fault comes with HTTP 500; parsing it throws.
			InputStream in = status == HttpURLConnection.HTTP_OK ? connection.getInputStream()
					: status == HttpURLConnection.HTTP_INTERNAL_ERROR ? connection.getErrorStream() : null;
			if (in == null)
				throw new IOException("HTTP " + status + " from " + url);
			try {
				envelope.parseResponse(in);
			} finally {
				in.close();
			}
			if (status != HttpURLConnection.HTTP_OK) {
				envelope.bodyIn = null;
				throw new IOException("HTTP " + status + " from " + url);
			}
		} finally {
			connection.disconnect();
		}
	}
}
