/*
 * Builds the form for requesting a fleet unit's GPS trace, then fetches that trace and opens it on
 * the map. onCreateView binds the widgets, fills the colour, marker-colour, start-time and
 * template spinners, and uses the "mode" argument to choose between preset start times (mode 0)
 * and an explicit date range (mode 1). Templates load asynchronously; choosing one copies its
 * opacity, line width, colour and marker colour into the widgets. The apply button computes start
 * and end times and calls loadFleetUnitTrace. On success it clears the back stack and opens
 * MapTrackFragment with the trace and a TraceConfig read from the widgets at that moment.
 */
package com.velraren.animaltrack.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.velraren.animaltrack.activity.MainActivity;
import com.velraren.animaltrack.model.TraceItem;
import com.velraren.animaltrack.model.TraceRequestTemplate;
import com.velraren.animaltrack.network.ApiConnector;
import com.velraren.animaltrack.util.OSUtil;
import com.ixrenix.animaltrack.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TraceConfigureFragment extends BaseFragment {

    /**
     * Stays green until the colour spinner or a template sets it.
     */
    private int traceColor = Color.GREEN;
    /**
     * formTemplates is filled only once the server returns templates; the others are filled during
     * onCreateView.
     */
    private Spinner startMarkerColorPicker,traceColorPicker,traceStart,formTemplates,timePicker;
    private DatePicker datePicker,dateEndPicker;

    private Button applySelectedConfigBtn;
    private SeekBar traceOpacity,traceLineWidth;

    /**
     * Returns "" when there are no arguments or no "id"; this is the unit whose trace is
     * requested.
     */
    private String getFleetUnitId(){
        Bundle args = getArguments();
        return args!=null?args.getString("id",""):"";
    }

    /**
     * Any value other than 0 also makes the apply button compute an end time from the end picker.
     */
    private int getQueryMode(){
        Bundle args = getArguments();
        return args!=null?args.getInt("mode",0):0;
    }


    /**
     * Carries the chosen styling to MapTrackFragment; opacity and line width are raw SeekBar
     * progress values, and both colours are packed ARGB ints.
     */
    public static class TraceConfig{
        public int traceColor;
        public int startMarkerColor;
        public int traceOpacity;
        public int traceLineWidth;
        public boolean hideOtherElementsFromMap;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.trace_cofigure, container, false);
        traceStart = (Spinner) v.findViewById(R.id.traceStart);
        datePicker = (DatePicker) v.findViewById(R.id.datePicker);
        dateEndPicker = (DatePicker) v.findViewById(R.id.dateEndPicker);
        timePicker = (Spinner) v.findViewById(R.id.timePicker);
        startMarkerColorPicker = (Spinner) v.findViewById(R.id.startMarkerColorPicker);
        traceColorPicker = (Spinner) v.findViewById(R.id.traceColorPicker);
        formTemplates = (Spinner) v.findViewById(R.id.formTemplates);
        applySelectedConfigBtn = (Button) v.findViewById(R.id.applySelectedConfigBtn);
        traceOpacity = (SeekBar)v.findViewById(R.id.traceOpacity);
        traceLineWidth = (SeekBar)v.findViewById(R.id.traceLineWidth);

        // init ui
        setupTracePicker();
        // The marker spinner gets its adapter before the template request starts, so a template's
        // marker selection has items to land on.
        initStartMarkerColorPicker();
        initStartPointInTimePicker();
        loadTemplates();
        applyTraceConfigBtnSetup();
        // The "mode" argument defaults to 0. In mode 1 only the start and end date pickers are
        // shown and the start-time spinner is ignored.
        int mode = getQueryMode();
        // Mode 1 shows both date pickers and hides the start-time spinners, whose selection
        // calculateStartTime ignores in this mode.
        if(mode==1){
            traceStart.setVisibility(View.GONE);
            datePicker.setVisibility(View.VISIBLE);
            dateEndPicker.setVisibility(View.VISIBLE);
            timePicker.setVisibility(View.GONE);
        }
        TextView titleLbl = (TextView)v.findViewById(R.id.title);
        titleLbl.setText(mode==0?R.string.gps_trace:R.string.gps_route_tracker);
        return v;
    }




    /**
     * Spinner position 1 reveals the hours-back spinner, position 5 the start date picker; every
     * other choice and no selection hide both.
     */
    private void initStartPointInTimePicker(){
        traceStart.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position==1){
                    datePicker.setVisibility(View.GONE);
                    timePicker.setVisibility(View.VISIBLE);
                }else if(position==5){
                    datePicker.setVisibility(View.VISIBLE);
                    timePicker.setVisibility(View.GONE);
                }else {
                    datePicker.setVisibility(View.GONE);
                    timePicker.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                datePicker.setVisibility(View.GONE);
                timePicker.setVisibility(View.GONE);
            }
        });
    }


    /**
     * Opacity is cast to int, so any fraction is dropped. The stroke colour is stored without '#',
     * so "FF0000" is parsed as "#FF0000". A null or empty colour leaves traceColor unchanged.
     */
    private void refreshUiForTemplate(TraceRequestTemplate template){
        traceOpacity.setProgress((int)template.getStrokeOpacity());
        traceLineWidth.setProgress(template.getStrokeWeight());
        String color;
        if((color = template.getStrokeColor())!=null&&color.length()>0){
            onColorForTraceSelected(Color.parseColor("#"+color));
        }

        // Icon names map to spinner positions green 0, yellow 1, red 2, blue 3, gray 4; any other
        // name falls back to position 0.
        int idx = 0;
        String iconImage = template.getIconImage();
        if(iconImage.equals("green")){
            idx = 0;
        }else if(iconImage.equals("yellow")){
            idx = 1;
        }else if(iconImage.equals("red")){
            idx = 2;
        }else if(iconImage.equals("blue")){
            idx = 3;
        }else if(iconImage.equals("gray")){
            idx = 4;
        }else{
            log("not found in mapping color: "+color);
        }
        startMarkerColorPicker.setSelection(idx);
    }

    /**
     * Requests the templates from the server; each row shows the name between blank lines in a
     * three-line TextView.
     */
    private void loadTemplates(){
        new ApiConnector().loadTraceRequestTemplates(new ApiConnector.Callback() {
            @Override
            public void onResult(Object res) {
                final ArrayList<TraceRequestTemplate> templates = (ArrayList<TraceRequestTemplate>)res;
                BaseAdapter adapter = new BaseAdapter() {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        TextView tv = new TextView(getActivity());
                        tv.setSingleLine(false);
                        tv.setLines(3);
                        tv.setText("\n"+templates.get(position).getName()+"\n");
                        return tv;
                    }

                    @Override
                    public long getItemId(int position) {
                        return position;
                    }

                    @Override
                    public Object getItem(int position) {
                        return templates.get(position);
                    }

                    @Override
                    public int getCount() {
                        return templates.size();
                    }
                };
                formTemplates.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                // The listener is attached only after the adapter is set, and a selection
                // overwrites any manual colour, width, opacity and marker choices.
                formTemplates.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        TraceRequestTemplate template = templates.get(position);
                        refreshUiForTemplate(template);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }

            @Override
            public void onError(Object err) {
                // A failure is only logged, leaving the template spinner empty and the other
                // widgets at their defaults.
                Exception e = (Exception)err;
                log(e);
            }
        });
    }

    private void initStartMarkerColorPicker(){
        startMarkerColorPicker.setAdapter(new BaseAdapter(){
            // Entries are hex without '#', which getView and generateTraceConfig both prepend
            // before parsing.
            private String colors[] = getResources().getStringArray(R.array.traceStartColor);
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView t = new TextView(getActivity());
                t.setLines(2);
                // The blank text only gives the swatch a size; the item is shown by its background
                // colour.
                t.setText("      \n     ");
                t.setBackgroundColor(Color.parseColor("#"+colors[position]));
                return t;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public Object getItem(int position) {
                return colors[position];
            }

            @Override
            public int getCount() {
                return colors.length;
            }
        });
    }

    /**
     * Reads every widget at call time. The marker colour is found by looking the spinner position
     * up in the same array again. If nothing is selected (position -1) or parsing fails, the
     * exception is logged and startMarkerColor stays 0.
     */
    private TraceConfig generateTraceConfig(){
        TraceConfig tc = new TraceConfig();
        tc.traceColor = traceColor;
        tc.traceOpacity = traceOpacity.getProgress();
        tc.traceLineWidth = traceLineWidth.getProgress();
        try{
            String[] arr = getResources().getStringArray(R.array.traceStartColor);
            String col =  arr[startMarkerColorPicker.getSelectedItemPosition()];
            tc.startMarkerColor = Color.parseColor("#"+col);
        }catch(Exception e){
            log(e);
        }
        return tc;
    }

    @Override
    public void onBackButtonPressed() {
        MainActivity activity = (MainActivity)getActivity();
        MapTrackFragment mtf = new MapTrackFragment();
        mtf.trackMeOnTheMap = true;
        activity.replaceFragment(mtf,"MapTrackFragment");
    }

    /**
     * operationInProgress belongs to this one listener object, so a second tap is ignored until
     * the callback clears it. The check comes after the date validation, so invalid input is
     * reported even while a request runs.
     */
    private void applyTraceConfigBtnSetup(){
        applySelectedConfigBtn.setOnClickListener(new View.OnClickListener() {
            boolean operationInProgress = false;
            @Override
            public void onClick(View v) {
                int mode = getQueryMode();
                long startTime = calculateStartTime();
                long endTime = -1;
                // For any mode but 0, the end is the next midnight after the end picker's day. Day D
                // 00:00 plus 1440 minutes gives day D+1 00:00.
                if(mode!=0){ // end of the end day
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(extractTimeFromDatePicker(dateEndPicker));
                    c.set(Calendar.HOUR_OF_DAY,0);
                    c.set(Calendar.MINUTE,0);
                    c.set(Calendar.SECOND,0);
                    c.add(Calendar.MINUTE, 1440);
                    endTime = c.getTimeInMillis();
                }
                // Mode 1 accepts a start and end on the same day D, because start is D 00:00 and
                // end is D+1 00:00. An end day before the start day is refused with a toast.
                if(mode==1){
                    if(startTime>=endTime){
                        Toast.makeText(getActivity(),R.string.end_date_less_start_date,Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                log("start "+(new Date(startTime))+" ;end "+(new Date(endTime)));
                if(operationInProgress){
                    log("operationInProgress true");
                    return;
                }
                operationInProgress = true;
                // In mode 0 no end was computed (-1), so the trace runs up to the moment of the
                // request.
                if(endTime<0){endTime = System.currentTimeMillis();}
                new ApiConnector().loadFleetUnitTrace(new ApiConnector.Callback() {
                    @Override
                    public void onResult(Object res) {
                        operationInProgress = false;
                        try{
                            // The result is cast unchecked to a list of trace items.
                            List<TraceItem> list = (List<TraceItem>)res;
                            FragmentManager fm = TraceConfigureFragment.this.getActivity().getSupportFragmentManager();
                            MapTrackFragment mtf = new MapTrackFragment();
                            mtf.traceToShow = list;
                            mtf.traceConfig = generateTraceConfig(); // apply new config
                            // The map is told to hide other elements so only the requested trace
                            // shows.
                            mtf.traceConfig.hideOtherElementsFromMap = true;
                            // Pops every back-stack entry immediately, so the map replaces an
                            // emptied stack rather than sitting on top of this form.
                            int count = fm.getBackStackEntryCount();
                            for(int i = 0; i < count; ++i){
                                fm.popBackStackImmediate();
                            }
                            ((MainActivity)TraceConfigureFragment.this.getActivity()).replaceFragment(mtf,"MapTrackFragment");
                        }catch(Exception e){log(e);}
                    }

                    @Override
                    public void onError(Object err) {
                        // Clearing the flag on error lets the user tap apply again.
                        operationInProgress = false;
                        Exception e = (Exception)err;
                        log(e);
                    }
                },startTime,endTime,getFleetUnitId());
            }
        });
    }

    private void setupTracePicker(){
        // These entries go to Color.parseColor as they are, unlike traceStartColor entries, which
        // get '#' prepended.
        final String[] arr = getResources().getStringArray(R.array.traceColors);

        traceColorPicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int color = Color.parseColor(arr[position]);
                traceColor = color;
                onColorForTraceSelected(color);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With no selection the trace falls back to black, not the green default.
                traceColor = Color.BLACK;
                onColorForTraceSelected(traceColor);
            }
        });

        traceColorPicker.setAdapter(new BaseAdapter() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // Recycled views are reused; each row is an empty padded TextView whose background
                // is the colour.
                TextView tv = (TextView) convertView;
                if(tv==null){
                    tv = new TextView(getActivity());
                }
                CharSequence col = getItem(position).toString();
                tv.setText("");
                tv.setTextColor(Color.WHITE);
                int padding = OSUtil.dpToPixels(getActivity(),10);
                tv.setPadding(padding,padding,padding,padding);
                tv.setBackgroundColor(Color.parseColor(col.toString()));
                return tv;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public Object getItem(int position) {
                return arr[position];
            }

            @Override
            public int getCount() {
                return arr.length;
            }
        });

        onColorForTraceSelected(traceColor);

    }

    /**
     * Only stores the colour; both the colour spinner and template selection route through here.
     */
    private void onColorForTraceSelected(int color){
        traceColor = color;
    }


    /**
     * Returns epoch milliseconds, or -1 for a spinner position outside 0 to 5. In mode 1 the start
     * date picker wins regardless of the spinner. Position 0 means one hour ago.
     */
    private long calculateStartTime(){
        int position = traceStart.getSelectedItemPosition();

        long time = -1;
        int mode = getQueryMode();
        if(mode == 1){
            time = extractTimeFromDatePicker(datePicker);
        }else if(position==0){
            time = System.currentTimeMillis()-1000*60*60;
        }else if(position==1){
            // The hours spinner's position is the number of hours back; position 3 gives now minus
            // 10,800,000 ms.
            int numHrsOffset = timePicker.getSelectedItemPosition();
            time = System.currentTimeMillis()-(numHrsOffset*1000*60*60); // extract correct time
        }else if(position==2){/// today
            // Hour, minute and second are zeroed on the current day; milliseconds are left as they
            // are.
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY,0);
            c.set(Calendar.MINUTE,0);
            c.set(Calendar.SECOND,0);
            time = c.getTimeInMillis();
        }else if(position==3){ /// yesterday
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY,0);
            c.set(Calendar.MINUTE,0);
            c.set(Calendar.SECOND,0);
            time = c.getTimeInMillis();
            // Goes back one fixed 86,400,000 ms day from today's midnight.
            time -= 1000*60*60*24;
        }else if(position==4){ /// this week
            Calendar c = Calendar.getInstance();
            // The week begins on Monday whatever the locale's first day, so the start is never ahead.
            c.setFirstDayOfWeek(Calendar.MONDAY);
            c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            c.set(Calendar.HOUR_OF_DAY,0);
            c.set(Calendar.MINUTE,0);
            c.set(Calendar.SECOND,0);
            time = c.getTimeInMillis();
        }else if(position==5){ // custom date
            time = extractTimeFromDatePicker(datePicker);
        }
        if(time>=0)log("selected start date: "+(new Date(time)));
        return time;
    }

    /**
     * Gives local midnight of the picker's date. DatePicker and Calendar both count months from 0,
     * so the month passes straight through.
     */
    public static long extractTimeFromDatePicker(DatePicker datePicker){
        int day = datePicker.getDayOfMonth();
        int month = datePicker.getMonth();
        int year = datePicker.getYear();
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH,day);
        c.set(Calendar.MONTH,month);
        c.set(Calendar.YEAR,year);
        c.set(Calendar.HOUR_OF_DAY,0);
        c.set(Calendar.MINUTE,0);
        c.set(Calendar.SECOND,0);
        return c.getTimeInMillis();
    }


}
