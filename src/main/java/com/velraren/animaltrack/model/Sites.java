/*
 * Wraps a list of Site objects as one body and defines Loc, the latitude and longitude pair that
 * Site, TraceItem and WsPushedData reuse for their points.
 */
package com.velraren.animaltrack.model;

import java.util.List;

public class Sites {

	private List<Site> data;
	
	public List<Site> getData() {
		return data;
	}
	public void setData(List<Site> data) {
		this.data = data;
	}

	public static class Loc {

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
