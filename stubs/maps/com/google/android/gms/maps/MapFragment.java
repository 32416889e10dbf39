// Stand-in for the Google Maps Android API's com.google.android.gms.maps.MapFragment (a platform android.app.Fragment).
package com.google.android.gms.maps;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Declared in a layout as <fragment android:name="com.google.android.gms.maps.MapFragment"
 * android:id="@+id/mapa" .../>. The platform gives a layout fragment's view the fragment's id, so
 * a click on that id is a map click (see GoogleMap).
 */
public class MapFragment extends Fragment {
	private GoogleMap map;

	public MapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return map(getActivity()).createView(inflater.getContext());
	}

	/** Hands the map to the callback on the main thread, after the caller's current work. */
	public void getMapAsync(final OnMapReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(map(getActivity()));
			}
		});
	}

	/** The map asks its host activity's LocationManager, as the activity's own code does. */
	private GoogleMap map(Context context) {
		if (map == null) {
			map = new GoogleMap(context);
		}
		return map;
	}
}
