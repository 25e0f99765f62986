/*
 * Checks, with mode808() on, how vehicle status reaches the map markers, the vehicle detail and
 * the device list. A vehicle's marker and detail take the status of the device that reports one. A
 * vehicle without a valid fix gets no marker or a no-GPS icon, and the whole list leaves no
 * loading footer. openList taps the map's search button and starts the list activity the monitor
 * asked for. rowIcon renders one list row and names its icon's drawable resource.
 */
package net.renvonia.cmsv6;

import static java.util.Arrays.asList;
import static net.renvonia.cmsv6.MonitorTest.icon;
import static net.renvonia.cmsv6.MonitorTest.marker;
import static net.renvonia.cmsv6.MonitorTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.icarvisions.iCarView.R;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.model.bd808.DeviceStatusInfo;
import net.renvonia.cmsv6.model.bd808.VehicleInfo;
import net.renvonia.cmsv6.view.DeviceListActivity;
import net.renvonia.cmsv6.view.MonitorActivity;
import net.renvonia.cmsv6.view.VehiDetailActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules the map and the list rest on, on an 808 platform, where a vehicle comes with all its
 * devices and the list comes whole.
 */
public class StatusRulesTest extends AppTestCase {

	/**
	 * Overrides the base class hook so every test here runs in 808 mode.
	 */
	@Override
	protected boolean mode808() {
		return true;
	}

	static DeviceListActivity openList(MonitorActivity monitor) {
		monitor.findViewById(R.id.map_iv_search).performClick();
		return startRequested(monitor, DeviceListActivity.class).get();
	}

	static String rowIcon(ListView rows, String title) {
		// A null convertView makes the adapter build a fresh row; row(rows, title) finds the
		// position of the titled entry.
		ImageView image = rows.getAdapter().getView(row(rows, title), null, rows).findViewById(R.id.device_item_image);
		// Returns a resource entry name such as device_3_nogps_3, so tests can match on prefix or
		// substring.
		return app().getResources().getResourceEntryName(shadowOf(image.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void vehicleTakesTheStatusOfTheDeviceThatReportsOne() {
		// TRUCK-301: video device 30011 never reported, GPS device 30012 did, with two temperatures
		MonitorActivity monitor = showTab(loginAsAdmin(), 0);
		Marker marker = marker(googleMap(monitor), "TRUCK-301");
		// The marker title must carry the speed and both temperatures of the GPS device, not the
		// silent video device.
		assertTrue(marker.getTitle(), marker.getTitle().contains("Speed: 62 km/h")
				&& marker.getTitle().contains("T1: -18.5\u2103,T2: 4.2\u2103"));
		// and so after a refresh (statusEx, one status per device)
		monitor.findViewById(R.id.map_btn_flash_speed).performClick();
		// Taps the first item of the refresh dialog so a status request goes out.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		VehicleInfo truck = ((GViewerApp) monitor.getApplication()).findVehicleWithVehiIdno("TRUCK-301");
		// The old status object is kept so the wait below can tell when a reply replaces it.
		DeviceStatusInfo before = truck.getStatus();
		// Clearing the title makes the check below prove the refresh rewrote it.
		marker.setTitle("");
		waitFor("the status reply", () -> truck.getStatus() != before);
		assertTrue(marker.getTitle(), marker.getTitle().contains("T1: -18.5\u2103,T2: 4.2\u2103"));

		VehiDetailActivity detail = VehiDetailTest.openDetail(monitor, "TRUCK-301");
		// Both device numbers of the vehicle are listed, joined by a comma.
		assertEquals("30011,30012", text(detail, R.id.vehi_detail_idno_value));
		// The detail always shows four temperatures; the two not reported read 0.0.
		assertEquals("T1: -18.5\u2103,T2: 4.2\u2103,T3: 0.0\u2103,T4: 0.0\u2103", text(detail, R.id.vehi_detail_temp_value));

		// the list, in its online mode, shows TRUCK-301 as online
		ListView rows = openList(monitor).findViewById(R.id.device_listview_device);
		// Expands the team rows that hold the vehicle, so its row exists in the adapter.
		tapRow(rows, "Long Haul");
		tapRow(rows, "Cold Chain");
		assertTrue(rowIcon(rows, "TRUCK-301").startsWith("device_3_"));
		assertFalse(rowIcon(rows, "TRUCK-301").contains("offline"));
	}

	@Test
	public void vehicleWithoutGpsFixGetsNoMarker() {
		MonitorActivity monitor = showTab(loginAsAdmin(), 0);
		GoogleMap map = googleMap(monitor);
		// TRUCK-303 is online without a fix (status1 bit 0 clear)
		assertNull(marker(map, "TRUCK-303"));
		// Asking to show a vehicle without a fix only raises a toast naming it; no marker is
		// added.
		MonitorTest.show(monitor, "TRUCK-303");
		assertEquals("TRUCK-303  GPS invalid", ShadowToast.getTextOfLatestToast());
		assertNull(marker(map, "TRUCK-303"));

		// status2 bit 18 makes a fix invalid whatever status1 says
		DeviceStatusInfo status = ((GViewerApp) monitor.getApplication()).findVehicleWithVehiIdno("BUS-102").getStatus();
		// Only bit 18 of status2 is set (1 << 18 is 262144).
		status.setStatus2(1 << 18);
		MonitorTest.show(monitor, "BUS-102");
		// This time a marker is drawn, but with the no-GPS icon.
		assertTrue(icon(marker(map, "BUS-102")).startsWith("device_1_nogps_"));

		ListView rows = openList(monitor).findViewById(R.id.device_listview_device);
		tapRow(rows, "Long Haul");
		assertEquals("device_3_nogps_3", rowIcon(rows, "TRUCK-303"));
	}

	@Test
	public void wholeListLeavesNoLoadingFooterAtItsEnd() {
		DeviceListActivity list = openList(showTab(loginAsAdmin(), 0));
		ListView rows = list.findViewById(R.id.device_listview_device);
		// Switches the list to all vehicles, not only online ones.
		list.findViewById(R.id.device_list_btn_all).performClick();
		for (String team : asList("City Fleet", "Long Haul", "Cold Chain")) {
			tapRow(rows, team);
		}
		// containsAll lets the rows also hold team titles among the ten vehicles.
		assertTrue(DeviceListTest.titles(rows).containsAll(asList("BUS-101", "BUS-102", "TAXI-201", "TRUCK-301",
				"TRUCK-302", "TRUCK-303", "VAN-401", "VAN-402", "DVR-501", "CAR-601")));
		// Selecting the last row scrolls to the end, and idleFor lets the list settle.
		rows.setSelection(rows.getCount() - 1);
		idleFor(100);
		// The scroll-idle callback is invoked directly; at the end of a list that came whole it
		// must not add a loading footer.
		list.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(0, rows.getFooterViewsCount());
	}
}
