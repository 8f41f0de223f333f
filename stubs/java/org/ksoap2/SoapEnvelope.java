// Stands in for the ksoap2-android SOAP library (served by no registry): the SOAP envelope, the
// body sent (bodyOut) and the body received (bodyIn). Only the members the app calls.
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParserException;

public abstract class SoapEnvelope {
	/** SOAP 1.1. */
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public final int version;
	/** What is sent: the request object. */
	public Object bodyOut;
	/** What came back: the first element of the response body; null until a call succeeds. */
	public Object bodyIn;

	public SoapEnvelope(int version) {
		this.version = version;
	}

	/** The whole request document. */
	public abstract String writeRequest();

	/** Reads a response document into bodyIn; a SOAP fault throws. */
	public abstract void parseResponse(InputStream in) throws IOException, XmlPullParserException;
}
