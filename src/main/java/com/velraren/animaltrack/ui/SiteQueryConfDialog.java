/*
 * Dialog that collects a date range and an hours/minutes/seconds value for a site statistics query
 * and passes them to its target fragment. The execute button reads both date pickers through
 * TraceConfigureFragment.extractTimeFromDatePicker. A range whose start is not before its end gets
 * a toast; otherwise the button builds an HH:MM:SS filter from the spinners. The target fragment,
 * set by the caller with setTargetFragment, must be a SitesStatsViewer; without a target the
 * selection is dropped.
 */
package com.velraren.animaltrack.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.Toast;

import com.velraren.animaltrack.fragment.SitesStatsViewer;
import com.velraren.animaltrack.fragment.TraceConfigureFragment;
import com.ixrenix.animaltrack.R;

@SuppressLint("InflateParams")
public class SiteQueryConfDialog extends DialogFragment {
	private View view;
	private final String TAG = "SiteQueryConfDialog";

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog d = super.onCreateDialog(savedInstanceState);

		// Android requires window features to be requested before content is set, so this call
		// must stay above setContentView.
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The view is inflated with no parent because the dialog has none yet, which is why
		// InflateParams is suppressed.
		view = LayoutInflater.from(getActivity()).inflate(R.layout.site_stats_view_query_conf_view,
				null);

		d.setContentView(view);

		view.findViewById(R.id.executeQuery).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(TAG, "executeQuery");

				DatePicker startDatePicker = (DatePicker) view.findViewById(R.id.startDate);
				DatePicker endDatePicker = (DatePicker) view.findViewById(R.id.endDate);
				Spinner hrs = (Spinner) view.findViewById(R.id.hours);
				Spinner mins = (Spinner) view.findViewById(R.id.mins);
				Spinner secs = (Spinner) view.findViewById(R.id.secs);

				long startTime = TraceConfigureFragment.extractTimeFromDatePicker(startDatePicker);
				long endTime = TraceConfigureFragment.extractTimeFromDatePicker(endDatePicker);

				// Equal dates are rejected too, because the start must be strictly earlier than
				// the end.
				if (startTime >= endTime) {
					Toast.makeText(getActivity(), R.string.end_date_less_start_date,
							Toast.LENGTH_LONG).show();
				} else {
					// Uses spinner positions, not item values, so each spinner's entries must
					// start at 0 and step by 1. For example, positions 1, 5 and 0 give "01:05:00".
					String filter = String.format("%02d", hrs.getSelectedItemPosition()) + ":"
							+ String.format("%02d", mins.getSelectedItemPosition()) + ":"
							+ String.format("%02d", secs.getSelectedItemPosition());

					Fragment fr = getTargetFragment();
					if (fr != null) {
						// The cast throws ClassCastException if the target fragment is of any
						// other type.
						SitesStatsViewer ssv = (SitesStatsViewer) fr;
						ssv.onQueryParamsSelected(startTime, endTime, filter);
					}
				}
			}
		});

		return d;
	}

}
