/*
 * Gets a new order number and an order date, either from a SOAP web service at info.url or offline
 * from the local order table and the device clock. Each online method builds a .NET-style SOAP 1.1
 * envelope and sends one request with an empty dhId. It returns the reply's text, or an empty
 * string when any exception occurs. The offline number comes from the local database through ODBH,
 * whose static info is set before the helper is built. The offline date is today's date on the
 * device.
 */
package geso.model;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import geso.db.ODBH;
import geso.info.MainInfo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class DonHang {
	
	public DonHang()
	{
		
	}
	/**
	 * Only getSoDonHang uses this action; getNgayDonHang builds its action from NAMESPACE plus its
	 * own method name.
	 */
	final String SOAP_ACTION = "http://tempuri.org/getSoDonHang";
    final String METHOD_NAME = "getSoDonHang";
    final String NAMESPACE =  "http://tempuri.org/";
    
    public String getSoDonHang(MainInfo info)
	 {
		String idDH = "";
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);		
		sse.addMapping(NAMESPACE, "DonHang",  this.getClass());
        // With dotNet set, ksoap2 encodes the request the way ASP.NET services expect.
        sse.dotNet = true;
	 
        
		HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
		
		androidHttpTransport.debug = true;
		try{
			 SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);							 	
			 	request.addProperty("dhId", "");
																				
		      sse.setOutputSoapObject(request);
		      sse.bodyOut = request;

		      androidHttpTransport.call(SOAP_ACTION, sse);
		      // The cast expects a simple value in reply; a complex reply throws
		      // ClassCastException, which the catch below turns into an empty result.
		      SoapPrimitive soap = (SoapPrimitive)sse.getResponse();
		      idDH = soap.toString();
			
		}
		catch ( Exception e)
		{
			e.printStackTrace();
			// An empty string is the failure signal, so callers test for it rather than for an
			// exception.
			idDH = "";
			Log.d("Lay so don hang Exception: ", e.toString());
		}
		return idDH;
	}
    
    
    
    /**
     * Offline numbering is the largest local PK_SEQ plus one, for example 100007 gives 100008. The
     * 100000 default is used when the cursor is null or the order table is empty, where MAX gives
     * one row holding null.
     */
    public String getSoDonHang_Offline(Context context, MainInfo info)
	 {
    	String SQL = "";
    	long iSoDonHang = 100000;
    	// The static info is assigned before the ODBH constructor runs, in the same order the
    	// local-database methods in DonhangList use.
    	ODBH.info = info;
		ODBH dbh = new ODBH(context);
		
		Cursor cur;
		SQL = "SELECT MAX(PK_SEQ) from U_DONHANG";
		cur = dbh.getAllDataFromQuery(SQL);
		if (cur != null)
		{
			if (cur.moveToFirst()){
				do 
				{
					// MAX without GROUP BY yields exactly one row, so this loop body runs once.
					if (!cur.isNull(0)) iSoDonHang = cur.getLong(0) + 1;
				}
				while (cur.moveToNext());
			}
		}
		Log.d("DonHang.getSoDonHang_Offline", "SoDonHang = " + Long.toString(iSoDonHang));
		dbh.DBClose();
		return Long.toString(iSoDonHang);
	 }
    
    public String getNgayDonHang(MainInfo info)
	 {
    	final String METHOD = "getNgayDonHang";
		String ngayDH = "";
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		
		sse.addMapping(NAMESPACE, METHOD, this.getClass());
        sse.dotNet = true;
		
		HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
		Log.d("DonHang.getNgayDonHang", "url = " + info.url);
		androidHttpTransport.debug = true;
		try{
			 SoapObject request = new SoapObject(NAMESPACE, METHOD);							 						    	
			    request.addProperty("dhId", "");
				
					      sse.setOutputSoapObject(request);
					      sse.bodyOut = request;					
					      
					      androidHttpTransport.call(NAMESPACE + METHOD, sse);
					      SoapPrimitive soap = (SoapPrimitive)sse.getResponse();
					      ngayDH  = soap.toString();
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("DonHang.getNgayDonHang", "Exception Message = " + e.toString());
			ngayDH = "";
		}
		
		return ngayDH;
	 }
    
    public String getNgayDonHang_Offline(Context context, MainInfo info)
	 {
    	// Uses the device clock instead of the server, so the date can differ from what
    	// getNgayDonHang would return.
    	return getDateTime();
	 }
    
    private String getDateTime() {
		// Two-digit day, two-digit month, four-digit year; for example day 5 of month 3 gives text
		// starting "05-03-".
		DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
		Date date = new Date();
		return dateFormat.format(date);
	}	
    
}
