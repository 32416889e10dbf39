/*
 * Lets the user pick a customer, edit its name, address, phone and active flag, and save the
 * changes, either through the online KhachHang calls or their _Offline variants depending on
 * runOnline. onCreate reads MainInfo from the intent, wires the views and calls LoadKhachHang.
 * LoadKhachHang fills the static khList on a worker thread, then signals
 * uiCapNhatKhachHangCallback, which builds the spinner in TaoGiaoDien or closes the activity.
 * Selecting a row sets posKh and fills the fields. The save button validates the input and calls
 * CapNhatKhachHang, which runs updateKhachHang on a worker thread. The worker stores its result in
 * the static thongbao, and uiCallback reads it on the UI thread.
 */
package geso.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import geso.best.pdabibica.R;
import geso.info.MainInfo;
import geso.model.KhachHang;

import java.util.List;

public class CapNhatKhachHangActivity extends Activity
{
	/**
	 * Copied from info in onCreate; it decides whether both loading and updating use the online
	 * KhachHang methods or the _Offline ones.
	 */
	public static boolean runOnline=false;
	MainInfo info;

	public static ArrayAdapter<String> khAA=null;
	public static List<KhachHang> khList;
	public static Spinner kh=null;
	/**
	 * Spinner row of the chosen customer; row 0 counts as no selection, which hides the save
	 * button and makes a click show a prompt.
	 */
	public static int posKh;
	EditText txtTen=null;
	EditText txtDiachi=null;
	EditText txtDienthoai = null;
	static public String tbhId="";

	public static Button btnCapNhatKh = null;
	public static Button btnThoat = null;

	public static ProgressDialog progDialog = null;
	/**
	 * Written on the worker thread by updateKhachHang and read by uiCallback after the message
	 * arrives; "1" means success, any other value means failure.
	 */
	public static String thongbao;
	public static String[] khArray;
	public static CheckBox chkHoatDong;

	final String SOAP_ACTION = "http://tempuri.org/getKhachHangListAll";
	final String METHOD_NAME = "getKhachHangListAll";
	final String NAMESPACE = "http://tempuri.org/";
	
	/**
	 * Created during construction on the main thread, so handleMessage runs on the UI thread,
	 * where views and dialogs may be touched.
	 */
	private Handler uiCapNhatKhachHangCallback = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (progDialog != null)
			{
				progDialog.dismiss();
			}		

			// A null or empty list ends the activity and leaves a message in MainActivity.message
			// for the caller to show.
			if (khList != null && khList.size() > 0)
			{
				TaoGiaoDien();
			}
			else
			{
				MainActivity.message = "Không tải được danh sách khách hàng!";
				finish();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d("CapNhatKhachHangActivity", "onCreate: begin1");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.capnhatkhachhang2);
		// Lấy dữ liệu từ Intent
		try
		{
			// Missing extras or a missing "info" entry throw here; the exception is only logged,
			// and info stays null for the check below.
			Bundle bundle = getIntent().getExtras();
			info = (MainInfo) bundle.getSerializable("info");
			runOnline = info.runOnline;
		}
		catch (Exception ex)
		{
			Log.d("CapNhatKhachHangActivityActivity.onCreate",
					"Exception Message = " + ex.getMessage());
		}
		// INFO
		if (info == null)
		{
			MainActivity.message = "Xảy ra lỗi ứng dụng (info = null)!";
			// finish() does not return from onCreate, so the view setup below still runs.
			finish();
		}

		Log.d("CapNhatKhachHangActivity", "onCreate: begin2");

		kh = (Spinner) findViewById(R.id.spinner);
		txtTen = (EditText) findViewById(R.id.txtTenkhachhang);
		txtDienthoai = (EditText) findViewById(R.id.txtDtkhachhang);
		txtDiachi = (EditText) findViewById(R.id.txtDckhachhang);
		chkHoatDong = (CheckBox) findViewById(R.id.chkHoatDong);

		//Cập nhật thông tin khách hàng
		btnCapNhatKh = (Button) findViewById(R.id.btnCapnhatkh);
		btnCapNhatKh.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Checks run in order: customer chosen, then trimmed name, address and phone; the
				// first failing check shows its dialog and nothing is sent.
				if (posKh <= 0)
				{
					Dialog foundNothingDlg = new AlertDialog.Builder(CapNhatKhachHangActivity.this)
							.setIcon(0)
							.setTitle("Thông báo.")
							.setPositiveButton("Ok", null)
							.setMessage("Vui lòng chọn khách hàng")
							.create();

					foundNothingDlg.show();
				}
				else if (txtTen.getText().toString().trim().length() <= 0)
				{
					Dialog foundNothingDlg = new AlertDialog.Builder(CapNhatKhachHangActivity.this)
							.setIcon(0)
							.setTitle("Thông báo.")
							.setPositiveButton("Ok", null)
							.setMessage("Vui lòng nhập tên khách hàng")
							.create();

					foundNothingDlg.show();
				}
				else if (txtDiachi.getText().toString().trim().length() <= 0)
				{
					Dialog foundNothingDlg = new AlertDialog.Builder(CapNhatKhachHangActivity.this)
							.setIcon(0)
							.setTitle("Thông báo.")
							.setPositiveButton("Ok", null)
							.setMessage("Vui lòng nhập địa chỉ")
							.create();

					foundNothingDlg.show();
				}
				else if (txtDienthoai.getText().toString().trim().length() <= 0)
				{
					Dialog foundNothingDlg = new AlertDialog.Builder(CapNhatKhachHangActivity.this)
							.setIcon(0)
							.setTitle("Thông báo.")
							.setPositiveButton("Ok", null)
							.setMessage("Vui lòng nhập số điện thoại")
							.create();

					foundNothingDlg.show();
				}
				else
				{
					thongbao = "";

					// posKh is at least 1 here and indexes khList directly, because khArray was
					// built one-to-one from khList.
					String khId = khList.get(posKh).getMaKh();
					String khTen = txtTen.getText().toString().trim();
					String khDiaChi = txtDiachi.getText().toString().trim();
					String khDienThoai = txtDienthoai.getText().toString().trim();
					
					String trangThai = "";
					
					if(chkHoatDong.isChecked())
					{
						trangThai = "1";
					}
					else
					{
						trangThai = "0";
					}
					
					Log.d("CapNhatKhachHangAtivity", "btnCapNhatKh.onClick: kdId = "
							+ khId + ", trangthai = " + trangThai);

					// This dialog stays up until uiCallback dismisses it once the worker finishes.
					progDialog = ProgressDialog.show(CapNhatKhachHangActivity.this,
							"Xử lý...", "Đang cập nhật thông tin khách hàng, vui lòng đợi...",
							true, true);

					CapNhatKhachHang(khId, khTen, khDiaChi, khDienThoai, trangThai);
				}
			}
		});

		Log.d("CapNhatKhachHangActivity", "onCreate: begin5");

		btnThoat = (Button) findViewById(R.id.btnCapnhatkhExit);
		btnThoat.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});

		LoadKhachHang();
	}

	public void LoadKhachHang()
	{
		// Dismisses any progress dialog still showing before a new one replaces the static
		// reference.
		if (progDialog != null)
		{
			progDialog.dismiss();
		}

		progDialog = ProgressDialog.show(
				CapNhatKhachHangActivity.this,
				"Xử lý...",
				"Đang tải thông tin khách hàng, vui lòng đợi...", true, true);

		Thread thrd = new Thread()
		{
			public void run()
			{
				// Gives this worker thread its own looper. It is quit before loop(), so loop() only
				// delivers what is queued and the thread ends after the result is posted.
				Looper.prepare();

				// Passes the static tbhId, which starts as an empty string.
				loadKhachHangAll(tbhId);
				uiCapNhatKhachHangCallback.sendEmptyMessage(0);

				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		};

		thrd.start();
	}
	
	private void loadKhachHangAll(String tbhId)
	{
		// Assigns the shared khList on the worker thread; the UI thread reads it only after the
		// message posted right after this call.
		khList = runOnline == true
				? KhachHang.getKhListAll(info, tbhId)
				: KhachHang.getKhListAll_Offline(this, info, tbhId);
	}
	
	public void TaoGiaoDien()
	{
		// Builds the spinner labels so that row i shows the name of khList[i]; this keeps posKh
		// usable as a list index.
		khArray = new String[khList.size()];
		for (int i = 0; i < khList.size(); i++)
		{
			khArray[i] = khList.get(i).getTenKh();
			Log.d("CapNhatKhachHangActivity", "onCreate: " + khList.get(i));
		}

		Log.d("CapNhatKhachHangActivity", "onCreate: begin3 khArray.length = " + khArray.length);
		
		khAA = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, khArray);
		khAA.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		kh.setAdapter(khAA);

		kh.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> adapterView,
					View view, int row, long id)
			{
				posKh = row;
				// Row 0 only hides the button and leaves the text fields holding whatever they
				// showed before.
				if (posKh >= 1)
				{
					KhachHang kh = khList.get(posKh);
					if (kh != null)
					{
						if (kh.getTenKh() != null)
						{
							txtTen.setText(kh.getTenKh().trim());
						}
						else
						{
							txtTen.setText("");
						}

						if (kh.getDiachi() != null)
						{
							txtDiachi.setText(kh.getDiachi().trim());
						}
						else
						{
							txtDiachi.setText("");
						}

						if (kh.getSodienthoai() != null)
						{
							txtDienthoai.setText(kh.getSodienthoai().trim());
						}
						else
						{
							txtDienthoai.setText("");
						}
						
						try
						{
							// The status is parsed as an integer and checks the box only when it
							// equals 1, so " 1 " gives checked; a null or non-numeric value throws
							// and leaves it unchecked.
							int hd = Integer.parseInt(khList.get(row).getTrangThai().trim());
							chkHoatDong.setChecked(hd == 1);
						}
						catch(Exception e2)
						{
							chkHoatDong.setChecked(false);
						}
						
						btnCapNhatKh.setVisibility(View.VISIBLE);
					}
					else
					{
						Toast.makeText(CapNhatKhachHangActivity.this,
							"Không thể lấy thông tin khách hàng đã chọn.",
							Toast.LENGTH_LONG).show();
						Log.d("CapNhatKhachHangActivity",
								"kh.onItemSelected: khachhang[" + posKh + "] is null");
						btnCapNhatKh.setVisibility(View.GONE);		
					}
				}
				else
				{
					btnCapNhatKh.setVisibility(View.GONE);
				}
			}

			public void onNothingSelected(AdapterView<?> adapterView)
			{
				// Resetting to 0 makes the save button treat the state as no customer chosen.
				posKh = 0;
			}
		});
	}

	public void CapNhatKhachHang(String khId, String khTen, String khDiaChi,String khDienThoai, String khTrangThai)
	{
		Thread thrd = new Thread()
		{
			public void run()
			{
				// Uses the same looper pattern as LoadKhachHang: the result is posted, and the
				// thread then ends.
				Looper.prepare();

				updateKhachHang(khId, khTen, khDiaChi, khDienThoai, khTrangThai);
				uiCallback.sendEmptyMessage(0);

				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		};

		thrd.start();
	}

	public void updateKhachHang(String khId, String khTen, String khDiaChi, String khDienThoai, String khTrangThai)
	{
		// Stores the backend's result string in thongbao for uiCallback to read.
		thongbao = runOnline == true 
				? KhachHang.updateKhachHang(info, khId, khTen, khDiaChi, khDienThoai, khTrangThai)
				: KhachHang.updateKhachHang_Offline(this, info, khId, khTen, khDiaChi, khDienThoai, khTrangThai);
	}
	
	private Handler uiCallback = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Dismisses the dialog that the save click opened before calling CapNhatKhachHang.
			progDialog.dismiss();
			if (thongbao.equals("1"))
			{
				Dialog foundNothingDlg = new AlertDialog.Builder(CapNhatKhachHangActivity.this)
						.setIcon(0)
						.setTitle("Thông báo.")
						.setPositiveButton("Ok", null)
						.setMessage("Cập nhật thông tin khách hàng thành công!")
						.create();
				
				foundNothingDlg.show();				
                
                // On success, the edited field values are copied into the cached KhachHang at
                // posKh, so reselecting that row shows the new data without a reload. MainActivity
                // is also flagged to reload its customers.
                KhachHang kh = khList.get(posKh);
                String khTen = txtTen.getText().toString().trim();
                String khDiaChi = txtDiachi.getText().toString().trim();
                String khDienThoai = txtDienthoai.getText().toString().trim();
                String trangThai = chkHoatDong.isChecked() ? "1" : "0";
                
                kh.setTenKh(khTen);
                kh.setDiachi(khDiaChi);
                kh.setSodienthoai(khDienThoai);
                kh.setTrangThai(trangThai);
                
                MainActivity.needToReloadKhachHang = true;
			}
			else
			{
				Dialog foundNothingDlg = new AlertDialog.Builder(CapNhatKhachHangActivity.this)
						.setIcon(0)
						.setTitle("Thông báo")
						.setPositiveButton("Ok", null)
						.setMessage(
								"Không thể cập nhật thông tin khách hàng, vui lòng thử lại sau!")
						.create();
				
				foundNothingDlg.show();				
			}
		}
	};
}
