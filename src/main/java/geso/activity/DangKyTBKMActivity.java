/*
 * Registers a customer for a display program (CTTB) or a promotion program (CTKM) through a SOAP
 * service. onCreate wires the controls and starts LoadKH. Each load or save runs on its own worker
 * thread, which sets a shared field and posts a code to handler: 0 for programs, 1 for customers,
 * 2 for save. The matching callback then updates the views on the UI thread. Choosing a type in
 * spLoai reloads the program list into cts. Luu checks the inputs before luu sends the save, and
 * the reply reaches Luu_Callback through RootActivity.message.
 */
package geso.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import geso.best.pdabibica.R;
import geso.model.Cttrungbay;
import geso.model.KhachHang;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class DangKyTBKMActivity extends RootActivity {
	// --Tập hợp các control trên GUI
	AutoCompleteTextView txtAutoKh;
	/**
	 * The quantity field and its label start hidden; LoadCT shows them only when posLoai is 0
	 * (CTTB).
	 */
	EditText etSoXuat;
	TextView tvSoXuat;

	Spinner spLoai;
	Spinner spCt;

	Button backBtn;
	Button btnLuu = null;

	// --Cho auto combobox
	List<KhachHang> khList = new ArrayList<KhachHang>();
	/**
	 * Holds every "name [ code ]" entry joined by ";". Luu accepts typed customer text only if it
	 * is one whole entry of this string.
	 */
	String autoKh = "";

	/**
	 * Each row is {PK_SEQ, SCHEME}. Index 0 is always the placeholder {"-1", "Chọn CT.."}, so
	 * indexes match the items in spCt.
	 */
	List<String[]> cts;
	/**
	 * The selected index into cts. Value 0 is the placeholder, which Luu rejects.
	 */
	int posCt;
	/**
	 * 0 means CTTB and 1 means CTKM. It is also sent as "loai" to both SOAP methods.
	 */
	int posLoai;

	String ketqua;	
	static final String NAMESPACE = "http://tempuri.org/";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dangkytbtl);

		// --Kiểm tra info
		this.finishIfInfoIsNull();

		// --Các control trên GUI
		this.txtAutoKh = (AutoCompleteTextView) this.findViewById(R.id.actvKh);
		this.etSoXuat = (EditText) this.findViewById(R.id.etSoXuat);
		this.etSoXuat.setVisibility(View.GONE);
		this.tvSoXuat = (TextView) this.findViewById(R.id.tvSoXuat);
		this.tvSoXuat.setVisibility(View.GONE);

		this.spLoai = (Spinner) this.findViewById(R.id.spLoai);
		this.spCt = (Spinner) this.findViewById(R.id.spCt);
		this.posLoai = 0;
		
		this.backBtn = (Button) this.findViewById(R.id.btnBack);
		this.backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DangKyTBKMActivity.this.finish();
			}
		});
		
		this.btnLuu = (Button) this.findViewById(R.id.btnLuu);
		this.btnLuu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DangKyTBKMActivity.this.Luu();
			}
		});

		// --Tải danh sách khách hàng
		this.LoadKH();
	}

	/**
	 * The handler is built during field initialization on the main thread, so handleMessage runs
	 * on the UI thread. closeDialog runs after every message, including unknown codes.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				DangKyTBKMActivity.this.LoadCT_Callback();
				break;
			case 1:
				DangKyTBKMActivity.this.LoadKH_Callback();
				break;
			case 2:
				DangKyTBKMActivity.this.Luu_Callback();
				break;
			default:
				break;
			}
			DangKyTBKMActivity.this.closeDialog();
		}
	};

	protected void LoadCT() {
		this.showDialog("Thông Báo", "Đang tải danh sách " + (this.posLoai == 0 ? "CTTB" : "CTKM") + ", vui lòng đợi...");
		// The program list depends on the type, so the customer text, the quantity and the chosen
		// program are reset here.
		this.etSoXuat.setText("");
		this.txtAutoKh.setText("");
		this.posCt = 0;
		if (this.posLoai == 1) {
			this.etSoXuat.setVisibility(View.GONE);
			this.tvSoXuat.setVisibility(View.GONE);
		} else {
			this.etSoXuat.setVisibility(View.VISIBLE);
			this.tvSoXuat.setVisibility(View.VISIBLE);
		}

		Thread thrd = new Thread() {
			@Override
			public void run() {
				// The looper is quit before loop() is called, so loop() returns at once and the
				// thread ends after posting its message.
				Looper.prepare();
				// cts is written on this worker thread and read by LoadCT_Callback only after
				// message 0 arrives.
				DangKyTBKMActivity.this.cts = DangKyTBKMActivity.this.loadCt();
				DangKyTBKMActivity.this.handler.sendEmptyMessage(0);
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		};
		thrd.start();
	}

	protected List<String[]> loadCt() {
		final String METHOD = "DangKyCT_LoadList";
		Log.d("DangKyTBKMActivity", "loadCt");

		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		sse.addMapping(DangKyTBKMActivity.NAMESPACE, "CT", Cttrungbay.class);
		sse.dotNet = true;
		HttpTransportSE androidHttpTransport = new HttpTransportSE(this.info.url);
		androidHttpTransport.debug = true;

		List<String[]> list = new ArrayList<String[]>();
		// The placeholder row is added first, so a failed call still yields a one-item spinner.
		list.add(new String[] {"-1", "Chọn CT" + (this.posLoai == 0 ? "TB" : "KM")});

		try {
			SoapObject client = new SoapObject(DangKyTBKMActivity.NAMESPACE, METHOD);
			client.addProperty("ddkdId", this.info.ddkdId);
			client.addProperty("loai", this.posLoai);
			client.addProperty("isDKTB", 1);

			Log.d("DangKyTBKMActivity", "ddkdId=" + this.info.ddkdId);
			Log.d("DangKyTBKMActivity", "loai=" + this.posLoai);
			Log.d("DangKyTBKMActivity", "isDKTB=1");

			sse.setOutputSoapObject(client);
			sse.bodyOut = client;
			androidHttpTransport.call(DangKyTBKMActivity.NAMESPACE + METHOD, sse);
			SoapObject result = (SoapObject) sse.getResponse();

			// --Lay record
			result = (SoapObject) result.getProperty(1);

			// --Lay table
			SoapObject table = (SoapObject) result.getProperty(0);
			// The response's property 1, then that object's property 0, is the table. Each child
			// of the table is one row, read by column name.
			int count = table.getPropertyCount();
			for (int i = 0; i < count; i++) {
				SoapObject tableRow = (SoapObject) table.getProperty(i);
				String[] ct = new String[] {tableRow.getProperty("PK_SEQ").toString(), tableRow.getProperty("SCHEME").toString()};
				list.add(ct);
			}

		} catch (Exception e) {
			// --Khong lam gi ca
		}

		return list;
	}

	protected void LoadCT_Callback() {
		// arr holds the SCHEME names in the same order as cts, so a spinner position is also a cts
		// index.
		String[] arr = new String[this.cts.size()];
		if ((this.cts != null) && (this.cts.size() > 0)) {
			for (int i = 0; i < this.cts.size(); i++) {
				arr[i] = this.cts.get(i)[1];
			}
		}

		ArrayAdapter<String> aa = new ArrayAdapter<String>(DangKyTBKMActivity.this, android.R.layout.simple_spinner_item, arr);
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.spCt.setAdapter(aa);
		this.spCt.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				DangKyTBKMActivity.this.posCt = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				DangKyTBKMActivity.this.posCt = 0;
			}
		});
	}

	protected void LoadKH() {
		this.showDialog("Thông Báo", "Đang tải danh sách khách hàng, vui lòng đợi...");
		this.etSoXuat.setText("");
		this.txtAutoKh.setText("");
		this.khList = new ArrayList<KhachHang>();

		Thread thrd = new Thread() {
			@Override
			public void run() {
				Looper.prepare();

				// The list emptied just above is passed in, and the returned list replaces khList.
				DangKyTBKMActivity.this.khList = KhachHang.getKhList(DangKyTBKMActivity.this.info, MainActivity.tbhCurrentId,
						DangKyTBKMActivity.this.khList);
				DangKyTBKMActivity.this.handler.sendEmptyMessage(1);

				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		};
		thrd.start();
	}

	protected void LoadKH_Callback() {
		// Builds "name [ code ]" entries joined by ";". Two customers give "A [ 01 ];B [ 02 ]"
		// once the trailing ";" is cut. The name part is the text returned by replaceAEIOU.
		String autoKh = "";
		for (int i = 0; i < this.khList.size(); i++) {
			autoKh += this.replaceAEIOU(this.khList.get(i).getTenKh()) + " [ " + this.khList.get(i).getMaKh() + " ];";
		}
		if (autoKh.length() > 0) {
			autoKh = autoKh.substring(0, autoKh.length() - 1);
		}
		this.autoKh = autoKh;

		// -- Cập nhật lên auto textview
		String[] arr = autoKh.split(";");
		ArrayAdapter<String> source = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, arr);
		this.txtAutoKh.setThreshold(1);
		this.txtAutoKh.setAdapter(source);

		// --Spinner Loai trung bay/ khuyen mai
		String[] arr1 = new String[] {"CTTB", "CTKM"};
		ArrayAdapter<String> aa = new ArrayAdapter<String>(DangKyTBKMActivity.this, android.R.layout.simple_spinner_item, arr1);
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.spLoai.setAdapter(aa);
		// The spinner reports its first selection once it is laid out. That is what first calls
		// LoadCT with posLoai 0.
		this.spLoai.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				DangKyTBKMActivity.this.posLoai = position;
				DangKyTBKMActivity.this.LoadCT();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				DangKyTBKMActivity.this.posLoai = 0;
			}
		});
	}

	protected void Luu() {
		// --Kiểm tra khách hàng nhập vào
		if (Arrays.asList(this.autoKh.split(";")).indexOf(this.txtAutoKh.getText().toString()) < 0) {
			this.ThongBao("Khách hàng không hợp lệ, vui lòng chọn khách hàng trong danh sách xổ xuống");
			return;
		}		
		
		// --Kiểm tra Ct được chọn
		if (this.posCt < 1) {
			this.ThongBao("Bạn chưa chọn chương trình " + (this.posLoai == 0 ? "trưng bày" : "khuyến mãi"));
			return;
		}
		
		// --Kiểm tra số xuất nhập vào
		if (this.posLoai == 0) {
			// The quantity is rounded: "2.6" becomes 3 and "0.4" becomes 0. Unparseable text
			// leaves 0, and 0 is rejected.
			long sx = 0;
			try {
				sx = Math.round(Double.parseDouble(this.etSoXuat.getText().toString()));
			} catch (Exception e) {
				// --Khong lam gi ca
			}
			if (sx <= 0) {
				this.ThongBao("Bạn phải nhập số xuất lớn hơn 0!");
				return;
			}
		}

		this.showDialog("Thông Báo", "Đang lưu thông tin, vui lòng đợi...");
		Thread thrd = new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				// The result string goes into the shared static field, and Luu_Callback shows it
				// after message 2.
				RootActivity.message = DangKyTBKMActivity.this.luu();
				DangKyTBKMActivity.this.handler.sendEmptyMessage(2);
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		};
		thrd.start();
	}

	protected String luu() {
		final String METHOD = "DangKyCT_Luu";
		String s = "";
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		sse.addMapping(DangKyTBKMActivity.NAMESPACE, "CT", Cttrungbay.class);
		sse.dotNet = true;
		HttpTransportSE androidHttpTransport = new HttpTransportSE(this.info.url);
		androidHttpTransport.debug = true;
		try {
			//--Lấy khách hàng đang trong ô Autotxt
			SoapObject client = new SoapObject(DangKyTBKMActivity.NAMESPACE, METHOD);
			String khText = this.txtAutoKh.getText().toString();
			String khId = "";
			if (khText.trim().length() > 0) {
				// Takes the code between "[ " and " ]". Luu has already matched the text to an
				// entry, so "A [ 01 ]" gives "01".
				khId = khText.substring(khText.indexOf("[ ") + 2, khText.indexOf(" ]"));
			}
			client.addProperty("ddkdId", this.info.ddkdId);
			client.addProperty("loai", this.posLoai);
			// Luu ensures posCt is at least 1, so the placeholder id "-1" is never sent.
			client.addProperty("ctId", this.cts.get(this.posCt)[0]);
			client.addProperty("khId", khId);
			// The raw field text is sent. For CTKM the field is hidden and LoadCT has set it to
			// "".
			client.addProperty("soxuat", this.etSoXuat.getText().toString());

			Log.d("DangKyTBKMActivity.luu", "ddkdId = " + this.info.ddkdId);
			Log.d("DangKyTBKMActivity.luu", "loai = " + this.posLoai);
			Log.d("DangKyTBKMActivity.luu", "ctId = " + this.cts.get(this.posCt)[0]);
			Log.d("DangKyTBKMActivity.luu", "khId = " + khId);
			Log.d("DangKyTBKMActivity.luu", "soxuat = " + this.etSoXuat.getText().toString());

			sse.setOutputSoapObject(client);
			sse.bodyOut = client;
			androidHttpTransport.call(DangKyTBKMActivity.NAMESPACE + METHOD, sse);
			SoapObject result = (SoapObject) sse.getResponse();

			// --Lay record
			result = (SoapObject) result.getProperty(1);

			// --Lay table
			SoapObject table = (SoapObject) result.getProperty(0);
			int count = table.getPropertyCount();
			// Only the MSG column of the first row is used. An empty table becomes a generic error
			// text.
			if (count > 0) {
				SoapObject tableRow = (SoapObject) table.getProperty(0);
				s = tableRow.getProperty("MSG").toString();
			} else {
				s = "Xảy ra lỗi khi lưu!";
			}
		} catch (Exception e) {
			// Any failure, including network, cast or missing-column errors, is returned as text
			// with the exception message.
			s = "Xảy ra lỗi khi lưu (" + e.getMessage() + ")";
		}

		return s;
	}

	protected void Luu_Callback() {
		// The message is cleared after it is shown, so a later callback does not repeat an old
		// result.
		this.ThongBao(message);
		message = "";
	}
}
