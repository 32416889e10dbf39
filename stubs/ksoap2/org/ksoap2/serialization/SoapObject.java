// Stand-in for ksoap2's org.ksoap2.serialization.SoapObject: a request body or a reply element with children.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * An element with named children kept in order. A request's properties are the method parameters;
 * a reply's properties are SoapObjects (elements with children) or SoapPrimitives (leaves).
 */
public class SoapObject {
	final String namespace;
	final String name;
	final List<String> propertyNames = new ArrayList<String>();
	final List<Object> propertyValues = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	/** Appends one child; the order of the calls is the order on the wire. A null value is sent as nil. */
	public SoapObject addProperty(String name, Object value) {
		propertyNames.add(name);
		propertyValues.add(value);
		return this;
	}

	/** Throws ArrayIndexOutOfBoundsException when there is no child at that position. */
	public Object getProperty(int index) {
		if (index < 0 || index >= propertyValues.size()) {
			throw new ArrayIndexOutOfBoundsException("property index " + index + " out of range (count " + propertyValues.size() + ")");
		}
		return propertyValues.get(index);
	}

	/** The first child with that name; throws RuntimeException when there is none. */
	public Object getProperty(String name) {
		int index = propertyNames.indexOf(name);
		if (index < 0) {
			throw new RuntimeException("illegal property: " + name);
		}
		return propertyValues.get(index);
	}

	public int getPropertyCount() {
		return propertyValues.size();
	}

	/** name{child=value; child=value; }, nested children written the same way. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(name).append('{');
		for (int i = 0; i < propertyValues.size(); i++) {
			sb.append(propertyNames.get(i)).append('=').append(propertyValues.get(i)).append("; ");
		}
		sb.append('}');
		return sb.toString();
	}
}
