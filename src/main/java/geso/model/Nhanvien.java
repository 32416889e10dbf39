/*
 * Fetches, from a SOAP web service at info.url, the list of staff tied to the distributor in
 * info.nppId, keeping only each row's id and name. The method is static and builds its envelope
 * and transport on each call. Failures are only logged, so the caller receives whatever rows were
 * read, possibly none.
 */
package geso.model;

import android.util.Log;

import geso.info.MainInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Nhanvien implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String NAMESPACE = "http://tempuri.org/";

	public String nvId = "";
	public String Ten = "";
	
	/**
	 * Unlike the distributor list, no placeholder entry is added, so an empty result is possible.
	 */
	public static List<Nhanvien> getNhanvienGiaonhan(MainInfo info) {
		Log.d("Nhan vien giao nhan", "nppId = " + info.nppId);
		
		String METHOD = "DDKD_GetNhanvienGiaonhan";
		String SOAP_ACTION = NAMESPACE + METHOD;

		List<Nhanvien> nvList = new ArrayList<Nhanvien>();

		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
		sse.addMapping(NAMESPACE, "GetNhanvienGiaonhan", Nhanvien.class);
		sse.dotNet = true;

		HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
		androidHttpTransport.debug = true;

		try {
			SoapObject client = new SoapObject(NAMESPACE, METHOD);
			client.addProperty("nppId", info.nppId);

			sse.setOutputSoapObject(client);
			sse.bodyOut = client;
			androidHttpTransport.call(SOAP_ACTION, sse);

			SoapObject soapresult = (SoapObject) sse.getResponse();

			// As in the distributor list, the rows are the children of the first child of the
			// response's second child.
			soapresult = (SoapObject) soapresult.getProperty(1);

			SoapObject result = (SoapObject) soapresult.getProperty(0);

			int n = result.getPropertyCount();

			for (int i = 0; i < n; ++i) {
				Nhanvien nv = new Nhanvien();
				SoapObject row = (SoapObject) result.getProperty(i);

				nv.nvId = row.getProperty("PK_SEQ").toString();
				nv.Ten = row.getProperty("TEN").toString();

				Log.d("Nhanvien.GetNhanvien", nv.Ten);

				nvList.add(nv);
			}
		} catch (Exception e) {
			Log.d("Nhanvien.GetNhanvien", "Exception Message = " + e.getMessage());
		}

		return nvList;
	}	
}
