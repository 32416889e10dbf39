/*
 * Robolectric tests of order entry. moDonHang logs in, picks a route and customer, opens
 * NhapDonHangActivity from the main screen and waits until no dialog is showing. Products are
 * added through the picker with themSanPham, and quantities are typed into a row's third cell.
 * Results are read from the tbSpContent table, the dialogs and the DONHANG tables of StubServer.
 * Promotion tests continue into KhuyenMaiActivity through moChonKhuyenMai, which stops the order
 * screen until the test restarts it. The main and ndh fields keep the controllers so tests can
 * pause, resume or restart those screens.
 */
package geso.activity;

import static geso.ThaoTac.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import geso.server.Dong;
import geso.server.StubServer;

/** Issue 4: a new order from the main screen (Tạp hóa Thu Hà, route T1, unless said otherwise). */
@RunWith(RobolectricTestRunner.class)
public class NhapDonHangActivityTest
{
	ActivityController<MainActivity> main;
	ActivityController<NhapDonHangActivity> ndh;

	@Before
	public void setUp()
	{
		batDau();
	}

	NhapDonHangActivity moDonHang(String tuyen, String kh)
	{
		main = dangNhapChon(tuyen, kh);
		bam(main.get(), "Nhập đơn hàng");
		ndh = moTiep(main.get(), 5000);
		// The screen is used only after every dialog has closed; the assertion fails if one is
		// still showing after 15000.
		assertTrue(cho(() -> hopThoai() == null, 15000));
		return ndh.get();
	}

	/**
	 * Logs in and picks the customer. A route load started before the pick may answer after it:
	 * then wait for the picked route's customers and pick again.
	 */
	static ActivityController<MainActivity> dangNhapChon(String tuyen, String kh)
	{
		ActivityController<MainActivity> m = dangNhap("nv01", "123");
		try
		{
			chonKhachHang(m.get(), tuyen, kh);
		}
		catch(AssertionError e)
		{
			// A late route load can replace khList after the pick. The test waits until the wanted
			// customer name is in the list, then picks again passing null for the route.
			cho(() -> MainActivity.khList != null && MainActivity.khList.stream().anyMatch(k -> kh.equals(k.getTenKh())), 10000);
			chonKhachHang(m.get(), null, kh);
		}
		return m;
	}

	NhapDonHangActivity moDonHang()
	{
		return moDonHang("T1", "Tạp hóa Thu Hà");
	}

	/** The row whose name is ten: an order line, or (km) a red promotion row. */
	static TableRow dong(Activity a, String ten, boolean km)
	{
		TableLayout t = (TableLayout) tim(a, "tbSpContent");
		for(int i = 0; i < t.getChildCount(); i++)
		{
			TextView c = (TextView) ((TableRow) t.getChildAt(i)).getChildAt(0);
			// Name and colour must both match, because promotion rows are red; a product can
			// therefore appear both as an order line and as a red gift row.
			if(c.getText().toString().equals(ten) && (c.getCurrentTextColor() == Color.RED) == km)
				return (TableRow) t.getChildAt(i);
		}
		return null;
	}

	static String o(TableRow r, int cot)
	{
		return ((TextView) r.getChildAt(cot)).getText().toString();
	}

	static void soLuong(Activity a, String ten, String sl)
	{
		((TextView) dong(a, ten, false).getChildAt(2)).setText(sl);
	}

	/** Adds a product through the picker (a group button or "btnKtTonKho" for all). */
	static void themSanPham(Activity a, String nut, String ten)
	{
		bam(a, nut);
		// A one-element array lets the lambda hand back the view it found, because locals captured
		// by a lambda must be effectively final.
		View[] cb = new View[1];
		// Picker entries start with the product name followed by " - Giá:", so they are matched by
		// prefix.
		assertTrue(cho(() -> (cb[0] = timDau(a, ten + " - Giá:")) != null, 5000));
		cb[0].performClick();
		bam(a, "findSelected");
	}

	static View timDau(Activity a, String dau)
	{
		List<View> all = new java.util.ArrayList<View>();
		duyet(a.getWindow().getDecorView(), all);
		for(View v : all)
			if(v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().startsWith(dau))
				return v;
		return null;
	}

	static void bamNutHopThoai(int nut)
	{
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(nut).performClick();
	}

	/** The order saved last, when it is newer than the seed. */
	static Dong donMoi()
	{
		List<Dong> ds = StubServer.duLieu().bang("DONHANG").tatCa();
		// Assumes the table is not empty. Only a last row with PK_SEQ above 13 counts as new: 14
		// returns the row, 13 returns null.
		Dong d = ds.get(ds.size() - 1);
		return d.soThuc("PK_SEQ") > 13 ? d : null;
	}

	static List<Dong> kmCuaDon(Dong dh)
	{
		return StubServer.duLieu().bang("DONHANG_CTKM").tim("DONHANG_FK", dh.lay("PK_SEQ"));
	}

	@Test
	public void nhapSanPhamTuBoChonThayThanhTienVaTongSauChietKhau()
	{
		NhapDonHangActivity a = moDonHang();
		bam(a, "imgKeo");
		go(a, "inputSearch", "KẸO GUNG");
		// Upper-case text without the tone mark still gives exactly one match.
		assertEquals(1, ((ListView) tim(a, "listView1")).getAdapter().getCount());
		themSanPham(a, "imgKeo", "Kẹo gừng 120g");
		go(a, "ChietKhau", "10");
		soLuong(a, "Kẹo gừng 120g", "4");
		soLuong(a, "Bánh quy bơ 200g", "2");
		assertEquals("60,000", o(dong(a, "Kẹo gừng 120g", false), 3));
		assertEquals("500", o(dong(a, "Bánh quy bơ 200g", false), 1));
		// 4 ginger packs make 60,000 and 2 biscuit packs make 50,000, a total of 110,000; the 10%
		// discount leaves 99,000.
		assertEquals("99,000  vnđ", ((TextView) tim(a, "ThanhTien")).getText().toString());
	}

	@Test
	public void luuDonHangManHinhChinhBaoVaDonNamTrenServer()
	{
		NhapDonHangActivity a = moDonHang();
		soLuong(a, "Bánh quy bơ 200g", "3");
		bam(a, "btnLuu");
		assertEquals("Đơn hàng chưa áp khuyến mại, bạn có muốn áp khuyến mại cho đơn hàng?", choThongBao(5000));
		// NEGATIVE answers the promotion prompt with no, and the order is saved as it stands.
		bamNutHopThoai(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(cho(a::isFinishing, 10000));
		// Resuming the main screen brings up the save message with the new order number.
		main.pause().resume();
		Dong dh = donMoi();
		assertEquals("Lưu đơn hàng thành công!\nSố đơn hàng: " + dh.lay("PK_SEQ"), choThongBao(5000));
		assertEquals("101", dh.lay("KHACHHANG_FK"));
		assertEquals("3", StubServer.duLieu().bang("DONHANG_SANPHAM").timMot("DONHANG_FK", dh.lay("PK_SEQ")).lay("SOLUONG"));
	}

	@Test
	public void vuotTonKhoBiTuChoiTheoTraLoiCuaServer()
	{
		NhapDonHangActivity a = moDonHang();
		themSanPham(a, "imgBanh", "Bánh bông lan cuộn 300g");
		soLuong(a, "Bánh bông lan cuộn 300g", "8");
		bam(a, "btnApKhuyenMai");
		// The stock refusal comes from the server's reply, and no new order is stored.
		assertEquals("Các sản phẩm sau không đủ tồn kho:\n\t'Bánh bông lan cuộn 300g'", choThongBao(10000));
		assertEquals("Thông Báo", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertNull(donMoi());
	}

	// Slip G-NDH-2: the local figure is short, the server has enough now.
	@Test
	public void serverDuTonThiDonHangDiTiep()
	{
		NhapDonHangActivity a = moDonHang();
		themSanPham(a, "imgBanh", "Bánh bông lan cuộn 300g");
		soLuong(a, "Bánh bông lan cuộn 300g", "8");
		// Stock for product 3 at NPP 1 is raised to 50 on the server only, so the order goes
		// through although the local figure is short.
		StubServer.duLieu().bang("KHO").timMot("NPP_FK", "1", "SANPHAM_FK", "3").dat("SOLUONG", "50");
		bam(a, "btnApKhuyenMai");
		assertTrue(cho(a::isFinishing, 15000));
		assertEquals("8", StubServer.duLieu().bang("DONHANG_SANPHAM").timMot("DONHANG_FK", donMoi().lay("PK_SEQ")).lay("SOLUONG"));
	}

	// Slip G-NDH-1
	@Test
	public void luuKhongCoSoLuongKhongKhoaManHinh()
	{
		NhapDonHangActivity a = moDonHang();
		bam(a, "btnLuu");
		assertEquals("Không có sản phẩm nào được nhập số lượng", choThongBao(5000));
		dongHopThoai();
		// After the refusal the screen stays usable and a second press gives the same message.
		assertTrue(tim(a, "btnApKhuyenMai").isEnabled());
		assertEquals(View.VISIBLE, tim(a, "wrapLayout").getVisibility());
		bam(a, "btnLuu");
		assertEquals("Không có sản phẩm nào được nhập số lượng", choThongBao(5000));
	}

	@Test
	public void apKhuyenMaiHienDongQuaVaChietKhauMauDo()
	{
		NhapDonHangActivity a = moDonHang();
		themSanPham(a, "imgPie", "Bánh pie sô-cô-la 6 cái");
		soLuong(a, "Bánh pie sô-cô-la 6 cái", "5");
		soLuong(a, "Bánh quy bơ 200g", "10");
		bam(a, "btnApKhuyenMai");
		assertTrue(cho(a::isFinishing, 15000));
		// The gift row shows 1 in its quantity cell, and the red KM03 row shows 9000 in the same
		// cell.
		assertEquals("1", o(dong(a, "Kẹo sữa mềm 250g", true), 2));
		assertEquals("9000", o(dong(a, "KM03", true), 2));
		// Two promotions are stored for the new order.
		assertEquals(2, kmCuaDon(donMoi()).size());
		assertTrue(hetLuongTreo(NhapDonHangActivity.class, 5000));
	}

	@Test
	public void chuongTrinhTrungBayDuocChon()
	{
		NhapDonHangActivity a = moDonHang("T2", "Đại lý Hồng Phúc");
		themSanPham(a, "imgPie", "Bánh pie sô-cô-la 6 cái");
		soLuong(a, "Bánh pie sô-cô-la 6 cái", "2");
		soLuong(a, "Kẹo dẻo trái cây 100g", "10");
		bam(a, "btnApKhuyenMai");
		// ProgressDialog is a subclass of AlertDialog, so it is excluded to wait for the list
		// dialog itself.
		assertTrue(cho(() -> hopThoai() instanceof AlertDialog && !(hopThoai() instanceof android.app.ProgressDialog), 10000));
		CharSequence[] muc = shadowOf((AlertDialog) hopThoai()).getItems();
		assertEquals("TB01", muc[0].toString());
		assertEquals("TB02", muc[1].toString());
		AlertDialog chon = (AlertDialog) hopThoai();
		// Item 1 is TB02; picking it closes the list and the order is saved with that scheme.
		shadowOf(chon).clickOnItem(1);
		assertFalse(chon.isShowing());
		assertTrue(cho(a::isFinishing, 10000));
		assertEquals("TB02", kmCuaDon(donMoi()).get(0).lay("SCHEME"));
	}

	/** Applies promotions and follows the order screen into KhuyenMaiActivity. */
	KhuyenMaiActivity moChonKhuyenMai(NhapDonHangActivity a)
	{
		bam(a, "btnApKhuyenMai");
		ActivityController<KhuyenMaiActivity> km = moTiep(a, 10000);
		assertNotNull(km);
		// The order screen is paused and stopped, as it would be behind KhuyenMaiActivity; tests
		// restart it later to read the gift rows.
		ndh.pause().stop();
		return km.get();
	}

	@Test
	public void chonQuaDieuChinhChuongTrinhDungChungRoiLuu()
	{
		NhapDonHangActivity a = moDonHang();
		themSanPham(a, "imgBanh", "Bánh xốp kem dừa 150g");
		soLuong(a, "Bánh xốp kem dừa 150g", "24");
		soLuong(a, "Kẹo dẻo trái cây 100g", "20");
		KhuyenMaiActivity km = moChonKhuyenMai(a);
		assertEquals(3, km.rows.size());
		km.rows.get(2).btnUp.performClick();
		bam(km, "btnDieuChinh");
		// After btnUp on the third row and btnDieuChinh, the list must drop to two rows with
		// checkDung false before saving is allowed.
		assertTrue(cho(() -> km.rows.size() == 2 && !km.checkDung, 10000));
		assertTrue(hetLuongTreo(KhuyenMaiActivity.class, 5000));
		// One unit is chosen for each of the two gifts in the second row.
		km.rows.get(1).spSlList.get(0).setText("1");
		km.rows.get(1).spSlList.get(1).setText("1");
		bam(km, "btnSave");
		assertTrue(km.isFinishing());
		// The restarted order screen shows the chosen gifts as red rows and then finishes saving.
		ndh.restart().resume();
		assertEquals("2", o(dong(a, "Bánh xốp kem dừa 150g", true), 2));
		assertEquals("1", o(dong(a, "Kẹo gừng 120g", true), 2));
		assertTrue(cho(a::isFinishing, 10000));
		List<Dong> kmDon = kmCuaDon(donMoi());
		assertEquals(3, kmDon.size());
		// Three promotion rows are stored, with KM05 first.
		assertEquals("KM05", kmDon.get(0).lay("SCHEME"));
	}

	@Test
	public void tongQuaChonVuotMucDuocHuongBiTuChoi()
	{
		NhapDonHangActivity a = moDonHang();
		soLuong(a, "Kẹo dẻo trái cây 100g", "20");
		KhuyenMaiActivity km = moChonKhuyenMai(a);
		km.rows.get(0).spSlList.get(0).setText("3");
		bam(km, "btnSave");
		// Three units against an allowance of 2 is refused, and the promotion screen stays open.
		assertEquals("Tổng lượng sản phẩm CTKM 1 vượt quá số lượng cho phép (2)", choThongBao(2000));
		assertFalse(km.isFinishing());
	}

	@Test
	public void luuTruocDieuChinhKhiDungChungSanPhamBiTuChoi()
	{
		NhapDonHangActivity a = moDonHang();
		themSanPham(a, "imgBanh", "Bánh xốp kem dừa 150g");
		soLuong(a, "Bánh xốp kem dừa 150g", "24");
		KhuyenMaiActivity km = moChonKhuyenMai(a);
		bam(km, "btnSave");
		// Saving while promotions still share a product is refused until btnDieuChinh has been
		// pressed.
		assertEquals("Có chương trình khuyến mại dùng chung sản phẩm. Bạn phải nhấn 'Điều Chỉnh' trước !", choThongBao(2000));
		assertFalse(km.isFinishing());
	}

	@Test
	public void chuongTrinhKhuyenMaiTuMenuChinhVaTuDonHang()
	{
		main = dangNhap("nv01", "123");
		bam(main.get(), "Chương trình khuyến mãi");
		CtkmActivity ct = (CtkmActivity) moTiep(main.get(), 5000).get();
		String[] html = new String[1];
		assertTrue(cho(() -> shadowOf((WebView) tim(ct, "webview")).getLastLoadDataWithBaseURL() != null
				&& (html[0] = shadowOf((WebView) tim(ct, "webview")).getLastLoadDataWithBaseURL().data).contains("KM01"), 10000));
		assertTrue(html[0].contains("TB02"));
		// KM06 must not be listed.
		assertFalse(html[0].contains("KM06"));
		assertTrue(hetLuongTreo(CtkmActivity.class, 5000));

		NhapDonHangActivity a = moDonHang();
		// Menu item 2 on the order screen opens CtkmActivity.
		shadowOf(a).clickMenuItem(2);
		assertEquals(CtkmActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
