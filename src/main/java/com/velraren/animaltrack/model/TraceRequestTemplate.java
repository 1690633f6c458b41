/*
 * A named set of trace drawing settings: stroke colour, opacity, weight and an icon image name,
 * with plain accessors only.
 */
package com.velraren.animaltrack.model;

public class TraceRequestTemplate {

	private String name;
	private String strokeColor;
	/**
	 * Kept as a double with no range check, and nothing here fixes the scale it is on.
	 */
	private double strokeOpacity;
	private int strokeWeight;
	private String iconImage;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getStrokeColor() {
		return strokeColor;
	}
	public void setStrokeColor(String strokeColor) {
		this.strokeColor = strokeColor;
	}
	public double getStrokeOpacity() {
		return strokeOpacity;
	}
	public void setStrokeOpacity(double strokeOpacity) {
		this.strokeOpacity = strokeOpacity;
	}
	public int getStrokeWeight() {
		return strokeWeight;
	}
	public void setStrokeWeight(int strokeWeight) {
		this.strokeWeight = strokeWeight;
	}
	public String getIconImage() {
		return iconImage;
	}
	public void setIconImage(String iconImage) {
		this.iconImage = iconImage;
	}
}
