/*
 * Holds one sales representative's id, a customer id, a coordinate pair and a location provider as
 * strings, and sends them to a SOAP web service at info.url through ksoap2. Each call method
 * builds a fresh envelope and transport, adds named properties and calls the service. It then
 * turns the reply, or any exception, into a string or string array for the caller, so no failure
 * propagates. The visit and leave calls first use Model.getDistance to measure how far the current
 * fix and info's nearest point are from info.currentKh. A successful visit writes that customer's
 * coordinates into the shared MainActivity.info as the new nearest point.
 */
package geso.model;

import android.content.Context;
import android.util.Log;

import geso.activity.MainActivity;
import geso.info.MainInfo;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class DaiDienKinhDoanh implements Serializable
{
	/**
	 * Service namespace; each call's SOAP action is this value followed directly by the method
	 * name.
	 */
	static final String NAMESPACE="http://tempuri.org/";
	
	private static final long serialVersionUID = 1L;
	private String ddkdId;
	private String khId;
	private String lat;
	private String lon;
	private String provider;
	/**
	 * Passed through unchanged as the fakegps property of the visit and leave calls; it starts
	 * empty so that property is never null.
	 */
	public String fakeGps="";
	
	/**
	 * Starts every field as an empty string so the properties sent to the service are empty text
	 * rather than null.
	 */
	public DaiDienKinhDoanh()
	{
		this.ddkdId = "";
		this.khId = "";
		this.lat = "";
		this.lon = "";
		this.provider = "";
	}
	/**
	 * Stores the values as given without parsing; coordinates are parsed only when a distance is
	 * computed.
	 */
	public DaiDienKinhDoanh(String ddkdId, String khId, String lat, String lon, String provider)
	{
		this.ddkdId = ddkdId;
		this.khId = khId;
		this.lat = lat;
		this.lon = lon;
		this.provider = provider;
	}
	
	/**
	 * Records a visit to info.currentKh at this object's coordinates and provider. Returns the
	 * service's reply text, or a fixed error text followed by the exception message in parentheses
	 * on a new line.
	 */
	public String ViengThamKhachHang(MainInfo info)
	{
		double latD = 0;
		double lonD = 0;
		// A missing or non-numeric coordinate silently stays 0, so the distance is then measured
		// from the point (0, 0) instead of failing.
		try { latD = Double.parseDouble(this.lat); } catch (Exception e) { }
		try { lonD = Double.parseDouble(this.lon); } catch (Exception e) { }
		double distanceCustomer = Model.getDistance(latD, lonD, info.currentKh.lat, info.currentKh.lon);
		
		double nearest_latD = 0;
		double nearest_lonD = 0;
		
		// info.nearest_lat and info.nearest_lon hold the nearest point stored earlier; they are
		// parsed the same way and fall back to 0.
		try { nearest_latD = Double.parseDouble(info.nearest_lat); } catch (Exception e) { }
		try { nearest_lonD = Double.parseDouble(info.nearest_lon); } catch (Exception e) { }
		
		double nearest_distanceCustomer = Model.getDistance(nearest_latD, nearest_lonD, info.currentKh.lat, info.currentKh.lon);
		
		//Neu diem viengtham tot nhat xa vi tri hien tai qua 2 lan sai so thi bo nearest_distanceCustomer
		double nearest_distanceXcurrentDistance = Model.getDistance(latD, lonD, nearest_latD, nearest_lonD);
		// Worked example: with a tolerance of 50, a nearest point 120 away from the current fix
		// exceeds 100, so its distance to the customer is replaced by 9999 before sending. At 90
		// away, the real distance is kept.
		if (nearest_distanceXcurrentDistance > (MainInfo.saisoviengtham * 2.0))
			nearest_distanceCustomer = 9999;
		
		String result;
		final String METHOD = "KhachHang_ViengThamTransaction";
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		sse.addMapping(NAMESPACE, METHOD, DaiDienKinhDoanh.class);
		// dotNet makes ksoap2 encode parameters the way .NET ASMX services expect them.
		sse.dotNet = true;
		
		// A new transport is made per call, so no connection state is kept between calls.
		HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
		androidHttpTransport.debug = true;
		
		try
		{
			SoapObject client = new SoapObject(NAMESPACE, METHOD);
			client.addProperty("lat", this.lat);
			client.addProperty("lon", this.lon);
			client.addProperty("khId", this.khId);
			client.addProperty("ddkdId", this.ddkdId);
			// Distances are sent as text produced by concatenating the double onto an empty
			// string.
			client.addProperty("distanceCustomer", "" + distanceCustomer);
			client.addProperty("provider", this.provider);
			client.addProperty("nearest_lat", info.nearest_lat);
			client.addProperty("nearest_lon", info.nearest_lon);
			client.addProperty("nearest_distanceCustomer", "" + nearest_distanceCustomer);
			client.addProperty("fakegps", this.fakeGps);
			Log.d("DaiDienKinhDoanh", "ViengThamKhachHang: url = " + info.url);
			Log.d("DaiDienKinhDoanh", "ViengThamKhachHang: lat = " + this.lat);
			Log.d("DaiDienKinhDoanh", "ViengThamKhachHang: lon = " + this.lon);
			Log.d("DaiDienKinhDoanh", "ViengThamKhachHang: khId = " + this.khId);
			Log.d("DaiDienKinhDoanh", "ViengThamKhachHang: ddkdId = " + this.ddkdId);
			Log.d("DaiDienKinhDoanh", "ViengThamKhachHang: distanceCustomer = " + distanceCustomer);
			Log.d("DaiDienKinhDoanh", "ViengThamKhachHang: nearest_distanceCustomer = " + nearest_distanceCustomer);
			Log.d("DaiDienKinhDoanh", "ViengThamKhachHang: provider = " + this.provider);
			Log.d("DaiDienKinhDoanh", "ViengThamKhachHang: nearest_lat = " + info.nearest_lat);
			Log.d("DaiDienKinhDoanh", "ViengThamKhachHang: nearest_lon = " + info.nearest_lon);
			Log.d("DaiDienKinhDoanh", "ViengThamKhachHang: fakegps = " + this.fakeGps);
			
			sse.setOutputSoapObject(client);
			sse.bodyOut = client;
			androidHttpTransport.call(NAMESPACE + METHOD, sse);
			
			// The reply must be a single primitive value; any other shape throws a
			// ClassCastException, which the catch below turns into the error text.
			SoapPrimitive soap = (SoapPrimitive) sse.getResponse();
			result = soap.toString();
			try { Integer.parseInt(result); } catch (Exception e) {}
			
			// Success is detected only by this exact text inside the reply, so any change in the
			// service's wording stops the nearest-point update below.
			if (result.contains("Viếng thăm thành công!"))
			{
				// These writes go to the static MainActivity.info, not to the info argument. Any
				// code reading that shared object afterwards sees the visited customer's
				// coordinates as the nearest point.
				MainActivity.resetNearestLatLon  = true;
				MainActivity.info.nearest_lat = "" + info.currentKh.lat;
				MainActivity.info.nearest_lon = "" + info.currentKh.lon;
			}
			
		}
		catch (Exception e)
		{
			Log.d("DaiDienKinhDoanh", "ViengThamKhachHang: Exception Message = " + e.getMessage());
			result = "Xảy ra lỗi khi lưu!" + "\n(" + e.getMessage() + ")";
		}
		
		
		return result;
	}

	/**
	 * Records leaving the current customer using the lat, lon and provider passed in, not this
	 * object's fields. The distance handling mirrors ViengThamKhachHang, including the 0 fallback
	 * and the 9999 replacement. Returns the raw reply, or a fixed error text with the exception
	 * message.
	 */
	public String RoiKhoiCuaHang(MainInfo info, String lat, String lon, String provider)
	{
		double latD = 0;
		double lonD = 0;
		try { latD = Double.parseDouble(lat); } catch (Exception e) { }
		try { lonD = Double.parseDouble(lon); } catch (Exception e) { }
		double distanceCustomer = Model.getDistance(latD, lonD, info.currentKh.lat, info.currentKh.lon);
		
		double nearest_latD = 0;
		double nearest_lonD = 0;
		
		try { nearest_latD = Double.parseDouble(info.nearest_lat); } catch (Exception e) { }
		try { nearest_lonD = Double.parseDouble(info.nearest_lon); } catch (Exception e) { }
		
		double nearest_distanceCustomer = Model.getDistance(nearest_latD, nearest_lonD, info.currentKh.lat, info.currentKh.lon);
		
		//Neu diem viengtham tot nhat xa vi tri hien tai qua 2 lan sai so thi bo nearest_distanceCustomer
		double nearest_distanceXcurrentDistance = Model.getDistance(latD, lonD, nearest_latD, nearest_lonD);
		if (nearest_distanceXcurrentDistance > (MainInfo.saisoviengtham * 2.0))
			nearest_distanceCustomer = 9999;
		
		
		String result;
		final String METHOD = "KhachHang_RoiKhoiNew";
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		sse.addMapping(NAMESPACE, METHOD, DaiDienKinhDoanh.class);
		sse.dotNet = true;
		
		HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
		androidHttpTransport.debug = true;
		
		try
		{
			SoapObject client = new SoapObject(NAMESPACE, METHOD);
			client.addProperty("khId", this.khId);
			client.addProperty("ddkdId", this.ddkdId);
			client.addProperty("lat", lat);
			client.addProperty("lon", lon);
			client.addProperty("nearest_lat", info.nearest_lat);
			client.addProperty("nearest_lon", info.nearest_lon);
			client.addProperty("provider", provider);
			client.addProperty("distanceCustomer", "" + distanceCustomer);
			client.addProperty("nearest_distanceCustomer", "" + nearest_distanceCustomer);
			client.addProperty("fakegps", this.fakeGps);
			Log.d("DaiDienKinhDoanh", "RoiKhoiCuaHang: khId = " + this.khId);
			Log.d("DaiDienKinhDoanh", "RoiKhoiCuaHang: ddkdId = " + this.ddkdId);
			Log.d("DaiDienKinhDoanh", "RoiKhoiCuaHang: lat = " + lat + ", lon = " + lon);
			Log.d("DaiDienKinhDoanh", "ViengThamKhachHang: distanceCustomer = " + distanceCustomer);
			Log.d("DaiDienKinhDoanh", "ViengThamKhachHang: nearest_distanceCustomer = " + nearest_distanceCustomer);
			
			
			sse.setOutputSoapObject(client);
			sse.bodyOut = client;
			androidHttpTransport.call(NAMESPACE + METHOD, sse);
			
			SoapPrimitive soap = (SoapPrimitive) sse.getResponse();
			result = soap.toString();
			Log.d("DaiDienKinhDoanh", "RoiKhoiCuaHang: result= " + result);
		}
		catch (Exception e)
		{
			Log.d("DaiDienKinhDoanh", "RoiKhoiCuaHang: Exception Message = " + e.getMessage());
			result = "Xảy ra lỗi khi cập nhật vị trí!" + "\n(" + e.getMessage() + ")";
		}
		
		return result;
	}
	
	/**
	 * Asks the service to set the customer's coordinates from this object's fix and turns the
	 * numeric reply into a user message. Unlike the visit and leave calls, the error text it
	 * returns carries no exception detail.
	 */
	public String XacDinhToaDoKhachHang(MainInfo info)
	{
		final String METHOD = "KhachHang_XacDinhToaDo";
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		sse.addMapping(NAMESPACE, METHOD, DaiDienKinhDoanh.class);
		sse.dotNet = true;
		
		HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
		androidHttpTransport.debug = true;
		
		try
		{
			SoapObject client = new SoapObject(NAMESPACE, METHOD);
			client.addProperty("lat", this.lat);
			client.addProperty("lon", this.lon);
			client.addProperty("khId", this.khId);
			client.addProperty("ddkdId", this.ddkdId);
			client.addProperty("provider", this.provider);
			Log.d("DaiDienKinhDoanh", "XacDinhToaDoKhachHang: lat = " + this.lat);
			Log.d("DaiDienKinhDoanh", "XacDinhToaDoKhachHang: lon = " + this.lon);
			Log.d("DaiDienKinhDoanh", "XacDinhToaDoKhachHang: khId = " + this.khId);
			Log.d("DaiDienKinhDoanh", "XacDinhToaDoKhachHang: ddkdId = " + this.ddkdId);
			Log.d("DaiDienKinhDoanh", "XacDinhToaDoKhachHang: provider = " + this.provider);
			
			sse.setOutputSoapObject(client);
			sse.bodyOut = client;
			androidHttpTransport.call(NAMESPACE + METHOD, sse);
			
			SoapPrimitive soap = (SoapPrimitive) sse.getResponse();
			String result = soap.toString();
			
			String message;
			int iresult = 0;
        	// A non-numeric reply leaves iresult at 0, so it can then only match one of the exact
        	// negative codes below or fall through to the generic failure text.
        	try { iresult = Integer.parseInt(result); } catch (Exception e) {}
			
        	Log.d("DaiDienKinhDoanh", "XacDinhToaDoKhachHang: result = " + result);
    		
			// Any positive number means success; -1, -2 and -5 each have their own message, and 0
			// or any other value gives the generic failure text. For example, "-2" parses to -2,
			// fails the first test and matches the second comparison.
			if (iresult > 0)
				message = "Cập nhật vị trí thành công!";
			else if (result.equals("-1"))
				message = "Lỗi dữ liệu truyền không đúng định dạng!";
			else if (result.equals("-2"))
				message = "Khách hàng này đã được xác định tọa độ trước đây!\nBạn cần liên hệ admin nếu muốn xác định lại tọa độ!";
			else if (result.equals("-5"))
				message = "Tọa độ không hợp lệ!";
			else
				message = "Cập nhật vị trí thất bại!";
			
			return message;
		}
		catch (Exception e)
		{
			Log.d("DaiDienKinhDoanh", "XacDinhToaDoKhachHang: Exception Message = " + e.getMessage());
			return "Xảy ra lỗi khi cập nhật vị trí!";
		}
	}
	
	public String RoiKhoiCuaHang_Offline(Context context, MainInfo info)
	{		
		return "Cập nhật vị trí offline không hoạt động!";
	}
	
	/**
	 * Sends only the representative id and this object's coordinates and returns the service's
	 * reply unchanged; on any exception it returns a fixed text instead.
	 */
	public String updateLocationDDKD(MainInfo info)
	{
		final String METHOD = "UpdateLocationDDKD";
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		sse.addMapping(NAMESPACE, "DaiDienKinhDoanh", DaiDienKinhDoanh.class);
		sse.dotNet = true;
		
		HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
		androidHttpTransport.debug = true;
		
		try
		{
			SoapObject client = new SoapObject(NAMESPACE, METHOD);
			client.addProperty("lat", this.lat);
			client.addProperty("lon", this.lon);
			client.addProperty("ddkdId", this.ddkdId);
			Log.d("DaiDienKinhDoanh", "updateLocationDDKD: lat = " + this.lat);
			Log.d("DaiDienKinhDoanh", "updateLocationDDKD: lon = " + this.lon);
			Log.d("DaiDienKinhDoanh", "updateLocationDDKD: ddkdId = " + this.ddkdId);
			
			sse.setOutputSoapObject(client);
			sse.bodyOut = client;
			androidHttpTransport.call(NAMESPACE + METHOD, sse);
			
			SoapPrimitive soap = (SoapPrimitive) sse.getResponse();
			String result = soap.toString();
			Log.d("DaiDienKinhDoanh", "updateLocationDDKD: Return Message = " + result);
			return result;
		}
		catch (Exception e)
		{
			Log.d("DaiDienKinhDoanh", "updateLocation: Exception Message = " + e.getMessage());
			return "Không thể cập nhật vị trí!";
		}
	}

	public String getDdkdId() { return ddkdId; }
	public void setDdkdId(String ddkdId) { this.ddkdId = ddkdId; }
	public String getKhId() { return khId; }
	public void setKhId(String khId) { this.khId = khId; }
	public String getLat() { return lat; }
	public void setLat(String lat) { this.lat = lat; }
	public String getLon() { return lon; }
	public void setLon(String lon) { this.lon = lon; }
	public String getProvider() { return provider; }
	public void setProvider(String provider) { this.provider = provider; }

	private String getDateTime() 
	{
		 Calendar c = Calendar.getInstance();
		 SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		 String formattedDate = df.format(c.getTime());
		
		 return formattedDate;
	}

	//===================================================================================
	//Đổi mật khẩu
	public static String ThayDoiMatKhau(MainInfo info, String ddkdId, String matkhauCu, String matkhauMoi)
	{
		// Changes the password for the given representative id; being static, it uses no instance
		// field. Returns the MSG column of the first row, a fixed text marked with a zero row
		// count when the table is empty, or the error text with the exception message.
		String msg= "";
		
		final String METHOD = "DDKD_ThayDoiMatKhau";
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		sse.addMapping(NAMESPACE, "ThayDoiMatKhau", DaiDienKinhDoanh.class);
		sse.dotNet = true;
		
		HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
		androidHttpTransport.debug = true;
		
		try
		{
			SoapObject client = new SoapObject(NAMESPACE, METHOD);
			client.addProperty("ddkdId", ddkdId);
			client.addProperty("matkhaucu", matkhauCu);
			client.addProperty("matkhaumoi", matkhauMoi);
			client.addProperty("buildVersion", "FiReSales-2018-11-20");
			
			// Only the id is logged; the old and new passwords are not written to the log.
			Log.d("DaiDienKinhDoanh.ThayDoiMatKhau", "ddkdId = " + ddkdId);
			
			sse.setOutputSoapObject(client);
			sse.bodyOut = client;
        	androidHttpTransport.call(NAMESPACE + METHOD, sse);
			
        	// The reply is read as a table: the response's second property holds the data, its
        	// first child is the table, and each child of that is a row. A missing level throws,
        	// and the catch reports it.
        	SoapObject responseBody = (SoapObject) sse.getResponse();
    		responseBody = (SoapObject) responseBody.getProperty(1);
    		SoapObject table = (SoapObject) responseBody.getProperty(0);
    		int count = table.getPropertyCount();
    		if (count > 0)
    		{
    			SoapObject tableRow = (SoapObject) table.getProperty(0);
    			msg = tableRow.getProperty("MSG").toString();
    			Log.d("DaiDienKinhDoanh.ThayDoiMatKhau", "Msg = " + msg);
    		}
    		else
    		{
    			msg = "Xảy ra lỗi khi cập nhật!" + "\n(0 dòng)";
    		}
		}
		catch (Exception e)
		{
			Log.d("DaiDienKinhDoanh.ThayDoiMatKhau", "Exception Message = " + e.getMessage());
			msg = "Xảy ra lỗi khi cập nhật!" + "\n(" + e.getMessage() + ")";
		}
		
        return msg;
	}
	
	
	//Bắt đầu nghỉ trưa
	public String[] NghiTrua_BatDau(MainInfo info)
	{
		// Starts the representative's lunch break and returns {RESULT, MSG} from the first reply
		// row. A failed call gives "0" plus the exception message, and an empty table gives {"0",
		// ""}.
		final String METHOD = "DDKD_NghiTrua_BatDau";
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		sse.addMapping(NAMESPACE, METHOD, DaiDienKinhDoanh.class);
		sse.dotNet = true;
		String msg = "";
		
		HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
		androidHttpTransport.debug = true;
		
		try
		{
			SoapObject client = new SoapObject(NAMESPACE, METHOD);
			client.addProperty("ddkdId", this.ddkdId);
			client.addProperty("buildVersion", "FiReSales-2018-11-20");
			
			Log.d("DaiDienKinhDoanh.NghiTrua_BatDau", "url = " + info.url);
			Log.d("DaiDienKinhDoanh.NghiTrua_BatDau", "ddkdId = " + ddkdId);
			
			sse.setOutputSoapObject(client);
			sse.bodyOut = client;
			androidHttpTransport.call(NAMESPACE + METHOD, sse);
			
			SoapObject responseBody = (SoapObject) sse.getResponse();
    		responseBody = (SoapObject) responseBody.getProperty(1);
    		SoapObject table = (SoapObject) responseBody.getProperty(0);
    		int count = table.getPropertyCount();
    		Log.d("DaiDienKinhDoanh.NghiTrua_BatDau", "result count = " + count);
    		if (count > 0)
    		{
    			SoapObject tableRow = (SoapObject) table.getProperty(0);
    			String result = tableRow.getProperty("RESULT").toString();
    			msg = tableRow.getProperty("MSG").toString();
    			String[] ketQua = new String[2];
    			ketQua[0] = result;
    			ketQua[1] = msg;
    			return ketQua;
    		}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// getMessage() can return null, so the second element may be null on this path.
			return new String[] { "0", e.getMessage() };
		}
		
        // Reached only when the reply table has no rows.
        return new String[] { "0", "" };
	}
	
	//Kết thúc nghỉ trưa
	public String[] NghiTrua_KetThuc(MainInfo info)
	{
		// Ends the lunch break, with the same request and reply handling as NghiTrua_BatDau and
		// the same "0" fallbacks.
		final String METHOD = "DDKD_NghiTrua_KetThuc";
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		sse.addMapping(NAMESPACE, METHOD, DaiDienKinhDoanh.class);
		sse.dotNet = true;
		String msg = "";
		
		HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
		androidHttpTransport.debug = true;
		
		try
		{
			SoapObject client = new SoapObject(NAMESPACE, METHOD);
			client.addProperty("ddkdId", ddkdId);
			client.addProperty("buildVersion", "FiReSales-2018-11-20");
			Log.d("DaiDienKinhDoanh.NghiTrua_KetThuc", "url = " + info.url);
			Log.d("DaiDienKinhDoanh.NghiTrua_KetThuc", "ddkdId = " + ddkdId);
			
			sse.setOutputSoapObject(client);
			sse.bodyOut = client;
			androidHttpTransport.call(NAMESPACE + METHOD, sse);
			
			SoapObject responseBody = (SoapObject) sse.getResponse();
    		responseBody = (SoapObject) responseBody.getProperty(1);
    		SoapObject table = (SoapObject) responseBody.getProperty(0);
    		int count = table.getPropertyCount();
    		Log.d("DaiDienKinhDoanh.NghiTrua_KetThuc", "result count = " + count);
    		if (count > 0)
    		{
    			SoapObject tableRow = (SoapObject) table.getProperty(0);
    			String result = tableRow.getProperty("RESULT").toString();
    			msg = tableRow.getProperty("MSG").toString();
    			String[] ketQua = new String[2];
    			ketQua[0] = result;
    			ketQua[1] = msg;
    			return ketQua;
    		}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return new String[] { "0", e.getMessage() };
		}
		
        return new String[] { "0", "" };
	}
	//===================================================================================

	//Kiểm tra hành động của DDKD tại khách hàng
	public static String[] DDKD_ActionCheck(MainInfo info, String khId, String action)
	{
		
		// Asks the service whether the representative in info may perform the given action at
		// customer khId; being static, it takes ids from info. Returns {RESULT, MSG, ACTION} from
		// the first row, a connection-failure message on any exception, or {"0", "", "0"} for an
		// empty table.
		final String METHOD = "DDKD_ActionCheck";
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		sse.addMapping(NAMESPACE, METHOD, DaiDienKinhDoanh.class);
		sse.dotNet = true;
		
		// The second argument is the ksoap2 timeout in milliseconds, so this call waits up to 60
		// seconds; the other calls use the transport's default.
		HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url, 60000);
		androidHttpTransport.debug = true;
		
		try
		{
			SoapObject client = new SoapObject(NAMESPACE, METHOD);
			client.addProperty("ddkdId", info.ddkdId);
			client.addProperty("khId", khId);
			client.addProperty("nppId", info.nppId);
			client.addProperty("action", action);
			
			Log.d("DaiDienKinhDoanh.DDKD_ActionCheck", "ddkdId = " + info.ddkdId);
			Log.d("DaiDienKinhDoanh.DDKD_ActionCheck", "khId = " + khId);
			Log.d("DaiDienKinhDoanh.DDKD_ActionCheck", "nppId = " + info.nppId);
			Log.d("DaiDienKinhDoanh.DDKD_ActionCheck", "action = " + action);
			
			sse.setOutputSoapObject(client);
			sse.bodyOut = client;
        	androidHttpTransport.call(NAMESPACE + METHOD, sse);
			
        	SoapObject responseBody = (SoapObject) sse.getResponse();
    		responseBody = (SoapObject) responseBody.getProperty(1);
    		SoapObject table = (SoapObject) responseBody.getProperty(0);
    		int count = table.getPropertyCount();
    		Log.d("DaiDienKinhDoanh.DDKD_ActionCheck", "result count = " + count);
    		if (count > 0)
    		{
    			SoapObject tableRow = (SoapObject) table.getProperty(0);
    			String result = tableRow.getProperty("RESULT").toString();
    			String msg = tableRow.getProperty("MSG").toString();
    			String act = tableRow.getProperty("ACTION").toString();
    			String[] ketQua = new String[3];
    			ketQua[0] = result;
    			ketQua[1] = msg;
    			ketQua[2] = act;
    			return ketQua;
    		}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Every exception, including a reply of the wrong shape, is reported to the user as a
			// network problem.
			return new String[] { "0", "Không thể kết nối server! \n Vui lòng kiểm tra tình trạng mạng", "0" };
		}
		
        return new String[] { "0", "", "0" };
		
	}
	
}
