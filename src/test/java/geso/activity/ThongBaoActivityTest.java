/*
 * Robolectric tests of the notice screen, which opens from a single-choice dialog after a menu
 * tap. chonTuMenu, which TVCActivityTest also uses, taps the menu, waits for a plain AlertDialog,
 * clicks item i and returns the screen started. trangThai reads the server's TRANGTHAI for a
 * notice and user 1, and danhSachTraLoi joins the texts in layoutTraLoi. The tests cover marking a
 * notice as read, doing so while the server lock is held without delaying the screen, reading and
 * posting replies, opening a PDF attachment through a content URI, and the label of btnRefresh
 * switching with the reply view.
 */
package geso.activity;

import static geso.ThaoTac.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import geso.server.DuLieu;
import geso.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ThongBaoActivityTest
{
	@Before
	public void setUp()
	{
		batDau();
	}

	/** Như người dùng: bấm menu, chọn mục thứ i trong hộp chọn một, rồi trả về màn hình vừa mở. */
	static android.app.Activity chonTuMenu(MainActivity main, String menu, int i)
	{
		bam(main, menu);
		// ProgressDialog is a subclass of AlertDialog, so it is excluded; otherwise a loading
		// dialog shown first would be clicked as if it were the list.
		assertTrue(cho(() -> hopThoai() instanceof AlertDialog && !(hopThoai() instanceof android.app.ProgressDialog), 10000));
		shadowOf((AlertDialog) hopThoai()).clickOnItem(i);
		return moTiep(main, 5000).get();
	}

	static String trangThai(String thongBaoId)
	{
		return StubServer.duLieu().bang("THONGBAO_DDKD").timMot("THONGBAO_FK", thongBaoId, "DDKD_FK", "1").lay("TRANGTHAI");
	}

	static String danhSachTraLoi(android.app.Activity a)
	{
		StringBuilder sb = new StringBuilder();
		LinearLayout l = (LinearLayout) tim(a, "layoutTraLoi");
		for(int i = 0; i < l.getChildCount(); i++)
			sb.append(((TextView) l.getChildAt(i)).getText()).append('\n');
		return sb.toString();
	}

	@Test
	public void docThongBaoThiServerGhiDaDoc()
	{
		MainActivity main = dangNhap("nv01", "123").get();
		android.app.Activity tb = chonTuMenu(main, "Thông báo", 0);
		assertEquals("Họp giao ban đầu tháng", ((TextView) tim(tb, "textTieuDe")).getText().toString());
		// The TRANGTHAI value is polled for up to 5 s until it becomes "1".
		assertTrue(cho(() -> trangThai("1").equals("1"), 5000));
	}

	// slip: daDoc ran on the UI thread, where Android refuses the call; the screen must not wait for the server
	@Test
	public void danhDauDaDocKhongChanManHinh() throws Exception
	{
		MainActivity main = dangNhap("nv01", "123").get();
		bam(main, "Thông báo");
		assertTrue(cho(() -> hopThoai() instanceof AlertDialog && !(hopThoai() instanceof android.app.ProgressDialog), 10000));
		// dangGiu tells the test that the helper thread holds the lock, and tha lets the test
		// release it early once the timing is taken.
		CountDownLatch dangGiu = new CountDownLatch(1), tha = new CountDownLatch(1);
		// the server handles one call at a time under this lock: hold it (at most 3 s) while the screen opens
		new Thread(() -> {
			synchronized(StubServer.class)
			{
				dangGiu.countDown();
				// An interrupted wait is ignored, so the lock is released no later than 3 s after
				// it was taken.
				try { tha.await(3, TimeUnit.SECONDS); } catch(InterruptedException e) { }
			}
		}).start();
		// Waiting here ensures the lock is held before the item is clicked, so the measured time
		// includes any wait on the server.
		dangGiu.await();
		long t = System.currentTimeMillis();
		shadowOf((AlertDialog) hopThoai()).clickOnItem(0);
		assertNotNull(moTiep(main, 5000));
		long thoiGian = System.currentTimeMillis() - t;
		tha.countDown();
		// A screen that waited for the server would stay blocked until the 3 s hold ran out, which
		// is above the 2000 ms limit.
		assertTrue("màn hình chờ server " + thoiGian + " ms", thoiGian < 2000);
		// Once the lock is released, the read mark must still reach the server.
		assertTrue(cho(() -> trangThai("1").equals("1"), 5000));
	}

	@Test
	public void xemTraLoiVaTraLoi()
	{
		MainActivity main = dangNhap("nv01", "123").get();
		android.app.Activity tb = chonTuMenu(main, "Thông báo", 0);
		bam(tb, "btnXemTraLoi");
		assertTrue(cho(() -> danhSachTraLoi(tb).contains("(Trần Thị Bình - 2025-01-06 07:45:10)"), 5000));
		assertTrue(danhSachTraLoi(tb).startsWith("Đã nhận, em sẽ có mặt."));

		bam(tb, "btnTraLoi");
		assertEquals("Bạn chưa nhập câu trả lời!", choThongBao(2000));

		// The reply is padded with spaces, and the checks below expect the trimmed text both on
		// screen and in THONGBAO_TRALOI.
		go(tb, "txtTraLoi", "  Em đã nhận lịch họp  ");
		bam(tb, "btnTraLoi");
		assertTrue(cho(() -> "Gửi câu trả lời thành công!".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertTrue(cho(() -> danhSachTraLoi(tb).contains("Em đã nhận lịch họp\n(Nguyễn Văn An - "), 5000));
		// A successful send empties the input field.
		assertEquals("", ((TextView) tim(tb, "txtTraLoi")).getText().toString());
		assertNotNull(StubServer.duLieu().bang("THONGBAO_TRALOI").timMot("THONGBAO_FK", "1", "DDKD_FK", "1", "TRALOI", "Em đã nhận lịch họp"));
	}

	@Test
	public void moFileDinhKem() throws Exception
	{
		MainActivity main = dangNhap("nv01", "123").get();
		android.app.Activity tb = chonTuMenu(main, "Thông báo", 1);
		bam(tb, "XEM FILE ĐÍNH KÈM");
		// A one-element array lets the lambda store the intent it finds, because a lambda can only
		// capture effectively final locals.
		Intent[] xem = new Intent[1];
		assertTrue(cho(() -> (xem[0] = shadowOf(tb).getNextStartedActivity()) != null, 10000));
		assertEquals(Intent.ACTION_VIEW, xem[0].getAction());
		assertEquals("content", xem[0].getData().getScheme());
		assertEquals(tb.getString(geso.best.pdabibica.R.string.authoritiesstring), xem[0].getData().getAuthority());
		assertEquals("application/pdf", xem[0].getType());
		// The read grant is a bit in the flags, so it is tested with a mask.
		assertTrue((xem[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		File tep = new File(Environment.getExternalStorageDirectory(), "ctkm-thang.pdf");
		// The file handed to the viewer must be the server's attachment copied byte for byte into
		// external storage.
		assertArrayEquals(Files.readAllBytes(new File(DuLieu.thuMuc(), "thongbao/ctkm-thang.pdf").toPath()), Files.readAllBytes(tep.toPath()));
	}

	// slip: in the reply view the button reloads the replies, yet it kept the attachment's label
	@Test
	public void nutTaiLaiMangNhanTheoViec()
	{
		MainActivity main = dangNhap("nv01", "123").get();
		android.app.Activity tb = chonTuMenu(main, "Thông báo", 1);
		Button nut = (Button) tim(tb, "btnRefresh");
		// The label goes from the attachment text to "Tải lại" in the reply view and back again on
		// the second tap.
		assertEquals("XEM FILE ĐÍNH KÈM", nut.getText().toString());
		bam(tb, "btnXemTraLoi");
		assertEquals("Tải lại", nut.getText().toString());
		bam(tb, "btnXemTraLoi");
		assertEquals("XEM FILE ĐÍNH KÈM", nut.getText().toString());
	}
}
