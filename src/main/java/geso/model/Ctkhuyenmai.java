package geso.model;

/**
 * One promotion applied to an order, or one display program (trungbay) the order qualifies for.
 * Every text field starts non-null ("" or "0"), because the screens call equals, split and
 * Integer.parseInt on fields that some sources never fill.
 */
public class Ctkhuyenmai
{
	/**
	 * Set on the single element returned when the promotions could not be fetched.
	 */
	public boolean error = false;
	/**
	 * A display program: only scheme and soxuat are filled.
	 */
	public boolean trungbay = false;

	private String scheme = "";
	private String dienGiai = "";
	private String soxuat = "0";
	/** "3" gift products, "2" discount, anything else money. */
	private String loai = "";
	/** "1" fixed product list, otherwise products chosen by the user. */
	private String hinhthuc = "";
	/** Gift products as "ten -- soluong;ten -- soluong". */
	private String sanpham2 = "";
	/** The user's choice, same form as sanpham2. */
	private String sanpham2Selected = "";
	private String tongluong = "0";
	private String tongtien = "0";
	private String chonSanpham2 = "0";
	private String dungSanpham2 = "0";
	private String tkmId = "";
	private String loaiCT = "";
	private int stt = 0;
	private int thutuSort = 0;

	public Ctkhuyenmai()
	{
	}

	public String getScheme() { return scheme; }
	public void setScheme(String scheme) { this.scheme = scheme; }

	public String getDienGiai() { return dienGiai; }
	public void setDienGiai(String dienGiai) { this.dienGiai = dienGiai; }

	public String getSoxuat() { return soxuat; }
	public void setSoxuat(String soxuat) { this.soxuat = soxuat; }

	public String getLoai() { return loai; }
	public void setLoai(String loai) { this.loai = loai; }

	public String getHinhthuc() { return hinhthuc; }
	public void setHinhthuc(String hinhthuc) { this.hinhthuc = hinhthuc; }

	public String getSanpham2() { return sanpham2; }
	public void setSanpham2(String sanpham2) { this.sanpham2 = sanpham2; }

	public String getSanpham2Selected() { return sanpham2Selected; }
	public void setSanpham2Selected(String sanpham2Selected) { this.sanpham2Selected = sanpham2Selected; }

	public String getTongluong() { return tongluong; }
	public void setTongluong(String tongluong) { this.tongluong = tongluong; }

	public String getTongtien() { return tongtien; }
	public void setTongtien(String tongtien) { this.tongtien = tongtien; }

	/**
	 * tongtien grouped with ',' and no decimals, e.g. "12,500"; text that is not a number is
	 * returned as it is.
	 */
	public String getTongTien_F()
	{
		try
		{
			Model.initStatic();
			return Model.df0.format(Double.parseDouble(tongtien.replaceAll(",", "")));
		}
		catch (Exception e)
		{
			return tongtien;
		}
	}

	public String getChonSanpham2() { return chonSanpham2; }
	public void setChonSanpham2(String chonSanpham2) { this.chonSanpham2 = chonSanpham2; }

	public String getDungSanpham2() { return dungSanpham2; }
	public void setDungSanpham2(String dungSanpham2) { this.dungSanpham2 = dungSanpham2; }

	public String getTkmId() { return tkmId; }
	public void setTkmId(String tkmId) { this.tkmId = tkmId; }

	public String getLoaiCT() { return loaiCT; }
	public void setLoaiCT(String loaiCT) { this.loaiCT = loaiCT; }

	/** Zero-based display order on the promotion screen. */
	public int getSTT() { return stt; }
	public void setSTT(int stt) { this.stt = stt; }

	public void setThutuSort(int thutuSort) { this.thutuSort = thutuSort; }

	/**
	 * The cttb argument of createDonHang / updateDonHang for a display program: "scheme#soxuat".
	 */
	public String getDataCTTBString()
	{
		return scheme + "#" + soxuat;
	}

	@Override
	public String toString()
	{
		return "Ctkhuyenmai {scheme: " + scheme + ", trungbay: " + trungbay + ", error: " + error
				+ ", loai: " + loai + ", hinhthuc: " + hinhthuc + ", soxuat: " + soxuat
				+ ", sanpham2: " + sanpham2 + ", tongluong: " + tongluong + ", tongtien: " + tongtien
				+ ", tkmId: " + tkmId + ", thutuSort: " + thutuSort + "}";
	}
}
