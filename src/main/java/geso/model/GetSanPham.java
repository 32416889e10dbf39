/*
 * Loads product rows into seven parallel String arrays indexed by row. getAll and getListAll call
 * two different remote SOAP methods, while getAll_Offline reads the local SANPHAM table for the
 * logged-in user. The two remote loaders return true on success; on any failure they replace every
 * array with an empty one and return false. Because the arrays are shared fields, each load
 * overwrites the previous one, and the getters return the live arrays. Offline rows have no
 * quantity, promotion or discount data, so those arrays hold "".
 */
package geso.model;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import geso.db.ODBH;
import geso.info.MainInfo;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class GetSanPham {
	/**
	 * getAll uses this action; getListAll builds its own action from NAMESPACE and a local method
	 * name.
	 */
	final String SOAP_ACTION = "http://tempuri.org/getSanphamList";
	final String METHOD_NAME = "getSanphamList";
	final String NAMESPACE = "http://tempuri.org/";
	
	/**
	 * The arrays start at zero length so the getters never return null before a load.
	 */
	private String[] masp = new String[0];
	private String[] tenSp = new String[0];
	private String[] dongia = new String[0];
	private String[] tonkho = new String[0];
	private String[] soluong = new String[0];
	private String[] ctkm = new String[0];
	private String[] chietkhau = new String[0];
	
	public GetSanPham(){
		
	}
	
	/**
	 * Returns false when the call or a row fails; the arrays are then empty, never partly null.
	 */
	public boolean getAll(MainInfo mainInfo, String dhId){
        SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        sse.addMapping(NAMESPACE, "GetSanPham", this.getClass());

        sse.dotNet = true;        

        // The service endpoint comes from mainInfo.url; each call uses a new transport.
        HttpTransportSE androidHttpTransport = new HttpTransportSE(mainInfo.url);
        androidHttpTransport.debug = true; 
        
        SoapObject client = null;
        
        try{
        	client = new SoapObject(NAMESPACE, METHOD_NAME);
        }catch (Exception ex){
        	// If the request object cannot be built, the method fails before touching the
        	// arrays.
        	return false;
        }
        
        try{
        	// The request sends the distributor, order id, salesperson, and the warehouse-usage
        	// flag as "type".
        	client.addProperty("nppId", mainInfo.nppId);        	
        	client.addProperty("dhId", dhId);
        	client.addProperty("ddkdId", mainInfo.ddkdId);
        	client.addProperty("type", mainInfo.Sudungkho);
        	
            sse.setOutputSoapObject(client);              
            sse.bodyOut = client;
            
            androidHttpTransport.call(SOAP_ACTION, sse);
            
            SoapObject response = (SoapObject)sse.getResponse();
            // The result's second property holds the data, and its first child is the table whose
            // children are the product rows.
            response = (SoapObject)response.getProperty(1);
            SoapObject table = (SoapObject)response.getProperty(0);
            int count = table.getPropertyCount();
            
            // All seven arrays are reallocated before the loop. If a row fails to parse, the catch
            // empties them all.
            masp = new String[count];
            tenSp = new String[count];
            dongia = new String[count];
            tonkho = new String[count];
            soluong = new String[count];
            ctkm = new String[count];
            chietkhau = new String[count];
            
            for (int i = 0; i < count; i++){
            	SoapObject soItem = (SoapObject)table.getProperty(i);
            	masp[i] = soItem.getProperty("pk_seq").toString();
            	tenSp[i] = soItem.getProperty("ten").toString();
            	dongia[i] = soItem.getProperty("dongia").toString();
            	tonkho[i] = soItem.getProperty("hienhuu").toString();
            	
            	// A quantity of exactly "0" is stored as blank. For example, "0" becomes "" and
            	// "5" stays "5", but "0.0" would be kept because only the literal "0" is matched.
            	if (!soItem.getProperty("soluong").toString().equals("0"))
            		soluong[i] = soItem.getProperty("soluong").toString();
            	else
            		soluong[i] = "";
            	
            	chietkhau[i] = soItem.getProperty("chietkhau").toString();
            	
            	// "NA" marks a product with no promotion, and it is stored as "".
            	if (!soItem.getProperty("ctkmId").toString().equals("NA"))
            		ctkm[i] = soItem.getProperty("ctkmId").toString();
            	else
            		ctkm[i] = "";
            }
        }catch (Exception ex){
        	// The chained assignment makes all seven fields refer to one shared zero-length array,
        	// which holds nothing that could be changed.
        	masp = tenSp = dongia = tonkho = soluong = ctkm = chietkhau = new String[0];
        	return false;
        }
        return true;
	}
	
	public void getAll_Offline(Context context, MainInfo mainInfo, String dhId){
		ODBH.info = mainInfo;
		// ODBH reads the static info set on the line above when the helper is built.
		ODBH db = new ODBH(context);
		
		// Escape quotes so the login name cannot break out of the SQL literal
		String tenDangNhap = mainInfo.TenDangNhap == null ? null : mainInfo.TenDangNhap.replace("'", "''");
		// Single quotes in the login name were doubled above so that the value stays one SQL
		// string literal.
		String  query = " SELECT PK_SEQ, TEN, DONGIA, HIENHUU FROM SANPHAM WHERE DANGNHAP = '" + tenDangNhap + "' ";
		
		Cursor cur = db.getAllDataFromQuery(query);
		
		if(cur != null){
			// The first pass only counts rows so the arrays can be sized, and moveToFirst rewinds
			// for the copy pass. An empty or null result leaves the arrays from the previous load
			// untouched.
			if(cur.moveToFirst()){
				int count = 0;
				
				do{
					count++;
				}while(cur.moveToNext());
				
	            masp = new String[count];
	            tenSp = new String[count];
	            dongia = new String[count];
	            tonkho = new String[count];
	            soluong = new String[count];
	            ctkm = new String[count];
	            chietkhau = new String[count];
	            
	            count = 0;
	            
	            cur.moveToFirst();
	            
	            do{
	            	
	            	masp[count] = cur.getString(0);
	            	tenSp[count] = cur.getString(1);
	            	dongia[count] = cur.getString(2);
	            	tonkho[count] = cur.getString(3);
	            	// Quantity, promotion and discount have no local source here and are set to ""
	            	// for every row, matching the blank values the remote loaders use.
	            	soluong[count] = "";
	            	ctkm[count] = "";
	            	chietkhau[count] = "";
	            	
	            	count++;
	            }while(cur.moveToNext());
			}
		}
		
		// The database is closed whether or not rows were found.
		db.DBClose();		
	}
	
	public String[] getMasp(){
		return masp;
	}
	
	public String[] getTensp(){
		return tenSp;
	}
	
	public String[] getDongia(){
		return dongia;
	}
	
	public String[] getTonkho(){
		return tonkho;
	}
	
	public String[] getSoluong(){
		return soluong;
	}
	
	public String[] getCtkm(){
		return ctkm;
	}
	
	public String[] getChietkhau(){
		return chietkhau;
	}
	
	/**
	 * Fills the same arrays as getAll but calls a different remote method, sending only the
	 * distributor and salesperson ids. The local METHOD_NAME shadows the field. Returns false when
	 * the call or a row fails; the arrays are then empty, never partly null.
	 */
	public boolean getListAll(MainInfo mainInfo){
		String METHOD_NAME = "SanPham_GetListAll";
		
        SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        // The mapping name differs from getAll's, but the same class is mapped.
        sse.addMapping(NAMESPACE, "SanPham", this.getClass());

        sse.dotNet = true;        

        HttpTransportSE androidHttpTransport = new HttpTransportSE(mainInfo.url);
        androidHttpTransport.debug = true;        
        
        try{
        	SoapObject client = new SoapObject(NAMESPACE, METHOD_NAME);
        	client.addProperty("nppId", mainInfo.nppId);
        	client.addProperty("ddkdId", mainInfo.ddkdId);
        	
            sse.setOutputSoapObject(client);              
            sse.bodyOut = client;
            
            // The SOAP action is the namespace plus the method name, giving the same form as the
            // SOAP_ACTION field.
            androidHttpTransport.call(NAMESPACE + METHOD_NAME, sse);
            
            SoapObject response = (SoapObject)sse.getResponse();
            response = (SoapObject)response.getProperty(1);
            SoapObject table = (SoapObject)response.getProperty(0);
            int count = table.getPropertyCount();
            
            masp = new String[count];
            tenSp = new String[count];
            dongia = new String[count];
            tonkho = new String[count];
            soluong = new String[count];
            ctkm = new String[count];
            chietkhau = new String[count];
            
            for (int i = 0; i < count; i++){
            	SoapObject soItem = (SoapObject)table.getProperty(i);
            	
            	masp[i] = soItem.getProperty("pk_seq").toString();
            	tenSp[i] = soItem.getProperty("ten").toString();
            	dongia[i] = soItem.getProperty("dongia").toString();
            	tonkho[i] = soItem.getProperty("hienhuu").toString();
            	
            	// This follows the same blank-for-"0" and blank-for-"NA" rules as getAll, so both
            	// loaders produce the same values.
            	if (!soItem.getProperty("soluong").toString().equals("0"))
            		soluong[i] = soItem.getProperty("soluong").toString();
            	else
            		soluong[i] = "";
            	
            	chietkhau[i] = soItem.getProperty("chietkhau").toString();
            	
            	if (!soItem.getProperty("ctkmId").toString().equals("NA"))
            		ctkm[i] = soItem.getProperty("ctkmId").toString();
            	else
            		ctkm[i] = "";
            	
            	// Each parsed row is logged with its code and name.
            	Log.d("GetSanPham.getListAll", "Sp [" + i + "] ma:" + masp[i] + ", ten:" + tenSp[i]);
            }
        }catch (Exception ex){
        	Log.d("GetSanPham.getListAll", "Error Message = " + ex.getMessage());
        	// Arrays filled earlier in the loop are discarded, so a partial load never reaches the
        	// caller.
        	masp = tenSp = dongia = tonkho = soluong = ctkm = chietkhau = new String[0];
        	return false;
        }
        return true;
	}
}
