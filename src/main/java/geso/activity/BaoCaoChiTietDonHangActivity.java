/*
 * Shows an order-detail report in a WebView, filtered by a date range, an order status and a
 * customer. onCreate seeds the day, month and year fields from today's date and fills the
 * spinners. Month and year listeners rebuild the matching day spinner. It then loads the customer
 * list for the autocomplete on one worker thread and today's report on another. Each worker fills
 * a field (khList or list) and sends an empty message to a Handler that closes the progress dialog
 * and renders the result. The search button formats both ends as yyyy-MM-dd, checks them with
 * Model.SoSanhChuoi and either shows a notice or reloads the report.
 */
package geso.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import geso.best.pdabibica.R;
import geso.model.BaoCaoDoanhSo;
import geso.model.FilterWithSpaceAdapter;
import geso.model.KhachHang;
import geso.model.Model;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BaoCaoChiTietDonHangActivity extends RootActivity
{
	/**
	 * Report rows written by the worker thread in getThongTin and read on the Handler's thread by
	 * uiLsmhCallback and TaoGiaoDien; null means the load failed.
	 */
	List<BaoCaoDoanhSo> list;
	ImageView up=null;
	LinearLayout searchLL=null;
	TextView textTitle=null;
	Spinner spinnerTN=null;
	Spinner spinnerTT=null;
	Spinner spinnerTNam=null;
	Spinner spinnerDN=null;
	Spinner spinnerDT=null;
	Spinner spinnerDNam=null;
	Spinner spinnerTrangThai=null;
	Button btnSearch=null;
	int thang=0;
	
	/**
	 * Range ends as a 1-based day, a 1-based month and a full year. onCreate sets them to today
	 * and the spinner listeners update them.
	 */
	int tungay=1;
	int denngay=1;
	int tuthang=1;
	int denthang=1;
	int tunam=1;
	int dennam=1;
	
	WebView webview=null;
	AutoCompleteTextView autoKH=null;
	ImageButton btnRemoveSanPham=null;
	/**
	 * Shared customer list, replaced as a whole by load_kh_tbh; its indexes line up with myListKH
	 * so a chosen autocomplete string can be mapped back to a customer.
	 */
	public static List<KhachHang> khList = new ArrayList<KhachHang>();
	Button backBtn; 
	/**
	 * Stays empty until a customer is picked in autoKH, and is passed unchanged to the online
	 * report query.
	 */
	String khId="";
	/**
	 * Spinner positions 0 to 3 are sent as the status filter; getThongTin turns position 2 into an
	 * empty filter.
	 */
	final String[] trangthaiArr={"Chưa chốt","Đã chốt","Tất cả","Đã xuất kho"};
	public static List<String> myListKH = new ArrayList<String>();
	/**
	 * Starts at 2 to match the status spinner's initial selection, so the first load is unfiltered
	 * by status.
	 */
	int postTrangThai=2;
	
	/**
	 * Rebuilds the start-day spinner with entries "1" to n, where n is what Model.Songaytrongthang
	 * returns for the given year and month (note the swapped argument order). Each call also
	 * installs a fresh listener that writes the chosen position plus one back to tungay. Example:
	 * with tungay 31 and n 30, tungay becomes 30 and position 29 is selected.
	 */
	public void SetTuNgayData(int month,int year)
	{
		int songay=Model.Songaytrongthang(year, month);
		
		String[] tbhArr = new String[songay];
	    for(int i=0;i<songay;i++)
	    {
		    	tbhArr[i]=""+(i+1);
	    }
		ArrayAdapter<String> tbhAa=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tbhArr);
		tbhAa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerTN.setAdapter(tbhAa);
		// A day past the end of a shorter month moves back to its last day. tungay is 1-based
		// while spinner positions are 0-based.
		tungay=Math.min(tungay, songay);
		spinnerTN.setSelection(tungay-1);
		spinnerTN.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				tungay=position+1;
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}});
	}
	/**
	 * Same as SetTuNgayData for the end of the range: rebuilds spinnerDN, clamps denngay to the
	 * month's length and keeps denngay in step with the selection.
	 */
	public void SetDenNgayData(int month,int year)
	{
		int songay=Model.Songaytrongthang(year, month);
		
		String[] tbhArr = new String[songay];
	    for(int i=0;i<songay;i++)
	    {
		    	tbhArr[i]=""+(i+1);
	    }
		ArrayAdapter<String> tbhAa=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tbhArr);
		tbhAa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerDN.setAdapter(tbhAa);
		denngay=Math.min(denngay, songay);
		spinnerDN.setSelection(denngay-1);
		spinnerDN.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				denngay=position+1;
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}});
	}
	/**
	 * Pads day and month to two digits and leaves the year as given, so day 5 and month 3 end in
	 * "-03-05" after the year. With four-digit years the fixed width makes string order match date
	 * order.
	 */
	public String toNgay(int ngay,int thang,int nam){
		String ngayF;
		if(ngay>9)
		  ngayF=""+ngay;
		else
		  ngayF="0"+ngay;
		String thangF;
		if(thang>9)
			thangF=""+thang;
		else
			thangF="0"+thang;
		String namF=""+nam;
		String thoidiem=namF+"-"+thangF+"-"+ngayF;
		return thoidiem;
	}
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bcchitietdonhang);
        
        // Scrolls the report back to its top.
        up=(ImageView)findViewById(R.id.up);
        up.setOnClickListener(new OnClickListener()
        {

			@Override
			public void onClick(View v) {
				webview.scrollTo(0, 0);
			}
        	
        }
        );
        searchLL=(LinearLayout)findViewById(R.id.searchLL);
        textTitle=(TextView)findViewById(R.id.textTitle);
        // Tapping the title toggles the search panel between shown and gone.
        textTitle.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(searchLL.getVisibility()==LinearLayout.GONE)
					searchLL.setVisibility(LinearLayout.VISIBLE);
				else
					searchLL.setVisibility(LinearLayout.GONE);
					
			}
		});
        //LSMH_WebView
        webview = (WebView) findViewById(R.id.webview);
     
        
        backBtn = (Button) findViewById(R.id.btnBack);
        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
        
        Display display = getWindowManager().getDefaultDisplay(); 
        screenWidth=display.getWidth();
        screenHeight = display.getHeight();
  
      //khoi tao gia tri date
        Date date = new Date();
        // Date's deprecated getters return a 0-based month and the year minus 1900, hence the +1
        // and +1900 below.
        tungay=date.getDate();
        denngay=date.getDate();
        
        tuthang=date.getMonth()+1;
        denthang=date.getMonth()+1;
        tunam=date.getYear()+1900;
        dennam=date.getYear()+1900;
        Log.d("Select tungay",""+tungay);
        Log.d("Select tuthang",""+tuthang);
        Log.d("Select tunam",""+tunam);
        // Both day spinners must be bound before SetTuNgayData and SetDenNgayData run, because
        // those methods set their adapters.
        spinnerTN=(Spinner)findViewById(R.id.spinnerTN);
		spinnerDN=(Spinner)findViewById(R.id.spinnerDN);
		
		//ngay thang nam tu ngay
	    	SetTuNgayData(tuthang,tunam);
	    	SetDenNgayData(denthang,dennam);
		
		//thang
		 String[] tbhArr = new String[12];
	    for(int i=0;i<12;i++)
	    {
		    	tbhArr[i]=""+(i+1);
	    }
	    spinnerTT=(Spinner)findViewById(R.id.spinnerTT);
		ArrayAdapter<String> tbhAa=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tbhArr);
		tbhAa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerTT.setAdapter(tbhAa);
		spinnerTT.setSelection(tuthang-1);
		spinnerTT.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				tuthang=position+1;
				// Changing the month rebuilds the start-day list using the currently stored tunam.
				SetTuNgayData(tuthang,tunam);
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}});
		//den thang
		spinnerDT=(Spinner)findViewById(R.id.spinnerDT);
		ArrayAdapter<String> tbhAa1=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tbhArr);
		tbhAa1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerDT.setAdapter(tbhAa1);
		spinnerDT.setSelection(denthang-1);
		spinnerDT.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				denthang=position+1;
				SetDenNgayData(denthang,dennam);
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}});
		//nam
		tbhArr = new String[2];
	    for(int i=0;i<2;i++)
	    {
		    	tbhArr[i]=""+((date.getYear()+1900-1)+i);
	    }
	    spinnerTNam=(Spinner)findViewById(R.id.spinnerTNam);
		ArrayAdapter<String> tbhAa2=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tbhArr);
		tbhAa2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerTNam.setAdapter(tbhAa2);
		spinnerTNam.setSelection(1);
		spinnerTNam.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				Date date = new Date();
				// Reads the clock again to map the position back to a year: position 0 gives last
				// year and position 1 gives this year.
				tunam=position+1900+date.getYear()-1;
				Log.d("Select Nam",""+tunam);
				SetTuNgayData(tuthang,tunam);
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}});
		//den nam
		spinnerDNam=(Spinner)findViewById(R.id.spinnerDNam);
		ArrayAdapter<String> tbhAa3=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tbhArr);
		tbhAa3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerDNam.setAdapter(tbhAa3);
		spinnerDNam.setSelection(1);
		spinnerDNam.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				Date date = new Date();
				dennam=position+1900+date.getYear()-1;
				Log.d("Select Nam",""+dennam);
				SetDenNgayData(denthang,dennam);
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}});
		//Button btnSearch
		btnSearch=(Button)findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            		// Builds both range ends from the current field values at the moment of the
            		// tap.
            		String tu=toNgay(tungay,tuthang,tunam);
            		Log.d("TaiThongTIn ","tungay"+tungay);
            		Log.d("TaiThongTIn ","tuthang"+tuthang);
            		Log.d("TaiThongTIn ","tunam"+tunam);
            		Log.d("TaiThongTIn ","denngay"+denngay);
            		Log.d("TaiThongTIn ","denthang"+denthang);
            		Log.d("TaiThongTIn ","dennam"+dennam);
            		String den=toNgay(denngay,denthang,dennam);
            	    Log.d("TaiThongTIn ","tungay"+tu);
            	    Log.d("TaiThongTIn ","denngay"+den);
            	    // A true result blocks the load and shows a notice; only otherwise is the
            	    // report fetched.
            	    if(Model.SoSanhChuoi(tu,den))
            	    	ThongBao("Thông báo","Từ năm phải nhỏ hơn hoặc bằng đến năm");
            	    else
            	    	TaiThongTin(tu, den);
            }
         });
		//spinnerTrangThai
		spinnerTrangThai=(Spinner)findViewById(R.id.spinnerTrangThai);
		ArrayAdapter<String> tbhAa4=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, trangthaiArr);
		tbhAa4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerTrangThai.setAdapter(tbhAa4);
		spinnerTrangThai.setSelection(2);
		spinnerTrangThai.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				postTrangThai=position;
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}});
		
		//autokh
		autoKH = (AutoCompleteTextView) findViewById(R.id.autoKH);
		 // Starts the customer load with an empty id. The autocomplete is filled later by
		 // uiLocKhCallback on the Handler's thread.
		 TaiThongTinKhachHang_TheoTuyen("");
		  autoKH.setOnItemClickListener(new OnItemClickListener() {
		    	@Override
		    	public void onItemClick(AdapterView<?> parent, View view,
		    		int position, long rowId) {
		    		 
		    		String selection = (String) parent.getItemAtPosition(position);
		    		// Maps the chosen display string back to its position in khList through
		    		// myListKH; if it is not found, the first customer is used.
		    		int index = myListKH.indexOf(selection);
		    		if (index < 0) {
					index = 0;
				}
		    		khId = khList.get(index).getMaKh();
		    		Log.d("Mainactivity", "Position "+ index);
		    		Log.d("Mainactivity", "selection "+ selection);
		    	}
		    });
		  btnRemoveSanPham=(ImageButton)findViewById(R.id.btnRemoveSanPham);
		  btnRemoveSanPham.setOnClickListener(new OnClickListener()
	       	{
				@Override
				public void onClick(View v) {
					// Clears the field, focuses it, then leaves a single space with the cursor at
					// its end, which meets the threshold of 1 set for autoKH.
					autoKH.setText("");
					autoKH.requestFocus();
					autoKH.setText(" ");
					autoKH.setSelection(autoKH.getText().length());
					
				}
				
	       	});
		  
		 
		//Tai Thong tin
		String tu=toNgay(tungay,tuthang,tunam);
		String den=toNgay(denngay,denthang,dennam);
		Log.d("TaiThongTIn ","tungay"+tu);
	    Log.d("TaiThongTIn ","denngay"+den);
		TaiThongTin(tu,den);
    }
		/**
		 * Shows a progress dialog and runs getThongTin on a new thread. The empty message it then
		 * sends makes uiLsmhCallback close the dialog and render the result on the Handler's
		 * thread. The String parameters hide the int fields with the same names.
		 */
		private void TaiThongTin(final String tungay,final String denngay) 
	 	{
			this.showDialog("Xử lý...", "Đang tải thông tin lịch sử mua hàng, vui lòng đợi...");
			Thread thrLsmh = new Thread() 
			{
				public void run() 
				{
						getThongTin(tungay,denngay);
						uiLsmhCallback.sendEmptyMessage(0);
				}
			};
			thrLsmh.start();
		}

		 private void getThongTin(String tungay,String denngay)
		 {
			// Status 2 ("Tất cả") is sent as an empty string; positions 0, 1 and 3 are sent as
			// their digit.
			String tt=""+postTrangThai;
			if(tt.equals("2"))
			tt="";
			// Online mode queries with the range, status and customer; offline mode calls
			// get_Offline with only the activity and info, so those filters are not passed.
			list = info.runOnline ? BaoCaoDoanhSo.BaoCao_ChiTietDonHang(info,tungay,denngay,tt,khId) : BaoCaoDoanhSo.get_Offline(BaoCaoChiTietDonHangActivity.this, info);
		 }
		 private Handler uiLsmhCallback = new Handler() 
		 {
			 @Override
			 public void handleMessage(Message msg) 
			 {
				 // Runs on the Handler's thread after the worker has assigned list, so reading it
				 // here sees the new result.
				 closeDialog();
				 // list is assigned in getThongTin before this message is sent; null means the
				 // report could not be loaded.
				 if (list == null)
					 ThongBao("Thông Báo", "Không thể tải báo cáo chi tiết đơn hàng. Vui lòng thử lại sau!");
				 else if (list.size() > 0)
				 {
					 BaoCaoChiTietDonHangActivity.this.TaoGiaoDien();
				 }
				 else
				 {
					 try 
					  {
						  // Empty-report page: available() is taken as the whole asset size and
						  // the bytes are read in a single call before decoding.
						  InputStream is = getAssets().open("BaoCaoRong.htm");

						  int size = is.available();
						  byte[] buffer = new byte[size];
						  is.read(buffer);
						  is.close();

						  String html =new String(buffer);
						  String mime = "text/html";
						  String encoding = "utf-8";
						  webview.getSettings().setJavaScriptEnabled(true);
						  webview.getSettings().setSupportZoom(true);
						  webview.loadDataWithBaseURL(null, html, mime, encoding, null);
					  } 
					  catch (Exception e1) 
					  {
						  Log.d("Chitietdonhang", "BaoCaoRong.htm: Exception Message = " + e1.getMessage());
					  }
				 }
			}
		 }; 
		 
		 /**
		  * Turns list into HTML table rows and puts them into the asset template at
		  * ____CONTENT____. A row with CapNgay 1 adds a date header and sets flag, which forces a
		  * customer header right after it. A row with CapDh 1 adds an order header with tongDH.
		  * Example: CapNgay 1, CapKh 0, CapDh 0 gives a date header, a customer header and the
		  * product row.
		  */
		 public void TaoGiaoDien()
		 {
			 try 
			 { 
				 String content = "";
				 int flag=0;
				  for(int i = 0; i < list.size(); i ++)
				  {
					  int CapDh=list.get(i).CapDh;	
					  int CapKh=list.get(i).CapKh;
					  int CapNgay=list.get(i).CapNgay;
					  String khTen=list.get(i).khTen;
					  String ngay="";
					  String currentngay=list.get(i).ngay;
					  
					  
					  if(CapNgay==1)
					  {
						  flag=1;
						  ngay=currentngay;
			              content+="<tr style=\"background:#99CCFF;\"> <td colspan=\"3\">"+htmlText(ngay)+"</td></tr>";
					  }
				  if(flag==1||CapKh==1)
				  {
					  flag=0;
					  content+="<tr style=\"background:#FFFFAA;\"> <td colspan=\"3\">"+htmlText(list.get(i).khTen)+"</td></tr>";
				  }
				  if(flag==1||CapDh==1)
				  {
					  flag=0;
					  content+="<tr style=\"background:#FFFFCC;\"> <td colspan=\"2\">"+htmlText(list.get(i).thongtindh)+"</td> <td  style=\"font-weight:bold;\">"+Model.df0.format(list.get(i).tongDH)+"</td></tr>";
				  }
				 
				  // A normal product row needs both quantity and amount non-zero; otherwise the
				  // row is red and any zero value is left blank.
				  if(list.get(i).thanhtien!=0&&list.get(i).soluong!=0)
					  content+="<tr> <td>"+htmlText(list.get(i).tensp)+"</td> <td>"+Model.df.format(list.get(i).soluong)+"</td> <td  style=\"font-weight:bold;\">"+Model.df0.format(list.get(i).thanhtien)+"</td></tr>";
				  else
					  content+="<tr style=\"color:red;\"> <td>"+htmlText(list.get(i).tensp)+"</td> <td>"+((list.get(i).soluong==0)?"":Model.df.format(list.get(i).soluong))+"</td> <td  style=\"font-weight:bold;\">"+((list.get(i).thanhtien==0)?"":Model.df.format(list.get(i).thanhtien))+"</td></tr>";
				 
				  }
				  
				  InputStream is = getAssets().open("BaoCaoChiTietDonHang.htm");
					int size = is.available();
					byte[] buffer = new byte[size];
					is.read(buffer);
					is.close();

					String html = new String(buffer);

					String mime = "text/html";
					String encoding = "utf-8";
					// Every occurrence of the placeholder in the template is replaced by the built
					// rows.
					html = html.replace("____CONTENT____", content);
					
					webview.getSettings().setJavaScriptEnabled(true);
					webview.getSettings().setSupportZoom(true);
					webview.loadDataWithBaseURL(null, html, mime, encoding, null);
					
			 }
				catch (IOException e)
				{
					 Log.d("DoanhSoTrongNgayActivity", "TaoGiaoDien: Exception Message = " + e.getMessage());
				}
		 }
		 /**
		  * Escapes text for HTML through TextUtils.htmlEncode; null prints as "null", just as
		  * plain string concatenation would.
		  */
		 private static String htmlText(Object value)
		 {
			 return value == null ? "null" : TextUtils.htmlEncode(String.valueOf(value));
		 }
		 /**
		  * Builds the display strings for autoKH. The first customer shows only its name; the
		  * others show name, phone and code joined by " -- ", with "(*)" in front when daViengTham
		  * is true and a space in place of an empty phone number.
		  */
		 public void TaiThongTinKhachHang_TheoTuyen_autocomplete()
		 {
		
			
			  String[] item= new String[khList.size()];
			  Log.d("vvvvvvv","dddddddd");
			  KhachHang kh;
			  for (int i = 0; i < khList.size(); i++)
			  {
			 	kh=khList.get(i);
				
			 	if(i>0){
				if(!kh.daViengTham)
					item[i]=" "+kh.getTenKh()+" -- "+((kh.getSodienthoai().equals(""))?" ":kh.getSodienthoai())+" -- "+kh.getMaKh();
				else
					item[i]=" (*)"+kh.getTenKh()+" -- "+((kh.getSodienthoai().equals(""))?" ":kh.getSodienthoai())+" -- "+kh.getMaKh();
			 	}
			 	else
			 		item[i]=kh.getTenKh();
			  }
			 
			  // Rebuilt in the same order as item, so an index found in myListKH is also an index
			  // into khList.
			  myListKH=new ArrayList<String>();
			  for(int i=0;i<item.length;i++)
			  {
			  myListKH.add(item[i]);
			  }
			  
			  FilterWithSpaceAdapter<String> myAutoCompleteAdapterFilter = new FilterWithSpaceAdapter<String>
			    (this, R.layout.option_dropdown, item);
			  autoKH.setTextSize(16);
			  autoKH.setThreshold(1);
			  // The dropdown spans the full width.
			  autoKH.setDropDownWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			  autoKH.setAdapter(myAutoCompleteAdapterFilter);	
			  // The first entry is preselected; uiLocKhCallback only calls this method when khList
			  // is non-empty, so index 0 exists.
			  autoKH.setText(myListKH.get(0));	 
		 }
		 
		 /**
		     **
		     * Phương thức lấy về các item chứa các đối tượng khách hàng
		     **
		     */
		     private void TaiThongTinKhachHang_TheoTuyen(final String tbhId)
		     {
		     
		             
		            this.showDialog("Xử lý...", "Đang tải thông tin Khách hàng, vui lòng đợi...");
		             
		                       
		            // Worker that loads the customers and then signals uiLocKhCallback.
		            Thread thrd = new Thread()
		            {
		                    public void run() 
		                    { 
		                           // prepare gives this worker its own message queue; it is quit
		                           // before loop, so loop serves what is already queued and the
		                           // thread ends.
		                           Looper.prepare();
		                           load_kh_tbh(tbhId);
		                           uiLocKhCallback.sendEmptyMessage(0);

		                           Looper.myLooper().quitSafely();
		                           Looper.loop();
		                    }
		            };
		            thrd.start();
		     }
		     /**
		     *Được gọi sau khi tải khách hàng xong
		     **
		     */
		     private Handler uiLocKhCallback = new Handler()
		     {

		             @Override
		             public void handleMessage(Message msg)
		             {
		                    // Closes the dialog, then fills the autocomplete only when khList
		                    // holds at least one customer; a null or empty list shows an error
		                    // notice instead.
		                    closeDialog();
		                    
		                    if(khList != null && khList.size() > 0)
		                           TaiThongTinKhachHang_TheoTuyen_autocomplete();
		                    else
		                    		ThongBao("Thông Báo", "Không thể tải thông tin khách hàng, vui lòng liên hệ với admin để khắc phục sự cố này");
		             }
		     };
		      
		 
		       /**
		     **
		     * Phương thức lấy về các đối tượng khách hàng
		     **
		     */
		       private void load_kh_tbh(final String tbhId)
		       {
		              
		             // Runs on the worker thread and passes the current khList into getKhList; the
		             // returned list replaces the static field that the Handler then reads.
		             khList = KhachHang.getKhList(info, tbhId, khList);                
		       }
		 
  
}
