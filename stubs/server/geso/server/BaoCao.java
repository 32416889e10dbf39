// Part of the stand-in for the company's SOAP server: the reports (sales in a period, order details, sales by route, purchase history, targets and results), computed from the stored orders.
package geso.server;

import static geso.server.TienIch.soThuc;
import static geso.server.TienIch.tron;
import static geso.server.TienIch.ts;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * An order's sales (doanh số) are its lines at their price; what it brings in (thực thu) is the
 * order's total as the order group computes it (DonHang.tongGiaTri: less the discount percent and the
 * money promotions). Deleted orders (TRANGTHAI 2) count nowhere. Dates are yyyy-MM-dd in the tables
 * and the requests, and dd-MM-yyyy where the app shows them.
 */
public class BaoCao
{
	static void dangKy(StubServer s)
	{
		s.phuongThuc("BaoCao_DoanhSoTrongNgay", BaoCao::doanhSoTrongNgay);
		s.phuongThuc("BaoCao_ChiTietDonHang", BaoCao::chiTietDonHang);
		s.phuongThuc("DoanhSoTuyen", BaoCao::doanhSoTuyen);
		s.phuongThuc("LichSuBanHang", BaoCao::lichSuBanHang);
		s.phuongThuc("getAllVifon", BaoCao::getAllVifon);
	}

	// ddkdId, tungay, denngay -> per day and customer: tenkh, soluong, doanhso, thucthu, NGAY (by date)
	static TraLoi doanhSoTrongNgay(Map<String, String> p, YeuCau yc)
	{
		TraLoi kq = TraLoi.bang("tenkh", "soluong", "doanhso", "thucthu", "NGAY");
		Map<String, double[]> nhom = new LinkedHashMap<String, double[]>();
		Map<String, String[]> khoa = new LinkedHashMap<String, String[]>();
		for (Dong dh : sapXep(yc, donHang(yc, ts(p, "ddkdId"), ts(p, "tungay"), ts(p, "denngay"))))
		{
			String k = dh.lay("NGAYNHAP") + "\t" + dh.lay("KHACHHANG_FK");
			double[] t = nhom.computeIfAbsent(k, x -> new double[3]);
			khoa.put(k, new String[] { tenKh(yc, dh), hienThi(dh.lay("NGAYNHAP")) });
			for (Dong d : yc.bang("DONHANG_SANPHAM").tim("DONHANG_FK", dh.lay("PK_SEQ")))
				t[0] += d.soThuc("SOLUONG");
			t[1] += doanhSo(yc, dh);
			t[2] += DonHang.tongGiaTri(yc, dh);
		}
		for (Map.Entry<String, double[]> e : nhom.entrySet())
		{
			String[] k = khoa.get(e.getKey());
			kq.dong(k[0], tron(e.getValue()[0]), tron(e.getValue()[1]), tron(e.getValue()[2]), k[1]);
		}
		return kq;
	}

	// ddkdId, tungay, denngay, trangthai ("" all but deleted, else that status), khId ("" all)
	// -> one row per line of each order (products, then promotions and discount), grouped by date,
	// customer and order; Cap* = 1 on the first row of its group
	static TraLoi chiTietDonHang(Map<String, String> p, YeuCau yc)
	{
		TraLoi kq = TraLoi.bang("tongsodh", "tong", "tongNgay", "khId", "khTen", "DHID", "loaidh", "trangthai", "spten",
				"thanhtien", "SOLUONG", "NGAYNHAP", "TONGTIEN", "CapDh", "CapKh", "CapNgay");
		String trangThai = ts(p, "trangthai"), khId = ts(p, "khId");
		List<Dong> ds = new ArrayList<Dong>();
		for (Dong dh : sapXep(yc, donHang(yc, ts(p, "ddkdId"), ts(p, "tungay"), ts(p, "denngay"))))
			if ((trangThai.isEmpty() || dh.lay("TRANGTHAI").equals(trangThai))
					&& (khId.isEmpty() || dh.lay("KHACHHANG_FK").equals(khId)))
				ds.add(dh);

		double tong = 0;
		Map<String, Double> tongNgay = new TreeMap<String, Double>();
		for (Dong dh : ds)
		{
			tong += DonHang.tongGiaTri(yc, dh);
			tongNgay.merge(dh.lay("NGAYNHAP"), DonHang.tongGiaTri(yc, dh), Double::sum);
		}
		String ngayTruoc = null, khTruoc = null;
		for (Dong dh : ds)
		{
			String n = dh.lay("NGAYNHAP");
			boolean dauNgay = !n.equals(ngayTruoc);
			boolean dauKh = dauNgay || !dh.lay("KHACHHANG_FK").equals(khTruoc);
			ngayTruoc = n;
			khTruoc = dh.lay("KHACHHANG_FK");
			boolean dauDh = true;
			for (String[] d : dongCuaDon(yc, dh))
			{
				kq.dong("" + ds.size(), tron(tong), tron(tongNgay.get(n)), dh.lay("KHACHHANG_FK"), tenKh(yc, dh),
						dh.lay("PK_SEQ"), "Đơn bán hàng", tenTrangThai(dh.lay("TRANGTHAI")), d[0], d[1], d[2],
						hienThi(dh.lay("NGAYNHAP")), tron(DonHang.tongGiaTri(yc, dh)), dauDh ? "1" : "0", dauKh ? "1" : "0",
						dauNgay ? "1" : "0");
				dauDh = dauKh = dauNgay = false;
			}
		}
		return kq;
	}

	// ddkdId, sothang -> type "1": per route (tbhId, tbhTen = route); type "0": per customer of a
	// route (tbhId = the route, tbhTen = customer); doanhsothang = average monthly takings over the
	// sothang months before this one, doanhsotrongthang = this month's
	static TraLoi doanhSoTuyen(Map<String, String> p, YeuCau yc)
	{
		TraLoi kq = TraLoi.bang("tbhId", "tbhTen", "doanhsothang", "doanhsotrongthang", "type");
		String ddkdId = ts(p, "ddkdId");
		int soThang = Math.max(1, (int) soThuc(ts(p, "sothang"), 1));
		LocalDate dauThang = LocalDate.now().withDayOfMonth(1);
		String tu = dauThang.minusMonths(soThang).toString(), cuoiThangTruoc = dauThang.minusDays(1).toString();
		String dauThangNay = dauThang.toString(), homNay = TienIch.homNay();

		List<Dong> dsDon = donHang(yc, ddkdId, tu, homNay);
		List<String[]> dongKh = new ArrayList<String[]>();
		for (Dong t : yc.bang("TUYENBANHANG").tim("DDKD_FK", ddkdId))
		{
			double truoc = 0, nay = 0;
			List<Dong> dsKh = new ArrayList<Dong>();
			for (Dong kt : yc.bang("KHACHHANG_TUYENBANHANG").tim("TBH_FK", t.lay("PK_SEQ")))
			{
				Dong kh = yc.bang("KHACHHANG").timMot("PK_SEQ", kt.lay("KHACHHANG_FK"));
				if (kh != null)
					dsKh.add(kh);
			}
			dsKh.sort(Comparator.comparing(kh -> kh.lay("TEN")));
			for (Dong kh : dsKh)
			{
				double khTruoc = 0, khNay = 0;
				for (Dong dh : dsDon)
				{
					if (!dh.lay("KHACHHANG_FK").equals(kh.lay("PK_SEQ")))
						continue;
					String n = dh.lay("NGAYNHAP");
					if (n.compareTo(cuoiThangTruoc) <= 0)
						khTruoc += DonHang.tongGiaTri(yc, dh);
					else if (n.compareTo(dauThangNay) >= 0)
						khNay += DonHang.tongGiaTri(yc, dh);
				}
				truoc += khTruoc;
				nay += khNay;
				if (kh.lay("TRANGTHAI").equals("1") || khTruoc != 0 || khNay != 0)
					dongKh.add(new String[] { t.lay("PK_SEQ"), kh.lay("TEN"), tron(khTruoc / soThang), tron(khNay), "0" });
			}
			kq.dong(t.lay("PK_SEQ"), t.lay("TEN"), tron(truoc / soThang), tron(nay), "1");
		}
		for (String[] d : dongKh)
			kq.dong(d);
		return kq;
	}

	// khId, sothang -> the products the customer bought over the sothang months before this one
	// and this month, by product group: type "1" a group with its totals, type "0" a product;
	// doanhsoThangtruoc = last month's, doanhsoTrongthang = this month's (lines less the discount %)
	static TraLoi lichSuBanHang(Map<String, String> p, YeuCau yc)
	{
		TraLoi kq = TraLoi.bang("spTen", "doanhsoThangtruoc", "doanhsoTrongthang", "type");
		String khId = ts(p, "khId");
		int soThang = Math.max(1, (int) soThuc(ts(p, "sothang"), 1));
		LocalDate dauThang = LocalDate.now().withDayOfMonth(1);
		String tu = dauThang.minusMonths(soThang).toString(), dauThangTruoc = dauThang.minusMonths(1).toString();
		String dauThangNay = dauThang.toString();

		// group -> product -> {last month, this month}
		Map<String, Map<String, double[]>> nhom = new TreeMap<String, Map<String, double[]>>();
		for (Dong dh : yc.bang("DONHANG").loc(d -> d.lay("KHACHHANG_FK").equals(khId) && !d.lay("TRANGTHAI").equals("2")
				&& d.lay("NGAYNHAP").compareTo(tu) >= 0 && d.lay("NGAYNHAP").compareTo(TienIch.homNay()) <= 0))
		{
			String n = dh.lay("NGAYNHAP");
			double conLai = 1 - dh.soThuc("CHIETKHAU") / 100;
			for (Dong d : yc.bang("DONHANG_SANPHAM").tim("DONHANG_FK", dh.lay("PK_SEQ")))
			{
				Dong sp = yc.bang("SANPHAM").timMot("PK_SEQ", d.lay("SANPHAM_FK"));
				String tenSp = sp == null ? d.lay("SANPHAM_FK") : sp.lay("TEN");
				double[] v = nhom.computeIfAbsent(tenNhom(yc, sp), x -> new TreeMap<String, double[]>())
						.computeIfAbsent(tenSp, x -> new double[2]);
				double gt = d.soThuc("SOLUONG") * d.soThuc("DONGIA") * conLai;
				if (n.compareTo(dauThangNay) >= 0)
					v[1] += gt;
				else if (n.compareTo(dauThangTruoc) >= 0)
					v[0] += gt;
			}
		}
		for (Map.Entry<String, Map<String, double[]>> g : nhom.entrySet())
		{
			double truoc = 0, nay = 0;
			for (double[] v : g.getValue().values())
			{
				truoc += v[0];
				nay += v[1];
			}
			kq.dong(g.getKey(), tron(truoc), tron(nay), "1");
			for (Map.Entry<String, double[]> sp : g.getValue().entrySet())
				kq.dong(sp.getKey(), tron(sp.getValue()[0]), tron(sp.getValue()[1]), "0");
		}
		return kq;
	}

	// nppId, ddkdId, thang ("3" or "03"), nam -> one row, the values in the order of the template
	// BaoCaoThucDatVaChiTieuVifon2014.htm; no row when the representative has no target (CHITIEU: a
	// row for that THANG and NAM, else the row with both empty, which stands for every month)
	static TraLoi getAllVifon(Map<String, String> p, YeuCau yc)
	{
		TraLoi kq = TraLoi.bang("NPP", "DDKD", "SONGAYLAMVIEC", "SONGAYTHUCTE", "THUONGDOANHSO", "THUONGNSP",
				"THUONGKPIDH", "CHITIEU", "DOANHSO", "PHANTRAM", "BINHQUANDONHANG", "BINHQUANSKU", "NHOM",
				"NHOMSALESOUT", "TONGTHUONG", "THUONGKPISKU", "THUONGNHOMSO");
		String ddkdId = ts(p, "ddkdId");
		int thang = (int) soThuc(ts(p, "thang"), 0), nam = (int) soThuc(ts(p, "nam"), 0);
		if (thang < 1 || thang > 12 || nam < 1)
			return kq;
		Dong ct = yc.bang("CHITIEU").timMot("DDKD_FK", ddkdId, "THANG", "" + thang, "NAM", "" + nam);
		if (ct == null)
			ct = yc.bang("CHITIEU").timMot("DDKD_FK", ddkdId, "THANG", "", "NAM", "");
		Dong nv = yc.bang("DDKD").timMot("PK_SEQ", ddkdId);
		if (ct == null || nv == null)
			return kq;
		Dong npp = yc.bang("NHAPHANPHOI").timMot("PK_SEQ", ts(p, "nppId"));

		LocalDate dau = LocalDate.of(nam, thang, 1);
		List<Dong> ds = donHang(yc, ddkdId, dau.toString(), dau.plusMonths(1).minusDays(1).toString());
		double doanhSo = 0, soSku = 0;
		Set<String> ngayBan = new HashSet<String>();
		Map<String, Boolean> nhomBan = new TreeMap<String, Boolean>();
		for (Dong dh : ds)
		{
			doanhSo += DonHang.tongGiaTri(yc, dh);
			ngayBan.add(dh.lay("NGAYNHAP"));
			Set<String> sku = new HashSet<String>();
			for (Dong d : yc.bang("DONHANG_SANPHAM").tim("DONHANG_FK", dh.lay("PK_SEQ")))
			{
				sku.add(d.lay("SANPHAM_FK"));
				nhomBan.put(tenNhom(yc, yc.bang("SANPHAM").timMot("PK_SEQ", d.lay("SANPHAM_FK"))), true);
			}
			soSku += sku.size();
		}
		int soNgayLamViec = ct.lay("SONGAYLAMVIEC").isEmpty() ? ngayLamViec(dau) : (int) ct.soThuc("SONGAYLAMVIEC");
		double chiTieu = ct.soThuc("CHITIEU");
		double phanTram = chiTieu > 0 ? doanhSo * 100 / chiTieu : 0;
		double bqDonHang = ngayBan.isEmpty() ? 0 : ds.size() / (double) ngayBan.size();
		double bqSku = ds.isEmpty() ? 0 : soSku / ds.size();
		int nhomCanBan = (int) ct.soThuc("NHOM");

		double thuongDoanhSo = phanTram >= 100 ? ct.soThuc("THUONGDOANHSO") : 0;
		double thuongKpiDh = !ds.isEmpty() && bqDonHang >= ct.soThuc("BINHQUANDONHANG") ? ct.soThuc("THUONGKPIDH") : 0;
		double thuongKpiSku = !ds.isEmpty() && bqSku >= ct.soThuc("BINHQUANSKU") ? ct.soThuc("THUONGKPISKU") : 0;
		double thuongNsp = !nhomBan.isEmpty() && nhomBan.size() >= nhomCanBan ? ct.soThuc("THUONGNSP") : 0;
		double thuongNhomSo = nhomBan.size() * ct.soThuc("THUONGNHOMSO");

		kq.dong(npp == null ? "" : npp.lay("TEN"), nv.lay("TEN"), "" + soNgayLamViec, "" + ngayBan.size(),
				tien(thuongDoanhSo), tien(thuongNsp), tien(thuongKpiDh), tien(chiTieu), tien(doanhSo),
				thapPhan(phanTram) + "%", thapPhan(bqDonHang) + " / " + thapPhan(ct.soThuc("BINHQUANDONHANG")),
				thapPhan(bqSku) + " / " + thapPhan(ct.soThuc("BINHQUANSKU")), nhomBan.size() + " / " + nhomCanBan,
				nhomBan.isEmpty() ? "Chưa bán" : String.join(", ", nhomBan.keySet()),
				tien(thuongDoanhSo + thuongNsp + thuongKpiDh + thuongKpiSku + thuongNhomSo), tien(thuongKpiSku),
				tien(thuongNhomSo));
		return kq;
	}

	// ---------------------------------------------------------------- orders

	/** The representative's orders (not deleted) dated from tu to den, both included. */
	static List<Dong> donHang(YeuCau yc, String ddkdId, String tu, String den)
	{
		return yc.bang("DONHANG").loc(d -> d.lay("DDKD_FK").equals(ddkdId) && !d.lay("TRANGTHAI").equals("2")
				&& d.lay("NGAYNHAP").compareTo(tu) >= 0 && d.lay("NGAYNHAP").compareTo(den) <= 0);
	}

	/** By date, customer name, order number. */
	static List<Dong> sapXep(YeuCau yc, List<Dong> ds)
	{
		ds.sort(Comparator.comparing((Dong d) -> d.lay("NGAYNHAP")).thenComparing(d -> tenKh(yc, d))
				.thenComparingLong(d -> (long) d.soThuc("PK_SEQ")));
		return ds;
	}

	/** The order's lines at their price. */
	static double doanhSo(YeuCau yc, Dong dh)
	{
		double t = 0;
		for (Dong d : yc.bang("DONHANG_SANPHAM").tim("DONHANG_FK", dh.lay("PK_SEQ")))
			t += d.soThuc("SOLUONG") * d.soThuc("DONGIA");
		return t;
	}

	/** The order's rows for the detail report: {name, amount, quantity}; they add up to its total. */
	static List<String[]> dongCuaDon(YeuCau yc, Dong dh)
	{
		List<String[]> kq = new ArrayList<String[]>();
		for (Dong d : yc.bang("DONHANG_SANPHAM").tim("DONHANG_FK", dh.lay("PK_SEQ")))
		{
			Dong sp = yc.bang("SANPHAM").timMot("PK_SEQ", d.lay("SANPHAM_FK"));
			kq.add(new String[] { sp == null ? d.lay("SANPHAM_FK") : sp.lay("TEN"),
					tron(d.soThuc("SOLUONG") * d.soThuc("DONGIA")), tron(d.soThuc("SOLUONG")) });
		}
		for (Dong km : yc.bang("DONHANG_CTKM").tim("DONHANG_FK", dh.lay("PK_SEQ")))
		{
			Dong sp = yc.bang("SANPHAM").timMot("PK_SEQ", km.lay("SANPHAM_FK"));
			if (sp != null)
				kq.add(new String[] { km.lay("SCHEME") + ": " + sp.lay("TEN"), "0", tron(km.soThuc("SOLUONG")) });
			else
				kq.add(new String[] { km.lay("SCHEME") + ": khuyến mãi tiền", tron(-km.soThuc("TONGGIATRI")), "0" });
		}
		double ck = dh.soThuc("CHIETKHAU");
		if (ck != 0)
			kq.add(new String[] { "Chiết khấu " + TienIch.so(ck) + "%", tron(-doanhSo(yc, dh) * ck / 100), "0" });
		return kq;
	}

	static String tenKh(YeuCau yc, Dong dh)
	{
		Dong kh = yc.bang("KHACHHANG").timMot("PK_SEQ", dh.lay("KHACHHANG_FK"));
		return kh == null ? dh.lay("KHACHHANG_FK") : kh.lay("TEN");
	}

	static String tenNhom(YeuCau yc, Dong sp)
	{
		Dong n = sp == null ? null : yc.bang("NHOMSP").timMot("PK_SEQ", sp.lay("NHOMSP_FK"));
		return n == null ? "Khác" : n.lay("TEN");
	}

	static String tenTrangThai(String tt)
	{
		switch (tt)
		{
			case "0": return "Chưa chốt";
			case "1": return "Đã chốt";
			case "2": return "Đã hủy";
			case "3": return "Đã xuất kho";
			default: return tt;
		}
	}

	// ---------------------------------------------------------------- dates and numbers

	static String hienThi(String s)
	{
		try
		{
			return LocalDate.parse(s).format(DateTimeFormatter.ofPattern(TienIch.NGAY_HIEN_THI));
		}
		catch (Exception e)
		{
			return s;
		}
	}

	/** Monday to Saturday in the month of dau. */
	static int ngayLamViec(LocalDate dau)
	{
		int n = 0;
		for (LocalDate d = dau; d.getMonthValue() == dau.getMonthValue(); d = d.plusDays(1))
			if (d.getDayOfWeek() != DayOfWeek.SUNDAY)
				n++;
		return n;
	}

	/** Money as the app shows it: 1.234.567 */
	static String tien(double d)
	{
		DecimalFormatSymbols k = new DecimalFormatSymbols(Locale.US);
		k.setGroupingSeparator('.');
		return new DecimalFormat("#,##0", k).format(Math.round(d));
	}

	/** One decimal with a comma: 2,5 */
	static String thapPhan(double d)
	{
		DecimalFormatSymbols k = new DecimalFormatSymbols(Locale.US);
		k.setDecimalSeparator(',');
		return new DecimalFormat("0.#", k).format(d);
	}
}
