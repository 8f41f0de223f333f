// Stands in for the ksoap2-android SOAP library (served by no registry): writes a SoapObject as a
// SOAP 1.1 request and reads the response body back into SoapObjects (nested SoapObjects for
// complex elements, strings for simple ones).
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SoapSerializationEnvelope extends SoapEnvelope {
	// The app sets dotNet and implicitTypes and turns adornments off: the request is written that way
	// alone, values in the method's namespace (as .NET services read them) with no xsi:type.
	public boolean dotNet;
	public boolean implicitTypes;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	public void setAddAdornments(boolean addAdornments) {
	}

	@Override
	public String writeRequest() {
		SoapObject method = (SoapObject) bodyOut;
		String tag = method.getName();
		StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
				.append("<v:Envelope xmlns:v=\"").append(ENV)
				.append("\"><v:Header /><v:Body><").append(tag).append(" xmlns=\"")
				.append(escape(method.getNamespace())).append("\">");
		writeProperties(out, method);
		return out.append("</").append(tag).append("></v:Body></v:Envelope>").toString();
	}

	private void writeProperties(StringBuilder out, SoapObject object) {
		for (int i = 0; i < object.getPropertyCount(); i++) {
			PropertyInfo info = object.getPropertyInfo(i);
			out.append('<').append(info.getName());
			if (info.getValue() instanceof SoapObject) {
				out.append('>');
				writeProperties(out, (SoapObject) info.getValue());
			} else {
				out.append('>').append(escape(String.valueOf(info.getValue())));
			}
			out.append("</").append(info.getName()).append('>');
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	@Override
	public void parseResponse(InputStream in) throws IOException, XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(in, null);
		while (!(parser.next() == XmlPullParser.START_TAG && ENV.equals(parser.getNamespace())
				&& parser.getName().equals("Body"))) {
			if (parser.getEventType() == XmlPullParser.END_DOCUMENT)
				throw new XmlPullParserException("no SOAP body");
		}
		parser.nextTag();
		String namespace = parser.getNamespace(), name = parser.getName();
		Object body = readElement(parser);
		if (ENV.equals(namespace) && name.equals("Fault"))
			throw new IOException("SOAP fault: " + ((SoapObject) body).getProperty("faultstring"));
		bodyIn = body instanceof SoapObject ? body : new SoapObject(namespace, name);
	}

	/** Reads the element the parser is on: a SoapObject when it has child elements, else its text. */
	private Object readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
		SoapObject object = new SoapObject(parser.getNamespace(), parser.getName());
		StringBuilder text = new StringBuilder();
		boolean complex = false;
		for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				complex = true;
				String name = parser.getName();
				object.addProperty(name, readElement(parser));
			} else if (event == XmlPullParser.TEXT) {
				text.append(parser.getText());
			} else if (event == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("unexpected end of the response");
			}
		}
		return complex ? object : text.toString();
	}
}
