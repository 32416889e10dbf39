package geso.util;

import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * Lets ksoap2 send Double request values (MyAsyncTask's lat and lon). Register it on the envelope
 * before the call; each Double goes out as the plain text of Double.toString, e.g. "10.7769".
 */
public class MarshalDouble implements Marshal {

	@Override
	public String writeInstance(Object instance) {
		return instance.toString();
	}

	@Override
	public void register(SoapSerializationEnvelope envelope) {
		envelope.addMapping("http://www.w3.org/2001/XMLSchema", "double", Double.class, this);
	}
}
