/*
 * Robolectric tests of the stock-entry screen, which is reached from the main menu after logging
 * in and choosing a customer. moTonKho drives that path and waits for the product table
 * tbSpContent to fill, and both tests start from it. The first test filters products by typed text
 * and by a category image, picks one, enters a count, saves, and then reads the TONKHO_KH table in
 * StubServer's data. The second saves with no count entered and checks that the server table keeps
 * its row count. setUp clears the static MainActivity.khList so a customer list left by an earlier
 * test is not reused.
 */
package geso.activity;

import static geso.ThaoTac.*;
import static org.junit.Assert.*;

import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import geso.server.Dong;
import geso.server.StubServer;
import geso.server.TienIch;

@RunWith(RobolectricTestRunner.class)
public class NhapTonKhoActivityTest
{
	@Before
	public void setUp()
	{
		batDau();
		MainActivity.khList = null;
	}

	/** Menu "Tồn kho" for Tạp hóa Thu Hà (101), its product table loaded. */
	static NhapTonKhoActivity moTonKho()
	{
		MainActivity main = dangNhap("nv01", "123").get();
		chonKhachHang(main, "T1", "Thu Hà");
		bam(main, "Tồn kho");
		NhapTonKhoActivity a = (NhapTonKhoActivity) moTiep(main, 5000).get();
		TableLayout bang = (TableLayout) tim(a, "tbSpContent");
		// The rows are not there when moTiep returns, so the helper gives them up to 10 s to
		// appear before handing the activity back.
		assertTrue(cho(() -> bang.getChildCount() > 0, 10000));
		return a;
	}

	@Test
	public void demTonKhoTheoNhomVaLuu()
	{
		NhapTonKhoActivity a = moTonKho();
		TableLayout bang = (TableLayout) tim(a, "tbSpContent");
		bam(a, "btnKtTonKho");
		// tìm không phân biệt hoa thường và dấu
		go(a, "inputSearch", "KẸO GỪNG");
		assertTrue(cho(() -> tim(a.getWindow().getDecorView(), "Kẹo gừng 120g - Giá:15000 - Tồn:250") != null, 5000));
		go(a, "inputSearch", "");
		// Clearing the search and then tapping imgKeo must keep the first product's row on screen
		// and hide the other product's row.
		bam(a, "imgKeo");
		assertTrue(cho(() -> tim(a.getWindow().getDecorView(), "Kẹo gừng 120g - Giá:15000 - Tồn:250") != null, 5000));
		assertNull(tim(a.getWindow().getDecorView(), "Bánh quy bơ 200g - Giá:25000 - Tồn:500"));
		bam(a, "Kẹo gừng 120g - Giá:15000 - Tồn:250");
		bam(a, "findSelected");

		// After findSelected the chosen product is expected as the first row: column 0 holds its
		// name and column 2 the EditText for the quantity.
		TableRow dau = (TableRow) bang.getChildAt(0);
		assertEquals("Kẹo gừng 120g", ((TextView) dau.getChildAt(0)).getText().toString());
		((EditText) dau.getChildAt(2)).setText("7");
		bam(a, "btnApKhuyenMai");
		assertEquals("Cập nhật thông tin thành công", choThongBao(10000));

		// The saved count is looked up by customer 101, product 6 and today's date from
		// TienIch.homNay(), so the save must write that exact key with the text "7".
		Dong dem = StubServer.duLieu().bang("TONKHO_KH").timMot("KHACHHANG_FK", "101", "SANPHAM_FK", "6", "NGAY", TienIch.homNay());
		assertNotNull(dem);
		assertEquals("7", dem.lay("SOLUONG"));
		assertTrue(hetLuongTreo(NhapTonKhoActivity.class, 5000));
	}

	@Test
	public void luuKhongSoLuongBiTuChoi()
	{
		NhapTonKhoActivity a = moTonKho();
		// The row count is taken before pressing save, so the assertion that follows can show that
		// the rejected save wrote no row.
		int truoc = StubServer.duLieu().bang("TONKHO_KH").tatCa().size();
		bam(a, "btnApKhuyenMai");
		assertEquals("Vui lòng nhập số lượng cho ít nhất một sản phẩm", choThongBao(2000));
		assertEquals(truoc, StubServer.duLieu().bang("TONKHO_KH").tatCa().size());
	}
}
