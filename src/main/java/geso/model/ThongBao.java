/*
 * Keeps one record of string fields and exchanges data with a SOAP web service at info.url.
 * getList fetches the rows for employee info.ddkdId and turns each row into a new instance. daDoc,
 * getTraLoiList and traLoi act on the record whose id is already set, so they need an instance
 * filled by getList or setId first. Each call builds its own VER11 envelope with dotNet set and
 * uses NAMESPACE plus the operation name as the SOAP action. getFileContentFromServer uses tenfile
 * to download a file in Base64 parts through Model and joins them into one byte array.
 */
package geso.model;

import android.content.Context;
import android.util.Log;

import geso.info.MainInfo;

import java.util.ArrayList;
import java.util.List;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ThongBao
{
	//<properties>
	public static final String NAMESPACE = "http://tempuri.org/";
	/**
	 * Until getList overwrites it from the "tenfile" column, this stays "0", and
	 * getFileContentFromServer passes whatever it holds to Model as the file name.
	 */
	public String tenfile = "0";
	private String id="";
	private String tieude="";
	private String noidung="";
	private String loai="";
	private String hethieuluc="";
	private String tinhtrang="";
	private String trangthai="";
	/**
	 * daDoc and traLoi both reset this to false at their start; only traLoi sets it to true, and
	 * only when the server answers with a number greater than zero.
	 */
	public boolean traLoiThanhCong;
	//</properties>
	
	public void setId(String id)
	{
		this.id = id;  
	}
	public String getId()
	{
		return this.id;
	}
	
	public void setTieude(String tieude)
	{
		this.tieude = tieude;
	}
	public String getTieude()
	{
		return this.tieude;
	}
	
	public void setNoiDung(String noidung)
	{
		this.noidung = noidung;
	}
	public String getNoiDung()
	{
		return this.noidung;
	}
	
	public void setLoai(String loai)
	{
		this.loai = loai;
	}
	public String getLoai()
	{
		return this.loai;
	}
	
	public void setHetHieuLuc(String hethieuluc)
	{
		this.hethieuluc = hethieuluc;
	}
	public String getHetHieuLuc()
	{
		return this.hethieuluc;
	}
	
	public void setTinhTrang(String tinhtrang)
	{
		this.tinhtrang = tinhtrang;
	}
	public String getTinhTrang()
	{
		return this.tinhtrang;
	}
	
	public void setTrangThai(String trangthai)
	{
		this.trangthai = trangthai;
	}
	public String getTrangThai()
	{
		return this.trangthai;
	}
	
	public void setTenfile(String tenfile)
	{
		this.tenfile = tenfile;;
	}
	
	public void setTraLoiThanhCong(boolean thanhcong)
	{
		this.traLoiThanhCong = thanhcong;
	}
	
	public boolean getTraLoiThanhCong()
	{
		return this.traLoiThanhCong;
	}
	
	public String getTenfile()
	{
		return this.tenfile;
	}

	/**
	 * A failure of the call or of the casts before the loop is logged and yields an empty list; a
	 * row that fails inside the loop is logged and skipped, so the result can hold fewer rows than
	 * the table.
	 */
	public List<ThongBao> getList(MainInfo info){
		//invoke web service
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		sse.addMapping(NAMESPACE, "ThongBao",this.getClass());
		sse.dotNet = true;
		
		HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
		androidHttpTransport.debug = true;
		
		List<ThongBao> list = new ArrayList<ThongBao>();
		
		try
		{
			//Use this to add parameters
			SoapObject request = new SoapObject(NAMESPACE, "ThongBao_GetList");
			request.addProperty("manhanvien", info.ddkdId);
			Log.d("ThongBao.getList", "manhanvien = " + info.ddkdId);
			sse.setOutputSoapObject(request);
			sse.bodyOut = request;
			
			androidHttpTransport.call(NAMESPACE + "ThongBao_GetList", sse);
			
			SoapObject result = (SoapObject) sse.getResponse();
			// Property 1 of the response wraps the data, and its first child is the table whose
			// children are the rows.
			result = (SoapObject) result.getProperty(1);
			
			SoapObject table = (SoapObject) result.getProperty(0);
			int count = table.getPropertyCount();
			
			Log.d("ThongBao.getList", "result count = " + count);
			
			for(int i = 0; i < count; i++)
			{
				try{
					ThongBao tb = new ThongBao();
					SoapObject row = (SoapObject) table.getProperty(i);
					// Each column is looked up by name, and "tenfile" is matched in lower case
					// unlike the rest; a missing column throws into the per-row catch, so one bad
					// row drops only itself.
					tb.setId(row.getProperty("PK_SEQ").toString());
					tb.setTieude(row.getProperty("TIEUDE").toString());
					tb.setNoiDung(row.getProperty("NOIDUNG").toString());
					tb.setLoai(row.getProperty("LOAITHONGBAO").toString());
					tb.setHetHieuLuc(row.getProperty("HETHIEULUC").toString());
					tb.setTinhTrang(row.getProperty("TINHTRANG").toString());
					tb.setTrangThai(row.getProperty("TRANGTHAI").toString());
					tb.setTenfile(row.getProperty("tenfile").toString());
					list.add(tb);
					Log.d("ThongBao", "getList: " + tb.toString());
				}catch(Exception e1){
					Log.d("ThongBao", "getList: Exception Message for tb[" + i + "] = " + e1.getMessage());
				}
			
			}
		}
		catch (Exception e)
		{
			Log.d("ThongBao", "getList: Exception Message = " +  e.getMessage());
		}

		return list;
	}
	
	/**
	 * The service's answer is never read and failures are only logged, so the caller gets no sign
	 * of success; traLoiThanhCong is cleared here and never set to true.
	 */
	public void daDoc(MainInfo info)
	{
		this.traLoiThanhCong = false;
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		sse.addMapping(NAMESPACE, "ThongBao_DaDoc", this.getClass());
		sse.dotNet = true;
		
		HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
		androidHttpTransport.debug = true;
		
		try
		{
			//Use this to add parameters
			SoapObject request = new SoapObject(NAMESPACE, "ThongBao_DaDoc");
			request.addProperty("manhanvien", info.ddkdId);
			request.addProperty("thongbao_fk", this.getId());
			
			sse.setOutputSoapObject(request);
			sse.bodyOut = request;
			
			androidHttpTransport.call(NAMESPACE + "ThongBao_DaDoc", sse);
		}
		catch (Exception e)
		{
			Log.d("ThongBao", "daDoc: Exception Message = " +  e.getMessage());
		}
	}
	
	/**
	 * Parses the reply table the same way as getList, with each reply object built around this
	 * record. A failed call returns an empty list without logging anything.
	 */
	public List<ThongBaoTraLoi> getTraLoiList(MainInfo info)
	{
		List<ThongBaoTraLoi> list = new ArrayList<ThongBaoTraLoi>();
		
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		sse.addMapping(NAMESPACE, "ThongBao_TraLoi",this.getClass());
		sse.dotNet = true;
		
		HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
		androidHttpTransport.debug = true;
		
		try 
		{
			//Use this to add parameters
			SoapObject request = new SoapObject(NAMESPACE, "ThongBao_GetTraLoiList");
			request.addProperty("manhanvien",info.ddkdId);
			request.addProperty("thongbao_fk",this.getId());
			Log.d("ThongBao", "getTraLoiList: manhanvien = " + info.ddkdId);
			Log.d("ThongBao", "getTraLoiList: thongbao_fk = " + this.getId());
			sse.setOutputSoapObject(request);
			sse.bodyOut = request;
			
			androidHttpTransport.call(NAMESPACE + "ThongBao_GetTraLoiList", sse);
			
			SoapObject result = (SoapObject) sse.getResponse();
			result = (SoapObject) result.getProperty(1);
			
			SoapObject table = (SoapObject) result.getProperty(0);
			int count = table.getPropertyCount();
			
			Log.d("ThongBao", "getTraLoiList: count = " + count);
			
			for(int i = 0; i < count; i++)
			{
				try{
					ThongBaoTraLoi tb = new ThongBaoTraLoi(this);
					SoapObject row = (SoapObject) table.getProperty(i);
					
					tb.setTen(row.getProperty("TEN").toString());
					tb.setThoiGian(row.getProperty("THOIDIEM").toString());
					tb.setNoiDung(row.getProperty("TRALOI").toString());
					
					list.add(tb);
					Log.d("ThongBao", "getTraLoiList: " + tb.toString());
				}catch(Exception e1){
					Log.d("ThongBao", "getTraLoiList: Exception Message for tb[" + i + "] = " + e1.getMessage());
				}
			
			}
		} catch (Exception e) {
		}
		
		return list;
	}
	
	/**
	 * Returns the message to show the user. Success needs a response that parses as an integer
	 * above zero: "3" sets traLoiThanhCong and returns the success text, "0" returns the
	 * update-failed text, and "abc" returns the save-error text with the parse exception's
	 * message. A response that is not a SoapPrimitive fails the cast and reaches the outer catch.
	 */
	public String traLoi(MainInfo info, String noidung)
	{
		String msg = "Gửi câu trả lời thành công!";
		this.traLoiThanhCong = false;
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		sse.addMapping(NAMESPACE, "ThongBao_TraLoi",this.getClass());
		sse.dotNet = true;
		
		HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
		androidHttpTransport.debug = true;
		
		try{
			
			//Use this to add parameters
			SoapObject request = new SoapObject(NAMESPACE, "ThongBao_TraLoi");
			request.addProperty("manhanvien",info.ddkdId);
			request.addProperty("thongbao_fk",this.getId());
			request.addProperty("noidung",noidung);
			
			sse.setOutputSoapObject(request);
			sse.bodyOut = request;
			
			androidHttpTransport.call(NAMESPACE + "ThongBao_TraLoi", sse);
			SoapPrimitive result = (SoapPrimitive) sse.getResponse();
			try
			{
				int kq = Integer.parseInt(result.toString());
				if(kq > 0){
					msg = "Gửi câu trả lời thành công!";
					this.traLoiThanhCong = true;
				}else
					msg = "Không thể cập nhật thông tin!";
			}catch (Exception e) {
				Log.d("ThongBao", "traLoi: Exception Message = " +  e.getMessage());
				msg = "Xảy ra lỗi trong quá trình lưu (" + e.getMessage() + ")";
			}
			
		}
		catch (Exception e)
		{
			
			msg = "Xảy ra lỗi trong quá trình lưu (" + e.getMessage() + ")";
		}
		
		return msg;
	}
	
	public List<ThongBao> getList_Offline(Context context) {
		List<ThongBao> list = new ArrayList<ThongBao>();
		
		return list;
	}
	
	/**
	 * Leaves out tenfile and traLoiThanhCong; the result is used only in log lines.
	 */
	@Override
	public String toString(){
		return "ThongBao {" + 
				"id: " + id + ", " +
				"tieude: " + tieude + ", " +
				"noidung: " + noidung + ", " +
				"loai: " + loai + ", " +
				"hethieuluc: " + hethieuluc + ", " +
				"tinhtrang: " + tinhtrang + ", " +
				"trangthai: " + trangthai + 
			   "}";
	}
	
	//<Methods>
		
	//Lấy về nội dung file từ server, ghép từ các phần Base64.
	public byte[] getFileContentFromServer(MainInfo info)
		{
			// File_GetTimes gives the number of parts to fetch; zero or less skips the loop and
			// returns an empty array.
			int soLanTai = Model.File_GetTimes(info, tenfile, "thongbao");
			Log.d("Video.getVideoContent", "số lần tải = " + soLanTai);
			byte[] content = new byte[0];
			
			for(int i = 0; i < soLanTai; i++)
			{
				String code = Model.getFileContentFromServerString(info, tenfile, i, "thongbao");	
				Log.d("Video.getVideoContent", "code[" + i + "] = " + code);
				
				// Each decoded part is appended after the bytes gathered so far. For example,
				// parts of 3 and 2 bytes give 5 bytes, with part 0 at indexes 0 to 2.
				byte[] previous = content;
				byte[] chunk = Base64.decode(code);
				content = new byte[previous.length + chunk.length];
				//Ghi tiếp previous, rồi bắt đầu ghi phần phần dư vào
				for(int j = 0; j < previous.length; j++)
					content[j] = previous[j];
				
				for(int j = 0; j < chunk.length; j++)
					content[previous.length + j] = chunk[j];
			}
			return content;
		}
	
	//</Methods>
}
