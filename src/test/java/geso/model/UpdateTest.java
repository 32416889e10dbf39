/*
 * Robolectric tests of Update, covering CapNhatDonHang_Offline on local order 5 and
 * CapNhatDonHang_Msg against the service. setUp opens the database for nv01 with a service URL
 * set, and docMot comes from SaveTest. The offline test makes the update throw after the old lines
 * are deleted and checks that the old line and the stock survive. capNhatMsg sends one SP01 line
 * for order 9 and returns the reply, which both tests expect to be the closed-order message,
 * whether the numbers are plain or carry thousands commas.
 */
package geso.model;

import static geso.model.SaveTest.docMot;
import static org.junit.Assert.*;

import android.app.Activity;

import java.util.ArrayList;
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

/** Updating an order: in the local database (offline) and through the service's updateDonHang. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest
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
		info.url = "http://dms1.example:8084/App/Service1.asmx";
		ODBH.info = info;
		db = new ODBH(a);
	}

	@After
	public void tearDown()
	{
		db.close();
	}

	// A gift promotion with no product chosen throws after the old lines were deleted
	@Test
	public void loiKhiCapNhatOfflineThiBaoThatBaiVaGiuDonHangCu()
	{
		db.InsertData("SANPHAM", new String[] { "DANGNHAP", "PK_SEQ", "MA", "TEN", "HIENHUU" }, new String[] { "nv01", "1", "SP01", "Bánh A", "100" });
		db.InsertData("CTKM", new String[] { "DANGNHAP", "PK_SEQ", "SCHEME", "KHO_FK" }, new String[] { "nv01", "1", "KM01", "100000" });
		// Order 5 starts with one line of 5 SP01 at 1000.
		db.InsertData("U_DONHANG", new String[] { "DANGNHAP", "PK_SEQ", "KHACHHANG_FK" }, new String[] { "nv01", "5", "102" });
		db.InsertData("U_DONHANG_SP", new String[] { "DANGNHAP", "DONHANG_FK", "SANPHAM_FK", "SOLUONG", "DONGIA" }, new String[] { "nv01", "5", "1", "5", "1000" });
		List<SanPham> sp = new ArrayList<SanPham>();
		sp.add(new SanPham("1", "SP01", "Bánh A", "1000", "7", ""));
		List<Ctkhuyenmai> km = new ArrayList<Ctkhuyenmai>();
		km.add(new Ctkhuyenmai());
		km.get(0).setScheme("KM01");
		km.get(0).setLoai("3");
		km.get(0).setHinhthuc("2");
		km.get(0).setSanpham2("Bánh A -- 1");
		Update update = new Update();
		update.setChietkhau("0");
		// The update asks for 7 units with a gift promotion that has no product, and it must
		// report failure.
		assertFalse(update.CapNhatDonHang_Offline(a, info, "5", sp, km, "17-12-2026"));
		// The old line still reads 5 after the failure, even though the update had already deleted
		// it.
		assertEquals("5", docMot(db, "SELECT SOLUONG FROM U_DONHANG_SP WHERE DONHANG_FK = '5'"));
		// HIENHUU stays at 100, so no stock change is kept.
		assertEquals("100", docMot(db, "SELECT HIENHUU FROM SANPHAM WHERE MA = 'SP01'"));
	}

	String capNhatMsg(String soluong, String dongia)
	{
		Update update = new Update();
		update.setDdkdId("1");
		update.setChietkhau("0");
		List<SanPham> sp = new ArrayList<SanPham>();
		// Price and quantity are passed as text, so callers can send comma-grouped numbers such as
		// "12,000".
		sp.add(new SanPham("1", "SP01", "Bánh A", dongia, soluong, ""));
		return update.CapNhatDonHang_Msg(info, "9", sp, new ArrayList<SanPham>(), "17-12-2026");
	}

	// The service answers with a dataset row; its message comes back (order 9 of nv01 is closed)
	@Test
	public void capNhatDonHangMsgTraVeThongBaoCuaDichVu()
	{
		assertEquals("Đơn hàng 9 đã chốt, không thể thay đổi!", capNhatMsg("2", "1000"));
	}

	@Test
	public void capNhatDonHangMsgNhanSoCoDauPhayNgan()
	{
		// Comma-grouped numbers must still reach the service, since the same closed-order message
		// comes back as with plain numbers.
		assertEquals("Đơn hàng 9 đã chốt, không thể thay đổi!", capNhatMsg("1,200", "12,000"));
	}
}
