/*
 * Single-container activity that shows the login fragment on creation and swaps fragments into the
 * root view with a fade. It remembers the last fragment passed to replaceFragment, so the back
 * button can be handed to that fragment when it is a BaseFragment.
 */
package com.velraren.animaltrack.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Window;

import com.velraren.animaltrack.fragment.BaseFragment;
import com.velraren.animaltrack.fragment.LoginFragment;
import com.ixrenix.animaltrack.R;

public class MainActivity extends BaseActivity {
	
	private Fragment currentFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, because Android rejects window features requested
		// after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		replaceFragment(new LoginFragment(), "LoginFragment");
	}
	
	public void replaceFragment(Fragment fr, String fragmentTagLabel) {
		FragmentManager fm = getSupportFragmentManager();
		fm
		.beginTransaction()
		.setCustomAnimations(
				android.R.anim.fade_in,
				android.R.anim.fade_out)
		.replace(R.id.rootView, fr, fragmentTagLabel)
		.commit();
		
		// Set at once even though commit runs asynchronously, so onBackPressed targets the new
		// fragment before the transaction executes.
		currentFragment = fr;
	}
	
	@Override
	public void onBackPressed() {
		// A BaseFragment fully owns back handling; the default back behaviour runs only for other
		// fragments or when there is none.
		if (currentFragment instanceof BaseFragment) {
			BaseFragment bfr = (BaseFragment) currentFragment;
			log("on back " + bfr);
			bfr.onBackButtonPressed();
		}
		else super.onBackPressed();
	}
}
