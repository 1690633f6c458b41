/*
 * Contract for a screen that can focus on one fleet unit and that hands out its map and its trace
 * manager.
 */
package com.velraren.animaltrack.fragment;

import com.velraren.animaltrack.model.FleetUnit;
import com.velraren.animaltrack.ui.FleetUnitTraceManager;
import com.google.android.gms.maps.GoogleMap;

public interface FleetUnitFocuser {

	void focusOn(FleetUnit fu);

	FleetUnitTraceManager getTraceManager();

	GoogleMap getMap();

}
