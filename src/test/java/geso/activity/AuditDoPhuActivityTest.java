/*
 * Drives the coverage-audit screen through Robolectric the way a user would. Each test logs in as
 * nv01 and opens the menu from MainActivity, then ticks a product in the product table, types a
 * customer and saves. It then checks the DOPHU rows the stub server recorded or the message shown.
 * moAudit and bangSp are shared by the tests, and bangSp also serves as the wait for the table to
 * fill. The last two tests control the stub server itself, one by holding its class lock and one
 * by stopping it, to check that loading happens off the UI thread and that failure is reported.
 */
package geso.activity;

import static geso.ThaoTac.*;
import static org.junit.Assert.*;

import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import geso.server.Dong;
import geso.server.StubServer;
import geso.server.TienIch;

@RunWith(RobolectricTestRunner.class)
public class AuditDoPhuActivityTest
{
	@Before
	public void setUp()
	{
		batDau();
		// The customer list is static on MainActivity, so it survives between tests unless cleared
		// here.
		MainActivity.khList = null;
	}

	/** Menu "Audit độ phủ" with route T1 picked. */
	static AuditDoPhuActivity moAudit()
	{
		MainActivity main = dangNhap("nv01", "123").get();
		chonKhachHang(main, "T1", "Thu Hà");
		bam(main, "Audit độ phủ");
		return (AuditDoPhuActivity) moTiep(main, 5000).get();
	}

	static TableLayout bangSp(AuditDoPhuActivity a)
	{
		TableLayout bang = (TableLayout) tim(a, "adDp_tbSpContent");
		// Rows arrive asynchronously, so callers must pass through this wait before reading
		// children; a table still empty after 10 s fails the test.
		assertTrue(cho(() -> bang.getChildCount() > 0, 10000));
		return bang;
	}

	@Test
	public void auditMotKhachHang()
	{
		AuditDoPhuActivity a = moAudit();
		// Child 1 of the table, and child 1 of that row, are taken as the product checkbox; the
		// DOPHU assertion below expects that row to be product 2.
		TableRow dong = (TableRow) bangSp(a).getChildAt(1);
		((CheckBox) dong.getChildAt(1)).performClick();
		go(a, "adDpAutoKhachhang", "Tạp hóa Thu Hà [ 101 ]");
		bam(a, "adDp_btnLuu");
		assertEquals("Cập nhật thông tin thành công", choThongBao(10000));

		// Today's DOPHU rows for customer 101; exactly one row shows the single ticked product was
		// saved once.
		List<Dong> dophu = StubServer.duLieu().bang("DOPHU").tim("KHACHHANG_FK", "101", "NGAY", TienIch.homNay());
		assertEquals(1, dophu.size());
		assertEquals("2", dophu.get(0).lay("SANPHAM_FK"));
		assertTrue(hetLuongTreo(AuditDoPhuActivity.class, 5000));
	}

	@Test
	public void khachHangLaVaChuaChonSanPham()
	{
		AuditDoPhuActivity a = moAudit();
		((CheckBox) ((TableRow) bangSp(a).getChildAt(1)).getChildAt(1)).performClick();
		// An unknown code and a bare partial name must both be refused with the same message; the
		// dialog is closed each round so the next choThongBao sees a fresh one.
		for(String kh : new String[] { "Khách lạ [ 999 ]", "Thu Hà" })
		{
			go(a, "adDpAutoKhachhang", kh);
			bam(a, "adDp_btnLuu");
			assertEquals("Khách hàng không hợp lệ, vui lòng chọn khách hàng trong danh sách xổ xuống", choThongBao(2000));
			dongHopThoai();
		}
		((CheckBox) ((TableRow) bangSp(a).getChildAt(1)).getChildAt(1)).performClick();
		go(a, "adDpAutoKhachhang", "Tạp hóa Thu Hà [ 101 ]");
		bam(a, "adDp_btnLuu");
		assertEquals("Vui lòng chọn sản phẩm", choThongBao(2000));
	}

	/** Online, the products come from the server, loaded off the UI thread: the screen is up before the server answers. */
	@Test
	public void sanPhamNapTuServerNgoaiLuongGiaoDien() throws Exception
	{
		MainActivity main = dangNhap("nv01", "123").get();
		CountDownLatch tha = new CountDownLatch(1), giu = new CountDownLatch(1);
		// the server answers one call at a time: holding its lock keeps the product call waiting
		new Thread(() -> {
			synchronized (StubServer.class)
			{
				// giu is counted down only once the lock is held, so the test knows the server is
				// blocked before opening the screen; the 20 s limit ends the hold if the test
				// fails before releasing it.
				giu.countDown();
				try { tha.await(20, TimeUnit.SECONDS); } catch (InterruptedException e) {}
			}
		}).start();
		giu.await();
		bam(main, "Audit độ phủ");
		AuditDoPhuActivity a = (AuditDoPhuActivity) moTiep(main, 5000).get();
		// An empty table here shows the screen was built while the product call was still blocked,
		// so the load did not block the UI thread.
		assertEquals(0, ((TableLayout) tim(a, "adDp_tbSpContent")).getChildCount());
		tha.countDown();
		bangSp(a);
	}

	@Test
	public void khongToiServerBaoKhongTaiDuocSanPham()
	{
		MainActivity main = dangNhap("nv01", "123").get();
		// The finally block restarts the server so later tests find it running even if the
		// assertion fails.
		StubServer.stop();
		try
		{
			bam(main, "Audit độ phủ");
			moTiep(main, 5000);
			assertEquals("Không thể tải danh sách sản phẩm. Vui lòng thử lại sau!", choThongBao(10000));
		}
		finally
		{
			StubServer.start();
		}
	}
}
