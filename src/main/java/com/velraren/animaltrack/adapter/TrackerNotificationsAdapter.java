/*
 * Renders tracker notifications as single TextViews with grey-labelled HTML lines for the tracker
 * id, the translated message type, the formatted date and, when known, the place name. removeItem
 * replaces the backing list with a shortened copy and refreshes the view, while addItems appends
 * to whichever list is current.
 */
package com.velraren.animaltrack.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velraren.animaltrack.model.TrackerNotification;
import com.ixrenix.animaltrack.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class TrackerNotificationsAdapter extends BaseAdapter {

	private ArrayList<TrackerNotification> notifications;
	private SimpleDateFormat sdf;
	
	public TrackerNotificationsAdapter(ArrayList<TrackerNotification> notifications) {
		this.notifications = notifications;
		// Dates are formatted in the device's default time zone, and Locale.US keeps the digits
		// Western.
		sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
	}

	public void addItems(ArrayList<TrackerNotification> newNotifications) {
		// This does not notify the list view, so callers must call notifyDataSetChanged after
		// adding.
		this.notifications.addAll(newNotifications);
	}

	public void removeItem(int position) {
		try {
			// Working on a copy leaves the list passed to the constructor untouched. An
			// out-of-range position throws and is only logged, so nothing changes.
			ArrayList<TrackerNotification> newNotifications = new ArrayList<>();
			newNotifications.addAll(notifications);
			newNotifications.remove(position);
			notifications = newNotifications;
			notifyDataSetChanged();
		} catch (Exception e) {
			Log.e("TrackerNotif", "", e);
		}
	}

	@Override
	public int getCount() {
		return notifications.size();
	}
	
	@Override
	public Object getItem(int position) {
		// Positions past the end give null instead of throwing.
		return notifications.size() > position ? notifications.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Context ctx = parent.getContext();
		// A recycled view is assumed to be one of the TextViews created here.
		TextView tv = convertView == null ? new TextView(ctx) : (TextView) convertView;

		// Any failure is logged and the view is returned with the text it already had, which for a
		// recycled view is the previous row's.
		try {
			TrackerNotification tn = notifications.get(position);
			if (tn != null) {

				String type = tn.getType();
				String place = null;

				TrackerNotification.GeoPlace geoPlace = tn.getGeoPlace();
				if (geoPlace != null) {
					place = geoPlace.getName();
				}

				if (place == null || place.length() == 0) {
					place = "";
				}

				Resources resources = ctx.getResources();

				String trackerLine = "<font color=\"#888888\">" + resources.getString(R.string.tracker) + " </font>" + tn.getGpsUnitId() + "<br>";

				String messageType = "<font color=\"#888888\">" + resources.getString(R.string.type) + " </font>"
						+ getMessageType(parent.getContext(), type) + "<br>";

				// getDateTime is treated as epoch milliseconds.
				String dateLbl = "<font color=\"#888888\">" + resources.getString(R.string.date) + " </font>"
						+ sdf.format(new Date(tn.getDateTime())) + "<br>";

				String placeLabel = "";
				if (place.length() > 0) {
					placeLabel = "<font color=\"#888888\">" + resources.getString(R.string.place) + " </font>" + place + "<br>";
				}

				Spanned msg = Html.fromHtml(trackerLine + messageType + dateLbl + placeLabel);

				tv.setText(msg);
			}
		} catch (Exception e) {
			Log.e("TrackerNotif", "", e);
		}

		return tv;
	}

	/**
	 * Maps known codes to localised strings, ignoring case. Null becomes "n/a", and unknown codes
	 * are shown unchanged.
	 */
	private String getMessageType(Context context, String type) {
		if (type == null) {
			type = "n/a";
		} else if (type.equalsIgnoreCase("BATTERY_DRAIN")) {
			type = context.getResources().getString(R.string.battery_drained);
		} else if (type.equalsIgnoreCase("MARKED_PLACE_ENTER")) {
			type = context.getResources().getString(R.string.marker_place_entered);
		} else if (type.equalsIgnoreCase("MARKED_PLACE_EXIT")) {
			type = context.getResources().getString(R.string.marker_place_exit);
		} else if (type.equalsIgnoreCase("SIGNAL_LOST")) {
			type = context.getResources().getString(R.string.signal_lost);
		} else if (type.equalsIgnoreCase("SIGNAL_AVAILABLE")) {
			type = context.getResources().getString(R.string.signal_available);
		}
		return type;
	}

}
