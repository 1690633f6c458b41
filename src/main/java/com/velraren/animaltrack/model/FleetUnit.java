/*
 * Holds one tracker's latest state: identity, last reading strings, position, speed, icon
 * settings, whether it reached the user through a group, and its notifications. Every field has a
 * plain getter and setter, and only getUiLabelName derives a value. WsPushedData carries lists of
 * these both at top level and inside each group entry, so one shape serves a user's own units and
 * those shared with them.
 */
package com.velraren.animaltrack.model;

import java.util.ArrayList;

public class FleetUnit {

	private String id;
	private String alias;
	private String date;
	private String time;
	private String signal;
	private String vBat;
	/**
	 * Both coordinates start at Double.MAX_VALUE rather than 0, so a unit never given a position
	 * can be told apart from a real fix at latitude 0, longitude 0.
	 */
	private double lat = Double.MAX_VALUE;
	private double lng = Double.MAX_VALUE;
	private double speed;
	private boolean hasData;
	private FleetUnitConfig config;
	private boolean unitSharedFromGroup;
	/**
	 * Stays null until set, and the getter hands back the stored list itself, so callers must
	 * check for null before iterating.
	 */
	private ArrayList<TrackerNotification> notifications;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getAlias() {
		return alias;
	}
	public void setAlias(String alias) {
		this.alias = alias;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getSignal() {
		return signal;
	}
	public void setSignal(String signal) {
		this.signal = signal;
	}
	public String getvBat() {
		return vBat;
	}
	public void setvBat(String vBat) {
		this.vBat = vBat;
	}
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
	public double getSpeed() {
		return speed;
	}
	public void setSpeed(double speed) {
		this.speed = speed;
	}
	public boolean isHasData() {
		return hasData;
	}
	public void setHasData(boolean hasData) {
		this.hasData = hasData;
	}
	public FleetUnitConfig getConfig() {
		return config;
	}
	public void setConfig(FleetUnitConfig config) {
		this.config = config;
	}
	public boolean isUnitSharedFromGroup() {
		return unitSharedFromGroup;
	}
	public void setUnitSharedFromGroup(boolean unitSharedFromGroup) {
		this.unitSharedFromGroup = unitSharedFromGroup;
	}
	public ArrayList<TrackerNotification> getNotifications() {
		return notifications;
	}
	public void setNotifications(ArrayList<TrackerNotification> notifications) {
		this.notifications = notifications;
	}
	
	/** The name shown in lists and on the marker: the alias, else the id. */
	public String getUiLabelName() {
		// An empty alias counts as missing: with alias "" and id "T2" the label is "T2". A null
		// alias also falls back to the id, and the id may itself be null.
		return alias != null && alias.length() > 0 ? alias : id;
	}

	/**
	 * Per-unit icon look, a letter and a colour string, each stored exactly as given with no
	 * format checks.
	 */
	public static class FleetUnitConfig {

		private String iconLetter;
		private String iconColor;
		
		public String getIconLetter() {
			return iconLetter;
		}
		public void setIconLetter(String iconLetter) {
			this.iconLetter = iconLetter;
		}
		public String getIconColor() {
			return iconColor;
		}
		public void setIconColor(String iconColor) {
			this.iconColor = iconColor;
		}
	}
}
