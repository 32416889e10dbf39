/*
 * Covers customer records opened from MainActivity's menu. The tests create a customer through
 * cascading area spinners and a map pin, and check the validation messages. They also edit a
 * customer loaded from the server, update name, address, phone and the active flag, and move a
 * customer to another route. After a child screen saves and finishes, quayVe clears
 * MainActivity.khList and runs pause then resume so the main screen reloads customers, and
 * khachHang then finds them by exact name. chon waits for a spinner's list to contain an item
 * before selecting it, which the province, district and ward spinners need because each fills
 * after the previous pick.
 */
package geso.activity;

import static geso.ThaoTac.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import geso.model.KhachHang;
import geso.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HoSoKhachHangTest
{
	@Before
	public void setUp()
	{
		batDau();
	}

	/** Chọn trong spinner id mục có chữ chua (chờ danh sách nạp xong). */
	static void chon(Activity a, String id, String chua)
	{
		Spinner sp = (Spinner) tim(a, id);
		// The search runs inside the wait, so it repeats until the item appears or 10 s pass.
		assertTrue("Không thấy '" + chua + "' trong " + id, cho(() -> {
			for(int i = 0; i < sp.getCount(); i++)
				if(sp.getItemAtPosition(i).toString().contains(chua))
				{
					// The selection is changed only when it differs from the current position.
					if(sp.getSelectedItemPosition() != i)
						sp.setSelection(i);
					return true;
				}
			return false;
		}, 10000));
		// A short pause lets a dependent spinner start loading after the pick.
		cho(200);
	}

	/** Màn hình con đã đóng: màn hình chính chạy lại onResume rồi nạp lại khách hàng. */
	static void quayVe(ActivityController<MainActivity> main, Activity con)
	{
		assertTrue(cho(() -> con.isFinishing(), 10000));
		// Nulling the list first makes the wait below see only a list loaded after resume.
		MainActivity.khList = null;
		main.pause().resume();
		assertTrue(cho(() -> MainActivity.khList != null, 10000));
	}

	static KhachHang khachHang(String ten)
	{
		// Exact name match, returning null when absent, which tests use to check that a customer
		// has left the list; khList must not be null here.
		for(KhachHang kh : MainActivity.khList)
			if(kh.getTenKh().equals(ten))
				return kh;
		return null;
	}

	@Test
	public void taoMoiKhachHangTheoDiaBanVaToaDoBanDo()
	{
		ActivityController<MainActivity> main = dangNhap("nv01", "123");
		bam(main.get(), "Tạo mới khách hàng");
		TaoMoiKhActivity tao = (TaoMoiKhActivity) moTiep(main.get(), 5000).get();
		// With two routes, 1 minus the preselected index picks the other one, e.g. postTaoMoiKH 0
		// gives 1.
		int tuyenKhac = 1 - MainActivity.postTaoMoiKH;
		((Spinner) tim(tao, "cbotuyenbanhang")).setSelection(tuyenKhac);
		chon(tao, "tinhthanh", "Hồ Chí Minh");
		chon(tao, "quanhuyen", "Quận 1");
		chon(tao, "phuongxa", "Bến Thành");
		chon(tao, "loaicuahangSpiner", "Tạp hóa");
		go(tao, "txtTenkhachhang", "Tạp hóa Mới Mở");
		go(tao, "txtDtkhachhang", "0909123456");

		// chưa có địa chỉ: bản đồ không tra địa chỉ (Geocoder dưới Robolectric chờ hết hạn)
		viTri(10.7712, 106.6955);
		// The location set just above is what the pin takes when the map is tapped; the form must
		// then hold lat 10.7712.
		bam(tao, "viewmap");
		ToadoKHMapActivity map = (ToadoKHMapActivity) moTiep(tao, 5000).get();
		cho(300);
		bam(map, "mapa");
		bam(map, "btnBack");
		// The chosen latitude is kept as a string in a static field of TaoMoiKhActivity.
		assertEquals("10.7712", TaoMoiKhActivity.lat);
		go(tao, "txtDckhachhang", "5 Lê Lai");

		bam(tao, "btnLuukh");
		quayVe(main, tao);
		// After saving, the main screen must reload and select the new customer on the route
		// chosen in the form.
		assertTrue(cho(() -> MainActivity.khList.size() > 1 && main.get().info.currentKh != null, 10000));
		assertEquals(tuyenKhac, ((Spinner) tim(main.get(), "cboTuyen")).getSelectedItemPosition());
		KhachHang moi = main.get().info.currentKh;
		assertEquals("Tạp hóa Mới Mở", moi.getTenKh());
		assertEquals(10.7712, moi.lat, 1e-6);
	}

	@Test
	public void taoMoiThieuTen()
	{
		ActivityController<MainActivity> main = dangNhap("nv01", "123");
		bam(main.get(), "Tạo mới khách hàng");
		TaoMoiKhActivity tao = (TaoMoiKhActivity) moTiep(main.get(), 5000).get();
		// The name is left empty; the screen must show the message and stay open.
		chon(tao, "tinhthanh", "Hà Nội");
		go(tao, "txtDtkhachhang", "0909123456");
		go(tao, "txtDckhachhang", "5 Lê Lai");
		bam(tao, "btnLuukh");
		assertEquals("Vui lòng nhập tên khách hàng", choThongBao(2000));
		assertFalse(tao.isFinishing());
	}

	@Test
	public void taoMoiKhiKhongCoTuyen()
	{
		// Deleting every route of salesperson 1 and clearing tbhList makes a fresh login load an
		// empty route list.
		StubServer.duLieu().bang("TUYENBANHANG").xoa(t -> t.lay("DDKD_FK").equals("1"));
		MainActivity.tbhList = null;
		LoginActivity login = moDangNhap().get();
		go(login, "txtTenDangNhap", "nv01");
		go(login, "txtMatKhau", "123");
		bam(login, "btnDangNhap");
		// Logs in through the login screen rather than dangNhap, waiting up to 15 s for the main
		// screen.
		MainActivity main = (MainActivity) moTiep(login, 15000).get();
		assertTrue(cho(() -> MainActivity.tbhList != null, 10000));
		bam(main, "Tạo mới khách hàng");
		TaoMoiKhActivity tao = (TaoMoiKhActivity) moTiep(main, 5000).get();
		go(tao, "txtTenkhachhang", "Tạp hóa Mới Mở");
		go(tao, "txtDtkhachhang", "0909123456");
		go(tao, "txtDckhachhang", "5 Lê Lai");
		bam(tao, "btnLuukh");
		assertEquals("Vui lòng chọn tuyến bán hàng", choThongBao(2000));
	}

	@Test
	public void banDoKhongCoQuyenViTriVanChamChonDiem()
	{
		ActivityController<MainActivity> main = dangNhap("nv01", "123");
		// Location permission is denied before the map opens; the map must open without a dialog
		// and still accept a tap.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		bam(main.get(), "Tạo mới khách hàng");
		TaoMoiKhActivity tao = (TaoMoiKhActivity) moTiep(main.get(), 5000).get();
		bam(tao, "viewmap");
		ToadoKHMapActivity map = (ToadoKHMapActivity) moTiep(tao, 5000).get();
		assertTrue(cho(() -> hopThoai() == null, 2000));
		bam(map, "mapa");
		assertTrue(((TextView) ((ViewGroup) tim(map, "mapa")).getChildAt(0)).getText().toString().contains("Ghim:"));
	}

	@Test
	public void suaKhachHangHienThongTinTuServer()
	{
		ActivityController<MainActivity> main = dangNhap("nv01", "123");
		chonKhachHang(main.get(), "T1", "Tạp hóa Bà Năm");
		bam(main.get(), "Sửa khách hàng");
		TaoMoiKhActivity sua = (TaoMoiKhActivity) moTiep(main.get(), 5000).get();
		Spinner px = (Spinner) tim(sua, "phuongxa");
		// The ward is the last spinner in the cascade, so waiting on it means the server's data
		// has filled the form.
		assertTrue(cho(() -> px.getSelectedItem() != null && px.getSelectedItem().equals("Phường Bến Thành"), 10000));
		assertEquals("Tạp hóa Bà Năm", ((TextView) tim(sua, "txtTenkhachhang")).getText().toString());
		assertEquals("Trong hẻm", ((Spinner) tim(sua, "vtch")).getSelectedItem());

		go(sua, "txtDtkhachhang", "0909000111");
		bam(sua, "btnLuukh");
		quayVe(main, sua);
		assertEquals("0909000111", khachHang("Tạp hóa Bà Năm").getSodienthoai());
	}

	@Test
	public void capNhatTenDiaChiDienThoaiVaHoatDong()
	{
		ActivityController<MainActivity> main = dangNhap("nv01", "123");
		chonKhachHang(main.get(), "T1", "Tạp hóa Thu Hà");
		// The customer is not in the current list until it is activated below.
		assertNull(khachHang("Quán nước Chú Tư"));
		bam(main.get(), "Cập nhật khách hàng");
		CapNhatKhachHangActivity cn = (CapNhatKhachHangActivity) moTiep(main.get(), 5000).get();
		chon(cn, "spinner", "Quán nước Chú Tư");
		CheckBox hoatDong = (CheckBox) tim(cn, "chkHoatDong");
		assertFalse(hoatDong.isChecked());
		hoatDong.setChecked(true);
		go(cn, "txtTenkhachhang", "Quán nước Chú Tư Mới");
		go(cn, "txtDckhachhang", "11 Tôn Thất Thiệp");
		go(cn, "txtDtkhachhang", "0903111999");
		bam(cn, "btnCapnhatkh");
		assertEquals("Cập nhật thông tin khách hàng thành công!", choThongBao(10000));
		assertTrue(hetLuongTreo(CapNhatKhachHangActivity.class, 5000));

		// quayVe waits for the screen to be finishing, so it is finished here.
		cn.finish();
		quayVe(main, cn);
		KhachHang kh = khachHang("Quán nước Chú Tư Mới");
		assertEquals("11 Tôn Thất Thiệp", kh.getDiachi());
		assertEquals("0903111999", kh.getSodienthoai());
	}

	@Test
	public void chuyenKhachHangSangTuyenKhac()
	{
		ActivityController<MainActivity> main = dangNhap("nv01", "123");
		chonKhachHang(main.get(), "T1", "Tạp hóa Bà Năm");
		bam(main.get(), "Cập nhật tuyến");
		CapNhatTbhActivity tbh = (CapNhatTbhActivity) moTiep(main.get(), 5000).get();
		chon(tbh, "tuyenbanhang", "T2");
		// With chkXoa ticked, the customer must disappear from the T1 list and be selectable under
		// T2.
		bam(tbh, "chkXoa");
		bam(tbh, "btnCapnhatkh");
		quayVe(main, tbh);
		assertTrue(hetLuongTreo(CapNhatTbhActivity.class, 5000));
		assertNull(khachHang("Tạp hóa Bà Năm"));
		chonKhachHang(main.get(), "T2", "Tạp hóa Bà Năm");
	}

	@Test
	public void chuyenTuyenChuaChonTuyen()
	{
		ActivityController<MainActivity> main = dangNhap("nv01", "123");
		chonKhachHang(main.get(), "T1", "Tạp hóa Bà Năm");
		bam(main.get(), "Cập nhật tuyến");
		CapNhatTbhActivity tbh = (CapNhatTbhActivity) moTiep(main.get(), 5000).get();
		// Saving without choosing a new route must show the message and keep the screen open.
		bam(tbh, "btnCapnhatkh");
		assertEquals("Vui lòng chọn tuyến bán hàng mới", choThongBao(2000));
		assertFalse(tbh.isFinishing());
	}
}
