/*
 * Shows a live map of tracked units, other group members and the device's own position, driven by
 * broadcasts from a websocket manager and a GPS service. onCreateView wires up the map, sensors,
 * broadcast receiver and buttons. After a 3 s delay it opens the websocket and, when traceToShow
 * and traceConfig were set beforehand, draws that trace with a start flag. Each pushed data packet
 * goes through handleIntent, which matches the markers and hunterMarkers tables to the packet,
 * feeds fleetItemHistory and refreshes the notification and fleet lists. Accelerometer and
 * magnetometer readings turn either the camera or the own-position marker, depending on the stored
 * rotation mode, and onDestroyView undoes the registrations and closes the websocket.
 */
package com.velraren.animaltrack.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velraren.animaltrack.App;
import com.velraren.animaltrack.activity.MainActivity;
import com.velraren.animaltrack.adapter.FleetUnitListViewAdapter;
import com.velraren.animaltrack.adapter.TrackerNotificationsAdapter;
import com.velraren.animaltrack.fragment.TraceConfigureFragment.TraceConfig;
import com.velraren.animaltrack.model.FleetUnit;
import com.velraren.animaltrack.model.FleetUnit.FleetUnitConfig;
import com.velraren.animaltrack.model.TraceItem;
import com.velraren.animaltrack.model.TraceItem.LatLngTrace;
import com.velraren.animaltrack.model.TrackerNotification;
import com.velraren.animaltrack.model.WsPushedData;
import com.velraren.animaltrack.model.WsPushedData.GroupData;
import com.velraren.animaltrack.model.WsPushedData.GroupLeaderLocation;
import com.velraren.animaltrack.network.WebSocketManager;
import com.velraren.animaltrack.service.GPSLogSenderService;
import com.velraren.animaltrack.ui.FleetUnitTraceManager;
import com.velraren.animaltrack.ui.SitesMapElementsManager;
import com.velraren.animaltrack.ui.TraceNavigator;
import com.velraren.animaltrack.util.FleetItemHistory;
import com.velraren.animaltrack.util.OSUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.ixrenix.animaltrack.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class MapTrackFragment extends BaseFragment implements SensorEventListener, FleetUnitFocuser{
	/**
	 * Inflated once and kept, so later onCreateView calls run their setup against the same widget
	 * tree.
	 */
	private View v;
	private SupportMapFragment mapFragment;
	/** those are the animal moving around */
	private Hashtable<String, Marker> markers;
	/** those are the devices that are tracking animals */
	private Hashtable<String, Marker> hunterMarkers;
	/**
	 * Registered in setupBroadcastReceiver for the websocket and GPS actions, and unregistered in
	 * onDestroyView.
	 */
	private BroadcastReceiver receiver;
	private FleetUnitListViewAdapter adapter;
	private SlidingMenu slidingMenuLeft;
	private SensorManager sensorManager;
	private Sensor magnetometer;
	/**
	 * Latest accelerometer and magnetometer values; orientation is computed only once both have
	 * arrived.
	 */
	private float[] mGravity;
	private float[] mGeomagnetic;
	private Marker myPositionMarker;
	private Sensor accelerometer;
	/**
	 * Azimuth in radians at the last applied rotation; a new reading must differ from it by more
	 * than 0.6 before anything turns.
	 */
	private float azimutLast = 0;
	private long lastSensorUpdateTime = 0;
	private FleetItemHistory fleetItemHistory;
	private TextView pointMeToNorthTextView;
	/**
	 * While true, GPS fixes and compass updates keep the camera on the device position; focusing a
	 * unit, opening an info window or showing a trace turns it off.
	 */
	public boolean trackMeOnTheMap = true;
	private TrackerNotificationsAdapter trackerNotificationsAdapter;
	private TraceNavigator traceNavigator;
	/**
	 * Set from outside before the view is created; besides the trace styling, its
	 * hideOtherElementsFromMap flag makes the receiver ignore position and push updates.
	 */
	protected TraceConfig traceConfig;
	/**
	 * Trace points drawn when the delayed stream opener runs; handleMyPositionUpdate stops
	 * following the device while this is non-null.
	 */
	public List<TraceItem> traceToShow;
	private Polyline tracePLine;
	private TextView trackMeOnTextView;
	private Marker traceStartMarker;
	private FleetUnitTraceManager fleetUnitTraceManager;
	/**
	 * Static so the mode survives replacement of this fragment; leaving a shown trace with back
	 * reopens the configuration screen in the same mode.
	 */
	private static int traceConfigMode;
	/**
	 * Holds the delayed stream-opening runnable so that onDestroyView can cancel it.
	 */
	private final Handler streamOpener = new Handler();
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		if (v == null) {
			v = inflater.inflate(R.layout.map_tracker_fragment, container, false);
		}
		// Recreated on every view creation and handed out through getTraceManager.
		fleetUnitTraceManager = new FleetUnitTraceManager();
		
		// Tracker markers from an earlier view are removed from the map and the table, so
		// handleIntent rebuilds them from the next packet; hunter markers and the fleet history
		// are kept.
		if (markers == null) {
			markers = new Hashtable<String, Marker>();
		}
		else {
			for (Marker m:markers.values()) {
				m.remove();
			}
			markers.clear();
		}
		
		if (hunterMarkers == null) {
			hunterMarkers = new Hashtable<String, Marker>();
		}
		
		if (fleetItemHistory == null) {
			log("create new fleet history storage");
			fleetItemHistory = new FleetItemHistory();
		}
		else {
			log("fleet history size: "+fleetItemHistory.getFleet().size());
		}
		
		if (mapFragment == null) {
			// Looked up once from the child fragment manager; the map inside it may still be null,
			// and initMapInfoWindows then installs nothing.
			mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.location_map);  
		}
		
		initMapInfoWindows();
		
		setupBroadcastReceiver();
		
		setupSlidingMenu();
		
		
	    // Starts GPSLogSenderService; the receiver starts it again after each received fix.
	    requestGpsLocation(getActivity());
	    
	    // set up sensor listeners to rotate the map
	    sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
	    accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	    magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
	    // onSensorChanged needs both sensors; at the fastest rate, updates are limited there by
	    // the 0.6 rad azimuth threshold.
	    sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
	    sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_FASTEST);

	    // Runs once after 3000 ms; any exception inside is only logged, so a failed open leaves
	    // the map without push data.
	    streamOpener.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					// A new manager replaces any previous one in App, and onDestroyView closes
					// whichever one is stored there.
					App.app().webSocketManager = new WebSocketManager();
					App.app().webSocketManager.open();
					// The old trace drawing is removed first so a redraw does not stack on top of
					// it.
					if (traceStartMarker != null) {
						traceStartMarker.remove();
						traceStartMarker = null;
					}
					if (tracePLine != null) {
						tracePLine.remove();
						tracePLine = null;
					}
					if (traceToShow != null && traceConfig != null) {
						
						GoogleMap map = mapFragment.getMap();
						// With no own position yet, the camera animates to the fallback bounds;
						// the moveCamera further down overrides this when the trace has points.
						if (App.app().myPosLatlng == null) {
							moveToBulgaria(map);
						}
						
						// Opacity is raised to at least 1 and scaled by 25 into the alpha channel;
						// e.g. opacity 4 gives alpha 100, and 0 is treated as 1, giving 25.
						traceConfig.traceOpacity = Math.max(traceConfig.traceOpacity, 1);
						int col = Color.argb(traceConfig.traceOpacity * 25, Color.red(traceConfig.traceColor), Color.green(traceConfig.traceColor), Color.blue(traceConfig.traceColor));
						
						// One pixel is added to the configured width, so a width of 0 still draws
						// a 1 px line.
						PolylineOptions options = new PolylineOptions().width(traceConfig.traceLineWidth+1).color(col);
						
						for (TraceItem ti: traceToShow) {
							LatLng latlng = new LatLng(ti.getLatLng().getLat(), ti.getLatLng().getLng());
							/** start marker */
							if (traceStartMarker == null) {
								// Only the first trace point gets the flag, because
								// traceStartMarker is non-null after it. The decoded bitmap is
								// copied as mutable ARGB_8888 so replaceColor can write to it, and
								// its pure black pixels take the start marker color.
								int color = traceConfig.startMarkerColor;
	                            Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.flag32);
	                            b = b.copy(Bitmap.Config.ARGB_8888, true);
	                            replaceColor(b, Color.BLACK, color);
								traceStartMarker = map.addMarker(new MarkerOptions().position(latlng).draggable(false).icon(BitmapDescriptorFactory.fromBitmap(b)));
							}
							options = options.add(latlng);
						}
						traceNavigator = new TraceNavigator(v);
						// Turned off so GPS fixes and compass updates do not pull the camera away
						// from the trace.
						trackMeOnTheMap = false;
						traceNavigator.show(traceToShow, map);
						tracePLine = map.addPolyline(options);
						// Centres the first point at zoom 15; an empty trace leaves the camera
						// where it was.
						if (traceToShow.size() > 0) {
							TraceItem initial = traceToShow.get(0);
							LatLngTrace tr = initial.getLatLng();
							map.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(new LatLng(tr.getLat(), tr.getLng()), 15)));
						}
					}
				}
				catch(Exception err) {
					log(err);
				}
			}
		}, 3000);
	    pointMeToNorthTextView = (TextView) v.findViewById(R.id.pointMeToNorth);
	    pointMeToNorthTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the stored mode between 0, where the camera bearing follows the compass,
				// and 1, where the map stays north-up and the own-position marker turns.
				int i = getMapRotationMode() == 0? 1 : 0;
				setupMapRotationMode(i);
				updateMapRotationSettingLabel(i);
			}
		});
	    
	    // Rotation needs both an accelerometer and a compass, so the toggle is hidden when either
	    // is missing.
	    if (!supportsCompass()) {
    		pointMeToNorthTextView.setVisibility(View.GONE);
        }
	    
	    updateMapRotationSettingLabel(getMapRotationMode());
	    
	    
	    TextView googleMapModeSwitcher = (TextView) v.findViewById(R.id.googleMapModeSwitcher);
	    googleMapModeSwitcher.setOnClickListener(new OnClickListener() {
	    		// Each click advances one step through these types; starting from index 0, the
	    		// first click shows hybrid, then terrain, then normal again.
	    		int[] mapTypes = {GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_TERRAIN};
	    		int currentType = 0;
				@Override
				public void onClick(View v) {
					if (mapFragment != null && mapFragment.getMap() != null) {
						currentType = (currentType + 1) % mapTypes.length;
						mapFragment.getMap().setMapType(mapTypes[currentType]);
					}
					
				}
			});
	    trackMeOnTextView = (TextView) v.findViewById(R.id.trackMeOn);
	    trackMeOnTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				trackMeOnTheMap = !trackMeOnTheMap;
				updateTrackMeModeSettingUi(trackMeOnTextView);
			}
		});
	    updateTrackMeModeSettingUi(trackMeOnTextView);
	    setupGroupSettingsBtn();
	    // Posted so it runs after onCreateView returns. With no known position it shows the
	    // fallback bounds; otherwise it zooms to 15 and places the own-position marker.
	    new Handler().post(new Runnable() {
			@Override
			public void run() {
				try {
		            GoogleMap map = mapFragment.getMap();
		            App app = App.app();
		            if (app.myPosLatlng == null) {
		                moveToBulgaria(map);
		            }
		            else {
		                map.moveCamera(CameraUpdateFactory.zoomTo(15));
		                handleMyPositionUpdate(app);
		            }
				}
				catch(Exception err) {
					log(err);
				}
			}
		});
		return v;
	}
	
	private void setupGroupSettingsBtn() {
	    View groupSettings = v.findViewById(R.id.groupSettings);
	    // Hidden in guest mode; the groups dialog gets the same fleetItemHistory that this
	    // fragment updates.
	    groupSettings.setVisibility(App.app().guestModeOn ? View.GONE : View.VISIBLE);
	    groupSettings.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
	            GroupsMainMenu menu = new GroupsMainMenu();
	            menu.fleetItemHistory = fleetItemHistory;
	            menu.show(getChildFragmentManager(), "GroupsMainMenu");
			}
		});
	}
	
	/**
	 * True only when the device reports both sensor features; the result decides whether the
	 * toggle is visible and which own-position icon is used.
	 */
	private boolean supportsCompass() {
		PackageManager pm = getActivity().getPackageManager();
        boolean acc = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
        boolean compass = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
        return (compass && acc);
	}

	/**
	 * Defaults to 0; 0 turns the camera and 1 turns the own-position marker, as handled in
	 * onSensorChanged.
	 */
	private int getMapRotationMode() {
		return App.app().getSharedPrefs().getInt("map_rotation_mode", 0);
	}

	private void setupMapRotationMode(int value) {
		// Saved with commit so getMapRotationMode reads the new value at once; returning to mode 0
		// straightens the marker, because only the camera turns from then on.
		App.app().getSharedPrefs().edit().putInt("map_rotation_mode", value).commit();
		if (value == 0 && myPositionMarker != null) {
			myPositionMarker.setRotation(0);
		}
	}

	@Override
	public void onBackButtonPressed() {
		// Back first closes an open sliding menu, then leaves a shown trace for its configuration
		// screen, and only otherwise offers logout when a session cookie exists; with no cookie it
		// does nothing.
		if (slidingMenuLeft != null && slidingMenuLeft.isShown()) {
			doToggleSlidingMenu(true);
		}
		else if (tracePLine != null) {
			clearTrace();
			if (traceNavigator != null) {
				traceNavigator.hide();
				traceNavigator = null;
			}
			goToTraceConfScreen(traceConfigMode);
		}
		else {
			String cookie = App.app().sessionCookie;
			if (cookie != null && cookie.length() > 0) {
				Builder b = new AlertDialog.Builder(getActivity());
				b.setMessage(getString(R.string.logout_confirm))
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						try {
							// The cookie and stored credentials are cleared before switching to
							// the login screen.
							App.app().sessionCookie = "";
							App.app().saveAuth("", "");
							MainActivity a = (MainActivity)getActivity();
							a.replaceFragment(new LoginFragment(), "LoginFragment");
						} catch (Exception e) {
							log(e);
						}
					}
				})
				.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
			}
		}
	}

	/**
	 * Removes the trace drawing and resets hideOtherElementsFromMap, so the receiver handles
	 * position and push updates again.
	 */
	private void clearTrace() {
		if (tracePLine != null) {
			tracePLine.remove();
			tracePLine = null;
		}
		if (traceToShow != null) {
			traceToShow.clear();
			traceToShow = null;
		}
		if (traceStartMarker != null) {
			traceStartMarker.remove();
			traceStartMarker = null;
		}
		if (traceConfig != null) {
			traceConfig.hideOtherElementsFromMap = false;
		}
	}
	@SuppressLint("InflateParams")
	private void initMapInfoWindows() {
        GoogleMap map = mapFragment.getMap();
		if (map != null) {
			UiSettings uiSettings = map.getUiSettings();
			uiSettings.setZoomControlsEnabled(true);
			uiSettings.setCompassEnabled(true);
			uiSettings.setMapToolbarEnabled(true);
			// Rotate gestures are off, so bearing changes come only from the compass handling.
			uiSettings.setRotateGesturesEnabled(false);
			uiSettings.setMyLocationButtonEnabled(true);
			map.setInfoWindowAdapter(new InfoWindowAdapter() {
				@Override
				public View getInfoWindow(Marker marker) {
					// Returning null keeps the default window frame, with getInfoContents
					// supplying its body.
					return null;
				}
				
				@Override
				@SuppressLint("InflateParams")
				public View getInfoContents(Marker marker) {
					// Only tracker markers have an id here; hunter, own-position and start-flag
					// markers yield an empty id and get no custom contents.
					String id = getIdForMarker(marker);
					
					View v = null; 
					if (id.length() != 0) {
						// Opening a tracker's info window stops following the device, so the
						// camera stays on the tracker.
						trackMeOnTheMap = false;
						updateTrackMeModeSettingUi(trackMeOnTextView);
						ArrayList<FleetUnit> fleet = fleetItemHistory.getFleet();
						StringBuilder sb = new StringBuilder();
						// Every fleet unit whose id matches, ignoring case, adds one label line,
						// and the map settings prompt follows them.
						for (FleetUnit fu : fleet) {
							if (fu.getId().equalsIgnoreCase(id)) {
								sb.append(fu.getUiLabelName() + "\n");
							}
						}
						sb.append(getActivity().getResources().getString(R.string.map_settings));
						TextView tv = new TextView(getActivity());
				        tv.setGravity(Gravity.CENTER_HORIZONTAL);
				        tv.setText(sb.toString());
				        v = tv;
					}
					return v;
				}
			});
			
			map.setOnInfoWindowClickListener(new OnInfoWindowClickListener() {
				@Override
				public void onInfoWindowClick(Marker marker) {
					String id = getIdForMarker(marker);
					if (id.length() != 0) {
						View menu = LayoutInflater.from(getActivity()).inflate(R.layout.marker_context_menu, null);
						Builder ab = new AlertDialog.Builder(getActivity());
						final AlertDialog d = ab.setView(menu).create();
						d.requestWindowFeature(Window.FEATURE_NO_TITLE);
						d.show();
						// Stored in a static field that the SitesPicker arguments and
						// goToTraceConfScreen read after the dialog closes.
						selectedFleetUnitId = id;
						OnClickListener l = new OnClickListener() {
							@Override
							public void onClick(View v) {
								d.dismiss();
								// Route maps to mode 1 and trace to mode 0.
								int i = v.getId() == R.id.setupRoute ? 1:0;
								goToTraceConfScreen(i);
							}
						};
						menu.findViewById(R.id.setupRoute).setOnClickListener(l);
						menu.findViewById(R.id.setupTrace).setOnClickListener(l);
						menu.findViewById(R.id.setupSiteCheck).setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								d.dismiss();
								SitesPicker sp = new SitesPicker();
								Bundle args = new Bundle(); 
								args.putString("id", selectedFleetUnitId);
								sp.setArguments(args);
								// Request code 11 ties the picker back to this fragment.
								sp.setTargetFragment(MapTrackFragment.this, 11);
								sp.show(getChildFragmentManager(), "SitesPicker");
							}
						});
					}
				}
			});
		}
	}

	public void onSitesPicked() {
		// Draws the sites stored in App.app().selectedSites on the current map.
		new SitesMapElementsManager().updateElements(App.app().selectedSites, mapFragment.getMap());
	}

	/**
	 * Reverse lookup by a linear scan over the tracker markers, comparing marker ids; returns an
	 * empty string when the marker is not a tracker marker.
	 */
	private String getIdForMarker(Marker marker) {
		String id = "";
		Set<String> keys = markers.keySet();
		for (String k : keys) {
			if (markers.get(k).getId().equals(marker.getId())) {
				id = k;
				break;
			}
		}
		return id;
	}

	private void setupSlidingMenu() {
		v.findViewById(R.id.menu_toggle).setOnClickListener(new OnClickListener() {
			@Override 
			public void onClick(View v) {
				// The menu is looked up on the first click, so slidingMenuLeft stays null until
				// then; onBackButtonPressed checks for that.
				slidingMenuLeft = (SlidingMenu) MapTrackFragment.this.v.findViewById(R.id.slidingmenulayout);
				final boolean shown = slidingMenuLeft.isShown();
				// Made visible first and toggled on the next loop pass, after layout; shown
				// records whether this click is closing the menu.
				slidingMenuLeft.setVisibility(View.VISIBLE); 
				slidingMenuLeft.post(new Runnable() {
					@Override
					public void run() {
						doToggleSlidingMenu(shown);
					}
				});
			}
		});
	}

	private void setupBroadcastReceiver() {
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					App app = App.app();
					// A GPS fix updates the stored position (missing extras read as 0.0) and moves
					// the own marker unless other elements are hidden. It then starts the GPS
					// service again for the next fix.
					if (intent.getAction().equals(GPSLogSenderService.BROADCAST_INTENT_FILTER)) {
						double lat = intent.getDoubleExtra(GPSLogSenderService.LAT, 0.0);
						double lon = intent.getDoubleExtra(GPSLogSenderService.LON, 0.0);
						app.myPosLatlng = new LatLng(lat, lon);
						if (traceConfig == null || !traceConfig.hideOtherElementsFromMap) {
							handleMyPositionUpdate(app);
						}
						requestGpsLocation(getActivity());
					}
					else if (traceConfig == null || !traceConfig.hideOtherElementsFromMap){
						handleIntent(context, intent);
					}
				}catch(Exception err) {
					log(err);
				}
			}
		};
		// One receiver serves both actions, and onReceive tells them apart by action.
		getActivity().registerReceiver(receiver, new IntentFilter(WebSocketManager.TAG));
		getActivity().registerReceiver(receiver, new IntentFilter(GPSLogSenderService.BROADCAST_INTENT_FILTER));
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The stream opens 3 s after the view is created; a view left before then opens none.
		streamOpener.removeCallbacksAndMessages(null);
		try {
			if (sensorManager != null) {
				sensorManager.unregisterListener(this); 
			}
			if (receiver != null) {
				try {
					getActivity().unregisterReceiver(receiver);
				} catch (Exception e) {
					log(e);
				}
			}
		}
		catch(Exception err) {
			log(err); 
		}
		// The websocket is closed outside the try above, so a failure while releasing the sensors
		// or the receiver still lets the stream close.
		WebSocketManager wsm = App.app().webSocketManager;
		if (wsm != null) {
			try {
				wsm.close();
			}
			catch(Exception err) {
				log(err);
			}
		}		
	}
	/**
	 * Parses the JSON in the data extra into WsPushedData; a missing or empty extra does nothing,
	 * and a parse failure is thrown to onReceive, which logs it.
	 */
	protected void handleIntent(Context context, Intent intent)	throws Exception {
		final String s = intent.getStringExtra("data");
		if (s != null && s.length() != 0) {
			ObjectMapper mapper = App.app().getObjectMapper(false);
			WsPushedData wpd = mapper.readValue(s, WsPushedData.class);
			
			/**
			 * Process groups with their hunters and tracker data 
			 */
			try {
				// Group handling has its own try, so a failure there still lets the tracker
				// markers update below.
				ArrayList<GroupData> gd = wpd.getTrackersDataResponse().getGroupData();
				if (gd != null) {
					HashSet<String> stillPresentHunters = new HashSet<String>();
					for(GroupData g:gd) {
						ArrayList<FleetUnit> groupUnits = g.getUnits();
						if (groupUnits != null) {
							for(FleetUnit fuG: groupUnits) {
								// Group units are flagged as shared and appended to the packet's
								// own unit list, so the marker update below treats them like owned
								// units.
								fuG.setUnitSharedFromGroup(true);
							}
							wpd.getTrackersDataResponse().getFleetUnits().addAll(groupUnits);
						}
						
						GroupLeaderLocation hunterLoc = g.getLocation();
						if (hunterLoc != null) {
							// Hunter markers are keyed by the group's user: an existing marker
							// moves, and a new user gets a new marker.
							Marker m = hunterMarkers.get(g.getUser());
							LatLng pos = new LatLng(hunterLoc.getLat(), hunterLoc.getLng());
							if (m != null) {
								m.setPosition(pos);
							}
							else {
								m = mapFragment.getMap().addMarker(new MarkerOptions().position(pos).draggable(false).flat(false).icon(BitmapDescriptorFactory.fromResource(R.drawable.signal82)));
								hunterMarkers.put(g.getUser(), m);
							}
							stillPresentHunters.add(g.getUser());
						}
					}
					// Any hunter marker whose user had no location in this packet is removed,
					// collected in a separate set first so that hunterMarkers is not changed while
					// its keys are iterated. When groupData is null, the hunter markers stay as
					// they were.
					Set<String> hunterIds = hunterMarkers.keySet();
					Set<String> hunterIdsToDelete = new HashSet<String>();
					for(String sHId:hunterIds) {
						if (!stillPresentHunters.contains(sHId)) {
							hunterIdsToDelete.add(sHId);
						}
					}
					for (String sHIdDel: hunterIdsToDelete) {
						Marker m = hunterMarkers.get(sHIdDel);
						if (m != null) {
							m.remove();
						}
						hunterMarkers.remove(sHIdDel);
					}
				}
			}
			catch (Exception err) {
				Log.e("MapTrackFr", "", err);
			}

			ArrayList<FleetUnit> units = wpd.getTrackersDataResponse().getFleetUnits();
			if (mapFragment == null) {
				log("cannot load map");
			}
			else {
				GoogleMap map = mapFragment.getMap();
				/** clean up markers that are not in the new data packet */
				Set<String> keySetToRemove = new HashSet<String>();
				for (String sKey:markers.keySet()) {
					Marker m = markers.get(sKey);
					boolean shouldRemove = true;
					for(FleetUnit unit:units) {
						if (unit.getId().equals(sKey)) {
							shouldRemove = false;
							break;
						}
					}
					if (shouldRemove) {
						m.remove();
						keySetToRemove.add(sKey);
					}
				}
				for (String sKeyRemove:keySetToRemove) {
					markers.remove(sKeyRemove);
					fleetItemHistory.removeFleetUnit(sKeyRemove);
				}
				/** update the markers */
				for(FleetUnit fu: units){
					// Notifications from every unit go into one adapter, created on the first
					// non-null list and appended to afterwards.
					ArrayList<TrackerNotification> notifications = fu.getNotifications();
					if(notifications != null) {
						ListView lv = (ListView) getActivity().findViewById(R.id.fleetUnitsNotifications);
						if (trackerNotificationsAdapter == null) {
							trackerNotificationsAdapter = new TrackerNotificationsAdapter(notifications);
							lv.setAdapter(trackerNotificationsAdapter);
							lv.setOnItemClickListener(new OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
									// Tapping a notification removes it and refreshes the counter.
									trackerNotificationsAdapter.removeItem(position);
									updateNotificationAlertCounter();
								}
							});

						}
						else {
							trackerNotificationsAdapter.addItems(notifications);
							trackerNotificationsAdapter.notifyDataSetChanged();
						}
						updateNotificationAlertCounter();
					}
					// Double.MAX_VALUE in either coordinate marks a unit with no usable position;
					// such units, and units without data, get no marker.
					if (fu.isHasData() && fu.getLat() != Double.MAX_VALUE && fu.getLng() != Double.MAX_VALUE) {
						// updateHistory returns the stored unit at index 0 and, at index 1,
						// whether its marker must be rebuilt. A rebuild removes the old marker and
						// draws a fresh icon; otherwise an existing marker only moves.
						Object[] res = fleetItemHistory.updateHistory(fu);
						boolean shouldUpdate = (boolean)res[1];
						FleetUnit fu1 = (FleetUnit)res[0];
						LatLng pos = new LatLng(fu1.getLat(), fu1.getLng());
						Marker m = markers.get(fu1.getId());
						if (m != null && shouldUpdate) {
							m.remove();
							m = null;
						}
						if (m != null) {
							m.setPosition(pos);
						}
						else {
							Bitmap image = makeMarker(fu1);
							MarkerOptions mo = new MarkerOptions().draggable(false).flat(false).position(pos).icon(BitmapDescriptorFactory.fromBitmap(image));
							Marker m1 = map.addMarker(mo);
							markers.put(fu1.getId(), m1);
						}
					}
				}
				// The list shows the history's whole fleet, not just the units in this packet.
				updateFleetUnitsListView(fleetItemHistory.getFleet());
			}	
		}
	}
	
	private void updateNotificationAlertCounter() {
		int cnt = trackerNotificationsAdapter.getCount();
		TextView notificationsCounter = (TextView) v.findViewById(R.id.notificationsCounter);
		notificationsCounter.setText(String.valueOf(cnt));
		notificationsCounter.setVisibility(cnt > 0 ? View.VISIBLE : View.GONE);
	}
	
	private void updateFleetUnitsListView(final ArrayList<FleetUnit> units) {
		// Sorts the passed list in place by id before it is shown.
		Collections.sort(units, new Comparator<FleetUnit>() {
			@Override
			public int compare(FleetUnit lhs, FleetUnit rhs) {
				return lhs.getId().compareTo(rhs.getId());
			}
		});
		ListView lv = (ListView) getActivity().findViewById(R.id.fleetUnitsListView);
		// The header is added only once, and its presence shifts every row position by one.
		if (lv.getHeaderViewsCount() == 0) {
			View hView = LayoutInflater.from(getActivity()).inflate(R.layout.fleet_items_lv_header, lv, false);
			lv.addHeaderView(hView);
		}
		// The adapter is created once and later given the new list; it receives this fragment as
		// its FleetUnitFocuser.
		if (adapter == null) {
			adapter = new FleetUnitListViewAdapter(units);
			adapter.fleetUnitFocuser = this;
			lv.setAdapter(adapter);
		}
		else {
			adapter.setArr(units);
		}
		adapter.notifyDataSetChanged();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TextView tvDetails = (TextView) view.findViewById(R.id.detailsInfo);
				ImageView globeView = (ImageView) view.findViewById(R.id.moveMapToTracker);
				ImageView drawTraceBtn = (ImageView) view.findViewById(R.id.drawTraceBtn);
				View drawTraceBtnColorPalette = view.findViewById(R.id.drawTraceBtnColorPalette);
				if (tvDetails != null) {
					// Position 0 is the header, so row n maps to units.get(n - 1), e.g. position 3
					// maps to index 2; the max keeps a header click at index 0. Rows without a
					// details view are ignored.
					int max = Math.max(0, position - 1);
					FleetUnit fu = units.get(max);
					adapter.setupDetailsBar(drawTraceBtnColorPalette, drawTraceBtn, globeView, tvDetails, fu, true);
				}
			}

		});
		
	}
	/**
	 * Animates to the unit while keeping the current bearing and zoom, stops following the device
	 * so the next GPS fix does not pull the camera back, and toggles the sliding menu closed.
	 */
	public void focusOn(FleetUnit fu) {
		if (mapFragment != null && mapFragment.getMap() != null) {
			trackMeOnTheMap = false;
			updateTrackMeModeSettingUi(trackMeOnTextView);
			doToggleSlidingMenu(true);
			GoogleMap map = mapFragment.getMap();
			CameraPosition currentPlace = new CameraPosition.Builder().target(new LatLng(fu.getLat(), fu.getLng())).bearing(map.getCameraPosition().bearing).zoom(map.getCameraPosition().zoom).build();
			map.animateCamera(CameraUpdateFactory.newCameraPosition(currentPlace));
		}
	}
	private Bitmap makeMarker(FleetUnit fu) {
		Config conf = Bitmap.Config.ARGB_8888;
        // The drawable's bitmap is copied as mutable so the canvas and replaceColor can draw on
        // it.
        Bitmap bmp = ((BitmapDrawable) OSUtil.loadDrawable(getActivity(), R.drawable.dog78)).getBitmap().copy(conf, true);
        final int size = bmp.getWidth();
        Canvas canvas = new Canvas(bmp);
        Typeface tf = Typeface.DEFAULT_BOLD;
        Paint paint = new Paint();
        paint.setTypeface(tf);
        paint.setTextSize(30);
        FleetUnitConfig config = fu.getConfig();
        // With no config the color is black. A value without a leading # gets one, so "ff0000"
        // becomes "#ff0000". A null or empty color, or one that parseColor rejects, is caught and
        // logged and leaves the icon black.
        String col = config != null ? config.getIconColor() : "#000000";
        if (col != null && col.length() > 0) {
        	if (!col.startsWith("#")) {
        		col = "#" + col;
        	}
        }
        else {
        	col = "";
        }
        int colVal = Color.BLACK;
        try {
        	 colVal = Color.parseColor(col);
        }
        catch(Exception err) {
        	log(err);
        }
        paint.setColor(colVal);
        replaceColor(bmp, Color.BLACK, colVal);
        // The letter falls back to M when there is no config, or when the config's letter is null
        // or empty.
        String letter = "M";
        try {
			letter = config != null ? config.getIconLetter() : null;
			if (letter == null || letter.length() == 0) {
				letter = "M";
			}
        }
        catch(Exception err) {
        	log(err);
        }
        paint.setColor(Color.WHITE);
        float w = paint.measureText(letter);
        // Centres the letter horizontally by its measured width and places the baseline with the
        // same half width; e.g. a 64 px bitmap and a 20 px wide letter draw at x 22 with baseline
        // 42.
        canvas.drawText(letter, size/2 - w/2 , size/2 + w/2, paint);
        return bmp; 
	}
	/**
	 * Replaces only exact ARGB matches, so with Color.BLACK only fully opaque 0xFF000000 pixels
	 * change and anti-aliased edges keep their shade; the bitmap must be mutable for setPixels.
	 */
	private void replaceColor(Bitmap myBitmap, int searchCol, int replacement) {
	    int [] allpixels = new int [ myBitmap.getHeight()*myBitmap.getWidth()];
	    myBitmap.getPixels(allpixels, 0, myBitmap.getWidth(), 0, 0, myBitmap.getWidth(), myBitmap.getHeight());
	    for(int i = 0; i < allpixels.length; i++)
	    {
	        if(allpixels[i] == searchCol)
	        {
	            allpixels[i] = replacement;
	        }
	    }
	    myBitmap.setPixels(allpixels, 0 , myBitmap.getWidth(), 0, 0, myBitmap.getWidth(), myBitmap.getHeight());
	}
	/**
	 * Starts GPSLogSenderService with the given context; it is called at view creation and after
	 * each received fix.
	 */
	public static void requestGpsLocation(Context ctx) {
		Intent startService = new Intent(ctx, GPSLogSenderService.class);
        ctx.startService(startService);
	}
	@Override
	public void onSensorChanged(SensorEvent event) {
		try {
			final int type = event.sensor.getType();
			if (type == Sensor.TYPE_ACCELEROMETER) {
				mGravity = event.values;
			}
			if (type == Sensor.TYPE_MAGNETIC_FIELD) {
				mGeomagnetic = event.values;
			}
			// Orientation needs readings from both sensors; getRotationMatrix returns false when
			// it cannot build a matrix, and nothing changes then.
			if (mGravity != null && mGeomagnetic != null) {
				float R[] = new float[9];
				float I[] = new float[9];
				boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
				if (success) {
					float orientation[] = new float[3];
					SensorManager.getOrientation(R, orientation);
					if (myPositionMarker != null && mapFragment != null && mapFragment.getMap() != null) {
						float azimut = orientation[0];
						// Only azimuth changes above 0.6 rad, about 34 degrees, are applied, which
						// limits camera and marker updates at the fastest sensor rate.
						if (System.currentTimeMillis() - lastSensorUpdateTime > 0 && Math.abs(azimutLast - azimut) > 0.6) {
							lastSensorUpdateTime = System.currentTimeMillis();
							// Converts radians to negated degrees, and finalRot is 360 minus that;
							// e.g. an azimuth of 0.5 rad gives a rotation of about -28.6 and a
							// finalRot of about 388.6.
							float rotation = -azimut*360/(2*3.14159f);
							float finalRot = 360 - rotation;
							GoogleMap map = mapFragment.getMap();
							// While following the device with no known position, the camera shows
							// the fallback bounds instead of rotating.
							if(trackMeOnTheMap && App.app().myPosLatlng == null) {
								moveToBulgaria(map);
							}
							else {
								if (getMapRotationMode() == 0) {
									rotateMap(rotation, finalRot, map);
								}	
								else {
									rotateMarkers(finalRot, map);
								}
							}
							// Updated only when a rotation is applied, so small drifts add up
							// until they pass the threshold.
							azimutLast = azimut;
						}
					}
				}
			}
		}
		catch(Exception err) {
			log(err);
		}
	}
	private void rotateMarkers(float finalRot, GoogleMap map) {
		// A non-zero bearing left over from mode 0 is reset to north at the current zoom; the
		// target is the device position when tracking, otherwise the current centre.
		if (map.getCameraPosition().bearing != 0) {
			CameraPosition currentPlace = new CameraPosition.Builder().target(whereShouldTheCameraBe(map)).bearing(0).zoom(map.getCameraPosition().zoom).build();
			map.moveCamera(CameraUpdateFactory.newCameraPosition(currentPlace));
		}
		myPositionMarker.setRotation(finalRot);
		
		// Tracker markers are kept upright, so only the own-position marker turns.
		Collection<Marker> trackersMarkers = markers.values();
		for(Marker m:trackersMarkers) {
			m.setRotation(0f);
		}
	}
	/**
	 * Interpolates the marker's rotation linearly from its current value to toRotation over 200
	 * ms, posting again every 16 ms until t reaches 1; e.g. from 0 to 90 it shows 45 after 100 ms.
	 */
	public static void rotateMarkerAnimated(final Marker marker, final float toRotation, final GoogleMap map) {
	    final Handler handler = new Handler();
	    final long start = SystemClock.uptimeMillis();
	    final float startRotation = marker.getRotation();
	    final LinearInterpolator interpolator = new LinearInterpolator();

	    handler.post(new Runnable() {
	        @Override
	        public void run() {
	            long elapsed = SystemClock.uptimeMillis() - start;
	            float t = interpolator.getInterpolation((float) elapsed /200);

	            float rot = t * toRotation + (1 - t) * startRotation;

	            marker.setRotation(-rot > 180 ? rot / 2 : rot);
	            if (t < 1.0) {
	                // Post again 16ms later.
	                handler.postDelayed(this, 16);
	            }
	        }
	    });
	}
	private LatLng whereShouldTheCameraBe(GoogleMap map) {
		// The device position while tracking, otherwise the current camera centre, so that
		// rotating never moves the view away from what the user chose.
		return trackMeOnTheMap ? App.app().myPosLatlng : map.getCameraPosition().target;
	}
	private void rotateMap(float rotation, float finalRot, GoogleMap map) {
		// The camera tilts to 50 degrees while it turns with the compass, and the zoom stays as it
		// is.
		CameraPosition currentPlace = new CameraPosition.Builder().target(whereShouldTheCameraBe(map)).bearing(finalRot).zoom(map.getCameraPosition().zoom).tilt(50).build();
		map.animateCamera(CameraUpdateFactory.newCameraPosition(currentPlace));
	}
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	/**
	 * Toggles with animation; when shown is true the menu is closing, and it is set to GONE on the
	 * next loop pass.
	 */
	private void doToggleSlidingMenu(final boolean shown) {
		slidingMenuLeft.toggle(true);
		if (shown) {
			slidingMenuLeft.post(new Runnable() {
				@Override
				public void run() {
					slidingMenuLeft.setVisibility(View.GONE);
				}
			});
		}
	}
	private void updateMapRotationSettingLabel(int value) { 
		// switch8 marks mode 0 and switches5 marks mode 1; the tracking toggle uses the same pair
		// for on and off.
		int i = value == 0 ? R.drawable.switch8 : R.drawable.switches5;
		pointMeToNorthTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.direction79, 0, i, 0);
	}
	
	private void updateTrackMeModeSettingUi(TextView trackMeOn) {
		trackMeOn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.gps25, 0, trackMeOnTheMap ? R.drawable.switch8 : R.drawable.switches5, 0);
	}

	@Override
	public GoogleMap getMap() {
		return mapFragment.getMap();
	}
	@Override
	public FleetUnitTraceManager getTraceManager() {
		return fleetUnitTraceManager;
	}
	/**
	 * Static and shared across instances; set when a tracker's info window is clicked, and read by
	 * goToTraceConfScreen and the sites picker.
	 */
	private static String selectedFleetUnitId;
	private void moveToBulgaria(GoogleMap map) {
		// Animates to a fixed latitude/longitude box with no padding; it is used whenever no own
		// position is known.
		map.animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(41.379862, 22.998365), new LatLng(43.702593, 28.546460)), 0));
	}
	/**
	 * The first fix creates the own-position marker and zooms to 15; later fixes only move the
	 * marker and keep the user's zoom. The icon depends on compass support.
	 */
	private void handleMyPositionUpdate(App app) {
		GoogleMap map = mapFragment.getMap();
		float zoomLevel;
		if (myPositionMarker == null) {
			MarkerOptions mo = new MarkerOptions().draggable(false).flat(false).position(app.myPosLatlng).alpha(0.7f).icon(BitmapDescriptorFactory.fromResource(supportsCompass() ? R.drawable.orientation35 : R.drawable.filled13));
			myPositionMarker = map.addMarker(mo);
			zoomLevel = 15;
		}
		else {
			myPositionMarker.setPosition(app.myPosLatlng);
			zoomLevel = map.getCameraPosition().zoom;
		}
		// The camera follows the fix only when no trace is loaded, tracking is on, and either
		// there is no compass or mode 1 is active; in mode 0, rotateMap already aims the camera at
		// the device position.
		if (traceToShow == null && trackMeOnTheMap && (!supportsCompass() || getMapRotationMode() == 1)) {
			final CameraUpdate update = CameraUpdateFactory.newLatLngZoom(app.myPosLatlng, zoomLevel);
			map.animateCamera(update);
		}
	}
	/**
	 * Opens the configuration screen for selectedFleetUnitId with the given mode and remembers the
	 * mode for the back button.
	 */
	private void goToTraceConfScreen(int mode) {
		log("goToTraceConfScreen "+ mode);
		Fragment fr = new TraceConfigureFragment(); 
		Bundle args = new Bundle(); 
		args.putString("id", selectedFleetUnitId);
		args.putInt("mode", mode);
		traceConfigMode = mode;
		fr.setArguments(args);
	    ((MainActivity)getActivity()).replaceFragment(fr, "TraceConfigureFragment");
	}
}
