/*
 * Holds the app's shared session state and fixed settings. Public mutable fields carry login, the
 * chosen server URL, the current entities and flags that callers read and write directly. Static
 * constants fix the service endpoints, feature switches and timeouts. The report calls in
 * BaoCaoDoanhSo use url as the SOAP endpoint and ddkdId as a request parameter.
 */
package geso.info;

import geso.model.DaiDienKinhDoanh;
import geso.model.KhachHang;
import geso.model.Model;
import geso.model.NhaPhanPhoi;

public class MainInfo extends Model
{


	private static final long serialVersionUID = 1L;
    /**
     * Empty until set, and the SOAP transports are built from whatever this holds when a report
     * call runs.
     */
    public String url = "";

    public boolean daKhoiTao = false;

    public boolean runOnline = false;

    public boolean daDangNhapOnline = false;

    public boolean dangSyncDuLieu = false;

    public boolean thayDoiOnlineOffline = false;

    public String kpiNam;

    public String kpiThang;

    public String TenDangNhap = "";

    public String Password = "";

    public String Ngay = "";

    public String ddkdTen = "";

    public String ddkdId = "";

    public String nppId = "";

	/**
	 * Kept as a string flag, starting at "0", and not as a boolean.
	 */
	public String Sudungkho = "0";

    public String OfflineMode = "0";

    public String khachhangLsId;

    public String sdtLs;

    public String htspdh = "0";

    public KhachHang khach_hang = null;

    public DaiDienKinhDoanh ddkd = null;

    public NhaPhanPhoi npp = null;
	
	public KhachHang currentKh = null;

    public String khId = "";

    public String sodonhang = "";

    public String ngaydonhang = "";

    public boolean flag = false;

    public boolean xacdinhTD = false;

    public boolean saveOk = false;

    public String result = "";

    public String npp_result = "";

    public String nearest_lat = "";

    public String nearest_lon = "";
	
	public static final String MODE_LOCAL 		= "LOCAL";
	public static final String URL_LOCAL = "http://dmst.sales.example:8086/ServiceSR/Service1.asmx";

	public static final String MODE_TEST 		= "TEST";
	public static final String URL_TEST = "http://dms1.sales.example:8084/MainTest/Service1.asmx";
	
	public static final String MODE_DEMO 		= "DEMO";
	public static final String URL_DEMO 		= "http://dms1.sales.example:8084/Svtestnoithat/Service1.asmx";
    
	public static final String MODE_REAL 		= "REAL";
	public static final String URL_REAL			= "http://dms1.sales.example:8084/Main/Service1.asmx";
    
	/**
	 * Fixed at compile time to the REAL mode name; changing it needs a rebuild.
	 */
	public static final String MODE				= MODE_REAL;

	/**
	 * Static but not final, so any caller can move the default point for the whole process.
	 */
	public static double DEFAULT_LAT = 10.816580786916356;

    public static double DEFAULT_LON = 106.68761071167788;

    public static final boolean DANGNHAP_KHONG_CAN_PASS = false;

    public static final boolean CAN_RUN_IN_OFFLINE_MODE = false;
    public static final boolean FORCE_OFFLINE_MODE = false;
    public static final boolean UPDATE_SALES_ORDER_PERMISSION = false;

    public static final boolean USE_NETWORK_LOCATION = true;

	public static final boolean CHECK_TASK_MODE= true;
	public static final int sqlVersion = 1;
	

	/**
	 * 3 * 60 * 1000 = 180000 ms.
	 */
	public static final int KHUYENMAI_TIMEOUT = 3 * 60 * 1000; // 3 phút
	/**
	 * 1 * 60 * 1000 = 60000 ms.
	 */
	public static final int TIMEOUT_SERVICE = 1 * 60 * 1000; // 1 phút
	
    public static final String BUILD_VERSION_KEY = "FiReBibica-2018-11-20";
 	public static final boolean KIEM_TON_KHO=true;
 	public static final String KhoChinh="100000";
 	public static final boolean USE_VAOTHANGDONHANG = false;
 	public static final String testImei ="";
 	public static final boolean CHECKIMEI =true;
 	public static final boolean kiemtraAllowMockLocations =true;
 	public static final boolean CHECKTOADO =true;
 	public static final String ngayVer ="2014-08-18";// ngày cập nhật
 	public static final String diengiaiVer ="thêm cột ghi chú đơn hàng";
 	
 	
 	
 	public int sothang;
 	/**
 	 * Static and mutable, starting at 50, so one change affects every user of MainInfo.
 	 */
 	public static double saisoviengtham = 50;
 	

    @Override
    public String toString() {
        // Shows only url, login name and the ddkd and npp identifiers; Password is left out.
        return "MainInfo {url:" + url + ", TenDangNhap:" + TenDangNhap + ", ddkdId:" + ddkdId + ", nppId:" + nppId + ", ddkdTen:" + ddkdTen + "}";
    }

    /**
     * Clears only the npp and ddkd values; url, login, password, customer data and every flag keep
     * their current values.
     */
    public void reset() {
        npp = null;
        nppId = "";

        ddkd = null;
        ddkdId = "";

        ddkdTen = "";

    }
}
