package geso.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import geso.best.pdabibica.R;
import geso.info.MainInfo;
import geso.model.Tuyenbanhang;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen comparing route sales for last month and this month. The route spinner's slot 0 is a
 * "Chọn tuyến" placeholder, and each other slot is one position past its entry in ListTBH.
 */
public class DoanhSoTuyenActivity extends Activity {
	private static int pos;
    ArrayAdapter<String> tbhList = null;
    Spinner tbh = null;
    Spinner thangSpiner = null;
    TableLayout tbHeader = null;
    TableLayout tbContent = null;
    TextView hdTen = null;
    TextView hdTbThangTruoc = null;
    TextView hdTbThangNay = null;
    List<Tuyenbanhang> ListTBH = new ArrayList<Tuyenbanhang>();
    List<Tuyenbanhang> dstbhList = new ArrayList<Tuyenbanhang>();
    int sothang = 2;
    Button backBtn;
    MainInfo info = null;
    boolean runOnline = true;
    ProgressDialog progDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.doanhsotuyen);
        try {
            info = (MainInfo) this.getIntent().getExtras().getSerializable("info");
            runOnline = info.runOnline;
        } catch (Exception ex) {
            Log.d("DonHangListActivity.onCreate", "Exception Message = " + ex.getMessage());
        }
        // Kiem tra du lieu
        if (info == null) {
            // finish() does not return early, so onCreate returns here and the rest does not run.
            MainActivity.message = "Xảy ra lỗi ứng dụng (info = null)!";
            this.finish();
            return;
        }
        // Dinh vi control
        tbh = (Spinner) findViewById(R.id.dstbh);
        thangSpiner = (Spinner) findViewById(R.id.thangSpiner);
        tbContent = (TableLayout) findViewById(R.id.dstbhcontent);
        hdTen = (TextView) findViewById(R.id.dstColumTen);
        hdTbThangTruoc = (TextView) findViewById(R.id.dstColumTBThangTruoc);
        hdTbThangNay = (TextView) findViewById(R.id.dstColumTBThangNay);
        // Đổ dữ liệu vào spinner tuyến bán hàng và thangSpiner
        pos = 0;
        ListTBH = MainActivity.tbhList;
        // This is one longer than ListTBH because index 0 holds the placeholder. Three routes give
        // four entries.
        String[] tuyenbhList=new String[ListTBH.size()+1];
        tuyenbhList[0]="Chọn tuyến";
        for (int i = 0; i < ListTBH.size(); i++) {
            Tuyenbanhang tb = ListTBH.get(i);
            tuyenbhList[i+1] = tb.getTen();
        }
        tbhList = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
        		tuyenbhList);
        tbhList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        tbh.setAdapter(tbhList);
        tbh.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                pos = position;
                if (pos>0){
                	hdTen.setText("Tên khách hàng");
                	// Subtract one to skip the placeholder. Position 1 maps to ListTBH.get(0).
                	TaoGiaoDien(dstbhList,ListTBH.get(pos-1).getId());
                }else{
                	hdTen.setText("Tên tuyến");
                	TaoGiaoDien(dstbhList,"");
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {
            	pos = 0;
            }
        });
        
        ArrayAdapter<String>  aaThangList = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, new String[] { "1 tháng",
                        "2 tháng","3 tháng","4 tháng","5 tháng","6 tháng" });
		aaThangList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		thangSpiner.setAdapter(aaThangList);
		// The spinner reports its initial selection once it is laid out, and that triggers the
		// first load with one month.
		thangSpiner.setSelection(0);
		thangSpiner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    // Position 0 means 1 month and position 5 means 6 months.
                    public void onItemSelected(AdapterView<?> parent,
                            View view, int position, long id) {
                    	// đổ dữ liệu doanh số tuyến lên control tùy theo danh mục spinner tuyến bán hàng
                    	sothang = position+1;
                    	// Tải thông tin doanh số tuyến
                    	TaiThongTinDoanhSoTuyen(sothang);
                    }
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
		
		backBtn = (Button) findViewById(R.id.btnBack);
	    backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
    }

    /**
     * Rebuilds the table from scratch so repeated calls do not stack rows. With an empty tbhId
     * only type "1" rows (route totals) are shown. Otherwise only type "0" rows whose id equals
     * tbhId are shown. Columns take 30/30/40 percent of screen width, so a 480 px screen gives
     * 144, 144 and 192 px.
     */
    public void TaoGiaoDien(List<Tuyenbanhang> dstbhList,String tbhId){
    		// Tao giao dien
    		tbContent.removeAllViews();
    		Display display = getWindowManager().getDefaultDisplay(); 
    		int screenWidth = display.getWidth();
    		display.getHeight();

    		int textsize = 16;
    		
    		for (int i = 0; i < dstbhList.size(); i++) {
    			// Tao tu Tuyen Ban Hang
    			Tuyenbanhang dstbh = dstbhList.get(i);
    			String type =dstbh.getType();

    			if (tbhId.length()<=0){
	    			if (type.equals("1")){
	    				// Tao mot row
	    				TableRow row = new TableRow(this);
	    				// Tao textfield ten
	    				EditText editTen = new EditText(this);
	    				editTen.setWidth(screenWidth * 30 / 100);
	    				editTen.setEnabled(false);
	    				editTen.setTextSize(textsize);
	    				editTen.setText(dstbh.getTen());
	    				editTen.setTextColor(Color.BLACK);
	    				//edittext thang truoc
	    				EditText editThangtruoc = new EditText(this);
	    				editThangtruoc.setWidth(screenWidth * 30 / 100);
	    				editThangtruoc.setEnabled(false);
	    				editThangtruoc.setTextSize(textsize);
	    				String doanhsothangtruoc = dstbh.getDstbThangTruoc();
	    				// A value of exactly "0" is shown as is. Any other value must parse as a
	    				// double, or a NumberFormatException is thrown.
	    				if (!doanhsothangtruoc.equals("0"))
	    					doanhsothangtruoc = FormatNumber(Double.parseDouble(doanhsothangtruoc),0);
	    				editThangtruoc.setText(doanhsothangtruoc);
	    				editThangtruoc.setTextColor(Color.BLACK);
	    				//edittext thang nay
	    				EditText editThangnay = new EditText(this);
	    				editThangnay.setWidth(screenWidth * 40 / 100);
	    				editThangnay.setTextColor(Color.BLACK);
	    				editThangnay.setEnabled(false);
	    				editThangnay.setTextSize(textsize);
	    				String doanhsothangnay = dstbh.getDstbThangNay();
	    				if (!doanhsothangnay.equals("0"))
	    					doanhsothangnay = FormatNumber(Double.parseDouble(doanhsothangnay),0);
	    				editThangnay.setText(doanhsothangnay);
	    				//add edittext vao row
	    				row.addView(editTen);
	    				row.addView(editThangtruoc);
	    				row.addView(editThangnay);
	    				//add row vao tablecontent
	    				tbContent.addView(row);
	    			}
    			}else{
    				if (type.equals("0")&&dstbh.getId().equals(tbhId)){
    					// Tao mot row
	    				TableRow row = new TableRow(this);
	    				// Tao textfield ten
	    				EditText editTen = new EditText(this);
	    				editTen.setWidth(screenWidth * 30 / 100);
	    				editTen.setEnabled(false);
	    				editTen.setTextSize(textsize);
	    				editTen.setText(dstbh.getTen());
	    				editTen.setTextColor(Color.BLACK);
	    				//edittext thang truoc
	    				EditText editThangtruoc = new EditText(this);
	    				editThangtruoc.setWidth(screenWidth * 30 / 100);
	    				editThangtruoc.setEnabled(false);
	    				editThangtruoc.setTextSize(textsize);
	    				String doanhsothangtruoc = dstbh.getDstbThangTruoc();
	    				if (!doanhsothangtruoc.equals("0"))
	    					doanhsothangtruoc = FormatNumber(Double.parseDouble(doanhsothangtruoc),0);
	    				editThangtruoc.setText(doanhsothangtruoc);
	    				editThangtruoc.setTextColor(Color.BLACK);
	    				//edittext thang nay
	    				EditText editThangnay = new EditText(this);
	    				editThangnay.setWidth(screenWidth * 40 / 100);
	    				editThangnay.setTextColor(Color.BLACK);
	    				editThangnay.setEnabled(false);
	    				editThangnay.setTextSize(textsize);
	    				String doanhsothangnay = dstbh.getDstbThangNay();
	    				if (!doanhsothangnay.equals("0"))
	    					doanhsothangnay = FormatNumber(Double.parseDouble(doanhsothangnay),0);
	    				editThangnay.setText(doanhsothangnay);
	    				//add edittext vao row
	    				row.addView(editTen);
	    				row.addView(editThangtruoc);
	    				row.addView(editThangnay);
	    				//add row vao tablecontent
	    				tbContent.addView(row);
    				}
    			}
    		}
    		tbContent.refreshDrawableState();
    }
    
    /**
     * Định dạng số: dấu "." phân cách hàng nghìn, dấu "," phân cách thập phân
     * round: số chữ số thập phân
     */
    private String FormatNumber(double number, int round ) {
        // Digits are grouped by three, and round adds that many zero decimals. round 2 gives
        // "#,###,###.00".
        String format = "#,###,###";
        if (round >= 1)
            format += ".";
        for (int i = 0; i < round; i++)
            format += "0";
        DecimalFormat df = new DecimalFormat(format);
        String result = df.format(number);
        // With ',' as the grouping symbol and '.' as the decimal symbol, 1234.5 at round 2 formats
        // as "1,234.50". It becomes "1.234.50", and then the last dot is swapped to give
        // "1.234,50".
        if (number > 999)
        {
            result = result.replaceAll(",", ".");
            if (round > 0)
                result = result.substring(0, result.length() - (round+1)) + "," + result.substring(result.length() - round);
        }
        else
            result = result.replaceAll(",", ".");

        // The '#' pattern drops the leading zero of a fraction. 0.5 at round 2 formats as ".50",
        // and this turns it into "0.50".
        if (result.length() <= round+1)
            result = "0" + result;

        return result;
    }
  //Tải thông tin doanh số tuyến
	public void TaiThongTinDoanhSoTuyen(final int sothang){
		// The dialog is cancelable, so the user can dismiss it while the load is still running.
		progDialog = ProgressDialog.show(this, "Xử lý...","Đang tải thông tin doanh số tuyến, vui lòng đợi...", true, true);
		Thread thrDstbh = new Thread(){
			public void run(){
				// The worker thread gets its own Looper so the load can run code that needs one.
				// The looper is quit before loop(), so loop() delivers what is already queued and
				// the thread ends after the result is posted.
				Looper.prepare();			
				getThongTinDS(sothang); // Load thông tin doanh số tuyến bán hàng
				// The handler was created on the main thread, so handleMessage runs there and may
				// touch views.
				uiDstbhCallback.sendEmptyMessage(0);		
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		};
		thrDstbh.start();
	}
	/**
	 * Passes the current list in and replaces the field with whatever list comes back.
	 */
	private void getThongTinDS(int sothang){
		if (info.runOnline){
			// Load thông tin doanh số tuyến bán hàng
			dstbhList = Tuyenbanhang.getDoanhSo(info,info.ddkdId,sothang,dstbhList);
		}else{			
			// Load du lieu Offline
			// Load thông tin doanh số tuyến bán hàng
			dstbhList = Tuyenbanhang.getDoanhSo_Offline(this,info,info.ddkdId,sothang,dstbhList);
		}
	}
	private Handler uiDstbhCallback = new Handler() {
		public void handleMessage(Message msg) {
			// The table is rebuilt for the route the route spinner holds (route totals for the
			// placeholder). An empty result shows a dialog instead.
			progDialog.dismiss();
	    	if (dstbhList.size() > 0){
	    		TaoGiaoDien(dstbhList,pos>0?ListTBH.get(pos-1).getId():"");
	    	}else
	    		ThongBao("Thông Báo","Không thể tải doanh số tuyến bán hàng.\nVui lòng thử lại sau");
		}
	};

	/**
	 * Any exception while showing the dialog is swallowed, for example when the activity's window
	 * is already gone.
	 */
	public void ThongBao(String title, String message)
	{
		try
	    {
	        Dialog foundNothingDlg = (new AlertDialog.Builder(this))
	                .setIcon(0)
	                .setTitle(title)
	                .setPositiveButton("OK", null)
	                .setMessage(message)
	                .create();
	        foundNothingDlg.show();
	    } catch (Exception ex) { }
	}
}
