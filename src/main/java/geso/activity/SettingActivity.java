/*
 * Edits two on/off flags stored in the app-private file conf.inf as "x;y", where each digit is 1
 * when its box is checked. onCreate fills the two checkboxes from the file. The save button writes
 * them back, shows a toast and closes the screen, while the back button closes it without writing.
 */
package geso.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import geso.best.pdabibica.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class SettingActivity extends Activity {

	EditText editServer = null;
	EditText editDdkdId = null;
	EditText editNppId = null;
	EditText editKhoangCach = null;
	CheckBox chkSuDungKho;
	CheckBox chkOffline;
	CheckBox chkHtspdh;

	Button btnQuayLai = null;
	Button btnCauHinh = null;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.setting);        
            
		chkSuDungKho = (CheckBox) findViewById(R.id.chkSuDungKho);
		chkHtspdh = (CheckBox) findViewById(R.id.chkHtspdh);
		
		btnQuayLai = (Button) findViewById(R.id.btnQuayLai);
		btnQuayLai.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});

		try {
			// Reads in 100-char chunks until read returns -1. Any failure, such as a missing file,
			// lands in the empty catch and leaves the checkboxes as the layout sets them.
			FileInputStream fis = openFileInput("conf.inf");
			InputStreamReader isr = new InputStreamReader(fis);
			char[] buffer = new char[100];
			String s = "";
			int count;
			while ((count = isr.read(buffer)) > 0) {
				String ss = String.copyValueOf(buffer, 0, count);
				s += ss;
			}

			if (s.length() > 0) {	
				// same layout as written below: sudungkho;htspdh
				String parts[] = s.split(";");
				// Only exactly "1" counts as checked. If the file has no ';', parts[1] throws
				// after the first box is already set, so only the first flag is loaded.
				if (parts[0].equals("1"))
					chkSuDungKho.setChecked(true);
				else
					chkSuDungKho.setChecked(false);
				if (parts[1].equals("1"))
					chkHtspdh.setChecked(true);
				else
					chkHtspdh.setChecked(false);
			}

		} catch (Exception e) {
		}

		btnCauHinh = (Button) findViewById(R.id.btnCauHinh);
		btnCauHinh.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String sudungkho = "0";
				if (chkSuDungKho.isChecked()){
					sudungkho = "1";
				}
				String htspdh = "0";
				if (chkHtspdh.isChecked()){
					htspdh = "1";
				}
				
				// For example, if the first box is checked and the second is not, this gives
				// "1;0".
				String text = sudungkho +";"+htspdh;
				try {
					// Overwrites the whole file with both flags in the same order as the reader
					// expects. The file is private to the app.
					FileOutputStream fos = openFileOutput("conf.inf",
							Activity.MODE_PRIVATE);
					OutputStreamWriter osw = new OutputStreamWriter(fos);
					osw.write(text);
					osw.flush();
					osw.close();
					Toast.makeText(SettingActivity.this,
							"Cập nhật thông tin cấu hình thành công",
							Toast.LENGTH_LONG).show();
					// The toast and finish happen only after a successful write. An IOException
					// keeps the screen open with no message.
					finish();
				} catch (IOException e) {
					
				}

			}
		});

	}
}
