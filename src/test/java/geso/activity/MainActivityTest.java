/*
 * Robolectric tests of the main screen. setUp logs in as nv01, and each test picks a route and
 * customer with chonKhachHang, sets the device position with viTri, presses a menu entry by its
 * title and checks the message and the rows in StubServer's tables. The static fields of
 * MainActivity and LoginActivity outlive a single test, so setUp resets them before logging in.
 * Geocoding runs under the GeocoderKhongDichVu shadow. The map and directions tests follow the
 * next started activity and read the URL given to its WebView.
 */
package geso.activity;

import static geso.ThaoTac.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import geso.GeocoderKhongDichVu;
import geso.model.KhachHang;
import geso.model.MyLocationService;
import geso.server.Bang;
import geso.server.Dong;
import geso.server.StubServer;

/** Màn hình chính: tuyến, khách hàng, viếng thăm, tọa độ, bản đồ, chỉ đường, nghỉ trưa, NPP, gửi vị trí. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderKhongDichVu.class)
public class MainActivityTest
{
	/**
	 * Kept so a test can pause and resume the main screen, which is what triggers the customer
	 * reload in banDoLuuToaDoRoiNapLaiKhachHang.
	 */
	ActivityController<MainActivity> mainCtl;
	MainActivity main;

	@Before
	public void setUp()
	{
		batDau();
		// các biến tĩnh còn lại từ test trước
		MainActivity.khList = null;
		MainActivity.khId = "";
		MainActivity.tbhCurrentId = "";
		MainActivity.needToReloadKhachHang = false;
		// The last known positions are cleared as well, so only the position set through viTri
		// counts.
		LoginActivity.gpsLocation = null;
		LoginActivity.networkLocation = null;
		mainCtl = dangNhap("nv01", "123");
		main = mainCtl.get();
	}

	Bang bang(String ten)
	{
		return StubServer.duLieu().bang(ten);
	}

	/** Bấm nút menu rồi đọc thông báo (đóng nó lại). */
	String menu(String ten)
	{
		// Any dialog left open is closed first, so choThongBao reads this press's message. The new
		// dialog is closed afterwards so the next call starts clean.
		dongHopThoai();
		bam(main, ten);
		String msg = choThongBao(10000);
		dongHopThoai();
		return msg;
	}

	@Test
	public void chonTuyenThiDanhSachKhachHangTheoTuyen()
	{
		chonKhachHang(main, "T1", "Minh Phát");
		assertEquals("102", main.info.khId);
		assertEquals("1", MainActivity.tbhCurrentId);
		assertEquals("Cửa hàng Minh Phát", MainActivity.khachhangLsId);
		assertEquals("0903111002", MainActivity.sdtLs);
		// khList holds one more entry than the three customers of route T1.
		assertEquals(3, MainActivity.khList.size() - 1);

		chonKhachHang(main, "T2", "Cô Ba");
		assertEquals("105", main.info.khId);
		assertEquals("2", MainActivity.tbhCurrentId);
		// postTaoMoiKH must point at the selected route in tbhList, here T2 with id 2.
		assertEquals(MainActivity.tbhList.get(MainActivity.postTaoMoiKH).getId(), "2");
		assertEquals("104", MainActivity.khList.get(1).getMaKh());
	}

	@Test
	public void viengThamGanKhachHangThanhCong()
	{
		chonKhachHang(main, "T1", "Thu Hà");
		// About 15 m from customer 101's stored point (10.7745, 106.704), which is inside the
		// allowed error.
		viTri(10.7746, 106.7041);
		assertTrue(menu("Viếng thăm").contains("Viếng thăm thành công!"));
		assertNotNull(bang("VIENGTHAM").timMot("KHACHHANG_FK", "101", "DDKD_FK", "1"));
		assertTrue(MainActivity.resetNearestLatLon);
	}

	@Test
	public void viengThamXaKhachHangBiTuChoi()
	{
		chonKhachHang(main, "T1", "Thu Hà");
		// About 0.9 km from the customer, so the visit is refused and no VIENGTHAM row appears.
		viTri(10.7800, 106.7100);
		String msg = menu("Viếng thăm");
		assertFalse(msg.contains("thành công"));
		assertTrue(msg.contains("xa hơn sai số"));
		assertTrue(bang("VIENGTHAM").tim("KHACHHANG_FK", "101").isEmpty());
	}

	@Test
	public void roiKhoiSauKhiViengTham()
	{
		chonKhachHang(main, "T1", "Thu Hà");
		viTri(10.7745, 106.7040);
		// Leaving before a visit is refused; after the visit the same press succeeds.
		assertTrue(menu("Rời khỏi").contains("chưa viếng thăm"));
		menu("Viếng thăm");
		assertTrue(menu("Rời khỏi").contains("thành công"));
		// The departure time must be filled on the visit row.
		assertFalse(bang("VIENGTHAM").timMot("KHACHHANG_FK", "101").lay("THOIGIANDI").isEmpty());
	}

	@Test
	public void xacDinhToaDoLanHaiBaoDaCoToaDo()
	{
		chonKhachHang(main, "T1", "Bà Năm");
		viTri(10.7750, 106.6950);
		// Customer 103 starts without coordinates, so the first press stores the current position.
		assertEquals("Cập nhật vị trí thành công!", menu("Xác định tọa độ"));
		Dong kh = bang("KHACHHANG").timMot("PK_SEQ", "103");
		assertEquals(10.775, Double.parseDouble(kh.lay("LAT")), 1e-6);
		assertEquals(106.695, Double.parseDouble(kh.lay("LON")), 1e-6);
		// khách hàng đang chọn được nạp lại với tọa độ mới: chỉ đường tới điểm vừa lưu
		assertTrue(cho(() -> MainActivity.khList.get(3).lat > 10, 10000));
		assertEquals("103", main.info.khId);

		// A second press is refused and the stored latitude stays the same.
		assertTrue(menu("Xác định tọa độ").contains("đã được xác định tọa độ"));
		assertEquals(10.775, Double.parseDouble(kh.lay("LAT")), 1e-6);
		viTri(10.78, 106.70);
		bam(main, "Chỉ đường");
		viewmap vm = (viewmap) moTiep(main, 5000).get();
		// The directions end at the stored point. Doubles print without trailing zeros, so 10.7750
		// appears as 10.775.
		assertTrue(shadowOf((WebView) tim(vm, "webmapview")).getLastLoadedUrl().endsWith("&daddr=10.775,106.695"));
	}

	@Test
	public void banDoLuuToaDoRoiNapLaiKhachHang()
	{
		chonKhachHang(main, "T1", "Bà Năm");
		viTri(10.7761, 106.6962);
		bam(main, "Bản đồ");
		ActivityController<ToadoKHMapActivity> mapCtl = moTiep(main, 5000);
		ToadoKHMapActivity map = mapCtl.get();
		assertEquals("103", map.khId);
		cho(500);
		bam(map, "mapa");
		bam(map, "btnLuuTD");
		assertTrue(cho(() -> map.isFinishing(), 10000));
		// The map activity is torn down and main is paused and resumed, after which the test waits
		// for khList to carry the new coordinates.
		mapCtl.pause().stop().destroy();
		mainCtl.pause().resume();
		assertTrue(cho(() -> MainActivity.khList.size() > 3 && MainActivity.khList.get(3).lat > 10, 10000));
		KhachHang kh = MainActivity.khList.get(3);
		assertEquals("103", kh.getMaKh());
		assertEquals(10.7761, kh.lat, 1e-6);
		assertEquals(106.6962, kh.lon, 1e-6);
		assertEquals("103", main.info.khId);
	}

	@Test
	public void chiDuongMoBanDoVoiHaiViTri()
	{
		chonKhachHang(main, "T1", "Thu Hà");
		viTri(10.77, 106.69);
		bam(main, "Chỉ đường");
		viewmap vm = (viewmap) moTiep(main, 5000).get();
		WebView web = (WebView) tim(vm, "webmapview");
		// saddr is the device position and daddr is customer 101's stored point; 106.7040 prints
		// as 106.704.
		assertEquals("http://maps.google.com/maps?saddr=10.77,106.69&daddr=10.7745,106.704", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void nghiTruaBatDauVaKetThuc()
	{
		// Ending a lunch break that never started is refused before the start/end pair is tried.
		assertTrue(menu("Kết thúc nghỉ trưa").contains("chưa bắt đầu"));
		assertTrue(menu("Nghỉ trưa").startsWith("Bắt đầu nghỉ trưa"));
		assertTrue(menu("Kết thúc nghỉ trưa").startsWith("Kết thúc nghỉ trưa"));
		Dong n = bang("NGHITRUA").timMot("DDKD_FK", "1");
		assertFalse(n.lay("KETTHUC").isEmpty());
	}

	@Test
	public void viengThamRoiKhoiVaToaDoNpp()
	{
		Dong npp = bang("NHAPHANPHOI").timMot("PK_SEQ", "1");
		// NPP 1's coordinates are blanked, so "Tọa độ NPP" stores the position from viTri; dat
		// returns the row, which allows chaining.
		npp.dat("LAT", "").dat("LON", "");
		viTri(10.7741, 106.7011);
		assertEquals("Cập nhật vị trí thành công!", menu("Tọa độ NPP"));
		assertEquals(10.7741, Double.parseDouble(npp.lay("LAT")), 1e-6);
		assertEquals("Viếng thăm thành công!", menu("Viếng thăm NPP"));
		assertEquals("Cập nhật thành công!", menu("Rời khỏi NPP"));
		assertFalse(bang("VIENGTHAM_NPP").timMot("NPP_FK", "1", "DDKD_FK", "1").lay("THOIGIANDI").isEmpty());
	}

	@Test
	public void viTriGuiLenServerSauKhiDangNhap()
	{
		// phần của hệ thống: chạy dịch vụ mà LoginActivity đã khởi động
		Intent dv = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(MyLocationService.class.getName(), dv.getComponent().getClassName());
		// Robolectric records the started service without running it, so the test builds it from
		// that intent and calls create and startCommand itself.
		Robolectric.buildService(MyLocationService.class, dv).create().startCommand(0, 1);
		viTri(10.7712, 106.7033);
		// The position reaches the server asynchronously, so the test waits up to 10000 for the
		// VITRI_DDKD row.
		assertTrue(cho(() -> bang("VITRI_DDKD").timMot("DDKD_FK", "1") != null, 10000));
		assertEquals(10.7712, Double.parseDouble(bang("VITRI_DDKD").timMot("DDKD_FK", "1").lay("LAT")), 1e-6);
	}
}
