/*
 * One event reported for a tracker: a type string, the id of the unit it concerns, a time as a
 * long, and a place whose only field is a name. FleetUnit carries a list of these, and any field
 * may stay null.
 */
package com.velraren.animaltrack.model;

public class TrackerNotification {

	private String type;
	private String gpsUnitId;
	private long dateTime;
	private GeoPlace geoPlace;
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getGpsUnitId() {
		return gpsUnitId;
	}
	public void setGpsUnitId(String gpsUnitId) {
		this.gpsUnitId = gpsUnitId;
	}
	public long getDateTime() {
		return dateTime;
	}
	public void setDateTime(long dateTime) {
		this.dateTime = dateTime;
	}
	public GeoPlace getGeoPlace() {
		return geoPlace;
	}
	public void setGeoPlace(GeoPlace geoPlace) {
		this.geoPlace = geoPlace;
	}

	public static class GeoPlace {

		private String name;
		
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
	}
}
