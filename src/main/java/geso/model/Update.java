/*
 * Sends an edited sales order either to a SOAP web service or into the local database, turning
 * product lines and promotion entries into order data in both cases. Callers first fill khId,
 * ddkdId, nppId and chietkhau through the setters. Both SOAP methods compute tonggiatri from the
 * product lines and store it in the field, and the offline method later writes that field to the
 * order header without recomputing it. The online path encodes products and promotions into
 * delimited strings and reads RESULT, MSG and SODONHANG from the first row of the returned table.
 * The offline path runs in one transaction: it puts the old order's quantities back into stock,
 * replaces the lines and takes the new quantities out of stock.
 */
package geso.model;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import geso.db.ODBH;
import geso.info.MainInfo;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Update {

	/**
	 * The SOAP action, operation name and namespace are shared by both SOAP methods for the type
	 * mapping, the request object and the call.
	 */
	final String SOAP_ACTION = "http://tempuri.org/updateDonHang";
	final String METHOD_NAME = "updateDonHang";
	final String NAMESPACE = "http://tempuri.org/";
    /**
     * When non-null, its getDataCTTBString() result is sent as the cttb property by
     * CapNhatDonHang; when null, an empty string is sent instead.
     */
    public Ctkhuyenmai cttb;
    /**
     * CapNhatDonHang sends both flags as "1" or "0" in IsSampling and IsDonHangLe; the other
     * methods ignore them.
     */
    public boolean isSampling = false;
    public boolean isDonHangLe = false;
	String khId = "";
	String ddkdId = "";
	String nppId = "";
	/**
	 * CapNhatDonHang and CapNhatDonHang_Msg overwrite this with their computed total, and
	 * CapNhatDonHang_Offline reads it for the order header. Its value therefore depends on which
	 * of those ran last, or on setTonggiatri.
	 */
	String tonggiatri = "";
	String chietkhau ="";
	/**
	 * Only setSplist and getSpList touch this list; no order method reads it.
	 */
	List<SanPham> spList = new ArrayList<SanPham>();
	
	public Update()
	{
	}	

	/**
	 * Returns a three-element array {RESULT, MSG, SODONHANG} from the service. Any exception
	 * inside the call gives {"0", exception message, ""}, and a reply table with no rows gives
	 * {"0", "", ""}. Quantities and prices are parsed before the try, so a quantity that is not an
	 * integer throws NumberFormatException to the caller.
	 */
	public String[] CapNhatDonHang(MainInfo mainInfo, String dhId, List<SanPham> sp, List<Ctkhuyenmai> ctkmList, String ngaydh, Context context)
	{
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		sse.addMapping(NAMESPACE, "Update", this.getClass());
		sse.dotNet = true;
	
		HttpTransportSE androidHttpTransport = new HttpTransportSE(mainInfo.url);
		androidHttpTransport.debug = true;

    	double tongtien = 0.0;
        String sanpham = "";
    	for(int i = 0; i < sp.size(); i++)
    	{
    		SanPham sanp = sp.get(i);

            // Lines with a blank quantity or price are left out of both the encoded string and the
            // total.
            if((sanp.getSoluong().trim().length() > 0)&&(sanp.getDongia().trim().length() > 0))
            {
                // Commas are stripped as thousands separators. For code SP01, quantity "1,200" and
                // price "15,000", the entry is SP01&1200&15000 and the total grows by 1200 × 15000
                // = 18,000,000.
                sanpham = sanpham + sanp.getMasp() + "&" + sanp.getSoluong().replaceAll(",","") + "&" + sanp.getDongia().replaceAll(",", "") + ";";
                tongtien += Integer.parseInt(sanp.getSoluong().replaceAll(",","")) * Double.parseDouble(sanp.getDongia().replaceAll(",",""));
            }
    	}

        // An empty or zero-value order stores "0" rather than "0.0"; a total of 12 × 15000 becomes
        // "180000.0".
        if(tongtien > 0)
        {
            tonggiatri = Double.toString(tongtien);
        }
        else
        {
            tonggiatri = "0";
        }

    	// Drops the trailing ';' so that entries are separated rather than terminated.
    	if(sanpham.length() > 0) sanpham = sanpham.substring(0, sanpham.length() - 1);

        String khuyenmai = "";
        for(int i = 0; i < ctkmList.size(); i++)
        {
            Ctkhuyenmai ctkm = ctkmList.get(i);

            // Type "3" promotions give products. Hinhthuc "1" takes the full sanpham2 list, and
            // any other value takes the user's selection. Each ';'-separated entry must hold a
            // name and a quantity joined by " -- ", or spDetai[1] throws.
            if (ctkm.getLoai().equals("3")) // Co dinh
            {

                String[] spCodinh;
                if(ctkm.getHinhthuc().equals("1")){
                    spCodinh = ctkm.getSanpham2().split(";");
                }else{
                    spCodinh = ctkm.getSanpham2Selected().split(";");
                }


                for (int j = 0; j < spCodinh.length; j++) {
                    String[] spDetai = spCodinh[j].split(" -- ");
                    // Scheme KM1, tkm 5, soxuat 2 and the entry "Milk -- 3" yield
                    // KM1#5#2#0#Milk#3, with the amount fixed at 0.
                    khuyenmai = khuyenmai + ctkm.getScheme() + "#" + ctkm.getTkmId() + "#" + ctkm.getSoxuat() + "#" + 0 + "#" + spDetai[0] + "#" + spDetai[1] + ";";
                }
            }
            else
            {
                // Other promotions carry their amount and put -1 in both the product name and
                // quantity slots.
                khuyenmai = khuyenmai + ctkm.getScheme() + "#" + ctkm.getTkmId() + "#" + ctkm.getSoxuat() + "#" + ctkm.getTongtien() + "#-1#-1;";
            }
        }
        if(khuyenmai.length() > 0) khuyenmai = khuyenmai.substring(0, khuyenmai.length() - 1);


        String cttbData = "";
        if(this.cttb != null)
            cttbData = this.cttb.getDataCTTBString();

		try
		{
			SoapObject request = new SoapObject(NAMESPACE,METHOD_NAME);
			request.addProperty("khId", this.khId);
			request.addProperty("ddkdId", this.ddkdId);
			request.addProperty("nppId", this.nppId);
			request.addProperty("tonggiatri", this.tonggiatri);
			request.addProperty("chietkhau", this.chietkhau);
			request.addProperty("dhId", dhId);
			request.addProperty("sanpham", sanpham);
            request.addProperty("khuyenmai", khuyenmai);

            // CTTB data
            request.addProperty("cttb", cttbData);

			request.addProperty("ngaydh", ngaydh);
            request.addProperty("type", mainInfo.Sudungkho);

            request.addProperty("IsSampling", this.isSampling ? "1" : "0");
            request.addProperty("IsDonHangLe", this.isDonHangLe? "1" : "0");
            request.addProperty("buildVersion", "DemoBuild-2018-11-20");

            // IMEI of the device
            if ("".trim().length() > 0)
            {
                request.addProperty("imei", "");
            }
            else {
                request.addProperty("imei", Model.getIMEI(context));
            }

            Log.d("Update.CapNhatDonHang", request.toString());


			sse.setOutputSoapObject(request);
	        sse.bodyOut = request; 
	        androidHttpTransport.call(SOAP_ACTION, sse);
	        // The reply is read by position: property 1 of the response, then its first child as
	        // the table, then the table's first row read by column name. A reply of another shape
	        // makes a cast or lookup throw, which the catch turns into an error array.
	        SoapObject result = (SoapObject) sse.getResponse();
            result = (SoapObject) result.getProperty(1);
            SoapObject table = (SoapObject)result.getProperty(0);

            if(table.getPropertyCount() > 0)
            {
                SoapObject tableRow = (SoapObject)table.getProperty(0);
                String result_msg = tableRow.getProperty("RESULT").toString();
                String ret = tableRow.getProperty("MSG").toString();
                String sodonhang = tableRow.getProperty("SODONHANG").toString().trim();

                String[] ss = {result_msg, ret, sodonhang};

                return ss;
            }


		} catch(Exception e) {
            e.printStackTrace();
            String ret = e.getMessage();
            String result_msg = "0";
            String sodonhang = "";
            String[] ss = {result_msg, ret, sodonhang};

            return ss;
		}
		
		// Reached only when the reply table has no rows.
		String ret = "";
        String result_msg = "0";
        String sodonhang = "";
        String[] ss = {result_msg, ret, sodonhang};

        return ss;
	}
	

	/**
	 * Returns true only after every step succeeds and commit() runs. A failed delete, insert or
	 * update returns false before commit(), and the finally block ends the transaction and closes
	 * the database on every path.
	 */
	public boolean CapNhatDonHang_Offline(Context context, MainInfo info , String dhId, List<SanPham> sp, List<Ctkhuyenmai> ctkmList, String ngaydh)
	{
		boolean flag = false;

		// The static ODBH.info is assigned before the helper is constructed.
		ODBH.info = info;
		ODBH dbh = new ODBH(context);

		dbh.beginTransaction();

		try
		{
            //0. Tra lai so luong sp trong kho
            //0.1 So luong san pham
			String query = " SELECT SANPHAM_FK, SOLUONG " +
        			       " FROM U_DONHANG_SP " +
        			       " WHERE DONHANG_FK = '" + dhId + "' AND DANGNHAP = '" + info.TenDangNhap + "' ";

            Log.d("DonhangList.DeleteDonHang_Offline", "spQuery = " + query);

       	    // Step 0.1 adds each saved line's quantity back to SANPHAM.HIENHUU for the same login,
       	    // so the later delete and re-insert leave stock reduced only by the new quantities.
       	    Cursor curSP = dbh.getAllDataFromQuery(query);
       	    if(curSP.moveToFirst())
	    	{
	    		do
	    		{
	    			query = " UPDATE SANPHAM " +
				        	" SET HIENHUU = HIENHUU + " + curSP.getString(1) + " " +
				        	" WHERE PK_SEQ = '" + curSP.getString(0) + "' AND DANGNHAP = '" + info.TenDangNhap + "' ";

					Log.d("Cap nhat so luong khi xoa", query);

					dbh.UpdateData(query);

	    		} while(curSP.moveToNext());
	    	}


       	    //0.2 So luong tu khuyen mai --> lay sanpham_fk > 0
       	    query = " SELECT DHTKM.SANPHAM_FK AS SANPHAM_FK, DHTKM.SOLUONG AS SOLUONG " +
       	    		" FROM U_DONHANG_CTKM_TRAKM DHTKM " +
       	    		" INNER JOIN CTKM CTKM ON CTKM.PK_SEQ = DHTKM.CTKM_FK AND DHTKM.DANGNHAP = CTKM.DANGNHAP " +
       	    		" WHERE DHTKM.DONHANG_FK = '" + dhId + "' AND DHTKM.DANGNHAP = '" + info.TenDangNhap + "' " +
					"		AND DHTKM.SANPHAM_FK <> -1 AND DHTKM.SOLUONG > 0 AND CTKM.KHO_FK = 100000";

            Log.d("DonhangList.DeleteDonHang_Offline", "kmQuery = " + query);

       	    // Only promotion gifts with a real product (SANPHAM_FK not -1), a positive quantity
       	    // and a promotion whose KHO_FK is 100000 are restored. These are the same rows that
       	    // step 4.1 subtracts.
       	    curSP = dbh.getAllDataFromQuery(query);
       	    if(curSP.moveToFirst())
	    	{
	    		do
	    		{
	    			query = " UPDATE SANPHAM " +
				        	" SET HIENHUU = HIENHUU + " + curSP.getString(1) + " " +
				        	" WHERE PK_SEQ = '" + curSP.getString(0) + "' AND DANGNHAP = '" + info.TenDangNhap + "' ";

					Log.d("Cap nhat so luong khi xoa", query);

					dbh.UpdateData(query);
	    		} while(curSP.moveToNext());
	    	}


       	    //1. Xoa U_DONHANG_SP
			query = "DELETE FROM U_DONHANG_SP WHERE DONHANG_FK = '" + dhId + "' AND DANGNHAP = '" + info.TenDangNhap + "' ";
			Log.d("Update", "deletesp query = " + query);
			// Old lines are deleted only after stock has been restored from them; deleting first
			// would lose the quantities to give back.
			flag = dbh.Delete(query);
			if(!flag)
			{
				Log.d("4.Loi khi cap nhat DonHang_SanPham", "Delete DonHang_SanPham where donhang_fk = '" + dhId + "' AND DANGNHAP = '" + info.TenDangNhap + "'");
				dbh.DBClose();
            	return false;        			
			}

			//1.1. Xoa U_DONHANG_CTKM_TRAKM
			query = "DELETE FROM U_DONHANG_CTKM_TRAKM WHERE DONHANG_FK = '" + dhId + "' AND DANGNHAP = '" + info.TenDangNhap + "'";
			Log.d("Update", "deletekm query = " + query);
			flag = dbh.Delete(query);
			if(!flag)
			{
				Log.d("4.Loi khi cap nhat DONHANG_CTKM_TRAKM", "Delete DONHANG_CTKM_TRAKM where donhang_fk = '" + dhId + "' AND DANGNHAP = '" + info.TenDangNhap + "'");
				dbh.DBClose();
            	return false;        			
			}

			//2. Them moi U_DONHANG_SP
			for(int i = 0; i < sp.size(); i++)
	    	{
	    		SanPham sanp = sp.get(i);

                // Uses the same filter as the online encoding, so lines with a blank quantity or
                // price are skipped.
                if((sanp.getSoluong().trim().length() > 0)&&(sanp.getDongia().trim().length() > 0))
                {
                    // The INSERT ... SELECT looks up the local PK_SEQ by product code MA for this
                    // login and stores quantity and price with commas removed.
                    query = " INSERT INTO U_DONHANG_SP ( DANGNHAP, DONHANG_FK, SANPHAM_FK, SOLUONG, DONGIA ) " +
                            " SELECT '" + info.TenDangNhap + "', '" + dhId + "', PK_SEQ, '" + sanp.getSoluong().replaceAll(",","") + "', '" + sanp.getDongia().replaceAll(",","") + "' " +
                            " FROM SANPHAM WHERE MA = '" + sanp.getMasp() + "' AND DANGNHAP = '" + info.TenDangNhap + "' ";

					Log.d("Update.CapNhatDonHang_Offline", "query = " + query);

        			flag = dbh.InsertData(query);

                    if(flag == false)
                    {
                        Log.d("2.Loi khi tao DonHang_SanPham", "Khong the tao moi don hang");
                        return false;
                    }

                    //3. Cap nhat Kho_SanPham
                    query = " UPDATE SANPHAM " +
                            " SET HIENHUU = HIENHUU - " + sanp.getSoluong().replaceAll(",", "") + " " +
                            " WHERE MA = '" + sanp.getMasp() + "' AND DANGNHAP = '" + info.TenDangNhap + "' ";

                    Log.d("Update.CapNhatDonHang_Offline", "kho query = " + query);

                    // Stock is reduced by the new quantity, matched by MA rather than PK_SEQ.
                    flag = dbh.UpdateData(query);
                    if(flag == false)
                    {
                        Log.d("3.Loi khi cap nhat Kho_SanPham", "Khong the tao moi don hang");
                        return false;
                    }

                }

	    	}


			//4. Them moi U_DONHANG_CTKM_TRAKM
			for(int i = 0; i < ctkmList.size(); i++)
			{
				Ctkhuyenmai ctkm = ctkmList.get(i);

				if (ctkm.getLoai().equals("3")) // Co dinh
				{
					String[] spCodinh;
					if(ctkm.getHinhthuc().equals("1")){
						spCodinh = ctkm.getSanpham2().split(";");
					}else{
						spCodinh = ctkm.getSanpham2Selected().split(";");
					}

					for (int j = 0; j < spCodinh.length; j++) {
						String[] spDetai = spCodinh[j].split(" -- ");

						// Fixed promotions insert one row per gift entry, joining CTKM by trimmed
						// scheme and SANPHAM by trimmed product name TEN, with the entry's
						// quantity as SOLUONG.
						query = " INSERT INTO U_DONHANG_CTKM_TRAKM " +
								" (DANGNHAP, DONHANG_FK, CTKM_FK, TRAKM_FK, SOXUAT, TONGGIATRI, SANPHAM_FK, SPMA, SOLUONG ) " +
								" SELECT '" + info.TenDangNhap + "', '" + dhId + "', a.PK_SEQ, '" + ctkm.getTkmId() + "', '" + ctkm.getSoxuat() + "', '" + ctkm.getTongtien() + "', b.PK_SEQ, b.MA, '" + spDetai[1].trim() + "' " +
								" FROM CTKM a, SANPHAM b where a.SCHEME = '" + ctkm.getScheme().trim() + "' and b.TEN = '" + spDetai[0].trim() + "' " +
								" AND a.DANGNHAP = '" + info.TenDangNhap + "' AND b.DANGNHAP = '" + info.TenDangNhap + "' ";

						flag = dbh.InsertData(query);
						if (!flag) {
							Log.d("3.Loi khi tao DONHANG_CTKM_TRAKM", "Khong the tao moi don hang");
							return false;
						}
						//4.1 Cap nhat kho khuyen mai
						query = " UPDATE SANPHAM " +
								" SET HIENHUU = HIENHUU - " + spDetai[1].trim().replaceAll(",", "") + " " +
								" WHERE TEN = '" + spDetai[0].trim() + "' AND DANGNHAP = '" + info.TenDangNhap + "' " +
								" 	AND 100000 = ( select kho_fk from CTKM where scheme = '" + ctkm.getScheme().trim() + "' " +
								" ) ";

						Log.d("4.Cap nhat KM Kho_SanPham", query);

						// Gift stock is reduced only when the scheme's CTKM.kho_fk equals 100000;
						// otherwise the WHERE clause matches nothing.
						flag = dbh.UpdateData(query);

						if (!flag) {
							Log.d("4.Loi khi cap nhat KM Kho_SanPham", "Khong the tao moi don hang");
							return false;
						}
					}
				}
				else
				{
		        	// Non-fixed promotions store -1 for SANPHAM_FK, SPMA and SOLUONG, which step
		        	// 0.2 filters out when this order is edited again.
		        	query = " INSERT INTO U_DONHANG_CTKM_TRAKM " +
							" (DANGNHAP, DONHANG_FK, CTKM_FK, TRAKM_FK, SOXUAT, TONGGIATRI, SANPHAM_FK, SPMA, SOLUONG ) " +
 	        				" SELECT '" + info.TenDangNhap + "', '" + dhId + "', a.PK_SEQ, '" + ctkm.getTkmId() + "', '" + ctkm.getSoxuat() + "', '" + ctkm.getTongtien() + "', '-1', '-1', '-1' " +
 	        				" FROM CTKM a where a.SCHEME = '" + ctkm.getScheme().trim() + "' " +
 	        				" AND a.DANGNHAP = '" + info.TenDangNhap + "' ";

					Log.d("Luu khuyen mai", query);

		        	flag = dbh.InsertData(query);
		        	if (flag == false)
		        	{
		        		Log.d("4.Loi khi tao DONHANG_CTKM_TRAKM", "Khong the tao moi don hang");
		        		return false;
		        	}
				}
			}


   		    //5. Cap nhat so luong don hang
   			query = "UPDATE U_DONHANG SET CHIETKHAU = '" + this.chietkhau + "', TONGGIATRI = '" + this.tonggiatri + "' " +
				        	" where PK_SEQ = '" + dhId + "' AND DANGNHAP = '" + info.TenDangNhap + "' ";

	    	// The header takes chietkhau and tonggiatri from the fields rather than from sp, so
	    	// both must be set before this call.
	    	flag = dbh.UpdateData(query);

			if(flag == false)
			{
				return false;
			}

						
			dbh.commit();

			flag = true;
						
		}
		catch(Exception e)
		{
            e.printStackTrace();
			Log.d("Update", "Exception Message = " + e.getMessage());
			flag = false;
		}
		finally
		{
			dbh.endTransaction();
			dbh.DBClose();
		}

		Log.d("Update", "flag = " + flag);
		return flag;
	}	
	
	
	/**
	 * Product entries here use getId() and ',' separators, every line is included, and promotions
	 * are just comma-joined product codes. The total is a float that is always written out, for
	 * example "0.0" for an empty list. Returns the MSG value, or "Loi: " plus the exception
	 * message; quantity parsing sits outside the try and can throw to the caller.
	 */
	public String CapNhatDonHang_Msg(MainInfo mainInfo, String dhId, List<SanPham> sp, List<SanPham> spkm, String ngaydh)
	{
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		sse.addMapping(NAMESPACE, "Update", this.getClass());
		sse.dotNet = true;
	
		HttpTransportSE androidHttpTransport = new HttpTransportSE(mainInfo.url);
		androidHttpTransport.debug = true;

    	float tongtien = 0;
        String sanpham = "";
    	for(int i = 0; i < sp.size(); i++)
    	{
    		SanPham sanp = sp.get(i);
    		sanpham = sanpham + sanp.getId() + "&" + sanp.getSoluong().replaceAll(",","") + "&" + sanp.getDongia().replaceAll(",", "") + ",";
    		tongtien += Integer.parseInt(sanp.getSoluong().replaceAll(",","")) * Float.parseFloat(sanp.getDongia().replaceAll(",",""));
    	}
    	tonggiatri = Float.toString(tongtien);
    	if(sanpham.length() > 0) sanpham = sanpham.substring(0, sanpham.length() - 1);
        String khuyenmai = "";
        for(int i = 0; i < spkm.size(); i++)
    	{
    		SanPham sanph = spkm.get(i);
    		khuyenmai = khuyenmai + sanph.getMasp() + ",";
    	}
    	if(khuyenmai.length() > 0) khuyenmai = khuyenmai.substring(0, khuyenmai.length() - 1);

		try
		{
			SoapObject request = new SoapObject(NAMESPACE,METHOD_NAME);
			request.addProperty("khId", this.khId);
			request.addProperty("ddkdId", this.ddkdId);
			request.addProperty("nppId", this.nppId);
			request.addProperty("tonggiatri", this.tonggiatri);
			request.addProperty("chietkhau", this.chietkhau);
			request.addProperty("dhId", dhId);
			request.addProperty("sanpham", sanpham);
            request.addProperty("khuyenmai", khuyenmai);
			request.addProperty("ngaydh", ngaydh);
			sse.setOutputSoapObject(request);
	        sse.bodyOut = request; 
	        androidHttpTransport.call(SOAP_ACTION, sse);
	        // The service answers with a dataset whose first row carries RESULT, MSG and SODONHANG,
	        // as in CapNhatDonHang; the message is MSG.
	        SoapObject result = (SoapObject) sse.getResponse();
	        result = (SoapObject) ((SoapObject) result.getProperty(1)).getProperty(0);
	        String ret = ((SoapObject) result.getProperty(0)).getProperty("MSG").toString();
	        return ret;
		} catch(Exception e) {
			return "Loi: " + e.getMessage();
		}
	}
	
	public String ThucHien()
	{
		return "123";
	}
	
	public void setKhId(String khId)
    {
        this.khId = khId;
    }
    public String getKhId()
    {
        return this.khId;
    }

	public void setDdkdId(String ddkdId)
    {
        this.ddkdId = ddkdId;
    }
    public String getDdkdId()
    {
        return this.ddkdId;
    }

	public void setnppId(String nppId)
    {
        this.nppId = nppId;
    }
    public String getNppId()
    {
        return this.nppId;
    }

	public void setTonggiatri(String tonggiatri)
    {
        this.tonggiatri = tonggiatri;
    }
    public String getTonggiatri()
    {
        return this.tonggiatri;
    }

	public void setChietkhau(String chietkhau)
    {
        this.chietkhau = chietkhau;
    }
    public String getChietkhau()
    {
        return this.chietkhau;
    }
	 
	public void setSplist(List<SanPham> spList)
    {
        this.spList = spList;
    }
    public List<SanPham> getSpList()
    {
        return this.spList;
    }	 
}
