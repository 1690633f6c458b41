/*
 * Stand-in for Google Maps (Play services), which cannot run here: it draws nothing and keeps
 * what the app puts on the map so that a run can read it. Only the members the app calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** Turns the camera it is applied to into the next one. */
public interface CameraUpdate {
	CameraPosition apply(CameraPosition current);
}
