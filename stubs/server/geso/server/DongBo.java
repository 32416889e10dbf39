// Part of the stand-in for the company's SOAP server: password change and the sync down of the representative's data (ODBH.DongBoXuong).
package geso.server;

import static geso.server.TienIch.daCoToaDo;
import static geso.server.TienIch.ts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DongBo
{
	static void dangKy(StubServer s)
	{
		s.phuongThuc("DDKD_ThayDoiMatKhau", DongBo::thayDoiMatKhau);
		s.phuongThuc("getAllKhachHang", DongBo::getAllKhachHang);
		s.phuongThuc("DongBoXuong_KH_TBH", DongBo::khachHangTuyen);
		s.phuongThuc("DongBoXuong_KHONPP", DongBo::khoNpp);
		s.phuongThuc("DongBoXuong_CTKM", DongBo::ctkm);
		s.phuongThuc("DongBoXuong_CTKM_DKKM", DongBo::ctkmDkkm);
		s.phuongThuc("DongBoXuong_CTKM_TRAKM", DongBo::ctkmTrakm);
		s.phuongThuc("DongBoXuong_DKKM", DongBo::dkkm);
		s.phuongThuc("DongBoXuong_DKKM_SP", DongBo::dkkmSp);
		s.phuongThuc("DongBoXuong_TKM", DongBo::tkm);
		s.phuongThuc("DongBoXuong_TKM_SP", DongBo::tkmSp);
		s.phuongThuc("DongBoXuong_CTTB", DongBo::cttb);
		s.phuongThuc("DongBoXuong_CTTB_KH", DongBo::cttbKhachHang);
		s.phuongThuc("DongBoXuong_CTTB_SP", DongBo::cttbSanPham);
	}

	/** The main warehouse id the app knows (MainInfo.KhoChinh): gifts are taken from it. */
	static final String KHO_CHINH = "100000";
	/** The one sales channel of the seed. */
	static final String KENH_BAN_HANG = "1";

	// ddkdId, matkhaucu, matkhaumoi, buildVersion -> a row RESULT, MSG; the passwords as typed, like the login
	static TraLoi thayDoiMatKhau(Map<String, String> p, YeuCau yc)
	{
		TraLoi kq = TraLoi.bang("RESULT", "MSG");
		Dong nv = DaiDienKinhDoanh.ddkd(yc, ts(p, "ddkdId"));
		if (nv == null)
			return kq.dong("0", "Không tìm thấy nhân viên bán hàng!");
		String cu = p.get("matkhaucu") == null ? "" : p.get("matkhaucu");
		String moi = p.get("matkhaumoi") == null ? "" : p.get("matkhaumoi");
		if (!nv.lay("MATKHAU").equals(cu))
			return kq.dong("0", "Mật khẩu cũ không đúng!");
		nv.dat("MATKHAU", moi);
		return kq.dong("1", "Đổi mật khẩu thành công!");
	}

	/** The representative's routes, in seed order. */
	static List<Dong> tuyen(YeuCau yc, String ddkdId)
	{
		return yc.bang("TUYENBANHANG").tim("DDKD_FK", ddkdId);
	}

	/** Every customer on the representative's routes, once, active or not. */
	static List<Dong> khachHang(YeuCau yc, String ddkdId)
	{
		List<Dong> kq = new ArrayList<Dong>();
		for (Dong t : tuyen(yc, ddkdId))
			for (Dong kt : yc.bang("KHACHHANG_TUYENBANHANG").tim("TBH_FK", t.lay("PK_SEQ")))
			{
				Dong kh = yc.bang("KHACHHANG").timMot("PK_SEQ", kt.lay("KHACHHANG_FK"));
				if (kh != null && !kq.contains(kh))
					kq.add(kh);
			}
		return kq;
	}

	// ddkdId -> KHID, KHTEN, DIACHI, SODIENTHOAI, LAT, LON ("0" when not located), TRANGTHAI, DACHUPANH
	static TraLoi getAllKhachHang(Map<String, String> p, YeuCau yc)
	{
		TraLoi kq = TraLoi.bang("KHID", "KHTEN", "DIACHI", "SODIENTHOAI", "LAT", "LON", "TRANGTHAI", "DACHUPANH");
		for (Dong kh : khachHang(yc, ts(p, "ddkdId")))
		{
			boolean coToaDo = daCoToaDo(kh, "LAT", "LON");
			kq.dong(kh.lay("PK_SEQ"), kh.lay("TEN"), kh.lay("DIACHI"), kh.lay("DIENTHOAI"),
					coToaDo ? kh.lay("LAT") : "0", coToaDo ? kh.lay("LON") : "0", kh.lay("TRANGTHAI"),
					kh.lay("DACHUPANH").equals("1") ? "1" : "0");
		}
		return kq;
	}

	// ddkdId -> KHACHHANG_FK, TBH_FK, TANSO, SOTT (the customer's place on the route, from 1)
	static TraLoi khachHangTuyen(Map<String, String> p, YeuCau yc)
	{
		TraLoi kq = TraLoi.bang("KHACHHANG_FK", "TBH_FK", "TANSO", "SOTT");
		for (Dong t : tuyen(yc, ts(p, "ddkdId")))
		{
			int stt = 0;
			for (Dong kt : yc.bang("KHACHHANG_TUYENBANHANG").tim("TBH_FK", t.lay("PK_SEQ")))
				kq.dong(kt.lay("KHACHHANG_FK"), kt.lay("TBH_FK"), kt.lay("TANSO"), "" + ++stt);
		}
		return kq;
	}

	/** The representative's distributor, "" when the representative is unknown. */
	static String npp(Map<String, String> p, YeuCau yc)
	{
		Dong nv = DaiDienKinhDoanh.ddkd(yc, ts(p, "ddkdId"));
		return nv == null ? "" : nv.lay("NPP_FK");
	}

	// ddkdId -> the distributor's stock in the main warehouse: KHO_FK, SANPHAM_FK, KBH_FK, SOLUONG, BOOKED, AVAILABLE
	static TraLoi khoNpp(Map<String, String> p, YeuCau yc)
	{
		TraLoi kq = TraLoi.bang("KHO_FK", "SANPHAM_FK", "KBH_FK", "SOLUONG", "BOOKED", "AVAILABLE");
		for (Dong k : yc.bang("KHO").tim("NPP_FK", npp(p, yc)))
			kq.dong(KHO_CHINH, k.lay("SANPHAM_FK"), KENH_BAN_HANG, k.lay("SOLUONG"), "0", k.lay("SOLUONG"));
		return kq;
	}

	/** The distributor's programmes (CTKM rows with its NPP_FK or none): display ones (TRUNGBAY "1") or promotions. */
	static List<Dong> chuongTrinh(Map<String, String> p, YeuCau yc, boolean trungBay)
	{
		String npp = npp(p, yc);
		return yc.bang("CTKM").loc(c -> !npp.isEmpty() && (c.lay("NPP_FK").isEmpty() || c.lay("NPP_FK").equals(npp))
				&& c.lay("TRUNGBAY").equals("1") == trungBay);
	}

	/** The rows of table whose column cot names one of the programmes. */
	static List<Dong> cuaChuongTrinh(List<Dong> ct, YeuCau yc, String bang, String cot)
	{
		List<String> id = new ArrayList<String>();
		for (Dong c : ct)
			id.add(c.lay("PK_SEQ"));
		return yc.bang(bang).loc(d -> id.contains(d.lay(cot)));
	}

	/** The promotion programmes that have a condition (DKKM_SP rows): each has one condition, of the programme's id. */
	static List<Dong> coDieuKien(Map<String, String> p, YeuCau yc)
	{
		Bang dk = yc.bang("DKKM_SP");
		List<Dong> kq = new ArrayList<Dong>();
		for (Dong c : chuongTrinh(p, yc, false))
			if (dk.timMot("CTKM_FK", c.lay("PK_SEQ")) != null)
				kq.add(c);
		return kq;
	}

	// ddkdId -> PK_SEQ, SCHEME, DIENGIAI, TUNGAY, DENNGAY, LOAICT, KHO_FK, NGANSACH
	static TraLoi ctkm(Map<String, String> p, YeuCau yc)
	{
		TraLoi kq = TraLoi.bang("PK_SEQ", "SCHEME", "DIENGIAI", "TUNGAY", "DENNGAY", "LOAICT", "KHO_FK", "NGANSACH");
		for (Dong c : chuongTrinh(p, yc, false))
			kq.dong(c.lay("PK_SEQ"), c.lay("SCHEME"), c.lay("DIENGIAI"), c.lay("NGAYBATDAU"), c.lay("NGAYKETTHUC"),
					c.lay("LOAICT"), KHO_CHINH, c.lay("NGANSACH"));
		return kq;
	}

	// ddkdId -> CTKHUYENMAI_FK, DKKHUYENMAI_FK, PHEPTOAN ("1" and), THUTUDIEUKIEN
	static TraLoi ctkmDkkm(Map<String, String> p, YeuCau yc)
	{
		TraLoi kq = TraLoi.bang("CTKHUYENMAI_FK", "DKKHUYENMAI_FK", "PHEPTOAN", "THUTUDIEUKIEN");
		for (Dong c : coDieuKien(p, yc))
			kq.dong(c.lay("PK_SEQ"), c.lay("PK_SEQ"), "1", "1");
		return kq;
	}

	// ddkdId -> CTKHUYENMAI_FK, TRAKHUYENMAI_FK, PHEPTOAN, THUTU (the payout's place in its programme)
	static TraLoi ctkmTrakm(Map<String, String> p, YeuCau yc)
	{
		TraLoi kq = TraLoi.bang("CTKHUYENMAI_FK", "TRAKHUYENMAI_FK", "PHEPTOAN", "THUTU");
		for (Dong c : chuongTrinh(p, yc, false))
		{
			int thuTu = 0;
			for (Dong t : yc.bang("TKM").tim("CTKM_FK", c.lay("PK_SEQ")))
				kq.dong(c.lay("PK_SEQ"), t.lay("PK_SEQ"), "1", "" + ++thuTu);
		}
		return kq;
	}

	// ddkdId -> PK_SEQ, DIENGIAI, TONGLUONG, TONGTIEN, LOAI, ISTHUNG: LOAI "1", every product in its own quantity (in units)
	static TraLoi dkkm(Map<String, String> p, YeuCau yc)
	{
		TraLoi kq = TraLoi.bang("PK_SEQ", "DIENGIAI", "TONGLUONG", "TONGTIEN", "LOAI", "ISTHUNG");
		for (Dong c : coDieuKien(p, yc))
			kq.dong(c.lay("PK_SEQ"), c.lay("DIENGIAI"), "0", "0", "1", "0");
		return kq;
	}

	// ddkdId -> DIEUKIENKHUYENMAI_FK, SANPHAM_FK, SOLUONG, SOTIEN
	static TraLoi dkkmSp(Map<String, String> p, YeuCau yc)
	{
		TraLoi kq = TraLoi.bang("DIEUKIENKHUYENMAI_FK", "SANPHAM_FK", "SOLUONG", "SOTIEN");
		for (Dong d : cuaChuongTrinh(chuongTrinh(p, yc, false), yc, "DKKM_SP", "CTKM_FK"))
			kq.dong(d.lay("CTKM_FK"), d.lay("SANPHAM_FK"), d.lay("SOLUONG"), "0");
		return kq;
	}

	// ddkdId -> PK_SEQ, DIENGIAI, TONGLUONG, TONGTIEN, CHIETKHAU, LOAI, HINHTHUC
	static TraLoi tkm(Map<String, String> p, YeuCau yc)
	{
		TraLoi kq = TraLoi.bang("PK_SEQ", "DIENGIAI", "TONGLUONG", "TONGTIEN", "CHIETKHAU", "LOAI", "HINHTHUC");
		for (Dong c : chuongTrinh(p, yc, false))
			for (Dong t : yc.bang("TKM").tim("CTKM_FK", c.lay("PK_SEQ")))
				kq.dong(t.lay("PK_SEQ"), c.lay("DIENGIAI"), t.lay("TONGLUONG"), t.lay("TONGTIEN"), t.lay("CHIETKHAU"),
						t.lay("LOAI"), t.lay("HINHTHUC"));
		return kq;
	}

	// ddkdId -> TRAKHUYENMAI_FK, SANPHAM_FK, SOLUONG
	static TraLoi tkmSp(Map<String, String> p, YeuCau yc)
	{
		TraLoi kq = TraLoi.bang("TRAKHUYENMAI_FK", "SANPHAM_FK", "SOLUONG");
		for (Dong t : cuaChuongTrinh(chuongTrinh(p, yc, false), yc, "TKM", "CTKM_FK"))
			for (Dong s : yc.bang("TKM_SP").tim("TKM_FK", t.lay("PK_SEQ")))
				kq.dong(s.lay("TKM_FK"), s.lay("SANPHAM_FK"), s.lay("SOLUONG"));
		return kq;
	}

	// ddkdId -> the display programmes: CTTBID, SCHEME, DIENGIAI, NGAYTRUNGBAY, NGAYKETTHUCTB
	static TraLoi cttb(Map<String, String> p, YeuCau yc)
	{
		TraLoi kq = TraLoi.bang("CTTBID", "SCHEME", "DIENGIAI", "NGAYTRUNGBAY", "NGAYKETTHUCTB");
		for (Dong c : chuongTrinh(p, yc, true))
			kq.dong(c.lay("PK_SEQ"), c.lay("SCHEME"), c.lay("DIENGIAI"), c.lay("NGAYBATDAU"), c.lay("NGAYKETTHUC"));
		return kq;
	}

	// ddkdId -> the customers of the representative's routes registered to a display programme (DANGKY_CT LOAI
	// "0"): CTTB_FK, KHACHHANG_FK, TEN, DIACHI
	static TraLoi cttbKhachHang(Map<String, String> p, YeuCau yc)
	{
		TraLoi kq = TraLoi.bang("CTTB_FK", "KHACHHANG_FK", "TEN", "DIACHI");
		for (Dong d : cuaChuongTrinh(chuongTrinh(p, yc, true), yc, "DANGKY_CT", "CT_FK"))
		{
			Dong kh = KhachHang.khachHangCuaDdkd(yc, ts(p, "ddkdId"), d.lay("KHACHHANG_FK"));
			if (d.lay("LOAI").equals("0") && kh != null)
				kq.dong(d.lay("CT_FK"), kh.lay("PK_SEQ"), kh.lay("TEN"), kh.lay("DIACHI"));
		}
		return kq;
	}

	// ddkdId -> the products on display: CTTB_FK, SANPHAM_FK, TEN
	static TraLoi cttbSanPham(Map<String, String> p, YeuCau yc)
	{
		TraLoi kq = TraLoi.bang("CTTB_FK", "SANPHAM_FK", "TEN");
		for (Dong d : cuaChuongTrinh(chuongTrinh(p, yc, true), yc, "DKKM_SP", "CTKM_FK"))
		{
			Dong sp = yc.bang("SANPHAM").timMot("PK_SEQ", d.lay("SANPHAM_FK"));
			kq.dong(d.lay("CTKM_FK"), d.lay("SANPHAM_FK"), sp == null ? "" : sp.lay("TEN"));
		}
		return kq;
	}
}
