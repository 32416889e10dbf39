/*
 * Builds a sales order from product lines and promotion entries, then either sends it to a SOAP
 * web service (LuuDonHang for a new order, DongBoDonHang for a stored one) or writes it into the
 * local database in one transaction (LuuDonHang_Offline). The header values khId, ddkdId, nppId
 * and chietkhau come from the setters and must be set before a save call. The online methods
 * recompute tonggiatri from the product lines and store it in the field. The offline method writes
 * tonggiatri as it currently stands. Every save method returns three strings: a result flag ("1"
 * success, "0" failure), a message and the order number.
 */
package geso.model;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import geso.db.ODBH;
import geso.info.MainInfo;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Save
{
	/**
	 * Order header values sent with each order; chietkhau is replaced by "0" when blank, and
	 * tonggiatri is overwritten by both online methods.
	 */
	String khId,ddkdId,nppId,tonggiatri,chietkhau;
	List<SanPham> spList;
	/**
	 * SOAP operation used by LuuDonHang; the SOAPAction sent is NAMESPACE followed by this name.
	 */
	final String METHOD_NAME = "createDonHang";
	final String NAMESPACE = "http://tempuri.org/";
	/**
	 * Optional; only when non-null is its getDataCTTBString() sent as the "cttb" property,
	 * otherwise an empty string goes out.
	 */
	public Ctkhuyenmai cttb;
	/**
	 * Both flags are sent by LuuDonHang as "1" or "0"; DongBoDonHang does not send them.
	 */
	public boolean isSampling = false;
	public boolean isDonHangLe = false;
	
	/**
	 * Empty strings rather than null, so the trim() checks in the save methods do not throw on a
	 * fresh object.
	 */
	public Save() 
	{
		this.khId = "";
		this.ddkdId = "";
		this.nppId = "";
		this.tonggiatri = "";
		this.chietkhau = "";
		this.spList = new ArrayList<SanPham>();
	}
	
	/**
	 * Encodes the lines and promotions as delimited strings and calls createDonHang. It then reads
	 * RESULT, MSG and SODONHANG from the first row of the reply. Any exception thrown inside the
	 * try, including a reply of unexpected shape, becomes {"0", message, ""}.
	 */
	public String[] LuuDonHang(MainInfo info, List<SanPham> sp, List<Ctkhuyenmai> ctkmList, String ngaydh, Context context)
	{
		// create request
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		sse.addMapping(NAMESPACE, "Save", this.getClass());
		// With dotNet set, ksoap2 writes the request parameters namespace-qualified, as .NET
		// services expect.
		sse.dotNet = true;
		HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
		androidHttpTransport.debug = true;
		String sanpham = "";
		int i = 0;
		double tongtien = 0;
		// A line is sent only when both quantity and price are non-blank, with thousands commas
		// removed. Example: code A01, quantity "2", price "1,500" adds "A01&2&1500;" and 3000 to
		// the total.
		for (i = 0; i < sp.size(); i++)
		{
			SanPham sanp = sp.get(i);
			if (sanp.getSoluong().trim().length() > 0 && sanp.getDongia().trim().length() > 0)
			{
				sanpham += sanp.getMasp() + "&"
						+ sanp.getSoluong().replaceAll(",", "") + "&"
						+ sanp.getDongia().replaceAll(",", "") + ";";
				// parseDouble throws NumberFormatException on non-numeric text. This runs outside
				// the try, so the exception reaches the caller instead of becoming a failure flag.
				tongtien += Double.parseDouble(sanp.getSoluong().replaceAll(",", ""))
						* Double.parseDouble(sanp.getDongia().replaceAll(",", ""));
			}
		}
		// Double.toString gives text such as "3000.0"; a zero or negative total is sent as "0".
		if (tongtien > 0)
			this.tonggiatri = Double.toString(tongtien);
		else
			this.tonggiatri = "0";
		// Removes the trailing ';' so entries are only separated, never terminated.
		if (sanpham.length() > 0) sanpham = sanpham.substring(0, sanpham.length() - 1);
		
		String khuyenmai = "";
		for (i = 0; i < ctkmList.size(); i++)
		{
			Ctkhuyenmai ctkm = ctkmList.get(i);
			String loai = ctkm.getLoai();
			String hinhthuc = ctkm.getHinhthuc();
			// Type "3" promotions give products: each "name -- quantity" entry becomes its own
			// record with value 0. Fixed offers (hinhthuc "1") use getSanpham2, the rest the
			// selected list. Example: "Milk -- 2;Cake -- 1" yields two records. An entry without "
			// -- " throws ArrayIndexOutOfBoundsException. Other types send their money value with
			// -1 for product and quantity.
			if (loai.equals("3"))
			{
				String[] spCodinh = null;
				if (hinhthuc.equals("1"))
					spCodinh = ctkm.getSanpham2().split(";"); 					// khuyen mai co dinh
				else
					spCodinh = ctkm.getSanpham2Selected().split(";"); 			// khuyen mai tu chon
				for (int j = 0; j < spCodinh.length; j++)
				{
					String[] spDetai = spCodinh[j].split(" -- ");
					khuyenmai += ctkm.getScheme() + "#" + ctkm.getTkmId() + "#" + ctkm.getSoxuat() + "#"
							 + "0#" /* -- tong gia tri khuyen mai la tien -- */
							 + spDetai[0] + "#" + spDetai[1] + ";"; 			// detai = ten -- so luong
				}						 
			}
			else
				khuyenmai += ctkm.getScheme() + "#" + ctkm.getTkmId() + "#" + ctkm.getSoxuat() + "#"
						 + ctkm.getTongtien() + "#-1#-1;";
		}
		// Trims, then drops the last character, which is the trailing ';'.
		if (khuyenmai.length() > 0) khuyenmai = khuyenmai.trim().substring(0, khuyenmai.trim().length()-1);
		
		String cttbData = "";
		if (cttb != null) cttbData = cttb.getDataCTTBString();
		
		try
		{
			SoapObject client = new SoapObject(NAMESPACE, METHOD_NAME);
			// A blank discount is stored back into the field as "0", so later calls see "0" too.
			if (this.chietkhau.trim().length() <= 0)
				this.chietkhau = "0";
			client.addProperty("khId", this.khId);
			client.addProperty("ddkdId", this.ddkdId);
			client.addProperty("nppId", this.nppId);
			client.addProperty("tonggiatri", this.tonggiatri);
			client.addProperty("chietkhau", this.chietkhau);
			client.addProperty("sanpham", sanpham.trim()); 						// send to server "ma&soluong&dongia;ma&soluong&dongia;...;ma&soluong&dongia"
			client.addProperty("khuyenmai", khuyenmai.trim()); 					// send to server "scheme#ctkm_fk#soxuat#giatri#sp_ten#soluong;scheme#ctkm_fk#soxuat#giatri#sp_ten#soluong;..."
			//cttb
			client.addProperty("cttb", cttbData);
			//add ngay dh
			client.addProperty("ngaydh", ngaydh);
			client.addProperty("type", info.Sudungkho);
			client.addProperty("IsSampling", isSampling?"1":"0");
			client.addProperty("IsDonHangLe", isDonHangLe?"1":"0");
			client.addProperty("buildVersion", "FiReDemo-2018-11-20");
			if ("".trim().length()>0)
				client.addProperty("imei", "");
			else
				client.addProperty("imei", Model.getIMEI(context));
			
			Log.d("LuuDonHang", "LuuDonHang: khId = " + client.toString());
			
			sse.setOutputSoapObject(client);
			sse.bodyOut = client;
			// Blocking HTTP request; Android throws NetworkOnMainThreadException if this runs on
			// the UI thread.
			androidHttpTransport.call(NAMESPACE + METHOD_NAME, sse);
	
			SoapObject result = (SoapObject) sse.getResponse();
			// The reply is walked positionally: property 1 of the response, then its property 0 as
			// the table whose children are rows. A different shape throws ClassCastException or an
			// index error, which the catch turns into a failure flag.
			result = (SoapObject) result.getProperty(1);
			SoapObject table = (SoapObject) result.getProperty(0);
			if(table.getPropertyCount() > 0)
			{
				SoapObject tableRow = (SoapObject) table.getProperty(0);
				String RESULT = tableRow.getProperty("RESULT").toString();
				String MSG = tableRow.getProperty("MSG").toString();
				String SODONHANG = tableRow.getProperty("SODONHANG").toString().trim();
				
				Log.d("Save", "LuuDonHang: msg = " + MSG);
				
				String flag[] = { RESULT, MSG, SODONHANG };
				
				return flag;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			// getMessage() may be null, so the message slot can hold null.
			String msg = ex.getMessage();
			String flag[] = { "0", msg, "" };
			
			return flag;
		}
		// Reached when the reply table has no rows.
		return new String[] { "0", "", "" };	
	}
	
	//Method luu don hang khi offline
	public String[] LuuDonHang_Offline(Context context, MainInfo info, List<SanPham> sp, List<Ctkhuyenmai> ctkmList, String ngaydh)
	{
		// Default failure result, kept when no order id is obtained and no step reported its own
		// message.
		String[] result = new String[] { "0", "Không thể lưu đơn hàng!", "" };
		
		// The static info is assigned before the helper is constructed.
		ODBH.info = info;
		ODBH db = new ODBH(context);
		// Commit is reached only when every step succeeded and the order id was read. endTransaction
		// runs in every case, so a failed step rolls the whole order back.
		db.beginTransaction();
		
		String donhang_id = "";
		boolean isLoi = false;
		
		try 
	    {
	    	// Luu don hang vao CSDL
			boolean isOK = db.InsertData(
	    			"U_DONHANG",
					new String[] { "DANGNHAP", "NGAYNHAP", "KHACHHANG_FK", "CHIETKHAU", "TONGGIATRI", "VAT" },
					new String[] { info.TenDangNhap, ngaydh, this.khId, this.chietkhau, this.tonggiatri, "0"});
	    	
	    	// A failed step only records its message and sets isLoi. Later inserts still run, but
	    	// commit is skipped.
	    	if (!isOK)
	    	{
	    		Log.d("1.Loi khi tao don hang",
						"Khong the tao moi don hang");
				
				result[1] = "Xảy ra lỗi khi lưu thông tin đơn hàng!";
				isLoi = true;
	    	}
	    	
			// last_insert_rowid() belongs to this connection and gives the id of the U_DONHANG row
			// inserted just above. Every row the query returns carries that same value, which is 0
			// when no row was inserted on this connection, so 0 is no order id.
			String query = " SELECT last_insert_rowid() as id FROM U_DONHANG";
	    	
	    	Cursor cur = db.getAllDataFromQuery(query);
	    	if(cur != null && cur.moveToFirst())
	    	{
		    	// All rows carry the same id, so keeping the last value is enough.
		    	do 
				{
	    			donhang_id = cur.getString(0);
				}while(cur.moveToNext());
	    	}
	    	// "0" means no row was inserted, so it is treated like a missing id and blocks the
	    	// commit below.
	    	if (donhang_id.equals("0")) donhang_id = "";
	    	
			// Luu don hang chi tiet vao CSDL
			for (int i = 0; i < sp.size(); i++)
		    {
		    	SanPham sanp = sp.get(i);
		    	// Same skip rule as the online encoding: lines with blank quantity or price are
		    	// neither stored nor taken from stock.
		    	if (sanp.getSoluong().trim().length() > 0 && sanp.getDongia().trim().length() > 0)
		    	{
		    		// The product key is resolved by product code and login. One detail row is
		    		// inserted per matching SANPHAM row, with the quantity and price stored as
		    		// escaped text.
		    		query =  " INSERT INTO U_DONHANG_SP ( DANGNHAP, DONHANG_FK, SANPHAM_FK, SOLUONG, DONGIA ) " +
	    					" SELECT " + sqlValue(info.TenDangNhap) + ", " + sqlValue(donhang_id) + ", PK_SEQ, " + 
							sqlValue(sanp.getSoluong().replaceAll(",", "")) + ", " + 
							sqlValue(sanp.getDongia().replaceAll(",", "")) +
	    					"  FROM SANPHAM WHERE MA = " + sqlValue(sanp.getMasp()) + " AND DANGNHAP = " + sqlValue(info.TenDangNhap) + " ";
		        	
		    		Log.d("Save", "query = " + query);
		    		
		    		isOK = db.InsertData(query);
		        	
		        	if (!isOK)
		        	{
		        		Log.d("2.Loi khi tao DonHang_SanPham",
								"Khong the tao moi don hang");
								
						result[1] = "Xảy ra lỗi khi lưu thông tin sản phẩm đơn hàng!";
						isLoi = true;
		        	}
		        	
					// Takes the ordered quantity from stock (HIENHUU) of the same product; it runs
					// even when the detail insert failed, but then the commit is skipped.
					query = " UPDATE SANPHAM SET HIENHUU = HIENHUU - " + sqlValue(sanp.getSoluong().replaceAll(",", "")) +
							   " WHERE MA = " + sqlValue(sanp.getMasp()) + " AND DANGNHAP = " + sqlValue(info.TenDangNhap) + " ";
					
					Log.d("Save", "kho query = " + query);
					
					isOK = db.UpdateData(query);
					
		        	if (!isOK)
		        	{
		        		Log.d("3.Loi khi cap nhat Kho_SanPham",
								"Khong the tao moi don hang");
								
						result[1] = "Xảy ra lỗi khi cập nhật kho sản phẩm đơn hàng!";
						isLoi = true;
		        	}
		    	}
		    }
				
			// Luu don hang khuyen mai vao CSDL
			for (int i = 0; i < ctkmList.size(); i++)
			{
				Ctkhuyenmai ctkm = ctkmList.get(i);
				String loai = ctkm.getLoai();
				String hinhthuc = ctkm.getHinhthuc();
				// Gift promotions join CTKM by scheme and SANPHAM by product name, both limited to
				// the current login; the row stores the promotion's total value, unlike the online
				// encoding which sends 0.
				if (loai.equals("3"))
				{
					String[] spCodinh = null;
					if (hinhthuc.equals("1"))
						spCodinh = ctkm.getSanpham2().split(";"); 
						// khuyen mai co dinh
					else
						spCodinh = ctkm.getSanpham2Selected().split(";"); 
						// khuyen mai tu chon
					for (int j = 0; j < spCodinh.length; j++)
					{
						String[] spDetai = spCodinh[j].split(" -- ");
						
						query = " INSERT INTO U_DONHANG_CTKM_TRAKM (DANGNHAP, DONHANG_FK, CTKM_FK, TRAKM_FK, SOXUAT, TONGGIATRI, SANPHAM_FK, SPMA, SOLUONG ) " +
							" SELECT " + sqlValue(info.TenDangNhap) + ", " + sqlValue(donhang_id) + ", a.PK_SEQ, " + sqlValue(ctkm.getTkmId()) + ", " + sqlValue(ctkm.getSoxuat()) + ", " + sqlValue(ctkm.getTongtien()) + ", b.PK_SEQ, b.MA, " + sqlValue(spDetai[1].trim()) + " " +
							" FROM CTKM a, SANPHAM b " +
							"where a.SCHEME = " + sqlValue(ctkm.getScheme().trim()) + " and b.TEN = " + sqlValue(spDetai[0].trim()) +
							" AND a.DANGNHAP = " + sqlValue(info.TenDangNhap) + " AND b.DANGNHAP = " + sqlValue(info.TenDangNhap) + " ";
						
						isOK = db.InsertData(query);
						
			        	if (!isOK)
			        	{
			        		Log.d("3.Loi khi tao DONHANG_CTKM_TRAKM",
									"Khong the tao moi don hang");
									
							result[1] = "Xảy ra lỗi khi cập nhật sp khuyến mãi đơn hàng!";
							isLoi = true;
			        	}
						
			        	// Gift stock is reduced only when the scheme's kho_fk equals 100000. As a
			        	// scalar subquery, SQLite uses only its first row if the scheme matches
			        	// several.
			        	query = " UPDATE SANPHAM SET HIENHUU = HIENHUU - " + sqlValue(spDetai[1].trim().replaceAll(",", "" )) + 
		        	   " WHERE TEN = " + sqlValue(spDetai[0].trim()) + " AND DANGNHAP = " + sqlValue(info.TenDangNhap) + " " +
		        	   " AND 100000 = ( select kho_fk from CTKM where scheme = " + sqlValue(ctkm.getScheme().trim()) + "  )";
						
						Log.d("4.Cap nhat KM Kho_SanPham", query);
						
						isOK = db.UpdateData(query);
						
			        	if (!isOK)
			        	{
			        		Log.d("4.Loi khi cap nhat KM Kho_SanPham",
									"Khong the tao moi don hang");
									
							result[1] = "Xảy ra lỗi khi cập nhật kho khuyến mãi đơn hàng!";
							isLoi = true;
			        	}
					}						 
				}
				else
				{
					// Money or discount promotions have no product, so product key, code and
					// quantity are stored as '-1'.
					query = " INSERT INTO U_DONHANG_CTKM_TRAKM (DANGNHAP, DONHANG_FK, CTKM_FK, TRAKM_FK, SOXUAT, TONGGIATRI, SANPHAM_FK, SPMA, SOLUONG ) " +
							" SELECT " + sqlValue(info.TenDangNhap) + ", " + sqlValue(donhang_id) + ", a.PK_SEQ, " + sqlValue(ctkm.getTkmId()) + ", " + sqlValue(ctkm.getSoxuat()) + ", " + sqlValue(ctkm.getTongtien()) + ", '-1', '-1', '-1' " +
							" FROM CTKM a where a.SCHEME = " + sqlValue(ctkm.getScheme().trim()) +
							" AND a.DANGNHAP = " + sqlValue(info.TenDangNhap) + " ";
					
					Log.d("Luu khuyen mai", query);
					
					isOK = db.InsertData(query);
					
		        	if (!isOK)
		        	{
		        		Log.d("4.Loi khi tao DONHANG_CTKM_TRAKM",
								"Khong the tao moi don hang");
								
						result[1] = "Xảy ra lỗi khi cập nhật khuyến mãi tiền/ck đơn hàng!";
						isLoi = true;
		        	}
				}
			}
						
			// Commit needs both no failed step and a non-empty order id; otherwise endTransaction
			// rolls everything back.
			if (!isLoi && donhang_id.length() > 0) db.commit();
	    }
	    catch(Exception ex)
	    {
	    	ex.printStackTrace();
	    	Log.d("Loi luu don hang", "Exception message = " + ex.getMessage());
	    	
	    	result[1] = "Xảy ra lỗi khi lưu đơn hàng (" + ex.getMessage() + ")";
	    	isLoi = true;
	    }
	    finally
	    {
	    	db.endTransaction();
	    }
		// Closed after the transaction ends, whether it was committed or not.
		db.DBClose();
		
		// When a step failed, the order was rolled back and the step's message is kept. When no
		// order id was read, the default failure flag is kept. On success the message is replaced
		// with the order number.
		if(isLoi || donhang_id.trim().length()<=0) 
		{
			Log.d("Save", "Loi luu don hang: không thể tạo mới đơn hàng");
			
			if (!isLoi) result[1] = "Không thể tạo mới đơn hàng!";
		}
		else
		{
			// Example: order id "15" gives {"1", success text ending in "15", "15"}.
			result[0] = "1";
			result[1] = "Lưu đơn hàng thành công!" + "\n" + "Số đơn hàng: " + donhang_id;
			result[2] = donhang_id.trim();
		}
		
		return result;
	}
	
	/**
	 * Re-sends a stored order to DongBoLen_DonHang. Lines and promotions are encoded exactly as in
	 * LuuDonHang, but login and order date come from donhang and type is fixed at "0". Unlike
	 * LuuDonHang, it sends no ddkdId, nppId, cttb, sampling flags or imei. Return values follow
	 * the same three-string layout.
	 */
	public String[] DongBoDonHang(MainInfo info, List<SanPham> sp, List<Ctkhuyenmai> ctkmList, DonhangList donhang)
	{
		// create request
		final String METHOD = "DongBoLen_DonHang";
		
		SoapSerializationEnvelope sse;
		sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		sse.addMapping(NAMESPACE, "Save", this.getClass());
		sse.dotNet = true;
		
		HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
		androidHttpTransport.debug = true;
		
		String sanpham = "";
		int i = 0;
		double tongtien = 0;
		for (i = 0; i < sp.size(); i++)
		{
			SanPham sanp = sp.get(i);
			if (sanp.getSoluong().trim().length() > 0 && sanp.getDongia().trim().length() > 0)
			{
				sanpham += sanp.getMasp() + "&"
						+ sanp.getSoluong().replaceAll(",", "") + "&"
						+ sanp.getDongia().replaceAll(",", "") + ";";
				tongtien += Double.parseDouble(sanp.getSoluong().replaceAll(",", ""))
						* Double.parseDouble(sanp.getDongia().replaceAll(",", ""));
			}
		}
		if (tongtien > 0)
			this.tonggiatri = Double.toString(tongtien);
		else
			this.tonggiatri = "0";
		// Drops the trailing ';' as in LuuDonHang.
		if (sanpham.length() > 0) sanpham = sanpham.substring(0, sanpham.length() - 1);
		
		String khuyenmai = "";
		for (i = 0; i < ctkmList.size(); i++)
		{
			Ctkhuyenmai ctkm = ctkmList.get(i);
			String loai = ctkm.getLoai();
			String hinhthuc = ctkm.getHinhthuc();
			if (loai.equals("3"))
			{
				String[] spCodinh = null;
				if (hinhthuc.equals("1"))
					spCodinh = ctkm.getSanpham2().split(";"); 					// khuyen mai co dinh
				else
					spCodinh = ctkm.getSanpham2Selected().split(";"); 			// khuyen mai tu chon
				for (int j = 0; j < spCodinh.length; j++)
				{
					String[] spDetai = spCodinh[j].split(" -- ");
					khuyenmai += ctkm.getScheme() + "#" + ctkm.getTkmId() + "#" + ctkm.getSoxuat() + "#"
							 + "0#" /* -- tong gia tri khuyen mai la tien -- */
							 + spDetai[0] + "#" + spDetai[1] + ";"; 			// detai = ten -- so luong
				}						 
			}
			else
				khuyenmai += ctkm.getScheme() + "#" + ctkm.getTkmId() + "#" + ctkm.getSoxuat() + "#"
						 + ctkm.getTongtien() + "#-1#-1;";
		}
		// Trim first, then the last character, the trailing ';', is removed.
		if (khuyenmai.length() > 0) khuyenmai = khuyenmai.trim().substring(0, khuyenmai.trim().length()-1);
		
		try
		{
			SoapObject client = new SoapObject(NAMESPACE, METHOD);
			if (this.chietkhau.trim().length() <= 0)
				this.chietkhau = "0";
			
			client.addProperty("dangnhap", donhang.getDangNhap());
			client.addProperty("khId", this.khId);
			client.addProperty("tonggiatri", String.valueOf(this.tonggiatri));
			client.addProperty("chietkhau", String.valueOf(this.chietkhau));
			client.addProperty("sanpham", sanpham.trim()); 						// send to server "ma&soluong&dongia;ma&soluong&dongia;...;ma&soluong&dongia"
			client.addProperty("khuyenmai", khuyenmai.trim()); 					// send to server "scheme#ctkm_fk#soxuat#giatri#sp_ten#soluong;scheme#ctkm_fk#soxuat#giatri#sp_ten#soluong;..."
			client.addProperty("ngaydh", donhang.getNgayDonHang());
			client.addProperty("type", "0");
			client.addProperty("buildVersion", "FiReDemo-2018-11-20");
			
			Log.d("Save", "DongBoDonHang: dangnhap = " + donhang.getDangNhap());
			Log.d("Save", "DongBoDonHang: khId = " + this.khId);
			Log.d("Save", "DongBoDonHang: tonggiatri = " + this.tonggiatri);
			Log.d("Save", "DongBoDonHang: chietkhau = " + this.chietkhau);
			Log.d("Save", "DongBoDonHang: sanpham = " + sanpham.trim());
			Log.d("Save", "DongBoDonHang: khuyenmai = " + khuyenmai.trim());
			Log.d("Save", "DongBoDonHang: ngaydh = " + donhang.getNgayDonHang());
			Log.d("Save", "DongBoDonHang: type = 0");
			
			sse.setOutputSoapObject(client);

			sse.bodyOut = client;
			// Blocking network call like the one in LuuDonHang; the local METHOD name is used for
			// both operation and SOAPAction.
			androidHttpTransport.call(NAMESPACE + METHOD, sse);
			SoapObject result = (SoapObject) sse.getResponse();
			// Same positional reply walk as LuuDonHang: first row of the table under property 1.
			result = (SoapObject) result.getProperty(1);
			SoapObject table = (SoapObject) result.getProperty(0);
			
			if(table.getPropertyCount() > 0)
			{
				SoapObject tableRow = (SoapObject) table.getProperty(0);
				String RESULT = tableRow.getProperty("RESULT").toString();
				String MSG = tableRow.getProperty("MSG").toString();
				String SODONHANG = tableRow.getProperty("SODONHANG").toString().trim();
				
				String flag[] = { RESULT, MSG, SODONHANG };
				
				return flag;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			String msg = ex.getMessage();
			String flag[] = { "0", msg, "" };
			
			return flag;
		}
		// Reached when the reply table has no rows.
		return new String[] { "0", "", "" };	
	}
	
	/**
	 * Turns any value into a quoted SQL literal: String.valueOf first, so null becomes the text
	 * 'null'. Then sqlEscapeString wraps it in single quotes and doubles inner ones, e.g. ab'c
	 * becomes 'ab''c'.
	 */
	private static String sqlValue(Object value)
	{
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	/**
	 * Plain accessors; the save methods read these fields directly, so the setters must be called
	 * before saving.
	 */
	public void setKhId(String khId) {this.khId = khId;}
	public String getKhId() {return this.khId;}
	public void setDdkdId(String ddkdId) {this.ddkdId = ddkdId;}
	public String getDdkdId() {return this.ddkdId;}
	public void setnppId(String nppId) {this.nppId = nppId;}
	public String getNppId() {return this.nppId;}
	public void setTonggiatri(String tonggiatri) {this.tonggiatri = tonggiatri;}
	public String getTonggiatri() {return this.tonggiatri;}
	public void setChietkhau(String chietkhau) {this.chietkhau = chietkhau;}
	public String getChietkhau() {return this.chietkhau;}
	public void setSplist(List<SanPham> spList) {this.spList = spList;}
	public List<SanPham> getSpList() {return this.spList;}
}
