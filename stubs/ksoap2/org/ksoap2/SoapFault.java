// Stand-in for ksoap2's org.ksoap2.SoapFault: a soap:Fault reply, thrown by HttpTransportSE.call.
package org.ksoap2;

import java.io.IOException;

/**
 * A fault answered by the server. It extends IOException so that every catch block around a call
 * (IOException or Exception) sees it. getMessage() is the fault string.
 */
public class SoapFault extends IOException {
	private static final long serialVersionUID = 1L;

	private final String faultcode;
	private final String faultstring;

	public SoapFault(String faultcode, String faultstring) {
		super(faultstring);
		this.faultcode = faultcode;
		this.faultstring = faultstring;
	}

	@Override
	public String toString() {
		return "SoapFault - faultcode: '" + faultcode + "' faultstring: '" + faultstring + "'";
	}
}
