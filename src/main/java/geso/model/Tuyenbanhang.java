/*
 * Holds one record with an id, a name, a current flag, a day number, two sales figures and a type,
 * and fills lists of such records either from a SOAP service at info.url or from the local
 * database through ODBH. Each online method builds a ksoap2 request carrying a ddkdId, calls it,
 * reads rows from the first child of the response's second property and copies named columns into
 * new records. The offline methods run a query through ODBH, map cursor columns by position and
 * close the helper afterwards. Four loaders fill a list the caller passes in and return that same
 * list; the online ones catch every exception, so a failure leaves only the rows added before it.
 */
package geso.model;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import geso.db.ODBH;
import geso.info.MainInfo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Tuyenbanhang {
	/**
	 * The SOAP action of every call is this namespace followed by the method name, e.g. NAMESPACE
	 * + "DoanhSoTuyen".
	 */
	static final String NAMESPACE = "http://tempuri.org/";
	String id = "";
	String ten = "";
	/**
	 * Holds "1" for the record matching today and "0" otherwise; online it is copied from the
	 * server's tbhCurrent, offline it is set by comparing ngayId with today's day of week.
	 */
	String current = "0";
	String tanso = ""; //tanso hoat dong
	String dstbThangTruoc = ""; // doanh so trung binh tinh den thang truoc(khong tinh thang hien tai)
	String dstbThangNay = ""; // doanh so tao moi trong thang
	String type = ""; // xac dinh tuyen ban hang moi hay tuyen ban hang chinh thuc
	/**
	 * Offline this is compared with Calendar.DAY_OF_WEEK, so the values compared run from 1
	 * (Sunday) to 7 (Saturday); it stays 0 when never set or not parseable.
	 */
	int ngayId;

	@Override
	public String toString() {
		// Used by the getDoanhSo logging; ngayId is not part of the text.
		return "Tuyenbanhang{" + "id:" + id + ",ten:" + ten + ",current:"
				+ current + ",tanso:" + tanso + ",dstbThangTruoc:"
				+ dstbThangTruoc + ",dstbThangNay:" + dstbThangNay + ",type:"
				+ type + "}";
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTen() {
		return ten;
	}

	public void setTen(String ten) {
		this.ten = ten;
	}

	public String getTanso() {
		return tanso;
	}

	public void setTanso(String tanso) {
		this.tanso = tanso;
	}

	public String getDstbThangTruoc() {
		return dstbThangTruoc;
	}

	public void setDstbThangTruoc(String dstbThangTruoc) {
		this.dstbThangTruoc = dstbThangTruoc;
	}

	public String getDstbThangNay() {
		return dstbThangNay;
	}

	public void setDstbThangnay(String dstbThangNay) {
		this.dstbThangNay = dstbThangNay;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	static public List<Tuyenbanhang> getAll(MainInfo info,
			List<Tuyenbanhang> tbhList) {
		// A null list is handed back at once, before any network call.
		if (tbhList == null) {
			return tbhList;
		}

		// SOAP 1.1 envelope with dotNet set, so ksoap2 namespace-qualifies the parameters the way
		// .NET services expect.
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		sse.addMapping(NAMESPACE, "Tuyenbanhang", Tuyenbanhang.class);
		sse.dotNet = true;

		Log.d("MainActivity.onCreate", " info.url = " + info.url);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
		androidHttpTransport.debug = true;
		String SOAP_ACTION = NAMESPACE + "getTuyenBanHangList";
		String METHOD_NAME = "getTuyenBanHangList";
		try {
			SoapObject client = new SoapObject(NAMESPACE, METHOD_NAME);

			client.addProperty("ddkdId", info.ddkdId);
			Log.d("Tuyenbanhang", "getAll: ddkdId = " + info.ddkdId);
			
			sse.setOutputSoapObject(client);
			sse.bodyOut = client;
			androidHttpTransport.call(SOAP_ACTION, sse);
			SoapObject result = (SoapObject) sse.getResponse();
			
			// The rows sit in the first child of the response's second property; each child of
			// that table is one row.
			result = (SoapObject) result.getProperty(1);
			SoapObject table = (SoapObject) result.getProperty(0);
			int count = table.getPropertyCount();
			Log.d("Tuyenbanhang", "getAll: count = " + count);
			for (int i = 0; i < count; i++) {
				Tuyenbanhang tbh = new Tuyenbanhang();
				SoapObject row = (SoapObject) table.getProperty(i);
				// A row without one of these columns makes getProperty fail, the exception ends
				// the loop and the rows already added stay in the list.
				tbh.setId(row.getProperty("tbhId").toString());
				tbh.setTen(row.getProperty("tbhTen").toString());
				tbh.setCurrent(row.getProperty("tbhCurrent").toString());		
				tbh.setNgayId(row.getProperty("ngayId").toString());	
				Log.d("Tuyenbanhang", "getAll: tbhId = " + row.getProperty("tbhId").toString());
				// The list is not cleared first, so rows are appended after whatever the caller
				// already had in it.
				tbhList.add(tbh);
			}

		} catch (Exception e) {
			Log.d("Tuyenbanhang.getAll", "Exception Message = " + e.getMessage());
		}	
		return tbhList;
	}
	
	static public List<Tuyenbanhang> getAll_Offline(Context context, MainInfo info,
			List<Tuyenbanhang> tbhList) {
		if (tbhList == null) {
			return tbhList;
		}
		
		// Unlike getAll, the list is emptied first, so repeated calls do not pile up rows.
		tbhList.clear();
		//chi lay tbh cho dang nhap
		ODBH.info = info; 
		ODBH dbh = new ODBH(context);
		// escape single quotes so the login name cannot break out of the SQL literal
		String dangNhap = info.TenDangNhap == null ? null : info.TenDangNhap.replace("'", "''");
		// Only rows whose DANGNHAP equals the signed-in login name are read.
		String query = " SELECT PK_SEQ, DIENGIAI, NGAYID FROM TUYENBANHANG WHERE DANGNHAP = '" 
		+ dangNhap + "' ";
		Log.d("Tuyenbanhang.getAll_Offline", "query = " + query);
		Cursor cur = dbh.getAllDataFromQuery(query);
		// An empty result leaves the list empty; the helper is still closed below.
		if (cur.moveToFirst()) {
			do {
				Tuyenbanhang tbh = new Tuyenbanhang();
				tbh.setId(cur.getString(0));
				tbh.setTen(cur.getString(1));
				tbh.setNgayId(cur.getString(2));
				// Example: a record with NGAYID 2 read on a Monday matches DAY_OF_WEEK 2 and is
				// marked current; on any other day it keeps "0".
				if (tbh.getNgayId() == getNgayLamViecInt()) {
					tbh.setCurrent("1");
				}
				tbhList.add(tbh);
			} while (cur.moveToNext());
		}
		dbh.DBClose();
		return tbhList;
	}

	// day of week (Calendar.DAY_OF_WEEK) of today
	private static int getNgayLamViecInt() {
		// Today's date is formatted as yyyy-MM-dd and split into year, month and day; the month is
		// lowered by one because Calendar months start at 0, so "2" (February) becomes 1.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date date = new Date();
		String[] parts = dateFormat.format(date).split("-");
		Calendar cal = Calendar.getInstance();
		cal.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1,
				Integer.parseInt(parts[2]));
		return cal.get(Calendar.DAY_OF_WEEK);
	}

	/**
	 * Sends the ddkdId to getTbhTaoMoiList and returns a new list holding only id and name per
	 * row; any failure returns an empty or partly filled list.
	 */
	public List<Tuyenbanhang> getTuyenTaoMoi(MainInfo info) {
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		sse.addMapping(NAMESPACE, "Tuyenbanhang", this.getClass());
		sse.dotNet = true;

		// The second argument is a timeout in milliseconds, 180000 ms, which is three minutes.
		HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url, 180000);
		androidHttpTransport.debug = true;
		String SOAP_ACTION = NAMESPACE + "getTbhTaoMoiList";
		String METHOD_NAME = "getTbhTaoMoiList";
		List<Tuyenbanhang> tbhList = new ArrayList<Tuyenbanhang>();
		try {
			SoapObject client = new SoapObject(NAMESPACE, METHOD_NAME);

			client.addProperty("ddkdId", info.ddkdId);
			sse.setOutputSoapObject(client);
			sse.bodyOut = client;
			androidHttpTransport.call(SOAP_ACTION, sse);
			SoapObject result = (SoapObject) sse.getResponse();
			result = (SoapObject) result.getProperty(1);
			SoapObject table = (SoapObject) result.getProperty(0);
			int count = table.getPropertyCount();
			for (int i = 0; i < count; i++) {
				Tuyenbanhang tbh = new Tuyenbanhang();
				SoapObject row = (SoapObject) table.getProperty(i);
				tbh.setId(row.getProperty("tbhId").toString());
				tbh.setTen(row.getProperty("tbhTen").toString());
				tbhList.add(tbh);
			}

		} catch (Exception e) {

		}
		return tbhList;
	}

	/**
	 * Asks DoanhSoTuyen for sales figures over sothang months for the given ddkdId; unlike getAll,
	 * this empties the caller's list first and keeps the server's values as text.
	 */
	static public List<Tuyenbanhang> getDoanhSo(MainInfo info, String ddkdId,
			int sothang, List<Tuyenbanhang> tbhList) {
		if (tbhList != null) {
			tbhList.clear();
		}

		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		sse.addMapping(NAMESPACE, "Tuyenbanhang", Tuyenbanhang.class);
		sse.dotNet = true;

		HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
		androidHttpTransport.debug = true;
		String SOAP_ACTION = NAMESPACE + "DoanhSoTuyen";
		String METHOD_NAME = "DoanhSoTuyen";
		try {
			SoapObject client = new SoapObject(NAMESPACE, METHOD_NAME);

			client.addProperty("ddkdId", ddkdId);
			client.addProperty("sothang", sothang);
			Log.d("Tuyenbanhang.Thang", "" + sothang);

			sse.setOutputSoapObject(client);
			sse.bodyOut = client;
			androidHttpTransport.call(SOAP_ACTION, sse);
			SoapObject result = (SoapObject) sse.getResponse();
			result = (SoapObject) result.getProperty(1);
			SoapObject table = (SoapObject) result.getProperty(0);
			int count = table.getPropertyCount();
			for (int i = 0; i < count; i++) {
				Tuyenbanhang tbh = new Tuyenbanhang();
				SoapObject row = (SoapObject) table.getProperty(i);

				tbh.setId(row.getProperty("tbhId").toString());
				tbh.setTen(row.getProperty("tbhTen").toString());
				tbh.setDstbThangTruoc(row.getProperty("doanhsothang")
						.toString());
				tbh.setDstbThangnay(row.getProperty("doanhsotrongthang")
						.toString());
				tbh.setType(row.getProperty("type").toString());
				tbhList.add(tbh);
				Log.d("Tuyenbanhang.getDoanhSo", tbh.toString());
			}
		} catch (Exception e) {
		}
		return tbhList;
	}

	/**
	 * Reads every row of the local DoanhSoTuyen table, ordered by type descending and then NGAYID
	 * ascending.
	 */
	static public List<Tuyenbanhang> getDoanhSo_Offline(Context context, MainInfo info, String ddkdId,
			int sothang, List<Tuyenbanhang> dstbhList) {
		if (dstbhList != null) {
			dstbhList.clear();
		}

		ODBH.info = info;
		ODBH dbh = new ODBH(context);
		String query = "select * from DoanhSoTuyen order by type desc, NGAYID asc ";
		Cursor cur = dbh.getAllDataFromQuery(query);
		// Columns are read by position: 0 id, 1 name, 3 and 4 the two sales figures, 5 the type.
		if (cur!=null && cur.moveToFirst()) {
			do {
				Log.d("DS Tuyen ban hang", cur.getString(0) + "-" + cur.getString(1) + "-" 
							+ cur.getString(3) + "-" + cur.getString(4));
				
				Tuyenbanhang tbh = new Tuyenbanhang();
				// The figures are parsed as doubles and written back as text, so a stored "1500"
				// becomes "1500.0"; a value that does not parse throws out of this method, since
				// nothing here catches it.
				double dstb_thangtruoc = Double.parseDouble(cur.getString(3));
				double dstb_thangnay = Double.parseDouble(cur.getString(4));
				
				tbh.setId(cur.getString(0));
				tbh.setTen(cur.getString(1));
				tbh.setDstbThangTruoc(Double.toString(dstb_thangtruoc));
				tbh.setDstbThangnay(Double.toString(dstb_thangnay));
				tbh.setType(cur.getString(5));
				dstbhList.add(tbh);
				
			} while (cur.moveToNext());
		}
		// The helper is closed only after the last row has been copied, since the cursor is read
		// until then.
		dbh.DBClose();
		return dstbhList;
	}

	/**
	 * Calls the same DoanhSoTuyen service as getDoanhSo but returns only a text with the number of
	 * rows read, or the exception's message if the call or parsing fails.
	 */
	public String getMsg(MainInfo info, String ddkdId, int sothang) {
		String msg = "";
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		sse.addMapping(NAMESPACE, "Tuyenbanhang", this.getClass());
		sse.dotNet = true;

		HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
		androidHttpTransport.debug = true;
		String SOAP_ACTION = NAMESPACE + "DoanhSoTuyen";
		String METHOD_NAME = "DoanhSoTuyen";
		List<Tuyenbanhang> tbhList = new ArrayList<Tuyenbanhang>();
		try {
			SoapObject client = new SoapObject(NAMESPACE, METHOD_NAME);

			client.addProperty("ddkdId", ddkdId);			
			client.addProperty("sothang", sothang);

			sse.setOutputSoapObject(client);
			sse.bodyOut = client;
			androidHttpTransport.call(SOAP_ACTION, sse);
			SoapObject result = (SoapObject) sse.getResponse();
			result = (SoapObject) result.getProperty(1);
			SoapObject table = (SoapObject) result.getProperty(0);
			int count = table.getPropertyCount();
			for (int i = 0; i < count; i++) {
				Tuyenbanhang tbh = new Tuyenbanhang();
				SoapObject row = (SoapObject) table.getProperty(i);
				tbh.setTen(row.getProperty("tbhTen").toString());
				tbh.setDstbThangTruoc(row.getProperty("doanhsothang")
						.toString());
				tbh.setDstbThangnay(row.getProperty("doanhsotrongthang")
						.toString());
				tbh.setType(row.getProperty("type").toString());
				tbhList.add(tbh);
			}
			// The text reads "So phan tu lay duoc: " followed by the row count, e.g. "...: 5" for
			// five rows.
			msg = ("So phan tu lay duoc: " + Integer.toString(tbhList.size()));
		} catch (Exception e) {
			msg = e.getMessage();
		}

		return msg;

	}
	
	public String getCurrent() {
		return current;
	}

	public void setCurrent(String current) {
		this.current = current;
	}
	
	public int getNgayId() {
		return ngayId;
	}

	/**
	 * Text that does not parse as an int, such as "abc" or an empty string, leaves the previous
	 * value unchanged, which is 0 on a new record.
	 */
	public void setNgayId(String ngayId) {
		try {
			this.ngayId = Integer.parseInt(ngayId);
		} catch (Exception ex) {
			
		}
	}
	
	public void setNgayId(int ngayId) {
		this.ngayId = ngayId;
	}
}
