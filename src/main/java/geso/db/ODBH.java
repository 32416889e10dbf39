/*
 * Keeps a local SQLite copy of a sales rep's reference data, plus the orders, photos, stock counts
 * and audits entered offline, and moves them to and from a SOAP web service. The DongBoXuong_*
 * methods fetch rows for info.ddkdId, delete this login's old rows, rebuild any table left empty
 * from the current schema, and insert the new rows. The DongBoLen_* methods read pending rows and
 * send them; on success they mark, delete or re-key those rows and write a U_LOG entry. Most
 * static methods open their own ODBH, work through mDatabase and close it before returning, while
 * the static info field supplies the service URL and login. Failures are mostly caught where they
 * occur and reported through return values, logcat or U_LOG rather than thrown.
 */
package geso.db;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import geso.activity.ChupAnhKhachHangActivity;
import geso.activity.NhapTonKhoActivity;
import geso.activity.RootActivity;
import geso.info.MainInfo;
import geso.model.Ctkhuyenmai;
import geso.model.DonhangList;
import geso.model.KhachHang;
import geso.model.KhuyenMai;
import geso.model.Sanpham2;
import geso.model.Save;
import geso.model.Tuyenbanhang;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ODBH extends SQLiteOpenHelper {
	
	public static final String DATA_DIRECTORY = "";
	/**
	 * Name of the database file. Both constructors resolve it through getDatabasePath, so every
	 * ODBH instance, including the one configODBH opens, works on the same file.
	 */
	public static final String DB_FILE_NAME = "SalesUpBibica.db3"; 
	
	/**
	 * Table holding schema version rows. The config constructor reads max(verNo) from it.
	 * dropAllTable leaves it out of its list, so a recorded version survives a full rebuild of the
	 * data tables.
	 */
	public static final String VERSION = "VERSION";
	
	/**
	 * Table names are pasted directly into the CREATE, DELETE, SELECT and DROP strings throughout
	 * the class, so each value must remain a plain SQL identifier.
	 */
	public static final String DDKD = "DDKD";
	public static final String TUYENBANHANG = "TUYENBANHANG";
	public static final String KHACHHANG = "KHACHHANG";
	public static final String KHACHHANG_TUYENBANHANG = "KHACHHANG_TUYENBANHANG";
	
	public static final String SANPHAM = "SANPHAM";
	public static final String KHONPP = "KHONPP";
	
	public static final String CTKM = "CTKM";
	public static final String CTKM_DKKM = "CTKM_DKKM";
	public static final String CTKM_TRAKM = "CTKM_TRAKM";
	public static final String DKKM = "DKKM";
	public static final String DKKM_SP = "DKKM_SP";
	public static final String TKM = "TKM";
	public static final String TKM_SP = "TKM_SP";
	
	public static final String CTTB = "CTTB";
	/**
	 * The constant's name and the table's name differ: SQL built from this constant targets a
	 * table called CTTB_KHACHHANG.
	 */
	public static final String CTTB_KH = "CTTB_KHACHHANG";
	public static final String CTTB_SP = "CTTB_SP";
	
	/**
	 * Tables prefixed U_ are written on the device, and U_LOG is the sync log. None of them is
	 * filled by a DongBoXuong method, while the tables above are all replaced from the server.
	 */
	public static final String U_LOG = "U_LOG";
	public static final String U_DONHANG = "U_DONHANG";
	public static final String U_DONHANG_SP = "U_DONHANG_SP";
	public static final String U_DONHANG_CTKM_TRAKM = "U_DONHANG_CTKM_TRAKM";
	public static final String U_KHACHHANG_KHO = "U_KHACHHANG_KHO";
	public static final String U_KHACHHANG_ANH = "U_KHACHHANG_ANH";
	public static final String U_AUDITDOPHU = "U_AUDITDOPHU";
	public static final String U_AUDITKHACHHANG = "U_AUDITKHACHHANG";

	/**
	 * Shared session for the static sync methods: url picks the SOAP endpoint, TenDangNhap tags
	 * and filters rows, and ddkdId is sent as the request parameter. The upload methods read it
	 * without a null check, so it must be set before they run. DongBoLen, DongBoXuong and each
	 * DongBoXuong_* method assign it.
	 */
	public static MainInfo info;
	/**
	 * SOAP namespace; every call's SOAPAction is this namespace followed by the method name, and
	 * each request object is created in it.
	 */
	public static final String NAMESPACE = "http://tempuri.org/";
	
	Context context;
    
	/**
	 * The connection every instance method uses. It stays null when opening throws in a
	 * constructor, and the methods that test it treat that as having no database.
	 */
	SQLiteDatabase mDatabase = null;
    
    /**
     * Last failure text from either UpdateData overload, with the SQL appended. It is only
     * overwritten on failure, so call clearErrorMessage before a batch to tell new errors from old
     * ones.
     */
    public String errorMessage = ""; 
	
	/**
	 * Opens or creates the database file and makes sure every table exists. Any exception is
	 * logged, leaving mDatabase null if the open itself failed, instead of propagating to the
	 * caller.
	 */
	public ODBH(Context context) {
		// The helper is given no file name, so SQLiteOpenHelper's own onCreate/onUpgrade path does
		// not build this file. The schema comes from createTableIfNotExists on mDatabase, and
		// nothing in this class calls getWritableDatabase or getReadableDatabase.
		super(context, null, null, 1);
		this.context = context;
	    try {	   
	        // The file lives in the app's own database folder, out of other apps' reach.
	        String file = context.getDatabasePath(DB_FILE_NAME).getPath();
	        // The databases folder may not exist yet. Creating it first lets openDatabase with
	        // CREATE_IF_NECESSARY create the file rather than fail on a missing directory.
	        new File(file).getParentFile().mkdirs();
	        mDatabase = SQLiteDatabase.openDatabase(file, null, SQLiteDatabase.CREATE_IF_NECESSARY);
	        // Fallback open through the Context, used only if the handle returned above reports
	        // itself closed.
	        if(!mDatabase.isOpen()) {
	        	mDatabase = context.openOrCreateDatabase(file, Context.MODE_PRIVATE, null);
	        }
	        
	        // Runs on every construction. CREATE TABLE IF NOT EXISTS makes repeats no-ops, and the
	        // call also triggers the once-per-process column check.
	        createTableIfNotExists(mDatabase);
	    }
	    catch(Exception ex) {
	    	ex.printStackTrace();
	    	Log.d("ODBH.Contructor", "Exception Message = " + ex.getMessage());
	    }
	}
	
	/**
	 * Startup variant used by configODBH. Besides opening the file, it compares the stored schema
	 * version with 1 and, on a mismatch, drops every data table so createTableIfNotExists rebuilds
	 * them with the current columns. The config value is never read; passing it only selects this
	 * overload.
	 */
	public ODBH(Context context, boolean config) {
		super(context, null, null, 1);
		
		this.context = context;
	    // Becomes true when the stored version is missing or differs from 1; it decides whether
	    // the data tables are dropped below.
	    boolean dropTB = false;
	    try {	   
	        // The file lives in the app's own database folder, out of other apps' reach.
	        String file = context.getDatabasePath(DB_FILE_NAME).getPath();
	        new File(file).getParentFile().mkdirs();
	        mDatabase = SQLiteDatabase.openDatabase(file, null, SQLiteDatabase.CREATE_IF_NECESSARY);
	        // Only reached through the fallback open. Here the version table is created and
	        // stamped with version 1 without looking for an existing row or dropping anything.
	        if(!mDatabase.isOpen()) {
	        	mDatabase = context.openOrCreateDatabase(file, Context.MODE_PRIVATE, null);
	        	
	        	createVersionTableIfNotExists(mDatabase);
	        	
	        	InsertData(VERSION, new String[]{"verNo","ngay","diengiai"}, new String[]{"1", "2014-08-18", "thêm cột ghi chú đơn hàng"});
	        	
	        }
	        else {
	    		Log.d("ODBH.Contructor", "Check version ");

	        	createVersionTableIfNotExists(mDatabase);
	    	    // max over an empty VERSION table still yields one row holding NULL, and getInt
	    	    // reads NULL as 0, so a file that never recorded a version takes the drop path.
	    	    // Example: first start, no rows, verNo 0, dropTB true; next start, max is 1,
	    	    // tables kept.
	    	    Cursor cur = getAllDataFromQuery(" select max(verNo) as verNo from  " + VERSION + " ");
    		    if(cur != null && cur.moveToFirst()) {
    		    	
    		    	int verNo = cur.getInt(0);
    		    	
    		    	Log.d("ODBH.Contructor", "verNo version = " + verNo);
    		    	
    		    	if(verNo != 1) {
    		    		dropTB = true;
    		    	}
    		    	
    		    }
    		    else {
    		    	// No cursor or no row, for example when the query itself failed, is handled
    		    	// the same way as a wrong version.
    		    	dropTB = true;
    		    }
	        	
	        	if(dropTB == true) {
	        		Log.d("ODBH.Contructor", "DELETE Check version ");
	        		
	        		// The version row is written before the drop. dropAllTable does not touch
	        		// VERSION, so the stamp survives and the next start reads 1 and keeps the
	        		// data.
	        		InsertData(VERSION, new String[]{"verNo","ngay","diengiai"}, new String[]{"1", "2014-08-18", "thêm cột ghi chú đơn hàng"});
	        		
	        		// Drops every data table, including the U_ tables holding orders, photos and
	        		// audits not yet uploaded. createTableIfNotExists below then recreates them
	        		// empty.
	        		dropAllTable(mDatabase);
	        	}
	        }
	        
		    // Runs after both branches, so after a drop the tables come back with exactly the
		    // columns defined in createTableIfNotExists.
		    createTableIfNotExists(mDatabase);
	    }
	    catch(Exception ex) {
	    	ex.printStackTrace();
	    	Log.d("ODBH.Contructor", "Exception Message = " + ex.getMessage());
	    }
	}
    
    /**
     * Creates each table the app uses if it is missing. All statements share one try, so the first
     * failing CREATE skips every later table and the column check, and the error is only logged.
     * Each table carries DANGNHAP because the sync methods filter and delete rows per login.
     */
    private void createTableIfNotExists(SQLiteDatabase db) {
   	 try {
	     db.execSQL(" CREATE TABLE IF NOT EXISTS " + DDKD + " ( " + 
	    				"	   DANGNHAP TEXT , " + 
	    				"	   PK_SEQ TEXT , " + 
	    				"	   NPP_FK TEXT , " + 
	    				"	   NGAY TEXT " + 
	    				" ) ");
	     
	     db.execSQL(" CREATE TABLE IF NOT EXISTS " +TUYENBANHANG+ " ( " + 
	    				"	   DANGNHAP TEXT , " + 
	    				"	   PK_SEQ TEXT , " + 
	    				"	   DIENGIAI TEXT , " + 
	    				"	   NGAYID INTEGER " + 
	    				" ) ");
	     
	     // EDITED, EDIT_ANH and DADONGBO drive the sync rules. DongBoXuong_KhachHang keeps rows
	     // with EDITED or EDIT_ANH set. DongBoLen_KhachHang sends rows with EDITED = 1 AND
	     // DADONGBO = 0. Photo upload picks EDIT_ANH = 1. UID holds the id the row was created
	     // with, used to find it again when the server returns its own id.
	     db.execSQL(" CREATE TABLE IF NOT EXISTS " +KHACHHANG+ " ( " + 
	    				"	   DANGNHAP TEXT , " + 
	    				"	   PK_SEQ TEXT , " + 
	    				"	   TEN TEXT , " + 
	    				"	   DIACHI TEXT , " +
	    				"	   DIENTHOAI TEXT , " +
	    				"	   LAT REAL DEFAULT 0 , " +
	    				"	   LON REAL DEFAULT 0 , " +
	    				"	   TRANGTHAI TEXT , " +
	    				"	   DACHUPANH INT , " +
	    				"	   ANHCHUP TEXT , " +
	    				
	    				"	   SERVERID TEXT , " +
	    				"	   UID INT , " +

	    				"	   EDITED INT DEFAULT 0 , " +
	    				"	   EDIT_TT INT DEFAULT 0 , " +
	    				"	   EDIT_TUYEN INT DEFAULT 0 , " +
	    				"	   EDIT_ANH INT DEFAULT 0 , " +
	    				"	   DADONGBO INT DEFAULT 0 " +
	    				" ) ");
	     
	     // SERVERKHID and UKHID mirror the customer's SERVERID and UID, so the link can be found
	     // and re-keyed after the customer receives a server id. EDITED and DELETED are sent by
	     // DongBoLen_KhachHang, which sets DADONGBO once the server accepts a link.
	     db.execSQL(" CREATE TABLE IF NOT EXISTS " +KHACHHANG_TUYENBANHANG+ " ( " + 
	    				"	   DANGNHAP TEXT , " + 
	    				"	   KHACHHANG_FK TEXT , " + 
	    				"	   TBH_FK TEXT , " + 
	    				"	   TANSO TEXT , " + 
	    				"	   STT INT , " +
	    				"	   SERVERKHID TEXT , " +
	    				"	   UKHID INT , " +
	    				"	   EDITED INT DEFAULT 0 , " +
	    				"	   DELETED INT DEFAULT 0 , " +
	    				"	   DADONGBO INT DEFAULT 0 " +
	    				" ) ");
	     
	     // Product list per login, filled only by DongBoXuong_SanPham. Prices and quantities are
	     // REAL columns although the insert hands them over as strings.
	     db.execSQL(" CREATE TABLE IF NOT EXISTS " +SANPHAM+ " ( " + 
	    				"	   DANGNHAP TEXT , " + 
	    				"	   PK_SEQ TEXT , " + 
	    				"	   MA TEXT , " + 
	    				"	   TEN TEXT , " + 
	    				"	   DVDL_FK TEXT , " +
	    				"	   DONVI TEXT , " +
	    				"	   DONGIA REAL , " +
	    				"	   HIENHUU REAL , " +
	    				"	   SOLUONG1 REAL , " +
	    				"	   SOLUONG2 REAL " +
	    				" ) ");
	     
	     // Distributor stock per warehouse, product and KBH_FK. All of this login's rows are
	     // replaced on every download; nothing local is kept.
	     db.execSQL(" CREATE TABLE IF NOT EXISTS " +KHONPP+ " ( " + 
	    				"	   DANGNHAP TEXT , " + 
	    				"	   KHO_FK TEXT , " + 
	    				"	   SANPHAM_FK TEXT , " + 
	    				"	   KBH_FK TEXT , " + 
	    				"	   SOLUONG REAL , " +
	    				"	   BOOKED REAL , " +
	    				"	   AVAILABLE REAL " +
	    				" ) ");
	     
	     // CTKM and the tables after it up to TKM_SP copy the server's promotion data. CTKM_DKKM
	     // and CTKM_TRAKM link a CTKM row to its DKKM and TKM rows by id, with PHEPTOAN and THUTU
	     // copied unchanged.
	     db.execSQL(" CREATE TABLE IF NOT EXISTS " +CTKM+ " ( " + 
	    				"	   DANGNHAP TEXT , " + 
	    				"	   PK_SEQ TEXT , " + 
	    				"	   SCHEME TEXT , " + 
	    				"	   DIENGIAI TEXT , " + 
	    				"	   TUNGAY TEXT , " +
	    				"	   DENNGAY TEXT , " +
	    				"	   LOAICT INT , " +
	    				"	   NGANSACH REAL , " +
	    				"	   KHO_FK TEXT " +
	    				" ) ");
	     
	     db.execSQL(" CREATE TABLE IF NOT EXISTS " +CTKM_DKKM+ " ( " + 
	    				"	   DANGNHAP TEXT , " + 
	    				"	   CTKHUYENMAI_FK TEXT , " + 
	    				"	   DKKHUYENMAI_FK TEXT , " + 
	    				"	   PHEPTOAN INT , " + 
	    				"	   THUTU INT " + 
	    				" ) ");
	     
	     db.execSQL(" CREATE TABLE IF NOT EXISTS " +CTKM_TRAKM+ " ( " + 
	    				"	   DANGNHAP TEXT , " + 
	    				"	   CTKHUYENMAI_FK TEXT , " + 
	    				"	   TRAKHUYENMAI_FK TEXT , " + 
	    				"	   PHEPTOAN INT , " + 
	    				"	   THUTU INT " + 
	    				" ) ");
	     
	     // Conditions referenced from CTKM_DKKM.DKKHUYENMAI_FK and DKKM_SP.DIEUKIENKHUYENMAI_FK
	     // through PK_SEQ.
	     db.execSQL(" CREATE TABLE IF NOT EXISTS " +DKKM+ " ( " + 
	    				"	   DANGNHAP TEXT , " + 
	    				"	   PK_SEQ TEXT , " + 
	    				"	   DIENGIAI TEXT , " + 
	    				"	   TONGLUONG REAL , " + 
	    				"	   TONGTIEN REAL , " +
	    				"	   LOAI INT , " +
	    				"	   ISTHUNG INT " +
	    				" ) ");
	     
	     db.execSQL(" CREATE TABLE IF NOT EXISTS " +DKKM_SP+ " ( " + 
	    				"	   DANGNHAP TEXT , " + 
	    				"	   DIEUKIENKHUYENMAI_FK TEXT , " + 
	    				"	   SANPHAM_FK TEXT , " + 
	    				"	   SOLUONG REAL , " + 
	    				"	   SOTIEN REAL " +
	    				" ) ");
	     
	     // Rewards referenced from CTKM_TRAKM and TKM_SP through TRAKHUYENMAI_FK matching PK_SEQ.
	     db.execSQL(" CREATE TABLE IF NOT EXISTS " +TKM+ " ( " + 
	    				"	   DANGNHAP TEXT , " + 
	    				"	   PK_SEQ TEXT , " + 
	    				"	   DIENGIAI TEXT , " + 
	    				"	   TONGLUONG REAL , " + 
	    				"	   TONGTIEN REAL , " +
	    				"	   CHIETKHAU REAL , " +
	    				"	   LOAI INT , " +
	    				"	   HINHTHUC INT " +
	    				" ) ");
	     
	     db.execSQL(" CREATE TABLE IF NOT EXISTS " +TKM_SP+ " ( " + 
	    				"	   DANGNHAP TEXT , " + 
	    				"	   TRAKHUYENMAI_FK TEXT , " + 
	    				"	   SANPHAM_FK TEXT , " + 
	    				"	   SOLUONG REAL " + 
	    				" ) ");
	     
	     // CTTB, CTTB_KHACHHANG and CTTB_SP are copied from the service. The download renames some
	     // fields: CTTBID becomes PK_SEQ here, and SANPHAM_FK becomes SP_FK in CTTB_SP.
	     db.execSQL(" CREATE TABLE IF NOT EXISTS " +CTTB+ " ( " + 
	    				"	   DANGNHAP TEXT , " + 
	    				"	   PK_SEQ TEXT , " + 
	    				"	   SCHEME TEXT , " + 
	    				"	   DIENGIAI TEXT , " + 
	    				"	   NGAYTRUNGBAY TEXT , " +
	    				"	   NGAYKETTHUCTB TEXT " +
	    				" ) ");
	     
	     db.execSQL(" CREATE TABLE IF NOT EXISTS " +CTTB_KH+ " ( " + 
	    				"	   DANGNHAP TEXT , " + 
	    				"	   CTTB_FK TEXT , " + 
	    				"	   KHACHHANG_FK TEXT , " + 
	    				"	   TEN TEXT , " + 
	    				"	   DIACHI TEXT " +
	    				" ) ");
	     
	     db.execSQL(" CREATE TABLE IF NOT EXISTS " +CTTB_SP+ " ( " + 
	    				"	   DANGNHAP TEXT , " + 
	    				"	   CTTB_FK TEXT , " + 
	    				"	   SP_FK TEXT , " + 
	    				"	   TEN TEXT " +
	    				" ) ");
	     
	     // One row per logged sync step. PK_SEQ is an INTEGER PRIMARY KEY, so SQLite assigns it
	     // because every insert here leaves it out. NGAYGIO holds a day from getDateTime, which
	     // configODBH uses to purge earlier days.
	     db.execSQL(" CREATE TABLE IF NOT EXISTS " + U_LOG + " ( " + 
	    				"	   DANGNHAP TEXT , " + 
	    				"	   PK_SEQ INTEGER PRIMARY KEY ASC , " + 
	    				"	   TABLENAME TEXT , " + 
	    				"	   ID TEXT , " +
	    				"	   RESULT INT , " +
	    				"	   TITLE TEXT , " +
	    				"	   MESSAGE TEXT , " +
	    				"	   NGAYGIO TEXT " +
	    				" ) ");
	     
	     // Orders taken offline. Rows with TRANGTHAI 0 and DADONGBO 0 are uploaded, and rows with
	     // TRANGTHAI 2 are deleted, by DongBoLen_DonHang. PK_SEQ is assigned by SQLite and is what
	     // U_DONHANG_SP.DONHANG_FK joins to.
	     db.execSQL(" CREATE TABLE IF NOT EXISTS " + U_DONHANG + " ( " + 
	    				"	   DANGNHAP TEXT , " + 
	    				"	   PK_SEQ INTEGER PRIMARY KEY ASC , " + 
	    				"	   NGAYNHAP TEXT , " + 
	    				"	   KHACHHANG_FK TEXT , " +
	    				"	   CHIETKHAU REAL , " +
	    				"	   TONGGIATRI REAL , " +
	    				"	   VAT REAL , " + 
	    				"	   TRANGTHAI INT DEFAULT 0 , " + 
	    				"	   ISDONHANGLE INT DEFAULT 0 , " + 
	    				"	   ISSAMPLING INT DEFAULT 0 , " +
	    				"	   DADONGBO INT DEFAULT 0 " + 
	    				" ) ");
	     
	     // Order lines. DonhangList_GetAllOffline sums SOLUONG * DONGIA over them per order and
	     // login.
	     db.execSQL(" CREATE TABLE IF NOT EXISTS " + U_DONHANG_SP + " ( " + 
	    				"	   DANGNHAP TEXT , " + 
	    				"	   DONHANG_FK TEXT , " + 
	    				"	   SANPHAM_FK TEXT , " + 
	    				"	   SOLUONG REAL , " + 
	    				"	   DONGIA REAL , " + 
	    				"	   KHO_FK TEXT , " + 
	    				"	   CHIETKHAU REAL " +
	    				" ) ");
	     
	     // Promotions applied to each order, keyed by DONHANG_FK like the order lines.
	     db.execSQL(" CREATE TABLE IF NOT EXISTS " + U_DONHANG_CTKM_TRAKM + " ( " + 
	    				"	   DANGNHAP TEXT , " + 
	    				"	   DONHANG_FK TEXT , " + 
	    				"	   CTKM_FK TEXT , " + 
	    				"	   TRAKM_FK TEXT , " + 
	    				"	   SOXUAT INT , " +
	    				"	   TONGGIATRI REAL , " +
	    				"	   SANPHAM_FK TEXT , " +
	    				"	   SPMA TEXT , " +
	    				"	   SOLUONG REAL " +
	    				" ) ");
	     
	     // Customer stock counts waiting for upload. SPIDS is passed unchanged to
	     // NhapTonKhoActivity.DongBoLen, and a row is deleted once that call reports "1".
	     db.execSQL(" CREATE TABLE IF NOT EXISTS " +U_KHACHHANG_KHO+ " ( " + 
	    				"	   DANGNHAP TEXT , " + 
	    				"	   PK_SEQ INTEGER PRIMARY KEY ASC , " + 
	    				"	   NGAY TEXT , " +
	    				"	   KH_FK TEXT , " +
	    				"	   SPIDS TEXT , " +
	    				"	   DADONGBO INT DEFAULT 0 " + 
	    				" ) ");
	     
	     // In-store photos per customer and day. ANHCHUP is a file name under the external storage
	     // root, and (DANGNHAP, KH_FK, NGAY) is the key the success path uses to mark and delete
	     // the row.
	     db.execSQL(" CREATE TABLE IF NOT EXISTS " +U_KHACHHANG_ANH+ " ( " + 
	    				"	   DANGNHAP TEXT , " + 
	    				"	   PK_SEQ INTEGER PRIMARY KEY ASC , " + 
	    				"	   KH_FK TEXT , " +
	    				"	   NGAY TEXT , " +	    				
	    				"	   ANHCHUP TEXT , " +
	    				"	   DADONGBO INT DEFAULT 0 " + 
	    				" ) ");
	     
	     // Coverage audits. SPIDS is sent as-is, and a row is deleted after the service answers
	     // OK.
	     db.execSQL(" CREATE TABLE IF NOT EXISTS " +U_AUDITDOPHU+ " ( " + 
	    				"	   DANGNHAP TEXT , " + 
	    				"	   PK_SEQ INTEGER PRIMARY KEY ASC , " + 
	    				"	   NGAY TEXT , " +
	    				"	   KHACHHANG_FK TEXT , " +	    				
	    				"	   SPIDS TEXT , " +
	    				"	   GHICHU TEXT , " +
	    				"	   DADONGBO INT DEFAULT 0 " + 
	    				" ) ");
	     
	     // Customer audits. F1, F2 and F3 are photo file names under external storage, and all
	     // three must load for the upload to be attempted at all.
	     db.execSQL(" CREATE TABLE IF NOT EXISTS " +U_AUDITKHACHHANG+ " ( " + 
	    				"	   DANGNHAP TEXT , " + 
	    				"	   PK_SEQ INTEGER PRIMARY KEY ASC , " + 
	    				"	   CTTB_FK TEXT , " +
	    				"	   THANG TEXT , " +	    				
	    				"	   NAM TEXT , " +
	    				"	   KHACHHANG_FK TEXT , " +
	    				"	   SPIDS TEXT , " +
	    				"	   GHICHU TEXT , " +
	    				"	   VITRI TEXT , " +
	    				"	   DANHANTHUONG TEXT , " +
	    				"	   F1 TEXT , " +
	    				"	   F2 TEXT , " +
	    				"	   F3 TEXT , " +
	    				"	   DADONGBO INT DEFAULT 0 " + 
	    				" ) ");
	     
	     // Only reached when every CREATE above succeeded.
	     addColumnsIfNotExists();
	     
   	 }
   	 
   	catch (Exception ex) {
	    	 
   		Log.d("ODBH.createTableIfNotExists", "Exception Message = " + ex.getMessage());
   	}
    	 
    }

    /**
     * Process-wide flag, so the ALTER attempts run at most once per process rather than on every
     * ODBH construction.
     */
    public static boolean runAddColumnsIfNotExists = false;
    
    /**
     * Adds ISDONHANGLE and ISSAMPLING to a U_DONHANG table that lacks them. SQLite has no ADD
     * COLUMN IF NOT EXISTS, so each ALTER is tried and the error raised for an existing column is
     * ignored. It works on mDatabase rather than on the db passed to createTableIfNotExists, and
     * its return value is always false.
     */
    public boolean addColumnsIfNotExists() {
    	
    	if( !runAddColumnsIfNotExists ) {
    		
    		// Set before anything else, so the attempt happens at most once per process, even when
    		// mDatabase is null at that moment.
    		runAddColumnsIfNotExists = true;
    		
    		if(mDatabase != null) {
    			
   				// Each column gets its own try, so one existing column does not stop the other
   				// from being added.
   				for(String cot : new String[]{"ISDONHANGLE", "ISSAMPLING"}) {
	   				try{
	   					mDatabase.execSQL("ALTER TABLE " + U_DONHANG + " ADD COLUMN " + cot + " INT DEFAULT 0"); 
					}
					catch(Exception ex) {
						
					}
   				}
    		}
    	}
    	
    	return false;
    }
    
    /**
     * Transaction use on mDatabase: call beginTransaction, do the work, call commit, then
     * endTransaction. endTransaction without commit rolls the work back.
     */
    public void beginTransaction() {
    	mDatabase.beginTransaction();
    }
    
    public void endTransaction() {
    	mDatabase.endTransaction();
    }
    
    /**
     * Only flags the open transaction as successful; the changes become permanent when
     * endTransaction runs.
     */
    public void commit() {
    	mDatabase.setTransactionSuccessful();
    }
    
    public void clearErrorMessage() {
    	errorMessage = "";
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
    	createTableIfNotExists(db);
    }
    
    /**
     * Reached only through SQLiteOpenHelper's own database, which nothing here opens. It reruns
     * the idempotent CREATE statements.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
     // Create tables again
     onCreate(db);
    }

    /**
     * Closes the helper and then the separately opened mDatabase; afterwards the instance cannot
     * run queries. The static methods each construct their own ODBH and close it through here.
     */
    @Override
    public void close() {
    	super.close();
    	if(mDatabase != null)
    		mDatabase.close();
    }
    
    public void DBClose() {
    	close();
    }
    
    /**
     * Returns whether the DROP ran without error, not whether a table actually existed.
     */
    public boolean dropTableIfExists(String tableName) {
    	boolean result = false;
    	
    	if(mDatabase != null) {
    		String query = "DROP TABLE IF EXISTS " + tableName;
    		result = UpdateData(query);
    	}
    	
    	return result;
    }
    
    /**
     * Drops the table only when it holds no rows. The count is parsed from text; if the cursor is
     * null or parsing fails, num stays 0 and the table is dropped. DROP TABLE IF EXISTS still
     * reports success for a missing table.
     */
    public boolean dropTableIfEmpty(String tableName) {
    	boolean result = false;
    	
    	if(mDatabase != null) {
    		int num = 0;
    		
    		String query = " SELECT COUNT(*) as NUM FROM " + tableName;
    		Cursor cur = getAllDataFromQuery(query);
    		
    		if(cur != null && cur.moveToFirst()) {
    			try {
					num = Integer.parseInt(cur.getString(0));
				}
    			catch(Exception ex) { }
    		}
    		
    		if(cur != null) cur.close();
    		
    		if(num <= 0) {
    			result = dropTableIfExists(tableName);
    		}
    	}
    	
    	return result;
    }
    
    /**
     * Drops tableName and then runs the full createTableIfNotExists, which recreates it along with
     * any other missing table. Returns false, without recreating, if the drop failed.
     */
    public boolean recreateTableExists(String tableName) {
    	boolean result = false;
    	
    	if(mDatabase != null) {

    		if( dropTableIfExists(tableName) ) {
    			createTableIfNotExists(mDatabase);
    			result = true;
    		}
    		
    	}
    	
    	return result;
    }
    
    /**
     * Used after each login-scoped DELETE in the download methods. If no other login still has
     * rows, the table is dropped and rebuilt from the current CREATE statement, so column changes
     * reach an existing file without touching tables that still hold data.
     */
    public boolean recreateTableIfEmpty(String tableName) {
    	boolean result = false;
    	
    	if(mDatabase != null) {

    		if( dropTableIfEmpty(tableName) ) {
    			createTableIfNotExists(mDatabase);
    			result = true;
    		}
    		
    	}
    	
    	return result;
    }
    
    /**
     * Debug helper that logs the first two columns of every row; it needs at least two columns.
     * Example: rows (1, a) and (2, b) build "1 - a, 2 - b, " and the last character is cut before
     * logging.
     */
    public void getAll(SQLiteDatabase db, String tableName) {
    	
    	try {
    		String selectQuery = "SELECT  * FROM " + tableName;
 
	        Cursor cursor = db.rawQuery(selectQuery, null);
	        
	        String log = "";
	        
	        if (cursor .moveToFirst()) {
	            do {
	                
	            	log = log + cursor.getString(0) + " - " + cursor.getString(1) + ", ";
	                
	            } while (cursor.moveToNext());
	            
	            
	        }
	        
	        if(log.trim().length() > 0)
	        	log = log.substring(0, log.length() - 1);
	        
	        Log.d("Get ALL Table " + tableName, log);
    	}
    	catch(Exception ex) {
    		Log.d("Exception " + tableName, ex.getMessage());
    	}
    }
    
    /**
     * whereClause is appended after a space exactly as given, so it must bring its own WHERE
     * keyword and quoting. Errors are swallowed and give null, and the caller owns and must close
     * the returned cursor.
     */
    public Cursor getAllData(String tableName, String whereClause) {
    	Cursor cursor = null;

    	try {
	    	String selectQuery = "SELECT * FROM " + tableName + " " + whereClause;
	        cursor = mDatabase.rawQuery(selectQuery, null);
	        Log.d("Get ALL Table " + tableName, selectQuery);
    	}
    	catch(Exception ex) { }
    	
    	return cursor;
    }
    
    /**
     * Runs one statement with bound arguments. Returns true if execSQL did not throw, and
     * otherwise records the failure in errorMessage. The download, upload and log methods use it
     * for DELETE, UPDATE and INSERT ... SELECT with server or user values.
     */
    private boolean UpdateData(String query, Object[] args) {
    	boolean result = false;
    	
    	try {
	        mDatabase.execSQL(query, args);
	        result = true;
    	}
    	catch(Exception ex) {
    		errorMessage = "Exception Message: " + ex.getMessage() + "(" + query + ")";
    		Log.d("ODBH.UpdateData", "Exception Message: " + ex.getMessage() + "(" + query + ")");
    	}
    	
    	return result;
    }
    
    /**
     * Returns null when the query throws; callers test for null before moveToFirst and are
     * responsible for closing the cursor.
     */
    public Cursor getAllDataFromQuery(String query, String[] args) {
    	Cursor cursor = null;
    	try {
    		cursor = mDatabase.rawQuery(query, args);
	    }
    	catch(Exception ex) {
	    	Log.d("ODBH.getAllDataFromQuery", "Exception Message = " + ex.getMessage());
	    }
    	
    	return cursor;
    }
    
    public Cursor getAllDataFromQuery(String query) {
    	Cursor cursor = null;
    	try {
    		cursor = mDatabase.rawQuery(query, null);
	    }
    	catch(Exception ex) {
	    	Log.d("ODBH.getAllDataFromQuery", "Exception Message = " + ex.getMessage());
	    }
    	
    	return cursor;
    }
    
    /**
     * Inserts one row into the given db rather than mDatabase, pairing colName[i] with
     * colValue[i]. A value array shorter than the name array throws, and the error is only logged.
     */
    public void InsertData(SQLiteDatabase db, String tableName, String[] colName, String[] colValue) {
    	
    	try {
    		
	        ContentValues cv = new ContentValues();
	 
	        for(int i = 0; i < colName.length; i++) {
	        	cv.put(colName[i], colValue[i]);
	        }
	        
	        //Insert Row
	        db.insert(tableName, null, cv);
	        
	        cv.clear();
	        
    	}
    	catch(Exception ex) {
    		Log.d("Exception Insert " + tableName, ex.getMessage());
    	}
    }
    
    /**
     * Same pairing on mDatabase, with every value stored as a string, so numeric columns depend on
     * SQLite's type affinity to convert them. Returns true when no exception reached this method.
     */
    public boolean InsertData(String tableName, String[] colName, String[] colValue) {
    	boolean result = false;
    	
    	try {
    		
	        ContentValues cv = new ContentValues();
	 
	        for(int i = 0; i < colName.length; i++) {
	        	cv.put(colName[i], colValue[i]);
	        }
	        
	        //Insert Row
	        mDatabase.insert(tableName, null, cv);
	        
	        cv.clear();
	        
	        result = true;
        }
	    catch(Exception ex) {
	    	ex.printStackTrace();
	    	Log.d("Exception Insert ", "Exception Message = " + ex.getMessage());
	    }
    	
    	
    	return result;
    }
    
    /**
     * Executes a complete INSERT string with no bound values, so any quoting is the caller's
     * responsibility.
     */
    public boolean InsertData(String query) {
    	boolean result = false;
    	
    	try {
    			        
	        //Insert Row
	        mDatabase.execSQL(query);
	        
	        result = true;
	        
    	}
    	catch(Exception ex) {
    		Log.d("Exception Insert " + query, ex.getMessage());
    		
    	}
    	
    	return result;
    }
    
    /**
     * Updates rows of db where the column named pk_seq equals value, which is bound as an
     * argument. pk_seq is a column name, not a key value.
     */
    public void UpdateData(SQLiteDatabase db, String tableName, String pk_seq, String value, String[] colName, String[] colValue) {
    	
    	try {
    		
	        ContentValues cv = new ContentValues();
	 
	        for(int i = 0; i < colName.length; i++) {
	        	cv.put(colName[i], colValue[i]);
	        	
	        }
	        
	        //Update Row
	        db.update(tableName, cv, pk_seq + " = ?", new String[] { value });
	        
	        cv.clear();
	        
    	}
    	catch(Exception ex) {
    		Log.d("Exception Update " + tableName, ex.getMessage());
    	}
    }
    
    /**
     * String-only form used for DROP statements and the configODBH purge. Like the bound form, it
     * reports failure through errorMessage and the return value.
     */
    public boolean UpdateData(String query) {
    	boolean result = false;
    	
    	try {
    			        
	        mDatabase.execSQL(query);
	        
	        result = true;
	        
    	}
    	catch(Exception ex) {
    		errorMessage = "Exception Message: " + ex.getMessage() + "(" + query + ")";
    		Log.d("ODBH.UpdateData", "Exception Message: " + ex.getMessage() + "(" + query + ")");
    	}
    	
    	return result;
    }
    
    /**
     * Errors are logged and not returned, so callers cannot tell whether any rows were removed.
     */
    public void DeleteAll(SQLiteDatabase db, String tableName) {
    	
    	try {
        	db.delete(tableName, "", null);
        	
    	}
    	catch(Exception ex) {
    		Log.d("Exception DeleteAll " + tableName, ex.getMessage());
    	}
    }
    
    /**
     * pk_seq names the column to compare, as in UpdateData; only value is bound.
     */
    public void Delete(SQLiteDatabase db, String tableName, String pk_seq, String value) {
    	
    	try {
        	db.delete(tableName, pk_seq + " = ?", new String[] { value });
        	
    	}
    	catch(Exception ex) {
    		Log.d("Exception Delete " + tableName, ex.getMessage());
    	}
    }
    
    public void Delete(String tableName, String pk_seq, String value) {
    	
    	try {
        	mDatabase.delete(tableName, pk_seq + " = ?", new String[] { value });
        	
    	}
    	catch(Exception ex) {
    		Log.d("Exception Delete " + tableName, ex.getMessage());
    	}
    }
    
    /**
     * Runs a full statement string; it returns false only when execSQL throws.
     */
    public boolean Delete(String query) {
    	boolean result = false;
    	
    	try {
        	mDatabase.execSQL(query);
        	result = true;
    	}
    	catch(Exception ex) {
    		Log.d("Exception Delete ", ex.getMessage());
    	}
    	
    	return result;
    }
    
    /**
     * Makes sure the tables exist first, so the deletes do not fail on an absent table. It then
     * deletes from the route, customer and customer-route tables in that order; the first failing
     * delete skips the rest.
     */
    public void ResetData(SQLiteDatabase db) {
    	
    	try {
    		createTableIfNotExists(db);
    		
        	db.delete(TUYENBANHANG, "", null);
        	db.delete(KHACHHANG, "", null);
        	db.delete(KHACHHANG_TUYENBANHANG, "", null);
        	
    	}
    	catch(Exception ex) {
    		Log.d("Exception Reset ", ex.getMessage());
    	}
    }
    
    /*
     * DONG BO 
     */
    
    public static void DongBoLen(Activity activity, MainInfo info, boolean runDBX) {
    	// Uploads everything pending in a fixed order. Customers go first because an accepted
    	// customer upload rewrites the local id to the server id in orders, display photos, stock
    	// counts and coverage audits, so the later steps send server ids. Setting info first is
    	// required because those steps read info.url and info.TenDangNhap. runDBX lets the
    	// customer step download customers and routes again afterwards.
    	ODBH.info = info;
    	
    	DongBoLen_KhachHang(activity, runDBX);
    	
    	DongBoLen_KhachHang_AnhDaiDien(activity, info);
    	DongBoLen_KhachHang_AnhTrungBay(activity, info);
    	DongBoLen_KhoKhachHang(activity);
    	
    	DongBoLen_DonHang(activity);
    	DongBoLen_AuditDoPhu(activity);
    	DongBoLen_AuditKhachHang(activity);
    }
    
    /**
     * Refreshes all server-owned tables for info's rep. Each step opens and closes its own
     * connection and catches its own errors, so one failed table does not stop the rest, and the
     * tables are not refreshed in one transaction. Passing null lists makes the route, customer
     * and product steps fetch from the server themselves.
     */
    public static void DongBoXuong(Activity activity, MainInfo info) {
    	
    	ODBH.info = info;
    	
    	DongBoXuong_DDKD(activity, info);
    	DongBoXuong_TuyenBanHang(activity, info, null);
    	DongBoXuong_KhachHang(activity, info, null);
    	DongBoXuong_KhachHang_TuyenBanHang(activity, info);
    	DongBoXuong_SanPham(activity, info, null);
    	
    	DongBoXuong_CTKM(activity, info);
    	DongBoXuong_CTKM_DKKM(activity, info);
    	DongBoXuong_CTKM_TRAKM(activity, info);
    	DongBoXuong_DKKM(activity, info);
    	DongBoXuong_TKM(activity, info);
    	DongBoXuong_DKKM_SP(activity, info);
    	DongBoXuong_TKM_SP(activity, info);
    	
    	DongBoXuong_KHONPP(activity, info);

    	DongBoXuong_CTTB(activity, info);
    	DongBoXuong_CTTB_KH(activity, info);
    	DongBoXuong_CTTB_SP(activity, info);
    }
    
    /**
     * Stores the row DangNhap later reads for offline login. The old row for this login is
     * deleted, the table is rebuilt if empty, and one row with ddkdId, nppId and Ngay from info is
     * inserted; nothing is fetched from the server.
     */
    public static void DongBoXuong_DDKD(Context context, MainInfo info) {
    	
    	ODBH.info = info;
    	ODBH dbh = new ODBH(context);
    	
		String sqliteTable = DDKD;

    	try {
		
			String query = " DELETE FROM " + sqliteTable + " WHERE DANGNHAP = ? ";
			dbh.UpdateData(query, new Object[]{info.TenDangNhap});
			dbh.recreateTableIfEmpty(sqliteTable);
			
			if( !dbh.InsertData(	sqliteTable, 
									new String[]{"DANGNHAP", "PK_SEQ", "NPP_FK", "NGAY"}, 
									new String[]{info.TenDangNhap, info.ddkdId, info.nppId, info.Ngay}
				) ) {
				Log.d("ODBH.DongBoXuong_DDKD", "INSERT " + sqliteTable + " UNSUCCESSED: " + info.TenDangNhap + "," + info.ddkdId + "," + info.nppId);
			}

    	}
		catch(Exception ex) {
			Log.d("ODBH.DongBoXuong_DDKD", "Exception Message = " + ex.getMessage());
		}
		
    	dbh.close();
    }
    
    /**
     * Replaces this login's routes with tbhList, or with the list from Tuyenbanhang.getAll when
     * null is passed. Every route is inserted with no duplicate check, since the delete removed
     * all of this login's rows first.
     */
    public static void DongBoXuong_TuyenBanHang(Context context, MainInfo info, List<Tuyenbanhang> tbhList) {
    	
    	ODBH.info = info;
    	ODBH dbh = new ODBH(context);
    	
		String sqliteTable = "";
    	
    	try {
			sqliteTable = TUYENBANHANG;
			if(tbhList == null)
				tbhList = Tuyenbanhang.getAll(info, new ArrayList<Tuyenbanhang>());
			
			// The local routes are replaced only once the server's are in hand; a failed fetch keeps them.
			if(tbhList != null && tbhList.size() > 0) {
				String query = " DELETE FROM " + sqliteTable + " WHERE DANGNHAP = ? ";
				dbh.UpdateData(query, new Object[]{info.TenDangNhap});
				dbh.recreateTableIfEmpty(sqliteTable);
				
				for(int i=0; i<tbhList.size(); i++) {
					Tuyenbanhang tbh = tbhList.get(i);
					if( !dbh.InsertData(	sqliteTable, 
											new String[]{"DANGNHAP", "PK_SEQ", "DIENGIAI", "NGAYID"}, 
											new String[]{info.TenDangNhap, tbh.getId(), tbh.getTen(), String.valueOf(tbh.getNgayId())}
						) ) {
						Log.d("ODBH.DongBoXuong_TuyenBanHang", "INSERT " + sqliteTable + " UNSUCCESSED: " + info.TenDangNhap + "," + tbh.getId() + "," + tbh.getTen() + "," + String.valueOf(tbh.getNgayId()));
					}
				}
			}
    	}
		catch(Exception ex) {
			Log.d("ODBH.DongBoXuong_TuyenBanHang", "Exception Message = " + ex.getMessage());
		}
		
    	dbh.close();
    }
    
    /**
     * Refreshes customers while keeping local changes. Rows with EDITED or EDIT_ANH set survive
     * the delete, and a server customer is only inserted when no row with the same PK_SEQ remains
     * for this login, so a kept local edit wins over the server copy until it is uploaded.
     */
    public static void DongBoXuong_KhachHang(Context context, MainInfo info, List<KhachHang> khList) {
    	
    	ODBH.info = info;
    	ODBH dbh = new ODBH(context);
    	
		String query;
		String sqliteTable = "";
    	
    	try {
			sqliteTable = KHACHHANG;
			if(khList == null)
				khList = KhachHang.getAllKhList(info, new ArrayList<KhachHang>());
			
			// The local customers are replaced only once the server's are in hand; a failed fetch keeps them.
			if(khList != null && khList.size() > 0) {
				// Rows with pending data or photo edits stay; every other customer row of this
				// login is removed.
				query = " DELETE FROM " + sqliteTable + " WHERE DANGNHAP = ? AND EDITED = 0 AND EDIT_ANH = 0 ";
				dbh.UpdateData(query, new Object[]{info.TenDangNhap});
				dbh.recreateTableIfEmpty(sqliteTable);
				
				for(int i=0; i<khList.size(); i++) {    					
					KhachHang kh = khList.get(i);

					// Duplicate check against the kept rows. Example: customer 42 was edited
					// locally, so its row survived the delete and the server's 42 finds count 1
					// and is skipped. Unedited customer 43 was deleted above, finds count 0 and is
					// inserted again.
					query = " SELECT COUNT(*) AS NUM FROM " + sqliteTable + " WHERE DANGNHAP = ? AND PK_SEQ = ? ";
					int count = 0;
					Cursor cur = dbh.getAllDataFromQuery(query, new String[]{info.TenDangNhap, kh.getMaKh()});
					if(cur != null && cur.moveToFirst()) {
						try {
							count = cur.getInt(0);
						}
						catch(Exception ex) { }
					}
					
					if(cur != null) cur.close();
					
					if(count == 0) {
						// SERVERID and UID are both set to the server id. That lets
						// KhachHang_GetAnhDaiDien_Offline accept the row (SERVERID = PK_SEQ) and
						// lets DongBoLen_KhachHang find it later by UID.
						if( !dbh.InsertData(	sqliteTable, 
												new String[]{"DANGNHAP", "PK_SEQ", "TEN", "DIACHI", "DIENTHOAI", "LAT", "LON", "DACHUPANH", "TRANGTHAI", "SERVERID", "UID"}, 
			    								new String[]{info.TenDangNhap, kh.getMaKh(), kh.getTenKh(), kh.getDiachi(), kh.getSodienthoai(), String.valueOf(kh.lat), String.valueOf(kh.lon), kh.daChupAnh ? "1" : "0", kh.getTrangThai(), kh.getMaKh(), kh.getMaKh()}
						   ) ) {
							Log.d("ODBH.DongBoXuong_KhachHang", "INSERT " + sqliteTable + " UNSUCCESSED: " + info.TenDangNhap + "," + kh.getMaKh());
						}
					}
					
				}    					
			}
		}	
		catch(Exception ex) {
			Log.d("ODBH.DongBoXuong_KhachHang", "Exception Message = " + ex.getMessage());
		}
		
    	dbh.close();
    }
    
    /**
     * Downloads customer-route links through the DongBoXuong_KH_TBH SOAP method. It keeps links
     * marked EDITED and skips server pairs already present, so local route changes are not
     * overwritten before they are uploaded.
     */
    public static void DongBoXuong_KhachHang_TuyenBanHang(Context context, MainInfo info) {
    	
    	ODBH.info = info;
    	ODBH dbh = new ODBH(context);
    	
		String query;
		String sqliteTable = "";
		String METHOD = "DongBoXuong_KH_TBH";
    	
		sqliteTable = KHACHHANG_TUYENBANHANG;
		
		// A SOAP 1.1 envelope. dotNet = true makes ksoap2 encode the request the way .NET web
		// services expect.
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);       
    	sse.addMapping(NAMESPACE, sqliteTable, ODBH.class);
		sse.dotNet = true;

		// debug = true makes the transport keep the raw request and response text.
		HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
		androidHttpTransport.debug = true;
		
    	try {
			SoapObject client = new SoapObject(NAMESPACE, METHOD);
			client.addProperty("ddkdId", info.ddkdId);
	
			sse.setOutputSoapObject(client);
			sse.bodyOut = client;
	
			// The call blocks until the service answers, so it must run off the Android main
			// thread. A network error throws straight to the catch, before anything local is
			// deleted.
			androidHttpTransport.call(NAMESPACE + METHOD, sse);
			// The rows sit two levels down: property 1 of the response, then property 0 of that.
			// Each child of table is one row whose fields are read by column name.
			SoapObject responseBody = (SoapObject)sse.getResponse();
			responseBody = (SoapObject)responseBody.getProperty(1);
			SoapObject table = (SoapObject)responseBody.getProperty(0);
			
			int count = table.getPropertyCount();
			
			Log.d("ODBH." + METHOD, "result count = " + count);
				
			// The delete runs only after the call and parsing succeeded, so a failed request keeps
			// the current links. Unedited links for this login are then removed and replaced from
			// the response.
			query = " DELETE FROM " + sqliteTable + " WHERE DANGNHAP = ? AND EDITED = 0 ";
			dbh.UpdateData(query, new Object[]{info.TenDangNhap});
			dbh.recreateTableIfEmpty(sqliteTable);
			
			for(int i=0; i<count; i++) {
				
				SoapObject tableRow = (SoapObject)table.getProperty(i);
				
				String kh_fk = tableRow.getProperty("KHACHHANG_FK").toString();
				String tbh_fk = tableRow.getProperty("TBH_FK").toString();
				String tanso = tableRow.getProperty("TANSO").toString();
				// The server's SOTT field is stored in the local STT column.
				String stt = tableRow.getProperty("SOTT").toString();
				
				// Links kept because they are EDITED are found here and not inserted again.
				// Example: a locally edited link of customer 42 on route 7 blocks the server's
				// copy of 42/7.
				query = " SELECT COUNT(*) AS NUM FROM " + sqliteTable + " WHERE DANGNHAP = ? AND KHACHHANG_FK = ? AND TBH_FK = ? ";
				int _count = 0;
				Cursor cur = dbh.getAllDataFromQuery(query, new String[]{info.TenDangNhap, kh_fk, tbh_fk});
				if(cur != null && cur.moveToFirst()) {
					try {
						_count = cur.getInt(0);
					}
					catch(Exception ex) { }
				}
				
				if(cur != null) cur.close();
				
				if(_count == 0) {
					// The customer id is also copied into SERVERKHID and UKHID, so
					// DongBoLen_KhachHang can later find and re-key this link by UKHID.
					if( !dbh.InsertData(	sqliteTable, 
											new String[]{"DANGNHAP", "KHACHHANG_FK", "TBH_FK", "TANSO", "STT", "SERVERKHID", "UKHID"}, 
											new String[]{info.TenDangNhap, kh_fk, tbh_fk, tanso, stt, kh_fk, kh_fk}
				   ) ) {
						Log.d("ODBH." + METHOD, "INSERT " + sqliteTable + " UNSUCCESSED: " + info.TenDangNhap + "," + kh_fk + "," + tbh_fk);
					}
				}
			}


    	}
		catch(Exception ex) {
			Log.d("ODBH." + METHOD, "Exception Message = " + ex.getMessage());
		}
    	
    	dbh.close();
    }
    
    /**
     * Replaces this login's products with spList, or with Sanpham2.getAllSanpham2 when null is
     * passed. Price, available stock and both quantities are inserted as text and converted by
     * column affinity.
     */
    public static void DongBoXuong_SanPham(Context context, MainInfo info, List<Sanpham2> spList) {
    	
    	ODBH.info = info;
    	ODBH dbh = new ODBH(context);
    	
		String query;
		String sqliteTable = "";
    	
    	try {
			sqliteTable = SANPHAM;
			if(spList == null)
				spList = Sanpham2.getAllSanpham2(info, "", "");
			
			// The local products are replaced only once the server's are in hand; a failed fetch keeps them.
			if(spList != null && spList.size() > 0) {
				query = " DELETE FROM " + sqliteTable + " WHERE DANGNHAP = ? ";
				dbh.UpdateData(query, new Object[]{info.TenDangNhap});
				dbh.recreateTableIfEmpty(sqliteTable);
				
				for(int i=0; i<spList.size(); i++) {    					
					Sanpham2 sp = spList.get(i);
					
					if( !dbh.InsertData(	sqliteTable, 
			    							new String[]{"DANGNHAP", "PK_SEQ", "MA", "TEN", "DVDL_FK", "DONVI", "DONGIA", "HIENHUU", "SOLUONG1", "SOLUONG2"}, 
			    							new String[]{info.TenDangNhap, sp.getId(), sp.getMa(), sp.getTenCoDau(), sp.getDvdlId(), sp.getDonvitinh(), sp.getDongia(), sp.getAvailable(), Double.toString(sp.getSoluong1()), Double.toString(sp.getSoluong2())}
					   ) ) {
						Log.d("ODBH.DongBoXuong_SanPham", "INSERT " + sqliteTable + " UNSUCCESSED: " + info.TenDangNhap + "," + sp.getId() + "," + sp.getTen());
					}
					
				}   					
			}
		}
		catch(Exception ex) {
			Log.d("ODBH.DongBoXuong_SanPham", "Exception Message = " + ex.getMessage());
		}
		
    	dbh.close();
    }
    
    /**
     * Downloads distributor stock for info.ddkdId and replaces all of this login's KHONPP rows.
     * Unlike the customer tables, nothing local is kept.
     */
    public static void DongBoXuong_KHONPP(Context context, MainInfo info) {
    	
    	ODBH.info = info;
    	ODBH dbh = new ODBH(context);
    	
		String query;
		String sqliteTable = "";
		String METHOD = "DongBoXuong_KHONPP";
    	
		sqliteTable = KHONPP;
		
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);       
		sse.addMapping(NAMESPACE, sqliteTable, ODBH.class);
		sse.dotNet = true;

		HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
		androidHttpTransport.debug = true;
		
    	try {
			SoapObject client = new SoapObject(NAMESPACE, METHOD);
			client.addProperty("ddkdId", info.ddkdId);

			sse.setOutputSoapObject(client);
			sse.bodyOut = client;

			androidHttpTransport.call(NAMESPACE + METHOD, sse);
			SoapObject responseBody = (SoapObject)sse.getResponse();
			responseBody = (SoapObject)responseBody.getProperty(1);
			SoapObject table = (SoapObject)responseBody.getProperty(0);
			
			int count = table.getPropertyCount();
			
			Log.d("ODBH." + METHOD, "result count = " + count);
			
			query = " DELETE FROM " + sqliteTable + " WHERE DANGNHAP = ? ";
			dbh.UpdateData(query, new Object[]{info.TenDangNhap});
			dbh.recreateTableIfEmpty(sqliteTable);
			
			// If a field lookup or an insert throws partway through, the catch ends the download
			// with the rows inserted so far; the delete has already happened by then.
			for(int i=0; i<count; i++) {
				
				SoapObject tableRow = (SoapObject)table.getProperty(i);
				
				String kho_fk = tableRow.getProperty("KHO_FK").toString();
				String sanpham_fk = tableRow.getProperty("SANPHAM_FK").toString();
				String kbh_fk = tableRow.getProperty("KBH_FK").toString();
				String soluong = tableRow.getProperty("SOLUONG").toString();
				String booked = tableRow.getProperty("BOOKED").toString();
				String available = tableRow.getProperty("AVAILABLE").toString();

				// There is no duplicate check, since the delete cleared this login's rows; a row
				// the server repeats is stored twice.
				if( !dbh.InsertData(	sqliteTable, 
										new String[]{"DANGNHAP", "KHO_FK", "SANPHAM_FK", "KBH_FK", "SOLUONG", "BOOKED", "AVAILABLE"}, 
										new String[]{info.TenDangNhap, kho_fk, sanpham_fk, kbh_fk, soluong, booked, available}
			   ) ) {
					Log.d("ODBH." + METHOD, "INSERT " + sqliteTable + " UNSUCCESSED: " + info.TenDangNhap + "," + kho_fk + "," + sanpham_fk + "," + kbh_fk + "," + soluong + "," + booked + "," + available);
				}
			}			
		}
		catch(Exception ex) {
			Log.d("ODBH." + METHOD, "Exception Message = " + ex.getMessage());
		}
		
    	dbh.close();
    }
    
    /**
     * Replaces this login's promotion headers with the DongBoXuong_CTKM result. Every field,
     * including dates and budget, is copied in the server's string form.
     */
    public static void DongBoXuong_CTKM(Context context, MainInfo info) {
    	
    	ODBH.info = info;
    	ODBH dbh = new ODBH(context);
    	
		String query;
		String sqliteTable = "";
		String METHOD = "DongBoXuong_CTKM";
    	
		sqliteTable = CTKM;
		
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);       
    	sse.addMapping(NAMESPACE, sqliteTable, ODBH.class);
		sse.dotNet = true;

		HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
		androidHttpTransport.debug = true;
		
    	try {
			SoapObject client = new SoapObject(NAMESPACE, METHOD);
			client.addProperty("ddkdId", info.ddkdId);
	
			sse.setOutputSoapObject(client);
			sse.bodyOut = client;
	
			androidHttpTransport.call(NAMESPACE + METHOD, sse);
			SoapObject responseBody = (SoapObject)sse.getResponse();
			responseBody = (SoapObject)responseBody.getProperty(1);
			SoapObject table = (SoapObject)responseBody.getProperty(0);
			
			int count = table.getPropertyCount();
			
			Log.d("ODBH." + METHOD, "result count = " + count);
				
			query = " DELETE FROM " + sqliteTable + " WHERE DANGNHAP = ? ";
			dbh.UpdateData(query, new Object[]{info.TenDangNhap});
			dbh.recreateTableIfEmpty(sqliteTable);
			
			// One local row per server row, in the order the service returned them.
			for(int i=0; i<count; i++) {
				
				SoapObject tableRow = (SoapObject)table.getProperty(i);
				
				String pk_seq = tableRow.getProperty("PK_SEQ").toString();
				String scheme = tableRow.getProperty("SCHEME").toString();
				String diengiai = tableRow.getProperty("DIENGIAI").toString();
				String tungay = tableRow.getProperty("TUNGAY").toString();
				String denngay = tableRow.getProperty("DENNGAY").toString();
				String loaict = tableRow.getProperty("LOAICT").toString();
				String kho_fk = tableRow.getProperty("KHO_FK").toString();
				String ngansach = tableRow.getProperty("NGANSACH").toString();
				
				if( !dbh.InsertData(	sqliteTable, 
										new String[]{"DANGNHAP", "PK_SEQ", "SCHEME", "DIENGIAI", "TUNGAY", "DENNGAY", "LOAICT", "KHO_FK", "NGANSACH"}, 
										new String[]{info.TenDangNhap, pk_seq, scheme, diengiai, tungay, denngay, loaict, kho_fk, ngansach}
			   ) ) {
					Log.d("ODBH." + METHOD, "INSERT " + sqliteTable + " UNSUCCESSED: " + info.TenDangNhap + "," + pk_seq + "," + scheme + "," + diengiai + "," + tungay + "," + denngay + "," + loaict + "," + kho_fk + "," + ngansach);
				}
			}

			
    	}
		catch(Exception ex) {
			Log.d("ODBH." + METHOD, "Exception Message = " + ex.getMessage());
		}
		
    	dbh.close();
    }
    
    /**
     * Replaces the links between promotions and their conditions from the DongBoXuong_CTKM_DKKM
     * result, keyed per login like the other promotion tables.
     */
    public static void DongBoXuong_CTKM_DKKM(Context context, MainInfo info) {
    	
    	ODBH.info = info;
    	ODBH dbh = new ODBH(context);
    	
		String query;
		String sqliteTable = "";
		String METHOD = "DongBoXuong_CTKM_DKKM";
    	
		sqliteTable = CTKM_DKKM;
		
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);       
    	sse.addMapping(NAMESPACE, sqliteTable, ODBH.class);
		sse.dotNet = true;

		HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
		androidHttpTransport.debug = true;
		
    	try {
			SoapObject client = new SoapObject(NAMESPACE, METHOD);
			client.addProperty("ddkdId", info.ddkdId);
	
			sse.setOutputSoapObject(client);
			sse.bodyOut = client;
	
			androidHttpTransport.call(NAMESPACE + METHOD, sse);
			SoapObject responseBody = (SoapObject)sse.getResponse();
			responseBody = (SoapObject)responseBody.getProperty(1);
			SoapObject table = (SoapObject)responseBody.getProperty(0);
			
			int count = table.getPropertyCount();
			
			Log.d("ODBH." + METHOD, "result count = " + count);
				
			query = " DELETE FROM " + sqliteTable + " WHERE DANGNHAP = ? ";
			dbh.UpdateData(query, new Object[]{info.TenDangNhap});
			dbh.recreateTableIfEmpty(sqliteTable);
			
			for(int i=0; i<count; i++) {
				
				SoapObject tableRow = (SoapObject)table.getProperty(i);
				
				String ctkm_fk = tableRow.getProperty("CTKHUYENMAI_FK").toString();
				String dkkm_fk = tableRow.getProperty("DKKHUYENMAI_FK").toString();
				String pheptoan = tableRow.getProperty("PHEPTOAN").toString();
				// The server field THUTUDIEUKIEN fills the local THUTU column; the other fields
				// keep their names.
				String thutu = tableRow.getProperty("THUTUDIEUKIEN").toString();
				
				if( !dbh.InsertData(	sqliteTable, 
										new String[]{"DANGNHAP", "CTKHUYENMAI_FK", "DKKHUYENMAI_FK", "PHEPTOAN", "THUTU"}, 
										new String[]{info.TenDangNhap, ctkm_fk, dkkm_fk, pheptoan, thutu}
			   ) ) {
					Log.d("ODBH." + METHOD, "INSERT " + sqliteTable + " UNSUCCESSED: " + info.TenDangNhap + "," + ctkm_fk + "," + dkkm_fk + "," + pheptoan + "," + thutu);
				}
			}
			
    	}
		catch(Exception ex) {
			Log.d("ODBH." + METHOD, "Exception Message = " + ex.getMessage());
		}
		
    	dbh.close();
    }
    
    /**
     * Replaces the links between promotions and their rewards. Fields map one to one, and the
     * exception path also prints a stack trace.
     */
    public static void DongBoXuong_CTKM_TRAKM(Context context, MainInfo info) {
    	
    	ODBH.info = info;
    	ODBH dbh = new ODBH(context);
    	
		String query;
		String sqliteTable = "";
		String METHOD = "DongBoXuong_CTKM_TRAKM";
    	
		sqliteTable = CTKM_TRAKM;
		
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);       
    	sse.addMapping(NAMESPACE, sqliteTable, ODBH.class);
		sse.dotNet = true;

		HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
		androidHttpTransport.debug = true;
		
    	try {
			SoapObject client = new SoapObject(NAMESPACE, METHOD);
			client.addProperty("ddkdId", info.ddkdId);
	
			sse.setOutputSoapObject(client);
			sse.bodyOut = client;
	
			androidHttpTransport.call(NAMESPACE + METHOD, sse);
			SoapObject responseBody = (SoapObject)sse.getResponse();
			responseBody = (SoapObject)responseBody.getProperty(1);
			SoapObject table = (SoapObject)responseBody.getProperty(0);
			
			int count = table.getPropertyCount();
			
			Log.d("ODBH." + METHOD, "result count = " + count);
				
			query = " DELETE FROM " + sqliteTable + " WHERE DANGNHAP = ? ";
			dbh.UpdateData(query, new Object[]{info.TenDangNhap});
			dbh.recreateTableIfEmpty(sqliteTable);
			
			for(int i=0; i<count; i++) {
				
				SoapObject tableRow = (SoapObject)table.getProperty(i);
				
				String ctkm_fk = tableRow.getProperty("CTKHUYENMAI_FK").toString();
				String trakm_fk = tableRow.getProperty("TRAKHUYENMAI_FK").toString();
				String pheptoan = tableRow.getProperty("PHEPTOAN").toString();
				String thutu = tableRow.getProperty("THUTU").toString();
				
				if( !dbh.InsertData(	sqliteTable, 
										new String[]{"DANGNHAP", "CTKHUYENMAI_FK", "TRAKHUYENMAI_FK", "PHEPTOAN", "THUTU"}, 
										new String[]{info.TenDangNhap, ctkm_fk, trakm_fk, pheptoan, thutu}
			   ) ) {
					Log.d("ODBH." + METHOD, "INSERT " + sqliteTable + " UNSUCCESSED: " + info.TenDangNhap + "," + ctkm_fk + "," + trakm_fk + "," + pheptoan + "," + thutu);
				}
			}


    	}
		catch(Exception ex) {
			ex.printStackTrace();
			Log.d("ODBH." + METHOD, "Exception Message = " + ex.getMessage());
		}
		
    	dbh.close();
    }
    
    /**
     * Replaces the promotion conditions. TONGLUONG, TONGTIEN, LOAI and ISTHUNG are copied as text
     * into their REAL and INT columns.
     */
    public static void DongBoXuong_DKKM(Context context, MainInfo info) {
    	
    	ODBH.info = info;
    	ODBH dbh = new ODBH(context);
    	
		String query;
		String sqliteTable = "";
		String METHOD = "DongBoXuong_DKKM";
    	
		sqliteTable = DKKM;
		
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);       
    	sse.addMapping(NAMESPACE, sqliteTable, ODBH.class);
		sse.dotNet = true;

		HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
		androidHttpTransport.debug = true;
		
    	try {
			SoapObject client = new SoapObject(NAMESPACE, METHOD);
			client.addProperty("ddkdId", info.ddkdId);
	
			sse.setOutputSoapObject(client);
			sse.bodyOut = client;
	
			androidHttpTransport.call(NAMESPACE + METHOD, sse);
			SoapObject responseBody = (SoapObject)sse.getResponse();
			responseBody = (SoapObject)responseBody.getProperty(1);
			SoapObject table = (SoapObject)responseBody.getProperty(0);
			
			int count = table.getPropertyCount();
			
			Log.d("ODBH." + METHOD, "result count = " + count);
				
			query = " DELETE FROM " + sqliteTable + " WHERE DANGNHAP = ? ";
			dbh.UpdateData(query, new Object[]{info.TenDangNhap});
			dbh.recreateTableIfEmpty(sqliteTable);
			
			for(int i=0; i<count; i++) {
				
				SoapObject tableRow = (SoapObject)table.getProperty(i);
				
				String pk_seq = tableRow.getProperty("PK_SEQ").toString();
				String diengiai = tableRow.getProperty("DIENGIAI").toString();
				String tongluong = tableRow.getProperty("TONGLUONG").toString();
				String tongtien = tableRow.getProperty("TONGTIEN").toString();
				String loai = tableRow.getProperty("LOAI").toString();
				String isthung = tableRow.getProperty("ISTHUNG").toString();
				
				if( !dbh.InsertData(	sqliteTable, 
										new String[]{"DANGNHAP", "PK_SEQ", "DIENGIAI", "TONGLUONG", "TONGTIEN", "LOAI", "ISTHUNG"}, 
										new String[]{info.TenDangNhap, pk_seq, diengiai, tongluong, tongtien, loai, isthung}
			   ) ) {
					Log.d("ODBH." + METHOD, "INSERT " + sqliteTable + " UNSUCCESSED: " + info.TenDangNhap + "," + pk_seq + "," + diengiai + "," + tongluong + "," + tongtien + "," + loai + "," + isthung);
				}
			}


    	}
		catch(Exception ex) {
			Log.d("ODBH." + METHOD, "Exception Message = " + ex.getMessage());
		}
		
    	dbh.close();
    }
    
    /**
     * Replaces the per-product quantities and amounts of each condition, linked through
     * DIEUKIENKHUYENMAI_FK.
     */
    public static void DongBoXuong_DKKM_SP(Context context, MainInfo info) {
    	
    	ODBH.info = info;
    	ODBH dbh = new ODBH(context);
    	
		String query;
		String sqliteTable = "";
		String METHOD = "DongBoXuong_DKKM_SP";
    	
		sqliteTable = DKKM_SP;
		
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);       
    	sse.addMapping(NAMESPACE, sqliteTable, ODBH.class);
		sse.dotNet = true;

		HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
		androidHttpTransport.debug = true;
		
    	try {
			SoapObject client = new SoapObject(NAMESPACE, METHOD);
			client.addProperty("ddkdId", info.ddkdId);
	
			sse.setOutputSoapObject(client);
			sse.bodyOut = client;
	
			androidHttpTransport.call(NAMESPACE + METHOD, sse);
			SoapObject responseBody = (SoapObject)sse.getResponse();
			responseBody = (SoapObject)responseBody.getProperty(1);
			SoapObject table = (SoapObject)responseBody.getProperty(0);
			
			int count = table.getPropertyCount();
			
			Log.d("ODBH." + METHOD, "result count = " + count);
				
			query = " DELETE FROM " + sqliteTable + " WHERE DANGNHAP = ? ";
			dbh.UpdateData(query, new Object[]{info.TenDangNhap});
			dbh.recreateTableIfEmpty(sqliteTable);
			
			for(int i=0; i<count; i++) {
				
				SoapObject tableRow = (SoapObject)table.getProperty(i);
				
				String dkkm_fk = tableRow.getProperty("DIEUKIENKHUYENMAI_FK").toString();
				String sanpham_fk = tableRow.getProperty("SANPHAM_FK").toString();
				String soluong = tableRow.getProperty("SOLUONG").toString();
				String sotien = tableRow.getProperty("SOTIEN").toString();
				
				if( !dbh.InsertData(	sqliteTable, 
										new String[]{"DANGNHAP", "DIEUKIENKHUYENMAI_FK", "SANPHAM_FK", "SOLUONG", "SOTIEN"}, 
										new String[]{info.TenDangNhap, dkkm_fk, sanpham_fk, soluong, sotien}
			   ) ) {
					Log.d("ODBH." + METHOD, "INSERT " + sqliteTable + " UNSUCCESSED: " + info.TenDangNhap + "," + dkkm_fk + "," + sanpham_fk + "," + soluong + "," + sotien);
				}
			}


    	}
		catch(Exception ex) {
			Log.d("ODBH." + METHOD, "Exception Message = " + ex.getMessage());
		}
		
    	dbh.close();
    }
    
    /**
     * Replaces the promotion rewards, including CHIETKHAU and HINHTHUC, with the same
     * delete-then-insert pattern.
     */
    public static void DongBoXuong_TKM(Context context, MainInfo info) {
    	
    	ODBH.info = info;
    	ODBH dbh = new ODBH(context);
    	
		String query;
		String sqliteTable = "";
		String METHOD = "DongBoXuong_TKM";
    	
		sqliteTable = TKM;
		
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);       
    	sse.addMapping(NAMESPACE, sqliteTable, ODBH.class);
		sse.dotNet = true;

		HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
		androidHttpTransport.debug = true;
		
    	try {
			SoapObject client = new SoapObject(NAMESPACE, METHOD);
			client.addProperty("ddkdId", info.ddkdId);
	
			sse.setOutputSoapObject(client);
			sse.bodyOut = client;
	
			androidHttpTransport.call(NAMESPACE + METHOD, sse);
			SoapObject responseBody = (SoapObject)sse.getResponse();
			responseBody = (SoapObject)responseBody.getProperty(1);
			SoapObject table = (SoapObject)responseBody.getProperty(0);
			
			int count = table.getPropertyCount();
			
			Log.d("ODBH." + METHOD, "result count = " + count);
				
			query = " DELETE FROM " + sqliteTable + " WHERE DANGNHAP = ? ";
			dbh.UpdateData(query, new Object[]{info.TenDangNhap});
			dbh.recreateTableIfEmpty(sqliteTable);
			
			for(int i=0; i<count; i++) {
				
				SoapObject tableRow = (SoapObject)table.getProperty(i);
				
				String pk_seq = tableRow.getProperty("PK_SEQ").toString();
				String diengiai = tableRow.getProperty("DIENGIAI").toString();
				String tongluong = tableRow.getProperty("TONGLUONG").toString();
				String tongtien = tableRow.getProperty("TONGTIEN").toString();
				String chietkhau = tableRow.getProperty("CHIETKHAU").toString();
				String loai = tableRow.getProperty("LOAI").toString();
				String hinhthuc = tableRow.getProperty("HINHTHUC").toString();
				
				if( !dbh.InsertData(	sqliteTable, 
										new String[]{"DANGNHAP", "PK_SEQ", "DIENGIAI", "TONGLUONG", "TONGTIEN", "CHIETKHAU", "LOAI", "HINHTHUC"}, 
										new String[]{info.TenDangNhap, pk_seq, diengiai, tongluong, tongtien, chietkhau, loai, hinhthuc}
			   ) ) {
					Log.d("ODBH." + METHOD, "INSERT " + sqliteTable + " UNSUCCESSED: " + info.TenDangNhap + "," + pk_seq + "," + diengiai + "," + tongluong + "," + tongtien + "," + chietkhau + "," + loai + "," + hinhthuc);
				}
			}


    	}
		catch(Exception ex) {
			Log.d("ODBH." + METHOD, "Exception Message = " + ex.getMessage());
		}
    	
    	dbh.close();
    }
    
    /**
     * Replaces the per-product quantities of each reward, linked through TRAKHUYENMAI_FK.
     */
    public static void DongBoXuong_TKM_SP(Context context, MainInfo info) {
    	
    	ODBH.info = info;
    	ODBH dbh = new ODBH(context);
    	
		String query;
		String sqliteTable = "";
		String METHOD = "DongBoXuong_TKM_SP";
    	
		sqliteTable = TKM_SP;
		
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);       
    	sse.addMapping(NAMESPACE, sqliteTable, ODBH.class);
		sse.dotNet = true;

		HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
		androidHttpTransport.debug = true;
		
    	try {
			SoapObject client = new SoapObject(NAMESPACE, METHOD);
			client.addProperty("ddkdId", info.ddkdId);
	
			sse.setOutputSoapObject(client);
			sse.bodyOut = client;
	
			androidHttpTransport.call(NAMESPACE + METHOD, sse);
			SoapObject responseBody = (SoapObject)sse.getResponse();
			responseBody = (SoapObject)responseBody.getProperty(1);
			SoapObject table = (SoapObject)responseBody.getProperty(0);
			
			int count = table.getPropertyCount();
			
			Log.d("ODBH." + METHOD, "result count = " + count);
				
			query = " DELETE FROM " + sqliteTable + " WHERE DANGNHAP = ? ";
			dbh.UpdateData(query, new Object[]{info.TenDangNhap});
			dbh.recreateTableIfEmpty(sqliteTable);
			
			for(int i=0; i<count; i++) {
				
				SoapObject tableRow = (SoapObject)table.getProperty(i);
				
				String trakm_fk = tableRow.getProperty("TRAKHUYENMAI_FK").toString();
				String sanpham_fk = tableRow.getProperty("SANPHAM_FK").toString();
				String soluong = tableRow.getProperty("SOLUONG").toString();
				
				if( !dbh.InsertData(	sqliteTable, 
										new String[]{"DANGNHAP", "TRAKHUYENMAI_FK", "SANPHAM_FK", "SOLUONG"}, 
										new String[]{info.TenDangNhap, trakm_fk, sanpham_fk, soluong}
			   ) ) {
					Log.d("ODBH." + METHOD, "INSERT " + sqliteTable + " UNSUCCESSED: " + info.TenDangNhap + "," + trakm_fk + "," + sanpham_fk + "," + soluong);
				}
			}


    	}
		catch(Exception ex) {
			Log.d("ODBH." + METHOD, "Exception Message = " + ex.getMessage());
		}
    	
    	dbh.close();
    }
    
    /**
     * Replaces this login's display programs from the DongBoXuong_CTTB result.
     */
    public static void DongBoXuong_CTTB(Context context, MainInfo info) {
    	
    	ODBH.info = info;
    	ODBH dbh = new ODBH(context);
    	
		String query;
		String sqliteTable = "";
		String METHOD = "DongBoXuong_CTTB";
    	
		sqliteTable = CTTB;
		
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);       
    	sse.addMapping(NAMESPACE, sqliteTable, ODBH.class);
		sse.dotNet = true;

		HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
		androidHttpTransport.debug = true;
		
    	try {
			SoapObject client = new SoapObject(NAMESPACE, METHOD);
			client.addProperty("ddkdId", info.ddkdId);
	
			sse.setOutputSoapObject(client);
			sse.bodyOut = client;
	
			androidHttpTransport.call(NAMESPACE + METHOD, sse);
			SoapObject responseBody = (SoapObject)sse.getResponse();
			responseBody = (SoapObject)responseBody.getProperty(1);
			SoapObject table = (SoapObject)responseBody.getProperty(0);
			
			int count = table.getPropertyCount();
			
			Log.d("ODBH." + METHOD, "result count = " + count);
				
			query = " DELETE FROM " + sqliteTable + " WHERE DANGNHAP = ? ";
			dbh.UpdateData(query, new Object[]{info.TenDangNhap});
			dbh.recreateTableIfEmpty(sqliteTable);
			
			for(int i=0; i<count; i++) {
				
				SoapObject tableRow = (SoapObject)table.getProperty(i);
				
				// The server field CTTBID becomes the local PK_SEQ.
				String cttb_id = tableRow.getProperty("CTTBID").toString();
				String scheme = tableRow.getProperty("SCHEME").toString();
				String diengiai = tableRow.getProperty("DIENGIAI").toString();
				String ngaytrungbay = tableRow.getProperty("NGAYTRUNGBAY").toString();
				String ngayketthuctb = tableRow.getProperty("NGAYKETTHUCTB").toString();
								
				if( !dbh.InsertData(	sqliteTable, 
										new String[]{"DANGNHAP", "PK_SEQ", "SCHEME", "DIENGIAI", "NGAYTRUNGBAY", "NGAYKETTHUCTB"}, 
										new String[]{info.TenDangNhap, cttb_id, scheme, diengiai, ngaytrungbay, ngayketthuctb}
			   ) ) {
					Log.d("ODBH." + METHOD, "INSERT " + sqliteTable + " UNSUCCESSED: " + info.TenDangNhap + "," + cttb_id + "," + scheme + "," + diengiai + "," + ngaytrungbay + "," + ngayketthuctb);
				}
			}


    	}
		catch(Exception ex) {
			Log.d("ODBH." + METHOD, "Exception Message = " + ex.getMessage());
		}
		
    	dbh.close();
    }
    
    /**
     * Replaces the customers enrolled in each display program, storing each customer's name and
     * address alongside the ids.
     */
    public static void DongBoXuong_CTTB_KH(Context context, MainInfo info) {
    	
    	ODBH.info = info;
    	ODBH dbh = new ODBH(context);
    	
		String query;
		String sqliteTable = "";
		String METHOD = "DongBoXuong_CTTB_KH";
    	
		sqliteTable = CTTB_KH;
		
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);       
    	sse.addMapping(NAMESPACE, sqliteTable, ODBH.class);
		sse.dotNet = true;

		HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
		androidHttpTransport.debug = true;
		
    	try {
			SoapObject client = new SoapObject(NAMESPACE, METHOD);
			client.addProperty("ddkdId", info.ddkdId);
	
			sse.setOutputSoapObject(client);
			sse.bodyOut = client;
	
			androidHttpTransport.call(NAMESPACE + METHOD, sse);
			SoapObject responseBody = (SoapObject)sse.getResponse();
			responseBody = (SoapObject)responseBody.getProperty(1);
			SoapObject table = (SoapObject)responseBody.getProperty(0);
			
			int count = table.getPropertyCount();
			
			Log.d("ODBH." + METHOD, "result count = " + count);
				
			query = " DELETE FROM " + sqliteTable + " WHERE DANGNHAP = ? ";
			dbh.UpdateData(query, new Object[]{info.TenDangNhap});
			dbh.recreateTableIfEmpty(sqliteTable);
			
			for(int i=0; i<count; i++) {
				
				SoapObject tableRow = (SoapObject)table.getProperty(i);
				
				String cttb_fk = tableRow.getProperty("CTTB_FK").toString();
				String khachhang_fk = tableRow.getProperty("KHACHHANG_FK").toString();
				String ten = tableRow.getProperty("TEN").toString();
				String diachi = tableRow.getProperty("DIACHI").toString();
				
				if( !dbh.InsertData(	sqliteTable, 
										new String[]{"DANGNHAP", "CTTB_FK", "KHACHHANG_FK", "TEN", "DIACHI"}, 
										new String[]{info.TenDangNhap, cttb_fk, khachhang_fk, ten, diachi}
			   ) ) {
					Log.d("ODBH." + METHOD, "INSERT " + sqliteTable + " UNSUCCESSED: " + info.TenDangNhap + "," + cttb_fk + "," + khachhang_fk);
				}
			}


    	}
		catch(Exception ex) {
			Log.d("ODBH." + METHOD, "Exception Message = " + ex.getMessage());
		}
		
    	dbh.close();
    }
    
    /**
     * Replaces display-program products and returns how many server rows were processed. Each row
     * is inserted through the bound UpdateData form, so failures land in errorMessage. The count
     * also rises for failed inserts: 5 rows with 1 failure return 5, while a failed call returns
     * 0.
     */
    public static int DongBoXuong_CTTB_SP(Context context, MainInfo info) {
    	
    	ODBH.info = info;
    	ODBH dbh = new ODBH(context);
    	
    	int result = 0;
		String query;
		String sqliteTable = "";
		String METHOD = "DongBoXuong_CTTB_SP";
    	
		sqliteTable = CTTB_SP;
		
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);       
    	sse.addMapping(NAMESPACE, sqliteTable, ODBH.class);
		sse.dotNet = true;

		HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
		androidHttpTransport.debug = true;
		
    	try {
			SoapObject client = new SoapObject(NAMESPACE, METHOD);
			client.addProperty("ddkdId", info.ddkdId);
	
			sse.setOutputSoapObject(client);
			sse.bodyOut = client;
	
			androidHttpTransport.call(NAMESPACE + METHOD, sse);
			SoapObject responseBody = (SoapObject)sse.getResponse();
			responseBody = (SoapObject)responseBody.getProperty(1);
			SoapObject table = (SoapObject)responseBody.getProperty(0);
			
			int count = table.getPropertyCount();
			
			Log.d("ODBH." + METHOD, "result count = " + count);
				
			query = " DELETE FROM " + sqliteTable + " WHERE DANGNHAP = ? ";
			dbh.UpdateData(query, new Object[]{info.TenDangNhap});
			dbh.recreateTableIfEmpty(sqliteTable);
			
			for(int i=0; i<count; i++) {
				
				SoapObject tableRow = (SoapObject)table.getProperty(i);
				
				String cttb_fk = tableRow.getProperty("CTTB_FK").toString();
				// The server's SANPHAM_FK goes into the local SP_FK column.
				String sanpham_fk = tableRow.getProperty("SANPHAM_FK").toString();
				String ten = tableRow.getProperty("TEN").toString();
				
				query = " INSERT INTO " + sqliteTable + " (DANGNHAP, CTTB_FK, SP_FK, TEN)  " +
						" SELECT ?, ?, ?, ? ";
				
				boolean flag = dbh.UpdateData(query, new Object[]{info.TenDangNhap, cttb_fk, sanpham_fk, ten});
				
				if( !flag ) {
					Log.d("ODBH." + METHOD, "INSERT " + sqliteTable + " UNSUCCESSED: " + info.TenDangNhap + "," + cttb_fk + "," + sanpham_fk);
				}
				
				result ++;
				
			}

			
    	}
		catch(Exception ex) {
			Log.d("ODBH." + METHOD, "Exception Message = " + ex.getMessage());
		}
		
    	dbh.close();
    	
    	return result;
    }
    
    /**
     * Offline login check. Returns {status, message, ddkdId, nppId}: status "1" with the ids from
     * the first DDKD row for dangnhap, or status "0" with a message in result[1]. With
     * backgroundCloseDB set, the connection is closed afterwards and this instance cannot be
     * reused.
     */
    public String[] DangNhap(boolean backgroundCloseDB, String dangnhap) {
    	String[] result = new String[]{"0", "Lỗi không xác định", "", ""};
    	
    	if(mDatabase != null) {
    		
    		String query = " SELECT PK_SEQ, NPP_FK FROM " + DDKD + " WHERE DANGNHAP = ? ";
    		
    		Log.d("ODBH.DangNhap", "query = " + query);
    		
    		Cursor cur = getAllDataFromQuery(query, new String[]{dangnhap});
    		
			if(cur != null && cur.moveToFirst()) {
				
				// Only the first matching row is read if a login has several DDKD rows.
				result[2] = cur.getString(0);
				result[3] = cur.getString(1);
				
				result[0] = "1";
			}
			else {
				result[1] = "Không có dữ liệu offline của tên đăng nhập '" + dangnhap + "'!"; 
			}
			
			if(cur != null) cur.close();

			if(backgroundCloseDB) {
				mDatabase.close();
			}
			
    	}
    	else {
    		result[1] = "Không truy cập được database (mDatabase = null)!";
    	}
    	
    	return result;
    }
    
    /**
     * Uploads edited customers and their route changes in one request and applies the per-customer
     * answers locally. Returns one {RESULT, UID, SERVERID, MSG, DANGNHAP, TBHRESULT} per server
     * row, or a single five-element row with UID "-1" when nothing was sent or an error occurred.
     * Reads info.url and info.TenDangNhap from the static field.
     */
    public static List<String[]> DongBoLen_KhachHang(Context context, final boolean runWithDBX) {
    	List<String[]> results = new ArrayList<String[]>();
    	int countSuccess = 0;
    	
    	ODBH dbh = new ODBH(context);
    	
    	String data;
    	String rowStr;
    	String tbhStr;
    	
    	String query;
        boolean ok = false;
    	
        try {
        	data = "";
        	
        	// Khách hàng đã sửa, chưa đồng bộ
        	query = " SELECT DANGNHAP, PK_SEQ, TEN, DIACHI, DIENTHOAI, TRANGTHAI, SERVERID, UID "  
        			+ " FROM " + KHACHHANG + " "   
        			+ " WHERE EDITED = 1 AND DADONGBO = 0 ";
        	// There is no login filter: edited customers of every login in the file are collected,
        	// each carrying its own DANGNHAP as the first field.
        	Cursor cur = dbh.getAllDataFromQuery(query);
        	if(cur != null && cur.moveToFirst()) {
           	 	do {
           	 		rowStr = "";
           	 		
           	 		// Tuyến bán hàng của khách hàng
           	 		query = " SELECT TBH_FK, TANSO, EDITED, DELETED "
           	 				+ " FROM " + KHACHHANG_TUYENBANHANG + " "
           	 				+ " WHERE KHACHHANG_FK = ? AND DADONGBO = 0 ";
           	 		
           	 		tbhStr = "";
           	 		
           	 		// Pending links of this customer, matched on KHACHHANG_FK only.
           	 		Cursor cur2 = dbh.getAllDataFromQuery(query, new String[]{cur.getString(1)});
           	 		
           	 		Log.d("ODBH.DongBoLen_KhachHang", "count tbh = " + cur2.getCount());
           	 		
           	 		if(cur2 != null && cur2.moveToFirst()) {
           	 			do {
           	 				// Each link is encoded as TBH_FK=TANSO=EDITED=DELETED, and links are
           	 				// joined with commas. Example: "7=F4=1=0,9=F8=0=1".
           	 				String tbh = cur2.getString(0) + "=" + cur2.getString(1) + "=" + cur2.getString(2) + "=" + cur2.getString(3);
           	 				tbhStr = tbhStr + (tbhStr.length() > 0 ? "," : "") + tbh;
           	 			} while(cur2.moveToNext());
           	 		}
           	 		
           	 		if(cur2 != null) cur2.close();
           	 		
           	 		// A customer is sent only if it has at least one unsynced route link; an
           	 		// edited customer without one waits for a later run.
           	 		if(tbhStr.length() > 0) {
           	 			// Fields are joined with # in the order DANGNHAP, PK_SEQ, TEN, DIACHI,
           	 			// DIENTHOAI, TRANGTHAI, SERVERID, UID, followed by the link list.
           	 			// Customers are separated by ;.
           	 			rowStr = 	cur.getString(0) + "#" + 
           	 						cur.getString(1) + "#" + 
           	 						cur.getString(2) + "#" + 
           	 						cur.getString(3) + "#" + 
           	 						cur.getString(4) + "#" + 
           	 						cur.getString(5) + "#" + 
           	 						cur.getString(6) + "#" + 
           	 						cur.getString(7) + "#" + 
           	 						tbhStr
           	 			;
           	 			data = data + (data.length() > 0 ? ";" + rowStr : rowStr);
           	 		}
       	 			
           	 		Log.d("ODBH.DongBoLen_KhachHang", "rowStr = " + rowStr);
           	 		
           	 	} while(cur.moveToNext());
            	 
           	}
        	
        	if(cur != null) cur.close();
        	        	
        	// The request is made only when something was collected; otherwise a placeholder
        	// result is returned and no local row changes.
        	if(data.trim().length() > 0) {
                String METHOD = "DongBoLen_KhachHang";
                
                SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);       
                sse.addMapping(NAMESPACE, "Save", ODBH.class);
                sse.dotNet = true;

                HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
                androidHttpTransport.debug = true;
                
                SoapObject client = new SoapObject(NAMESPACE, METHOD);        
                client.addProperty("data", data);
                
                Log.d("ODBH.DongBoLen_KhachHang", "data = " + data);
                
                sse.setOutputSoapObject(client);
                sse.bodyOut = client;
                
                androidHttpTransport.call(NAMESPACE + METHOD, sse);
                SoapObject responseBody = (SoapObject)sse.getResponse();
                responseBody = (SoapObject)responseBody.getProperty(1);
                SoapObject table = (SoapObject)responseBody.getProperty(0);
                
                int count = table.getPropertyCount();
                
                Log.d("ODBH.DongBoLen_KhachHang", "result count = " + count);
                
    			// Each answer row becomes one entry in results. RESULT "1" marks a customer the
    			// server accepted, and countSuccess counts those for the re-download decision at
    			// the end.
    			if(count > 0) {
    				
    				for(int i=0; i<count; i++) {
    					
    					SoapObject tableRow = (SoapObject) table.getProperty(i);
    					
    					String result  = tableRow.getProperty("RESULT").toString();
    					result = result == null ? "0" : result.trim();
    	 				String dangnhap  = tableRow.getProperty("DANGNHAP").toString();
    	 				dangnhap = dangnhap == null ? "" : dangnhap.trim();
    	 				String uId  = tableRow.getProperty("UID").toString();
    	 				uId = uId == null ? "" : uId.trim();
    	 				String serverId  = tableRow.getProperty("SERVERID").toString();
    	 				serverId = serverId == null ? "" : serverId.trim();
    	 				String msg  = tableRow.getProperty("MSG").toString();
    	 				msg = msg == null ? "" : msg.trim();
    	 				String tbhResult  = tableRow.getProperty("TBHRESULT").toString();
    	 				tbhResult = tbhResult == null ? "" : tbhResult.trim();
    					
    					String[] _result = new String[]{result, uId, serverId, msg, dangnhap, tbhResult};
    					
    					results.add(_result);
    					
    					if(result != null && result.equals("1")) countSuccess++;

    				}
    				
    			}
    			
    			// ok means the call and parsing completed; only then are the answers applied
    			// locally.
    			ok = true;
    		}
    		else {
    			// UID "-1" marks a placeholder so the apply loop skips it; this row has only five
    			// elements.
    			String[] _result = new String[]{"0", "-1", "-1", "Không có khách hàng nào để đồng bộ lên server (data.length = 0)", info.TenDangNhap};
    			results.add(_result);
    		}
        }
        catch(Exception ex) {
        	ex.printStackTrace();
        	Log.d("ODBH.DongBoLen_KhachHang", "info = " + info);
        	// The error row uses the same placeholder form, so nothing is applied even if ok were
        	// set.
        	String[] _result = new String[]{"0", "-1", "-1", "Xảy ra lỗi khi đồng bộ khách hàng lên server (" + ex.getMessage() + ")", info.TenDangNhap};
        	results.add(_result);
        }
    	
        if(ok) {
        	
        	// Ghi nhận kết quả tải lên server của từng khách hàng
        	
        	String tableName = KHACHHANG;
        	
        	if(results != null && results.size() > 0) {
        		
        		for(int i=0; i<results.size(); i++) {
        			
        			String[] result = results.get(i);
        			
        			// Placeholders are excluded on two counts: they have five elements, and their
        			// UID is "-1".
        			if(result != null && result.length >= 6 && !result[1].equals("-1")) {
        				
        				String pass = result[0];
        				String uId = result[1];
        				String sId = result[2];
        				String msg = result[3];
        				String dangnhap = result[4];
        				tbhStr = result[5];
        				
        				query = " INSERT INTO " + U_LOG + "(DANGNHAP, TABLENAME, ID, RESULT, TITLE, MESSAGE, NGAYGIO) " +
        							" SELECT ?, " +
	        						"		 ?, " +
	        						"		 ?, " +
	        						"		 ?, " +
	        						"		 ?, " +
	        						"		 ?, " +
	        						"		 ? " +
        						"";

        				// Every answer is logged, accepted or not, with the server id in the title
        				// and the server's message as text.
        				dbh.UpdateData(query, new Object[]{dangnhap, tableName, uId, result[0], "Đồng bộ khách hàng (sId:" + sId + ")", msg, getDateTime()});

        				// On acceptance, the customer row found by its UID gets the server id as
        				// both PK_SEQ and SERVERID, and its edit flags are cleared. References in
        				// the route-link, order, display-photo, stock and coverage-audit tables
        				// are rewritten from the old id to the server id. Example: UID 5 accepted
        				// as 1203 becomes PK_SEQ 1203, and orders with KHACHHANG_FK 5 now hold
        				// 1203.
        				if(pass.equals("1")) {
        					
        					query = " UPDATE " + tableName + " SET " + 
        							"DADONGBO = '1', " + 
        							"EDITED = '0', " + 
        							"EDIT_TT = 0, " + 
        							"EDIT_TUYEN = 0, " + 
        							"PK_SEQ = ?, " + 
        							"SERVERID = ? " + 
        							" WHERE DANGNHAP = ? AND UID = ? " +
        							"";
        					dbh.UpdateData(query, new Object[]{sId, sId, dangnhap, uId});
        					
        					// Links are found by UKHID, the customer's original id, which stays
        					// matchable after KHACHHANG_FK has changed.
        					query = " UPDATE " + KHACHHANG_TUYENBANHANG + " SET KHACHHANG_FK = ?, SERVERKHID = ? WHERE DANGNHAP = ? AND UKHID = ? ";
        					dbh.UpdateData(query, new Object[]{sId, sId, dangnhap, uId});
        					
        					query = " UPDATE " + U_DONHANG + " SET KHACHHANG_FK = ? WHERE DANGNHAP = ? AND KHACHHANG_FK = ? ";
        					dbh.UpdateData(query, new Object[]{sId, dangnhap, uId});
        					
        					query = " UPDATE " + U_KHACHHANG_ANH + " SET KH_FK = ? WHERE DANGNHAP = ? AND KH_FK = ? ";
        					dbh.UpdateData(query, new Object[]{sId, dangnhap, uId});
        					
        					query = " UPDATE " + U_KHACHHANG_KHO + " SET KH_FK = ? WHERE DANGNHAP = ? AND KH_FK = ? ";
        					dbh.UpdateData(query, new Object[]{sId, dangnhap, uId});
        					
        					query = " UPDATE " + U_AUDITDOPHU + " SET KHACHHANG_FK = ? WHERE DANGNHAP = ? AND KHACHHANG_FK = ? ";
        					dbh.UpdateData(query, new Object[]{sId, dangnhap, uId});

        				}
        				
        				// Route answers are processed even when the customer itself was rejected,
        				// as long as a server id came back.
        				if(sId.length() > 0 && tbhStr.length() > 0) {
        					
        					// TBHRESULT is read as comma-separated TBH_FK:status pairs, and
        					// entries without a colon are ignored. Example: "7:1,9:0" marks route
        					// 7 as synced and logs route 9 as failed.
        					String[] tbhs = tbhStr.split(",");
        					for(int z1=0; z1<tbhs.length; z1++) {
        						
        						String infoStr = tbhs[z1].trim();
        						
        						if(infoStr.length() > 0) {
        							
        							String[] infos = infoStr.split(":");
        							
        							if(infos.length >= 2) {
        								
        								String _title = "Đồng bộ tuyến bán hàng " + infos[0] + " cho khách hàng " + sId;
        								String _msg;
        								
        								// Status "1" marks the link as synced. If that local
        								// update fails, the logged status becomes "0" so U_LOG
        								// shows the failure.
        								if(infos[1].equals("1")) {
        									
        									// Update KHACHHANG_TUYENBANHANG
        									query = " UPDATE " + KHACHHANG_TUYENBANHANG + " SET DADONGBO = 1, EDITED = 0 WHERE DANGNHAP = ? AND KHACHHANG_FK = ? AND TBH_FK = ? ";
        									// The link is located by the server id in
        									// KHACHHANG_FK, which the re-key above writes only
        									// when the customer was accepted.
        									if( !dbh.UpdateData(query, new Object[]{dangnhap, sId, infos[0]}) ) {
        										Log.d("ODBH.DongBoLen_KhachHang", "Update tbh fails: " + query);
        										
        										infos[1] = "0";
        										_msg = "Xảy ra lỗi!";
        									}
        									else {
        										_msg = "Thành công!"; 
        									}
        								}
        								else {
        									_msg = "Thất bại!";
        								}
        								

                        				query = " INSERT INTO " + U_LOG + "(DANGNHAP, TABLENAME, ID, RESULT, TITLE, MESSAGE, NGAYGIO) " +
                        							" SELECT ?, " +
        	        						"		 ?, " +
        	        						"		 ?, " +
        	        						"		 ?, " +
        	        						"		 ?, " +
        	        						"		 ?, " +
        	        						"		 ? " +
        								"";
                        				dbh.UpdateData(query, new Object[]{dangnhap, KHACHHANG_TUYENBANHANG, infos[0], infos[1], _title, _msg, getDateTime()});
        								
        							}
        							
        						}
        						
        					}
        					
        				}
        				
        			}
        			
        		}
        	}
        }
        
    	// The connection is closed before the optional re-download, which opens connections of its
    	// own.
    	dbh.DBClose();
     
    	// Chỉ tải xuống lại sau khi đã xử lý xong kết quả tải lên
    	if(countSuccess > 0 && runWithDBX) {
    		DongBoXuong_KhachHang(context, info, null);
        	DongBoXuong_KhachHang_TuyenBanHang(context, info);
    	}
    	
    	return results;
    }
    
    /**
     * Lists customers with a photo waiting for upload as {DANGNHAP, PK_SEQ, ANHCHUP}. Only rows
     * whose SERVERID equals PK_SEQ qualify, which is the state both the download and an accepted
     * upload leave. A non-empty dadongbo adds a DADONGBO filter and is pasted into the SQL, so it
     * must be a plain number.
     */
    public static List<String[]> KhachHang_GetAnhDaiDien_Offline(Context context, String dadongbo) {
    	
    	ODBH dbh = new ODBH(context);
    	
    	List<String[]> list = new ArrayList<String[]>();
    	
        try {
        	
        	dadongbo = dadongbo == null ? "" : dadongbo.trim();
        	String query = " SELECT DANGNHAP, \t\tPK_SEQ, \t\tANHCHUP  "
        			+ " FROM KHACHHANG  "
        			+ " WHERE EDIT_ANH = 1 AND SERVERID = PK_SEQ"
        			+ (dadongbo.length() > 0 ? " AND DADONGBO = '" + dadongbo + "' " : "");
        	
        	Log.d("ODBH.KhachHang_GetAnhDaiDien_Offline", "query = " + query);
        	
        	Cursor cur = dbh.getAllDataFromQuery(query);
        	
			if(cur != null && cur.moveToFirst()) {
				
				do {
					
					String[] s = new String[]{cur.getString(0), cur.getString(1), cur.getString(2)};
					
					list.add(s);
					
				}
				while(cur.moveToNext());

			}

			if(cur != null) cur.close();
			
		}
    	catch(Exception ex) {
    		Log.d("ODBH.KhachHang_GetAnhDaiDien_Offline", "Exception Message = " + ex.getMessage());
    	}
        
    	dbh.DBClose();
    	
    	return list;
    }
    
    /**
     * Lists display photos from U_KHACHHANG_ANH as {DANGNHAP, KH_FK, NGAY, ANHCHUP}, filtered by
     * DADONGBO when dadongbo is non-empty.
     */
    public static List<String[]> KhachHang_GetAnhTrungBay_Offline(Context context, String dadongbo) {
    	
    	ODBH dbh = new ODBH(context);
    	
    	List<String[]> list = new ArrayList<String[]>();
    	
        try {
        	
        	dadongbo = dadongbo == null ? "" : dadongbo.trim();
        	String query = " SELECT DANGNHAP, \t\tKH_FK, \t\tNGAY, \t\tANHCHUP  "
        			+ " FROM U_KHACHHANG_ANH  "
        			+ " WHERE 1=1 "
        			+ (dadongbo.length() > 0 ? " AND DADONGBO = '" + dadongbo + "' " : "");
        	
        	Cursor cur = dbh.getAllDataFromQuery(query);
        	
			if(cur != null && cur.moveToFirst()) {
				
				do {
					
					String[] s = new String[]{cur.getString(0), cur.getString(1), cur.getString(2), cur.getString(3)};
					
					list.add(s);
					
				}
				while(cur.moveToNext());

			}
			
			if(cur != null) cur.close();
			
		}
    	catch(Exception ex) {
    		Log.d("ODBH.KhachHang_GetAnhTrungBay_Offline", "Exception Message = " + ex.getMessage());
    	}
        
    	dbh.DBClose();
    	
    	return list;
    }
    
    /**
     * Cleans up after a customer photo upload. It deletes the image file from the external storage
     * root, then marks the customer as photographed with EDIT_ANH cleared and ANHCHUP emptied, so
     * the photo is not picked up again. A failed file delete is logged and the row is still
     * updated; the return value reflects only the UPDATE.
     */
    public static boolean KhachHang_DongBoAnhDaiDienThanhCong_Offline(Context context, String dangnhap, String khId, String filename) {
    	
    	ODBH dbh = new ODBH(context);
    	boolean flag = false;
    	
    	try {
    		
    		khId = khId == null ? "" : khId.trim();
    		
    		// DELETE FILE ANH
    		if(filename != null && filename.length() > 0) {
        		try {
        			File rootPath = Environment.getExternalStorageDirectory();
        			File savePath = new File(rootPath + "");
        			File file = new File(savePath, filename);
        			file.delete();
        		}
        		catch(Exception fileEx) {
        			Log.d("ODBH.KhachHang_DongBoAnhDaiDienThanhCong_Offline", "File Exception Message = " + fileEx.getMessage());
        		}
    		}
    		
    		// UPDATE KHACHHANG
    		String query = " UPDATE KHACHHANG SET " 
    					+ "DACHUPANH = 1, " 
    					+ "EDIT_ANH = 0, " 
    					+ "ANHCHUP = '' " 
    					+ " WHERE DANGNHAP = ? AND PK_SEQ = ? ";
        	Log.d("ODBH.KhachHang_DongBoAnhDaiDienThanhCong_Offline", "query = " + query);
        	flag = dbh.UpdateData(query, new Object[]{dangnhap, khId});
        	Log.d("ODBH.KhachHang_DongBoAnhDaiDienThanhCong_Offline", flag ? "-> TRUE" : "-> FALSE");
        	
    	}
        catch(Exception ex) {
        	Log.d("ODBH.KhachHang_DongBoAnhDaiDienThanhCong_Offline", "Exception Message = " + ex.getMessage());
        }
        
    	dbh.DBClose();
    	
    	return flag;
    }
    
    /**
     * Cleans up after a display photo upload. It deletes the file, marks the row synced and then
     * deletes the row. The returned flag is the DELETE's result, so the mark only remains if the
     * delete fails.
     */
    public static boolean KhachHang_DongBoAnhTrungBayThanhCong_Offline(Context context, String dangnhap, String khId, String ngay, String anhchup) {
    	
    	ODBH dbh = new ODBH(context);
    	boolean flag = false;
    	
    	try {
    		
    		khId = khId == null ? "" : khId.trim();
    		
    		// DELETE FILE ANH
    		if(anhchup != null && anhchup.length() > 0) {
        		try {
        			File rootPath = Environment.getExternalStorageDirectory();
        			File savePath = new File(rootPath + "");
        			File file = new File(savePath, anhchup);
        			file.delete();
        		}
        		catch(Exception fileEx) {
        			Log.d("ODBH.KhachHang_DongBoAnhTrungBayThanhCong_Offline", "File Exception Message = " + fileEx.getMessage());
        		}
    		}
    		
        	// UPDATE U_KHACHHANG_ANH
        	String query = " UPDATE " + U_KHACHHANG_ANH + " SET DADONGBO = 1 WHERE DANGNHAP = ? AND KH_FK = ? AND NGAY = ? ";
        	Log.d("ODBH.KhachHang_DongBoAnhTrungBayThanhCong_Offline", "query = " + query);
        	flag = dbh.UpdateData(query, new Object[]{dangnhap, khId, ngay});
        	Log.d("ODBH.KhachHang_DongBoAnhTrungBayThanhCong_Offline", flag ? "-> TRUE" : "-> FALSE");
        	
        	// DELETE U_KHACHHANG_ANH
    		query = " DELETE FROM " + U_KHACHHANG_ANH + " WHERE DANGNHAP = ? AND KH_FK = ? AND NGAY = ? ";
        	Log.d("ODBH.KhachHang_DongBoAnhTrungBayThanhCong_Offline", "query = " + query);
        	flag = dbh.UpdateData(query, new Object[]{dangnhap, khId, ngay});
        	Log.d("ODBH.KhachHang_DongBoAnhTrungBayThanhCong_Offline", flag ? "-> TRUE" : "-> FALSE");

    	}
        catch(Exception ex) {
        	Log.d("ODBH.KhachHang_DongBoAnhTrungBayThanhCong_Offline", "Exception Message = " + ex.getMessage());
        }
        
    	dbh.DBClose();
    	
    	return flag;
    }
    
    /**
     * Uploads each pending customer photo through ChupAnhKhachHangActivity.Luu. Rows whose image
     * file cannot be loaded are skipped and stay pending. result[0] "1" means stored, and only
     * then are the file and flags cleared. Every attempt is logged to U_LOG, and the Luu results
     * are returned in row order.
     */
    public static List<String[]> DongBoLen_KhachHang_AnhDaiDien(Activity activity, MainInfo info) {
    	
    	List<String[]> results = new ArrayList<String[]>();
    	
	 	File rootPath = Environment.getExternalStorageDirectory();
		File savePath = new File(rootPath + "");
    	
	 	List<String[]> rows = KhachHang_GetAnhDaiDien_Offline(activity, "");
    	if(rows != null && rows.size() > 0) {
    		
    		for(int i=0; i<rows.size(); i++) {
    			
    			String[] row = rows.get(i);
    			
    			String dangnhap = row[0];
    			String khId = row[1];
    			Bitmap anhchup = RootActivity.getPicture(savePath, row[2]);
    			
    			if(anhchup != null) {
    				
    				String[] result = ChupAnhKhachHangActivity.Luu(info, true, false, anhchup, null, khId, "", "", false, null);
    				
    				results.add(result);
    				
    				// Logged against KHACHHANG, with result[0] as status and result[1] as the
    				// message text.
    				Log(activity, KHACHHANG, dangnhap, khId, result[0], "Lưu ảnh đại diện khách hàng " + khId, result[1]);
    				
    				if(result[0].equals("1")) {
    					
    					KhachHang_DongBoAnhDaiDienThanhCong_Offline(activity, dangnhap, khId, row[2]);
    				}
    			}
    		}	
    	}
    	
    	return results;
    }
    
    /**
     * Same flow for display photos, limited to rows with DADONGBO 0; the row's day is passed to
     * Luu as well, and a success removes the file and the row.
     */
    public static List<String[]> DongBoLen_KhachHang_AnhTrungBay(Activity activity, MainInfo info) {
    	
    	List<String[]> results = new ArrayList<String[]>();
    	
	 	File rootPath = Environment.getExternalStorageDirectory();
		File savePath = new File(rootPath + "");
		
    	List<String[]> rows = KhachHang_GetAnhTrungBay_Offline(activity, "0");
    	if(rows != null && rows.size() > 0) {
    		
    		for(int i=0; i<rows.size(); i++) {
    			
    			String[] row = rows.get(i);
    			
    			String dangnhap = row[0];
    			String khId = row[1];
    			String ngay = row[2];
    			Bitmap anhchup = RootActivity.getPicture(savePath, row[3]);
    			
    			if(anhchup != null) {
    				
    				String[] result = ChupAnhKhachHangActivity.Luu(info, false, true, null, anhchup, khId, ngay, "", false, null);
    				
    				results.add(result);
    				
    				Log(activity, U_KHACHHANG_ANH, dangnhap, khId, result[0], "Lưu ảnh trưng bày khách hàng " + khId + " ngày " + ngay, result[1]);
    				
    				if(result[0].equals("1")) {
    					
    					KhachHang_DongBoAnhTrungBayThanhCong_Offline(activity, dangnhap, khId, ngay, row[3]);
    				}
    				
    			}
    			
    		}		
    	}
    	
    	return results;
    }
    
    /**
     * Uploads each unsynced stock count through NhapTonKhoActivity.DongBoLen, which reports "1" on
     * success. Accepted rows are logged, marked and deleted; rejected ones are logged and keep
     * DADONGBO 0 for the next run. An exception ends the loop and writes one log row with id "-1".
     */
    public static List<String[]> DongBoLen_KhoKhachHang(Context context) {
    	
    	List<String[]> results = new ArrayList<String[]>();
    	
    	ODBH dbh = new ODBH(context);
    	
        try {
        	
        	String query = " SELECT DANGNHAP, NGAY, KH_FK, SPIDS, PK_SEQ " + 
        			" FROM " + U_KHACHHANG_KHO +
        			" WHERE DADONGBO = 0 ";
        	
        	Cursor cur = dbh.getAllDataFromQuery(query);
        	
			if(cur != null && cur.moveToFirst()) {
				
				do {
					
					// Columns are passed in select order: login, day, customer, product ids.
					String ketqua = NhapTonKhoActivity.DongBoLen(info, cur.getString(0), cur.getString(1), cur.getString(2), cur.getString(3));
					
					if( ketqua.equals("1") ) {
						
						dbh.log(U_KHACHHANG_KHO, info.TenDangNhap, cur.getString(4), "1", "Đồng bộ kho khách hàng " + cur.getString(2) + " ngày " + cur.getString(1), "Lưu thành công (sp: " + cur.getString(3));
						
						// Marking before deleting means a row whose delete fails is not sent
						// again, since the select only takes DADONGBO 0.
						query = " UPDATE " + U_KHACHHANG_KHO + " SET DADONGBO = 1 WHERE DANGNHAP = ? AND PK_SEQ = ? ";
						dbh.UpdateData(query, new Object[]{cur.getString(0), cur.getString(4)});
						
						query = " DELETE FROM " + U_KHACHHANG_KHO + " WHERE DANGNHAP = ? AND PK_SEQ = ? ";
						dbh.UpdateData(query, new Object[]{cur.getString(0), cur.getString(4)});
					}
					else {
						dbh.log(U_KHACHHANG_KHO, info.TenDangNhap, cur.getString(4), "0", "Đồng bộ kho khách hàng " + cur.getString(2) + " ngày " + cur.getString(1), "Lưu thất bại (sp: " + cur.getString(3));
					}
		                	                
				} while(cur.moveToNext());
				

			}

			if(cur != null) cur.close();
			
		}
        catch(Exception ex) {
        	
        	dbh.log(U_KHACHHANG_KHO, info.TenDangNhap, "-1", "0", "Đồng bộ kho khách hàng", "Xảy ra lỗi khi đồng bộ (" + ex.getMessage() + ")");
        	
        }
        
    	dbh.DBClose();
    	
    	return results;
    }
    
    /**
     * Reads offline orders together with their line totals. Each order is joined to its lines on
     * id and login, so an order without lines is left out. trangthai and dadongbo are pasted in as
     * filters when non-empty, and results are sorted by NGAYNHAP and then by id.
     */
    public static List<DonhangList> DonhangList_GetAllOffline(Context context, String trangthai, String dadongbo) {
    	
    	ODBH dbh = new ODBH(context);
    	
    	List<DonhangList> dhList = new ArrayList<DonhangList>();
    	
        try {
			trangthai = trangthai == null ? "" : trangthai.trim();
			dadongbo = dadongbo == null ? "" : dadongbo.trim();
			
			String query = " SELECT A.PK_SEQ AS DHID, " +
					"\t\tA.KHACHHANG_FK AS KHID, " +
					"\t\tSUM(C.SOLUONG * C.DONGIA) AS TIENBVAT, " +
					"\t\tA.CHIETKHAU AS CHIETKHAU, " +
					"\t\tA.NGAYNHAP AS NGAYDH, " +
					"\t\tA.DANGNHAP AS DANGNHAP " +
					" FROM " + U_DONHANG + " A " +
					" INNER JOIN " + U_DONHANG_SP + " C ON A.PK_SEQ = C.DONHANG_FK AND A.DANGNHAP = C.DANGNHAP " +
					" WHERE 1=1 " +
					(trangthai.length() > 0 ? " AND A.TRANGTHAI = '" + trangthai + "' " : "") +
					(dadongbo.length() > 0 ? " AND A.DADONGBO = '" + dadongbo + "' " : "") +
					" GROUP BY A.PK_SEQ, A.KHACHHANG_FK, A.CHIETKHAU, A.NGAYNHAP " +
					" ORDER BY A.NGAYNHAP ASC, A.PK_SEQ ASC " +
					"";
        	
			Cursor cur = dbh.getAllDataFromQuery(query);
			if(cur != null && cur.moveToFirst()) {
				
				do {
					
					double tienBVAT = Double.parseDouble(cur.getString(2));
					double chietkhau = Double.parseDouble(cur.getString(3));
					long tienAVAT = Math.round((tienBVAT - (tienBVAT * chietkhau / 100)) * 1.1);
					
					DonhangList dh = new DonhangList();
					
					dh.setid(cur.getString(0));
					dh.setKhId(cur.getString(1));
					dh.setTonggiatri(Long.toString(tienAVAT));
					dh.setNgayDonHang(cur.getString(4));
					dh.setDangNhap(cur.getString(5));
					
					dhList.add(dh);
					
				} while(cur.moveToNext());
				

			}

			if(cur != null) cur.close();
			
		}
        catch(Exception ex) {
        	Log.d("ODBH.DonhangList_GetAllOffline", "Exception Message = " + ex.getMessage());
        }
        
    	dbh.DBClose();
    	
    	return dhList;
    }
    
    /**
     * Uploads offline orders in two passes. First, every order with TRANGTHAI 2 is deleted locally
     * through DeleteDonHang_Offline. Then each order with TRANGTHAI 0 and DADONGBO 0 is rebuilt
     * with its products and promotions and sent through Save.DongBoDonHang; on result "1" it is
     * marked synced and then deleted. Each step is logged to U_LOG.
     */
    public static List<String[]> DongBoLen_DonHang(Activity activity) {
    	
    	List<String[]> results = new ArrayList<String[]>();
    	
    	try {
    		
    		String[] result;
    		
        	// ĐƠN HÀNG OFFLINE ĐÃ HỦY
    		
    		List<DonhangList> dhList = DonhangList_GetAllOffline(activity, "2", "");
    		if(dhList != null && dhList.size() > 0) {
    			
    			for(int i=0; i<dhList.size(); i++) {
    				
    				DonhangList donhang = dhList.get(i);

    				// The deletion outcome is logged per order; a failed delete leaves the order
    				// in place for the next run.
    				result = donhang.DeleteDonHang_Offline(activity, info);
					
					Log(activity, U_DONHANG, donhang.getDangNhap(), donhang.getId(), result[0], "Xóa Đơn Hàng Offline đã hủy", result[1]);
    				
    			}
    			
    		}
    		
    		
    		// ĐƠN HÀNG CẦN LƯU LÊN SERVER
    		
			dhList = DonhangList_GetAllOffline(activity, "0", "0");
    		if(dhList != null && dhList.size() > 0) {
    			
    			for(int i=0; i<dhList.size(); i++) {
    				
    				DonhangList donhang = dhList.get(i);
    				
    				// Products and promotions are loaded per order from the offline tables before
    				// the request is built.
    				List<geso.model.SanPham> spList = geso.model.SanPham.initSanpham2_Offline(activity, info, donhang);
    				List<Ctkhuyenmai> ctkmList = KhuyenMai.getAllKhuyenMai_TheoDH_Offline(activity, info, donhang);

    				Save save = new Save();
    				save.setKhId(donhang.getKhId());
    				save.setTonggiatri(donhang.getTonggiatri());
    				save.setChietkhau(donhang.getChietKhau_F());
    				
    				result = save.DongBoDonHang(info, spList, ctkmList, donhang);
    				
    				Log(activity, U_DONHANG, donhang.getDangNhap(), donhang.getId(), result[0], "Lưu ĐH Lên Server", result[1]);
    				
    				// Marking first means a failed delete leaves a row that the DADONGBO 0 filter
    				// no longer selects, so the order is not sent twice.
    				if(result[0].equals("1")) {
    					donhang.CapNhatDaDongBoDonHang_Offline(activity, info);
    					
						result = donhang.DeleteDonHang_Offline(activity, info);
						
						Log(activity, U_DONHANG, donhang.getDangNhap(), donhang.getId(), result[0], "Xóa ĐH Đã Đồng Bộ Thành Công", result[1]);
    				}
    				
    				
    			}
    			
    		}
    		
    	}
    	catch(Exception ex) {
    		Log.d("ODBH.DongBoLen_DonHang", "Exception Message = " + ex.getMessage());
    	}
    	
    	return results;
    }
    
    // AUDITDOPHU
    
    public static List<String[]> AuditDoPhu_GetList_Offline(Context context, String dadongbo) {
    	
    	// Lists coverage audits as {DANGNHAP, PK_SEQ, NGAY, KHACHHANG_FK, SPIDS}, filtered by
    	// DADONGBO when dadongbo is non-empty; the caller's row indexes follow this order.
    	ODBH dbh = new ODBH(context);
    	
    	List<String[]> list = new ArrayList<String[]>();
    	
        try {
        	
        	dadongbo = dadongbo == null ? "" : dadongbo.trim();
        	String query = " SELECT DANGNHAP, \t\tPK_SEQ, \t\tNGAY, \t\tKHACHHANG_FK, \t\tSPIDS  "
        			+ " FROM " + U_AUDITDOPHU + "  "
        			+ " WHERE 1=1 "
        			+ (dadongbo.length() > 0 ? " AND DADONGBO = '" + dadongbo + "' " : "");
        	
        	Cursor cur = dbh.getAllDataFromQuery(query);
        	
			if(cur != null && cur.moveToFirst()) {
				
				do {
					
					String[] s = new String[]{cur.getString(0), cur.getString(1), cur.getString(2), cur.getString(3), cur.getString(4)};
					
					list.add(s);
					
				}
				while(cur.moveToNext());

			}
			
			if(cur != null) cur.close();
			
		}
    	catch(Exception ex) {
    		Log.d("ODBH.AuditDoPhu_GetList_Offline", "Exception Message = " + ex.getMessage());
    	}
        
    	dbh.DBClose();
    	
    	return list;
    }
    
    /**
     * Sends one coverage audit with login, customer and product ids. Returns the service's reply
     * string, or an error message if the call throws; callers treat only "OK" as success.
     */
    private static String AuditDoPhu_DongBoLen(String dangnhap, String ngay, String khId, String spIds) {
    	String msg = "";
		
        String METHOD = "DongBoLen_AuditDoPhu";
        
        SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);       
        sse.addMapping(NAMESPACE, METHOD, ODBH.class);
        sse.dotNet = true;
        
        HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
        androidHttpTransport.debug = true;
        
        try {

            SoapObject client = new SoapObject(NAMESPACE, METHOD);        
	    	client.addProperty("dangnhap", dangnhap);
	    	client.addProperty("khId", khId);
	    	client.addProperty("spIds", spIds);
	    	
	    	Log.d("ODBH.AuditDoPhu_DongBoLen", "dangnhap = " + dangnhap);
	    	Log.d("ODBH.AuditDoPhu_DongBoLen", "khId = " + khId);
	    	Log.d("ODBH.AuditDoPhu_DongBoLen", "spIds = " + spIds);
	    	
            sse.setOutputSoapObject(client);
            sse.bodyOut = client;

            androidHttpTransport.call(NAMESPACE + METHOD, sse);
            
			// This service method answers with a single value, so the response is read as a
			// SoapPrimitive rather than as a table of rows.
			SoapPrimitive s_kq = (SoapPrimitive)sse.getResponse();
	        msg = s_kq.toString();
	        
		}
        catch(Exception ex) {
            msg = "Xảy ra lỗi khi gửi dữ liệu lên (" + ex.getMessage() + ")";
        }
        
        Log.d("ODBH.AuditDoPhu_DongBoLen", "msg = " + msg);
        
    	return msg;
    }
    
    /**
     * Marks the audit synced, deletes it and logs the deletion. The returned flag is the DELETE's
     * outcome.
     */
    public static boolean AuditDoPhu_DongBoThanhCong_Offline(Context context, String dangnhap, String pk_seq) {
    	
    	String table = U_AUDITDOPHU;
    	ODBH dbh = new ODBH(context);
    	boolean flag = false;
    	
    	String query;
    	
    	try {
    		
    		// UPDATE DADONGBO = 1
    		query = " UPDATE " + table + " SET DADONGBO = 1 WHERE DANGNHAP = ? AND PK_SEQ = ? ";			
			flag = dbh.UpdateData(query, new Object[]{dangnhap, pk_seq});
			Log.d("ODBH.AuditDoPhu_DongBoThanhCong_Offline", "query = " + query + (flag ? " -> TRUE" : "-> FALSE"));

	        query = " DELETE FROM " + table + " WHERE DANGNHAP = ? AND PK_SEQ = ? ";   				
			flag = dbh.UpdateData(query, new Object[]{dangnhap, pk_seq});
			Log.d("ODBH.AuditDoPhu_DongBoThanhCong_Offline", "query = " + query + (flag ? " -> TRUE" : "-> FALSE"));

			dbh.log(table, dangnhap, pk_seq, flag ? "1" : "0", "Xóa dữ liệu audit độ phủ đã đồng bộ (" + pk_seq + ")", flag ? "Xóa thành công!" : "Xóa thất bại!");

    	}
        catch(Exception ex) {
        	flag = false;
        	
        	Log.d("ODBH.AuditDoPhu_GetList_Offline", "Exception Message = " + ex.getMessage());
        }
        
    	dbh.DBClose();

    	return flag;
    }
    
    /**
     * Sends every unsynced coverage audit one at a time. An OK reply logs success and removes the
     * row; any other reply is logged as the message and the row stays for the next run. An
     * exception stops the remaining rows.
     */
    public static void DongBoLen_AuditDoPhu(Activity activity) {
    	
    	List<String[]> rows = AuditDoPhu_GetList_Offline(activity, "0");
    	
    	try {
	    	
			for(int i=0; i<rows.size(); i++) {
				
				String[] row = rows.get(i);
				
				String msg = AuditDoPhu_DongBoLen(row[0] /* DANGNHAP */, row[2] /* NGAY */, row[3] /* KHACHHANGFK */, row[4] /* spIds */);
				
				// Exact, case-sensitive comparison: a reply with extra spaces or other text counts
				// as a failure.
				if( msg.equals("OK") ) {
					Log(activity, U_AUDITDOPHU, row[0], row[1], "1", "Đồng bộ audit độ phủ khách hàng" + row[3], "Lưu thành công (spIds:" + row[4] + ")");
					
					AuditDoPhu_DongBoThanhCong_Offline(activity, row[0], row[1]);
				}
				else {
					Log(activity, U_AUDITDOPHU, row[0], row[1], "0", "Đồng bộ audit độ phủ khách hàng" + row[3], msg);
				}
				
				
			}
			
		}
    	catch(Exception ex) {
    		Log.d("ODBH.AuditDoPhu_GetList_Offline", "Exception Message = " + ex.getMessage());
    	}
    	
    }
    
    // AUDITKHACHHANG
    
    public static List<String[]> AuditKhachHang_GetList_Offline(Context context, String dadongbo) {
    	
    	// Lists customer audits with all thirteen columns in select order, filtered by DADONGBO
    	// when it is non-empty. The indexes used in DongBoLen_AuditKhachHang depend on this order.
    	ODBH dbh = new ODBH(context);
    	
    	List<String[]> list = new ArrayList<String[]>();
    	
    	dadongbo = dadongbo == null ? "" : dadongbo.trim();
    	
        try {
        	
        	String query = " SELECT DANGNHAP, " +
        					"	   PK_SEQ, " +
        					"	   CTTB_FK, " +
        					"	   THANG, " +
        					"	   NAM, " +
        					"	   KHACHHANG_FK, " +
        					"	   SPIDS, " +
        					"	   GHICHU, " +
        					"	   VITRI, " +
        					"	   DANHANTHUONG, " +
        					"	   F1, " +
        					"	   F2, " +
        					"	   F3 " +
        					" FROM " + U_AUDITKHACHHANG + "  " +
        					" WHERE 1=1 " +
        					(dadongbo.length() > 0 ? " AND DADONGBO = '" + dadongbo + "' " : "");
        	
        	Cursor cur = dbh.getAllDataFromQuery(query);
        	
			if(cur != null && cur.moveToFirst()) {
				
				do {
					
					String[] s = new String[]{
							cur.getString(0), 
							cur.getString(1), 
							cur.getString(2), 
							cur.getString(3), 
							cur.getString(4), 
							cur.getString(5), 
							cur.getString(6), 
							cur.getString(7), 
							cur.getString(8), 
							cur.getString(9), 
							cur.getString(10), 
							cur.getString(11), 
							cur.getString(12)
					};
					
					list.add(s);
					
				}
				while(cur.moveToNext());

			}
			
			if(cur != null) cur.close();
			
		}
    	catch(Exception ex) {
    		Log.d("ODBH.AuditKhachHang_GetList_Offline", "Exception Message = " + ex.getMessage());
    	}
        
    	dbh.DBClose();
    	
    	return list;
    }
    
    /**
     * Sends one customer audit with its three photos. Each of f1, f2 and f3 must load from the
     * external storage root and compress to JPEG at quality 60, or the method returns a message
     * without calling the service. The bytes are Base64-encoded and sent with their file names and
     * the audit fields. Returns the service's reply, which callers compare with "OK".
     */
    private static String AuditKhachHang_DongBoLen(String dangnhap, String cttbId, String thang, String nam, String khId, String spIds, String ghichu, String vitri, String danhanthuong, String f1, String f2, String f3) {
    	String msg = "";
		
        String METHOD = "DongBoLen_AuditKhachHang";
        
        // Step 1: Xử lý hình ảnh
        
        File rootPath = Environment.getExternalStorageDirectory();
		File savePath = new File(rootPath + "");
		
        Bitmap bitmapTrai = RootActivity.getPicture(savePath, f1);
        Bitmap bitmapGiua = RootActivity.getPicture(savePath, f2);
        Bitmap bitmapPhai = RootActivity.getPicture(savePath, f3);
        
        // The photos are checked in the order f1, f2, f3, and the first missing one returns at
        // once; no partial request is sent.
        if(bitmapTrai == null) {
        	return "Không lấy được hình ảnh bên trái! (" + savePath + "/" + f1 + ")";
        }
        
        byte[] data_bentrai;
        
        try {
        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // compress writes into the in-memory stream, and the byte array is taken before the
            // stream is closed.
            bitmapTrai.compress(Bitmap.CompressFormat.JPEG, 60, baos);
            data_bentrai = baos.toByteArray(); 
            baos.close();
        }
        catch(Exception ex) {
        	ex.printStackTrace();
			return "Xảy ra lỗi khi xử lý ảnh bên trái (" + ex.getMessage() + ")";
        }
        

        if(bitmapGiua == null) {
        	return "Không lấy được hình ảnh chính diện! (" + savePath + "/" + f2 + ")";
        }
        
        byte[] data_chinhdien;
        
        try {
        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
        	bitmapGiua.compress(Bitmap.CompressFormat.JPEG, 60, baos);
        	data_chinhdien = baos.toByteArray(); 
            baos.close();
        }
        catch(Exception ex) {
        	ex.printStackTrace();
			return "Xảy ra lỗi khi xử lý ảnh chính diện (" + ex.getMessage() + ")";
        }
        

        if(bitmapPhai == null) {
        	return "Không lấy được hình ảnh bên phải! (" + savePath + "/" + f3 + ")";
        }
        
        byte[] data_benphai;
        
        try {
        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
        	bitmapPhai.compress(Bitmap.CompressFormat.JPEG, 60, baos);
        	data_benphai = baos.toByteArray(); 
            baos.close();
        }
        catch(Exception ex) {
        	ex.printStackTrace();
			return "Xảy ra lỗi khi xử lý ảnh bên phải (" + ex.getMessage() + ")";
        }
        
        
        // Step 2: Xử lý dữ liệu
        
        SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);       
        sse.addMapping(NAMESPACE, "AuditKhachHangActivity", ODBH.class);
        sse.dotNet = true;
        
        HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
        androidHttpTransport.debug = true;
        
        try {
        	
        	// Base64 text lets the binary JPEG data travel inside the SOAP body as ordinary string
        	// properties.
        	String d1 = Base64.encode(data_bentrai);
        	String d2 = Base64.encode(data_chinhdien);
        	String d3 = Base64.encode(data_benphai);
        	
        	SoapObject client = new SoapObject(NAMESPACE, METHOD);
	    	
        	client.addProperty("dangnhap", dangnhap);
        	
        	client.addProperty("f_bentrai", d1);
	    	client.addProperty("fileName_bentrai", f1);
	    	client.addProperty("f_chinhdien", d2);
	    	client.addProperty("fileName_chinhdien", f2);
	    	client.addProperty("f_benphai", d3);
	    	client.addProperty("fileName_benphai", f3); 
	    	
	    	client.addProperty("cttbId", cttbId);
	    	client.addProperty("thang", thang);
	    	client.addProperty("nam", nam);
	    	client.addProperty("khId", khId);
	    	client.addProperty("ghichu", ghichu);
	    	client.addProperty("vitri", vitri);
	    	client.addProperty("danhanthuong", danhanthuong);
	    	client.addProperty("spIds", spIds);
	    	
	    	Log.d("ODBH.AuditKhachHang_DongBoLen", "dangnhap = " + dangnhap);
	    	Log.d("ODBH.AuditKhachHang_DongBoLen", "fileName_bentrai = " + f1);
	    	Log.d("ODBH.AuditKhachHang_DongBoLen", "fileName_chinhdien = " + f2);
	    	Log.d("ODBH.AuditKhachHang_DongBoLen", "fileName_benphai = " + f3);
	    	Log.d("ODBH.AuditKhachHang_DongBoLen", "f1.length = " + d1.length());
	    	Log.d("ODBH.AuditKhachHang_DongBoLen", "f2.length = " + d2.length());
	    	Log.d("ODBH.AuditKhachHang_DongBoLen", "f3.length = " + d3.length());
	    	Log.d("ODBH.AuditKhachHang_DongBoLen", "cttbId = " + cttbId);
	    	Log.d("ODBH.AuditKhachHang_DongBoLen", "thang = " + thang);
	    	Log.d("ODBH.AuditKhachHang_DongBoLen", "nam = " + nam);
	    	Log.d("ODBH.AuditKhachHang_DongBoLen", "khId = " + khId);
	    	Log.d("ODBH.AuditKhachHang_DongBoLen", "ghichu = " + ghichu);
	    	Log.d("ODBH.AuditKhachHang_DongBoLen", "vitri = " + vitri);
	    	Log.d("ODBH.AuditKhachHang_DongBoLen", "danhanthuong = " + danhanthuong);
	    	Log.d("ODBH.AuditKhachHang_DongBoLen", "spIds = " + spIds);
			
            sse.setOutputSoapObject(client);
            sse.bodyOut = client;

            androidHttpTransport.call(NAMESPACE + METHOD, sse);
            
            SoapPrimitive resultsRequestSOAP = (SoapPrimitive)sse.getResponse();
            msg = resultsRequestSOAP.toString();
	        
		}
        catch(Exception ex) {
            msg = "Xảy ra lỗi khi gửi dữ liệu (" + ex.getMessage() + ")";
        }
    	
        return msg;
    }
    
    /**
     * Same mark-then-delete cleanup as for coverage audits, applied to U_AUDITKHACHHANG. The
     * returned flag is the DELETE's outcome.
     */
    public static boolean AuditKhachHang_DongBoThanhCong_Offline(Context context, String dangnhap, String pk_seq) {
    	
    	String table = U_AUDITKHACHHANG;
    	ODBH dbh = new ODBH(context);
    	boolean flag = false;
    	
    	String query;
    	
    	try {
    		
    		// UPDATE DADONGBO = 1
    		query = " UPDATE " + table + " SET DADONGBO = 1 WHERE DANGNHAP = ? AND PK_SEQ = ? ";			
			flag = dbh.UpdateData(query, new Object[]{dangnhap, pk_seq});
			Log.d("ODBH.AuditDoPhu_DongBoThanhCong_Offline", "query = " + query + (flag ? " -> TRUE" : "-> FALSE"));

	        query = " DELETE FROM " + table + " WHERE DANGNHAP = ? AND PK_SEQ = ? ";   				
			flag = dbh.UpdateData(query, new Object[]{dangnhap, pk_seq});
			Log.d("ODBH.AuditDoPhu_DongBoThanhCong_Offline", "query = " + query + (flag ? " -> TRUE" : "-> FALSE"));

			dbh.log(table, dangnhap, pk_seq, flag ? "1" : "0", "Xóa dữ liệu audit khách hàng đã đồng bộ (" + pk_seq + ")", flag ? "Xóa thành công!" : "Xóa thất bại!");

    	}
        catch(Exception ex) {
        	flag = false;
        	
        	Log.d("ODBH.AuditDoPhu_DongBoThanhCong_Offline", "Exception Message = " + ex.getMessage());
        }
        
    	dbh.DBClose();

    	return flag;
    }
    
    /**
     * Sends each unsynced customer audit. Row indexes follow the select order of
     * AuditKhachHang_GetList_Offline: 0 login, 1 local id, 2 program id, then month, year,
     * customer, product ids, note, position, award flag and photos 10 to 12. An OK reply logs
     * success and removes the row; any other reply, including a missing-photo message, is logged
     * and the row stays.
     */
    public static void DongBoLen_AuditKhachHang(Activity activity) {
    	
    	List<String[]> rows = AuditKhachHang_GetList_Offline(activity, "0");
    	
    	try {
	    	
			for(int i=0; i<rows.size(); i++) {
				
				String[] row = rows.get(i);
				
				String msg = AuditKhachHang_DongBoLen(row[0] /* DANGNHAP */, row[2], row[3], row[4], row[5], row[6] /* spIds */, row[7], row[8], row[9], row[10], row[11], row[12]);
				
				// Same exact "OK" comparison as the coverage audit upload.
				if( msg.equals("OK") ) {
					Log(activity, U_AUDITKHACHHANG, row[0], row[1], "1", "Đồng bộ audit khách hàng (id = " + row[1] + ")", "Lưu thành công (spIds:" + row[6] + ")");
					
					AuditKhachHang_DongBoThanhCong_Offline(activity, row[0], row[1]);
				}
				else {
					Log(activity, U_AUDITKHACHHANG, row[0], row[1], "0", "Đồng bộ audit khách hàng (id = " + row[1] + ")", msg);
				}
				
				
			}
			
		}
    	catch(Exception ex) {
        	Log.d("ODBH.AuditDoPhu_DongBoThanhCong_Offline", "Exception Message = " + ex.getMessage());
        }
    	
    }
    
    // COMMON
    
    public static boolean Log(Context context, String tableName, String dangnhap, String ID, String result, String title, String message) {
    	
    	// Writes one U_LOG row through its own connection, stamped with today's date. Returns true
    	// unless an exception reaches this method; a failed insert shows only in this instance's
    	// errorMessage, which is discarded at close.
    	ODBH dbh = new ODBH(context);
    	boolean flag = false;
    	
    	String query;
    	
    	try {
    		
    		query = " INSERT INTO " + U_LOG + "(DANGNHAP, TABLENAME, ID, RESULT, TITLE, MESSAGE, NGAYGIO) " +
		    	" SELECT ?, " +
						"?, " +
						"?, " +
						"?, " +
						"?, " +
						"?, " +
						"? " +
				"";
    		dbh.UpdateData(query, new Object[]{dangnhap, tableName, ID, result, title, message, getDateTime()});
    		
			flag = true;

    	}
        catch(Exception ex) {
        	flag = false;
        	
        	Log.d("ODBH.Log", "Exception Message = " + ex.getMessage());
        }
        
    	dbh.DBClose();

    	return flag;
    }
    
    /**
     * Instance form of Log for code that already holds an open ODBH, such as the loop in
     * DongBoLen_KhoKhachHang, so the log row goes through the same connection. Returns false only
     * when mDatabase is null or an exception is thrown.
     */
    public boolean log(String tableName, String dangnhap, String ID, String result, String title, String message) {
    	
    	boolean flag = false;
    	
    	String query;
    	
    	try {
    		
    		if(mDatabase != null) {

	    		query = " INSERT INTO " + U_LOG + "(DANGNHAP, TABLENAME, ID, RESULT, TITLE, MESSAGE, NGAYGIO) " +
					" SELECT ?, " +
							"?, " +
							"?, " +
							"?, " +
							"?, " +
							"?, " +
							"? " +
					"";
	    		UpdateData(query, new Object[]{dangnhap, tableName, ID, result, title, message, getDateTime()});
	    		
				flag = true;
	    		
    		}
    		else {
    			Log.d("ODBH.Log", "mDatabase = null.");
    		}

    	}
        catch(Exception ex) {
        	flag = false;
        	
        	Log.d("ODBH.Log", "Exception Message = " + ex.getMessage());
        }

    	return flag;
    }
    
    /**
     * Returns only the day, as yyyy-MM-dd in the device's time zone. U_LOG.NGAYGIO therefore
     * carries no time of day, which configODBH relies on to find today's rows by equality.
     */
    public static String getDateTime() {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        return dateFormat.format(date);
    }
    
    /**
     * Startup maintenance. Opening through the config constructor checks the schema version; then
     * every U_LOG row whose date is not today is removed, so the log holds at most one day of
     * entries.
     */
    public static void configODBH(Context context) {
    	ODBH dbh = new ODBH(context, true);
    	
    	// Xoá ngày cũ U_LOG
    	String query = " DELETE FROM " + U_LOG + " WHERE NGAYGIO != '" + getDateTime() + "' ";
    	// The date is pasted into the SQL as a quoted literal; getDateTime only yields digits and
    	// dashes.
    	Log.d("ODBH.configODBH", "query = " + query);
    	dbh.UpdateData(query);
    	
    	dbh.DBClose();
    }
    
    /**
     * Keeps the schema version in its own table, outside the list dropAllTable clears.
     */
    private void createVersionTableIfNotExists(SQLiteDatabase db) {
     	 try {
     		 db.execSQL(" CREATE TABLE IF NOT EXISTS " + VERSION + " ( " + 
     		 											"	   verNo int , " + 
     		 											"	   ngay text , " + 
     		 											"	   diengiai text " + 
     		 											" ) ");
     	 }
     	 catch (Exception ex) {
    		Log.d("ODBH.createTableIfNotExists", "Exception Message = " + ex.getMessage());
 	    }
    }


    /**
     * Drops every table named by the constants except VERSION. Each DROP goes through UpdateData,
     * so a failure is recorded in errorMessage and the remaining drops still run.
     */
    private void dropAllTable(SQLiteDatabase db) {
     	 try {
     		 
     		UpdateData(" DROP TABLE IF EXISTS " + DDKD);
     		UpdateData(" DROP TABLE IF EXISTS " + TUYENBANHANG);
     		UpdateData(" DROP TABLE IF EXISTS " + KHACHHANG);
     		UpdateData(" DROP TABLE IF EXISTS " + KHACHHANG_TUYENBANHANG);
     		UpdateData(" DROP TABLE IF EXISTS " + SANPHAM);
     		UpdateData(" DROP TABLE IF EXISTS " + KHONPP);
     		UpdateData(" DROP TABLE IF EXISTS " + CTKM);
     		UpdateData(" DROP TABLE IF EXISTS " + CTKM_DKKM);
     		UpdateData(" DROP TABLE IF EXISTS " + CTKM_TRAKM);
     		UpdateData(" DROP TABLE IF EXISTS " + DKKM);
     		UpdateData(" DROP TABLE IF EXISTS " + DKKM_SP);
     		UpdateData(" DROP TABLE IF EXISTS " + TKM);
     		UpdateData(" DROP TABLE IF EXISTS " + TKM_SP);
     		UpdateData(" DROP TABLE IF EXISTS " + CTTB);
     		UpdateData(" DROP TABLE IF EXISTS " + CTTB_KH);
     		UpdateData(" DROP TABLE IF EXISTS " + CTTB_SP); 
     		UpdateData(" DROP TABLE IF EXISTS " + U_LOG);
     		UpdateData(" DROP TABLE IF EXISTS " + U_DONHANG);
     		UpdateData(" DROP TABLE IF EXISTS " + U_DONHANG_SP);
     		UpdateData(" DROP TABLE IF EXISTS " + U_DONHANG_CTKM_TRAKM);
     		UpdateData(" DROP TABLE IF EXISTS " + U_KHACHHANG_KHO);
     		UpdateData(" DROP TABLE IF EXISTS " + U_KHACHHANG_ANH);
     		UpdateData(" DROP TABLE IF EXISTS " + U_AUDITDOPHU);
     		UpdateData(" DROP TABLE IF EXISTS " + U_AUDITKHACHHANG);

     	 }
     	 catch (Exception ex) {
    		Log.d("ODBH.createTableIfNotExists", "Exception Message = " + ex.getMessage());
 	    }
    }

}
