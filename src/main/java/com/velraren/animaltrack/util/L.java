/*
 * Sends debug text and exception traces to Android Log under a tag the caller chooses.
 */
package com.velraren.animaltrack.util;

import android.util.Log;

public class L {

    public static void log(String tag, String s) {
        Log.d(tag,s);
    }

    public static void log(String tag, Exception e) {
        Log.e(tag,  "", e);
    }
}
