/*
 * Runs the sign-in screen. On create it reads the package version, sets the service address, asks
 * for camera, storage, location and phone-state permissions, starts location listening and the
 * location service, checks for a newer app version and fetches the visit tolerance value. Pressing
 * sign-in refuses emulators and fake locations and checks both fields. It then posts the
 * credentials through MyAsyncTask; a reply with RESULT 1 fills the shared MainInfo and the static
 * menu list and hands MainInfo to MainActivity. Location fixes, the pause timer, the last MSG and
 * RESULT and the version strings live in static fields, so they outlive this screen. A second path
 * (CheckNetwork, uiCheckNetworkCallback, CheckDangNhap, uiCallback) runs the SOAP login on worker
 * threads and reports back through Handlers bound to the main thread.
 */
package geso.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import geso.best.pdabibica.R;
import geso.db.ODBH;
import geso.info.MainInfo;
import geso.model.DaiDienKinhDoanh;
import geso.model.Model;
import geso.model.MyLocationService;
import geso.model.NhaPhanPhoi;
import geso.util.GetResponse;
import geso.util.MyAsyncTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class LoginActivity extends Activity
{
	/**
	 * Session object: restored from saved state, filled by a successful login and passed to
	 * MainActivity as the "info" extra.
	 */
	public MainInfo info;
	
	/**
	 * Written by the version-check thread and read by uiCheckVer: "0" shows the update icon, any
	 * other value hides it.
	 */
	public String verResult = "";
	ImageView ImageViewUpdateVs = null;
	
	Button btnDangNhap = null;
	Button btnDangNhapOffline = null;
	Button btnThoat = null;
	Button btnCauHinh = null;
	TextView tvVersion = null;
	EditText txtTenDn = null;
	EditText txtMatkhau = null;	
	/**
	 * Set in DangNhapXong from the text fields; dongBoHandler copies them into info.
	 */
	String tendangnhap = "";
	String matkhau = "";
	/**
	 * Built as "versionName ( versionCode )", e.g. "1.2 ( 12 )"; it stays empty if the package
	 * lookup fails.
	 */
	public static String APP_VERSION = "";
	ProgressDialog progDialog = null;
	/**
	 * Login outcome flag, written by the login paths and read by their result handlers.
	 */
	boolean check = false;
	boolean networkError = false;
	Menu myMenu = null;
	/**
	 * Static, so other code can read it after this screen closes; loadDuLieuMenu rebuilds it, and
	 * each entry holds two menu names.
	 */
	public static List<menuLine> menuList;
	
	public static final String TEST_DANGNHAP = "TEST_USER";
	public static final String TEST_MATKHAU = "TEST_PASSWORD";

	/**
	 * Pairs consecutive TENMENU values into rows. Five items A to E give (A,B), (C,D), (E,"").
	 * Empty data leaves an empty list.
	 */
	public void loadDuLieuMenu(String data)
	{
		// The list is replaced before parsing, so a failed parse never keeps the previous login's
		// menu.
		LoginActivity.menuList = new ArrayList<LoginActivity.menuLine>();

		if(data.length() > 0)
		{
			JSONArray array;
			try
			{
				array = new JSONArray(data);

				if(array.length() > 0)
				{
					for(int i = 0; i < array.length(); i++)
					{

						// The ++i reads the second item of the pair, so the loop moves two items
						// for each row.
						if(i < array.length() - 1)
							LoginActivity.menuList.add(new menuLine(array.getJSONObject(i).getString("TENMENU"), array.getJSONObject(++i).getString("TENMENU")));
						else
							LoginActivity.menuList.add(new menuLine(array.getJSONObject(i).getString("TENMENU"), ""));
					}
				}
			}
			catch(JSONException e)
			{
				// A JSON error keeps only the rows built before it.
				e.printStackTrace();
			}

		}
		Log.d("menuList", "" + LoginActivity.menuList.size());
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		

		// Turns off HTTP keep-alive for the whole process, so each service call opens its own
		// connection.
		System.setProperty("http.keepAlive", "false");
		Model.initStatic();
		PackageInfo pInfo = null;

		try
		{
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			APP_VERSION = pInfo.versionName + " ( " + pInfo.versionCode + " )";
		}
		catch(PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		Log.d("onCreate", "running!");
		setContentView(R.layout.dangnhap);
		
		// After the screen is recreated, the saved session is reused; otherwise a new MainInfo is
		// made.
		if(savedInstanceState != null)
			info = (MainInfo) savedInstanceState.getSerializable("info");
		if(info == null)
			info = new MainInfo();
		
		// The strings compared are constants, so only the REAL branch runs and info.url always
		// gets the second address.
		if("REAL".equals("DEMO"))
			info.url = "http://dms1.example:8084/SvDemo/Service1.asmx";
		else if("REAL".equals("REAL"))
			info.url = "http://dms1.example:8084/App/Service1.asmx";
		else if("REAL".equals("TEST"))
			info.url = "http://dms1.example:8084/AppTest/Service1.asmx";
		else if("REAL".equals("LOCAL"))
			info.url = "http://dmst.example:8086/ServiceSR/Service1.asmx";

		tvVersion = (TextView) findViewById(R.id.tvVersion);
		txtTenDn = (EditText) findViewById(R.id.txtTenDangNhap);
		txtMatkhau = (EditText) findViewById(R.id.txtMatKhau);		
		// This test is always false, so both fields start empty.
		if(!"REAL".equals("REAL"))
		{
			txtTenDn.setText(TEST_DANGNHAP);
			txtMatkhau.setText(TEST_MATKHAU);
		}

		// With all six permissions granted, location listening starts at once. On API 23 and up
		// the rest are requested with request code 6. Below 23 they come with the install, so
		// listening starts directly.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
				) {
			BatCheckGPS(this);
		}
		else{
			if (Build.VERSION.SDK_INT >= 23) {
				ActivityCompat.requestPermissions(this, new String[]{
						Manifest.permission.ACCESS_COARSE_LOCATION,
						Manifest.permission.CAMERA,
						Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.READ_PHONE_STATE
				}, 6);
			}
			else{
				BatCheckGPS(this);
			}
		}
		String versionInfo;
			// The constant test always picks the "CheckImei: true" line.
			if(!"REAL".equals("REAL"))
				versionInfo = "\nMode: REAL\nLocation Check: true\nAction Check: true";
			else
				versionInfo = "\nCheckImei: true";

		tvVersion.setText("SalesUp v" + APP_VERSION + versionInfo);

		btnDangNhap = (Button) findViewById(R.id.btnDangNhap);
		btnDangNhap.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Checks run in this order: emulator refusal, then Model.CheckFakeGPS must return
				// true, then both fields must be non-blank after trimming. If CheckFakeGPS returns
				// false, this handler does nothing more.
				if (Model.isEmulator())
				{
					ThongBao("Thông Báo", "Vui lòng dùng thiết bị di động để đăng nhập!");
				}
				else if(Model.CheckFakeGPS( LoginActivity.this, LoginActivity.this.info ) == true)
				{
					if (txtTenDn.getText().toString().trim().length() <= 0)
						ThongBao("Thông Báo", "Vui lòng nhập tên đăng nhập");
					else if (txtMatkhau.getText().toString().trim().length() <= 0)
						ThongBao("Thông Báo", "Vui lòng nhập mật khẩu");
					else
					{
						DangNhapNew();
					}
				}
			}
		});
		
		btnDangNhapOffline = (Button) findViewById(R.id.btnDangNhapOffline);
		// The offline button is hidden, so this layout only offers the online login.
		btnDangNhapOffline.setVisibility(View.GONE);
		
		ImageViewUpdateVs = (ImageView)findViewById(R.id.ImageViewUpdateVs);
		ImageViewUpdateVs.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v) {
				connectPlayStore();
			}
		});
		
		
		// Creates the pause timer once; it is not started here.
		BatDungXacDinhToaDo();

		// pInfo is null when the package lookup failed. The version check is then skipped and
		// versionName and versionCode stay "".
		if(pInfo != null)
		{
			CheckVersion(pInfo.versionName, pInfo.versionCode);
			//Set Version
			versionCode = pInfo.versionCode + "";
			versionName = "" + pInfo.versionName;
		}

		// This may be the second call in onCreate. BatCheckGPS first removes the earlier
		// listeners, so only one pair stays active. Without location permission it does nothing.
		BatCheckGPS(this);
		Intent intentLocation = new Intent(this, MyLocationService.class);
		startService(intentLocation);
		// Runs in the background; the tolerance value arrives later.
		getsaiso();
	}
	
	
	/**
	 * Online login. The LinkedHashMap keeps the parameters in insertion order, and urlClient sends
	 * the current info.url to the server.
	 */
	private void DangNhapNew()
	{
		
		String methodName = "JSON_DangNhap_SalesUp";
		LinkedHashMap<String,Object> client = new LinkedHashMap<String,Object>();
		client.put("userName", txtTenDn.getText().toString());
		client.put("pass", txtMatkhau.getText().toString());
		client.put("test", "0");
		client.put("urlClient",info.url);

		MyAsyncTask exc = new MyAsyncTask(info, client, methodName, true,this);
		exc.sendMockingApp=true;

		exc.setOnResultsListener(new GetResponse() {
			@Override
			public void getData(String result, boolean status) {
				// Reset first, so a success from an earlier attempt cannot carry over to this
				// reply.
				check=false;
				try {
					Log.d("Response JSON_DangNhap_SalesUp","----------"+result);
					if(status)
					{
						JSONArray jarray = new JSONArray(result);

						// Only the first object of the reply array is read. MSG and RESULT go into
						// the static fields that the failure branch below uses.
						msg = jarray.getJSONObject(0).getString("MSG");
						LoginActivity.result = jarray.getJSONObject(0).getString("RESULT");
						Log.d("DangNhapActivity", msg + " ---- " + LoginActivity.result);

						if (LoginActivity.result.equals("1"))
						{
							info.ddkdId = jarray.getJSONObject(0).getString("DDKDID");
							info.ddkdTen = jarray.getJSONObject(0).getString("TEN");
							info.nppId = jarray.getJSONObject(0).getString("NPPID");
							info.Ngay = jarray.getJSONObject(0).getString("NGAY");

							info.ddkd = new DaiDienKinhDoanh();
							info.ddkd.setDdkdId(info.ddkdId);
							info.npp = new NhaPhanPhoi();
							info.npp.setId(info.nppId);
							info.npp.diachi = jarray.getJSONObject(0).getString("DIACHI1");
							info.npp.diachi2= jarray.getJSONObject(0).getString("DIACHI2");

							// From here on, calls go to the address the server returned, not the
							// one set in onCreate.
							info.url = jarray.getJSONObject(0).getString("urlServer");
							loadDuLieuMenu(jarray.getJSONObject(0).getString("MENU"));
							check = true;
						}

					}
				} catch (Exception e) {
				}

				// Any parse error is swallowed and leaves check false. The server MSG is shown if
				// it is not blank, otherwise a default connection message. msg is then cleared so
				// the next failure cannot reuse it.
				if(!check || LoginActivity.result == null || !LoginActivity.result.equals("1")){
					String kq = "Không thể kết nối server!";
					if(LoginActivity.msg.trim().length() > 0)
						kq = LoginActivity.msg;

					Model.ThongBao(LoginActivity.this, "Thông Báo", kq);

					LoginActivity.msg = "";
				}
				else{
					DangNhapXong(true);
				}
			}
		});
		exc.execute();


	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Keeps the session across recreation; onCreate reads it back under the same key.
		outState.putSerializable("info", info);
	}

	public static LocationManager locationManager;
	public static LocationListener gpsLocationListener;
	public static LocationListener networkLocationListener;
	/**
	 * Cleared by dongBoHandler when it receives message 1.
	 */
	static boolean dangDongBoXuong = false;
	/**
	 * Minimum time between updates passed to requestLocationUpdates for both providers.
	 */
	public static final int intervalTime = 1000; // milisecond	
	/**
	 * The plain fields are set to null when a fix comes from a mock provider. The FAKE fields keep
	 * every fix, mocked or not.
	 */
	public static Location gpsLocation = null;
	public static Location gpsLocationFAKE = null;
	public static Location networkLocation = null;
	public static Location networkLocationFAKE = null;	
	/**
	 * True while the pause timer runs; onFinish and TiepTucXacDinhToaDo set it back to false.
	 */
	public static boolean dungXDTD = false;
	public static CountDownTimer dungXDTDTimer;
	/**
	 * 60 minutes, which the timer turns into 60 × 60000 = 3,600,000 ms.
	 */
	public static final int dungXDTDMinutes = 60; // phut
	
	/**
	 * Static and shared by every login path and result handler; the last writer wins.
	 */
	public static String msg = "";
	public static String result = "";
	public static String versionName = "";
	public static String versionCode = "";
	
	/**
	 * Needs fine or coarse location permission, otherwise it does nothing. The listeners keep the
	 * given context for their toasts.
	 */
	public static void BatCheckGPS(Context context){
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
				ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

			// The listeners of an earlier call hold the screen that made them: they are removed
			// before the new ones are registered, so one pair runs however often this is called.
			if (locationManager != null && gpsLocationListener != null)
				locationManager.removeUpdates(gpsLocationListener);
			if (locationManager != null && networkLocationListener != null)
				locationManager.removeUpdates(networkLocationListener);
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			gpsLocationListener = new LocationListener() {
				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {

				}

				@Override
				public void onProviderEnabled(String provider) {
					Toast.makeText(context, "GPS: đã bật. Bạn nên chờ vài phút trước khi nhập đơn hàng.", Toast.LENGTH_LONG).show();
				}

				@Override
				public void onProviderDisabled(String provider) {
					Toast.makeText(context, "GPS: đã tắt. Bạn sẽ không thể nhập đơn hàng.", Toast.LENGTH_LONG).show();
				}

				@TargetApi(18)
				@Override
				public void onLocationChanged(Location loc) {
					gpsLocation = loc;
					gpsLocationFAKE = loc;
					// isFromMockProvider exists from API 18. A mocked fix clears gpsLocation and
					// shows a warning, while gpsLocationFAKE keeps it.
					if (Build.VERSION.SDK_INT >= 18 && loc.isFromMockProvider()) {
						Toast.makeText(context, "Không được sử dụng GPS ảo", Toast.LENGTH_LONG).show();
						gpsLocation = null;
					}
					Log.d("locationtest", loc.getLatitude() + "," + loc.getLongitude());
				}

			};

			// A minimum distance of 0 means updates are limited only by the one-second interval.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, intervalTime, 0, gpsLocationListener);

			// If the network provider fails, the error is printed and the GPS listener stays
			// registered.
			try {
				networkLocationListener = new LocationListener() {
					@Override
					public void onStatusChanged(String provider, int status, Bundle extras) {

					}

					@Override
					public void onProviderEnabled(String provider) {
						Toast.makeText(context, provider + ": đã bật.", Toast.LENGTH_LONG).show();
					}

					@Override
					public void onProviderDisabled(String provider) {
						Toast.makeText(context, provider + ": đã tắt.", Toast.LENGTH_LONG).show();
					}

					@TargetApi(18)
					@Override
					public void onLocationChanged(Location loc) {
						networkLocation = loc;
						networkLocationFAKE = loc;
						if (Build.VERSION.SDK_INT >= 18 && loc.isFromMockProvider()) {
							Toast.makeText(context, "Không được sử dụng GPS ảo", Toast.LENGTH_LONG).show();
							networkLocation = null;
						}
					}
				};

				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, intervalTime, 0, networkLocationListener);

			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// Seeds only gpsLocationFAKE from the last known GPS fix, and only when no fix has
			// arrived yet. gpsLocation waits for a live fix.
			Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

			if (location != null && gpsLocationFAKE == null)
				gpsLocationFAKE = location;
		}
	}

	@SuppressWarnings("deprecation")
	public static void BatDungXacDinhToaDo(){
		if(dungXDTDTimer == null){
			dungXDTDTimer = new CountDownTimer(dungXDTDMinutes * 60000, dungXDTDMinutes * 60000) {
				@Override
				public void onTick(long millisUntilFinished) {
		
				}
		
				@Override
				public void onFinish() {
					dungXDTD = false;
				}
		
			};
		}
	}

	/**
	 * Calls the service with no parameters and stores the reply as a double in
	 * MainInfo.saisoviengtham. A reply that is not a number, or any exception, sets it to 50.
	 */
	private void getsaiso()
	{
		LinkedHashMap<String, Object> data = new LinkedHashMap<String, Object>();

		MyAsyncTask exc = new MyAsyncTask(info, data, "getsaiso", false, this);
		exc.setOnResultsListener(new GetResponse() {

			@Override
			public void getData(String result, boolean status) {
				try {
					Log.d("getsaiso", result);
					MainInfo.saisoviengtham = Double.parseDouble(result);
				} catch (Exception e) {
					MainInfo.saisoviengtham = 50;
					e.printStackTrace();
				}
			}
		});

		exc.execute();
	}
	/**
	 * Replaces any open dialog with a cancellable progress dialog, then runs Model.test on a
	 * worker thread; networkError is set to the opposite of its result.
	 */
	private void CheckNetwork()
	{
		if (progDialog != null)
			progDialog.dismiss();
		progDialog = ProgressDialog.show(this, "Xử lý...", "Kết nối đến server, vui lòng đợi...", true, true);
		Thread thrd = new Thread() {
			public void run()
			{
				// A Looper is prepared for the call. quitSafely before loop() makes loop() return
				// at once, so the thread ends after posting its message.
				Looper.prepare();

				networkError = !Model.test(info, LoginActivity.this);

				// This Handler was created with the activity on the main thread, so handleMessage
				// runs there.
				uiCheckNetworkCallback.sendEmptyMessage(0);
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		};

		thrd.start();
	}

	/**
	 * Blocking SOAP call to the CheckNetwork operation at info.url, so it must run off the main
	 * thread. It returns true only when the trimmed reply is "GOOD"; any exception gives false.
	 */
	public static boolean checkNetwork(MainInfo info)
	{

		boolean check = false;

		String NAMESPACE = "http://tempuri.org/";
		String METHOD_NAME = "CheckNetwork";
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		sse.addMapping(NAMESPACE, METHOD_NAME, LoginActivity.class);
		sse.dotNet = true;
		Log.d("DangNhapActivity", "checkNetwork: url = " + info.url);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
		androidHttpTransport.debug = true;
		try
		{
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

			sse.setOutputSoapObject(request);
			sse.bodyOut = request;
			//Make the call to the 'CheckNetwork' webservice here
			androidHttpTransport.call(NAMESPACE + METHOD_NAME, sse);

			//Get the response here
			SoapPrimitive soap = (SoapPrimitive) sse.getResponse();
			String nw = soap.toString();
			Log.d("DangNhapActivity", "checkNetwork: result = " + nw);

			if(nw != null && nw.trim().equals("GOOD"))
				check = true;

		}
		catch (Exception e)
		{
			Log.d("DangNhapActivity", "checkNetwork: Exception Message = " + e.getMessage());
		}

		return check;
	}

	/**
	 * Because it takes a Bundle, this is not the Activity onStart() callback and runs only when
	 * called directly. It puts info.ddkdId into the name field, clears the password, then resets
	 * info.
	 */
	public void onStart(Bundle state)
	{
		if("REAL".equals("REAL"))
		{
				txtTenDn.setText(info.ddkdId);
				txtMatkhau.setText("");
		}		
		info.reset();
	}

	/**
	 * Second step of the thread path: on a network error it shows a notice, otherwise it starts
	 * the SOAP login.
	 */
	private Handler uiCheckNetworkCallback = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (progDialog != null)
				progDialog.dismiss();

			if (networkError)
			{
				ThongBao("Thông Báo", "Không thể kết nối đến server!");
			}
			else
				CheckDangNhap();				
		}
	};

	private void CheckDangNhap()
	{
		Thread thrd = new Thread() {
			public void run()
			{
				Looper.prepare();

				// The text fields are read on the worker thread; checkDangNhap sets msg and result
				// before the callback reads them.
				check = checkDangNhap(txtTenDn.getText().toString(), txtMatkhau.getText().toString());

				uiCallback.sendEmptyMessage(0);
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		};

		thrd.start();

	}
	/**
	 * Success needs both check and a RESULT of "1"; otherwise the msg left by checkDangNhap is
	 * shown.
	 */
	private Handler uiCallback = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (progDialog != null)
				progDialog.dismiss();
				Log.d("LoginActivity", "asdasdjaklsdkalsd");
			if (check && LoginActivity.result != null  && LoginActivity.result.equals("1"))
			{
				DangNhapXong(true);
			}
			else
			{
				ThongBao("Thông Báo", LoginActivity.msg);
			}
		}
	};

	/**
	 * Reads the name and password before clearing the password field, then stores them in info.
	 * Online, it sets the flags and opens MainActivity. Offline, it also clears
	 * MainActivity.daDangNhapOnline and opens MainActivity only if the local database accepts the
	 * user.
	 */
	public void DangNhapXong(boolean online)
	{
		tendangnhap = txtTenDn.getText().toString();
		matkhau = txtMatkhau.getText().toString();
		if ("REAL".equals("REAL"))
			txtMatkhau.setText("");

		if(online)
		{
			info.runOnline = true;
			info.daDangNhapOnline = true;
			this.info.TenDangNhap = tendangnhap;
			this.info.Password = matkhau;
			
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("info", this.info);
			startActivity(intent);
		}
		else
		{
			info.runOnline = false;
			info.daDangNhapOnline = MainActivity.daDangNhapOnline = false;

			if(DangNhapOffline(tendangnhap))
			{
				this.info.TenDangNhap = tendangnhap;
				this.info.Password = matkhau;
				Intent intent = new Intent(this, MainActivity.class);
				intent.putExtra("info", this.info);
				startActivity(intent);
			}
		}

		
	}

	/**
	 * Same as checkDangNhap but calls DangNhap_SalesUp_Test with only name and password, and does
	 * not read TEN.
	 */
	private boolean checkDangNhap_Ko_Can_Pass(String userName, String pass)
	{
		try
		{
			String methodName = "DangNhap_SalesUp_Test";
			String[] keyList = new String[] { "userName", "pass" };
			String[] dataList = new String[] { userName, pass };

			SoapObject table = Model.getDataTableFromService(methodName, info.url, keyList, dataList, "LoginActivity", "DangNhap_SalesUp_Test", 0);			
			int count = table.getPropertyCount();
			// The defaults are set only after the call returns, so an empty table reports the
			// count = 0 message with result -1. A thrown call leaves result as it was.
			msg = "Xảy ra lỗi server khi đăng nhập (count = 0)";
			result = "-1";			
			if (count > 0)
			{
				SoapObject row = (SoapObject) table.getProperty(0);
				try
				{
					// A missing MSG or RESULT keeps the default.
					msg = row.getProperty("MSG").toString();
				}
				catch(Exception ex) {}
				
				try
				{
					result = row.getProperty("RESULT").toString();
				}
				catch(Exception ex) {}
				
				Log.d("DangNhapActivity", msg + " ---- " + result);
				
				if (result.equals("1"))
				{
					// DDKDID, NPPID and NGAY are required: a missing one throws to the outer catch
					// and is reported as a connection error. The two address fields are optional.
					info.ddkdId = row.getProperty("DDKDID").toString();
					info.nppId = row.getProperty("NPPID").toString();
					info.Ngay = row.getProperty("NGAY").toString();
					
					info.ddkd = new DaiDienKinhDoanh();
					info.ddkd.setDdkdId( info.ddkdId );
					
					info.npp = new NhaPhanPhoi();
					info.npp.setId( info.nppId );
					
					try
					{
					info.npp.diachi = row.getProperty("DIACHI1").toString();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					Log.d("LoginActivty", "diachi1="+ info.npp.diachi);
					
					try
					{
					info.npp.diachi2= row.getProperty("DIACHI2").toString();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					Log.d("LoginActivty", "diachi2="+ info.npp.diachi2);
					
					return true;
				}								
			}
			
		}
		catch (Exception ex)
		{
			Log.d("checkDangNhap", "Lỗi " + ex.getMessage());
			msg = "Không thể kết nối đến server (" + ex.getMessage() + ")";
			networkError = true;
		}

		return false;
	}		

	/**
	 * Blocking SOAP login that also sends a fixed build label, the version name and code (empty if
	 * the package lookup failed), the IMEI and the SDK level.
	 */
	private boolean checkDangNhap(String userName, String pass)
	{		
		try
		{			
			String imei = Model.getIMEI(this);

			String methodName = "DangNhap_SalesUp";
			String[] keyList = new String[] { "userName", "pass", "buildVersion","versionName" ,"versionCode" ,
					"imei","androidVersion"};

			String[] dataList = new String[] { userName, pass, "FiReSample-2018-11-20", versionName,versionCode,
					imei,""+ Build.VERSION.SDK_INT};


			// An empty table keeps result at "-1", so the caller shows the count = 0 message.
			SoapObject table = Model.getDataTableFromService(methodName, info.url, keyList, dataList, "LoginActivity", "DangNhap_SalesUp", 0);
			int count = table.getPropertyCount();
			msg = "Xảy ra lỗi server khi đăng nhập (count = 0)";
			result = "-1";			
			
			if (count > 0)
			{
				SoapObject row = (SoapObject) table.getProperty(0);
				try
				{
					msg = row.getProperty("MSG").toString();
				}
				catch(Exception ex) {}
				
				try
				{
					result = row.getProperty("RESULT").toString();
				}
				catch(Exception ex) {}
				
				Log.d("DangNhapActivity", msg + " ---- " + result);
				
				if (result.equals("1"))
				{
					info.ddkdId = row.getProperty("DDKDID").toString();
					// TEN is required here as well; if it is missing, the login counts as a
					// connection error.
					info.ddkdTen = row.getProperty("TEN").toString();
					info.nppId = row.getProperty("NPPID").toString();
					info.Ngay = row.getProperty("NGAY").toString();
					
					info.ddkd = new DaiDienKinhDoanh();
					info.ddkd.setDdkdId( info.ddkdId );
					
					info.npp = new NhaPhanPhoi();
					info.npp.setId( info.nppId );
					
					try
					{
					info.npp.diachi = row.getProperty("DIACHI1").toString();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					Log.d("LoginActivty", "diachi1="+ info.npp.diachi);
					
					try
					{
					info.npp.diachi2= row.getProperty("DIACHI2").toString();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					Log.d("LoginActivty", "diachi2="+ info.npp.diachi2);
					
					Log.d("DangNhapActivity", " DDKDId---- " + info.ddkdId);
					Log.d("DangNhapActivity", " nppId---- " + info.nppId);
					return true;
				}								
			}
			
		}
		catch (Exception ex)
		{
			// On exception result is not reset, but networkError is set and msg carries the
			// exception text.
			msg = "Không thể kết nối đến server (" + ex.getMessage() + ")";
			networkError = true;
		}
		
		return false;		
	}	
	
	/**
	 * ODBH.info must be set before the helper is built. DangNhap must return at least 4 entries:
	 * [0] "1" for success, [1] the message, [2] the ddkd id and [3] the npp id.
	 */
	private boolean DangNhapOffline(String dangnhap)
	{
		boolean kq = false;
		
		ODBH.info = info;		
		ODBH dbh = new ODBH(this);
		
		String[] rs = dbh.DangNhap(false, dangnhap);
		
		if (rs == null || rs.length < 4)
		{
			ThongBao("Thông Báo", "Xảy ra lỗi khi kiểm tra đăng nhập offline");
		}
		else
		{
			if (rs[0].equals("1"))
			{
				kq = true;
				info.ddkdId = rs[2];
				info.nppId = rs[3];
				info.ddkd = new DaiDienKinhDoanh();
				info.ddkd.setDdkdId( info.ddkdId );
				info.npp = new NhaPhanPhoi();
				info.npp.setId( info.nppId );				
			}
			else
			{
				ThongBao("Thông Báo", rs[1]);
			}
		}
		
		// Runs on both the success and the refusal path.
		dbh.DBClose();
		
		return kq;
	}
	
	private void DongBoTuDongLen()
	{
	}
	
	private void DongBoTuDongXuong()
	{
	}
	
	/**
	 * Shows a dialog whose OK button only closes it; it must be called on the main thread.
	 */
	public void ThongBao(String title, String message)
	{
		Dialog foundNothingDlg = new AlertDialog.Builder(LoginActivity.this)
		.setIcon(0)
		.setTitle(title)
		.setPositiveButton("OK", null)
		.setMessage(message)
		.create();

		foundNothingDlg.show();			
	}	
	
	/**
	 * Cancels before starting, so a repeated call restarts the full 60 minutes instead of keeping
	 * the old deadline.
	 */
	public static void DungXacDinhToaDo(){
		BatDungXacDinhToaDo();
		
		dungXDTDTimer.cancel();
		dungXDTD = true;
		dungXDTDTimer.start();
	}
	
	/**
	 * When xoagps is true it drops the accepted fixes but keeps the FAKE ones. It then stops the
	 * timer and ends the pause.
	 */
	public static void TiepTucXacDinhToaDo(boolean xoagps)
	{
		if(xoagps){
			Log.d("XoaGPS", "clear...............");
			gpsLocation = null;
			networkLocation = null;
		}
		
		BatDungXacDinhToaDo();
		
		dungXDTDTimer.cancel();
		dungXDTD = false;
	}

	private Handler dongBoHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{			
			// what 0 opens MainActivity, 1 marks the sync button done, and any other value is
			// shown as a percentage, e.g. 42 becomes "42%".
			switch (msg.what)
			{
				case 0 :
					if (progDialog != null)
						progDialog.dismiss();
						// The if above has no braces, so this call runs whether or not a dialog
						// exists.
						DongBoTuDongXuong();
					
					LoginActivity.this.info.TenDangNhap = tendangnhap;
					LoginActivity.this.info.Password = matkhau;
					Intent intent = new Intent(LoginActivity.this, MainActivity.class);
					intent.putExtra("info", info);
					startActivity(intent);
					break;
				case 1 :
					Toast.makeText(LoginActivity.this, "Đồng bộ dữ liệu xong!", Toast.LENGTH_LONG).show();
					if(MainActivity.btnSync != null){
						MainActivity.btnSync.setText("");
						MainActivity.btnSync.setBackgroundResource(R.drawable.syncdone);
					}
					
					dangDongBoXuong = false;
					break;
				default : 
					if(MainActivity.btnSync != null)
					MainActivity.btnSync.setText(msg.what + "%");
					break;
			}			
		}
	};
	
	/**
	 * Only "0" means a newer version; the update icon is shown only then.
	 */
	private Handler uiCheckVer = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if(verResult.equals("0"))
			{
				Toast.makeText(LoginActivity.this, "SalesUp có phiên bản mới!\nNhấn cập nhật ( ở trang đăng nhập ) để tải bản mới nhất! " ,Toast.LENGTH_LONG).show();
				ImageViewUpdateVs.setVisibility(View.VISIBLE);
			}
			else
			{
				ImageViewUpdateVs.setVisibility(View.GONE);
			}

		}
	};
	/**
	 * Runs the blocking version check on a worker thread and hands the result to uiCheckVer on the
	 * main thread.
	 */
	public void CheckVersion(final String name, final int code)
	{
		
		Thread thrd = new Thread()
		{
			public void run()
			{
				Looper.prepare();
				
				verResult = CheckVersion_Connect(info, name, code);
				
				uiCheckVer.sendEmptyMessage(0);
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		};

		thrd.start();
	}
	
	/**
	 * Sends code and name as strings; code 12 and name "1.2" give {"12", "1.2"}. Any exception
	 * returns "1", so a failed check never shows the update prompt.
	 */
	public static String CheckVersion_Connect(MainInfo info, final String name, final int code)
	{		
		String kq = "1";
		try
		{
			
			String methodName = "CheckVersion";
			String[] keyList = new String[] { "code", "name"};
			String[] dataList = new String[] { "" + code,"" + name};
		
			kq = Model.getResultFromService(methodName, info.url, keyList, dataList, "LoginActivity", "CheckVersion", 0);
			Log.d("DangNhapActivity", "CheckVersion: result = " + kq);			
		}
		catch (Exception e)
		{
			Log.d("DangNhapActivity", "CheckVersion: Exception Message = " + e.getMessage());
			kq = "1";
		}
		
		return kq;
	}
	
	/**
	 * Opens this package's store page through any app that handles the link. If no app can take
	 * it, a toast is shown instead.
	 */
	public void connectPlayStore() {
		try {
			Intent viewIntent = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id="+ getPackageName()));
			startActivity(viewIntent);
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(),
					"Không thể kết nối...",
					Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	
	/**
	 * An inner, non-static class, so every instance is tied to a LoginActivity; loadDuLieuMenu
	 * creates them. menu2 is "" for an unpaired last item.
	 */
	public class menuLine
	{
		public String menu1 = null;
		public String menu2 = null;

		public menuLine(String menu1, String menu2){
			this.menu1 =  menu1;
			this.menu2 = menu2;	
		}	
	}
}
