/*
 * Drives the app by hand from the console: one JUnit test boots Robolectric, opens LoginActivity,
 * then reads one command per line from standard input, runs it on the top screen or the showing
 * dialog, and prints what is on screen. Activity controllers sit in a stack (chong) whose last
 * entry is the current screen. After each command onDinh keeps that stack in step with the
 * activities the app starts or finishes and runs any services it starts. in prints only after
 * that, so each printout shows the screen once background work has stopped.
 */
package geso;

import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import geso.activity.LoginActivity;

/**
 * The try-out launcher: starts the server stand-in and the app (LoginActivity), prints the screen
 * and reads commands from standard input (README lists them). Run through JUnitCore, since
 * Robolectric only boots inside JUnit.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = GeocoderKhongDichVu.class)
public class TryApp
{
	/**
	 * Runs this class as a JUnit test, since Robolectric boots only under a runner, then prints
	 * each failure's trace and exits with 0 only when the run succeeded.
	 */
	public static void main(String[] args)
	{
		Result r = JUnitCore.runClasses(TryApp.class);
		for(org.junit.runner.notification.Failure f : r.getFailures())
			System.out.println(f.getTrace());
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	/**
	 * Open screens, oldest first; commands act on the last one. hienTai fails on an empty stack,
	 * so the loops below check isEmpty before calling it.
	 */
	List<ActivityController<? extends Activity>> chong = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * Keyed by service class name, so a second startService of the same class reuses the created
	 * service and only runs onStartCommand again.
	 */
	Map<String, ServiceController<? extends android.app.Service>> dichVu = new HashMap<String, ServiceController<? extends android.app.Service>>();
	/**
	 * Start id handed to onStartCommand; it grows with every start across all services, the first
	 * being 1.
	 */
	int soLanKhoiDong = 0;
	/**
	 * Toasts already printed; in prints just the newest toast when the count has grown, so each
	 * toast shows once.
	 */
	int soToast = 0;

	Activity hienTai()
	{
		return chong.get(chong.size() - 1).get();
	}

	@Test
	public void chay() throws Exception
	{
		ThaoTac.batDau();
		chong.add(Robolectric.buildActivity(LoginActivity.class).setup());
		onDinh();
		in();
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String dong;
		// The session ends on end of input, on "quit", or when the last screen has finished and
		// the stack is empty.
		while(!chong.isEmpty() && (dong = br.readLine()) != null)
		{
			dong = dong.trim();
			if(dong.length() == 0 || dong.startsWith("#"))
				continue;
			System.out.println("> " + dong);
			// At most three parts, so the text of "type ID TEXT" keeps its spaces: "type
			// txtMatKhau a b" gives p[2] = "a b".
			String[] p = dong.split(" ", 3);
			try
			{
				if(p[0].equals("quit"))
					break;
				lenh(p, dong);
			}
			catch(Throwable e)
			{
				// Any error, such as a cast when no dialog is showing, is printed after "!" and
				// the loop carries on with the next line.
				System.out.println("! " + e);
			}
			onDinh();
			// After "shot" the screen is not printed again, so the saved-file line stays the last
			// output.
			if(!chong.isEmpty() && !p[0].equals("shot"))
				in();
		}
	}

	void lenh(String[] p, String dong) throws Exception
	{
		Activity a = hienTai();
		// Taken before the command runs, so ok, cancel and item act on the dialog that was showing
		// when the line was read.
		Dialog d = ThaoTac.hopThoai();
		switch(p[0])
		{
			case "show":
				break;
			case "type":
				ThaoTac.go(a, p[1], p.length > 2 ? p[2] : "");
				break;
			case "click":
				// Cutting off "click " lets the name contain spaces, which p[1] would lose.
				String ten = dong.substring(6).trim();
				View v = d != null ? ThaoTac.tim(d.getWindow().getDecorView(), ten) : null;
				if(v == null)
					v = ThaoTac.tim(a.getWindow().getDecorView(), ten);
				// A tap on a text that takes no taps reaches the row around it.
				while(v != null && !v.isClickable() && v.getParent() instanceof View)
					v = (View) v.getParent();
				// With no matching view, the name is tried as the title of an options menu item.
				if(v != null)
					v.performClick();
				else if(!bamMenu(a, ten))
					System.out.println("! không thấy " + ten);
				break;
			case "select":
				((Spinner) ThaoTac.tim(a, p[1])).setSelection(Integer.parseInt(p[2].trim()));
				break;
			case "item":
				// Every list item whose text equals the rest of the line exactly is clicked.
				String muc = dong.substring(5).trim();
				CharSequence[] items = shadowOf((AlertDialog) d).getItems();
				for(int i = 0; items != null && i < items.length; i++)
					if(items[i].toString().equals(muc))
						shadowOf((AlertDialog) d).clickOnItem(i);
				break;
			case "ok":
				((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				break;
			case "cancel":
				View huy = d instanceof AlertDialog ? ((AlertDialog) d).getButton(DialogInterface.BUTTON_NEGATIVE) : null;
				// The negative button is used only when it is visible; otherwise the dialog is
				// cancelled, which runs its cancel listener instead.
				if(huy != null && huy.getVisibility() == View.VISIBLE)
					huy.performClick();
				else
					d.cancel();
				break;
			case "back":
				if(d != null)
					d.cancel();
				else
					a.onBackPressed();
				break;
			case "gps":
				// một phút trôi qua như trên máy thật, để các bộ nghe vị trí (tối thiểu 1 giây, 1 phút) nhận bản mới
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
				ThaoTac.viTri(Double.parseDouble(p[1]), Double.parseDouble(p[2]));
				break;
			case "wait":
				ThaoTac.cho(Long.parseLong(p[1]));
				break;
			case "shot":
				View goc = (d != null ? d.getWindow() : a.getWindow()).getDecorView();
				// Width and height are raised to at least 1 because Bitmap.createBitmap rejects a
				// zero size, as a view not yet laid out would give.
				Bitmap b = Bitmap.createBitmap(Math.max(1, goc.getWidth()), Math.max(1, goc.getHeight()), Bitmap.Config.ARGB_8888);
				goc.draw(new Canvas(b));
				FileOutputStream fos = new FileOutputStream(p[1]);
				b.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
				System.out.println("(đã lưu " + p[1] + ")");
				break;
			default:
				System.out.println("! lệnh: show | type ID TEXT | click ID|TEXT | select ID POS | item TEXT | ok | cancel | back | gps LAT LON | wait MS | shot FILE.png | quit");
		}
	}

	boolean bamMenu(Activity a, String ten)
	{
		// A fresh menu is built through onCreateOptionsMenu on each call; the result is false when
		// no title matches.
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		for(int i = 0; i < menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);
			if(ten.equals("" + item.getTitle()))
				return a.onOptionsItemSelected(item);
		}
		return false;
	}

	/** Chạy cho tới khi công việc nền xong và màn hình yên; theo các màn hình được mở và đóng. */
	void onDinh()
	{
		long het = System.currentTimeMillis() + 30000;
		// Consecutive quiet rounds; with the 10 ms sleep, 30 of them mean roughly 0.3 s with
		// nothing left to run.
		int yen = 0;
		while(!chong.isEmpty() && yen < 30 && System.currentTimeMillis() < het)
		{
			shadowOf(Looper.getMainLooper()).idle();
			// Started services are run before screens are followed, and any new work resets the
			// quiet count.
			Intent dv = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if(dv != null)
			{
				yen = 0;
				chayDichVu(dv);
				continue;
			}
			Activity a = hienTai();
			Intent next = shadowOf(a).getNextStartedActivity();
			if(next != null)
			{
				yen = 0;
				// An intent with no component opens nothing here; it is only printed.
				if(next.getComponent() == null)
				{
					System.out.println("(mở ngoài ứng dụng: " + next + ")");
					continue;
				}
				try
				{
					@SuppressWarnings("unchecked")
					Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
					// The covered screen is paused and stopped, as the system does for an activity
					// under a new one.
					chong.get(chong.size() - 1).pause().stop();
					chong.add(Robolectric.buildActivity(c, next).setup());
				}
				catch(ClassNotFoundException e)
				{
					System.out.println("! " + e);
				}
				continue;
			}
			if(a.isFinishing())
			{
				yen = 0;
				// A finishing screen is popped and destroyed, and the one beneath is restarted and
				// resumed.
				chong.remove(chong.size() - 1).pause().stop().destroy();
				if(!chong.isEmpty())
					chong.get(chong.size() - 1).restart().resume();
				continue;
			}
			Dialog d = ThaoTac.hopThoai();
			boolean ban = d instanceof android.app.ProgressDialog;
			// A progress dialog or pending main-looper tasks keep the count at 0, so settling
			// waits for background work to report back.
			yen = ban || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : yen + 1;
			try { Thread.sleep(10); } catch(InterruptedException e) { return; }
		}
	}

	/** Như hệ thống: tạo dịch vụ ở lần khởi động đầu, rồi gọi onStartCommand mỗi lần startService. */
	void chayDichVu(Intent dv)
	{
		try
		{
			String ten = dv.getComponent().getClassName();
			ServiceController<? extends android.app.Service> sc = dichVu.get(ten);
			if(sc == null)
			{
				@SuppressWarnings("unchecked")
				Class<? extends android.app.Service> c = (Class<? extends android.app.Service>) Class.forName(ten);
				sc = Robolectric.buildService(c, dv).create();
				dichVu.put(ten, sc);
			}
			// withIntent makes onStartCommand see this start's intent, not the one the service was
			// created with.
			sc.withIntent(dv).startCommand(0, ++soLanKhoiDong);
		}
		catch(Exception e)
		{
			System.out.println("! dịch vụ " + dv + ": " + e);
		}
	}

	void in()
	{
		Activity a = hienTai();
		System.out.println("== " + a.getClass().getSimpleName());
		inView(a.getWindow().getDecorView(), "");
		if(ShadowToast.shownToastCount() > soToast)
		{
			soToast = ShadowToast.shownToastCount();
			System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
		}
		Dialog d = ThaoTac.hopThoai();
		if(d != null)
		{
			System.out.println("-- hộp thoại");
			if(d instanceof AlertDialog)
			{
				CharSequence t = shadowOf((AlertDialog) d).getTitle();
				CharSequence m = shadowOf((AlertDialog) d).getMessage();
				if(t != null)
					System.out.println("  tiêu đề: " + t);
				if(m != null)
					System.out.println("  " + m);
				// Items are read only when the dialog has a list view.
				CharSequence[] items = ((AlertDialog) d).getListView() == null ? null : shadowOf((AlertDialog) d).getItems();
				for(int i = 0; items != null && i < items.length; i++)
					System.out.println("  item: " + items[i]);
			}
			inView(d.getWindow().getDecorView(), "  ");
		}
	}

	void inView(View v, String le)
	{
		// A view that is not visible is skipped together with its children.
		if(v.getVisibility() != View.VISIBLE)
			return;
		String id = ThaoTac.tenId(v);
		// EditTexts and checkable buttons without an id get a class-and-position name such as
		// EditText#2, which ThaoTac.tim also accepts for click and type.
		if(id.isEmpty() && (v instanceof android.widget.EditText || v instanceof CompoundButton))
			id = ThaoTac.tenTheoThuTu(v.getRootView(), v);
		StringBuilder s = new StringBuilder();
		if(v instanceof TextView)
			s.append(" \"").append(((TextView) v).getText()).append("\"");
		if(v instanceof CompoundButton)
			s.append(((CompoundButton) v).isChecked() ? " [x]" : " [ ]");
		if(v instanceof Spinner)
			s.append(" = \"").append(((Spinner) v).getSelectedItem()).append("\" (" + ((Spinner) v).getCount() + " mục)");
		if(v instanceof WebView)
		{
			String html = shadowOf((WebView) v).getLastLoadDataWithBaseURL() != null
					? shadowOf((WebView) v).getLastLoadDataWithBaseURL().data : ("" + shadowOf((WebView) v).getLastLoadedUrl());
			// Shows the loaded HTML (or the last URL) as plain text: style blocks and tags
			// removed, whitespace collapsed.
			s.append(" ").append(html.replaceAll("(?s)<style.*?</style>", "").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
		}
		if(!v.isEnabled())
			s.append(" (tắt)");
		// Only views with a name or some text are printed, and children are indented one step only
		// under a printed parent.
		if(id.length() > 0 || s.length() > 0)
			System.out.println(le + v.getClass().getSimpleName() + (id.length() > 0 ? " #" + id : "") + s);
		// A Spinner's children are not walked, since its selected item and count are already
		// printed.
		if(v instanceof android.view.ViewGroup && !(v instanceof Spinner))
			for(int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				inView(((android.view.ViewGroup) v).getChildAt(i), le + (id.length() > 0 || s.length() > 0 ? "  " : ""));
	}
}
