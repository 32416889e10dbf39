/*
 * Lets the user pick a customer from a dropdown and tick products in a table, then saves the
 * ticked product codes for that customer. onCreate wires the customer suggestions, the select-all
 * box and the save button; onStart loads the products on a background thread and Khoitao builds
 * one row per non-blank code. Saving joins the ticked codes into a comma list and runs
 * CapNhatThongTin on a worker thread, which either calls a SOAP service or inserts a local row and
 * leaves the outcome in ketqua. uiCallback then reports that outcome on the UI thread.
 */
package geso.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import geso.best.pdabibica.R;
import geso.db.ODBH;
import geso.info.MainInfo;
import geso.model.GetSanPham;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class AuditDoPhuActivity extends Activity
{
	/**
	 * Copied from info in onCreate; AuditDoPhu chooses online or offline saving by this static,
	 * while onStart checks info.runOnline directly.
	 */
	public static boolean runOnline = false;
	
	/**
	 * Filled in onStart, before the products are loaded, so Khoitao can give the name column the
	 * width left beside the checkbox.
	 */
	public static int screenWidth, screenHeight;
	Button backBtn;
	CheckBox chkAll;
	MainInfo info;
	String ketqua;
	AutoCompleteTextView txtAutoKh;
	Button btnLuu = null;
	TextView ngayAudit = null;
	TableLayout tbContent = null;
	EditText[] maspList = null;
	TextView[] tenspList = null;
	EditText[] soluongList = null;
	CheckBox[] chkChon = null;

	/**
	 * masp and tensp are parallel arrays from the last product load: index i of each describes the
	 * same product.
	 */
	String[] masp = null, tensp = null, soluong = null, chon = null;

	/**
	 * editMa, editTen and chkSpIds grow together, one entry per built row, so entry i of each
	 * belongs to the same row; saving relies on this to read the code of each ticked box.
	 */
	List<EditText> editMa = null;
	List<TextView> editTen = null;
	List<EditText> editSoluong = null;
	List<CheckBox> chkSpIds=null;
	ProgressDialog updateDialog = null;

	/**
	 * The SOAP action sent is NAMESPACE followed by METHOD_NAME.
	 */
	final String NAMESPACE = "http://tempuri.org/";
	final String METHOD_NAME = "UploadDoPhu";
	final String NAMESPACE_BASE = "AuditDoPhuActivity";
	Menu myMenu = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		setContentView(R.layout.auditdophu);
		try
		{
			// Missing extras throw here; the exception is only logged, leaving info null for the
			// check below.
			info = (MainInfo) getIntent().getExtras().getSerializable("info");
			runOnline = info.runOnline;
		} catch (Exception ex)
		{
			Log.d("info.onCreate", "Exception Message = " + ex.getMessage());
		}
		if (info == null)
		{
			MainActivity.message = "Xảy ra lỗi ứng dụng (info = null)!";
			finish();
		}
		chkAll = (CheckBox)findViewById(R.id.chkAll);
		// Sets every row checkbox to the select-all box's new state; with no rows loaded there is
		// nothing to change.
		chkAll.setOnClickListener(new  android.view.View.OnClickListener(){
			@Override
			public void onClick(View v) {			
					if(chkAll.isChecked()){
						if(chkSpIds.size()>0){
							for(int i=0;i<chkSpIds.size();i++){
								
								chkSpIds.get(i).setChecked(true);
																
							}
						}
					}else{
						if(chkSpIds.size()>0){
							for(int i=0;i<chkSpIds.size();i++){
								
								chkSpIds.get(i).setChecked(false);															
							}
						}
						
					}
			
			}	
		});

		ngayAudit = (TextView) findViewById(R.id.adDpNgayNhap);
		ngayAudit.setText(getDateTime());

		txtAutoKh = (AutoCompleteTextView) findViewById(R.id.adDpAutoKhachhang);

		// The extra is one string of customer entries split on semicolons, so "A [ 1 ];B [ 2 ]"
		// gives two suggestions.
		String autoKh = getIntent().getExtras().getCharSequence("autoKh").toString();
		String[] arr = autoKh.split(";");

		ArrayAdapter<String> source = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, arr);

			txtAutoKh.setThreshold(1); // Chi so lon hon 0 se hien thi tat ca
										// cac goi y
			txtAutoKh.setAdapter(source);
		tbContent = (TableLayout) findViewById(R.id.adDp_tbSpContent);
	

		editMa = new ArrayList<EditText>();
		editTen = new ArrayList<TextView>();
		editSoluong = new ArrayList<EditText>();
		chkSpIds=new ArrayList<CheckBox>();

		
		backBtn = (Button) findViewById(R.id.btnBack);
		backBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{		
				finish();
			}
		});

		btnLuu = (Button) findViewById(R.id.adDp_btnLuu);
		btnLuu.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Accepts only a whole "name [ code ]" entry from the list, so the update methods
				// can cut the code out between the brackets.
				if (Arrays.asList(arr).indexOf(txtAutoKh.getText().toString()) < 0)
				{
					AlertDialog.Builder ab = new AlertDialog.Builder(AuditDoPhuActivity.this);
					ab.setTitle("Thông báo");
					ab.setMessage("Khách hàng không hợp lệ, vui lòng chọn khách hàng trong danh sách xổ xuống");
					ab.setPositiveButton("Ok", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
						}
					});
					ab.show();
				} else
				{
					// Collects the code of each ticked row followed by a comma: ticking SP1 and
					// SP3 gives "SP1,SP3,", and the trailing comma is cut below to "SP1,SP3".
					String spIds="";
					if(chkSpIds.size()>0){
						for(int i=0;i<chkSpIds.size();i++){
														
							if(chkSpIds.get(i).isChecked()){
								
								spIds+=editMa.get(i).getText().toString()+",";
							}
						}
					}
					// An empty string here means no box was ticked.
					if(spIds.trim().length()<=0)
				   {
						AlertDialog.Builder ab = new AlertDialog.Builder(AuditDoPhuActivity.this);
						ab.setTitle("Thông báo");
						ab.setMessage("Vui lòng chọn sản phẩm");
						ab.setPositiveButton("Ok", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
							}
						});
						ab.show();
					} else
					{
						spIds=spIds.substring(0,spIds.length()-1);
						
						// The dialog stays up until uiCallback dismisses it after the worker
						// thread finishes.
						updateDialog = ProgressDialog.show(AuditDoPhuActivity.this, "Xử lý...", "Đang cập nhật thông tin, vui lòng chờ...", true, true);
						CapNhatThongTin(spIds);						
					}
				}
			}
		});		
	}

	
	/**
	 * Runs each time the screen becomes visible, so the product table is reloaded and rebuilt
	 * every time.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		Log.d("NhapTonKhoActivity", "onStart: screenSize = " + screenWidth + "x" + screenHeight);

		// The products load off the UI thread; the table is built on it once they are in.
		new Thread()
		{
			@Override
			public void run()
			{
				final GetSanPham spList = new GetSanPham();
				boolean taiDuoc = true;
				if (info.runOnline)
					taiDuoc = spList.getAll(info, "");
				else
					spList.getAll_Offline(AuditDoPhuActivity.this, info, "");
				// A failed online load is told to the user over the empty table.
				final boolean daTai = taiDuoc;
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Khoitao(spList);
						if (!daTai)
							new AlertDialog.Builder(AuditDoPhuActivity.this).setTitle("Lỗi...").setPositiveButton("Ok", null).setMessage("Không thể tải danh sách sản phẩm. Vui lòng thử lại sau!").show();
					}
				});
			}
		}.start();
	}

	/**
	 * Rebuilds the product table from a loaded list, giving each row a read-only code field, a
	 * name and a checkbox.
	 */
	private void Khoitao(GetSanPham spList)
	{

		// Clearing first keeps the three lists aligned with the rows now shown when onStart runs
		// again.
		tbContent.removeAllViews();
		editMa.clear();
		editTen.clear();
		editSoluong.clear();
		chkSpIds.clear();

		// dip2px turns a dp value into pixels. At density 2.0, 60 gives 120 pixels.
		int checkWidth=(int) dip2px(60);
		
		// The name column takes the screen width minus the checkbox: on a 720 pixel screen at
		// density 2.0 that is 720 - 120 = 600 pixels.
		int tenWidth = screenWidth -checkWidth;
		
		

		masp = spList.getMasp();
		tensp = spList.getTensp();
       
		
		

		for (int i = 0; i < masp.length; i++)
		{
			// Blank codes get no row, so positions in the lists match built rows, not masp
			// indexes.
			if(masp[i].trim().length()>0)
			{
			TableRow row = new TableRow(this);

			EditText editMaSP = new EditText(this);
			editMaSP.setWidth(100);
			editMaSP.setEnabled(false);
			editMaSP.setTextSize(13);
			editMaSP.setText(masp[i]);
			editMaSP.setTextColor(Color.BLACK);

			editMa.add(editMaSP);

			TextView editTenSP = new TextView(this);
			editTenSP.setWidth(tenWidth);
			editTenSP.setEnabled(false);
			editTenSP.setTextSize((int) dip2px(13));
			editTenSP.setText(tensp[i]);
			editTenSP.setTextColor(Color.BLACK);
			editTen.add(editTenSP);
			
			
			                     
			CheckBox chkSp=new CheckBox(this);
			chkSp.setWidth(checkWidth);
			chkSp.setEnabled(true);
			


			chkSpIds.add(chkSp);
			// The code field is not placed in the row; it is kept in editMa only so saving can
			// read the code back.
			row.addView(editTenSP);
			
			row.addView(chkSp);

			tbContent.addView(row);
		  }		
		}
		
			tbContent.refreshDrawableState();
		
	}
	
	//Update Phát Sinh
	private void CapNhatThongTin(final String spIds)
	{
		// Runs the save off the UI thread and then posts to uiCallback, whose handler was created
		// on the UI thread. quitSafely is requested before loop, so loop returns once the queue is
		// drained and the thread ends.
		Thread thrd = new Thread()
		{
			@Override
			public void run()
			{
				Looper.prepare();
				AuditDoPhu(spIds);
				uiCallback.sendEmptyMessage(0);
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		};

		thrd.start();
	}
	
	//chọn Update hoặc Update_Offline và lưu kết quả vào ketqua
	private void AuditDoPhu( final String spIds)
	{
		// Both branches store a message in ketqua; "OK" means success to uiCallback.
		if (runOnline)
			ketqua = Update( spIds);
		else
			ketqua = Update_Offline( spIds);
	}
	
	//Update Offline sẽ tạo mới một Audit và insert vào sql
	private String Update_Offline( String spIds)
	{
		// Stays "OK" unless the insert reports failure, which replaces it with the error text
		// shown to the user.
		String msg = "OK";
		
		String khText = txtAutoKh.getText().toString();
		String khId = "";
		// Takes the text between "[ " and " ]": "Shop A [ KH01 ]" gives "KH01".
		if (khText.trim().length() > 0)
			khId = khText.substring(khText.indexOf("[ ") + 2, khText.indexOf(" ]"));

				
		// save to DB in use	
		 ODBH.info = info;
		ODBH dbh = new ODBH(this);
		// nháy đơn được nhân đôi để giá trị không phá vỡ câu lệnh SQL
		String query =
				"INSERT INTO U_AUDITDOPHU ( DANGNHAP, NGAY, KHACHHANG_FK, SPIDS, GHICHU ) " +
				"SELECT '" + String.valueOf(info.TenDangNhap).replace("'", "''") + "', '" + this.getDateTimeFormat() + "', '" + khId.replace("'", "''") + "', '" + spIds.replace("'", "''") + "', '' ";
				// The helper is closed whether or not the insert succeeded.
				boolean flag = dbh.InsertData(query);
		if (!flag)
		{
			msg = "Không thể tạo mới thông tin audit độ phủ. Vui lòng thử lại sau.";
			Log.d("AuditDoPhuActivity", msg);
		}
		dbh.DBClose();
		return msg;
	}

	//Update sẽ gửi về một webservice để chính web sẽ làm tiếp
	private String Update(String spIds)
	{
		String khText = txtAutoKh.getText().toString();
		String khId = "";
		if (khText.trim().length() > 0)
			khId = khText.substring(khText.indexOf("[ ") + 2, khText.indexOf(" ]"));

		
		String msg = "";
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// Maps the namespace and NAMESPACE_BASE name to this class for the envelope's
		// serialization.
		sse.addMapping(NAMESPACE, NAMESPACE_BASE, this.getClass());
		// Makes ksoap2 encode the request in the form .NET web services expect.
		sse.dotNet = true;
		HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
		androidHttpTransport.debug = true;
		try
		{
		
			SoapObject client = new SoapObject(NAMESPACE, METHOD_NAME);
			client.addProperty("nppId", info.nppId);
			

			client.addProperty("ddkdId", info.ddkdId);
			client.addProperty("khId", khId);
			client.addProperty("spIds", spIds);
			sse.setOutputSoapObject(client);

			sse.bodyOut = client;
			androidHttpTransport.call(NAMESPACE + METHOD_NAME, sse);
			// A reply that is not a primitive fails this cast, and the catch below turns the
			// failure into the message.
			SoapPrimitive soap = (SoapPrimitive) sse.getResponse();

			msg = soap.toString();

		} catch (Exception ex)
		{
			// On any failure, the exception message (its name when it has none) is shown to the
			// user as the error text.
			msg = ex.getMessage() != null ? ex.getMessage() : ex.toString();
		}

		return msg;
	}

	//get ngày tháng năm format dd-MM-yyyy
	private String getDateTime()
	{
		// Day-first form, used only for the date shown on screen.
		DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
		Date date = new Date();
		return dateFormat.format(date);
	}
	//get ngày tháng năm format yyyy-MM-dd
	private String getDateTimeFormat()
	{

		// Year-first form, used for the date stored with an offline record.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date date = new Date();
		return dateFormat.format(date);
	}

	// Trả về kết quả update Audit
		private Handler uiCallback = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// Runs on the UI thread after the worker has written ketqua, so it reads the
				// finished result.
				updateDialog.dismiss();

				if(ketqua.equals("OK"))
				{
					Dialog alertDialog = new AlertDialog.Builder(AuditDoPhuActivity.this).setIcon(0).setTitle("Thông báo").
						          setPositiveButton("Ok",null).setMessage("Cập nhật thông tin thành công").create();
						      alertDialog.show();	
				}
				else 
				{
					Dialog alertDialog = new AlertDialog.Builder(AuditDoPhuActivity.this).setIcon(0).setTitle("Lỗi...").
						          setPositiveButton("Ok",null).setMessage(ketqua).create();
						      alertDialog.show();	
				}
			}
		};
	/**
	 * Scales a dp value by the screen density, as in the 60 dp checkbox width used by Khoitao.
	 */
	public float dip2px(float dip)
	{
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
	}
	
}
