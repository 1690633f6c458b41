/*
 * Sets up each app test. Before each test it grants location permissions, writes a JSON data set
 * whose times are offsets from t0, starts the tracker server on that file and points ApiConnector
 * at it. After each test it closes the app's stream and stops the server. Subclasses drive the UI
 * through helpers that build MainActivity, type, click and run the main looper until a condition
 * holds. onTheMap chains login and the marker wait and leaves mapScreen and map set, and t1Marker,
 * markerAt and markerMenu read map, so they need onTheMap first.
 */
package com.velraren.animaltrack;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.velraren.animaltrack.activity.MainActivity;
import com.velraren.animaltrack.fragment.MapTrackFragment;
import com.velraren.animaltrack.network.ApiConnector;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.ixrenix.animaltrack.R;

import trackerstub.TrackerServer;

/**
 * Runs the app under Robolectric against the tracker server stand-in on 127.0.0.1, started on
 * data that the test writes: hunter (T1, T2) shares T2 in group HUNT42 with ranger (T3).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/** When the data was written; T1 has points before it, and three 2 to 3 s after it. */
	protected long t0;
	protected TrackerServer server;
	protected App app;
	protected MainActivity activity;
	protected MapTrackFragment mapScreen;
	protected GoogleMap map;

	@Before
	public void startServer() throws Exception {
		app = (App) RuntimeEnvironment.getApplication();
		// Granted before any activity is built, so every test starts with both location
		// permissions already held.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		t0 = System.currentTimeMillis();
		File f = File.createTempFile("tracker", ".json");
		// deleteOnExit only removes the file when the JVM ends, so each test leaves its file until
		// the run finishes.
		f.deleteOnExit();
		// String.format fills the %n$d slots by position. %1$ is the notification time, 30 s
		// before t0. %2$ to %6$ run from 300 s to 60 s before t0, one minute apart, and T2 reuses
		// %4$ to %6$ while T3 uses %6$. %7$ to %9$ are T1's points 2, 2.5 and 3 s ahead. Locale.US
		// keeps the numbers as plain ASCII digits. T2's empty alias is there on purpose, so the
		// label fallback to the id gets tested.
		Files.writeString(f.toPath(), String.format(java.util.Locale.US, """
				{"pushIntervalSeconds": 1,
				 "accounts": [{"userName": "hunter", "password": "pw1", "trackers": ["T1", "T2"]},
				              {"userName": "ranger", "password": "pw2", "trackers": ["T3"]}],
				 "groups": [{"code": "HUNT42", "members": {"ranger": ["T3"], "hunter": ["T2"]}}],
				 "trackers": [
				  {"id": "T1", "alias": "Rex", "vBat": "87.5", "signal": "good", "config": {"iconLetter": "R", "iconColor": "ff0000"},
				   "notifications": [{"type": "BATTERY_DRAIN", "dateTime": %1$d, "place": "Oak field"}],
				   "points": [{"dateTime": %2$d, "lat": 42.700, "lng": 23.3, "speed": 5}, {"dateTime": %3$d, "lat": 42.701, "lng": 23.3, "speed": 5},
				              {"dateTime": %4$d, "lat": 42.702, "lng": 23.3, "speed": 5}, {"dateTime": %5$d, "lat": 42.703, "lng": 23.3, "speed": 5},
				              {"dateTime": %6$d, "lat": 42.704, "lng": 23.3, "speed": 5},
				              {"dateTime": %7$d, "lat": 42.710, "lng": 23.31, "speed": 7}, {"dateTime": %8$d, "lat": 42.711, "lng": 23.31, "speed": 7},
				              {"dateTime": %9$d, "lat": 42.712, "lng": 23.31, "speed": 7}]},
				  {"id": "T2", "alias": "", "vBat": "41", "signal": "weak", "points": [{"dateTime": %4$d, "lat": 42.6, "lng": 23.2, "speed": 1},
				   {"dateTime": %5$d, "lat": 42.60005, "lng": 23.2, "speed": 1}, {"dateTime": %6$d, "lat": 42.60016, "lng": 23.2, "speed": 1}]},
				  {"id": "T3", "alias": "Sharo", "signal": "excellent", "points": [{"dateTime": %6$d, "lat": 42.5, "lng": 23.1, "speed": 2}]}],
				 "sites": [
				  {"id": "S1", "name": "Oak field", "type": "MARKER_CIRCLE", "centerLocation": {"lat": 42.700, "lng": 23.3}, "radius": 250,
				   "style": {"fillColor": "ffd600", "fillOpacity": 0.5, "strokeColor": "ff6d00", "strokeWeight": 2}},
				  {"id": "S2", "desc": "Pine ridge", "type": "POLYGON", "vertexes": [{"lat": 42.6, "lng": 23.0}, {"lat": 42.7, "lng": 23.0}, {"lat": 42.7, "lng": 23.1}],
				   "style": {"fillColor": "00c853", "fillOpacity": 0.3, "strokeColor": "1b5e20", "strokeWeight": 0}}],
				 "traceTemplates": [{"name": "Day", "strokeColor": "123456", "strokeOpacity": 6, "strokeWeight": 3, "iconImage": "red"},
				                    {"name": "Night", "strokeColor": "654321", "strokeOpacity": 4, "strokeWeight": 1, "iconImage": "blue"}]}
				""", t0 - 30000, t0 - 300000, t0 - 240000, t0 - 180000, t0 - 120000, t0 - 60000, t0 + 2000, t0 + 2500, t0 + 3000));
		server = new TrackerServer("127.0.0.1", 0, TrackerServer.load(f));
		ApiConnector.IP = "127.0.0.1";
		ApiConnector.PORT = String.valueOf(server.begin());
	}

	@After
	public void stopServer() {
		// The manager can be null, as the logout test expects, so it is checked before close.
		if (app.webSocketManager != null) {
			app.webSocketManager.close();
		}
		server.stop();
	}

	/**
	 * setup() takes the activity to a resumed, visible state and stores it in activity, which
	 * view, type, click and shown all read. Calling start again replaces the field with a fresh
	 * activity.
	 */
	protected MainActivity start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		return activity;
	}

	/** Runs the main looper, clock forward, until the condition holds; 15 s at the most. */
	protected void await(String what, BooleanSupplier condition) {
		// The deadline uses wall time, while idleFor moves Robolectric's clock 100 ms per pass. A
		// delay of 1 s posted on the main looper is therefore reached after ten passes, about 200
		// ms of real sleep plus work. The 20 ms sleep gives threads running in real time a chance
		// to deliver.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			// Fails with "waited for <what>" once 15 s of wall time pass and the condition is
			// still false.
			assertTrue("waited for " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// A last idle runs whatever the satisfying event queued, without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected Fragment shown(String tag) {
		Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
		// A fragment that exists but is not resumed, such as one covered by another screen, gives
		// null just like a missing one.
		return f != null && f.isResumed() ? f : null;
	}

	protected <T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	/**
	 * Sets the text directly, with no key events, so only text-change listeners see it.
	 */
	protected void type(int id, String text) {
		((TextView) view(id)).setText(text);
	}

	protected void click(View v) {
		// performClick runs the listener at once, and the idle afterwards runs anything the
		// listener posted to the main looper.
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs in as a user from the login screen and waits for the map. */
	protected MapTrackFragment login(String user, String password) {
		start();
		type(R.id.userNameInput, user);
		type(R.id.passwordInput, password);
		click(view(R.id.loginBtn));
		// The map appears only after the server answers, so it is polled rather than asserted
		// right after the click.
		await("the map", () -> shown("MapTrackFragment") != null);
		return (MapTrackFragment) shown("MapTrackFragment");
	}

	protected GoogleMap map(Fragment mapTrackFragment) {
		// The map is taken from the SupportMapFragment among the map screen's child fragments.
		// Here GoogleMap exposes markers, polylines, listeners and camera state as fields, and the
		// helpers below read those fields.
		return ((SupportMapFragment) mapTrackFragment.getChildFragmentManager()
				.findFragmentById(R.id.location_map)).getMap();
	}

	/** Logs hunter in and waits for the stream to put T1, T2 and ranger's shared T3 on the map. */
	protected void onTheMap() {
		mapScreen = login("hunter", "pw1");
		map = map(mapScreen);
		// Three markers are T1, T2 and the shared T3. The wait stops at the first pass that
		// reaches three, so later markers such as the group leader's may still be missing.
		await("the fleet's markers", () -> map.markers.size() >= 3);
	}

	protected Marker markerAt(double lat, double lng) {
		for (Marker m : map.markers) {
			// Returns the first marker within 1e-9 degrees on both axes, or null, instead of
			// relying on exact double equality.
			if (Math.abs(m.getPosition().latitude - lat) < 1e-9 && Math.abs(m.getPosition().longitude - lng) < 1e-9) {
				return m;
			}
		}
		return null;
	}

	/** T1 is the only tracker north of 42.7. */
	protected Marker t1Marker() {
		for (Marker m : map.markers) {
			// The comparison is strict, so a marker at exactly 42.7 does not match, and the method
			// gives null until T1's marker exists.
			if (m.getPosition().latitude > 42.7) {
				return m;
			}
		}
		return null;
	}

	/** Opens T1's marker menu, as a tap on its info window does. */
	protected AlertDialog markerMenu() {
		// Calls the listener the map screen registered and then takes the newest AlertDialog. It
		// expects t1Marker to be non-null and the listener to show its dialog synchronously.
		map.onInfoWindowClickListener.onInfoWindowClick(t1Marker());
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
