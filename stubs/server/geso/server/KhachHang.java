// Part of the stand-in for the company's SOAP server: a route's customers, customer visits and customer coordinates.
package geso.server;

import static geso.server.TienIch.daCoToaDo;
import static geso.server.TienIch.gioPhut;
import static geso.server.TienIch.so;
import static geso.server.TienIch.soThuc;
import static geso.server.TienIch.toaDoHopLe;
import static geso.server.TienIch.tron;
import static geso.server.TienIch.ts;

import java.util.List;
import java.util.Map;

public class KhachHang
{
	static void dangKy(StubServer s)
	{
		s.phuongThuc("getKhachHangList", KhachHang::getKhachHangList);
		s.phuongThuc("KhachHang_ViengThamTransaction", KhachHang::viengTham);
		s.phuongThuc("KhachHang_RoiKhoiNew", KhachHang::roiKhoi);
		s.phuongThuc("KhachHang_XacDinhToaDo", KhachHang::xacDinhToaDo);
	}

	// ddkdId, tbhId -> the route's active customers (tbhId "": all the representative's routes); LAT/LON "0" when not located
	static TraLoi getKhachHangList(Map<String, String> p, YeuCau yc)
	{
		String ddkdId = ts(p, "ddkdId"), tbhId = ts(p, "tbhId");
		TraLoi kq = TraLoi.bang("TEN", "KHID", "KHTEN", "DIACHI", "SODIENTHOAI", "DACHUPANH", "LAT", "LON", "DAVT");
		java.util.Set<String> daCo = new java.util.HashSet<String>();
		for (Dong kt : yc.bang("KHACHHANG_TUYENBANHANG").loc(d -> tbhId.isEmpty() || d.lay("TBH_FK").equals(tbhId)))
		{
			Dong kh = yc.bang("KHACHHANG").timMot("PK_SEQ", kt.lay("KHACHHANG_FK"));
			if (kh == null || !kh.lay("TRANGTHAI").equals("1")
					|| yc.bang("TUYENBANHANG").timMot("PK_SEQ", kt.lay("TBH_FK"), "DDKD_FK", ddkdId) == null || !daCo.add(kh.lay("PK_SEQ")))
				continue;
			boolean coToaDo = daCoToaDo(kh, "LAT", "LON");
			kq.dong(kh.lay("MAKH") + " - " + kh.lay("TEN"), kh.lay("PK_SEQ"), kh.lay("TEN"), kh.lay("DIACHI"),
					kh.lay("DIENTHOAI"), kh.lay("DACHUPANH").equals("1") ? "1" : "0",
					coToaDo ? kh.lay("LAT") : "0", coToaDo ? kh.lay("LON") : "0",
					trangThaiViengTham(yc, ddkdId, kh.lay("PK_SEQ")));
		}
		return kq;
	}

	/** The customer when it is on one of the representative's routes, else null. */
	public static Dong khachHangCuaDdkd(YeuCau yc, String ddkdId, String khId)
	{
		Dong kh = yc.bang("KHACHHANG").timMot("PK_SEQ", khId);
		if (kh == null)
			return null;
		for (Dong kt : yc.bang("KHACHHANG_TUYENBANHANG").tim("KHACHHANG_FK", khId))
			if (yc.bang("TUYENBANHANG").timMot("PK_SEQ", kt.lay("TBH_FK"), "DDKD_FK", ddkdId) != null)
				return kh;
		return null;
	}

	/** DAVT today: "0" not visited, "1" visiting (not left yet), "2" left. */
	public static String trangThaiViengTham(YeuCau yc, String ddkdId, String khId)
	{
		List<Dong> ds = yc.bang("VIENGTHAM").tim("DDKD_FK", ddkdId, "KHACHHANG_FK", khId, "NGAY", TienIch.homNay());
		if (ds.isEmpty())
			return "0";
		return ds.get(ds.size() - 1).lay("THOIGIANDI").isEmpty() ? "1" : "2";
	}

	/** Today's visit of the customer that has not been left, or null. */
	public static Dong luotDangViengTham(YeuCau yc, String ddkdId, String khId)
	{
		for (Dong v : yc.bang("VIENGTHAM").tim("DDKD_FK", ddkdId, "KHACHHANG_FK", khId, "NGAY", TienIch.homNay()))
			if (v.lay("THOIGIANDI").isEmpty())
				return v;
		return null;
	}

	// lat, lon, khId, ddkdId, distanceCustomer, provider, nearest_lat, nearest_lon,
	// nearest_distanceCustomer, fakegps; the app looks for "Viếng thăm thành công!"
	static TraLoi viengTham(Map<String, String> p, YeuCau yc)
	{
		String ddkdId = ts(p, "ddkdId"), khId = ts(p, "khId");
		String lat = ts(p, "lat"), lon = ts(p, "lon");
		Dong kh = khachHangCuaDdkd(yc, ddkdId, khId);
		if (kh == null)
			return TraLoi.van("Không tìm thấy khách hàng này trên tuyến của bạn!");
		String ten = kh.lay("TEN");
		if (!toaDoHopLe(lat, lon))
			return TraLoi.van("Chưa xác định được vị trí của bạn, vui lòng bật GPS và thử lại!");
		if (!daCoToaDo(kh, "LAT", "LON"))
			return TraLoi.van("Khách hàng '" + ten + "' chưa được xác định tọa độ, vui lòng xác định tọa độ trước khi viếng thăm!");

		// the distance the app measured; worked out here only when it sent none
		double kc = soThuc(ts(p, "distanceCustomer"), Double.NaN);
		if (Double.isNaN(kc))
			kc = TienIch.khoangCach(soThuc(lat, 0), soThuc(lon, 0), kh.soThuc("LAT"), kh.soThuc("LON"));
		double saiSo = TienIch.saiSo(yc);
		if (kc > saiSo)
			return TraLoi.van("Bạn đang cách khách hàng '" + ten + "' " + tron(kc) + " m, xa hơn sai số cho phép ("
					+ so(saiSo) + " m). Vui lòng đến gần khách hàng để viếng thăm!");

		Dong dangMo = luotDangViengTham(yc, ddkdId, khId);
		if (dangMo != null)
			return TraLoi.van("Viếng thăm thành công!\nBạn đã viếng thăm khách hàng '" + ten + "' lúc "
					+ gioPhut(dangMo.lay("THOIGIANDEN")) + ".");
		String luc = TienIch.bayGio();
		yc.bang("VIENGTHAM").them("DDKD_FK", ddkdId, "KHACHHANG_FK", khId, "NGAY", TienIch.homNay(),
				"THOIGIANDEN", luc, "LATDEN", lat, "LONDEN", lon, "KHOANGCACH", tron(kc), "PROVIDER", ts(p, "provider"));
		return TraLoi.van("Viếng thăm thành công!\nKhách hàng '" + ten + "', lúc " + gioPhut(luc) + ", cách " + tron(kc) + " m.");
	}

	// khId, ddkdId, lat, lon, nearest_lat, nearest_lon, provider, distanceCustomer,
	// nearest_distanceCustomer, fakegps; the app shows the text
	static TraLoi roiKhoi(Map<String, String> p, YeuCau yc)
	{
		String ddkdId = ts(p, "ddkdId"), khId = ts(p, "khId");
		Dong kh = khachHangCuaDdkd(yc, ddkdId, khId);
		if (kh == null)
			return TraLoi.van("Không tìm thấy khách hàng này trên tuyến của bạn!");
		String ten = kh.lay("TEN");
		Dong v = luotDangViengTham(yc, ddkdId, khId);
		if (v == null)
		{
			if (trangThaiViengTham(yc, ddkdId, khId).equals("2"))
				return TraLoi.van("Bạn đã rời khỏi khách hàng '" + ten + "' rồi!");
			return TraLoi.van("Bạn chưa viếng thăm khách hàng '" + ten + "' nên không thể rời khỏi!");
		}
		String luc = TienIch.bayGio();
		v.dat("THOIGIANDI", luc).dat("LATDI", ts(p, "lat")).dat("LONDI", ts(p, "lon"));
		return TraLoi.van("Rời khỏi khách hàng '" + ten + "' thành công lúc " + gioPhut(luc) + "!");
	}

	// Two forms: DaiDienKinhDoanh sends lat, lon, khId, ddkdId, provider (a customer already
	// located answers "-2"); the map screen sends lat, lon, khId, ddkdId and places the point
	// the user picked, so it may move it. "1" = stored, "-5" = invalid point, "0" = no such customer.
	static TraLoi xacDinhToaDo(Map<String, String> p, YeuCau yc)
	{
		boolean tuGps = p.containsKey("provider");
		String lat = ts(p, "lat"), lon = ts(p, "lon");
		Dong kh = khachHangCuaDdkd(yc, ts(p, "ddkdId"), ts(p, "khId"));
		if (kh == null)
			return TraLoi.van("0");
		if (!toaDoHopLe(lat, lon))
			return TraLoi.van("-5");
		if (tuGps && daCoToaDo(kh, "LAT", "LON"))
			return TraLoi.van("-2");
		kh.dat("LAT", so(soThuc(lat, 0))).dat("LON", so(soThuc(lon, 0)));
		return TraLoi.van("1");
	}
}
