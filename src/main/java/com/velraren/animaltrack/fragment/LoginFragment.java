/*
 * Login screen: it fills in saved credentials, sends a user name and password to the server, and
 * on success stores the login time and shows the map screen. It also offers a guest login through
 * a child dialog, a language switch that relaunches the app's launch activity, and a checkbox that
 * wipes saved credentials when cleared. The login button stays disabled while a request is in
 * flight, and either callback enables it again.
 */
package com.velraren.animaltrack.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.velraren.animaltrack.App;
import com.velraren.animaltrack.activity.MainActivity;
import com.velraren.animaltrack.network.ApiConnector;
import com.velraren.animaltrack.util.OSUtil;
import com.ixrenix.animaltrack.R;

public class LoginFragment extends BaseFragment {


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView( inflater, container, savedInstanceState );

		final View v = inflater.inflate(R.layout.login_fragment, container, false);
		final EditText user = (EditText) v.findViewById(R.id.userNameInput);
		final EditText pass = (EditText) v.findViewById(R.id.passwordInput);
		final CheckBox remAuth = (CheckBox) v.findViewById(R.id.rememberAuth);


		RadioGroup langGroup = (RadioGroup) v.findViewById(R.id.langChangeGroup);
		langGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton rb = (RadioButton) v.findViewById(checkedId);
				if (rb != null) {
					Toast.makeText(getActivity(), rb.getText(), Toast.LENGTH_LONG).show();
				}
				// Only langBg yields 1; every other checked ID yields 2.
				int langCode = checkedId == R.id.langBg ? 1:2;
				App.app().saveSelectedLang(langCode);
				App.app().setDefaultAppLocale();

				// The launch intent with FLAG_ACTIVITY_CLEAR_TOP restarts the app's entry
				// activity, so its screens are built again under the locale just applied.
				Intent intent = getActivity().getPackageManager()
						.getLaunchIntentForPackage(getActivity().getPackageName());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

			}
		});

		String[] auth = App.app().getSavedAuth();
		// Saved credentials are used only when both a user name and a password are present.
		if (auth != null && auth.length> 1) {
			user.setText(auth[0]);
			pass.setText(auth[1]);
		}
		remAuth.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecking wipes the stored credentials at once. Checking saves nothing until a
				// login succeeds.
				if (!isChecked) {
					// remove saved auth
					App.app().saveAuth("", "");
				}
			}
		});

		v.findViewById(R.id.guestLoginBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new GuestLoginForm().show(getChildFragmentManager(), "GuestLoginForm");
			}
		});
		final Button b = (Button) v.findViewById(R.id.loginBtn);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Disabled first so repeated taps cannot start several login requests; both
				// callbacks enable it again.
				b.setEnabled(false);
				hideKeyboard(getActivity());
				final String userName = user.getText().toString();
				final String password = pass.getText().toString();
				new ApiConnector().login( userName, password, new ApiConnector.Callback() {
					@Override
					public void onResult(Object res) {
						b.setEnabled(true);
						// Credentials are stored only after a successful login, and only if the
						// box is still checked at that moment.
						if (remAuth.isChecked()) {
							App.app().saveAuth(userName, password);
						}
						App.app().guestModeOn = false;
						App.app().getSharedPrefs().edit().putLong("last_login",System.currentTimeMillis()).commit();
						// Null once the user has left this screen: then there is nothing to replace.
						MainActivity a = (MainActivity)getActivity();
						if (a != null) {
							a.replaceFragment(new MapTrackFragment(), "MapTrackFragment");
						}
					}

					@Override
					public void onError(Object err) {
						b.setEnabled(true);
						if (getActivity() == null) {
							return;
						}
						String msg = err.toString();
						// The error text is compared with INVALID_USERNAME_PASSWORD, ignoring
						// case. A match shows the localized invalid-credentials message; any other
						// error is shown as raw text.
						if (msg.equalsIgnoreCase("INVALID_USERNAME_PASSWORD")) {
							Toast.makeText(getActivity(), R.string.invalid_credentials, Toast.LENGTH_LONG).show();
						}
						else {
							Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
						}

					}
				});
			}
		});

		// Posted so it runs on the UI thread after this view is attached, not during creation.
		b.post(new Runnable() {
			@Override
			public void run() {
				OSUtil.hideKeyboard(getActivity());
			}
		});
		final TextView versionTv = (TextView) v.findViewById(R.id.version);
		try {
			PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			String version = pInfo.versionName;
			int verCode = pInfo.versionCode;
			// Example: version name "1.4" with code 12 shows as "Version: 1.4.12", followed by a
			// second line of text.
			versionTv.setText("Version: "+ version + "." + verCode + "\nPowered by Acme Tracking Co.");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		MapTrackFragment.requestGpsLocation(getActivity());

		return v;
	}

	@Override
	public void onBackButtonPressed() {
		// Back on the login screen closes the whole activity instead of returning to an earlier
		// screen.
		getActivity().finish();
	}
}
