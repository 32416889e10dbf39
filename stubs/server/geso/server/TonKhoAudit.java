// Part of the stand-in for the company's SOAP server: the stock count at a customer, the coverage audit and the display/promotion programme registration.
package geso.server;

import static geso.server.TienIch.so;
import static geso.server.TienIch.soThuc;
import static geso.server.TienIch.ts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Tables: TONKHO_KH (the counted quantities, one row per customer, day and product), DOPHU (the
 * products a customer stocks, one row per audit day and product), DANGKY_CT (registrations, LOAI
 * 0 display / 1 promotion). Read only: the products (SanPham), the display and promotion
 * programmes (CTKM with TRUNGBAY 1 / 0, KhuyenMai) and the customers they are for (CTKM_KHACHHANG).
 */
public class TonKhoAudit
{
	static void dangKy(StubServer s)
	{
		s.phuongThuc("nhapTonKho_SanPhamList", TonKhoAudit::nhapTonKhoSanPhamList);
		s.phuongThuc("nhapTonKho", TonKhoAudit::nhapTonKho);
		s.phuongThuc("getSanphamList", TonKhoAudit::getSanphamList);
		s.phuongThuc("UploadDoPhu", TonKhoAudit::uploadDoPhu);
		s.phuongThuc("DangKyCT_LoadList", TonKhoAudit::dangKyCtLoadList);
		s.phuongThuc("DangKyCT_Luu", TonKhoAudit::dangKyCtLuu);
	}

	// nppId, ddkdId, khId, timkiem, type -> the rows of getAllSanpham2: DENGHI (the customer's last
	// closed order) lists those products at once
	static TraLoi nhapTonKhoSanPhamList(Map<String, String> p, YeuCau yc)
	{
		return SanPham.danhSach(yc, ts(p, "nppId"), ts(p, "khId"), ts(p, "timkiem"));
	}

	// nppId, khId, ddkdid, spIds "id#qty;id#qty" -> "1"; the day's count of the customer replaces an
	// earlier count of the same day for those products; otherwise the text the app shows
	static TraLoi nhapTonKho(Map<String, String> p, YeuCau yc)
	{
		String nppId = ts(p, "nppId"), khId = ts(p, "khId"), ddkdId = ts(p, "ddkdid");
		if (KhachHang.khachHangCuaDdkd(yc, ddkdId, khId) == null)
			return TraLoi.van("Không tìm thấy khách hàng này trên tuyến của bạn!");
		List<String[]> dem = new ArrayList<String[]>();
		for (String muc : ts(p, "spIds").split(";"))
		{
			if (muc.trim().isEmpty())
				continue;
			String[] o = muc.split("#", -1);
			if (o.length != 2 || yc.bang("SANPHAM").timMot("PK_SEQ", o[0].trim()) == null)
				return TraLoi.van("Sản phẩm không hợp lệ: " + muc);
			double sl = soThuc(o[1], -1);
			if (sl < 0)
				return TraLoi.van("Số lượng không hợp lệ: " + muc);
			dem.add(new String[] { o[0].trim(), so(sl) });
		}
		if (dem.isEmpty())
			return TraLoi.van("Không có sản phẩm nào!");
		String ngay = TienIch.homNay();
		Bang b = yc.bang("TONKHO_KH");
		for (String[] d : dem)
		{
			b.xoa(r -> r.lay("KHACHHANG_FK").equals(khId) && r.lay("NGAY").equals(ngay) && r.lay("SANPHAM_FK").equals(d[0]));
			b.them("NGAY", ngay, "DDKD_FK", ddkdId, "NPP_FK", nppId, "KHACHHANG_FK", khId, "SANPHAM_FK", d[0], "SOLUONG", d[1]);
		}
		return TraLoi.van("1");
	}

	// nppId, dhId, ddkdId, type -> rows pk_seq, ten, dongia, hienhuu (the distributor's stock),
	// soluong (the quantity on order dhId, "0" without one), chietkhau, ctkmId ("NA": none)
	static TraLoi getSanphamList(Map<String, String> p, YeuCau yc)
	{
		String nppId = ts(p, "nppId"), dhId = ts(p, "dhId");
		TraLoi kq = TraLoi.bang("pk_seq", "ten", "dongia", "hienhuu", "soluong", "chietkhau", "ctkmId");
		for (Dong sp : yc.bang("SANPHAM").tim("TRANGTHAI", "1"))
		{
			String id = sp.lay("PK_SEQ");
			Dong dong = dhId.isEmpty() ? null : yc.bang("DONHANG_SANPHAM").timMot("DONHANG_FK", dhId, "SANPHAM_FK", id);
			kq.dong(id, sp.lay("TEN"), sp.lay("DONGIA"), so(SanPham.tonKho(yc, nppId, id)), dong == null ? "0" : dong.lay("SOLUONG"),
					"0", "NA");
		}
		return kq;
	}

	// nppId, ddkdId, khId, spIds "id,id" -> "OK"; the day's audit of the customer replaces an earlier
	// one of the same day; otherwise the text the app shows
	static TraLoi uploadDoPhu(Map<String, String> p, YeuCau yc)
	{
		String nppId = ts(p, "nppId"), ddkdId = ts(p, "ddkdId"), khId = ts(p, "khId");
		if (KhachHang.khachHangCuaDdkd(yc, ddkdId, khId) == null)
			return TraLoi.van("Không tìm thấy khách hàng này trên tuyến của bạn!");
		List<String> ds = new ArrayList<String>();
		for (String id : ts(p, "spIds").split(","))
		{
			if (id.trim().isEmpty())
				continue;
			if (yc.bang("SANPHAM").timMot("PK_SEQ", id.trim()) == null)
				return TraLoi.van("Sản phẩm không hợp lệ: " + id);
			ds.add(id.trim());
		}
		if (ds.isEmpty())
			return TraLoi.van("Vui lòng chọn sản phẩm");
		String ngay = TienIch.homNay();
		Bang b = yc.bang("DOPHU");
		b.xoa(r -> r.lay("KHACHHANG_FK").equals(khId) && r.lay("NGAY").equals(ngay));
		for (String id : ds)
			b.them("NGAY", ngay, "DDKD_FK", ddkdId, "NPP_FK", nppId, "KHACHHANG_FK", khId, "SANPHAM_FK", id);
		return TraLoi.van("OK");
	}

	/** The programmes of the type (CTKM.TRUNGBAY "1" display, "0" promotion) running today for the distributor. */
	static List<Dong> chuongTrinhDangChay(YeuCau yc, String loai, String nppId)
	{
		List<Dong> ds = KhuyenMai.dangChay(yc, nppId, TienIch.homNay());
		ds.removeIf(ct -> !ct.lay("TRUNGBAY").equals(loai.equals("0") ? "1" : "0"));
		return ds;
	}

	// ddkdId, loai (0 display, 1 promotion), isDKTB -> rows PK_SEQ, SCHEME ("scheme - description"):
	// the programmes of the representative's distributor that run today
	static TraLoi dangKyCtLoadList(Map<String, String> p, YeuCau yc)
	{
		TraLoi kq = TraLoi.bang("PK_SEQ", "SCHEME");
		Dong nv = DaiDienKinhDoanh.ddkd(yc, ts(p, "ddkdId"));
		if (nv == null)
			return kq;
		for (Dong ct : chuongTrinhDangChay(yc, ts(p, "loai"), nv.lay("NPP_FK")))
			kq.dong(ct.lay("PK_SEQ"), ct.lay("SCHEME") + " - " + ct.lay("DIENGIAI"));
		return kq;
	}

	// ddkdId, loai, ctId, khId, soxuat (display programmes only) -> a row MSG
	static TraLoi dangKyCtLuu(Map<String, String> p, YeuCau yc)
	{
		String ddkdId = ts(p, "ddkdId"), loai = ts(p, "loai"), ctId = ts(p, "ctId"), khId = ts(p, "khId");
		TraLoi kq = TraLoi.bang("MSG");
		Dong nv = DaiDienKinhDoanh.ddkd(yc, ddkdId);
		Dong kh = KhachHang.khachHangCuaDdkd(yc, ddkdId, khId);
		if (nv == null || kh == null)
			return kq.dong("Không tìm thấy khách hàng này trên tuyến của bạn!");
		Dong ct = null;
		for (Dong c : chuongTrinhDangChay(yc, loai, nv.lay("NPP_FK")))
			if (c.lay("PK_SEQ").equals(ctId))
				ct = c;
		if (ct == null)
			return kq.dong("Chương trình không tồn tại hoặc đã hết hạn!");
		// a programme that lists its customers (CTKM_KHACHHANG) is for those alone
		if (!yc.bang("CTKM_KHACHHANG").tim("CTKM_FK", ctId).isEmpty() && yc.bang("CTKM_KHACHHANG").timMot("CTKM_FK", ctId, "KHACHHANG_FK", khId) == null)
			return kq.dong("Chương trình " + ct.lay("SCHEME") + " không áp dụng cho khách hàng '" + kh.lay("TEN") + "'!");
		String soXuat = "";
		if (loai.equals("0"))
		{
			double sx = Math.round(soThuc(ts(p, "soxuat"), 0));
			if (sx <= 0)
				return kq.dong("Bạn phải nhập số xuất lớn hơn 0!");
			soXuat = so(sx);
		}
		if (yc.bang("DANGKY_CT").timMot("LOAI", loai, "CT_FK", ctId, "KHACHHANG_FK", khId) != null)
			return kq.dong("Khách hàng '" + kh.lay("TEN") + "' đã đăng ký chương trình " + ct.lay("SCHEME") + " rồi!");
		yc.bang("DANGKY_CT").them("LOAI", loai, "CT_FK", ctId, "KHACHHANG_FK", khId, "DDKD_FK", ddkdId, "SOXUAT", soXuat,
				"NGAY", TienIch.homNay());
		return kq.dong("Đăng ký chương trình " + ct.lay("SCHEME") + " cho khách hàng '" + kh.lay("TEN") + "' thành công"
				+ (soXuat.isEmpty() ? "" : " (" + soXuat + " suất)") + "!");
	}
}
