// Part of the stand-in for the company's SOAP server: notices to representatives, their read marks and replies.
package geso.server;

import static geso.server.TienIch.ts;

import java.util.List;
import java.util.Map;

/**
 * Tables: THONGBAO (the notices; TENFILE the attachment in data/thongbao/, empty for none),
 * THONGBAO_DDKD (who receives which notice; TRANGTHAI "1" once read) and THONGBAO_TRALOI (replies,
 * THOIDIEM yyyy-MM-dd HH:mm:ss). The attachment's parts come from TapTin.
 */
public class ThongBao
{
	static void dangKy(StubServer s)
	{
		s.phuongThuc("ThongBao_GetList", ThongBao::getList);
		s.phuongThuc("ThongBao_DaDoc", ThongBao::daDoc);
		s.phuongThuc("ThongBao_GetTraLoiList", ThongBao::getTraLoiList);
		s.phuongThuc("ThongBao_TraLoi", ThongBao::traLoi);
	}

	// manhanvien -> the representative's notices with the read mark; tenfile "0" when there is no attachment
	static TraLoi getList(Map<String, String> p, YeuCau yc)
	{
		TraLoi kq = TraLoi.bang("PK_SEQ", "TIEUDE", "NOIDUNG", "LOAITHONGBAO", "HETHIEULUC", "TINHTRANG", "TRANGTHAI", "tenfile");
		for (Dong nhan : yc.bang("THONGBAO_DDKD").tim("DDKD_FK", ts(p, "manhanvien")))
		{
			Dong tb = yc.bang("THONGBAO").timMot("PK_SEQ", nhan.lay("THONGBAO_FK"));
			if (tb != null)
				kq.dong(tb.lay("PK_SEQ"), tb.lay("TIEUDE"), tb.lay("NOIDUNG"), tb.lay("LOAITHONGBAO"), tb.lay("HETHIEULUC"),
						tb.lay("TINHTRANG"), nhan.lay("TRANGTHAI").equals("1") ? "1" : "0",
						tb.lay("TENFILE").isEmpty() ? "0" : tb.lay("TENFILE"));
		}
		return kq;
	}

	/** The row that sends that notice to that representative, or null. */
	static Dong nhan(YeuCau yc, Map<String, String> p)
	{
		return yc.bang("THONGBAO_DDKD").timMot("THONGBAO_FK", ts(p, "thongbao_fk"), "DDKD_FK", ts(p, "manhanvien"));
	}

	// manhanvien, thongbao_fk -> "1" marked read, "0" not the representative's notice
	static TraLoi daDoc(Map<String, String> p, YeuCau yc)
	{
		Dong nhan = nhan(yc, p);
		if (nhan == null)
			return TraLoi.van("0");
		nhan.dat("TRANGTHAI", "1");
		return TraLoi.van("1");
	}

	// manhanvien, thongbao_fk -> the notice's replies, oldest first, with the writer's name; none when not the representative's notice
	static TraLoi getTraLoiList(Map<String, String> p, YeuCau yc)
	{
		TraLoi kq = TraLoi.bang("TEN", "THOIDIEM", "TRALOI");
		if (nhan(yc, p) == null)
			return kq;
		List<Dong> ds = yc.bang("THONGBAO_TRALOI").tim("THONGBAO_FK", ts(p, "thongbao_fk"));
		ds.sort((a, b) -> a.lay("THOIDIEM").compareTo(b.lay("THOIDIEM")));
		for (Dong tl : ds)
		{
			Dong nv = DaiDienKinhDoanh.ddkd(yc, tl.lay("DDKD_FK"));
			kq.dong(nv == null ? "" : nv.lay("TEN"), tl.lay("THOIDIEM").replace(' ', 'T'), tl.lay("TRALOI"));
		}
		return kq;
	}

	// manhanvien, thongbao_fk, noidung -> the new reply's id; "0" when not the representative's notice or empty
	static TraLoi traLoi(Map<String, String> p, YeuCau yc)
	{
		String noidung = ts(p, "noidung");
		if (nhan(yc, p) == null || noidung.isEmpty())
			return TraLoi.van("0");
		Dong tl = yc.bang("THONGBAO_TRALOI").them("THONGBAO_FK", ts(p, "thongbao_fk"), "DDKD_FK", ts(p, "manhanvien"),
				"THOIDIEM", TienIch.bayGio(), "TRALOI", noidung);
		return TraLoi.van(tl.lay("PK_SEQ"));
	}
}
