/*
 * Checks registering customer 106 for a display programme or a promotion. moDangKy opens the
 * screen with route T2 selected, picks the type and the programme whose label starts with the
 * given code, and types the customer. Each test then saves and checks the message shown and the
 * DANGKY_CT rows in the stub server. Real spinner selection is enabled for every test and cleared
 * afterwards.
 */
package geso.activity;

import static geso.ThaoTac.*;
import static org.junit.Assert.*;

import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import geso.server.Bang;
import geso.server.Dong;
import geso.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DangKyTBKMActivityTest
{
	@Before
	public void setUp()
	{
		batDau();
		MainActivity.khList = null;
		// Spinner chọn như trên máy thật: chỉ báo chọn một lần (bóng của Robolectric báo thêm một lần
		// ngay lúc chọn, nên danh sách chương trình bị tải hai lần và lần sau xóa lựa chọn)
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void tearDown()
	{
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/** Menu "Đăng ký trưng bày" with route T2 picked, the type chosen and its programme picked. */
	static DangKyTBKMActivity moDangKy(int loai, String scheme)
	{
		MainActivity main = dangNhap("nv01", "123").get();
		chonKhachHang(main, "T2", "Hồng Phúc");
		bam(main, "Đăng ký trưng bày");
		DangKyTBKMActivity a = (DangKyTBKMActivity) moTiep(main, 5000).get();
		Spinner spLoai = (Spinner) tim(a, "spLoai"), spCt = (Spinner) tim(a, "spCt");
		// The type spinner must have its two entries, and the programme list more than its first
		// item, before anything is chosen.
		assertTrue(cho(() -> spLoai.getCount() == 2 && spCt.getCount() > 1, 10000));
		if(loai == 1)
		{
			spLoai.setSelection(1);
			// Switching to type 1 reloads the programme list; the wait ends once its first item is
			// the promotion placeholder and it holds entries.
			assertTrue(cho(() -> spCt.getItemAtPosition(0).equals("Chọn CTKM") && spCt.getCount() > 1, 10000));
		}
		// The match is on the code plus a space, so "TB01" cannot match "TB010"; if several items
		// match, the last one stays selected.
		for(int i = 0; i < spCt.getCount(); i++)
			if(spCt.getItemAtPosition(i).toString().startsWith(scheme + " "))
				spCt.setSelection(i);
		cho(200);
		go(a, "actvKh", "Dai ly Hong Phuc [ 106 ]");
		return a;
	}

	@Test
	public void dangKyTrungBayCoSoXuat()
	{
		DangKyTBKMActivity a = moDangKy(0, "TB01");
		go(a, "etSoXuat", "2");
		bam(a, "btnLuu");
		assertEquals("Đăng ký chương trình TB01 cho khách hàng 'Đại lý Hồng Phúc' thành công (2 suất)!", choThongBao(10000));
		// The saved row is found by type, programme key and customer; its SOXUAT must equal the
		// count typed.
		Dong dk = StubServer.duLieu().bang("DANGKY_CT").timMot("LOAI", "0", "CT_FK", "6", "KHACHHANG_FK", "106");
		assertEquals("2", dk.lay("SOXUAT"));

		dongHopThoai();
		// Saving the same registration again must be refused as a duplicate.
		bam(a, "btnLuu");
		assertEquals("Khách hàng 'Đại lý Hồng Phúc' đã đăng ký chương trình TB01 rồi!", choThongBao(10000));
	}

	@Test
	public void dangKyKhuyenMai()
	{
		DangKyTBKMActivity a = moDangKy(1, "KM04");
		bam(a, "btnLuu");
		assertEquals("Đăng ký chương trình KM04 cho khách hàng 'Đại lý Hồng Phúc' thành công!", choThongBao(10000));
		assertNotNull(StubServer.duLieu().bang("DANGKY_CT").timMot("LOAI", "1", "CT_FK", "4", "KHACHHANG_FK", "106"));
		assertTrue(hetLuongTreo(DangKyTBKMActivity.class, 5000));
	}

	@Test
	public void khachHangTrongHoacMotPhanTenBiTuChoi()
	{
		DangKyTBKMActivity a = moDangKy(1, "KM04");
		// Both an empty field and a partial name without the code must be refused.
		for(String kh : new String[] { "", "Hong Phuc" })
		{
			go(a, "actvKh", kh);
			bam(a, "btnLuu");
			assertEquals("Khách hàng không hợp lệ, vui lòng chọn khách hàng trong danh sách xổ xuống", choThongBao(2000));
			dongHopThoai();
		}
	}

	@Test
	public void soXuat0BiTuChoi()
	{
		DangKyTBKMActivity a = moDangKy(0, "TB01");
		Bang dangKy = StubServer.duLieu().bang("DANGKY_CT");
		// The row count is taken before saving, so a refused save must leave the table size
		// unchanged.
		int truoc = dangKy.tatCa().size();
		go(a, "etSoXuat", "0");
		bam(a, "btnLuu");
		assertEquals("Bạn phải nhập số xuất lớn hơn 0!", choThongBao(2000));
		assertEquals(truoc, dangKy.tatCa().size());
	}
}
