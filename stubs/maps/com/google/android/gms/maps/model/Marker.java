// Stand-in for the Google Maps Android API's com.google.android.gms.maps.model.Marker.
package com.google.android.gms.maps.model;

/** A marker on the map. remove() takes it off the map that created it. */
public final class Marker {
	private final Runnable onRemove;
	private boolean removed;

	/** Made by GoogleMap.addMarker; onRemove takes the marker off that map. */
	public Marker(MarkerOptions options, Runnable onRemove) {
		this.onRemove = onRemove;
	}

	public void remove() {
		if (!removed) {
			removed = true;
			onRemove.run();
		}
	}
}
