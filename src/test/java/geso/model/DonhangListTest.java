/*
 * Robolectric test of DonhangList.getDonhangList_Offline. It stores one customer, one order 3 for
 * nv01, and two lines of order 3, one written under nv01 and one under nv02. It then expects a
 * single order whose total counts only nv01's line.
 */
package geso.model;

import static org.junit.Assert.*;

import android.app.Activity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import geso.ThaoTac;
import geso.db.ODBH;
import geso.info.MainInfo;

/** The list of orders saved offline. */
@RunWith(RobolectricTestRunner.class)
public class DonhangListTest
{
	// Lines of another login under the same order id are not counted in the total
	@Test
	public void tongTienChiTinhDongCuaNguoiDangNhap()
	{
		ThaoTac.batDau();
		Activity a = Robolectric.buildActivity(Activity.class).get();
		MainInfo info = new MainInfo();
		info.TenDangNhap = "nv01";
		ODBH.info = info;
		ODBH db = new ODBH(a);
		String[] kh = { "DANGNHAP", "PK_SEQ", "TEN" };
		db.InsertData("KHACHHANG", kh, new String[] { "nv01", "102", "Cửa hàng Minh Phát" });
		// The order points at customer 102 stored just above and has CHIETKHAU "0", so the
		// expected total is the plain line sum.
		db.InsertData("U_DONHANG", new String[] { "DANGNHAP", "PK_SEQ", "KHACHHANG_FK", "CHIETKHAU", "NGAYNHAP" }, new String[] { "nv01", "3", "102", "0", "17-12-2026" });
		String[] sp = { "DANGNHAP", "DONHANG_FK", "SANPHAM_FK", "SOLUONG", "DONGIA" };
		db.InsertData("U_DONHANG_SP", sp, new String[] { "nv01", "3", "1", "2", "1000" });
		// Counting nv02's line of 5 at 1000 would give a total of 7000; only 2 × 1000 = 2000 is
		// expected.
		db.InsertData("U_DONHANG_SP", sp, new String[] { "nv02", "3", "1", "5", "1000" });
		db.close();
		List<DonhangList> ds = DonhangList.getDonhangList_Offline(a, info, "");
		assertEquals(1, ds.size());
		assertEquals("2000", ds.get(0).getTonggiatri());
	}
}
