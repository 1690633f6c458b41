/*
 * Stand-in for Google Maps (Play services), which cannot run here: it draws nothing and keeps
 * what the app puts on the map so that a run can read it. Only the members the app calls.
 */
package com.google.android.gms.maps;

public class UiSettings {

	public boolean zoomControls, compass, mapToolbar, rotateGestures, myLocationButton;

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControls = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		compass = enabled;
	}

	public void setMapToolbarEnabled(boolean enabled) {
		mapToolbar = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGestures = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButton = enabled;
	}
}
