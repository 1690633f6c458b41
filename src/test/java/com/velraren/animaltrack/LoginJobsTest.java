/*
 * Drives the login screen end to end against the server from AppTestBase. It covers saved
 * credentials and the service started at launch, password and guest logins with good and bad
 * input, a login answer that arrives after the activity is gone, an empty server reply, the
 * language switch that relaunches MainActivity, and the back button on the map and on login. Each
 * test builds its own activity and reads results from views, the App object, toasts and dialogs.
 */
package com.velraren.animaltrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.velraren.animaltrack.activity.MainActivity;
import com.velraren.animaltrack.network.ApiConnector;
import com.velraren.animaltrack.service.GPSLogSenderService;
import com.ixrenix.animaltrack.R;

import java.time.Duration;

import fi.iki.elonen.NanoHTTPD;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Start, password login, language, guest login and back. */
public class LoginJobsTest extends AppTestBase {

	@Test
	public void startShowsLoginWithSavedCredentialsVersionAndAsksForGps() {
		// Credentials are saved before start() so the login screen can fill both fields from them
		// when it is created.
		app.saveAuth("hunter", "pw1");
		start();
		assertNotNull(shown("LoginFragment"));
		assertEquals("hunter", ((EditText) view(R.id.userNameInput)).getText().toString());
		assertEquals("pw1", ((EditText) view(R.id.passwordInput)).getText().toString());
		// Only the prefix is checked, so any text after 1.0.1 also passes.
		assertTrue(((android.widget.TextView) view(R.id.version)).getText().toString().startsWith("Version: 1.0.1"));
		// The first service the app starts on launch must be the GPS sender. getNextStartedService
		// takes it from the shadow's queue of started services.
		Intent gps = shadowOf(app).getNextStartedService();
		assertEquals(GPSLogSenderService.class.getName(), gps.getComponent().getClassName());
	}

	@Test
	public void passwordLoginReachesMapAndRemembersCredentials() {
		login("hunter", "pw1");
		// A value such as "JSESSIONID=abc" passes, but one with "; Path=/" appended fails, because
		// [^;]+ must run to the end of the string.
		assertTrue(app.sessionCookie.matches("JSESSIONID=[^;]+"));
		assertEquals("hunter", app.getSavedAuth()[0]);
		assertEquals(View.VISIBLE, view(R.id.groupSettings).getVisibility());
	}

	@Test
	public void wrongPasswordToastsAndSavesNothing() {
		start();
		((CheckBox) view(R.id.rememberAuth)).setChecked(false);
		type(R.id.userNameInput, "hunter");
		type(R.id.passwordInput, "nope");
		click(view(R.id.loginBtn));
		await("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.invalid_credentials), ShadowToast.getTextOfLatestToast());
		assertNull(shown("MapTrackFragment"));
		// After the failure the button must be enabled again so the user can retry.
		assertTrue(view(R.id.loginBtn).isEnabled());
		// getSavedAuth is expected to give an empty string, not null, for the user name when
		// nothing was saved.
		assertEquals("", app.getSavedAuth()[0]);
	}

	@Test
	public void loginAnsweredAfterLeavingTheScreenIsHarmless() {
		// The controller is kept so the activity can be paused, stopped and destroyed while the
		// login request is still out.
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		activity = screen.get();
		type(R.id.userNameInput, "hunter");
		type(R.id.passwordInput, "pw1");
		// This click skips click()'s idle, so the request goes out but its answer is not yet
		// handled when the screen goes away.
		view(R.id.loginBtn).performClick();
		activity.onBackPressed();
		screen.pause().stop().destroy();
		// The test passes if the late answer is handled without a crash and still records
		// last_login in shared preferences.
		await("the answer", () -> app.getSharedPrefs().contains("last_login"));
	}

	@Test
	public void emptyLoginAnswerToastsAndFreesTheButton() throws Exception {
		NanoHTTPD empty = new NanoHTTPD("127.0.0.1", 0) {
			@Override
			public Response serve(IHTTPSession session) {
				return newFixedLengthResponse("");
			}
		};
		empty.start();
		ApiConnector.PORT = String.valueOf(empty.getListeningPort());
		try {
			start();
			// Login is clicked with empty fields. The only checks are that some toast appears and
			// that the button is usable again.
			click(view(R.id.loginBtn));
			await("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
			assertTrue(view(R.id.loginBtn).isEnabled());
		} finally {
			empty.stop();
		}
	}

	@Test
	public void languageChoiceRelaunchesInThatLanguage() {
		start();
		assertEquals("Вход", ((Button) view(R.id.loginBtn)).getText().toString());
		click(view(R.id.langEn));
		// Picking English stores language 2, but the label changes only through the relaunch, so
		// the second start() builds a fresh activity that shows the new text.
		assertEquals(2, app.getSelectedLang());
		Intent relaunch = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
		start();
		assertEquals("Login", ((Button) view(R.id.loginBtn)).getText().toString());
	}

	@Test
	public void guestLoginReachesMapWithoutGroupButton() {
		// The code is typed in lower case while the group is defined as HUNT42, and this login is
		// still expected to reach the map.
		guestLogin("hunt42");
		await("the map", () -> shown("MapTrackFragment") != null);
		assertTrue(app.guestModeOn);
		// Guest mode hides the group settings button that a password login shows.
		assertEquals(View.GONE, view(R.id.groupSettings).getVisibility());
	}

	@Test
	public void badGroupCodeToasts() {
		guestLogin("nothing");
		await("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.invalid_group), ShadowToast.getTextOfLatestToast());
		assertNull(shown("MapTrackFragment"));
	}

	private void guestLogin(String code) {
		start();
		click(view(R.id.guestLoginBtn));
		// The guest button opens a dialog, and the dialog's own view with the same guestLoginBtn
		// id submits the code, so it is looked up in the dialog rather than the activity.
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.groupCodeField)).setText(code);
		click(d.findViewById(R.id.guestLoginBtn));
	}

	@Test
	public void backAsksToLogOutOnTheMapAndFinishesOnLogin() {
		login("hunter", "pw1");
		activity.onBackPressed();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// On the map, back does not leave the screen but asks for confirmation.
		assertEquals(app.getString(R.string.logout_confirm), shadowOf(confirm).getMessage().toString());
		click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
		await("the login screen", () -> shown("LoginFragment") != null);
		// Confirming logs out, and the session cookie is reset to an empty string rather than
		// null.
		assertEquals("", app.sessionCookie);
		// The stream is only expected to be gone after four seconds of looper time have run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertNull(app.webSocketManager);
		// On the login screen, back finishes the activity without asking.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
