/*
 * Dialog that loads the list of sites from the server and lets the user tick any of them, keeping
 * the choice in the app-wide selectedSites list. Opening the dialog resets that list to empty. One
 * button closes the dialog and, when the target is a MapTrackFragment, tells it that sites were
 * picked. The other button closes the dialog and opens a SitesStatsViewer for the tracker ID
 * passed in the "id" argument. Without a target fragment, neither button does anything beyond
 * dismissing.
 */
package com.velraren.animaltrack.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import com.velraren.animaltrack.App;
import com.velraren.animaltrack.activity.MainActivity;
import com.velraren.animaltrack.model.Site;
import com.velraren.animaltrack.model.Sites;
import com.velraren.animaltrack.network.ApiConnector;
import com.velraren.animaltrack.util.OSUtil;
import com.ixrenix.animaltrack.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SitesPicker extends DialogFragment {
    private final String TAG = "SitesPicker";
    private ListView sitesList;

    /**
     * Returns the "id" argument, or the empty string when no arguments were set. A bundle without
     * "id" yields null.
     */
    private String getTrackerId() {
        Bundle args = getArguments();
        return args != null ? args.getString("id"):"";
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Dialog d = super.onCreateDialog(savedInstanceState);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Each opening starts with an empty selection, discarding any sites picked in an earlier
        // dialog.
        App.app().selectedSites = new ArrayList<>();
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.sites_picker, null);
        d.setContentView(v);
        Button showSelectedSitesBtn = (Button) v.findViewById(R.id.showSelectedSites);
        Button makeQueryBtn = (Button) v.findViewById(R.id.makeQuery);

        sitesList = (ListView) v.findViewById(R.id.sites_list);
        // The list stays empty until the asynchronous load returns and installs its adapter.
        loadContents();
        showSelectedSitesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment tf = getTargetFragment();
                dismiss();
                if (tf instanceof MapTrackFragment) {
                    ((MapTrackFragment)tf).onSitesPicked();
                }
            }
        });
        makeQueryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                Fragment tf = getTargetFragment();
                if (tf != null) {
                    // The target's activity is cast to MainActivity, and the stats viewer receives
                    // the same tracker ID this picker was given.
                    MainActivity a = (MainActivity) tf.getActivity();
                    SitesStatsViewer ssv = new SitesStatsViewer();
                    Bundle args = new Bundle();
                    args.putString("id", getTrackerId());
                    ssv.setArguments(args);
                    a.replaceFragment(ssv, "SitesStatsViewer");
                }
            }
        });
        return d;
    }

    private void loadContents() {
        new ApiConnector().loadSites(new ApiConnector.Callback() {
            @Override
            public void onResult(Object res) {
                Sites s = (Sites) res;
                Log.d(TAG, "sites: " + s.getData().size());
                // A new adapter is built for each load, so each load replaces the whole list.
                SiteListAdapter adapter = new SiteListAdapter(s);
                sitesList.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Object err) {
                Exception e = (Exception) err;
                Log.e(TAG, "", e);
                Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Shows each site as a checkbox that is ticked when the site's ID is in selectedSites. Ticking
     * a box builds a new selection list instead of editing the old one in place.
     */
    private class SiteListAdapter extends BaseAdapter {
        private Sites s;
        public SiteListAdapter(Sites s) {
            this.s = s;
        }

        @Override
        public int getCount() {
            return s.getData().size();
        }

        @Override
        public Object getItem(int position) {
            return s.getData().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CheckBox c = (CheckBox) (convertView != null ? convertView : new CheckBox(getActivity()));
            Site site = (Site) getItem(position);
            String text;
            // The label falls back from a non-empty name to the description, then to "n/a". For
            // example, a site with an empty name and a null description shows "n/a".
            if (site.getName() != null && site.getName().length()> 0) {
                text = site.getName();
            }
            else text = site.getDesc();
            if (text == null) text = "n/a";
            c.setText(text);
            int p = OSUtil.dpToPixels(getActivity(), 10);
            c.setPadding(0,p,0,p);
            // A recycled checkbox still carries its old listener, so the listener is detached
            // before the tick state is restored. Otherwise restoring the tick would fire it and
            // change the selection.
            c.setOnCheckedChangeListener(null);
            c.setChecked(false);
            // Sites are matched by ID, not by object, so a site counts as selected even when the
            // stored object differs from the one in this list.
            for (Site s : App.app().selectedSites) {
                if (site.getId().equals(s.getId())) {
                    c.setChecked(true);
                }
            }
            c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Builds a new list instead of changing selectedSites while iterating over it.
                    // Example with selection [A, B]: ticking C gives [C, A, B]; unticking A gives
                    // [B]; ticking A while it is already present keeps [A, B].
                    List<Site> list = new LinkedList<>();
                    Site s = (Site) getItem(position);
                    boolean added = false;
                    for (Site site : App.app().selectedSites) {
                        if (isChecked && site.getId().equals(s.getId())) {
                            added = true;
                            break;
                        }
                    }
					if (isChecked && !added) {
                        list.add(s);
                    }
                    for (Site site : App.app().selectedSites) {
                        if (!isChecked && site.getId().equals(s.getId())) continue;
                        list.add(site);
                    }
                    App.app().selectedSites = list;
                }
            });
            return c;
        }
    }
}
