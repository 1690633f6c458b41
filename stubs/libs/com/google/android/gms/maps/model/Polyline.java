/*
 * Stand-in for Google Maps (Play services), which cannot run here: it draws nothing and keeps
 * what the app puts on the map so that a run can read it. Only the members the app calls.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {

	private final List<Polyline> onMap;
	public final List<LatLng> points;
	public final float width;
	private int color;

	public Polyline(PolylineOptions options, List<Polyline> onMap) {
		this.onMap = onMap;
		this.points = options.points;
		this.width = options.width;
		this.color = options.color;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void remove() {
		onMap.remove(this);
	}
}
