/*
 * Robolectric test of the settings screen opened from the main menu. mo opens the screen, luu taps
 * the named check boxes and btnCauHinh and then pauses and resumes the main activity, and chon
 * reads a box's state. The test toggles chkSuDungKho three times with chkHtspdh left on. After
 * each save it checks MainActivity.info, the boxes shown on reopening, and finally the info extra
 * handed to the order screen.
 */
package geso.activity;

import static geso.ThaoTac.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import geso.info.MainInfo;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest
{
	@Before
	public void setUp()
	{
		batDau();
	}

	// Mở "Cấu hình" từ màn hình chính
	private static SettingActivity mo(ActivityController<MainActivity> main)
	{
		bam(main.get(), "Cấu hình");
		return (SettingActivity) moTiep(main.get(), 2000).get();
	}

	// Bấm các ô có tên, lưu, rồi quay lại màn hình chính
	private static void luu(ActivityController<MainActivity> main, SettingActivity st, String... oBam)
	{
		for(String o : oBam)
			bam(st, o);
		bam(st, "btnCauHinh");
		// Pressing btnCauHinh must finish the settings screen, otherwise the main screen would not
		// be back in front for the next step.
		assertTrue(st.isFinishing());
		// Pausing and resuming gives the main activity the lifecycle pass it gets when the user
		// returns from settings, before MainActivity.info is checked.
		main.pause().resume();
	}

	private static boolean chon(SettingActivity st, String o)
	{
		return ((CheckBox) tim(st, o)).isChecked();
	}

	@Test
	public void luuHaiCoGiuNguyenKhiMoLaiVaDonHangGuiCoKho()
	{
		ActivityController<MainActivity> main = dangNhap("nv01", "123");
		luu(main, mo(main), "chkSuDungKho", "chkHtspdh");
		assertEquals("1", MainActivity.info.Sudungkho);
		assertEquals("1", MainActivity.info.htspdh);

		SettingActivity st = mo(main);
		assertTrue(chon(st, "chkSuDungKho") && chon(st, "chkHtspdh"));
		luu(main, st, "chkSuDungKho");
		assertEquals("0", MainActivity.info.Sudungkho);
		assertEquals("1", MainActivity.info.htspdh);

		st = mo(main);
		assertTrue(!chon(st, "chkSuDungKho") && chon(st, "chkHtspdh"));
		// This third tap turns chkSuDungKho back on, so the order screen opened next must receive
		// Sudungkho "1".
		luu(main, st, "chkSuDungKho");
		chonKhachHang(main.get(), "T1", "Thu Hà");
		bam(main.get(), "Nhập đơn hàng");
		// The intent is only read from the shadow and not launched, so the check covers just the
		// serialized MainInfo extra.
		MainInfo info = (MainInfo) shadowOf(main.get()).getNextStartedActivity().getSerializableExtra("info");
		assertEquals("1", info.Sudungkho);
	}
}
