/*
 * Robolectric test of DonHang.getSoDonHang_Offline. With no stored orders the next number is
 * 100000, and after order 100007 is stored for nv01 it is 100008, one above the stored PK_SEQ.
 */
package geso.model;

import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import geso.ThaoTac;
import geso.db.ODBH;
import geso.info.MainInfo;

/** The next order number offline. */
@RunWith(RobolectricTestRunner.class)
public class DonHangTest
{
	@Test
	public void soDonHangOfflineBatDauTu100000()
	{
		ThaoTac.batDau();
		Activity a = Robolectric.buildActivity(Activity.class).get();
		MainInfo info = new MainInfo();
		info.TenDangNhap = "nv01";
		// Called on an empty database, so 100000 is the number given when no order exists.
		assertEquals("100000", new DonHang().getSoDonHang_Offline(a, info));
		ODBH.info = info;
		ODBH db = new ODBH(a);
		db.InsertData("U_DONHANG", new String[] { "DANGNHAP", "PK_SEQ" }, new String[] { "nv01", "100007" });
		db.close();
		assertEquals("100008", new DonHang().getSoDonHang_Offline(a, info));
	}
}
