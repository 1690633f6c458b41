/*
 * Describes one map area: identity and text, a shape type string, a Style, and its geometry. Two
 * kinds of geometry share the class, a vertex list and a centre with a radius. Nothing here ties
 * either kind to the type string or checks that the unused kind is empty. Sites wraps a list of
 * these, and the points reuse Sites.Loc.
 */
package com.velraren.animaltrack.model;

import java.util.List;

public class Site {

	private String id;
	private String name;
	private String desc;
	private String type;
	private Style style;
	private List<Sites.Loc> vertexes;
	private Sites.Loc centerLocation;
	/**
	 * Defaults to 0 when never set, with no unit or sign enforced.
	 */
	private double radius;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public Style getStyle() {
		return style;
	}
	public void setStyle(Style style) {
		this.style = style;
	}
	public List<Sites.Loc> getVertexes() {
		return vertexes;
	}
	public void setVertexes(List<Sites.Loc> vertexes) {
		this.vertexes = vertexes;
	}
	public Sites.Loc getCenterLocation() {
		return centerLocation;
	}
	public void setCenterLocation(Sites.Loc centerLocation) {
		this.centerLocation = centerLocation;
	}
	public double getRadius() {
		return radius;
	}
	public void setRadius(double radius) {
		this.radius = radius;
	}

	/**
	 * Drawing settings for the area: colour strings, fill opacity as a double and stroke weight as
	 * an int, each kept without range checks.
	 */
	public static class Style {

		private String fillColor;
		private double fillOpacity;
		private String strokeColor;
		private int strokeWeight;
		
		public String getFillColor() {
			return fillColor;
		}
		public void setFillColor(String fillColor) {
			this.fillColor = fillColor;
		}
		public double getFillOpacity() {
			return fillOpacity;
		}
		public void setFillOpacity(double fillOpacity) {
			this.fillOpacity = fillOpacity;
		}
		public String getStrokeColor() {
			return strokeColor;
		}
		public void setStrokeColor(String strokeColor) {
			this.strokeColor = strokeColor;
		}
		public int getStrokeWeight() {
			return strokeWeight;
		}
		public void setStrokeWeight(int strokeWeight) {
			this.strokeWeight = strokeWeight;
		}
	}
}
