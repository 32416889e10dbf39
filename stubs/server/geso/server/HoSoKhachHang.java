// Part of the stand-in for the company's SOAP server: customer records (create, edit, details, route) and the address lists.
package geso.server;

import static geso.server.TienIch.hang;
import static geso.server.TienIch.so;
import static geso.server.TienIch.soThuc;
import static geso.server.TienIch.toaDoHopLe;
import static geso.server.TienIch.ts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HoSoKhachHang
{
	static void dangKy(StubServer s)
	{
		s.phuongThuc("KhachHang_GetNewInfo", HoSoKhachHang::getNewInfo);
		s.phuongThuc("getQuanHuyen", HoSoKhachHang::getQuanHuyen);
		s.phuongThuc("getPhuongXa", HoSoKhachHang::getPhuongXa);
		s.phuongThuc("TaoMoiKhachHangNew", HoSoKhachHang::taoMoiKhachHang);
		s.phuongThuc("getKhachHangListAll", HoSoKhachHang::getKhachHangListAll);
		s.phuongThuc("updateKhachHang", HoSoKhachHang::updateKhachHang);
		s.phuongThuc("UpdateTuyenBanHang", HoSoKhachHang::updateTuyenBanHang);
	}

	/** Rows {PK_SEQ, TEN} as JSON text. */
	static String danhSach(List<Dong> ds)
	{
		List<Map<String, String>> kq = new ArrayList<Map<String, String>>();
		for (Dong d : ds)
			kq.add(hang("PK_SEQ", d.lay("PK_SEQ"), "TEN", d.lay("TEN")));
		return TienIch.json(kq);
	}

	// khId ("" when creating), ddkdId, nppId -> [{KHACHHANG, TINHTHANH, NVGN, LOAICUAHANG, VITRICUAHANG}],
	// each value the JSON text of its rows; KHACHHANG holds the customer's details
	static TraLoi getNewInfo(Map<String, String> p, YeuCau yc)
	{
		List<Map<String, String>> kh = new ArrayList<Map<String, String>>();
		Dong d = KhachHang.khachHangCuaDdkd(yc, ts(p, "ddkdId"), ts(p, "khId"));
		if (d != null)
			kh.add(hang("ten", d.lay("TEN"), "dienthoai", d.lay("DIENTHOAI"), "diachi", d.lay("DIACHI"),
					"NVGN_FK", d.lay("NVGN_FK"), "lch_fk", d.lay("LCH_FK"), "vtch_fk", d.lay("VTCH_FK"),
					"tinhthanh_fk", d.lay("TINHTHANH_FK"), "quanhuyen_fk", d.lay("QUANHUYEN_FK"),
					"phuongxa_fk", d.lay("PHUONGXA_FK")));
		List<Map<String, String>> kq = new ArrayList<Map<String, String>>();
		kq.add(hang("KHACHHANG", TienIch.json(kh),
				"TINHTHANH", danhSach(yc.bang("TINHTHANH").tatCa()),
				"NVGN", danhSach(yc.bang("NVGN").tim("NPP_FK", ts(p, "nppId"))),
				"LOAICUAHANG", danhSach(yc.bang("LOAICUAHANG").tatCa()),
				"VITRICUAHANG", danhSach(yc.bang("VITRICUAHANG").tatCa())));
		return TraLoi.json(kq);
	}

	// ddkdId, nppId, ttId -> the province's districts [{PK_SEQ, TEN}]
	static TraLoi getQuanHuyen(Map<String, String> p, YeuCau yc)
	{
		return TraLoi.van(danhSach(yc.bang("QUANHUYEN").tim("TINHTHANH_FK", ts(p, "ttId"))));
	}

	// ddkdId, nppId, qhId, ttId -> the district's wards [{PK_SEQ, TEN}]
	static TraLoi getPhuongXa(Map<String, String> p, YeuCau yc)
	{
		if (yc.bang("QUANHUYEN").timMot("PK_SEQ", ts(p, "qhId"), "TINHTHANH_FK", ts(p, "ttId")) == null)
			return TraLoi.van("[]");
		return TraLoi.van(danhSach(yc.bang("PHUONGXA").tim("QUANHUYEN_FK", ts(p, "qhId"))));
	}

	static TraLoi ketQua(String result, String msg, String khId)
	{
		List<Map<String, String>> kq = new ArrayList<Map<String, String>>();
		kq.add(hang("MSG", msg, "RESULT", result, "khId", khId));
		return TraLoi.json(kq);
	}

	// khId ("" = create), ddkdId, nppId, ten, dienthoai, diachi, lat, lon, tbhId, tanso, trangthai,
	// lchId, nvgnId, ttId, qhId, pxId, vtchId -> [{MSG, RESULT ("1" = saved), khId}]
	static TraLoi taoMoiKhachHang(Map<String, String> p, YeuCau yc)
	{
		String khId = ts(p, "khId"), ddkdId = ts(p, "ddkdId"), ten = ts(p, "ten");
		String ttId = ts(p, "ttId"), qhId = ts(p, "qhId"), pxId = ts(p, "pxId");
		if (ten.isEmpty())
			return ketQua("0", "Vui lòng nhập tên khách hàng", khId);
		if (!qhId.isEmpty() && yc.bang("QUANHUYEN").timMot("PK_SEQ", qhId, "TINHTHANH_FK", ttId) == null)
			return ketQua("0", "Quận/huyện không thuộc tỉnh thành đã chọn!", khId);
		if (!pxId.isEmpty() && yc.bang("PHUONGXA").timMot("PK_SEQ", pxId, "QUANHUYEN_FK", qhId) == null)
			return ketQua("0", "Phường/xã không thuộc quận/huyện đã chọn!", khId);

		Dong kh;
		String msg;
		if (khId.isEmpty())
		{
			String tbhId = ts(p, "tbhId");
			if (yc.bang("TUYENBANHANG").timMot("PK_SEQ", tbhId, "DDKD_FK", ddkdId) == null)
				return ketQua("0", "Tuyến bán hàng không hợp lệ!", "");
			String trangThai = ts(p, "trangthai");
			kh = yc.bang("KHACHHANG").them("MAKH", maKhMoi(yc), "TRANGTHAI", trangThai.isEmpty() ? "1" : trangThai,
					"DACHUPANH", "0", "NPP_FK", ts(p, "nppId"));
			yc.bang("KHACHHANG_TUYENBANHANG").them("KHACHHANG_FK", kh.lay("PK_SEQ"), "TBH_FK", tbhId, "TANSO", ts(p, "tanso"));
			msg = "Tạo mới khách hàng thành công!";
		}
		else
		{
			kh = KhachHang.khachHangCuaDdkd(yc, ddkdId, khId);
			if (kh == null)
				return ketQua("0", "Không tìm thấy khách hàng này trên tuyến của bạn!", khId);
			msg = "Cập nhật khách hàng thành công!";
		}
		kh.dat("TEN", ten).dat("DIENTHOAI", ts(p, "dienthoai")).dat("DIACHI", ts(p, "diachi"))
				.dat("NVGN_FK", ts(p, "nvgnId")).dat("LCH_FK", ts(p, "lchId")).dat("VTCH_FK", ts(p, "vtchId"))
				.dat("TINHTHANH_FK", ttId).dat("QUANHUYEN_FK", qhId).dat("PHUONGXA_FK", pxId);
		// "" when the map was never opened, "0.0" when nothing was picked: the point stays as it was
		String lat = ts(p, "lat"), lon = ts(p, "lon");
		if (toaDoHopLe(lat, lon))
			kh.dat("LAT", so(soThuc(lat, 0))).dat("LON", so(soThuc(lon, 0)));
		return ketQua("1", msg, kh.lay("PK_SEQ"));
	}

	/** KH + the next number after the largest one in MAKH, three digits at least. */
	static String maKhMoi(YeuCau yc)
	{
		long max = 0;
		for (Dong d : yc.bang("KHACHHANG").tatCa())
		{
			String so = d.lay("MAKH").replaceAll("\\D", "");
			if (!so.isEmpty())
				max = Math.max(max, Long.parseLong(so));
		}
		return String.format("KH%03d", max + 1);
	}

	// ddkdId, tbhId -> the route's customers, active or not: KHID, KHTEN, DIACHI, TRANGTHAI, DACHUPANH, SODIENTHOAI
	static TraLoi getKhachHangListAll(Map<String, String> p, YeuCau yc)
	{
		String tbhId = ts(p, "tbhId");
		TraLoi kq = TraLoi.bang("KHID", "KHTEN", "DIACHI", "TRANGTHAI", "DACHUPANH", "SODIENTHOAI");
		if (yc.bang("TUYENBANHANG").timMot("PK_SEQ", tbhId, "DDKD_FK", ts(p, "ddkdId")) == null)
			return kq;
		for (Dong kt : yc.bang("KHACHHANG_TUYENBANHANG").tim("TBH_FK", tbhId))
		{
			Dong kh = yc.bang("KHACHHANG").timMot("PK_SEQ", kt.lay("KHACHHANG_FK"));
			if (kh != null)
				kq.dong(kh.lay("PK_SEQ"), kh.lay("TEN"), kh.lay("DIACHI"), kh.lay("TRANGTHAI"),
						kh.lay("DACHUPANH").equals("1") ? "1" : "0", kh.lay("DIENTHOAI"));
		}
		return kq;
	}

	// khId, ten, diachi, dienthoai, trangthai ("1" active, "0" not) -> "1" saved, "0" no such customer or no name
	static TraLoi updateKhachHang(Map<String, String> p, YeuCau yc)
	{
		Dong kh = yc.bang("KHACHHANG").timMot("PK_SEQ", ts(p, "khId"));
		String ten = ts(p, "ten"), trangThai = ts(p, "trangthai");
		if (kh == null || ten.isEmpty() || !(trangThai.equals("0") || trangThai.equals("1")))
			return TraLoi.van("0");
		kh.dat("TEN", ten).dat("DIACHI", ts(p, "diachi")).dat("DIENTHOAI", ts(p, "dienthoai")).dat("TRANGTHAI", trangThai);
		return TraLoi.van("1");
	}

	// khId, ddkdId, tbhIdNew, tanso, xoa ("1": off the representative's other routes) -> "1" saved,
	// "0" customer or route not the representative's
	static TraLoi updateTuyenBanHang(Map<String, String> p, YeuCau yc)
	{
		final String khId = ts(p, "khId"), ddkdId = ts(p, "ddkdId"), tbhId = ts(p, "tbhIdNew");
		if (KhachHang.khachHangCuaDdkd(yc, ddkdId, khId) == null
				|| yc.bang("TUYENBANHANG").timMot("PK_SEQ", tbhId, "DDKD_FK", ddkdId) == null)
			return TraLoi.van("0");
		final boolean xoa = ts(p, "xoa").equals("1");
		yc.bang("KHACHHANG_TUYENBANHANG").xoa(kt -> kt.lay("KHACHHANG_FK").equals(khId)
				&& (kt.lay("TBH_FK").equals(tbhId) || xoa
						&& yc.bang("TUYENBANHANG").timMot("PK_SEQ", kt.lay("TBH_FK"), "DDKD_FK", ddkdId) != null));
		yc.bang("KHACHHANG_TUYENBANHANG").them("KHACHHANG_FK", khId, "TBH_FK", tbhId, "TANSO", ts(p, "tanso"));
		return TraLoi.van("1");
	}
}
