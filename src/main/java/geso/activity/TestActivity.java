/*
 * Shows a screen of three images, each of which opens a titled single-choice list dialog. No item
 * is preselected (-1), and each item listener is empty, so tapping an item only marks it. The
 * dialogs have no buttons, and nothing else in the activity reacts to the choice.
 */
package geso.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import geso.best.pdabibica.R;

public class TestActivity extends Activity 
{
	ImageView imgAudit;
	ImageView imgKhachHang;
	ImageView imgBaoCao;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main_layout);
		
		imgAudit = (ImageView)findViewById(R.id.imgAudit);
		imgAudit.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				// Two entries. The builder and dialog are created anew on every tap, so no
				// selection carries over between openings.
				CharSequence[] items = {"Audit khách hàng", "Audit độ phủ"};
				
				AlertDialog.Builder alt_bld = new AlertDialog.Builder(TestActivity.this);
				alt_bld.setTitle("Audit");
				// Selecting an entry neither acts nor dismisses the dialog. Because no buttons are
				// added, it closes only by being cancelled.
				alt_bld.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
					}
				});
				AlertDialog alert = alt_bld.create();
				alert.show();				
			}
		});
		
		imgKhachHang = (ImageView)findViewById(R.id.imgKhachHang);
		imgKhachHang.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				// Three entries, handled the same way as the first menu, with a fresh dialog on
				// each tap.
				CharSequence[] items = {"Tạo mới khách hàng", "Cập nhật tuyến", "Xác định tọa độ"};
				
				AlertDialog.Builder alt_bld = new AlertDialog.Builder(TestActivity.this);
				alt_bld.setTitle("Quản lý khách hàng");
				// Same empty item listener as above. The marked entry is discarded when the dialog
				// is cancelled.
				alt_bld.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
					}
				});
				AlertDialog alert = alt_bld.create();
				alert.show();				
			}
		});
		
		imgBaoCao = (ImageView)findViewById(R.id.imgBaoCao);
		imgBaoCao.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				// Three entries, built and shown the same way as the other two menus.
				CharSequence[] items = {"Lịch sử mua hàng", "Thực đạt & chỉ tiêu", "Doanh số theo tuyến"};
				
				AlertDialog.Builder alt_bld = new AlertDialog.Builder(TestActivity.this);
				alt_bld.setTitle("Báo cáo");
				// Tapping an entry only moves the radio mark, and no activity is started from
				// here.
				alt_bld.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
					}
				});
				AlertDialog alert = alt_bld.create();
				alert.show();				
			}
		});
	}
}
