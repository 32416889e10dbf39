// Stand-in for the Google Maps Android API's com.google.android.gms.maps.GoogleMap: keeps the map's state, draws no tiles.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The map behind a MapFragment. It keeps its listeners, markers, map type and camera, and shows
 * them as text in the fragment's view. A click on that view is a map click at the camera's
 * target, so a person places the pin where the camera was last moved (an address search, the
 * my-location button). Until the camera is first moved its target is the device's last known
 * fix, or 0,0 without one.
 */
public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface OnMyLocationButtonClickListener {
		boolean onMyLocationButtonClick();
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final UiSettings uiSettings = new UiSettings();
	private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();

	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled;
	private LatLng cameraTarget;
	private float cameraZoom = 2.0f;

	private OnMapClickListener mapClickListener;
	private OnMyLocationButtonClickListener myLocationButtonClickListener;

	private TextView statusView;
	private Button myLocationButton;

	GoogleMap(Context context) {
		this.context = context;
	}

	/** The map has nothing to load: the callback runs on the main thread right after. */
	public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
		if (callback != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.onMapLoaded();
				}
			});
		}
	}

	public void setMapType(int type) {
		mapType = type;
		showState();
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	/** Shows the my-location button in the map's view. */
	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		showState();
	}

	public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
		myLocationButtonClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	/** The LocationManager's last known fix, GPS first, then network; null without one or without permission. */
	public Location getMyLocation() {
		if (context == null) {
			return null;
		}
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return null;
		}
		Location location = lastKnown(lm, LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = lastKnown(lm, LocationManager.NETWORK_PROVIDER);
		}
		return location;
	}

	private static Location lastKnown(LocationManager lm, String provider) {
		try {
			return lm.getLastKnownLocation(provider);
		} catch (Exception e) {
			// no permission, or no such provider
			return null;
		}
	}

	public Marker addMarker(final MarkerOptions options) {
		markers.add(options);
		showState();
		return new Marker(options, new Runnable() {
			@Override
			public void run() {
				markers.remove(options);
				showState();
			}
		});
	}

	/** Moves the camera at once. */
	public void animateCamera(CameraUpdate update) {
		cameraTarget = update.target;
		cameraZoom = update.zoom;
		showState();
	}

	private LatLng currentTarget() {
		if (cameraTarget != null) {
			return cameraTarget;
		}
		Location location = getMyLocation();
		if (location != null) {
			return new LatLng(location.getLatitude(), location.getLongitude());
		}
		return new LatLng(0, 0);
	}

	/** The fragment's view: the state as text, the map's click area, and the my-location button. */
	View createView(Context viewContext) {
		FrameLayout frame = new FrameLayout(viewContext);
		frame.setBackgroundColor(Color.rgb(0xE5, 0xE3, 0xDF));
		frame.setClickable(true);
		frame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mapClickListener != null) {
					mapClickListener.onMapClick(currentTarget());
				}
			}
		});

		statusView = new TextView(viewContext);
		statusView.setTextColor(Color.DKGRAY);
		statusView.setPadding(16, 16, 16, 16);
		frame.addView(statusView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

		myLocationButton = new Button(viewContext);
		myLocationButton.setText("Vị trí của tôi");
		myLocationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickMyLocationButton();
			}
		});
		frame.addView(myLocationButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));

		showState();
		return frame;
	}

	/** The listener first; unless it returns true the camera then centres on the device's fix. */
	private void clickMyLocationButton() {
		boolean consumed = myLocationButtonClickListener != null
				&& myLocationButtonClickListener.onMyLocationButtonClick();
		if (!consumed) {
			Location location = getMyLocation();
			if (location != null) {
				cameraTarget = new LatLng(location.getLatitude(), location.getLongitude());
				showState();
			}
		}
	}

	private void showState() {
		if (statusView == null) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("Bản đồ").append(mapType == MAP_TYPE_NORMAL ? "" : " (loại " + mapType + ")");
		sb.append(" - chạm để chọn tâm bản đồ\n");
		sb.append("Tâm: ").append(format(currentTarget())).append(" (zoom ")
				.append(String.format(Locale.US, "%.0f", cameraZoom)).append(')');
		for (MarkerOptions marker : markers) {
			sb.append("\nGhim: ").append(format(marker.getPosition()));
			if (marker.getTitle() != null) {
				sb.append(" - ").append(marker.getTitle());
			}
		}
		statusView.setText(sb.toString());
		myLocationButton.setVisibility(myLocationEnabled ? View.VISIBLE : View.GONE);
	}

	private static String format(LatLng latLng) {
		if (latLng == null) {
			return "?";
		}
		return String.format(Locale.US, "%.6f, %.6f", latLng.latitude, latLng.longitude);
	}
}
