package geso.model;

import android.util.Log;

import geso.info.MainInfo;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Targets and results (chỉ tiêu / thực đạt) of a salesperson for one month, for the KPI report.
 */
public class Chitieu
{
	final String NAMESPACE = "http://tempuri.org/";

	public Chitieu()
	{
	}

	/**
	 * The report values for month thang ("3" or "03") of year nam, through SOAP getAllVifon
	 * (nppId, ddkdId, thang, nam). The reply is a DataSet with one row whose columns come in the
	 * order of the report template: NPP, DDKD, SONGAYLAMVIEC, SONGAYTHUCTE, THUONGDOANHSO,
	 * THUONGNSP, THUONGKPIDH, CHITIEU, DOANHSO, PHANTRAM, BINHQUANDONHANG, BINHQUANSKU, NHOM,
	 * NHOMSALESOUT, TONGTHUONG, THUONGKPISKU, THUONGNHOMSO (or, for the older template, NPP, DDKD,
	 * SONGAYLAMVIEC, SONGAYTHUCTE, DONHANG, NHIEMVU, NHOMSP, NHOMSKUOUT). The values come back in
	 * that order, an empty value as "". No row, or any failure, gives an empty array; never null.
	 */
	public String[] getAllVifon(MainInfo info, String nppId, String ddkdId, String thang, String nam)
	{
		String METHOD = "getAllVifon";

		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		sse.addMapping(NAMESPACE, "Chitieu", this.getClass());
		sse.dotNet = true;

		HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url, MainInfo.TIMEOUT_SERVICE);
		androidHttpTransport.debug = true;

		try
		{
			SoapObject client = new SoapObject(NAMESPACE, METHOD);
			client.addProperty("nppId", nppId);
			client.addProperty("ddkdId", ddkdId);
			client.addProperty("thang", thang);
			client.addProperty("nam", nam);

			Log.d("Chitieu.getAllVifon", "nppId = " + nppId + ", ddkdId = " + ddkdId + ", thang = " + thang + ", nam = " + nam);

			sse.setOutputSoapObject(client);
			sse.bodyOut = client;
			androidHttpTransport.call(NAMESPACE + METHOD, sse);

			SoapObject response = (SoapObject) sse.getResponse();
			response = (SoapObject) response.getProperty(1);
			if (response.getPropertyCount() <= 0)
				return new String[0];

			SoapObject table = (SoapObject) response.getProperty(0);
			if (table.getPropertyCount() <= 0)
				return new String[0];

			SoapObject row = (SoapObject) table.getProperty(0);
			int count = row.getPropertyCount();
			String[] kq = new String[count];
			for (int i = 0; i < count; i++)
			{
				Object o = row.getProperty(i);
				// A nil value comes as null and an empty nested element as an object with no text.
				kq[i] = (o == null || o instanceof SoapObject) ? "" : o.toString().trim();
			}

			Log.d("Chitieu.getAllVifon", "result count = " + count);
			return kq;
		}
		catch (Exception e)
		{
			Log.d("Chitieu.getAllVifon", "Exception Message = " + e.getMessage());
			return new String[0];
		}
	}
}
