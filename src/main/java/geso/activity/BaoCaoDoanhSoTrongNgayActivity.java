/*
 * Shows a sales report for a chosen date range. Six spinners pick the start and end day, month and
 * year, and their listeners write each choice into the tungay…dennam fields. Changing a month or
 * year rebuilds that side's day list through SetTuNgayData or SetDenNgayData. onCreate with
 * today's date, and later the search button, format both ends with toNgay and pass them to
 * TaiThongTin, which fetches the rows on a worker thread. The thread then messages uiLsmhCallback,
 * which closes the progress dialog and either renders the rows as HTML in the WebView through
 * TaoGiaoDien or shows an error.
 */
package geso.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import geso.best.pdabibica.R;
import geso.model.BaoCaoDoanhSo;
import geso.model.Model;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

public class BaoCaoDoanhSoTrongNgayActivity extends RootActivity
{
	Button backBtn;
	/**
	 * Written by getThongTin on the worker thread and read by TaoGiaoDien only after
	 * uiLsmhCallback receives that thread's message.
	 */
	List<BaoCaoDoanhSo> list;

	Spinner spinnerTN = null;
	Spinner spinnerTT = null;
	Spinner spinnerTNam = null;
	Spinner spinnerDN = null;
	Spinner spinnerDT = null;
	Spinner spinnerDNam = null;
	

	Button btnSearch = null;
	int thang = 0;
	String khId="";
	
	/**
	 * Range parts are 1-based: day 1 up to the month length, month 1..12, year as a full year.
	 * onCreate overwrites all six with today's date before any spinner is built.
	 */
	int tungay=1;
	int denngay=1;
	int tuthang=1;
	int denthang=1;
	int tunam=1;
	int dennam=1;
	

	WebView webview = null;

	/**
	 * Rebuilds the day list for the given month and year, so the number of days follows the month
	 * length from Model.Songaytrongthang. It then reselects the stored day, moved back to the
	 * month's last day when the month is shorter, and keeps tungay (1-based) in sync with the
	 * selection.
	 */
	public void SetTuNgayData(int thang,int nam)
	{
		int songay = Model.Songaytrongthang(nam, thang);
		String[] tbhArr = new String[songay];
		for (int i = 0; i < songay; i++)
		{
			tbhArr[i] = "" + (i + 1);
		}
		ArrayAdapter<String> tbhAa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tbhArr);
		tbhAa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerTN.setAdapter(tbhAa);
		tungay = Math.min(tungay, songay);
		spinnerTN.setSelection(tungay-1);
		spinnerTN.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				tungay=position+1;
			}

			public void onNothingSelected(AdapterView<?> parent)
			{

			}
		});
	}
	/**
	 * Mirror of SetTuNgayData for the end side: rebuilds spinnerDN and clamps denngay, so a stored
	 * 31 becomes 30 when the end month is switched to 4.
	 */
	public void SetDenNgayData(int thang,int nam)
	{
		int songay = Model.Songaytrongthang(nam, thang);
		String[] tbhArr = new String[songay];
		for (int i = 0; i < songay; i++)
		{
			tbhArr[i] = "" + (i + 1);
		}
		ArrayAdapter<String> tbhAa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tbhArr);
		tbhAa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerDN.setAdapter(tbhAa);
		denngay = Math.min(denngay, songay);
		// Spinner positions are 0-based while days start at 1, hence denngay-1 here and position+1
		// in the listener.
		spinnerDN.setSelection(denngay-1);
		spinnerDN.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				denngay=position+1;
			}

			public void onNothingSelected(AdapterView<?> parent)
			{

			}
		});
	}

	/**
	 * Formats a date as zero-padded year-month-day, so day 5 and month 3 give nam + "-03-05". The
	 * padding lets the search button compare two results as plain strings, which holds only while
	 * both years have the same number of digits.
	 */
	public String toNgay(int ngay, int thang, int nam)
	{
		String ngayF;
		if (ngay > 9)
			ngayF = "" + ngay;
		else
			ngayF = "0" + ngay;
		String thangF;
		if (thang > 9)
			thangF = "" + thang;
		else
			thangF = "0" + thang;
		String namF = "" + nam;
		String thoidiem = namF + "-" + thangF + "-" + ngayF;
		return thoidiem;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doanhsotrongngay);
		

		webview = (WebView) findViewById(R.id.webview);
		backBtn = (Button) findViewById(R.id.btnBack);

		backBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});

		// screenWidth and screenHeight are not declared here, so they come from RootActivity.
		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		// java.util.Date returns the year minus 1900 and a 0-based month, so +1900 and +1 give
		// calendar values; getDate is already the 1-based day.
		Date date = new Date();
		tungay=date.getDate();
		denngay=date.getDate();
		tuthang=date.getMonth()+1;
		denthang=date.getMonth()+1;
		tunam=date.getYear()+1900;
		dennam=date.getYear()+1900;
		
		Log.d("Select tungay",""+tungay);
		Log.d("Select tuthang",""+tuthang);
		Log.d("Select tunam",""+tunam);
		
		// The day spinners must be found before SetTuNgayData and SetDenNgayData run, because both
		// set adapters on them.
		spinnerTN= (Spinner) findViewById(R.id.spinnerTN);
		spinnerDN=  (Spinner) findViewById(R.id.spinnerDN);
		
		SetTuNgayData(tuthang,tunam);
		SetDenNgayData(denthang,dennam);
	
		// Month labels "1".."12", shared by both month spinners; position p stands for month p+1.
		String[] tbhArr = new String[12];
		for (int i = 0; i < 12; i++)
		{
			tbhArr[i] = "" + (i + 1);

		}

		spinnerTT = (Spinner) findViewById(R.id.spinnerTT);
		ArrayAdapter<String> tbhAa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tbhArr);
		tbhAa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerTT.setAdapter(tbhAa);
		spinnerTT.setSelection(tuthang-1);
		// A new start month rebuilds the start-day list with the current tunam, clamping tungay if
		// the month is shorter.
		spinnerTT.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				tuthang = position + 1;
				SetTuNgayData(tuthang,tunam);
			}

			public void onNothingSelected(AdapterView<?> parent)
			{

			}
		});

		spinnerDT = (Spinner) findViewById(R.id.spinnerDT);
		ArrayAdapter<String> tbhAa1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tbhArr);
		tbhAa1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerDT.setAdapter(tbhAa1);
		spinnerDT.setSelection(denthang-1);
		spinnerDT.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				denthang = position + 1;
				SetDenNgayData(denthang,dennam);
			}

			public void onNothingSelected(AdapterView<?> parent)
			{

			}
		});

		
		
		
		
		// Year choices are last year and this year, with position 1 preselected. The listeners map
		// a position back with position + 1900 + getYear() - 1, so position 0 is last year and 1
		// is this year.
		tbhArr = new String[2];
		for (int i = 0; i < 2; i++)
		{
			tbhArr[i] = "" + (date.getYear() + 1900 -1+ i);

		}
		spinnerTNam = (Spinner) findViewById(R.id.spinnerTNam);
		ArrayAdapter<String> tbhAa2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tbhArr);
		tbhAa2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerTNam.setAdapter(tbhAa2);
		spinnerTNam.setSelection(1);
		spinnerTNam.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				Date date = new Date();
				tunam = position + 1900 + date.getYear() - 1;
				Log.d("Select Nam",""+tunam);
				SetTuNgayData(tuthang,tunam);
			}

			public void onNothingSelected(AdapterView<?> parent)
			{

			}
		});
		
		spinnerDNam = (Spinner) findViewById(R.id.spinnerDNam);
		// Reuses the same two-year label array as the start-year spinner.
		ArrayAdapter<String> tbhAa3 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tbhArr);
		tbhAa3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerDNam.setAdapter(tbhAa3);
		spinnerDNam.setSelection(1);
		spinnerDNam.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				Date date = new Date();
				dennam = position + 1900 + date.getYear() - 1;
				Log.d("Select Nam",""+dennam);
				SetDenNgayData(denthang,dennam);
			}

			public void onNothingSelected(AdapterView<?> parent)
			{

			}
		});

		btnSearch = (Button) findViewById(R.id.btnSearch);

		// Only runs the fetch when the start date is not after the end date; otherwise it shows a
		// notice and leaves the report unchanged.
		btnSearch.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// yyyy-MM-dd strings compare in date order
				if(toNgay(tungay,tuthang,tunam).compareTo(toNgay(denngay,denthang,dennam)) > 0)
				{
					ThongBao("Thông báo","Từ ngày phải nhỏ hơn hoặc bằng đến ngày");
				}
				else
				{
					String tu = toNgay(tungay,tuthang,tunam);
					String den = toNgay(denngay,denthang,dennam);
					
					Log.d("TaiThongTIn ", "tungay" + tu);
					Log.d("TaiThongTIn ", "denngay" + den );

					TaiThongTin(tu, den);
				}
				
			}
		});

		// Loads today's report at startup without waiting for the button.
		String tu = toNgay(tungay,tuthang,tunam);
		String den = toNgay(denngay,denthang,dennam);
		
		Log.d("TaiThongTIn ", "tungay" + tu);
		Log.d("TaiThongTIn ", "denngay" + den );

		TaiThongTin(tu, den);

	}

	/**
	 * Shows a progress dialog and fetches off the UI thread. Message 0 is sent whether or not the
	 * fetch produced data, because the handler is what closes the dialog.
	 */
	private void TaiThongTin(final String tungay, final String denngay)
	{

		showDialog("Xử lý...",
				"Đang tải thông tin lịch sử mua hàng, vui lòng đợi...");
		Thread thrLsmh = new Thread()
		{
			public void run()
			{
				getThongTin(tungay, denngay);
				uiLsmhCallback.sendEmptyMessage(0);
			}
		};

		thrLsmh.start();
	}

	private void getThongTin(final String ngaybatdau, final String ngayketthuc)
	{
		// Online, the rows come from BaoCaoDoanhSo.get for the given range; offline,
		// BaoCaoDoanhSo.get_Offline is called with only the context and info.
		list = info.runOnline ? BaoCaoDoanhSo.get(info, ngaybatdau, ngayketthuc) : BaoCaoDoanhSo.get_Offline(this, info);
	}

	private Handler uiLsmhCallback = new Handler()
	{
		public void handleMessage(Message msg)
		{
			closeDialog();

			// A null list and an empty list both lead to the error message instead of rendering.
			if (BaoCaoDoanhSoTrongNgayActivity.this.list != null && BaoCaoDoanhSoTrongNgayActivity.this.list.size() > 0)
			{
				BaoCaoDoanhSoTrongNgayActivity.this.TaoGiaoDien();
			}
			else
			{
				BaoCaoDoanhSoTrongNgayActivity.this.ThongBao("Không thể lấy thông tin doanh số. Vui lòng thử lại sau!");
			}
		}
	};

	/**
	 * Builds table rows grouped by consecutive equal ngay values. Each group opens with a date
	 * header, and the previous group's subtotal is written just before every header after the
	 * first. Rows for one day must be adjacent, or that day shows up as several groups. For
	 * example, days A, A, B with thucthu 10, 20, 5 give subtotal 30 before B's header, a final
	 * subtotal of 5 and a grand total of 35.
	 */
	public void TaoGiaoDien()
	{
		try
		{

			String content = "";
			String ngay = "";
			double totalSl = 0;
			double totalTt = 0, totalNgay = 0;
			
			for (int i = 0; i < list.size(); i++)
			{
				totalSl += list.get(i).soluong;
				totalTt += list.get(i).thucthu;
				String currentTenKh = list.get(i).khTen;
				String currentngay = list.get(i).ngay;
				if (!ngay.equals(currentngay))
				{
					ngay = currentngay;
					// There is no previous day before the first group, so no subtotal is written
					// there.
					if(i>0){
						content += "<tr> <td colspan=\"4\" style=\"font-weight:bold;text-align:right;background: #FFFF99;\">"
							+ "Tổng tiền (Ngày): "+Model.df0.format(totalNgay)+ "</td></tr>";
						totalNgay = 0;
					}
					content += "<tr> <td colspan=\"4\" style=\"font-weight:bold;color:green;\">" + "Ngày nhập: "
							+ TextUtils.htmlEncode(ngay == null ? "" : ngay) + "</td></tr>";
				}
				// Added after the group check so each row counts toward its own day's subtotal,
				// not the previous day's.
				totalNgay += list.get(i).thucthu;
				// Customer name and date are HTML-escaped because they go straight into the page,
				// with null shown as blank; amounts are formatted with Model.df0.
				content += "<tr> <td>" + TextUtils.htmlEncode(currentTenKh == null ? "" : currentTenKh)
						+ "</td> <td>" + Model.df0.format(list.get(i).soluong)
						+ "</td> <td  style=\"font-weight:bold;color:red;\">" + Model.df0.format(list.get(i).thucthu)
						+ "</td></tr>";
			}
			
			// The loop only writes a subtotal when the date changes, so the last group's subtotal
			// is added here.
			content += "<tr> <td colspan=\"4\" style=\"font-weight:bold;text-align:right;background: #FFFF99;\">"
					+ "Tổng tiền (Ngày): "+Model.df0.format(totalNgay)+ "</td></tr>";

			// tong
			content += "<tr> <td colspan=\"4\" style=\"font-weight:bold;text-align:center;background: #FFFFFF;\">"
					+ "Tổng tiền: "+Model.df0.format(totalTt)+ "</td></tr>";

			// Reads the template asset into a buffer sized by available(), then replaces the
			// ____CONTENT____ marker with the generated rows.
			InputStream inputStream = getAssets().open("BaoCaoDoanhSoTrongNgay.htm");
			int size = inputStream.available();
			byte[] buffer = new byte[size];
			inputStream.read(buffer);
			inputStream.close();

			String html = new String(buffer);
			String mime = "text/html";
			String encoding = "utf-8";

			html = html.replace("____CONTENT____", content);

			webview.getSettings().setJavaScriptEnabled(true);
			webview.getSettings().setSupportZoom(true);

			// Loads the finished page as UTF-8 HTML with no base URL and no history URL.
			webview.loadDataWithBaseURL(null, html, mime, encoding, null);

		}
		catch (IOException e)
		{
			// An asset read failure is only logged, so the WebView keeps whatever it showed
			// before.
			Log.d("DoanhSoTrongNgayActivity", "TaoGiaoDien: Exception Message = " + e.getMessage());
		}
	}

}
