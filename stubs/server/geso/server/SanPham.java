// Part of the stand-in for the company's SOAP server: the products of the order screen and the distributor's stock (KHO).
package geso.server;

import static geso.server.TienIch.so;
import static geso.server.TienIch.soThuc;
import static geso.server.TienIch.ts;

import java.util.LinkedHashMap;
import java.util.Map;

public class SanPham
{
	static void dangKy(StubServer s)
	{
		s.phuongThuc("getAllSanpham2", SanPham::getAllSanpham2);
		s.phuongThuc("checkTonKho", SanPham::checkTonKho);
	}

	// nppId, ddkdId, khId, timkiem, type -> the products on sale with the distributor's stock
	static TraLoi getAllSanpham2(Map<String, String> p, YeuCau yc)
	{
		return danhSach(yc, ts(p, "nppId"), ts(p, "khId"), ts(p, "timkiem"));
	}

	/**
	 * The products on sale (TRANGTHAI 1) whose code or name contains timKiem ("" for all), with
	 * HIENHUU the stock of distributor nppId, NHOMSP the group and DENGHI the quantity of the
	 * customer's latest closed order ("0" when none or khId is "").
	 */
	public static TraLoi danhSach(YeuCau yc, String nppId, String khId, String timKiem)
	{
		TraLoi kq = TraLoi.bang("PK_SEQ", "MA", "TEN", "TENCODAU", "DONGIA", "HIENHUU", "DVDL_FK", "DONVI",
				"SOLUONG1", "SOLUONG2", "NHOMSP", "DENGHI");
		Map<String, Double> deNghi = deNghi(yc, khId);
		String tk = timKiem.toLowerCase();
		for (Dong sp : yc.bang("SANPHAM").tim("TRANGTHAI", "1"))
		{
			String id = sp.lay("PK_SEQ");
			if (!tk.isEmpty() && !(sp.lay("MA") + " " + sp.lay("TEN") + " " + sp.lay("TENKHONGDAU")).toLowerCase().contains(tk))
				continue;
			Double dn = deNghi.get(id);
			kq.dong(id, sp.lay("MA"), sp.lay("TEN"), sp.lay("TEN"), sp.lay("DONGIA"), so(tonKho(yc, nppId, id)),
					sp.lay("DVDL_FK"), sp.lay("DONVI"), sp.lay("SOLUONG1"), sp.lay("SOLUONG2"), sp.lay("NHOMSP_FK"),
					dn == null ? "0" : so(dn));
		}
		return kq;
	}

	/** Product id -> quantity in the customer's latest closed order (TRANGTHAI 1). */
	static Map<String, Double> deNghi(YeuCau yc, String khId)
	{
		Map<String, Double> kq = new LinkedHashMap<String, Double>();
		Dong moiNhat = null;
		for (Dong dh : yc.bang("DONHANG").tim("KHACHHANG_FK", khId, "TRANGTHAI", "1"))
			if (moiNhat == null || dh.lay("NGAYNHAP").compareTo(moiNhat.lay("NGAYNHAP")) >= 0)
				moiNhat = dh;
		if (moiNhat != null)
			for (Dong d : yc.bang("DONHANG_SANPHAM").tim("DONHANG_FK", moiNhat.lay("PK_SEQ")))
				kq.merge(d.lay("SANPHAM_FK"), d.soThuc("SOLUONG"), Double::sum);
		return kq;
	}

	/** The stock of a product at a distributor, 0 when it has none. */
	public static double tonKho(YeuCau yc, String nppId, String spId)
	{
		Dong k = yc.bang("KHO").timMot("NPP_FK", nppId, "SANPHAM_FK", spId);
		return k == null ? 0 : k.soThuc("SOLUONG");
	}

	/** Adds soLuong (negative takes) to the stock of a product at a distributor. */
	static void doiTonKho(YeuCau yc, String nppId, String spId, double soLuong)
	{
		Dong k = yc.bang("KHO").timMot("NPP_FK", nppId, "SANPHAM_FK", spId);
		if (k == null)
			k = yc.bang("KHO").them("NPP_FK", nppId, "SANPHAM_FK", spId, "SOLUONG", "0");
		k.dat("SOLUONG", so(k.soThuc("SOLUONG") + soLuong));
	}

	// query "masp-soluong,...", nppId, ddkdId, type -> masp, conlai (stock less the quantity asked;
	// below 0 when short). An unknown code has no stock.
	static TraLoi checkTonKho(Map<String, String> p, YeuCau yc)
	{
		Map<String, Double> can = new LinkedHashMap<String, Double>();
		for (String s : ts(p, "query").split(","))
		{
			int i = s.lastIndexOf('-');
			if (i > 0)
				can.merge(s.substring(0, i).trim(), soThuc(s.substring(i + 1), 0), Double::sum);
		}
		TraLoi kq = TraLoi.bang("masp", "conlai");
		for (Map.Entry<String, Double> e : can.entrySet())
		{
			Dong sp = yc.bang("SANPHAM").timMot("MA", e.getKey());
			double ton = sp == null ? 0 : tonKho(yc, ts(p, "nppId"), sp.lay("PK_SEQ"));
			kq.dong(e.getKey(), so(ton - e.getValue()));
		}
		return kq;
	}
}
