/*
 * Keeps one WebSocket open to the server's gps_data_stream endpoint, authenticated with the
 * session cookie that ApiConnector stored at login. open connects asynchronously and stores the
 * socket only on success. Each incoming text message is rebroadcast to the app as an Intent, and
 * the current position from App.app().myPosLatlng is sent back in reply. sendLocation and close do
 * nothing until a connection has completed.
 */
package com.velraren.animaltrack.network;

import android.content.Intent;
import android.util.Log;

import com.velraren.animaltrack.App;
import com.google.android.gms.maps.model.LatLng;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.WritableCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.WebSocket;

import org.json.JSONObject;

public class WebSocketManager {

	private WebSocket wSock;

	public static final String TAG = "WebSocketManager";

	public WebSocketManager() {

	}

	public void close() {
		if (wSock != null) {
			try {
				wSock.close();
			} catch (Exception e) {
				Log.e(TAG, "", e);
			}
		}
	}

	public void sendLocation() {
		// Sends {"type":"USER_LOCATION","body":{"lat":…,"lng":…}}. The send is skipped without
		// notice when there is no position yet or no socket.
		LatLng latlng = App.app().myPosLatlng;
		if (latlng != null && wSock != null) {
			try {
				JSONObject j = new JSONObject();
				j.put("type", "USER_LOCATION");

				JSONObject loc = new JSONObject();
				loc.put("lat", latlng.latitude);
				loc.put("lng", latlng.longitude);

				j.put("body", loc);

				wSock.send(j.toString());
			} catch (Exception e) {
				Log.e(TAG, "", e);
			}

		}
	}

	public void open() {
		String uri = "ws://" + ApiConnector.IP + ":" + ApiConnector.PORT
				+ "/NipoPersonalTracker/gps_data_stream";

		AsyncHttpGet get = new AsyncHttpGet(uri.replace("ws://", "http://")
				.replace("wss://", "https://"));

		String sessCookie = App.app().sessionCookie;

		get.setHeader("Cookie", sessCookie);

		AsyncHttpClient.getDefaultInstance().websocket(get, "http",
				new AsyncHttpClient.WebSocketConnectCallback() {
					@Override
					public void onCompleted(Exception ex, WebSocket webSocket) {
						Log.d(TAG, "onCompleted");

						if (ex != null) {
							ex.printStackTrace();
						} else {

							// Set on the library's callback thread. Calling open again replaces
							// this reference without closing the earlier socket.
							wSock = webSocket;

							CompletedCallback cb = new CompletedCallback() {
								@Override
								public void onCompleted(Exception e) {
									// The same callback handles both close and end and only logs.
									// The exception passed in may be null.
									Log.e(TAG, "", e);
								}
							};
							webSocket.setClosedCallback(cb);
							webSocket.setEndCallback(cb);
							webSocket.setWriteableCallback(new WritableCallback() {
								@Override
								public void onWriteable() {
									Log.d(TAG, "onWriteable");
								}
							});
							// forward every incoming message as a broadcast and answer with the current position
							webSocket.setStringCallback(new WebSocket.StringCallback() {
								@Override
								public void onStringAvailable(String s) {
									Log.d(TAG, "onStringAvailable: " + s);
									// Receivers must register for the action "WebSocketManager"
									// and read the message from the "data" extra. setPackage
									// limits delivery to this app.
									Intent i = new Intent(TAG);
									i.setPackage(App.app().getPackageName());
									i.putExtra("data", s);
									App.app().sendBroadcast(i);
									sendLocation();
								}
							});							
						}
					}
				});
	}
}
