/*
 * Stand-in for Google Maps (Play services), which cannot run here: it draws nothing and keeps
 * what the app puts on the map so that a run can read it. Only the members the app calls.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

	private final String id;
	private final List<Marker> onMap;
	private LatLng position;
	private float rotation;
	public final BitmapDescriptor icon;

	public Marker(String id, MarkerOptions options, List<Marker> onMap) {
		this.id = id;
		this.onMap = onMap;
		this.position = options.position;
		this.icon = options.icon;
	}

	public String getId() {
		return id;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public float getRotation() {
		return rotation;
	}

	public void setRotation(float rotation) {
		this.rotation = rotation;
	}

	public void remove() {
		onMap.remove(this);
	}
}
