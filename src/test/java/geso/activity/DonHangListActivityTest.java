/*
 * Opens the order list from MainActivity after selecting a customer on route T1, and finds each
 * order's row by the "id - " prefix of its first text line. The tests check totals, filtering by
 * customer, opening a closed order, editing an open one and cancelling. The controller ds is kept
 * in a field so the edit test can stop and restart the list around the edit screen.
 * NhapDonHangActivityTest's static helpers are imported for changing quantities.
 */
package geso.activity;

import static geso.ThaoTac.*;
import static geso.activity.NhapDonHangActivityTest.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import geso.server.StubServer;

/** Issue 5: today's orders of nv01 (seed: 9 closed, 10 open for Cửa hàng Minh Phát, 11 deleted). */
@RunWith(RobolectricTestRunner.class)
public class DonHangListActivityTest
{
	/**
	 * Set by moDanhSach; valid only after it has run.
	 */
	ActivityController<DonHangListActivity> ds;

	@Before
	public void setUp()
	{
		batDau();
	}

	DonHangListActivity moDanhSach()
	{
		ActivityController<MainActivity> main = dangNhapChon("T1", "Cửa hàng Minh Phát");
		bam(main.get(), "Đơn hàng");
		ds = moTiep(main.get(), 5000);
		DonHangListActivity a = ds.get();
		// Waits until no dialog is showing and at least one row exists, so the load has finished.
		assertTrue(cho(() -> hopThoai() == null && ((LinearLayout) tim(a, "mainLayout")).getChildCount() > 0, 10000));
		return a;
	}

	/** The order's row: the left button, the text column (number - customer, address, total), the arrow. */
	static LinearLayout hang(DonHangListActivity a, String dhId)
	{
		LinearLayout ds = (LinearLayout) tim(a, "mainLayout");
		for(int i = 0; i < ds.getChildCount(); i++)
		{
			LinearLayout h = (LinearLayout) ds.getChildAt(i);
			// Matching "id - " keeps order 1 from matching 10 or 11.
			if(chu(h, 0).startsWith(dhId + " - "))
				return h;
		}
		// Returns null when no row matches; the wait lambdas below rely on this to keep polling.
		return null;
	}

	static String chu(LinearLayout hang, int dong)
	{
		return ((TextView) ((LinearLayout) hang.getChildAt(1)).getChildAt(dong)).getText().toString();
	}

	@Test
	public void danhSachDonHangHomNayVoiKhachHangDiaChiVaTongTien()
	{
		DonHangListActivity a = moDanhSach();
		// Three rows: the closed, open and deleted orders of today.
		assertEquals(3, ((LinearLayout) tim(a, "mainLayout")).getChildCount());
		LinearLayout h = hang(a, "10");
		assertEquals("10 - Cửa hàng Minh Phát", chu(h, 0));
		assertEquals("88 Pasteur, Phường Bến Nghé, Quận 1", chu(h, 1));
		assertEquals("216,000 đ", chu(h, 2));
		// A positive width rules out MATCH_PARENT and WRAP_CONTENT, so the text column has a fixed
		// pixel width.
		assertTrue(h.getChildAt(1).getLayoutParams().width > 0);
		assertEquals("11 - Đại lý Hồng Phúc", chu(hang(a, "11"), 0));
		assertTrue(hetLuongTreo(DonHangListActivity.class, 5000));
	}

	@Test
	public void locTheoKhachHangCoDauPhayTrongTen()
	{
		// A comma in another customer's name; filtering by Minh Phát must still leave only order
		// 10.
		StubServer.duLieu().bang("KHACHHANG").timMot("PK_SEQ", "101").dat("TEN", "Tạp hóa Thu Hà, chợ cũ");
		DonHangListActivity a = moDanhSach();
		Spinner kh = (Spinner) tim(a, "dsKhachhang");
		for(int i = 0; i < kh.getCount(); i++)
			if(kh.getItemAtPosition(i).equals("Cửa hàng Minh Phát"))
				kh.setSelection(i);
		assertTrue(cho(() -> ((LinearLayout) tim(a, "mainLayout")).getChildCount() == 1 && hang(a, "10") != null, 5000));
	}

	// Also the slip: a promotion giving two products (order 9: KM01 one gift, KM02 two)
	@Test
	public void xemDonHangDaChotVoiDongKhuyenMaiNhieuSanPham()
	{
		DonHangListActivity a = moDanhSach();
		hang(a, "9").performClick();
		HienThiDonHangActivity ht = (HienThiDonHangActivity) moTiep(a, 10000).get();
		TableLayout t = (TableLayout) tim(ht, "cndh_tbSpContent");
		// Five rows for order 9, including the gift lines; the last row is a gift product with
		// quantity 1.
		assertEquals(5, t.getChildCount());
		assertEquals("Bánh quy bơ 200g", ((TextView) ((TableRow) t.getChildAt(0)).getChildAt(0)).getText().toString());
		assertEquals("Kẹo gừng 120g", ((TextView) ((TableRow) t.getChildAt(4)).getChildAt(0)).getText().toString());
		assertEquals("1", ((TextView) ((TableRow) t.getChildAt(4)).getChildAt(2)).getText().toString());
	}

	@Test
	public void suaDonHangDangMoDanhSachHienTongMoi()
	{
		DonHangListActivity a = moDanhSach();
		hang(a, "10").performClick();
		ActivityController<NhapDonHangActivity> sua = moTiep(a, 10000);
		NhapDonHangActivity n = sua.get();
		assertTrue(cho(() -> hopThoai() == null, 10000));
		// The list is stopped while the edit screen is in front, as on a device, so restart and
		// resume below trigger the refresh being checked.
		ds.pause().stop();
		soLuong(n, "Bánh xốp kem dừa 150g", "10");
		bam(n, "btnLuu");
		assertNotNull(choThongBao(5000));
		((AlertDialog) hopThoai()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(cho(n::isFinishing, 10000));
		ds.restart().resume();
		// The raised quantity moves the total from 216,000 đ to 288,000 đ.
		assertTrue(cho(() -> hang(a, "10") != null && chu(hang(a, "10"), 2).equals("288,000 đ"), 10000));
	}

	@Test
	public void huyDonHangDangMoConTrongDanhSachLaDaHuy()
	{
		DonHangListActivity a = moDanhSach();
		// Child 0 is the row's left button, which asks to cancel.
		hang(a, "10").getChildAt(0).performClick();
		assertEquals("Bạn có chắc chắn muốn hủy đơn hàng không?", choThongBao(2000));
		((AlertDialog) hopThoai()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After confirming, the row stays but its button loses its listener, and the other two
		// orders are still listed.
		assertTrue(cho(() -> hopThoai() == null && hang(a, "10") != null && !hang(a, "10").getChildAt(0).hasOnClickListeners()
				&& hang(a, "11") != null && hang(a, "9") != null, 10000));
		// The server records status "2" for order 10.
		assertEquals("2", StubServer.duLieu().bang("DONHANG").timMot("PK_SEQ", "10").lay("TRANGTHAI"));
	}
}
