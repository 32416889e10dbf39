/*
 * Robolectric tests of the change-password screen opened from the main menu. luu closes any open
 * dialog, fills the old, new and confirmation fields, presses btnSave and returns the message
 * shown. The first test changes the password, then tries the old password and expects a rejection
 * with no next screen, and then the new one and expects ddkdId "1". The second test tries a wrong
 * old password, a blank one, an empty confirmation and a mismatch, then checks that the DDKD row
 * in StubServer's data keeps its MATKHAU.
 */
package geso.activity;

import static geso.ThaoTac.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ThayDoiMatKhauActivityTest
{
	@Before
	public void setUp()
	{
		batDau();
	}

	private static ThayDoiMatKhauActivity moManHinh(ActivityController<MainActivity> main)
	{
		bam(main.get(), "Đổi mật khẩu");
		return (ThayDoiMatKhauActivity) moTiep(main.get(), 2000).get();
	}

	private static String luu(ThayDoiMatKhauActivity a, String cu, String moi, String xacNhan)
	{
		// Closing the previous dialog first lets choThongBao return the message of this save
		// rather than one still showing from the last call.
		dongHopThoai();
		go(a, "txtMatKhauCu", cu);
		go(a, "txtMatKhauMoi", moi);
		go(a, "txtMatKhauMoiConf", xacNhan);
		bam(a, "btnSave");
		return choThongBao(10000);
	}

	@Test
	public void doiMatKhauThiChiMatKhauMoiDangNhapDuoc()
	{
		ActivityController<MainActivity> main = dangNhap("nv01", "123");
		ThayDoiMatKhauActivity a = moManHinh(main);
		assertEquals("Đổi mật khẩu thành công!", luu(a, "123", "abc", "abc"));
		assertTrue(hetLuongTreo(ThayDoiMatKhauActivity.class, 5000));
		dongHopThoai();
		// Quay lại màn hình chính: thông báo không hiện lần nữa
		a.finish();
		main.pause().resume();
		assertNull(thongBao());

		LoginActivity login = moDangNhap().get();
		go(login, "txtTenDangNhap", "nv01");
		go(login, "txtMatKhau", "123");
		bam(login, "btnDangNhap");
		assertEquals("Tên đăng nhập hoặc mật khẩu không đúng!", choThongBao(10000));
		// With only 100 ms allowed, a null from moTiep means no activity was started after the
		// rejected login.
		assertNull(moTiep(login, 100));
		dongHopThoai();

		assertEquals("1", dangNhap("nv01", "abc").get().info.ddkdId);
	}

	@Test
	public void matKhauCuSaiHoacNhapThieuHoacXacNhanKhac()
	{
		ThayDoiMatKhauActivity a = moManHinh(dangNhap("nv01", "123"));
		assertEquals("Mật khẩu cũ không đúng!", luu(a, "999", "abc", "abc"));
		// A lone space gets the same "not entered" message as an empty field.
		assertEquals("Bạn chưa nhập mật khẩu cũ", luu(a, " ", "abc", "abc"));
		assertEquals("Bạn chưa nhập xác nhận mật khẩu mới", luu(a, "123", "abc", ""));
		assertEquals("Mật khẩu mới và Xác nhận mật khẩu không trùng nhau", luu(a, "123", "abc", "abd"));
		// After four rejected saves the server still holds the original password for user 1.
		assertEquals("123", geso.server.StubServer.duLieu().bang("DDKD").timMot("PK_SEQ", "1").lay("MATKHAU"));
	}
}
