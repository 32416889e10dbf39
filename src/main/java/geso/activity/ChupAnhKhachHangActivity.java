package geso.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import geso.db.ODBH;
import geso.info.MainInfo;
import geso.model.Model;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Customer photos: the customer's own picture (ảnh đại diện) and the picture of a display on a
 * given day (ảnh trưng bày). Luu sends them to the server, or keeps them on the phone for the next
 * sync.
 */
public class ChupAnhKhachHangActivity extends Activity
{
	private static final String NAMESPACE = "http://tempuri.org/";

	/**
	 * Saves the chosen photos of customer khId: the picture (anhDaiDien with bmDaiDien) and/or the
	 * display picture of day ngay (anhTrungBay with bmTrungBay).
	 *
	 * Online (luuOffline false) each one goes to SOAP KhachHang_LuuAnh: ddkdId, khId, loai
	 * ("daidien" / "trungbay"), ngay, ghichu, anh (Base64 of the JPEG, quality 60); the reply is "1"
	 * on success, otherwise the message to show. Offline (luuOffline true, with a context) the JPEG
	 * is written to the storage root and recorded for the sync: KHACHHANG.ANHCHUP with EDIT_ANH = 1
	 * for the picture, a U_KHACHHANG_ANH row for the display picture.
	 *
	 * Returns {"1", message} when every chosen photo was saved, else {"0", message}.
	 */
	public static String[] Luu(MainInfo info, boolean anhDaiDien, boolean anhTrungBay, Bitmap bmDaiDien, Bitmap bmTrungBay,
			String khId, String ngay, String ghichu, boolean luuOffline, Context context)
	{
		if (!anhDaiDien && !anhTrungBay)
			return new String[] { "0", "Chưa chọn ảnh để lưu!" };
		if (anhDaiDien && bmDaiDien == null)
			return new String[] { "0", "Không có ảnh đại diện khách hàng!" };
		if (anhTrungBay && bmTrungBay == null)
			return new String[] { "0", "Không có ảnh trưng bày!" };

		khId = khId == null ? "" : khId.trim();
		ngay = ngay == null ? "" : ngay.trim();
		ghichu = ghichu == null ? "" : ghichu.trim();

		String[] kq = new String[] { "1", "" };

		if (anhDaiDien)
		{
			String[] r = luuOffline ? LuuOffline(context, info, "daidien", bmDaiDien, khId, ngay)
					: LuuServer(info, "daidien", bmDaiDien, khId, ngay, ghichu);
			kq = ghep(kq, r);
		}

		if (anhTrungBay)
		{
			String[] r = luuOffline ? LuuOffline(context, info, "trungbay", bmTrungBay, khId, ngay)
					: LuuServer(info, "trungbay", bmTrungBay, khId, ngay, ghichu);
			kq = ghep(kq, r);
		}

		Log.d("ChupAnhKhachHangActivity.Luu", "khId = " + khId + " -> " + kq[0] + ": " + kq[1]);
		return kq;
	}

	private static String[] ghep(String[] kq, String[] r)
	{
		String msg = kq[1].length() > 0 ? kq[1] + "\n" + r[1] : r[1];
		return new String[] { (kq[0].equals("1") && r[0].equals("1")) ? "1" : "0", msg };
	}

	private static String tenLoai(String loai)
	{
		return loai.equals("daidien") ? "ảnh đại diện" : "ảnh trưng bày";
	}

	private static byte[] nen(Bitmap bm) throws Exception
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 60, baos);
		byte[] data = baos.toByteArray();
		baos.close();
		return data;
	}

	private static String[] LuuServer(MainInfo info, String loai, Bitmap bm, String khId, String ngay, String ghichu)
	{
		String METHOD = "KhachHang_LuuAnh";

		byte[] data;
		try
		{
			data = nen(bm);
		}
		catch (Exception e)
		{
			return new String[] { "0", "Xảy ra lỗi khi xử lý " + tenLoai(loai) + " (" + e.getMessage() + ")" };
		}

		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		sse.addMapping(NAMESPACE, "ChupAnhKhachHang", ChupAnhKhachHangActivity.class);
		sse.dotNet = true;

		HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url, MainInfo.TIMEOUT_SERVICE);
		androidHttpTransport.debug = true;

		try
		{
			String anh = Base64.encode(data);

			SoapObject client = new SoapObject(NAMESPACE, METHOD);
			client.addProperty("ddkdId", info.ddkdId);
			client.addProperty("khId", khId);
			client.addProperty("loai", loai);
			client.addProperty("ngay", ngay);
			client.addProperty("ghichu", ghichu);
			client.addProperty("anh", anh);

			Log.d("ChupAnhKhachHangActivity.Luu", "khId = " + khId + ", loai = " + loai + ", ngay = " + ngay + ", anh.length = " + anh.length());

			sse.setOutputSoapObject(client);
			sse.bodyOut = client;
			androidHttpTransport.call(NAMESPACE + METHOD, sse);

			SoapPrimitive response = (SoapPrimitive) sse.getResponse();
			String s = response.toString().trim();

			if (s.equals("1"))
				return new String[] { "1", "Lưu " + tenLoai(loai) + " thành công!" };
			return new String[] { "0", s.length() > 0 ? s : "Không thể lưu " + tenLoai(loai) + "!" };
		}
		catch (Exception e)
		{
			Log.d("ChupAnhKhachHangActivity.Luu", "Exception Message = " + e.getMessage());
			return new String[] { "0", "Xảy ra lỗi khi lưu " + tenLoai(loai) + " (" + e.getMessage() + ")" };
		}
	}

	private static String[] LuuOffline(Context context, MainInfo info, String loai, Bitmap bm, String khId, String ngay)
	{
		if (context == null)
			return new String[] { "0", "Không thể lưu " + tenLoai(loai) + " trên máy!" };

		String dangnhap = info.TenDangNhap;
		String tenfile = "kh_" + khId.replaceAll("[^A-Za-z0-9_-]", "_") + "_" + loai + "_"
				+ new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";

		byte[] data;
		try
		{
			data = nen(bm);
		}
		catch (Exception e)
		{
			return new String[] { "0", "Xảy ra lỗi khi xử lý " + tenLoai(loai) + " (" + e.getMessage() + ")" };
		}

		File savePath = Environment.getExternalStorageDirectory();
		if (!Model.saveFileToDevice(data, savePath, tenfile))
			return new String[] { "0", "Không thể ghi " + tenLoai(loai) + " vào máy!" };

		ODBH.info = info;
		// Creates the tables if this phone has none yet.
		ODBH dbh = new ODBH(context);
		dbh.DBClose();

		SQLiteDatabase db = null;
		try
		{
			db = SQLiteDatabase.openDatabase(context.getDatabasePath(ODBH.DB_FILE_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);

			boolean ok;
			if (loai.equals("daidien"))
			{
				ContentValues cv = new ContentValues();
				cv.put("ANHCHUP", tenfile);
				cv.put("EDIT_ANH", 1);
				ok = db.update(ODBH.KHACHHANG, cv, "DANGNHAP = ? AND PK_SEQ = ?", new String[] { dangnhap, khId }) > 0;
			}
			else
			{
				ContentValues cv = new ContentValues();
				cv.put("DANGNHAP", dangnhap);
				cv.put("KH_FK", khId);
				cv.put("NGAY", ngay);
				cv.put("ANHCHUP", tenfile);
				ok = db.insert(ODBH.U_KHACHHANG_ANH, null, cv) >= 0;
			}

			if (ok)
				return new String[] { "1", "Đã lưu " + tenLoai(loai) + " trên máy, sẽ gửi khi đồng bộ." };

			new File(savePath, tenfile).delete();
			return new String[] { "0", "Không tìm thấy khách hàng " + khId + " trên máy!" };
		}
		catch (Exception e)
		{
			Log.d("ChupAnhKhachHangActivity.Luu", "Offline Exception Message = " + e.getMessage());
			new File(savePath, tenfile).delete();
			return new String[] { "0", "Xảy ra lỗi database khi lưu " + tenLoai(loai) + " (" + e.getMessage() + ")" };
		}
		finally
		{
			if (db != null)
				db.close();
		}
	}
}
