// Part of the stand-in for the company's SOAP server: orders (create, list of the day, lines, update, delete).
package geso.server;

import static geso.server.TienIch.so;
import static geso.server.TienIch.soThuc;
import static geso.server.TienIch.tron;
import static geso.server.TienIch.ts;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * DONHANG.TRANGTHAI: 0 open (may be changed or deleted), 1 closed, 2 deleted. An order takes its
 * lines and its gift products from the distributor's stock (KHO); deleting or changing it gives
 * them back. An order's total is its lines less the discount percent and the money promotions.
 */
public class DonHang
{
	static void dangKy(StubServer s)
	{
		s.phuongThuc("createDonHang", DonHang::createDonHang);
		s.phuongThuc("updateDonHang", DonHang::updateDonHang);
		s.phuongThuc("getDonhangList", DonHang::getDonhangList);
		s.phuongThuc("getSanphamListDS", DonHang::getSanphamListDS);
		s.phuongThuc("deleteDonhang", DonHang::deleteDonhang);
	}

	/** dd-MM-yyyy (as the app sends an order's date) to yyyy-MM-dd; "" is today. */
	public static String ngayLuu(String ngay)
	{
		String[] a = ngay.trim().split("-");
		if (a.length == 3 && a[2].length() == 4)
			return a[2] + "-" + a[1] + "-" + a[0];
		return ngay.trim().isEmpty() ? TienIch.homNay() : ngay.trim();
	}

	/** The order's total: its lines less the discount percent and the money promotions. */
	public static double tongGiaTri(YeuCau yc, Dong dh)
	{
		double t = 0;
		for (Dong d : yc.bang("DONHANG_SANPHAM").tim("DONHANG_FK", dh.lay("PK_SEQ")))
			t += d.soThuc("SOLUONG") * d.soThuc("DONGIA");
		t -= t * dh.soThuc("CHIETKHAU") / 100;
		for (Dong km : yc.bang("DONHANG_CTKM").tim("DONHANG_FK", dh.lay("PK_SEQ")))
			if (yc.bang("SANPHAM").timMot("PK_SEQ", km.lay("SANPHAM_FK")) == null)
				t -= km.soThuc("TONGGIATRI");
		return t;
	}

	static TraLoi ketQua(String result, String msg, String soDonHang)
	{
		return TraLoi.bang("RESULT", "MSG", "SODONHANG").dong(result, msg, soDonHang);
	}

	/** The rows an order would store, read from the app's texts; loi holds the first fault. */
	static class NoiDung
	{
		List<String[]> sanPham = new ArrayList<String[]>();
		List<String[]> khuyenMai = new ArrayList<String[]>();
		/** Product id -> quantity taken from stock (lines and gifts). */
		Map<String, Double> can = new LinkedHashMap<String, Double>();
		String loi = "";
	}

	/**
	 * sanpham "ma&soluong&dongia;...", khuyenmai "scheme#tkmId#soxuat#giatri#ten#soluong;..." (ten
	 * "-1" for a money promotion), cttb "scheme#soxuat" for a display programme.
	 */
	static NoiDung doc(YeuCau yc, String sanpham, String khuyenmai, String cttb)
	{
		NoiDung nd = new NoiDung();
		for (String s : sanpham.split(";"))
		{
			String[] a = s.split("&");
			if (s.trim().isEmpty())
				continue;
			Dong sp = a.length >= 3 ? yc.bang("SANPHAM").timMot("MA", a[0].trim()) : null;
			double sl = a.length >= 3 ? soThuc(a[1], 0) : 0;
			if (sp == null || sl <= 0)
			{
				nd.loi = "Dòng sản phẩm không hợp lệ: " + s;
				return nd;
			}
			nd.sanPham.add(new String[] { sp.lay("PK_SEQ"), so(sl), so(soThuc(a[2], 0)) });
			nd.can.merge(sp.lay("PK_SEQ"), sl, Double::sum);
		}
		if (nd.sanPham.isEmpty())
		{
			nd.loi = "Đơn hàng không có sản phẩm nào!";
			return nd;
		}
		for (String s : khuyenmai.split(";"))
		{
			String[] a = s.split("#");
			if (s.trim().isEmpty())
				continue;
			Dong ct = a.length >= 6 ? yc.bang("CTKM").timMot("SCHEME", a[0].trim()) : null;
			if (ct == null)
			{
				nd.loi = "Khuyến mãi không hợp lệ: " + s;
				return nd;
			}
			if (a[4].trim().equals("-1"))
			{
				nd.khuyenMai.add(new String[] { ct.lay("PK_SEQ"), ct.lay("SCHEME"), "-1", "0", so(soThuc(a[3], 0)) });
				continue;
			}
			Dong sp = yc.bang("SANPHAM").timMot("TEN", a[4].trim());
			double sl = soThuc(a[5], 0);
			if (sp == null || sl <= 0)
			{
				nd.loi = "Sản phẩm khuyến mãi không hợp lệ: " + s;
				return nd;
			}
			nd.khuyenMai.add(new String[] { ct.lay("PK_SEQ"), ct.lay("SCHEME"), sp.lay("PK_SEQ"), so(sl), so(soThuc(a[3], 0)) });
			nd.can.merge(sp.lay("PK_SEQ"), sl, Double::sum);
		}
		if (!cttb.trim().isEmpty())
		{
			String[] a = cttb.split("#");
			Dong ct = yc.bang("CTKM").timMot("SCHEME", a[0].trim(), "TRUNGBAY", "1");
			if (ct == null)
			{
				nd.loi = "Chương trình trưng bày không hợp lệ: " + cttb;
				return nd;
			}
			nd.khuyenMai.add(new String[] { ct.lay("PK_SEQ"), ct.lay("SCHEME"), "-1", a.length > 1 ? so(soThuc(a[1], 0)) : "0", "0" });
		}
		return nd;
	}

	/** Product id -> quantity the order holds from stock (lines and gifts). */
	static Map<String, Double> dangGiu(YeuCau yc, String dhId)
	{
		Map<String, Double> kq = new LinkedHashMap<String, Double>();
		for (Dong d : yc.bang("DONHANG_SANPHAM").tim("DONHANG_FK", dhId))
			kq.merge(d.lay("SANPHAM_FK"), d.soThuc("SOLUONG"), Double::sum);
		for (Dong d : yc.bang("DONHANG_CTKM").tim("DONHANG_FK", dhId))
			if (yc.bang("SANPHAM").timMot("PK_SEQ", d.lay("SANPHAM_FK")) != null)
				kq.merge(d.lay("SANPHAM_FK"), d.soThuc("SOLUONG"), Double::sum);
		return kq;
	}

	/** The products whose stock (plus what the order already holds) is short, as the message to show; "" when none. */
	static String thieuTon(YeuCau yc, String nppId, Map<String, Double> can, Map<String, Double> daGiu)
	{
		String tb = "";
		for (Map.Entry<String, Double> e : can.entrySet())
		{
			double ton = SanPham.tonKho(yc, nppId, e.getKey()) + daGiu.getOrDefault(e.getKey(), 0.0);
			if (e.getValue() > ton)
				tb += "\n\t'" + yc.bang("SANPHAM").timMot("PK_SEQ", e.getKey()).lay("TEN") + "' (tồn: " + so(ton) + ")";
		}
		return tb.isEmpty() ? "" : "Các sản phẩm sau không đủ tồn kho:" + tb;
	}

	/** Writes the order's lines and promotions and takes them from stock. */
	static void ghi(YeuCau yc, String dhId, String nppId, NoiDung nd)
	{
		for (String[] d : nd.sanPham)
			yc.bang("DONHANG_SANPHAM").them("DONHANG_FK", dhId, "SANPHAM_FK", d[0], "SOLUONG", d[1], "DONGIA", d[2]);
		for (String[] d : nd.khuyenMai)
			yc.bang("DONHANG_CTKM").them("DONHANG_FK", dhId, "CTKM_FK", d[0], "SCHEME", d[1], "SANPHAM_FK", d[2],
					"SOLUONG", d[3], "TONGGIATRI", d[4]);
		for (Map.Entry<String, Double> e : nd.can.entrySet())
			SanPham.doiTonKho(yc, nppId, e.getKey(), -e.getValue());
	}

	/** Gives back to stock what the order holds and removes its lines and promotions. */
	static void xoaNoiDung(YeuCau yc, Dong dh)
	{
		String dhId = dh.lay("PK_SEQ");
		for (Map.Entry<String, Double> e : dangGiu(yc, dhId).entrySet())
			SanPham.doiTonKho(yc, dh.lay("NPP_FK"), e.getKey(), e.getValue());
		yc.bang("DONHANG_SANPHAM").xoa(d -> d.lay("DONHANG_FK").equals(dhId));
		yc.bang("DONHANG_CTKM").xoa(d -> d.lay("DONHANG_FK").equals(dhId));
	}

	// khId, ddkdId, nppId, tonggiatri, chietkhau, sanpham, khuyenmai, cttb, ngaydh (dd-MM-yyyy), type,
	// IsSampling, IsDonHangLe, buildVersion, imei -> a row RESULT, MSG, SODONHANG
	static TraLoi createDonHang(Map<String, String> p, YeuCau yc)
	{
		Dong ddkd = DaiDienKinhDoanh.ddkd(yc, ts(p, "ddkdId"));
		Dong kh = yc.bang("KHACHHANG").timMot("PK_SEQ", ts(p, "khId"));
		if (ddkd == null || kh == null)
			return ketQua("0", "Không tìm thấy nhân viên hoặc khách hàng của đơn hàng!", "");
		String nppId = ts(p, "nppId").isEmpty() ? ddkd.lay("NPP_FK") : ts(p, "nppId");
		NoiDung nd = doc(yc, ts(p, "sanpham"), ts(p, "khuyenmai"), ts(p, "cttb"));
		if (nd.loi.isEmpty())
			nd.loi = thieuTon(yc, nppId, nd.can, new LinkedHashMap<String, Double>());
		if (!nd.loi.isEmpty())
			return ketQua("0", nd.loi, "");
		Dong dh = yc.bang("DONHANG").them("DDKD_FK", ddkd.lay("PK_SEQ"), "NPP_FK", nppId, "KHACHHANG_FK", kh.lay("PK_SEQ"),
				"NGAYNHAP", ngayLuu(ts(p, "ngaydh")), "TRANGTHAI", "0", "CHIETKHAU", so(soThuc(ts(p, "chietkhau"), 0)));
		ghi(yc, dh.lay("PK_SEQ"), nppId, nd);
		return ketQua("1", "Lưu đơn hàng thành công!\nSố đơn hàng: " + dh.lay("PK_SEQ"), dh.lay("PK_SEQ"));
	}

	/** The representative's order, or null. */
	static Dong donHang(YeuCau yc, String ddkdId, String dhId)
	{
		return yc.bang("DONHANG").timMot("PK_SEQ", dhId, "DDKD_FK", ddkdId);
	}

	static String khongSua(Dong dh)
	{
		if (dh == null)
			return "Không tìm thấy đơn hàng!";
		if (dh.lay("TRANGTHAI").equals("1"))
			return "Đơn hàng " + dh.lay("PK_SEQ") + " đã chốt, không thể thay đổi!";
		if (!dh.lay("TRANGTHAI").equals("0"))
			return "Đơn hàng " + dh.lay("PK_SEQ") + " đã bị hủy!";
		return "";
	}

	// khId, ddkdId, nppId, tonggiatri, chietkhau, dhId, sanpham, khuyenmai, cttb, ngaydh, type, IsSampling,
	// IsDonHangLe, buildVersion, imei -> a row RESULT, MSG, SODONHANG; only an open order changes
	static TraLoi updateDonHang(Map<String, String> p, YeuCau yc)
	{
		Dong dh = donHang(yc, ts(p, "ddkdId"), ts(p, "dhId"));
		String loi = khongSua(dh);
		if (!loi.isEmpty())
			return ketQua("0", loi, ts(p, "dhId"));
		NoiDung nd = doc(yc, ts(p, "sanpham"), ts(p, "khuyenmai"), ts(p, "cttb"));
		if (nd.loi.isEmpty())
			nd.loi = thieuTon(yc, dh.lay("NPP_FK"), nd.can, dangGiu(yc, dh.lay("PK_SEQ")));
		if (!nd.loi.isEmpty())
			return ketQua("0", nd.loi, dh.lay("PK_SEQ"));
		xoaNoiDung(yc, dh);
		dh.dat("CHIETKHAU", so(soThuc(ts(p, "chietkhau"), 0)));
		ghi(yc, dh.lay("PK_SEQ"), dh.lay("NPP_FK"), nd);
		return ketQua("1", "Cập nhật đơn hàng " + dh.lay("PK_SEQ") + " thành công!", dh.lay("PK_SEQ"));
	}

	// ddkdId, khId, ngaydh, dhId -> a row RESULT, MSG; an open order becomes deleted and gives its stock back
	static TraLoi deleteDonhang(Map<String, String> p, YeuCau yc)
	{
		Dong dh = donHang(yc, ts(p, "ddkdId"), ts(p, "dhId"));
		String loi = khongSua(dh);
		TraLoi kq = TraLoi.bang("RESULT", "MSG");
		if (!loi.isEmpty())
			return kq.dong("0", loi);
		String dhId = dh.lay("PK_SEQ");
		for (Map.Entry<String, Double> e : dangGiu(yc, dhId).entrySet())
			SanPham.doiTonKho(yc, dh.lay("NPP_FK"), e.getKey(), e.getValue());
		dh.dat("TRANGTHAI", "2");
		return kq.dong("1", "Đã hủy đơn hàng " + dhId + "!");
	}

	// ddkdId, khId ("" all), ngaydh ("" today) -> the representative's orders of that day, cancelled ones too, newest first
	static TraLoi getDonhangList(Map<String, String> p, YeuCau yc)
	{
		String ddkdId = ts(p, "ddkdId"), khId = ts(p, "khId"), ngay = ngayLuu(ts(p, "ngaydh"));
		TraLoi kq = TraLoi.bang("sodonhang", "khTen", "khId", "diachi", "tonggiatri", "chietkhau", "trangthai", "ngaynhap");
		List<Dong> ds = yc.bang("DONHANG").loc(d -> d.lay("DDKD_FK").equals(ddkdId) && d.lay("NGAYNHAP").equals(ngay)
				&& (khId.isEmpty() || d.lay("KHACHHANG_FK").equals(khId)));
		ds.sort((a, b) -> Double.compare(b.soThuc("PK_SEQ"), a.soThuc("PK_SEQ")));
		for (Dong dh : ds)
		{
			Dong kh = yc.bang("KHACHHANG").timMot("PK_SEQ", dh.lay("KHACHHANG_FK"));
			kq.dong(dh.lay("PK_SEQ"), kh == null ? "" : kh.lay("TEN"), dh.lay("KHACHHANG_FK"), kh == null ? "" : kh.lay("DIACHI"),
					tron(tongGiaTri(yc, dh)), so(dh.soThuc("CHIETKHAU")), dh.lay("TRANGTHAI"), dh.lay("NGAYNHAP"));
		}
		return kq;
	}

	// nppId, dhId, ddkdId, type -> the order's lines; hienhuu is the stock, plus the line for an open order
	static TraLoi getSanphamListDS(Map<String, String> p, YeuCau yc)
	{
		TraLoi kq = TraLoi.bang("pk_seq", "spMa", "ten", "dongia", "hienhuu", "soluong", "SOLUONG1", "SOLUONG2");
		Dong dh = donHang(yc, ts(p, "ddkdId"), ts(p, "dhId"));
		if (dh == null)
			return kq;
		for (Dong d : yc.bang("DONHANG_SANPHAM").tim("DONHANG_FK", dh.lay("PK_SEQ")))
		{
			Dong sp = yc.bang("SANPHAM").timMot("PK_SEQ", d.lay("SANPHAM_FK"));
			if (sp == null)
				continue;
			double ton = SanPham.tonKho(yc, dh.lay("NPP_FK"), sp.lay("PK_SEQ"))
					+ (dh.lay("TRANGTHAI").equals("0") ? d.soThuc("SOLUONG") : 0);
			kq.dong(sp.lay("PK_SEQ"), sp.lay("MA"), sp.lay("TEN"), d.lay("DONGIA"), so(ton), d.lay("SOLUONG"),
					sp.lay("SOLUONG1"), sp.lay("SOLUONG2"));
		}
		return kq;
	}
}
