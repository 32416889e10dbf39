/*
 * Holds one order row for list screens and carries the actions on that order. Static loaders build
 * lists either from the getDonhangList web service or from the unsynced local orders, where each
 * total has the discount already taken off. Instance methods cancel, mark as synced or delete the
 * order named by this object's id. The online versions call the deleteDonhang service; the offline
 * versions run one local transaction through ODBH, setting the static ODBH.info before opening the
 * helper and closing it before returning. Action methods return a "1"/"0" flag and a message. The
 * exception is DeleteDonHang_Offline, which returns an empty array when a delete step reports
 * failure.
 */
package geso.model;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import geso.db.ODBH;
import geso.info.MainInfo;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class DonhangList{
	static final String NAMESPACE = "http://tempuri.org/";
	/**
	 * No grouping and at most three decimals: 1234.5 formats as "1234.5", while df2 below gives
	 * "1,234.5".
	 */
	static final DecimalFormat df = new DecimalFormat("########0.###");
	static final DecimalFormat df2 = new DecimalFormat("###,###,##0.###");
	String id, khachhang, dangnhap, khId, diachi, tonggiatri, trangthai, ngaydh;
	/**
	 * Discount as a percentage: the offline loader subtracts total*chietkhau/100.
	 */
	double chietkhau;
	
    public DonhangList(){
         this.id = "";
         this.khachhang = "";
         this.dangnhap = "";
         this.khId = "";
         this.diachi = "";
         this.tonggiatri = "";
         this.trangthai = "0";
         this.ngaydh = "";
         this.chietkhau = 0.0; 
     }
	public String toString(){
		return "DonhangList{id:"+id+",khId:"+khId+",ngaydh:"+ngaydh+"}";
	}
	public String getId() {
		return id;
	}
	public void setid(String id) {
		this.id = id;
	}
	
	public String getDangNhap() {
		return dangnhap;
	}
	public void setDangNhap(String dangnhap) {
		this.dangnhap = dangnhap;
	}
	public String getKhachhang() {
		return khachhang;
	}
	public void setKhachhang(String kh) {
		this.khachhang = kh;
	}
	public String getKhId() {
		return khId;
	}
	public void setKhId(String khId) {
		this.khId = khId;
	}
	public String getDiaChi() {
		return diachi;
	}
	public void setDiaChi(String diachi) {
		this.diachi = diachi;
	}
	public String getTonggiatri() {
		return tonggiatri;
	}
	public void setTonggiatri(String tonggiatri) {
		this.tonggiatri = tonggiatri;
	}
	
	/**
	 * Sends info.ddkdId as the ddkdId value, together with the given customer id and date.
	 */
	public static List<DonhangList> getDonhangList(MainInfo info, String ddkdId, String khId, String ngaydh){
		
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);  		
	    sse.addMapping(NAMESPACE,"DonhangList",DonhangList.class);  
	    sse.dotNet = true;
	    
		HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
		androidHttpTransport.debug = true;
		
		List<DonhangList> dhList = new ArrayList<DonhangList>();
		try{
			 SoapObject request = new SoapObject(NAMESPACE, "getDonhangList");
					 	request.addProperty("ddkdId", info.ddkdId);
					 	request.addProperty("khId", khId);
					 	request.addProperty("ngaydh", ngaydh);

			      sse.setOutputSoapObject(request);
			      sse.bodyOut = request;
				      
			      androidHttpTransport.call(NAMESPACE + "getDonhangList", sse);
			      SoapObject response  = (SoapObject) sse.getResponse();
			      // The reply's second child holds the data, and that child's first child is the
			      // table whose children are the rows read below.
			      response = (SoapObject) response.getProperty(1);
			      
			      SoapObject table = (SoapObject) response.getProperty(0);
			      int count = table.getPropertyCount();
			      for(int i =0; i < count; i++)
			      {
			    	  	DonhangList dh = new DonhangList();
			    	  	SoapObject tableRow = (SoapObject) table.getProperty(i);
			    	  	dh.setid(tableRow.getProperty("sodonhang").toString());
			    	  	dh.setKhachhang(tableRow.getProperty("khTen").toString());
			    	  	dh.setKhId(tableRow.getProperty("khId").toString());
			    	  	dh.setTonggiatri(tableRow.getProperty("tonggiatri").toString());
			    	  	dh.setTrangthai(tableRow.getProperty("trangthai").toString());
			    	  	try{
				    	  	// Reverses a dash-separated value, so parts a-b-c become c-b-a. With
				    	  	// fewer than three parts ngaydh stays empty, and any failure here is
				    	  	// ignored.
				    	  	String[] _ngaynhap = tableRow.getProperty("ngaynhap").toString().split("-");
				    	  	if ( _ngaynhap.length >= 3 )
				    	  		dh.setNgayDonHang(_ngaynhap[2] + "-" + _ngaynhap[1] + "-" + _ngaynhap[0]);
			    	  	}catch(Exception ex){}
			    	  	try{
			    	  		// A missing or unparseable discount leaves chietkhau at 0.0 instead of
			    	  		// dropping the row.
			    	  		dh.chietkhau = Double.parseDouble(tableRow.getProperty("chietkhau").toString());
			    	  	}catch(Exception ex){}
			    	  	Log.d("DonhangList.getDonhangList" , "chietkhau:" + dh.chietkhau);
			    	  	dhList.add(dh);
			      }
		     
		}catch (Exception e) {
		}
		// Exceptions are swallowed, so a network or parse error returns the rows added before it,
		// or an empty list.
		return dhList;
	}
	
	/*----------------------------------------------------
	 * Lay danh sach don hang chua dong bo, loc theo trang thai
	 * (rong: tat ca, 2: da huy)
	 -----------------------------------------------------*/
	public static List<DonhangList> getDonhangList_Offline(Context context, MainInfo info, String trangthai){
		String SQL = "";
		ODBH.info = info;  
		ODBH dbh = new ODBH(context);
		
		// A null or blank status means no status filter.
		trangthai = trangthai == null ? "" : trangthai.trim();
		
		// The inner join on U_DONHANG_SP leaves out orders that have no product lines. TIENBVAT is
		// the sum of quantity times unit price per order. Every literal passes through sqlText.
		SQL = " SELECT A.PK_SEQ AS DHID, B.TEN AS KHTEN, B.PK_SEQ AS KHID, SUM(C.SOLUONG * C.DONGIA) AS TIENBVAT, A.CHIETKHAU AS CHIETKHAU, A.NGAYNHAP AS NGAYDH, A.TRANGTHAI AS TRANGTHAI, B.DIACHI AS DIACHI, A.DANGNHAP AS DANGNHAP "
			+ " FROM U_DONHANG A "
			+ " INNER JOIN KHACHHANG B ON A.KHACHHANG_FK = B.PK_SEQ AND A.DANGNHAP = B.DANGNHAP "
			+ " INNER JOIN U_DONHANG_SP C ON A.PK_SEQ = C.DONHANG_FK AND A.DANGNHAP = C.DANGNHAP "
			+ " WHERE A.DANGNHAP = " + sqlText(info.TenDangNhap) + " AND A.DADONGBO = 0 "
			+ (trangthai.length() > 0 ? " AND A.TRANGTHAI = " + sqlText(trangthai) + " " : "") 
			+ " GROUP BY A.PK_SEQ, B.TEN, B.PK_SEQ, A.CHIETKHAU, A.NGAYNHAP, B.DIACHI "
			+ " ORDER BY A.NGAYNHAP DESC, A.PK_SEQ DESC ";
		Log.d("Lay Don hang List", SQL);
		Cursor cur = dbh.getAllDataFromQuery(SQL);
		List<DonhangList> dhList = new ArrayList<DonhangList>();
		if(cur!=null){
			if (cur.moveToFirst()){
				do {					
					double tienBVAT = Double.parseDouble(cur.getString(3));
					double chietkhau = Double.parseDouble(cur.getString(4));
					// Total after discount rounded to the nearest unit; for example 200000 with
					// chietkhau 5 gives 200000 - 10000 = 190000.
					long tienAVAT = Math.round(tienBVAT - tienBVAT*chietkhau/100);
					
					DonhangList dh = new DonhangList();
					dh.setid(cur.getString(0));
					dh.setKhachhang(cur.getString(1));
					dh.setKhId(cur.getString(2));
					dh.setTonggiatri(Long.toString(tienAVAT));
					dh.setChietKhau(chietkhau);
					// Dates are stored as the local NGAYNHAP text, unlike the online loader, which
					// reverses the server value.
					dh.setNgayDonHang(cur.getString(5));
					dh.setTrangthai(cur.getString(6));
					dh.setDiaChi(cur.getString(7));
					dh.setDangNhap(cur.getString(8));
					
					dhList.add(dh);
				}
				while (cur.moveToNext());
			}
		}
		dbh.DBClose();
		return dhList;
		
	}
	
	public String getTrangthai() {
		return this.trangthai;
	}
	public void setTrangthai(String trangthai) {
		this.trangthai = trangthai;
	}
	
	/**
	 * Runs the same request and row reading as getDonhangList but returns only a status. It gives
	 * "" when every row was read, or the exception message prefixed with "115.Exception: ".
	 */
	public String getMsg(MainInfo info, String ddkdId, String khId, String ngaydh){
		
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);  		
	    sse.addMapping(NAMESPACE,"DonhangList", this.getClass());  
	    sse.dotNet = true;
	    
		HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
		androidHttpTransport.debug = true;
		
		List<DonhangList> dhList = new ArrayList<DonhangList>();
		try{
			 SoapObject request = new SoapObject(NAMESPACE, "getDonhangList");
					 	request.addProperty("ddkdId", info.ddkdId);
					 	request.addProperty("khId", khId);
					 	request.addProperty("ngaydh", ngaydh);

			      sse.setOutputSoapObject(request);
			      sse.bodyOut = request;
			      
			      androidHttpTransport.call(NAMESPACE + "getDonhangList", sse);
			      SoapObject response  = (SoapObject) sse.getResponse();
			      response = (SoapObject) response.getProperty(1);
			      
			      SoapObject table = (SoapObject) response.getProperty(0);
			      int count = table.getPropertyCount();
			      for(int i =0; i < count; i++)
			      {
			    	  	DonhangList dh = new DonhangList();
			    	  	SoapObject tableRow = (SoapObject) table.getProperty(i);
			    	  	dh.setid(tableRow.getProperty("sodonhang").toString());
			    	  	dh.setKhachhang(tableRow.getProperty("khTen").toString());
			    	  	dh.setKhId(tableRow.getProperty("khId").toString());
			    	  	dh.setTonggiatri(tableRow.getProperty("tonggiatri").toString());
			    	  	dh.setTrangthai(tableRow.getProperty("trangthai").toString());
			    	  	
			    	  	dhList.add(dh);
			      }
			      return "";
		}catch (Exception e) {
			return "115.Exception: " + e.getMessage();
		}
		
	}
	
	
	/**
	 * Sends this object's khId, ngaydh and id with info.ddkdId, and returns the first reply row's
	 * RESULT and MSG. When the reply table has no rows it returns {"0", ""}.
	 */
	public String[] HuyDonHang(MainInfo info){
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);  		
	    sse.addMapping(NAMESPACE,"DonhangList",this.getClass());  
	    sse.dotNet = true;
	    
		HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
		androidHttpTransport.debug = true;
		
		try{
			 SoapObject request = new SoapObject(NAMESPACE, "deleteDonhang");
					 	request.addProperty("ddkdId", info.ddkdId);
					 	request.addProperty("khId", khId);
					 	request.addProperty("ngaydh", ngaydh);
					 	request.addProperty("dhId", id);

			      sse.setOutputSoapObject(request);
			      sse.bodyOut = request;				      
			      androidHttpTransport.call(NAMESPACE + "deleteDonhang", sse);
			      SoapObject response  = (SoapObject) sse.getResponse();
			      response = (SoapObject) response.getProperty(1);
			      SoapObject table = (SoapObject) response.getProperty(0); //Chi doc row dau tien
			      int count = table.getPropertyCount();
			      if ( count > 0 ){
			    	  SoapObject tableRow = (SoapObject) table.getProperty(0);
			    	  String result = tableRow.getProperty("RESULT").toString();
			    	  String msg = tableRow.getProperty("MSG").toString();
			    	  return new String[]{result, msg};
			      }
		}catch (Exception e) {
			e.printStackTrace();
			return new String[]{"0", e.getMessage()};
		}
		return new String[]{"0", ""};
	}
	/*--------------------------------------------------------
	 * Huy don hang (set trang thai Huy va tra lai hien huu san pham)
	 */
	public String[] HuyDonHang_Offline(Context context, MainInfo info){
		String SQL = "";
		ODBH.info = info;
		ODBH dbh = new ODBH(context);
		// Everything from here to commit is one transaction. endTransaction runs in finally either
		// way, and commit is reached only when no step threw.
		dbh.beginTransaction();
		boolean flag = false;
		String msg = "";
		try{
			
			/*-----------------------------------------
			 * Chuyen trang thai don hang qua da hủy
			 -----------------------------------------*/
			SQL = "UPDATE U_DONHANG SET TRANGTHAI = '2' where PK_SEQ = " + sqlText(id) + " AND DANGNHAP = " + sqlText(info.TenDangNhap) + " ";
			dbh.UpdateData(SQL);
			
			/*-----------------------------------------
			 * Cap nhat hien huu san pham
			 -----------------------------------------*/
			SQL = " SELECT SANPHAM_FK, SOLUONG "
				+ " FROM U_DONHANG_SP "
				+ " WHERE DONHANG_FK = " + sqlText(id) + " AND DANGNHAP = " + sqlText(info.TenDangNhap) + " ";
			Log.d("DonhangList.DeleteDonHang_Offline", "spQuery = " + SQL);
			//--Duyet cac sp cua dh va cap nhat lai so luong--
			Cursor curSP = dbh.getAllDataFromQuery(SQL);
			// If the query helper returns null here, moveToFirst throws and the catch reports the
			// failure before commit is reached.
			if (curSP.moveToFirst()){
				do 
				{
					/*----Cap nhat lai so luong-----*/
					SQL = " UPDATE SANPHAM SET HIENHUU = HIENHUU + " + sqlText(curSP.getString(1)) + " WHERE PK_SEQ = " + sqlText(curSP.getString(0)) + " AND DANGNHAP = " + sqlText(info.TenDangNhap) + " ";
					Log.d("Cap nhat so luong khi xoa", SQL);
					dbh.UpdateData(SQL);	
				}
				while(curSP.moveToNext());
			}
			
			// Only promotion gifts that name a real product (not -1), have a positive quantity and
			// come from a promotion with KHO_FK 100000 go back to stock.
			SQL = " SELECT DHTKM.SANPHAM_FK AS SANPHAM_FK, DHTKM.SOLUONG AS SOLUONG "
				+ " FROM U_DONHANG_CTKM_TRAKM DHTKM "
				+ " INNER JOIN CTKM CTKM ON CTKM.PK_SEQ = DHTKM.CTKM_FK AND DHTKM.DANGNHAP = CTKM.DANGNHAP "
				+ " WHERE DHTKM.DONHANG_FK = " + sqlText(id) + " AND DHTKM.DANGNHAP = " + sqlText(info.TenDangNhap) + " "
				+ "\t\tAND DHTKM.SANPHAM_FK <> -1 AND DHTKM.SOLUONG > 0 AND CTKM.KHO_FK = 100000"; 
			Log.d("DonhangList.DeleteDonHang_Offline", "kmQuery = " + SQL);
			//--Duyet cac sp khuyen mai cua dh va cap nhat lai so luong--
			curSP = dbh.getAllDataFromQuery(SQL);
			if (curSP.moveToFirst()){
				do 
				{
					/*----Cap nhat lai so luong-----*/
					SQL = " UPDATE SANPHAM SET HIENHUU = HIENHUU + " + sqlText(curSP.getString(1)) + " WHERE PK_SEQ = " + sqlText(curSP.getString(0)) + " AND DANGNHAP = " + sqlText(info.TenDangNhap) + " ";
					Log.d("Cap nhat so luong khi xoa", SQL);
					dbh.UpdateData(SQL);				
				}
				while(curSP.moveToNext());
			}
			
			dbh.commit();
			flag = true;
			msg = "Hủy đơn hàng thành công!";
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.d("DonhangList.DeleteDonHang_Offline", "Exception Message = " + e.getMessage());
			flag = false;
			msg = "Xảy ra lỗi khi hủy đơn hàng (" + e.getMessage() + ")";
		}
		finally{
			dbh.endTransaction();
			dbh.DBClose();
		}
		// Returns "1" only after commit succeeded; any exception yields "0" with the message.
		return new String[]{flag?"1":"0", msg};
	}
	
	
	/*--------------------------------------------------------
	 * Cap nhat da dong bo cho don hang
	 */
	public String[] CapNhatDaDongBoDonHang_Offline(Context context, MainInfo info){
		String SQL = "";
		ODBH.info = info;
		ODBH dbh = new ODBH(context);
		dbh.beginTransaction();
		boolean flag = false;
		String msg = "";
		try{
			/*-----------------------------------------
			 * Chuyen trang thai don hang qua da đồng bộ
			 -----------------------------------------*/
			SQL = "UPDATE U_DONHANG SET DADONGBO = '1' where PK_SEQ = " + sqlText(id) + " AND DANGNHAP = " + sqlText(dangnhap) + " ";
			dbh.UpdateData(SQL);
			dbh.commit();
			flag = true;
			msg = "Cập nhật đơn hàng " + id + " thành trạng thái đã đồng bộ thành công!";
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.d("DonhangList.CapNhatDaDongBoDonHang_Offline", "Exception Message = " + e.getMessage());
			flag = false;
			msg = "Xảy ra lỗi khi cập nhật trạng thái đã đồng bộ cho đơn hàng " + id + " (" + e.getMessage() + ")";
		}
		finally{
			dbh.endTransaction();
			dbh.DBClose();
		}
		return new String[]{flag?"1":"0", msg};
	}
	
	
	/*--------------------------------------------------------
	 * Xoa don hang (xoa san pham, khuyen mai va don hang chinh)
	 */
	public String[] DeleteDonHang_Offline(Context context, MainInfo info){
		// Deletes product lines, then promotion lines, then the order header, each matched by this
		// object's id and dangnhap.
		String SQL = "";
		ODBH.info = info;
		ODBH dbh = new ODBH(context);
		dbh.beginTransaction();
		boolean flag = false;
		String msg = "";
		try{
			/*-----------------------------------------
			 * Xoa san pham
			 -----------------------------------------*/
			SQL = "DELETE FROM U_DONHANG_SP WHERE DONHANG_FK = " + sqlText(id) + " AND DANGNHAP = " + sqlText(dangnhap) + " ";
			Log.d("DonhangList", "deletesp query = " + SQL);
			flag = dbh.Delete(SQL);
			if(!flag) {
				Log.d("4.Loi khi cap nhat DonHang_SanPham", SQL);
				// Returning here still runs the finally block, which ends the transaction without
				// commit. Callers must check the array length before reading index 0.
				return new String[0];
			}
			
			/*-----------------------------------------
			 * Xoa Khuyen mai
			 -----------------------------------------*/
			SQL = "DELETE FROM U_DONHANG_CTKM_TRAKM WHERE DONHANG_FK = " + sqlText(id) + " AND DANGNHAP = " + sqlText(dangnhap);
			Log.d("DonhangList", "deletekm query = " + SQL);
			flag = dbh.Delete(SQL);
			if(!flag) {
				Log.d("4.Loi khi cap nhat DONHANG_CTKM_TRAKM", SQL);
				return new String[0];
			}
			
			/*-----------------------------------------
			 * Xoa don hang chinh
			 -----------------------------------------*/
			SQL = "DELETE FROM U_DONHANG WHERE PK_SEQ = " + sqlText(id) + " AND DANGNHAP = " + sqlText(dangnhap);
			Log.d("DonhangList", "delete donhang query = " + SQL);
			flag = dbh.Delete(SQL);
			if(!flag) {
				Log.d("4.Loi khi cap nhat DONHANG", SQL);
				return new String[0];
			}
			
			dbh.commit();
			flag = true;
			msg = "Xóa đơn hàng thành công!";
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.d("DonhangList.DeleteDonHang_Offline", "Exception Message = " + e.getMessage());
			flag = false;
			msg = "Xảy ra lỗi khi xóa đơn hàng (" + e.getMessage() + ")";
		}
		finally{
			dbh.endTransaction();
			dbh.DBClose();
		}
		return new String[]{flag?"1":"0", msg};
	}
	
	public String getNgayDonHang()
	{
		return ngaydh;
	}
	public void setNgayDonHang(String ngaydh)
	{
		this.ngaydh = ngaydh;
	}
	
	public double getChietKhau()
	{
		return this.chietkhau;
	}
	public String getChietKhau_F(){
		return Model.df.format(this.chietkhau);
	}
	public void setChietKhau(String ck)
	{
		try{
			// Commas are stripped before parsing, so "1,250.5" becomes 1250.5. Null or unparseable
			// text leaves the previous value unchanged.
			this.chietkhau = Double.parseDouble(ck.replaceAll(",", ""));
		}catch(Exception ex){}
	}
	public void setChietKhau(double ck)
	{
		this.chietkhau = ck;
	}
	
	private static String sqlText(String value)
	{
		// String.valueOf turns null into the text "null", and the result is quoted with inner
		// quotes doubled, so O'Brien becomes 'O''Brien'.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
}
