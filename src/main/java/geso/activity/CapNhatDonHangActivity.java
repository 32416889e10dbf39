/*
 * Android order-editing screen: it loads the product catalog on a worker thread, builds an
 * editable table of order lines from the static dh_spList, lets the user add or replace products
 * through a searchable checklist, turns case counts into unit counts and keeps a discounted total
 * up to date. Applying promotions and saving each run a server or local-database call on a worker
 * thread and report back through a Handler created on the main thread. Ten parallel widget lists
 * plus the table's children describe the rows by shared index, and static fields (apKmF, ctkmList,
 * dh_spList, needToReload) can be read or set by other screens. The flow is LoadSanPhamList then
 * Khoitao; the promotion button goes through apkm2, ApKhuyenMai and apKmCallback; saving goes
 * through clickLuu, update2, Save and uiUpdateCallback.
 */
package geso.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.HorizontalScrollView;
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
import geso.model.States;
import geso.model.Update;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The activity registers itself as a TextWatcher on the name fields and the product entry box, but
 * its own three callbacks at the bottom are empty, so those registrations trigger nothing.
 */
public class CapNhatDonHangActivity extends Activity implements TextWatcher
{

	/**
	 * Text size passed to setTextSize for every generated cell, which the platform reads as scaled
	 * pixels.
	 */
	public static final int ROW_TEXT_SIZE = 16;
	/**
	 * Filled from the default display in onCreate and used to size the table columns, the product
	 * list area and the search list height.
	 */
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	
	/**
	 * Group codes compared with Sanpham2.nhomsp by LocSanPham; each category button passes one of
	 * these.
	 */
	public static String nhomBanh = "100232";
	public static String nhomKeo = "100233";
	public static String nhomPie = "100234";
	public static String nhomKhac = "100235";
	public static String nhomHura = "100236";
	public static String nhomDD = "100472";
	
	/**
	 * Copied from MainInfo in onCreate; true sends catalog, promotion and save calls to the server
	 * methods, false to the local-database (Offline) methods. It is also handed on to
	 * KhuyenMaiActivity.
	 */
	public static boolean runOnline = false;
	HorizontalScrollView layoutSPList = null;
	RelativeLayout layoutSearch = null;
	LinearLayout.LayoutParams paramSPList;
	/**
	 * spSearchList and spMaSearchList are rebuilt together and stay index-aligned, so the position
	 * of a code in spMaSearchList is used to fetch the product from spSearchList.
	 */
	List<Sanpham2> spSearchList = new ArrayList<Sanpham2>();
	List<String> spMaSearchList = new ArrayList<String>();
	/**
	 * Products ticked in the search list while no row is targeted (currentPos is -1); the confirm
	 * button turns each of them into a new table row.
	 */
	List<Sanpham2> spDaChonList = new ArrayList<Sanpham2>();
	/**
	 * Checked in onStart: when true the table is rebuilt with Khoitao and the flag is cleared,
	 * otherwise onStart only clears the busy state.
	 */
	public static boolean needToReload = false;
	public static boolean checkTk = false;
	/**
	 * Marks that promotions have been applied to the current lines. update2 saves directly when it
	 * is true and asks first when false; removing a row or clearing the table sets it back to
	 * false.
	 */
	public static boolean apKmF = false;
	/**
	 * Written on the save worker thread and read in uiUpdateCallback: element 0 is "1" on success,
	 * and element 1 holds the order id on success or an error message otherwise.
	 */
	public String[] result;
	MainInfo info;
	/**
	 * Last group shown by LocSanPham, which skips the rebuild when asked for the same group again.
	 * Closing the search panel sets it to "zzzzzz", so the next request for any category or for
	 * all products ("") rebuilds the list.
	 */
	String temp_Nhom = "zzz";
	/**
	 * stateList holds every entry of the current search; stateListS is the filtered subset the
	 * adapter displays.
	 */
	ArrayList<States> stateList = new ArrayList<States>();
	ArrayList<States> stateListS = new ArrayList<States>();
	MyCustomAdapter dataAdapter = null;
	ListView listView = null;
	ImageButton btnXoaSearch = null;
	EditText inputSearch = null;
	Button btnBackSearch = null;
	
	Button imgBanh = null;
	Button imgKeo = null;
	Button imgPie = null;
	Button imgKhac = null;
	Button imgHura = null;
	Button imgDD = null;
	
	/**
	 * Only "1" makes the screen editable: the action buttons are wired, setDangXuLy acts, and name
	 * buttons open the product search only in that case.
	 */
	public String capnhat = "0";
	/**
	 * Busy flag; the promotion and save buttons ignore clicks while it is true.
	 */
	boolean dangXuLy = false;
	
	/**
	 * Does nothing unless capnhat is "1", which is also the only case in which btnApKhuyenMai is
	 * looked up in onCreate. While busy, the promotion button is disabled and wrapLayout is
	 * hidden.
	 */
	public void setDangXuLy(boolean _dangxuly)
	{
		if(capnhat.equals("1"))
		{
			dangXuLy = _dangxuly;
			this.btnApKhuyenMai.setEnabled(!_dangxuly);
			this.wrapLayout.setVisibility((_dangxuly ? View.GONE : View.VISIBLE));
		}
	}
	
	Button btnThemSP = null;
	Button btnApKhuyenMai = null;
	Button backBtn = null;
	Button btnLuu = null;
	public LinearLayout loadingLayout;
	public LinearLayout wrapLayout;
	RelativeLayout topLayout = null;
	TextView ngayNhap = null;
	
	TextView soDonHang = null;
	TextView thanhTien = null;
	EditText chietKhau = null;
	CheckBox chkIsSampling = null;
	CheckBox chkIsDonHangLe = null;
	TableLayout tbContent = null;
	EditText[]	maspList = null;
	AutoCompleteTextView[]	tenspList = null;
	EditText[]	dongiaList = null;
	EditText[] tonList = null;
	EditText[]	soluongList = null;
	EditText[] soluongthungList = null;
	ImageButton[]	btnXoaList = null;
	String[]	masp = null;
	String[]	tensp = null;
	String[]	dongia = null;
	String[] ton = null;
	String[]	soluong = null;
	String[] soluongthung = null;
	/**
	 * These ten lists describe the order rows by shared index: element i of each list and child i
	 * of tbContent belong to the same line, so every insert or removal must touch all of them at
	 * the same position. Only the name button, stock, quantity, line total and clear button are
	 * placed in the row; the code, name field, price, case count and promotion fields live only in
	 * the lists and are read as data.
	 */
	List<EditText> editMa = null;
	List<AutoCompleteTextView> editTen = null;
	List<Button> editTen2 = null;
	List<EditText> editDongia = null;
	List<EditText> editTon = null;
	List<EditText> editSoluong = null;
	List<EditText> editSoluongThung = null;
	List<EditText> editCtkm = null;
	List<ImageButton> editXoa = null;
	List<EditText> editThanhtien = null;
	LinearLayout line1 = null;
	LinearLayout line2 = null;
	LinearLayout line3 = null;
	LinearLayout line4 = null;
	LinearLayout line5 = null;
	CharSequence[] spArr;
	
	boolean minimized = false; 	
	boolean saveF = false;
	boolean apKmUpdate = false;
	boolean updateF = false;
	List<SanPham> spThieuList = new ArrayList<SanPham>();
	List<Sanpham2> spAutocompleteList = new ArrayList<Sanpham2>();
	/**
	 * Display program picked in TraTrungBay; LuuThongTinDonHang copies it into the saved order.
	 */
	public Ctkhuyenmai cttb = null;
	
	ProgressDialog proDialog = null;
	public String khId = "";
	public String dhId = "";
	public String ngaynhap = "";
	/**
	 * Index of the row whose product is being replaced from the search panel; -1 means the panel
	 * is in multi-select mode and ticked products become new rows.
	 */
	int currentPos = -1;


	RelativeLayout layoutNhapSanPham = null;
	AutoCompleteTextView textNhapSanPham = null;
	Button btnChonSanPham = null;
	ImageButton btnXoaSanPham = null;
	
	TextView txtHeaderSanPham = null;
	TextView txtHeaderTonKho = null;
	TextView txtHeaderSlLe = null;
	TextView txtHeaderXoaHet = null;
	TextView txtHeaderTT = null;
	
	/**
	 * Background and text colours; promotion rows use the KM pair, with red text, so they stand
	 * apart from normal lines.
	 */
	int NORMAL_ROW_BG_COLOR = Color.parseColor("#EEEEEE");
	int KM_ROW_BG_COLOR = Color.parseColor("#F7F7F7");
	
	
	int NORMAL_ROW_TEXT_COLOR = Color.parseColor("#000000");
	int KM_ROW_TEXT_COLOR = Color.parseColor("#FF0000");

	/**
	 * Created as a field while the activity is constructed, so it is bound to the main thread's
	 * looper and handleMessage runs on the UI thread. Fired after the catalog load finishes; it
	 * closes the progress dialog and builds the table.
	 */
	private Handler uiLoadCallback = new Handler()
	{
        @Override
        public void handleMessage(Message msg) 
        {
        		if(proDialog != null)
		    	{	
		    		proDialog.dismiss(); 
		    	}
        		
        		Khoitao();
        }
	};

	/**
	 * Runs on the UI thread after getKhuyenMai has replaced ctkmList. The first entry decides
	 * between display programs (trungbay) and ordinary promotions, and a lone entry with error set
	 * means the fetch failed. Programs that need product choices send the user to
	 * KhuyenMaiActivity; otherwise the promotion rows are appended and the order is saved.
	 */
	private Handler apKmCallback = new Handler()
	{
        @Override
        public void handleMessage(Message msg) 
        {
	    	if(proDialog != null)
		    {	
		    		proDialog.dismiss(); 
		    }
	    
	    	// A null list is replaced with an empty one so the size checks below can run; an empty
	    	// list leads to the plain save path.
	    	if(ctkmList == null)
	    		ctkmList = new ArrayList<Ctkhuyenmai>();
	    	
	    	// A single entry flagged error is how a failed fetch is reported here; the busy state
	    	// is cleared so the user can retry.
	    	if(ctkmList.size() == 1 && ctkmList.get(0).error)
			{
	    		setDangXuLy(false);
	    		try{
	    			// Any exception from showing the dialog is ignored.
	    			ThongBao("Thông báo", "Không thể kết nối server! \n Vui lòng kiểm tra tình trạng mạng");
	    		}
	    		catch (Exception e) {
				}
			}
	    	else
	    	{
	    		// Only the first entry's trungbay flag is read; when it is set, the whole list is
	    		// treated as display programs.
	    		boolean traTrungBay = false;
	    		if(ctkmList.size() > 0)
	    			traTrungBay  = ctkmList.get(0).trungbay;
	    		
	    		if(traTrungBay )
	    			TraTrungBay();
	    		else
	    		{
	    			if(ctkmList.size() > 0)
	    			{
	    				boolean dungsp = false;
	    				
	    				// One program with getDungSanpham2 or getChonSanpham2 equal to "1" is
	    				// enough to send the user to the promotion picker.
	    				for(int i = 0; i < ctkmList.size(); i++)
	    				{
	    					Ctkhuyenmai ctkm = ctkmList.get(i);
	    					if((ctkm.getDungSanpham2().equals("1") || ctkm.getChonSanpham2().equals("1")))
	    					{
	    						dungsp = true;
	    					}
	    				}
	    				
	    				if(dungsp)
	    				{
		    				// The picker receives the same order header this screen holds, plus
		    				// the run mode through its static runOnline field, which is set before
		    				// the start.
		    				Intent intent = new Intent(CapNhatDonHangActivity.this, KhuyenMaiActivity.class);		    				
				    		intent.putExtra("info", info);
				    		intent.putExtra("SoDonHang", dhId);
				    		intent.putExtra("khId", khId);
				    		intent.putExtra("ChietKhau",  chietKhau.getText().toString());
				    		intent.putExtra("ngaynhap", ngayNhap.getText().toString().trim());
				    		intent.putExtra("IsSampling", chkIsSampling.isChecked());
				    		intent.putExtra("IsDonHangLe", chkIsDonHangLe.isChecked());
				    		KhuyenMaiActivity.runOnline = runOnline;
				    		CapNhatDonHangActivity.this.startActivity(intent);				    	
	    				}
	    				else
	    				{
	    					// The added promotion rows carry a scheme name, so createSpList skips
	    					// them; the programs themselves reach Save through ctkmList.
	    					ThemSanPham_KhuyenMai();
	    					// Set before clickLuu so update2 saves at once instead of asking about
	    					// promotions again.
	    					apKmF = true;
	    					clickLuu();
	    				}
	    				
	    			}
	    			else
	    			{
	    				// No programs apply: the order is marked as applied and saved as it is.
	    				apKmF = true;
	    				clickLuu();
	    			}
	    		}	
	    	}
	    	
        }
    };
    
    /**
     * Runs on the UI thread after LuuThongTinDonHang has filled result. On success the order id is
     * handed to DonHangListActivity through its static fields and this screen finishes; otherwise
     * the message in result[1] is shown, or a generic one when result is missing or has fewer than
     * two elements.
     */
    private Handler uiUpdateCallback = new Handler()
	{
        @Override
        public void handleMessage(Message msg) 
        {
        	boolean ok = false;
    		// Cleared before anything else so the buttons work again if the save failed.
    		setDangXuLy(false);
    		
        	if (result != null && result.length >= 2)
			{
				if(result[0].equals("1"))
				{
					ok = true;
					dhId = result[1];
					DonHangListActivity.message = dhId;
					DonHangListActivity.needToReloadDonHangList = true;
					CapNhatDonHangActivity.this.finish();
				}
				else
				{
					ThongBao("Lỗi", result[1]);					
				}
			}
        	else
        	{
        		ThongBao("Lỗi", "Xảy ra lỗi khi lưu đơn hàng!");
        	}
	    	
	    	if(proDialog != null)
		    {	
		    		proDialog.dismiss(); 
		    }
	    	
	    	if(ok)
	    	{
	    		CapNhatDonHangActivity.this.finish();
	    	}
        }
    };
    
    Menu myMenu = null;
    
    /**
     * Reads the order header from the intent extras. If reading throws, the exception is only
     * logged and info may stay null, in which case the screen finishes at once and leaves an error
     * message for the list screen.
     */
    @Override
	public void onCreate(Bundle savedInstanceState)
	{    	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capnhatdonhang);
		// Looked up before the extras are read so a stored discount can be written into it.
		chietKhau = (EditText) findViewById(R.id.cndh_ChietKhau);		
		try {
			Bundle extras = getIntent().getExtras();
			this.info = (MainInfo)extras.getSerializable("info");
			runOnline = info.runOnline;
			this.capnhat = extras.getString("capnhat");
			this.dhId = extras.getString("SoDonHang");
			this.ngaynhap =  extras.getString("ngaynhap");
			this.khId = extras.getString("khId");
			String ck = extras.getString("ChietKhau").trim();
			// The stored discount replaces the layout's text only when it is not blank.
			if(ck.length() > 0)
				chietKhau.setText(ck);
		} catch(Exception e) { e.printStackTrace();
		Log.d("CapNhatDonHangActivity.onCreate", "Exception Message = " + e.getMessage()); }

		if(info == null)
		{
			DonHangListActivity.message = "Xảy ra lỗi ứng dụng (info = null)!";
			this.finish();
			return;
		}
		
		// Created before any row is built, since the quantity and case-count builders register
		// their fields with it.
		mCustomKeyboard  = new CustomKeyboard(this, R.id.keyboardview, R.xml.hexkbd);
		
		ngayNhap = (TextView) findViewById(R.id.cndh_NgayNhap);
		ngayNhap.setText(ngaynhap);
		
		soDonHang = (TextView) findViewById(R.id.cndh_SoDonHang);
		soDonHang.setText(dhId);
		
		thanhTien = (TextView) findViewById(R.id.cndh_ThanhTien);	
		
		// The total is recalculated when the discount field loses focus, not on each keystroke.
		chietKhau.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus)
				{
					TinhTien();
				}
			}
		});		
		
		chkIsDonHangLe = (CheckBox) findViewById(R.id.chkIsDonHangLe);
		chkIsSampling = (CheckBox) findViewById(R.id.chkIsSampling);
			
		
		topLayout = (RelativeLayout) findViewById(R.id.topLayout);
		tbContent = (TableLayout) findViewById(R.id.cndh_tbSpContent);
		wrapLayout = (LinearLayout) findViewById(R.id.wrapLayout);
		loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
		needToReload = false;		
		Display display = getWindowManager().getDefaultDisplay(); 
	    screenWidth = display.getWidth();
	    screenHeight = display.getHeight();
	    
	    Log.d("CapNhatDonHangActivity.onCreate", "screenSize = " + screenWidth + "x" + screenHeight);
		
	    // Column widths are fixed shares of the screen width that add up to 100 percent (45, 15,
	    // 12, 10, 18); on a 480 px wide, 800 px tall screen they are 216, 72, 57, 48 and 86 px,
	    // and each row is 800 / 14 = 57 px tall.
	    int rowHeight = screenHeight / 14;
	    int colTenSP = screenWidth * 45 / 100;
	    int colTonKho = screenWidth * 15 / 100;
	    int colSlLe = screenWidth * 12 / 100;
	    int clearBtnW = screenWidth * 10 / 100;
	    int colThanhTien = screenWidth * 18 / 100;
	    
	    // These params are shared by every generated cell, so Khoitao and the row builders depend
	    // on onCreate having set them first.
	    paramRow = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
	    paramRow.setMargins(1, 2, 1, 0);
	    
	    paramTenSP = new TableRow.LayoutParams(colTenSP,  rowHeight);
	    paramTenSP.setMargins(0, 1, 1, 0);
	    
	    paramTonKho = new TableRow.LayoutParams(colTonKho,  rowHeight);
		paramTonKho.setMargins(0, 1, 1, 0);
	    
		paramSoLuong = new TableRow.LayoutParams(colSlLe,  rowHeight);
		paramSoLuong.setMargins(0, 1, 1, 0);
		
		paramClear = new TableRow.LayoutParams(clearBtnW,  rowHeight);
		paramClear.setMargins(0, 1, 1, 0);
		
		paramThanhTien = new TableRow.LayoutParams(colThanhTien,  rowHeight);
		paramThanhTien.setMargins(0, 1, 1, 0);
		
	    try
	    { 
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			float px = 400 * metrics.density;
			
			// 400 dp converted to pixels and rounded; the product list area gets the rest of the
			// screen height. With density 1.5 that is 600 px, so an 800 px screen leaves 200 px;
			// if anything in this block throws, half the screen height is used instead.
			int px_other_views_h = (int) (400 * metrics.density + 0.5f);
			Log.d("NhapdonHang", "Pixcel= " + px_other_views_h);
			
	    	paramSPList  = new TableRow.LayoutParams(screenWidth, screenHeight - px_other_views_h);	    	
	    } 
	    catch(Exception ex)
	    {

	    	paramSPList  = new TableRow.LayoutParams(screenWidth, screenHeight / 2);
	    }
		
		
        // Empty here; Khoitao fills them once the catalog is loaded.
        editMa  = new ArrayList<EditText>();
		editTen  = new ArrayList<AutoCompleteTextView>();
		editTen2  = new ArrayList<Button>();		
		editDongia = new ArrayList<EditText>();
		editTon = new ArrayList<EditText>();
		editSoluong  = new ArrayList<EditText>();
		editSoluongThung = new ArrayList<EditText>();
		editCtkm = new ArrayList<EditText>();
		editXoa = new ArrayList<ImageButton>();
		editThanhtien  = new ArrayList<EditText>();
		
		// Header widths match the column widths so the headers line up with the row cells.
		txtHeaderSanPham = (TextView) findViewById(R.id.txtHeaderSanPham);
		txtHeaderSanPham.setWidth(colTenSP);
		txtHeaderTonKho = (TextView) findViewById(R.id.txtHeaderSlThung);
		txtHeaderTonKho.setWidth(colTonKho);
		txtHeaderSlLe = (TextView) findViewById(R.id.txtHeaderSlLe);
		txtHeaderSlLe.setWidth(colSlLe);
		
		txtHeaderTT = (TextView) findViewById(R.id.txtHeaderThanhTien);
		txtHeaderTT.setWidth(colThanhTien);
		
		
		txtHeaderXoaHet = (TextView) findViewById(R.id.txtHeaderXoaHet);
		txtHeaderXoaHet.setWidth(clearBtnW);
		// Clearing everything empties the table and all ten lists together, keeping them aligned;
		// promotions are marked as not applied so saving will offer them again.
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
		
		
		
		layoutNhapSanPham = (RelativeLayout) findViewById(R.id.layoutNhapTenSanPham);
		this.textNhapSanPham  = (AutoCompleteTextView) findViewById(R.id.textNhapSanPham);
		this.btnChonSanPham = (Button) findViewById(R.id.btnChonSanPham);
		// Confirms the text typed in the product entry box for row currentPos. An autocomplete
		// choice has the form name -- price -- stock -- code, e.g. "A -- 5000 -- 12 -- SP01"; text
		// without the separator, or with fewer than four parts, removes the row instead. Nothing
		// changes when no row is targeted or the text is blank, and the keyboard and entry panel
		// are closed in every case.
		this.btnChonSanPham.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(currentPos >= 0)
				{
					String text = textNhapSanPham.getText().toString().trim();
					
					if(text.length() > 0)
					{
						// The separator must appear after the first character; indexOf > 0 rejects
						// text that starts with it.
						if(text.indexOf(" -- ") > 0)
						{
							String[] parts = text.split(" -- ");  // 0= ten_sp , 1 = dongia, 2= ton, 3= masp
							if(parts.length > 3)
							{
								editTen.get(currentPos).setText(parts[0]);
								editTen2.get(currentPos).setText(parts[0]);
								editDongia.get(currentPos).setText(parts[1]);
								
								try
								{
									// Stock is reformatted with Model.df0; a value that does not
									// parse is shown as "0".
									editTon.get(currentPos).setText(Model.df0.format(Double.parseDouble(parts[2])));
								}
								catch (Exception e) {
									editTon.get(currentPos).setText("0");
								}
								
								
								editMa.get(currentPos).setText(parts[3]);
								
								// Recomputes the unit quantity from the row's case count for the
								// newly set product code.
								QuyDoiThungRaLe(currentPos);
							}
							else
							{
								XoaTenSanPham(currentPos);
							}
						}
						else
						{
							XoaTenSanPham(currentPos);
						}
					}
				}
				
				
				tatBanPhimTai(textNhapSanPham);
				layoutNhapSanPham.setVisibility(View.GONE);
				topLayout.setVisibility(View.VISIBLE);
			}
		});
		
		this.btnXoaSanPham = (ImageButton) findViewById(R.id.btnRemoveSanPham);
		this.btnXoaSanPham.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Empties the entry box, focuses it and leaves a single space, which is one
				// character and so reaches the threshold of 1 set in Khoitao.
				if(currentPos >= 0)
				{
					textNhapSanPham.setText("");
					textNhapSanPham.requestFocus();
					textNhapSanPham.setText(" ");
				}
			}
		});
		
		backBtn = (Button) findViewById(R.id.btnBack);
		// Leaving asks for confirmation; "Có" finishes without saving, "Không" only closes the
		// dialog.
		backBtn.setOnClickListener((new View.OnClickListener() {
			
			
			
			public void onClick(View v) {
				
					AlertDialog.Builder ab = new AlertDialog.Builder(CapNhatDonHangActivity.this);
					ab.setTitle("Thông Báo");
					ab.setMessage("Bạn có chắc chắn muốn thoát đơn hàng không?");
					ab.setPositiveButton("Có", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							CapNhatDonHangActivity.this.finish();
						}
					}).setNegativeButton("Không", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

					ab.show();	
				
				
			}
			
		}));
    
		layoutSPList = (HorizontalScrollView) findViewById(R.id.layoutSPList);
		layoutSPList.setLayoutParams(paramSPList);
		
	    // The adapter starts on stateListS, which displayListView refills later.
	    dataAdapter = new MyCustomAdapter(this, R.layout.state_info, stateListS );
	    listView = (ListView) findViewById(R.id.listView1);
	    btnXoaSearch = (ImageButton) findViewById(R.id.btnXoaSearch);
		inputSearch = (EditText) findViewById(R.id.inputSearch);
		btnBackSearch = (Button) findViewById(R.id.btnBackSearch);
		layoutSearch = (RelativeLayout) findViewById(R.id.layoutSearch);
		
		// In read-only mode none of the category, add, promotion or save buttons get listeners.
		if(capnhat.equals("1"))
		{
			
			imgBanh =  (Button) findViewById(R.id.imgBanh);
			imgKeo =  (Button) findViewById(R.id.imgKeo);
			imgPie =  (Button) findViewById(R.id.imgPie);
			imgKhac =  (Button) findViewById(R.id.imgKhac);
			imgHura =  (Button) findViewById(R.id.imgHura);
			imgDD =  (Button) findViewById(R.id.imgDD);
			
			// Each category button filters the search list to one group; pressing the same one
			// twice in a row does nothing because of temp_Nhom.
			imgBanh.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					LocSanPham(nhomBanh);
				}
			});
			
			imgKeo.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					LocSanPham(nhomKeo);
				}
			});
			
			imgPie.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					LocSanPham(nhomPie);
				}
			});
			
			imgKhac.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					LocSanPham(nhomKhac);
				}
			});
			
			imgHura.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					LocSanPham(nhomHura);
				}
			});
			
			imgDD.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					LocSanPham(nhomDD);
				}
			});
			
			btnThemSP = (Button) findViewById(R.id.cndh_btnThemSp);
			btnThemSP.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// An empty group code lists the whole catalog.
					LocSanPham("");					
				}
			});
			
			btnApKhuyenMai = (Button) findViewById(R.id.cndh_btnApKhuyenMai);
			btnApKhuyenMai.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Busy is set first so repeated taps are ignored while the checks and the
					// background fetch run.
					if(! dangXuLy)
					{
						setDangXuLy(true);
						
						TinhTien();
						
						// Final so the dialog callbacks below can pass it on.
						final List<SanPham> spList = createSpList();		
				    	
				    	if(spList.size() == 0)
				    	{
				    		ThongBao("Lỗi..", "Không có sản phẩm nào được nhập số lượng");
				    		setDangXuLy(false);
				    	}
				    	else
				    	{		    		
				    		Log.d("CapNhatDonHangAcitivity", "btnApKhuyenMai: check trung ma...");
				    		boolean flag = true;
				    		// Compares every pair of product codes; flag turns false if any code
				    		// repeats. The break only leaves the inner loop, which is enough
				    		// because one repeat decides the outcome.
				    		for(int i = 0; i < spList.size() - 1; i++)
				    		{
				    			SanPham sp = spList.get(i);
				    			
				    			for(int j = i + 1; j < spList.size(); j++)
				    			{
				    				SanPham sp2 = spList.get(j);
				    				
				    				if(sp2.getMasp().equals(sp.getMasp()))
				    				{
				    					flag = false;
				    					break;
				    				}
				    			}
				    		}
				    		
				    		if(! flag)
				    		{
				    			Log.d("CapNhatDonHangAcitivity", "btnApKhuyenMai: co san pham trung ma...");
				    			AlertDialog.Builder ab = new AlertDialog.Builder(CapNhatDonHangActivity.this);
								ab.setTitle("Lỗi..");
								ab.setMessage("Có sản phẩm trùng mã trong đơn hàng, bạn muốn?");
								// "Cộng dồn số lượng" continues with apkm2, which merges the
								// repeated codes; "Kiểm tra lại" only clears the busy state so the
								// user can edit the lines.
								ab.setPositiveButton("Cộng dồn số lượng", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {		
										apkm2(spList);
									}
								});
								
								ab.setNegativeButton("Kiểm tra lại", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										setDangXuLy(false);
									}
								});
								ab.show();
				    			
				    		}
				    		else
				    		{
				    			Log.d("CapNhatDonHangAcitivity", "btnApKhuyenMai: ko co san pham trung ma...");
				    			apkm2(spList);
				    		}
				    	}
					}
				}
			});			
			
			btnLuu = (Button) findViewById(R.id.cndh_btnLuu);
			btnLuu.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Same busy guard as the promotion button.
					if(! dangXuLy)
					{
						setDangXuLy(true);						
						clickLuu();
					}					
				}
			});
		}
		
		// Started last, because its callback builds rows that need every view and layout param set
		// above.
		LoadSanPhamList();
	}
	
    /**
     * Replaces any open progress dialog with a cancelable one, then loads the catalog on a worker
     * thread; uiLoadCallback builds the table when the load ends.
     */
    private void LoadSanPhamList()
    {	    		
			if(proDialog != null)
			{
				proDialog.dismiss();
			}
			
			proDialog = ProgressDialog.show(this, "Xử lý...", 
				"Đang load thông tin sản phẩm, vui lòng chờ...", true, true);
					
			Thread thrd = new Thread()
			{
					@Override
					public void run()
					{	
							// Looper.prepare lets code on this worker thread create Handlers. The
							// looper is quit before loop(), so loop() only delivers what is queued
							// and the thread ends.
							Looper.prepare();
							
							loadSanPhamList();
							
							// The message is handled by uiLoadCallback on the main thread, where
							// views may be touched.
							uiLoadCallback.sendEmptyMessage(0);
							Looper.myLooper().quitSafely();
							Looper.loop();
					}
			};
			thrd.start();
	}
    
    /**
     * Runs on the worker thread. When online, the fetched catalog is also written to the local
     * database unless LoginActivity reports that a download is already in progress.
     */
    private void loadSanPhamList()
    {
    	this.spAutocompleteList.clear();
		// The cleared list is then replaced by a new list from the server or the local database.
		this.spAutocompleteList = runOnline ? Sanpham2.getAllSanpham2(info, "", khId)
									: Sanpham2.getAllSanpham2_Offline(CapNhatDonHangActivity.this, info);
		
		if(runOnline && !LoginActivity.dangDongBoXuong)
		{
			// Dong bo du lieu ve db
			ODBH.DongBoXuong_SanPham(CapNhatDonHangActivity.this, info, spAutocompleteList);
		}
		
		Log.d("NhapDonHangActivity", "loadSanPhamList: So luong san pham = " + this.spAutocompleteList.size());
    }
    
    @Override
    protected void onStart() 
	{
    	super.onStart();
    	
    	// A screen launched from here can set needToReload so the table is rebuilt when the user
    	// returns.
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
    protected void onStop() 
	{
    	super.onStop();
	}
    
    @Override
    protected void onDestroy() 
	{
    	super.onDestroy();
	}
    
    /**
     * The total is recalculated first because LuuThongTinDonHang reads it back from the thanhTien
     * label. An order with no quantity lines is rejected and the busy state cleared.
     */
    private void clickLuu()
    {
    	TinhTien();
    	
    	final List<SanPham> spList = createSpList();
    	
    	if(spList.size() == 0)
    	{
    		ThongBao("Lỗi", "Không có sản phẩm nào được nhập số lượng");
    		setDangXuLy(false);
    	}
    	else
    	{  
    		update2(spList);
    	}
    }
    
    /**
     * When promotions are not yet applied the user is asked: "Có" runs the merge, stock check and
     * promotion fetch, while "Không" merges repeated codes and saves with whatever ctkmList holds.
     * When they are applied, the merge and save run at once.
     */
    private void update2 (final List<SanPham> spList)
    {
		if(! apKmF)
		{
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setTitle("Thông báo");
			ab.setMessage("Đơn hàng chưa áp khuyến mại, bạn có muốn áp khuyến mại cho đơn hàng?");
			ab.setPositiveButton("Có", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {		
					
					apkm2(spList);
				}
			});
			ab.setNegativeButton("Không", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Shown here and dismissed in uiUpdateCallback when the save finishes.
					proDialog = ProgressDialog.show(CapNhatDonHangActivity.this, "Xử lý...", 
							"Đang lưu đơn hàng, vui lòng đợi...", true, true);
					
					congDonSoLuong(spList);
					
					Save(dhId, spList, ctkmList);
				}
			});
			ab.show();
		}else{
			proDialog = ProgressDialog.show(CapNhatDonHangActivity.this, "Xử lý...", 
					"Đang lưu đơn hàng, vui lòng đợi...", true, true);
			
			congDonSoLuong(spList);
			
			Save(dhId, spList, ctkmList);
		}
    }
    
    
    /**
     * Repeated codes are merged first so the stock check compares the combined quantity. Each line
     * without a promotion scheme must have a quantity not above its stock; e.g. two lines of the
     * same code with 6 and 5 against stock 10 merge to 11, and the fetch is blocked with a list of
     * the failing product names.
     */
    private void apkm2(final List<SanPham> spList)
    {
    	Log.d("CapNhatDonHangAcitivity","apkm2: ap khuyen mai....");
    	
    	//tu dong cong don so luong sp trung ma
    	
    	congDonSoLuong(spList);
    	
    	List<String> spthieuton= new ArrayList<String>();
    	boolean flag = true;
    	
    	for(int i = 0; i < spList.size(); i++)
    	{
    		SanPham sp = spList.get(i);
    		Log.d("CapNhatDonHangAcitivity","apkm2: km = " + sp.getCtkm());
    		// Promotion lines are not checked against stock.
    		if(!(sp.getCtkm().trim().length() > 0))
    		{
    			Log.d("CapNhatDonHangAcitivity","apkm2: o sp binh thuong. sl = " + sp.getSoluong() + ", ton = " + sp.getTon());
    			if(Double.parseDouble(sp.getSoluong()) > Double.parseDouble(sp.getTon()))
    			{
    				Log.d("CapNhatDonHangAcitivity","apkm2: sl > ton");
    				flag = false;
    				spthieuton.add(sp.getTensp());
    			}
    		}
    	}
    	
    	if(!flag)
    	{
    		String tb = "Các sản phẩm sau không đủ tồn kho:";
    		for(int i = 0; i < spthieuton.size(); i++)
    		{
    			tb += ("\n\t" + "'" + spthieuton.get(i) + "'");
    		}
    		ThongBao("Lỗi...", tb);
    		
    		// The busy state is cleared so the user can correct quantities.
    		setDangXuLy(false);
    	}
    	else
    	{
    		proDialog = ProgressDialog.show(CapNhatDonHangActivity.this, "Xử lý...", 
    				"Đang kiểm tra khuyến mại, vui lòng chờ...", true, true);
    		ApKhuyenMai(spList);
    	}
    }
    
    /**
     * Merges lines with the same code in place: the first occurrence keeps the summed quantity and
     * later ones are removed. j is stepped back after a removal so the element that moved into
     * slot j is checked too. E.g. [A:2, B:1, A:3] becomes [A:5, B:1]. Quantities must parse as
     * integers.
     */
    private void congDonSoLuong(final List<SanPham> spList)
    {
    	for(int i = 0; i < spList.size() - 1; i++)
		{
			SanPham sp1 = spList.get(i);
			
			for(int j = i + 1; j < spList.size(); j++)
			{
				SanPham sp2 = spList.get(j);
				
				if(sp2.getMasp().equals(sp1.getMasp()))
				{
					int sl = Integer.parseInt(sp1.getSoluong()) + Integer.parseInt(sp2.getSoluong());
					sp1.setSoluong( String.valueOf(sl) );
					spList.remove(j);
					j--;
				}
			}
		}
    }
    
    public void TinhTien()
    {
    	String ck = chietKhau.getText().toString().trim();
		if(ck.length() == 0)
			ck = "0";
		
		int _ck = 0;
		try{ _ck = Integer.parseInt(ck); }catch(Exception e) { }
		
		double sum = 0;
    	if(this.editSoluong.size() > 0)
    	{
    		for(int i = 0; i < editSoluong.size(); i++)
        	{
    			// Commas are stripped before parsing so formatted numbers still parse; an
    			// unparsable quantity counts as 0.
    			String slg = editSoluong.get(i).getText().toString().trim().replaceAll(",", "");
    			double _slg = 0;
    			try{ _slg = Double.parseDouble(slg); }catch(Exception e) { }
    			
    			double tt = 0;
    			if(_slg > 0 && editCtkm.get(i).getText().toString().trim().length() <= 0)
    			{
	    			String dg = editDongia.get(i).getText().toString().trim().replace(",", "");
	    			double _dg = 0;
	    			try{ _dg = Double.parseDouble(dg); }catch(Exception e) { }
	    			
	    			Log.d("CapNhatDonHangActivity.TinhTien", "row[" + i + "] slg = " + _slg + "");
	    			Log.d("CapNhatDonHangActivity.TinhTien", "row[" + i + "] dg = " + _dg + "");
	    			Log.d("CapNhatDonHangActivity.TinhTien", "row[" + i + "] tt = " + _slg * _dg);
	    			
	    			tt = (_slg * _dg);
	    					    			
	    			sum += tt;
    			}
    			
    			editThanhtien.get(i).setText((tt > 0 ? Model.df0.format(tt) : ""));
        	}
    	}
    	
    	sum -= ((_ck * sum) / 100);
    	// The total label ends in two spaces and "vnđ"; LuuThongTinDonHang relies on this suffix
    	// to read the number back.
    	String tt = Model.df0.format(sum) + "  vnđ";    	
    	thanhTien.setText(tt);
    }
    
    /**
     * Fetches the promotions on a worker thread; apKmCallback handles the result on the main
     * thread. The caller shows the progress dialog.
     */
    public void ApKhuyenMai( final List<SanPham> spList)
    {    	
    	Thread thrd = new Thread()
		{
				@Override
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
     * Runs on the worker thread and replaces the static ctkmList with the programs that apply to
     * the given lines, using the order's customer, date, sampling and retail flags.
     */
    private void getKhuyenMai(final List<SanPham> spList)
    {
    	boolean isSampling = chkIsSampling.isChecked();
		boolean isDonHangLe = chkIsDonHangLe.isChecked();
    	ctkmList = runOnline ? KhuyenMai.getAllKhuyenMai(this.info, this.khId, this.ngayNhap.getText().toString(), spList, "0", "", isDonHangLe, isSampling, dhId) : 
    		KhuyenMai.getAllKhuyenMai_Offline(CapNhatDonHangActivity.this, info, khId, ngayNhap.getText().toString(), spList, "0", "", isDonHangLe, isSampling, dhId);
    }
    /**
     * Shared promotion list: filled by getKhuyenMai, read by ThemSanPham_KhuyenMai and passed to
     * Save; Khoitao clears it when promotions are not applied, and TraTrungBay clears it after a
     * display program is chosen.
     */
    public static List<Ctkhuyenmai> ctkmList;
    /**
     * With several display programs the user picks one from a list with nothing preselected; with
     * one, it is taken directly. The choice goes to cttb, ctkmList is emptied, and the order is
     * marked applied and saved.
     */
    protected void TraTrungBay() 
	{
    	if(ctkmList != null && ctkmList.size() > 0)
    	{
    		if(ctkmList.size() > 1)    		
			{
				final CharSequence[] AuditModels = new CharSequence[ctkmList.size()];
				for (int i = 0; i < ctkmList.size(); i++)
					AuditModels[i] = ctkmList.get(i).getScheme();
				
				AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
			    alt_bld.setTitle("Chọn CTTB Muốn Áp");
			    alt_bld.setSingleChoiceItems(AuditModels, -1, new DialogInterface.OnClickListener() 
			    {
			        public void onClick(DialogInterface dialog,int item) 
			        {
			        	dialog.dismiss();
			        	cttb = ctkmList.get(item);
			        	ctkmList.clear();
			        	CapNhatDonHangActivity.apKmF = true;
						clickLuu();
			        }
			        
			    });
			    alt_bld.show();		
			}
			else
			{
				cttb = ctkmList.get(0);
				ctkmList.clear();
				CapNhatDonHangActivity.apKmF = true;
				clickLuu();
			}
    	}
	}
    
    /**
     * Saves on a worker thread, then notifies uiUpdateCallback, which reads result.
     */
    public void Save( final String dhid, final List<SanPham> spList, final List<Ctkhuyenmai> ctkmList)
    {
    	
    	Thread thrd = new Thread()
		{
				@Override
				public void run()
				{	
						Looper.prepare();
						
						LuuThongTinDonHang(dhid, spList,ctkmList,getDateTime());
						
						uiUpdateCallback.sendEmptyMessage(0);
						Looper.myLooper().quitSafely();
						Looper.loop();
				}
		};
		thrd.start();
		
    }
    /**
     * Builds the Update record from the header fields and the total label, then saves offline or
     * online and stores a two-element result. E.g. a label "1,250,000  vnđ" loses its commas to
     * "1250000  vnđ", is cut before " vnđ" and trimmed to "1250000"; a label without that suffix
     * saves a total of "0".
     */
    private void LuuThongTinDonHang (String dhid, List<SanPham> spList, List<Ctkhuyenmai> ctkmList,String dateTime)
    {
    	Update save = new Update();
		save.setKhId(this.khId);
		save.setDdkdId(info.ddkdId);
		save.setnppId(info.nppId);
		save.isSampling = chkIsSampling.isChecked();
		save.isDonHangLe = chkIsDonHangLe.isChecked();
		save.cttb = this.cttb;    		
		String tt = "0";    		
		String tongTien = thanhTien.getText().toString().trim().replaceAll(",", "");
		if(tongTien.length() > 0 && tongTien.indexOf(" vnđ") >= 0)
			tt = tongTien.substring(0, tongTien.indexOf(" vnđ")).trim();    		
		save.setTonggiatri(tt);
		
		String ck = chietKhau.getText().toString().trim();
		// Commas are removed from the discount, and a blank field is saved as "0".
		if(ck.length() > 0)
			ck = ck.replaceAll(",", "");
		else if(ck.length() == 0)
			ck = "0";
			
		save.setChietkhau(ck);
		
		
		if(!runOnline)
		{
			boolean ok = save.CapNhatDonHang_Offline(CapNhatDonHangActivity.this, info, dhid,spList, ctkmList, ngayNhap.getText().toString());
			// The offline call returns only a boolean, so the result array is built here in the
			// same shape the server call returns.
			result = new String[]{ok ? "1" : "0", ok ? "" + dhId : "Xảy ra lỗi khi cập nhật đơn hàng " + dhId + "!"};
		}
		else
		{
			result = save.CapNhatDonHang(info, dhid,spList, ctkmList, ngayNhap.getText().toString(), this);
		}
				
    }
    
    
	/**
	 * Collects the lines to price and save: rows with an empty quantity, a promotion scheme or an
	 * empty name are skipped. A quantity of "0" is not empty and is kept. The returned list is
	 * also stored in dh_spList, so later merges by congDonSoLuong change dh_spList too.
	 */
	private List<SanPham> createSpList()
	{
		List<SanPham> spList = new ArrayList<SanPham>();		
				
    	for(int i = 0; i < editSoluong.size(); i++)
		{
			String slg = editSoluong.get(i).getText().toString().trim().replaceAll(",", "");
			
			if(! slg.equals(""))
			{
				if(editCtkm.get(i).getText().toString().trim().length() > 0)
    			{
					continue;
    			}
				else if(editTen.get(i).getText().toString().trim().length() > 0)
				{
					SanPham sanp = new SanPham();
					String ma = editMa.get(i).getText().toString().trim();
		    		String ten = editTen.get(i).getText().toString().trim();		    		
		    		String tonkho = editTon.get(i).getText().toString().trim().replaceAll(",", "");
		    		String dongia = editDongia.get(i).getText().toString().trim().replaceAll(",", "");
		    		String ctkm = editCtkm.get(i).getText().toString().trim();
		    		
		    		sanp.setMasp(ma);
		    		sanp.setTensp(ten);
		    		// A stock of 0 is shown as an empty field, so an empty field reads back as "0".
		    		sanp.setTon(tonkho.length() > 0 ? tonkho : "0");
		    		sanp.setDongia(dongia);
		    		sanp.setSoluong(slg);
		    		sanp.setCtkm(ctkm);
		    		spList.add(sanp);
				}	    		
			}
    	    			
		}
		dh_spList.clear();
		dh_spList = spList;
		return spList;
	}
	
	/**
	 * Order lines that Khoitao turns into table rows; createSpList replaces it with the lines
	 * currently entered.
	 */
	public static List<SanPham> dh_spList;
	
	/**
	 * Rebuilds the whole table: wipes the rows and lists, builds the autocomplete entries, adds
	 * one row per line in dh_spList, appends rows for ctkmList, then either saves at once when
	 * promotions are marked applied or empties ctkmList. Runs after the catalog load and again
	 * from onStart when needToReload is set.
	 */
	private void Khoitao()
	{		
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
		
		String[] item = new String[spAutocompleteList.size()];	
	    spArr =  new CharSequence[spAutocompleteList.size()];
	    
	    for (int i = 0; i < spAutocompleteList.size(); i++)
	    {	       
			Sanpham2 spDetail = spAutocompleteList.get(i);
			// This "name -- price -- available -- code" form is what the entry box's confirm
			// button splits on " -- ".
			item[i] = spDetail.getTen() + " -- " + spDetail.getDongia() + " -- " + spDetail.getAvailable() + " -- " + spDetail.getMa();
			spArr[i] = spDetail.getTen() + " - " + spDetail.getDongia() + " - " + spDetail.getAvailable();
	    } 	    
	    
		List<String> myList = new ArrayList<String>();
		for(int i = 0; i < item.length; i++)
			myList.add(item[i]);		
		
		FilterWithSpaceAdapter<String> myAutoCompleteAdapterFilter = 
				new FilterWithSpaceAdapter<String>(this,  R.layout.option_dropdown, item);
		
		this.textNhapSanPham.setTextSize(ROW_TEXT_SIZE);				
		this.textNhapSanPham.setThreshold(1);		
		this.textNhapSanPham.setDropDownWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.textNhapSanPham.setAdapter(myAutoCompleteAdapterFilter);
		       
		if(dh_spList.size() > 0)
		{
			for (int i = 0; i < dh_spList.size(); i++)
			{
				TableRow row = new TableRow(this);
				row.setBaselineAligned(false);
				
				SanPham dh_spDetail = dh_spList.get(i);
				
				EditText editMaSP = createEditMaSP(dh_spDetail.getMasp());
				editMa.add(editMaSP);
				
				AutoCompleteTextView editTenSP = createEditTenSP(dh_spDetail.getTensp(), myAutoCompleteAdapterFilter);
				editTen.add(editTenSP);
				
				Button editBtnTen = createEditBtnTenSP(dh_spDetail.getTensp(), true);
				editTen2.add(editBtnTen);
				
				ImageButton editBtnClear = createBtnClear(View.VISIBLE);
				editXoa.add(editBtnClear);
				
				EditText editDongiaSP = createEditDongiaSP(dh_spDetail.getDongia());
				editDongia.add(editDongiaSP);
				
				// Stock is shown from getTon_F; createEditTon blanks a value of "0".
				EditText editTonSP = createEditTon(dh_spDetail.getTon_F(), false);
				editTon.add(editTonSP);
				
				EditText editSoluongSP = createEditSoluongSP(dh_spDetail.getSoluong(), true);
				editSoluong.add(editSoluongSP);				
				
				EditText editSoluongThungSP = createEditSoluongThungSP(dh_spDetail.getSoluongThung(), false);
				editSoluongThung.add(editSoluongThungSP);
				
				
				EditText editCtkmSP = new EditText(this);
				editCtkmSP.setWidth((int)dip2px(150));
				editCtkmSP.setEnabled(false);
				editCtkmSP.setTextSize(ROW_TEXT_SIZE);
				editCtkmSP.setTextColor(NORMAL_ROW_TEXT_COLOR);
				editCtkm.add(editCtkmSP);
				
				
				EditText editThanhTienSP = createEditThanhTien("");
				editThanhtien.add(editThanhTienSP);
				
				// Only five cells are put in the row; the other widgets of the line stay in the
				// lists.
				row.addView(editBtnTen);
				row.addView(editTonSP);
				row.addView(editSoluongSP);
				row.addView(editThanhTienSP);
				row.addView(editBtnClear);
				
				tbContent.addView(row);
			}
			
		}
		
		// Promotion rows fill blank trailing rows first and are then appended after the loaded
		// lines.
		ThemSanPham_KhuyenMai();
		
		// When promotions are already marked applied, the rebuilt order goes straight to saving.
		if(apKmF)
		{
			clickLuu();				
		}
		else
		{
			if(ctkmList != null)
			{
				ctkmList.clear();
			}
		}
		
		setDangXuLy(false);
		tbContent.refreshDrawableState();
		
		TinhTien();
	}
	
	
	/**
	 * Set in onCreate and shared by every generated row.
	 */
	TableRow.LayoutParams paramRow;
	TableRow.LayoutParams paramTenSP; 
	TableRow.LayoutParams paramTonKho;
	TableRow.LayoutParams paramSoLuong;
	TableRow.LayoutParams paramClear;
	TableRow.LayoutParams paramThanhTien;
	
    
	/**
	 * Appends a read-only promotion line at the end of the table and of all ten lists, in red text
	 * with the clear button hidden and disabled. The scheme name written into its promotion field
	 * makes TinhTien and createSpList skip it.
	 */
	public void ThemSanPhamKMRow(final String ten, final String soluong, String ctkm)
	{
    	TableRow row = new TableRow(this);
		row.setBaselineAligned(false);
		row.setLayoutParams(paramRow);
		
		
		Log.d("CapNhatDOnHang;","ThemSanPhamKMRow vo dey roi");
		
		EditText editMaSP = new EditText(this);
		editMaSP.setWidth((int)dip2px(100));
		editMaSP.setEnabled(false);
		editMaSP.setTextSize(ROW_TEXT_SIZE);
		editMaSP.setTextColor(KM_ROW_TEXT_COLOR);
		editMa.add(editMaSP);
    	
		AutoCompleteTextView editTenSP = new AutoCompleteTextView(this);
		editTenSP.setWidth((int)dip2px(150));
		editTenSP.setTextSize(ROW_TEXT_SIZE);
		editTenSP.setTextColor(KM_ROW_TEXT_COLOR);
		editTenSP.setThreshold(1);
		editTenSP.setDropDownWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		editTenSP.setEnabled(false);
		editTenSP.setText(ten);
		editTen.add(editTenSP);
		
		Button editBtnTen = new Button(this);
		editBtnTen.setLayoutParams(paramTenSP);
		editBtnTen.setGravity(Gravity.CENTER);					
		editBtnTen.setEnabled(false);
		editBtnTen.setBackgroundColor(KM_ROW_BG_COLOR);
		
		editBtnTen.setTextSize(ROW_TEXT_SIZE);
		editBtnTen.setText(ten);
		editBtnTen.setTextColor(KM_ROW_TEXT_COLOR);
		editBtnTen.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NhapSanPham(v);
			}
		});
		editTen2.add(editBtnTen);
		
		
		ImageButton editBtnClear = new ImageButton(this);
		editBtnClear.setLayoutParams(paramClear);
		editBtnClear.setImageResource(R.drawable.remove);
		editBtnClear.setVisibility(View.GONE);
		editBtnClear.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				XoaTenSanPham(editXoa.indexOf(v));
			}
		});
		editBtnClear.setEnabled(false);
		editXoa.add(editBtnClear);		
		
		
		
		EditText editDongiaSP = new EditText(this);
		editDongiaSP.setWidth((int)dip2px(100));
		editDongiaSP.setEnabled(false);
		editDongiaSP.setTextSize(ROW_TEXT_SIZE);
		editDongiaSP.setTextColor(NORMAL_ROW_TEXT_COLOR);
		editDongia.add(editDongiaSP);
		
		EditText editTonSP = new EditText(this);
		editTonSP.setLayoutParams(paramTonKho);
		editTonSP.setEnabled(false);
		editTonSP.setGravity(Gravity.CENTER);		
		editTonSP.setTextSize(ROW_TEXT_SIZE);	
		editTonSP.setBackgroundColor(KM_ROW_BG_COLOR);
		editTonSP.setTextColor(NORMAL_ROW_TEXT_COLOR);
		editTon.add(editTonSP);
		
		EditText editSoluongSP = new EditText(this);
		editSoluongSP.setLayoutParams(paramSoLuong);
		editSoluongSP.setEnabled(false);
		editSoluongSP.setTextSize(ROW_TEXT_SIZE);
		editSoluongSP.setGravity(Gravity.CENTER);
		editSoluongSP.setBackgroundColor(KM_ROW_BG_COLOR);
		editSoluongSP.setTextColor(KM_ROW_TEXT_COLOR);
		editSoluongSP.setText(soluong);
		editSoluongSP.setInputType(InputType.TYPE_CLASS_NUMBER);
		// The disabled quantity field is still registered with the custom keyboard and
		// recalculates the total whenever its text changes later.
		mCustomKeyboard.registerEditText(editSoluongSP);
		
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
		
		editSoluong.add(editSoluongSP);
		
		EditText editSoluongThungSP = new EditText(this);
		editSoluongThungSP.setLayoutParams(paramTonKho);
		editSoluongThungSP.setTextSize(ROW_TEXT_SIZE);
		editSoluongThungSP.setGravity(Gravity.CENTER);
		editSoluongThungSP.setBackgroundColor(KM_ROW_BG_COLOR);	
		editSoluongThungSP.setInputType(InputType.TYPE_CLASS_NUMBER);
		editSoluongThungSP.setEnabled(false);
		editSoluongThungSP.setTextColor(KM_ROW_TEXT_COLOR);
		editSoluongThungSP.setText("");
		mCustomKeyboard.registerEditText(editSoluongThungSP);
		
		editSoluongThungSP.addTextChangedListener(new TextWatcher() {		
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The row is found by the quantity field's current index, since rows inserted at
				// the top shift positions.
				QuyDoiThungRaLe(editSoluong.indexOf(editSoluongSP));
			}
		});
		
		editSoluongThung.add(editSoluongThungSP);		
		
		EditText editCtkmSP = new EditText(this);
		editCtkmSP.setWidth((int)dip2px(150));
		editCtkmSP.setEnabled(false);
		editCtkmSP.setTextSize(ROW_TEXT_SIZE);
		editCtkmSP.setText(ctkm);
		editCtkmSP.setTextColor(KM_ROW_TEXT_COLOR);
		editCtkm.add(editCtkmSP);		
		
		EditText editThanhTienSP = new EditText(this);
		editThanhTienSP.setLayoutParams(paramThanhTien);
		editThanhTienSP.setTextSize(ROW_TEXT_SIZE);
		editThanhTienSP.setGravity(Gravity.CENTER);
		editThanhTienSP.setBackgroundColor(NORMAL_ROW_BG_COLOR);	
		editThanhTienSP.setInputType(InputType.TYPE_CLASS_NUMBER);
		editThanhTienSP.setEnabled(false);
		editThanhTienSP.setTextColor(NORMAL_ROW_TEXT_COLOR);
		editThanhTienSP.setText("");
		editThanhtien.add(editThanhTienSP);
		
		
		row.addView(editBtnTen);
		row.addView(editTonSP);
		row.addView(editSoluongSP);
		row.addView(editThanhTienSP);
		row.addView(editBtnClear);
		
		tbContent.addView(row);
		
		tbContent.refreshDrawableState();
		
	}
	
    /**
     * Fills promotion lines into the table starting just after the last row with a name, reusing
     * blank rows before appending new ones. E.g. names ["A", "", "B", ""] give a start of 3: the
     * first promotion line goes into row 3 and the next is appended as row 4. Reused rows are
     * disabled, recoloured and lose their clear button.
     */
    public void ThemSanPham_KhuyenMai()
	{
    	Log.d("CapNhatDOnHang;","ThemSanPham_KhuyenMai vo dey roi");
    	
    	
    	int theEnd = 0;  
    	
    	for(int i = 0; i < editTen.size(); i++)
    	{
    		String ten = editTen.get(i).getText().toString().trim();
    		
    		if(ten.length() > 0)
    			theEnd = (i + 1);
    	}
    	
    	    	
    	// Reads the static ctkmList directly, so it must be set before this runs.
    	for(int i = 0; i < ctkmList.size(); i++)
    	{
    		Ctkhuyenmai ct = ctkmList.get(i);
    		
    		// For type "3" each product in the program's list becomes its own line; other types
    		// become one line with the scheme as the name and getTongTien_F in the quantity
    		// column.
    		if(ct.getLoai().equals("3"))
    		{
    			String[] spCodinh;
    			String[] ss = new String[ct.getSanpham2().split(";").length];
    			
    			// Hinhthuc "1" takes the full product list; any other value takes the selected
    			// products.
    			if(ct.getHinhthuc().equals("1"))
    				spCodinh = ct.getSanpham2().split(";");
    			else
    				spCodinh = ct.getSanpham2Selected().split(";");
    			
    			for(int k = 0; k < spCodinh.length; k++)
    			{
    				// Each entry is "name -- quantity" and must have both parts.
    				String[] spDetail = spCodinh[k].split(" -- ");
    				
	    			if(theEnd < this.editTen.size())
	    			{
	    				editTen.get(theEnd).setText(spDetail[0]);
		    			editTen2.get(theEnd).setText(spDetail[0]);
		    			editSoluong.get(theEnd).setText(spDetail[1]);
		    			// Writing the scheme name into the promotion field is what marks the row
		    			// as a promotion line for TinhTien and createSpList.
		    			editCtkm.get(theEnd).setText(ct.getScheme());
		    			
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
		        		editTon.get(theEnd).setBackgroundColor(KM_ROW_BG_COLOR);
		        		editTon.get(theEnd).setTextColor(KM_ROW_TEXT_COLOR);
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
	    				ThemSanPhamKMRow(spDetail[0], spDetail[1], ct.getScheme());
	    			}
	    			
	    			theEnd++;
    			}
    		}
    		else
    		{
    			if(theEnd < this.editTen.size())
    			{
    				editTen.get(theEnd).setText(ct.getScheme());
	    			editSoluong.get(theEnd).setText(ct.getTongTien_F());
	    			editCtkm.get(theEnd).setText(ct.getScheme());
	    			
	        		editTen.get(theEnd).setEnabled(false);
	    			editTen2.get(theEnd).setEnabled(false);
	        		editSoluong.get(theEnd).setEnabled(false);
	        		editSoluongThung.get(theEnd).setEnabled(false);
	        		editDongia.get(theEnd).setEnabled(false);
	        		editTon.get(theEnd).setEnabled(false);
	        		editCtkm.get(theEnd).setEnabled(false);
		        	editThanhtien.get(theEnd).setEnabled(false);
	        		editXoa.get(theEnd).setEnabled(false);
	        		
	        		
	        		editTon.get(theEnd).setBackgroundColor(KM_ROW_BG_COLOR);
	        		editTon.get(theEnd).setTextColor(KM_ROW_TEXT_COLOR);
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
    				ThemSanPhamKMRow(ct.getScheme(), ct.getTongTien_F(), ct.getScheme());
    			}
    			
    			theEnd++;
    		}
    	}
    	
    	tbContent.refreshDrawableState();
	}
	
	/**
	 * Today's date as day, month and four-digit year joined by dashes, in the device's default
	 * time zone.
	 */
	private String getDateTime() 
    {
		
    	DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
		Date date = new Date();
		return dateFormat.format(date);
    }
	
	/**
	 * Converts density-independent pixels to pixels with the current display metrics; e.g. 150 dip
	 * on a density-2.0 screen is 300 px.
	 */
	public float dip2px(float dip)
	{
		Resources r = getResources();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
	}
	
	/**
	 * Removes line i from all ten lists and from the table at the same index, keeping them
	 * aligned; promotions are marked as not applied and the total is recalculated.
	 */
	public void XoaTenSanPham(final int i)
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
	 * Opens the search panel to replace the product on the tapped row: the row index comes from
	 * the button's place in editTen2, and the search list is the whole catalog.
	 */
	public void NhapSanPham(View v)
	{
		int k = editTen2.indexOf(v);
		currentPos = k;
		spSearchList = new ArrayList<Sanpham2>();
		spMaSearchList = new ArrayList<String>();
		
    	for( int i = 0; i < spAutocompleteList.size(); i++)
				{
    				Sanpham2 spDetail = spAutocompleteList.get(i);
    				
					spSearchList.add(spDetail);
					spMaSearchList.add(spDetail.getMa());					
    			}
    	this.setDangXuLy(true);      	
    	layoutSearch.setVisibility(View.VISIBLE);
    	layoutNhapSanPham.setVisibility(View.GONE);
    	topLayout.setVisibility(View.GONE);
		Search("");
	}
	
	
	/**
	 * Converts a row's case count into units using the product's soluong1 and soluong2:
	 * round(soluong1 × cases / soluong2), written without grouping or decimals. E.g. soluong1 =
	 * 24, soluong2 = 1 and 2 cases give 48. A blank or unparsable case count leaves the quantity
	 * unchanged, and so does a code not found in the catalog.
	 */
	public void QuyDoiThungRaLe(int i)
	{
		if(i >= 0)
		{
			double thung = -1;
			
			try
			{
				thung = Double.parseDouble(editSoluongThung.get(i).getText().toString());
			}
			catch (Exception e) {
			}							
			
			if(thung >= 0)
			{
				// Tim masp
				String ma = editMa.get(i).getText().toString();    													
				
				for(int z = 0; z < spAutocompleteList.size(); z++)  
				{
					Sanpham2 sp = spAutocompleteList.get(z);
					
					// The first catalog entry with the same trimmed code is used.
					if(sp.getMa().trim().equals(ma.trim()))
					{
						double dSl =  Math.round( (sp.getSoluong1() * thung) / (sp.getSoluong2()));
						
						DecimalFormat df = new DecimalFormat("#######");	    		
			    		editSoluong.get(i).setText(df.format(dSl));
						
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Holds the product code for the line; it is not placed in the row, only read from the list.
	 */
	protected EditText createEditMaSP(final String text )
	{
		EditText editMaSP = new EditText(this);
		editMaSP.setWidth((int)dip2px(100));
		editMaSP.setEnabled(false);
		editMaSP.setTextSize(ROW_TEXT_SIZE);
		editMaSP.setText(text);
		editMaSP.setTextColor(NORMAL_ROW_TEXT_COLOR);
		return editMaSP;
	}
	
	/**
	 * The name field is editable with autocomplete only when info.htspdh is "0"; otherwise it is
	 * disabled and has no adapter.
	 */
	protected AutoCompleteTextView createEditTenSP(final String text, FilterWithSpaceAdapter<String> myAutoCompleteAdapterFilter )
	{
		AutoCompleteTextView editTenSP = new AutoCompleteTextView(this);
		editTenSP.setWidth((int)dip2px(150));
		editTenSP.setEnabled(true);
		editTenSP.setTextSize(ROW_TEXT_SIZE);
		editTenSP.setText(text);
		editTenSP.setTextColor(NORMAL_ROW_TEXT_COLOR);
		editTenSP.setThreshold(1);
		editTenSP.setDropDownWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		editTenSP.addTextChangedListener(this);
		
		if(info.htspdh.equals("0"))
			editTenSP.setAdapter(myAutoCompleteAdapterFilter);
		else
		{
			editTenSP.setEnabled(false);
		}
		
		return editTenSP;
	}
	
	/**
	 * The click that opens the product search for this row is attached only when capnhat is "1".
	 */
	protected Button createEditBtnTenSP(final String text, boolean enabled)
	{
		Button editBtnTen = new Button(this);
		
		editBtnTen.setLayoutParams(paramTenSP);
		editBtnTen.setGravity(Gravity.CENTER);					
		editBtnTen.setBackgroundResource(R.drawable.btn_color);
		editBtnTen.setEnabled(enabled);
		editBtnTen.setTextSize(ROW_TEXT_SIZE);
		editBtnTen.setText(text);
		editBtnTen.setTextColor(NORMAL_ROW_TEXT_COLOR);
		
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
	 * The row index is looked up at click time, because inserts at the top change positions after
	 * creation.
	 */
	protected ImageButton createBtnClear(int visibility)
	{
		ImageButton editBtnClear = new ImageButton(this);
		editBtnClear.setLayoutParams(paramClear);
		editBtnClear.setBackgroundColor(Color.TRANSPARENT);
		editBtnClear.setImageResource(R.drawable.remove);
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
	 * Read-only price cell; its text is set only when a product is chosen or loaded.
	 */
	protected EditText createEditDongiaSP(final String text)
	{
		EditText editDongiaSP = new EditText(this);
		editDongiaSP.setLayoutParams(paramTonKho);
		editDongiaSP.setTextSize(ROW_TEXT_SIZE);
		editDongiaSP.setGravity(Gravity.CENTER);
		editDongiaSP.setBackgroundColor(NORMAL_ROW_BG_COLOR);
		
		editDongiaSP.setInputType(InputType.TYPE_CLASS_NUMBER);
		editDongiaSP.setEnabled(false);
		editDongiaSP.setTextColor(NORMAL_ROW_TEXT_COLOR);
		
		editDongiaSP.setText(text);
		
		return editDongiaSP;
	}
	
	/**
	 * Read-only number cell sized like the quantity column.
	 */
	protected EditText createEditSlDeNghi(final String text )
	{
		EditText editSlDeNghiSP = new EditText(this);
		editSlDeNghiSP.setLayoutParams(paramSoLuong);
		editSlDeNghiSP.setTextSize(ROW_TEXT_SIZE);
		editSlDeNghiSP.setGravity(Gravity.CENTER);
		editSlDeNghiSP.setBackgroundColor(NORMAL_ROW_BG_COLOR);	
		editSlDeNghiSP.setInputType(InputType.TYPE_CLASS_NUMBER);
		editSlDeNghiSP.setEnabled(false);
		editSlDeNghiSP.setTextColor(NORMAL_ROW_TEXT_COLOR);
		editSlDeNghiSP.setText(text);
		
		return editSlDeNghiSP;
	}
	protected EditText createEditThanhTien(final String text)
	{
		EditText editThanhTienSP = new EditText(this);
		editThanhTienSP.setLayoutParams(paramThanhTien);
		editThanhTienSP.setTextSize(ROW_TEXT_SIZE);
		editThanhTienSP.setGravity(Gravity.CENTER);
		editThanhTienSP.setBackgroundResource(R.drawable.btn_color);
		editThanhTienSP.setInputType(InputType.TYPE_CLASS_NUMBER);
		editThanhTienSP.setEnabled(false);
		editThanhTienSP.setTextColor(NORMAL_ROW_TEXT_COLOR);
		editThanhTienSP.setText(text);
		
		return editThanhTienSP;
	}
	
	/**
	 * Every text change recomputes the whole order total, and the field takes input from the
	 * custom keyboard.
	 */
	protected EditText createEditSoluongSP(final String text, boolean enable )
	{
		EditText editSoluongSP = new EditText(this);
		editSoluongSP.setLayoutParams(paramSoLuong);
		editSoluongSP.setTextSize(ROW_TEXT_SIZE);
		editSoluongSP.setGravity(Gravity.CENTER);
		editSoluongSP.setBackgroundColor(NORMAL_ROW_BG_COLOR);	
		editSoluongSP.setInputType(InputType.TYPE_CLASS_NUMBER);
		editSoluongSP.setEnabled(enable);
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
	 * Each change converts the case count into units for the row this field currently sits in.
	 */
	protected EditText createEditSoluongThungSP(final String text, boolean enabled)
	{
		EditText editSoluongThungSP = new EditText(this);
		editSoluongThungSP.setLayoutParams(paramSoLuong);
		editSoluongThungSP.setTextSize(ROW_TEXT_SIZE);
		editSoluongThungSP.setGravity(Gravity.CENTER);
		editSoluongThungSP.setBackgroundColor(NORMAL_ROW_BG_COLOR);	
		editSoluongThungSP.setInputType(InputType.TYPE_CLASS_NUMBER);
		editSoluongThungSP.setEnabled(enabled);
		editSoluongThungSP.setTextColor(NORMAL_ROW_TEXT_COLOR);
		editSoluongThungSP.setText(text);
		
		editSoluongThungSP.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				QuyDoiThungRaLe(editSoluongThung.indexOf(editSoluongThungSP));
			}
		});
		
		mCustomKeyboard.registerEditText(editSoluongThungSP);
		
		return editSoluongThungSP;
	}
	
	/**
	 * Created in onCreate before any row builder runs.
	 */
	CustomKeyboard  mCustomKeyboard;
	
	/**
	 * Only the exact text "0" is blanked; other zero forms such as "0.0" are shown as given.
	 */
	public EditText createEditTon( final String text, boolean enabled)
	{
		EditText et = new EditText(this);
		et.setLayoutParams(paramTonKho);
		et.setTextSize(ROW_TEXT_SIZE);
		et.setGravity(Gravity.CENTER);		
		et.setEnabled(enabled);
		et.setBackgroundResource(R.drawable.btn_color);
		et.setInputType(InputType.TYPE_CLASS_NUMBER);
		et.setTextColor(NORMAL_ROW_TEXT_COLOR);
		et.setText(text.equals("0") ? "" : text);
		
		return et;
	}
	
	/**
	 * Rebuilds the search source lists from the catalog for one group code, or all products for
	 * "", and opens the search panel. The mode follows currentPos, which every close of the panel
	 * resets to -1, so products ticked from here are added as new rows.
	 */
	public void LocSanPham(String nhomsp)
	{    	
    	if(! temp_Nhom.equals(nhomsp))
    	{
    		 temp_Nhom = nhomsp;    		 
    		 
    		spSearchList = new ArrayList<Sanpham2>();
    		spMaSearchList = new ArrayList<String>();
    		
    		if(nhomsp.length() == 0)
    		{
    			for( int i = 0; i < spAutocompleteList.size(); i++)
    			{
    				Sanpham2 spDetail = spAutocompleteList.get(i);
    				
    				spSearchList.add(spDetail);
    				spMaSearchList.add(spDetail.getMa());					
    			}
    		}
    		else
    		{
    			for( int i = 0; i < spAutocompleteList.size(); i++)
    			{
    				Sanpham2 spDetail = spAutocompleteList.get(i);
    				
    				if(spDetail.nhomsp.equals(nhomsp))
    				{
    					spSearchList.add(spDetail);
    					spMaSearchList.add(spDetail.getMa());	
    				}
    			}
    		}
    		
        	this.setDangXuLy(true);
        	layoutSearch.setVisibility(View.VISIBLE);
        	layoutNhapSanPham.setVisibility(View.GONE);
        	topLayout.setVisibility(View.GONE);    		
    		Search(nhomsp);
    	}
	}
	
	/**
	 * The list is hidden while it is rebuilt and the panel buttons rewired, then shown again with
	 * the busy state cleared.
	 */
	public void  Search(String nhomsp)
	{   
		listView.setVisibility(View.GONE);
		
		
        // display the list
        displayListView(nhomsp);
 
        // implement check items methods
        checkButtonClick();
        
        setDangXuLy(false);
		listView.setVisibility(View.VISIBLE);
        
      
	}
	
	/**
	 * Builds one checklist entry per searched product, labelled "name - Giá:price - Tồn:available"
	 * and ticked when already in spDaChonList, and sets the list to 70 percent of the screen
	 * height. It also wires the search box filter and the clear, back and item-click handlers.
	 */
	private void displayListView(String nhomsp) 
	{
    	stateList.clear();
    	stateListS.clear();
    	dataAdapter.clear();
    	
    	Log.d("NhapDonHangSearch", "count sp search list= " + spSearchList.size());
    	
    	for (int i = 0; i < spSearchList.size(); i++) 
    	{
    		String ma = spSearchList.get(i).getMa();
			String ten = spSearchList.get(i).getTenCoDau() + " - Giá:" + spSearchList.get(i).getDongia() + " - Tồn:" + spSearchList.get(i).getAvailable();
			
			States _states = new States(ma, ten, false);
			
    		// indexOf matches through the product's equals method.
    		if(spDaChonList.indexOf(spSearchList.get(i))  >= 0)
    		{
    			_states.setSelected(true);
    			
    			Log.d("NhapDonHangSearch", "duoc chon: " + spSearchList.get(i).getTenCoDau());
    		}
    		
    		stateList.add(_states);
		}
    	stateListS.addAll(stateList);
    	
    	
    	
    	dataAdapter.setData(stateListS);
    	
    	listView.setCacheColorHint(Color.TRANSPARENT);
    	ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = screenHeight*7/10 ;
		listView.setLayoutParams(params);
		listView.setAdapter(dataAdapter);
		
		inputSearch.setText("");
		
		
	    inputSearch.addTextChangedListener(new TextWatcher() 
	    {
	    	
	    	@Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) 
	    	{
	    		
		    }
			@Override
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
	        public void afterTextChanged(Editable s) 
			{
				String searchString = Model.replaceAEIOU(s.toString().toLowerCase());
	            int textLength = searchString.length();
	            stateListS.clear();

	            for (int i = 0; i < stateList.size(); i++) 
	            {
	            	// The typed text and the stored name and code are lowercased and passed
	            	// through Model.replaceAEIOU before matching. Items whose processed name is
	            	// shorter than the typed text are skipped, even when the code would match.
	            	String Name = Model.replaceAEIOU(stateList.get(i).getName().toLowerCase());
	            	String Ma = Model.replaceAEIOU(stateList.get(i).getCode().toLowerCase());
	            	
	                if (textLength <= Name.length()) 
	                {
	                	if (Name.trim().indexOf(searchString) >= 0 || (Ma.trim().indexOf(searchString) >= 0)) 
	                	{
	                		stateListS.add(stateList.get(i));
	                    }
	                }
	            }
	            // The adapter's own copy is refreshed before notifying, because getView reads that
	            // copy.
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
	    
	
	    // Leaving the panel discards the selection and search lists, resets currentPos and
	    // temp_Nhom, and shows the order table again.
	    btnBackSearch.setOnClickListener( new  OnClickListener() 
	    {
        	@Override
            public void onClick(View v) 
            {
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
	    
	    // Item clicks do nothing; selection works through each row's checkbox.
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> parent, View view,
	                int position, long id) {
	            
	        }
	       });
	    
	}
	
	

	/**
	 * getView reads a private copy filled by setData, while ArrayAdapter counts rows from the list
	 * given to its constructor, which is stateListS itself. Callers keep the two equal by calling
	 * setData right after changing stateListS.
	 */
	public class MyCustomAdapter extends ArrayAdapter<States> 
	{

		private ArrayList<States> stateList=new ArrayList<States>();

		public MyCustomAdapter(Context context, int textViewResourceId,ArrayList<States> stateList) 
		{
			super(context, textViewResourceId, stateList);
			this.stateList.addAll(stateList);
		}
		
		public void setData(ArrayList<States> stateList)
		{
			this.stateList.clear();
			this.stateList.addAll(stateList);
		}
		
		@Override
		public Filter getFilter() {
			
			return super.getFilter();
		}

		private class ViewHolder
		{
			TextView code;
			CheckBox name;
		}

		/**
		 * Inflated views are reused through the ViewHolder tag. The checkbox listener is added
		 * once per inflated view and reads the entry from the checkbox tag, which is reset on each
		 * bind, so a reused view acts on its current entry.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder = null;
			
			if (convertView == null) 
			{					
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.state_info, null);

				holder = new ViewHolder();
				holder.code = (TextView) convertView.findViewById(R.id.code);
				holder.name = (CheckBox) convertView.findViewById(R.id.checkBox1);
				convertView.setTag(holder);

				holder.name.setOnClickListener(new View.OnClickListener() 
				{  
					public void onClick(View v) 
					{  
						CheckBox cb = (CheckBox)v;  
						States _state = (States) cb.getTag();  
						
						// Multi-select mode: the tick toggles the entry and adds or removes the
						// matching catalog product in spDaChonList.
						if(currentPos == -1)
						{
							_state.setSelected(cb.isChecked());
							
							int vitri = spMaSearchList.indexOf(_state.getCode());
							
							if(_state.isSelected())
							{
								Log.d("NhapDonHangSearch", "duoc chon: " +spSearchList.get(vitri).getTenCoDau());
								Log.d("NhapDonHangSearch", "vitri: " +vitri);
								spDaChonList.add(spSearchList.get(vitri));
							}
							else
							{
								Log.d("NhapDonHangSearch", "duoc chon: " +spSearchList.get(vitri).getTenCoDau());
								Log.d("NhapDonHangSearch", "vitri: " +vitri);
								spDaChonList.remove(spSearchList.get(vitri));
							}						
						}
						else if(currentPos >= 0)
						{
							int vitri = spMaSearchList.indexOf(_state.getCode());    						
				    		
				    		Sanpham2 sp = spSearchList.get(vitri); 				    		
				    		editTen.get(currentPos).setText(sp.getTen());
							editTen2.get(currentPos).setText(sp.getTen());
							editDongia.get(currentPos).setText(sp.getDongia());						    								
							
							editTon.get(currentPos).setText(sp.getAvailable());									
					    								
							editMa.get(currentPos).setText(sp.getMa());
							
							// Quy doi
							QuyDoiThungRaLe(currentPos);
							// Cleared after the case conversion, so the row ends with an empty
							// quantity.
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
						else
						{
							ThongBao("Lỗi...", "Không lấy được vi trí :" + currentPos);
						}
					}  
				});  
				
			} 
			else 
			{
				holder = (ViewHolder) convertView.getTag();
			}
			
			States state = stateList.get(position);
			
			holder.code.setText(" (" + state.getCode() + ")");
			holder.name.setText(state.getName());
			holder.name.setChecked(state.isSelected());
			holder.name.setTag(state);					  

			return convertView;

		}

	}
	
	/**
	 * In multi-select mode each ticked product becomes a new row, then the panel is reset and
	 * closed. Rows are inserted at the top and the loop runs from the last choice backwards, so
	 * the table keeps choice order: picking A then B inserts B, then A above it.
	 */
	public void checkButtonClick() 
	{
		Button myButton = (Button) findViewById(R.id.findSelected);

		myButton.setOnClickListener(new OnClickListener() 
		{
	
			@Override
			public void onClick(View v) {
				
				if(currentPos == -1)
				{
					for( int j = spDaChonList.size() - 1; j >= 0; j--)
					{
						// Nhap line 1 truoc, line 2, sau
						
						Sanpham2  sp = spDaChonList.get(j);
						
						Them_SanPham_Search(sp);		
						
					}
				}
				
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
	 * Rebuilds the entry box's autocomplete list from the catalog, then inserts a new line for the
	 * product at position 0 of all ten lists and of the table, with an empty quantity and a
	 * disabled case-count field.
	 */
	protected void Them_SanPham_Search(final Sanpham2  _sp)
	{
		String[] item = new String[spAutocompleteList.size()];	
	    spArr =  new CharSequence[spAutocompleteList.size()];
	    
	    for (int i = 0; i < spAutocompleteList.size(); i++)
	    {	       
			Sanpham2 spDetail = spAutocompleteList.get(i);
			
			
			
			item[i] = spDetail.getTen() + " -- " + spDetail.getDongia() + " -- " + spDetail.getAvailable() + " -- " + spDetail.getMa();
			spArr[i] = spDetail.getTen() + " - " + spDetail.getDongia() + " - " + spDetail.getAvailable();
	    } 	    
	    
		List<String> myList = new ArrayList<String>();
		for(int i = 0; i < item.length; i++)
			myList.add(item[i]);		
		
		FilterWithSpaceAdapter<String> myAutoCompleteAdapterFilter = 
				new FilterWithSpaceAdapter<String>(this,  R.layout.option_dropdown, item);
		
		this.textNhapSanPham.setTextSize(ROW_TEXT_SIZE);				
		this.textNhapSanPham.setThreshold(1);		
		this.textNhapSanPham.setDropDownWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.textNhapSanPham.addTextChangedListener(this);
		this.textNhapSanPham.setAdapter(myAutoCompleteAdapterFilter);
		
		TableRow row = new TableRow(this);
		row.setBaselineAligned(false);
		row.setLayoutParams(paramRow);
		
		EditText editMaSP = createEditMaSP(_sp.getMa());
		editMa.add(0, editMaSP);
		
		AutoCompleteTextView editTenSP = createEditTenSP(_sp.getTen(), myAutoCompleteAdapterFilter);
		editTen.add(0, editTenSP);
		
		Button editBtnTen = createEditBtnTenSP(_sp.getTen(), true);
		editTen2.add(0, editBtnTen);
		
		ImageButton editBtnClear = createBtnClear(View.VISIBLE);
		editXoa.add(0, editBtnClear);
		
		EditText editDongiaSP = createEditDongiaSP(_sp.getDongia());
		editDongia.add(0, editDongiaSP);
		
		// Stock for a new line comes from getAvailable_F.
		EditText editTonSP = createEditTon(_sp.getAvailable_F(), false);
		editTon.add(0, editTonSP);
		
		EditText editSoluongSP = createEditSoluongSP("", true);
		editSoluong.add(0, editSoluongSP);					
		
		EditText editSoluongThungSP = createEditSoluongThungSP("", false);
		editSoluongThung.add(0, editSoluongThungSP);
		
		
		EditText editCtkmSP = new EditText(this);
		editCtkmSP.setWidth((int)dip2px(150));
		editCtkmSP.setEnabled(false);
		editCtkmSP.setTextSize(ROW_TEXT_SIZE);
		editCtkmSP.setTextColor(NORMAL_ROW_TEXT_COLOR);
		editCtkm.add(0, editCtkmSP);					
		
		EditText editThanhTienSP = createEditThanhTien("");
		editThanhtien.add(0, editThanhTienSP);
		
		
		row.addView(editBtnTen);
		row.addView(editTonSP);
		row.addView(editSoluongSP);
		row.addView(editThanhTienSP);
		row.addView(editBtnClear);
		
		tbContent.addView(row, 0);
		
		
	}
	
    /**
     * Adds one menu item, id 2, for the promotion program screen.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
	   super.onCreateOptionsMenu(menu);
	   myMenu = menu;
	   
	   int base = 1;
	   menu.add(base, 2, 2, "Chương trình khuyến mãi").setIcon(R.drawable.ctkm);
	   
	
	   return true;        
	 
	}
    
    
    /**
     * Item 2 starts CtkmActivity with the MainInfo bundle; other items go to the default handling.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) 
    {
    	boolean handled;
    	switch (item.getItemId()) 
    	{
    
			case 2:
				Intent intent = new Intent(this, CtkmActivity.class);
		    		
		    	Bundle bundle = new Bundle();
		    	bundle.putSerializable("info", info); 
		    	intent.putExtras(bundle);  
		    	startActivity(intent);
				
				handled = true;
				break;
			
			
    		default:
    			handled = super.onOptionsItemSelected(item);
    			break;
    	}
    	
	  return handled;    	
    	
    }
    
    
    
    /**
     * Shows a dialog with a single OK button that only closes it.
     */
    public void ThongBao(String title, String message)
	{
		Dialog foundNothingDlg =
            new AlertDialog.Builder(this).setIcon(0).setTitle(title).setPositiveButton("OK", null).setMessage(message).create();
            
	    foundNothingDlg.show();
	}
  
    
    /**
     * Hides the soft keyboard for the given field's window.
     */
    public void tatBanPhimTai(EditText et) 
    {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
    }
    
	/**
	 * These empty callbacks satisfy TextWatcher for the activity's own registrations.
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

}
