/*
 * Lets the user change their password. The three fields are checked on the UI thread. A background
 * thread then calls DaiDienKinhDoanh.ThayDoiMatKhau and stores the reply in the inherited message
 * field. An empty message to handler ends the flow on the UI thread, where the result is shown and
 * the fields are cleared.
 */
package geso.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import geso.best.pdabibica.R;
import geso.model.DaiDienKinhDoanh;

public class ThayDoiMatKhauActivity extends RootActivity {

	Button btnBack;
	Button btnSave;

	EditText txtMatKhauCu;
	EditText txtMatKhauMoi;
	EditText txtMatKhauMoiConf;
	TextView tvTenDangNhap = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.thaydoimatkhau);

		txtMatKhauCu = (EditText) findViewById(R.id.txtMatKhauCu);
		txtMatKhauMoi = (EditText) findViewById(R.id.txtMatKhauMoi);
		txtMatKhauMoiConf = (EditText) findViewById(R.id.txtMatKhauMoiConf);

		btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				OnClick();
			}
		});
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ThayDoiMatKhauActivity.this.finish();
			}
		});
	}

	/**
	 * Checks run in order and stop at the first failure: old password, new password, confirmation,
	 * then match. The match compares trimmed text but the untrimmed values are sent, so "abc " and
	 * "abc" match while "abc " is what the server receives.
	 */
	private void OnClick() {
		final String matkhauCu = txtMatKhauCu.getText().toString();
		final String matkhauMoi = txtMatKhauMoi.getText().toString();
		String matkhauMoiConf = txtMatKhauMoiConf.getText().toString();
		if (matkhauCu == null || matkhauCu.trim().length() == 0) {
			ThongBao("Bạn chưa nhập mật khẩu cũ");
		} else if (matkhauMoi == null || matkhauMoi.trim().length() == 0) {
			ThongBao("Bạn chưa nhập mật khẩu mới");
		} else if (matkhauMoiConf == null || matkhauMoiConf.trim().length() == 0) {
			ThongBao("Bạn chưa nhập xác nhận mật khẩu mới");
		} else if (!matkhauMoi.trim().equals(matkhauMoiConf.trim())) {
			ThongBao("Mật khẩu mới và Xác nhận mật khẩu không trùng nhau");
		} else {

			showDialog("Xử lý", "Đang thay đổi mật khẩu, vui lòng đợi...");
			Thread thrd = new Thread() {
				public void run() {
					Looper.prepare();
					message = DaiDienKinhDoanh.ThayDoiMatKhau(info, info.ddkdId,
							matkhauCu, matkhauMoi);
					handler.sendEmptyMessage(0);
					Looper.myLooper().quitSafely();
					Looper.loop();
				}
			};
			thrd.start();
		}
	}

	/**
	 * Built on the activity's thread, so handleMessage runs on the UI thread. It closes the
	 * progress dialog and shows a non-blank result once, resetting message so it cannot repeat. It
	 * empties all three fields whatever the outcome.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			closeDialog();
			if (message.trim().length() > 0) {
				ThongBao("Thông báo", message);
				message = "";
			}
			txtMatKhauCu.setText("");
			txtMatKhauMoi.setText("");
			txtMatKhauMoiConf.setText("");
		}
	};

}
