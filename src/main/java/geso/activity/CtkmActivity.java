package geso.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import geso.best.pdabibica.R;
import geso.info.MainInfo;
import geso.model.GetCtkm;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the promotion programs as an HTML table in a WebView. The list is fetched on a worker
 * thread and rendered when the handler gets the message.
 */
public class CtkmActivity extends Activity {
	MainInfo info;
	GetCtkm ctkmList;

	ProgressDialog progDialog = null;

	WebView webview = null;

	Button backBtn;

	/**
	 * Static and overwritten from info on every onCreate. getCtkm reads it on the worker thread to
	 * pick the online or offline source.
	 */
	public static boolean runOnline = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chuongtrinhkhuyenmai);

		// --Lấy thông tin từ MainMenu
		try {
			// Missing extras or a wrong type land in the catch. That leaves info null, which the
			// check below handles.
			this.info = (MainInfo) this.getIntent().getExtras().getSerializable("info");
			runOnline = this.info.runOnline;
		} catch (Exception ex) {
			Log.d("CtkmActivity.onCreate", "Exception Message = " + ex.getMessage());
		}

		// --Nếu không có info thì báo và quay về MainMenu
		if (this.info == null) {
			MainActivity.message = "Xảy ra lỗi ứng dụng (info = null)!";
			this.finish();
			return;
		}

		// --Các control trên GUI
		this.webview = (WebView) this.findViewById(R.id.webview);

		this.backBtn = (Button) this.findViewById(R.id.btnBack);
		this.backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CtkmActivity.this.finish();
			}
		});

		// --Tải danh sách chương trình khuyến mãi
		this.getCtkmActivity();
	}

	// --Callback cho hàm getCtkmActivity
	private Handler uiCtkmList = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The handler is built as a field during construction on the UI thread, so this runs
			// there and may touch views.
			CtkmActivity.this.progDialog.dismiss();
			if ((CtkmActivity.this.ctkmList != null) || (CtkmActivity.this.ctkmList.getSize() > 0)) {
				CtkmActivity.this.TaoGiaoDien();
			}
		}
	};

	/**
	 * Builds one table row per program from six parallel arrays indexed together. Each array needs
	 * at least getSize() entries.
	 */
	public void TaoGiaoDien() {
		try {
			String[] scheme = this.ctkmList.getScheme();
			String[] diengiai = this.ctkmList.getDiengiai();
			String[] tungay = this.ctkmList.getTungay();
			String[] denngay = this.ctkmList.getDenngay();
			String[] ngansach = this.ctkmList.getNgansach();
			String[] dadung = this.ctkmList.getDadung();
			String content = "";
			for (int i = 0; i < this.ctkmList.getSize(); i++) {
				content += "<tr> <td>" + htmlText(scheme[i]) + "</td>" + " <td>" + htmlText(diengiai[i]) + "</td>"
						+ " <td>" + htmlText(tungay[i]) + "</td>" + " <td>" + htmlText(denngay[i]) + "</td>"
						+ " <td>" + htmlText(ngansach[i]) + "</td>" + " <td>" + htmlText(dadung[i])
						+ "</td></tr>";
			}

			// The asset must contain the ___KHUYENMAI____ token. Without it, replace matches
			// nothing and no rows appear.
			InputStream is = this.getAssets().open("ChuongTrinhKhuyenMai.htm");

			// The asset is local, so available() returns its full size.
			int size = is.available();

			// Read the entire asset into a local byte buffer.
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();

			// Convert the buffer into a string.
			String data = new String(buffer);
			String mimeType = "text/html";
			String encoding = "utf-8";

			// Output the html file to the screen.
			data = data.replace("___KHUYENMAI____", content);

			this.webview.getSettings().setJavaScriptEnabled(true);
			this.webview.getSettings().setSupportZoom(true);
			this.webview.loadDataWithBaseURL(null, data, mimeType, encoding, null);
		} catch (IOException e) {
			// Only logged; the WebView stays empty.
			Log.d("CtkmActivity", "TaoGiaoDien: FALSE");
		}
	}

	// --Các Thread tại đây

	private void getCtkmActivity() {
		// --Hiển thị thanh ProcessDialog
		this.progDialog = ProgressDialog.show(this, "Xử lý...", "Đang tải thông tin chương trình khuyến mãi, vui lòng đợi...", true, true);

		// --Tạo Thread mới
		Thread thrd = new Thread() {
			@Override
			public void run() {
				// Looper.prepare lets code on this thread create Handlers. The looper is quit before
				// loop(), so loop() only delivers what is queued and the thread ends after posting.
				Looper.prepare();

				// --Lấy danh sách chương trình khuyến mãi (online hoặc offline)
				CtkmActivity.this.getCtkm();

				// --Báo cho handler cập nhật giao diện
				CtkmActivity.this.uiCtkmList.sendEmptyMessage(0);

				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		};
		thrd.start();
	}

	private void getCtkm() {
		// A fresh object per load, so the handler sees only this run's result.
		this.ctkmList = new GetCtkm();
		if (runOnline) {
			Log.d("CtkmActivity", "Online mode");
			this.ctkmList.getAll(this.info);
		} else {
			Log.d("CtkmActivity", "Offline mode");
			this.ctkmList.getAll_Offline(this, this.info);
		}
		Log.d("CtkmActivity", "onCreate: ctkmList.size = " + this.ctkmList.getSize());
	}

	private static String htmlText(String value) {
		// String.valueOf turns null into the text "null" instead of throwing. Escaping keeps "<"
		// or "&" in data from breaking the table markup.
		return TextUtils.htmlEncode(String.valueOf(value));
	}

	/**
	 * Converts dp to pixels. For example, 10 at density 2.0 gives 20.
	 */
	public float dip2px(float dip) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, this.getResources().getDisplayMetrics());
	}
}
