/*
 * Base class for the app's activities. It re-applies the saved locale on every creation and offers
 * logging tagged with the concrete subclass's name.
 */
package com.velraren.animaltrack.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.velraren.animaltrack.App;
import com.velraren.animaltrack.util.L;

public class BaseActivity extends FragmentActivity {
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		// Subclasses call setContentView after this returns, so their layouts inflate with the
		// chosen language's resources.
		super.onCreate(savedInstanceState);
		
		// set current language & locale
		App.app().setDefaultAppLocale();
	}
	
	public void log(String s) {
		L.log(getClass().getName(), s);
	}
	
	public void log(Exception e) {
		L.log(getClass().getName(), e);
	}
}
