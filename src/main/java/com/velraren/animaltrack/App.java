/*
 * Application subclass that exposes itself through a static accessor and holds process-wide state:
 * the session cookie, the socket manager, the selected sites, the user's position and a guest
 * flag. onCreate stores the instance, applies the saved language, then initialises the Volley
 * singleton with this context. The chosen language and the login credentials are kept in the
 * private "App" preferences file, and the locale logic reads the language back from there. One
 * Jackson mapper is created lazily and shared.
 */
package com.velraren.animaltrack;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import com.velraren.animaltrack.model.Site;
import com.velraren.animaltrack.network.VolleyManager;
import com.velraren.animaltrack.network.WebSocketManager;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.Locale;

public class App extends Application {
	
	public static final String TAG = App.class.getSimpleName();

	private static App app;
	
	public String sessionCookie;
	public WebSocketManager webSocketManager;
	public List<Site> selectedSites;	
	
	public LatLng myPosLatlng;
	
	public boolean guestModeOn = false;

	@Override
	public void onCreate() {
		super.onCreate();
		
        // This must run first, because app() returns this field and gives null until onCreate has
        // set it.
        app = this;

		setDefaultAppLocale();
		
		VolleyManager.getInstance(app);
	}
	
	/**
	 * Applies the locale of the selected language to the whole application.
	 */
	@SuppressLint("NewApi")
	public void setDefaultAppLocale() {
    	try {
		    Context context = getApplicationContext();
		    Resources res = context.getResources();
		    Configuration config = new Configuration();
		    Locale locale;
		    // Value 1 picks Bulgarian and any other value picks English. With no saved value
		    // getSelectedLang returns 1, so a fresh install starts in Bulgarian.
		    if (getSelectedLang() == 1) {
		    	locale = getBgLocale();
		    } else {
		    	locale = getGbLocale();
		    }
		    config.locale = locale;
		    DisplayMetrics dm = res.getDisplayMetrics();
		    res.updateConfiguration(config, dm);
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
		    	config.setLocale(locale);
		    }
		    // This also changes the JVM default, so formatting done without an explicit locale
		    // follows the chosen language.
		    Locale.setDefault(locale);
    	}
    	catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public Locale getBgLocale() {
		return new Locale("bg");
	}
	
	public Locale getGbLocale() {
		return new Locale("en");
	}
	
	public static App app() {
		return app;
	}
	
	public void saveSelectedLang(int lang) {
		SharedPreferences sp = getSharedPrefs();
		// commit writes synchronously, so the value is stored when this method returns.
		sp.edit()
			.putInt("lang", lang)
			.commit();		
	}
	
	public SharedPreferences getSharedPrefs() {
		return getSharedPreferences("App", Context.MODE_PRIVATE);
	}
	
	public int getSelectedLang() {
		SharedPreferences sp = getSharedPrefs();
		int defVal = 1;
		int lang = sp.getInt("lang", defVal);
		return lang;
	}
	
	public void saveAuth(String emailOrUsername, String password) {
		SharedPreferences sp = getSharedPrefs();
		sp.edit()
			.putString("user", emailOrUsername)
			.putString("pass", password)
			.commit();
	}
	
	public String[] getSavedAuth() {
		SharedPreferences sp = getSharedPrefs();
		// Returns null unless both keys exist; otherwise it returns a two-element array holding
		// the user, then the password.
		if (!sp.contains("user") || !sp.contains("pass")) return null;
		return new String[]{sp.getString("user", ""), sp.getString("pass", "")};
	}
	
	private ObjectMapper objectMapper;
	/**
	 * The flag only matters on the first call. Later calls return the cached mapper whatever flag
	 * they pass.
	 */
	public ObjectMapper getObjectMapper(boolean failOnUnknownProperties) {
		if (objectMapper == null)
			objectMapper = createObjectMapper(failOnUnknownProperties);
		return objectMapper;
	}
	
	public static ObjectMapper createObjectMapper(boolean failOnUnknownProperties) {
		ObjectMapper m = new ObjectMapper();
		m.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, failOnUnknownProperties);
		return m;
	}
}
