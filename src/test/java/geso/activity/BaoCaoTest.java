/*
 * Opens each report screen from MainActivity's menu after seeding orders in the stub server's
 * DONHANG and DONHANG_SANPHAM tables, then checks what the screen shows. Most reports render HTML
 * into a WebView, read back through Robolectric's shadow, while the route sales report fills a
 * TableLayout. Date pickers are three spinners, set year first, then month, then day, and the
 * day-31 tests check the day spinner is clamped when a shorter month is chosen. ShadowWebViewLuong
 * is swapped in for one test to record page loads made off the main looper. Tests that stop the
 * server or set system properties undo it in finally or tearDown.
 */
package geso.activity;

import static geso.ThaoTac.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import geso.server.Bang;
import geso.server.StubServer;

/** Các báo cáo, mở từ menu của màn hình chính như người dùng. */
@RunWith(RobolectricTestRunner.class)
public class BaoCaoTest
{
	/**
	 * Taken once when the class is initialized; every seeded date and expected date string is
	 * derived from it.
	 */
	static final LocalDate HOM_NAY = LocalDate.now();

	@Before
	public void setUp()
	{
		batDau();
	}

	@After
	public void tearDown()
	{
		// Only some tests set the real-spinner-selection property; clearing it keeps it from
		// changing spinner behaviour in later tests.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/** Mở màn hình của menu tenMenu từ màn hình chính (đã chọn khách hàng tenKh nếu khác null). */
	static Activity mo(String tenMenu, String tenTuyen, String tenKh)
	{
		// còn lại từ phép thử trước: dangNhap chờ danh sách khách hàng mới
		MainActivity.khList = null;
		MainActivity main = dangNhap("nv01", "123").get();
		// A null customer skips route and customer selection for reports that need none; tenTuyen
		// is then unused.
		if(tenKh != null)
			chonKhachHang(main, tenTuyen, tenKh);
		bam(main, tenMenu);
		return moTiep(main, 5000).get();
	}

	/** HTML mà WebView nhận lần gần nhất, chờ tới khi dieuKien đúng. */
	static String html(Activity a, Predicate<String> dieuKien)
	{
		WebView w = (WebView) tim(a, "webview");
		// The one-slot array lets the lambda keep the last page it tested, since a lambda cannot
		// assign a local variable.
		String[] h = new String[1];
		cho(() -> shadowOf(w).getLastLoadDataWithBaseURL() != null
				&& dieuKien.test(h[0] = shadowOf(w).getLastLoadDataWithBaseURL().data), 10000);
		// The wait's result is ignored; these two assertions give the failure message instead,
		// either no page at all or the last page that did not match.
		assertNotNull("WebView chưa nhận trang nào", h[0]);
		assertTrue("Trang không như chờ: " + h[0], dieuKien.test(h[0]));
		return h[0];
	}

	static String html(Activity a, String chua)
	{
		// Shorthand: wait until the latest page contains the given text.
		return html(a, h -> h.contains(chua));
	}

	/** Một đơn hàng của nv01 (một dòng sản phẩm), như khi lưu từ màn hình nhập đơn. */
	static void themDon(String khId, LocalDate ngay, String trangThai, String spId, int soLuong, int gia)
	{
		Bang dh = StubServer.duLieu().bang("DONHANG");
		// Seeds an order for salesperson 1 and distributor 1 with zero discount; its generated
		// PK_SEQ links the single product line. Example: 3 at 25000 gives the 75,000 line
		// doanhSoTrongKy expects.
		String id = dh.them("DDKD_FK", "1", "NPP_FK", "1", "KHACHHANG_FK", khId, "NGAYNHAP", ngay.toString(),
				"TRANGTHAI", trangThai, "CHIETKHAU", "0").lay("PK_SEQ");
		StubServer.duLieu().bang("DONHANG_SANPHAM").them("DONHANG_FK", id, "SANPHAM_FK", spId, "SOLUONG", "" + soLuong,
				"DONGIA", "" + gia);
	}

	static void xoaDonCua(String khId)
	{
		// Removing a customer's existing orders makes the report totals depend only on what the
		// test adds.
		StubServer.duLieu().bang("DONHANG").xoa(d -> d.lay("KHACHHANG_FK").equals(khId));
	}

	static String tenSp(String spId)
	{
		return StubServer.duLieu().bang("SANPHAM").timMot("PK_SEQ", spId).lay("TEN");
	}

	/** Chọn ngày trên ba spinner ngày, tháng, năm (năm: mục 0 năm trước, mục 1 năm nay). */
	static void chonNgay(Activity a, String ngay, String thang, String nam, LocalDate d)
	{
		((Spinner) tim(a, nam)).setSelection(d.getYear() - HOM_NAY.getYear() + 1);
		// The year index is the offset from this year plus one, so last year is 0 and this year 1;
		// month and day are zero-based, e.g. 30 April is month 3, day 29. The 100 ms pause after
		// each pick lets the screen react before the next spinner changes.
		cho(100);
		((Spinner) tim(a, thang)).setSelection(d.getMonthValue() - 1);
		cho(100);
		((Spinner) tim(a, ngay)).setSelection(d.getDayOfMonth() - 1);
		cho(100);
	}

	/** Chọn ngày 31 tháng 1 năm của d, rồi chọn tháng của d (ngắn hơn) như người dùng; trả về ngày spinner ngày hiện. */
	static String chon31RoiThang(Activity a, String ngay, String thang, String nam, LocalDate d)
	{
		// Day 31 is valid in January, so the day spinner starts on 31 before the shorter month is
		// chosen; for 30 April it must fall back to 30.
		chonNgay(a, ngay, thang, nam, d.withMonth(1).withDayOfMonth(31));
		((Spinner) tim(a, thang)).setSelection(d.getMonthValue() - 1);
		cho(100);
		return (String) ((Spinner) tim(a, ngay)).getSelectedItem();
	}

	static String hienThi(LocalDate d)
	{
		// Same dd-MM-yyyy form the report prints after "Ngày nhập: ".
		return d.format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
	}

	@Test
	public void doanhSoTrongKy()
	{
		LocalDate truoc = HOM_NAY.minusDays(40);
		// An order 40 days back lies outside the default range, so it only appears after the
		// from-date is moved.
		themDon("105", truoc, "1", "1", 3, 25000);
		Activity bc = mo("Doanh số trong ngày", null, null);
		// Waiting for the default page first keeps the later wait from matching the initial page.
		html(bc, "Ngày nhập: " + hienThi(HOM_NAY));

		chonNgay(bc, "spinnerTN", "spinnerTT", "spinnerTNam", truoc);
		bam(bc, "btnSearch");
		String h = html(bc, "Ngày nhập: " + hienThi(truoc));
		// 3 × 25,000 = 75,000, printed with comma grouping.
		assertTrue(h, h.contains("<td>Tạp hóa Cô Ba</td> <td>3</td> <td  style=\"font-weight:bold;color:red;\">75,000</td>"));
		// The older date must come before today's in the page, so rows run oldest first.
		assertTrue(h, h.indexOf(hienThi(truoc)) < h.indexOf("Ngày nhập: " + hienThi(HOM_NAY)));
	}

	@Test
	public void tuNgaySauDenNgayBiTuChoi()
	{
		Activity bc = mo("Doanh số trong ngày", null, null);
		html(bc, "Tổng tiền");
		// Setting the to-date to yesterday while the from-date stays today makes from later than
		// to.
		chonNgay(bc, "spinnerDN", "spinnerDT", "spinnerDNam", HOM_NAY.minusDays(1));
		bam(bc, "btnSearch");
		assertEquals("Từ ngày phải nhỏ hơn hoặc bằng đến ngày", choThongBao(5000));
	}

	@Test
	public void ngay31RoiChonThangNganHon()
	{
		// 30 April of last year, year spinner index 0.
		LocalDate cuoiThang4 = LocalDate.of(HOM_NAY.getYear() - 1, 4, 30);
		themDon("105", cuoiThang4, "1", "1", 3, 25000);
		Activity bc = mo("Doanh số trong ngày", null, null);
		html(bc, "Tổng tiền");
		// Both the from and to day spinners must clamp 31 to 30 when switching from January to
		// April.
		assertEquals("30", chon31RoiThang(bc, "spinnerTN", "spinnerTT", "spinnerTNam", cuoiThang4));
		assertEquals("30", chon31RoiThang(bc, "spinnerDN", "spinnerDT", "spinnerDNam", cuoiThang4));
		bam(bc, "btnSearch");
		String h = html(bc, "Ngày nhập: " + hienThi(cuoiThang4));
		assertTrue(h, h.contains("<td>Tạp hóa Cô Ba</td>"));
	}

	@Test
	public void chiTietDonHangTheoTrangThai()
	{
		themDon("105", HOM_NAY, "0", "3", 2, 42000);
		Activity bc = mo("Chi tiết đơn hàng", null, null);
		String h = html(bc, "Tạp hóa Cô Ba");
		// 2 × 42,000 = 84,000; status "0" is shown as "Chưa chốt".
		assertTrue(h, h.contains(" - Chưa chốt</td> <td  style=\"font-weight:bold;\">84,000</td>"));
		assertTrue(h, h.contains("<td>" + tenSp("3") + "</td> <td>2</td> <td  style=\"font-weight:bold;\">84,000</td>"));

		((Spinner) tim(bc, "spinnerTrangThai")).setSelection(1);
		cho(100);
		bam(bc, "btnSearch");
		// After choosing status index 1, the new page must drop customer 105's open order and show
		// only "Đã chốt" rows.
		h = html(bc, x -> !x.contains("Tạp hóa Cô Ba"));
		assertTrue(h, h.contains(" - Đã chốt</td>") && !h.contains("Chưa chốt"));
		assertTrue(hetLuongTreo(BaoCaoChiTietDonHangActivity.class, 5000));
	}

	@Test
	public void chiTietNgay31RoiChonThangNganHon()
	{
		LocalDate thang2 = LocalDate.of(HOM_NAY.getYear() - 1, 2, 1);
		// The last day of February last year is 28 or 29 depending on leap year, so the expected
		// clamp is computed rather than fixed.
		LocalDate cuoiThang2 = thang2.withDayOfMonth(thang2.lengthOfMonth());
		themDon("105", cuoiThang2, "0", "3", 2, 42000);
		Activity bc = mo("Chi tiết đơn hàng", null, null);
		html(bc, "Tạp hóa");
		assertEquals("" + cuoiThang2.getDayOfMonth(), chon31RoiThang(bc, "spinnerTN", "spinnerTT", "spinnerTNam", cuoiThang2));
		// The to-date uses April instead, so the range covers the February order.
		assertEquals("30", chon31RoiThang(bc, "spinnerDN", "spinnerDT", "spinnerDNam", LocalDate.of(cuoiThang2.getYear(), 4, 30)));
		bam(bc, "btnSearch");
		String h = html(bc, hienThi(cuoiThang2));
		assertTrue(h, h.contains("Tạp hóa Cô Ba"));
	}

	@Test
	public void chiTietDonHangKhongToiServerBaoLoi()
	{
		Activity bc = mo("Chi tiết đơn hàng", null, null);
		// Waits for the first page before stopping the server, so the error comes from the search,
		// not from the initial load.
		html(bc, "Tạp hóa Thu Hà");
		StubServer.stop();
		try
		{
			bam(bc, "btnSearch");
			assertEquals("Không thể tải báo cáo chi tiết đơn hàng. Vui lòng thử lại sau!", choThongBao(10000));
		}
		finally
		{
			StubServer.start();
		}
	}

	@Test
	public void doanhSoTheoTuyenVaKhachHang()
	{
		// Spinner chọn như trên máy thật: đổi tháng chỉ tải lại một lần
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		// Set before the screen opens; tearDown clears it.
		xoaDonCua("105");
		themDon("105", HOM_NAY, "1", "1", 2, 25000);
		Activity bc = mo("Doanh số theo tuyến", null, null);
		TableLayout bang = (TableLayout) tim(bc, "dstbhcontent");
		// The table first lists the salesperson's routes, one row per tbhList entry.
		assertTrue(cho(() -> bang.getChildCount() == MainActivity.tbhList.size(), 10000));
		assertEquals(MainActivity.tbhList.get(0).getTen(), o(bang, 0, 0));

		Spinner tuyen = (Spinner) tim(bc, "dstbh");
		// Spinner index i maps to tbhList entry i - 1, so index 0 is a leading entry that is not a
		// route.
		for(int i = 1; i < tuyen.getCount(); i++)
			if(MainActivity.tbhList.get(i - 1).getId().equals("2"))
				tuyen.setSelection(i);
		// Once a route is picked, the first column heading becomes the customer-name heading.
		cho(() -> ((TextView) tim(bc, "dstColumTen")).getText().toString().equals("Tên khách hàng"), 5000);
		int dong = -1;
		for(int i = 0; i < bang.getChildCount(); i++)
			if(o(bang, i, 0).equals("Tạp hóa Cô Ba"))
				dong = i;
		assertTrue("Không có khách hàng của tuyến", dong >= 0);
		// 2 × 25,000, printed as 50.000 with dot grouping in this table, unlike the HTML reports.
		assertEquals("50.000", o(bang, dong, 2));

		// đổi số tháng: bảng vẫn là khách hàng của tuyến đã chọn
		android.app.AlertDialog dangTai = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) tim(bc, "thangSpiner")).setSelection(1);
		assertTrue(cho(() -> ShadowAlertDialog.getLatestAlertDialog() != dangTai && !ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
		assertEquals("Tên khách hàng", ((TextView) tim(bc, "dstColumTen")).getText().toString());
		for(int i = 0; i < bang.getChildCount(); i++)
			assertNotEquals(MainActivity.tbhList.get(0).getTen(), o(bang, i, 0));
		assertTrue(hetLuongTreo(DoanhSoTuyenActivity.class, 5000));
	}

	static String o(TableLayout bang, int dong, int cot)
	{
		// Reads the text at a row and column; every cell must be a TextView inside a TableRow.
		return ((TextView) ((TableRow) bang.getChildAt(dong)).getChildAt(cot)).getText().toString();
	}

	@Test
	public void thucDatVaChiTieu()
	{
		Activity bc = mo("Thực đạt & chỉ tiêu", null, null);
		String h = html(bc, "Nguyễn Văn An");
		assertTrue(h, h.contains("Nhà phân phối Bến Thành"));
		assertTrue(h, h.contains("<td class=\"v\">3.000.000</td>"));
	}

	/** Như WebView thật: ghi lại khi trang được nạp từ một luồng khác luồng giao diện. */
	@Implements(WebView.class)
	public static class ShadowWebViewLuong extends ShadowWebView
	{
		/**
		 * Both fields are volatile because loads may run on any thread while the test reads them
		 * from its own thread.
		 */
		static volatile int soLan;
		static volatile String luongKhac;

		@Implementation
		protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl)
		{
			soLan++;
			// Only the name of the last off-main thread is kept; null means every load ran on the
			// main looper.
			if(!Looper.getMainLooper().isCurrentThread())
				luongKhac = Thread.currentThread().getName();
			super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		}
	}

	@Test
	@Config(shadows = ShadowWebViewLuong.class)
	public void chiTieuVeTrenLuongGiaoDien()
	{
		// The static fields persist across tests, so they are reset before use.
		ShadowWebViewLuong.soLan = 0;
		ShadowWebViewLuong.luongKhac = null;
		Activity bc = mo("Thực đạt & chỉ tiêu", null, null);
		html(bc, "3.000.000");
		LocalDate thangTruoc = HOM_NAY.minusMonths(1);
		((Spinner) tim(bc, "spNam")).setSelection(thangTruoc.getYear() - HOM_NAY.getYear() + 1);
		((Spinner) tim(bc, "spThang")).setSelection(thangTruoc.getMonthValue() - 1);
		// At least two loads are needed: the initial page plus one after the month change. The
		// year index uses chonNgay's mapping, which matters when last month falls in last year.
		assertTrue(cho(() -> ShadowWebViewLuong.soLan >= 2, 10000));
		assertNull("WebView được vẽ từ luồng " + ShadowWebViewLuong.luongKhac, ShadowWebViewLuong.luongKhac);
	}

	@Test
	public void lichSuMuaHang()
	{
		xoaDonCua("104");
		themDon("104", HOM_NAY, "1", "3", 2, 42000);
		Activity ls = mo("Lịch sử mua hàng", "T2", "Siêu thị mini An Khang");
		String h = html(ls, "Siêu thị mini An Khang");
		assertTrue(h, h.contains("0903111004"));
		assertTrue(h, h.contains("<tr class=\"black\"> <td>" + tenSp("3") + "</td> <td>0</td> <td>84.000</td></tr>"));
	}

	@Test
	public void tenSanPhamCoDauDola()
	{
		xoaDonCua("104");
		// A product name with a dollar sign and a backslash must reach the page unchanged.
		StubServer.duLieu().bang("SANPHAM").timMot("PK_SEQ", "3").dat("TEN", "Bánh $1 \\ cuộn");
		themDon("104", HOM_NAY, "1", "3", 2, 42000);
		Activity ls = mo("Lịch sử mua hàng", "T2", "Siêu thị mini An Khang");
		String h = html(ls, "Siêu thị mini An Khang");
		assertTrue(h, h.contains("<td>Bánh $1 \\ cuộn</td>"));
	}

	/** Mở màn hình mà thiếu info: màn hình đóng lại, không luồng nào đổ vỡ. */
	@Test
	public void thieuInfoThiDongManHinh()
	{
		Thread.UncaughtExceptionHandler cu = Thread.getDefaultUncaughtExceptionHandler();
		Throwable[] loi = new Throwable[1];
		// Any uncaught exception on any thread is stored in loi instead of ending the run, so the
		// test can assert that none happened.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> loi[0] = e);
		try
		{
			for(Class<? extends Activity> lop : List.of(LichSuMuaHangActivity.class, KpiVifonActivity.class, DoanhSoTuyenActivity.class))
				assertTrue(lop.getSimpleName(), Robolectric.buildActivity(lop, new Intent()).setup().get().isFinishing());
			// Gives background threads 2 s to fail; the wait's result is ignored since the
			// assertion follows.
			cho(() -> loi[0] != null, 2000);
			assertNull("" + loi[0], loi[0]);
		}
		finally
		{
			// The previous handler is restored even when an assertion fails.
			Thread.setDefaultUncaughtExceptionHandler(cu);
		}
	}

	@Test
	public void khachHangChuaMuaHang()
	{
		xoaDonCua("105");
		mo("Lịch sử mua hàng", "T2", "Tạp hóa Cô Ba");
		// With customer 105's orders removed, the history screen must report that there are no
		// purchases.
		assertEquals("Khách hàng bạn chọn không có lịch sử mua hàng nào.", choThongBao(10000));
	}
}
