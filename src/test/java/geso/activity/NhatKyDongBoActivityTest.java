/*
 * Robolectric test of the sync-log screen. It stores two customer audits in the local database,
 * runs a sync through MainActivityDongBoTest.dongBo, and then opens the log from the main menu. o
 * reads the text of one cell of the mainLayout table by row and column. The assertions expect the
 * entry with the higher id first, marked as failed and carrying the image error text.
 */
package geso.activity;

import static geso.ThaoTac.*;
import static org.junit.Assert.*;

import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import geso.db.ODBH;

@RunWith(RobolectricTestRunner.class)
public class NhatKyDongBoActivityTest
{
	@Before
	public void setUp()
	{
		batDau();
	}

	/**
	 * Assumes each child of the table is a TableRow whose cell at cot is a TextView; any other
	 * view makes the cast throw ClassCastException.
	 */
	private static String o(TableLayout bang, int dong, int cot)
	{
		return ((TextView) ((TableRow) bang.getChildAt(dong)).getChildAt(cot)).getText().toString();
	}

	@Test
	public void nhatKyLietKeCacGhiNhanCuaDongBoMoiNhatTruoc()
	{
		MainActivity main = dangNhap("nv01", "123").get();
		// Hai audit khách hàng lưu offline mà không có ảnh: đồng bộ lên ghi thất bại vào nhật ký
		ODBH dbh = new ODBH(main);
		for(String kh : new String[] { "101", "102" })
			dbh.InsertData("U_AUDITKHACHHANG", new String[] { "DANGNHAP", "KHACHHANG_FK", "F1", "F2", "F3" },
					new String[] { "nv01", kh, "t.jpg", "g.jpg", "p.jpg" });
		dbh.close();
		MainActivityDongBoTest.dongBo(main);

		bam(main, "Nhật ký đồng bộ");
		NhatKyDongBoActivity nk = (NhatKyDongBoActivity) moTiep(main, 2000).get();
		TableLayout bang = (TableLayout) tim(nk, "mainLayout");
		// Exactly two rows are awaited, one for each audit inserted above.
		assertTrue(cho(() -> bang.getChildCount() == 2, 10000));
		assertEquals("Đồng bộ audit khách hàng (id = 2)", o(bang, 0, 2));
		assertEquals("Đồng bộ audit khách hàng (id = 1)", o(bang, 1, 2));
		assertEquals("Thất bại", o(bang, 0, 3));
		assertTrue(o(bang, 0, 4).startsWith("Không lấy được hình ảnh bên trái!"));
		assertTrue(hetLuongTreo(NhatKyDongBoActivity.class, 5000));
	}
}
