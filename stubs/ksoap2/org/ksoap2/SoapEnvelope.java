// Stand-in for ksoap2's org.ksoap2.SoapEnvelope: the SOAP version constants and the outgoing body.
package org.ksoap2;

/**
 * Base of the envelope the app fills in. Only SOAP 1.1 is written on the wire; the version is kept
 * for callers that pass the constant or its value (110).
 */
public class SoapEnvelope {
	public static final int VER11 = 110;

	/** The SOAP version asked for by the caller. */
	public int version;

	/** The object written inside soap:Body (a SoapObject). */
	public Object bodyOut;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}
