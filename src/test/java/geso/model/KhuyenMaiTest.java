/*
 * Robolectric tests of promotion computation in KhuyenMai. setUp points ODBH.info at a fresh
 * MainInfo for nv01, opens the database, and stores two products at 1000 each under the login held
 * in dn. chuongTrinh stores one programme with one condition over the given products and one
 * payout row. dieuChinh runs getAllKhuyenMai_Offline in adjusted mode on 3 units of each product
 * with KMA named before KMB, and lists each earned scheme with its count. The tests check that one
 * programme leaves the right remainder for the next, that another login's rows are ignored, that
 * an empty product list earns nothing, and that a failed service call is told apart from an empty
 * answer.
 */
package geso.model;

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

/** Promotions: the local computation (offline) and the service calls. */
@RunWith(RobolectricTestRunner.class)
public class KhuyenMaiTest
{
	/**
	 * The .example top-level domain is reserved and does not resolve, so any call to this URL
	 * fails.
	 */
	static final String KHONG_KET_NOI = "http://dms1.example:1/App/Service1.asmx";

	Activity a;
	MainInfo info;
	ODBH db;
	/**
	 * dn is the DANGNHAP value written by sanPham and chuongTrinh; changing it lets a test store
	 * the same rows for a second login.
	 */
	String dn = "nv01";

	@Before
	public void setUp()
	{
		ThaoTac.batDau();
		a = Robolectric.buildActivity(Activity.class).get();
		info = new MainInfo();
		info.TenDangNhap = "nv01";
		ODBH.info = info;
		db = new ODBH(a);
		sanPham();
	}

	void sanPham()
	{
		String[] sp = { "DANGNHAP", "PK_SEQ", "MA", "TEN", "DONGIA", "HIENHUU", "SOLUONG1", "SOLUONG2" };
		db.InsertData("SANPHAM", sp, new String[] { dn, "1", "SP01", "Bánh A", "1000", "100", "1", "1" });
		db.InsertData("SANPHAM", sp, new String[] { dn, "2", "SP02", "Bánh B", "1000", "100", "1", "1" });
	}

	@After
	public void tearDown()
	{
		db.close();
	}

	/** A programme (LOAICT 1) paying tongtien per set, with one condition. */
	void chuongTrinh(String id, String scheme, String dkLoai, String dkTongLuong, String dkTongTien, String... spIds)
	{
		// The condition id is "D" plus id and the payout id is "T" plus id, so programme A links
		// to DA and TA.
		db.InsertData("CTKM", new String[] { "DANGNHAP", "PK_SEQ", "SCHEME", "DIENGIAI", "TUNGAY", "DENNGAY", "LOAICT", "KHO_FK" },
				new String[] { dn, id, scheme, scheme, "2026-01-01", "2026-12-31", "1", "100000" });
		db.InsertData("CTKM_DKKM", new String[] { "DANGNHAP", "CTKHUYENMAI_FK", "DKKHUYENMAI_FK", "PHEPTOAN" }, new String[] { dn, id, "D" + id, "1" });
		db.InsertData("DKKM", new String[] { "DANGNHAP", "PK_SEQ", "TONGLUONG", "TONGTIEN", "LOAI", "ISTHUNG" },
				new String[] { dn, "D" + id, dkTongLuong, dkTongTien, dkLoai, "0" });
		for(String sp : spIds)
			db.InsertData("DKKM_SP", new String[] { "DANGNHAP", "DIEUKIENKHUYENMAI_FK", "SANPHAM_FK", "SOLUONG" }, new String[] { dn, "D" + id, sp, "0" });
		db.InsertData("CTKM_TRAKM", new String[] { "DANGNHAP", "CTKHUYENMAI_FK", "TRAKHUYENMAI_FK" }, new String[] { dn, id, "T" + id });
		db.InsertData("TKM", new String[] { "DANGNHAP", "PK_SEQ", "TONGLUONG", "TONGTIEN", "CHIETKHAU", "LOAI", "HINHTHUC" },
				new String[] { dn, "T" + id, "-1", "500", "-1", "1", "1" });
	}

	/** Adjusted offline computation (KMA before KMB) of 3 SP01 and 3 SP02 at 1000; the schemes earned. */
	String dieuChinh()
	{
		List<SanPham> sp = new ArrayList<SanPham>();
		sp.add(new SanPham("1", "SP01", "Bánh A", "1000", "3", ""));
		sp.add(new SanPham("2", "SP02", "Bánh B", "1000", "3", ""));
		String kq = "";
		// "1" selects the adjusted mode, and the scheme string lists KMA before KMB, which is the
		// order the tests rely on.
		for(Ctkhuyenmai km : KhuyenMai.getAllKhuyenMai_Offline(a, info, "102", "17-12-2026", sp, "1", "KMA#1#TA;KMB#2#TB", false, false, ""))
			kq += km.getScheme() + " x" + km.getSoxuat() + ";";
		return kq;
	}

	// KMA takes 4 of SP01+SP02 (3 of SP01, 1 of SP02), leaving 2 of SP02 for KMB
	@Test
	public void dieuChinhTongLuongNhomChiTruPhanConThieu()
	{
		chuongTrinh("A", "KMA", "2", "4", "-1", "1", "2");
		chuongTrinh("B", "KMB", "2", "2", "-1", "2");
		assertEquals("KMA x1;KMB x1;", dieuChinh());
	}

	// KMA takes 4000 worth of SP01+SP02 (all of SP01, 1 of SP02), leaving 2 of SP02 for KMB
	@Test
	public void dieuChinhTongTienNhomChiTruPhanConThieu()
	{
		chuongTrinh("A", "KMA", "2", "-1", "4000", "1", "2");
		chuongTrinh("B", "KMB", "2", "2", "-1", "2");
		assertEquals("KMA x1;KMB x1;", dieuChinh());
	}

	// After KMA the quantities are decimal text ("2.0"); KMB's money condition reads them
	@Test
	public void dieuChinhTongTienSauTongLuong()
	{
		chuongTrinh("A", "KMA", "2", "4", "-1", "1", "2");
		chuongTrinh("B", "KMB", "2", "-1", "2000", "2");
		// The 2 SP02 left after KMA give 2.0 × 1000 = 2000, which meets KMB's 2000 exactly.
		assertEquals("KMA x1;KMB x1;", dieuChinh());
	}

	// The same programmes synced by another login are not counted again
	@Test
	public void dieuChinhChiDungDuLieuCuaNguoiDangNhap()
	{
		chuongTrinh("A", "KMA", "2", "4", "-1", "1", "2");
		chuongTrinh("B", "KMB", "2", "2", "-1", "2");
		// The products and both programmes are stored again under nv02; the result must still be
		// one of each scheme.
		dn = "nv02";
		sanPham();
		chuongTrinh("A", "KMA", "2", "4", "-1", "1", "2");
		chuongTrinh("B", "KMB", "2", "2", "-1", "2");
		assertEquals("KMA x1;KMB x1;", dieuChinh());
	}

	@Test
	public void khuyenMaiOfflineKhongSanPham()
	{
		chuongTrinh("A", "KMA", "2", "4", "-1", "1", "2");
		// Both the plain mode "0" and the adjusted mode "1" must return an empty list.
		for(String dieuChinh : new String[] { "0", "1" })
			assertEquals(0, KhuyenMai.getAllKhuyenMai_Offline(a, info, "102", "17-12-2026", new ArrayList<SanPham>(), dieuChinh, "", false, false, "").size());
	}

	// A failed call is told apart from "no promotion"
	@Test
	public void loiKetNoiKhongPhaiKhongCoKhuyenMai()
	{
		info.url = KHONG_KET_NOI;
		List<SanPham> sp = new ArrayList<SanPham>();
		sp.add(new SanPham("1", "SP01", "Bánh A", "1000", "3", ""));
		// A null from apKhuyenMai marks the failed call, unlike an empty list.
		assertNull(new KhuyenMai().apKhuyenMai(info, sp, "1", "17-12-2026"));
		DonhangList dh = new DonhangList();
		dh.setid("9");
		List<Ctkhuyenmai> km = KhuyenMai.getAllKhuyenMai_TheoDH(info, dh);
		// getAllKhuyenMai_TheoDH reports the failure as one entry with error set, not as an empty
		// list.
		assertEquals(1, km.size());
		assertTrue(km.get(0).error);
	}
}
