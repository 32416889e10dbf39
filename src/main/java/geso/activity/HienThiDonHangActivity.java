/*
 * Shows one existing order as a read-only table: a row per order line from the static dh_spList,
 * then rows for the promotions in the static ctkmList, with a running total below. onCreate reads
 * the MainInfo and order fields from the intent, sizes the columns from the screen, then calls
 * Khoitao. Khoitao rebuilds every row, fills the promotion rows through ThemSanPham_KhuyenMai and
 * computes the total with TinhTien. Each row's widgets sit at the same index in the parallel edit*
 * lists, but only four of them are placed on screen. The add, promotion and save buttons are
 * hidden.
 */
package geso.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import geso.best.pdabibica.R;
import geso.info.MainInfo;
import geso.model.Ctkhuyenmai;
import geso.model.FilterWithSpaceAdapter;
import geso.model.Model;
import geso.model.SanPham;
import geso.model.Sanpham2;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HienThiDonHangActivity extends Activity
{
	/**
	 * Set from the display in onCreate and used there to derive the row height and column widths.
	 */
	public static int screenWidth=0;
	public static int screenHeight=0;
	Button btnThemSP=null;
	Button btnApKhuyenMai=null;
	Button backBtn=null;
	Button btnLuu=null;
	TextView ngayNhap=null,soDonHang=null,thanhTien=null;
	EditText chietKhau=null;
	TableLayout tbContent=null;
	RelativeLayout topLayout;
	
	/**
	 * Order lines read by Khoitao. It calls size() on this list directly, so the caller must set
	 * it before starting the activity.
	 */
	public static List<SanPham> dh_spList;
	/**
	 * Copied from info in onCreate; Khoitao uses it to choose between the online and offline
	 * product catalogue.
	 */
	public static boolean runOnline=false;
	public static boolean needToReload=false;
	public static boolean checkTk=false;
	public static boolean apKmF=false;
	
	EditText[] maspList=null;
	AutoCompleteTextView[] tenspList=null;
	EditText[] dongiaList=null;
	EditText[] tonList=null;
	EditText[] soluongList=null;
	EditText[] soluongthungList=null;
	ImageButton[] btnXoaList=null;
	
	String[] masp=null;
	String[] tensp=null;
	String[] dongia=null;
	String[] ton=null;
	String[] soluong=null;
	String[] soluongthung=null;
	CharSequence[] spArr;
	
	/**
	 * Parallel per-row widget lists: index i in each list refers to the same table row, with
	 * order-line rows first and promotion rows after them.
	 */
	List<EditText> editMa = null;
	List<AutoCompleteTextView> editTen = null;
	/**
	 * These buttons are what the row shows in the name column. editTen holds the same name off
	 * screen, and ThemSanPham_KhuyenMai scans editTen to find the first free row.
	 */
	List<Button> editTen2 = null;
	List<EditText> editDongia = null;
	List<EditText> editTon = null;
	List<EditText> editSoluong = null;
	List<EditText> editSoluongThung = null;
	/**
	 * A non-empty text here marks a promotion row; TinhTien leaves such rows out of the total.
	 */
	List<EditText> editCtkm = null;
	List<ImageButton> editXoa = null;
		
	LinearLayout line1=null,line2=null,line3=null,line4=null,line5=null;
	boolean minimized=false;
	boolean saveF=false;
	boolean apKmUpdate=false;
	boolean updateF=false;
	/**
	 * Promotions for this order. Khoitao creates placeholder rows from it, and VeLaiGiaoDien
	 * empties it.
	 */
	public static List<Ctkhuyenmai> ctkmList;
	MainInfo info;
	List<SanPham> spThieuList=new ArrayList<SanPham>();
	/**
	 * Product catalogue reloaded on each Khoitao call. ThemSanPham turns it into the autocomplete
	 * entries.
	 */
	List<Sanpham2> spAutocompleteList=new ArrayList<Sanpham2>();
	ProgressDialog checkTkDialog=null;
	ProgressDialog apKmDialog=null;
	ProgressDialog saveDialog=null;
	String khId = "";
	public String dhId="";
	int currentPos=-1;
	RelativeLayout layoutNhapSanPham=null;
	AutoCompleteTextView textNhapSanPham=null;
	Button btnChonSanPham=null;
	
	TextView 	txtHeaderSanPham=null, txtHeaderSlThung=null,
				txtHeaderSlLe=null, txtHeaderXoaHet=null;
	/**
	 * Built once in onCreate from the screen size and shared by every row, so the cells line up
	 * under the header columns.
	 */
	TableRow.LayoutParams paramRow;
	TableRow.LayoutParams paramTenSP;
	TableRow.LayoutParams paramSoLuongThung;
	TableRow.LayoutParams paramSoLuong;
	TableRow.LayoutParams paramClear;
		
	/**
	 * The KM_* values equal the literal colours ThemSanPham_KhuyenMai gives locked promotion rows:
	 * light grey background with red text.
	 */
	int NORMAL_ROW_BG_COLOR = Color.parseColor("#EEEEEE");
	int KM_ROW_BG_COLOR = Color.parseColor("#F7F7F7");
	int NORMAL_ROW_TEXT_COLOR = Color.parseColor("#000000");
	int KM_ROW_TEXT_COLOR = Color.parseColor("#FF0000");
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capnhatdonhang);
		try
		{
		    // A missing extras bundle or a wrong type throws here and is caught, which leaves info
		    // null; the check below handles that case.
		    info = (MainInfo)this.getIntent().getExtras().getSerializable("info");
		    runOnline = this.info.runOnline;
		}
		catch (Exception e) 
		{
		    Log.d("DonHangListActivity.onCreate", "Exception Message = " + e.getMessage());
		}

		// Without info, the message is stored on the list screen's static field for it to show,
		// and return stops the setup below, which needs info.
		if (info == null)
		{
		    DonHangListActivity.message = "Xảy ra lỗi ứng dụng (info = null)!";
		    finish();
		    return;
		}
		topLayout = (RelativeLayout) findViewById(R.id.topLayout);
		tbContent = (TableLayout) findViewById(R.id.cndh_tbSpContent);
		
		needToReload=false;
		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		Log.d("HienThiDonHangActivity", "onStart: screenSize = " + screenWidth + "x" + screenHeight);   
		
		// Integer split of the screen: 8 rows' height and 40/30/30 percent of the width. The clear
		// column gets only the rounding remainder. For a width of 481 the columns are 192, 144 and
		// 144, so the clear column is 1.
		int rowHeight = screenHeight/8;
		int colTenSP = screenWidth*40/100;
		int colSlThung = screenWidth*30/100;
		int colSlLe = screenWidth*30/100;
		int clearBtnW = screenWidth - colTenSP - colSlThung - colSlLe;
		
		paramRow   = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
		paramRow.setMargins(1, 2, 1, 0);
		// The name cell is 5 px narrower than its share; the header at the same column uses the
		// same minus 5 so the two line up.
		paramTenSP = new TableRow.LayoutParams(colTenSP - 5, rowHeight);
		paramTenSP.setMargins(0, 1, 1, 0);
		paramSoLuongThung = new TableRow.LayoutParams(colSlThung, rowHeight);
		paramSoLuongThung.setMargins(0, 1, 1, 0);
		paramSoLuong   = new TableRow.LayoutParams(colSlLe, rowHeight);
		paramSoLuong.setMargins(0, 1, 1, 0);
		paramClear     = new TableRow.LayoutParams(clearBtnW , rowHeight);
		paramClear.setMargins(0, 1, 1, 0);
								
		editMa 		= new ArrayList<EditText>();
		editTen 	= new ArrayList<AutoCompleteTextView>();
		editTen2 	= new ArrayList<Button>();
		editDongia 	= new ArrayList<EditText>();
		editTon		= new ArrayList<EditText>();
		editSoluong = new ArrayList<EditText>();
		editSoluongThung = new ArrayList<EditText>();
		editCtkm = new ArrayList<EditText>();
		editXoa     = new ArrayList<ImageButton>();
				
		/** header SanPham, SoLuongThung, SoLuongLe, thao tac */
		txtHeaderSanPham = (TextView) findViewById(R.id.txtHeaderSanPham);
		txtHeaderSanPham.setWidth(colTenSP - 5);
				
		txtHeaderSlThung = (TextView) findViewById(R.id.txtHeaderSlThung);
		txtHeaderSlThung.setWidth(colSlThung);
				
		txtHeaderSlLe = (TextView) findViewById(R.id.txtHeaderSlLe);
		txtHeaderSlLe.setWidth(colSlLe);
				
		txtHeaderXoaHet = (TextView) findViewById(R.id.txtHeaderXoaHet);
		txtHeaderXoaHet.setWidth(clearBtnW);
		
		layoutNhapSanPham = (RelativeLayout) findViewById(R.id.layoutNhapTenSanPham);
		textNhapSanPham = (AutoCompleteTextView) findViewById(R.id.textNhapSanPham);
		btnChonSanPham = (Button) findViewById(R.id.btnChonSanPham);
		
		line1 = (LinearLayout) this.findViewById(R.id.line1);
		line2 = (LinearLayout) this.findViewById(R.id.line2);
		line3 = (LinearLayout) this.findViewById(R.id.line3);
		line4 = (LinearLayout) this.findViewById(R.id.line4);
		line5 = (LinearLayout) this.findViewById(R.id.line5);
		
		ngayNhap = (TextView) findViewById(R.id.cndh_NgayNhap);
    	soDonHang = (TextView) findViewById(R.id.cndh_SoDonHang);
    	thanhTien = (TextView) findViewById(R.id.cndh_ThanhTien);
    	chietKhau = (EditText) findViewById(R.id.cndh_ChietKhau);
    	
    	// The total is recomputed each time the discount field loses focus, so it reflects a newly
    	// typed percentage.
    	chietKhau.setOnFocusChangeListener(new OnFocusChangeListener() 
    	{	
			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				if(!hasFocus)
					TinhTien();
			}
		});
    	
    	ngayNhap.setText(getDateTime());
    	Bundle extras = this.getIntent().getExtras();
    	// The same SoDonHang extra is also kept as dhId after Khoitao.
    	soDonHang.setText(extras.getCharSequence("SoDonHang"));
    	
    	// The khId and ChietKhau extras must be present, because toString is called on them
    	// without a check.
    	khId=extras.getCharSequence("khId").toString();
    	
    	// A blank discount leaves the field at its layout default; TinhTien treats an empty field
    	// as 0.
    	String ck=extras.getCharSequence("ChietKhau").toString().trim();
    	if(ck.length()>0) chietKhau.setText(ck);
    	backBtn=(Button)findViewById(R.id.btnBack);
    	backBtn.setOnClickListener(new Button.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				finish();	
			}
		});
    	
		// This must run after info, runOnline and khId are set, because Khoitao passes them to the
		// catalogue query.
		Khoitao();
		
		 
		dhId=extras.getCharSequence("SoDonHang").toString();
		
		 
		// The add, promotion and save controls are hidden, so this screen only displays the order.
		btnThemSP=(Button)findViewById(R.id.cndh_btnThemSp);
		btnThemSP.setVisibility(View.GONE);

		btnApKhuyenMai=(Button)findViewById(R.id.cndh_btnApKhuyenMai);
		btnApKhuyenMai.setVisibility(View.GONE);

		btnLuu=(Button)findViewById(R.id.cndh_btnLuu);
		btnLuu.setVisibility(View.GONE);
	}

	@Override
	protected void onStart()
	{
		super.onStart();	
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
	 * Adds price times quantity over rows that have a quantity and no promotion label, then takes
	 * off ck percent. Commas are stripped first, so "1,200" reads as 1200. For example, 12000×3 +
	 * 5000×2 = 46000, and ck=10 gives 46000 − 4600 = 41400, shown as "41,400  vnđ" if df0 groups
	 * thousands. ck is parsed as an int, so the discount must be a whole number.
	 */
	public void TinhTien()
	{
		String ck=chietKhau.getText().toString();
		if (ck.equals("")) ck="0";
		double sum=0;
		// The loop is driven by editSoluong, so editCtkm and editDongia must be at least as long;
		// Khoitao adds to all of them together.
		if(editSoluong.size()>0)
			for(int i=0;i<editSoluong.size();i++)
			{
				String slg = editSoluong.get(i).getText().toString().trim().replaceAll(",", "");
				if(!slg.equals(""))
				{
					// Promotion rows are skipped because their quantity field can hold a promotion
					// amount or free-goods quantity, not a purchased quantity.
					if(editCtkm.get(i).getText().toString().trim().length() > 0 ) 
						continue;
					String dg = editDongia.get(i).getText().toString().trim().replace(",", "");
					sum += Double.parseDouble(dg)*Double.parseDouble(slg);
				}
			}
		sum-=(Integer.parseInt(ck)*sum/100);
		String tt=Model.df0.format(sum)+"  vnđ";
		thanhTien.setText(tt);
	}
	/**
	 * Clears every list and view before rebuilding, so calling it again does not duplicate rows or
	 * leave indexes out of step.
	 */
	private void Khoitao()
	{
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
		spAutocompleteList.clear();
		// The online path filters by the customer id khId; the offline path reads local data
		// through this activity.
		spAutocompleteList = runOnline ? 
							Sanpham2.getAllSanpham2(info, "", this.khId) : 
							Sanpham2.getAllSanpham2_Offline(HienThiDonHangActivity.this,info);
		
		textNhapSanPham.setTextSize(12);
		// Suggestions appear after one typed character.
		textNhapSanPham.setThreshold(1);
		textNhapSanPham.setDropDownWidth(ViewGroup.LayoutParams.MATCH_PARENT);
	
		// For each order line, one row shows the name button, case quantity, unit quantity and
		// clear button. The code, price, stock and promotion widgets are kept only in the lists.
		if (dh_spList.size()>0)
		{
			for(int i=0;i<dh_spList.size();i++)
			{
				TableRow row=new TableRow(HienThiDonHangActivity.this);
				row.setBaselineAligned(false);
				SanPham dh_spDetail=dh_spList.get(i);
				
				EditText editMaSP = new EditText(HienThiDonHangActivity.this);
				// dip2px converts these widths to pixels, so they scale with screen density.
				editMaSP.setWidth((int)dip2px(100));
				editMaSP.setEnabled(true);
				editMaSP.setTextSize(12);
				editMaSP.setText(dh_spDetail.getMasp());
				editMaSP.setTextColor(Color.BLACK);
				editMa.add(editMaSP);
								
				AutoCompleteTextView editTenSP = new AutoCompleteTextView(HienThiDonHangActivity.this);
				editTenSP.setWidth((int)dip2px(150));
				editTenSP.setEnabled(true);
				editTenSP.setTextSize(12);
				editTenSP.setText(dh_spDetail.getTensp());
				editTenSP.setTextColor(Color.BLACK);
				editTenSP.setThreshold(1);
				editTenSP.setDropDownWidth(ViewGroup.LayoutParams.MATCH_PARENT);
				editTen.add(editTenSP);
							
				Button editBtnTen = new Button(HienThiDonHangActivity.this);
				editBtnTen.setLayoutParams(paramTenSP);
				editBtnTen.setWidth((int)dip2px(150));
				editBtnTen.setGravity(Gravity.CENTER);
				editBtnTen.setBackgroundColor(Color.parseColor("#EEEEEE"));
				// Order-line cells are disabled so the existing lines cannot be edited here.
				editBtnTen.setEnabled(false);
				editBtnTen.setTextSize(14);
				editBtnTen.setText(dh_spDetail.getTensp());
				editBtnTen.setTextColor(Color.BLACK);
				editTen2.add(editBtnTen);
				
				ImageButton editBtnClear = new ImageButton(HienThiDonHangActivity.this);
				editBtnClear.setLayoutParams(paramClear);
				editBtnClear.setEnabled(false);
				editBtnClear.setBackgroundColor(Color.TRANSPARENT);
				editBtnClear.setImageResource(R.drawable.remove);
				editXoa.add(editBtnClear);
																							
				EditText editDongiaSP = new EditText(HienThiDonHangActivity.this);
				editDongiaSP.setWidth((int)dip2px(100));
				editDongiaSP.setEnabled(false);
				editDongiaSP.setTextSize(12);
				editDongiaSP.setText(dh_spDetail.getDongia());
				editDongiaSP.setTextColor(Color.BLACK);
				editDongia.add(editDongiaSP);
								
				EditText editTonSP = new EditText(HienThiDonHangActivity.this);
				editTonSP.setWidth((int)dip2px(100));
				editTonSP.setEnabled(false);
				editTonSP.setTextSize(12);
				editTonSP.setText(dh_spDetail.getTon());
				editTonSP.setTextColor(Color.BLACK);
				editTon.add(editTonSP);
				
				EditText editSoluongSP = new EditText(HienThiDonHangActivity.this);
				editSoluongSP.setLayoutParams(paramSoLuong);
				editSoluongSP.setTextSize(14);
				editSoluongSP.setGravity(Gravity.CENTER);
				editSoluongSP.setBackgroundColor(Color.parseColor("#EEEEEE"));
				editSoluongSP.setEnabled(false);
				editSoluongSP.setTextSize(12);
				editSoluongSP.setTextColor(Color.BLACK);
				editSoluongSP.setInputType(InputType.TYPE_CLASS_NUMBER);
				editSoluongSP.setText(dh_spDetail.getSoluong());
				editSoluong.add(editSoluongSP);
				
				EditText editSoluongThungSP = new EditText(HienThiDonHangActivity.this);
				editSoluongThungSP.setLayoutParams(paramSoLuongThung);
				editSoluongThungSP.setTextSize(14);
				editSoluongThungSP.setGravity(Gravity.CENTER);
				editSoluongThungSP.setBackgroundColor(NORMAL_ROW_BG_COLOR);
				editSoluongThungSP.setInputType(InputType.TYPE_CLASS_NUMBER);
				editSoluongThungSP.setEnabled(false);
				editSoluongThungSP.setTextColor(NORMAL_ROW_TEXT_COLOR);
				editSoluongThungSP.setText(dh_spDetail.getSoluongThung());
				editSoluongThung.add(editSoluongThungSP);
				
				EditText editCtkmSP = new EditText(HienThiDonHangActivity.this);
				editCtkmSP.setWidth((int)dip2px(150));
				editCtkmSP.setEnabled(false);
				editCtkmSP.setTextSize(12);
				editCtkmSP.setTextColor(Color.BLACK);
				editCtkm.add(editCtkmSP);
				
				row.addView(editBtnTen);
				row.addView(editSoluongThungSP);
				row.addView(editSoluongSP);
				row.addView(editBtnClear);
				tbContent.addView(row);

			}
		}
		// Placeholder rows reserved for promotion entries, left empty here: one per product of a
		// type "3" promotion, one for any other. ThemSanPham_KhuyenMai writes into them by index.
		int soDongKm=0;
		// For example, a type "3" promotion with hinhthuc "1" and Sanpham2 "X -- 2;Y -- 1" adds 2
		// rows, and one promotion of any other type adds 1, giving 3 rows.
		for(Ctkhuyenmai ct : ctkmList)
			soDongKm+=ct.getLoai().equals("3")
					?(ct.getHinhthuc().equals("1")?ct.getSanpham2():ct.getSanpham2Selected()).split(";").length:1;
		// Placeholder rows start enabled with a "Chọn Sản Phẩm" label. ThemSanPham_KhuyenMai then
		// locks each one it fills.
		for(int i=0;i<soDongKm;i++)
		{
			TableRow row=new TableRow(HienThiDonHangActivity.this);
			row.setBaselineAligned(false);
			
			EditText editMaSP = new EditText(HienThiDonHangActivity.this);
			editMaSP.setWidth((int)dip2px(100));
			editMaSP.setEnabled(true);
			editMaSP.setTextSize(12);
			editMaSP.setTextColor(Color.BLACK);
			editMa.add(editMaSP);
			
			AutoCompleteTextView editTenSP = new AutoCompleteTextView(HienThiDonHangActivity.this);
			editTenSP.setWidth((int)dip2px(150));
			editTenSP.setEnabled(true);
			editTenSP.setTextSize(12);
			editTenSP.setTextColor(Color.BLACK);
			editTenSP.setThreshold(1);
			editTenSP.setDropDownWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			editTen.add(editTenSP);
						
			Button editBtnTen = new Button(HienThiDonHangActivity.this);
			editBtnTen.setLayoutParams(paramTenSP);
			editBtnTen.setWidth((int)dip2px(150));
			editBtnTen.setGravity(Gravity.CENTER);
			editBtnTen.setBackgroundColor(Color.parseColor("#EEEEEE"));
			editBtnTen.setEnabled(true);
			editBtnTen.setTextSize(14);
			editBtnTen.setText("Chọn Sản Phẩm");
			editBtnTen.setTextColor(Color.BLACK);
			editTen2.add(editBtnTen);
			
			ImageButton editBtnClear = new ImageButton(HienThiDonHangActivity.this);
			editBtnClear.setLayoutParams(paramClear);
			editBtnClear.setBackgroundColor(Color.TRANSPARENT);
			editBtnClear.setImageResource(R.drawable.remove);
			editXoa.add(editBtnClear);
															
			EditText editDongiaSP = new EditText(HienThiDonHangActivity.this);
			editDongiaSP.setWidth((int)dip2px(100));
			editDongiaSP.setEnabled(false);
			editDongiaSP.setTextSize(12);
			editDongiaSP.setTextColor(Color.BLACK);
			editDongia.add(editDongiaSP);
							
			EditText editTonSP = new EditText(HienThiDonHangActivity.this);
			editTonSP.setWidth((int)dip2px(100));
			editTonSP.setEnabled(false);
			editTonSP.setTextSize(12);
			editTonSP.setTextColor(Color.BLACK);
			editTon.add(editTonSP);
			
			EditText editSoluongSP = new EditText(HienThiDonHangActivity.this);
			editSoluongSP.setLayoutParams(paramSoLuong);
			editSoluongSP.setTextSize(14);
			editSoluongSP.setGravity(Gravity.CENTER);
			editSoluongSP.setBackgroundColor(Color.parseColor("#EEEEEE"));
			editSoluongSP.setEnabled(true);
			editSoluongSP.setTextSize(12);
			editSoluongSP.setTextColor(Color.BLACK);
			editSoluongSP.setInputType(InputType.TYPE_CLASS_NUMBER);
			editSoluong.add(editSoluongSP);

			EditText editSoluongThungSP = new EditText(HienThiDonHangActivity.this);
			editSoluongThungSP.setLayoutParams(paramSoLuongThung);
			editSoluongThungSP.setTextSize(14);
			editSoluongThungSP.setGravity(Gravity.CENTER);
			editSoluongThungSP.setBackgroundColor(NORMAL_ROW_BG_COLOR);
			editSoluongThungSP.setInputType(InputType.TYPE_CLASS_NUMBER);
			editSoluongThungSP.setEnabled(false);
			editSoluongThungSP.setTextColor(NORMAL_ROW_TEXT_COLOR);
			editSoluongThungSP.setText("");
			editSoluongThung.add(editSoluongThungSP);
			
			EditText editCtkmSP = new EditText(HienThiDonHangActivity.this);
			editCtkmSP.setWidth((int)dip2px(150));
			editCtkmSP.setEnabled(false);
			editCtkmSP.setTextSize(12);
			editCtkmSP.setTextColor(Color.BLACK);
			editCtkm.add(editCtkmSP);
			

			row.addView(editBtnTen);
			row.addView(editSoluongThungSP);
			row.addView(editSoluongSP);
			row.addView(editBtnClear);
			tbContent.addView(row);
		}
		// Order matters. The placeholders must exist before ThemSanPham_KhuyenMai writes into them
		// by index, and TinhTien runs last so it sees the promotion labels and skips those rows.
		ThemSanPham_KhuyenMai();
		tbContent.refreshDrawableState();
		TinhTien();
	}	
	
	/**
	 * Appends soSP blank editable rows whose hidden name field suggests from the catalogue. Each
	 * suggestion reads "code -- name -- price -- available", filtered by FilterWithSpaceAdapter
	 * after one character.
	 */
	public void ThemSanPham(int soSP)
	{
		String[] item = new String[spAutocompleteList.size()];
					
		for(int i=0; i < spAutocompleteList.size(); i++)
		{ 
			Sanpham2 spDetail=spAutocompleteList.get(i);
			item[i] = spDetail.getMa() +" -- "+spDetail.getTen()+" -- "+spDetail.getDongia()+" -- "+spDetail.getAvailable(); 
		}
				
		List<String> myList = new ArrayList<String>();   
		for(int i = 0; i < item.length; i++)    
		{      
			myList.add(item[i]);     
		}
		
		// One adapter instance is shared by all rows added in this call.
		FilterWithSpaceAdapter<String> myAutoCompleteAdapterFilter = new FilterWithSpaceAdapter<String>
        		(this,R.layout.option_dropdown, item); 
		
		for (int i = 0; i < soSP ; i++)
		{
			TableRow row=new TableRow(HienThiDonHangActivity.this);
			row.setBaselineAligned(false);
			
			EditText editMaSP = new EditText(HienThiDonHangActivity.this);
			editMaSP.setWidth((int)dip2px(100));
			editMaSP.setEnabled(true);
			editMaSP.setTextSize(12);
			editMaSP.setTextColor(Color.BLACK);
			editMa.add(editMaSP);
			
			AutoCompleteTextView editTenSP = new AutoCompleteTextView(HienThiDonHangActivity.this);
			editTenSP.setWidth((int)dip2px(150));
			editTenSP.setEnabled(true);
			editTenSP.setTextSize(12);
			editTenSP.setTextColor(Color.BLACK);
			editTenSP.setThreshold(1);
			editTenSP.setDropDownWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			editTenSP.setAdapter(myAutoCompleteAdapterFilter);
			editTen.add(editTenSP);
						
			Button editBtnTen = new Button(HienThiDonHangActivity.this);
			editBtnTen.setLayoutParams(paramTenSP);
			editBtnTen.setWidth((int)dip2px(150));
			editBtnTen.setGravity(Gravity.CENTER);
			editBtnTen.setBackgroundColor(Color.parseColor("#EEEEEE"));
			editBtnTen.setEnabled(true);
			editBtnTen.setTextSize(14);
			editBtnTen.setText("Chọn Sản Phẩm");
			editBtnTen.setTextColor(Color.BLACK);
			editTen2.add(editBtnTen);
			
			ImageButton editBtnClear = new ImageButton(HienThiDonHangActivity.this);
			editBtnClear.setLayoutParams(paramClear);
			editBtnClear.setBackgroundColor(Color.TRANSPARENT);
			editBtnClear.setImageResource(R.drawable.remove);
			editBtnClear.setEnabled(false);
			// The clear button is both disabled and hidden, so these rows show only the name
			// button and the quantity.
			editBtnClear.setVisibility(View.GONE);
			editXoa.add(editBtnClear);
															
			EditText editDongiaSP = new EditText(HienThiDonHangActivity.this);
			editDongiaSP.setWidth((int)dip2px(100));
			editDongiaSP.setEnabled(false);
			editDongiaSP.setTextSize(12);
			editDongiaSP.setTextColor(Color.BLACK);
			editDongia.add(editDongiaSP);
							
			EditText editTonSP = new EditText(HienThiDonHangActivity.this);
			editTonSP.setWidth((int)dip2px(100));
			editTonSP.setEnabled(false);
			editTonSP.setTextSize(12);
			editTonSP.setTextColor(Color.BLACK);
			editTon.add(editTonSP);
			
			EditText editSoluongSP = new EditText(HienThiDonHangActivity.this);
			editSoluongSP.setLayoutParams(paramSoLuong);
			editSoluongSP.setTextSize(14);
			editSoluongSP.setGravity(Gravity.CENTER);
			editSoluongSP.setBackgroundColor(Color.parseColor("#EEEEEE"));
			editSoluongSP.setInputType(InputType.TYPE_CLASS_NUMBER);
			editSoluongSP.setEnabled(true);
			editSoluongSP.setTextSize(12);
			editSoluong.add(editSoluongSP);
			
			EditText editCtkmSP = new EditText(HienThiDonHangActivity.this);
			editCtkmSP.setWidth((int)dip2px(150));
			editCtkmSP.setEnabled(false);
			editCtkmSP.setTextSize(12);
			editCtkmSP.setTextColor(Color.BLACK);
			editCtkm.add(editCtkmSP);
			
			// These rows show three cells, not the four used by Khoitao, so the case-quantity
			// column is absent.
			row.addView(editBtnTen);
			row.addView(editSoluongSP);
			row.addView(editBtnClear);	
			tbContent.addView(row);
		}
		tbContent.refreshDrawableState();
	}
	
	
	/**
	 * Fills promotion rows starting just after the last row whose name field has text. With 3
	 * named order lines and empty placeholders, theEnd starts at 3. The last non-empty row wins,
	 * so a blank name earlier in the table does not stop the scan.
	 */
	public void ThemSanPham_KhuyenMai()
	{
		int theEnd=0;
		for(int i=0; i<editTen.size(); i++) 
		{
			if(editTen.get(i).getText().toString().trim().length()>0) 
			{
				theEnd=i+1; 
			}
		}
		for(int i=0;i<ctkmList.size();i++)
		{
			Ctkhuyenmai ct= ctkmList.get(i);
			// Type "3" takes one row per product entry and uses the same list choice as Khoitao:
			// Sanpham2 when hinhthuc is "1", otherwise Sanpham2Selected. The row counts therefore
			// match the placeholders.
			if(ct.getLoai().equals("3"))
			{	
				String[] ss= new String[ct.getSanpham2().split(";").length];
				String[] spCodinh;
				if(ct.getHinhthuc().equals("1"))
				{
					spCodinh= ct.getSanpham2().split(";");
				}
				else
				{
					spCodinh=ct.getSanpham2Selected().split(";");
				}
				for(int k=0;k<spCodinh.length;k++)
				{
					// Each entry is "name -- quantity". For "X -- 2", the name X goes to both name
					// widgets and 2 goes to the quantity field. An entry without " -- " would have
					// no index 1.
					String[] spDetail =spCodinh[k].split(" -- ");
					editTen.get(theEnd).setText(spDetail[0]);
					editTen2.get(theEnd).setText(spDetail[0]);
					editSoluong.get(theEnd).setText(spDetail[1]);
					// Storing the scheme here is what marks the row as a promotion, so TinhTien
					// skips it.
					editCtkm.get(theEnd).setText(ct.getScheme());
					editTen.get(theEnd).setEnabled(false);
					editTen2.get(theEnd).setEnabled(false);
					editSoluong.get(theEnd).setEnabled(false);
					editSoluongThung.get(theEnd).setEnabled(false);
					editDongia.get(theEnd).setEnabled(false);
					editTon.get(theEnd).setEnabled(false);
					editCtkm.get(theEnd).setEnabled(false);
					editXoa.get(theEnd).setEnabled(false);
					editTen2.get(theEnd).setBackgroundColor(Color.parseColor("#f7f7f7"));
					editTen2.get(theEnd).setTextColor(Color.parseColor("#ff0000"));
					editSoluong.get(theEnd).setBackgroundColor(Color.parseColor("#f7f7f7"));
					editSoluong.get(theEnd).setTextColor(Color.parseColor("#ff0000"));
					editSoluongThung.get(theEnd).setBackgroundColor(Color.parseColor("#f7f7f7"));
					editSoluongThung.get(theEnd).setTextColor(Color.parseColor("#ff0000"));
					editXoa.get(theEnd).setVisibility(View.GONE);
					theEnd++;
				}
			}
			else
			{
				// Any other promotion type takes a single row whose quantity field shows the
				// promotion total. The name button keeps its "Chọn Sản Phẩm" label.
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
				editTen2.get(theEnd).setBackgroundColor(Color.parseColor("#f7f7f7"));
				editTen2.get(theEnd).setTextColor(Color.parseColor("#ff0000"));
				editSoluong.get(theEnd).setBackgroundColor(Color.parseColor("#f7f7f7"));
				editSoluong.get(theEnd).setTextColor(Color.parseColor("#ff0000"));
				editSoluongThung.get(theEnd).setBackgroundColor(Color.parseColor("#f7f7f7"));
				editSoluongThung.get(theEnd).setTextColor(Color.parseColor("#ff0000"));
				editXoa.get(theEnd).setVisibility(View.GONE);
				theEnd++;
			}
		}
		
		tbContent.refreshDrawableState();
	}
	
	/**
	 * Resets every row to blank, enabled and normal colours, then writes spList into the first
	 * rows by index. spList must not have more entries than there are rows. The total label is not
	 * recomputed here.
	 */
	public void VeLaiGiaoDien(List<SanPham> spList)
	{
		// This empties the shared static list, so a later Khoitao creates no promotion rows.
		ctkmList.clear();
		for (int i=0;i<editTen.size();i++)
		{
			editMa.get(i).setText("");
			editTen.get(i).setText("");
			editTen2.get(i).setText("Chọn Sản Phẩm");
			editSoluong.get(i).setText("");
			editSoluongThung.get(i).setText("");
			editDongia.get(i).setText("");
			editTon.get(i).setText("");
			editCtkm.get(i).setText("");
			editTen.get(i).setEnabled(true);
			editTen2.get(i).setEnabled(true);
			editSoluong.get(i).setEnabled(true);
			editXoa.get(i).setEnabled(true);
			editTen2.get(i).setBackgroundColor(Color.parseColor("#eeeeee"));
			editTen2.get(i).setTextColor(Color.parseColor("#000000"));
			editSoluong.get(i).setBackgroundColor(Color.parseColor("#eeeeee"));
			editSoluong.get(i).setTextColor(Color.parseColor("#000000"));
			editSoluongThung.get(i).setBackgroundColor(Color.parseColor("#eeeeee"));
			editSoluongThung.get(i).setTextColor(Color.parseColor("#000000"));
			// The clear buttons are made visible again, undoing the hiding done to promotion rows.
			editXoa.get(i).setVisibility(View.VISIBLE);
		}
		for (int i=0;i<spList.size();i++)
		{
			SanPham sp=spList.get(i);
			editMa.get(i).setText(sp.getMasp());
			editTen.get(i).setText(sp.getTensp());
			editTen2.get(i).setText(sp.getTensp());
			editSoluong.get(i).setText(sp.getSoluong());
			editSoluongThung.get(i).setText(sp.getSoluongThung());
			editDongia.get(i).setText(sp.getDongia());
			editTon.get(i).setText(sp.getTon());
		}
		tbContent.refreshDrawableState();
		
	}
	/**
	 * Formats the device's current date as day, month and four-digit year separated by dashes,
	 * shown as the entry date.
	 */
	private String getDateTime() 
	{
		DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
		Date date = new Date();
		return dateFormat.format(date);
	}
	
	/**
	 * Converts density-independent pixels to pixels using the display metrics. At a density of
	 * 1.5, 100 dp gives 150 px; callers cast the result to int, which drops any fraction.
	 */
	public float dip2px(float dip)
	{
	    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
	} 
}
