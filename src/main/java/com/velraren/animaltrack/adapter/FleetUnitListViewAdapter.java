/*
 * Binds a list of fleet units to rows that show the name, a signal icon, speed, battery and an
 * expandable details bar with coordinates and the last update time. The expanded state of each
 * unit is kept in a table keyed by unit id, so recycled rows redraw correctly; setupDetailsBar
 * either toggles that state or just applies it. Row buttons act through the optional
 * fleetUnitFocuser: the globe centres the map on the unit, the colour swatches recolour its trace,
 * and the trace button removes an existing trace or fetches trace points from the API and draws
 * them. Without a focuser these buttons do nothing.
 */
package com.velraren.animaltrack.adapter;

import android.graphics.Color;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velraren.animaltrack.App;
import com.velraren.animaltrack.fragment.FleetUnitFocuser;
import com.velraren.animaltrack.model.FleetUnit;
import com.velraren.animaltrack.model.TraceItem;
import com.velraren.animaltrack.network.ApiConnector;
import com.velraren.animaltrack.ui.FleetUnitTraceManager;
import com.ixrenix.animaltrack.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class FleetUnitListViewAdapter extends BaseAdapter {

	private ArrayList<FleetUnit> arr;
	/**
	 * Maps a unit id to its expanded flag. Hashtable rejects null keys, so every unit needs a
	 * non-null id.
	 */
	private Hashtable<String, Boolean> expandedState;
	
	private LayoutInflater inflater;
	public FleetUnitFocuser fleetUnitFocuser;
	
	public FleetUnitListViewAdapter(ArrayList<FleetUnit> arr) {
		setArr(arr);
		setExpandedState(new Hashtable<String, Boolean>());
	}

	@Override
	public int getCount() {
		return getArr().size();
	}

	@Override
	public Object getItem(int position) {
		return getArr().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * With the force flag it flips visibility based on the details text and records the new state.
	 * Otherwise it shows the four views only when the stored flag is true, so ids that were never
	 * toggled stay collapsed.
	 */
	public void setupDetailsBar(View drawTraceBtnColorPalette, ImageView drawTraceBtn, ImageView globeView, TextView tvDetails, FleetUnit fu, boolean forceToggleExpandCollapse) {
		if (forceToggleExpandCollapse) {
			if (tvDetails.getVisibility() == View.VISIBLE) {
				getExpandedState().put(fu.getId(), false);
				tvDetails.setVisibility(View.GONE);
				globeView.setVisibility(View.GONE);
				drawTraceBtn.setVisibility(View.GONE);
				drawTraceBtnColorPalette.setVisibility(View.GONE);
			}
			else {				
				getExpandedState().put(fu.getId(), true);
				tvDetails.setVisibility(View.VISIBLE);
				globeView.setVisibility(View.VISIBLE);
				drawTraceBtn.setVisibility(View.VISIBLE);
				drawTraceBtnColorPalette.setVisibility(View.VISIBLE);
			}
		}
		else if (getExpandedState().get(fu.getId()) == Boolean.TRUE) {
			tvDetails.setVisibility(View.VISIBLE);
			globeView.setVisibility(View.VISIBLE);
			drawTraceBtn.setVisibility(View.VISIBLE);
			drawTraceBtnColorPalette.setVisibility(View.VISIBLE);
		}
		else {
			tvDetails.setVisibility(View.GONE);
			globeView.setVisibility(View.GONE);
			drawTraceBtn.setVisibility(View.GONE);
			drawTraceBtnColorPalette.setVisibility(View.GONE);
		}
		
		String date = fu.getDate();
		if (date == null || date.length() <= 0) date = "n/a";
		
		String time = fu.getTime();
		if (time == null || time.length() <= 0) time = "n/a";
		
		String dateLbl = date + " " + time;
		// pad the coordinates so they can always be cut to 8 characters
		String padding = "0000000000";
		// Example: latitude 42.5 becomes "42.50000000000" and is cut to "42.50000". A negative
		// value keeps its sign, so -1.5 gives "-1.50000".
		String lat = (fu.getLat() + padding).substring(0, 8);
		String lng = (fu.getLng() + padding).substring(0, 8);
		String loc = lat + " " + lng;
		String msg = "<font color='#888888'>Актуализирано:</font><br>" + dateLbl + "<br>" + "<font color='#888888'>Координати:</font><br>" + loc;
		tvDetails.setText(Html.fromHtml(msg));
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		if (inflater == null)
			inflater = LayoutInflater.from(parent.getContext());
		// Rows are recycled, so every listener and visibility below is reset on each bind, not
		// only when the row is inflated.
		View v = convertView != null ? convertView : inflater.inflate(R.layout.fleet_unit_list_item, parent, false);
		final FleetUnit fu = (FleetUnit) getItem(position);
		
		String name;
		TextView lbl = (TextView) v.findViewById(R.id.lbl);
		TextView speedLbl = (TextView) v.findViewById(R.id.speedLbl);
		TextView batteryStatus = (TextView) v.findViewById(R.id.batteryStatus);
		TextView detailsInfo = (TextView) v.findViewById(R.id.detailsInfo);
		
		ImageView globeView = (ImageView) v.findViewById(R.id.moveMapToTracker);
		View drawTraceBtnColorPalette = v.findViewById(R.id.drawTraceBtnColorPalette);
		ImageView drawTraceBtn = (ImageView) v.findViewById(R.id.drawTraceBtn);
		ImageView signalStatus = (ImageView) v.findViewById(R.id.signalStatus);
		setupDrawTraceBtn(fu, drawTraceBtn);
		
		globeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View buttonView) {
				if (fleetUnitFocuser != null)
					fleetUnitFocuser.focusOn(fu);
			}
		});
		
		View.OnClickListener l = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Object tag = v.getTag();
				// Each swatch's tag is passed on as the colour string, so every swatch view needs
				// a tag.
				String colTag = tag.toString();
				if (fleetUnitFocuser != null) {
					FleetUnitTraceManager manager = fleetUnitFocuser.getTraceManager();
					manager.changeTraceColor(fu, colTag);
				}
			}
		};
		v.findViewById(R.id.col1).setOnClickListener(l);
		v.findViewById(R.id.col2).setOnClickListener(l);
		v.findViewById(R.id.col3).setOnClickListener(l);
		v.findViewById(R.id.col4).setOnClickListener(l);
		
		drawTraceBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (fleetUnitFocuser != null) {
					
					final FleetUnitTraceManager manager = fleetUnitFocuser.getTraceManager();
					if (manager.hasTrace(fu)) {
						manager.removeTrace(fu);
					}
					else {
						// The trace window starts at the stored login time, or one minute ago if
						// none is stored. Example: a login 90,500 ms before now gives 90 seconds,
						// and integer division turns that into 1 minute for the toast.
						final long startTime = App.app().getSharedPrefs().getLong("last_login", System.currentTimeMillis() - 60000);
						final long endTime = System.currentTimeMillis();
						final int durationInMinutes = (int) (((endTime - startTime) / 1000) / 60);
						
						new ApiConnector().loadFleetUnitTrace(new ApiConnector.Callback() {
							
							@Override
							public void onResult(Object res) {
								// This runs after the request finishes, and the button icon is
								// refreshed here because the trace is only added at this point.
								try {
									@SuppressWarnings("unchecked")
									List<TraceItem> list = (List<TraceItem>) res;
									
									String templ = parent.getContext().getString(R.string.trace_gen_templ);
									String msg = String.format(Locale.US, templ, list.size(), durationInMinutes);
									Toast.makeText(parent.getContext(), msg, Toast.LENGTH_LONG).show();
									
									manager.addTrace(fleetUnitFocuser.getMap(), fu, "#ff0000", list);
									setupDrawTraceBtn(fu, drawTraceBtn);
								}
								catch (Exception e) {
									Log.e("FleetUnitListVA", "", e);
								}
							}
							
							@Override
							public void onError(Object res) {
								Exception e = (Exception) res;
								Toast.makeText(parent.getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
							}
						}, startTime, endTime, fu.getId());						
					}
					
					// This runs straight after the request is sent, so a removal shows at once,
					// while an added trace shows only after onResult.
					setupDrawTraceBtn(fu, drawTraceBtn);
				}
			}
		});
		
		name = fu.getUiLabelName();
		lbl.setText(name);
		if (fu.isUnitSharedFromGroup()) {
			lbl.setTextColor(Color.parseColor("#e5c100"));
		}
		else {
			lbl.setTextColor(Color.BLACK);
		}
		
		String signal = fu.getSignal();
		if (signal == null)
			signal = "";
		
		// Null or unrecognised signal text falls back to the none icon, and matching ignores case.
		int resSignalIcon = R.drawable.signal_none;
		if (signal.equalsIgnoreCase("none")) {
			resSignalIcon = R.drawable.signal_none;
		}
		else if (signal.equalsIgnoreCase("weak")) {
			resSignalIcon = R.drawable.signal_weak;
		}
		else if (signal.equalsIgnoreCase("average")) {
			resSignalIcon = R.drawable.signal_average;
		}
		else if (signal.equalsIgnoreCase("good")) {
			resSignalIcon = R.drawable.signal_good;
		}
		else if (signal.equalsIgnoreCase("excellent")) {
			resSignalIcon = R.drawable.signal_excellent;
		}
		signalStatus.setImageResource(resSignalIcon);
		
		String speed = String.valueOf(fu.getSpeed());
		if (speed == null || speed.length() == 0) speed = "n/a";
		speedLbl.setText(speed);
		
		String batStatus = fu.getvBat();
		if (batStatus == null || batStatus.length() == 0)
			batStatus = "n/a";
		else {
			// Keeps the whole-number part, so "3.7" becomes "3". A leading dot (index 0) leaves
			// the text unchanged.
			int dot = batStatus.indexOf('.');
			if (dot > 0) {
				batStatus = batStatus.substring(0, dot);
			}
		}
		batteryStatus.setText(batStatus);
		
		setupDetailsBar(drawTraceBtnColorPalette, drawTraceBtn, globeView, detailsInfo, fu, false);
		
		// Even positions use green_1 and odd positions use green_2, which shades the rows
		// alternately.
		v.setBackgroundColor(parent.getResources().getColor(position % 2 == 0 ? R.color.green_1 : R.color.green_2));
		return v;
	}

	private void setupDrawTraceBtn(FleetUnit fu, ImageView drawTraceBtn) {
		int resTraceBtn = R.drawable.point3;
		// The "on" icon shows only when a focuser exists and its trace manager already holds a
		// trace for this unit.
		if (fleetUnitFocuser != null && fleetUnitFocuser.getTraceManager().hasTrace(fu)) {
			resTraceBtn = R.drawable.point3_on;
		}
		
		drawTraceBtn.setImageResource(resTraceBtn);
	}

	public ArrayList<FleetUnit> getArr() {
		return arr;
	}

	public void setArr(ArrayList<FleetUnit> arr) {
		this.arr = arr;
	}
	
	public Hashtable<String, Boolean> getExpandedState() {
		return expandedState;
	}
	
	public void setExpandedState(Hashtable<String, Boolean> expandedState) {
		this.expandedState = expandedState;
	}
}
