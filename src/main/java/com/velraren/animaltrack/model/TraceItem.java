package com.velraren.animaltrack.model;

public class TraceItem {

	private LatLntTrace latLng;
	private long dateTime;
	private double speed;
	
	public LatLntTrace getLatLng() {
		return latLng;
	}
	public void setLatLng(LatLntTrace latLng) {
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

	public static class LatLntTrace {

		private double lat;
		private double lng;
		
		public double getLat() {
			return lat;
		}
		public void setLat(double lat) {
			this.lat = lat;
		}
		public double getLng() {
			return lng;
		}
		public void setLng(double lng) {
			this.lng = lng;
		}
	}
}
