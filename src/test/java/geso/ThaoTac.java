package geso;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import geso.activity.LoginActivity;
import geso.activity.MainActivity;
import geso.server.StubServer;

/**
 * What the tests and the try-out launcher do as a person would: start the app against the server
 * stand-in, type, click, wait for the background work, follow the started screens.
 */
public class ThaoTac
{
	public static final String[] QUYEN = { Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE };

	/** Khởi động server (một lần mỗi JVM) với dữ liệu gốc, và cấp quyền như người dùng. */
	public static void batDau()
	{
		StubServer.start();
		StubServer.reset();
		shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(QUYEN);
	}

	/** Chạy vòng lặp chính cho tới khi dieuKien đúng hoặc hết ms. */
	public static boolean cho(BooleanSupplier dieuKien, long ms)
	{
		long het = System.currentTimeMillis() + ms;
		while(true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if(dieuKien.getAsBoolean())
				return true;
			if(System.currentTimeMillis() > het)
				return false;
			try { Thread.sleep(10); } catch(InterruptedException e) { return false; }
		}
	}

	public static void cho(long ms)
	{
		cho(() -> false, ms);
	}

	/** Chờ tới ms cho tới khi không còn luồng nào do lop mở còn đứng trong Looper.loop(); đúng nếu hết. */
	public static boolean hetLuongTreo(Class<?> lop, long ms)
	{
		return cho(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(e -> e.getKey() != Thread.currentThread()
				&& java.util.Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().equals("android.os.Looper") && f.getMethodName().equals("loop"))
				&& java.util.Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().startsWith(lop.getName()))), ms);
	}

	/** Chờ tới khi hộp thoại mới nhất (không phải hộp "đang xử lý") hiện một thông báo; trả về thông báo đó. */
	public static String choThongBao(long ms)
	{
		cho(() -> thongBao() != null, ms);
		return thongBao();
	}

	public static String thongBao()
	{
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if(d == null || !d.isShowing() || d instanceof android.app.ProgressDialog)
			return null;
		CharSequence m = shadowOf(d).getMessage();
		return m == null ? null : m.toString();
	}

	public static Dialog hopThoai()
	{
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	public static void dongHopThoai()
	{
		Dialog d = hopThoai();
		if(d != null)
			d.dismiss();
	}

	/** Tìm view theo tên id, rồi theo chữ hiển thị. */
	public static View tim(View goc, String ten)
	{
		List<View> all = new ArrayList<View>();
		duyet(goc, all);
		for(View v : all)
			if(tenId(v).equals(ten))
				return v;
		for(View v : all)
			if(v instanceof TextView && v.isShown() && ten.equals(((TextView) v).getText().toString()))
				return v;
		for(View v : all)
			if(v.isShown() && ten.equals(tenTheoThuTu(goc, v)))
				return v;
		return null;
	}

	/** Tên của view không có id: lớp và thứ tự trong các view đang hiện cùng lớp, vd. EditText#2. */
	public static String tenTheoThuTu(View goc, View v)
	{
		List<View> all = new ArrayList<View>();
		duyet(goc, all);
		int n = 0;
		for(View x : all)
			if(x.isShown() && tenId(x).isEmpty() && x.getClass() == v.getClass())
			{
				n++;
				if(x == v)
					return v.getClass().getSimpleName() + "#" + n;
			}
		return "";
	}

	public static View tim(Activity a, String ten)
	{
		View v = tim(a.getWindow().getDecorView(), ten);
		if(v == null)
			throw new AssertionError("Không thấy view " + ten + " trên " + a.getClass().getSimpleName());
		return v;
	}

	public static void duyet(View v, List<View> all)
	{
		all.add(v);
		if(v instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				duyet(((ViewGroup) v).getChildAt(i), all);
	}

	public static String tenId(View v)
	{
		if(v.getId() == View.NO_ID || (v.getId() >>> 24) != 0x7f)
			return "";
		try
		{
			return v.getResources().getResourceEntryName(v.getId());
		}
		catch(Exception e)
		{
			return "";
		}
	}

	public static void go(Activity a, String ten, String chu)
	{
		((TextView) tim(a, ten)).setText(chu);
	}

	public static void bam(Activity a, String ten)
	{
		tim(a, ten).performClick();
	}

	/** Vị trí từ cả GPS và mạng, qua LocationManager như máy thật. */
	public static void viTri(double lat, double lon)
	{
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		for(String p : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER })
		{
			Location loc = new Location(p);
			loc.setLatitude(lat);
			loc.setLongitude(lon);
			loc.setAccuracy(5);
			loc.setTime(System.currentTimeMillis());
			loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(lm).simulateLocation(loc);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Màn hình mà a vừa mở (chờ tới ms), đã dựng xong; null nếu không có. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> moTiep(Activity a, long ms)
	{
		final Intent[] next = new Intent[1];
		cho(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null, ms);
		if(next[0] == null || next[0].getComponent() == null)
			return null;
		try
		{
			Class<T> c = (Class<T>) Class.forName(next[0].getComponent().getClassName());
			return Robolectric.buildActivity(c, next[0]).setup();
		}
		catch(ClassNotFoundException e)
		{
			throw new AssertionError(e);
		}
	}

	public static ActivityController<LoginActivity> moDangNhap()
	{
		return Robolectric.buildActivity(LoginActivity.class).setup();
	}

	/** Đăng nhập rồi trả về màn hình chính đã nạp tuyến và khách hàng. */
	public static ActivityController<MainActivity> dangNhap(String ten, String matKhau)
	{
		MainActivity.khList = null;
		LoginActivity login = moDangNhap().get();
		go(login, "txtTenDangNhap", ten);
		go(login, "txtMatKhau", matKhau);
		bam(login, "btnDangNhap");
		ActivityController<MainActivity> main = moTiep(login, 15000);
		if(main == null)
			throw new AssertionError("Không vào được màn hình chính: " + thongBao());
		cho(() -> MainActivity.khList != null, 15000);
		return main;
	}

	/** Trên màn hình chính: chọn tuyến có tên chứa tenTuyen (null: giữ tuyến hôm nay) rồi khách hàng có tên chứa tenKh. */
	public static void chonKhachHang(MainActivity main, String tenTuyen, String tenKh)
	{
		android.widget.Spinner tuyen = (android.widget.Spinner) tim(main, "cboTuyen");
		cho(() -> tuyen.getCount() > 0, 15000);
		for(int i = 0; tenTuyen != null && i < tuyen.getCount(); i++)
			if(tuyen.getItemAtPosition(i).toString().contains(tenTuyen) && tuyen.getSelectedItemPosition() != i)
			{
				MainActivity.khList = null;
				tuyen.setSelection(i);
			}
		cho(() -> MainActivity.khList != null, 15000);
		android.widget.Spinner kh = (android.widget.Spinner) tim(main, "cboKhachHang");
		for(int i = 0; i < kh.getCount(); i++)
			if(kh.getItemAtPosition(i).toString().contains(tenKh))
				kh.setSelection(i);
		shadowOf(Looper.getMainLooper()).idle();
		if(main.info.currentKh == null)
			throw new AssertionError("Không chọn được khách hàng " + tenKh);
	}
}
