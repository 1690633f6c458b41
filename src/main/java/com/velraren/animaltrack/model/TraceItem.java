/*
 * One recorded point of a trace: a position, a time as a long and a speed. LatLngTrace adds
 * nothing to Sites.Loc, so its values are read through the inherited getters.
 */
package com.velraren.animaltrack.model;

public class TraceItem {

	private LatLngTrace latLng;
	private long dateTime;
	private double speed;
	
	public LatLngTrace getLatLng() {
		return latLng;
	}
	public void setLatLng(LatLngTrace latLng) {
		this.latLng = latLng;
	}
	public long getDateTime() {
		return dateTime;
	}
	public void setDateTime(long dateTime) {
		this.dateTime = dateTime;
	}
	public double getSpeed() {
		return speed;
	}
	public void setSpeed(double speed) {
		this.speed = speed;
	}

	/** A point, as Sites.Loc. */
	public static class LatLngTrace extends Sites.Loc {
	}
}
