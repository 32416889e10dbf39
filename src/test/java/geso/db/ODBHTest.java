/*
 * Robolectric tests of the local database helper ODBH, run against a bare Activity. docMot runs a
 * query and returns the first column of the first row, failing the test when there is no row. The
 * tests check four things: opening a database with a short U_DONHANG adds two columns; a
 * customer-audit sync writes its log row with the audit table's name; the database file sits under
 * the app's database path and not in external storage; and sync-down calls with the server
 * unreachable leave the stored routes, customers and products in place.
 */
package geso.db;

import static org.junit.Assert.*;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import geso.ThaoTac;
import geso.info.MainInfo;

@RunWith(RobolectricTestRunner.class)
public class ODBHTest
{
	private static String docMot(ODBH dbh, String sql)
	{
		Cursor c = dbh.getAllDataFromQuery(sql);
		assertTrue(c.moveToFirst());
		String s = c.getString(0);
		// The cursor is closed before returning so it does not stay open during later database
		// work.
		c.close();
		return s;
	}

	@Test
	public void themHaiCotThieuVaoBangDonHangCu()
	{
		ThaoTac.batDau();
		Activity a = Robolectric.buildActivity(Activity.class).get();
		File tep = a.getDatabasePath(ODBH.DB_FILE_NAME);
		tep.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(tep, null);
		// U_DONHANG is built by hand with only three columns, lacking the two that ODBH is
		// expected to add when it opens the file.
		db.execSQL("CREATE TABLE U_DONHANG (DANGNHAP TEXT, PK_SEQ INTEGER PRIMARY KEY ASC, NGAYNHAP TEXT)");
		db.close();
		// With runAddColumnsIfNotExists set to false the test still expects both columns, so
		// adding them must not depend on that flag.
		ODBH.runAddColumnsIfNotExists = false;
		ODBH dbh = new ODBH(a);
		assertEquals("2", docMot(dbh, "SELECT COUNT(*) FROM pragma_table_info('U_DONHANG') WHERE name IN ('ISDONHANGLE', 'ISSAMPLING')"));
		dbh.close();
	}

	@Test
	public void auditKhachHangGhiNhatKyDungBang()
	{
		ThaoTac.batDau();
		Activity a = Robolectric.buildActivity(Activity.class).get();
		ODBH.info = new MainInfo();
		ODBH dbh = new ODBH(a);
		dbh.InsertData("U_AUDITKHACHHANG", new String[]{"DANGNHAP", "KHACHHANG_FK", "F1", "F2", "F3"}, new String[]{"nv01", "101", "t.jpg", "g.jpg", "p.jpg"});
		dbh.close();
		// The helper is closed before the sync and reopened after it, so the query reads what the
		// sync wrote.
		ODBH.DongBoLen_AuditKhachHang(a);
		dbh = new ODBH(a);
		assertEquals("U_AUDITKHACHHANG", docMot(dbh, "SELECT TABLENAME FROM U_LOG WHERE TITLE LIKE 'Đồng bộ audit khách hàng%'"));
		dbh.close();
	}

	@Test
	public void coSoDuLieuNamTrongThuMucRiengCuaUngDung()
	{
		ThaoTac.batDau();
		Activity a = Robolectric.buildActivity(Activity.class).get();
		new ODBH(a).close();
		assertTrue(a.getDatabasePath(ODBH.DB_FILE_NAME).exists());
		assertFalse(new File(Environment.getExternalStorageDirectory(), ODBH.DB_FILE_NAME).exists());
	}

	/** Server unreachable during a sync down: the routes, customers and products on the phone stay. */
	@Test
	public void dongBoXuongKhongToiServerGiuDuLieuCu()
	{
		ThaoTac.batDau();
		Activity a = Robolectric.buildActivity(Activity.class).get();
		MainInfo info = new MainInfo();
		info.TenDangNhap = "nv01";
		// Port 1 on the loopback interface is expected to refuse connections, so each sync-down
		// call below fails before receiving data.
		info.url = "http://127.0.0.1:1/App/Service1.asmx";
		ODBH.info = info;
		ODBH dbh = new ODBH(a);
		dbh.InsertData("TUYENBANHANG", new String[]{"DANGNHAP", "PK_SEQ"}, new String[]{"nv01", "1"});
		dbh.InsertData("KHACHHANG", new String[]{"DANGNHAP", "PK_SEQ"}, new String[]{"nv01", "101"});
		dbh.InsertData("SANPHAM", new String[]{"DANGNHAP", "PK_SEQ"}, new String[]{"nv01", "1"});
		dbh.close();
		ODBH.DongBoXuong_TuyenBanHang(a, info, null);
		ODBH.DongBoXuong_KhachHang(a, info, null);
		ODBH.DongBoXuong_SanPham(a, info, null);
		dbh = new ODBH(a);
		// Each table must still hold its single row for nv01.
		assertEquals("1", docMot(dbh, "SELECT COUNT(*) FROM TUYENBANHANG WHERE DANGNHAP = 'nv01'"));
		assertEquals("1", docMot(dbh, "SELECT COUNT(*) FROM KHACHHANG WHERE DANGNHAP = 'nv01'"));
		assertEquals("1", docMot(dbh, "SELECT COUNT(*) FROM SANPHAM WHERE DANGNHAP = 'nv01'"));
		dbh.close();
	}
}
