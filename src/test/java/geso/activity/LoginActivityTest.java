/*
 * Robolectric tests of the login screen. Correct credentials open MainActivity with the menu
 * entries the server sends, while a wrong password or an empty username only shows a message. One
 * test checks that adding a newer VERSIONCODE row to PHIENBAN makes the update image appear once
 * the screen is reopened. Another checks that recreating the activity still leaves exactly one
 * location listener per provider.
 */
package geso.activity;

import static geso.ThaoTac.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import geso.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest
{
	@Before
	public void setUp()
	{
		batDau();
	}

	@Test
	public void dangNhapDungMoManHinhChinhVoiMenuCuaServer()
	{
		MainActivity main = dangNhap("nv01", "123").get();
		assertNotNull(tim(main, "Viếng thăm"));
		assertNotNull(tim(main, "Nhật ký đồng bộ"));
		// The staff id 1 must be stored after logging in as nv01.
		assertEquals("1", main.info.ddkdId);
	}

	@Test
	public void saiMatKhauHienThongBaoCuaServer()
	{
		LoginActivity login = moDangNhap().get();
		go(login, "txtTenDangNhap", "nv01");
		go(login, "txtMatKhau", "sai");
		bam(login, "btnDangNhap");
		String msg = choThongBao(10000);
		assertNotNull(msg);
		// The message has to be the server's own reply, not the text shown when the connection
		// fails.
		assertFalse(msg.equals("Không thể kết nối server!"));
		// A null result means no follow-up activity was started within 100.
		assertNull(moTiep(login, 100));
	}

	@Test
	public void thieuTenDangNhap()
	{
		LoginActivity login = moDangNhap().get();
		go(login, "txtMatKhau", "123");
		bam(login, "btnDangNhap");
		assertEquals("Vui lòng nhập tên đăng nhập", choThongBao(2000));
	}

	@Test
	public void phienBanMoiHienHinhCapNhat()
	{
		LoginActivity login = moDangNhap().get();
		View hinh = tim(login, "ImageViewUpdateVs");
		cho(1000);
		// With only the seeded version, the update image is not visible after a 1000 wait.
		assertNotEquals(View.VISIBLE, hinh.getVisibility());

		// A VERSIONCODE 5 row makes the server report a newer version when the login screen is
		// opened again.
		StubServer.duLieu().bang("PHIENBAN").them("VERSIONCODE", "5");
		login = moDangNhap().get();
		View hinhMoi = tim(login, "ImageViewUpdateVs");
		assertTrue(cho(() -> hinhMoi.getVisibility() == View.VISIBLE, 10000));
		assertTrue(hetLuongTreo(LoginActivity.class, 5000));
	}

	@Test
	public void xoayManHinhVanChiMotCapTheoDoiViTri()
	{
		ActivityController<LoginActivity> login = moDangNhap();
		// recreate plays the part of a rotation; listeners registered again without being removed
		// would raise the counts below to 2.
		login.recreate();
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
	}
}
