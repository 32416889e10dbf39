/*
 * Plain holder of three strings, set through the three-argument constructor or the setters and
 * read back by the getters; the no-argument constructor leaves all three null.
 */
package geso.db;

public class TuyenBanHang 
{
    
    String pk_seq;
    String diengiai;
    String ngaylamviec; 
    
    public TuyenBanHang(){}
    
    /**
     * Stores the arguments as given, with no null or format checks.
     */
    public TuyenBanHang(String pk_seq, String diengiai ,
			String ngaylamviec)
    {
		this.pk_seq = pk_seq;
		this.diengiai = diengiai;
	
		this.ngaylamviec = ngaylamviec;
		
	}

	public String getPk_seq() {
		return pk_seq;
	}

	public void setPk_seq(String pk_seq) {
		this.pk_seq = pk_seq;
	}

	public String getDiengiai() {
		return diengiai;
	}

	public void setDiengiai(String diengiai) {
		this.diengiai = diengiai;
	}

	public String getNgaylamviec() {
		return ngaylamviec;
	}

	public void setNgaylamviec(String ngaylv) {
		this.ngaylamviec = ngaylv;
	}

}
