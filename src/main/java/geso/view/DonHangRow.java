/*
 * Builds one row of the order list: a left icon button, a three-line text column (order id and
 * customer, address, formatted total) and a right arrow button, all in one horizontal layout. The
 * order's trimmed status string decides what the row does. Status "0" lets the left button cancel
 * the order and a tap on the row open it for editing. Statuses "1" to "3" only swap the left icon
 * and open a read-only view. Each action shows a progress dialog and runs server or local-database
 * work on a new thread, and an empty message to a Handler then finishes on the thread that built
 * the row. Loaded products and promotions reach the next activity through that activity's static
 * fields.
 */
package geso.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import geso.activity.DonHangListActivity;
import geso.activity.HienThiDonHangActivity;
import geso.activity.NhapDonHangActivity;
import geso.best.pdabibica.R;
import geso.info.MainInfo;
import geso.model.DonhangList;
import geso.model.KhuyenMai;
import geso.model.Model;
import geso.model.SanPham;

import java.text.DecimalFormat;

public class DonHangRow
{
	public static final int ROW_TEXT_SIZE = 18;
	/**
	 * Widths here and below are passed straight to LayoutParams, so they are raw pixels, not
	 * density-independent units.
	 */
	private static int REMOVE_BUTTON_SIZE = 60;
	private static int RIGHT_BUTTON_SIZE = 70;
	
	public int id;
	public DonhangList donhang;
	public DonHangListActivity activity;
	MainInfo info;
	
	public LinearLayout wrapLayout;
	public LinearLayout mainLayout;
	public Button btnRemove;
	public Button btnRight;
	public TextView txtTen;
	public TextView txtDiaChi;
	public TextView txtSotien;
	public ProgressDialog progDialog;
	/**
	 * Written by the cancel worker thread and read by uiDeleteCallback after its message arrives.
	 * It is expected to hold a status in slot 0, where "1" means success, and a message in slot 1.
	 */
	public String[] result;
	public DonHangRow(DonHangListActivity activity, MainInfo info, int id, DonhangList dh ) 
	{
		this.activity = activity;
		this.info = info;
		this.id = id;
		this.donhang = dh;
		wrapLayout = new LinearLayout(activity);
		btnRemove = new Button(activity);
		mainLayout = new LinearLayout(activity);
		txtTen = new TextView(activity);
		txtDiaChi = new TextView(activity);
		txtSotien = new TextView(activity);
		btnRight = new Button(activity);
		
		wrapLayout.addView(btnRemove);
		wrapLayout.addView(mainLayout);
		wrapLayout.addView(btnRight);
		
		mainLayout.addView(txtTen);
		mainLayout.addView(txtDiaChi);
		mainLayout.addView(txtSotien);
		
		LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		wrapParams.setMargins(5, 0, 5, 5);
		wrapLayout.setLayoutParams(wrapParams);	
		wrapLayout.setOrientation(LinearLayout.HORIZONTAL);
		wrapLayout.setBackgroundResource(R.drawable.border4);
		wrapLayout.setPadding(5,5,5,5);
		
		LinearLayout.LayoutParams removeParams = new LinearLayout.LayoutParams(REMOVE_BUTTON_SIZE,REMOVE_BUTTON_SIZE);
		btnRemove.setLayoutParams(removeParams);
		btnRemove = Model.setBackgroundBtn(btnRemove, R.drawable.trash);
		
		// The text column takes whatever width the two fixed-size buttons and the row's margins and
		// padding (5 on each side) leave, so all three fit on one line. For example, a screenWidth
		// of 480 leaves 480 - 60 - 70 - 20 = 330.
		LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(activity.screenWidth-REMOVE_BUTTON_SIZE-RIGHT_BUTTON_SIZE-20,LinearLayout.LayoutParams.WRAP_CONTENT);
		mainLayout.setLayoutParams(mainParams);	
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		

		LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(RIGHT_BUTTON_SIZE,LinearLayout.LayoutParams.FILL_PARENT);
		btnRight.setLayoutParams(rightParams);
		btnRight = Model.setBackgroundBtn(btnRight, R.drawable.right);
		
		LinearLayout.LayoutParams tenParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		txtTen.setLayoutParams(tenParams);
		txtTen.setTextColor(Color.BLACK);
		txtTen.setTypeface(null, Typeface.BOLD);
		txtTen.setBackgroundColor(Color.TRANSPARENT);
		txtTen.setTextSize(ROW_TEXT_SIZE);
		
		LinearLayout.LayoutParams diaChiParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		txtDiaChi.setLayoutParams(diaChiParams);
		txtDiaChi.setTextColor(Color.BLACK);
		txtDiaChi.setTypeface(null, Typeface.BOLD);
		txtDiaChi.setBackgroundColor(Color.TRANSPARENT);
		txtDiaChi.setTextSize(ROW_TEXT_SIZE);
		
		LinearLayout.LayoutParams sotienParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		txtSotien.setLayoutParams(sotienParams);
		txtSotien.setTextColor(Color.parseColor("#AA0000"));
		txtSotien.setTypeface(null, Typeface.BOLD);
		txtSotien.setBackgroundColor(Color.TRANSPARENT);
		txtSotien.setTextSize(ROW_TEXT_SIZE);
		
		DecimalFormat formatter = new DecimalFormat("#,###,###");
		
		txtTen.setText(dh.getId()+" - " + dh.getKhachhang());
		txtDiaChi.setText(dh.getDiaChi());
		// The total is parsed as a double before formatting, so a null or non-numeric total makes
		// this constructor throw instead of building the row.
		txtSotien.setText(Model.df0.format(Double.parseDouble(dh.getTonggiatri()))  +  " đ");
		String trangthai = dh.getTrangthai();
		// A null status becomes empty and surrounding spaces are dropped, so " 1 " still matches
		// "1" below.
		trangthai = (trangthai == null) ? "" : trangthai.trim();
		View.OnClickListener updateListener = new View.OnClickListener() {
			public void onClick(View v) {
				UpdateDonHang();
			}
		};
		
		View.OnClickListener displayListener = new View.OnClickListener() {
			public void onClick(View v) {
				DisplayDonHang();
			}
		};
		// Only status "0" gets a listener on the left button. A status outside "0" to "3",
		// including empty, leaves the row with no click listener and the default trash icon with
		// no action.
		if(trangthai.equals("0")){
			btnRemove.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					DeleteDonHang();
				}
			});
			wrapLayout.setOnClickListener(updateListener);
		}
		else if(trangthai.equals("1")){
			wrapLayout.setOnClickListener(displayListener);
			btnRemove = Model.setBackgroundBtn(btnRemove, R.drawable.key);
		}
		else if(trangthai.equals("2")){
			wrapLayout.setOnClickListener(displayListener);
			btnRemove = Model.setBackgroundBtn(btnRemove, R.drawable.deleted);
		}
		else if(trangthai.equals("3")){
			wrapLayout.setOnClickListener(displayListener);
			btnRemove = Model.setBackgroundBtn(btnRemove, R.drawable.xuatkho);
		}
	}
	
	/**
	 * Any exception from addView is swallowed. For example, adding a row whose layout already has
	 * a parent throws IllegalStateException, which is ignored, so the row stays in its first
	 * container.
	 */
	public void attachTo(LinearLayout ll)
	{
		try{
			 ll.addView(wrapLayout);
		}catch(Exception ex){}
		
	}
	/**
	 * The confirmation only appears when a current customer is set, its id equals the order's
	 * customer id and its davt is not "2". Otherwise the tap does nothing and shows no message.
	 */
	private void DeleteDonHang()
	{
		boolean xoa = true;
		if(info.currentKh == null || !info.khId.equals(donhang.getKhId()) || 
				info.currentKh.davt.equals("2"))
			xoa= false;
		if(xoa)
		{
			AlertDialog.Builder ab =new AlertDialog.Builder(activity);
			ab.setTitle("Thông Báo");
			ab.setMessage("Bạn có chắc chắn muốn hủy đơn hàng không?");
		    ab.setPositiveButton("Có", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id)
					{
						_DeleteDonHang();
					}
		    } ).setNegativeButton("Không", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {		            
		             dialog.cancel();
		        }
		    });
			
			ab.show();
		}
	}
	
	/**
	 * A previous progress dialog is cancelled before a new one is shown. The dialog is cancelable,
	 * but backing out of it does not stop the thread, so the handler still runs and may reload the
	 * list.
	 */
	private void _DeleteDonHang()
	{
		if (progDialog != null) {
			progDialog.cancel();
		}
		progDialog = ProgressDialog.show(activity, "Xử lý...",
				"Đang hủy đơn hàng, vui lòng đợi...", true, true);
		Thread thrdDelete = new Thread() {
			public void run() {
				XoaDonHang();
				uiDeleteCallback.sendEmptyMessage(0);
			}
		};
		thrdDelete.start();
	}
	
	/**
	 * Runs on the worker thread. runOnline picks the server call or the offline variant, and
	 * either one replaces result.
	 */
	private void XoaDonHang()
	{
		if(activity.runOnline)
			result = donhang.HuyDonHang(info);
		else
			result = donhang.HuyDonHang_Offline(this.activity,info);
	}
	
	/**
	 * A null result or one with fewer than two entries gets a generic error. Slot 0 equal to "1"
	 * reloads the list through the activity, which rebuilds the rows. Any other status shows slot
	 * 1 as the error text.
	 */
	private Handler uiDeleteCallback = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if (progDialog != null) {
				progDialog.dismiss();
			}
			if (result == null || result.length<2) {
				ThongBao("Lỗi", "Xảy ra lỗi khi hủy đơn hàng!");
				return;
			}
			if (result[0].equals("1")) {
				activity.LoadDonHangList();
			} else {
				ThongBao("Lỗi", result[1]);
			}
		}
	};
	
	/**
	 * Unlike _DeleteDonHang, this does not cancel an earlier progress dialog before assigning a
	 * new one.
	 */
	private void UpdateDonHang(){

		
		
		progDialog = ProgressDialog.show(activity, "Xử lý...",
				"Đang tải thông tin đơn hàng, vui lòng đợi...", true, true);
		InitThongTinDonHang();
	}
	
	private void InitThongTinDonHang()
	{		
		Thread thrdInit = new Thread() {
			public void run() {				
				initDonHang();
				uiInit_DhCallback.sendEmptyMessage(0);
			}
		};
		thrdInit.start();
	}
	
	/**
	 * Runs on the worker thread. It must finish writing both static lists before uiInit_DhCallback
	 * reads them, which holds because the message is sent only after this returns.
	 */
	private void initDonHang()
	{
		if(activity.runOnline)
		{
			NhapDonHangActivity.dh_spList = SanPham.initSanpham2(info,donhang);
			NhapDonHangActivity.ctkmList = KhuyenMai.getAllKhuyenMai_TheoDH(info, donhang);
		}
		else{
			NhapDonHangActivity.dh_spList = SanPham.initSanpham2_Offline(this.activity,info,donhang);
			NhapDonHangActivity.ctkmList = KhuyenMai.getAllKhuyenMai_TheoDH_Offline(activity, info, donhang);
		}
	}
	/**
	 * Same as initDonHang, but it fills HienThiDonHangActivity's static lists, which
	 * uiInit_Dh_DisplayCallback checks.
	 */
	private void initDonHangDisplay()
	{
		if(activity.runOnline)
		{
			HienThiDonHangActivity.dh_spList = SanPham.initSanpham2(info,donhang);
			HienThiDonHangActivity.ctkmList = KhuyenMai.getAllKhuyenMai_TheoDH(info, donhang);
		}
		else{
			HienThiDonHangActivity.dh_spList = SanPham.initSanpham2_Offline(this.activity,info,donhang);
			HienThiDonHangActivity.ctkmList = KhuyenMai.getAllKhuyenMai_TheoDH_Offline(activity, info, donhang);
		}
	}
	/**
	 * Dismisses the dialog and opens the editor only when the load succeeded. capnhat uses the
	 * same customer rule as DeleteDonHang. For example, with no current customer capnhat is "0",
	 * but the editor still opens if the lists loaded.
	 */
	private Handler uiInit_DhCallback = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			if (progDialog != null) 
			{
				progDialog.dismiss();
			}
			String capnhat = "1";
			if (info.currentKh == null || !info.khId.equals(donhang.getKhId()) 
					|| info.currentKh.davt.equals("2"))
				capnhat = "0";
			// An empty product list or a promotion list marked error counts as a failed load, so the
			// editor is not opened.
			if (NhapDonHangActivity.dh_spList.size() > 0
					&& !(NhapDonHangActivity.ctkmList.size() == 1 && NhapDonHangActivity.ctkmList.get(0).error)) 
			{				
				Log.d("DonHangRow.uiInit_DhCallback", "dh = " + donhang);				
				Intent intent = new Intent(activity,
						NhapDonHangActivity.class);
		    	intent.putExtra("ddkdId",info.ddkdId);
				intent.putExtra("info", info);
				intent.putExtra("dhId", donhang.getId());
				intent.putExtra("khId", donhang.getKhId());
				intent.putExtra("ChietKhau", donhang.getChietKhau_F());
				intent.putExtra("NgayDonHang",donhang.getNgayDonHang());
				intent.putExtra("capnhat", capnhat);
				// These are static fields, so the values set here stay in force for later launches
				// of the editor until something reassigns them.
				NhapDonHangActivity.isNew = false;
				NhapDonHangActivity.runOnline = activity.runOnline;
				NhapDonHangActivity.apKmF = false;
				NhapDonHangActivity.checkTk = false;
				activity.startActivity(intent);				
			} 
			else 
			{
				ThongBao("Thông Báo",
						"Không thể tạo khởi tạo thông tin đơn hàng.\nVui lòng thử lại sau.");
			}
		}
	};
	
	private void DisplayDonHang(){

		progDialog = ProgressDialog.show(activity, "Xử lý...",
				"Đang tải thông tin đơn hàng, vui lòng đợi...", true, true);
		InitThongTinDonHangDisplay();
	}
	private Handler uiInit_Dh_DisplayCallback = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			if (progDialog != null) 
			{
				progDialog.dismiss();
			}
			// Uses the same success test as the editor path: at least one product, and not a
			// single promotion entry flagged error.
			if (HienThiDonHangActivity.dh_spList.size() > 0
					&& !(HienThiDonHangActivity.ctkmList.size() == 1 && HienThiDonHangActivity.ctkmList.get(0).error)) 
			{
				Log.d("DonHangRow.uiInit_Dh_DisplayCallback", "dh = " + donhang);
				
				Intent intent = new Intent(activity,
						HienThiDonHangActivity.class);
				intent.putExtra("info", info);
				intent.putExtra("SoDonHang",donhang.getId());
				intent.putExtra("ddkdId",info.ddkdId);
				intent.putExtra("khId", donhang.getKhId());
				intent.putExtra("ChietKhau", donhang.getChietKhau_F());
				intent.putExtra("ngaynhap", donhang.getNgayDonHang());
				// The read-only screen is opened with display set to "1". It also gets the order
				// id as SoDonHang and the date as ngaynhap, unlike the editor's extras.
				intent.putExtra("display", "1");
				HienThiDonHangActivity.runOnline = activity.runOnline;
				HienThiDonHangActivity.apKmF = false;
				HienThiDonHangActivity.checkTk = false;
				activity.startActivity(intent);				
			} 
			else 
			{
				ThongBao("Thông Báo",
						"Không thể tạo khởi tạo thông tin đơn hàng.\nVui lòng thử lại sau.");
			}
		}
	};
	private void InitThongTinDonHangDisplay()
	{		
		Thread thrdInit = new Thread() {
			public void run() {				
				initDonHangDisplay();
				uiInit_Dh_DisplayCallback.sendEmptyMessage(0);
			}
		};
		thrdInit.start();
	}
	
	/**
	 * A string that splits into anything other than three parts comes back unchanged. For example,
	 * a string with no "-" is one part and is returned as is, and a null argument throws.
	 */
	public static String getVNDate(String dateStr)
	{	// reverses the three "-"-separated parts, e.g. yyyy-MM-dd => dd-MM-yyyy
		String result = dateStr;		
		String[] parts = dateStr.split("-");
		if (parts.length == 3) {
			result = parts[2] + "-" + parts[1] + "-" + parts[0];
		}
		return result;
	}
	
	/**
	 * Builds and shows a dialog with no icon whose OK button only closes it. It must run on the UI
	 * thread, which is why it is called only from the click paths and the handlers.
	 */
	public void ThongBao(String tieude, String noidung)
	{
		Dialog foundNothingDlg = new AlertDialog.Builder(activity).setIcon(0)
				.setTitle(tieude).setPositiveButton("OK", null)
				.setMessage(noidung).create();
		foundNothingDlg.show();
	}
	
}
