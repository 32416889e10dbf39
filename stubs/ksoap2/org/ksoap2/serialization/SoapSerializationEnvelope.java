// Stand-in for ksoap2's org.ksoap2.serialization.SoapSerializationEnvelope: writes the request XML and reads the reply into SoapObjects.
package org.ksoap2.serialization;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * SOAP 1.1 envelope, .NET style. The request is the body SoapObject with one child element per
 * property, in the order they were added. The reply's first child of soap:Body (the method's
 * Response element) is read into a tree: an element with child elements, the xs:schema and every
 * element in the diffgram namespace become SoapObjects, and so do the NewDataSet and row elements
 * under a diffgram; any other leaf becomes a SoapPrimitive of its text. getResponse() answers the
 * Response element's first child (the Result), or null when it has none.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	private static final String XSD = "http://www.w3.org/2001/XMLSchema";
	private static final String DIFFGRAM = "urn:schemas-microsoft-com:xml-diffgram-v1";

	/** Kept for the callers that set it; the request is always written the .NET way. */
	public boolean dotNet;

	private final Map<Class<?>, Marshal> marshals = new HashMap<Class<?>, Marshal>();
	private Object response;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/** Maps a reply type to a class. Replies here are read as plain SoapObjects, so this changes nothing. */
	public void addMapping(String namespace, String name, Class<?> clazz) {
	}

	/** Request values of this class are written with the marshal. */
	public void addMapping(String namespace, String name, Class<?> clazz, Marshal marshal) {
		marshals.put(clazz, marshal);
	}

	/** The Result element of the last reply: a SoapPrimitive, a SoapObject, or null. */
	public Object getResponse() {
		return response;
	}

	/** The request document, UTF-8. Used by HttpTransportSE. */
	public byte[] createRequest() {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\" xmlns:xsi=\"").append(XSI)
				.append("\" xmlns:xsd=\"").append(XSD).append("\">");
		sb.append("<soap:Body>");
		if (bodyOut instanceof SoapObject) {
			SoapObject body = (SoapObject) bodyOut;
			sb.append('<').append(body.name);
			if (body.namespace != null && body.namespace.length() > 0) {
				sb.append(" xmlns=\"").append(escape(body.namespace)).append('"');
			}
			sb.append('>');
			writeProperties(sb, body);
			sb.append("</").append(body.name).append('>');
		} else if (bodyOut != null) {
			throw new RuntimeException("Cannot serialize body: " + bodyOut);
		}
		sb.append("</soap:Body></soap:Envelope>");
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	private void writeProperties(StringBuilder sb, SoapObject obj) {
		for (int i = 0; i < obj.propertyValues.size(); i++) {
			String name = obj.propertyNames.get(i);
			Object value = obj.propertyValues.get(i);
			if (value == null) {
				sb.append('<').append(name).append(" xsi:nil=\"true\" />");
			} else if (value instanceof SoapObject) {
				sb.append('<').append(name).append('>');
				writeProperties(sb, (SoapObject) value);
				sb.append("</").append(name).append('>');
			} else {
				sb.append('<').append(name).append('>');
				sb.append(escape(valueText(value)));
				sb.append("</").append(name).append('>');
			}
		}
	}

	private String valueText(Object value) {
		Marshal marshal = marshals.get(value.getClass());
		if (marshal != null) {
			return marshal.writeInstance(value);
		}
		if (value instanceof String || value instanceof Integer || value instanceof Long
				|| value instanceof Short || value instanceof Byte || value instanceof Boolean
				|| value instanceof SoapPrimitive) {
			return value.toString();
		}
		// Like the library: a type with neither a built-in writer nor a registered marshal
		// (e.g. Double before MarshalDouble is registered) cannot be sent.
		throw new RuntimeException("Cannot serialize: " + value);
	}

	private static String escape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\r':
				sb.append("&#13;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Reads a reply document. Throws SoapFault when soap:Body holds a soap:Fault, IOException when
	 * the text is not a SOAP envelope. Used by HttpTransportSE.
	 */
	public void parseResponse(byte[] reply) throws IOException {
		response = null;
		try {
			XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
			p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			p.setInput(new ByteArrayInputStream(reply), null);
			p.nextTag();
			if (!"Envelope".equals(p.getName())) {
				throw new IOException("Not a SOAP envelope: <" + p.getName() + ">");
			}
			while (p.nextTag() == XmlPullParser.START_TAG) {
				if ("Body".equals(p.getName())) {
					readBody(p);
				} else {
					readElement(p, 0);
				}
			}
		} catch (XmlPullParserException e) {
			throw new IOException("Bad SOAP reply: " + e.getMessage(), e);
		}
	}

	private void readBody(XmlPullParser p) throws IOException, XmlPullParserException {
		boolean first = true;
		while (p.nextTag() == XmlPullParser.START_TAG) {
			boolean fault = ENV.equals(p.getNamespace()) && "Fault".equals(p.getName());
			Object element = readElement(p, 0);
			if (fault) {
				throw new SoapFault(childText(element, "faultcode"), childText(element, "faultstring"));
			}
			if (first && element instanceof SoapObject && ((SoapObject) element).getPropertyCount() > 0) {
				response = ((SoapObject) element).getProperty(0);
			}
			first = false;
		}
	}

	private static String childText(Object element, String name) {
		if (element instanceof SoapObject) {
			SoapObject obj = (SoapObject) element;
			int index = obj.propertyNames.indexOf(name);
			if (index >= 0 && obj.propertyValues.get(index) != null) {
				return obj.propertyValues.get(index).toString();
			}
		}
		return null;
	}

	/**
	 * Reads the element at the parser's START_TAG up to its END_TAG. diffgramLevel is 1 for a child
	 * of a diffgram element (NewDataSet), 2 for a grandchild (a row), 0 elsewhere.
	 */
	private Object readElement(XmlPullParser p, int diffgramLevel) throws IOException, XmlPullParserException {
		String namespace = p.getNamespace();
		String name = p.getName();
		boolean nil = "true".equals(p.getAttributeValue(XSI, "nil"));
		boolean alwaysObject = (XSD.equals(namespace) && "schema".equals(name)) || DIFFGRAM.equals(namespace)
				|| diffgramLevel == 1 || diffgramLevel == 2;
		int childLevel = DIFFGRAM.equals(namespace) ? 1 : (diffgramLevel > 0 ? diffgramLevel + 1 : 0);

		SoapObject obj = null;
		StringBuilder text = new StringBuilder();
		int event;
		while ((event = p.next()) != XmlPullParser.END_TAG) {
			if (event == XmlPullParser.START_TAG) {
				if (obj == null) {
					obj = new SoapObject(namespace, name);
				}
				String childName = p.getName();
				obj.addProperty(childName, readElement(p, childLevel));
			} else if (event == XmlPullParser.TEXT) {
				text.append(p.getText());
			} else if (event == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("Unexpected end of document in <" + name + ">");
			}
		}
		if (obj != null) {
			return obj;
		}
		if (alwaysObject) {
			return new SoapObject(namespace, name);
		}
		if (nil) {
			return null;
		}
		return new SoapPrimitive(namespace, name, text.toString());
	}
}
