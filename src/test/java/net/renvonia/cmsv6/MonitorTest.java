/*
 * Checks the monitor tab after an admin login. It covers marker icons and titles for each
 * vehicle's status, the refresh countdown, prev and next switching with the camera following, the
 * map type buttons, a vehicle picked from the device list, the web map's JavaScript calls, and
 * markers moving on a status reply. Markers are found by their snippet, which holds the device ID,
 * and icons are checked by the prefix of their resource entry name. RecordingWebView shadows
 * WebView to keep every loaded URL, and a Relay swaps in a chosen status reply.
 */
package net.renvonia.cmsv6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.icarvisions.iCarView.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.map.MapWebView;
import net.renvonia.cmsv6.map.MyJavascriptInterface;
import net.renvonia.cmsv6.model.bd808.DeviceStatusInfo;
import net.renvonia.cmsv6.model.bd808.VehicleInfo;
import net.renvonia.cmsv6.view.DeviceListActivity;
import net.renvonia.cmsv6.view.MainActivity;
import net.renvonia.cmsv6.view.MonitorActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** The monitor map (tab 0): vehicles with their status, the timed refresh, vehicle switching, map types. */
public class MonitorTest extends AppTestCase {

	static Marker marker(GoogleMap map, String snippet) {
		// Returns the first marker whose snippet equals the given ID, or null when no marker has
		// it.
		return map.getMarkers().stream().filter(m -> snippet.equals(m.getSnippet())).findFirst().orElse(null);
	}

	static String icon(Marker marker) {
		// Works only for icons created from a resource, since it names the icon by its resource
		// ID.
		return app().getResources().getResourceEntryName(marker.getIcon().getResourceId());
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Presses next until the monitor shows the vehicle. */
	static void show(MonitorActivity monitor, String name) {
		// The loop stops after 12 presses, so a missing name fails the assertion instead of
		// looping forever.
		for (int i = 0; i < 12 && !text(monitor, R.id.map_text_dev_name).equals(name); i++) {
			monitor.findViewById(R.id.map_btn_next_device).performClick();
		}
		assertEquals(name, text(monitor, R.id.map_text_dev_name));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void mapShowsTheVehiclesWithTheirStatus() throws Exception {
		MainActivity main = loginAsAdmin();
		MonitorActivity monitor = showTab(main, 0);
		GoogleMap map = googleMap(monitor);
		assertEquals("BUS-101", text(monitor, R.id.map_text_dev_name));
		// Only the time of day is checked, since the date part may be formatted differently.
		assertTrue(text(monitor, R.id.map_text_gps_time).endsWith(" 10:15:30"));
		// moving, parked with ACC on, overspeed and fence alarm, offline
		assertTrue(icon(marker(map, "10001")).startsWith("device_1_online_"));
		assertTrue(icon(marker(map, "10002")).startsWith("device_1_stopaccon_"));
		assertTrue(icon(marker(map, "10005")).startsWith("device_3_alarm_"));
		assertTrue(icon(marker(map, "10003")).startsWith("device_2_offline_"));
		// TRUCK-301's video device has never reported a position
		assertNull(marker(map, "30011"));
		String title = marker(map, "10005").getTitle();
		// The title lists the speed and the active alarms together.
		assertTrue(title, title.contains("Speed: 98.5 km/h") && title.contains("Overspeed,Left fence"));
		// the selected vehicle's info window is open on the map
		assertTrue(((TextView) monitor.findViewById(R.id.map_info_title)).getText().toString().startsWith("10001"));
		screenshot(main, "monitor-map");
	}

	@Test
	public void refreshCountsDownThenUpdatesTheStatuses() {
		MonitorActivity monitor = showTab(loginAsAdmin(), 0);
		GoogleMap map = googleMap(monitor);
		monitor.findViewById(R.id.map_btn_flash_speed).performClick();
		// The first interval item sets 5 seconds, which the timer shows as "5 " and which is saved
		// as flash_interval.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("5 ", text(monitor, R.id.map_text_timer));
		assertEquals(5, prefs().getInt("flash_interval", 0));

		VehicleInfo bus = ((GViewerApp) monitor.getApplication()).findVehicleWithVehiIdno("10001");
		DeviceStatusInfo before = bus.getStatus();
		Marker marker = marker(map, "10001");
		// Blanking the title proves that the refresh rewrote it.
		marker.setTitle("");
		waitFor("the countdown", () -> text(monitor, R.id.map_text_timer).matches("[1-4] "));
		// The status object is compared by identity, so the wait ends only when a new status has
		// replaced it.
		waitFor("the status reply", () -> bus.getStatus() != before);
		assertTrue(marker.getTitle(), marker.getTitle().contains("Speed: 36.5 km/h"));
		// After the update, the countdown restarts and the flash label returns to its normal text.
		waitFor("the next countdown", () -> text(monitor, R.id.map_text_timer).matches("[1-5] ")
				&& text(monitor, R.id.map_text_flash).equals(monitor.getString(R.string.map_flash)));
	}

	@Test
	public void prevNextAndSatelliteButtons() {
		MonitorActivity monitor = showTab(loginAsAdmin(), 0);
		GoogleMap map = googleMap(monitor);
		monitor.findViewById(R.id.map_btn_next_device).performClick();
		assertEquals("BUS-102", text(monitor, R.id.map_text_dev_name));
		// The camera follows the selected vehicle, here to BUS-102's longitude.
		assertEquals(114.085947, map.getCameraPosition().target.longitude, 1e-6);
		monitor.findViewById(R.id.map_btn_prev_device).performClick();
		// Two presses back from BUS-102 pass the first vehicle and wrap around to the last.
		monitor.findViewById(R.id.map_btn_prev_device).performClick();
		// before the first comes the last: TRUCK-302, the sixth of page 1
		assertEquals("TRUCK-302", text(monitor, R.id.map_text_dev_name));
		assertEquals(114.120452, map.getCameraPosition().target.longitude, 1e-6);

		monitor.findViewById(R.id.btn_map_satellite).performClick();
		// The satellite button gives the hybrid map type.
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
		monitor.findViewById(R.id.btn_map_normal).performClick();
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
	}

	@Test
	public void vehiclePickedInTheDeviceListIsShown() {
		MainActivity main = loginAsAdmin();
		MonitorActivity monitor = showTab(main, 0);
		GoogleMap map = googleMap(monitor);
		monitor.findViewById(R.id.map_iv_search).performClick();
		// the picker covers the main screen, which pauses with its tab
		main.getLocalActivityManager().dispatchPause(false);
		DeviceListActivity picker = startRequested(monitor, DeviceListActivity.class).get();
		assertTrue(picker.getIntent().getBooleanExtra("select", false));
		ListView rows = picker.findViewById(R.id.device_listview_device);
		// The rows form a tree, so the group and subgroup are opened before the vehicle is tapped.
		tapRow(rows, "Renvonia Transport");
		tapRow(rows, "Long Haul");
		tapRow(rows, "TRUCK-302");
		assertTrue(picker.isFinishing());

		returnResult(monitor, picker);
		main.getLocalActivityManager().dispatchResume();
		assertEquals("TRUCK-302", text(monitor, R.id.map_text_dev_name));
		assertEquals(114.120452, map.getCameraPosition().target.longitude, 1e-6);
		// The info window switches to the picked vehicle, whose title starts with device 10005.
		assertTrue(((TextView) monitor.findViewById(R.id.map_info_title)).getText().toString().startsWith("10005"));
	}

	/** Keeps every URL the WebView is asked to load (Robolectric keeps only the last). */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * The list is static and shared by all uses of the shadow, so the test clears it before
		 * loading.
		 */
		static final List<String> urls = new ArrayList<>();

		@Implementation
		@Override
		protected void loadUrl(String url) {
			urls.add(url);
			// Calling super keeps Robolectric's last-URL record working alongside this list.
			super.loadUrl(url);
		}
	}

	@Test
	@Config(shadows = RecordingWebView.class)
	public void baiduWebMapGetsTheVehicles() throws Exception {
		RecordingWebView.urls.clear();
		// The map type is stored before login, so the monitor builds the web map.
		prefs().edit().putInt("map_type", GViewerApp.MAP_TYPE_BAIDU).commit();
		MonitorActivity monitor = showTab(loginAsAdmin(), 0);
		WebView web = monitor.findViewById(R.id.webview);
		assertEquals(MapWebView.MAP_BAIDU_URL, shadowOf(web).getLastLoadedUrl());
		String page;
		try (InputStream in = monitor.getAssets().open("baidu/baidu.html")) {
			// The \A delimiter makes the whole asset a single token.
			page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
		// what the page does once its map is up
		((MyJavascriptInterface) shadowOf(web).getJavascriptInterface("android")).setLoadMapSuc();
		waitFor("the vehicles on the web map", () -> RecordingWebView.urls.contains("javascript:insertVehicle('10001')"));
		List<String> urls = RecordingWebView.urls;
		assertTrue(urls.contains("javascript:insertVehicle('10005')"));
		// The vehicle with no reported position is never inserted into the web map.
		assertFalse(urls.contains("javascript:insertVehicle('30011')"));
		assertTrue(urls.stream().anyMatch(u -> u.startsWith("javascript:updateVehicle('10001','114.057868','22.543099'")));
		// The last call after loading selects the first vehicle.
		assertEquals("javascript:selectVehicleEx('10001');", urls.get(urls.size() - 1));
		// the page has every function the app calls
		for (String url : urls) {
			// The function name is taken from each javascript: URL. URLs that are not calls are
			// skipped.
			Matcher call = Pattern.compile("^javascript:(\\w+)\\(").matcher(url);
			if (call.find()) {
				assertTrue(call.group(1), page.contains("function " + call.group(1) + "("));
			}
		}
		monitor.findViewById(R.id.map_btn_next_device).performClick();
		assertEquals("javascript:selectVehicleEx('10002');", urls.get(urls.size() - 1));
	}

	@Test
	public void firstStatusReplyMovesTheMarkers() throws Exception {
		MonitorActivity monitor = showTab(loginAsAdmin(), 0);
		GoogleMap map = googleMap(monitor);
		Relay relay = new Relay(server.port());
		try {
			((GViewerApp) monitor.getApplication()).setServer(relay.address());
			// BUS-102 has moved on since the list was loaded
			relay.answer("PositionAction_status.action", 200, "{\"result\":0,\"status\":[{\"devIdno\":\"10002\","
					+ "\"online\":1,\"status1\":8579,\"status2\":0,\"status3\":0,\"status4\":0,\"speed\":0,"
					+ "\"huangXiang\":0,\"jingDu\":114100000,\"weiDu\":22550000,\"parkTime\":1300,"
					+ "\"liCheng\":30551900,\"gpsTime\":\"2026-12-17 10:20:00\",\"mapJingDu\":\"114.100000\","
					+ "\"mapWeiDu\":\"22.550000\"}]}");
			VehicleInfo bus = ((GViewerApp) monitor.getApplication()).findVehicleWithVehiIdno("10002");
			DeviceStatusInfo before = bus.getStatus();
			// Before the reply, the marker is still where the vehicle list put it.
			assertEquals(114.085947, marker(map, "10002").getPosition().longitude, 1e-6);
			monitor.findViewById(R.id.map_btn_flash_speed).performClick();
			// Choosing an interval starts the refresh that fetches the status.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			waitFor("the status reply", () -> bus.getStatus() != before);
			// The marker now sits at the reply's map longitude of 114.100000.
			assertEquals(114.1, marker(map, "10002").getPosition().longitude, 1e-6);
		} finally {
			relay.stop();
		}
	}
}
