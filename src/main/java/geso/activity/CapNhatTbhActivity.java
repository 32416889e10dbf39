/*
 * Assigns the customer passed in as "khId" to a new sales route, with a visit frequency and a
 * delete flag. Routes come from MainActivity.tbhList, shown behind a placeholder row. The two
 * spinner listeners track the selected rows in posTbh and posTs. The save button runs
 * CapNhatTuyenKhachHang, which calls updateTuyenKhachHang on a worker thread, online or offline
 * depending on runOnline. uiCallback then reads thongbao. On "1" it shows a toast, flags
 * MainActivity to reload its customers and closes; otherwise it shows an error dialog.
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
import android.widget.Spinner;
import android.widget.Toast;

import geso.best.pdabibica.R;
import geso.info.MainInfo;
import geso.model.KhachHang;
import geso.model.Tuyenbanhang;

import java.util.List;

public class CapNhatTbhActivity extends Activity
{
	Button btnCapNhatKh = null;
	Button btnThoat = null;
	CheckBox chkXoa;

	ArrayAdapter<String> tbhList = null;
	Spinner tbh = null;
	/**
	 * Index 0 holds the placeholder, and index i+1 holds the name of ListTBH[i].
	 */
	String[] tuyenbhList;	  
	int posTbh;

	ArrayAdapter<String> tsvtList = null;
	Spinner tsvt = null;
	String[] tansovtList;
	int posTs;
	
	/**
	 * Read from the extras; if it is missing, the exception is caught and khId stays null.
	 */
	String khId;
	
	ProgressDialog progDialog = null;
	String thongbao;
	List<Tuyenbanhang> ListTBH;
	
	MainInfo info;
	public static boolean runOnline = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capnhatkhachhang);
		// Lấy dữ liệu từ Intent
        try{
        	Bundle bundle = getIntent().getExtras();
        	info=(MainInfo) bundle.getSerializable("info");
        	runOnline = info.runOnline;
        	khId = bundle.getCharSequence("khId").toString();
        } catch (Exception ex) {
        	Log.d("CapNhatTbhActivityActivity.onCreate", "Exception Message = " + ex.getMessage());
        }
        // INFO
        if(info==null)
        {
        	MainActivity.message="Xảy ra lỗi ứng dụng (info = null)!";
        	finish();
        }
		
		chkXoa = (CheckBox) findViewById(R.id.chkXoa);
		tbh =(Spinner) findViewById(R.id.tuyenbanhang);
		ListTBH = MainActivity.tbhList;
		// One extra slot is reserved for the placeholder, so three routes give an array of length
		// 4.
		tuyenbhList = new String[ListTBH.size() + 1];
		posTbh = 0;
		tuyenbhList[0] = "Chọn tuyến";
		for(int i = 0; i < ListTBH.size(); i++)
		{
			Tuyenbanhang tb = ListTBH.get(i);
			tuyenbhList[i + 1] = tb.getTen();
		}
    	
    	tbhList = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tuyenbhList);
		tbhList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		tbh.setAdapter(tbhList);
		
		tbh.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> adapterView, View view, int row, long id)
			{
				posTbh = row;
			}
			public void onNothingSelected(AdapterView<?> adapterView)
			{
				posTbh = 0;
			}
		}); 
		
		tsvt =(Spinner) findViewById(R.id.tansoviengtham);
		// Fixed frequency codes; posTs indexes this array directly and defaults to 0, which is
		// "F2-1".
		tansovtList = new String[] { "F2-1", "F2-2", "F4", "F8" };
		posTs = 0;
    	
    	tsvtList = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tansovtList);
		tsvtList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		tsvt.setAdapter(tsvtList);
		
		tsvt.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> adapterView, View view, int row, long id)
			{
				posTs = row;
			}
			public void onNothingSelected(AdapterView<?> adapterView)
			{
				posTs = 0;
			}
		});
		
		btnCapNhatKh = (Button) findViewById(R.id.btnCapnhatkh);
		btnCapNhatKh.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				// Row 0 is the placeholder, so a route must be picked before anything is sent.
				if (posTbh <= 0)
				{
					Dialog foundNothingDlg = new AlertDialog.Builder(CapNhatTbhActivity.this)
						.setIcon(0)
						.setTitle("Thông báo.")
						.setPositiveButton("Ok", null)
						.setMessage("Vui lòng chọn tuyến bán hàng mới")
						.create();

					foundNothingDlg.show();
				}
				else
				{
					thongbao = "";
					String xoa = "";
					if (chkXoa.isChecked()) {
						xoa = "1";
					}
					else
					{
						xoa = "0";
					}
					
					progDialog = ProgressDialog.show(CapNhatTbhActivity.this, "Xử lý...", "Đang cập nhật thông tin tuyến cho khách hàng, vui lòng đợi...", true, true);
					// posTbh - 1 turns the spinner row into a ListTBH index, so row 2 sends the id
					// of ListTBH[1]. xoa is "1" when the box is checked and "0" otherwise.
					CapNhatTuyenKhachHang(
							khId,
							ListTBH.get(posTbh - 1).getId(),
							tansovtList[posTs],
							xoa);
				}
			}
		});
		
		btnThoat = (Button) findViewById(R.id.btnCapnhatkhExit);
		btnThoat.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
			     finish();
			}
		});
	}
	
	public void CapNhatTuyenKhachHang(final String khId, final String tbhId, final String tsvt, final String xoa) 
	{				
		Thread thrd = new Thread()
		{
			public void run()
			{
				Looper.prepare();

				// Passes the sales-rep id from info together with the chosen route, frequency and
				// flag; the result goes into thongbao before the UI thread is signalled.
				updateTuyenKhachHang(khId, info.ddkdId, tbhId, tsvt, xoa);
				uiCallback.sendEmptyMessage(0);

				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		};

		thrd.start();
	}

	private void updateTuyenKhachHang(String khId, String ddkdId, String tbhId, String tsvt, String xoa)
	{
		KhachHang kh = new KhachHang();
		// Stores the result string from a fresh KhachHang in thongbao, which the UI-thread handler
		// then reads.
		thongbao = runOnline == true 
				? kh.CapNhatTuyen(info, khId, info.ddkdId, tbhId, tsvt, xoa) 
				: kh.CapNhatTuyen_Offline(this, info, khId, info.ddkdId, tbhId, tsvt, xoa);
	}

	private Handler uiCallback = new Handler()
	{
		public void handleMessage(Message msg)
		{
			progDialog.dismiss();
			// On "1" the activity closes after flagging MainActivity; on any other result it stays
			// open so the user can retry.
			if (thongbao.equals("1"))
			{
				Toast.makeText(CapNhatTbhActivity.this, "Cập nhật thông tin tuyến cho khách hàng thành công.", Toast.LENGTH_LONG).show();
				MainActivity.needToReloadKhachHang = true;
				CapNhatTbhActivity.this.finish();
			}
			else
			{
				Dialog foundNothingDlg = new AlertDialog.Builder(CapNhatTbhActivity.this)
					.setIcon(0)
					.setTitle("Thông báo")
					.setPositiveButton("Ok", null)
					.setMessage("Không thể cập nhật thông tin tuyến, vui lòng thử lại sau.")
					.create();

				foundNothingDlg.show();
			}
		}
	};
}
