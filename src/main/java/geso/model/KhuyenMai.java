/*
 * Works out which sales promotions apply to an order, either by calling a SOAP web service through
 * ksoap2 or by evaluating promotion rules stored in the local SQLite database. The online methods
 * join the order lines into a delimited string, post it, and copy each row of the returned table
 * into a SanPham or Ctkhuyenmai. Offline, getAllKhuyenMai_Offline builds the same string and picks
 * one of two evaluators. KhuyenMai_Khong_DieuChinh checks every active scheme against the full
 * order. KhuyenMai_DieuChinh checks the schemes in sort order and removes each applied scheme's
 * quantities before the next one. Both evaluators find active schemes, count sets (soxuat) per
 * condition in SQL, drop AND schemes with a failed condition, merge each scheme's conditions and
 * then price the rewards.
 */
package geso.model;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import geso.db.ODBH;
import geso.info.MainInfo;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Holds no instance state: the fields are static constants, the only instance methods are
 * apKhuyenMai and copySanPhamList, and the other entry points are static.
 */
public class KhuyenMai {
    /**
     * SOAP namespace used by every call here; each SOAPAction is this namespace followed by the
     * method name, as SOAP_ACTION spells out for apKhuyenMai.
     */
    static final String NAMESPACE = "http://tempuri.org/";
	static final String METHOD_NAME = "apKhuyenMai";
	static final String SOAP_ACTION = "http://tempuri.org/apKhuyenMai";
	
	public KhuyenMai(){}
	
	/**
	 * Sends the order lines to the apKhuyenMai service and turns each returned row into a SanPham
	 * that describes one promotion result. It returns an empty list when the reply holds no table,
	 * and null when the call or the parsing fails in any other way, so callers must test for null
	 * before iterating.
	 */
	public List<SanPham> apKhuyenMai(MainInfo info, List<SanPham> sp, String nppId, String ngaydh)
	{
		List<SanPham> spList = new ArrayList<SanPham>();
		String query = "";
		
		// Each line becomes id-soluong-dongia and the lines are joined by commas; two lines give
		// e.g. "A-2-1000,B-1-500".
		for(int i = 0; i < sp.size(); i++)
		{
			SanPham sanp = sp.get(i);
			query += sanp.getId() + "-" + sanp.getSoluong() + "-" + sanp.getDongia() + ",";
		}
		
		// Drops the trailing comma; the length check matters because an empty sp leaves the string
		// empty, and substring(0, -1) would throw.
		if(query.length()>0)
			query = query.substring(0, query.length() - 1);
    	
    	SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		sse.addMapping(NAMESPACE, "KhuyenMai", this.getClass());
		
		// dotNet makes ksoap2 encode the request the way an ASP.NET web service expects, and debug
		// keeps the raw request and response text on the transport.
		sse.dotNet = true;
		HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
		
		androidHttpTransport.debug = true;
		
		try
		{
			// The property names nppId, ngaydh and sanpham are the parameter names the service
			// method receives.
			SoapObject client = new SoapObject(NAMESPACE, METHOD_NAME);
    		client.addProperty("nppId", nppId);
    		client.addProperty("ngaydh", ngaydh);
    		client.addProperty("sanpham", query);
    		
    		sse.setOutputSoapObject(client);
    		
    		sse.bodyOut = client;
    		
    		androidHttpTransport.call(SOAP_ACTION, sse);
    		
    		// The reply is read by position: property 1 of the result, then property 0 of that, is
    		// the table, and each child of the table is one row with named columns.
    		SoapObject response = (SoapObject)sse.getResponse();
    		response = (SoapObject)response.getProperty(1);
    		
    		SoapObject table = (SoapObject)response.getProperty(0);
		      
		    int count = table.getPropertyCount();
		    
		    
		    for(int i = 0; i < count; i++)
			{
				SanPham san_pham = new SanPham();
				
				SoapObject tablerow = (SoapObject)table.getProperty(i);
				
								
				// Scheme, quantity and product name are copied as text, and the id field receives
				// spMua rather than a row id.
				san_pham.setCtkm(tablerow.getProperty("Scheme").toString());
				san_pham.setSoluong(tablerow.getProperty("SoLuong").toString());
				san_pham.setTensp(tablerow.getProperty("spTen").toString());
				san_pham.setId(tablerow.getProperty("spMua").toString());
				
				// slg is whole sets, SoLuong divided by soxuat in integer division; e.g. 10 and 3
				// give 3. A soxuat of 0 or non-numeric text throws here, which reaches the generic
				// handler, so the whole call returns null.
				int slg = Integer.parseInt(tablerow.getProperty("SoLuong").toString()) / Integer.parseInt(tablerow.getProperty("soxuat").toString());
				
				// Masp carries a dash-joined key ctkmId-trakmId-soxuat-spMa-slg, e.g.
				// "K1-T1-3-SP01-3", which callers split on '-' rather than read as a product code;
				// a part that itself contains '-' would shift the later parts.
				String sKhuyenmai = tablerow.getProperty("ctkmId").toString() + "-" + tablerow.getProperty("trakmId").toString() + "-" +
						tablerow.getProperty("soxuat").toString() + "-" + tablerow.getProperty("spMa").toString() + "-" + Integer.toString(slg);
				
				
				san_pham.setMasp(sKhuyenmai);
				spList.add(san_pham);
			}
    	}catch(ArrayIndexOutOfBoundsException er){
    		// An empty dataset has no table to read: no promotion applies.
    	}catch(Exception er){
    		// A failed call gives null, so an empty list only means that no promotion applies.
    		return null;
    	}
		
		return spList;
	}
	
	/**
	 * Online evaluation of all schemes for one order through ApKhuyenMaiDonHang. It never returns
	 * null. An empty reply gives an empty list, and any other failure appends one Ctkhuyenmai with
	 * error set, so callers check the error flag of the entries.
	 */
	public static List<Ctkhuyenmai> getAllKhuyenMai(MainInfo info, String khId, String ngaydh, List<SanPham> spList, String dieuchinh, String chuoiSort, boolean isDonHangLe, boolean isSampling, String dhId) {
		
		List<Ctkhuyenmai> ctkmList = new ArrayList<Ctkhuyenmai>();
		
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		sse.addMapping(NAMESPACE, "KhuyenMai", KhuyenMai.class);
		
		sse.dotNet = true;
		// Unlike the other calls here, this transport gets an explicit timeout of 180000 ms, three
		// minutes.
		HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url, 180000);
		
		androidHttpTransport.debug = true;
		
		String sanpham = "";
		// Lines become masp#soluong#dongia joined by ';'. getAllKhuyenMai_Offline builds the same
		// format, and the offline evaluators split it back with split(";") and split("#").
		for (int i = 0; i < spList.size(); i++) {
			sanpham += spList.get(i).getMasp() + "#" + spList.get(i).getSoluong() + "#" + spList.get(i).getDongia() + ";";
		}
		if (sanpham.length() > 0) {
			sanpham = sanpham.substring(0, sanpham.length() - 1);
		}
		
		try {
			SoapObject client = new SoapObject(NAMESPACE, "ApKhuyenMaiDonHang");
			// nppId comes from info here, while apKhuyenMai takes it as an argument; the two
			// booleans travel as the text "1" or "0".
			client.addProperty("nppId", info.nppId);
			client.addProperty("khId", khId);
			client.addProperty("ngaydh", ngaydh);
			client.addProperty("sanpham", sanpham);
			client.addProperty("dieuchinh", dieuchinh);
			client.addProperty("chuoiSort", chuoiSort);
			client.addProperty("IsSampling", (isSampling? "1" : "0"));
			client.addProperty("IsDonHangLe", (isDonHangLe? "1" : "0"));
			client.addProperty("dhId", dhId);
			
			Log.d("Khuyenmai", "getAllKhuyenMai: nppId = " + info.nppId);
			Log.d("Khuyenmai", "getAllKhuyenMai: khId = " + khId);
			Log.d("Khuyenmai", "getAllKhuyenMai: ngaydh = " + ngaydh);
			Log.d("Khuyenmai", "getAllKhuyenMai: sanpham = " + sanpham);
			Log.d("Khuyenmai", "getAllKhuyenMai: dieuchinh = " + dieuchinh);
			Log.d("Khuyenmai", "getAllKhuyenMai: chuoiSort = " + chuoiSort);
			Log.d("Khuyenmai", "getAllKhuyenMai: IsSampling = " + (isSampling? "1" : "0"));
			Log.d("Khuyenmai", "getAllKhuyenMai: IsDonHangLe = " + (isDonHangLe? "1" : "0"));
			Log.d("Khuyenmai", "getAllKhuyenMai: dhId = " + dhId);
			
			sse.setOutputSoapObject(client);
			
			sse.bodyOut = client;
			
			androidHttpTransport.call(NAMESPACE + "ApKhuyenMaiDonHang", sse);
			
			SoapObject response = (SoapObject) sse.getResponse();
			response = (SoapObject)response.getProperty(1);
			SoapObject table = (SoapObject)response.getProperty(0);
			
			int count = table.getPropertyCount();
			
			Log.d("Khuyenmai", "getAllKhuyenMai: result count = " + count);
			
			for(int i = 0; i < count; i++)
			{

				Ctkhuyenmai ctkhuyenmai = new Ctkhuyenmai();
				
				SoapObject tablerow = (SoapObject)table.getProperty(i);
				
				// TrungBay may be absent from a row. The empty catch lets getProperty fail for
				// that column and leaves trungbay unchanged, so such a row is read through the
				// else branch.
				try {
					ctkhuyenmai.trungbay = tablerow.getProperty("TrungBay").toString().equals("1");
				} catch (Exception e) {}
				
				// Rows flagged TrungBay fill only Scheme and soXuat. Every other row fills the
				// full set of description, reward type, form, product, totals, choice flags and
				// reward id.
				if (ctkhuyenmai.trungbay) {
					ctkhuyenmai.setScheme(tablerow.getProperty("Scheme").toString());
					ctkhuyenmai.setSoxuat(tablerow.getProperty("soXuat").toString());
				} else {
					ctkhuyenmai.setScheme(tablerow.getProperty("Scheme").toString());
					ctkhuyenmai.setDienGiai(tablerow.getProperty("DienGiai").toString());
					ctkhuyenmai.setSoxuat(tablerow.getProperty("soXuat").toString());
					ctkhuyenmai.setLoai(tablerow.getProperty("Loai").toString());
					ctkhuyenmai.setHinhthuc(tablerow.getProperty("HinhThuc").toString());
					ctkhuyenmai.setSanpham2(tablerow.getProperty("spTen").toString());
					ctkhuyenmai.setTongluong(tablerow.getProperty("TongLuong").toString());
					ctkhuyenmai.setTongtien(tablerow.getProperty("TongTien").toString());
					ctkhuyenmai.setChonSanpham2(tablerow.getProperty("ChonSanPham").toString());
					ctkhuyenmai.setDungSanpham2(tablerow.getProperty("DungSanPham").toString());
					ctkhuyenmai.setTkmId(tablerow.getProperty("TraKhuyenMai").toString());
				}
				
				ctkmList.add(ctkhuyenmai);
				
				Log.d("KhuyenMai", "getAllKhuyenMai: " + ctkhuyenmai.toString());
				
			}
		} catch (ArrayIndexOutOfBoundsException er) {
			Log.d("Khuyenmai", "getAllKhuyenMai out arr: Exception message = " + er.getMessage());
			er.printStackTrace();
		} catch (Exception er) {
			Log.d("Khuyenmai", "getAllKhuyenMai: Exception message = " + er.getMessage());
			er.printStackTrace();
			
			Ctkhuyenmai ctkhuyenmai = new Ctkhuyenmai();
			ctkhuyenmai.error = true;
			ctkmList.add(ctkhuyenmai);
		}
		
		return ctkmList;
	}
	
	/**
	 * Offline counterpart of getAllKhuyenMai that evaluates the order against the local database.
	 * dieuchinh "1" selects KhuyenMai_DieuChinh, where schemes use up order quantities in turn.
	 * Any other value selects KhuyenMai_Khong_DieuChinh, where each scheme sees the full order.
	 * dieuchinh must not be null, or equals throws.
	 */
	public static List<Ctkhuyenmai> getAllKhuyenMai_Offline(Context context, MainInfo info, String khId, String ngaydh, List<SanPham> spList, String dieuchinh, String chuoiSort, boolean isDonHangLe, boolean isSampling, String dhId) {
		
		String sanpham = "";
		for (int i = 0; i < spList.size(); i++) {
			sanpham += spList.get(i).getMasp() + "#" + spList.get(i).getSoluong() + "#" + spList.get(i).getDongia() + ";";
		}
		if (sanpham.length() > 0) {
			sanpham = sanpham.substring(0, sanpham.length() - 1);
		}
		
		if (dieuchinh.equals("1"))
			return KhuyenMai_DieuChinh(context, info, khId, ngaydh, sanpham, dieuchinh, chuoiSort);
		else
			return KhuyenMai_Khong_DieuChinh(context, info, khId, ngaydh, sanpham, dieuchinh, chuoiSort);
		
	}
	
	/**
	 * Loads the promotions already recorded for a saved order from initKhuyenMai_DH, keyed only by
	 * the order id. On a failure other than an empty reply the list is cleared first, so the error
	 * result is exactly one entry with error set.
	 */
	public static List<Ctkhuyenmai> getAllKhuyenMai_TheoDH(MainInfo info, DonhangList dh) {
		
		List<Ctkhuyenmai> ctkmList = new ArrayList<Ctkhuyenmai>();
		
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		sse.addMapping(NAMESPACE, "KhuyenMai", KhuyenMai.class);
				
		sse.dotNet = true;
		HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
		
		androidHttpTransport.debug = true;
		
		try
		{
			SoapObject client = new SoapObject(NAMESPACE, "initKhuyenMai_DH");
			client.addProperty("dhId", dh.getId());
    		
    		sse.setOutputSoapObject(client);
    		
    		sse.bodyOut = client;
    		
    		androidHttpTransport.call(NAMESPACE + "initKhuyenMai_DH", sse);
    		
    		SoapObject response = (SoapObject)sse.getResponse();
    		response = (SoapObject)response.getProperty(1);
    		SoapObject table = (SoapObject)response.getProperty(0);
    		
			int count = table.getPropertyCount();
			
			for(int i = 0; i < count; i++)
			{
				Ctkhuyenmai ctkhuyenmai = new Ctkhuyenmai();
				
				
				SoapObject tablerow = (SoapObject)table.getProperty(i);
				
				ctkhuyenmai.setScheme(tablerow.getProperty("Scheme").toString());
				ctkhuyenmai.setSoxuat(tablerow.getProperty("soXuat").toString());
				ctkhuyenmai.setLoai(tablerow.getProperty("Loai").toString());
				ctkhuyenmai.setHinhthuc(tablerow.getProperty("HinhThuc").toString());
				ctkhuyenmai.setSanpham2(tablerow.getProperty("spTen").toString());
				ctkhuyenmai.setTongluong(tablerow.getProperty("TongLuong").toString());
				ctkhuyenmai.setTongtien(tablerow.getProperty("TongTien").toString());
				ctkhuyenmai.setChonSanpham2(tablerow.getProperty("ChonSanPham").toString());
				ctkhuyenmai.setDungSanpham2(tablerow.getProperty("DungSanPham").toString());
				ctkhuyenmai.setTkmId(tablerow.getProperty("TraKhuyenMai").toString());
				
				// Unlike getAllKhuyenMai, rows here also set Sanpham2Selected to the same spTen
				// text, and DienGiai and TrungBay are not read.
				ctkhuyenmai.setSanpham2Selected(tablerow.getProperty("spTen").toString());
				
				ctkmList.add(ctkhuyenmai);
				
				Log.d("KhuyenMai.getAllKhuyenMai_TheoDH", " -> " + ctkhuyenmai.toString());
			}
    	}catch(ArrayIndexOutOfBoundsException er){
    		// An empty dataset has no table to read: the order has no promotions.
    	}catch(Exception er){
    		// A failed call gives one entry marked error, as getAllKhuyenMai does.
    		ctkmList.clear();
    		Ctkhuyenmai ctkhuyenmai = new Ctkhuyenmai();
    		ctkhuyenmai.error = true;
    		ctkmList.add(ctkhuyenmai);
    	}
		
		return ctkmList;
	}
	
	/**
	 * Rebuilds a saved order's promotions from local tables. The query groups the order's
	 * U_DONHANG_CTKM_TRAKM rows by scheme and reward, averages their soxuat and sums their
	 * TONGGIATRI per group. Product rewards (loai "3") get a product list and the reward's
	 * TONGLUONG, and every other type gets the summed value as its amount. It returns an empty
	 * list when nothing matches, and it has no try block, so any exception reaches the caller.
	 */
	public static List<Ctkhuyenmai> getAllKhuyenMai_TheoDH_Offline(Context context, MainInfo info, DonhangList dh) {
		
		List<Ctkhuyenmai> ctkmList = new ArrayList<Ctkhuyenmai>();
		
		// Both the order id and the order's DANGNHAP are matched, and every join also matches
		// DANGNHAP, so rows stored for other logins in the same tables are left out.
		String query = " SELECT DISTINCT A.CTKHUYENMAI_FK AS CTKMID, C.SCHEME, B.PK_SEQ AS TKMID, B.LOAI AS LOAI, B.HINHTHUC AS HINHTHUC,"
				 	+ "          B.TONGLUONG AS TONGLUONG, B.TONGTIEN AS TONGTIEN, B.CHIETKHAU AS CHIETKHAU, "
					+ "        AVG(D.SOXUAT) AS SOXUAT, SUM(TONGGIATRI) AS TONGTIENTKM "
					+ "   FROM CTKM_TRAKM A "
					+ " INNER JOIN TKM B ON A.TRAKHUYENMAI_FK = B.PK_SEQ AND A.DANGNHAP = B.DANGNHAP "
					+ " INNER JOIN CTKM C ON A.CTKHUYENMAI_FK = C.PK_SEQ AND A.DANGNHAP = C.DANGNHAP "
					+ " INNER JOIN U_DONHANG_CTKM_TRAKM D ON C.PK_SEQ = D.CTKM_FK AND D.DONHANG_FK = " + sqlText(dh.getId())
					+ " AND B.PK_SEQ = D.TRAKM_FK " 
					+ " AND C.DANGNHAP = D.DANGNHAP " 
					+ " WHERE A.DANGNHAP = " + sqlText(dh.getDangNhap()) + " "
					+ " GROUP BY A.CTKHUYENMAI_FK, C.SCHEME, B.PK_SEQ, B.LOAI, B.HINHTHUC, B.TONGLUONG, B.TONGTIEN, B.CHIETKHAU ";
		
		// ODBH.info is static, so this assignment is shared by every ODBH user. It is set before
		// the helper is built, and the same is done at each offline evaluator.
		ODBH.info = info;
		ODBH dbh = new ODBH(context);
		
		Cursor cur = dbh.getAllDataFromQuery(query);
		
		if(cur.moveToFirst()) {
			do {
				// Columns are read by position: 0 scheme id, 1 scheme name, 2 reward id, 3 type, 4
				// form, 5 reward total quantity, 8 average soxuat and 9 summed value.
				String ctkmId = cur.getString(0);
				String scheme = cur.getString(1);
				String tkmId = cur.getString(2);
				String loai = cur.getString(3);
				String hinhThuc = cur.getString(4);
				String tongLuong = cur.getString(5);
				String soxuat = cur.getString(8);
				String tongTienTKM = cur.getString(9);
				String spTen = "";
				String spTongluong = "0";
				String spTongtien = "0";
				String chonSp = "0";
				String dungSp = "0";
				
				// Type "3" rewards list the saved reward products as "name -- qty;", e.g. "A --
				// 6;B -- 2;". Here the trailing ';' is kept, which the live evaluators trim.
				if (loai.equals("3")) {
					String sqlSanpham2 = " SELECT DISTINCT B.TEN AS SPTEN, A.SOLUONG AS SOLUONG "
							+ " FROM U_DONHANG_CTKM_TRAKM A "
							+ " INNER JOIN SANPHAM B ON A.SANPHAM_FK = B.PK_SEQ AND A.DANGNHAP = B.DANGNHAP "
							+ " WHERE A.DONHANG_FK = " + sqlText(dh.getId()) + " AND A.CTKM_FK = " + sqlText(ctkmId) + " AND A.TRAKM_FK = " + sqlText(tkmId) + " AND A.DANGNHAP = " + sqlText(dh.getDangNhap());
					
					Cursor cur_sp = dbh.getAllDataFromQuery(sqlSanpham2);
					String spStr = "";
					// moveToNext on a fresh cursor moves to the first row, so this acts like
					// moveToFirst. parseInt needs whole-number text such as "6", and "6.0" would
					// throw out of the method.
					if (cur_sp.moveToNext()) {
						do {
							
							int soluong = Integer.parseInt(cur_sp.getString(1));
							spStr += cur_sp.getString(0)+ " -- " + Integer.toString(soluong) + ";";
							
						} while (cur_sp.moveToNext());
					}
					Log.d("Khuyen mai - SP: ", spStr);
					spTen = spStr;
					spTongluong = tongLuong;
				} else {
					
					// Other reward types carry no product list; the summed TONGGIATRI of the saved
					// rows becomes the amount.
					spTongtien = tongTienTKM;
					
				}
				
				Log.d("Init Khuyen mai: ", ctkmId + " -- Scheme: " + scheme + " -- Loai tra: " + loai + " -- Tong tien: " + spTongtien);
				
				Ctkhuyenmai ctkhuyenmai = new Ctkhuyenmai();
				ctkhuyenmai.setScheme(scheme);
				ctkhuyenmai.setSoxuat(soxuat);
				ctkhuyenmai.setLoai(loai);
				ctkhuyenmai.setHinhthuc(hinhThuc);
				ctkhuyenmai.setSanpham2(spTen);
				ctkhuyenmai.setTongluong(spTongluong);
				ctkhuyenmai.setTongtien(spTongtien);
				ctkhuyenmai.setChonSanpham2(chonSp);
				ctkhuyenmai.setDungSanpham2(dungSp);
				ctkhuyenmai.setTkmId(tkmId);
				ctkhuyenmai.setSanpham2Selected(spTen);
				
				ctkmList.add(ctkhuyenmai);

			} while (cur.moveToNext());
		}
		
		dbh.DBClose();
		
		return ctkmList;
	}
	
	/**
	 * Evaluates every active scheme against the full, unchanged order. The steps run in order:
	 * parse the date, sort string and lines; select the matching schemes; count sets per
	 * condition; zero AND schemes with a failed condition; merge each scheme's conditions; price
	 * the rewards. Finally ChonSanpham2 and DungSanpham2 are set across the whole result.
	 * Exceptions inside the try are logged, and the entries built so far are returned.
	 */
	public static List<Ctkhuyenmai> KhuyenMai_Khong_DieuChinh(Context context, MainInfo info, String khId, String ngaydh, String sanpham, String dieuchinh, String chuoiSort) {
		ODBH.info = info;
		ODBH dbh = new ODBH(context);
		
		// The parts of ngaydh are split on '-' and reversed, so dd-MM-yyyy becomes yyyy-MM-dd and
		// text comparison with TUNGAY and DENNGAY orders by year first. Fewer than three parts
		// throws ArrayIndexOutOfBoundsException to the caller, since this runs outside the try.
		String [] ngayArr = ngaydh.split("-");
		String ngay = ngayArr[2]+"-"+ngayArr[1]+"-"+ngayArr[0];
		
		String sortOrder = "";
		// chuoiSort is "scheme#stt" pairs joined by ';'. For example "A#1;B#2" becomes " select
		// 'A' as scheme, '1' as STT  union  select 'B' as scheme, '2' as STT ", an inline table
		// that is joined to CTKM to order the schemes. Each pair needs a '#', or order[1] throws.
		if (chuoiSort.trim().length() > 0) {
			String [] sortArr = chuoiSort.split(";");
			for (int i = 0; i < sortArr.length; i++) { 
				String [] order = sortArr[i].split("#") ;
				// STT is quoted and therefore compares as text in ORDER BY, so '10' sorts before
				// '2'.
				sortOrder += " select " + sqlText(order[0].trim()) + " as scheme, " + sqlText(order[1].trim()) + " as STT ";
				if (i < sortArr.length - 1) {
					sortOrder += " union ";
				}
			}
		}
		
		List<Sanpham2> spList = new ArrayList<Sanpham2>();
		// spMas starts with '0' so that the IN list below is never empty; two lines give "'0',
		// 'SP1', 'SP2'".
		String spMas = "'0'";
		// Each ';' entry must split into at least three '#' parts, ma, soluong and dongia, or
		// spArr2 indexing throws before the try.
		String [] spArr = sanpham.length() > 0 ? sanpham.split(";") : new String[0];
		for (int i = 0; i < spArr.length; i++) {

			String [] spArr2 = spArr[i].split("#");
			
			Sanpham2 sp = new Sanpham2();
			sp.setMa(spArr2[0]);
			sp.setSoluong(spArr2[1]);
			sp.setDongia(spArr2[2]);
			
			spMas += ", " + sqlText(sp.getMa());
			spList.add(sp);
		}
		
		String donhang = "";
		double tienDonhang = 0;
		for (int i = 0; i < spList.size(); i++) {
			Sanpham2 sp = spList.get(i);
			
			// donhang is an inline order table: one SELECT per line against SANPHAM, joined with
			// UNION. Each row gives the product key, the quantity, the quantity in cases and the
			// unit price; e.g. 48 with SOLUONG1/SOLUONG2 of 24 gives 2 cases. A code not found for
			// this login yields no row, and UNION merges lines that are equal in every column.
			donhang += "SELECT PK_SEQ AS SANPHAM_FK, " + sqlNumber(sp.getSoluong()) + " AS SOLUONG, " + sqlNumber(sp.getSoluong()) + " / (SOLUONG1/SOLUONG2) AS SOLUONGTHUNG, " +
					sqlNumber(sp.getDongia()) + " AS DONGIA FROM SANPHAM WHERE MA = " + sqlText(sp.getMa()) + " " +
					" AND DANGNHAP = " + sqlText(info.TenDangNhap) + " ";
	        
			tienDonhang += Double.parseDouble(sp.getSoluong()) * Double.parseDouble(sp.getDongia());
			
	        if (i < spList.size() - 1) {
	        	donhang += " UNION ";
			}
		}
		
		Log.d("KhuyenMai.KhuyenMai_KhongDieuChinh", "donhang = " + donhang);
		
		List<Ctkhuyenmai> ctkmList = new ArrayList<Ctkhuyenmai>();
		
		try {
			
			String query = "";
			// Only schemes whose TUNGAY–DENNGAY range covers the date and that have a condition on
			// an ordered product are selected. With a sort string the schemes are left-joined to
			// the inline table and ordered by STT, and a scheme missing from the sort string gets
			// a null STT, which SQLite puts first in ascending order.
			if (sortOrder.trim().length() <= 0) {
				query = " SELECT PK_SEQ, SCHEME, DIENGIAI, TUNGAY, DENNGAY, LOAICT, NGANSACH, KHO_FK "
						+ " FROM CTKM "
						+ " WHERE TUNGAY <= " + sqlText(ngay) + " AND DENNGAY >= " + sqlText(ngay) + " AND DANGNHAP = " + sqlText(info.TenDangNhap) + " "
						+ "\tAND PK_SEQ IN ( "
						+ " \t\tSELECT CTKHUYENMAI_FK FROM CTKM_DKKM WHERE DKKHUYENMAI_FK IN ( "
						+ " \t\t\tSELECT DIEUKIENKHUYENMAI_FK FROM DKKM_SP WHERE SANPHAM_FK IN ( "
						+ " \t\t\t\tSELECT PK_SEQ FROM SANPHAM WHERE MA IN (" + spMas + ") "
						+ " \t\t\t) "
						+ " \t\t) "
						+ "\t)"
						+ "";
			} else {
				query = " SELECT CTKM.PK_SEQ, CTKM.SCHEME, CTKM.DIENGIAI, CTKM.TUNGAY, CTKM.DENNGAY, CTKM.LOAICT, CTKM.NGANSACH, CTKM.KHO_FK "
						+ " FROM CTKM CTKM "
						+ "left join ( " + sortOrder + " ) SORT ON TRIM(CTKM.SCHEME) = TRIM(SORT.SCHEME) "
						+ " WHERE CTKM.TUNGAY <= " + sqlText(ngay) + " AND CTKM.DENNGAY >= " + sqlText(ngay) + " AND DANGNHAP = " + sqlText(info.TenDangNhap) + " "
						+ "\tAND PK_SEQ IN ( "
						+ " \t\tSELECT CTKHUYENMAI_FK FROM CTKM_DKKM WHERE DKKHUYENMAI_FK IN ( "
						+ " \t\t\tSELECT DIEUKIENKHUYENMAI_FK FROM DKKM_SP WHERE SANPHAM_FK IN ( "
						+ " \t\t\t\tSELECT PK_SEQ FROM SANPHAM WHERE MA IN (" + spMas + ") "
						+ " \t\t\t) "
						+ " \t\t) "
						+ "\t) ORDER BY SORT.STT ASC "
						+ "";
			}
			
			Log.d("KhuyenMai.KhongDieuChinh", "ctkm query " + query);
			String [] arr_ctkmId = null;
			String [] arr_scheme = null;
			String [] arr_loaict = null;
			Cursor curInit = dbh.getAllDataFromQuery(query);
			
			// The three columns are gathered as comma-joined strings and split again, so
			// arr_ctkmId, arr_scheme and arr_loaict line up by index. They stay null when no
			// scheme matches, and then the whole evaluation below is skipped and the result stays
			// empty.
			if(curInit.moveToFirst())
			{
				String ctkmIds = "";
				String schemes = "";
				String loaiCts = "";
				do{
					ctkmIds += curInit.getString(0) +",";
					schemes += curInit.getString(1) +",";
					loaiCts += curInit.getString(5) +",";
				}while(curInit.moveToNext());
				
				if(ctkmIds.trim().length()>0)
				{
					ctkmIds = ctkmIds.substring(0,ctkmIds.length()-1);
					arr_ctkmId = ctkmIds.split(",");
				}
				if(schemes.trim().length()>0)
				{
					schemes = schemes.substring(0,schemes.length()-1);
					arr_scheme = schemes.split(",");
				}
				if(loaiCts.trim().length()>0)
				{
					loaiCts = loaiCts.substring(0,loaiCts.length()-1);
					arr_loaict = loaiCts.split(",");
				}
			}

			String schemeDung = "";
			// ctkm_sodk counts, per scheme id, the AND conditions (pheptoan "1") of loaict "1"
			// schemes that the set query returns, whether or not they reached a full set.
			Hashtable<String, Integer> ctkm_sodk = new Hashtable<String, Integer>();
			
			if(arr_ctkmId!=null)
			{
				List<Dkkhuyenmai> dkkmList = new ArrayList<Dkkhuyenmai>();
				for (int count = 0; count < arr_ctkmId.length; count++) {
					// One row per condition of this scheme. The innermost part gets each
					// condition's required total quantity and amount, with -1 read as 0, and how
					// many of its products have a positive required quantity. muatrongnhom sums
					// the order per condition and product. The join with batbuocmua keeps the
					// products ordered at least at their required quantity. HAVING keeps a
					// condition only when that many products were met. Soxuat is quantity or
					// amount over the required total for LOAI 2; otherwise it is the smallest
					// ordered/required ratio, in cases when ISTHUNG isn't '0'.
					Log.d("Kiem tra khuyen mai", arr_ctkmId[count]);
					query = "select '" + arr_ctkmId[count] + "' as ctkmId, ctkm.dkkmId as dkkmId, ctkm.pheptoan as pheptoan, " +
							"   case  when (ctkm.LOAI = 2 and ctkm.tongluongPhaiMua > 0) then ctkm.tongluong / ctkm.tongluongPhaiMua " +
							"    when (ctkm.LOAI = 2 and ctkm.tongtienPhaiMua > 0) then ctkm.tongtien / ctkm.tongtienPhaiMua " +
							"  else ctkm.soxuatAnd end as Soxuat " +
							"   from  " +
							"  ( " +
							"  select dieukienkhuyenmai.dkkmId as dkkmId, dieukienkhuyenmai.LOAI as loai, dieukienkhuyenmai.tongluongPhaiMua as tongluongPhaiMua, dieukienkhuyenmai.tongtienPhaiMua as tongtienPhaiMua, " +
							"  dieukienkhuyenmai.sospbatbuoc as sospbatbuoc, dieukienkhuyenmai.pheptoan as pheptoan, " +

							"  case when dieukienkhuyenmai.isthung='0' then ( " +
							"        case when SUM(muatheodk.tongluong) is null then 0 else SUM(muatheodk.tongluong) end ) " +
							"   else ( " +
							"      case when SUM(muatheodk.tongluongthung) is null then 0 else SUM(muatheodk.tongluongthung) end " +
							"  ) end as tongluong, " +

							"  case when SUM(muatheodk.tongtien) is null then 0 else SUM(muatheodk.tongtien) end as tongtien, " +
							"   COUNT(case when muatheodk.batbuoc > 0 then 1 else null end ) sospphaimua, " +

							"  case when dieukienkhuyenmai.isthung='0' then ( " +
							"    case when MIN (muatheodk.tongluong / muatheodk.batbuoc) is null then 0 " +
							"        else MIN (muatheodk.tongluong / muatheodk.batbuoc) end " +
							"  ) else ( " +
							"   case when MIN (muatheodk.tongluongthung / muatheodk.batbuoc) is null then 0 " +
							"        else MIN (muatheodk.tongluongthung / muatheodk.batbuoc) end " +
							"  ) end as soxuatAnd, " +

							"  dieukienkhuyenmai.isthung " +
							" from " +
							"  (" +
								" select b.PK_SEQ as dkkmId, b.LOAI as loai, a.PHEPTOAN as pheptoan, b.ISTHUNG as isthung, "+
								"  sum( distinct case tongluong when -1 then 0 else tongluong end ) as 'tongluongPhaiMua', " +
								"   SUM( distinct case tongtien when -1 then 0 else tongtien end ) as 'tongtienPhaiMua', " +
								"    count( case when c.soluong > 0 then 1 else null end ) as 'sospbatbuoc' " +
								" from CTKM_DKKM a "
								 + " inner join DKKM b on a.DKKHUYENMAI_FK = b.PK_SEQ AND a.DANGNHAP = b.DANGNHAP "
								 + "  inner join DKKM_SP c on a.DKKHUYENMAI_FK = c.DIEUKIENKHUYENMAI_FK "
								 + "  AND a.DANGNHAP = c.DANGNHAP "
								 + "  where a.CTKHUYENMAI_FK = '" + arr_ctkmId[count] + "' AND a.DANGNHAP = '" + info.TenDangNhap + "' "
								 + " group by b.PK_SEQ, b.LOAI, a.PHEPTOAN, b.ISTHUNG "
							 + "  )" +
							"    dieukienkhuyenmai " +
							" left join " +
							"   ( " +
							"select muatrongnhom.dkkmId as dkkm_fk, muatrongnhom.spId as spId, muatrongnhom.tongtien as tongtien, muatrongnhom.tongluong as tongluong, batbuocmua.batbuoc as batbuoc, muatrongnhom.tongluongthung as tongluongthung " +
							" from " +
							" ( " +
							" select dk.DIEUKIENKHUYENMAI_FK as dkkmId, donhang.SANPHAM_FK as spId, SUM(donhang.SOLUONG * donhang.DONGIA) as tongtien, SUM(donhang.SOLUONG) as tongluong, SUM(donhang.SOLUONGTHUNG) as tongluongthung from ( "
							+ donhang
							+ " ) donhang "
							+ " inner join DKKM_SP dk on donhang.SANPHAM_FK = dk.SANPHAM_FK "
							+ " AND dk.DANGNHAP = '" + info.TenDangNhap + "' "
							+ "  where dk.DIEUKIENKHUYENMAI_FK in ( select DKKHUYENMAI_FK from CTKM_DKKM where CTKHUYENMAI_FK = '" + arr_ctkmId[count] + "'"
							+ " AND DANGNHAP = '" + info.TenDangNhap + "' ) "
							+ " group by dk.DIEUKIENKHUYENMAI_FK, donhang.SANPHAM_FK "
							+ ") " +
							" muatrongnhom " +
							"left join " +
							"  ( " +
							"select DIEUKIENKHUYENMAI_FK as dkkmId, SANPHAM_FK as spId, soluong as batbuoc " +
							" from DKKM_SP   where DIEUKIENKHUYENMAI_FK in ( select DKKHUYENMAI_FK from CTKM_DKKM where CTKHUYENMAI_FK = '" + arr_ctkmId[count] + "'" 
							+ " AND DANGNHAP = '" + info.TenDangNhap + "' ) "
							+ " AND DANGNHAP = '" + info.TenDangNhap + "'" 
							+ " ) " +
							"  batbuocmua on muatrongnhom.spId = batbuocmua.spId and muatrongnhom.dkkmId = batbuocmua.dkkmId " +
							" where cast( muatrongnhom.tongluong as INTEGER ) >= cast( batbuocmua.batbuoc as INTEGER ) " +
							" ) " +
							" muatheodk on muatheodk.dkkm_fk = dieukienkhuyenmai.dkkmId " +
							"  group by  dieukienkhuyenmai.dkkmId, dieukienkhuyenmai.LOAI, dieukienkhuyenmai.tongluongPhaiMua, dieukienkhuyenmai.tongtienPhaiMua, " +
							"  dieukienkhuyenmai.sospbatbuoc, dieukienkhuyenmai.pheptoan " +
							"  having COUNT(case when muatheodk.batbuoc > 0 then 1 else null end ) >= dieukienkhuyenmai.sospbatbuoc " +
							"  ) ctkm "
							+ "";
					Log.d("KhuyenMai", "query = " + query);
					
					Cursor cur = dbh.getAllDataFromQuery(query);
					if (cur != null && cur.moveToFirst()) {
						do {
							String ctkmId = cur.getString(0);
							String dkkmId = cur.getString(1);
							String pheptoan = cur.getString(2);
							// Math.round(x - 0.5) turns the ratio into whole sets and acts as a
							// floor for non-negative x: 2.9 gives 2 and 3.0 gives 3. A LOAI 2
							// condition needing 10 units with 25 ordered gives 2.5, hence 2 sets.
							long soxuat = Math.round(Double.parseDouble(cur.getString(3)) - 0.5);
							
							Log.d("KhuyenMai.KhongDieuChinh", "ctkmId:" + ctkmId + ", dkkmId:" + dkkmId + ", soxuat = " + soxuat);
							
							//Dem so dieu kien &
							if (pheptoan.equals("1") && arr_loaict[count].equals("1")) {
								if (ctkm_sodk.get(ctkmId) == null)
								{
									ctkm_sodk.put(ctkmId, 1);
								}
								else
									ctkm_sodk.put(ctkmId, ctkm_sodk.get(ctkmId) + 1);
							}
							
							
							// Only conditions reaching at least one set become Dkkhuyenmai
							// entries, and their scheme name and loaict come from the arrays at
							// this scheme's index.
							if (soxuat >= 1) {
								Dkkhuyenmai dkkm = new Dkkhuyenmai();
								Log.d("Lay du lieu TEST", "Phep toan: " + (dkkm.getPheptoan().equals("2")) + " - Loai CT: " + (dkkm.getLoaict().equals("1")));
								dkkm.setCtkmId(ctkmId);
								dkkm.setScheme(arr_scheme[count]); 
								dkkm.setLoaict(arr_loaict[count]);
								dkkm.setDkkmId(cur.getString(1));
								dkkm.setPheptoan(cur.getString(2));
								dkkm.setSoxuat(Long.toString(soxuat)); // Get So Xuat
								
								//Get Tong tien so dk dung
								String queryGia = " select SUM(donhang.SOLUONG * donhang.DONGIA) as tongtien "
										+ "  from ( "+ donhang +" ) donhang"
										+ "\t inner join DKKM_SP dk on donhang.sanpham_fk = dk.SANPHAM_FK and dangnhap = '" + info.TenDangNhap + "' "
										+ "  where dk.DIEUKIENKHUYENMAI_FK  = '" + cur.getString(1) + "' "
										+ "   group by dk.DIEUKIENKHUYENMAI_FK ";
					
								Cursor curTkm = dbh.getAllDataFromQuery(queryGia);
								if (curTkm.moveToFirst())
								{
									do
									{
										dkkm.setTonggiatriCK(curTkm.getString(0));
									}
									while(curTkm.moveToNext());
								}
						
								dkkmList.add(dkkm);
							}
						} while (cur.moveToNext());
					} else {
						Log.d("KhuyenMai.KhongDieuChinh", "cur is null");
					}
				}
				
				
				//Tong ket CTKM dung
				Enumeration<String> keys = ctkm_sodk.keys();
				// A scheme passes only when each AND condition counted in ctkm_sodk also reached a
				// set. DemSoDieuKienAnd counts its entries in dkkmList, and if that number is
				// smaller, e.g. 2 of 3, every entry of the scheme gets soxuat "0".
				if(keys!=null)
				{
					while(keys.hasMoreElements())
					{
						String key = keys.nextElement();
						Log.d("Thong ke CTKM " + key, Integer.toString(ctkm_sodk.get(key)));
						if (DemSoDieuKienAnd(dkkmList, key) < ctkm_sodk.get(key))
						{
							//Khong dung
							for (int i = 0; i < dkkmList.size(); i++)
								if (dkkmList.get(i).getCtkmId().equals(key))
									dkkmList.get(i).setSoxuat("0");
						}
					}
				}

				// Folds all conditions of a scheme into its first non-zero entry. When the later
				// entry's pheptoan is "2" the sets add, otherwise the smaller count is kept, e.g.
				// 3 and 5 sets give 8 or 3; TonggiatriCK values are added and rounded in both
				// cases. The later entry is zeroed, so afterwards each scheme has at most one
				// non-zero entry.
				if (dkkmList.size() > 0) {
					for (int i = 0; i < dkkmList.size()-1; i++) {
						Dkkhuyenmai dk1 = dkkmList.get(i);
						for (int j = i+1; j < dkkmList.size(); j++) {
							Dkkhuyenmai dk2 = dkkmList.get(j);
							
							if (dk1.getCtkmId().equals(dk2.getCtkmId()) && !dk1.getSoxuat().equals("0") && !dk2.getSoxuat().equals("0")) {
								int soXuat;
								double soTienCK;
								if (dk2.getPheptoan().equals("2")){
									soXuat = Integer.parseInt(dk2.getSoxuat()) + Integer.parseInt(dk1.getSoxuat());
									soTienCK = Double.parseDouble(dk2.getTonggiatriCK()) + Double.parseDouble(dk1.getTonggiatriCK());
								} else {
									soXuat = Math.min(Integer.parseInt(dk2.getSoxuat()), Integer.parseInt(dk1.getSoxuat()));
									soTienCK = Double.parseDouble(dk2.getTonggiatriCK()) + Double.parseDouble(dk1.getTonggiatriCK());
								}
								dk1.setSoxuat(Integer.toString(soXuat));
								dk1.setTonggiatriCK(Long.toString(Math.round(soTienCK)));
								dk2.setSoxuat("0");
							}
						}
					}
				}
				
				// Each entry still holding at least one set becomes one Ctkhuyenmai; zeroed
				// entries are skipped.
				if (dkkmList.size() > 0) {
					for (int i = 0; i < dkkmList.size(); i++) {
						
						Dkkhuyenmai dkkm = dkkmList.get(i);
						
						String tkmId = "";
						String loai = "";
						String hinhThuc = "";
						String diengiai = "";
						String spTen = "";
						String spTongSoLuong = "";
						String spTongSoTien = "0";
						
						// parseInt is enough here because the soxuat text always comes from
						// Long.toString, Integer.toString or "0".
						int soxuat = Integer.parseInt(dkkm.getSoxuat());
						if (soxuat >= 1) {
							
							// Loads the scheme's reward (TKM) with -1 amounts read as 0, plus the
							// scheme's DienGiai. When a scheme has several reward rows each row
							// overwrites the values, so the entry shows the last row's reward.
							String query1 = " select a.pk_seq, a.LOAI, case when (tongluong is null or tongluong = -1) then 0 else tongluong end as tongLuong, "
									+ "   case tongtien when -1 then 0 else tongtien end as tongTien, "
									+ "   case chietkhau when -1 then 0 else chietkhau end as chietKhau, a.hinhthuc, c.DIENGIAI as diengiai "
									+ " from TKM a "
									+ " inner join CTKM_TRAKM b on a.PK_SEQ = b.TRAKHUYENMAI_FK and a.DANGNHAP = b.DANGNHAP "
									+ " inner join CTKM c on b.CTKHUYENMAI_FK = c.PK_SEQ and c.DANGNHAP = b.DANGNHAP "
									+ " where b.CTKHUYENMAI_FK = '" + dkkm.getCtkmId() + "' AND a.DANGNHAP = '" + info.TenDangNhap + "' ";
							Log.d("KhuyenMai.KhongDieuChinh", "tkm query = " + query1);
							Cursor curTkm = dbh.getAllDataFromQuery(query1);
							if (curTkm != null && curTkm.moveToFirst()) {
								do {
									Log.d("Lay tra khuyen mai: ", curTkm.getString(0) + " - " + curTkm.getString(1) + " - " + curTkm.getString(2));
									tkmId = curTkm.getString(0);
									loai = curTkm.getString(1);
									String tongLuong = curTkm.getString(2);
									String tongTien = curTkm.getString(3);
									String chietKhau = curTkm.getString(4);
									hinhThuc = curTkm.getString(5);
									diengiai = curTkm.getString(6);
									
									if (loai.trim().equals("3")) //Tra SP
									{
										// Reward products are those whose KHONPP row for the
										// scheme's KHO_FK has AVAILABLE above 0, highest first;
										// products with no such row are left out.
										query1 = " SELECT B.TEN, CASE A.SOLUONG WHEN -1 THEN 0 ELSE A.SOLUONG END AS SOLUONG, C.AVAILABLE AS AVAILABLE "
												+ " FROM TKM_SP A "
												+ " INNER JOIN SANPHAM B ON A.SANPHAM_FK = B.PK_SEQ and a.DANGNHAP = b.DANGNHAP and b.dangnhap = '" + info.TenDangNhap + "' "
												+ "  LEFT JOIN KHONPP C ON A.SANPHAM_FK = C.SANPHAM_FK AND A.dangnhap = C.dangnhap AND "
												+ " KHO_FK = (SELECT KHO_FK FROM CTKM WHERE PK_SEQ = '" + dkkm.getCtkmId() + "' and dangnhap = '" + info.TenDangNhap + "' LIMIT 1 ) "
												+ "WHERE TRAKHUYENMAI_FK = '" + tkmId + "' AND C.AVAILABLE > 0 " 
												+ " AND A.DANGNHAP = '" + info.TenDangNhap + "' "
												+ " ORDER BY C.AVAILABLE DESC ";
										
										Cursor cur_spTkm = dbh.getAllDataFromQuery(query1);
										String spStr = "";
										if (cur_spTkm.moveToFirst()) {
											do {
												
												// With hinhthuc "2" each product shows its per-set
												// quantity and the total is the reward's TONGLUONG.
												// Otherwise each quantity is multiplied by the sets,
												// so 2 per set over 3 sets gives "A -- 6".
												if (hinhThuc.equals("2")) {
													spStr += cur_spTkm.getString(0) + " -- " + cur_spTkm.getString(1) + ";";
												} else {
													long slgTra = Math.round(Double.parseDouble(cur_spTkm.getString(1)) * soxuat);
													spStr += cur_spTkm.getString(0) + " -- " + slgTra + ";";
												}
												
											} while (cur_spTkm.moveToNext());
											if (spStr.trim().length() > 0)
								    		{
												spStr = spStr.substring(0, spStr.length()-1);
								    		}
										}
										spTen = spStr;
										
										//Get SO LUONG TRA KHI HINH THUC = 2
										if (hinhThuc.equals("2"))
											spTongSoLuong = tongLuong;
										else spTongSoLuong = "0";
																				
										spTongSoTien = "0";
										Log.d("Lay SP tra khuyen mai: ", spTen + " - " + spTongSoLuong + " - " + spTongSoTien);
									}
									else if (loai.trim().equals("2")) // Tra CK
									{
										Log.d("Lay SP tra khuyen mai: ", "Tra chiet khau");
										spTen = "";
										spTongSoLuong = "0";
										// Percentage reward is TonggiatriCK × chietkhau / 100;
										// e.g. 1000000 and 5 give "50000.0" as Double.toString
										// text.
										spTongSoTien = Double.toString(Double.parseDouble(dkkm.getTonggiatriCK()) * Double.parseDouble(chietKhau) / 100);
									}
									else //Tra Tien
									{
										Log.d("Lay SP tra khuyen mai: ", "Tra tien");
										spTen = "";
										spTongSoLuong = "0";
										// Cash reward is the sets times the per-set amount; e.g. 3
										// × 20000 gives "60000.0".
										spTongSoTien = Double.toString(soxuat * Double.parseDouble(tongTien));
									}
									
								} while (curTkm.moveToNext());
							} else {
								Log.d("KhuyenMai.KhongDieuChinh", "curTkm is null");
							}
							
							//Kiem tra dung CTKM
							Log.d("Loai CT KM: ", dkkm.getLoaict());
							
							// Ids of loaict "1" schemes are collected for the shared-product check
							// after the loop.
							if (dkkm.getLoaict().trim().equals("1"))
							{
								schemeDung += dkkm.getCtkmId() + ",";
							}
							String chonsanpham = "0";
							String dungsanpham = "0";
							
							Ctkhuyenmai ctkhuyenmai = new Ctkhuyenmai();
							ctkhuyenmai.setScheme(dkkm.getScheme());
							ctkhuyenmai.setSoxuat(Long.toString(soxuat));
							ctkhuyenmai.setLoai(loai);
							ctkhuyenmai.setHinhthuc(hinhThuc);
							ctkhuyenmai.setDienGiai(diengiai);
							ctkhuyenmai.setSanpham2(spTen);
							ctkhuyenmai.setTongluong(spTongSoLuong);
							ctkhuyenmai.setTongtien(spTongSoTien);
							ctkhuyenmai.setChonSanpham2(chonsanpham);
							ctkhuyenmai.setDungSanpham2(dungsanpham);
							ctkhuyenmai.setTkmId(tkmId);
							ctkhuyenmai.setLoaiCT(dkkm.getLoaict());
							
							ctkmList.add(ctkhuyenmai);
						}
					}
				}
				
				
			}
			
			//Kiem tra Chon SP
			boolean chonSP = false;
			// If any result is a product reward with hinhthuc "2", every entry, not only that one,
			// gets ChonSanpham2 "1".
			for (int i = 0; i < ctkmList.size(); i++) {
				if (ctkmList.get(i).getLoai().equals("3") && ctkmList.get(i).getHinhthuc().equals("2"))
				{
					chonSP = true;
					break;
				}
			}
			
			if (chonSP)
			{
				for (int i = 0; i < ctkmList.size(); i++) {
					ctkmList.get(i).setChonSanpham2("1");
				}
			}
			
			//Kiem tra Dung SP
			Log.d("SCHEME dung SP", schemeDung);
			// The trailing comma of schemeDung is removed; its raw ids go unquoted into the IN
			// list below.
			if (schemeDung.trim().length() > 0)
			{
				schemeDung = schemeDung.substring(0, schemeDung.trim().length() - 1);
				
				String sanphamCheck = "";
				for (int i = 0; i < spList.size(); i++) {
					sanphamCheck += sqlText(spList.get(i).getMa()) + ",";
				}
				
				if (sanphamCheck.trim().length() > 0)
				{
					sanphamCheck = sanphamCheck.substring(0, sanphamCheck.length()-1);
				}
				
				if (schemeDung.trim().length() > 0 && sanphamCheck.trim().length() > 0)
				{
					// Counts, per ordered product code, the condition-product rows of the
					// collected schemes that list it. Only codes listed at least twice are kept,
					// so a row means some ordered product is used by two or more of those
					// conditions.
					String sqlCheckDung = "select b.MA, COUNT(b.ma) as soDong " +
							"  from DKKM_SP a inner join SANPHAM b on a.SANPHAM_FK = b.PK_SEQ and a.dangnhap = b.dangnhap " +
							"  where DIEUKIENKHUYENMAI_FK in ( select DKKHUYENMAI_FK from CTKM_DKKM where CTKHUYENMAI_FK in ( " +
							schemeDung + " ) and dangnhap = '" + info.TenDangNhap + "'  ) " + 
							"          and b.MA in ( " + sanphamCheck + " ) and a.dangnhap = '" + info.TenDangNhap + "'  " +
							"  group by b.MA " +
							"  having COUNT(b.ma) >= 2";
					
					Cursor curCheck = dbh.getAllDataFromQuery(sqlCheckDung);
					int sodong = 0;
					
					if(curCheck.moveToFirst())
					{
						do
						{
							// sodong keeps only the last row's count, but any row makes it at
							// least 2, so the test asks whether some product is shared; then every
							// loaict "1" entry gets DungSanpham2 "1".
							sodong = Integer.parseInt(curCheck.getString(1));
							
						}while(curCheck.moveToNext());
					}
					
					if ( sodong > 0 ) //Dung CTKM nay
					{
						for (int i = 0; i < ctkmList.size(); i++) {
							if (ctkmList.get(i).getLoaiCT().equals("1"))
							{
								ctkmList.get(i).setDungSanpham2("1");
							}
						}
					}
					
				}
			}
			
			for (int i = 0; i < ctkmList.size(); i++) {
				Ctkhuyenmai ctkhuyenmai = ctkmList.get(i);
				Log.d("KhuyenMai", "Result: Scheme: " + ctkhuyenmai.getScheme() + ", DienGiai: " + ctkhuyenmai.getDienGiai() + " - So xuat: " + ctkhuyenmai.getSoxuat() + " - Chon SP: " + ctkhuyenmai.getChonSanpham2() + " - Dung SP: " + ctkhuyenmai.getDungSanpham2());
			}
			
			Log.d("my data: ", "Chua biet...");
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("KhuyenMai.KhongDieuChinh", "Exception Message = " + e.getMessage());
		}
		
		dbh.DBClose();
		return ctkmList;
	}
	
	/**
	 * Turns any value into a quoted SQL literal through DatabaseUtils.sqlEscapeString, which
	 * doubles embedded single quotes, so a'b becomes 'a''b'. String.valueOf turns null into the
	 * text 'null'.
	 */
	private static String sqlText(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	/**
	 * Checks that the text parses as a double and returns it unchanged for direct insertion into
	 * SQL. Non-numeric text throws NumberFormatException and null throws NullPointerException, so
	 * the query is never built.
	 */
	private static String sqlNumber(String value) {
		Double.parseDouble(value);
		return value;
	}
	
	/**
	 * Counts this scheme's entries whose pheptoan is not "2" and whose loaict is "1". dkkmList
	 * holds only conditions with at least one set, so this is the number of AND conditions met.
	 * Ids are compared after trimming both sides.
	 */
	private static int DemSoDieuKienAnd(List<Dkkhuyenmai> dkkmList, String ctkmId)
	{
		int kq = 0;
		for (int i = 0; i < dkkmList.size(); i++) {
			if (!dkkmList.get(i).getPheptoan().equals("2") && dkkmList.get(i).getLoaict().equals("1")
				&& dkkmList.get(i).getCtkmId().trim().equals(ctkmId.trim()))
			{
				kq += 1;
			}
		}
		
		Log.d("Ket qua dem", Integer.toString(kq));
		return kq;
	}
	
	/**
	 * Runs the adjusting evaluation twice: first loaict "1" schemes into a new list, then loaict
	 * "2" schemes appended to that same list, so loaict 1 results come first. Each pass parses
	 * sanpham afresh, so quantities used up in the first pass are still available in the second.
	 */
	public static List<Ctkhuyenmai> KhuyenMai_DieuChinh(Context context, MainInfo info, String khId, String ngaydh, String sanpham, String dieuchinh, String chuoiSort) {

		List<Ctkhuyenmai> km1 = KhuyenMai_DieuChinh(context, info, khId, ngaydh, sanpham, dieuchinh, chuoiSort, true, null);
		
		return KhuyenMai_DieuChinh(context, info, khId, ngaydh, sanpham, dieuchinh, chuoiSort, false, km1);
	}
	
	/**
	 * Adjusting evaluation for schemes of one loaict, "1" when bt is true and "2" otherwise.
	 * Schemes are visited in query order, and each condition that reaches a set removes its
	 * quantities from spList before the next scheme is checked. Results are appended to kmList
	 * when it is given, or to a new list, which is returned. ChonSanpham2 and DungSanpham2 stay
	 * "0" on this path.
	 */
	public static List<Ctkhuyenmai> KhuyenMai_DieuChinh(Context context, MainInfo info, String khId, String ngaydh, String sanpham, String dieuchinh, String chuoiSort, boolean bt, List<Ctkhuyenmai> kmList) {
	
		List<Ctkhuyenmai> ctkmList;
		if (kmList == null)
			ctkmList = new ArrayList<Ctkhuyenmai>();
		else ctkmList = kmList;
		
		String loaiCT;
		if (bt) loaiCT = "1";
		else loaiCT = "2";
		
		ODBH.info = info;
		ODBH dbh = new ODBH(context);
		
		String [] ngayArr = ngaydh.split("-");
		String ngay = ngayArr[2]+"-"+ngayArr[1]+"-"+ngayArr[0];
		
		String sortOrder = "";
		if (chuoiSort.trim().length() > 0) {
			String [] sortArr = chuoiSort.split(";");
			for (int i = 0; i < sortArr.length; i++) {
				String [] order = sortArr[i].split("#") ;
				sortOrder += " select " + sqlText(order[0].trim()) + " as scheme, " + sqlText(order[1].trim()) + " as STT ";
				if (i < sortArr.length - 1) {
					sortOrder += " union ";
				}
			}
		}
		
		List<Sanpham2> spList = new ArrayList<Sanpham2>();
		String spMas = "'0'";
		String [] spArr = sanpham.length() > 0 ? sanpham.split(";") : new String[0];
		for (int i = 0; i < spArr.length; i++) {
			
			String [] spArr2 = spArr[i].split("#");
			
			Sanpham2 sp = new Sanpham2();
			sp.setMa(spArr2[0]);
			sp.setSoluong(spArr2[1]);
			sp.setDongia(spArr2[2]);
			
			spMas += ", " + sqlText(sp.getMa());
			spList.add(sp);
		}
		
		try {
			
			String query = "";
			// Same scheme query as KhuyenMai_Khong_DieuChinh with an extra LOAICT filter; the
			// date, sort-string and line parsing above match that method too.
			if (sortOrder.trim().length() <= 0) {
				query = " SELECT PK_SEQ, SCHEME, DIENGIAI, TUNGAY, DENNGAY, LOAICT, NGANSACH, KHO_FK "
						+ " FROM CTKM "
						+ " WHERE LOAICT = '" + loaiCT + "' AND TUNGAY <= " + sqlText(ngay) + " AND DENNGAY >= " + sqlText(ngay) + " AND DANGNHAP = " + sqlText(info.TenDangNhap) + " "
						+ "\tAND PK_SEQ IN ( "
						+ " \t\tSELECT CTKHUYENMAI_FK FROM CTKM_DKKM WHERE DKKHUYENMAI_FK IN ( "
						+ " \t\t\tSELECT DIEUKIENKHUYENMAI_FK FROM DKKM_SP WHERE SANPHAM_FK IN ( "
						+ " \t\t\t\tSELECT PK_SEQ FROM SANPHAM WHERE MA IN (" + spMas + ") "
						+ " \t\t\t) "
						+ " \t\t) "
						+ "\t)"
						+ "";
			} else {
				query = " SELECT CTKM.PK_SEQ, CTKM.SCHEME, CTKM.DIENGIAI, CTKM.TUNGAY, CTKM.DENNGAY, CTKM.LOAICT, CTKM.NGANSACH, CTKM.KHO_FK "
						+ " FROM CTKM CTKM "
						+ "left join ( " + sortOrder + " ) SORT ON TRIM(CTKM.SCHEME) = TRIM(SORT.SCHEME) "
						+ " WHERE CTKM.LOAICT = '" + loaiCT + "' AND CTKM.TUNGAY <= " + sqlText(ngay) + " AND CTKM.DENNGAY >= " + sqlText(ngay) + " AND DANGNHAP = " + sqlText(info.TenDangNhap) + " "
						+ "\tAND PK_SEQ IN ( "
						+ " \t\tSELECT CTKHUYENMAI_FK FROM CTKM_DKKM WHERE DKKHUYENMAI_FK IN ( "
						+ " \t\t\tSELECT DIEUKIENKHUYENMAI_FK FROM DKKM_SP WHERE SANPHAM_FK IN ( "
						+ " \t\t\t\tSELECT PK_SEQ FROM SANPHAM WHERE MA IN (" + spMas + ") "
						+ " \t\t\t) "
						+ " \t\t) "
						+ "\t) ORDER BY SORT.STT ASC "
						+ "";
			}
			
			Log.d("KhuyenMai.KhongDieuChinh", "ctkm query " + query);
			String [] arr_ctkmId = null;
			String [] arr_scheme = null;
			String [] arr_loaict = null;
			Cursor curInit = dbh.getAllDataFromQuery(query);
			
			if(curInit.moveToFirst())
			{
				String ctkmIds = "";
				String schemes = "";
				String loaiCts = "";
				do{
					ctkmIds += curInit.getString(0) +",";
					schemes += curInit.getString(1) +",";
					loaiCts += curInit.getString(5) +",";
				}while(curInit.moveToNext());
				
				if(ctkmIds.trim().length()>0)
				{
					ctkmIds = ctkmIds.substring(0,ctkmIds.length()-1);
					arr_ctkmId = ctkmIds.split(",");
				}
				if(schemes.trim().length()>0)
				{
					schemes = schemes.substring(0,schemes.length()-1);
					arr_scheme = schemes.split(",");
				}
				if(loaiCts.trim().length()>0)
				{
					loaiCts = loaiCts.substring(0,loaiCts.length()-1);
					arr_loaict = loaiCts.split(",");
				}
			}

			
			Hashtable<String, Integer> ctkm_sodk = new Hashtable<String, Integer>();
			
			if(arr_ctkmId!=null)
			{
				List<Dkkhuyenmai> dkkmList = new ArrayList<Dkkhuyenmai>();
				for (int count = 0; count < arr_ctkmId.length; count++) {
					
					// donhang is rebuilt for every scheme from the current spList, so each scheme
					// sees only what earlier schemes left. A line reduced to 0 stays in the table
					// with SOLUONG 0.
					String donhang = "";
					double tienDonhang = 0;
					for (int i = 0; i < spList.size(); i++) {
						Sanpham2 sp = spList.get(i);
						
						donhang += "SELECT PK_SEQ AS SANPHAM_FK, " + sqlNumber(sp.getSoluong()) + " AS SOLUONG, " + sqlNumber(sp.getSoluong()) + " / (SOLUONG1/SOLUONG2) AS SOLUONGTHUNG, " +
								sqlNumber(sp.getDongia()) + " AS DONGIA FROM SANPHAM WHERE MA = " + sqlText(sp.getMa()) + " " +
								" AND DANGNHAP = " + sqlText(info.TenDangNhap) + " ";
						        
						tienDonhang += Double.parseDouble(sp.getSoluong()) * Double.parseDouble(sp.getDongia());
						
						if (i < spList.size() - 1) {
				        	donhang += " UNION ";
						}
					}
					Log.d("KhuyenMai.KhuyenMai_DieuChinh", "dhquery = " + donhang);
					//Get Tong so Xuat
					Log.d("KhuyenMai.KhuyenMai_DieuChinh", "Kiem tra khuyen mai: " + arr_ctkmId[count]);
					query = "select '" + arr_ctkmId[count] + "' as ctkmId, ctkm.dkkmId as dkkmId, ctkm.pheptoan as pheptoan, " +
							"    case  when (ctkm.LOAI = 2 and ctkm.tongluongPhaiMua > 0) then ctkm.tongluong / ctkm.tongluongPhaiMua " +
							"     when (ctkm.LOAI = 2 and ctkm.tongtienPhaiMua > 0) then ctkm.tongtien / ctkm.tongtienPhaiMua " +
							"   else ctkm.soxuatAnd end as Soxuat " +
							"   from  " +
							"  ( " +
							"  select dieukienkhuyenmai.dkkmId as dkkmId, dieukienkhuyenmai.LOAI as loai, dieukienkhuyenmai.tongluongPhaiMua as tongluongPhaiMua, dieukienkhuyenmai.tongtienPhaiMua as tongtienPhaiMua, " +
							"  dieukienkhuyenmai.sospbatbuoc as sospbatbuoc, dieukienkhuyenmai.pheptoan as pheptoan, " +

							"  case when dieukienkhuyenmai.isthung='0' then ( " +
							"        case when SUM(muatheodk.tongluong) is null then 0 else SUM(muatheodk.tongluong) end ) " +
							"   else ( " +
							"      case when SUM(muatheodk.tongluongthung) is null then 0 else SUM(muatheodk.tongluongthung) end " +
							"  ) end as tongluong, " +

							"  case when SUM(muatheodk.tongtien) is null then 0 else SUM(muatheodk.tongtien) end as tongtien, " +
							"   COUNT(case when muatheodk.batbuoc > 0 then 1 else null end ) sospphaimua, " +

							"  case when dieukienkhuyenmai.isthung='0' then ( " +
							"    case when MIN (muatheodk.tongluong / muatheodk.batbuoc) is null then 0 " +
							"        else MIN (muatheodk.tongluong / muatheodk.batbuoc) end " +
							"  ) else ( " +
							"   case when MIN (muatheodk.tongluongthung / muatheodk.batbuoc) is null then 0 " +
							"        else MIN (muatheodk.tongluongthung / muatheodk.batbuoc) end " +
							"  ) end as soxuatAnd, " +

							"  dieukienkhuyenmai.isthung " +
							" from " +
							"  (" +
								" select b.PK_SEQ as dkkmId, b.LOAI as loai, a.PHEPTOAN as pheptoan, b.ISTHUNG as isthung, "+
								"  sum( distinct case tongluong when -1 then 0 else tongluong end ) as 'tongluongPhaiMua', " +
								"   SUM( distinct case tongtien when -1 then 0 else tongtien end ) as 'tongtienPhaiMua', " +
								"    count( case when c.soluong > 0 then 1 else null end ) as 'sospbatbuoc' " +
								" from CTKM_DKKM a "
								 + " inner join DKKM b on a.DKKHUYENMAI_FK = b.PK_SEQ AND a.DANGNHAP = b.DANGNHAP "
								 + "  inner join DKKM_SP c on a.DKKHUYENMAI_FK = c.DIEUKIENKHUYENMAI_FK "
								 + "  AND a.DANGNHAP = c.DANGNHAP "
								 + "  where a.CTKHUYENMAI_FK = '" + arr_ctkmId[count] + "' AND a.DANGNHAP = '" + info.TenDangNhap + "' "
								 + " group by b.PK_SEQ, b.LOAI, a.PHEPTOAN, b.ISTHUNG "
							 + "  )" +
							"    dieukienkhuyenmai " +
							" left join " +
							"   ( " +
							"select muatrongnhom.dkkmId as dkkm_fk, muatrongnhom.spId as spId, muatrongnhom.tongtien as tongtien, muatrongnhom.tongluong as tongluong, batbuocmua.batbuoc as batbuoc, muatrongnhom.tongluongthung as tongluongthung " +
							" from " +
							" ( " +
							" select dk.DIEUKIENKHUYENMAI_FK as dkkmId, donhang.SANPHAM_FK as spId, SUM(donhang.SOLUONG * donhang.DONGIA) as tongtien, SUM(donhang.SOLUONG) as tongluong, SUM(donhang.SOLUONGTHUNG) as tongluongthung from ( "
							+ donhang
							+ " ) donhang "
							+ " inner join DKKM_SP dk on donhang.SANPHAM_FK = dk.SANPHAM_FK "
							+ " AND dk.DANGNHAP = '" + info.TenDangNhap + "' "
							+ "  where dk.DIEUKIENKHUYENMAI_FK in ( select DKKHUYENMAI_FK from CTKM_DKKM where CTKHUYENMAI_FK = '" + arr_ctkmId[count] + "'"
							+ " AND DANGNHAP = '" + info.TenDangNhap + "' ) "
							+ " group by dk.DIEUKIENKHUYENMAI_FK, donhang.SANPHAM_FK "
							+ ") " +
							" muatrongnhom " +
							"left join " +
							"  ( " +
							"select DIEUKIENKHUYENMAI_FK as dkkmId, SANPHAM_FK as spId, soluong as batbuoc " +
							" from DKKM_SP   where DIEUKIENKHUYENMAI_FK in ( select DKKHUYENMAI_FK from CTKM_DKKM where CTKHUYENMAI_FK = '" + arr_ctkmId[count] + "'" 
							+ " AND DANGNHAP = '" + info.TenDangNhap + "' ) "
							+ " AND DANGNHAP = '" + info.TenDangNhap + "'" 
							+ " ) " +
							"  batbuocmua on muatrongnhom.spId = batbuocmua.spId and muatrongnhom.dkkmId = batbuocmua.dkkmId " +
							" where cast( muatrongnhom.tongluong as INTEGER ) >= cast( batbuocmua.batbuoc as INTEGER ) " +
							" ) " +
							" muatheodk on muatheodk.dkkm_fk = dieukienkhuyenmai.dkkmId " +
							"  group by  dieukienkhuyenmai.dkkmId, dieukienkhuyenmai.LOAI, dieukienkhuyenmai.tongluongPhaiMua, dieukienkhuyenmai.tongtienPhaiMua, " +
							"  dieukienkhuyenmai.sospbatbuoc, dieukienkhuyenmai.pheptoan " +
							"  having COUNT(case when muatheodk.batbuoc > 0 then 1 else null end ) >= dieukienkhuyenmai.sospbatbuoc " +
							"  ) ctkm "
							+ "";
					Log.d("KhuyenMai.KhuyenMai_DieuChinh", "query = " + query);
					Cursor cur = dbh.getAllDataFromQuery(query);
					if (cur.moveToFirst()) {
						do {
							
							Log.d("KhuyenMai.KhuyenMai_DieuChinh", "ctkm Id: " + cur.getString(0) + " - DKKM ID " + cur.getString(1) + " - Phep Toan " + cur.getString(2) + " - So Xuat " + cur.getString(3));
							
							String ctkmId = cur.getString(0);
							String dkkmId = cur.getString(1);
							String pheptoan = cur.getString(2);
							long soxuat = Math.round(Double.parseDouble(cur.getString(3)) - 0.5);
							
							if (pheptoan.equals("1") && arr_loaict[count].equals("1")) {
								if (ctkm_sodk.get(ctkmId) == null)
								{
									ctkm_sodk.put(ctkmId, 1);
								}
								else
									ctkm_sodk.put(ctkmId, ctkm_sodk.get(ctkmId) + 1);
							}
							
							// Only conditions that reach a set are stored and use up quantities.
							// The same whole-set rounding as in the non-adjusting path applies.
							if (soxuat >= 1) {
								Dkkhuyenmai dkkm = new Dkkhuyenmai();
								Log.d("KhuyenMai.KhuyenMai_DieuChinh", "DKKM: Phep toan: " + (dkkm.getPheptoan().equals("2")) + " - Loai CT: " + (dkkm.getLoaict().equals("1")));
								dkkm.setCtkmId(ctkmId);
								dkkm.setScheme(arr_scheme[count]); 
								dkkm.setLoaict(arr_loaict[count]);
								dkkm.setDkkmId(cur.getString(1));
								dkkm.setPheptoan(cur.getString(2));
								dkkm.setSoxuat(Long.toString(soxuat)); // Get So Xuat
								
								//Get Tong tien so dk dung
								String queryGia = " select SUM(donhang.SOLUONG * donhang.DONGIA) as tongtien "
										+ "  from ( "+ donhang +" ) donhang"
										+ "\t inner join DKKM_SP dk on donhang.sanpham_fk = dk.SANPHAM_FK and dangnhap = '" + info.TenDangNhap + "' "
										+ "  where dk.DIEUKIENKHUYENMAI_FK  = '" + dkkmId + "' "
										+ "   group by dk.DIEUKIENKHUYENMAI_FK ";
					
								Cursor curTkm = dbh.getAllDataFromQuery(queryGia);
								if (curTkm.moveToFirst())
								{
									do
									{
										dkkm.setTonggiatriCK(curTkm.getString(0));
									}
									while(curTkm.moveToNext());
								}
								
								dkkmList.add(dkkm);
							}
							
							// Quantities are used up here, per condition, as soon as it reaches a
							// set. That happens before the AND check and merge below, so a scheme
							// zeroed there has already reduced spList for later schemes.
							if (soxuat >= 1)
							{
								
								// Reads the condition's type and required totals, with -1 read as
								// 0. The login name is passed in an argument array for the ?
								// placeholder.
								String sqlDkkm = " select a.pk_seq, LOAI, case tongluong when -1 then 0 else tongluong end as tongLuong,  "
										+ "   case tongtien when -1 then 0 else tongtien end as tongTien "
										+ " from DKKM a inner join CTKM_DKKM b on a.PK_SEQ = b.DKKHUYENMAI_FK and a.DANGNHAP = b.DANGNHAP "
										+ "where b.CTKHUYENMAI_FK = '" + ctkmId + "' and a.pk_seq = '" + dkkmId + "' and a.DANGNHAP = ? ";
								Log.d("KhuyenMai.KhuyenMai_DieuChinh", "dkkm query = " + query);
								Cursor cur_dkkm = dbh.getAllDataFromQuery(sqlDkkm, new String[]{info.TenDangNhap});
								if(cur_dkkm.moveToFirst() ) {
									do {
										
										String loaiDK = cur_dkkm.getString(1);
										
										String tongluong = cur_dkkm.getString(2);
										
										String tongtien = cur_dkkm.getString(3);
										
										// Type "1" conditions take a fixed amount of each listed
										// product: the required quantity, multiplied by
										// SOLUONG1/SOLUONG2 when ISTHUNG is set, times the sets. 2
										// per set over 3 sets removes 6, leaving 4 of 10.
										if (loaiDK.equals("1")) { //Dk Co dinh
											String sqlSpCodinh = " select b.MA, case when d.ISTHUNG is null or d.ISTHUNG = 0 then a.SOLUONG else b.SOLUONG1/b.SOLUONG2 * a.SOLUONG end as SOLUONG " +
													" from DKKM_SP a "
													+ " inner join DKKM d on d.PK_SEQ = a.DIEUKIENKHUYENMAI_FK and d.DANGNHAP = a.DANGNHAP "
													+ " inner join SANPHAM b on a.SANPHAM_FK = b.PK_SEQ and b.DANGNHAP = a.DANGNHAP "
													+ " where a.DIEUKIENKHUYENMAI_FK = '" + dkkmId + "' and a.DANGNHAP = ? ";
											
											Log.d("KhuyenMai.KhuyenMai_DieuChinh", "sqlSpCodinh query = " + query);
											
											Cursor cur_dkkm_spCodinh = dbh.getAllDataFromQuery(sqlSpCodinh, new String[]{info.TenDangNhap});
											if(cur_dkkm_spCodinh.moveToFirst())
											{
												do
												{
													String spMa = cur_dkkm_spCodinh.getString(0);
													String soluong = cur_dkkm_spCodinh.getString(1);
													
													//Update List SP
													UpdateSPList(spList, spMa, soluong, Long.toString(soxuat));
												}while(cur_dkkm_spCodinh.moveToNext());
											}
											
										} else if (Integer.parseInt(tongluong) > 0){
											
											// Total-quantity conditions spread tongluong × sets
											// across the listed products in the order the query
											// returns them.
											double total = Integer.parseInt(tongluong) * soxuat;
											
											String sqlSpBkt = " select b.MA, case when d.ISTHUNG is null or d.ISTHUNG = 0 then " + total + " else b.SOLUONG1/b.SOLUONG2 * " + total + " end as soluongle " +
													" from DKKM_SP a "
													+ " inner join DKKM d on d.PK_SEQ = a.DIEUKIENKHUYENMAI_FK and d.DANGNHAP = a.DANGNHAP "
													+ " inner join SANPHAM b on a.SANPHAM_FK = b.PK_SEQ and b.DANGNHAP = a.DANGNHAP "
													+ " where a.DIEUKIENKHUYENMAI_FK = '" + dkkmId + "' and a.DANGNHAP = ?";
											
											Log.d("KhuyenMai.KhuyenMai_DieuChinh", "sqlSpBkt query = " + query);
											
											Cursor cur_dkkm_spBkt = dbh.getAllDataFromQuery(sqlSpBkt, new String[]{info.TenDangNhap});
											if(cur_dkkm_spBkt.moveToFirst() )
											{
												do
												{
													String spMa = cur_dkkm_spBkt.getString(0);
													double spSoluong = Double.parseDouble(cur_dkkm_spBkt.getString(1));
													
													//Update List SP & trong luong
													// spSoluong is the whole requirement in this product's units; only the
													// part still unmet is taken, and the rest is carried on in the
													// condition's units.
													if (total >= 0) {
														// Example: tongluong 10 and 2 sets give a total of
														// 20 with tyle 1. A line of 12 gives 12 and leaves
														// 8, and the next line of 15 gives 8 and leaves 0.
														// For ISTHUNG conditions tyle carries the case size.
														double tyle = spSoluong / (Integer.parseInt(tongluong) * soxuat);
														total = UpdateSPList(spList, spMa, total * tyle) / tyle;
													}
													
												}while(cur_dkkm_spBkt.moveToNext());
											}
										
										} else { // Tong tien
											
											// Amount conditions spread tongtien × sets, in money,
											// over the listed products through
											// UpdateSPList_DK_Tien, which decides how the
											// remainder falls.
											double total = Double.parseDouble(tongtien) * soxuat;
											
											String sqlSpBkt = " SELECT B.MA " +
													" FROM DKKM_SP A "
													+ " INNER JOIN SANPHAM B ON A.SANPHAM_FK = B.PK_SEQ AND B.DANGNHAP = A.DANGNHAP " 
													+ "  WHERE DIEUKIENKHUYENMAI_FK = '" + dkkmId + "' AND A.DANGNHAP = ?";
											
											Log.d("KhuyenMai.KhuyenMai_DieuChinh", "tongtien query = " + query);
											
											Cursor cur_dkkm_spBkt = dbh.getAllDataFromQuery(sqlSpBkt, new String[]{info.TenDangNhap});
											if(cur_dkkm_spBkt.moveToFirst() )
											{
												do
												{
													String spMa = cur_dkkm_spBkt.getString(0);
													
													//Update List SP & trong luong
													if (total >= 0) {
														total = UpdateSPList_DK_Tien(spList, spMa, total);
													}
													
												}while(cur_dkkm_spBkt.moveToNext());
											}
										}
										
									}
									while(cur_dkkm.moveToNext());
								}
							}
						} while (cur.moveToNext());
					}
				}
				//Tong ket CTKM dung
				Enumeration<String> keys = ctkm_sodk.keys();
				// Same AND check, merge and reward pricing as KhuyenMai_Khong_DieuChinh, but the
				// sets were counted on quantities already reduced by earlier schemes.
				if(keys!=null)
				{
					while(keys.hasMoreElements())
					{
						String key = keys.nextElement();
						Log.d("Thong ke CTKM " + key, Integer.toString(ctkm_sodk.get(key)));
						if (DemSoDieuKienAnd(dkkmList, key) < ctkm_sodk.get(key))
						{
							//Khong dung
							for (int i = 0; i < dkkmList.size(); i++)
								if (dkkmList.get(i).getCtkmId().equals(key))
									dkkmList.get(i).setSoxuat("0");
						}
					}
				}
				
				if (dkkmList.size() > 0) {
					for (int i = 0; i < dkkmList.size()-1; i++) {
						Dkkhuyenmai dk1 = dkkmList.get(i);
						for (int j = i+1; j < dkkmList.size(); j++) {
							Dkkhuyenmai dk2 = dkkmList.get(j);
							
							if (dk1.getCtkmId().equals(dk2.getCtkmId()) && !dk1.getSoxuat().equals("0") && !dk2.getSoxuat().equals("0")) {
								int soXuat;
								double soTienCK;
								if (dk2.getPheptoan().equals("2")){
									soXuat = Integer.parseInt(dk2.getSoxuat()) + Integer.parseInt(dk1.getSoxuat());
									soTienCK = Double.parseDouble(dk2.getTonggiatriCK()) + Double.parseDouble(dk1.getTonggiatriCK());
								} else {
									soXuat = Math.min(Integer.parseInt(dk2.getSoxuat()), Integer.parseInt(dk1.getSoxuat()));
									soTienCK = Double.parseDouble(dk2.getTonggiatriCK()) + Double.parseDouble(dk1.getTonggiatriCK());
								}
								dk1.setSoxuat(Integer.toString(soXuat));
								dk1.setTonggiatriCK(Long.toString(Math.round(soTienCK)));
								dk2.setSoxuat("0");
							}
						}
					}
				}
				
				if (dkkmList.size() > 0) {
					for (int i = 0; i < dkkmList.size(); i++) {
						
						Dkkhuyenmai dkkm = dkkmList.get(i);
						
						String tkmId = "";
						String loai = "";
						String hinhThuc = "";
						String diengiai = "";
						String spTen = "";
						String spTongSoLuong = "";
						String spTongSoTien = "0";
						
						int soxuat = Integer.parseInt(dkkm.getSoxuat());
						if (soxuat >= 1) {
							
							// TonggiatriCK, the percentage base here, was summed from this
							// scheme's reduced donhang.
							query = " select a.pk_seq, a.LOAI, case when (tongluong is null or tongluong = -1) then 0 else tongluong end as tongLuong, "
									+ "   case tongtien when -1 then 0 else tongtien end as tongTien, "
									+ "   case chietkhau when -1 then 0 else chietkhau end as chietKhau, a.hinhthuc, c.DIENGIAI as diengiai "
									+ " from TKM a "
									+ " inner join CTKM_TRAKM b on a.PK_SEQ = b.TRAKHUYENMAI_FK and a.DANGNHAP = b.DANGNHAP "
									+ " inner join CTKM c on b.CTKHUYENMAI_FK = c.PK_SEQ and c.DANGNHAP = b.DANGNHAP "
									+ " where b.CTKHUYENMAI_FK = '" + dkkm.getCtkmId() + "' AND a.DANGNHAP = '" + info.TenDangNhap + "' ";
							Log.d("KhuyenMai.KhuyenMai_DieuChinh", "tkm query = " + query);
							Cursor curTkm = dbh.getAllDataFromQuery(query);
							if (curTkm.moveToFirst()) {
								do {
									Log.d("Lay tra khuyen mai: ", curTkm.getString(0) + " - " + curTkm.getString(1) + " - " + curTkm.getString(2));
									tkmId = curTkm.getString(0);
									loai = curTkm.getString(1);
									String tongLuong = curTkm.getString(2);
									String tongTien = curTkm.getString(3);
									String chietKhau = curTkm.getString(4);
									hinhThuc = curTkm.getString(5);
									diengiai = curTkm.getString(6);
									
									if (loai.trim().equals("3")) //Tra SP
									{
										query = " SELECT B.TEN, CASE A.SOLUONG WHEN -1 THEN 0 ELSE A.SOLUONG END AS SOLUONG, C.AVAILABLE AS AVAILABLE "
												+ " FROM TKM_SP A "
												+ " INNER JOIN SANPHAM B ON A.SANPHAM_FK = B.PK_SEQ and a.DANGNHAP = b.DANGNHAP and b.dangnhap = '" + info.TenDangNhap + "' "
												+ "  LEFT JOIN KHONPP C ON A.SANPHAM_FK = C.SANPHAM_FK AND A.dangnhap = C.dangnhap AND "
												+ " KHO_FK = (SELECT KHO_FK FROM CTKM WHERE PK_SEQ = '" + dkkm.getCtkmId() + "' and dangnhap = '" + info.TenDangNhap + "' LIMIT 1 ) "
												+ "WHERE TRAKHUYENMAI_FK = '" + tkmId + "' AND C.AVAILABLE > 0 " 
												+ " AND A.DANGNHAP = '" + info.TenDangNhap + "' "
												+ " ORDER BY C.AVAILABLE DESC ";
										
										Log.d("KhuyenMai.KhuyenMai_DieuChinh", "tkm sp query = " + query);
										Cursor cur_spTkm = dbh.getAllDataFromQuery(query);
										String spStr = "";
										if (cur_spTkm.moveToFirst()) {
											do {
												
												if (hinhThuc.equals("2")) {
													spStr += cur_spTkm.getString(0) + " -- " + cur_spTkm.getString(1) + ";";
												} else {
													long slgTra = Math.round(Double.parseDouble(cur_spTkm.getString(1)) * soxuat);
													spStr += cur_spTkm.getString(0) + " -- " + slgTra + ";";
												}
												
											} while (cur_spTkm.moveToNext());
											if (spStr.trim().length() > 0)
								    		{
												spStr = spStr.substring(0, spStr.length()-1);
								    		}
										}
										spTen = spStr;
										
										//Get SO LUONG TRA KHI HINH THUC = 2
										if (hinhThuc.equals("2"))
											spTongSoLuong = tongLuong;
										else spTongSoLuong = "0";
																				
										spTongSoTien = "0";
										Log.d("Lay SP tra khuyen mai: ", spTen + " - " + spTongSoLuong + " - " + spTongSoTien);
									}
									else if (loai.trim().equals("2")) // Tra CK
									{
										Log.d("Lay SP tra khuyen mai: ", "Tra chiet khau");
										spTen = "";
										spTongSoLuong = "0";
										spTongSoTien = Double.toString(Double.parseDouble(dkkm.getTonggiatriCK()) * Double.parseDouble(chietKhau) / 100);
									}
									else //Tra Tien
									{
										Log.d("Lay SP tra khuyen mai: ", "Tra tien");
										spTen = "";
										spTongSoLuong = "0";
										spTongSoTien = Double.toString(soxuat * Double.parseDouble(tongTien));
									}
									
								} while (curTkm.moveToNext());
							}
							
							String chonsanpham = "0";
							String dungsanpham = "0";
							
							Ctkhuyenmai ctkhuyenmai = new Ctkhuyenmai();
							ctkhuyenmai.setScheme(dkkm.getScheme());
							ctkhuyenmai.setSoxuat(Long.toString(soxuat));
							ctkhuyenmai.setLoai(loai);
							ctkhuyenmai.setHinhthuc(hinhThuc);
							ctkhuyenmai.setDienGiai(diengiai);
							ctkhuyenmai.setSanpham2(spTen);
							ctkhuyenmai.setTongluong(spTongSoLuong);
							ctkhuyenmai.setTongtien(spTongSoTien);
							ctkhuyenmai.setChonSanpham2(chonsanpham);
							ctkhuyenmai.setDungSanpham2(dungsanpham);
							ctkhuyenmai.setTkmId(tkmId);
							ctkhuyenmai.setLoaiCT(dkkm.getLoaict());
							
							ctkmList.add(ctkhuyenmai);
						}
					}
				}
			}
			
			for (int i = 0; i < ctkmList.size(); i++) {
				Ctkhuyenmai ctkhuyenmai = ctkmList.get(i);
				Log.d("Ket qua Ap Khuyen Mai: ", "Scheme: "+ ctkhuyenmai.getScheme() + " - So xuat: " + ctkhuyenmai.getSoxuat() + " - Chon SP: " + ctkhuyenmai.getChonSanpham2() + " - Dung SP: " + ctkhuyenmai.getDungSanpham2());
			}
			
			Log.d("my data: ", "Chua biet...");
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("KhuyenMai.KhuyenMai_DieuChinhBT", "Exception Message = " + e.getMessage());
		}
		
		dbh.DBClose();
		return ctkmList;
	}

	/**
	 * Takes up to total units from every line whose trimmed code equals spMa and returns the unmet
	 * remainder. Each line gives the smaller of its quantity and what is still needed: needing 20
	 * from a line of 12 leaves the line at "0.0" and returns 8.
	 */
	private static double UpdateSPList(List<Sanpham2> spList, String spMa, double total) {
		for (int i = 0; i < spList.size(); i++) {
			if (spList.get(i).getMa().trim().equals(spMa))
			{
				double min = Math.min(Double.parseDouble(spList.get(i).getSoluong()), total);
				spList.get(i).setSoluong(String.valueOf(Double.parseDouble(spList.get(i).getSoluong()) - min));
				total = total - min ;
			}
		}
		return total;
	}
	
	/**
	 * Subtracts soluong × soXuat from every matching line, which may go below zero. Both arguments
	 * must be whole-number text, or parseInt throws NumberFormatException, e.g. on "2.0".
	 */
	private static void UpdateSPList(List<Sanpham2> spList, String spMa, String soluong, String soXuat) {
		for (int i = 0; i < spList.size(); i++) {
			if (spList.get(i).getMa().trim().equals(spMa))
			{
				double solgDC = Double.parseDouble(spList.get(i).getSoluong()) - Integer.parseInt(soluong) * Integer.parseInt(soXuat);
				spList.get(i).setSoluong(String.valueOf(solgDC));
			}
		}
	}
	
	/**
	 * Money version of UpdateSPList. For each matching line it removes the whole units that fit in
	 * the smaller of the line's value and total, truncating, then lowers total by the full line
	 * value. That can make total negative, which stops the caller's loop. Total 100000 with 6 at
	 * 20000 removes 5 units and returns -20000; 3 at 20000 removes all 3 and returns 40000.
	 */
	private static double UpdateSPList_DK_Tien(List<Sanpham2> spList, String spMa, double total) {
		for (int i = 0; i < spList.size(); i++) {
			if (spList.get(i).getMa().trim().equals(spMa))
			{
				double giatriSP = Double.parseDouble(spList.get(i).getSoluong()) * Double.parseDouble(spList.get(i).getDongia()) ;
				int soluongCan = (int) (Math.min(giatriSP, total) / Double.parseDouble(spList.get(i).getDongia()));
				spList.get(i).setSoluong(String.valueOf(Double.parseDouble(spList.get(i).getSoluong()) - soluongCan));
				total = total - giatriSP ;
			}
		}
		return total;
	}
	
	/**
	 * Builds a new list with a new SanPham per entry, copying masp, tensp, ton, dongia, soluong
	 * and ctkm. The id is not copied. Adding or removing entries in the result leaves the input
	 * list unchanged.
	 */
	public List<SanPham> copySanPhamList(List<SanPham> spList) {
		List<SanPham> kq = new ArrayList<SanPham>();
		
		for (int i = 0; i < spList.size(); i++) {
			SanPham sp = spList.get(i);
			
			SanPham sanpham = new SanPham();
			sanpham.setMasp(sp.getMasp());
			sanpham.setTensp(sp.getTensp());
			sanpham.setTon(sp.getTon());
			sanpham.setDongia(sp.getDongia());
			sanpham.setSoluong(sp.getSoluong());
			sanpham.setCtkm(sp.getCtkm());
			
			kq.add(sanpham);
		}
				
		return kq;
	}

}
