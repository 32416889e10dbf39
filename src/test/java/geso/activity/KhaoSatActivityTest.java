/*
 * Robolectric tests of the survey screen. Each test logs in, opens the first survey from the menu
 * through moKhaoSat and drives the widgets by their id names. Respondent details come from
 * dienThongTin, with the phone number chosen by the test. Answers are checked on screen and in the
 * KHAOSAT_KHACHHANG and KHAOSAT_TRALOI tables of StubServer. The expected values rely on a seeded
 * survey of three questions: a free-text answer, a six-item spinner and a set of checkboxes.
 */
package geso.activity;

import static geso.ThaoTac.*;
import static org.junit.Assert.*;

import java.util.List;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import geso.model.KhaoSatCauHoi;
import geso.server.Dong;
import geso.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class KhaoSatActivityTest
{
	@Before
	public void setUp()
	{
		// Each test assumes it starts fresh; thieuThongTinHoacCauTraLoi, for one, asserts that
		// KHAOSAT_KHACHHANG has zero rows.
		batDau();
	}

	static String chu(Activity a, String id)
	{
		// The view found by id is cast to TextView, so passing the id of any other widget type
		// throws ClassCastException.
		return ((TextView) tim(a, id)).getText().toString();
	}

	/** Khảo sát đầu tiên của menu, đã tải xong câu hỏi. */
	static Activity moKhaoSat()
	{
		MainActivity main = dangNhap("nv01", "123").get();
		Activity ks = ThongBaoActivityTest.chonTuMenu(main, "Khảo sát", 0);
		// An enabled btnLuu is taken as the sign that the questions have loaded; the assertion
		// fails if this does not happen within 5000.
		assertTrue(cho(() -> tim(ks, "btnLuu").isEnabled(), 5000));
		return ks;
	}

	static void dienThongTin(Activity ks, String dienThoai)
	{
		go(ks, "txtTen", "Lê Thị Hoa");
		// The phone is a parameter so one test can pass "" to trigger the missing-phone message.
		go(ks, "txtSodienthoai", dienThoai);
		go(ks, "txtDiachi", "12 Lê Lợi, Quận 1");
		go(ks, "txtTuoi", "35");
		go(ks, "txtDoituong", "Nội trợ");
		go(ks, "txtMuctieu", "Mua cho gia đình");
		go(ks, "txtThunhap", "10 triệu");
	}

	@Test
	public void chonKhaoSatXemCauHoi()
	{
		Activity ks = moKhaoSat();
		assertEquals("Tiêu đề: Thói quen mua bánh kẹo", chu(ks, "textTieuDe"));
		assertEquals("Số câu hỏi: 3", chu(ks, "textSoCauHoi"));
		// Each answer's string form must end with "ksch: " plus its own question id, which ties
		// every answer to the question that owns it.
		for(KhaoSatCauHoi ch : ((KhaoSatActivity) ks).cauhoiList)
			assertTrue(ch.getDapan().toString(), ch.getDapan().toString().endsWith("ksch: " + ch.getId() + "}"));
		bam(ks, "btnInfo");
		assertEquals(View.VISIBLE, tim(ks, "layoutTraLoi").getVisibility());
		assertEquals("CÂU HỎI SỐ 1", chu(ks, "textCauHoiSo"));
		assertEquals("Anh/chị thường mua bánh kẹo ở đâu?", chu(ks, "textNoiDungCauHoi"));
		assertEquals(View.VISIBLE, tim(ks, "txtTraLoi").getVisibility());

		bam(ks, "btnNext");
		assertEquals("CÂU HỎI SỐ 2", chu(ks, "textCauHoiSo"));
		Spinner sp = (Spinner) tim(ks, "spLuaChon");
		assertEquals(View.VISIBLE, sp.getVisibility());
		assertEquals(6, sp.getCount());
		assertEquals("Vài lần một tuần", sp.getItemAtPosition(2).toString());

		bam(ks, "btnNext");
		assertEquals("CÂU HỎI SỐ 3", chu(ks, "textCauHoiSo"));
		assertEquals("Sô-cô-la", chu(ks, "chkLuaChon4"));
		assertEquals(View.VISIBLE, tim(ks, "chkLuaChon4").getVisibility());
		// Question 3 is the last one, so btnNext is disabled there, while btnPrevious still steps
		// back.
		assertFalse(tim(ks, "btnNext").isEnabled());

		bam(ks, "btnPrevious");
		assertEquals("CÂU HỎI SỐ 2", chu(ks, "textCauHoiSo"));
	}

	@Test
	public void traLoiDuVaLuu()
	{
		Activity ks = moKhaoSat();
		dienThongTin(ks, "0912345678");
		bam(ks, "btnInfo");
		go(ks, "txtTraLoi", "Tạp hóa gần nhà");
		bam(ks, "btnNext");
		((Spinner) tim(ks, "spLuaChon")).setSelection(2);
		bam(ks, "btnNext");
		bam(ks, "chkLuaChon1");
		bam(ks, "chkLuaChon4");
		bam(ks, "btnLuu");
		// hủy hộp chờ: chưa lưu xong thì chưa lưu lại được
		hopThoai().cancel();
		// Cancelling the wait dialog does not re-enable btnLuu; it only comes back once the
		// success message has been shown.
		assertFalse(tim(ks, "btnLuu").isEnabled());
		assertEquals("Lưu thông tin thành công!", choThongBao(5000));
		assertTrue(tim(ks, "btnLuu").isEnabled());
		// A successful save resets the form: the name is empty and the checkbox is cleared.
		assertEquals("", chu(ks, "txtTen"));
		assertFalse(((CheckBox) tim(ks, "chkLuaChon1")).isChecked());

		Dong nguoi = StubServer.duLieu().bang("KHAOSAT_KHACHHANG").timMot("TEN", "Lê Thị Hoa");
		// The fields are joined with "|": survey 1, staff 1, the phone that was typed, GIOITINH 1,
		// age 35 and the income text unchanged.
		assertEquals("1|1|0912345678|1|35|10 triệu", nguoi.lay("KHAOSAT_FK") + "|" + nguoi.lay("DDKD_FK") + "|" + nguoi.lay("DIENTHOAI")
				+ "|" + nguoi.lay("GIOITINH") + "|" + nguoi.lay("TUOI") + "|" + nguoi.lay("THUNHAP"));
		List<Dong> tl = StubServer.duLieu().bang("KHAOSAT_TRALOI").tim("KHAOSATKH_FK", nguoi.lay("PK_SEQ"));
		assertEquals(3, tl.size());
		assertEquals("Tạp hóa gần nhà", tl.get(0).lay("TRALOI"));
		// Spinner position 2 stores DAPAN_FK 1 with flags 01000. The checkboxes with 1 and 4
		// ticked store DAPAN_FK 2 with flags 10010.
		assertEquals("1:01000", tl.get(1).lay("DAPAN_FK") + ":" + luaChon(tl.get(1)));
		assertEquals("2:10010", tl.get(2).lay("DAPAN_FK") + ":" + luaChon(tl.get(2)));
	}

	static String luaChon(Dong d)
	{
		// Concatenates LUACHON1 through LUACHON5 in order; flags 1,0,0,1,0 give "10010".
		String s = "";
		for(int i = 1; i <= 5; i++)
			s += d.lay("LUACHON" + i);
		return s;
	}

	@Test
	public void thieuThongTinHoacCauTraLoi()
	{
		Activity ks = moKhaoSat();
		dienThongTin(ks, "");
		bam(ks, "btnInfo");
		go(ks, "txtTraLoi", "Siêu thị");
		bam(ks, "btnLuu");
		// The phone is checked before the answers, so an empty phone is reported even though
		// questions 2 and 3 are still unanswered.
		assertEquals("Vui lòng nhập số điện thoại người được khảo sát!", choThongBao(2000));
		dongHopThoai();

		go(ks, "txtSodienthoai", "0912345678");
		bam(ks, "btnLuu");
		// Only question 1 has an answer, so the message lists the missing numbers joined by a
		// comma, "2,3", and no respondent row is written.
		assertEquals("Bạn chưa trả lời câu hỏi số 2,3", choThongBao(2000));
		assertEquals(0, StubServer.duLieu().bang("KHAOSAT_KHACHHANG").tatCa().size());
	}
}
