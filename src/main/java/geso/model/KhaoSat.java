/*
 * Holds one survey's header (id, title, description, department and question count) and fetches
 * the full survey list from the KhaoSat_GetList SOAP method. getList is called on any instance,
 * builds a new KhaoSat for each returned row, and leaves the caller's own fields alone.
 * getList_Offline returns an empty list. toString is used only for logging each parsed survey.
 */
package geso.model;

import android.content.Context;
import android.util.Log;

import geso.info.MainInfo;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class KhaoSat {
	final String NAMESPACE = "http://tempuri.org/";	
	
	/**
	 * The fields default to "" so getters and toString give empty text rather than null unless a
	 * setter stores null.
	 */
	private String id 			= "";
	private String tieude 		= "";
	private String diengiai 	= "";
	private String bophan 		= "";
	private String socauhoi 	= "";	
	
	public KhaoSat(){
		
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setTieude(String tieude) {
		this.tieude = tieude;
	}

	public String getTieude() {
		return tieude;
	}

	public void setDiengiai(String diengiai) {
		this.diengiai = diengiai;
	}

	public String getDiengiai() {
		return diengiai;
	}

	public void setBophan(String bophan) {
		this.bophan = bophan;
	}

	public String getBophan() {
		return bophan;
	}

	public void setSocauhoi(String socauhoi) {
		this.socauhoi = socauhoi;
	}

	public String getSocauhoi() {
		return socauhoi;
	}
	
	/**
	 * No request parameters are sent, so the service decides which surveys are returned.
	 */
	public List<KhaoSat> getList(MainInfo info){
		String method = "KhaoSat_GetList";
        SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        sse.addMapping(NAMESPACE, "KhaoSat", this.getClass());

        sse.dotNet = true;        

        HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
        androidHttpTransport.debug = true;
        
        List<KhaoSat> list = new ArrayList<KhaoSat>();
        
        try{
        	SoapObject client = new SoapObject(NAMESPACE, method);
        	
            sse.setOutputSoapObject(client);              
            sse.bodyOut = client;
            
            // The SOAP action is the namespace plus the method name.
            androidHttpTransport.call(NAMESPACE + method, sse);
            SoapObject response = (SoapObject)sse.getResponse();
            response = (SoapObject)response.getProperty(1);
            // The result's second property holds the data, and its first child is the table whose
            // children are survey rows.
            SoapObject table = (SoapObject)response.getProperty(0);
            int count = table.getPropertyCount();
            
            Log.d("KhaoSat", "getKhaoSatList: count = " + count);
            
            for (int i = 0; i < count; i++){
            	KhaoSat ks = new KhaoSat();
            	
            	SoapObject soItem = (SoapObject)table.getProperty(i);
            	// A row missing any of these columns throws, which stops the loop.
            	ks.setId(soItem.getProperty("PK_SEQ").toString());
            	ks.setTieude(soItem.getProperty("TIEUDE").toString());
            	ks.setDiengiai(soItem.getProperty("DIENGIAI").toString());
            	ks.setBophan(soItem.getProperty("BOPHAN").toString());
            	ks.setSocauhoi(soItem.getProperty("SOCAUHOI").toString());
            	
            	list.add(ks);
            	
            	Log.d("KhaoSat", "getKhaoSatList: " + ks.toString());
            }
        }catch (Exception ex){
        	
        }
        
        // The exception is dropped, so after a failure the list holds the rows added before it,
        // possibly none.
        return list;
	}
	
	/**
	 * Always returns a new empty list.
	 */
	public List<KhaoSat> getList_Offline(Context context){
		List<KhaoSat> list = new ArrayList<KhaoSat>(); 
		
		return list;
	}

	@Override
	public String toString() {
		String s = "KhaoSat ";
		
		s += "{id:" + this.id + ", ";
		s += "tieude:" + this.tieude + ", ";
		s += "diengiai:" + this.diengiai + ", ";
		s += "bophan:" + this.bophan + ", ";
		s += "socauhoi:" + this.socauhoi + "}";
		
		return s;
	}
}
