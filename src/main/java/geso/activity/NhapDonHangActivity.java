/*
 * Lets a user build a sales order as a table of product rows, apply promotions to it and save it
 * online or offline. onCreate reads the order context from the intent, sizes the columns from the
 * screen and, when capnhat is "1", wires the editing controls; a worker thread then loads the
 * product catalogue and a main-thread handler calls Khoitao to fill the table. Each row's widgets
 * sit at one index across ten parallel lists, and that index must match the row's position among
 * tbContent's children. Applying promotions goes clickBtnApKM, stock checks, apkm2, a worker that
 * fills ctkmList, then apKmCallback, which can add promotion rows and call clickLuu. clickLuu's
 * luu2 saves through Save or Update on another worker and reports in uiSaveCallback, while the
 * static dh_spList, ctkmList, apKmF and needToReload carry state across rebuilds and other
 * screens.
 */
package geso.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import geso.best.pdabibica.R;
import geso.db.ODBH;
import geso.info.MainInfo;
import geso.model.Ctkhuyenmai;
import geso.model.CustomKeyboard;
import geso.model.FilterWithSpaceAdapter;
import geso.model.KhuyenMai;
import geso.model.Model;
import geso.model.SanPham;
import geso.model.Sanpham2;
import geso.model.Save;
import geso.model.States;
import geso.model.Update;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NhapDonHangActivity extends Activity implements TextWatcher
{
	/**
	 * Set by LuuThongTinDonHang to true on the update path and false on the new-order path;
	 * uiSaveCallback reads it to choose which screen receives the result message, then resets it.
	 */
	public boolean flagUpdate = false;
	CustomKeyboard mCustomKeyboard;
	public LinearLayout wrapLayout ;
	public LinearLayout loadingLayout;
	/**
	 * onCreate treats isNew == false together with an empty dhId as an error.
	 */
	public static boolean isNew = true;
	public static boolean checkTk = false;
	/**
	 * Replaced by createSpList with the latest regular (non-promotion) rows. Khoitao rebuilds the
	 * table from it when it is non-empty, and ktTon_AsyncTask sends it for the server stock check.
	 * It must be non-null when createSpList or Khoitao runs, because both call methods on it.
	 */
	public static List<SanPham> dh_spList;
	/**
	 * Promotion results filled by getKhuyenMai and read by apKmCallback, TraTrungBay,
	 * ThemSanPham_KhuyenMai and Save. ThemSanPham_KhuyenMai calls size() on it, so it must be
	 * non-null whenever Khoitao runs.
	 */
	public static List<Ctkhuyenmai> ctkmList;
	/**
	 * Only the value "1" turns on editing: setDangXuLy, the button listeners in onCreate and the
	 * name-cell click handler all check it. With any other value the table can only be viewed.
	 */
	public String capnhat="0";
	/**
	 * Marks that the server has just accepted the stock for this order. clickBtnApKM then skips
	 * its local stock comparison, and apkm2 reads the flag once and clears it.
	 */
	boolean tonOK = false;
	/**
	 * Result of the server stock check: element 0 equal to "1" means accepted, and element 1 holds
	 * the message to show otherwise. onPostExecute nulls it after each read.
	 */
	String[] TOnKho;
	public static boolean runOnline = false;
	MainInfo info;
	/**
	 * When set before this screen restarts, onStart rebuilds the table with Khoitao instead of
	 * only releasing the busy state.
	 */
	public static boolean needToReload = false;
	LinearLayout layoutNhom;
	LinearLayout phiatren;
	RelativeLayout topLayout;
	public ktTon_AsyncTask excuteTK = null;
	/**
	 * Busy flag guarding against double taps on save and apply-promotion. It only changes through
	 * setDangXuLy, so it stays false when capnhat is not "1".
	 */
	boolean dangXuLy = false;
	/**
	 * Sets the busy flag and, while busy, disables the promotion and clear buttons and hides
	 * wrapLayout. Nothing happens unless capnhat is "1".
	 */
	public void setDangXuLy(boolean _dangxuly)
	{
		if(this.capnhat.equals("1"))
		{
		this.dangXuLy = _dangxuly;
		this.btnApKhuyenMai.setEnabled(!_dangxuly);
		this.btnClear.setEnabled(!_dangxuly);
		this.wrapLayout.setVisibility(_dangxuly ? View.GONE : View.VISIBLE) ;
		}
	}


	/**
	 * Size of the product list area, computed in onCreate from the screen height minus a fixed
	 * block of other views.
	 */
	LinearLayout.LayoutParams paramSPList;
	TableRow.LayoutParams paramRow;
	/**
	 * Column layouts built once in onCreate and shared by every row factory method, so all rows
	 * and the header line up.
	 */
	TableRow.LayoutParams paramTenSP;
	TableRow.LayoutParams paramSoLuongThung;
	TableRow.LayoutParams paramSoLuong;
	TableRow.LayoutParams paramClear;
	TableRow.LayoutParams paramDonGia;
	TableRow.LayoutParams paramThanhTien;
	TableRow.LayoutParams paramSoLuongDenghi;
	TableRow.LayoutParams paramTon;

	LinearLayout layoutSPList = null;
	Button btnThemSP = null; // Nut cong them 1 san pham
	Button btnApKhuyenMai = null; // Nut ap khuyen mai
	Button btnLuu = null; // Nut luu
	Button btnClear = null;
	TextView khInfo = null; // thong tin khach hang
	TextView ngayNhap = null; // ngay nhap
	TextView soDonHang = null;
	TextView thanhTien = null; // so tien
	EditText chietKhau = null; // chiet khau
	CheckBox chkIsSampling = null;
	CheckBox chkIsDonHangLe = null;
	Button backBtn;
	TableLayout tbContent = null;
	EditText[] maspList = null;
	AutoCompleteTextView[] tenspList = null;
	EditText[] dongiaList = null;
	EditText[] tonList = null;
	EditText[] soluongList = null;
	EditText[] soluongthungList = null;
	ImageButton[] btnXoaList = null;
	

	String[] masp = null;
	String[] tensp = null;
	String[] dongia = null;
	String[] ton = null;
	String[] soluong = null;
	String[] soluongthung = null;
	/**
	 * Parallel per-row lists: index i in each list belongs to the same row, which is child i of
	 * tbContent. Every add, insert or remove must touch all ten lists and the table together, or
	 * row indexes drift apart. Only the name cell, stock, quantity, line total and delete button
	 * are put on screen; code, price and promotion scheme are kept in off-screen widgets.
	 */
	List<EditText> editMa = null;
	List<AutoCompleteTextView> editTen = null;
	List<TextView> editTen2 = null;
	List<EditText> editDongia = null;
	List<TextView> editTon = null;
	List<EditText> editSoluong = null;
	List<EditText> editSoluongThung = null;	
	List<EditText> editCtkm = null;
	List<Button> editXoa = null;
	List<EditText> editThanhtien = null;
	LinearLayout line1 = null;
	LinearLayout line2 = null;
	LinearLayout line3 = null;
	LinearLayout line4 = null;
	LinearLayout line5 = null;
	boolean minimized = false;

	/**
	 * Display strings "name - price - available" rebuilt alongside the autocomplete items in
	 * Khoitao and Them_SanPham_Search.
	 */
	CharSequence[] spArr;
	boolean saveF = false;
	/**
	 * Static flag meaning promotions have been applied to the current rows. Any row removal or a
	 * full clear resets it, and luu2 asks about promotions while it is false.
	 */
	public static boolean apKmF = false;
	/**
	 * Display programme chosen in TraTrungBay, handed to Save or Update as their cttb field.
	 */
	public Ctkhuyenmai cttb = null;
	boolean apKmUpdate = false;
	boolean updateF = false;
	List<SanPham> spThieuList = new ArrayList<SanPham>();
	/**
	 * Product catalogue loaded by loadSanPhamList. Every search, autocomplete list and box-to-unit
	 * conversion reads from it.
	 */
	List<Sanpham2> spAutocompleteList = new ArrayList<Sanpham2>();
	ProgressDialog checkTkDialog = null;
	ProgressDialog apKmDialog = null;
	ProgressDialog saveDialog = null;
	ProgressDialog updateDialog = null;
	String khId = "";
	public String dhId = "";
	public String message = "";
	public String result = "";
	public static final int ROW_TEXT_SIZE = 16;
	public static int screenWidth;
	public static int screenHeight;
	boolean _flag = false;

	RelativeLayout layoutSearch = null;

	/**
	 * spSearchList and spMaSearchList are built in parallel, so a product code's index in
	 * spMaSearchList is that product's index in spSearchList. spDaChonList collects products
	 * ticked in multi-select mode.
	 */
	List<Sanpham2> spSearchList = new ArrayList<Sanpham2>();
	List<String> spMaSearchList = new ArrayList<String>();
	List<Sanpham2> spDaChonList = new ArrayList<Sanpham2>();

	/**
	 * Group codes compared with Sanpham2.nhomsp by LocSanPham; each category button passes one of
	 * them.
	 */
	public static String nhomBanh="100232";
	public static String nhomKeo="100233";
	public static String nhomPie="100234";
	public static String nhomKhac="100235";
	public static String nhomHura="100236";
	public static String nhomDD="100472";
	public static String nhomPOSM="100987";
	
	/**
	 * Last group shown by LocSanPham, used to skip rebuilding the same list twice. Closing the
	 * search sets it to "zzzzzz", which differs from every group code and from the empty string,
	 * so the next opening always rebuilds.
	 */
	String temp_Nhom = "zzz";
	
	/**
	 * stateList holds every entry for the current search. stateListS holds the entries that pass
	 * the text filter; it is also the list handed to dataAdapter's constructor.
	 */
	ArrayList<States> stateList = new ArrayList<States>();
	ArrayList<States> stateListS = new ArrayList<States>();
	MyCustomAdapter dataAdapter = null;
	ListView listView = null;
	ImageButton btnXoaSearch = null;
	EditText inputSearch = null;
	Button btnBackSearch = null;
	RelativeLayout layoutNhapSanPham = null;
	AutoCompleteTextView textNhapSanPham = null;
	Button btnChonSanPham = null;
	ImageButton btnXoaSanPham = null;
	Button imgBanh = null;
	Button imgKeo = null;
	Button imgPie = null;
	Button imgKhac = null;
	Button imgHura = null;
	Button imgDD = null;
	Button imgBOSM=null;
	/**
	 * -1 means the search screen is in multi-select mode, adding new rows. A value of 0 or more is
	 * the row whose product a tapped entry replaces, set by NhapSanPham.
	 */
	int currentPos = -1;

	
	TextView txtHeaderSanPham = null;
	TextView txtHeaderTonKho = null;
	TextView txtHeaderSlLe = null;
	TextView txtHeaderXoaHet = null;
	TextView txtHeaderTT = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nhapdonhang);
		try
		{
			// The serialized MainInfo carries the online/offline mode; any failure here is only
			// logged and leaves info null.
			Bundle extras = getIntent().getExtras();
			info = (MainInfo) extras.getSerializable("info");
			runOnline = info.runOnline;
			
		}
		catch(Exception ex){Log.d("DonHangListActivity.onCreate","Exception Message = " + ex.getMessage());}
		// Without info the screen cannot load products or save, so it sets MainActivity's message
		// and closes at once.
		if(info == null)
		{
			MainActivity.message = "Xảy ra lỗi ứng dụng (info = null)!";
			finish();
			return;
		}
		dhId = "";
		tonOK = false;
		

		// The khId, ChietKhau and dhId extras must be present, since toString() is called on each.
		// An empty dhId means a new order.
		Bundle extras = getIntent().getExtras();
		String ngay = extras.getString("NgayDonHang");
		khId = extras.getCharSequence("khId").toString();
		String ck = extras.getCharSequence("ChietKhau").toString().trim();
		dhId = extras.getCharSequence("dhId").toString().trim();
    	capnhat = extras.getString("capnhat");
    	
		// An existing order (isNew false) needs an order id.
		if(isNew == false && dhId.equals(""))
		{
			DonHangListActivity.message =  "Xảy ra lỗi ứng dụng (dhId = null)!";
			finish();
		}

		// The custom keyboard is attached later to every quantity and box field created by the row
		// factories.
		mCustomKeyboard= new CustomKeyboard(this, R.id.keyboardview, R.xml.hexkbd);
		dataAdapter = new MyCustomAdapter(this, R.layout.state_info, stateListS);
		
		Display display = getWindowManager().getDefaultDisplay(); 
		screenWidth = display.getWidth();  // deprecated
		screenHeight = display.getHeight();  // deprecated
		
		Log.d("NhapDonHangActivity","onStart: screenSize = " + screenWidth + "x" + screenHeight);
		// Column widths are fixed shares of the screen width that add up to 100%. For example, on
		// a 720x1280 screen each row is 1280/14 = 91 px high, the name column is 360 px, stock 0
		// px, quantity 108 px, total 144 px and the delete button 108 px.
		int row_height = screenHeight/14;
		int colTenSP = screenWidth*50/100;
		int colSlTon = screenWidth*0/100;
		int colSlLe = screenWidth*15/100;
		int colThanhTien = screenWidth*20/100;
		int clearBtnW = screenWidth*15/100;
		paramRow = new TableRow.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		paramRow.setMargins(1, 2, 1, 0);
		paramTenSP = new TableRow.LayoutParams(colTenSP,row_height);
		paramTenSP.setMargins(0, 1, 1, 0);
		paramSoLuongThung = new TableRow.LayoutParams(colSlTon,row_height);
		paramSoLuongThung.setMargins(0, 1, 1, 0);
		paramSoLuong = new TableRow.LayoutParams(colSlLe,row_height);
		paramSoLuong.setMargins(0, 1, 1, 0);
		paramClear = new TableRow.LayoutParams(clearBtnW,row_height);
		paramClear.setMargins(0, 1, 1, 0);
		paramSoLuongDenghi = new TableRow.LayoutParams(colTenSP,row_height);
		paramSoLuongDenghi.setMargins(0, 1, 1, 0);
		paramDonGia = new TableRow.LayoutParams(colTenSP,row_height);
		paramDonGia.setMargins(0, 1, 1, 0);
		paramThanhTien = new TableRow.LayoutParams(colThanhTien,row_height);
		paramThanhTien.setMargins(0, 1, 1, 0);
		paramTon = new TableRow.LayoutParams(colSlTon,row_height);
		paramTon.setMargins(0, 1, 1, 0);
		// The list height is the screen height minus 400 dp converted to pixels and rounded; at
		// density 2.0 that is 800 px, leaving 1280 - 800 = 480 px. If the metrics lookup throws,
		// half the screen height is used instead.
		try
		{
			DisplayMetrics metrics = this.getResources().getDisplayMetrics();
			float otherViewsHeight = 400;
			float density = metrics.density;
			float dpHeight = otherViewsHeight * density;
			int px_other_views_h = (int) (otherViewsHeight * density + 0.5f);
			paramSPList = new TableRow.LayoutParams(screenWidth,screenHeight - px_other_views_h);
		}
		catch(Exception ex)
		{
			paramSPList = new TableRow.LayoutParams(screenWidth,screenHeight/2);
		}
		editMa = new ArrayList<EditText>();
		editTen = new ArrayList<AutoCompleteTextView>();
		editTen2 = new ArrayList<TextView>();
		editDongia = new ArrayList<EditText>();
		editTon = new ArrayList<TextView>();
		editSoluong = new ArrayList<EditText>();
		editSoluongThung = new ArrayList<EditText>();
		editCtkm = new ArrayList<EditText>();
		editXoa = new ArrayList<Button>();
		editThanhtien = new ArrayList<EditText>();
			
		// Cleared here so that the first onStart after creation does not run Khoitao before the
		// catalogue has loaded.
		needToReload = false;
	    
    		//AddControls
		
	    	topLayout = (RelativeLayout) findViewById(R.id.topLayout);
	        tbContent = (TableLayout) findViewById(R.id.tbSpContent);
	        wrapLayout = (LinearLayout) findViewById(R.id.wrapLayout)  ;
	        loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout)  ;
	        phiatren=(LinearLayout) findViewById(R.id.phiatren) ;
	        layoutNhom = (LinearLayout) findViewById(R.id.layoutNhom) ;
	        khInfo = (TextView) findViewById(R.id.khInfo);
	        // A new order is labelled with the current customer's name; an existing one with its
	        // order id.
	        if(dhId.equals(""))
	        	khInfo.setText(info.currentKh.getTenKh());
	        else
	        	khInfo.setText("Đơn hàng:"+dhId);
	    	
	    	listView = (ListView) findViewById(R.id.listView1);
	        btnXoaSearch = (ImageButton) findViewById(R.id.btnXoaSearch);
	        inputSearch = (EditText) findViewById(R.id.inputSearch);
	        btnBackSearch = (Button) findViewById(R.id.btnBackSearch);
	        imgBanh = (Button) findViewById(R.id.imgBanh);
	        imgKeo = (Button) findViewById(R.id.imgKeo);
	        imgPie = (Button) findViewById(R.id.imgPie);
	        imgKhac = (Button) findViewById(R.id.imgKhac);
	        imgHura = (Button) findViewById(R.id.imgHura);
	        imgDD = (Button) findViewById(R.id.imgDD);
	        imgBOSM=(Button) findViewById(R.id.imgBOSM);

	        txtHeaderSanPham = (TextView) findViewById(R.id.txtHeaderSanPham);
	        txtHeaderSanPham.setWidth(colTenSP);
	        txtHeaderTonKho = (TextView) findViewById(R.id.txtHeaderSlThung);
	        txtHeaderTonKho.setWidth(colSlTon);
	        txtHeaderSlLe = (TextView) findViewById(R.id.txtHeaderSlLe);
	        txtHeaderSlLe.setWidth(colSlLe);
	        txtHeaderTT = (TextView) findViewById(R.id.txtHeaderThanhTien);
	        txtHeaderTT.setWidth(colThanhTien);
	        
	        layoutSPList = (LinearLayout) findViewById(R.id.layoutSPList);
	        layoutSPList.setLayoutParams(paramSPList);
	        txtHeaderXoaHet = (TextView) findViewById(R.id.txtHeaderXoaHet);
	        txtHeaderXoaHet.setWidth(clearBtnW-5);
	        
	        layoutSearch = (RelativeLayout) findViewById(R.id.layoutSearch);
	        
	        layoutNhapSanPham = (RelativeLayout) findViewById(R.id.layoutNhapTenSanPham);
	        textNhapSanPham = (AutoCompleteTextView) findViewById(R.id.textNhapSanPham);
	        line1 = (LinearLayout) findViewById(R.id.line1);        
	        line2 = (LinearLayout) findViewById(R.id.line2);        
	        line3 = (LinearLayout) findViewById(R.id.line3);        
	        line4 = (LinearLayout) findViewById(R.id.line4);        
	        line5 = (LinearLayout) findViewById(R.id.line5);
	        ngayNhap = (TextView) findViewById(R.id.NgayNhap);
	        soDonHang = (TextView) findViewById(R.id.SoDonHang);
	        thanhTien = (TextView) findViewById(R.id.ThanhTien);
	        chietKhau = (EditText) findViewById(R.id.ChietKhau);
	        // An empty discount leaves the field's layout default, and TinhTien then treats it as
	        // 0.
	        if(ck.length() > 0)chietKhau.setText(ck);
	        ngayNhap.setText(ngay);
	        soDonHang.setText(dhId);
	        chkIsDonHangLe = (CheckBox) findViewById(R.id.chkIsDonHangLe);
	        chkIsSampling = (CheckBox) findViewById(R.id.chkIsSampling);          
	        btnClear = (Button) findViewById(R.id.btnClear);
	        btnThemSP = (Button) findViewById(R.id.btnKtTonKho);
	        btnApKhuyenMai = (Button) findViewById(R.id.btnApKhuyenMai);
	        btnLuu = (Button) findViewById(R.id.btnLuu);
	        backBtn = (Button) findViewById(R.id.btnBack); 
		// The back button and the system back key both go through finishCus's confirmation dialog.
		backBtn.setOnClickListener(new OnClickListener() {  
			@Override
			public void onClick(View v) {
				finishCus();
			}
		});
		
			// Every editing control below is wired only in edit mode, so in any other mode the
			// table cannot be changed.
			if(capnhat.equals("1")){
				
	        btnLuu.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {				
					// Marks the screen busy before saving; each error path in the save chain calls
					// setDangXuLy(false) to release it.
					if(!dangXuLy)
					{
						setDangXuLy(true);
						clickLuu();
					}
				}
			});
	        btnThemSP.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					LocSanPham("");
				}
			});
	       
	        
	        // Totals are recomputed when the discount field loses focus, not on each keystroke.
	        chietKhau.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(!hasFocus)TinhTien();
				}
			});
	        btnApKhuyenMai.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					clickBtnApKM();
				}
			});
	        // Clearing the table must empty all ten row lists as well as tbContent so indexes stay
	        // aligned. Promotions are marked as not applied because the rows they were computed
	        // from are gone.
	        txtHeaderXoaHet.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					tbContent.removeAllViews();
		        	editMa.clear();
					editTen.clear();
					editTen2.clear();
					editDongia.clear();
					editSoluong.clear();
					editSoluongThung.clear();
					editTon.clear();
					editCtkm.clear();
					editXoa.clear();
					editThanhtien.clear();
					TinhTien();
					apKmF = false;
				}
			});
	        // Each category button opens the search filtered to one product group; tapping the
	        // same group twice in a row is ignored by LocSanPham.
	        imgBanh.setOnClickListener(new  OnClickListener() {
				
				@Override
				public void onClick(View v) {
					LocSanPham(nhomBanh);
				}
			});
	        
	        imgKeo.setOnClickListener(new  OnClickListener() {
				
				@Override
				public void onClick(View v) {
					LocSanPham(nhomKeo);
				}
			});
	        imgPie.setOnClickListener(new  OnClickListener() {
				
				@Override
				public void onClick(View v) {
					LocSanPham(nhomPie);
				}
			});
	        imgKhac.setOnClickListener(new  OnClickListener() {
				
				@Override
				public void onClick(View v) {
					LocSanPham(nhomKhac);
					
				}
			});
	        imgHura.setOnClickListener(new  OnClickListener() {
				
				@Override
				public void onClick(View v) {
					LocSanPham(nhomHura);
				}
			});
	        imgDD.setOnClickListener(new  OnClickListener() {
				
				@Override
				public void onClick(View v) {
					LocSanPham(nhomDD);
				}
			});
	        imgBOSM.setOnClickListener(new  OnClickListener() {
				
				@Override
				public void onClick(View v) {
					LocSanPham(nhomPOSM);
				}
			});
	        
			}
		// Runs in both modes, so the catalogue and the table are loaded even when editing is off.
		LoadSanPhamList();
	}
	
	/**
	 * Shows a progress dialog, loads the catalogue on a worker thread and posts to uiLoadCallback,
	 * which builds the table on the main thread. Any previous save dialog is dismissed first so
	 * two progress dialogs are never stacked.
	 */
	private void LoadSanPhamList()
	{
		
		if(saveDialog != null) saveDialog.dismiss();
		 saveDialog = ProgressDialog.show(this, "Xử lý...",
				 "Đang load thông tin sản phẩm, vui lòng chờ...", true,true);
		 Thread thrd = new Thread()
		 {
			public void run()
			{
				// Looper.prepare gives the worker its own message queue for code that needs one.
				// The looper is quit before loop(), so loop() only delivers what is queued and
				// the thread ends.
				Looper.prepare();
				loadSanPhamList();
				uiLoadCallback.sendEmptyMessage(0);
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		 };
		thrd.start();
	}
	
	/**
	 * Online mode fetches the catalogue for this customer. Offline mode reads the local copy. The
	 * old list is cleared before the variable is replaced.
	 */
	private void loadSanPhamList()
	{
		spAutocompleteList.clear();
		spAutocompleteList = (runOnline)?Sanpham2.getAllSanpham2(info,"",khId) 
				: Sanpham2.getAllSanpham2_Offline(NhapDonHangActivity.this, info);
		// While online, the fetched list is also passed to ODBH.DongBoXuong_SanPham, except when
		// LoginActivity.dangDongBoXuong is set.
		if(runOnline && !LoginActivity.dangDongBoXuong) // neu che do dang ket noi internet --> se dong bo du lieu tu server ve 
			ODBH.DongBoXuong_SanPham(NhapDonHangActivity.this, info, spAutocompleteList);
		Log.d("NhapDonHangActivity","loadSanPhamList: So luong san pham = " + spAutocompleteList.size());
	
	}
	
	/**
	 * Created on the main thread, so handleMessage runs there and may touch views. Khoitao must
	 * run only after the catalogue is loaded, because it builds the autocomplete and suggested
	 * rows from spAutocompleteList.
	 */
	private Handler uiLoadCallback = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if(saveDialog != null) saveDialog.dismiss();
			
			 Khoitao();
		}
	};
	
	/**
	 * Entry point for saving and for the second pass after promotions are applied. It recomputes
	 * totals, gathers the regular rows and either reports that no row has a quantity or hands the
	 * list to luu2.
	 */
	private void clickLuu()
	{
		Log.d("NhapDonHangActivity","btnLuu: onClick...");
		TinhTien();
		List<SanPham> spList = createSpList();
		if(spList.size()==0)
		{
			Log.d("NhapDonHangActivity","btnLuu: onClick: Khong san pham nao duoc nhap so luong.");
			ThongBao("Lỗi...", "Không có sản phẩm nào được nhập số lượng");
			setDangXuLy(false);
		}
		else
		{
			Log.d("NhapDonHangActivity","btnLuu: onClick: sp size = " + spList.size());
			Log.d("NhapDonHangActivity","btnLuu: onClick: Check san pham trung ma.");
			luu2(spList);
		}
	}
	
	/**
	 * Without applied promotions, the user is asked first: yes runs the promotion flow, which
	 * comes back to clickLuu with apKmF set. No saves immediately with whatever ctkmList already
	 * holds. Rows with the same product code are merged before any save.
	 */
	private void luu2(final List<SanPham> spList)
	{
		if(apKmF == false){
			AlertDialog.Builder ab=new AlertDialog.Builder(this);
			ab.setTitle("Thông báo");
			ab.setMessage("Đơn hàng chưa áp khuyến mại, bạn có muốn áp khuyến mại cho đơn hàng?");
			ab.setPositiveButton("Có", new DialogInterface.OnClickListener() {  
				@Override
				public void onClick(DialogInterface dialog, int whichButton)  
				{       
					apkm2(spList);
				}  
			});  
			
			// Saving without promotions still merges duplicate codes so the saved order has one
			// line per product.
			ab.setNegativeButton("Không", new DialogInterface.OnClickListener() {  
				@Override
				public void onClick(DialogInterface dialog, int whichButton)  
				{
					saveDialog = ProgressDialog.show(NhapDonHangActivity.this, "Xử lý...",
							"Đang lưu đơn hàng, vui lòng đợi...", true,true);
					Log.d("Congdonsoluong", "congdontruoc khi apkm");
					congDonSoLuong(spList);
					Save(spList, ctkmList);
				}  
			}); 
			
			ab.show();
	 	}
		else
		{
			saveDialog = ProgressDialog.show(this, "Xử lý...",
					"Đang lưu đơn hàng, vui lòng đợi...", true,true);
			congDonSoLuong(spList);
			Log.d("Congdonsoluong", "congdontruoc sau khi ap");
			Save(spList, ctkmList);
		}
	}
	/**
	 * Merges duplicate codes, then refuses to fetch promotions while any regular row asks for more
	 * than its stock, unless the server has just answered that its stock is enough (tonOK, used
	 * once). All such product names are listed in one message and the busy state is released.
	 */
	private void apkm2(List<SanPham> spList)
	{
		Log.d("NhapDonHangActivity","apkm2: ap khuyen mai....");
		boolean daKiemTon = tonOK;
		tonOK = false;
		congDonSoLuong(spList);
	   	List<String> spthieuton = new ArrayList<String>();
	   	boolean flag = true;
	   	for(int i = 0; i < spList.size(); i++)
	   	{
	   		SanPham sp = spList.get(i);
	   		Log.d("NhapDonHangActivity","apkm2: km = " + sp.getCtkm());
	   		if(sp.getCtkm().trim().length() > 0) continue; //neu la hang km thi bo qua
	   		Log.d("NhapDonHangActivity","apkm2: o sp binh thuong. sl = " + sp.getSoluong() + ", ton = " + sp.getTon());
	   		if(!daKiemTon && Double.parseDouble(sp.getSoluong())>Double.parseDouble(sp.getTon()))
	   		{
	   			Log.d("NhapDonHangActivity","apkm2: sl > ton");
	   			flag = false;
	   			spthieuton.add(sp.getTensp());
	   		}
	   	}
		if(flag == false)
		{
			String tb = "Các sản phẩm sau không đủ tồn kho:";
			for (int i = 0; i < spthieuton.size(); i++) {
				tb += "\n\t'"+spthieuton.get(i)+"'";
			}
			ThongBao("Lỗi...", tb);
			setDangXuLy(false);
			return;
		}
		apKmDialog = ProgressDialog.show(this, "Xử lý...",
				 "Đang kiểm tra khuyến mại, vui lòng chờ...", true,true);
		ApKhuyenMai(spList);
	}
	
	/**
	 * Merges rows that share a product code into the first one, adding their quantities and
	 * removing the later rows from the list. For example, [A:2, B:1, A:3] becomes [A:5, B:1]. Both
	 * the list and the first SanPham are changed in place.
	 */
	private void congDonSoLuong(List<SanPham> spList)
	{
	   	for(int i = 0; i < spList.size() - 1; i++) {
	   		SanPham sp1 = spList.get(i);
	   		for(int j = i + 1; j < spList.size(); j++) {
	   			SanPham sp2 = spList.get(j);
	   			if(sp2.getMasp().equals(sp1.getMasp())) {
	   				// Quantities are parsed as whole numbers; text that does not parse as an int
	   				// throws NumberFormatException here.
	   				int sl = Integer.parseInt(sp1.getSoluong()) + Integer.parseInt(sp2.getSoluong());
	   				sp1.setSoluong(String.valueOf(sl));
	   				spList.remove(j);
	   				// After a removal the next element has shifted into slot j, so j is stepped
	   				// back to examine it.
	   				j--;
	   			}
	   		}
	   		
	   	}


	}
	@Override
	protected void onStart() {
		super.onStart();
			if(needToReload)
			{
				needToReload = false;
				Khoitao();
			}
			else
			{
				setDangXuLy(false);
			}
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
	
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	
	}
	
	/**
	 * Recomputes each row's line total and the discounted grand total. The discount is a
	 * whole-number percent, and a blank or unparsable value counts as 0. Example: one row with
	 * quantity 3 at price 10000 gives 30000, a discount of 10 removes 3000, and the total shows
	 * "27,000  vnđ".
	 */
	public void TinhTien(){
		String ck = this.chietKhau.getText().toString().trim();
		if(ck.length() == 0)ck = "0";
		int _ck = 0;
		try
		{
			_ck = Integer.parseInt(ck);
		}
		catch(Exception ex){}
		double sum = 0;
		if(editSoluong.size() > 0){
			for(int i = 0; i < editSoluong.size(); i++){
				String slg = editSoluong.get(i).getText().toString().trim().replaceAll(",", "");			
				double _slg = 0;
				try
				{
					_slg = Double.parseDouble(slg);
				}
				catch(Exception ex){}
				double tt = 0;
				// Only rows with a positive quantity and no promotion scheme add to the total, so
				// promotion rows never add money.
				if(_slg > 0 && editCtkm.get(i).getText().toString().trim().length() <= 0){
					String dg = editDongia.get(i).getText().toString().trim().replace(",", "");
					double _dg = 0;
					try
					{
						_dg = Double.parseDouble(dg);
					}
					catch(Exception ex){}
					Log.d("NhapDonHangActivity.TinhTien", "row[" + i + "] slg = " + _slg + "");
					Log.d("NhapDonHangActivity.TinhTien", "row[" + i + "] dg = " + _dg + "");
					Log.d("NhapDonHangActivity.TinhTien", "row[" + i + "] tt = " + (_slg*_dg));
					tt = _slg * _dg;
					sum +=tt;
				}
				// Rows that add nothing get an empty total cell instead of 0.
				editThanhtien.get(i).setText(tt > 0 ? Model.df0.format(tt) : "");
			}
		}
		// sum is a double, so the percentage is taken without integer truncation.
		sum = sum - ((_ck*sum)/100);	
		// Grouping uses ',' and decimals use '.', whatever the default locale. LuuThongTinDonHang
		// relies on this when it strips the commas and the " vnđ" suffix to recover the number.
		DecimalFormat df0 = new DecimalFormat("###,###,###");
        DecimalFormatSymbols decimalSymbol = new DecimalFormatSymbols(Locale.getDefault());
        decimalSymbol.setDecimalSeparator('.');
        decimalSymbol.setGroupingSeparator(',');
        df0.setDecimalFormatSymbols(decimalSymbol);
        String tt = df0.format(sum) + "  vnđ";
        this.thanhTien.setText(tt);
	}
    
    /**
     * Runs getKhuyenMai off the main thread and posts to apKmCallback when it finishes. The caller
     * must have shown apKmDialog, which the callback dismisses.
     */
    public void ApKhuyenMai(final List<SanPham> spList){
			
			 Thread thrd = new Thread()
			 {
				public void run()
				{
					Looper.prepare();
					getKhuyenMai(spList);
					apKmCallback.sendEmptyMessage(0);
					Looper.myLooper().quitSafely();
					Looper.loop();
				}
			 };
			thrd.start();
	}
    /**
     * Passes the sampling and retail-order checkbox states to the promotion lookup. Online mode
     * also passes the current order id, offline mode an empty one. The result replaces the static
     * ctkmList.
     */
    private void getKhuyenMai(List<SanPham> spList){
    	boolean isSampling = chkIsSampling.isChecked();
		boolean isDonHangLe = chkIsDonHangLe.isChecked();
    	ctkmList = (runOnline)?KhuyenMai.getAllKhuyenMai(info,khId, ngayNhap.getText().toString(),spList,"0","",isDonHangLe,isSampling,dhId)
    			:KhuyenMai.getAllKhuyenMai_Offline(NhapDonHangActivity.this, info, khId, ngayNhap.getText().toString(),
    					spList, "0", "", isDonHangLe, isSampling, "");
    }
    /**
     * Saves on a worker thread. LuuThongTinDonHang leaves result, message and possibly dhId in
     * fields, which uiSaveCallback reads once the message arrives.
     */
    public void Save(final List<SanPham> spList, final List<Ctkhuyenmai> ctkmList){
		
		 Thread thrd = new Thread()
		 {
			public void run()
			{
				Looper.prepare();
				LuuThongTinDonHang(spList, ctkmList,getDateTime());
				uiSaveCallback.sendEmptyMessage(0);
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		 };
		thrd.start();
}
    /**
     * Success needs result "1" and a non-empty dhId, which a new order only gets from the save
     * response. On success the message goes to DonHangListActivity (update) or MainActivity (new
     * order) and the screen closes. Otherwise the error is shown and the busy state released.
     */
    private Handler uiSaveCallback = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if(saveDialog != null)saveDialog.dismiss();
			if(result.equals("1") && !dhId.equals(""))
			{
				if(flagUpdate){
					DonHangListActivity.message = message;
					DonHangListActivity.needToReloadDonHangList = true;
				}else{
					MainActivity.message = message;
				}
				flagUpdate = false;
				finish();
			}
			else
			{
				flagUpdate = false;
				ThongBao("Lỗi...", message);
				setDangXuLy(false);
			}
		}
	};
	/**
	 * Decides what to do with the promotion results on the main thread. A null list is treated as
	 * empty, so an order with no matching promotion is marked as applied and saved directly.
	 */
	private Handler apKmCallback = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if(apKmDialog != null)apKmDialog.dismiss();
			if(ctkmList == null)ctkmList = new ArrayList<Ctkhuyenmai>();
			// A single entry flagged error marks a failed server call; the busy state is released
			// and a connection error is shown.
			if(ctkmList.size()==1 && ctkmList.get(0).error==true)
			{
				setDangXuLy(false);
				try
				{
					ThongBao("Thông báo","Không thể kết nối server! \n Vui lòng kiểm tra tình trạng mạng");
				}
				catch(Exception ex){}
				return;
			}
			// The first entry's trungbay flag sends the flow to the display-programme choice in
			// TraTrungBay.
			boolean traTrungBay = false;
			if(ctkmList.size() > 0)
				traTrungBay = ctkmList.get(0).trungbay;
			Log.d("NhapDonHangActivity.apKmCallback", "trưng bày = " + traTrungBay);
			if(traTrungBay)
				TraTrungBay();
			else
				if(ctkmList.size() > 0)
				{
					// If any promotion has getDungSanpham2() or getChonSanpham2() equal to "1",
					// the order goes to KhuyenMaiActivity with its context. The screen stays busy
					// until onStart runs on return.
					boolean dungsp = false;
					for (int i=0; i< ctkmList.size(); i++) {
						Ctkhuyenmai ctkm = ctkmList.get(i);
						if(ctkm.getDungSanpham2().equals("1") || ctkm.getChonSanpham2().equals("1"))
							dungsp = true;
					}
					if(dungsp==true)
					{
						Intent intent = new Intent(NhapDonHangActivity.this, KhuyenMaiActivity.class);
						KhuyenMaiActivity.runOnline = runOnline;
						intent.putExtra("info", info);
						intent.putExtra("SoDonHang", dhId);
						intent.putExtra("khId", khId);
						intent.putExtra("ChietKhau", chietKhau.getText().toString());
						intent.putExtra("ngaynhap",ngayNhap.getText().toString().trim());
						intent.putExtra("IsSampling",chkIsSampling.isChecked());
						intent.putExtra("IsDonHangLe",chkIsDonHangLe.isChecked());
						startActivity(intent);
					}
					else
					{
						// Otherwise the promotion rows are added to the table here, apKmF is set
						// and clickLuu runs again, which now saves without asking.
						ThemSanPham_KhuyenMai();
						apKmF = true;	
						clickLuu();
					}
				}
				else 
				{
					apKmF = true;	
					clickLuu();
				}
		}
	};
	
	
	
	/**
	 * With several display programmes the user picks one from a single-choice list of their scheme
	 * names; with one it is taken directly. The chosen entry goes to cttb, ctkmList is emptied so
	 * no promotion rows are added, and the order is saved.
	 */
	protected void TraTrungBay() {
		if(ctkmList != null && ctkmList.size() > 0){
				if(ctkmList.size() > 1){
					CharSequence[] AuditModels = new CharSequence[ctkmList.size()];
			        for (int i=0; i< ctkmList.size(); i++) {
			        	Ctkhuyenmai ctkm = ctkmList.get(i);			        	
			            AuditModels[i] = ctkm.getScheme();
			        }
					AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
					alt_bld.setTitle("Chọn CTTB Muốn Áp");			       
					alt_bld.setSingleChoiceItems(AuditModels, -1, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int item) {
			            	dialog.dismiss();
			            	// The index from the dialog matches ctkmList because the choice list
			            	// was built from it in the same order.
			            	cttb = ctkmList.get(item);
			            	ctkmList.clear();
			        		apKmF = true;
			            	clickLuu();
			            }
			        });
			        AlertDialog alert = alt_bld.create();
			        alert.show();
				}
				else{
					cttb = ctkmList.get(0);
					ctkmList.clear();
					apKmF = true;
					clickLuu();
				}
		}
	}

	/**
	 * Runs on the worker thread. An empty dhId creates a new order through Save (online or
	 * offline); otherwise Update.CapNhatDonHang changes the existing one. The response array gives
	 * result in [0] and message in [1]; a new order also returns its id in [2].
	 */
	private void LuuThongTinDonHang(List<SanPham> spList, List<Ctkhuyenmai> ctkmList, String dateTime)
	{
		if(dhId.equals(""))
		{
			flagUpdate = false;
			Save save = new Save();
			save.setKhId(khId);
			save.setDdkdId(info.ddkdId);
			save.setnppId(info.nppId);
			save.isSampling = chkIsSampling.isChecked();
			save.isDonHangLe = chkIsDonHangLe.isChecked();			
			save.cttb = cttb;
			String tt = "0";
			// The total is recovered from the label TinhTien wrote: "27,000  vnđ" loses its
			// commas, is cut before " vnđ" and trimmed to "27000". If the suffix is missing, "0"
			// is sent.
			String tongTien = thanhTien.getText().toString().trim().replaceAll(",","");
			if(tongTien.length() > 0 
					&& tongTien.indexOf(" vnđ") >= 0)tt = tongTien.substring(0, tongTien.indexOf(" vnđ")).trim();
			save.setTonggiatri(tt);
			String ck = chietKhau.getText().toString().trim();
			if(ck.length() > 0){
				ck = ck.replaceAll(",", "");
			}
			else{
				ck = "0";
			}
			save.setChietkhau(ck);
			// The activity is passed as the context for the save call in both modes.
			String[] results = (runOnline) ? save.LuuDonHang(info, spList, ctkmList,ngayNhap.getText().toString(),NhapDonHangActivity.this)
					:save.LuuDonHang_Offline(NhapDonHangActivity.this, info, spList, ctkmList, ngayNhap.getText().toString());
    		result = results[0];
    		message = results[1];
    		// Storing the new id lets uiSaveCallback recognise success, since it requires a
    		// non-empty dhId.
    		dhId = results[2].trim();
		}
		else
		{
			// The update path has only an online call; runOnline is not consulted here.
			flagUpdate = true;
			Update save = new Update();
			save.setKhId(khId);
			save.setDdkdId(info.ddkdId);
			save.setnppId(info.nppId);
			save.isSampling = chkIsSampling.isChecked();
			save.isDonHangLe = chkIsDonHangLe.isChecked();	
			save.cttb = cttb;
			String tt = "0";
			String tongTien = thanhTien.getText().toString().trim().replaceAll(",","");
			if(tongTien.length() > 0 
					&& tongTien.indexOf(" vnđ") >= 0)tt = tongTien.substring(0, tongTien.indexOf(" vnđ")).trim();
			save.setTonggiatri(tt);
			String ck = chietKhau.getText().toString().trim();
			if(ck.length() > 0){
				ck = ck.replaceAll(",", "");
			}
			else{
				ck = "0";
			}
			save.setChietkhau(ck);
    		String[] results = save.CapNhatDonHang(info, dhId, spList, ctkmList, ngayNhap.getText().toString(),NhapDonHangActivity.this); 
    		result = results[0];
    		message = results[1];
		}	
	}

	

	
	
	/**
	 * Collects the regular rows that have both a quantity and a product name, with commas removed
	 * from number fields. Promotion rows (non-empty scheme) and blank rows are skipped. The result
	 * also replaces dh_spList, so a later rebuild or server stock check uses the same rows.
	 */
	private List<SanPham> createSpList()
	{
		List<SanPham> spList = new ArrayList<SanPham>();	
		for(int i = 0; i < editSoluong.size(); i++){		
			// Rows filled in by ThemSanPham_KhuyenMai carry a scheme text and must not be sent as
			// ordered products.
			if(editCtkm.get(i).getText().toString().trim().length()<=0 ){ //Neu khong phai la Ctkhuyenmai thi ghi vao spList
				String slg = editSoluong.get(i).getText().toString().trim().replaceAll(",", "");
				if(slg.length() > 0 && editTen.get(i).getText().toString().trim().length() >0)
				{
					SanPham sanp = new SanPham();
					String ma = editMa.get(i).getText().toString().trim();
					String ten = editTen.get(i).getText().toString().trim();
					String tonkho = editTon.get(i).getText().toString().trim().replaceAll(",", "");
					String dongia = editDongia.get(i).getText().toString().trim().replaceAll(",", "");
					String ctkm = editCtkm.get(i).getText().toString().trim();					
					sanp.setMasp(ma);
					sanp.setTensp(ten);
					sanp.setTon(tonkho);
					sanp.setDongia(dongia);
					sanp.setSoluong(slg);
					sanp.setSoluongThung(editSoluongThung.get(i).getText().toString().trim().replace(",", ""));
					sanp.setCtkm(ctkm);
					spList.add(sanp);
				}
			}	
		}
		// The new list object becomes dh_spList; the old one is emptied first.
		dh_spList.clear();
		dh_spList = spList;
		return spList;
	}
	/**
	 * Rebuilds the whole table on the main thread. Existing rows are dropped from tbContent and
	 * all ten lists. Rows come from dh_spList when it has entries, otherwise from catalogue
	 * products with a positive suggested quantity, and then the promotion rows from ctkmList are
	 * added. If apKmF is already set the rebuilt order goes straight to clickLuu; otherwise the
	 * busy state set at the start is released.
	 */
	private void Khoitao(){
		setDangXuLy(true);
		
		tbContent.removeAllViews();
		editMa.clear();
		editTen.clear();
		editTen2.clear();
		editDongia.clear();
		editSoluong.clear();
		editSoluongThung.clear();
		editTon.clear();
		editCtkm.clear();
		editXoa.clear();
		editThanhtien.clear();

		Log.d("Khoitao", "1.3");
		String item[] = new String[spAutocompleteList.size()];
		spArr = new CharSequence[spAutocompleteList.size()];
		for (int i = 0; i < spAutocompleteList.size(); i++) {
			Sanpham2 spDetail = spAutocompleteList.get(i);
			// Autocomplete items read "name -- price -- available -- code", so the code is part of
			// the text each item can be matched on.
			item[i] = spDetail.getTen() + " -- " + spDetail.getDongia()
					+ " -- " + spDetail.getAvailable()+ " -- " + spDetail.getMa();
			spArr[i] = spDetail.getTen() + " - " + spDetail.getDongia() + " - "
					+ spDetail.getAvailable();
		}

		List<String> myList = new ArrayList<String>();
		for (int i = 0; i < item.length; i++) {
			myList.add(item[i]);
		}
		// One adapter is shared by the search field and every name field created in this pass.
		FilterWithSpaceAdapter<String> myAutoCompleteAdapterFilter = new FilterWithSpaceAdapter<String>(
				this, R.layout.option_dropdown, item);
		
		textNhapSanPham.setTextSize(ROW_TEXT_SIZE);
		textNhapSanPham.setThreshold(1);
		textNhapSanPham.setDropDownWidth(LayoutParams.FILL_PARENT);
		textNhapSanPham.addTextChangedListener(this);
		textNhapSanPham.setAdapter(myAutoCompleteAdapterFilter);
		Log.d("Khoitao", "3");
		// A non-empty dh_spList restores the rows exactly as last entered, keeping their
		// quantities and stored stock.
		if (dh_spList.size() > 0) {
			Log.d("Khoitao", "4");
			for (int i = 0; i < dh_spList.size(); i++) {
				// new row
				TableRow row = new TableRow(this);
				// Each row is built in the same order across all ten lists, so its index is the
				// same everywhere.
				row.setBaselineAligned(false);
				row.setLayoutParams(paramRow);
				SanPham dh_spDetail = dh_spList.get(i);
				EditText editMaSP = createEditMaSP(dh_spDetail.getMasp());
				editMa.add(editMaSP);

				AutoCompleteTextView editTenSP = createEditTenSP(
						dh_spDetail.getTensp(), myAutoCompleteAdapterFilter);
				editTen.add(editTenSP);
				
				TextView editBtnTen = createEditBtnTenSP(dh_spDetail.getTensp(),true);
				editTen2.add(editBtnTen);
				
				Button editBtnClear = createBtnClear(View.VISIBLE);
				editXoa.add(editBtnClear);				
				
				EditText editDongiaSP = createEditDongiaSP(dh_spDetail.getDongia());
				editDongia.add(editDongiaSP);

				TextView editTonSP = createEditTon(dh_spDetail.getTon(),false);
				editTon.add(editTonSP);
				
				EditText editSoluongSP = createEditSoluongSP(dh_spDetail.getSoluong(), true);
				editSoluong.add(editSoluongSP);
				
				EditText editSoluongThungSP = createEditSoluongThungSP(dh_spDetail.getSoluongThung(),false);
				editSoluongThung.add(editSoluongThungSP);

				// The scheme field stays empty for regular rows; its text is how TinhTien,
				// createSpList and apkm2 tell promotion rows apart.
				EditText editCtkmSP = new EditText(this);
				editCtkmSP.setWidth((int) dip2px(150));
				editCtkmSP.setEnabled(false);
				editCtkmSP.setTextSize(ROW_TEXT_SIZE);
				editCtkmSP.setTextColor(NORMAL_ROW_TEXT_COLOR);
				editCtkm.add(editCtkmSP);

				EditText editThanhTienSP = createEditThanhTien("");
				editThanhtien.add(editThanhTienSP);

				// add to row
				row.addView(editBtnTen);
				row.addView(editTonSP);
				row.addView(editSoluongSP);
				row.addView(editThanhTienSP);
				row.addView(editBtnClear);
				

				tbContent.addView(row);

			}
			TinhTien();
		} else {
			for (int i = 0; i < spAutocompleteList.size(); i++) {
				Sanpham2 _sp = spAutocompleteList.get(i);
				// Only products whose getDenghi() is above zero become starting rows, with an
				// empty quantity; getDenghi() must parse as an int.
				if(Integer.parseInt(_sp.getDenghi())>0)
				{
					// new row
					TableRow row = new TableRow(this);
					row.setBaselineAligned(false);
					row.setLayoutParams(paramRow);
					EditText editMaSP = createEditMaSP(_sp.getMa());
					editMa.add(editMaSP);
		
					AutoCompleteTextView editTenSP = createEditTenSP(
							_sp.getTen(), myAutoCompleteAdapterFilter);
					editTen.add(editTenSP);
					
					TextView editBtnTen = createEditBtnTenSP(_sp.getTen(),true);
					editTen2.add(editBtnTen);
					
					Button editBtnClear = createBtnClear(View.VISIBLE);
					editXoa.add(editBtnClear);				
					
					EditText editDongiaSP = createEditDongiaSP(_sp.getDongia());
					editDongia.add(editDongiaSP);
		
					TextView editTonSP = createEditTon(_sp.getAvailable_F(),false);
					editTon.add(editTonSP);
					
					EditText editSoluongSP = createEditSoluongSP("", true);
					editSoluong.add(editSoluongSP);
					
					EditText editSoluongThungSP = createEditSoluongThungSP("",false);
					editSoluongThung.add(editSoluongThungSP);
		
					EditText editCtkmSP = new EditText(this);
					editCtkmSP.setWidth((int) dip2px(150));
					editCtkmSP.setEnabled(false);
					editCtkmSP.setTextSize(ROW_TEXT_SIZE);
					editCtkmSP.setTextColor(NORMAL_ROW_TEXT_COLOR);
					editCtkm.add(editCtkmSP);
		
					EditText editThanhTienSP = createEditThanhTien("");
					editThanhtien.add(editThanhTienSP);
		
					// add to row
					row.addView(editBtnTen);
					row.addView(editTonSP);
					row.addView(editSoluongSP);
					row.addView(editThanhTienSP);
					row.addView(editBtnClear);
		
					tbContent.addView(row);
				}
				
			}
			TinhTien();
		}
		// Promotion rows are appended after the regular rows, reusing trailing blank rows first.
		ThemSanPham_KhuyenMai();
		if(apKmF)clickLuu();
		else setDangXuLy(false);
		tbContent.refreshDrawableState();
	}
	
	/**
	 * Appends one read-only promotion row with the given name, quantity and scheme text, coloured
	 * with the promotion colours and with its delete button hidden. It adds to all ten lists in
	 * the same order as the regular rows so indexes stay aligned.
	 */
	public void ThemSanPhamKMRow(String ten, String soluong, String ctkm)
	{
		// new row
		TableRow row = new TableRow(this);
		row.setBaselineAligned(false);
		row.setLayoutParams(paramRow);

		EditText editMaSP = createEditMaSP("");
		editMa.add(editMaSP);

		int colW = (int) dip2px(150);
		AutoCompleteTextView editTenSP = new AutoCompleteTextView(this);
		editTenSP.setWidth(colW);
		editTenSP.setTextSize(ROW_TEXT_SIZE);
		editTenSP.setTextColor(this.KM_ROW_TEXT_COLOR);
		editTenSP.setThreshold(1);
		editTenSP.setDropDownWidth(LayoutParams.FILL_PARENT);
		editTenSP.addTextChangedListener(this);
		editTenSP.setEnabled(false);
		editTenSP.setText(ten);
		editTen.add(editTenSP);
		
		TextView editBtnTen = createEditBtnTenSP(ten,false);
			editBtnTen.setBackgroundColor(KM_ROW_BG_COLOR);
			editBtnTen.setTextColor(this.KM_ROW_TEXT_COLOR);
		editTen2.add(editBtnTen);
		
		// Promotion rows have no delete button; they are only removed by clearing the table or
		// rebuilding it.
		Button editBtnClear = createBtnClear(View.GONE);
		editXoa.add(editBtnClear);				
		
		EditText editDongiaSP = createEditDongiaSP("");
		editDongia.add(editDongiaSP);
		
		EditText editTonSP = createEditTon("",false);
			editTonSP.setBackgroundColor(KM_ROW_BG_COLOR);
			editTonSP.setTextColor(this.KM_ROW_TEXT_COLOR);
		editTon.add(editTonSP);
		
		EditText editSoluongSP = createEditSoluongSP(soluong, false);
			editSoluongSP.setTextColor(KM_ROW_TEXT_COLOR);
		editSoluong.add(editSoluongSP);
		
		EditText editSoluongThungSP = createEditSoluongThungSP("",false);
		editSoluongThung.add(editSoluongThungSP);

		EditText editCtkmSP = new EditText(this);
		editCtkmSP.setWidth((int) dip2px(150));
		editCtkmSP.setEnabled(false);
		editCtkmSP.setTextSize(ROW_TEXT_SIZE);
		editCtkmSP.setText(ctkm);
		editCtkmSP.setTextColor(NORMAL_ROW_TEXT_COLOR);
		editCtkm.add(editCtkmSP);			

		EditText editThanhTienSP = createEditThanhTien("");
			editThanhTienSP.setBackgroundColor(KM_ROW_BG_COLOR);
			editThanhTienSP.setTextColor(KM_ROW_TEXT_COLOR);
		editThanhtien.add(editThanhTienSP);
		
		// add to row
		row.addView(editBtnTen);
		row.addView(editTonSP);
		row.addView(editSoluongSP);
		row.addView(editThanhTienSP);
		row.addView(editBtnClear);
		
		tbContent.addView(row);
		
		tbContent.refreshDrawableState();
	}
	/**
	 * Writes every promotion in ctkmList into the table, starting just after the last row with a
	 * name. Blank rows at that point are overwritten and locked; once they run out, new rows are
	 * appended with ThemSanPhamKMRow.
	 */
	public void ThemSanPham_KhuyenMai(){
		// theEnd ends one past the last named row. For example, with five rows and names only in
		// rows 0 and 1, theEnd is 2, so a promotion giving two products fills rows 2 and 3.
		int theEnd = 0;
		for(int i = 0; i < this.editTen.size(); i++){
			if(this.editTen.get(i).getText().toString().trim().length() > 0){
				theEnd = i + 1;
			}
		}
		
		for (int i = 0; i < ctkmList.size(); i++) {
			Ctkhuyenmai ct = ctkmList.get(i);
			Log.d("NhapDonHangActivity.ThemSanPham_KhuyenMai",
					"Loai: "+ct.getLoai()+" -  Hinh thuc: "+ct.getHinhthuc()+" -- Loai CT: "+ct.getLoaiCT());
			// Type "3" gives product lines. Other types give one line carrying the scheme and
			// getTongtien() in the quantity cell.
			if (ct.getLoai().equals("3")) { // KHONG TONG TIEN -> THEM SAN PHAM KM
				String ss[] = new String[ct.getSanpham2().split(";").length];
				String[] spCodinh;

				// Hinhthuc "1" takes the fixed product list from getSanpham2(); any other value
				// takes the user's picks from getSanpham2Selected(). Entries are separated by ";".
				if (ct.getHinhthuc().equals("1")) // LAY SP CO DINH
					spCodinh = ct.getSanpham2().split(";");
				else
					// LAY SP CHON
					spCodinh = ct.getSanpham2Selected().split(";");

				for (int k = 0; k < spCodinh.length; k++) {
					// Each entry must read "name -- quantity"; an entry without " -- " leaves
					// spDetail with one element, and reading index 1 throws.
					String[] spDetail = spCodinh[k].split(" -- ");
					// A blank row past the last named row is reused by rewriting its text and
					// locking every cell, so no extra row is added.
					if (theEnd < this.editTen.size()) {
						editTen.get(theEnd).setText(spDetail[0]);
						editTen2.get(theEnd).setText(spDetail[0]);
						editSoluong.get(theEnd).setText(spDetail[1]);
						editCtkm.get(theEnd).setText(ct.getScheme());
						editThanhtien.get(theEnd).setText("");
						editTen.get(theEnd).setEnabled(false);
						editTen2.get(theEnd).setEnabled(false);
						editSoluongThung.get(theEnd).setEnabled(false);
						editSoluong.get(theEnd).setEnabled(false);
						editDongia.get(theEnd).setEnabled(false);
						editTon.get(theEnd).setEnabled(false);
						editCtkm.get(theEnd).setEnabled(false);
						editXoa.get(theEnd).setEnabled(false);
						editThanhtien.get(theEnd).setEnabled(false);
						editTen2.get(theEnd).setBackgroundColor(KM_ROW_BG_COLOR);
						editTen2.get(theEnd).setTextColor(KM_ROW_TEXT_COLOR);
						editSoluong.get(theEnd).setBackgroundColor(KM_ROW_BG_COLOR);
						editSoluong.get(theEnd).setTextColor(KM_ROW_TEXT_COLOR);
						editSoluongThung.get(theEnd).setBackgroundColor(KM_ROW_BG_COLOR);
						editSoluongThung.get(theEnd).setTextColor(KM_ROW_TEXT_COLOR);
						editThanhtien.get(theEnd).setTextColor(KM_ROW_TEXT_COLOR);
						editThanhtien.get(theEnd).setBackgroundColor(KM_ROW_BG_COLOR);
						editXoa.get(theEnd).setVisibility(View.GONE);
					} 
					else 
					{
						ThemSanPhamKMRow(spDetail[0], spDetail[1],ct.getScheme());
					}
					theEnd++;
				} // END For spCodinh
			} else {
				// Amount-type promotions put the scheme in the name cell and the amount in the
				// quantity cell. TinhTien skips these rows because their scheme field is set.
				if (theEnd < this.editTen.size()) {
					// MH THANH TONG TIEN -> THEM DONG
					// THONG TIN CHUONG TRINH KM VAO
					editTen2.get(theEnd).setText(ct.getScheme());
					editSoluong.get(theEnd).setText(ct.getTongtien());
					editCtkm.get(theEnd).setText(ct.getScheme());
					editTen.get(theEnd).setEnabled(false);
					editTen2.get(theEnd).setEnabled(false);
					editSoluong.get(theEnd).setEnabled(false);
					editSoluongThung.get(theEnd).setEnabled(false);
					editDongia.get(theEnd).setEnabled(false);
					editTon.get(theEnd).setEnabled(false);
					editCtkm.get(theEnd).setEnabled(false);
					editXoa.get(theEnd).setEnabled(false);
					editTen2.get(theEnd).setBackgroundColor(KM_ROW_BG_COLOR);
					editTen2.get(theEnd).setTextColor(KM_ROW_TEXT_COLOR);
					editSoluong.get(theEnd).setBackgroundColor(KM_ROW_BG_COLOR);
					editSoluong.get(theEnd).setTextColor(KM_ROW_TEXT_COLOR);
					editSoluongThung.get(theEnd).setBackgroundColor(KM_ROW_BG_COLOR);
					editSoluongThung.get(theEnd).setTextColor(KM_ROW_TEXT_COLOR);
					editXoa.get(theEnd).setVisibility(View.GONE);
					editThanhtien.get(theEnd).setBackgroundColor(KM_ROW_BG_COLOR);
					editThanhtien.get(theEnd).setTextColor(KM_ROW_TEXT_COLOR);					
				} else {
					ThemSanPhamKMRow(ct.getScheme(), ct.getTongtien(), ct.getScheme());
				}
				theEnd++;
			}
		} // kt for
		
		tbContent.refreshDrawableState();
	}

	/**
	 * Formats today's date as day-month-year for the save call.
	 */
	private String getDateTime() {
		DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
		Date date = new Date();
		return dateFormat.format(date);
	}
	/**
	 * The activity is registered as a text watcher on name fields and the search box, but its
	 * callbacks do nothing.
	 */
	@Override
	public void afterTextChanged(Editable s) {

	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}
	/**
	 * Converts density-independent pixels to pixels; for example 150 dp at density 2.0 gives 300
	 * px.
	 */
	public float dip2px(float value) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float fpixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, metrics);
		return fpixels;
	}
	/**
	 * Opens the search to replace the product of one row. The row index is found by looking up the
	 * tapped view in editTen2, so it stays correct after rows are inserted or removed. All
	 * catalogue products are listed, with no group or stock filter.
	 */
	public void NhapSanPham(View v)
	{
		int k = this.editTen2.indexOf(v);
		this.currentPos = k;
		spSearchList = new ArrayList<Sanpham2>();
		spMaSearchList = new ArrayList<String>();
		List<String> spSearchIdList = new ArrayList<String>();
		for (int i = 0; i < spAutocompleteList.size(); i++)
		{
			Sanpham2 spDetail = spAutocompleteList.get(i);
			spSearchList.add(spDetail);
			spMaSearchList.add(spDetail.getMa());
		}
		setDangXuLy(true);
		layoutSearch.setVisibility(View.VISIBLE);
		layoutNhapSanPham.setVisibility(View.GONE);
		topLayout.setVisibility(View.GONE);
		Search("");
	}
	/**
	 * Removes row i from all ten lists and from tbContent together, which keeps indexes aligned.
	 * Promotions are marked as not applied and totals are recomputed.
	 */
	public void XoaTenSanPham(int i)
	{
		editMa.remove(i);
		editTen.remove(i);
		editTen2.remove(i);
		editDongia.remove(i);
		editSoluong.remove(i);
		editSoluongThung.remove(i);
		editTon.remove(i);
		editCtkm.remove(i);
		editXoa.remove(i);
		editThanhtien.remove(i);
		tbContent.removeViewAt(i);
		tbContent.refreshDrawableState();
		apKmF = false;
		TinhTien();
	}
	/**
	 * Shows a simple message dialog with one OK button that only closes it.
	 */
	public void ThongBao(String title, String message)
	{
		Dialog foundNothingDlg = new AlertDialog.Builder(this)
                                                .setIcon(0)
                                                .setTitle(title)
                                                .setPositiveButton("OK", null).setMessage(message)
                                                .create();
        foundNothingDlg.show();
	}
	
	Menu myMenu = null;
	
	/**
	 * Adds one menu item, id 2, which onOptionsItemSelected uses to open CtkmActivity.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		myMenu = menu;
		int base = 1;
		menu.add(base, 2, 2, "Chương trình khuyến mãi").setIcon(R.drawable.ctkm);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 2:
			Intent intent = new Intent(this, CtkmActivity.class);
			intent.putExtra("info", info);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Field initializers run before onCreate, so these colours are ready for every row factory.
	 */
	int NORMAL_ROW_BG_COLOR = Color.parseColor("#EEEEEE");
	int NORMAL_ROW_TEXT_COLOR = Color.parseColor("#000000");					  
	int KM_ROW_TEXT_COLOR = Color.parseColor("#FF0000");
	int KM_ROW_BG_COLOR = Color.parseColor("#F7F7F7");
	
	/**
	 * Holds the product code of a row; it is never added to the row, so the code is kept without
	 * being shown.
	 */
	protected EditText createEditMaSP(String text) {
		EditText editMaSP = new EditText(this);
		editMaSP.setWidth((int) dip2px(100));
		editMaSP.setEnabled(false);
		editMaSP.setTextSize(ROW_TEXT_SIZE);
		editMaSP.setText(text);
		editMaSP.setTextColor(NORMAL_ROW_TEXT_COLOR);
		return editMaSP;
	}

	/**
	 * Name field with autocomplete. When info.htspdh is "0" it gets the shared adapter; otherwise
	 * the field is disabled.
	 */
	protected AutoCompleteTextView createEditTenSP(
			String text,FilterWithSpaceAdapter<String> myAutoCompleteAdapterFilter) {
		AutoCompleteTextView editTenSP = new AutoCompleteTextView(this);
		editTenSP.setWidth((int) dip2px(150));
		editTenSP.setEnabled(true);
		editTenSP.setTextSize(ROW_TEXT_SIZE);
		editTenSP.setText(text);
		editTenSP.setTextColor(NORMAL_ROW_TEXT_COLOR);
		editTenSP.setThreshold(1);
		editTenSP.setDropDownWidth(LayoutParams.FILL_PARENT);
		editTenSP.addTextChangedListener(this);
		if (info.htspdh.equals("0"))
			editTenSP.setAdapter(myAutoCompleteAdapterFilter);
		else
			editTenSP.setEnabled(false);
		return editTenSP;
	}
	
	/**
	 * The visible, tappable name cell. In edit mode a tap calls NhapSanPham to replace the row's
	 * product.
	 */
	protected TextView createEditBtnTenSP(String text,boolean enabled) {
		TextView editBtnTen = new TextView(this);		
		editBtnTen.setLayoutParams(paramTenSP);	
		editBtnTen.setGravity(Gravity.CENTER);
		editBtnTen.setEnabled(enabled);
		editBtnTen.setBackgroundResource(R.drawable.btn_color);
		editBtnTen.setTextColor(NORMAL_ROW_TEXT_COLOR);
		editBtnTen.setTextSize(ROW_TEXT_SIZE);
		editBtnTen.setText(text);
		if(capnhat.equals("1"))
		{
			editBtnTen.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					NhapSanPham(v);
				}
			});
		}
					
		return editBtnTen;
	}
	
	/**
	 * Delete button for a row. The row index is looked up in editXoa at click time, so it stays
	 * right after other rows are inserted or removed.
	 */
	protected Button createBtnClear(int visibility)
	{
		Button editBtnClear = new Button(this);
		editBtnClear.setLayoutParams(paramClear);		
		editBtnClear.setBackgroundColor(Color.TRANSPARENT);
		geso.view.AutoButtonBackground layer = new geso.view.AutoButtonBackground(
				                        editBtnClear.getContext().getResources().getDrawable(R.drawable.remove));
		editBtnClear.setBackgroundDrawable(layer);
		editBtnClear.setVisibility(visibility);
		editBtnClear.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				XoaTenSanPham(editXoa.indexOf(v));
			}
		});
		
		return editBtnClear;
	}
	
	/**
	 * Price field, disabled so the price comes only from the catalogue.
	 */
	protected EditText createEditDongiaSP(String text) {
		EditText et = new EditText(this);
		et.setLayoutParams(paramDonGia);
		et.setTextSize(ROW_TEXT_SIZE);
		et.setGravity(Gravity.CENTER);	
		et.setBackgroundColor(NORMAL_ROW_BG_COLOR);
		et.setInputType(InputType.TYPE_CLASS_NUMBER);
		et.setEnabled(false);
		et.setTextColor(NORMAL_ROW_TEXT_COLOR);
		et.setText(text);
		return et;
	}
	/**
	 * Builds a disabled numeric field for a suggested quantity using the suggested-quantity column
	 * layout.
	 */
	protected EditText createEditSlDeNghi(String text) {
		EditText editSlDeNghiSP = new EditText(this);
		editSlDeNghiSP.setLayoutParams(paramSoLuongDenghi);
		editSlDeNghiSP.setTextSize(ROW_TEXT_SIZE);
		editSlDeNghiSP.setGravity(Gravity.CENTER);	
		editSlDeNghiSP.setBackgroundColor(NORMAL_ROW_BG_COLOR);
		editSlDeNghiSP.setInputType(InputType.TYPE_CLASS_NUMBER);
		editSlDeNghiSP.setEnabled(false);
		editSlDeNghiSP.setTextColor(NORMAL_ROW_TEXT_COLOR);
		editSlDeNghiSP.setText(text);
		
		return editSlDeNghiSP;
	}
	protected EditText createEditThanhTien(String text) {
		EditText et = new EditText(this);
		et.setLayoutParams(paramThanhTien);
		et.setTextSize(ROW_TEXT_SIZE);
		et.setGravity(Gravity.CENTER);	
		et.setBackgroundResource(R.drawable.btn_color);
		et.setInputType(InputType.TYPE_CLASS_NUMBER);
		et.setEnabled(false);
		et.setTextColor(NORMAL_ROW_TEXT_COLOR);
		et.setText(text);
		return et;
	}
	
	/**
	 * Quantity field: every edit recomputes all totals with TinhTien, and it uses the custom
	 * keyboard.
	 */
	protected EditText createEditSoluongSP(String text,boolean enabled) {
		EditText editSoluongSP = new EditText(this);
		editSoluongSP.setLayoutParams(paramSoLuong);
		editSoluongSP.setTextSize(ROW_TEXT_SIZE);
		editSoluongSP.setGravity(Gravity.CENTER);	
		editSoluongSP.setInputType(InputType.TYPE_CLASS_NUMBER);
		editSoluongSP.setEnabled(enabled);
		editSoluongSP.setTextColor(NORMAL_ROW_TEXT_COLOR);
		editSoluongSP.setText(text);
		editSoluongSP.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {
				TinhTien();
			}
		});
		mCustomKeyboard.registerEditText(editSoluongSP);
		return editSoluongSP;
	}
	
	/**
	 * Box-count field: after each edit its current index is looked up and QuyDoiThungRaLe rewrites
	 * the row's quantity from it.
	 */
	protected EditText createEditSoluongThungSP(String text,boolean enabled) {
		final EditText editSoluongThungSP = new EditText(this);
		editSoluongThungSP.setLayoutParams(paramSoLuongThung);
		editSoluongThungSP.setTextSize(ROW_TEXT_SIZE);
		editSoluongThungSP.setGravity(Gravity.CENTER);	
		editSoluongThungSP.setBackgroundColor(NORMAL_ROW_BG_COLOR);
		editSoluongThungSP.setInputType(InputType.TYPE_CLASS_NUMBER);
		editSoluongThungSP.setEnabled(enabled);
		editSoluongThungSP.setTextColor(NORMAL_ROW_TEXT_COLOR);
		editSoluongThungSP.setText(text);
		editSoluongThungSP.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				
			}
			@Override
			public void afterTextChanged(Editable s)
			{
				QuyDoiThungRaLe(editSoluongThung.indexOf(editSoluongThungSP));
			}
		});
		mCustomKeyboard.registerEditText(editSoluongThungSP);
		return editSoluongThungSP;
	}
	/**
	 * Stock cell, built as an EditText so promotion rows can restyle it. Callers store it in the
	 * stock list and read it back in createSpList.
	 */
	public EditText createEditTon(String text,boolean enabled) {
		EditText et = new EditText(this);
		et.setLayoutParams(paramTon);
		et.setTextSize(ROW_TEXT_SIZE);
		et.setGravity(Gravity.CENTER);	
		et.setEnabled(enabled);
		et.setBackgroundResource(R.drawable.btn_color);
		et.setInputType(InputType.TYPE_CLASS_NUMBER);
		et.setTextColor(NORMAL_ROW_TEXT_COLOR);
		et.setText(text);
		return et;
	}
	/**
	 * Opens the search for one product group, or for all products when nhomsp is empty. The empty
	 * filter lists everything; a group filter keeps only its products with available stock above
	 * zero. Repeating the last group does nothing until the search is closed, which resets
	 * temp_Nhom.
	 */
	public void LocSanPham(String nhomsp)
	{
		if(!temp_Nhom.equals(nhomsp))
		{
			temp_Nhom=nhomsp;
			spSearchList = new ArrayList<Sanpham2>();
			spMaSearchList = new ArrayList<String>();
			List<String> spSearchIdList = new ArrayList<String>();
			if(nhomsp.length() == 0)
			{
				for (int i = 0; i < spAutocompleteList.size(); i++)
				{
					Sanpham2 spDetail = spAutocompleteList.get(i);
					spSearchList.add(spDetail);
					spMaSearchList.add(spDetail.getMa());
					
				}
			}
			else
			{
				for (int i = 0; i < spAutocompleteList.size(); i++)
				{
					Sanpham2 spDetail = spAutocompleteList.get(i);
					// getAvailable() must parse as a number, or this loop throws.
					if(spDetail.nhomsp.equals(nhomsp) && Double.parseDouble(spDetail.getAvailable())>0)
					{
						spSearchList.add(spDetail);
						spMaSearchList.add(spDetail.getMa());
					}
				}
			}
			setDangXuLy(true);
			layoutSearch.setVisibility(View.VISIBLE);
			layoutNhapSanPham.setVisibility(View.GONE);
			topLayout.setVisibility(View.GONE);
			Search(nhomsp);
		}
		else return;
	}
	
	/**
	 * Hides the list while it is rebuilt, wires the confirm button, then shows it again. Releasing
	 * the busy state here shows wrapLayout once more.
	 */
	public void Search(String nhomsp)
	{		
		listView.setVisibility(View.GONE);
		displayListView(nhomsp);
		checkButtonClick();
		setDangXuLy(false);
		listView.setVisibility(View.VISIBLE);
	}
	/**
	 * Fills the search list from spSearchList, ticking products already in spDaChonList. It sizes
	 * the list to the screen and wires the filter box, clear and back buttons.
	 */
	private void displayListView(String nhomsp) {
		 
		stateList.clear();
		stateListS.clear();
		dataAdapter.clear();
		Log.d("NhapDonHangSearch", "count sp search list= "+spSearchList.size());
		// Prepare my list view arrays
		for (int i = 0; i < spSearchList.size(); i++)
		{
			String ma = spSearchList.get(i).getMa();
			// The label joins name, price and available stock, and the text filter matches against
			// this label as well as the code.
			String ten = spSearchList.get(i).getTenCoDau()+" - Giá:"+spSearchList.get(i).getDongia()+" - Tồn:"+spSearchList.get(i).getAvailable();
			States _states = new States(ma, ten, false);
			
			// Ticks survive a rebuild because spDaChonList holds the same Sanpham2 objects that
			// spSearchList lists.
			if(this.spDaChonList.indexOf(spSearchList.get(i)) >= 0)
			{
				_states.setSelected(true); 
				Log.d("NhapDonHangSearch", "duoc chon: " + spSearchList.get(i).getTenCoDau());
			}
			stateList.add(_states);

		}
		
		stateListS.addAll(stateList);
		dataAdapter.setData(stateListS);
	  
		// Assign adapter to ListView
		listView.setCacheColorHint(Color.TRANSPARENT);
		
        // The list height is the screen height minus 209 dp in pixels; at density 2.0 on a 1280 px
        // screen that is 1280 - 418 = 862 px. If the metrics lookup throws, 70% of the screen
        // height is used.
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        try
		{
			DisplayMetrics metrics = this.getResources().getDisplayMetrics();
			float otherViewsHeight = 209;
			float density = metrics.density;
			float dpHeight = otherViewsHeight * density;
			int px_other_views_h = (int) (otherViewsHeight * density + 0.5f);				
			params.height = screenHeight - px_other_views_h;
		}
		catch(Exception ex)
		{
			params.height = screenHeight*7/10;
		}
        listView.setLayoutParams(params);
        
		
		listView.setAdapter(dataAdapter);
		
		// Starting with an empty query shows the full list.
		inputSearch.setText("");				
		
		inputSearch.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,int count) {
				
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				
			}
			
			// The query, names and codes are lowercased and passed through Model.replaceAEIOU
			// before the substring match. Entries whose name is shorter than the query are skipped.
			public void afterTextChanged(Editable s) { 
				String searchString = Model.replaceAEIOU(s.toString().toLowerCase());
				int textLength = searchString.length();
				stateListS.clear();
				for(int i=0;i<stateList.size();i++){
					String Name = Model.replaceAEIOU(stateList.get(i).getName().toLowerCase());
					String Ma = Model.replaceAEIOU(stateList.get(i).getCode().toLowerCase());
					if (textLength <= Name.length()) {
						// compare the String in EditText with Names in the ArrayList
						if (Name.trim().indexOf(searchString) >= 0  || Ma.trim().indexOf(searchString) >= 0)
							stateListS.add(stateList.get(i));
					}
				}
				
				// The adapter draws from its own copy while its count comes from stateListS, so
				// setData must follow every change to stateListS to keep both the same size.
				dataAdapter.setData(stateListS);
				dataAdapter.notifyDataSetChanged();				
			}
			

		});
		
		btnXoaSearch.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				inputSearch.setText("");
			}
		});
		
		// Back closes the search without adding anything and resets every search field, including
		// the selection and the row being replaced.
		btnBackSearch.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				temp_Nhom = "zzzzzz";
				spDaChonList.clear();
				spSearchList.clear();
				stateList.clear();
				stateListS.clear();
				listView.removeAllViewsInLayout();
				dataAdapter.clear();
				currentPos = -1;
				layoutSearch.setVisibility(View.GONE);
				topLayout.setVisibility(View.VISIBLE);
			}
		});
		
		listView.setOnItemClickListener(new OnItemClickListener()
		{
		    public void onItemClick(AdapterView<?> parent, View view,
		        int position, long id)
		    {
		    }
		}); 
		
	}
	
	
	
	
	
	/**
	 * Adapter for the search list with one checkbox per product. ArrayAdapter keeps the list
	 * passed to its constructor (the activity's stateListS) as its backing list and takes its
	 * count from it. getView reads the private copy that setData refreshes.
	 */
	public class MyCustomAdapter extends ArrayAdapter<States> {
		 
		private ArrayList<States> stateList = new ArrayList<States>();
	 
		
		public MyCustomAdapter(Context context, int textViewResourceId,
				ArrayList<States> stateList) {
			
			// The private copy starts with the list's contents at construction; later changes
			// reach it only through setData.
			super(context, textViewResourceId, stateList);
			this.stateList.addAll(stateList);
			
		}
		/**
		 * Replaces the private copy that getView draws from; notifyDataSetChanged is still needed
		 * for the ListView to redraw.
		 */
		public void setData(ArrayList<States> stateList){
			this.stateList.clear();
			this.stateList.addAll(stateList);
		}
		public Filter getFilter(){
			return super.getFilter();
		}
		private class ViewHolder {
			TextView code;
			CheckBox name;
		}
	    
		/**
		 * Recycled views keep their holder and click listener; each bind stores the current States
		 * in the checkbox tag, so the listener always acts on the entry now shown.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	 
			ViewHolder holder = null;
	 
			if (convertView == null) {
			    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.state_info, null);
	 
				holder = new ViewHolder();
				holder.code = (TextView) convertView.findViewById(R.id.code);
				holder.name = (CheckBox) convertView.findViewById(R.id.checkBox1);
				convertView.setTag(holder);
	 
				holder.name.setOnClickListener(new View.OnClickListener() {
	 
						@Override
						public void onClick(View v) {
						CheckBox cb = (CheckBox) v;
						States _state = (States) cb.getTag();
						int vitri = -1;
						// In multi-select mode a tap toggles the entry and adds or removes its
						// product in spDaChonList. The product is found by the code's index in
						// spMaSearchList, which is parallel to spSearchList.
						if(currentPos == -1){
							_state.setSelected(cb.isChecked());
							vitri = spMaSearchList.indexOf(_state.getCode());
							
							if(_state.isSelected()){
								Log.d("NhapDonHangSearch", "duoc chon: " + spSearchList.get(vitri).getTenCoDau()+" ma: "+ _state.getCode()+" ?= "+spSearchList.get(vitri).getMa());
								Log.d("NhapDonHangSearch", "vitri: "+vitri);
								spDaChonList.add(spSearchList.get(vitri));
							}
							else{
								Log.d("NhapDonHangSearch", "duoc chon: " + spSearchList.get(vitri).getTenCoDau()+" ma: "+ _state.getCode()+" ?= "+spSearchList.get(vitri).getMa());
								Log.d("NhapDonHangSearch", "vitri: "+vitri);
								spDaChonList.remove(spSearchList.get(vitri));
							}
						}
						else if(currentPos >= 0){
							// In replace mode the tapped product overwrites the name, price, stock
							// and code of row currentPos, and the search then closes.
							vitri = spMaSearchList.indexOf(_state.getCode());
							Sanpham2 sp = spSearchList.get(vitri);
							editTen.get(currentPos).setText(sp.getTen());
							editTen2.get(currentPos).setText(sp.getTen());
							editDongia.get(currentPos).setText(sp.getDongia());
							editTon.get(currentPos).setText(sp.getAvailable());						
							editMa.get(currentPos).setText(sp.getMa());
							
							QuyDoiThungRaLe(currentPos);
							// The quantity is cleared after the box conversion, so the replaced
							// row starts with no quantity.
							editSoluong.get(currentPos).setText("");							
							
							temp_Nhom = "zzzzzz";
							spDaChonList.clear();
							spSearchList.clear();
							stateList.clear();
							stateListS.clear();
							listView.removeAllViewsInLayout();
							dataAdapter.clear();
							currentPos = -1;
							layoutSearch.setVisibility(View.GONE);
							topLayout.setVisibility(View.VISIBLE);
						}
						else{
							ThongBao("Lỗi...", "Không lấy được vi trí :"+currentPos);
						}
						}
	 
						});
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
	 
			// Position indexes the private copy, which matches the backing list only after
			// setData.
			States state = stateList.get(position);
			holder.code.setText(" (" + state.getCode() + ")");
			holder.name.setText(state.getName());
			holder.name.setChecked(state.isSelected());
			// The tag ties the checkbox to its entry for the shared click listener.
			holder.name.setTag(state);
	 
			return convertView;
	 
		}
	 
	}
	
	/**
	 * Wires the confirm button: in multi-select mode it adds every ticked product as a new row,
	 * then closes the search and resets its state in both modes. setOnClickListener replaces any
	 * earlier listener, so calling this on every Search is harmless.
	 */
	public void checkButtonClick() {

		Button myButton = (Button) findViewById(R.id.findSelected);
		myButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(currentPos == -1){
					// Each product is inserted at the top, so walking the selection backwards
					// keeps the pick order. Picks A, B, C are added as C, then B, then A, which
					// leaves A, B, C at the top.
					for(int i = spDaChonList.size()-1; i >= 0; i--)
					{
						Sanpham2 sp = spDaChonList.get(i);
						Them_SanPham_Search(sp);						
					}
				}				
				// Resetting temp_Nhom means the next group button always rebuilds its list.
				temp_Nhom = "zzzzzz";
				spDaChonList.clear();
				spSearchList.clear();
				stateList.clear();
				stateListS.clear();
				listView.removeAllViewsInLayout();
				dataAdapter.clear();
				currentPos = -1;
				layoutSearch.setVisibility(View.GONE);
				topLayout.setVisibility(View.VISIBLE);
			}
		});
	}
	/**
	 * Inserts one product as a new row at the top of the table. The autocomplete adapter is
	 * rebuilt from the catalogue for the new name field, as in Khoitao.
	 */
	protected void Them_SanPham_Search(Sanpham2 _sp)
	{
		String item[] = new String[spAutocompleteList.size()];
		spArr = new CharSequence[spAutocompleteList.size()];
		for (int i = 0; i < spAutocompleteList.size(); i++) {
			Sanpham2 spDetail = spAutocompleteList.get(i);
			item[i] = spDetail.getTen() + " -- " + spDetail.getDongia()
					+ " -- " + spDetail.getAvailable()+ " -- " + spDetail.getMa();
			spArr[i] = spDetail.getTen() + " - " + spDetail.getDongia() + " - "
					+ spDetail.getAvailable();
		}

		List<String> myList = new ArrayList<String>();
		for (int i = 0; i < item.length; i++) {
			myList.add(item[i]);
		}
		FilterWithSpaceAdapter<String> myAutoCompleteAdapterFilter = new FilterWithSpaceAdapter<String>(
				this, R.layout.option_dropdown, item);
		
		textNhapSanPham.setTextSize(ROW_TEXT_SIZE);
		textNhapSanPham.setThreshold(1);
		textNhapSanPham.setDropDownWidth(LayoutParams.FILL_PARENT);
		textNhapSanPham.addTextChangedListener(this);
		textNhapSanPham.setAdapter(myAutoCompleteAdapterFilter);
		TableRow row = new TableRow(this);
		row.setBaselineAligned(false);
		row.setLayoutParams(paramRow);
		EditText editMaSP = createEditMaSP(_sp.getMa());
		// Every list inserts at index 0, and the row goes to table position 0, so the new row has
		// index 0 everywhere and every existing row moves down by one.
		editMa.add(0, editMaSP);

		AutoCompleteTextView editTenSP = createEditTenSP(_sp.getTen(), myAutoCompleteAdapterFilter);
		editTen.add(0, editTenSP);
		
		TextView editBtnTen = createEditBtnTenSP(_sp.getTen(),true);
		editTen2.add(0, editBtnTen);
		
		Button editBtnClear = createBtnClear(View.VISIBLE);
		editXoa.add(0, editBtnClear);				
		
		EditText editDongiaSP = createEditDongiaSP(_sp.getDongia());
		editDongia.add(0, editDongiaSP);

		TextView editTonSP = createEditTon(_sp.getAvailable_F(),false);
		Log.d("_sp.getAvailable_F()", _sp.getAvailable_F());
		editTon.add(0, editTonSP);
		
		EditText editSoluongSP = createEditSoluongSP("",true);
		editSoluong.add(0, editSoluongSP);
		
		EditText editSoluongThungSP = createEditSoluongThungSP("",false);
		editSoluongThung.add(0, editSoluongThungSP);

		EditText editCtkmSP = new EditText(this);
		editCtkmSP.setWidth((int) dip2px(150));
		editCtkmSP.setEnabled(false);
		editCtkmSP.setTextSize(ROW_TEXT_SIZE);
		editCtkmSP.setTextColor(NORMAL_ROW_TEXT_COLOR);
		editCtkm.add(0, editCtkmSP);

		EditText editThanhTienSP = createEditThanhTien("");
		editThanhtien.add(0, editThanhTienSP);

		// add to row
		row.addView(editBtnTen);
		row.addView(editTonSP);
		row.addView(editSoluongSP);
		row.addView(editThanhTienSP);
		row.addView(editBtnClear);

		tbContent.addView(row, 0);
	}
	
	/**
	 * Back asks for confirmation instead of closing directly.
	 */
	@Override
    public void onBackPressed() {
		finishCus();
    }
	/**
	 * Closes only after the user confirms; the negative button just dismisses the dialog.
	 */
	public void finishCus() {
			
		AlertDialog.Builder  ab=new AlertDialog.Builder(this);
		ab.setTitle("Thông báo");
		ab.setMessage("Bạn có chắc chắn muốn thoát đơn hàng ?");
		ab.setPositiveButton("Có", new DialogInterface.OnClickListener() {  
			  @Override
			public void onClick(DialogInterface dialog, int whichButton)  
			{       
				finish();	
			}  
		});  
		
		ab.setNegativeButton("Không", new DialogInterface.OnClickListener() {  
			  @Override
			public void onClick(DialogInterface dialog, int whichButton)  
			{
				
			}  
		});
		
		ab.show();
	}
	/**
	 * Hides the soft keyboard for the window holding the given field.
	 */
	public void tatBanPhimTai(EditText et)
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et.getWindowToken(),0);
	}
	/**
	 * Converts the box count in row i into a unit quantity using the matching catalogue product.
	 * Nothing happens for a negative index, a box field that does not parse, or a code not found
	 * in the catalogue.
	 */
	public void QuyDoiThungRaLe(int i)
	{
		if(i >= 0)
		{	
			// -1 marks a failed parse, so the check below skips the conversion.
			double thung=-1;
			try
			{
				thung = Double.parseDouble(editSoluongThung.get(i).getText().toString());
			}
			catch(Exception ev){}
			if(thung >= 0)
			{
				String ma= editMa.get(i).getText().toString();
				Sanpham2 sp;
				double dSl=0;
				for(int z=0;z<spAutocompleteList.size();z++)
				{
					sp=spAutocompleteList.get(z);
					if(sp.getMa().trim().equals(ma.trim()))
					{
						// The quantity is getSoluong1() times the box count divided by
						// getSoluong2(), rounded. For example 24 x 2 / 1 gives 48, and 24 x 2 / 5
						// = 9.6 gives 10. The result is written without grouping.
						dSl=Math.round(sp.getSoluong1()*thung/sp.getSoluong2());
						DecimalFormat df=new DecimalFormat("#######");
						editSoluong.get(i).setText(df.format(dSl));
						return;
					}
				}
			}
		}
	}
	/**
	 * Asks the server whether stock covers the current dh_spList when the local comparison has
	 * failed. On acceptance it sets tonOK and reruns clickBtnApKM; otherwise it shows the server's
	 * message.
	 */
	private class ktTon_AsyncTask extends AsyncTask<String,Void,Void>
	{
		@Override
		protected void onPreExecute()
		{
			Model.showDialog(NhapDonHangActivity.this, "Xử lý...", "Kiểm tra tồn kho", false);
		}
		@Override
		protected Void doInBackground( final String... args )
		{
			// Runs off the main thread; dh_spList is the merged list that clickBtnApKM just built
			// through createSpList and congDonSoLuong.
			TOnKho = Sanpham2.getTonKho(info, info.khId, dh_spList, dhId);
			return null;
		}

		@Override
		protected void onPostExecute(final Void unused )
		{

			Model.closeDialog();
			// The busy state is released before clickBtnApKM runs again, because clickBtnApKM does
			// nothing while busy.
			setDangXuLy(false);
			if(TOnKho!=null && TOnKho.length>=2)
			{
				Log.d("NhapDOnHang.TOnKho", "TOnKho= "+TOnKho[0]+" _ "+TOnKho[1]);
				if(TOnKho[0].equals("1")) // la du do ton o hom truoc
				{
					// tonOK is one-shot: the next clickBtnApKM and apkm2 skip the local stock
					// comparison once, and apkm2 resets it.
					tonOK = true; 
					TOnKho = null;
					clickBtnApKM();
				}
				else  // loi da khong du ton
				{
					tonOK = false;
					ThongBao("Thông Báo",""+TOnKho[1]);
					TOnKho = null;
				}
			}
			else
			{
				Log.d("NhapDOnHang.TOnKho", "TOnKho= null");
				TOnKho = null;
				ThongBao("Thông Báo","Lỗi sai định dạng kết quả");
			}
		}
	}
	/**
	 * Starts applying promotions. It recomputes totals, gathers the regular rows and checks for
	 * repeated product codes. If codes repeat, the user chooses to merge them or go back and edit.
	 * Unless tonOK is set, merged quantities are compared with local stock: if all fit, apkm2
	 * runs; if any exceeds, the server stock check decides.
	 */
	public void clickBtnApKM()
	{
		if(!dangXuLy)
		{
			setDangXuLy(true);
			Log.d("NhapDonHangActivity","btnApKhuyenMai: onClick...");
			TinhTien();
			final List<SanPham> spList = createSpList();
			if(spList.size()==0)
			{
				ThongBao("Lỗi...", "Không có sản phẩm nào được nhập số lượng");
				setDangXuLy(false);
			}
			else
			{
				Log.d("NhapDonHangActivity","btnApKhuyenMai: check trung ma...");
				// flag becomes false when any code appears twice among the gathered rows.
				boolean flag = true;
				// kiem tra xem don hang bi trung ma khong
				for(int i=0; i<spList.size()-1; i++)
				{
					SanPham sp = spList.get(i);
					for(int j=i+1; j<spList.size(); j++)
					{
						SanPham sp2 = spList.get(j);
						if(sp2.getMasp().equals(sp.getMasp())){
							flag = false;
							break;
						}
					}
				}
				if(flag == false)
				{
					Log.d("NhapDonHangActivity","btnApKhuyenMai: co san pham trung ma...");
					AlertDialog.Builder ab = new AlertDialog.Builder(this);
					ab.setTitle("Lỗi..");
					ab.setMessage("Có sản phẩm trùng mã trong đơn hàng, bạn muốn?");
					// Merging here changes the same list later handed to apkm2 and the server
					// check.
					ab.setPositiveButton("Cộng dồn số lượng", new DialogInterface.OnClickListener() {  
						@Override
						public void onClick(DialogInterface dialog, int whichButton)  
						{       
							// When tonOK is set the server has already accepted the stock, so the
							// local comparison is skipped and apkm2 consumes the flag.
							if(!tonOK)
							{
								congDonSoLuong(spList);
								boolean flag = true;
								for(int i = 0; i < spList.size(); i++)
							 	{
							 		SanPham sp = spList.get(i);
							 		Log.d("NhapDonHangActivity","apkm2: km = " + sp.getCtkm());
							 		if(sp.getCtkm().trim().length() > 0) continue; //neu la hang km thi bo qua
							 		Log.d("NhapDonHangActivity","apkm2: o sp binh thuong. sl = " + sp.getSoluong() + ", ton = " + sp.getTon());
							 		if(Double.parseDouble(sp.getSoluong())>Double.parseDouble(sp.getTon()))
							 		{
							 			Log.d("NhapDonHangActivity","apkm2: sl > ton");
							 			flag = false;
							 			break;
							 		}
							 	}
								if(flag)
								{
									apkm2(spList);
								}
								else
								{
									// One excess quantity is enough to ask the server, whose
									// answer comes back through onPostExecute.
									excuteTK = new ktTon_AsyncTask();
									excuteTK.execute();
								}
							}
							else
							{
								apkm2(spList);
							}
						}  
					});  
					
					// Going back only releases the busy state so the user can edit the rows.
					ab.setNegativeButton("Kiểm tra lại", new DialogInterface.OnClickListener() {  
						@Override
						public void onClick(DialogInterface dialog, int whichButton)  
						{
							setDangXuLy(false);
						}  
					}); 
					
					ab.show();
				}
				else
				{
					Log.d("NhapDonHangActivity","btnApKhuyenMai: ko co san pham trung ma...");
					// Without repeated codes the same stock logic runs directly, with no merge
					// dialog.
					if(!tonOK)
					{
						congDonSoLuong(spList);
						boolean flag1 = true;
						for(int i = 0; i < spList.size(); i++)
					 	{
					 		SanPham sp = spList.get(i);
					 		Log.d("NhapDonHangActivity","apkm2: km = " + sp.getCtkm());
					 		if(sp.getCtkm().trim().length() > 0) continue; //neu la hang km thi bo qua
					 		Log.d("NhapDonHangActivity","apkm2: o sp binh thuong. sl = " + sp.getSoluong() + ", ton = " + sp.getTon());
					 		if(Double.parseDouble(sp.getSoluong())>Double.parseDouble(sp.getTon()))
					 		{
					 			Log.d("NhapDonHangActivity","apkm2: sl > ton");
					 			flag1 = false;
					 			break;
					 		}
					 	}
						if(flag1)
						{
							apkm2(spList);
						}
						else
						{
							excuteTK = new ktTon_AsyncTask();
							excuteTK.execute();
						}
					}
					else
					{
						apkm2(spList);
					}
				}
			}
		}
	}
}
