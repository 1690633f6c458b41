/*
 * Tests single rules: how FleetItemHistory merges repeated updates of one unit id, which points of
 * T2's trace come back, which last known fix GPSLogSenderService picks, what start time
 * TraceConfigureFragment derives from each choice, where OSUtil takes an id from without the
 * phone-state permission, and how TrackerNotificationsAdapter labels each notification type. Small
 * helpers build the inputs, and calls that answer later are waited on with await before anything
 * is asserted.
 */
package com.velraren.animaltrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velraren.animaltrack.adapter.TrackerNotificationsAdapter;
import com.velraren.animaltrack.fragment.TraceConfigureFragment;
import com.velraren.animaltrack.model.FleetUnit;
import com.velraren.animaltrack.model.TraceItem;
import com.velraren.animaltrack.model.TrackerNotification;
import com.velraren.animaltrack.network.ApiConnector;
import com.velraren.animaltrack.service.GPSLogSenderService;
import com.velraren.animaltrack.util.FleetItemHistory;
import com.velraren.animaltrack.util.OSUtil;
import com.ixrenix.animaltrack.R;

import java.lang.reflect.Method;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

/** The rules that the jobs rest on. */
public class RulesTest extends AppTestBase {

	/**
	 * Every unit gets id T1 and longitude 23.3, so successive calls update one unit; a config is
	 * attached only when a letter or a colour is given.
	 */
	private static FleetUnit unit(String alias, double lat, String letter, String color) {
		FleetUnit fu = new FleetUnit();
		fu.setId("T1");
		fu.setAlias(alias);
		fu.setLat(lat);
		fu.setLng(23.3);
		if (letter != null || color != null) {
			FleetUnit.FleetUnitConfig c = new FleetUnit.FleetUnitConfig();
			c.setIconLetter(letter);
			c.setIconColor(color);
			fu.setConfig(c);
		}
		return fu;
	}

	@Test
	public void fleetHistoryMergesUpdatesIntoTheStoredUnit() {
		FleetItemHistory history = new FleetItemHistory();
		FleetUnit first = unit("Rex", 42.0, null, null);
		// The answer is a pair: index 0 is the unit held in the history, index 1 a Boolean, true
		// for a unit not seen before.
		Object[] added = history.updateHistory(first);
		assertSame(first, added[0]);
		assertEquals(true, added[1]);

		// Same id, empty alias, new latitude: the held instance is updated in place and returned
		// with false; the empty alias does not replace Rex, while the latitude becomes 42.5.
		Object[] moved = history.updateHistory(unit("", 42.5, null, null));
		assertSame(first, moved[0]);
		assertEquals(false, moved[1]);
		assertEquals("Rex", first.getAlias());
		assertEquals(42.5, first.getLat(), 0);

		assertEquals(true, history.updateHistory(unit(null, 42.6, "R", "ff0000"))[1]);
		assertEquals("R", first.getConfig().getIconLetter());
		// An empty letter keeps R while the new colour replaces ff0000, the same empty-means-keep
		// rule as for the alias; a first config just above gave true, unlike the plain move.
		history.updateHistory(unit(null, 42.6, "", "00ff00"));
		assertEquals("R", first.getConfig().getIconLetter());
		assertEquals("00ff00", first.getConfig().getIconColor());
		assertEquals(1, history.getFleet().size());
		history.removeFleetUnit("T1");
		assertTrue(history.getFleet().isEmpty());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void traceKeepsPointsMoreThan15mFromTheLastKeptOne() {
		final Object[] result = new Object[1];
		ApiConnector.Callback keep = new ApiConnector.Callback() {
			@Override
			public void onResult(Object r) {
				// A success with a null result is stored as ok, so the non-null wait also ends for
				// calls that answer without a value.
				result[0] = r == null ? "ok" : r;
			}

			@Override
			public void onError(Object e) {
				result[0] = e;
			}
		};
		new ApiConnector().login("hunter", "pw1", keep);
		await("the login", () -> result[0] != null);
		// Cleared so the next wait ends on the trace's answer and not at once on the login's ok.
		result[0] = null;
		new ApiConnector().loadFleetUnitTrace(keep, t0 - 3600000, t0, "T2");
		await("the trace", () -> result[0] != null);
		List<TraceItem> trace = (List<TraceItem>) result[0];
		assertEquals(2, trace.size());
		assertEquals(42.6, trace.get(0).getLatLng().getLat(), 0);
		// The two points are 0.00016 degrees of latitude apart, about 17.8 m at roughly 111 195 m
		// per degree.
		assertEquals(42.60016, trace.get(1).getLatLng().getLat(), 0);
	}

	private static Location fix(String provider, long age) {
		Location l = new Location(provider);
		l.setTime(System.currentTimeMillis() - age);
		return l;
	}

	@Test
	public void lastValidLocationIsTheNewestUnder30s() {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Fixes 40 s and 35 s old, with nothing newer, give null.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 40000));
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 35000));
		assertNull(GPSLogSenderService.getLastValidLocation(lm));

		Location gps = fix(LocationManager.GPS_PROVIDER, 10000);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
		Location network = fix(LocationManager.NETWORK_PROVIDER, 5000);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
		// With GPS 10 s and network 5 s old, the newer network fix wins.
		assertEquals(network.getTime(), GPSLogSenderService.getLastValidLocation(lm).getTime());

		// With equal times the GPS fix is returned.
		network.setTime(gps.getTime());
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
		assertEquals(LocationManager.GPS_PROVIDER, GPSLogSenderService.getLastValidLocation(lm).getProvider());
	}

	/**
	 * Selects the traceStart position, then calls calculateStartTime by reflection; setAccessible
	 * lets invoke reach it whatever its access.
	 */
	private long startTime(TraceConfigureFragment f, int position) throws Exception {
		((Spinner) view(R.id.traceStart)).setSelection(position);
		Method m = TraceConfigureFragment.class.getDeclaredMethod("calculateStartTime");
		m.setAccessible(true);
		return (Long) m.invoke(f);
	}

	/**
	 * Milliseconds are left as they were, so the result can lie up to 999 ms past midnight, inside
	 * the 1000 ms tolerance used below.
	 */
	private static Calendar midnight(int dayOffset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, dayOffset);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		return c;
	}

	@Test
	public void traceStartTimeForEachChoice() throws Exception {
		start();
		// The mode reaches the fragment through its mode argument; mode 1 checks only position 0
		// and skips the rest with continue.
		for (int mode = 0; mode < 2; mode++) {
			TraceConfigureFragment f = new TraceConfigureFragment();
			Bundle args = new Bundle();
			args.putInt("mode", mode);
			f.setArguments(args);
			activity.replaceFragment(f, "TraceConfigureFragment");
			// DatePicker months count from 0, so the date set below is 14 February 2026, the same
			// day as Calendar.Builder.setDate(2026, 1, 14).
			await("the configuration", () -> shown("TraceConfigureFragment") == f);
			((Spinner) view(R.id.timePicker)).setSelection(3);
			((DatePicker) view(R.id.datePicker)).updateDate(2026, 1, 14);
			long now = System.currentTimeMillis();
			if (mode == 1) {
				assertEquals(new Calendar.Builder().setDate(2026, 1, 14).build().getTimeInMillis(), startTime(f, 0), 1000);
				continue;
			}
			assertEquals(now - 3600000, startTime(f, 0), 1000);
			assertEquals(now - 3 * 3600000, startTime(f, 1), 1000);
			assertEquals(midnight(0).getTimeInMillis(), startTime(f, 2), 1000);
			// The extra hour lets a start taken as 24 h before today's midnight pass on a day
			// after a clock change, when it lies an hour from yesterday's local midnight.
			assertEquals(midnight(-1).getTimeInMillis(), startTime(f, 3), 1000 + 3600000);
			// a week that begins today, as Sunday begins it in the US
			Locale.setDefault(Locale.forLanguageTag("en-u-fw-" + LocalDate.now().getDayOfWeek().name().substring(0, 3)));
			Calendar week = Calendar.getInstance();
			week.setTimeInMillis(startTime(f, 4));
			assertTrue(week.getTimeInMillis() <= now);
			// Even with the locale's week beginning today, position 4 must give a Monday at
			// 00:00:00 no later than now.
			assertEquals(Calendar.MONDAY, week.get(Calendar.DAY_OF_WEEK));
			assertEquals(0, week.get(Calendar.HOUR_OF_DAY) + week.get(Calendar.MINUTE) + week.get(Calendar.SECOND));
			assertEquals(new Calendar.Builder().setDate(2026, 1, 14).build().getTimeInMillis(), startTime(f, 5), 1000);
		}
	}

	@Test
	public void uniqueIdFallsBackToAndroidIdWithoutPhoneStateRight() {
		// With the phone-state permission denied, the id must come from the ANDROID_ID setting.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
		assertEquals("a1b2", OSUtil.getUniqueID(app));
	}

	private static TrackerNotification notification(String type, String place) {
		TrackerNotification n = new TrackerNotification();
		n.setType(type);
		n.setGpsUnitId("T1");
		if (place != null) {
			n.setGeoPlace(new TrackerNotification.GeoPlace());
			n.getGeoPlace().setName(place);
		}
		return n;
	}

	@Test
	public void notificationsNameTheirType() {
		String[] types = {"BATTERY_DRAIN", "MARKED_PLACE_ENTER", "MARKED_PLACE_EXIT", "SIGNAL_LOST", "SIGNAL_AVAILABLE", "OTHER", null};
		int[] names = {R.string.battery_drained, R.string.marker_place_entered, R.string.marker_place_exit,
				R.string.signal_lost, R.string.signal_available};
		ArrayList<TrackerNotification> list = new ArrayList<>();
		for (String type : types) {
			list.add(notification(type, "OTHER".equals(type) ? "Oak field" : null));
		}
		TrackerNotificationsAdapter adapter = new TrackerNotificationsAdapter(list);
		ListView parent = new ListView(app);
		for (int i = 0; i < types.length; i++) {
			String text = ((TextView) adapter.getView(i, null, parent)).getText().toString();
			// A known type expects its localised name from names, an unknown one its raw text, and
			// null n/a.
			String expected = i < names.length ? app.getString(names[i]) : types[i] == null ? "n/a" : types[i];
			assertTrue(text, text.contains(app.getString(R.string.type) + " " + expected));
			// The place line must appear in the OTHER row and in no other; the row text serves as
			// the failure message.
			assertEquals(text, "OTHER".equals(types[i]), text.contains(app.getString(R.string.place) + " Oak field"));
		}
		adapter.removeItem(0);
		assertEquals(types.length - 1, adapter.getCount());
	}
}
