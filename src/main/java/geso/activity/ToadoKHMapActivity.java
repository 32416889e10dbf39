/*
 * Lets the user pick a customer's coordinates on a Google map. A position can come from geocoding
 * an address, tapping the map, or pressing the my-location button, and every one of these ends in
 * movecameratoLatLon. That method writes the shared lat/lon fields and keeps a single marker on
 * the map. onCreate reads the intent extras and requests the map asynchronously, and onMapReady
 * then wires the listeners and geocodes the address passed in. Saving either sends the coordinates
 * to the server through MyAsyncTask, or hands them back as strings through static fields on
 * TaoMoiKhActivity.
 */
package geso.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SearchView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import geso.best.pdabibica.R;
import geso.info.MainInfo;
import geso.model.Model;
import geso.util.GetResponse;
import geso.util.MyAsyncTask;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;

public class ToadoKHMapActivity extends Activity implements OnMapReadyCallback
{
	Button btnBack;
	Button btnLuuTD;
	GoogleMap googleMap;
	ImageView imgAnhKH;
	MainInfo info;
    /**
     * Filled from the intent extras in onCreate; diachi is geocoded once the map is ready, and a
     * khId longer than one character switches saving to the server path.
     */
    public String khId = "", ddkdId = "", nppId = "", diachi = "";

	/**
	 * The currently picked position; it starts at 0.0, which CapNhatToado treats as "no position
	 * chosen yet".
	 */
	public Double lat,lon;
	/**
	 * The single marker on the map; it is removed and re-added on every move.
	 */
	Marker marker;
	String[] addressParts;

	SearchView searchView;

	String result = "";
	Bitmap bitmap = null;
	boolean saveOK = false;
	String message = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capnhattoadokhmap);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnLuuTD = (Button) findViewById(R.id.btnLuuTD);
		try {
			// The dialog stays open until the map-loaded callback registered in onMapReady closes
			// it.
			Model.showDialog(ToadoKHMapActivity.this, "Đang tải Map ...", "Vui lòng đợi", true);
			((MapFragment) getFragmentManager().findFragmentById(
					R.id.mapa)).getMapAsync(this);
			Bundle bundle = getIntent().getExtras();
			info = (MainInfo) bundle.getSerializable("info");
			khId = bundle.getString("khId");
			ddkdId = bundle.getString("ddkdId");
            nppId = bundle.getString("nppId");
            diachi = bundle.getString("diachi");
			lat = 0.0;
			lon = 0.0;
			btnBack.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Hands the position back as text, for example "10.77" and "106.7", or "0.0"
					// if nothing was picked.
					TaoMoiKhActivity.lat = ""+lat;
					TaoMoiKhActivity.lon = ""+lon;
					finish();
				}
			});
			btnLuuTD.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CapNhatToado();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		searchView =(SearchView) findViewById(R.id.searchView) ;
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				searchAddress(query);

				// Returning false leaves the SearchView's default submit handling in place.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});
	}

	@Override
	public void onMapReady(GoogleMap map) {
		googleMap = map;
		// The map, its loading dialog, taps and the address search work without location
		// permission; only the my-location layer needs it.
		// Close the loading dialog once the map has loaded
		googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
			@Override
			public void onMapLoaded() {
				Model.closeDialog();
			}
		});
		
		googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		googleMap.getUiSettings().setZoomControlsEnabled(true);
		
		// The my-location layer and its button are enabled only when either fine or coarse
		// location permission is already granted.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		{
			googleMap.setMyLocationEnabled(true);
			googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {

				@Override
				public boolean onMyLocationButtonClick() {
					try {
						// If reading the map's own location throws, the catch below falls back to
						// the provider's last known location instead.
						lat = googleMap.getMyLocation().getLatitude();
						lon = googleMap.getMyLocation().getLongitude();
						movecameratoLatLon(lat, lon);

					} catch (Exception e) {

						try {
							// Permission is checked again because getLastKnownLocation requires
							// it; without either permission, the click is left to default
							// handling.
							if (ActivityCompat.checkSelfPermission(ToadoKHMapActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(ToadoKHMapActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
							{
								return false;
							}
							// Fall back to the last known location of the best provider
							LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
							Criteria criteria = new Criteria();
							String bestProvider = locationManager
									.getBestProvider(criteria, false);
							Location location = locationManager
									.getLastKnownLocation(bestProvider);
							lat = location.getLatitude();
							lon = location.getLongitude();

							movecameratoLatLon(lat, lon);
						} catch (Exception e2) {
							e2.printStackTrace();
						}
						e.printStackTrace();
					}
					
					// Returning false also lets the map run its default my-location camera move.
					return false;
				}
			});
		}
		googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			
			@Override
			public void onMapClick(LatLng pos) {
				// A tap on the map sets the position directly to the tapped point.
				lat = pos.latitude;
				lon = pos.longitude;
				movecameratoLatLon(lat, lon);
			}
		});

		// The address from the extras is shown in the search box without submitting it, then
		// geocoded once so the marker starts at that address.
		if(diachi != null){
			Log.d("DiaChi",diachi);
			searchView.setQuery(diachi,false);
			searchView.clearFocus();
		  	searchAddress(diachi);
		}
	}

	/**
	 * Takes only the first Geocoder match for the text. An empty query, no match or an IOException
	 * leaves the position unchanged.
	 */
	private void searchAddress(String query){
		if(query.length() >  0){
			Geocoder geocoder = new Geocoder(ToadoKHMapActivity.this);
			try {
				List<Address> addresses = geocoder.getFromLocationName(query,1);
				if (addresses.size() > 0){
					double latitude = addresses.get(0).getLatitude();
					double longitude = addresses.get(0).getLongitude();
					movecameratoLatLon(latitude, longitude);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Every way of picking a position goes through here. It updates lat/lon, swaps in a new marker
	 * and zooms the camera to level 18.
	 */
	private void movecameratoLatLon(double latitude , double longitude){
		lat = latitude;
		lon = longitude;

		LatLng latLng = new LatLng(latitude, longitude);
		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(latLng);
		markerOptions.title("Vui lòng kiểm tra tọa độ hiển thị với vị trí khách hàng thực tế");
		markerOptions.snippet("Nếu chưa chính xác vui lòng di chuyển để cập nhật vị trí mới");

		// The pin drawable is scaled to 70×90 pixels for the marker icon.
		final int height = 90;
		final int width = 70;

		BitmapDrawable bitmapdraw = (BitmapDrawable) getResources()
				.getDrawable(R.drawable.pinman);
		Bitmap smallMarker = Bitmap.createScaledBitmap(bitmapdraw.getBitmap(),
				width, height, false);

		markerOptions.icon(BitmapDescriptorFactory.fromBitmap(smallMarker));
		// remove old marker
		if (marker != null) marker.remove();
		// add marker to map
		marker = googleMap.addMarker(markerOptions);

		googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
				latLng, 18.0f));
	}

	private void CapNhatToado() {
        // A khId longer than one character means the customer already exists and the position is
        // saved on the server; otherwise the coordinates are only handed back to TaoMoiKhActivity.
        if(khId != null && khId.length() > 1){
			// Both values must be positive; for example 10.77/106.70 is sent, while the initial
			// 0.0/0.0 shows the "Chưa có tọa độ" notice.
			if (lat > 0 && lon > 0) {
				// save khachhang
				LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
				params.put("lat", lat);
				params.put("lon", lon);
				params.put("khId", khId);
                params.put("ddkdId", ddkdId);
				// A LinkedHashMap keeps the parameters in insertion order: lat, lon, khId, ddkdId.
				MyAsyncTask exc = new MyAsyncTask(info, params,
						"KhachHang_XacDinhToaDo", true, ToadoKHMapActivity.this);
				exc.setOnResultsListener(new GetResponse() {

					@Override
					public void getData(String result, boolean success) {
						// When the call fails, nothing is shown from this listener.
						if (success) {
							Log.d("getLatLongFromHtmlCode", result);
							try {
								// Only the exact reply "1" counts as saved; it flags MainActivity
								// to reload its customers and closes this screen.
								if (result.equals("1")) {

									Model.ThongBao(ToadoKHMapActivity.this,
											"Thông Báo",
											"Cập nhật vị trí thành công");
									MainActivity.needToReloadKhachHang = true;
									finish();
								} else {
									Model.ThongBao(ToadoKHMapActivity.this,
											"Thông Báo",
											"Cập nhật vị trí không thành công");
								}
							} catch (Exception e) {
								e.printStackTrace();
								Model.ThongBao(ToadoKHMapActivity.this,
										"Thông Báo",
										"Cập nhật vị trí không thành công");
							}
						}
					}
				});
				exc.execute();

			} else {
				Model.ThongBao(ToadoKHMapActivity.this, "Thông Báo",
						"Chưa có tọa độ");
			}
		}
		else{
			// finish() only schedules closing, so the two assignments below still run before the
			// previous screen resumes.
			finish();
			TaoMoiKhActivity.lat = ""+lat;
			TaoMoiKhActivity.lon = ""+lon;
		}

	}
	
	@Override
	public void onBackPressed() {
		// The back key hands the coordinates back in the same way as the back button.
		super.onBackPressed();
		TaoMoiKhActivity.lat = ""+lat;
		TaoMoiKhActivity.lon = ""+lon;
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

    }


}
