/*
 * Keeps fleet units in memory, keyed by id, and merges each incoming unit into that store.
 * updateHistory stores a unit whose id is new. For a known id it copies the non-empty text fields,
 * the position and the icon config onto the stored unit. It returns the stored unit with a flag
 * that is true for a new unit or when a config arrived. getFleet snapshots the stored units and
 * removeFleetUnit drops one by id.
 */
package com.velraren.animaltrack.util;

import com.velraren.animaltrack.model.FleetUnit;

import java.util.ArrayList;
import java.util.Hashtable;

public class FleetItemHistory {

    /**
     * Hashtable rejects null keys, so a unit with a null id makes updateHistory throw
     * NullPointerException.
     */
    private Hashtable<String, FleetUnit> history = new Hashtable<>();

    /**
     * Builds a new list in no defined order, so changing the list leaves the map alone, but the
     * unit objects are shared with it.
     */
    public ArrayList<FleetUnit> getFleet() {
        ArrayList<FleetUnit> list = new ArrayList<>();
        list.addAll(history.values());
        return list;
    }

    public void removeFleetUnit(String id) {
        history.remove(id);
    }

    /**
     * Index 0 holds the unit now in the map and index 1 a Boolean. The incoming object is kept
     * only when its id is new; otherwise its data is copied onto the stored one.
     */
    public Object[] updateHistory(FleetUnit fu) {

        Object[] os;

        FleetUnit fu1 = history.get(fu.getId());

        if (fu1 == null) {
            history.put(fu.getId(), fu);
            os = new Object[] {fu, true};
        }
        else {

            // Null or empty text leaves the stored value as it was, so a partial update does not
            // erase earlier data.
            if (valGood(fu.getAlias())) {
                fu1.setAlias(fu.getAlias());
            }
            if (valGood(fu.getDate())) {
                fu1.setDate(fu.getDate());
            }
            if (valGood(fu.getTime())) {
                fu1.setTime(fu.getTime());
            }
            if (valGood(fu.getSignal())) {
                fu1.setSignal(fu.getSignal());
            }
            if (valGood(fu.getvBat())) {
                fu1.setvBat(fu.getvBat());
            }

            // Latitude and longitude are copied without any check, so every update moves the
            // stored unit.
            fu1.setLat(fu.getLat());
            fu1.setLng(fu.getLng());

            FleetUnit.FleetUnitConfig c = fu.getConfig();

            // Example: a stored config with a letter, plus an incoming config with an empty letter
            // and a set color, changes only the color and returns true. With no incoming config
            // the flag is false even if the position moved.
            if (c != null) {
                if (fu1.getConfig() == null) {
                    // The incoming config object is shared, not copied.
                    fu1.setConfig(c);
                }
                else {
                    String letter = c.getIconLetter();
                    String color = c.getIconColor();
                    if (valGood(letter)) {
                        fu1.getConfig().setIconLetter(letter);
                    }
                    if (valGood(color)) {
                        fu1.getConfig().setIconColor(color);
                    }
                }
                os = new Object[] {fu1, true};
            }
            else {
                os = new Object[] {fu1, false};
            }
        }

        return os;
    }

    /**
     * Whitespace-only strings still count as values.
     */
    private boolean valGood(String s) {
        return (s != null && s.length() > 0);
    }
}
