// Stand-in for ksoap2's org.ksoap2.transport.HttpTransportSE: posts the envelope over HttpURLConnection.
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * One SOAP 1.1 call per call(): POST of the envelope's request, then the reply is read back into
 * the envelope. A soap:Fault throws SoapFault (an IOException); any other HTTP error or an
 * unreadable reply throws IOException.
 */
public class HttpTransportSE {
	/** When set, a reply that cannot be read is quoted in the exception message. */
	public boolean debug;

	private final String url;
	private final int timeout;

	/** No timeout: connect and read wait as long as the platform lets them. */
	public HttpTransportSE(String url) {
		this(url, 0);
	}

	/** timeout in ms, for connecting and for reading, when greater than 0. */
	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
		byte[] request = envelope.createRequest();

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (timeout > 0) {
				conn.setConnectTimeout(timeout);
				conn.setReadTimeout(timeout);
			}
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			conn.setFixedLengthStreamingMode(request.length);

			OutputStream out = conn.getOutputStream();
			try {
				out.write(request);
			} finally {
				out.close();
			}

			int status = conn.getResponseCode();
			byte[] reply = readAll(status >= 400 ? conn.getErrorStream() : conn.getInputStream());

			if (status / 100 != 2) {
				// A 500 normally carries a soap:Fault: report the server's own message.
				if (reply.length > 0) {
					try {
						envelope.parseResponse(reply);
					} catch (SoapFault fault) {
						throw fault;
					} catch (IOException notSoap) {
						// not a SOAP reply: fall through to the status
					}
				}
				throw new IOException("HTTP request failed, HTTP status: " + status);
			}

			try {
				envelope.parseResponse(reply);
			} catch (SoapFault fault) {
				throw fault;
			} catch (IOException e) {
				if (debug) {
					String text = new String(reply, "UTF-8");
					if (text.length() > 500) {
						text = text.substring(0, 500) + "...";
					}
					throw new IOException(e.getMessage() + " in: " + text, e);
				}
				throw e;
			}
		} finally {
			conn.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		if (in == null) {
			return buf.toByteArray();
		}
		try {
			byte[] chunk = new byte[8192];
			int n;
			while ((n = in.read(chunk)) != -1) {
				buf.write(chunk, 0, n);
			}
		} finally {
			in.close();
		}
		return buf.toByteArray();
	}
}
