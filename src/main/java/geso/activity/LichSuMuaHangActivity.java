/*
 * Loads a list of Lichsumuahang rows for info.khId over a period of 1 to 6 months and renders them
 * as an HTML table in a WebView, filled into an asset template. Each load runs TaiThongTin, then
 * getThongTinLS on a worker thread, then uiLsmhCallback on the UI thread, then TaoGiaoDien. The
 * fields list and thang are the state shared along that path. The worker writes list before it
 * sends the message, and the handler reads list after the message arrives.
 */
package geso.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import geso.best.pdabibica.R;
import geso.info.MainInfo;
import geso.model.Lichsumuahang;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.List;

public class LichSuMuaHangActivity extends Activity 
{
	Button backBtn;
	WebView webview = null;
	
	ProgressDialog dialog = null;
	List<Lichsumuahang> list;
	MainInfo info;
	/**
	 * Number of months currently loaded, from 1 to 6. It equals the spinner position plus one, and
	 * new selections are compared against it so that the same period is not fetched twice.
	 */
	int thang;
	Spinner spThang;
	/**
	 * Copied from info.runOnline in onCreate. It chooses between the online and offline model
	 * calls in getThongTinLS.
	 */
	public boolean runOnline = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.lichsumuahangweb);
		try
		{
			info = (MainInfo) this.getIntent().getExtras().getSerializable("info");
			runOnline = info.runOnline;
		}
		catch(Exception ex)
		{
			Log.d("DonHangListActivity.onCreate", "Exception Message = " + ex.getMessage());
		}
		
		
		// Reached when the extras lack the object or the cast failed, because the catch above only
		// logs. The message is left on MainActivity before the activity closes.
		if(info == null)
		{
			MainActivity.message = "Xảy ra lỗi ứng dụng (info = null)!";
			finish();
			return;
		}
		
		spThang = (Spinner)findViewById(R.id.spThang);
		webview = (WebView) findViewById(R.id.webview);
		
		thang = 3;
		String[] items_thang = {"1 tháng", "2 tháng", "3 tháng", "4 tháng", "5 tháng", "6 tháng"};
		ArrayAdapter<String> aaThangList = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items_thang);
		aaThangList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spThang.setAdapter(aaThangList);
		spThang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        @Override
	        public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
	            if(thang != (position + 1))
	            {
	            	thang = position + 1;
	            	TaiThongTin(thang);
	            }
	        }
	        @Override
	        public void onNothingSelected(AdapterView<?> arg0) { }
	    });
		// Position 2 matches thang = 3. When the spinner reports this selection, the listener sees
		// no change and does not load, so the first load comes from the explicit call at the end
		// of onCreate.
		spThang.setSelection(2);
		
		backBtn = (Button) findViewById(R.id.btnBack);
		backBtn.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				finish();
			}
		});		
		
		TaiThongTin(thang);
	}
	
	/**
	 * Shows a cancelable progress dialog and runs the fetch off the UI thread. It then posts an
	 * empty message so that the result is rendered on the thread that owns the handler. Each call
	 * creates a new dialog and a new thread.
	 */
	private void TaiThongTin(int sothang)
	{
		dialog=ProgressDialog.show(this, "Xử lý...", "Đang tải thông tin lịch sử mua hàng, vui lòng đợi...", true, true);
		Thread thrLsmh = new Thread() 
		{
			public void run() 
			{
				getThongTinLS(sothang);
				uiLsmhCallback.sendEmptyMessage(0);
			}
		};
		thrLsmh.start();
	}
	
	private void getThongTinLS(int sothang)
	{
		Lichsumuahang lsmh = new Lichsumuahang();
		
		// The current list is passed in, and the returned list replaces it.
		list = runOnline ?  lsmh.getLichsumuahang(info, info.khId, sothang, list) :
			lsmh.getLichsumuahang_Offline(this, info, info.khId, sothang, list);
	}
	
	/**
	 * Created in a field initializer while the activity is constructed on the main thread, so
	 * handleMessage runs there and may touch views.
	 */
	private Handler uiLsmhCallback = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			dialog.dismiss();
			// Both branches render the page, so an empty list still shows the template with no
			// rows. The empty case adds an alert on top of it.
			if(list.size()>0)
			{
				TaoGiaoDien();
			}
			else
			{
				TaoGiaoDien();
				Dialog dialog = new AlertDialog.Builder(LichSuMuaHangActivity.this).setIcon(0)
			    .setTitle("Thông báo").setPositiveButton("Ok", null)
			    .setMessage("Khách hàng bạn chọn không có lịch sử mua hàng nào.")
			    .create();
			    dialog.show();
			}
		}
	};
		
	public void TaoGiaoDien()
	{
		String content = "";
		try 
		{
			for(int i = 0; i < list.size(); i++)
			{
				// Row class: type "1" gives blue; otherwise a current figure of "0" gives red;
				// anything else gives black. For example, type "2" with current "0" gives red. The
				// product name is HTML-escaped, and both figures must parse as doubles.
				content += "<tr class=\"" + (list.get(i).getType().equals("1") ? "blue" : (list.get(i).getDoanhsoTrongThang().equals("0") ? "red" : "black")) + "\"> <td>" + 
							TextUtils.htmlEncode(list.get(i).getTenSP()) + "</td> <td>" + 
							FormatNumber(Double.parseDouble(list.get(i).getDoanhsoThangTruoc()), 0) + "</td> <td>" + 
							FormatNumber(Double.parseDouble(list.get(i).getDoanhsoTrongThang()), 0) + "</td></tr>"; 
			}
		    
		    // The whole template is read in one read sized by available(), and the String
		    // constructor decodes it with the platform default charset.
		    InputStream is = this.getAssets().open("BaoCaoLichSuMuaHang.htm");
			
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			String html = new String(buffer);
			String mime = "text/html";
			String encoding="utf-8";
			
			// These go through replace, so a '$' or backslash in the replacement text is kept as
			// a literal.
			html = html.replace("____TENKHACHHANG____", TextUtils.htmlEncode(MainActivity.khachhangLsId));
			html = html.replace("____SODIENTHOAI____", TextUtils.htmlEncode(MainActivity.sdtLs)).
					replace("____CONTENT____", content);
			
			webview.getSettings().setJavaScriptEnabled(true);
			webview.getSettings().setSupportZoom(true);
			
			// The template is loaded as inline HTML after JavaScript and zoom are enabled. With a
			// null base URL, relative references in the template have nothing to resolve against.
			webview.loadDataWithBaseURL(null, html, mime, encoding,null);
	    }
	    catch(IOException e)
	    {
	    	Log.d("CtkmActivity", "TaoGiaoDien: FALSE");
	    }
	}
	
	/**
	 * Builds a pattern of "#,###,###" plus "." and one "0" per decimal place, then turns grouping
	 * commas into dots. For example, 1234567 with round 0 gives "1,234,567", which becomes
	 * "1.234.567".
	 */
	private String FormatNumber(double number, int round)
	{
		String format = "#,###,###";
		if(round >=1 ) format += ".";
        for(int i = 0; i < round; i++)
        {
        	format += "0";
        }
		DecimalFormat df = new DecimalFormat(format);
		
		String result = df.format(number);
		if(number > 999)
		{
			result = result.replaceAll(",", ".");
			if(round > 0) 
			{
				// Turns the decimal point into a comma by splitting at round + 1 characters from
				// the end. For example, 1234.5 with round 2 gives "1,234.50", then "1.234.50",
				// then "1.234,50".
				result = result.substring(0, result.length() - (round + 1)) + "," + result.substring(result.length() - round);
			}
		}
		else result = result.replaceAll(",", ".");
		
		// The pattern has no required integer digit, so 0.5 with round 2 formats as ".50". That is
		// 3 characters, which is at most round + 1, so a leading "0" is added, giving "0.50".
		if(round > 0 && result.length() <= (round + 1))
		{
			result = "0" + result;
		}
		return result;
	}
}
