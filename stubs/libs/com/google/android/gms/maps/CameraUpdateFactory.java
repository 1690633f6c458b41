/*
 * Stand-in for Google Maps (Play services), which cannot run here: it draws nothing and keeps
 * what the app puts on the map so that a run can read it. Only the members the app calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newCameraPosition(final CameraPosition position) {
		return c -> position;
	}

	public static CameraUpdate newLatLng(final LatLng target) {
		return c -> new CameraPosition(target, c.zoom, c.tilt, c.bearing);
	}

	public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
		return c -> new CameraPosition(target, zoom, c.tilt, c.bearing);
	}

	/** Centres the bounds, zoomed so that the larger of their two spans fills the world's width. */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, int padding) {
		double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude,
				bounds.northeast.longitude - bounds.southwest.longitude);
		final float zoom = (float) (Math.log(360 / Math.max(span, 1e-6)) / Math.log(2));
		return c -> new CameraPosition(bounds.getCenter(), zoom, 0, 0);
	}

	public static CameraUpdate zoomTo(final float zoom) {
		return c -> new CameraPosition(c.target, zoom, c.tilt, c.bearing);
	}
}
