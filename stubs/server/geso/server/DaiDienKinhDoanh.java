// Part of the stand-in for the company's SOAP server: the representative's own records (position, lunch break).
package geso.server;

import static geso.server.TienIch.gioPhut;
import static geso.server.TienIch.so;
import static geso.server.TienIch.soThuc;
import static geso.server.TienIch.toaDoHopLe;
import static geso.server.TienIch.ts;

import java.text.SimpleDateFormat;
import java.util.Map;

public class DaiDienKinhDoanh
{
	static void dangKy(StubServer s)
	{
		s.phuongThuc("UpdateLocationDDKD", DaiDienKinhDoanh::updateLocation);
		s.phuongThuc("DDKD_NghiTrua_BatDau", DaiDienKinhDoanh::nghiTruaBatDau);
		s.phuongThuc("DDKD_NghiTrua_KetThuc", DaiDienKinhDoanh::nghiTruaKetThuc);
	}

	/** The representative's row, or null. */
	public static Dong ddkd(YeuCau yc, String ddkdId)
	{
		return yc.bang("DDKD").timMot("PK_SEQ", ddkdId);
	}

	// lat, lon, ddkdId -> "1" stored, "-5" invalid point, "0" unknown representative
	static TraLoi updateLocation(Map<String, String> p, YeuCau yc)
	{
		String ddkdId = ts(p, "ddkdId"), lat = ts(p, "lat"), lon = ts(p, "lon");
		if (ddkd(yc, ddkdId) == null)
			return TraLoi.van("0");
		if (!toaDoHopLe(lat, lon))
			return TraLoi.van("-5");
		yc.bang("VITRI_DDKD").them("DDKD_FK", ddkdId, "THOIGIAN", TienIch.bayGio(),
				"LAT", so(soThuc(lat, 0)), "LON", so(soThuc(lon, 0)));
		return TraLoi.van("1");
	}

	/** Today's lunch break that has not ended, or null. */
	static Dong dangNghi(YeuCau yc, String ddkdId)
	{
		for (Dong n : yc.bang("NGHITRUA").tim("DDKD_FK", ddkdId, "NGAY", TienIch.homNay()))
			if (n.lay("KETTHUC").isEmpty())
				return n;
		return null;
	}

	// ddkdId, buildVersion -> a row RESULT, MSG
	static TraLoi nghiTruaBatDau(Map<String, String> p, YeuCau yc)
	{
		String ddkdId = ts(p, "ddkdId");
		TraLoi kq = TraLoi.bang("RESULT", "MSG");
		if (ddkd(yc, ddkdId) == null)
			return kq.dong("0", "Không tìm thấy nhân viên bán hàng!");
		Dong n = dangNghi(yc, ddkdId);
		if (n != null)
			return kq.dong("0", "Bạn đang nghỉ trưa từ lúc " + gioPhut(n.lay("BATDAU")) + ", hãy kết thúc trước khi bắt đầu lại!");
		String luc = TienIch.bayGio();
		yc.bang("NGHITRUA").them("DDKD_FK", ddkdId, "NGAY", TienIch.homNay(), "BATDAU", luc);
		return kq.dong("1", "Bắt đầu nghỉ trưa lúc " + gioPhut(luc) + ".");
	}

	static TraLoi nghiTruaKetThuc(Map<String, String> p, YeuCau yc) throws Exception
	{
		String ddkdId = ts(p, "ddkdId");
		TraLoi kq = TraLoi.bang("RESULT", "MSG");
		if (ddkd(yc, ddkdId) == null)
			return kq.dong("0", "Không tìm thấy nhân viên bán hàng!");
		Dong n = dangNghi(yc, ddkdId);
		if (n == null)
			return kq.dong("0", "Bạn chưa bắt đầu nghỉ trưa!");
		String luc = TienIch.bayGio();
		n.dat("KETTHUC", luc);
		SimpleDateFormat f = new SimpleDateFormat(TienIch.NGAY_GIO);
		long phut = (f.parse(luc).getTime() - f.parse(n.lay("BATDAU")).getTime()) / 60000;
		return kq.dong("1", "Kết thúc nghỉ trưa lúc " + gioPhut(luc) + " (nghỉ " + phut + " phút).");
	}
}
