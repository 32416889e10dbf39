package geso.model;

/**
 * One reply to a notice: who wrote it (ten), when (thoigian, the server's time text
 * "yyyy-MM-ddTHH:mm:ss...") and what (noidung).
 */
public class ThongBaoTraLoi
{
	private ThongBao thongbao;
	private String ten = "";
	private String thoigian = "";
	private String noidung = "";
	
	public ThongBaoTraLoi(ThongBao thongbao)
	{
		this.thongbao = thongbao;
	}
	
	public void setTen(String ten)
	{
		this.ten = ten;
	}
	public String getTen()
	{
		return this.ten;
	}
	
	public void setThoiGian(String thoigian)
	{
		this.thoigian = thoigian;
	}
	public String getThoiGian()
	{
		return this.thoigian;
	}
	
	public void setNoiDung(String noidung)
	{
		this.noidung = noidung;
	}
	public String getNoiDung()
	{
		return this.noidung;
	}
	
	@Override
	public String toString()
	{
		return "ThongBaoTraLoi {" + 
				"thongbao: " + (thongbao == null ? "" : thongbao.getId()) + ", " +
				"ten: " + ten + ", " +
				"thoigian: " + thoigian + ", " +
				"noidung: " + noidung + 
			   "}";
	}
}
