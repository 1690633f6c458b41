/*
 * Tests the map screen after the hunter login: stream data turning into markers, fleet rows and
 * the notification counter; the phone's GPS fix becoming the own marker and reaching another
 * member of group HUNT42; fleet row actions and traces; map type, rotation and follow controls;
 * the compass; and the marker menu leading to trace and route configuration. A second client
 * logged in as ranger, built from the JDK HTTP and WebSocket clients, plays the group's other
 * phone so data flows in both directions.
 */
package com.velraren.animaltrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velraren.animaltrack.fragment.MapTrackFragment;
import com.velraren.animaltrack.fragment.TraceConfigureFragment;
import com.velraren.animaltrack.service.GPSLogSenderService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.ixrenix.animaltrack.R;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** Live map, own position, fleet row, map controls, marker menu and trace. */
public class MapJobsTest extends AppTestBase {

	/** Ranger's own stream, as another phone of the group would have it. */
	private WebSocket rangerStream(List<String> received) throws Exception {
		// The HTTP login and the ws stream both sit under this path on the port AppTestBase chose.
		String base = "127.0.0.1:" + com.velraren.animaltrack.network.ApiConnector.PORT + "/NipoPersonalTracker";
		HttpClient http = HttpClient.newHttpClient();
		HttpResponse<String> login = http.send(HttpRequest.newBuilder(URI.create("http://" + base + "/Login"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("type=LOGIN&userName=ranger&password=pw2")).build(),
				HttpResponse.BodyHandlers.ofString());
		// Keeps only the name=value part of the first Set-Cookie header and drops attributes such
		// as Path. Optional.get throws if no cookie came back, which fails the test.
		String cookie = login.headers().firstValue("Set-Cookie").get().split(";")[0];
		// The socket opens with ranger's cookie so it carries that session, and get() blocks until
		// the handshake completes.
		return http.newWebSocketBuilder().header("Cookie", cookie).buildAsync(URI.create("ws://" + base + "/gps_data_stream"),
				new WebSocket.Listener() {
					private final StringBuilder text = new StringBuilder();

					@Override
					public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
						// A text message can arrive in pieces, which are joined until last is
						// true, so each list entry is one whole message.
						text.append(data);
						if (last) {
							received.add(text.toString());
							text.setLength(0);
						}
						// The JDK WebSocket delivers one more piece per request, so without this
						// call nothing after the first piece would arrive.
						ws.request(1);
						// Returning null tells the client the data can be reclaimed at once.
						return null;
					}
				}).get();
	}

	@Test
	public void streamBecomesMarkersLeaderFleetRowsAndNotifications() throws Exception {
		WebSocket ranger = rangerStream(new CopyOnWriteArrayList<>());
		// Ranger sends its location before hunter logs in, and hunter is expected to receive it as
		// the group leader marker at 42.55, 23.15.
		ranger.sendText("{\"type\":\"USER_LOCATION\",\"body\":{\"lat\":42.55,\"lng\":23.15}}", true).get();
		onTheMap();
		assertNotNull(t1Marker());
		// T2 is expected at its newest past point, 42.60016, and T3 appears although it is
		// ranger's because the group shares it.
		assertNotNull(markerAt(42.60016, 23.2));
		assertNotNull(markerAt(42.5, 23.1));
		await("the group leader", () -> markerAt(42.55, 23.15) != null);
		assertEquals(R.drawable.signal82, markerAt(42.55, 23.15).icon.resourceId);

		ListView fleet = view(R.id.fleetUnitsListView);
		// There are four rows: one row before the units, then T1, T2 and T3, so getView(1) to
		// getView(3) map to the units in that order.
		assertEquals(1 + 3, fleet.getAdapter().getCount());
		TextView t1 = fleet.getAdapter().getView(1, null, fleet).findViewById(R.id.lbl);
		TextView t2 = fleet.getAdapter().getView(2, null, fleet).findViewById(R.id.lbl);
		TextView t3 = fleet.getAdapter().getView(3, null, fleet).findViewById(R.id.lbl);
		assertEquals("Rex", t1.getText().toString());
		// vBat "87.5" shows as "87", so the fraction is dropped rather than rounded, because
		// rounding would give 88.
		assertEquals("87", ((TextView) ((View) t1.getParent()).findViewById(R.id.batteryStatus)).getText().toString());
		// T2's alias is the empty string, so its row shows the id instead.
		assertEquals("T2", t2.getText().toString());
		// T3, the unit that arrives only through the group, is checked by label colour rather than
		// text.
		assertEquals(Color.parseColor("#e5c100"), t3.getCurrentTextColor());

		TextView counter = view(R.id.notificationsCounter);
		// The counter shows 1 for T1's single BATTERY_DRAIN notification, timed 30 s before t0.
		assertEquals("1", counter.getText().toString());
		assertEquals(View.VISIBLE, counter.getVisibility());
		// abort closes ranger's socket at once, without a close handshake.
		ranger.abort();
	}

	/** One fix at 42.65, 23.25 through the GPS service, as the map screen starts it. */
	private void gpsFix() {
		// Under Robolectric, a service started from the app is only recorded, so it is created and
		// started by hand here.
		Robolectric.buildService(GPSLogSenderService.class).create().startCommand(0, 1);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(42.65);
		fix.setLongitude(23.25);
		fix.setTime(System.currentTimeMillis());
		// simulateLocation hands the fix to the listeners registered with the LocationManager,
		// which include the service's.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		await("the own marker", () -> markerAt(42.65, 23.25) != null);
	}

	@Test
	public void gpsFixBecomesOwnMarkerAndIsSentOnTheStream() throws Exception {
		List<String> rangerGets = new CopyOnWriteArrayList<>();
		WebSocket ranger = rangerStream(rangerGets);
		onTheMap();
		gpsFix();
		assertEquals(R.drawable.filled13, markerAt(42.65, 23.25).icon.resourceId);
		// Ranger must receive a message naming hunter with exactly these coordinates in this JSON
		// layout, which shows the fix was both sent by the app and relayed by the server.
		await("hunter's position at ranger", () -> rangerGets.stream()
				.anyMatch(s -> s.contains("\"user\":\"hunter\",\"location\":{\"lat\":42.65,\"lng\":23.25}")));
		ranger.abort();
	}

	@Test
	public void fleetRowShowsDetailsFocusesAndDrawsRecoloursRemovesTrace() throws Exception {
		onTheMap();
		click(view(R.id.menu_toggle));
		ListView fleet = view(R.id.fleetUnitsListView);
		// Row 1 is T1. The row view is built here and acted on directly, not taken from the
		// ListView's children.
		View row = fleet.getAdapter().getView(1, null, fleet);
		fleet.performItemClick(row, 1, 1);
		assertEquals(View.VISIBLE, row.findViewById(R.id.detailsInfo).getVisibility());

		click(row.findViewById(R.id.moveMapToTracker));
		// Moving to the tracker centres the camera on T1's marker and switches trackMeOnTheMap
		// off.
		assertEquals(t1Marker().getPosition(), map.getCameraPosition().target);
		assertFalse(mapScreen.trackMeOnTheMap);

		// Sleeps until 100 ms after T1's last point at t0+3000, or not at all on a slow run, so
		// all three points from t0+2000 are in the past. The trace is then expected to hold
		// exactly those three, starting at 42.710, 23.31, without the point from 60 s before t0.
		Thread.sleep(Math.max(0, t0 + 3100 - System.currentTimeMillis()));
		click(row.findViewById(R.id.drawTraceBtn));
		await("the trace", () -> map.polylines.size() == 1);
		Polyline trace = map.polylines.get(0);
		assertEquals(3, trace.points.size());
		assertEquals(new LatLng(42.710, 23.31), trace.points.get(0));
		assertEquals(Color.RED, trace.getColor());
		// The toast starts with the point count, "3 ".
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("3 "));

		// The col2 swatch repaints the existing polyline to #00c853 instead of drawing a new one.
		click(row.findViewById(R.id.col2));
		assertEquals(Color.parseColor("#00c853"), trace.getColor());
		// A second click on the draw button removes the trace.
		click(row.findViewById(R.id.drawTraceBtn));
		assertTrue(map.polylines.isEmpty());
	}

	@Test
	public void mapControlsToggleRotationMapTypeAndTrackMe() {
		onTheMap();
		// Whatever mode is stored, one click flips it between 0 and 1, so 1 - rotation is
		// expected.
		int rotation = app.getSharedPrefs().getInt("map_rotation_mode", 0);
		click(view(R.id.pointMeToNorth));
		assertEquals(1 - rotation, app.getSharedPrefs().getInt("map_rotation_mode", 0));
		click(view(R.id.googleMapModeSwitcher));
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.mapType);
		// One click gives hybrid and two more return to normal, so the switcher cycles through
		// three types.
		click(view(R.id.googleMapModeSwitcher));
		click(view(R.id.googleMapModeSwitcher));
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.mapType);
		// Follow-me is on after login, and trackMeOn switches it off.
		assertTrue(mapScreen.trackMeOnTheMap);
		click(view(R.id.trackMeOn));
		assertFalse(mapScreen.trackMeOnTheMap);
	}

	/**
	 * Gravity straight along z means the phone lies flat, so only the x and y magnetic parts set
	 * its heading: (30, 0) and (0, 30) point a quarter turn apart.
	 */
	private void turn(SensorManager sm, float magneticX, float magneticY) {
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {0, 0, 9.81f}).build());
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(new float[] {magneticX, magneticY, -40}).build());
	}

	@Test
	public void compassTurnsTheMapOrInTheOtherModeTheOwnMarker() {
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Both sensors must exist before onTheMap, because the map screen is built there.
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		// Mode 0 is stored first so the test starts in the mode where the compass turns the
		// camera.
		app.getSharedPrefs().edit().putInt("map_rotation_mode", 0).commit();
		onTheMap();
		gpsFix();
		turn(sm, 30, 0);
		// In mode 0 the camera centres on the own fix, tilts to 50 and takes its bearing from the
		// compass. Both 0 and 360 are excluded because either would mean north.
		assertEquals(new LatLng(42.65, 23.25), map.getCameraPosition().target);
		assertEquals(50, map.getCameraPosition().tilt, 0);
		float bearing = map.getCameraPosition().bearing;
		assertTrue(bearing != 0 && bearing != 360);

		// After the toggle, the map stays north-up and the own marker turns instead.
		click(view(R.id.pointMeToNorth));
		turn(sm, 0, 30);
		assertEquals(0, map.getCameraPosition().bearing, 0);
		assertTrue(markerAt(42.65, 23.25).getRotation() != 0);
	}

	@Test
	public void markerInfoWindowAndMenuOpenTraceConfiguration() {
		onTheMap();
		TextView info = (TextView) map.infoWindowAdapter.getInfoContents(t1Marker());
		// The info window shows the label and a map settings line, separated by a newline.
		assertEquals("Rex\n" + app.getString(R.string.map_settings), info.getText().toString());
		click(markerMenu().findViewById(R.id.setupTrace));
		await("the trace configuration", () -> shown("TraceConfigureFragment") != null);
		assertEquals(app.getString(R.string.gps_trace), ((TextView) view(R.id.title)).getText().toString());
		// The marker's unit id reaches the configuration screen as its "id" argument.
		assertEquals("T1", shown("TraceConfigureFragment").getArguments().getString("id"));
	}

	@Test
	public void appliedTemplateDrawsTraceFlagAndNavigatorThenBackReturns() {
		onTheMap();
		click(markerMenu().findViewById(R.id.setupTrace));
		// The template spinner gets an adapter only once the templates arrive, so both conditions
		// are awaited.
		await("the templates", () -> shown("TraceConfigureFragment") != null
				&& ((android.widget.Spinner) view(R.id.formTemplates)).getAdapter() != null);
		((android.widget.Spinner) view(R.id.traceStart)).setSelection(0);
		((android.widget.Spinner) view(R.id.formTemplates)).setSelection(1);
		// Index 1 is the "Night" template: colour 654321, opacity 4, weight 1. The width bar is
		// expected to take that weight.
		await("the template's width", () -> ((android.widget.SeekBar) view(R.id.traceLineWidth)).getProgress() == 1);
		click(view(R.id.applySelectedConfigBtn));
		await("the trace on the map", () -> shown("MapTrackFragment") != null
				&& !map(shown("MapTrackFragment")).polylines.isEmpty());
		GoogleMap traceMap = map(shown("MapTrackFragment"));
		Polyline trace = traceMap.polylines.get(0);
		assertTrue(trace.points.size() >= 5);
		// The trace starts at T1's oldest point, 300 s before t0, and holds at least the five past
		// points.
		assertEquals(new LatLng(42.700, 23.3), trace.points.get(0));
		// Opacity 4 becomes alpha 4 × 25 = 100 out of 255, and the string 654321 gives red 0x65,
		// green 0x43 and blue 0x21.
		assertEquals(Color.argb(4 * 25, 0x65, 0x43, 0x21), trace.getColor());
		// The width is expected as the weight plus one: 1 + 1 = 2.
		assertEquals(1 + 1, trace.width, 0);
		// The trace map shows a single marker on the trace's first point, drawn from a bitmap
		// icon.
		assertEquals(1, traceMap.markers.size());
		assertEquals(trace.points.get(0), traceMap.markers.get(0).getPosition());
		assertNotNull(traceMap.markers.get(0).icon.bitmap);
		assertEquals(View.VISIBLE, view(R.id.traceNavigator).getVisibility());
		// A touch-down on next_pos, not a click, steps the navigator. A second marker then sits on
		// point 1, and the info text ends with T1's speed 5 as "5.0 km/h".
		view(R.id.next_pos).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals(trace.points.get(1), traceMap.markers.get(1).getPosition());
		assertTrue(((TextView) view(R.id.traceItemInfo)).getText().toString().endsWith("5.0 km/h"));

		// Back from the trace map returns to the configuration screen rather than the live map.
		activity.onBackPressed();
		await("the trace configuration", () -> shown("TraceConfigureFragment") != null);
	}

	@Test
	public void routeEndingBeforeItsStartToasts() {
		onTheMap();
		click(markerMenu().findViewById(R.id.setupRoute));
		await("the route configuration", () -> shown("TraceConfigureFragment") != null);
		assertEquals(app.getString(R.string.gps_route_tracker), ((TextView) view(R.id.title)).getText().toString());
		((android.widget.DatePicker) view(R.id.datePicker)).updateDate(2026, 5, 10);
		((android.widget.DatePicker) view(R.id.dateEndPicker)).updateDate(2026, 5, 8);
		// DatePicker months are zero-based. The end is set two days before the start in the same
		// month and year, so applying is rejected with a toast.
		click(view(R.id.applySelectedConfigBtn));
		assertEquals(app.getString(R.string.end_date_less_start_date), ShadowToast.getTextOfLatestToast());
		// The configuration screen stays open after the rejected request.
		assertTrue(shown("TraceConfigureFragment") instanceof TraceConfigureFragment);
	}
}
