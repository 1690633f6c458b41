/*
 * Dialog that asks for a group code and signs the user in as a guest of that group. The code goes
 * to the server, and the "result" field of the JSON reply decides the outcome: either an
 * invalid-group message, or guest mode turned on, the login time stored and the map screen shown.
 * Errors appear as toasts only while the form is still attached to an activity.
 */
package com.velraren.animaltrack.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.velraren.animaltrack.App;
import com.velraren.animaltrack.activity.MainActivity;
import com.velraren.animaltrack.network.ApiConnector;
import com.ixrenix.animaltrack.R;

import java.util.Locale;

import org.json.JSONObject;

public class GuestLoginForm extends DialogFragment {

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog d = super.onCreateDialog(savedInstanceState);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.setContentView(R.layout.login_guest_form);
		d.findViewById(R.id.guestLoginBtn).setOnClickListener(new View.OnClickListener() {
												public void onClick(View v) {
													EditText groupCode = (EditText) d.findViewById(R.id.groupCodeField);
													// Upper-cased with a fixed locale, so the same code
													// is sent whatever the device language.
													final String code = groupCode.getText().toString().toUpperCase(Locale.US);
													new ApiConnector().guestLogin( new ApiConnector.Callback() {
														@Override
														public void onResult(Object res) {
															// Nothing to show once the form has left its activity.
															if (getActivity() == null) {
																return;
															}
															// If the reply has no "result" string, getString
															// throws and the exception's message is shown in a
															// toast. A result other than the two handled below
															// leaves the form as it is.
															JSONObject object = (JSONObject) res;
															try {
																String result = object.getString("result");
																if (result.equalsIgnoreCase("INVALID_GROUP_ID")) {
																	Toast.makeText(getActivity(), R.string.invalid_group, Toast.LENGTH_LONG).show();
																} else if (result.equalsIgnoreCase("OK")) {
																	// Guest mode is set before the map screen opens, and
																	// "last_login" records this moment in milliseconds
																	// since the epoch.
																	App.app().guestModeOn = true;
																	App.app().getSharedPrefs().edit().putLong("last_login",System.currentTimeMillis()).commit();
																	MainActivity a = (MainActivity)getActivity();
																	a.replaceFragment(new MapTrackFragment(), "MapTrackFragment");
																}
															}
															catch (Exception e) {
																Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
															}
														}

														@Override
														public void onError(Object err) {
															if (getActivity() != null) {
																Toast.makeText(getActivity(), ((Exception)err).getLocalizedMessage(), Toast.LENGTH_LONG).show();
															}
														}
													}, code);

												}
											});
		return d;
    }


}
