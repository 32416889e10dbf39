/*
 * Loads promotion-program rows either from a SOAP web service (getAll) or from the local CTKM
 * table for the logged-in user (getAll_Offline). Each row is kept across six parallel String
 * arrays, so index i in getScheme, getDiengiai and the other getters refers to the same row. A
 * caller runs one loader and then reads getSize and the arrays. Both loaders replace the arrays
 * wholesale instead of appending to them. Offline rows carry no budget data, so ngansach and
 * dadung hold "-".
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

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class GetCtkm {
	/**
	 * Row count reported by getSize. It stays 0 until a loader finds rows; an offline query with
	 * no rows leaves the previous value in place.
	 */
	private int count = 0;
	final String SOAP_ACTION = "http://tempuri.org/getCTKMList";
	final String METHOD_NAME = "getCTKMList";
	final String NAMESPACE = "http://tempuri.org/";
	
	/**
	 * The arrays start at zero length, so the getters return empty arrays rather than null before
	 * any load.
	 */
	private String[] scheme = new String[0];
	private String[] diengiai = new String[0];
	private String[] tungay = new String[0];
	private String[] denngay = new String[0];
	private String[] ngansach = new String[0];
	private String[] dadung = new String[0];
	
	public GetCtkm(){
		
	}
	
	@Override
	public String toString() {
		String s = "CTKM ";
		
		s += "{scheme:'" + scheme + "', ";
		s += "diengiai:'" + diengiai + "', ";
		s += "tungay:'" + tungay + "', ";
		s += "denngay:'" + denngay + "', ";
		s += "ngansach:'" + ngansach + "', ";
		s += "dadung:'" + dadung + "'}";
		
		return s;
	}

	public void getAll(MainInfo mainInfo){
        // Each call builds its own envelope and transport, so no connection state is kept between
        // loads.
        SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        sse.addMapping(NAMESPACE, "GetCtkm", this.getClass());

        // dotNet makes ksoap2 format the request the way a .NET web service expects.
        sse.dotNet = true;        

        HttpTransportSE androidHttpTransport = new HttpTransportSE(mainInfo.url);
        androidHttpTransport.debug = true;
        
        try{
        	SoapObject client = new SoapObject(NAMESPACE, METHOD_NAME);
        	
        	client.addProperty("nppId", mainInfo.nppId);       	
        	// The date is today's device date, formatted by getDateTime as yyyy-MM-dd.
        	client.addProperty("ngay", this.getDateTime());        	
        	
    		Log.d("GetCtkm", "getAll: nppId = " + mainInfo.nppId);
        	Log.d("GetCtkm", "getAll: ngay = " + this.getDateTime());
        	
            sse.setOutputSoapObject(client);              
            sse.bodyOut = client;
            
            androidHttpTransport.call(SOAP_ACTION, sse);
            Log.d("GetCtkm", "getAll: 1, " + "sse = " + sse);
            // The result's second property holds the data, its first child is the table, and each
            // child of the table is one row.
            SoapObject response = (SoapObject)sse.getResponse();
            Log.d("GetCtkm", "getAll: 2");            
            response = (SoapObject)response.getProperty(1);
            Log.d("GetCtkm", "getAll: 3");
            SoapObject table = (SoapObject)response.getProperty(0);
            Log.d("GetCtkm", "getAll: 4. table = " + table);
            // count is set before the arrays are reallocated, and both use the same number.
            count = table.getPropertyCount();
            Log.d("count ctkm", "count = " + this.count);
            
            scheme = new String[count];
            diengiai = new String[count];
            tungay = new String[count];
            denngay = new String[count];
            ngansach = new String[count];
            dadung = new String[count];
            
            for (int i = 0; i < count; i++){
            	SoapObject soItem = (SoapObject)table.getProperty(i);
            	
            	// A missing column makes getProperty throw. The row loop then stops and execution
            	// jumps to the catch.
            	this.scheme[i] = soItem.getProperty("SCHEME").toString();
            	this.diengiai[i] = soItem.getProperty("DIENGIAI").toString();
            	this.tungay[i] = soItem.getProperty("TUNGAY").toString();
            	this.denngay[i] = soItem.getProperty("DENNGAY").toString();
            	this.ngansach[i] = soItem.getProperty("NGANSACH").toString();
            	this.dadung[i] = soItem.getProperty("DADUNG").toString();         	
            }
        }catch (Exception ex){
        	// Failures are only logged and getAll returns normally, so the caller gets no success
        	// flag.
        	Log.d("GetCtkm", "getAll: " + ex.getMessage());
        }
	}
	
	public void getAll_Offline(Context context, MainInfo mainInfo){
		// The static info on ODBH is set before the database helper is constructed.
		ODBH.info = mainInfo;
		ODBH db = new ODBH(context);
		
		// Escape quotes so the login name cannot break out of the SQL literal
		String tenDangNhap = mainInfo.TenDangNhap == null ? null : mainInfo.TenDangNhap.replace("'", "''");
		// Single quotes in the login name were doubled above; for example O'Ha becomes O''Ha
		// inside the literal.
		String  query = " SELECT SCHEME, DIENGIAI, TUNGAY, DENNGAY FROM CTKM WHERE DANGNHAP = '" + tenDangNhap + "' ";
		
		Log.d("GetCtkm.getAll_Offline", "query = " + query);
		
		Cursor cur = db.getAllDataFromQuery(query);
		
		if(cur != null){
			// Two passes are made: the first counts rows so that every array can be sized exactly,
			// and the second rewinds with moveToFirst and copies the rows. For example, 3 rows
			// give arrays of length 3 filled at indexes 0 to 2.
			if(cur.moveToFirst()){
				int count = 0;
				
				do{
					count++;
				}while(cur.moveToNext());
				
				// The local count shadows the field, so the field is updated explicitly here.
				this.count = count;
				
				scheme = new String[count];
	            diengiai = new String[count];
	            tungay = new String[count];
	            denngay = new String[count];
	            ngansach = new String[count];
	            dadung = new String[count];
	            
	            count = 0;
	            
	            cur.moveToFirst();
	            
	            do{
	            	
	            	scheme[count] = cur.getString(0);
	            	diengiai[count] = cur.getString(1);
	            	tungay[count] = cur.getString(2);
	            	denngay[count] = cur.getString(3);
	            	ngansach[count] = "-";
	            	dadung[count] = "-";
	            	
	            	count++;
	            }while(cur.moveToNext());
			}
		}
		
		// The database is closed even when the query returned no cursor.
		db.DBClose();		
	}
	
	public int getSize(){
		return count;
	}
	
	public String[] getScheme(){
		return scheme;
	}
	
	public String[] getDiengiai(){
		return diengiai;
	}
	
	public String[] getTungay(){
		return tungay;
	}
	
	public String[] getDenngay(){
		return denngay;
	}
	
	public String[] getNgansach(){
		return ngansach;
	}
	
	public String[] getDadung(){
		return dadung;
	}
	
	/**
	 * Formats the current time with the device's default time zone, for example as 2-digit month
	 * and day with a 4-digit year.
	 */
	private String getDateTime() {
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date date = new Date();
		return dateFormat.format(date);
	}
}
