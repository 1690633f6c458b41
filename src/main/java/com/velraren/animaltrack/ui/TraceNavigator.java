/*
 * Controls the trace player panel inside the given view. show makes the panel visible and wires
 * the next and previous buttons to step through a list of trace points. Each step moves one shared
 * marker and the camera to the chosen point and prints that point's time and speed. The index is
 * shared by both buttons and kept across calls; hide hides the panel and removes the marker.
 */
package com.velraren.animaltrack.ui;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.velraren.animaltrack.model.TraceItem;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixrenix.animaltrack.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Clase responsable de hacer aparecer y desaparecer el "reproductor" de traza en el visor de traza
 * 
 */
public class TraceNavigator {

	/**
	 * Created by the first step and repositioned afterwards; set back to null by hide.
	 */
	private Marker marker;
	/**
	 * Neither show nor hide resets this, so a new trace continues from the previous index. From a
	 * fresh start, the first next press shows item 1, not item 0.
	 */
	private int idx = 0;
	private View v;

	public TraceNavigator(View v) {
		this.v = v;
	}

	/**
	 * Adds the marker only when none exists, so repeated steps move one marker instead of piling
	 * new ones on the map.
	 */
	private void addMarker(GoogleMap map, LatLng pos) {
		if (marker == null) {
			marker = map.addMarker(new MarkerOptions().position(pos).draggable(false));
		} else {
			marker.setPosition(pos);
		}
		map.moveCamera(CameraUpdateFactory.newLatLng(pos));
	}

	public void show(final List<TraceItem> traceToShow, final GoogleMap map) {
		v.findViewById(R.id.traceNavigator).setVisibility(View.VISIBLE);

		v.findViewById(R.id.next_pos).setOnTouchListener(new View.OnTouchListener() {
			long lastTouch;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					// Because && binds tighter than ||, a press always steps. A held finger that
					// moves steps again only after 300 ms have passed since the last step.
					if (event.getAction() == MotionEvent.ACTION_DOWN
							|| event.getAction() == MotionEvent.ACTION_MOVE
							&& System.currentTimeMillis() - lastTouch > 300) {
						if (traceToShow.size() > 0) {
							// Wraps around the list: with 5 points, index 4 goes to 0.
							idx = (idx + 1) % traceToShow.size();
							TraceItem t = traceToShow.get(idx);
							LatLng pos = new LatLng(t.getLatLng().getLat(), t.getLatLng().getLng());
							addMarker(map, pos);
							lastTouch = System.currentTimeMillis();

							updateTraceItem(t);
						}
					}
				} catch (Exception e) {
					Log.e("TraceNavigator", "err", e);
				}
				// Returning false leaves the event unconsumed, so the button's own touch handling
				// still runs.
				return false;
			}
		});
		v.findViewById(R.id.prev_pos).setOnTouchListener(new View.OnTouchListener() {
			long lastTouch;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					if (event.getAction() == MotionEvent.ACTION_DOWN
							|| event.getAction() == MotionEvent.ACTION_MOVE
							&& System.currentTimeMillis() - lastTouch > 300) {
						if (traceToShow.size() > 0) {
							// Stops at 0 instead of wrapping, unlike the next button.
							idx = Math.max(0, idx - 1);
							TraceItem t = traceToShow.get(idx);
							LatLng pos = new LatLng(t.getLatLng().getLat(), t.getLatLng().getLng());
							addMarker(map, pos);
							lastTouch = System.currentTimeMillis();

							updateTraceItem(t);
						}
					}
				} catch (Exception e) {
					Log.e("TraceNavigator", "err", e);
				}
				return false;
			}
		});
	}

	private void updateTraceItem(TraceItem t) {
		TextView traceItemInfo = (TextView) v.findViewById(R.id.traceItemInfo);
		// Shows only hour and minute in the device time zone, then the speed with " km/h" on a
		// second line, for example "14:07" above the speed.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);

		traceItemInfo.setText(sdf.format(new Date(t.getDateTime())) + "\n" + t.getSpeed() + " km/h");
	}

	public void hide() {
		v.findViewById(R.id.traceNavigator).setVisibility(View.GONE);
		if (marker != null) {
			marker.remove();
			// Clearing the reference makes addMarker create a new marker on the next step, since
			// the removed one is no longer on the map.
			marker = null;
		}
	}

}
