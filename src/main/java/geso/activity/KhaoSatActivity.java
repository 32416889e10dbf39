package geso.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import geso.best.pdabibica.R;
import geso.model.KhaoSat;
import geso.model.KhaoSatCauHoi;
import geso.model.KhaoSatDapAn;
import geso.model.KhaoSatKhachHang;
import geso.model.KhaoSatThucHien;

import java.util.ArrayList;
import java.util.List;

/**
 * Survey screen for the survey in the static khaosat field. It switches between a customer-details
 * panel and an answer panel that shows one question at a time, then sends the customer and all
 * answers to the server in one save.
 */
public class KhaoSatActivity extends RootActivity
{
	Button backBtn;
	
	/**
	 * This must be set before the activity starts, because onCreate reads it. If it is null, no
	 * questions load and the save button stays disabled.
	 */
	public static KhaoSat khaosat;					// Đối tượng khảo sát
	List<KhaoSatCauHoi> cauhoiList;			// Danh sách các câu hỏi của đối tượng khảo sát
	List<KhaoSatThucHien> thuchienList;		// Danh sách các thực hiện đối tượng khảo sát (danh sách câu trả lời khảo sát)
	KhaoSatKhachHang khaoSatKhachHang;		// Đối tượng chứa thông tin khách hàng và thực hiện khảo sát
	int current;							// Vị trí câu hỏi hiện tại
	boolean showInfo;						// Trạng thái hiển thị (đang hiện thông tin khách hàng hay câu hỏi)
	
	TextView textTieuDe, textDienGiai, textBoPhan, textSoCauHoi;	// Thông tin chung về khảo sát
	Button btnLuu;											// Nút lưu kết quả
	ImageButton btnInfo;									// Nút điều khiển để hiển thị/ẩn thông tin khảo sát và hiển thị thông tin khách hàng
	ImageButton btnPrevious;								// Nút điều khiển câu hỏi trước
	ImageButton btnNext;									// Nút điều khiển câu hỏi tiếp theo
	LinearLayout layoutThongTinKhachHang, layoutTraLoi;		// Layout chứa thông tin khách hàng, và layout chứa câu trả lời
	TextView textCauHoiSo, textNoiDungCauHoi, textHuongDanTraLoi;		// Thông tin chung câu hỏi
	EditText txtTraLoi;			// Kiểm soát textview cho câu trả lời kiểu text!
	Spinner spLuaChon;			// Kiểm soát spinner cho câu trả lời kiểu lựa chon
	CheckBox chkLuaChon1, chkLuaChon2, chkLuaChon3, chkLuaChon4, chkLuaChon5;		// Kiểm soát các checkbox cho câu trả lời kiểu nhiều lựa chọn
	EditText txtTen, txtSodienthoai, txtDiachi, txtTuoi, txtDoituong, txtMuctieu, txtThunhap;	// Kiểm soát các textbox của các thông tin khách hàng
	Spinner spinnerGioitinh;
	
	String errMsg = "";			// Lưu lỗi khi kiểm tra lưu
	String cacCauChuaTraLoi = "";	// Lưu các câu chưa trả lơi khi kiểm tra lưu
	String luuResult = "";			// Lưu kết quả trả về khi lưu kết quả khảo sát
	
	ProgressDialog progDialog = null;	// Đối tượng hiện dialog đợi

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Show the user interface
		setContentView(R.layout.khaosattaomoi);
		textTieuDe = (TextView) findViewById(R.id.textTieuDe);
		textDienGiai = (TextView) findViewById(R.id.textDienGiai);
		textBoPhan = (TextView) findViewById(R.id.textBoPhan);
		textSoCauHoi = (TextView) findViewById(R.id.textSoCauHoi);
		btnLuu = (Button) findViewById(R.id.btnLuu);
		btnInfo = (ImageButton) findViewById(R.id.btnInfo);
		btnPrevious = (ImageButton) findViewById(R.id.btnPrevious);
		btnNext = (ImageButton) findViewById(R.id.btnNext);
		layoutThongTinKhachHang = (LinearLayout) findViewById(R.id.layoutThongTinKhachHang);
		txtTen = (EditText) findViewById(R.id.txtTen);
		txtSodienthoai = (EditText) findViewById(R.id.txtSodienthoai);
		txtDiachi = (EditText) findViewById(R.id.txtDiachi);
		txtTuoi = (EditText) findViewById(R.id.txtTuoi);
		txtDoituong = (EditText) findViewById(R.id.txtDoituong);
		txtMuctieu = (EditText) findViewById(R.id.txtMuctieu);
		txtThunhap = (EditText) findViewById(R.id.txtThunhap);
		spinnerGioitinh = (Spinner) findViewById(R.id.spinnerGioitinh);
		layoutTraLoi = (LinearLayout) findViewById(R.id.layoutTraLoi);
		textCauHoiSo = (TextView) findViewById(R.id.textCauHoiSo);
		textNoiDungCauHoi = (TextView) findViewById(R.id.textNoiDungCauHoi);
		textHuongDanTraLoi = (TextView) findViewById(R.id.textHuongDanTraLoi);
		txtTraLoi = (EditText) findViewById(R.id.txtTraLoi);
		spLuaChon = (Spinner) findViewById(R.id.spLuaChon);
		chkLuaChon1 = (CheckBox) findViewById(R.id.chkLuaChon1);
		chkLuaChon2 = (CheckBox) findViewById(R.id.chkLuaChon2);
		chkLuaChon3 = (CheckBox) findViewById(R.id.chkLuaChon3);
		chkLuaChon4 = (CheckBox) findViewById(R.id.chkLuaChon4);
		chkLuaChon5 = (CheckBox) findViewById(R.id.chkLuaChon5);
		
		// Khởi tạo danh sách giới tính
		String[] arrGioiTinh = {"Nam", "Nữ"};
		ArrayAdapter<String> aaGioiTinh = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arrGioiTinh);
		aaGioiTinh.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerGioitinh.setAdapter(aaGioiTinh);
		
		// Đăng ký sự kiện click cho các nút điều khiển
		btnInfo.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				toggleInfoUI();
			}
		});
		
		btnPrevious.setOnClickListener(new View.OnClickListener()
		{	
			public void onClick(View v)
			{	
				if(cauhoiList!=null&&current>0)
				{
					// Call chonCauHoi before decrementing, because it stores the answer for the
					// current question, which is the one being left. Swapping the two lines would
					// overwrite the target question with the widgets' old contents.
					chonCauHoi(current - 1,true);	// Chọn câu hỏi trước
					current--;
					if(current==0) btnPrevious.setEnabled(false);	// Nếu đến câu hỏi đầu, thì tắt nút điều khiển câu trước
					btnNext.setEnabled(true);		// Nếu không phải câu cuối, thì luôn bật nút điều khiển câu tiếp theo
				}
			}	
		});
		
		btnNext.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if(cauhoiList!=null&&current<cauhoiList.size()-1)
				{
					// Same order as the previous button: store the answer for the current question
					// first, then advance.
					chonCauHoi(current + 1,true);	// Chọn câu hỏi tiếp theo
					current++;
					if(current==cauhoiList.size()-1) btnNext.setEnabled(false);	// Nếu đến câu hỏi cuối, thì tắt nút điều khiển câu tiếp theo
					btnPrevious.setEnabled(true);		// Nếu không phải câu đầu, thì luôn bật nút điều khiển câu trước
				}
			}
		});
		
		btnLuu.setOnClickListener(new View.OnClickListener()  
		{  
			@Override
			public void onClick(View v) { LuuServer(); }
		});		
		
        //BackButton
        backBtn=(Button)this.findViewById(R.id.btnBack);
        		
        backBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();				
			}
		});
		
		// Reset
		reset();
		
		// Hiển thị thông tin khảo sát
		HienThiThongTinKhaoSat();
		
		// Tải danh sách câu hỏi khảo sát
		TaiDanhSachCauHoi();
	}

	public void onStart(Bundle savedInstanceState) {
		
	}
	
	public void reset()
	{
		resetData();
		resetUI();
	}
	
	/**
	 * After a successful save, start a fresh answer list for the next customer while keeping the
	 * loaded questions. The first assignments leave valid empty state in case the question list is
	 * empty.
	 */
	public void resetChoKhachHangMoi()
	{
		current = 0;
		thuchienList = new ArrayList<KhaoSatThucHien>();
		khaoSatKhachHang = new KhaoSatKhachHang();
		khaoSatKhachHang.thuchienList = thuchienList;
		
		resetKhachHangUI();
		resetTraLoiUI();
		
		// Hiển thị câu đầu tiên của khảo sát cho khách hàng mới làm
		if(cauhoiList!=null&&cauhoiList.size()>0)
		{
			thuchienList = new ArrayList<KhaoSatThucHien>();
			for(int i=0;i<cauhoiList.size();i++)
			{
				KhaoSatCauHoi ksch = cauhoiList.get(i);
				KhaoSatThucHien th = new KhaoSatThucHien();
				th.setKsch(ksch);
				thuchienList.add(th);
			}
			// Tạo khaosatkhachhang
			khaoSatKhachHang = new KhaoSatKhachHang();
			khaoSatKhachHang.thuchienList = thuchienList;
			
			// Chọn thực hiện câu hỏi đầu tiên
			current = 0;
			chonCauHoi(0,false);
			showInfoUI();		
		}
	}
	
	public void resetData()
	{
		current = 0;
		cauhoiList = new ArrayList<KhaoSatCauHoi>();
		thuchienList = new ArrayList<KhaoSatThucHien>();
		khaoSatKhachHang = new KhaoSatKhachHang();
		khaoSatKhachHang.thuchienList = thuchienList;
	}
	
	public void resetUI()
	{
		resetKhaoSatUI();
		resetKhachHangUI();
		resetTraLoiUI();
		
		showInfoUI();
	}
	
	public void resetKhaoSatUI()
	{
		// Reset thông tin chung
		
		btnLuu.setEnabled(false);
		textTieuDe.setText("");
		textDienGiai.setText("");
		textBoPhan.setText("");
		textSoCauHoi.setText("");
		showInfo = true;
	}
	
	public void resetKhachHangUI()
	{
		txtTen.setText("");
		txtSodienthoai.setText("");
		txtDiachi.setText("");
		txtTuoi.setText("");
		txtDoituong.setText("");
		txtMuctieu.setText("");
		txtThunhap.setText("");
		spinnerGioitinh.setSelection(0);
		
		txtTen.requestFocus();
	}

	public void resetTraLoiUI()
	{
		txtTraLoi.setText("");
		chkLuaChon1.setChecked(false);
		chkLuaChon2.setChecked(false);
		chkLuaChon3.setChecked(false);
		chkLuaChon4.setChecked(false);
		chkLuaChon5.setChecked(false);
		
		// An empty adapter clears the options left over from the previous question or customer.
		CharSequence[] arrLuaChon = {};
		ArrayAdapter<CharSequence> aaLuaChon = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, arrLuaChon);
		aaLuaChon.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spLuaChon.setAdapter(aaLuaChon);
	}
	
	public void showInfoUI()
	{
		layoutTraLoi.setVisibility(View.GONE);
		layoutThongTinKhachHang.setVisibility(View.VISIBLE);
		showInfo = true;
		
		// Xử lý điều khiển
		btnPrevious.setEnabled(false);
		btnNext.setEnabled(false);
		
		// Xử lý icon hiển thị ẩn
		btnInfo.setImageResource(R.drawable.question);
	}
	
	public void hideInfoUI()
	{
		// With no questions this does nothing, so the customer panel stays visible and navigation
		// stays disabled.
		if(cauhoiList!=null&&cauhoiList.size()>0)	// Có câu hỏi, thì cho phép hiển thị câu hỏi
		{
			layoutTraLoi.setVisibility(View.VISIBLE);
			layoutThongTinKhachHang.setVisibility(View.GONE);
			showInfo = false;
			
			// Xử lý icon hiển thị ẩn
			btnInfo.setImageResource(R.drawable.info2);
			
			// Xử lý điều khiển
			btnPrevious.setEnabled(true);
			btnNext.setEnabled(true);
			// With a single question, both arrows end up disabled.
			if(current==0) btnPrevious.setEnabled(false);
			if(current==cauhoiList.size()-1) btnNext.setEnabled(false);
		}
	}
	
	public void toggleInfoUI()
	{
		if(showInfo==true) { hideInfoUI(); }
		else { showInfoUI(); }
	}
	
	/**
	 * Index pos into cauhoiList and thuchienList in parallel, since both lists have the same
	 * length and order. With save true, the widgets' state is first written to the answer at the
	 * old current. Any exception is only logged, so the panel may be left partly updated.
	 */
	public void chonCauHoi(int pos,boolean save)
	{
		try
		{
			// Lưu câu hỏi
			if(save==true&&current>=0) luuCauTraLoi(current);
			
			// Chung
			if(cauhoiList!=null&&pos<cauhoiList.size())
			{
				KhaoSatCauHoi ch = cauhoiList.get(pos);
				KhaoSatDapAn da = ch.getDapan();
				KhaoSatThucHien tl = thuchienList.get(pos);
				
				if(ch!=null)
				{
					textCauHoiSo.setText("CÂU HỎI SỐ " + (pos+1));
					textNoiDungCauHoi.setText(ch.getCauhoi());
					textHuongDanTraLoi.setText(ch.getHuongdantraloi());
					
					if(ch.getLoai().equals("0")) // Câu trả lời kiểu text
					{
						txtTraLoi.setText(tl.getTraloi());
						txtTraLoi.setVisibility(View.VISIBLE);
						spLuaChon.setVisibility(View.GONE);
						chkLuaChon1.setVisibility(View.GONE);
						chkLuaChon2.setVisibility(View.GONE);
						chkLuaChon3.setVisibility(View.GONE);
						chkLuaChon4.setVisibility(View.GONE);
						chkLuaChon5.setVisibility(View.GONE);
					}
					else if(ch.getLoai().equals("1")) // Câu trả lời kiểu select
					{
						// Spinner position 0 is a placeholder. Positions 1 to 5 map to options 1
						// to 5, and luuCauTraLoi relies on the same mapping.
						CharSequence[] arrLuaChon= {"Chọn đáp án", da.getLuaChon1(), da.getLuaChon2(), da.getLuaChon3(), da.getLuaChon4(), da.getLuaChon5() };
						
						ArrayAdapter<CharSequence> aaLuaChon = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, arrLuaChon);
						aaLuaChon.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spLuaChon.setAdapter(aaLuaChon);
						
						// Restore the stored choice by finding the first option flagged "1". If no
						// option is flagged, the spinner shows the placeholder.
						if(tl.getLuaChon1().equals("1")) spLuaChon.setSelection(1);
						else if(tl.getLuaChon2().equals("1")) spLuaChon.setSelection(2);
						else if(tl.getLuaChon3().equals("1")) spLuaChon.setSelection(3);
						else if(tl.getLuaChon4().equals("1")) spLuaChon.setSelection(4);
						else if(tl.getLuaChon5().equals("1")) spLuaChon.setSelection(5);
						else spLuaChon.setSelection(0);
						
						txtTraLoi.setVisibility(View.GONE);
						spLuaChon.setVisibility(View.VISIBLE);
						chkLuaChon1.setVisibility(View.GONE);
						chkLuaChon2.setVisibility(View.GONE);
						chkLuaChon3.setVisibility(View.GONE);
						chkLuaChon4.setVisibility(View.GONE);
						chkLuaChon5.setVisibility(View.GONE);
					}
					else if(ch.getLoai().equals("2")) // Câu trả lời kiểu checkbox
					{
						chkLuaChon1.setChecked(tl.getLuaChon1().equals("1"));
						chkLuaChon1.setText(da.getLuaChon1());
						chkLuaChon2.setChecked(tl.getLuaChon2().equals("1"));
						chkLuaChon2.setText(da.getLuaChon2());
						chkLuaChon3.setChecked(tl.getLuaChon3().equals("1"));
						chkLuaChon3.setText(da.getLuaChon3());
						chkLuaChon4.setChecked(tl.getLuaChon4().equals("1"));
						chkLuaChon4.setText(da.getLuaChon4());
						chkLuaChon5.setChecked(tl.getLuaChon5().equals("1"));
						chkLuaChon5.setText(da.getLuaChon5());
						
						txtTraLoi.setVisibility(View.GONE);
						spLuaChon.setVisibility(View.GONE);
						chkLuaChon1.setVisibility(View.VISIBLE);
						chkLuaChon2.setVisibility(View.VISIBLE);
						chkLuaChon3.setVisibility(View.VISIBLE);
						chkLuaChon4.setVisibility(View.VISIBLE);
						chkLuaChon5.setVisibility(View.VISIBLE);
					}
				}
			}
		}
		catch(Exception e)
		{
			Log.d("KhaoSatActivity", "chonCauHoi: Exception Message = " + e.getMessage());
		}
	}
	
	/**
	 * Copy the widgets' state into the answer record at pos. Loai "0" is free text, "1" is a
	 * single choice and "2" is multiple choice. For any other loai, nothing is written and
	 * daTraLoi is not set here.
	 */
	public boolean luuCauTraLoi(int pos)
	{
		try
		{
			if(cauhoiList!=null&&pos<cauhoiList.size())
			{
				KhaoSatCauHoi ch = cauhoiList.get(pos);
				KhaoSatThucHien th = thuchienList.get(pos);
				// Clear first, because the setters below only ever write "1". Without this, an
				// option unticked on a later visit would stay selected.
				th.resetTraLoi();		// Đặt lại thông tin trả lời cho câu hỏi
				
				if(ch.getLoai().equals("0")) // Câu trả lời kiểu text
				{
					String cautraloi = txtTraLoi.getText().toString().trim();
					th.setTraloi(cautraloi);
					// Text that is blank after trimming does not count as answered.
					if(cautraloi.length()>0) th.daTraLoi = true;
				}
				else if(ch.getLoai().equals("1")) // Câu trả lời kiểu select
				{
					switch(spLuaChon.getSelectedItemPosition())
					{
					case 1:
						th.setLuaChon1("1"); break;
					case 2:
						th.setLuaChon2("1"); break;
					case 3:
						th.setLuaChon3("1"); break;
					case 4:
						th.setLuaChon4("1"); break;
					case 5:
						th.setLuaChon5("1"); break;
					}
					// Leaving the placeholder at position 0 means unanswered.
					if(spLuaChon.getSelectedItemPosition()>0) th.daTraLoi = true;
				}
				else if(ch.getLoai().equals("2")) // Câu trả lời kiểu nhiều lựa chọn
				{
					int count = 0;
					if(chkLuaChon1.isChecked()) { th.setLuaChon1("1"); count++; }
					if(chkLuaChon2.isChecked()) { th.setLuaChon2("1"); count++; }
					if(chkLuaChon3.isChecked()) { th.setLuaChon3("1"); count++; }
					if(chkLuaChon4.isChecked()) { th.setLuaChon4("1"); count++; }
					if(chkLuaChon5.isChecked()) { th.setLuaChon5("1"); count++; }
					// At least one ticked box is needed to count as answered.
					if(count>0) th.daTraLoi = true;
				}
			}
		}
		catch(Exception e)
		{
			Log.d("KhaoSatActivity", "luuCauHoi: Exception Message = " + e.getMessage());
			return false;
		}
		return true;
	}
	
	private void HienThiThongTinKhaoSat()
	{
		if(khaosat!=null)
		{
			textTieuDe.setText("Tiêu đề: " + khaosat.getTieude());
			textDienGiai.setText("Diễn giải: " + khaosat.getDiengiai());
			textBoPhan.setText("Bộ phận: " + khaosat.getBophan());
			textSoCauHoi.setText("Số câu hỏi: " + khaosat.getSocauhoi());
		}
	}
	
	private void TaiDanhSachCauHoi()
	{
		if(khaosat!=null)
		{
			// Đóng progress dialog lại
			if(progDialog != null) progDialog.dismiss();
			// The dialog is cancelable, so the user can dismiss it while loading continues in the
			// background.
			progDialog = ProgressDialog.show(this, "Xử lý...", "Đang tải thông tin câu hỏi, vui lòng đợi...", true, true);
			
			Thread thrd = new Thread()
			{
				@Override
				public void run()
				{
					KhaoSatCauHoi ksch=new KhaoSatCauHoi();
					// This runs on a worker thread. The handler below was created on the main
					// thread, so the UI work happens there.
					cauhoiList=ksch.getList(info,khaosat);
					uiTaiDanhSachCauHoiCallback.sendEmptyMessage(0);
				}
			};
			thrd.start();
		}
	}
	
	/**
	 * A null or empty question list counts as a load failure, and the user is offered a retry.
	 */
	private Handler uiTaiDanhSachCauHoiCallback = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			if(progDialog != null) progDialog.dismiss();
			
			if(cauhoiList!=null&&cauhoiList.size()>0)
			{
				// Build one answer record per question in the same order, so index i in both lists
				// refers to the same question.
				thuchienList = new ArrayList<KhaoSatThucHien>();
				for(int i=0;i<cauhoiList.size();i++)
				{
					KhaoSatCauHoi ksch = cauhoiList.get(i);
					KhaoSatThucHien th = new KhaoSatThucHien();
					th.setKsch(ksch);
					thuchienList.add(th);
				}
				// Tạo khaosatkhachhang
				khaoSatKhachHang = new KhaoSatKhachHang();
				khaoSatKhachHang.thuchienList = thuchienList;
				
				// Chọn thực hiện câu hỏi đầu tiên
				current = 0;
				// Saving is only possible once questions exist.
				btnLuu.setEnabled(true);
				chonCauHoi(0,false);
				showInfoUI();
			}
			else
			{
				btnLuu.setEnabled(false);
				AlertDialog.Builder ab = new AlertDialog.Builder(KhaoSatActivity.this);
				ab.setTitle("Thông báo");
				ab.setMessage("Không thể tải thông tin câu hỏi, bạn có muốn thử lại lần nữa không?");
				ab.setPositiveButton("Có", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						TaiDanhSachCauHoi();
					}
				}).setNegativeButton("Không", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}});
				ab.show();
			}
			
		}
	};
	
	/**
	 * Check customer fields in form order and stop at the first empty one. It sets errMsg, shows
	 * the customer panel and focuses that field.
	 */
	private boolean daDienDuThongTin()
	{
		if(txtTen.getText().toString().trim().length()<=0) 
		{ 
			errMsg = "Vui lòng nhập tên người được khảo sát!";
			showInfoUI();
			txtTen.requestFocus();
			return false; 
		}
		if(txtSodienthoai.getText().toString().trim().length()<=0) 
		{ 
			errMsg = "Vui lòng nhập số điện thoại người được khảo sát!";
			showInfoUI();
			txtSodienthoai.requestFocus();
			return false; 
		}
		if(txtDiachi.getText().toString().trim().length()<=0) 
		{ 
			errMsg = "Vui lòng nhập địa chỉ người được khảo sát!";
			showInfoUI();
			txtDiachi.requestFocus();
			return false; 
		}
		if(txtTuoi.getText().toString().trim().length()<=0) 
		{ 
			errMsg = "Vui lòng nhập tuổi người được khảo sát!";
			showInfoUI();
			txtTuoi.requestFocus();
			return false; 
		}
		if(txtDoituong.getText().toString().trim().length()<=0) 
		{ 
			errMsg = "Vui lòng nhập đối tượng được khảo sát!";
			showInfoUI();
			txtDoituong.requestFocus();
			return false; 
		}
		if(txtMuctieu.getText().toString().trim().length()<=0) 
		{ 
			errMsg = "Vui lòng nhập mục tiêu khảo sát!";
			showInfoUI();
			txtMuctieu.requestFocus();
			return false; 
		}
		if(txtThunhap.getText().toString().trim().length()<=0) 
		{ 
			errMsg = "Vui lòng nhập thu nhập người được khảo sát!";
			showInfoUI();
			txtThunhap.requestFocus();
			return false; 
		}
		
		return true;
	}	
	
	/**
	 * Collect 1-based numbers of unanswered questions. For example, unanswered indices 1 and 4
	 * give "2,5". An empty or null list returns false.
	 */
	private boolean daTraLoiHet()
	{	
		cacCauChuaTraLoi = "";
		if(thuchienList!=null&&thuchienList.size()>0)
		{
			for(int i=0;i<thuchienList.size();i++)
			{
				if(thuchienList.get(i).daTraLoi==false)
				{
					if(cacCauChuaTraLoi.length()==0) { cacCauChuaTraLoi+=(i+1); }
					else cacCauChuaTraLoi+=("," + (i+1));
				}
			}
			if(cacCauChuaTraLoi.length()==0) return true;
		}
		return false;
	}
	
	private void LuuServer()
	{
		// Lưu lại câu trả lời do đang ở câu trả lời hiện tại
		if(current>=0) luuCauTraLoi(current);
		
		// Validation order is questions, then customer details, then answers. The first failure
		// shows its message and stops the save.
		if(thuchienList==null||thuchienList.size()==0) 
		{
			ThongBao("Không thể lưu", "Khảo sát không có câu hỏi nào!");
			return;
		}
		if(daDienDuThongTin()==false) 
		{
			ThongBao("Không thể lưu", errMsg);
			return;
		}
		if(daTraLoiHet()==false)
		{
			ThongBao("Không thể lưu", "Bạn chưa trả lời câu hỏi số " + cacCauChuaTraLoi);
			return;
		}
		
		if(progDialog != null) progDialog.dismiss();
		progDialog = ProgressDialog.show(this, "Xử lý...", "Đang lưu thông tin, vui lòng đợi...", true, true);
		// The dialog can be cancelled, so Save stays off until this save's result is back.
		btnLuu.setEnabled(false);
		
		Thread thrd = new Thread()
		{
			@Override
			public void run()
			{
				// Chuẩn bị dữ liệu
				khaoSatKhachHang.setTen(txtTen.getText().toString().trim());
				khaoSatKhachHang.setSodienthoai(txtSodienthoai.getText().toString().trim());
				khaoSatKhachHang.setDiachi(txtDiachi.getText().toString().trim());
				khaoSatKhachHang.setMuctieu(txtMuctieu.getText().toString().trim());
				khaoSatKhachHang.setThunhap(txtThunhap.getText().toString().trim());
				khaoSatKhachHang.setTuoi(txtTuoi.getText().toString().trim());
				khaoSatKhachHang.setDoituong(txtDoituong.getText().toString().trim());
				// Gender spinner position 0 ("Nam") is sent as "1", and any other position as "0".
				khaoSatKhachHang.setGioitinh(spinnerGioitinh.getSelectedItemPosition()==0?"1":"0");
				
				luuResult = khaoSatKhachHang.SaveToServer(info);
				uiLuuServerCallback.sendEmptyMessage(0);
			}
		};
		thrd.start();
	}

	private Handler uiLuuServerCallback = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			if(progDialog != null) progDialog.dismiss();
			btnLuu.setEnabled(true);
			
			// SaveToServer returns "-1" for an error and "1" for success; anything else counts as
			// a failure. Only success clears the form, so on failure the entries remain for
			// another attempt.
			if(luuResult.equals("-1")) // Lỗi
			{
				ThongBao("Thông Báo", "Xảy ra lỗi trong quá trình lưu thông tin, vui lòng thử lại sau!");
			}
			else if(luuResult.equals("1"))
			{
				ThongBao("Thông Báo", "Lưu thông tin thành công!");
				resetChoKhachHangMoi();
			}
			else
			{
				ThongBao("Thông Báo", "Lưu thông tin thất bại!");
			}
		}
	};
	
	@Override
	public void ThongBao(String tieude, String noidung)
	{
		AlertDialog alertDialog;
		// Icon resource 0 means no icon is shown.
		alertDialog = new AlertDialog.Builder(this).setIcon(0).setTitle(tieude).setPositiveButton("OK", null).setMessage(
				noidung).create();
		
		alertDialog.show();
	}
}
