// Stand-in for ksoap2's org.ksoap2.serialization.SoapPrimitive: a leaf element of a reply, read as text.
package org.ksoap2.serialization;

/**
 * A reply element with no child elements. toString() is its text, "" for an empty element.
 */
public class SoapPrimitive {
	final String namespace;
	final String name;
	final String value;

	SoapPrimitive(String namespace, String name, String value) {
		this.namespace = namespace;
		this.name = name;
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
