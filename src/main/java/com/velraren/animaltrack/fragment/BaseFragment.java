/*
 * Base for the app's fragments: it adds logging under the fragment's tag, an empty back-press hook
 * that subclasses can override, and a static helper that hides the soft keyboard.
 */
package com.velraren.animaltrack.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.velraren.animaltrack.util.L;

public class BaseFragment extends Fragment {

	public void log ( String message ) {
		L.log(this.getTag(), message);
	}
	public void log ( Exception e ) {
		L.log(this.getTag(), e);
	}

	public void onBackButtonPressed() {};


	/**
	 * Returns without doing anything when there is no activity or no focused view, because the
	 * keyboard is hidden through the focused view's window token. Any exception is logged rather
	 * than thrown.
	 */
	public static void hideKeyboard(Activity act) {
		if (act == null) return;
		try {
			InputMethodManager inputManager = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
			View v = act.getCurrentFocus();
			if (v == null) return;
			IBinder b = v.getWindowToken();
			inputManager.hideSoftInputFromWindow(b, 0);
		} catch (Exception e) {
			Log.e("BaseFragment", "", e);
		}
	}

}
