/*
 * Draws a list of sites on a Google map and then centres the camera. Each site's type picks the
 * shape: MARKER_CIRCLE becomes a circle around the site's center location, and POLYGON becomes a
 * polygon through its vertexes. RECTANGLE and unknown types are only logged. Both drawing methods
 * derive their colours from the site's style in the same way and return a position. updateElements
 * uses that position as the camera target at zoom 12, so the last drawn site decides where the map
 * ends up.
 */
package com.velraren.animaltrack.ui;

import android.graphics.Color;
import android.util.Log;

import com.velraren.animaltrack.model.Site;
import com.velraren.animaltrack.model.Sites;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.List;

public class SitesMapElementsManager {

	private final String TAG = "SitesMapElementsManager";

	public void updateElements(List<Site> list, GoogleMap googleMap) {
		Log.d(TAG, "updateElements " + list.size());

		// Starts from the current camera target, so with an empty list, or only undrawn types, the
		// view stays in place and only the zoom changes to 12.
		LatLng toCenter = googleMap.getCameraPosition().target;
		for (Site s : list) {
			String type = s.getType();
			if (type.equalsIgnoreCase("MARKER_CIRCLE")) {
				toCenter = drawCircle(s, googleMap);
			} else if (type.equalsIgnoreCase("POLYGON")) {
				toCenter = drawPolygon(s, googleMap);
			} else if (type.equalsIgnoreCase("RECTANGLE")) {
				Log.d(TAG, "implement for type: " + type);
			} else {
				Log.d(TAG, "missing site type: " + type);
			}

		}

		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(toCenter, 12));
	}

	private LatLng drawPolygon(Site s, GoogleMap map) {
		PolygonOptions options = new PolygonOptions();

		// Semi-transparent white is kept if the style's fill colour cannot be parsed. Otherwise
		// the alpha comes from the fill opacity; for example, opacity 0.5 gives 255 × 0.5 = 127.5,
		// truncated to alpha 127.
		int fillColor = Color.parseColor("#99ffffff");
		try {
			fillColor = Color.parseColor("#" + s.getStyle().getFillColor());
			int opacity = (int) (255.0 * s.getStyle().getFillOpacity());
			fillColor = Color.argb(opacity, Color.red(fillColor), Color.green(fillColor),
					Color.blue(fillColor));
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
		// An unparsable stroke colour falls back to opaque white.
		int strokeColor = Color.WHITE;
		try {
			strokeColor = Color.parseColor("#" + s.getStyle().getStrokeColor());
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
		// Widths below 1, such as 0 or negative values, are raised to 1 pixel.
		int strokeWidth = s.getStyle().getStrokeWeight();
		if (strokeWidth < 1) {
			strokeWidth = 1;
		}

		options = options.fillColor(fillColor).strokeColor(strokeColor).strokeWidth(strokeWidth);
		// Starts at the camera target and ends as the last vertex added, which is the value
		// returned to updateElements.
		LatLng latlng = map.getCameraPosition().target;
		for (Sites.Loc l : s.getVertexes()) {
			latlng = new LatLng(l.getLat(), l.getLng());
			options.add(latlng);
		}
		map.addPolygon(options);
		// Pans to the first vertex. updateElements later moves the camera again, to the last
		// returned position, at zoom 12.
		map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(s.getVertexes().get(0).getLat(), s
				.getVertexes().get(0).getLng())));
		return latlng;
	}

	private LatLng drawCircle(Site s, GoogleMap map) {
		Log.d(TAG, "drawCircle");
		CircleOptions options = new CircleOptions();

		int fillColor = Color.parseColor("#99ffffff");
		try {
			fillColor = Color.parseColor("#" + s.getStyle().getFillColor());
			int opacity = (int) (255.0 * s.getStyle().getFillOpacity());
			fillColor = Color.argb(opacity, Color.red(fillColor), Color.green(fillColor),
					Color.blue(fillColor));
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
		int strokeColor = Color.WHITE;
		try {
			strokeColor = Color.parseColor("#" + s.getStyle().getStrokeColor());
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
		int strokeWidth = s.getStyle().getStrokeWeight();
		if (strokeWidth < 1) {
			strokeWidth = 1;
		}
		Sites.Loc centerLoc = s.getCenterLocation();
		LatLng latLng = new LatLng(centerLoc.getLat(), centerLoc.getLng());
		// CircleOptions takes the radius in metres, so the site's radius is used as a metre value.
		options = options.center(latLng).radius(s.getRadius()).fillColor(fillColor)
				.strokeColor(strokeColor).strokeWidth(strokeWidth);
		map.addCircle(options);

		return latLng;
	}

}
