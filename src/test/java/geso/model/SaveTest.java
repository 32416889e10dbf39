/*
 * Robolectric tests of Save.LuuDonHang_Offline. setUp stores product SP01 with HIENHUU 100 and
 * scheme KM01 for nv01. luu saves an order of 5 SP01 for customer 102 with the given promotions
 * and returns the result array: a flag in [0], a message in [1] and the order id in [2]. SQLite
 * triggers that abort inserts force the failures, and the tests check that a failed save leaves no
 * order header, no lines and HIENHUU at 100.
 */
package geso.model;

import static org.junit.Assert.*;

import android.app.Activity;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import geso.ThaoTac;
import geso.db.ODBH;
import geso.info.MainInfo;

/** Saving an order in the local database (offline). */
@RunWith(RobolectricTestRunner.class)
public class SaveTest
{
	Activity a;
	MainInfo info;
	ODBH db;

	@Before
	public void setUp()
	{
		ThaoTac.batDau();
		a = Robolectric.buildActivity(Activity.class).get();
		info = new MainInfo();
		info.TenDangNhap = "nv01";
		ODBH.info = info;
		db = new ODBH(a);
		db.InsertData("SANPHAM", new String[] { "DANGNHAP", "PK_SEQ", "MA", "TEN", "DONGIA", "HIENHUU", "SOLUONG1", "SOLUONG2" },
				new String[] { "nv01", "1", "SP01", "Bánh A", "1000", "100", "1", "1" });
		db.InsertData("CTKM", new String[] { "DANGNHAP", "PK_SEQ", "SCHEME", "KHO_FK" }, new String[] { "nv01", "1", "KM01", "100000" });
	}

	@After
	public void tearDown()
	{
		db.close();
	}

	/**
	 * Shared with UpdateTest through a static import; the test fails when the query returns no
	 * row.
	 */
	static String docMot(ODBH db, String sql)
	{
		Cursor c = db.getAllDataFromQuery(sql);
		assertTrue(c.moveToFirst());
		String s = c.getString(0);
		c.close();
		return s;
	}

	String[] luu(Ctkhuyenmai... km)
	{
		Save save = new Save();
		save.setKhId("102");
		save.setChietkhau("0");
		save.setTonggiatri("5000");
		List<SanPham> sp = new ArrayList<SanPham>();
		// The price carries a thousands comma, and the quantity of 5 is what takes stock from 100
		// to 95 on success.
		sp.add(new SanPham("1", "SP01", "Bánh A", "1,000", "5", ""));
		return save.LuuDonHang_Offline(a, info, sp, new ArrayList<Ctkhuyenmai>(Arrays.asList(km)), "17-12-2026");
	}

	// A line insert that fails rolls the order back and its message stays; once it works the order is saved
	@Test
	public void loiLuuDongSanPhamThiKhongLuuDonHang()
	{
		// The trigger aborts every insert into U_DONHANG_SP, so the header written first must be
		// undone.
		db.UpdateData("CREATE TRIGGER loi BEFORE INSERT ON U_DONHANG_SP BEGIN SELECT RAISE(ABORT, 'loi'); END");
		String[] kq = luu();
		assertEquals("0", kq[0]);
		assertEquals("Xảy ra lỗi khi lưu thông tin sản phẩm đơn hàng!", kq[1]);
		assertEquals("0", docMot(db, "SELECT COUNT(*) FROM U_DONHANG"));
		// Stock is still 100, so no stock change outlives the failed save.
		assertEquals("100", docMot(db, "SELECT HIENHUU FROM SANPHAM WHERE MA = 'SP01'"));

		db.UpdateData("DROP TRIGGER loi");
		kq = luu();
		assertEquals("1", kq[0]);
		// kq[2] holds the new order's id, and exactly one header row carries it.
		assertEquals("1", docMot(db, "SELECT COUNT(*) FROM U_DONHANG WHERE PK_SEQ = " + kq[2]));
		// 100 − 5 = 95 once the save succeeds.
		assertEquals("95", docMot(db, "SELECT HIENHUU FROM SANPHAM WHERE MA = 'SP01'"));
	}

	// A gift promotion with no product chosen throws after the order id is read
	@Test
	public void loiSauKhiDocSoDonHangThiBaoThatBai()
	{
		Ctkhuyenmai km = new Ctkhuyenmai();
		km.setScheme("KM01");
		km.setLoai("3");
		km.setHinhthuc("2");
		km.setSanpham2("Bánh A -- 1");
		String[] kq = luu(km);
		assertEquals("0", kq[0]);
		// No order id is reported when the save fails.
		assertEquals("", kq[2]);
		assertEquals("0", docMot(db, "SELECT COUNT(*) FROM U_DONHANG"));
	}

	// The header insert fails while the table already holds an order: no order 0 is reported or written
	@Test
	public void themDauDonHangThatBaiKhongTaoDonHang0()
	{
		// A header row is stored before the trigger exists, so U_DONHANG is not empty when the
		// save fails.
		db.InsertData("U_DONHANG", new String[] { "DANGNHAP", "KHACHHANG_FK" }, new String[] { "nv01", "102" });
		db.UpdateData("CREATE TRIGGER loi BEFORE INSERT ON U_DONHANG BEGIN SELECT RAISE(ABORT, 'loi'); END");
		String[] kq = luu();
		assertEquals("0", kq[0]);
		// No line is written for any order.
		assertEquals("0", docMot(db, "SELECT COUNT(*) FROM U_DONHANG_SP"));
		assertEquals("100", docMot(db, "SELECT HIENHUU FROM SANPHAM WHERE MA = 'SP01'"));
	}
}
