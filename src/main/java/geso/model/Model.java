package geso.model;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Button;

import geso.activity.LoginActivity;
import geso.info.MainInfo;
import geso.view.AutoButtonBackground;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Normalizer;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Base of the Serializable model objects (MainInfo, Video, BaoCaoDoanhSo, KhaoSatKhachHang,
 * NhatKyDongBo) and home of the static helpers the screens share: number formats, the wait dialog,
 * message boxes, device checks and the generic SOAP calls.
 */
public class Model implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private static final String NAMESPACE = "http://tempuri.org/";
	
	/**
	 * Timeout used when a caller passes 0.
	 */
	private static final int TIMEOUT_MACDINH = 60000;
	
	/**
	 * Amounts and quantities with decimals, grouped with ',' and '.' as the decimal mark, so the
	 * text parses again once the commas are removed. Example: 1250.5 gives "1,250.5".
	 */
	public static DecimalFormat df;
	
	/**
	 * Money and stock without decimals, grouped with ','. Example: 67500 gives "67,500".
	 */
	public static DecimalFormat df0;
	
	/**
	 * The one wait dialog opened by showDialog and closed by closeDialog.
	 */
	private static ProgressDialog progDialog = null;
	
	static
	{
		initStatic();
	}
	
	public Model()
	{
	}
	
	/**
	 * Builds the number formats once. The symbols are fixed to ',' and '.' whatever the device
	 * language is, because the screens strip ',' and parse the rest.
	 */
	public static void initStatic()
	{
		if (df == null || df0 == null)
		{
			DecimalFormatSymbols kyHieu = new DecimalFormatSymbols(Locale.US);
			df = new DecimalFormat("#,##0.##", kyHieu);
			df0 = new DecimalFormat("#,##0", kyHieu);
		}
	}
	
	//===================================================================================
	// Hộp thoại
	
	/**
	 * An alert with one OK button. A context that is not a running screen only gets a log line.
	 */
	public static void ThongBao(Context context, String title, String msg)
	{
		try
		{
			Dialog dlg = new AlertDialog.Builder(context)
			.setIcon(0)
			.setTitle(title)
			.setPositiveButton("OK", null)
			.setMessage(msg)
			.create();
			
			dlg.show();
		}
		catch (Exception e)
		{
			Log.d("Model.ThongBao", title + ": " + msg + " (" + e.getMessage() + ")");
		}
	}
	
	/**
	 * Opens the shared wait dialog, closing any earlier one first. cancelable lets the user dismiss
	 * it with Back.
	 */
	public static void showDialog(Context context, String title, String msg, boolean cancelable)
	{
		closeDialog();
		try
		{
			progDialog = ProgressDialog.show(context, title, msg, true, cancelable);
		}
		catch (Exception e)
		{
			progDialog = null;
			Log.d("Model.showDialog", "Exception Message = " + e.getMessage());
		}
	}
	
	/**
	 * Closes the shared wait dialog. Safe when none is open or its screen is already gone.
	 */
	public static void closeDialog()
	{
		if (progDialog != null)
		{
			try
			{
				if (progDialog.isShowing())
					progDialog.dismiss();
			}
			catch (Exception e)
			{
				Log.d("Model.closeDialog", "Exception Message = " + e.getMessage());
			}
			progDialog = null;
		}
	}
	
	/**
	 * Gives the button the drawable as a background that darkens while pressed, and returns the
	 * same button.
	 */
	public static Button setBackgroundBtn(Button btn, int drawableId)
	{
		try
		{
			btn.setBackgroundDrawable(new AutoButtonBackground(btn.getResources().getDrawable(drawableId)));
		}
		catch (Exception e)
		{
			Log.d("Model.setBackgroundBtn", "Exception Message = " + e.getMessage());
			btn.setBackgroundResource(drawableId);
		}
		return btn;
	}
	
	//===================================================================================
	// Chuỗi, số, ngày
	
	/**
	 * Removes Vietnamese tone and vowel marks and turns đ into d, so "Bánh Đậu" gives "Banh Dau".
	 * Case is kept. null gives "".
	 */
	public static String replaceAEIOU(String s)
	{
		if (s == null)
			return "";
		
		String kq = Normalizer.normalize(s, Normalizer.Form.NFD);
		kq = kq.replaceAll("\\p{M}", "");
		kq = kq.replace('đ', 'd').replace('Đ', 'D');
		
		return kq;
	}
	
	/**
	 * Great-circle distance in metres between two points given in degrees.
	 */
	public static double getDistance(double lat1, double lon1, double lat2, double lon2)
	{
		final double BAN_KINH_TRAI_DAT = 6371000.0;
		
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(dLon / 2) * Math.sin(dLon / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		
		return BAN_KINH_TRAI_DAT * c;
	}
	
	/**
	 * Number of days in a month; thang runs from 1 to 12. Example: (2024, 2) gives 29.
	 */
	public static int Songaytrongthang(int nam, int thang)
	{
		Calendar c = new GregorianCalendar(nam, thang - 1, 1);
		return c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}
	
	/**
	 * Compares two "yyyy-MM-dd" dates as text: true when tu comes after den.
	 */
	public static boolean SoSanhChuoi(String tu, String den)
	{
		if (tu == null || den == null)
			return false;
		return tu.trim().compareTo(den.trim()) > 0;
	}
	
	//===================================================================================
	// Thiết bị
	
	/**
	 * The phone's IMEI where the system still hands it out, otherwise the device's ANDROID_ID, and
	 * "" when neither can be read.
	 */
	public static String getIMEI(Context context)
	{
		String imei = null;
		
		try
		{
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null)
				imei = tm.getDeviceId();
		}
		catch (Exception e)
		{
			// From Android 10 on an ordinary app may not read it.
			Log.d("Model.getIMEI", "getDeviceId: " + e.getMessage());
		}
		
		if (imei == null || imei.trim().length() <= 0)
		{
			try
			{
				imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
			catch (Exception e)
			{
				Log.d("Model.getIMEI", "ANDROID_ID: " + e.getMessage());
			}
		}
		
		return imei == null ? "" : imei.trim();
	}
	
	/**
	 * Names of the installed apps, other than this one, that ask for the mock-location permission,
	 * joined by ", ". "" when there are none or the list cannot be read.
	 */
	public static String listThereMockPermissionApps(Context context)
	{
		String ds = "";
		
		try
		{
			PackageManager pm = context.getPackageManager();
			List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
			
			for (ApplicationInfo app : apps)
			{
				if (app.packageName == null || app.packageName.equals(context.getPackageName()))
					continue;
				
				try
				{
					PackageInfo pi = pm.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS);
					String[] quyen = pi.requestedPermissions;
					if (quyen == null)
						continue;
					
					for (int i = 0; i < quyen.length; i++)
					{
						if ("android.permission.ACCESS_MOCK_LOCATION".equals(quyen[i]))
						{
							ds += (ds.length() > 0 ? ", " : "") + app.packageName;
							break;
						}
					}
				}
				catch (Exception e)
				{
					Log.d("Model.listThereMockPermissionApps", app.packageName + ": " + e.getMessage());
				}
			}
		}
		catch (Exception e)
		{
			Log.d("Model.listThereMockPermissionApps", "Exception Message = " + e.getMessage());
		}
		
		return ds;
	}
	
	/**
	 * True on an emulator, judged by the marks the emulator images carry (generic builds,
	 * sdk/sdk_gphone products, goldfish/ranchu hardware, Genymotion). A phone, and a test run whose
	 * build fields all read "robolectric", carries none of them.
	 */
	public static boolean isEmulator()
	{
		String fingerprint = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT;
		String model = Build.MODEL == null ? "" : Build.MODEL;
		String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
		String brand = Build.BRAND == null ? "" : Build.BRAND;
		String device = Build.DEVICE == null ? "" : Build.DEVICE;
		String product = Build.PRODUCT == null ? "" : Build.PRODUCT;
		String hardware = Build.HARDWARE == null ? "" : Build.HARDWARE;
		
		boolean giaLap = fingerprint.startsWith("generic")
				|| fingerprint.startsWith("unknown")
				|| fingerprint.contains("/sdk_gphone")
				|| model.contains("google_sdk")
				|| model.contains("Emulator")
				|| model.contains("Android SDK built for")
				|| model.startsWith("sdk_gphone")
				|| manufacturer.contains("Genymotion")
				|| (brand.startsWith("generic") && device.startsWith("generic"))
				|| product.equals("google_sdk")
				|| product.equals("sdk")
				|| product.startsWith("sdk_")
				|| product.contains("vbox86p")
				|| product.contains("emulator")
				|| product.contains("simulator")
				|| hardware.equals("goldfish")
				|| hardware.equals("ranchu")
				|| hardware.contains("vbox86");
		
		if (giaLap)
			Log.d("Model.isEmulator", "fingerprint = " + fingerprint + ", model = " + model + ", product = " + product + ", hardware = " + hardware);
		
		return giaLap;
	}
	
	/**
	 * True when no fake location is in use: the last fixes the login screen received did not come
	 * from a mock provider and, before Android 6, the "allow mock locations" setting is off. When a
	 * fake location is found it tells the user and answers false.
	 */
	public static boolean CheckFakeGPS(Context context, MainInfo info)
	{
		if (!MainInfo.kiemtraAllowMockLocations)
			return true;
		
		boolean giaMao = false;
		
		if (Build.VERSION.SDK_INT < 23)
		{
			try
			{
				String mock = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
				if (mock != null && !mock.equals("0"))
					giaMao = true;
			}
			catch (Exception e)
			{
				Log.d("Model.CheckFakeGPS", "Exception Message = " + e.getMessage());
			}
		}
		
		if (laViTriGia(LoginActivity.gpsLocationFAKE) || laViTriGia(LoginActivity.networkLocationFAKE))
			giaMao = true;
		
		if (giaMao)
		{
			Log.d("Model.CheckFakeGPS", "Vị trí giả: " + (info == null ? "" : info.ddkdId));
			ThongBao(context, "Thông Báo", "Thiết bị đang dùng vị trí giả (Fake GPS). Vui lòng tắt ứng dụng giả lập vị trí rồi đăng nhập lại!");
			return false;
		}
		
		return true;
	}
	
	private static boolean laViTriGia(Location loc)
	{
		if (loc == null)
			return false;
		if (Build.VERSION.SDK_INT >= 31)
			return loc.isMock();
		return Build.VERSION.SDK_INT >= 18 && loc.isFromMockProvider();
	}
	
	//===================================================================================
	// Máy chủ
	
	/**
	 * True when the server at info.url answers an HTTP request, whatever its status code.
	 */
	public static boolean test(MainInfo info, Context context)
	{
		HttpURLConnection conn = null;
		try
		{
			conn = (HttpURLConnection) new URL(info.url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setRequestMethod("GET");
			int code = conn.getResponseCode();
			Log.d("Model.test", "url = " + info.url + ", code = " + code);
			return code > 0;
		}
		catch (Exception e)
		{
			Log.d("Model.test", "url = " + info.url + ": Exception Message = " + e.getMessage());
			return false;
		}
		finally
		{
			if (conn != null)
				conn.disconnect();
		}
	}
	
	/**
	 * Calls a method whose reply is a DataSet and returns its table: each child is one row, read
	 * by column name. A reply without rows gives an empty table. Errors reach the caller.
	 */
	public static SoapObject getDataTableFromService(String method, String url, String[] keys, String[] values, String tag, String mess, int timeout) throws Exception
	{
		SoapSerializationEnvelope sse = taoEnvelope(method, keys, values, tag, mess);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(url, timeout > 0 ? timeout : TIMEOUT_MACDINH);
		androidHttpTransport.debug = true;
		
		androidHttpTransport.call(NAMESPACE + method, sse);
		
		SoapObject response = (SoapObject) sse.getResponse();
		response = (SoapObject) response.getProperty(1);
		
		if (response.getPropertyCount() <= 0)
		{
			Log.d(tag, mess + ": không có dòng nào");
			return new SoapObject(NAMESPACE, "NewDataSet");
		}
		
		SoapObject table = (SoapObject) response.getProperty(0);
		Log.d(tag, mess + ": count = " + table.getPropertyCount());
		
		return table;
	}
	
	/**
	 * Calls a method whose reply is one value and returns its text. On failure it returns
	 * "Xảy ra lỗi khi " + mess + " (" + error + ")".
	 */
	public static String getResultFromService(String method, String url, String[] keys, String[] values, String tag, String mess, int timeout)
	{
		try
		{
			return goiService(method, url, keys, values, tag, mess, timeout);
		}
		catch (Exception e)
		{
			Log.d(tag, mess + ": Exception Message = " + e.getMessage());
			return "Xảy ra lỗi khi " + (mess == null ? method : mess.trim()) + " (" + e.getMessage() + ")";
		}
	}
	
	private static String goiService(String method, String url, String[] keys, String[] values, String tag, String mess, int timeout) throws Exception
	{
		SoapSerializationEnvelope sse = taoEnvelope(method, keys, values, tag, mess);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(url, timeout > 0 ? timeout : TIMEOUT_MACDINH);
		androidHttpTransport.debug = true;
		
		androidHttpTransport.call(NAMESPACE + method, sse);
		
		String kq = ((SoapPrimitive) sse.getResponse()).toString();
		Log.d(tag, mess + ": result = " + kq);
		return kq;
	}
	
	private static SoapSerializationEnvelope taoEnvelope(String method, String[] keys, String[] values, String tag, String mess)
	{
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		sse.addMapping(NAMESPACE, method, Model.class);
		sse.dotNet = true;
		
		SoapObject client = new SoapObject(NAMESPACE, method);
		if (keys != null && values != null)
		{
			for (int i = 0; i < keys.length && i < values.length; i++)
			{
				client.addProperty(keys[i], values[i]);
				Log.d(tag, mess + ": " + keys[i] + " = " + values[i]);
			}
		}
		
		sse.setOutputSoapObject(client);
		sse.bodyOut = client;
		
		return sse;
	}
	
	//===================================================================================
	// Tải file
	
	/**
	 * Number of Base64 parts the server splits the file into; loai names the kind of file (e.g.
	 * "thongbao"). 0 on any failure.
	 */
	public static int File_GetTimes(MainInfo info, String tenfile, String loai)
	{
		try
		{
			return Integer.parseInt(goiService("File_GetTimes", info.url, new String[] { "filename", "type" },
					new String[] { tenfile, loai }, "Model.File_GetTimes", "File_GetTimes", 0).trim());
		}
		catch (Exception e)
		{
			Log.d("Model.File_GetTimes", "Exception Message = " + e.getMessage());
			return 0;
		}
	}
	
	/**
	 * Base64 part number index (from 0) of the file. null on failure, so that a download with a
	 * missing part fails instead of saving a cut file.
	 */
	public static String getFileContentFromServerString(MainInfo info, String tenfile, int index, String loai)
	{
		try
		{
			return goiService("File_GetFileContentCount", info.url, new String[] { "filename", "index", "type" },
					new String[] { tenfile, "" + index, loai }, "Model.getFileContent", "File_GetFileContentCount", 0);
		}
		catch (Exception e)
		{
			Log.d("Model.getFileContent", "Exception Message = " + e.getMessage());
			return null;
		}
	}
	
	/**
	 * Writes bytes to dir/tenfile, creating dir when needed. Returns whether the file was
	 * written; never throws.
	 */
	public static boolean saveFileToDevice(byte[] bytes, File dir, String tenfile)
	{
		FileOutputStream fos = null;
		try
		{
			if (!dir.exists())
				dir.mkdirs();
			
			File file = new File(dir, tenfile);
			fos = new FileOutputStream(file);
			fos.write(bytes);
			fos.flush();
			
			Log.d("Model.saveFileToDevice", file.getPath() + ": " + bytes.length + " bytes");
			return true;
		}
		catch (Exception e)
		{
			Log.d("Model.saveFileToDevice", "Exception Message = " + e.getMessage());
			return false;
		}
		finally
		{
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (Exception e)
				{
				}
			}
		}
	}
}
