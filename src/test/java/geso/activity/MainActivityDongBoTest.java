/*
 * Tests the download sync on the main screen. dongBo clicks btnSync and waits for the sync to
 * finish. cot then opens the device's SQLite through ODBH and returns the first column of a query
 * joined by commas. The values that come back are compared with the server seed for nv01: routes,
 * customers, products and promotions.
 */
package geso.activity;

import static geso.ThaoTac.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import geso.best.pdabibica.R;
import geso.db.ODBH;

@RunWith(RobolectricTestRunner.class)
public class MainActivityDongBoTest
{
	@Before
	public void setUp()
	{
		batDau();
	}

	/** Bấm nút đồng bộ trên màn hình chính và chờ tới khi xong. */
	static void dongBo(MainActivity main)
	{
		Button btn = (Button) tim(main, "btnSync");
		btn.performClick();
		// Both conditions must hold: the LoginActivity flag is cleared and the button text is
		// empty. The wait is capped at 60000 because a full download can be slow.
		assertTrue(cho(() -> !LoginActivity.dangDongBoXuong && btn.getText().length() == 0, 60000));
	}

	/** Một cột của các dòng trong SQLite của máy, nối bằng ",". */
	static String cot(MainActivity main, String sql)
	{
		ODBH dbh = new ODBH(main);
		Cursor c = dbh.getAllDataFromQuery(sql);
		StringBuilder sb = new StringBuilder();
		while(c.moveToNext())
			sb.append(sb.length() > 0 ? "," : "").append(c.getString(0));
		// The cursor and helper are closed on every call, since each call opens a new ODBH.
		c.close();
		dbh.close();
		return sb.toString();
	}

	@Test
	public void dongBoXuongDuaDuLieuServerVaoMay()
	{
		MainActivity main = dangNhap("nv01", "123").get();
		dongBo(main);
		assertEquals("Đồng bộ dữ liệu xong!", ShadowToast.getTextOfLatestToast());
		// After success, the button background must be built from the syncdone drawable.
		assertEquals(R.drawable.syncdone, shadowOf(((Button) tim(main, "btnSync")).getBackground()).getCreatedFromResId());

		String nv = " WHERE DANGNHAP = 'nv01' ORDER BY 1";
		assertEquals("1,2", cot(main, "SELECT PK_SEQ FROM TUYENBANHANG" + nv));
		assertEquals("101,102,103,104,105,106,107", cot(main, "SELECT PK_SEQ FROM KHACHHANG" + nv));
		assertEquals("Tạp hóa Thu Hà", cot(main, "SELECT TEN FROM KHACHHANG WHERE PK_SEQ = '101'"));
		assertEquals("F2-1", cot(main, "SELECT TANSO FROM KHACHHANG_TUYENBANHANG WHERE KHACHHANG_FK = '105'"));
		assertTrue(cot(main, "SELECT MA FROM SANPHAM" + nv).startsWith("SP001,SP002"));
		assertTrue(cot(main, "SELECT SCHEME FROM CTKM" + nv).startsWith("KM01,KM02"));
		// Follows KM01 from CTKM through CTKM_TRAKM to TKM_SP. The "=" subqueries expect one row
		// at each step, and the gift product is 5.
		assertEquals("5", cot(main, "SELECT SANPHAM_FK FROM TKM_SP WHERE TRAKHUYENMAI_FK = "
				+ "(SELECT TRAKHUYENMAI_FK FROM CTKM_TRAKM WHERE CTKHUYENMAI_FK = (SELECT PK_SEQ FROM CTKM WHERE SCHEME = 'KM01'))"));
	}
}
