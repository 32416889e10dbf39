/*
 * Sends product codes with quantities to the checkTonKho SOAP operation, together with the
 * distributor id, info.ddkdId and info.Sudungkho. It reads back one row per product and turns each
 * row into a new SanPham. Each new SanPham carries the code and the remaining amount from the
 * server.
 */
package geso.model;

import geso.info.MainInfo;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class TonKho
{
	//<properties>
	final String SOAP_ACTION = "http://tempuri.org/checkTonKho";
	final String METHOD_NAME = "checkTonKho";
	final String NAMESPACE = "http://tempuri.org/";
	
	//</properties>
	
	public TonKho()
	{
	}
	/**
	 * Builds the query as code-quantity pairs joined by commas: products A with 2 and B with 5
	 * give "A-2,B-5". The trailing comma is cut, and an empty input list sends "".
	 */
	public List<SanPham> checkTonKho(MainInfo info, List<SanPham> sp,String NPPID)
	{
		List<SanPham> DSSanPham = new ArrayList<SanPham>();
		String query="";
		for(int i=0;i<sp.size();i++)
		{
		  	SanPham sanp = sp.get(i);
		  	query += sanp.getMasp() + "-" + sanp.getSoluong()+ ",";
		}
		if(query.length()>0){
			query= query.substring(0,query.length()-1);
		}
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		sse.addMapping(NAMESPACE, "TonKho", this.getClass());
		sse.dotNet = true;
		HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
		
		androidHttpTransport.debug = true;
		try
		{
			SoapObject request = new SoapObject(NAMESPACE,METHOD_NAME);
			request.addProperty("query", query);
			request.addProperty("nppId",NPPID);
			request.addProperty("ddkdId",info.ddkdId);
			request.addProperty("type",info.Sudungkho);
			sse.setOutputSoapObject(request);
			sse.bodyOut = request;
			androidHttpTransport.call(SOAP_ACTION, sse);
			SoapObject result = (SoapObject) sse.getResponse();
			// Rows are read from the first child of property 1. Any failure, including a missing
			// column, empties the list, which the caller reports as a stock check that failed.
			result = (SoapObject) result.getProperty(1);
			SoapObject table = (SoapObject) result.getProperty(0);

			int count = table.getPropertyCount();
			for (int i = 0; i < count; i++) {

				SanPham san_pham = new SanPham();
				SoapObject row = (SoapObject) table.getProperty(i);
			
				san_pham.setMasp(row.getProperty("masp").toString());
				// The quantity field now holds the server's "conlai" value, not the amount the
				// caller asked for.
				san_pham.setSoluong(row.getProperty("conlai").toString());
				DSSanPham.add(san_pham);
			}
		}
		catch (Exception e) 
		{
			DSSanPham.clear();
		}
					return DSSanPham;
	} 
}
