/*
 * Android service that gets one location fix and then stops. onCreate fetches the LocationManager,
 * and onStartCommand registers this service for GPS updates. The first onLocationChanged callback
 * unregisters and stops the service, then broadcasts latitude, longitude and accuracy under
 * BROADCAST_INTENT_FILTER and stores the position in App.app().myPosLatlng. The static
 * getLastValidLocation helpers instead pick the freshest cached fix from the GPS, network and
 * passive providers without starting the service.
 */
package com.velraren.animaltrack.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.velraren.animaltrack.App;
import com.google.android.gms.maps.model.LatLng;

public class GPSLogSenderService extends Service implements LocationListener {
	private static final String TAG = "GPSLogSenderService";
	public static final String LAT = "LATITUDE";
	public static final String LON = "LONGITUDE";
	public static final String ACCURACY = "ACCURACY";
	public static final String PROVIDER = "PROVIDER";

	public static final String BROADCAST_INTENT_FILTER = "mokobi.LOCATIONGPSHANDLER";

	private LocationManager locationService;

	@Override
	public void onCreate() {
		try {
			locationService = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		} catch (Exception e) {
			Log.e(TAG, "", e);

		}
		super.onCreate();
	}

	/**
	 * Takes the LocationManager from the application context through App.app(), so it can be
	 * called when no service instance is running.
	 */
	public static Location getLastValidLocation() {
		LocationManager locationService = (LocationManager) App.app()
				.getSystemService(Context.LOCATION_SERVICE);
		return getLastValidLocation(locationService);
	}

	/**
	 * Returns the most recent last known location not older than 30 seconds, or null if none.
	 */
	public static Location getLastValidLocation(LocationManager locationService) {
		// Each provider's cached fix replaces the current pick only if it is newer than now minus
		// 30000 ms and newer than the best time so far. For example, GPS at now-20 s and network
		// at now-5 s returns the network fix, while a GPS fix at now-40 s is skipped.
		long bestLocationTimestamp = 0;
		Location l1 = null, l = locationService.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (l != null) {
			long t = l.getTime();
			if (t > System.currentTimeMillis() - 30000) {
				bestLocationTimestamp = t;
				l1 = l;
			}
		}
		l = locationService.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (l != null) {
			long t = l.getTime();
			if (t > System.currentTimeMillis() - 30000 && t > bestLocationTimestamp) {
				bestLocationTimestamp = t;
				l1 = l;
			}
		}

		// The passive provider is checked last, so its timestamp is not stored once it wins.
		l = locationService.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		if (l != null) {
			long t = l.getTime();
			if (t > System.currentTimeMillis() - 30000 && t > bestLocationTimestamp) {
				l1 = l;
			}
		}
		return l1;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// Zero minimum time and zero distance ask for every GPS update. If registration
			// throws, the service unregisters, stops itself and logs the error.
			locationService.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		} catch (Exception e) {
			stopService();
			Log.e(TAG, "", e);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is refused; results reach other components only through the broadcast and the
		// App field.
		return null;
	}

	@Override
	public void onLocationChanged(Location location) {
		sendLocation(location);
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
		// Re-registers for the provider that was just enabled, then restarts the service so
		// onStartCommand registers for GPS again.
		locationService.requestLocationUpdates(provider, 0, 0, this);
		Intent startServiceIntent = new Intent(this, GPSLogSenderService.class);
		startService(startServiceIntent);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	private void stopService() {
		locationService.removeUpdates(this);
		stopSelf();
	}

	private void sendLocation(Location location) {
		// Unregistering and stopping before broadcasting makes each start deliver a single fix.
		stopService();
		synchronized (this) {
			try {
				double lat = location.getLatitude();
				double lng = location.getLongitude();
				float accuracy = location.getAccuracy();

				Intent mBroadcastIntent = new Intent(BROADCAST_INTENT_FILTER);
				mBroadcastIntent.putExtra(LAT, lat);
				mBroadcastIntent.putExtra(LON, lng);
				mBroadcastIntent.putExtra(ACCURACY, accuracy);
				sendBroadcast(mBroadcastIntent);

				// Also stores the position on the application object, where other code can read it
				// without listening for the broadcast.
				App.app().myPosLatlng = new LatLng(lat, lng);

			} catch (Exception e) {
				Log.e(TAG, "", e);
			}
		}
	}
}
