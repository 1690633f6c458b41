/*
 * Plain data holder for one report row about a fleet unit and a marked place, filled by Jackson
 * from the JSON array that ApiConnector.loadStatsForSites receives, then read back through its
 * getters.
 */
package com.velraren.animaltrack.model;

public class SiteEventItem {

	private String fleetUnitId;
	private String markedPlaceId;
	private long enterDateTime;
	private long leaveDateTime;
	/**
	 * Stored as delivered by the server and not computed from enterDateTime and leaveDateTime, so
	 * nothing here keeps the three values consistent.
	 */
	private long durationInside;
	private double distanceInside;
	
	public String getFleetUnitId() {
		return fleetUnitId;
	}
	public void setFleetUnitId(String fleetUnitId) {
		this.fleetUnitId = fleetUnitId;
	}
	public String getMarkedPlaceId() {
		return markedPlaceId;
	}
	public void setMarkedPlaceId(String markedPlaceId) {
		this.markedPlaceId = markedPlaceId;
	}
	public long getEnterDateTime() {
		return enterDateTime;
	}
	public void setEnterDateTime(long enterDateTime) {
		this.enterDateTime = enterDateTime;
	}
	public long getLeaveDateTime() {
		return leaveDateTime;
	}
	public void setLeaveDateTime(long leaveDateTime) {
		this.leaveDateTime = leaveDateTime;
	}
	public long getDurationInside() {
		return durationInside;
	}
	public void setDurationInside(long durationInside) {
		this.durationInside = durationInside;
	}
	public double getDistanceInside() {
		return distanceInside;
	}
	public void setDistanceInside(double distanceInside) {
		this.distanceInside = distanceInside;
	}
	
}
