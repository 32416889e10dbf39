/*
 * Records a count per product for one customer and saves it either to a SOAP service or to a local
 * table. onCreate reads MainInfo and the customer id from the intent and sizes the table columns
 * from the screen. It then loads the product list on a worker thread, and the uiLoadCallback
 * handler calls Khoitao to build one table row per product. Rows are backed by parallel lists of
 * views that share an index with the children of tbContent. A search panel adds rows or replaces
 * one, and the update button sends the "id#qty" pairs, with uiCallback showing the outcome.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import geso.model.Model;
import geso.model.SanPham;
import geso.model.Sanpham2;
import geso.model.States;
import geso.view.AutoButtonBackground;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class NhapTonKhoActivity extends Activity implements TextWatcher

{

	public boolean flagUpdate = false;
	public String capnhat = "0";
	boolean tonOK = false;
	/**
	 * Set only through setDangXuLy, which also hides the editing area while work is in progress.
	 */
	boolean dangXuLy = false;
	LinearLayout layoutSPList = null;
	Button btnThemSP = null;
	Button btnApKhuyenMai = null;
	Button btnLuu = null;
	Button btnClear = null;
	CheckBox chkIsSampling = null;
	CheckBox chkIsDonHangLe = null;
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
	 * The lists below are parallel: entry i of each belongs to the i-th child row of tbContent.
	 * Khoitao appends to every list, Them_SanPham_Search inserts at 0 in every list, and
	 * XoaTenSanPham removes index i from every list, so the lists and the rows always stay
	 * aligned.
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
	LinearLayout line1 = null;
	LinearLayout line2 = null;
	LinearLayout line3 = null;
	LinearLayout line4 = null;
	LinearLayout line5 = null;
	boolean minimized = false;
	boolean saveF = false;
	public Ctkhuyenmai cttb = null;
	boolean apKmUpdate = false;
	boolean updateF = false;
	static final String NAMESPACE = "http://tempuri.org/";
	List<SanPham> spThieuList = new ArrayList<SanPham>();
	/**
	 * Replaced as a whole by loadSanPhamList on the worker thread. Khoitao reads it only after
	 * uiLoadCallback runs.
	 */
	List<Sanpham2> spAutocompleteList = new ArrayList<Sanpham2>();

	ProgressDialog checkTkDialog = null;
	ProgressDialog apKmDialog = null;
	ProgressDialog saveDialog = null;
	ProgressDialog updateDialog = null;

	/**
	 * Written by the update thread and read by uiCallback. "1" means success; any other text is
	 * shown as the error.
	 */
	String ketqua;

	String khId = "";

	public String dhId = "";
	public String message = "";
	public String result = "";

	boolean _flag = false;

	RelativeLayout layoutSearch = null;
	/**
	 * spSearchList and spMaSearchList are filled together, so a product id found in spMaSearchList
	 * gives the index of that product in spSearchList. spDaChonList holds the products ticked in
	 * multi-select mode.
	 */
	List<Sanpham2> spSearchList = new ArrayList<Sanpham2>();
	List<String> spMaSearchList = new ArrayList<String>();
	List<Sanpham2> spDaChonList = new ArrayList<Sanpham2>();
	/**
	 * Last group shown by LocSanPham, which rebuilds only when the group changes. The start value
	 * and the "zzzzzz" reset on close differ from "" and from every group code, so the next group
	 * click always opens the panel.
	 */
	String temp_Nhom = "zzz";
	/**
	 * stateList holds every entry for the current search, and stateListS holds the subset that
	 * matches the typed filter.
	 */
	ArrayList<States> stateList = new ArrayList<States>();
	ArrayList<States> stateListS = new ArrayList<States>();
	MyCustomAdapter dataAdapter = null;

	TableRow.LayoutParams paramRow, paramTenSP, paramSoLuong, paramSoLuongDenghi, paramDonGia, paramThanhTien, paramTon,
			paramClear, paramSoLuongThung;
	LinearLayout.LayoutParams paramSPList;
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
	 * -1 means the search panel adds the ticked products as new rows. A value of 0 or more is the
	 * index of the row whose product is replaced by the next tick.
	 */
	int currentPos = -1;

	public static int screenWidth = 0;
	public static int screenHeight = 0;

	RelativeLayout layoutNhapSanPham = null;
	AutoCompleteTextView textNhapSanPham = null;
	Button btnChonSanPham = null;
	ImageButton btnXoaSanPham = null;

	TextView txtHeaderSanPham = null;
	TextView txtHeaderTonKho = null;
	TextView txtHeaderSlLe = null;
	TextView txtHeaderXoaHet = null;
	int NORMAL_ROW_BG_COLOR = Color.parseColor("#EEEEEE");
	int NORMAL_ROW_TEXT_COLOR = Color.parseColor("#000000");
	int KM_ROW_TEXT_COLOR = Color.parseColor("#FF0000");
	int KM_ROW_BG_COLOR = Color.parseColor("#F7F7F7");

	LinearLayout phiatren;
	LinearLayout layoutNhom;
	Button backBtn;
	MainInfo info;
	/**
	 * Static flags are shared with other screens. needToReload makes onStart rebuild the table,
	 * and while apKmF is true Khoitao leaves the screen in the processing state.
	 */
	public static boolean isNew = true;
	public static boolean runOnline = false;

	public static boolean needToReload = false;
	public static List<Ctkhuyenmai> ctkmList;
	public static List<SanPham> dh_spList;

	public static boolean checkTk = false;
	public static boolean apKmF = false;
	public static final int ROW_TEXT_SIZE = 16;
	/**
	 * Created during construction on the main thread, so it runs there when the update thread
	 * finishes. It closes the progress dialog and shows success or the text in ketqua.
	 */
	private Handler uiCallback = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			updateDialog.dismiss();

			if (ketqua.equals("1"))
			{
				Dialog dialog = new AlertDialog.Builder(NhapTonKhoActivity.this).setIcon(0)
						.setTitle("Thông báo").setMessage("Cập nhật thông tin thành công")
						.setPositiveButton("Ok", null).create();
				dialog.show();
			} else
			{
				Dialog dialog = new AlertDialog.Builder(NhapTonKhoActivity.this).setIcon(0).setTitle("Lỗi...")
						.setPositiveButton("Ok", null).setMessage(ketqua).create();
				dialog.show();
			}

		}
	};

	/**
	 * Runs on the main thread once the product load finishes, then rebuilds the table from
	 * spAutocompleteList.
	 */
	private Handler uiLoadCallback = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (saveDialog != null)
			{
				saveDialog.dismiss();
			}
			Khoitao();
		}
	};
	CharSequence spArr[];
	Menu myMenu = null;

	CustomKeyboard mCustomKeyboard;
	public LinearLayout wrapLayout;
	public LinearLayout loadingLayout;
	RelativeLayout topLayout;
	/**
	 * Group codes passed to LocSanPham and compared with Sanpham2.nhomsp.
	 */
	public static String nhomBanh = "100232";
	public static String nhomKeo = "100233";
	public static String nhomPie = "100234";
	public static String nhomKhac = "100235";
	public static String nhomHura = "100236";
	public static String nhomDD = "100472";

	/**
	 * Disables the update button and hides wrapLayout while processing, then restores both when
	 * the flag is cleared.
	 */
	public void setDangXuLy(boolean _dangxuly)
	{
		dangXuLy = _dangxuly;
		btnApKhuyenMai.setEnabled(!_dangxuly);
		wrapLayout.setVisibility((_dangxuly ? View.GONE : View.VISIBLE));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nhaptonkho);

		try
		{
			// A missing extras bundle or info entry throws here. It is only logged, and the null
			// check below ends the screen.
			Bundle extras = getIntent().getExtras();
			this.info = (MainInfo) extras.getSerializable("info");
			runOnline = this.info.runOnline;
		} catch (Exception e)
		{
			Log.d("DonHangListActivity", "Exception Message = " + e.getMessage());
		}

		if (this.info == null)
		{
			MainActivity.message = "Xảy ra lỗi ứng dụng (info = null)!";
			finish();
		}

		// dhId is cleared just before the check, so the branch below is taken whenever isNew is
		// false.
		dhId = "";
		tonOK = false;
		Bundle extras = getIntent().getExtras();
		khId = extras.getCharSequence("khId").toString();
		if (!isNew && dhId.equals(""))
		{
			DonHangListActivity.message = "Xảy ra lỗi ứng dụng (dhId = null)!";
			finish();
		}

		// Quantity fields register with this keyboard as they are created.
		mCustomKeyboard = new CustomKeyboard(this, R.id.keyboardview, R.xml.hexkbd);
		this.dataAdapter = new MyCustomAdapter(this, R.layout.state_info, this.stateListS);

		Display display = getWindowManager().getDefaultDisplay();

		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		Log.d("NhapDonHangActivity", "onStart: screenSize = " + screenWidth + "x" + screenHeight);

		// Cell sizes come from the screen. On 480x800 a row is 57 px high, the name cell 336 px,
		// the quantity and remove cells 72 px each, and the stock cell 0 px wide. Name, quantity
		// and remove add up to the full width.
		int rowHeight = screenHeight / 14;
		int colTenSP = (screenWidth * 70) / 100;
		int colSlTon = (screenWidth * 0) / 100;
		int colSlLe = (screenWidth * 15) / 100;
		int colThanhTien = (screenWidth * 20) / 100;
		int colXoa = (screenWidth * 15) / 100;

		paramRow = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
		paramRow.setMargins(1, 2, 1, 0);

		paramTenSP = new TableRow.LayoutParams(colTenSP, rowHeight);
		paramTenSP.setMargins(0, 1, 1, 0);

		paramSoLuongThung = new TableRow.LayoutParams(colSlTon, rowHeight);
		paramSoLuongThung.setMargins(0, 1, 1, 0);

		paramSoLuong = new TableRow.LayoutParams(colSlLe, rowHeight);
		paramSoLuong.setMargins(0, 1, 1, 0);

		paramClear = new TableRow.LayoutParams(colXoa, rowHeight);
		paramClear.setMargins(0, 1, 1, 0);

		paramSoLuongDenghi = new TableRow.LayoutParams(colTenSP, rowHeight);
		paramSoLuongDenghi.setMargins(0, 1, 1, 0);

		paramDonGia = new TableRow.LayoutParams(colTenSP, rowHeight);
		paramDonGia.setMargins(0, 1, 1, 0);

		paramThanhTien = new TableRow.LayoutParams(colThanhTien, rowHeight);
		paramThanhTien.setMargins(0, 1, 1, 0);

		paramTon = new TableRow.LayoutParams(colSlTon, rowHeight);
		paramTon.setMargins(0, 1, 1, 0);
		try
		{
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			// List area height is the screen height minus 400 dp in pixels, rounded by the +0.5f.
			// At density 1.5 that is 600 px, leaving 200 px on an 800 px screen. Half the screen
			// is the fallback.
			float dp = 400f;
			float fpixels = metrics.density * dp;
			int pixels = (int) (metrics.density * dp + 0.5f);
			paramSPList = new TableRow.LayoutParams(screenWidth, screenHeight - pixels);
		} catch (Exception e)
		{
			paramSPList = new TableRow.LayoutParams(screenWidth, screenHeight / 2);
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

		needToReload = false;
		topLayout = (RelativeLayout) findViewById(R.id.topLayout);

		tbContent = (TableLayout) findViewById(R.id.tbSpContent);

		wrapLayout = (LinearLayout) findViewById(R.id.wrapLayout);
		loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);

		phiatren = (LinearLayout) findViewById(R.id.phiatren);
		layoutNhom = (LinearLayout) findViewById(R.id.layoutNhom);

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

		txtHeaderSanPham = (TextView) findViewById(R.id.txtHeaderSanPham);
		txtHeaderSanPham.setWidth(colTenSP);
		txtHeaderTonKho = (TextView) findViewById(R.id.txtHeaderSlThung);
		txtHeaderTonKho.setWidth(colSlTon);
		txtHeaderSlLe = (TextView) findViewById(R.id.txtHeaderSlLe);
		txtHeaderSlLe.setWidth(colSlLe);

		layoutSPList = (LinearLayout) findViewById(R.id.layoutSPList);
		layoutSPList.setLayoutParams(paramSPList);
		txtHeaderXoaHet = (TextView) findViewById(R.id.txtHeaderXoaHet);
		txtHeaderXoaHet.setWidth(colXoa - 5);
		layoutSearch = (RelativeLayout) findViewById(R.id.layoutSearch);
		layoutNhapSanPham = (RelativeLayout) findViewById(R.id.layoutNhapTenSanPham);
		textNhapSanPham = (AutoCompleteTextView) findViewById(R.id.textNhapSanPham);

		line1 = (LinearLayout) findViewById(R.id.line1);
		line2 = (LinearLayout) findViewById(R.id.line2);
		line3 = (LinearLayout) findViewById(R.id.line3);
		line4 = (LinearLayout) findViewById(R.id.line4);
		line5 = (LinearLayout) findViewById(R.id.line5);

		chkIsDonHangLe = (CheckBox) findViewById(R.id.chkIsDonHangLe);
		chkIsSampling = (CheckBox) findViewById(R.id.chkIsSampling);

		btnClear = (Button) findViewById(R.id.btnClear);
		// This button opens the search panel with every product, because the empty group takes the
		// no-filter branch of LocSanPham.
		btnThemSP = (Button) findViewById(R.id.btnKtTonKho);
		btnApKhuyenMai = (Button) findViewById(R.id.btnApKhuyenMai);
		btnLuu = (Button) findViewById(R.id.btnLuu);
		backBtn = (Button) findViewById(R.id.btnBack);
		backBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});

		btnThemSP.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				LocSanPham("");
			}
		});

		// Builds the payload from rows that have both a product id and a quantity. Rows (A,5),
		// (B,empty) and (C,2) give "A#5;C#2;", and the trailing ';' is cut to "A#5;C#2". With no
		// such row an alert is shown and nothing is sent.
		btnApKhuyenMai.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				String spIds = "";
				for (int i = 0; i < editSoluong.size(); i++)
				{
					String text = editSoluong.get(i).getText().toString().trim();
					String id = editMa.get(i).getText().toString();
					if (id.length() > 0 && text.length() > 0)
					{
						spIds += id + "#" + text + ";";
					}
				}
				if (spIds.trim().length() <= 0)
				{
					AlertDialog.Builder ab = new AlertDialog.Builder(NhapTonKhoActivity.this);
					ab.setTitle("Thông báo");
					ab.setMessage("Vui lòng nhập số lượng cho ít nhất một sản phẩm");
					ab.setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{

						}

					});
					ab.show();
				} else
				{
					spIds = spIds.substring(0, spIds.length() - 1);
					Log.d("NhapTonKhoActivity", "onCreate: spIds = " + spIds);
					CapNhatThongTin(spIds);
				}
			}
		});

		// Header tap empties the table and every parallel list together, so no stale index
		// survives.
		txtHeaderXoaHet.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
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

				apKmF = false;
			}
		});

		// Each group button opens the search panel filtered to that group's code.
		imgBanh.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				LocSanPham(nhomBanh);
			}
		});

		imgKeo.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				LocSanPham(nhomKeo);
			}
		});

		imgPie.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				LocSanPham(nhomPie);
			}
		});

		imgKhac.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				LocSanPham(nhomKhac);
			}
		});

		imgHura.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				LocSanPham(nhomHura);
			}
		});

		imgDD.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				LocSanPham(nhomDD);
			}
		});

		// Starts the product load. The table is filled later, in uiLoadCallback.
		LoadSanPhamList();
	}

	/**
	 * Shows a cancellable progress dialog and runs the update on a new thread. uiCallback then
	 * reports the result on the main thread. Looper.prepare gives the thread a looper, and because
	 * quitSafely is called before loop, loop returns at once and the thread ends.
	 */
	private void CapNhatThongTin(final String spIds)
	{
		if (updateDialog != null)
			updateDialog.dismiss();
		updateDialog = ProgressDialog.show(this, "Xử lý...", "Đang cập nhật thông tin, vui lòng chờ...", true, true);

		Thread thrd = new Thread()
		{
			public void run()
			{
				Looper.prepare();

				CapNhatTonKho(spIds);
				uiCallback.sendEmptyMessage(0);

				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		};
		thrd.start();

	}

	/**
	 * runOnline, copied from info in onCreate, picks the SOAP call or the local insert. Either way
	 * the returned text lands in ketqua.
	 */
	private void CapNhatTonKho(String spIds)
	{
		ketqua = runOnline ? this.Update(spIds) : Update_Offline(spIds);

	}

	// Doubles single quotes so a value stays inside its SQL string literal
	private static String escapeSql(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Stores one row with the login, today's date, the customer id and the whole "id#qty;..."
	 * payload, leaving it for a later upload such as DongBoLen. Returns "1" on success, or the
	 * error text with the database message appended.
	 */
	private String Update_Offline(String spIds)
	{
		String msg;
		if (spIds.trim().length() == 0)
		{
			msg = "Không có sản phẩm nào!";
		} else
		{
			// ODBH takes its info from this static field, so it is set before the helper is built.
			ODBH.info = this.info;
			ODBH dbh = new ODBH(this);

			String query = " INSERT INTO U_KHACHHANG_KHO "
					+ " (DANGNHAP, NGAY, KH_FK, SPIDS) "
					+ " SELECT '"
					+ escapeSql(info.TenDangNhap)
					+ "', '"
					+ getDateTime()
					+ "', '"
					+ escapeSql(khId)
					+ "', '"
					+ escapeSql(spIds)
					+ "' ";

			Log.d("NhapTonKhoActivity", "query = " + query);
			boolean flag = dbh.UpdateData(query);

			dbh.DBClose();
			msg = (flag ? "1" : "Xảy ra lỗi database khi lưu kho khách hàng!\n" + dbh.errorMessage);
		}
		return msg;
	}

	private String Update(String spIds)
	{
		// The envelope is SOAP 1.1. dotNet makes ksoap2 encode the request
		// in the form .NET services expect.
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		sse.addMapping(NAMESPACE, "NhapTonKhoActivity", this.getClass());
		sse.dotNet = true;

		// Posts to the service address held in info.url.
		HttpTransportSE androidHttpTransport = new HttpTransportSE(this.info.url);
		androidHttpTransport.debug = true;

		String msg = "";
		try
		{
			SoapObject client = new SoapObject(NAMESPACE, "nhapTonKho");

			// Sends the distributor id, customer id and sales rep id along with the payload.
			client.addProperty("nppId", this.info.nppId);
			client.addProperty("khId", khId);
			client.addProperty("ddkdid", this.info.ddkdId);
			client.addProperty("spIds", spIds);

			Log.d("nhapTonKho", client.toString());
			sse.setOutputSoapObject(client);
			sse.bodyOut = client;

			// The SOAPAction is the namespace followed by the method name.
			androidHttpTransport.call(NAMESPACE + "nhapTonKho", sse);

			// The server's reply text becomes ketqua, so "1" means success there too. Any
			// exception's message (its name when it has none) is returned in its place.
			SoapPrimitive soap = (SoapPrimitive) sse.getResponse();
			msg = soap.toString();
		} catch (Exception e)
		{
			msg = e.getMessage() != null ? e.getMessage() : e.toString();
		}

		return msg;
	}

	/**
	 * Same worker-thread pattern as CapNhatThongTin. It closes any earlier dialog first so only
	 * one stays on screen.
	 */
	private void LoadSanPhamList()
	{
		if (saveDialog != null)
			saveDialog.dismiss();
		saveDialog = ProgressDialog.show(this, "Xử lý...", "Đang load thông tin sản phẩm, vui lòng chờ...", true, true);

		Thread thrd = new Thread()
		{
			public void run()
			{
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
	 * The clear empties the old list, and the assignment then replaces it with the list that is
	 * returned. The online call passes an empty string with the customer id.
	 */
	private void loadSanPhamList()
	{
		spAutocompleteList.clear();

		spAutocompleteList = runOnline ? Sanpham2.nhapTonKho_SanPhamList(info, "", khId) : Sanpham2.getAllSanpham2_Offline(this, info);

	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Another screen can set needToReload to force a rebuild when this one becomes visible
		// again. Otherwise only the processing state is cleared.
		if (needToReload)
		{
			needToReload = false;
			Khoitao();
		} else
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
	 * Rebuilds the table from spAutocompleteList. It first hides the editor and empties every
	 * parallel list, then resets the autocomplete entries in the form "name -- price -- available
	 * -- id".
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
		Log.d("Khoitao", "1.3");
		String[] item = new String[spAutocompleteList.size()];

		spArr = new CharSequence[spAutocompleteList.size()];

		for (int i = 0; i < spAutocompleteList.size(); i++)
		{
			Sanpham2 spDetail = spAutocompleteList.get(i);
			item[i] = spDetail.getTen() + " -- " + spDetail.getDongia() + " -- " + spDetail.getAvailable() + " -- " + spDetail.getId();
			spArr[i] = spDetail.getTen() + " - " + spDetail.getDongia() + " - " + spDetail.getAvailable();
		}

		List<String> myList = new ArrayList<String>();
		for (int i = 0; i < item.length; i++)
		{
			myList.add(item[i]);
		}

		FilterWithSpaceAdapter<String> myAutoCompleteAdapterFilter = new FilterWithSpaceAdapter<String>(this, R.layout.option_dropdown, item);
		textNhapSanPham.setTextSize(ROW_TEXT_SIZE);
		textNhapSanPham.setThreshold(1);
		textNhapSanPham.setDropDownWidth(ViewGroup.LayoutParams.MATCH_PARENT);

		textNhapSanPham.addTextChangedListener(this);
		textNhapSanPham.setAdapter(myAutoCompleteAdapterFilter);

		Log.d("Khoitao", "3");

		// Only products whose getDenghi value parses above 0 get a row. "3" adds a row and "0"
		// does not, and text that is not an integer makes parseInt throw.
		int i = 0;
		while (i < spAutocompleteList.size())
		{
			final Sanpham2 _sp = spAutocompleteList.get(i);
			if (Integer.parseInt(_sp.getDenghi()) > 0)
			{
				TableRow row = new TableRow(this);
				row.setBaselineAligned(false);
				row.setLayoutParams(paramRow);

				// Id, text name, price, carton and promotion views exist only in the parallel
				// lists. The row shows the name button, the stock cell, the quantity field and the
				// remove button.
				EditText editMaSP = createEditMaSP(_sp.getId());
				editMa.add(editMaSP);
				AutoCompleteTextView editTenSP = createEditTenSP(_sp.getTen(), myAutoCompleteAdapterFilter);
				editTen.add(editTenSP);

				TextView editBtnTen = createEditBtnTenSP(_sp.getTen(), true);
				editTen2.add(editBtnTen);

				Button editBtnClear = createBtnClear(View.VISIBLE);
				editXoa.add(editBtnClear);

				EditText editDongiaSP = createEditDongiaSP(_sp.getDongia());
				editDongia.add(editDongiaSP);
				TextView editTonSP = createEditTon(_sp.getAvailable_F(), false);
				editTon.add(editTonSP);
				EditText editSoluongSP = createEditSoluongSP("", true);
				editSoluong.add(editSoluongSP);
				EditText editSoluongThungSP = createEditSoluongThungSP("", false);
				editSoluongThung.add(editSoluongThungSP);

				EditText editCtkmSP = new EditText(this);
				editCtkmSP.setWidth((int) dip2px(150f));
				editCtkmSP.setEnabled(false);
				editCtkmSP.setTextSize(ROW_TEXT_SIZE);
				editCtkmSP.setTextColor(NORMAL_ROW_TEXT_COLOR);
				editCtkm.add(editCtkmSP);

				row.addView(editBtnTen);
				row.addView(editTonSP);
				row.addView(editSoluongSP);
				row.addView(editBtnClear);
				tbContent.addView(row);

			}
			i++;
		}

		// While apKmF is set, the screen stays hidden after a rebuild.
		if (!apKmF)
			setDangXuLy(false);
		tbContent.refreshDrawableState();

	}

	/**
	 * Date in day-month-year form with a two-digit day and month, a four-digit year and dashes, as
	 * stored by Update_Offline.
	 */
	private String getDateTime()
	{
		DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");

		Date date = new Date();
		return dateFormat.format(date);
	}

	public void afterTextChanged(Editable s)
	{
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	public void onTextChanged(CharSequence s, int start, int before, int count)

	{

	}

	/**
	 * Converts dp to pixels with the display density. At density 2, 150 dp becomes 300 px.
	 */
	public float dip2px(float dip)
	{
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
	}

	/**
	 * v is a name cell, so its index in editTen2 becomes currentPos and puts the search panel into
	 * replace mode for that row. All products are listed, whatever group was chosen last.
	 */
	public void NhapSanPham(View v)
	{
		int index = this.editTen2.indexOf(v);
		this.currentPos = index;
		spSearchList = new ArrayList<Sanpham2>();
		spMaSearchList = new ArrayList<String>();
		for (int i = 0; i < spAutocompleteList.size(); i++)
		{
			Sanpham2 spDetail = spAutocompleteList.get(i);
			spSearchList.add(spDetail);
			spMaSearchList.add(spDetail.getId());
		}

		setDangXuLy(true);

		layoutSearch.setVisibility(View.VISIBLE);
		layoutNhapSanPham.setVisibility(View.GONE);
		topLayout.setVisibility(View.GONE);

		Search("");
	}

	/**
	 * i must be a valid row index. The same position is removed from every parallel list and from
	 * tbContent, which keeps the invariant that the lists and the rows line up.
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

		tbContent.removeViewAt(i);
		tbContent.refreshDrawableState();

		apKmF = false;
	}

	public void ThongBao(String title, String message)
	{
		Dialog dialog = new AlertDialog.Builder(NhapTonKhoActivity.this).setIcon(0).setTitle(title).setPositiveButton("OK",
				null).setMessage(message).create();
		dialog.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		myMenu = menu;
		// Item id 2 is matched in onOptionsItemSelected and opens CtkmActivity.
		menu.add(1, 2, 2, "Chương trình khuyến mãi").setIcon(R.drawable.ctkm);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		boolean result;
		Intent intent;
		switch (item.getItemId())
		{
		case 2:

			intent = new Intent(NhapTonKhoActivity.this, CtkmActivity.class);
			intent.putExtra("info", info);
			startActivity(intent);

			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Disabled holder of the product id. It is never added to a row but is read by the update
	 * button and overwritten in replace mode.
	 */
	protected EditText createEditMaSP(String text)
	{
		EditText editMaSP = new EditText(NhapTonKhoActivity.this);
		editMaSP.setWidth((int) dip2px(100f));
		editMaSP.setEnabled(false);
		editMaSP.setTextSize(ROW_TEXT_SIZE);
		editMaSP.setText(text);
		editMaSP.setTextColor(NORMAL_ROW_TEXT_COLOR);
		return editMaSP;
	}

	/**
	 * The autocomplete adapter is attached only when info.htspdh equals "0". Otherwise the field
	 * is disabled.
	 */
	protected AutoCompleteTextView createEditTenSP(String text, FilterWithSpaceAdapter<String> myAutoCompleteAdapterFilter)
	{
		AutoCompleteTextView editTenSP = new AutoCompleteTextView(NhapTonKhoActivity.this);
		editTenSP.setWidth((int) dip2px(150f));
		editTenSP.setEnabled(true);
		editTenSP.setTextSize(ROW_TEXT_SIZE);
		editTenSP.setText(text);
		editTenSP.setTextColor(NORMAL_ROW_TEXT_COLOR);

		// set adapter

		editTenSP.setThreshold(1);
		editTenSP.setDropDownWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		editTenSP.addTextChangedListener(this);
		if(info.htspdh.equals("0")){
			editTenSP.setAdapter(myAutoCompleteAdapterFilter);
		}
		else{
			editTenSP.setEnabled(false);
		}

		return editTenSP;
	}

	/**
	 * Visible name cell. Tapping it opens the search panel to replace the product in its own row.
	 */
	protected TextView createEditBtnTenSP(String text, boolean enabled)
	{
		TextView editBtnTen = new TextView(NhapTonKhoActivity.this);
		editBtnTen.setLayoutParams(paramTenSP);
		editBtnTen.setGravity(Gravity.CENTER);
		editBtnTen.setEnabled(enabled);
		editBtnTen.setBackgroundResource(R.drawable.btn_color);
		editBtnTen.setTextColor(NORMAL_ROW_TEXT_COLOR);
		editBtnTen.setTextSize(ROW_TEXT_SIZE);
		editBtnTen.setText(text);
		editBtnTen.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				NhapSanPham(v);
			}
		});
		return editBtnTen;
	}

	/**
	 * The row index is looked up when the button is clicked, so it stays correct after rows are
	 * inserted above or removed.
	 */
	protected Button createBtnClear(int visibility)
	{
		Button editBtnClear = new Button(NhapTonKhoActivity.this);
		editBtnClear.setLayoutParams(paramClear);
		editBtnClear.setBackgroundColor(Color.TRANSPARENT);

		AutoButtonBackground layer = new AutoButtonBackground(editBtnClear.getContext().getResources().getDrawable(R.drawable.remove));
		editBtnClear.setBackgroundDrawable(layer);
		editBtnClear.setVisibility(visibility);
		editBtnClear.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				XoaTenSanPham(editXoa.indexOf(v));
			}
		});
		return editBtnClear;
	}

	protected EditText createEditDongiaSP(String text)
	{
		EditText et = new EditText(NhapTonKhoActivity.this);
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

	protected EditText createEditSlDeNghi(String text)
	{
		EditText editSlDeNghiSP = new EditText(NhapTonKhoActivity.this);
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

	protected EditText createEditThanhTien(String text)
	{
		EditText et = new EditText(NhapTonKhoActivity.this);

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
	 * The quantity the update button reads. It accepts digits only and uses the custom keyboard.
	 */
	protected EditText createEditSoluongSP(String text, boolean enabled)
	{
		EditText editSoluongSP = new EditText(NhapTonKhoActivity.this);
		editSoluongSP.setLayoutParams(paramSoLuong);
		editSoluongSP.setTextSize(ROW_TEXT_SIZE);
		editSoluongSP.setGravity(Gravity.CENTER);
		editSoluongSP.setInputType(InputType.TYPE_CLASS_NUMBER);
		editSoluongSP.setEnabled(enabled);
		editSoluongSP.setTextColor(NORMAL_ROW_TEXT_COLOR);
		editSoluongSP.setText(text);
		editSoluongSP.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s)
			{
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}
		});
		mCustomKeyboard.registerEditText(editSoluongSP);
		return editSoluongSP;
	}

	/**
	 * Its layout width is the 0 px column, and it is not added to any row.
	 */
	protected EditText createEditSoluongThungSP(String text, boolean enabled)
	{
		EditText editSoluongThungSP = new EditText(NhapTonKhoActivity.this);
		editSoluongThungSP.setLayoutParams(paramSoLuongThung);
		editSoluongThungSP.setTextSize(ROW_TEXT_SIZE);
		editSoluongThungSP.setGravity(Gravity.CENTER);
		editSoluongThungSP.setBackgroundColor(NORMAL_ROW_BG_COLOR);
		editSoluongThungSP.setInputType(InputType.TYPE_CLASS_NUMBER);
		editSoluongThungSP.setEnabled(enabled);
		editSoluongThungSP.setTextColor(NORMAL_ROW_TEXT_COLOR);
		editSoluongThungSP.setText(text);
		editSoluongThungSP.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s)
			{

			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}
		});
		mCustomKeyboard.registerEditText(editSoluongThungSP);
		return editSoluongThungSP;
	}

	/**
	 * Uses the 0 px stock column width, so the cell takes no width in the row.
	 */
	public EditText createEditTon(String text, boolean enabled)
	{
		EditText et = new EditText(NhapTonKhoActivity.this);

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
	 * Does nothing when asked for the group already shown. "" lists every product. A group code
	 * lists only products of that group whose getAvailable value parses above 0, so an item with
	 * "0" is left out, and text that is not a number makes parseDouble throw.
	 */
	public void LocSanPham(String nhomsp)
	{

		if (!temp_Nhom.equals(nhomsp))
		{
			temp_Nhom = nhomsp;
			spSearchList = new ArrayList<Sanpham2>();
			spMaSearchList = new ArrayList<String>();
			if (nhomsp.length() == 0)
			{
				for (int i = 0; i < spAutocompleteList.size(); i++)
				{
					Sanpham2 spDetail = spAutocompleteList.get(i);
					spSearchList.add(spDetail);
					spMaSearchList.add(spDetail.getId());
				}
			} else
			{
				for (int i = 0; i < spAutocompleteList.size(); i++)
				{
					Sanpham2 spDetail = spAutocompleteList.get(i);
					if (spDetail.nhomsp.equals(nhomsp) && Double.parseDouble(spDetail.getAvailable()) > 0)
					{
						spSearchList.add(spDetail);
						spMaSearchList.add(spDetail.getId());
					}
				}
			}

			setDangXuLy(true);
			layoutSearch.setVisibility(View.VISIBLE);
			layoutNhapSanPham.setVisibility(View.GONE);
			topLayout.setVisibility(View.GONE);

			Search(nhomsp);
		}
	}

	/**
	 * Hides the list while its data and the confirm button are rebound, then shows it again.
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
	 * Each entry uses the product id as its code and shows the accented name, price and stock.
	 * Entries already in spDaChonList start ticked, as matched by indexOf on the product objects.
	 */
	private void displayListView(String nhomsp)
	{
		this.stateList.clear();
		this.stateListS.clear();
		this.dataAdapter.clear();
		Log.d("NhapDonHangSearch", "count sp search list= " + spSearchList.size());
		for (int i = 0; i < spSearchList.size(); i++)
		{
			String ma = spSearchList.get(i).getId();
			String ten = spSearchList.get(i).getTenCoDau() + " - Giá:" + spSearchList.get(i).getDongia() + " - Tồn:"
					+ spSearchList.get(i).getAvailable();
			States _states = new States(ma, ten, false);
			if (this.spDaChonList.indexOf(spSearchList.get(i)) >= 0)
			{
				_states.setSelected(true);
				Log.d("NhapDonHangSearch", "duoc chon: " + spSearchList.get(i).getTenCoDau());
			}
			this.stateList.add(_states);
		}
		stateListS.addAll(this.stateList);
		dataAdapter.setData(this.stateListS);

		listView.setCacheColorHint(Color.TRANSPARENT);

		ViewGroup.LayoutParams params = listView.getLayoutParams();

		// List height is the screen height minus 209 dp in pixels. At density 2 that is 418 px, so
		// a 1280 px screen gives an 862 px list. The fallback is 70% of the screen.
		try
		{
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			float dp = 209f;
			float fpixels = metrics.density * dp;
			int pixels = (int) (metrics.density * dp + 0.5f);
			params.height = screenHeight - pixels;
		} catch (Exception e)
		{
			params.height = screenHeight * 7 / 10;
		}

		listView.setLayoutParams(params);

		listView.setAdapter(this.dataAdapter);
		// Clearing the text before adding the watcher starts the filter from the full list.
		inputSearch.setText("");
		inputSearch.addTextChangedListener(new TextWatcher()
		{
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void afterTextChanged(Editable s)
			{
				String searchString = Model.replaceAEIOU(s.toString().toLowerCase());
				int textLength = searchString.length();

				stateListS.clear();

				for (int i = 0; i < stateList.size(); i++)
				{
					// Name, code and the typed text are all lowercased and passed through
					// Model.replaceAEIOU before matching. Names shorter than the typed text are
					// skipped.
					String Name = Model.replaceAEIOU(stateList.get(i).getName().toLowerCase());
					String Ma = Model.replaceAEIOU(stateList.get(i).getCode().toLowerCase());
					if (textLength <= Name.length())
					{
						if (Name.trim().indexOf(searchString) >= 0 || Ma.trim().indexOf(searchString) >= 0)
						{
							stateListS.add(stateList.get(i));
						}
					}
				}

				// The adapter keeps its own copy, so it has to be given the filtered list before
				// the refresh.
				dataAdapter.setData(stateListS);

				dataAdapter.notifyDataSetChanged();

			}
		});

		btnXoaSearch.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				inputSearch.setText("");
			}
		});

		// Closes the panel without adding anything. It resets the group, the selections and the
		// mode so the next open starts fresh.
		btnBackSearch.setOnClickListener(new View.OnClickListener()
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

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
			}
		});
	}

	/**
	 * Binds the confirm button. In multi-select mode the ticked products are added from last to
	 * first, and since each one is inserted at the top, ticking A, B and C leaves the table
	 * starting A, B, C. The panel state is then reset.
	 */
	public void checkButtonClick()
	{

		Button myButton = (Button) findViewById(R.id.findSelected);

		myButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				if (currentPos == -1)
				{

					for (int i = spDaChonList.size() - 1; i >= 0; i--)
					{
						Sanpham2 sp = spDaChonList.get(i);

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
	 * Adds one product as a new row at the top. Each view is inserted at index 0 of its list and
	 * the row at index 0 of tbContent, so all positions shift together. The autocomplete adapter
	 * is rebuilt on every call.
	 */
	protected void Them_SanPham_Search(Sanpham2 _sp)
	{
		String[] item = new String[spAutocompleteList.size()];

		spArr = new CharSequence[spAutocompleteList.size()];

		for (int i = 0; i < spAutocompleteList.size(); i++)
		{
			Sanpham2 spDetail = spAutocompleteList.get(i);
			item[i] = spDetail.getTen() + " -- " + spDetail.getDongia() + " -- " + spDetail.getAvailable() + " -- " + spDetail.getId();
			spArr[i] = spDetail.getTen() + " - " + spDetail.getDongia() + " - " + spDetail.getAvailable();
		}

		List<String> myList = new ArrayList<String>();
		for (int i = 0; i < item.length; i++)
		{
			myList.add(item[i]);
		}

		FilterWithSpaceAdapter<String> myAutoCompleteAdapterFilter = new FilterWithSpaceAdapter<String>(this, R.layout.option_dropdown, item);
		textNhapSanPham.setTextSize(ROW_TEXT_SIZE);
		textNhapSanPham.setThreshold(1);
		textNhapSanPham.setDropDownWidth(ViewGroup.LayoutParams.MATCH_PARENT);

		textNhapSanPham.addTextChangedListener(this);
		textNhapSanPham.setAdapter(myAutoCompleteAdapterFilter);

		TableRow row = new TableRow(this);
		row.setBaselineAligned(false);
		row.setLayoutParams(paramRow);

		EditText editMaSP = createEditMaSP(_sp.getId());
		editMa.add(0, editMaSP);
		AutoCompleteTextView editTenSP = createEditTenSP(_sp.getTen(), myAutoCompleteAdapterFilter);
		editTen.add(0, editTenSP);
		TextView editBtnTen = createEditBtnTenSP(_sp.getTen(), true);
		editTen2.add(0, editBtnTen);
		Button editBtnClear = createBtnClear(View.VISIBLE);
		editXoa.add(0, editBtnClear);
		EditText editDongiaSP = createEditDongiaSP(_sp.getDongia());
		editDongia.add(0, editDongiaSP);
		TextView editTonSP = createEditTon(_sp.getAvailable_F(), false);
		Log.d("_sp.getAvailable_F()", _sp.getAvailable_F());
		editTon.add(0, editTonSP);
		EditText editSoluongSP = createEditSoluongSP("", true);
		editSoluong.add(0, editSoluongSP);
		EditText editSoluongThungSP = createEditSoluongThungSP("", false);
		editSoluongThung.add(0, editSoluongThungSP);
		EditText editCtkmSP = new EditText(this);
		editCtkmSP.setWidth((int) dip2px(150f));
		editCtkmSP.setEnabled(false);
		editCtkmSP.setTextSize(ROW_TEXT_SIZE);
		editCtkmSP.setTextColor(NORMAL_ROW_TEXT_COLOR);
		editCtkm.add(0, editCtkmSP);
		row.addView(editBtnTen);
		row.addView(editTonSP);
		row.addView(editSoluongSP);
		row.addView(editBtnClear);
		tbContent.addView(row, 0);

	}

	@Override
	public void onBackPressed()
	{
		// Back asks for confirmation instead of closing at once.
		finishCus();
	}

	public void finishCus()
	{
		AlertDialog.Builder ab = new AlertDialog.Builder(NhapTonKhoActivity.this);
		ab.setTitle("Thông báo");
		ab.setMessage("Bạn có chắc chắn muốn thoát ?");
		ab.setPositiveButton("Có", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				finish();
			}
		});
		ab.setNegativeButton("Không", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{

			}

		});
		ab.show();
	}

	/**
	 * Sends the fields of a saved record (login, date, customer, payload in the same "id#qty;..."
	 * form) to DongBoLen_KhachHangKho. Returns the server reply text, or the exception message (its
	 * name when it has none) on failure.
	 */
	public static String DongBoLen(MainInfo info, String dangnhap, String ngay, String khId,
			String spIds)
	{
		String msg = "";
		String METHOD = "DongBoLen_KhachHangKho";
		// Same SOAP 1.1 and .NET encoding setup as Update, posted to info.url.
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		sse.addMapping(NAMESPACE, METHOD, NhapTonKhoActivity.class);
		sse.dotNet = true;

		HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
		androidHttpTransport.debug = true;

		try
		{
			SoapObject client = new SoapObject(NAMESPACE, METHOD);

			client.addProperty("dangnhap", dangnhap);
			client.addProperty("ngay", ngay);
			client.addProperty("khId", khId);
			client.addProperty("spIds", spIds);

			sse.setOutputSoapObject(client);
			sse.bodyOut = client;

			// The SOAPAction is the namespace followed by the method name.
			androidHttpTransport.call(NAMESPACE + METHOD, sse);

			SoapPrimitive soap = (SoapPrimitive) sse.getResponse();
			msg = soap.toString();
		} catch (Exception e)
		{
			msg = e.getMessage() != null ? e.getMessage() : e.toString();
		}
		return msg;
	}
	
	/**
	 * Backs the search list. The base ArrayAdapter keeps the list given to the constructor,
	 * stateListS, which sets the row count, while getView reads this class's private copy. setData
	 * has to follow each change to stateListS so the two agree.
	 */
	public class MyCustomAdapter extends ArrayAdapter<States>
	{

		private ArrayList<States> stateList;

		public MyCustomAdapter(Context context, int textViewResourceId, ArrayList<States> stateList)
		{
			super(context, textViewResourceId, stateList);
			this.stateList = new ArrayList<States>();
			this.stateList.addAll(stateList);
		}

		/**
		 * Copies the entries, so later changes to the argument list do not reach this adapter
		 * until the next call.
		 */
		public void setData(ArrayList<States> stateList1)
		{
			this.stateList.clear();
			this.stateList.addAll(stateList1);
		}

		@Override
		public Filter getFilter()
		{
			return super.getFilter();
		}

		private class ViewHolder
		{
			CheckBox name;
			TextView code;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{

			// Views are inflated once and then reused through the ViewHolder kept in the tag. The
			// click listener is attached only on inflation, and it reads its States from the
			// checkbox tag, which is reset on every bind so a reused view acts on its current
			// entry.
			ViewHolder holder = null;

			if (convertView == null)
			{
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.state_info, null);

				holder = new ViewHolder();
				holder.code = (TextView) convertView.findViewById(R.id.code);
				holder.name = (CheckBox) convertView.findViewById(R.id.checkBox1);
				convertView.setTag(holder);

				holder.name.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						CheckBox cb = (CheckBox) v;
						States _state = (States) cb.getTag();
						// Multi-select mode: the tick state is stored on the entry, and the
						// product found through its code is added to or removed from spDaChonList.
						if (currentPos == -1)
						{

							_state.setSelected(cb.isChecked());

							int vitri = spMaSearchList.indexOf(_state.getCode());

							if (_state.isSelected())
							{
								Log.d("NhapDonHangSearch", "duoc chon: " + spSearchList.get(vitri).getTenCoDau() + " ma: "
										+ _state.getCode() + " ?= " + spSearchList.get(vitri).getId());
								Log.d("NhapDonHangSearch", "vitri: " + vitri);
								spDaChonList.add(spSearchList.get(vitri));
							} else
							{
								Log.d("NhapDonHangSearch", "duoc chon: " + spSearchList.get(vitri).getTenCoDau() + " ma: "
										+ _state.getCode() + " ?= " + spSearchList.get(vitri).getId());
								Log.d("NhapDonHangSearch", "vitri: " + vitri);
								spDaChonList.remove(spSearchList.get(vitri));
							}

						} else if (currentPos >= 0)
						{

							int vitri = spMaSearchList.indexOf(_state.getCode());
							Sanpham2 sp = spSearchList.get(vitri);
							editTen.get(currentPos).setText(sp.getTen());
							editTen2.get(currentPos).setText(sp.getTen());
							editDongia.get(currentPos).setText(sp.getDongia());
							editTon.get(currentPos).setText(sp.getAvailable());
							editMa.get(currentPos).setText(sp.getId());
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

						} else
						{
							ThongBao("Lỗi...", "Không lấy được vi trí :" + currentPos);
						}

					}
				});

			} else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			States state = stateList.get(position);
			holder.code.setText(" (" + state.getCode() + ")");
			holder.name.setText(state.getName());
			holder.name.setChecked(state.isSelected());
			// The click listener reads the entry from this tag, so it must be set on every bind.
			holder.name.setTag(state);

			return convertView;

		}

	}
}
