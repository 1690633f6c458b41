/*
 * Shows a tracker's stays at the sites the user selected, as a list. After the view is inflated, a
 * query dialog is posted and shown with this fragment as its target. onQueryParamsSelected
 * dismisses that dialog and calls loadData. loadData sends the ids of App's shared selectedSites
 * and the tracker id from the "id" argument to ApiConnector. The returned events fill the
 * eventsList ListView through EventsAdapter, and a failure shows its message in a toast.
 */
package com.velraren.animaltrack.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velraren.animaltrack.App;
import com.velraren.animaltrack.activity.MainActivity;
import com.velraren.animaltrack.model.Site;
import com.velraren.animaltrack.model.SiteEventItem;
import com.velraren.animaltrack.network.ApiConnector;
import com.velraren.animaltrack.ui.SiteQueryConfDialog;
import com.ixrenix.animaltrack.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class SitesStatsViewer extends BaseFragment {

    private View v;
    private SiteQueryConfDialog confDialog;

    public SitesStatsViewer() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        v = inflater.inflate(R.layout.site_stats_viewer,container,false);
        // Posting to the view's queue defers showing the dialog until after onCreateView has
        // returned, instead of opening it while the view is still being created.
        v.post(new Runnable() {
            @Override
            public void run() {
                confDialog = new SiteQueryConfDialog();
                // The target link lets the dialog reach this instance; 13 is the request code
                // passed with it.
                confDialog.setTargetFragment(SitesStatsViewer.this,13);
                confDialog.show(getChildFragmentManager(),"SiteQueryConfDialog");
            }
        });
        return v;
    }

    /**
     * Returns "" when the fragment has no arguments, but null when the arguments lack "id", since
     * Bundle.getString(key) gives null for a missing key.
     */
    private String getTrackerId(){
        Bundle args = getArguments();
        return args!=null?args.getString("id"):"";
    }

    @Override
    public void onBackButtonPressed() {
        // Back always rebuilds a fresh map fragment in self-tracking mode rather than popping the
        // stack.
        MainActivity activity = (MainActivity)getActivity();
        MapTrackFragment mtf = new MapTrackFragment();
        mtf.trackMeOnTheMap = true;
        activity.replaceFragment(mtf,"MapTrackFragment");
    }

    /**
     * The request carries exactly one tracker, this fragment's id, together with every currently
     * selected site id.
     */
    private void loadData(long startTime,long endTime, String intervalValueId){
        List<Site> sites = App.app().selectedSites;
        List<String> siteIds = new LinkedList<>();
        for(Site s:sites)siteIds.add(s.getId());
        List<String> trackers = new LinkedList<>();
        trackers.add(getTrackerId());
        new ApiConnector().loadStatsForSites(new ApiConnector.Callback() {
            @Override
            public void onResult(Object res) {
                List<SiteEventItem> list = (List<SiteEventItem>)res;
                ListView eventsList = (ListView) v.findViewById(R.id.eventsList);
                // A new adapter per result replaces whatever rows the list showed before, so
                // repeated queries don't accumulate.
                EventsAdapter adapter  = new EventsAdapter(list);
                eventsList.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Object err) {
                Toast.makeText(getActivity(), ((Exception)err).getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        },startTime,endTime,intervalValueId,trackers,siteIds);
    }

    public void onQueryParamsSelected(long startTime,long endTime, String intervalValueId){
        // The null check and reset make a second call harmless if the dialog was already
        // dismissed.
        if(confDialog!=null){
            confDialog.dismiss();
            confDialog=null;
        }
        loadData(startTime,endTime,intervalValueId);
    }

    @SuppressLint("InflateParams")
    private static class EventsAdapter extends BaseAdapter{
        private List<SiteEventItem> list;
        private SimpleDateFormat sdf;
        public EventsAdapter(List<SiteEventItem> list) {
            this.list = list;
            // Day-month-year with a 24-hour clock; Locale.US keeps the digits fixed whatever the
            // device locale.
            sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
        }

        @Override
        public int getCount() {return list.size();}

        @Override
        public Object getItem(int position) {return list.get(position);}

        @Override
        public long getItemId(int position) {return position;}

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if(convertView!=null){
                view = convertView;
            }else{
                // Inflating with a null parent drops the layout params of the row's root, which is
                // why the lint warning is suppressed on the class.
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.event_list_item,null);
            }
            TextView timeStart = (TextView) view.findViewById(R.id.enterTime);
            TextView leaveTime = (TextView) view.findViewById(R.id.leaveTime);
            TextView placeId = (TextView) view.findViewById(R.id.placeId);
            TextView stayDuration = (TextView) view.findViewById(R.id.stayDuration);
            TextView distanceInside = (TextView) view.findViewById(R.id.distanceInside);
            SiteEventItem sei = (SiteEventItem) getItem(position);
            timeStart.setText(sdf.format(new Date(sei.getEnterDateTime())));
            leaveTime.setText(sdf.format(new Date(sei.getLeaveDateTime())));
            placeId.setText(sei.getMarkedPlaceId());
            // Turns milliseconds into minutes by dividing by 60000; for example 180000 ms shows as
            // 3 min.
            double dur = sei.getDurationInside()/(1000*60);
            stayDuration.setText(dur+" min");
            distanceInside.setText(sei.getDistanceInside()+" km");
            return view;
        }
    }

}
