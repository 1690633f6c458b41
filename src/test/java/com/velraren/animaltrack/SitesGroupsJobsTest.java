/*
 * Drives the map screen through its dialogs and reads the results from the map stub,
 * app.selectedSites and the shared preferences. sitesPicker opens the sites dialog from T1's
 * marker menu and keeps its list in sitesList, which check needs, so it runs first in each test;
 * statsQuery builds on it to fill the statistics query with days counted from today. groupsMenu
 * opens the groups dialog, in which one test creates, joins and leaves groups.
 */
package com.velraren.animaltrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velraren.animaltrack.model.Site;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;
import com.ixrenix.animaltrack.R;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sites on the map, site statistics and groups. */
public class SitesGroupsJobsTest extends AppTestBase {

	private ListView sitesList;

	/** Opens the sites picker from T1's marker menu and waits for the sites. */
	private Dialog sitesPicker() {
		onTheMap();
		click(markerMenu().findViewById(R.id.setupSiteCheck));
		// Taken as the newest dialog right after the click, so the click must show it before
		// returning.
		Dialog d = ShadowDialog.getLatestDialog();
		sitesList = d.findViewById(R.id.sites_list);
		await("the sites", () -> sitesList.getAdapter() != null);
		return d;
	}

	/**
	 * Each call builds and checks a fresh row; app.selectedSites changes through that row's check
	 * listener, which setChecked fires only when the state changes.
	 */
	private void check(int position, boolean checked) {
		((CheckBox) sitesList.getAdapter().getView(position, null, sitesList)).setChecked(checked);
	}

	/**
	 * Joins the ids in app.selectedSites order, e.g. S2S1.
	 */
	private String selectedIds() {
		StringBuilder sb = new StringBuilder();
		for (Site s : app.selectedSites) {
			sb.append(s.getId());
		}
		return sb.toString();
	}

	@Test
	public void pickedSitesAreDrawnAsCircleAndPolygon() {
		Dialog d = sitesPicker();
		assertEquals("Oak field", ((CheckBox) sitesList.getAdapter().getView(0, null, sitesList)).getText().toString());
		assertEquals("Pine ridge", ((CheckBox) sitesList.getAdapter().getView(1, null, sitesList)).getText().toString());
		check(0, true);
		check(1, true);
		click(d.findViewById(R.id.showSelectedSites));

		// The stub only records options, so the first circle is read back: 250 m around 42.7,
		// 23.3, filled ffd600 at alpha 127, about half opaque.
		CircleOptions circle = map.circles.get(0);
		assertEquals(new LatLng(42.7, 23.3), circle.center);
		assertEquals(250, circle.radius, 0);
		assertEquals(Color.argb(127, 0xff, 0xd6, 0x00), circle.fillColor);
		PolygonOptions polygon = map.polygons.get(0);
		assertEquals(3, polygon.points.size());
		assertEquals(1, polygon.strokeWidth, 0);
		assertEquals(circle.center, map.getCameraPosition().target);
		assertEquals(12, map.getCameraPosition().zoom, 0);
	}

	@Test
	public void pickerSelectionAddsEachSiteOnceAndDropsUnchecked() {
		sitesPicker();
		check(0, true);
		check(1, true);
		// Newly checked sites go to the front: S1 then S2 gives S2S1.
		assertEquals("S2S1", selectedIds());
		check(0, false);
		// Unchecking and re-checking S1 brings it to the front, and checking it again adds no
		// duplicate, so the order becomes S1S2.
		check(0, true);
		check(0, true);
		assertEquals("S1S2", selectedIds());
		check(1, false);
		assertEquals("S1", selectedIds());
	}

	/** Opens the statistics for S1 and T1 and fills the query dialog. */
	private Dialog statsQuery(int startDayOffset, int endDayOffset) {
		Dialog d = sitesPicker();
		check(0, true);
		click(d.findViewById(R.id.makeQuery));
		// The wait also needs executeQuery in the newest dialog, so getLatestDialog below returns
		// the query dialog and not the picker.
		await("the query dialog", () -> shown("SitesStatsViewer") != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.executeQuery) != null);
		Dialog q = ShadowDialog.getLatestDialog();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, startDayOffset);
		((DatePicker) q.findViewById(R.id.startDate)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		// Moves c by the difference to today plus endDayOffset: for (-1, 1) the start is yesterday
		// and c goes two days on to tomorrow.
		c.add(Calendar.DAY_OF_MONTH, endDayOffset - startDayOffset);
		((DatePicker) q.findViewById(R.id.endDate)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		((Spinner) q.findViewById(R.id.mins)).setSelection(1);
		return q;
	}

	@Test
	public void siteStatsListTheStaysInside() {
		click(statsQuery(-1, 1).findViewById(R.id.executeQuery));
		ListView events = view(R.id.eventsList);
		await("the events", () -> events.getAdapter() != null);
		assertEquals(1, events.getAdapter().getCount());
		android.view.View row = events.getAdapter().getView(0, null, events);
		assertEquals("S1", ((TextView) row.findViewById(R.id.placeId)).getText().toString());
		assertEquals("2.0 min", ((TextView) row.findViewById(R.id.stayDuration)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.distanceInside)).getText().toString().startsWith("0.22"));
	}

	@Test
	public void siteStatsRangeEndingBeforeItsStartToasts() {
		// Start tomorrow, end yesterday; the toast is read without waiting, so the check happens
		// within the click.
		click(statsQuery(1, -1).findViewById(R.id.executeQuery));
		assertEquals(app.getString(R.string.end_date_less_start_date), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void siteStatsThatFailToLoadToast() {
		Dialog q = statsQuery(-1, 1);
		// With the server stopped the load fails; the test needs some toast but not its text.
		server.stop();
		click(q.findViewById(R.id.executeQuery));
		await("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
	}

	private Dialog groupsMenu() {
		click(view(R.id.groupSettings));
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void groupCreatedJoinedWithBadCodeToastLeft() {
		onTheMap();
		assertEquals("HUNT42", app.getSharedPrefs().getString("groupId", ""));
		Dialog d = groupsMenu();
		// The label is the group string, a colon and the code.
		assertEquals(app.getString(R.string.group) + ": HUNT42", ((TextView) d.findViewById(R.id.currentGroupCode)).getText().toString());

		click(d.findViewById(R.id.createNewGroup));
		ListView trackers = d.findViewById(R.id.trackersForGroupListView);
		assertEquals(3, trackers.getAdapter().getCount());
		trackers.performItemClick(trackers.getAdapter().getView(0, null, trackers), 0, 0);
		click(d.findViewById(R.id.doCreateNewGroup));
		// After createNewGroup the dialog need not hold currentGroupCode, so waiting for it to
		// return waits for creation to end.
		await("the new group", () -> d.findViewById(R.id.currentGroupCode) != null);
		String created = app.getSharedPrefs().getString("groupId", "");
		assertNotEquals("HUNT42", created);
		assertEquals(app.getString(R.string.group) + ": " + created, ((TextView) d.findViewById(R.id.currentGroupCode)).getText().toString());

		click(d.findViewById(R.id.joinGroup));
		((EditText) d.findViewById(R.id.groupCodeField)).setText("nothing");
		click(d.findViewById(R.id.guestLoginBtn));
		await("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.invalid_group), ShadowToast.getTextOfLatestToast());
		((EditText) d.findViewById(R.id.groupCodeField)).setText("hunt42");
		// Typed in lower case as hunt42, the code still ends with HUNT42 stored.
		click(d.findViewById(R.id.guestLoginBtn));
		await("the joined group", () -> "HUNT42".equals(app.getSharedPrefs().getString("groupId", "")));

		click(d.findViewById(R.id.leaveCurrentGroupBtn));
		await("the login screen", () -> shown("LoginFragment") != null);
		// With default x, the check passes only if groupId is stored as an empty string rather
		// than removed; the session cookie is emptied too.
		assertEquals("", app.getSharedPrefs().getString("groupId", "x"));
		assertEquals("", app.sessionCookie);
	}
}
