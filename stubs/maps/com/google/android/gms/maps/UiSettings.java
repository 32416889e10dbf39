// Stand-in for the Google Maps Android API's com.google.android.gms.maps.UiSettings.
package com.google.android.gms.maps;

/** Kept only as state: the stand-in map draws no zoom controls. */
public final class UiSettings {
	boolean zoomControlsEnabled;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}
}
