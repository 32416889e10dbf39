// Stand-in for kobjects' org.kobjects.base64.Base64 (shipped with ksoap2): hands off to java.util.Base64.
package org.kobjects.base64;

public class Base64 {
	private Base64() {
	}

	/** Standard alphabet, padded, on one line. */
	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/** Skips line breaks and any other character outside the alphabet. */
	public static byte[] decode(String text) {
		return java.util.Base64.getMimeDecoder().decode(text);
	}
}
