/*
 * Holds one permission name string as a constant inside a nested permission class.
 */
package com.ixrenix.animaltrack;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.example.map.permission.MAPS_RECEIVE";
    }
}
