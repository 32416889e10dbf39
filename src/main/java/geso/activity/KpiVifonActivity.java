/*
 * Shows a sales target report for a chosen month and year in a WebView. After reading the MainInfo
 * extra, onCreate fills a month spinner and a three-year spinner centred on the current year. Each
 * change of selection calls TaiThongTinKpiSR, which fetches values into the static chitieuList on
 * a worker thread. The fetch runs only when running online; otherwise the result is empty.
 * uiKpiCallback then either reports failure or calls TaoGiaoDien. TaoGiaoDien picks one of two
 * HTML asset templates by the array length and substitutes HTML-escaped values into it.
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
import geso.model.Chitieu;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class KpiVifonActivity extends Activity
{
	Button backBtn;
	MainInfo info;
	int pos;
	Spinner spThang; 
	Spinner spNam; 
	/**
	 * Month string: "MM" from getMonthFormat at first, so it may be zero-padded, then "1" to "12"
	 * after a selection. It is always compared through parseInt, so "03" and "3" count as equal.
	 */
	String thang;
	String onam;
	String nam;
	static boolean runOnline=false;
	/**
	 * Static result array: written by the worker thread and read by the handler after its message
	 * arrives.
	 */
	public static String[] chitieuList=new String[] {};
	ArrayAdapter<String> kpiList=null;
	Spinner spKpi=null;
	WebView webview=null;
	ProgressDialog kpiDialog=null;
    @Override
	public void onCreate (Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
		setContentView(R.layout.kpidbh);
		
		//----------- get the transfered data from the old activity --------------
		//------------------------------------------------------------------------
		try
		{
			Bundle extras = getIntent().getExtras();  
            info = (MainInfo) extras.getSerializable("info");
            runOnline=info.runOnline;
		}
		catch(Exception ex)
		{
			Log.d("DonHangListActivity.onCreate", "Exception Message = " + ex.getMessage());
		}
		// finish() does not stop onCreate, so it returns here and the setup below does not run.
		if (info==null)
		{
			MainActivity.message="Xảy ra lỗi ứng dụng (info = null)!";
			finish();
			return;
		}
		thang=this.getMonthFormat();
		onam=this.getYearFormat();
		nam=onam;
		
		spThang = (Spinner)findViewById(R.id.spThang);
		spNam = (Spinner)findViewById(R.id.spNam);
        final String[] items_thang = {"Tháng 1", "Tháng 2", "Tháng 3","Tháng 4","Tháng 5","Tháng 6",
        		"Tháng 7","Tháng 8","Tháng 9","Tháng 10","Tháng 11","Tháng 12"};
        
        // For current year Y this yields "Năm Y-1,Năm Y,Năm Y+1", so spinner index 1 is the
        // current year.
        String namArr="";
        for (int i=Integer.parseInt(onam)-1;i<=Integer.parseInt(onam)+1;i++)
        {
        	if (i==Integer.parseInt(onam)-1)
        	{
        		namArr+= "Năm " + Integer.toString(i);
        	}
        	else
        	{
        		namArr+=",Năm " + Integer.toString(i);
        	}
        }
        final String items_nam[]=namArr.split(",");
        
        ArrayAdapter<String> aaThangList = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, items_thang);
        aaThangList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spThang.setAdapter(aaThangList);
        spThang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
 
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Position is 0-based, so month = position + 1. The check skips a reload when the
				// selection already matches thang, as with the initial selection made in onCreate.
				if (Integer.parseInt(thang)!=position+1)
				{
					thang=""+(position+1);
					TaiThongTinKpiSR(thang,nam);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});	        
        
        ArrayAdapter<String> aaNamList = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items_nam);
        aaNamList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spNam.setAdapter(aaNamList);
        spNam.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
    	 
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Maps position to a year as Y - 1 + position; for example, position 2 gives Y +
				// 1.
				if (Integer.parseInt(nam)!=Integer.parseInt(getYearFormat())-1+position)
				{
					nam=""+((Integer.parseInt(getYearFormat())-1+position));
					TaiThongTinKpiSR(thang,nam);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});	        
       
		//----------- create and set event for backBtn --------------
		//------------------------------------------------------------------------
		backBtn=(Button) this.findViewById(R.id.btnBack);
		backBtn.setOnClickListener(new View.OnClickListener (){
			@Override
			public void onClick(View v) {
				finish();	}	});		
		
		webview = (WebView) this.findViewById(R.id.webview);
		
		// Selects the current month and year, then loads once explicitly. The listener callbacks
		// for these selections see matching values and do not reload again.
		spThang.setSelection(Integer.parseInt(thang)-1);
		spNam.setSelection(1);
		TaiThongTinKpiSR(thang,nam);
	}
    
    /**
     * With at least 17 values it uses the template that has 17 placeholders. With 8 to 16 values
     * it uses the template that has 8 placeholders. With fewer than 8 values the WebView is left
     * unchanged. Each value is HTML-escaped before substitution, and the page loads with
     * JavaScript and zoom enabled.
     */
    public void TaoGiaoDien()
    {
		try 
		{
			if(chitieuList.length>=17)
			{
				InputStream is = getAssets().open("BaoCaoThucDatVaChiTieuVifon2014.htm");
				// The buffer is sized by available() and filled with a single read. new String
				// then decodes it with the platform default charset.
				int size = is.available();
			    byte[] buffer = new byte[size];
			    is.read(buffer);
			    is.close();
			    
				String html = new String(buffer);
				String mime = "text/html";  
			    String encoding = "utf-8";
			    
				html=html.replace("____NPP____", TextUtils.htmlEncode(chitieuList[0]));
				html=html.replace("____DDKD____", TextUtils.htmlEncode(chitieuList[1]));
			    html=html.replace("____SONGAYLAMVIEC____", TextUtils.htmlEncode(chitieuList[2]));
			    html=html.replace("____SONGAYTHUCTE____", TextUtils.htmlEncode(chitieuList[3]));
			    html=html.replace("____THUONGDOANHSO____", TextUtils.htmlEncode(chitieuList[4]));
			    html=html.replace("____THUONGNSP____", TextUtils.htmlEncode(chitieuList[5]));
			    html=html.replace("____THUONGKPIDH____", TextUtils.htmlEncode(chitieuList[6]));
			    html=html.replace("____CHITIEU____", TextUtils.htmlEncode(chitieuList[7]));
			    html=html.replace("____DOANHSO____", TextUtils.htmlEncode(chitieuList[8]));
			    html=html.replace("____PHANTRAM____", TextUtils.htmlEncode(chitieuList[9]));
			    html=html.replace("____BINHQUANDONHANG____", TextUtils.htmlEncode(chitieuList[10]));
			    html=html.replace("____BINHQUANSKU____", TextUtils.htmlEncode(chitieuList[11]));
			    html=html.replace("____NHOM____", TextUtils.htmlEncode(chitieuList[12]));
			    html=html.replace("____NHOMSALESOUT____", TextUtils.htmlEncode(chitieuList[13]));
			    html=html.replace("____TONGTHUONG____", TextUtils.htmlEncode(chitieuList[14]));
			    html=html.replace("____THUONGKPISKU____", TextUtils.htmlEncode(chitieuList[15]));
			    html=html.replace("____THUONGNHOMSO____", TextUtils.htmlEncode(chitieuList[16]));
			    webview.getSettings().setJavaScriptEnabled(true);
			    webview.getSettings().setSupportZoom(true);
			    webview.loadDataWithBaseURL(null, html, mime, encoding, null); 
			    
			}
			else if(chitieuList.length>=8 )
			{
					InputStream is = getAssets().open("BaoCaoThucDatVaChiTieuVifon.htm");
					int size = is.available();
				    byte[] buffer = new byte[size];
				    is.read(buffer);
				    is.close();
				    
					String html = new String(buffer);
					String mime = "text/html";  
				    String encoding = "utf-8";
					html=html.replace("____NPP____", TextUtils.htmlEncode(chitieuList[0]));
					html=html.replace("____DDKD____", TextUtils.htmlEncode(chitieuList[1]));
					html=html.replace("____SONGAYLAMVIEC____", TextUtils.htmlEncode(chitieuList[2]));
					html=html.replace("____SONGAYTHUCTE____", TextUtils.htmlEncode(chitieuList[3]));
					html=html.replace("____DONHANG____", TextUtils.htmlEncode(chitieuList[4]));
					html=html.replace("____NHIEMVU____", TextUtils.htmlEncode(chitieuList[5]));
					html=html.replace("____NHOMSP____", TextUtils.htmlEncode(chitieuList[6]));
					html=html.replace("____NHOMSKUOUT____", TextUtils.htmlEncode(chitieuList[7]));
					
					webview.getSettings().setJavaScriptEnabled(true);
				    webview.getSettings().setSupportZoom(true);
				    webview.loadDataWithBaseURL(null, html, mime, encoding, null);
			} 
		}
		catch (IOException e)
		{
			// On an asset read error the failure is only logged and the previous page stays.
			Log.d("KpiVifonActivity", "TaoGiaoDien: FALSE");
		}
    }
    
	/** Handler của TaiThongTinKpiSR */
	private  Handler uiKpiCallback = new Handler() {
		@Override
		public void handleMessage(Message msg) 
		{
			kpiDialog.dismiss ();
			if (chitieuList.length<=0) {
				Dialog foundNothingDlg = new AlertDialog.Builder(KpiVifonActivity.this)
				.setIcon(0)
				.setTitle("Thông báo")
				.setPositiveButton("Ok", null)
				.setMessage("Không thể tải thông tin chỉ tiêu. Vui lòng thử lại")
				.create();
				foundNothingDlg.show();	
				return;
			}
			TaoGiaoDien();
		}};
    
	/**
	 * Each call shows a cancelable progress dialog, replacing the kpiDialog reference, and starts
	 * a new worker thread. Overlapping calls both write chitieuList, and each sends its own
	 * message.
	 */
	public void TaiThongTinKpiSR(final String thang, final String nam)
	{
		kpiDialog=ProgressDialog.show(this, "Xử lý...", "Đang tải thông tin chỉ tiêu, vui lòng đợi...", true,true);
		Thread thrKpi = new Thread(){  
			public void run(){
				getChiTieuSR(thang,nam);
				uiKpiCallback.sendEmptyMessage(0);	
			}
		};
		thrKpi.start();
	}
	
	/**
	 * Offline, the result is an empty array, which makes the handler show the failure notice.
	 */
	private void getChiTieuSR(String thang,String nam)
	{
		Chitieu chitieu=new Chitieu();
		if(info.runOnline)
		{
			chitieuList=chitieu.getAllVifon(info, info.nppId, info.ddkdId,thang, nam);
		}
		else
		{
			chitieuList=new String[0];
		}
	}

	public String getDateTimeFormat()
	{
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date date = new Date();
		return dateFormat.format(date);
	}
    
    public String getYearFormat()
	{
		DateFormat dateFormat = new SimpleDateFormat("yyyy");
		Date date = new Date();
		return dateFormat.format(date);
	}
    
    /**
     * Returns the current month as two digits, "01" to "12".
     */
    public String getMonthFormat()
	{
		DateFormat dateFormat = new SimpleDateFormat("MM");
		Date date = new Date();
		return dateFormat.format(date);
	}
}
