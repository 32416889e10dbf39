/*
 * Shows the orders of the sales rep in `info.ddkdId`, loaded on a worker thread from an online or
 * offline source chosen by `runOnline`, and lets the user narrow the list to one customer picked
 * in a spinner. `onCreate` fills the spinner from `MainActivity.khList` and starts the first load.
 * The worker replaces `dsdhList` and then posts to `uiCallback`, which redraws on the UI thread.
 * `TaoGiaoDien` rebuilds `mainLayout` from `dsdhList`, filtered by customer code when one is
 * given. While the static `needToReloadDonHangList` is true, `onStart` loads again and clears it.
 */
package geso.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import geso.best.pdabibica.R;
import geso.info.MainInfo;
import geso.model.DonhangList;
import geso.model.KhachHang;
import geso.view.DonHangRow;

import java.util.ArrayList;
import java.util.List;

public class DonHangListActivity extends RootActivity
{
    /**
     * Static, so the value is shared by every instance of this screen and is read in `onStart`.
     */
    public static boolean needToReloadDonHangList; 
    LinearLayout mainLayout;
    Button backBtn;
    
    MainInfo info;
    String khSelected;
    
    // Common
    DonhangList dhList = null;
    List<DonhangList> dsdhList = null;
    List<KhachHang> khList = null;
    Spinner khachhangSpinner= null;
    
    /**
     * Next view id for a `DonHangRow`; `createANewRow` post-increments it, so rows get 10000,
     * 10001, and so on, and the count is never reset on reload.
     */
    int donhangRid = 10000;
    
    List<DonHangRow> rows = null;
    
    ViewGroup.LayoutParams param;
    ViewGroup.LayoutParams dhParam;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.donhanglist);
        // Lay thong tin
        try
        {
            info =  (MainInfo)getIntent().getExtras().getSerializable("info");
            // If the intent has no extras, the exception is logged and `info` stays null, which
            // the check below handles.
            runOnline=info.runOnline;
        }
        catch (Exception ex)
        {
            Log.d("DonHangListActivity.onCreate", "Exception Message = " + ex.getMessage());
        }
        // Kiem tra du lieu
        if(info == null)        
        {
            MainActivity.message = "Xảy ra lỗi ứng dụng (info = null)!";
            this.finish();
            return;
        }
        // Dinh vi control
        mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
        khachhangSpinner= (Spinner)findViewById(R.id.dsKhachhang);
        // Cleared because `onCreate` loads the list itself; left true, the `onStart` that follows
        // `onCreate` would start a second load.
        needToReloadDonHangList = false;
        
        khSelected="";
        
        // Starts as an empty list, so a redraw before the first load finishes shows no rows
        // instead of failing on null.
        dsdhList = new ArrayList<DonhangList>();
        
        khList = MainActivity.khList;
        
        // One spinner entry per customer name, in khList order, so spinner positions match
        // khList indexes whatever the names contain.
        if (khList!=null&&khList.size()>0){
        	// Names are stored in the same order as `khList`, so a spinner position is also a
        	// `khList` index.
        	final String[] khachhangList = new String[khList.size()];
        	for (int i=0;i<khList.size();i++){
        		khachhangList[i] = khList.get(i).getTenKh();
        	}
        	if (khachhangList.length>0){
	        	ArrayAdapter<String> aa = new ArrayAdapter<String>(this,
	        			android.R.layout.simple_spinner_item, khachhangList);
	    		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    		khachhangSpinner.setAdapter(aa);
	        	khachhangSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	                    public void onItemSelected(AdapterView<?> parent,
	                            View view, int position, long id) {
	                    	// The position is mapped back through `khList` to the customer code
	                    	// used to filter orders.
	                    	khSelected=khList.get(position).getMaKh();
	                    	// Filters whatever `dsdhList` holds at that moment; before the load
	                    	// returns this is the empty list.
	                    	TaoGiaoDien(dsdhList,khSelected);
	                    }
	                    public void onNothingSelected(AdapterView<?> parent) {
	                    }
	                });
        	}
        }
        // Tai danh sach don hang
		LoadDonHangList();
		backBtn = (Button) findViewById(R.id.btnBack);
	    backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        if(needToReloadDonHangList)
        {
            LoadDonHangList();
            needToReloadDonHangList = false;
        }
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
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

    public void LoadDonHangList(){
    	// The progress dialog stays up until `uiCallback` calls `closeDialog` after the redraw.
    	showDialog("Xử lý...", "Đang tải thông tin đơn hàng, vui lòng đợi...");
		Thread thrd = new Thread()
		{
			public void run()
			{
				// The worker gets a Looper, and the Looper is quit before `loop()`, so the thread
				// ends once the result message is sent.
				Looper.prepare();
				LoadDonHang();
				uiCallback.sendEmptyMessage(0);	
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		};
		thrd.start();
    }
    
    private void LoadDonHang(){
    		if (runOnline){
	    		dsdhList = DonhangList.getDonhangList(info,info.ddkdId,"","");
	    		if (dsdhList!=null && khList!=null){
					// Copies an address onto each order from the first customer whose code matches
					// its customer id; orders with no match keep their current address. This costs
					// orders × customers comparisons.
					for(int i=0; i< dsdhList.size(); i++){
						DonhangList dh = dsdhList.get(i);
						for(int j=0;j<khList.size();j++){
							KhachHang kh = khList.get(j);
							if (dh.getKhId().equals(kh.getMaKh())){
								dh.setDiaChi(kh.getDiachi());
								break;
							}
						}
					}
					for(int i=0; i< dsdhList.size(); i++){
						Log.d("DonHangListActivity.LoadDonHang",dsdhList.get(i).toString());
					}
				}
    		}else{	
    			// Load du lieu Offline
    			dsdhList = DonhangList.getDonhangList_Offline(this,info,"");
    		}
    }
    
    /**
     * Converts a dp value to pixels. At density 2.0, 10 dp returns 20 px.
     */
    public float dip2px(float dip)
    {
        Resources r = getResources();
        float px = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dip,
        r.getDisplayMetrics()
        );
        return px;
    }
    
    
    private Handler uiCallback = new Handler() {
		public void handleMessage(Message msg) {
			// Redraws every order with no customer filter, whatever the spinner currently shows.
			TaoGiaoDien(dsdhList,"");
			if(dsdhList.size() <=0)
            {
                ThongBao("Không có đơn hàng nào trong ngày.");
            }
			closeDialog();		
		}
	};
	
	public void TaoGiaoDien(List<DonhangList> dsdhList,String khId){
		// Clears all rows first. An empty `khId` adds every order; otherwise only orders whose
		// `getKhId` equals `khId` are added.
		mainLayout.removeAllViews();
		for (int i=0; i< dsdhList.size(); i++)		
		{
			DonhangList dsdh = dsdhList.get(i);
			if(khId.length()<=0){
				createANewRow(dsdh);
			}else{
				if (dsdh.getKhId().equals(khId)){
					createANewRow(dsdh);
				}
			}
		}
	}
	
	public void createANewRow(DonhangList dhl)
    {
        DonHangRow row = new DonHangRow(this,info,donhangRid++,dhl);
        row.attachTo(mainLayout);
    }
}
