package geso.db;

import static org.junit.Assert.*;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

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
		c.close();
		return s;
	}

	@Test
	public void themHaiCotThieuVaoBangDonHangCu()
	{
		ThaoTac.batDau();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(Environment.getExternalStorageDirectory() + "/" + ODBH.DB_FILE_NAME, null);
		db.execSQL("CREATE TABLE U_DONHANG (DANGNHAP TEXT, PK_SEQ INTEGER PRIMARY KEY ASC, NGAYNHAP TEXT)");
		db.close();
		ODBH.runAddColumnsIfNotExists = false;
		ODBH dbh = new ODBH(Robolectric.buildActivity(Activity.class).get());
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
		ODBH.DongBoLen_AuditKhachHang(a);
		dbh = new ODBH(a);
		assertEquals("U_AUDITKHACHHANG", docMot(dbh, "SELECT TABLENAME FROM U_LOG WHERE TITLE LIKE 'Đồng bộ audit khách hàng%'"));
		dbh.close();
	}
}
