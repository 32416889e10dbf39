// Part of the stand-in for the company's SOAP server: the distributor's coordinates and the representative's visits to it.
package geso.server;

import static geso.server.TienIch.daCoToaDo;
import static geso.server.TienIch.so;
import static geso.server.TienIch.soThuc;
import static geso.server.TienIch.toaDoHopLe;
import static geso.server.TienIch.tron;
import static geso.server.TienIch.ts;

import java.util.Map;

/** Reply codes as NhaPhanPhoi.java reads them: a positive number is success, "-2" already located,
 * "-5" invalid point, "-6" distributor not located, "-10" not left since the last visit, "-1" (leave)
 * no visit; "-3" (too far) and "0" (unknown distributor or representative) give its failure text. */
public class NhaPhanPhoi
{
	static void dangKy(StubServer s)
	{
		s.phuongThuc("NhaPhanPhoi_XacDinhToaDo", NhaPhanPhoi::xacDinhToaDo);
		s.phuongThuc("NhaPhanPhoi_ViengTham", NhaPhanPhoi::viengTham);
		s.phuongThuc("NhaPhanPhoi_RoiKhoi", NhaPhanPhoi::roiKhoi);
	}

	// lat, lon, nppId, loai
	static TraLoi xacDinhToaDo(Map<String, String> p, YeuCau yc)
	{
		String lat = ts(p, "lat"), lon = ts(p, "lon");
		Dong npp = yc.bang("NHAPHANPHOI").timMot("PK_SEQ", ts(p, "nppId"));
		if (npp == null)
			return TraLoi.van("0");
		if (!toaDoHopLe(lat, lon))
			return TraLoi.van("-5");
		if (daCoToaDo(npp, "LAT", "LON"))
			return TraLoi.van("-2");
		npp.dat("LAT", so(soThuc(lat, 0))).dat("LON", so(soThuc(lon, 0)));
		return TraLoi.van("1");
	}

	/** Today's visit of the distributor that has not been left, or null. */
	static Dong dangViengTham(YeuCau yc, String ddkdId, String nppId)
	{
		for (Dong v : yc.bang("VIENGTHAM_NPP").tim("DDKD_FK", ddkdId, "NPP_FK", nppId, "NGAY", TienIch.homNay()))
			if (v.lay("THOIGIANDI").isEmpty())
				return v;
		return null;
	}

	// lat, lon, nppId, ddkdId, loai, fakegps; the visit must be within the visit tolerance
	static TraLoi viengTham(Map<String, String> p, YeuCau yc)
	{
		String lat = ts(p, "lat"), lon = ts(p, "lon"), nppId = ts(p, "nppId"), ddkdId = ts(p, "ddkdId");
		Dong npp = yc.bang("NHAPHANPHOI").timMot("PK_SEQ", nppId);
		Dong nv = DaiDienKinhDoanh.ddkd(yc, ddkdId);
		if (npp == null || nv == null || !nv.lay("NPP_FK").equals(nppId))
			return TraLoi.van("0");
		if (!toaDoHopLe(lat, lon))
			return TraLoi.van("-5");
		if (!daCoToaDo(npp, "LAT", "LON"))
			return TraLoi.van("-6");
		if (dangViengTham(yc, ddkdId, nppId) != null)
			return TraLoi.van("-10");
		double kc = TienIch.khoangCach(soThuc(lat, 0), soThuc(lon, 0), npp.soThuc("LAT"), npp.soThuc("LON"));
		if (kc > TienIch.saiSo(yc))
			return TraLoi.van("-3");
		Dong v = yc.bang("VIENGTHAM_NPP").them("DDKD_FK", ddkdId, "NPP_FK", nppId, "LOAI", ts(p, "loai"),
				"NGAY", TienIch.homNay(), "THOIGIANDEN", TienIch.bayGio(), "LATDEN", lat, "LONDEN", lon,
				"KHOANGCACH", tron(kc));
		return TraLoi.van(v.lay("PK_SEQ"));
	}

	// nppId, ddkdId, lat, lon, loai, fakegps; only "1" is success
	static TraLoi roiKhoi(Map<String, String> p, YeuCau yc)
	{
		String lat = ts(p, "lat"), lon = ts(p, "lon");
		if (!toaDoHopLe(lat, lon))
			return TraLoi.van("-5");
		Dong v = dangViengTham(yc, ts(p, "ddkdId"), ts(p, "nppId"));
		if (v == null)
			return TraLoi.van("-1");
		v.dat("THOIGIANDI", TienIch.bayGio()).dat("LATDI", lat).dat("LONDI", lon);
		return TraLoi.van("1");
	}
}
