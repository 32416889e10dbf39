/*
 * Base screen that restores MainInfo first from saved state, then from the "info" Intent extra,
 * and saves it again on onSaveInstanceState. It also offers alert and progress dialog helpers and
 * stores the screen size.
 */
package geso.activity;

import java.io.File;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;

import geso.info.MainInfo;
import geso.model.Model;

public class RootActivity extends Activity
{
	/**
	 * Pending text shared by all screens; MainActivity.onResume shows it and clears it.
	 */
	public static String message = "";

	public MainInfo info;
	public boolean runOnline = false;
	public int screenWidth;
	public int screenHeight;
	public Activity activity;
	public Context context;
	ProgressDialog progDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		activity = this;
		context = this;

		// Saved state takes precedence over the Intent extra.
		if(savedInstanceState != null)
			info = (MainInfo) savedInstanceState.getSerializable("info");
		if(info == null && getIntent() != null)
			info = (MainInfo) getIntent().getSerializableExtra("info");
		if(info != null)
			runOnline = info.runOnline;

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putSerializable("info", info);
	}

	public void finishIfInfoIsNull()
	{
		if(info == null)
		{
			message = "Xảy ra lỗi ứng dụng (info = null)!";
			finish();
		}
	}

	public void ThongBao(String msg)
	{
		ThongBao("Thông báo", msg);
	}

	public void ThongBao(String title, String msg)
	{
		new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setPositiveButton("OK", null).show();
	}

	public void showDialog(String title, String msg)
	{
		// Closes any open progress dialog so only one is shown; the new one cannot be cancelled by
		// the user.
		closeDialog();
		progDialog = ProgressDialog.show(this, title, msg, true, false);
	}

	public void closeDialog()
	{
		if(progDialog != null && progDialog.isShowing())
			progDialog.dismiss();
		progDialog = null;
	}

	public String replaceAEIOU(String s)
	{
		return Model.replaceAEIOU(s);
	}

	public static Bitmap getPicture(File path, String tenFile)
	{
		File file = new File(path, tenFile);
		// Returns null when the file is absent; BitmapFactory.decodeFile also returns null for an
		// undecodable file.
		if(!file.exists())
			return null;
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}
}
