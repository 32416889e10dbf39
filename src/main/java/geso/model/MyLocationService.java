package geso.model;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import geso.activity.MainActivity;
import geso.info.MainInfo;

/**
 * Follows the salesperson's position in the background. Started by the login screen; from the
 * moment a salesperson is logged in online (MainActivity.info with a ddkdId) it sends each fix it
 * receives to the server with DaiDienKinhDoanh.updateLocationDDKD, on a worker thread, one at a
 * time. Fixes from a mock provider and fixes before login are dropped.
 */
public class MyLocationService extends Service
{
	/**
	 * Shortest time between two fixes asked of each provider.
	 */
	private static final int KHOANG_THOI_GIAN = 60 * 1000; // milisecond

	private LocationManager locationManager = null;
	private LocationListener locationListener = null;
	private volatile boolean dangGui = false;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	/**
	 * Each start (every time the login screen is created) registers the listener if it is not
	 * registered yet, so a start before the location permission was granted is made good later.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		BatDinhVi();
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		if (locationManager != null && locationListener != null)
		{
			try
			{
				locationManager.removeUpdates(locationListener);
			}
			catch (Exception e)
			{
				Log.d("MyLocationService", "onDestroy: " + e.getMessage());
			}
		}
		locationListener = null;
		super.onDestroy();
	}

	private void BatDinhVi()
	{
		if (locationListener != null)
			return;

		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			Log.d("MyLocationService", "BatDinhVi: chưa được cấp quyền vị trí");
			return;
		}

		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		if (locationManager == null)
			return;

		locationListener = new LocationListener()
		{
			@Override
			public void onLocationChanged(Location loc)
			{
				GuiViTri(loc);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras)
			{
			}

			@Override
			public void onProviderEnabled(String provider)
			{
			}

			@Override
			public void onProviderDisabled(String provider)
			{
			}
		};

		try
		{
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, KHOANG_THOI_GIAN, 0, locationListener);
		}
		catch (Exception e)
		{
			Log.d("MyLocationService", "GPS: " + e.getMessage());
		}

		try
		{
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, KHOANG_THOI_GIAN, 0, locationListener);
		}
		catch (Exception e)
		{
			Log.d("MyLocationService", "NETWORK: " + e.getMessage());
		}
	}

	private void GuiViTri(Location loc)
	{
		if (loc == null)
			return;

		if ((Build.VERSION.SDK_INT >= 31 && loc.isMock()) || (Build.VERSION.SDK_INT >= 18 && loc.isFromMockProvider()))
		{
			Log.d("MyLocationService", "GuiViTri: bỏ qua vị trí giả");
			return;
		}

		final MainInfo info = MainActivity.info;
		if (info == null || !info.runOnline || info.ddkdId == null || info.ddkdId.trim().length() <= 0)
			return;

		// One send at a time; a fix that arrives meanwhile is dropped, the next one goes.
		if (dangGui)
			return;
		dangGui = true;

		final DaiDienKinhDoanh ddkd = new DaiDienKinhDoanh(info.ddkdId, "", "" + loc.getLatitude(), "" + loc.getLongitude(), "" + loc.getProvider());

		Thread thrd = new Thread()
		{
			public void run()
			{
				try
				{
					String kq = ddkd.updateLocationDDKD(info);
					Log.d("MyLocationService", "GuiViTri: " + ddkd.getLat() + "," + ddkd.getLon() + " -> " + kq);
				}
				finally
				{
					dangGui = false;
				}
			}
		};
		thrd.start();
	}
}
