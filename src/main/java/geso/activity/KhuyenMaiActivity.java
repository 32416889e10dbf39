/*
 * Shows the promotion programmes for an order as one KhuyenMaiRow per entry of
 * NhapDonHangActivity.ctkmList, and lets the user recompute or accept them. onCreate reads the
 * order context from the intent extras and captures layout params from sample views. It then runs
 * initData, which numbers the shared list and sets checkDung, and initCtkm, which rebuilds the
 * rows. "Điều chỉnh" builds a scheme#stt#id sort string and recomputes the list on a worker
 * thread; apKmCallback then rebuilds the rows on the UI thread. Save validates every row, sets two
 * static flags on NhapDonHangActivity and finishes. setDangXuLy brackets every operation, so the
 * buttons stay disabled while work runs.
 */
package geso.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import geso.best.pdabibica.R;
import geso.info.MainInfo;
import geso.model.Ctkhuyenmai;
import geso.model.KhuyenMai;
import geso.model.SanPham;
import geso.view.KhuyenMaiRow;

import java.util.ArrayList;
import java.util.List;

public class KhuyenMaiActivity extends Activity
{
	Button backBtn;
	Button dieuchinhBtn;
	Button saveBtn;
	TextView clickHuy;
	boolean TEST_MODE=false;
	/**
	 * Busy flag read by both button handlers, so a tap while a computation or save is running is
	 * ignored; it only changes through setDangXuLy.
	 */
	boolean dangXuLy=false;
	boolean coTheHuy=false;
	int OVERTIME=10000;
	String ngaynhap="";
	String khId="";
	String dhId="";
	String chietkhau="";
	public RelativeLayout warningLayout;
	/**
	 * True when any promotion reports getDungSanpham2() equal to "1"; while set, saving is refused
	 * and warningLayout is shown until a recompute clears it.
	 */
	public boolean checkDung=false;
	public LinearLayout wrapLayout;
	public LinearLayout mainLayout;
	public LinearLayout loadingLayout;
	MainInfo info;
	/**
	 * Layout params taken from the sample views in onCreate; the same instances are handed to
	 * every KhuyenMaiRow.
	 */
	ViewGroup.LayoutParams kmParam;
	ViewGroup.LayoutParams contentParam;
	RelativeLayout.LayoutParams diengiaiParam;
	RelativeLayout.LayoutParams btnUpParam;
	RelativeLayout.LayoutParams sttParam;
	ViewGroup.LayoutParams spListParam;
	ViewGroup.LayoutParams spParam;
	RelativeLayout.LayoutParams spTenParam;
	RelativeLayout.LayoutParams spSlParam;
	/**
	 * Holds the same list object as NhapDonHangActivity.ctkmList (or a new empty list when that is
	 * null), so the renumbering in initData changes the shared entries.
	 */
	public List<Ctkhuyenmai> ctkmList=null;
	boolean isSampling=false;
	boolean isDonHangle=false;
	public List<KhuyenMaiRow> rows=null;
	ProgressDialog dialog=null;
	public static boolean runOnline=false;
	
	/**
	 * Passing true disables both action buttons, hides wrapLayout and starts the timer; passing
	 * false re-enables them. The timer must already be constructed, which onCreate ensures by
	 * building it before its first call here.
	 */
	public void setDangXuLy(boolean _dangxuly)
	{
		dangXuLy=_dangxuly;
		dieuchinhBtn.setEnabled(!_dangxuly);
		saveBtn.setEnabled(!_dangxuly);
		wrapLayout.setVisibility(_dangxuly?View.GONE:View.VISIBLE);
		if (_dangxuly)
		{
			coTheHuy=true;
			timer.start();
		}
	}
	
    @Override
	public void onCreate (Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
		setContentView(R.layout.khuyenmai);
		
		//----------- get the transfered data from the old activity --------------
		//------------------------------------------------------------------------
		try
		{
			// A missing string extra makes toString throw; the catch only logs it, so later fields
			// keep their defaults. For example, if "ChietKhau" is absent, info, dhId and khId are
			// set, but ngaynhap stays "" and both flags stay false.
			Bundle extras = getIntent().getExtras();  
            info = (MainInfo) extras.getSerializable("info");
            runOnline=info.runOnline;
            dhId= extras.getCharSequence("SoDonHang").toString();
            khId= extras.getCharSequence("khId").toString();
            chietkhau= extras.getCharSequence("ChietKhau").toString();
            ngaynhap= extras.getCharSequence("ngaynhap").toString();
            isDonHangle=extras.getBoolean("IsDonHangLe");
            isSampling=extras.getBoolean("IsSampling");
		}
		catch(Exception ex)
		{
			
			Log.d("DonHangListActivity", "Exception Message = " + ex.getMessage());
		}
		
		// if no parameter was passed from the old activity --> finish this activity
		if (info==null)
		{
			// finish() does not end onCreate, so the view setup below still runs after it.
			finish();
		}
		
		wrapLayout=(LinearLayout) this.findViewById(R.id.wrapLayout);
		mainLayout=(LinearLayout) this.findViewById(R.id.mainLayout);
		loadingLayout=(LinearLayout) this.findViewById(R.id.loadingLayout);
		warningLayout=(RelativeLayout) this.findViewById(R.id.warningLayout);		
		clickHuy=(TextView) this.findViewById(R.id.clickHuy);
		
		rows=new ArrayList<KhuyenMaiRow>();
		kmParam=this.findViewById(R.id.sampleKhuyenMai).getLayoutParams();
		contentParam=this.findViewById(R.id.sampleKMHeader).getLayoutParams();
		diengiaiParam=(RelativeLayout.LayoutParams) this.findViewById(R.id.sampleDiengiai).getLayoutParams();
		btnUpParam=(RelativeLayout.LayoutParams) this.findViewById(R.id.sampleBtnUp).getLayoutParams();
		sttParam=(RelativeLayout.LayoutParams) this.findViewById(R.id.sampleStt).getLayoutParams();
		spListParam=this.findViewById(R.id.sampleSpList).getLayoutParams();
		spParam=this.findViewById(R.id.sampleSp).getLayoutParams();
		spTenParam=(RelativeLayout.LayoutParams) this.findViewById(R.id.sampleSpTen).getLayoutParams();
		spSlParam=(RelativeLayout.LayoutParams) this.findViewById(R.id.sampleSpSl).getLayoutParams();
		
		// In addRule, RelativeLayout.TRUE switches the rule on. These params come
		// from the sample views, and the same instances are passed to every row.
		diengiaiParam.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
		diengiaiParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
		diengiaiParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
		
		spTenParam.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
		spTenParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
		
		spSlParam.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
		spSlParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
		
		// Total time and interval are both OVERTIME (10000 ms); only onFinish does anything,
		// setting coTheHuy once the period has elapsed.
		timer=new CountDownTimer(OVERTIME,OVERTIME) {
			@Override
			public void onTick(long millisUntilFinished) {
			}
			@Override
			public void onFinish() {
				coTheHuy=true;
			} 
		};
		
		//----------- create and set event for backBtn --------------
		//------------------------------------------------------------------------
		backBtn=(Button) this.findViewById(R.id.btnBack);
		backBtn.setOnClickListener(new View.OnClickListener (){
			@Override
			public void onClick(View v) {
				finish();	}	});
		
		//----------- create and set event for dieuchinhBtn --------------
		//------------------------------------------------------------------------
		dieuchinhBtn=(Button) this.findViewById(R.id.btnDieuChinh);
		dieuchinhBtn.setOnClickListener(new View.OnClickListener (){
			@Override
			public void onClick(View v) {
				if (!dangXuLy) {
					setDangXuLy(true);
					DieuChinhKhuyenMai();
				}
			}	});
		//----------- create and set event for saveBtn --------------
		//------------------------------------------------------------------------
		saveBtn=(Button) this.findViewById(R.id.btnSave);
		saveBtn.setOnClickListener(new View.OnClickListener (){
			@Override
			public void onClick(View v) {
				if (!dangXuLy) {
					setDangXuLy(true);
					LuuKhuyenMai();
				}
			}	});
		
		//----------- create and set clickHuy event  --------------
		//------------------------------------------------------------------------
		clickHuy.setOnClickListener(new View.OnClickListener (){
			@Override
			public void onClick(View v) {
				setDangXuLy(false);
			}	});
		
		// The busy state is entered before the rows are built; initCtkm ends it. initData must run
		// first because initCtkm iterates ctkmList and reads checkDung.
		setDangXuLy(true);
		initData();
		initCtkm();
	}
	
    /**
     * Checks each row in order. If a row's total exceeds its maxTongLuong, or if it is a
     * batkytrong row with no quantities selected, the method shows the 1-based row number and
     * stops. Rows before the failing one have already had updateKhuyenMai applied. When every row
     * passes, both branches set the same two static flags and finish.
     */
    public void LuuKhuyenMai()
    {
        if (!checkDung)
        {
            for (int i=0;i<rows.size();i++)
            {
                if (!rows.get(i).checkTongLuong())
                {
                    ThongBao("Lỗi","Tổng lượng sản phẩm CTKM " + (i+1) + " vượt quá số lượng cho phép ("+rows.get(i).maxTongLuong+")");
                    setDangXuLy(false);
                    return;
                }
                rows.get(i).updateKhuyenMai();
    			if (rows.get(i).batkytrong)
    			{
    				if (rows.get(i).khuyenmai.getSanpham2Selected().length()==0)
    				{
    					ThongBao("Lỗi","Bạn chưa nhập số lượng sản phẩm cho CTKM "+ (i+1));
                        setDangXuLy(false);
    					return;
    				}
    			}
    		}
    		if (dhId!=null&&dhId.trim().length()>0)
    		{
                NhapDonHangActivity.apKmF=true;
                NhapDonHangActivity.needToReload=true;
    			KhuyenMaiActivity.this.finish();
    		}
    		else
    		{
                NhapDonHangActivity.apKmF=true;
                NhapDonHangActivity.needToReload=true;
    			KhuyenMaiActivity.this.finish();
    		}
    		return;
    	}
    	else
    	{
    		// Reached while checkDung is set; only a recompute, through initData, can clear it.
    		ThongBao("Lỗi","Có chương trình khuyến mại dùng chung sản phẩm. Bạn phải nhấn 'Điều Chỉnh' trước !");
            setDangXuLy(false);
    		return;
    	}
    }
    /**
     * Builds one entry per promotion as scheme#stt#tkmId joined by ';'. An stt that converts to an
     * empty string becomes "1000". For example, two entries (A, 0, 5) and (B, 1, 7) give
     * "A#0#5;B#1#7".
     */
    public void DieuChinhKhuyenMai()
    {
    	if (dialog!=null)
    	{
    		dialog.dismiss();
    	}
    	dialog=ProgressDialog.show(this, "Xử lý...", "Đang xử lý chương trình, vui lòng chờ...", true,true);
    	
    	String chuoiSort="";
    	for (int i=0;i<ctkmList.size();i++)
		{
			String stt=String.valueOf(ctkmList.get(i).getSTT());
			if (stt.trim().length()<=0)
			{
				stt="1000";
			}
			chuoiSort+=ctkmList.get(i).getScheme()+"#"+stt+"#"+ctkmList.get(i).getTkmId()+";";
		}
		if (chuoiSort.length()>0)
		{
			// Drops the trailing ';'; an empty list leaves chuoiSort empty.
			chuoiSort=chuoiSort.substring(0,chuoiSort.length()-1);
		}
		// scheme#stt#ctkmid
    	
    	if (dhId.trim().length()>0)
		{
			ApKhuyenMai(NhapDonHangActivity.dh_spList, chuoiSort);
		}
		else
		{
			ApKhuyenMai(NhapDonHangActivity.dh_spList, chuoiSort);
		}
    }
	
    /**
     * Replaces any open progress dialog, then runs getKhuyenMai off the UI thread. The handler is
     * then signalled, and it was created with the activity on the main thread, so the result is
     * handled there.
     */
    public void ApKhuyenMai(final List<SanPham> spList,final String chuoiSort)
    {
    	if(dialog!=null) 
    		dialog.dismiss();
    	dialog = ProgressDialog.show(this, "Xử lý...", "Đang kiểm tra khuyến mại, vui lòng chờ...", true,true);
    	Thread thrd = new Thread(){  
			public void run(){
				Looper.prepare(); //For Preparing Message Pool for the child Thread
				getKhuyenMai(spList, chuoiSort); 
				apKmCallback.sendEmptyMessage(0);	
				Looper.myLooper().quitSafely(); //loop() then delivers what is queued and the thread ends
				Looper.loop(); //Loop in the message queue
			}
    	};
    	thrd.start();
    	
    }
    /** Handler của ApKhuyenMai*/
	private  Handler apKmCallback = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(dialog!=null)
				dialog.dismiss();
			if((NhapDonHangActivity.ctkmList != null && NhapDonHangActivity.ctkmList.size()>0) ||
					(NhapDonHangActivity.ctkmList != null && NhapDonHangActivity.ctkmList.size()>0))
			{
				initData();
				initCtkm();
			}
			else
			{
				ThongBao("Thông báo","Không có chương trinh khuyến mại nào cho đơn hàng theo điều kiện bạn chọn.");
                setDangXuLy(false);
			}
		}
	};
    /**
     * Calls the online or the offline query depending on runOnline, always passing "1" as
     * dieuchinh. Both branches store the result, which may be null, into
     * NhapDonHangActivity.ctkmList.
     */
    private void getKhuyenMai(List<SanPham> spList,String chuoiSort)
    {
        String dieuchinh="1";
        List<Ctkhuyenmai> list;
        if(runOnline)
             list = KhuyenMai.getAllKhuyenMai(info, khId, ngaynhap, spList, dieuchinh, chuoiSort, isDonHangle, isSampling,  dhId);
        else 
        	list = KhuyenMai.getAllKhuyenMai_Offline(this, info, khId, ngaynhap, spList, dieuchinh, chuoiSort, isDonHangle, isSampling, dhId);
        	
        if(dhId.trim().length()>0 )
        {
        	NhapDonHangActivity.ctkmList = list;
        }
        else 
        	NhapDonHangActivity.ctkmList = list;
    }
	
	/**
	 * Resets checkDung, then sets checkDung if any entry uses getDungSanpham2() "1". A null shared
	 * list is replaced locally by an empty one and not written back.
	 */
	private void initData()
	{
		checkDung=false;
		if (dhId.trim().length()>0)
		{
			ctkmList=NhapDonHangActivity.ctkmList;
		}
		else
		{
			ctkmList=NhapDonHangActivity.ctkmList;
		}
		
		if (ctkmList==null)
		{
			ctkmList=new ArrayList<Ctkhuyenmai>();
		}
		else
		{
			for (int i=0;i<ctkmList.size();i++)
			{
				// Each entry's STT and sort position become its list index, so the third entry
				// gets 2. The next sort string therefore reflects the current order.
				ctkmList.get(i).setSTT(i);
				ctkmList.get(i).setThutuSort(i);
				
				if (!checkDung)
				{
					if (ctkmList.get(i).getDungSanpham2().equals("1"))
					{
						checkDung=true;
					}
				}
			}
		}
	}
	
	/**
	 * Clears the views and rows before recreating them, so repeated calls do not duplicate rows.
	 * It shows the warning according to checkDung, closes any progress dialog and ends the busy
	 * state.
	 */
	private void initCtkm()
	{
		mainLayout.removeAllViews();
		rows.clear();
		
		for (int i=0;i<ctkmList.size();i++)
		{
			createANewRow(ctkmList.get(i));
		}
		
		if (checkDung)
		{
			warningLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			warningLayout.setVisibility(View.GONE);
		}
		
		if(dialog!=null)
		{
			dialog.dismiss();
		}
		setDangXuLy(false);
	}
	
	/**
	 * Shows a message whose Ok button only closes the dialog.
	 */
	private void ThongBao(String title, String body)
    {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);  
        ab.setTitle(title);
        ab.setMessage(body);
        ab.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
        	}	});
        ab.show();
    }
    
    CountDownTimer timer;
	/**
	 * Index i of rows matches index i of ctkmList, which LuuKhuyenMai relies on when it reports
	 * row numbers.
	 */
	public void createANewRow(Ctkhuyenmai km)
	{
		KhuyenMaiRow row=new KhuyenMaiRow(this,km);
		row.createRow(kmParam,contentParam,diengiaiParam,btnUpParam,sttParam,spListParam,spParam,spTenParam,spSlParam);
		rows.add(row);
	}
}
