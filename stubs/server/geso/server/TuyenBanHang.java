// Part of the stand-in for the company's SOAP server: the representative's sales routes (Tuyenbanhang.getAll).
package geso.server;

import static geso.server.TienIch.ts;

import java.util.Map;

public class TuyenBanHang
{
	static void dangKy(StubServer s)
	{
		s.phuongThuc("getTuyenBanHangList", TuyenBanHang::getTuyenBanHangList);
	}

	// ddkdId -> rows tbhId, tbhTen, tbhCurrent ("1" = today's route), ngayId
	static TraLoi getTuyenBanHangList(Map<String, String> p, YeuCau yc)
	{
		TraLoi kq = TraLoi.bang("tbhId", "tbhTen", "tbhCurrent", "ngayId");
		for (Dong t : yc.bang("TUYENBANHANG").tim("DDKD_FK", ts(p, "ddkdId")))
		{
			boolean homNay = laTuyenHomNay(t);
			String ngayId = homNay ? "" + TienIch.thuHomNay() : t.lay("NGAYID").split(",")[0].trim();
			kq.dong(t.lay("PK_SEQ"), t.lay("TEN"), homNay ? "1" : "0", ngayId);
		}
		return kq;
	}

	/** NGAYID lists the route's days as Calendar.DAY_OF_WEEK numbers: "2,4,6". */
	public static boolean laTuyenHomNay(Dong tuyen)
	{
		String thu = "" + TienIch.thuHomNay();
		for (String n : tuyen.lay("NGAYID").split(","))
			if (n.trim().equals(thu))
				return true;
		return false;
	}
}
