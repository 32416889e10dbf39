// Part of the stand-in for the company's SOAP server: surveys, their questions, and the answers a representative saves.
package geso.server;

import static geso.server.TienIch.ts;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tables: KHAOSAT (the surveys), KHAOSAT_CAUHOI (questions: LOAICAUHOI "0" text, "1" one choice,
 * "2" several choices; DAPAN_FK the option set in KHAOSAT_DAPAN), KHAOSAT_KHACHHANG (one row per
 * person surveyed) and KHAOSAT_TRALOI (one row per answer).
 */
public class KhaoSat
{
	static void dangKy(StubServer s)
	{
		s.phuongThuc("KhaoSat_GetList", KhaoSat::getList);
		s.phuongThuc("KhaoSat_GetCauHoiList", KhaoSat::getCauHoiList);
		s.phuongThuc("KhaoSat_Luu", KhaoSat::luu);
	}

	// no parameters -> every survey with its number of questions
	static TraLoi getList(Map<String, String> p, YeuCau yc)
	{
		TraLoi kq = TraLoi.bang("PK_SEQ", "TIEUDE", "DIENGIAI", "BOPHAN", "SOCAUHOI");
		for (Dong ks : yc.bang("KHAOSAT").tatCa())
			kq.dong(ks.lay("PK_SEQ"), ks.lay("TIEUDE"), ks.lay("DIENGIAI"), ks.lay("BOPHAN"),
					"" + yc.bang("KHAOSAT_CAUHOI").tim("KHAOSAT_FK", ks.lay("PK_SEQ")).size());
		return kq;
	}

	// ksId -> the survey's questions in STT order; DAPAN "id;option1;...;option5", "" for a text question
	static TraLoi getCauHoiList(Map<String, String> p, YeuCau yc)
	{
		TraLoi kq = TraLoi.bang("PK_SEQ", "STT", "LOAICAUHOI", "CAUHOI", "HUONGDANTRALOI", "DAPAN");
		List<Dong> ds = yc.bang("KHAOSAT_CAUHOI").tim("KHAOSAT_FK", ts(p, "ksId"));
		ds.sort((a, b) -> Double.compare(a.soThuc("STT"), b.soThuc("STT")));
		for (Dong ch : ds)
		{
			String dapan = "";
			Dong da = yc.bang("KHAOSAT_DAPAN").timMot("PK_SEQ", ch.lay("DAPAN_FK"));
			if (da != null)
				dapan = da.lay("PK_SEQ") + ";" + da.lay("LUACHON1") + ";" + da.lay("LUACHON2") + ";"
						+ da.lay("LUACHON3") + ";" + da.lay("LUACHON4") + ";" + da.lay("LUACHON5");
			kq.dong(ch.lay("PK_SEQ"), ch.lay("STT"), ch.lay("LOAICAUHOI"), ch.lay("CAUHOI"), ch.lay("HUONGDANTRALOI"), dapan);
		}
		return kq;
	}

	/**
	 * ddkdId; thongtinkhachhang "ten#sodienthoai#gioitinh#diachi#tuoi#doituong#muctieu#thunhap";
	 * traloi: answers joined by ';', each "cauhoiId#dapanId#text#lc1#lc2#lc3#lc4#lc5". "1" when
	 * stored; "0" for an unknown representative, a person without a name, an answer to an unknown
	 * question or one of another survey, or a survey with a question left unanswered.
	 */
	static TraLoi luu(Map<String, String> p, YeuCau yc)
	{
		String ddkdId = ts(p, "ddkdId");
		String[] kh = ts(p, "thongtinkhachhang").split("#", -1);
		if (DaiDienKinhDoanh.ddkd(yc, ddkdId) == null || kh.length != 8 || kh[0].trim().isEmpty())
			return TraLoi.van("0");

		String ksId = null;
		List<String[]> cacTraLoi = new ArrayList<String[]>();
		Set<String> daTraLoi = new HashSet<String>();
		for (String s : ts(p, "traloi").split(";"))
		{
			String[] tl = s.split("#", -1);
			if (tl.length != 8)
				return TraLoi.van("0");
			Dong ch = yc.bang("KHAOSAT_CAUHOI").timMot("PK_SEQ", tl[0]);
			if (ch == null || (ksId != null && !ksId.equals(ch.lay("KHAOSAT_FK"))) || !daTraLoi.add(tl[0])
					|| !daTraLoiCau(ch.lay("LOAICAUHOI"), tl))
				return TraLoi.van("0");
			ksId = ch.lay("KHAOSAT_FK");
			cacTraLoi.add(tl);
		}
		if (daTraLoi.size() != yc.bang("KHAOSAT_CAUHOI").tim("KHAOSAT_FK", ksId).size())
			return TraLoi.van("0");

		Dong nguoi = yc.bang("KHAOSAT_KHACHHANG").them("KHAOSAT_FK", ksId, "DDKD_FK", ddkdId, "THOIDIEM", TienIch.bayGio(),
				"TEN", kh[0], "DIENTHOAI", kh[1], "GIOITINH", kh[2], "DIACHI", kh[3], "TUOI", kh[4],
				"DOITUONG", kh[5], "MUCTIEU", kh[6], "THUNHAP", kh[7]);
		for (String[] tl : cacTraLoi)
			yc.bang("KHAOSAT_TRALOI").them("KHAOSATKH_FK", nguoi.lay("PK_SEQ"), "CAUHOI_FK", tl[0], "DAPAN_FK", tl[1],
					"TRALOI", tl[2], "LUACHON1", tl[3], "LUACHON2", tl[4], "LUACHON3", tl[5], "LUACHON4", tl[6],
					"LUACHON5", tl[7]);
		return TraLoi.van("1");
	}

	// text: not blank; one choice: exactly one option; several choices: at least one
	private static boolean daTraLoiCau(String loai, String[] tl)
	{
		int soChon = 0;
		for (int i = 3; i < 8; i++)
			if (tl[i].equals("1"))
				soChon++;
		if (loai.equals("0"))
			return !tl[2].trim().isEmpty();
		if (loai.equals("1"))
			return soChon == 1;
		return soChon > 0;
	}
}
