/*
 * Covers the settings tab after an admin login. Each toggle, picker and the stop-time dialog is
 * checked on screen, in the shared preferences and in the app object. The logout test checks the
 * intent back to login and then that the platform refuses the session. It probes the session
 * through platformResult, which sends a vehicle request with the app's client and waits for the
 * JSON reply. The helpers toggle, choose and stopTime each drive one widget, and choose and
 * stopTime also assert that their dialog closed.
 */
package net.renvonia.cmsv6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.icarvisions.iCarView.R;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.view.LoginActivity;
import net.renvonia.cmsv6.view.MainActivity;
import net.renvonia.cmsv6.view.SettingActivity;
import net.renvonia.common.http.AbstractAsyncResponseListener;
import net.renvonia.common.http.AsyncHttpClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class SettingTest extends AppTestCase {

	@Test
	public void settingsAreShownAndSavedToThePrefsAndTheApp() {
		SettingActivity setting = showTab(loginAsAdmin(), 4);
		GViewerApp app = (GViewerApp) app();
		assertEquals("admin", text(setting, R.id.setting_account_value));
		assertEquals("1.0", text(setting, R.id.setting_version_ver));

		// No geocoding service can be reached from here: leave no vehicle for addresses to look up.
		app.clearAllVehicle();
		// Geo address starts off, so one tap turns it on.
		assertTrue(toggle(setting, R.id.setting_geoadress_check));
		assertTrue(prefs().getBoolean("geo_address", false) && app.isGeoAddress());
		// The GPS-fix toggle's start state isn't assumed; the test reads the new state and uses
		// !fix as the prefs default, so a missing key fails the check.
		boolean fix = toggle(setting, R.id.setting_gpsfix_check);
		assertTrue(prefs().getBoolean("gps_fix", !fix) == fix && app.getGpsFix() == fix);
		// The temperature display starts on, and the default of true makes a missing key fail.
		assertFalse(toggle(setting, R.id.setting_temp_check));
		assertFalse(prefs().getBoolean("temp_show", true) || app.isTempShow());

		// Item 1 of the speed picker is miles, stored as 1.
		choose(setting, R.id.setting_layout_speed, 1);
		assertEquals(setting.getString(R.string.speed_unit_mile), text(setting, R.id.setting_speed_value));
		assertEquals(1, prefs().getInt("speed_unit", 0));
		assertEquals(1, app.getSpeedUnit());
		// Item 1 of the stream picker is stored as 0: the list position and the saved value
		// differ, and the default of 1 makes a missing key fail.
		choose(setting, R.id.setting_layout_nMode, 1);
		assertEquals(setting.getString(R.string.nMode_major_stream), text(setting, R.id.setting_nMode_value));
		assertEquals(0, prefs().getInt("nmode_type", 1));
		assertEquals(0, app.getnmode());
		// Item 1 of the map picker is stored as map type 2, again not the list position.
		choose(setting, R.id.setting_layout_maptype, 1);
		assertEquals(setting.getString(R.string.map_baidu), text(setting, R.id.setting_map_value));
		assertEquals(2, prefs().getInt("map_type", 0));
		assertEquals(2, app.getMapType());

		// 180 s is the stop time before any edit.
		assertEquals("180 s", text(setting, R.id.setting_stop_time_value));
		stopTime(setting, "300", R.id.btn_setting_stop_time_confirm);
		assertEquals("300 s", text(setting, R.id.setting_stop_time_value));
		assertEquals(300, prefs().getInt("sp_stop_time", 0));
		assertEquals(300, GViewerApp.getStopTime());
		// Cancel drops the typed 20, so both the label and the app keep 300.
		stopTime(setting, "20", R.id.btn_setting_stop_time_cancel);
		assertEquals("300 s", text(setting, R.id.setting_stop_time_value));
		assertEquals(300, GViewerApp.getStopTime());
		stopTime(setting, "", R.id.btn_setting_stop_time_confirm); // a cleared field keeps the time
		assertEquals("300 s", text(setting, R.id.setting_stop_time_value));
		assertEquals(300, prefs().getInt("sp_stop_time", 0));
	}

	@Test
	public void logoutEndsTheSessionAndReturnsToLogin() {
		MainActivity main = loginAsAdmin();
		SettingActivity setting = showTab(main, 4);
		// Before logout the session is accepted and the platform answers with result 0.
		assertEquals(0, platformResult());

		setting.findViewById(R.id.lyLogin_lyLogout).performClick();
		Intent toLogin = shadowOf(setting).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
		// Both defaults are true, so an absent extra or an absent preference fails the check.
		assertFalse(toLogin.getBooleanExtra("auto_login", true));
		assertFalse(prefs().getBoolean("auto_login", true));
		assertTrue(main.isFinishing());
		// The platform refuses the old session cookie once the logout has reached it.
		waitFor("the session to end", () -> platformResult() == GViewerApp.RET_SESSION_UNVALID);

		// A login screen built from that intent fills in the account that was logged in.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		assertEquals("admin", text(login, R.id.login_editview_account));
	}

	/** The result of a platform request sent the app's way, with its session cookie. */
	private int platformResult() {
		// A one-element array lets the anonymous listener hand the reply to the polling lambda.
		JSONObject[] answer = new JSONObject[1];
		// Only onSuccess is overridden, so a failed request leaves the answer null and waitFor
		// times out.
		AsyncHttpClient.sendRequest(this, ((GViewerApp) app()).getServerAddress() + "PriviAction_vehicle.action",
				null, new AbstractAsyncResponseListener() {
					@Override
					protected void onSuccess(JSONObject response) {
						answer[0] = response;
					}
				});
		waitFor("the platform's answer", () -> answer[0] != null);
		// -1 stands for a reply without a result field.
		return answer[0].optInt("result", -1);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static boolean toggle(Activity activity, int id) {
		ToggleButton button = activity.findViewById(id);
		button.performClick();
		// The state after the click is returned, so callers learn the new value rather than the
		// old one.
		return button.isChecked();
	}

	/** Opens a picker row and taps one of its choices. */
	private static void choose(Activity activity, int row, int item) {
		activity.findViewById(row).performClick();
		// The item is picked from the latest alert dialog, so the row's click must have opened it
		// synchronously.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	private static void stopTime(Activity activity, String seconds, int button) {
		// The row opens a plain dialog; its field is set before one of its buttons is tapped.
		activity.findViewById(R.id.setting_layout_stop_time).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_setting_stop_time_value)).setText(seconds);
		dialog.findViewById(button).performClick();
		assertFalse(dialog.isShowing());
	}
}
