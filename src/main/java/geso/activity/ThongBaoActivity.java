/*
 * Shows one notice held in the static thongbao field, lists its replies, posts new replies and
 * opens the notice's attached file. Network calls run off the UI thread: plain threads load
 * replies or save a reply, then post to uiTaiDanhSachTraLoiCallback or uiLuuServerCallback, while
 * LongOperation downloads the attachment into savePath and opens it with ViewFile. The showTraLoi
 * flag switches the screen between notice text and reply list and decides what btnRefresh does.
 * thongbao must be set before this activity starts, since onCreate dereferences it.
 */
package geso.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import geso.best.pdabibica.R;
import geso.model.Model;
import geso.model.ThongBao;
import geso.model.ThongBaoTraLoi;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.List;

public class ThongBaoActivity extends RootActivity 
{
	TextView textTieuDe;
	TextView textNoiDung;
	EditText txtTraLoi;
	LinearLayout layoutTraLoi;
	ScrollView scrollTraLoi;
	Button backBtn;
	Button btnTraLoi;
	Button btnXemTraLoi;
	Button btnRefresh;
	/**
	 * Static, so it is assigned from outside before launch; replies loaded for it go into the
	 * static traloiList.
	 */
	public static ThongBao thongbao;
	public static List<ThongBaoTraLoi> traloiList;
	public final static int ROW_TEXT_SIZE = 16;
	public final static int ROW_TEXT_SIZE2 = 14;
	/**
	 * Root of external storage; attachments are saved to and looked up here under the notice's
	 * file name.
	 */
	public File savePath = null;
	boolean showTraLoi=false;
	String luuResult="";
	public byte[] bytes=null;
	/**
	 * True when the attachment is already on the device, which lets Download_doInBackground skip
	 * the server call.
	 */
	public boolean fileExist=false;
	ProgressDialog progDialog = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.thongbao);

		//create folder in device to save file
		File rootPath = Environment.getExternalStorageDirectory();
		savePath = new File(rootPath+"");
		savePath.mkdirs();

        textTieuDe = (TextView) findViewById(R.id.textTieuDe);
		textNoiDung = (TextView )findViewById(R.id.textNoiDung);
		//Layout tra loi
		scrollTraLoi = (ScrollView) findViewById(R.id.layoutScrollTraLoi);
		layoutTraLoi = (LinearLayout) findViewById(R.id.layoutTraLoi);
		txtTraLoi = (EditText) findViewById(R.id.txtTraLoi);
		btnTraLoi = (Button) findViewById(R.id.btnTraLoi);
		btnTraLoi.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TraLoi();
			}
		});
		//Nut an hien
		btnXemTraLoi = (Button) findViewById(R.id.btnXemTraLoi);
		btnXemTraLoi.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(showTraLoi){
					hideTraLoi();
				}else{
					showTraLoi();
				}
			}
		});
		//button back
		backBtn = (Button) findViewById(R.id.btnBack);
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ThongBaoActivity.this.finish();
			}
		});
		//Nut refresh
		btnRefresh = (Button) findViewById(R.id.btnRefresh);
		// In reply mode this reloads the replies; in notice mode it is the attachment button and
		// downloads only when the notice names a file.
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if(showTraLoi){
					TaiDanhSachTraLoi();	
				}else{
					if(thongbao.getTenfile().equals("0") || thongbao.getTenfile().equals(""))
					{
						return;
					}
					else
					{
						LongOperation task=new LongOperation(1);
						task.execute();					
					}
				}
			}
		});
		// Runs before drawing so the screen opens in notice mode with btnRefresh hidden or
		// relabelled for the attachment.
		reset();

		HienThiThongTinThongBao();
		TaiDanhSachTraLoi();

		//cap nhat xem de khong hien thi ho thong bao
		if (!thongbao.getTrangThai().equals("1")) {
			// Marks the notice read in the background only when its status is not already "1";
			// nothing waits for the result.
			new Thread() {
				public void run() {
					thongbao.daDoc(info);
				}
			}.start();
		}
	}

	public void onStart(Bundle savedInstanceState) {
	}

	public void reset(){
		resetData();
		resetUI();
	}

	public void resetData(){

	}

	public void resetUI(){
		hideTraLoi();
	}

	public void resetUITraLoi(){
		layoutTraLoi.removeAllViews();
		layoutTraLoi.refreshDrawableState();
	}	

	public void hideTraLoi(){
		scrollTraLoi.setVisibility(View.GONE);
		// The button is hidden when the file name is "0", empty or has no dot, e.g. "report" hides
		// it while "report.pdf" shows it as the attachment button.
		if(thongbao.getTenfile().equals("0") || thongbao.getTenfile().equals("") || thongbao.getTenfile().indexOf(".")<0)
		{
			btnRefresh.setVisibility(View.GONE);
		}else
		{
			btnRefresh=Model.setBackgroundBtn(btnRefresh,R.drawable.button);
			btnRefresh.setText("XEM FILE ĐÍNH KÈM", TextView.BufferType.NORMAL);
		
		}
		showTraLoi = false;
		btnXemTraLoi.setText("Xem Các Câu Trả Lời");
	}

	public void showTraLoi(){
		scrollTraLoi.setVisibility(View.VISIBLE);
		btnRefresh.setVisibility(View.VISIBLE);
		btnRefresh.setText("Tải lại");
		showTraLoi = true;
		btnXemTraLoi.setText("Xem Nội Dung Thông Báo");
	}

	private void HienThiThongTinThongBao(){
		if (thongbao != null) {
			textTieuDe.setText(thongbao.getTieude());
			textNoiDung.setText(thongbao.getNoiDung());
		}
	}

	//tai danh sach tra loi cua thong bao
	private void TaiDanhSachTraLoi() {
		if (thongbao != null) {
			// An earlier progress dialog is dismissed first so repeated reloads never stack
			// dialogs; the new one is indeterminate and cancelable.
			if(progDialog != null) {
				progDialog.dismiss();
			}
			progDialog = ProgressDialog.show(ThongBaoActivity.this, "Xử lý...", "Đang tải thông tin trả lời, vui lòng đợi...",true,true);
			Thread thrd = new Thread() {
				public void run() {
					traloiList = thongbao.getTraLoiList(info);
					uiTaiDanhSachTraLoiCallback.sendEmptyMessage(0);
				}
			};
			thrd.start();
		}
	}
	/**
	 * Runs one background action chosen by code; only code 1 exists, which downloads the
	 * attachment and then opens it. Code 1 shows no blocking dialog, and its outcome travels
	 * through the activity's rs field, 1 for success and 0 for failure.
	 */
	private class LongOperation extends AsyncTask<String, Void, Void> {

		private int action;
		public LongOperation(int action)
		{
			this.action=action;
		}

		@Override
		protected void onPreExecute() 
		{
			if(action!=1)
			{
				Model.showDialog(ThongBaoActivity.this,"Xử lý...","Vui lòng đợi",false);
			}
			
		}
		@Override
		protected Void doInBackground(String... urls) 
		{
            
			switch(action)
			{
			case 1:
				rs=Download_doInBackground();
				break;
				
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void unused) 
		{
			if(action!=1)
			{
				Model.closeDialog();
			}
			
			switch(action)
			{
			case 1:
				if(rs>=1)
					ViewFile();
				else
					Model.ThongBao(ThongBaoActivity.this,"ThongBao","Không thể tải file:"+thongbao.getTenfile());
				break;
			}
		}
	}

	/*****************************************************************************************************/
	public int Download_doInBackground() {
		// Returns 1 when the attachment ends up on the device and 0 otherwise. An existing file is
		// reused without contacting the server, a zero-byte download counts as failure, and any
		// exception is logged and leaves 0.
		int rs=0;//that bai
		try {
			File file = fileInSavePath(thongbao.getTenfile());
			if(file == null)
				return rs = 0;//that bai
			if(file.exists()){
				fileExist = true;
			}else{
				fileExist=false;
			}
			if(!fileExist){
				bytes=thongbao.getFileContentFromServer(info);
				if(bytes.length<=0)
					return  rs = 0;//that bai
				Model.saveFileToDevice(bytes, savePath, thongbao.getTenfile());
			}
			rs=1;//thanh cong
		}
		catch(Exception ex)
		{
			ex.printStackTrace(); 
			Log.d("Thongbaoactivity","Download_doInBackground .error:"+ex.getMessage());

		}
		return rs;
	}

	/**
	 * Resolves name inside savePath and returns null when the canonical result lies outside it.
	 * With savePath /sdcard, "a.pdf" gives /sdcard/a.pdf, while "../a.pdf" gives /a.pdf and is
	 * refused. The trailing separator keeps a sibling such as /sdcard2 from passing the prefix
	 * test.
	 */
	private File fileInSavePath(String name) throws IOException {
		String base = savePath.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		File file = new File(savePath, name).getCanonicalFile();
		if (!file.getPath().startsWith(prefix)) {
			return null;
		}
		return file;
	}


	public void ViewFile() 
	{
		try{
			File file = fileInSavePath(thongbao.getTenfile());
			if(file != null && file.exists()){
				Uri path=null;

				// From API 23 a content URI is built from the FileProvider authority in resources
				// and read access is granted by the intent flag; older versions use a plain file
				// URI.
				if (Build.VERSION.SDK_INT >= 23) {
					//specify permission
					path = FileProvider.getUriForFile(context,this.getResources().getString(R.string.authoritiesstring), file);

				}
				else
				{
					path = Uri.fromFile(file);
				}

				Intent intent = new Intent(Intent.ACTION_VIEW);

				// The MIME type is guessed from the file extension so the system can pick a
				// viewer; if no app accepts it, a toast names the file.
				String mimeType = URLConnection.guessContentTypeFromName(file.getPath());
				intent.setDataAndType(path, mimeType);
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				try{
					startActivity(intent);
				}catch(ActivityNotFoundException ex)
				{
					Toast.makeText(this, "Không thể đọc định dạng file:"+thongbao.getTenfile(), Toast.LENGTH_SHORT).show();

				}
			}
		}
		catch(Exception ex)
		{
			Toast.makeText(this, "Không thể đọc định dạng file:"+thongbao.getTenfile(), Toast.LENGTH_SHORT).show();

		}
	}


	/*****************************************************************************************************/
	private Handler uiTaiDanhSachTraLoiCallback = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			if(progDialog != null) {
				progDialog.dismiss();
			}
			VeGiaoDienTraLoi();
		}
	};
	/**
	 * Rebuilds the reply list from scratch. Each non-null reply adds a bold content line and a
	 * right-aligned name and time line, both using one shared layout params object. It then
	 * scrolls to the newest reply at the bottom.
	 */
	private void VeGiaoDienTraLoi()
	{
		resetUITraLoi();
		if(traloiList != null && traloiList.size() > 0){
			for(int i = 0; i < traloiList.size(); i++){

				ThongBaoTraLoi traloi = traloiList.get(i);
				if(traloi != null){
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.setMargins(0, 5, 0, 0);
					//noi dung
					TextView textNoiDung = new TextView(this);
					textNoiDung.setLayoutParams(params);	
					textNoiDung.setPadding(5, 2, 5, 2);
					textNoiDung.setTextSize(ROW_TEXT_SIZE);
					textNoiDung.setText(traloi.getNoiDung());
					textNoiDung.setTextColor(Color.BLACK);
					textNoiDung.setTypeface(Typeface.DEFAULT_BOLD);
					//ten, thoi gian
					TextView textThoiGian = new TextView(this);
					textThoiGian.setLayoutParams(params);	
					textThoiGian.setTextSize(ROW_TEXT_SIZE2);
					// Keeps the first 19 characters of the time and replaces every "T" with a
					// space, turning an ISO-style timestamp into date and time; a value shorter
					// than 19 characters makes substring throw.
					textThoiGian.setText("(" + traloi.getTen() + " - " + traloi.getThoiGian().substring(0,19).replaceAll("T", " ") + ")");
					textThoiGian.setTextColor(Color.BLACK);
					textThoiGian.setGravity(Gravity.RIGHT);

					layoutTraLoi.addView(textNoiDung);
					layoutTraLoi.addView(textThoiGian);
				}
			}
		}
		scrollTraLoi.fullScroll(View.FOCUS_DOWN);
		layoutTraLoi.refreshDrawableState();
	}
	//tra loi
	private void TraLoi() {
		// Only an empty box is rejected; whitespace-only text passes this check and is sent
		// trimmed.
		if(txtTraLoi.getText().toString().length() <= 0){
			ThongBao("Không thể lưu", "Bạn chưa nhập câu trả lời!");
		}else{
			if(progDialog != null) {
				progDialog.dismiss();
			}
			progDialog = ProgressDialog.show(ThongBaoActivity.this, "Xử lý...", "Đang lưu thông tin, vui lòng đợi...",true,true);
			Thread thrd = new Thread() {
				public void run() {
					luuResult = thongbao.traLoi(info, txtTraLoi.getText().toString().trim());
					uiLuuServerCallback.sendEmptyMessage(0);
				}
			};
			thrd.start();		
		}
	}
	/*****************************************************************************************************/
	public int rs=0;
	/**
	 * The server's message is toasted either way; only when getTraLoiThanhCong is true is the box
	 * cleared, the replies reloaded and the reply list shown.
	 */
	private Handler uiLuuServerCallback = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			if(progDialog != null) {
				progDialog.dismiss();
			}
			Toast.makeText(ThongBaoActivity.this,luuResult,Toast.LENGTH_LONG).show();
			if (thongbao.getTraLoiThanhCong()) 
			{ 
				txtTraLoi.setText("");
				TaiDanhSachTraLoi();
				showTraLoi();
			}
		}
	};

	@Override
	public void ThongBao(String title,String message)
	{
		Dialog dialog = new AlertDialog.Builder(ThongBaoActivity.this).setIcon(0).setTitle(title)
		.setPositiveButton("OK", null).setMessage(message).create();
		dialog.show();
	}
}
