// Part of the stand-in for the company's SOAP server: promotion programmes (CTKM), what an order earns, and an order's promotions.
package geso.server;

import static geso.server.TienIch.so;
import static geso.server.TienIch.soThuc;
import static geso.server.TienIch.tron;
import static geso.server.TienIch.ts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A programme (CTKM) runs from NGAYBATDAU to NGAYKETTHUC for one distributor (NPP_FK, "" for all)
 * and, when CTKM_KHACHHANG lists it, only for those customers. Its conditions (DKKM_SP) are
 * products to buy, all of them, each at least SOLUONG; the number of sets earned (số xuất) is the
 * smallest quantity bought / SOLUONG. Its payout (TKM): LOAI 3 gift products (TKM_SP; HINHTHUC 1
 * each SOLUONG per set, 2 the customer picks TONGLUONG per set among them), LOAI 2 CHIETKHAU % of
 * the condition products' value, other LOAI TONGTIEN per set. A display programme (TRUNGBAY 1) has
 * conditions and no payout; when the order earns one, it is offered instead of the promotions.
 */
public class KhuyenMai
{
	static void dangKy(StubServer s)
	{
		s.phuongThuc("ApKhuyenMaiDonHang", KhuyenMai::apKhuyenMaiDonHang);
		s.phuongThuc("getCTKMList", KhuyenMai::getCTKMList);
		s.phuongThuc("initKhuyenMai_DH", KhuyenMai::initKhuyenMaiDH);
	}

	/** The programmes of distributor nppId running on ngay (yyyy-MM-dd). */
	static List<Dong> dangChay(YeuCau yc, String nppId, String ngay)
	{
		return yc.bang("CTKM").loc(c -> (c.lay("NPP_FK").isEmpty() || c.lay("NPP_FK").equals(nppId))
				&& c.lay("NGAYBATDAU").compareTo(ngay) <= 0 && c.lay("NGAYKETTHUC").compareTo(ngay) >= 0);
	}

	/** Sets earned with the quantities given (product id -> quantity); 0 when a condition is not met. */
	static int soXuat(YeuCau yc, Dong ct, Map<String, Double> mua)
	{
		int sx = Integer.MAX_VALUE;
		for (Dong dk : yc.bang("DKKM_SP").tim("CTKM_FK", ct.lay("PK_SEQ")))
			sx = Math.min(sx, (int) Math.floor(mua.getOrDefault(dk.lay("SANPHAM_FK"), 0.0) / Math.max(dk.soThuc("SOLUONG"), 1)));
		return sx == Integer.MAX_VALUE ? 0 : sx;
	}

	// nppId, khId, ngaydh (dd-MM-yyyy), sanpham "masp#soluong#dongia;...", dieuchinh, chuoiSort
	// "scheme#stt#tkmId;...", IsSampling, IsDonHangLe, dhId -> one row per promotion earned, or the
	// display programmes earned (TrungBay "1"). With dieuchinh "1" the programmes go in chuoiSort's
	// order and each uses only the quantities the earlier ones left.
	static TraLoi apKhuyenMaiDonHang(Map<String, String> p, YeuCau yc)
	{
		String khId = ts(p, "khId");
		boolean dieuChinh = ts(p, "dieuchinh").equals("1");
		Map<String, Double> mua = new LinkedHashMap<String, Double>();
		Map<String, Double> gia = new HashMap<String, Double>();
		for (String s : ts(p, "sanpham").split(";"))
		{
			String[] a = s.split("#");
			Dong sp = a.length >= 3 ? yc.bang("SANPHAM").timMot("MA", a[0].trim()) : null;
			if (sp == null)
				continue;
			mua.merge(sp.lay("PK_SEQ"), soThuc(a[1], 0), Double::sum);
			gia.put(sp.lay("PK_SEQ"), soThuc(a[2], 0));
		}
		List<Dong> ds = dangChay(yc, ts(p, "nppId"), DonHang.ngayLuu(ts(p, "ngaydh")));
		ds.removeIf(c -> !yc.bang("CTKM_KHACHHANG").tim("CTKM_FK", c.lay("PK_SEQ")).isEmpty()
				&& yc.bang("CTKM_KHACHHANG").timMot("CTKM_FK", c.lay("PK_SEQ"), "KHACHHANG_FK", khId) == null);
		String[] cot = { "Scheme", "DienGiai", "soXuat", "Loai", "HinhThuc", "spTen", "TongLuong", "TongTien",
				"ChonSanPham", "DungSanPham", "TraKhuyenMai", "TrungBay" };

		TraLoi trungBay = TraLoi.bang(cot);
		for (Dong ct : ds)
			if (ct.lay("TRUNGBAY").equals("1") && soXuat(yc, ct, mua) >= 1)
				trungBay.dong(ct.lay("SCHEME"), ct.lay("DIENGIAI"), "" + soXuat(yc, ct, mua), "", "", "", "0", "0", "0", "0", "", "1");
		if (trungBay.soDong() > 0)
			return trungBay;

		ds.removeIf(c -> c.lay("TRUNGBAY").equals("1"));
		if (dieuChinh)
		{
			Map<String, Integer> stt = new HashMap<String, Integer>();
			for (String s : ts(p, "chuoiSort").split(";"))
			{
				String[] a = s.split("#");
				if (a.length >= 2)
					stt.put(a[0].trim(), (int) soThuc(a[1], 1000));
			}
			ds.sort((a, b) -> Integer.compare(stt.getOrDefault(a.lay("SCHEME"), 1000), stt.getOrDefault(b.lay("SCHEME"), 1000)));
		}
		Map<String, Double> con = new LinkedHashMap<String, Double>(mua);
		List<String[]> dong = new ArrayList<String[]>();
		List<Dong> duocHuong = new ArrayList<Dong>();
		for (Dong ct : ds)
		{
			Map<String, Double> nguon = dieuChinh ? con : mua;
			int sx = soXuat(yc, ct, nguon);
			Dong tkm = yc.bang("TKM").timMot("CTKM_FK", ct.lay("PK_SEQ"));
			if (sx < 1 || tkm == null)
				continue;
			String loai = tkm.lay("LOAI"), hinhThuc = tkm.lay("HINHTHUC"), spTen = "", tongTien = "0";
			List<Dong> dk = yc.bang("DKKM_SP").tim("CTKM_FK", ct.lay("PK_SEQ"));
			if (loai.equals("3"))
			{
				for (Dong t : yc.bang("TKM_SP").tim("TKM_FK", tkm.lay("PK_SEQ")))
				{
					Dong sp = yc.bang("SANPHAM").timMot("PK_SEQ", t.lay("SANPHAM_FK"));
					if (sp != null && SanPham.tonKho(yc, ts(p, "nppId"), sp.lay("PK_SEQ")) > 0)
						spTen += (spTen.isEmpty() ? "" : ";") + sp.lay("TEN") + " -- "
								+ so(hinhThuc.equals("1") ? t.soThuc("SOLUONG") * sx : t.soThuc("SOLUONG"));
				}
				if (spTen.isEmpty())
					continue;
			}
			else if (loai.equals("2"))
			{
				double giaTri = 0;
				for (Dong d : dk)
					giaTri += nguon.getOrDefault(d.lay("SANPHAM_FK"), 0.0) * gia.getOrDefault(d.lay("SANPHAM_FK"), 0.0);
				tongTien = tron(giaTri * tkm.soThuc("CHIETKHAU") / 100);
			}
			else
				tongTien = tron(sx * tkm.soThuc("TONGTIEN"));
			if (dieuChinh)
				for (Dong d : dk)
					con.merge(d.lay("SANPHAM_FK"), -d.soThuc("SOLUONG") * sx, Double::sum);
			dong.add(new String[] { ct.lay("SCHEME"), ct.lay("DIENGIAI"), "" + sx, loai, hinhThuc, spTen,
					hinhThuc.equals("2") ? tkm.lay("TONGLUONG") : "0", tongTien, "0", "0", tkm.lay("PK_SEQ"), "0" });
			duocHuong.add(ct);
		}
		// Chọn SP: one programme whose gifts are picked sends every row to the choice screen.
		boolean chon = false;
		for (String[] d : dong)
			chon |= d[3].equals("3") && d[4].equals("2");
		for (int i = 0; i < dong.size(); i++)
		{
			dong.get(i)[8] = chon ? "1" : "0";
			// Dùng SP: before the adjustment, programmes that need the same product bought.
			if (!dieuChinh)
				for (Dong khac : duocHuong)
					if (khac != duocHuong.get(i) && dungChung(yc, khac, duocHuong.get(i)))
						dong.get(i)[9] = "1";
		}
		TraLoi kq = TraLoi.bang(cot);
		for (String[] d : dong)
			kq.dong(d);
		return kq;
	}

	static boolean dungChung(YeuCau yc, Dong a, Dong b)
	{
		for (Dong d : yc.bang("DKKM_SP").tim("CTKM_FK", a.lay("PK_SEQ")))
			if (yc.bang("DKKM_SP").timMot("CTKM_FK", b.lay("PK_SEQ"), "SANPHAM_FK", d.lay("SANPHAM_FK")) != null)
				return true;
		return false;
	}

	// nppId, ngay (yyyy-MM-dd) -> the programmes running that day, with their budget and what the
	// orders (not deleted) have used of it: money given plus gift products at their price
	static TraLoi getCTKMList(Map<String, String> p, YeuCau yc)
	{
		TraLoi kq = TraLoi.bang("SCHEME", "DIENGIAI", "TUNGAY", "DENNGAY", "NGANSACH", "DADUNG");
		for (Dong ct : dangChay(yc, ts(p, "nppId"), DonHang.ngayLuu(ts(p, "ngay"))))
		{
			double daDung = 0;
			for (Dong d : yc.bang("DONHANG_CTKM").tim("CTKM_FK", ct.lay("PK_SEQ")))
			{
				Dong dh = yc.bang("DONHANG").timMot("PK_SEQ", d.lay("DONHANG_FK"));
				Dong sp = yc.bang("SANPHAM").timMot("PK_SEQ", d.lay("SANPHAM_FK"));
				if (dh != null && !dh.lay("TRANGTHAI").equals("2"))
					daDung += d.soThuc("TONGGIATRI") + (sp == null ? 0 : d.soThuc("SOLUONG") * sp.soThuc("DONGIA"));
			}
			kq.dong(ct.lay("SCHEME"), ct.lay("DIENGIAI"), ct.lay("NGAYBATDAU"), ct.lay("NGAYKETTHUC"),
					ct.lay("NGANSACH"), tron(daDung));
		}
		return kq;
	}

	// dhId -> the order's promotions, one row per programme (display programmes left out)
	static TraLoi initKhuyenMaiDH(Map<String, String> p, YeuCau yc)
	{
		TraLoi kq = TraLoi.bang("Scheme", "DienGiai", "soXuat", "Loai", "HinhThuc", "spTen", "TongLuong", "TongTien",
				"ChonSanPham", "DungSanPham", "TraKhuyenMai");
		Map<String, List<Dong>> theoCt = new LinkedHashMap<String, List<Dong>>();
		for (Dong d : yc.bang("DONHANG_CTKM").tim("DONHANG_FK", ts(p, "dhId")))
			theoCt.computeIfAbsent(d.lay("CTKM_FK"), k -> new ArrayList<Dong>()).add(d);
		for (Map.Entry<String, List<Dong>> e : theoCt.entrySet())
		{
			Dong ct = yc.bang("CTKM").timMot("PK_SEQ", e.getKey());
			Dong tkm = yc.bang("TKM").timMot("CTKM_FK", e.getKey());
			if (ct == null || tkm == null)
				continue;
			String spTen = "";
			double soLuong = 0, tongTien = 0;
			for (Dong d : e.getValue())
			{
				Dong sp = yc.bang("SANPHAM").timMot("PK_SEQ", d.lay("SANPHAM_FK"));
				if (sp != null)
					spTen += (spTen.isEmpty() ? "" : ";") + sp.lay("TEN") + " -- " + so(d.soThuc("SOLUONG"));
				soLuong += sp == null ? 0 : d.soThuc("SOLUONG");
				tongTien += d.soThuc("TONGGIATRI");
			}
			// The sets are not stored: they follow from the quantities and the payout per set.
			double moiXuat = 1;
			if (tkm.lay("LOAI").equals("3") && tkm.lay("HINHTHUC").equals("2"))
				moiXuat = tkm.soThuc("TONGLUONG");
			else if (tkm.lay("LOAI").equals("3"))
			{
				moiXuat = 0;
				for (Dong t : yc.bang("TKM_SP").tim("TKM_FK", tkm.lay("PK_SEQ")))
					moiXuat += t.soThuc("SOLUONG");
			}
			else if (!tkm.lay("LOAI").equals("2"))
				moiXuat = tkm.soThuc("TONGTIEN");
			double tong = tkm.lay("LOAI").equals("3") ? soLuong : tkm.lay("LOAI").equals("2") ? 1 : tongTien;
			kq.dong(ct.lay("SCHEME"), ct.lay("DIENGIAI"), "" + Math.max(1, (long) Math.ceil(tong / Math.max(moiXuat, 1))),
					tkm.lay("LOAI"), tkm.lay("HINHTHUC"), spTen, tkm.lay("HINHTHUC").equals("2") ? tkm.lay("TONGLUONG") : "0",
					tron(tongTien), "0", "0", tkm.lay("PK_SEQ"));
		}
		return kq;
	}
}
