/*
 * Holds one survey question (order number, type, text and answering hint) together with its answer
 * object and owning survey, and fetches a survey's questions from KhaoSat_GetCauHoiList. getList
 * turns each row into a new question paired with a KhaoSatDapAn that points back to it. The
 * optional DAPAN column, split on ";", fills the answer's id and five choices when it has at least
 * six parts. Any failure during the call or parsing clears the list, so the caller gets either
 * every question or none.
 */
package geso.model;

import android.util.Log;

import geso.info.MainInfo;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class KhaoSatCauHoi {
	final String NAMESPACE = "http://tempuri.org/";	
	
	private String id 				= "";
	private String stt				= "";
	private String loai				= "";
	private String cauhoi 			= "";
	private String huongdantraloi 	= "";
	
	/**
	 * getList sets dapan on each question it builds but never sets ks, so ks stays null unless a
	 * caller sets it.
	 */
	private KhaoSatDapAn dapan		= null;
	private KhaoSat ks				= null;
	
	public KhaoSatCauHoi(){
		// Going through reset sets the same four text fields as the declarations.
		reset();
	}
	
	/**
	 * Only the four text fields are cleared; id, dapan and ks keep their values.
	 */
	public void reset(){		
		this.stt 				= "";
		this.loai				= "";
		this.cauhoi 			= "";
		this.huongdantraloi 	= "";
	}
	
	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
	
	public void setStt(String stt) {
		this.stt = stt;
	}

	public String getStt() {
		return stt;
	}

	public void setLoai(String loai) {
		this.loai = loai;
	}

	public String getLoai() {
		return loai;
	}

	public void setCauhoi(String cauhoi) {
		this.cauhoi = cauhoi;
	}

	public String getCauhoi() {
		return cauhoi;
	}

	public void setHuongdantraloi(String huongdantraloi) {
		this.huongdantraloi = huongdantraloi;
	}

	public String getHuongdantraloi() {
		return huongdantraloi;
	}

	public void setDapan(KhaoSatDapAn dapan) {
		this.dapan = dapan;
	}

	public KhaoSatDapAn getDapan() {
		return dapan;
	}

	public void setKs(KhaoSat ks) {
		this.ks = ks;
	}

	public KhaoSat getKs() {
		return ks;
	}

	/**
	 * ks.getId() is read inside the try, so a null ks ends in the catch and returns an empty list.
	 */
	public List<KhaoSatCauHoi> getList(MainInfo info, KhaoSat ks){
		String method = "KhaoSat_GetCauHoiList";
        SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        sse.addMapping(NAMESPACE, "CauHoi", this.getClass());

        sse.dotNet = true;        

        HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
        androidHttpTransport.debug = true;
        
        List<KhaoSatCauHoi> list = new ArrayList<KhaoSatCauHoi>();
        
        try{
        	SoapObject client = new SoapObject(NAMESPACE, method);
        	
        	// The survey id is the only request parameter.
        	client.addProperty("ksId", ks.getId());
        	
        	Log.d("KhaoSat", "getList: ksId = " + ks.getId());
        	
            sse.setOutputSoapObject(client);              
            sse.bodyOut = client;
            
            androidHttpTransport.call(NAMESPACE + method, sse);
            SoapObject response = (SoapObject)sse.getResponse();
            // The result's second property holds the data, and its first child is the table whose
            // children are question rows.
            response = (SoapObject)response.getProperty(1);
            SoapObject table = (SoapObject)response.getProperty(0);
            
            int count = table.getPropertyCount();
            
            Log.d("KhaoSat", "getList: count = " + count);
            for (int i = 0; i < count; i++){
            	KhaoSatCauHoi ksch = new KhaoSatCauHoi();
            	
            	SoapObject soItem = (SoapObject)table.getProperty(i);
            	
            	ksch.setId(soItem.getProperty("PK_SEQ").toString());
            	ksch.setStt(soItem.getProperty("STT").toString());
            	ksch.setLoai(soItem.getProperty("LOAICAUHOI").toString());
            	ksch.setCauhoi(soItem.getProperty("CAUHOI").toString());
            	ksch.setHuongdantraloi(soItem.getProperty("HUONGDANTRALOI").toString());
            	
            	// Every question gets an answer object, even when no DAPAN value is present; the
            	// answer points back to its own question.
            	KhaoSatDapAn dapan = new KhaoSatDapAn();
            	ksch.dapan = dapan;
            	dapan.setKsch(ksch);
            	
            	// Starting from "" means a row without DAPAN, whose lookup throws into the empty
            	// catch below, is handled the same as a blank answer.
            	String dapanStr = "";
            	
            	try{
            		dapanStr = soItem.getProperty("DAPAN").toString();
            	}catch (Exception ex){}
            	
            	Log.d("KhaoSatCauHoi", "getList: dapanStr = " + dapanStr);
            	
            	dapanStr = dapanStr.trim();
            	
            	// Answer format: id;choice1;choice2;choice3;choice4;choice5
            	if(dapanStr.length() > 0){
            		// For example, "7;A;B;C;D;E" splits into 6 parts, giving id 7 and choices A to
            		// E, and any parts after the sixth are ignored. "7;A;B" has 3 parts, so the
            		// answer keeps its defaults. split also drops trailing empty parts, so
            		// "7;A;B;;;" yields only 3 parts.
            		String[] dapans = dapanStr.split(";");
            		
            		if(dapans.length >= 6){
            			dapan.setId(dapans[0]);
            			dapan.setLuaChon1(dapans[1]);
            			dapan.setLuaChon2(dapans[2]);
            			dapan.setLuaChon3(dapans[3]);
            			dapan.setLuaChon4(dapans[4]);
            			dapan.setLuaChon5(dapans[5]);
            		}
            	}
            	
            	// The question is added whether or not the answer was filled.
            	list.add(ksch);
            	
            	Log.d("KhaoSatCauHoi", "getList: Dap An = " + dapan.toString());
            	Log.d("KhaoSatCauHoi", "getList: " + ksch.toString());
            }
        }catch (Exception ex){
        	// A failed call or row gives no questions rather than part of them; the caller
        	// takes an empty list as a failed load.
        	list.clear();
        }
        
        return list;
	}

	/**
	 * The nested dapan and ks are printed through their own toString, so the output for ks is
	 * "null" when it is not set.
	 */
	@Override
	public String toString() {
		String s = "KhaoSatCauHoi ";
		
		s += "{id: " + this.id + ", ";
		s += "stt: " + this.stt + ", ";
		s += "loai: " + this.loai + ", ";
		s += "cauhoi: " + this.cauhoi + ", ";
		s += "huongdantraloi: " + this.huongdantraloi + ", ";
		s += "dapan: " + this.dapan + ", ";
		s += "ks: " + this.ks + "}";
		
		return s;
	}
	
	
}
