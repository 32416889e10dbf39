// Stand-in for ksoap2's org.ksoap2.serialization.Marshal: writes request values of a type the envelope does not know.
package org.ksoap2.serialization;

/**
 * A writer for one Java type of request parameter. register() hands itself to the envelope with
 * SoapSerializationEnvelope.addMapping(namespace, name, type, marshal).
 */
public interface Marshal {
	/** The element text for one value of the registered type (escaped by the envelope). */
	String writeInstance(Object instance);

	void register(SoapSerializationEnvelope envelope);
}
