/*
 * Dialog that manages the user's tracking group. It shows the stored group ID and lets the user
 * create a group from chosen trackers, join a group by code with chosen trackers, or leave the
 * current group. Every screen swaps the content view inside the same Dialog, and each success path
 * for creating or joining calls setupMainMenu again to rebuild the menu. The current group ID
 * lives in shared preferences under "groupId": network results write it and the main menu reads
 * it. Tracker choices are kept in a Hashtable keyed by fleet unit ID, which an adapter reads to
 * color rows and a click listener edits.
 */
package com.velraren.animaltrack.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velraren.animaltrack.App;
import com.velraren.animaltrack.activity.MainActivity;
import com.velraren.animaltrack.model.FleetUnit;
import com.velraren.animaltrack.network.ApiConnector;
import com.velraren.animaltrack.util.FleetItemHistory;
import com.velraren.animaltrack.util.OSUtil;
import com.ixrenix.animaltrack.R;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Locale;

public class GroupsMainMenu extends DialogFragment {

	/**
	 * Source of the fleet list shown in both tracker selectors. It must be set before either list
	 * is displayed, because the adapter and the click listener read it directly.
	 */
	protected FleetItemHistory fleetItemHistory;

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog d = super.onCreateDialog(savedInstanceState);
		// The title bar is dropped before any content view is set, since requestWindowFeature only
		// takes effect before setContentView.
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setupMainMenu(d);

		return d;
	}

	private void updateGroupCode(TextView tv) {
		// Falls back to "n/a" only when the key is absent. An empty stored ID shows the label with
		// nothing after the colon.
		String id = App.app().getSharedPrefs().getString("groupId", "n/a");
		tv.setText(getString(R.string.group) +": " + id);
	}


	/**
	 * Rebuilds the main menu from scratch, so calling it again after creating or joining a group
	 * refreshes the label and the leave button's state from preferences.
	 */
	private void setupMainMenu( final Dialog d ) {
		d.setContentView(R.layout.group_main_menu);
		d.findViewById(R.id.createNewGroup).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openCreateNewGroupMenu(d);
			}
		});

		d.findViewById(R.id.joinGroup).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Joining reuses the guest login layout: the button gets a new label and the
				// layout's tracker list is made visible below the code field.
				d.setContentView(R.layout.login_guest_form);
				final EditText gCode = (EditText) d.findViewById(R.id.groupCodeField);
				Button b = (Button) d.findViewById(R.id.guestLoginBtn);
				b.setText(R.string.join_group);
				// A fresh selection for this join screen. The list's click listener fills it, and
				// the join button reads it.
				final Hashtable<String, FleetUnit> selected = new Hashtable<>();
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Upper-cased with a fixed locale, so "ab12" is sent and stored as "AB12"
						// whatever the device language.
						String code = gCode.getText().toString().toUpperCase(Locale.US);
						Collection<FleetUnit> list = selected.values();
						new ApiConnector().joinExistingGroup(new ApiConnector.Callback() {
							@Override
							public void onResult(Object res) {
								// The result is read as a Boolean. True stores the code as the
								// current group and returns to the main menu; false keeps the form
								// open and shows an invalid-group message.
								if ((Boolean)res) {
									App.app().getSharedPrefs().edit().putString("groupId", code).commit();
									setupMainMenu(d);
								}
								else {
									Toast.makeText(getActivity(), R.string.invalid_group, Toast.LENGTH_LONG).show();
								}
							}

							@Override
							public void onError(Object err) {
								Toast.makeText(getActivity(), ((Exception)err).getLocalizedMessage(), Toast.LENGTH_LONG).show();
							}
						}, list, code);
					}
				});
				ListView trackersListSelector = (ListView) d.findViewById(R.id.trackersListSelector);
				trackersListSelector.setVisibility(View.VISIBLE);
				trackersListSelector.setAdapter(new TrackerSelectorAdapter(selected));
				trackersListSelector.setOnItemClickListener(new TrackerSelectorClickListener(trackersListSelector, selected));
			}
		});

		Button leaveGroupBtn = (Button) d.findViewById(R.id.leaveCurrentGroupBtn);
		// An empty stored ID means no group, so leaving is disabled. The ID is read once here and
		// sent with the leave request.
		final String groupId = App.app().getSharedPrefs().getString("groupId", "");
		leaveGroupBtn.setEnabled(groupId.length() > 0);
		leaveGroupBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ApiConnector().leaveGroup(new ApiConnector.Callback() {

					@Override
					public void onResult(Object res) {
						// On success the group ID and the session cookie are cleared, the dialog
						// closes, and the activity switches to the login screen.
						App.app().getSharedPrefs().edit().putString("groupId", "").commit();
						d.dismiss();
						App.app().sessionCookie= "";
						MainActivity a = (MainActivity) getActivity();
						a.replaceFragment(new LoginFragment(), "LoginFragment");
					}

					@Override
					public void onError(Object err) {
						Toast.makeText(getActivity(), ((Exception)err).getLocalizedMessage(), Toast.LENGTH_LONG).show();
					}
				}, groupId);
			}
		});
		updateGroupCode((TextView)d.findViewById(R.id.currentGroupCode));
	}

	/**
	 * Shows the create-group screen with its own empty tracker selection. On success the server's
	 * result, turned into a string, becomes the new current group ID before the main menu is
	 * rebuilt.
	 */
	private void openCreateNewGroupMenu(final Dialog d) {
		d.setContentView(R.layout.group_create_new);
		ListView lv = (ListView) d.findViewById(R.id.trackersForGroupListView);
		final Hashtable<String, FleetUnit> selected = new Hashtable<>();
		lv.setAdapter(new TrackerSelectorAdapter(selected));
		lv.setOnItemClickListener(new TrackerSelectorClickListener(lv, selected));
		d.findViewById(R.id.doCreateNewGroup).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Collection<FleetUnit> fleetUnits = selected.values();
				new ApiConnector().createNewGroup(new ApiConnector.Callback() {
					@Override
					public void onResult(Object res) {
						String groupId = res.toString();
						App.app().getSharedPrefs().edit().putString("groupId", groupId).commit();
						setupMainMenu(d);
					}

					@Override
					public void onError(Object err) {
						Toast.makeText(getActivity(), ((Exception)err).getLocalizedMessage(), Toast.LENGTH_LONG).show();
					}
				}, fleetUnits);

			}
		});

	}



	/**
	 * Toggles the tapped tracker in or out of the shared selection by its ID, then refreshes the
	 * list so the row colors follow. Positions index the fleet list directly, in the same order
	 * the adapter uses.
	 */
	private final class TrackerSelectorClickListener implements AdapterView.OnItemClickListener {
		private final ListView lv;
		private final Hashtable<String, FleetUnit> selected;

		private TrackerSelectorClickListener(ListView lv, Hashtable<String, FleetUnit> selected) {
			this.lv = lv;
			this.selected = selected;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			FleetUnit fu = fleetItemHistory.getFleet().get(position);
			// Example: tapping a row whose unit ID is not in the table adds it, and tapping the
			// same row again removes it.
			if (!selected.containsKey(fu.getId())) {
				selected.put(fu.getId(), fu);
			}
			else {
				selected.remove(fu.getId());
			}
			// Needed because the selection lives outside the adapter; without it the row colors
			// would not change after a tap.
			BaseAdapter ba = (BaseAdapter) lv.getAdapter();
			ba.notifyDataSetChanged();
		}
	}

	/**
	 * Lists the fleet history's units in order and colors each row by whether its ID is in the
	 * shared selection.
	 */
	private final class TrackerSelectorAdapter extends BaseAdapter {
		private final Hashtable<String, FleetUnit> selected;

		private TrackerSelectorAdapter(Hashtable<String, FleetUnit> selected) {
			this.selected = selected;
		}

		@Override
		public int getCount() {
			return fleetItemHistory.getFleet().size();
		}

		@Override
		public Object getItem(int position) {
			return fleetItemHistory.getFleet().get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as the item ID.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when one is given. The text, padding and color are all set
			// again below, so a reused view shows the new unit.
			TextView tv = (TextView) (convertView != null ? convertView : new TextView(getActivity()));
			FleetUnit fu = (FleetUnit) getItem(position);
			tv.setText(fu.getUiLabelName());
			int p = OSUtil.dpToPixels(getActivity(), 10);
			tv.setPadding(p, p, p, p);
			// Selected rows use green_5 and the others green_2. The color is chosen on every call,
			// so it follows the selection after each refresh.
			tv.setBackgroundColor(getResources().getColor(selected.containsKey(fu.getId()) ? R.color.green_5 : R.color.green_2));
			return tv;
		}
	}


}
