/*
 * Sends requests to the tracker server's HTTP endpoints as asynchronous Volley POST requests and
 * reports each outcome to a caller-supplied Callback. login and guestLogin read the Set-Cookie
 * header through handleCookieHeader into App.app().sessionCookie, and every other request sends
 * that value back in a Cookie header, so a login must finish before the other calls are
 * authenticated. Several methods build a JSON payload, URL-encode it and append it to the query
 * string as "data". Responses are parsed with org.json or the app's Jackson ObjectMapper, and all
 * requests go through the shared VolleyManager queue.
 */
package com.velraren.animaltrack.network;

import android.location.Location;
import android.net.Uri;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velraren.animaltrack.App;
import com.velraren.animaltrack.model.FleetUnit;
import com.velraren.animaltrack.model.SiteEventItem;
import com.velraren.animaltrack.model.Sites;
import com.velraren.animaltrack.model.TraceItem;
import com.velraren.animaltrack.model.TraceRequestTemplate;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiConnector {

	/**
	 * Public and mutable. API_URL copies these values when an instance is constructed, so a later
	 * change does not reach existing connectors, while WebSocketManager.open reads them again on
	 * each call.
	 */
	public static String IP = "tracker.example";
	public static String PORT = "8080";
	
	private String API_URL = "http://" + IP + ":" + PORT + "/NipoPersonalTracker";

	private final String TAG = "ApiConnector";

	/**
	 * onResult receives a different type per method: null, a Boolean, a group id String, a List, a
	 * Sites object or a JSONObject. onError receives a VolleyError, a parsing Exception, or for
	 * login the server's result String.
	 */
	public interface Callback {
		void onResult(Object result);

		void onError(Object error);
	}
	
	public ApiConnector() {
		
	}

	/**
	 * groupId is appended as-is, so it must already be URL-safe. The response body is only logged,
	 * and any successful HTTP answer is reported as onResult(null).
	 */
	public void leaveGroup(final Callback c, String groupId) {
		String url = this.API_URL + "/GroupsController?type=LEAVE_GROUP&groupId=" + groupId;
		StringRequest req = new StringRequest(Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String resp) {
						Log.d(TAG, "leaveGroup:" + resp);

						try {
							// The try block only covers the caller's own onResult, so an exception
							// thrown by the callback is reported again through onError.
							c.onResult(null);
						} catch (Exception e) {
							e.printStackTrace();
							c.onError(e);
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError err) {
						Log.e(TAG, "", err);
						c.onError(err);
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Starts from Volley's default headers so they are kept, then adds the session
				// cookie stored by the last login.
				HashMap<String, String> h = new HashMap<String, String>();
				h.putAll(super.getHeaders());
				h.put("Cookie", App.app().sessionCookie);
				return h;
			}
		};

		// Gives each attempt 180000 ms, with Volley's default retry count. MY_SOCKET_TIMEOUT_MS is
		// read when the method runs, so declaring it at the end of the class is fine.
		req.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		VolleyManager.getInstance(App.app()).addToRequestQueue(req);
	}
	
	/**
	 * Sends a payload such as {"sharedUnits":["u1","u2"],"groupId":"g7"}. onResult gets the
	 * Boolean "result" member of the response; if that member is missing, the JSONException goes
	 * to onError.
	 */
	public void joinExistingGroup(final Callback c, Collection<FleetUnit> fu, String groupId) {
		String url = this.API_URL + "/GroupsController?type=JOIN_GROUP&data=";
		JSONArray arr = new JSONArray();
		for(FleetUnit u: fu) {
			arr.put(u.getId());
		}
		JSONObject o = new JSONObject();
		try {
			o.put("sharedUnits", arr);
			o.put("groupId", groupId);
		} catch (JSONException e1) {
			Log.e(TAG, "", e1);
		}
		// Percent-encodes the JSON so its braces, quotes and commas stay intact inside the query
		// string.
		url += Uri.encode(o.toString());
		Log.d(TAG, "url: " + url);
		
		StringRequest req = new StringRequest(Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String resp) {
						Log.d(TAG, "joinExistingGroup:" + resp);
						
						try {
							boolean result = new JSONObject(resp).getBoolean("result");
							c.onResult(result);
						} catch (Exception e) {
							e.printStackTrace();
							c.onError(e);
						}
						
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError err) {
						Log.e(TAG, "", err);
						c.onError(err);
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> h = new HashMap<String, String>();
				h.putAll(super.getHeaders());
				h.put("Cookie", App.app().sessionCookie);
				return h;
			}
		};
		
		req.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		
		VolleyManager.getInstance(App.app()).addToRequestQueue(req);
	}

	/**
	 * Registers the given units as a new group. onResult receives the "groupId" string from the
	 * response.
	 */
	public void createNewGroup(final Callback c, Collection<FleetUnit> fu) {
		String url = this.API_URL + "/GroupsController?type=REGISTER_NEW_GROUP&data=";
		JSONArray arr = new JSONArray();
		for(FleetUnit u: fu) {
			arr.put(u.getId());
		}
		JSONObject o = new JSONObject();
		try {
			o.put("sharedUnits", arr);
		} catch (JSONException e1) {
			Log.e(TAG, "", e1);
		}
		url += Uri.encode(o.toString());
		Log.d(TAG, "url: " + url);
		
		StringRequest req = new StringRequest(Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String resp) {
						Log.d(TAG, "createNewGroup:" + resp);
						
						try {
							String groupId = new JSONObject(resp).getString("groupId");
							c.onResult(groupId);
						} catch (Exception e) {
							e.printStackTrace();
							c.onError(e);
						}
						
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError err) {
						Log.e(TAG, "", err);
						c.onError(err);
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> h = new HashMap<String, String>();
				h.putAll(super.getHeaders());
				h.put("Cookie", App.app().sessionCookie);
				return h;
			}
		};
		
		// The retry count is 0, so after a timeout this POST is not sent a second time.
		req.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
				0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		
		VolleyManager.getInstance(App.app()).addToRequestQueue(req);
	}
	
	/**
	 * filter is passed through unchanged as "filterTime". The response must be a bare JSON array,
	 * which is mapped to List<SiteEventItem>.
	 */
	public void loadStatsForSites(final Callback c, long startTime, long endTime, String filter,
			List<String> trackerIds, List<String> markedPlacesIds) {

		String url = this.API_URL
				+ "/ReportsController?type=LOAD_MARKED_PLACE_REPORT_GRID&responseFormatType=json&data=";

		JSONObject j = new JSONObject();

		try {
			j.put("startDateTime", startTime);
			j.put("endDateTime", endTime);
			j.put("filterTime", filter);
			// A null trackerIds or markedPlacesIds list throws inside this try block. The
			// exception is only logged, and the request goes out with the keys set up to that
			// point.
			JSONArray arr = new JSONArray();
			for (String trackerId : trackerIds) {
				arr.put(trackerId);
			}
			j.put("gpsUnitsIds", arr);
			JSONArray arr1 = new JSONArray();
			for (String placeId : markedPlacesIds) {
				arr1.put(placeId);
			}
			j.put("markedPlacesIds", arr1);
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}

		url += Uri.encode(j.toString());
		Log.d(TAG, "url: " + url);

		StringRequest req = new StringRequest(Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String resp) {
						Log.d(TAG, "loadStatsForSites:" + resp);

						try {
							ObjectMapper mapper = App.app().getObjectMapper(false);
							List<SiteEventItem> events = 
									mapper.readValue(resp, mapper.getTypeFactory().constructCollectionType(List.class, SiteEventItem.class));
							c.onResult(events);
						} catch (Exception e) {
							e.printStackTrace();
							c.onError(e);
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError err) {
						Log.e(TAG, "", err);
						c.onError(err);
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> h = new HashMap<String, String>();
				h.putAll(super.getHeaders());
				h.put("Cookie", App.app().sessionCookie);
				return h;
			}
		};

		req.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		VolleyManager.getInstance(App.app()).addToRequestQueue(req);
	}

	/**
	 * Sends no payload and maps the whole response to Sites. No retry policy is set, so Volley's
	 * default timeout and retries apply here.
	 */
	public void loadSites(final Callback c) {
		String url = this.API_URL
				+ "/PoiController?type=LOAD_AVAILABLE_POIS_GRID&responseFormatType=json";
		StringRequest req = new StringRequest(Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String resp) {
						Log.d(TAG, "loadSites:" + resp);

						try {
							Sites s = App.app().getObjectMapper(false).readValue(resp, Sites.class);
							c.onResult(s);
						} catch (Exception e) {
							c.onError(e);
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError err) {
						err.printStackTrace();
						c.onError(err);
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> h = new HashMap<String, String>();
				h.putAll(super.getHeaders());
				h.put("Cookie", App.app().sessionCookie);
				return h;
			}
		};

		VolleyManager.getInstance(App.app()).addToRequestQueue(req);
	}
	
	/**
	 * The response is an object whose "dataArray" member is serialized back to a string and mapped
	 * to a list of TraceItem.
	 */
	public void loadFleetUnitTrace(final Callback c, long startTime, long endTime,
			String fleetUnitId) {

		String url = this.API_URL + "/ReportsController?type=LOAD_FLEET_UNIT_TRACE&data=";
		JSONObject j = new JSONObject();

		try {
			j.put("fleetUnitId", fleetUnitId);
			j.put("startDateTime", startTime);
			j.put("endDateTime", endTime);
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}

		url += Uri.encode(j.toString());
		Log.d(TAG, "url: " + url);

		StringRequest req = new StringRequest(Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String resp) {
						Log.d(TAG, "loadFleetUnitTrace:" + resp.length());

						try {
							JSONArray dataArray = new JSONObject(resp).getJSONArray("dataArray");
							List<TraceItem> items = App
									.app()
									.getObjectMapper(false)
									.readValue(dataArray.toString(),
											new TypeReference<List<TraceItem>>() {
											});
							
							// keep only points more than 15 m away from the last kept point
							List<TraceItem> itemsFiltered = new ArrayList<>();
							// The first point is always kept. Each later point is measured against
							// the last kept point, not the previous raw point. Example: A is kept;
							// B, 10 m from A, is dropped; C, 20 m from A, is kept. Slow drift
							// therefore builds up until it passes 15 m.
							for(TraceItem ti: items) {
								TraceItem.LatLngTrace latLng = ti.getLatLng();
								
								if(itemsFiltered.size() > 0) {
									// The provider name is not used. distanceTo returns metres,
									// which is what the 15.0f threshold is measured in.
									Location candidate = new Location("");
									candidate.setLatitude(latLng.getLat());
									candidate.setLongitude(latLng.getLng());
									
									TraceItem lastInList = itemsFiltered.get(itemsFiltered.size()-1);
									TraceItem.LatLngTrace lastLatLng = lastInList.getLatLng();
									
									Location challenge = new Location("");
									challenge.setLatitude(lastLatLng.getLat());
									challenge.setLongitude(lastLatLng.getLng());
									
									if(candidate.distanceTo(challenge) > 15.0f) {
										itemsFiltered.add(ti);
									}
								} else {
									itemsFiltered.add(ti);
								}
							}
							
							// Logs kept minus received, so the value is zero or negative. For
							// example, 100 points in and 60 kept logs -40.
							Log.d(TAG, "filtered items " + (itemsFiltered.size() - items.size()));
							
							c.onResult(itemsFiltered);
						} catch (Exception e) {
							e.printStackTrace();
							c.onError(e);
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError err) {
						err.printStackTrace();
						c.onError(err);
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> h = new HashMap<String, String>();
				h.putAll(super.getHeaders());
				h.put("Cookie", App.app().sessionCookie);
				return h;
			}
		};

		req.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		VolleyManager.getInstance(App.app()).addToRequestQueue(req);
	}
	
	/**
	 * The "data" member of the response is serialized back to text and mapped to a list of
	 * TraceRequestTemplate. If the member is missing, get throws and the error goes to onError.
	 */
	public void loadTraceRequestTemplates(final Callback c) {
		String url = this.API_URL
				+ "/AccountsController?type=LOAD_GPS_TRACE_PATTERNS_GRID&&responseFormatType=json";
		StringRequest req = new StringRequest(Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String resp) {
						Log.d(TAG, "loadTraceRequestTemplates:" + resp);

						try {
							String data = new JSONObject(resp).get("data").toString();
							List<TraceRequestTemplate> list = 
									App.app().getObjectMapper(false).readValue(data, new TypeReference<List<TraceRequestTemplate>>() {
									});
							c.onResult(list);
						} catch (Exception e) {
							c.onError(e);
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError err) {
						err.printStackTrace();
						c.onError(err);
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> h = new HashMap<String, String>();
				h.putAll(super.getHeaders());
				h.put("Cookie", App.app().sessionCookie);
				return h;
			}
		};

		VolleyManager.getInstance(App.app()).addToRequestQueue(req);
	}

	/**
	 * The group code is URL-encoded into the query. onResult receives the raw response JSONObject.
	 */
	public void guestLogin(final Callback c, String groupCode) {
		String url = this.API_URL + "/Login?type=GUEST_LOGIN&groupId=" + Uri.encode(groupCode) + "&dispatchNext=0";
		Log.d(TAG, "guestLogin: " + url);
		StringRequest req = new StringRequest(Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String s) {
						Log.d(TAG, "resp: " + s);
						try {
							JSONObject o = new JSONObject(s);
							c.onResult(o);
						} catch (Exception e) {
							c.onError(e);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError err) {
						err.printStackTrace();
						c.onError(err);
					}
				}) {
			@Override
			protected Map<String, String> getParams()
					throws AuthFailureError {
				// Returns no form parameters, so the POST body is empty and everything is in the
				// URL.
				HashMap<String, String> map = new HashMap<>();
				return map;
			}

			@Override
			protected Response<String> parseNetworkResponse(
					NetworkResponse response) {
				// Runs on Volley's network thread before the listener is called, so the session
				// cookie is stored before onResult fires.
				String cookie = response.headers.get("Set-Cookie");
				handleCookieHeader(cookie);
				return super.parseNetworkResponse(response);
			}
		};
		
		VolleyManager.getInstance(App.app()).addToRequestQueue(req);
	}

	/**
	 * The credentials travel as form parameters in the POST body, built by getParams, rather than
	 * in the URL.
	 */
	public void login(final String user, final String pass, final Callback c) {
		String url = this.API_URL + "/Login";
		
		Log.d(TAG, "login: " + url);
		
		StringRequest req = new StringRequest(Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String s) {
						Log.d(TAG, "resp: " + s);
						// When s is null, neither onResult nor onError is called.
						if (s != null) {
							int length = s.length();
							try {
								if (length > 0) {
									JSONObject j = new JSONObject(s);
									String res = j.optString("result", "");
									try {
										// A non-empty groupId is written to shared preferences
										// with commit, which blocks until the write finishes. An
										// empty or missing groupId leaves the stored value
										// unchanged.
										String groupId = j.optString("groupId", "");
										if(groupId.length() > 0) {
											App.app().getSharedPrefs().edit().putString("groupId", groupId).commit();
										}
									} catch (Exception e) {
										Log.e(TAG, "", e);
									}
									
									// The match is case-insensitive. Any other value, including ""
									// when "result" is absent, goes to onError as a String.
									if (res.equalsIgnoreCase("ok")) {
										c.onResult(null);
									} else {
										c.onError(res);
									}
								} else {
									// An empty body is reported as a ParseError.
									c.onError(new ParseError());
								}
							} catch (Exception e) {
								Log.e(TAG, "", e);
								c.onError(e);
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError err) {
						err.printStackTrace();
						c.onError(err);
					}
				}) {
			@Override
			protected Map<String, String> getParams()
					throws AuthFailureError {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("type", "LOGIN");
				map.put("userName", user);
				map.put("password", pass);
				map.put("dispatchNext", "0");
				return map;
			}

			@Override
			protected Response<String> parseNetworkResponse(
					NetworkResponse response) {
				String cookie = response.headers.get("Set-Cookie");
				handleCookieHeader(cookie);
				return super.parseNetworkResponse(response);
			}
		};
		
		VolleyManager.getInstance(App.app()).addToRequestQueue(req);
	}

	// Keeps only the "name=value" part of the Set-Cookie header as the session cookie.
	private void handleCookieHeader(String cookie) {
		// A null or empty header leaves the previous session cookie unchanged. Example: "SID=abc;
		// Path=/; HttpOnly" becomes "SID=abc", and a header with no ';' is kept whole.
		if (cookie != null && cookie.length() > 0) {
			int idx = cookie.indexOf(';');
			String sessionId = idx >= 0 ? cookie.substring(0, idx) : cookie;
			Log.d(TAG, "sessionId received");
			App.app().sessionCookie = sessionId;
		}
	}
	
	/**
	 * 180000 ms is three minutes, used per attempt by the requests that set a retry policy.
	 */
	private int MY_SOCKET_TIMEOUT_MS = 180000;
}
