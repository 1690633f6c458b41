/*
 * Builds one Volley request queue on the first getInstance call and hands every later request to
 * that queue. The queue is made from the application context, so passing an Activity does not bind
 * the queue to it.
 */
package com.velraren.animaltrack.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one request queue of the app.
 */
public class VolleyManager {

	private static VolleyManager instance;
	private final RequestQueue requestQueue;

	private VolleyManager(Context ctx) {
		requestQueue = Volley.newRequestQueue(ctx.getApplicationContext());
	}

	/**
	 * Synchronized, so two threads calling first at the same time cannot create two queues. The
	 * ctx of every later call is ignored.
	 */
	public static synchronized VolleyManager getInstance(Context ctx) {
		if (instance == null) {
			instance = new VolleyManager(ctx);
		}
		return instance;
	}

	public <T> void addToRequestQueue(Request<T> req) {
		requestQueue.add(req);
	}
}
