/*
 * Keeps at most one map polyline per fleet unit, keyed by the unit's id, so a drawn trace can be
 * recoloured or removed later. addTrace removes any existing line for the unit before drawing the
 * new one, and removeTrace both takes the line off the map and drops its entry.
 */
package com.velraren.animaltrack.ui;

import android.graphics.Color;

import com.velraren.animaltrack.model.FleetUnit;
import com.velraren.animaltrack.model.TraceItem;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.Hashtable;
import java.util.List;

public class FleetUnitTraceManager {
	/**
	 * Maps a unit id to the polyline currently on the map. Hashtable rejects null keys, so every
	 * unit passed in needs a non-null id.
	 */
	private Hashtable<String, Polyline> db = new Hashtable<String, Polyline>();

	public boolean hasTrace(FleetUnit fu) {
		return db.containsKey(fu.getId());
	}

	/**
	 * @param color
	 *            de forma #rrggbb
	 */
	public void addTrace(GoogleMap map, FleetUnit fu, String color, List<TraceItem> list) {
		// Removing first keeps the old line from staying on the map once its entry is overwritten
		// below.
		removeTrace(fu);
		PolylineOptions polyOptions = new PolylineOptions().color(Color.parseColor(color));
		for (TraceItem ti : list) {
			polyOptions.add(new LatLng(ti.getLatLng().getLat(), ti.getLatLng().getLng()));
		}

		Polyline pLine = map.addPolyline(polyOptions);

		db.put(fu.getId(), pLine);
	}

	public void changeTraceColor(FleetUnit fu, String newColor) {
		Polyline pline = db.get(fu.getId());
		if (pline != null) {
			// Color.parseColor throws on a string it cannot parse, so newColor must be in a form
			// it accepts, such as #rrggbb.
			pline.setColor(Color.parseColor(newColor));
		}
	}

	public void removeTrace(FleetUnit fu) {
		String fuId = fu.getId();
		Polyline pline = db.get(fuId);
		if (pline != null) {
			pline.remove();
			db.remove(fuId);
		}
	}
}
