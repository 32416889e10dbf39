/*
 * Lists NhatKyDongBo entries in a table built in code, with one row per entry. onCreate wires the
 * back button and calls TaiNhatKy, which fetches the list into nkList on a worker thread and then
 * signals handler. On the UI thread, handler calls TaoGiaoDien to rebuild the rows and then
 * closeDialog. The members info, screenWidth, showDialog and closeDialog are inherited through
 * RootActivity.
 */
package geso.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import geso.best.pdabibica.R;
import geso.model.NhatKyDongBo;

import java.util.List;

public class NhatKyDongBoActivity  extends RootActivity
{
	TableLayout mainLayout;
    public LinearLayout tab1Layout;
    Button btnBack;

    /**
     * Written by the worker thread and read by TaoGiaoDien after the handler message. A null or
     * empty list produces no rows.
     */
    List<NhatKyDongBo> nkList;
    
    /**
     * Even-index rows use ROW_BG_COLOR1, and odd-index rows use ROW_BG_COLOR2.
     */
    int ROW_BG_COLOR1 = Color.parseColor("#F7F7F7");
    int ROW_BG_COLOR2 = Color.parseColor("#F0F0F0");
    int ROW_BG_COLOR3 = Color.parseColor("#EEEEEE");
    int ROW_BG_COLOR4 = Color.parseColor("#CCCCCC");
    int ROW_TEXT_COLOR = Color.parseColor("#000000");
    int ROW_TEXT_COLOR2 = Color.parseColor("#0000FF");
    int ROW_TEXT_COLOR4 = Color.parseColor("#FFFFFF");
    int FONT_SIZE = 16;
    
    int TAB_SELECTED_COLOR = Color.parseColor("#FAFAFA");
    int TAB_UNSELECTED_COLOR = Color.parseColor("#EEEEEE");
    
    int selection = 0;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.nhatkydongbo);
		
		mainLayout = (TableLayout)findViewById(R.id.mainLayout);
		tab1Layout = (LinearLayout)findViewById(R.id.tab1Layout);
		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				finish();				
			}
		});
		
		TaiNhatKy();
	}
    
    /**
     * Opens the progress dialog on the UI thread before the worker starts, so closeDialog in the
     * handler has something to close.
     */
    private void TaiNhatKy()
	{
		showDialog("Xử lý", "Đang tải thông tin, vui lòng đợi...");
		
		final Activity activity = this;
		Thread thrd = new Thread() {
			public void run() {
				// The looper is quit before loop(), so loop() only delivers what is queued and the
				// thread ends after posting the result.
				Looper.prepare();
				
				// getList runs on this thread, so it does not block the UI. The list is stored
				// before the message is sent, so the handler sees it.
				nkList = NhatKyDongBo.getList(activity, info);
				
				handler.sendEmptyMessage(1);		/* sau khi xu lý xong, tao giao dien */

				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		};
		thrd.start();
	}
	
    
    private void TaoGiaoDien()
	{
		// Clears earlier rows first, so calling this again replaces the table instead of appending
		// to it.
		mainLayout.removeAllViews();
		int stt = 0;
        
		Log.d("SCREEN WIDTH = ", "" + screenWidth);
		
		if(nkList != null && nkList.size() > 0)
		{
			int FIRST_COL_WIDTH = 50;
			int COL_WIDTH = 100;
			int COL_WIDTH2 = 150;

			// Widths are in pixels. One LayoutParams object per column width is shared by every
			// cell of that width in every row.
			TableRow.LayoutParams paramRow = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
			paramRow.setMargins(1, 2, 1, 0);

			TableRow.LayoutParams param50 = new TableRow.LayoutParams(FIRST_COL_WIDTH, TableRow.LayoutParams.FILL_PARENT);
			param50.setMargins(1, 1, 0, 0);

			TableRow.LayoutParams param100 = new TableRow.LayoutParams(COL_WIDTH, TableRow.LayoutParams.FILL_PARENT);
			param100.setMargins(1, 1, 0, 0);

			TableRow.LayoutParams param150 = new TableRow.LayoutParams(COL_WIDTH2, TableRow.LayoutParams.FILL_PARENT);
			param150.setMargins(1, 1, 0, 0);

			Log.d("MTLIST.SIZE", "" + nkList.size());

			for (int i = 0; i < nkList.size(); i++) 
			{
				NhatKyDongBo nk = nkList.get(i);
				TableRow row = new TableRow(this);

				row.setBaselineAligned(false);
				// For example, row 0 gets #F7F7F7, row 1 gets #F0F0F0, row 2 gets #F7F7F7, and so
				// on.
				row.setBackgroundColor((i % 2 == 0) ? ROW_BG_COLOR1 : ROW_BG_COLOR2);
				row.setLayoutParams(paramRow);
				
				row.addView(createTextView(nk.pk_seq, param50, Gravity.LEFT));
				row.addView(createTextView(nk.ngaygio, param100, Gravity.LEFT));
				row.addView(createTextView(nk.title, param150, Gravity.LEFT));
				// The fourth column is centred and shows one of two fixed texts, chosen by the
				// success flag.
				row.addView(createTextView(nk.success ? "Thành công!" : "Thất bại", param50, Gravity.CENTER));
				row.addView(createTextView(nk.message, param150, Gravity.LEFT));
				
				mainLayout.addView(row);
				
				stt++;
			}
		}
		else 
		{
			// For a null or empty list, the table stays empty after removeAllViews.
			Log.d("FALSE", "FALSE");
		}
		
		mainLayout.refreshDrawableState();
	}
	
	/**
	 * Uses ROW_TEXT_COLOR (black) as the default text colour.
	 */
	private TextView createTextView(String text, TableRow.LayoutParams params, int gravity) 
	{
		return createTextView(text, params, gravity, ROW_TEXT_COLOR);
	}
	
	private TextView createTextView(String text, TableRow.LayoutParams params, int gravity, int textColor) 
	{
		TextView tv = new TextView(this);
		tv.setLayoutParams(params);
		tv.setPadding(8, 5, 8, 5);
		tv.setGravity(gravity);
		tv.setBackgroundColor(Color.TRANSPARENT);
		tv.setEnabled(true);
		// With a single argument, setTextSize is in scaled pixels, so FONT_SIZE follows the user's
		// font scale.
		tv.setTextSize(FONT_SIZE);
		tv.setText(text);
		tv.setTextColor(textColor);
		return tv;
	}
    
    
    
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Case 0 has no break and falls into case 1, so messages 0 and 1 both rebuild the
			// table. closeDialog runs for every message.
			switch (msg.what) {
			case 0:
				
			case 1:
				TaoGiaoDien();
				
				break;
				
			}// end switch case
			closeDialog();
		}// end handlemessage
	};// end handler
    
}
