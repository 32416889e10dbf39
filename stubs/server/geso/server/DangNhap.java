// Part of the stand-in for the company's SOAP server: login, visit tolerance and version check (LoginActivity).
package geso.server;

import static geso.server.TienIch.hang;
import static geso.server.TienIch.ts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DangNhap
{
	static void dangKy(StubServer s)
	{
		s.phuongThuc("JSON_DangNhap_SalesUp", DangNhap::dangNhap);
		s.phuongThuc("getsaiso", (p, yc) -> TraLoi.van(TienIch.so(TienIch.saiSo(yc))));
		s.phuongThuc("CheckVersion", DangNhap::checkVersion);
	}

	// userName, pass, test, urlClient, then the device details MyAsyncTask adds
	static TraLoi dangNhap(Map<String, String> p, YeuCau yc)
	{
		String ten = ts(p, "userName");
		String matKhau = p.get("pass") == null ? "" : p.get("pass");

		Dong nv = null;
		for (Dong d : yc.bang("DDKD").tatCa())
			if (d.lay("DANGNHAP").equalsIgnoreCase(ten))
				nv = d;
		if (nv == null || !nv.lay("MATKHAU").equals(matKhau))
			return thatBai("Tên đăng nhập hoặc mật khẩu không đúng!");
		if (!nv.lay("TRANGTHAI").equals("1"))
			return thatBai("Tài khoản '" + nv.lay("DANGNHAP") + "' đã ngưng hoạt động, vui lòng liên hệ admin!");

		Dong npp = yc.bang("NHAPHANPHOI").timMot("PK_SEQ", nv.lay("NPP_FK"));
		String ddkdId = nv.lay("PK_SEQ");

		List<Map<String, String>> kq = new ArrayList<Map<String, String>>();
		kq.add(hang("MSG", "Đăng nhập thành công!",
				"RESULT", "1",
				"DDKDID", ddkdId,
				"TEN", nv.lay("TEN"),
				"NPPID", nv.lay("NPP_FK"),
				"NGAY", TienIch.homNay(),
				"DIACHI1", npp == null ? "" : npp.lay("DIACHI"),
				"DIACHI2", npp == null ? "" : npp.lay("DIACHI2"),
				"urlServer", yc.url,
				"MENU", TienIch.json(menu(yc, ddkdId))));
		return TraLoi.json(kq);
	}

	private static TraLoi thatBai(String msg)
	{
		return TraLoi.json(Collections.singletonList(hang("MSG", msg, "RESULT", "0")));
	}

	// the user's menu rows {TENMENU}, in MENU order; LoginActivity lays them out two a line
	static List<Map<String, String>> menu(YeuCau yc, String ddkdId)
	{
		List<Map<String, String>> kq = new ArrayList<Map<String, String>>();
		Bang quyen = yc.bang("DDKD_MENU");
		for (Dong m : yc.bang("MENU").tatCa())
			if (quyen.timMot("DDKD_FK", ddkdId, "MENU_FK", m.lay("PK_SEQ")) != null)
				kq.add(hang("TENMENU", m.lay("TENMENU")));
		return kq;
	}

	// code, name: "0" when the seed knows a newer version code, else "1"
	static TraLoi checkVersion(Map<String, String> p, YeuCau yc)
	{
		long ma;
		try
		{
			ma = Long.parseLong(ts(p, "code"));
		}
		catch (NumberFormatException e)
		{
			throw new IllegalArgumentException("CheckVersion: code không phải số: '" + ts(p, "code") + "'");
		}
		long moiNhat = 0;
		for (Dong d : yc.bang("PHIENBAN").tatCa())
			moiNhat = Math.max(moiNhat, (long) d.soThuc("VERSIONCODE"));
		return TraLoi.van(moiNhat > ma ? "0" : "1");
	}
}
