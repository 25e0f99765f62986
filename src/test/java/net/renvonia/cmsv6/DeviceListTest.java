/*
 * Exercises the vehicle picker that the monitor tab opens. It covers the group tree folding and
 * unfolding in online and all modes, row indentation and view reuse, a local filter followed by a
 * server search after a typing delay, and paging by scrolling to the end, where a footer view
 * marks a page in flight. Tests that need to force replies point the app at a Relay, give
 * PriviAction_vehicle.action canned JSON or an error status, and count the requests it saw.
 * scrollToEnd calls the activity's onScrollStateChanged directly instead of performing a real
 * fling.
 */
package net.renvonia.cmsv6;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.icarvisions.iCarView.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.view.DeviceListActivity;
import net.renvonia.cmsv6.view.MonitorActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The device list as the monitor opens it (select=true), on a non-808 platform (paged, 6 devices a page). */
public class DeviceListTest extends AppTestCase {

	/** Opens the list from the monitor's search icon. */
	DeviceListActivity openList() {
		// Tab 0 is the monitor; its search icon asks for the device list with
		// startActivityForResult, which startRequested then builds.
		MonitorActivity monitor = showTab(loginAsAdmin(), 0);
		monitor.findViewById(R.id.map_iv_search).performClick();
		return startRequested(monitor, DeviceListActivity.class).get();
	}

	static ListView rows(DeviceListActivity list) {
		return list.findViewById(R.id.device_listview_device);
	}

	/** The titles of the rows shown, without the search header. */
	static List<String> titles(ListView rows) {
		List<String> titles = new ArrayList<>();
		// The bounds skip the search header and any loading footer, and getView with a null
		// convertView inflates each row, so rows scrolled out of sight are counted too.
		for (int i = rows.getHeaderViewsCount(); i < rows.getCount() - rows.getFooterViewsCount(); i++) {
			titles.add(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.device_item_title))
					.getText().toString());
		}
		return titles;
	}

	/** Scrolls to the end of the list and tells the list that the scroll came to rest there. */
	static void scrollToEnd(DeviceListActivity list, ListView rows) {
		rows.setSelection(rows.getCount() - 1);
		// 100 ms of looper time lets the list lay out at its new position before the idle state is
		// reported.
		idleFor(100);
		list.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** A page of the vehicle list that holds one vehicle, CAR-601. */
	static final String ONE_VEHICLE = "{\"result\":0,\"groups\":[],\"vehicles\":[{\"id\":12,\"idno\":\"10010\","
			+ "\"devType\":1,\"chnCount\":1,\"chnName\":\"Front\",\"devGroupId\":1,\"icon\":6,\"module\":97,"
			+ "\"userAccount\":{\"name\":\"CAR-601\",\"account\":\"10010\"}}]}";

	static View rowView(ListView rows, String title, View recycled) {
		// Passing a recycled view lets a test check what getView resets when it reuses a row.
		return rows.getAdapter().getView(row(rows, title), recycled, rows);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void groupTreeShowsOnlineOrAllVehicles() throws Exception {
		DeviceListActivity list = openList();
		ListView rows = rows(list);
		// At first only the root and its first group are listed, both folded.
		assertEquals(asList("Monitoring center", "Renvonia Transport"), titles(rows));
		tapRow(rows, "Renvonia Transport");
		tapRow(rows, "City Fleet");
		// online mode: TAXI-201 (offline) is left out
		assertEquals(asList("Monitoring center", "Renvonia Transport", "City Fleet", "BUS-101", "BUS-102", "Long Haul"),
				titles(rows));
		// A vehicle row is indented 45 px more than the group that holds it.
		assertEquals(rowView(rows, "City Fleet", null).getPaddingLeft() + 45,
				rowView(rows, "BUS-101", null).getPaddingLeft());
		// Tapping an open group again folds it, removing its vehicles.
		tapRow(rows, "City Fleet");
		assertEquals(asList("Monitoring center", "Renvonia Transport", "City Fleet", "Long Haul"), titles(rows));

		// The all button includes offline vehicles, and the groups then have to be unfolded again.
		list.findViewById(R.id.device_list_btn_all).performClick();
		for (String team : asList("Renvonia Transport", "City Fleet", "Long Haul", "Cold Chain")) {
			tapRow(rows, team);
		}
		assertEquals(asList("Monitoring center", "Renvonia Transport", "City Fleet", "BUS-101", "BUS-102", "TAXI-201",
				"Long Haul", "Cold Chain", "TRUCK-301/30012", "TRUCK-301", "TRUCK-302"), titles(rows));
		View bus = rowView(rows, "BUS-101", null);
		assertEquals("Shennan Avenue, Futian, Shenzhen",
				((TextView) bus.findViewById(R.id.device_sub_title)).getText().toString());
		// BUS-101's row reused for TRUCK-301 (its video device has no position) drops the address
		View truck = rowView(rows, "TRUCK-301", bus);
		// The reused row must hide the previous vehicle's address rather than keep showing it.
		assertEquals(View.GONE, truck.findViewById(R.id.device_sub_title).getVisibility());

		idleFor(100);
		screenshot(list, "device-list");
	}

	@Test
	public void searchFiltersHereThenAsksTheServer() {
		DeviceListActivity list = openList();
		ListView rows = rows(list);
		type(list, R.id.device_edittext_search, "bus");
		// Until the typing delay passes, the tree is unchanged; it passes after 2000 ms in all,
		// and the filter matches regardless of case. The set ignores row order.
		idleFor(1900);
		assertEquals(asList("Monitoring center", "Renvonia Transport"), titles(rows));
		idleFor(100);
		assertEquals(new HashSet<>(asList("BUS-101", "BUS-102")), new HashSet<>(titles(rows)));

		// VAN-401 is on page 2, which the list has not loaded: the server finds it
		type(list, R.id.device_edittext_search, "van-401");
		idleFor(2000);
		waitFor("the server's answer", () -> titles(rows).equals(asList("VAN-401")));

		type(list, R.id.device_edittext_search, "nosuchbus");
		idleFor(2000);
		waitFor("the not-found toast", () -> "Device not found".equals(ShadowToast.getTextOfLatestToast()));
		// A server search that finds nothing leaves the list empty as well as showing the toast.
		assertTrue(titles(rows).isEmpty());
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPage() {
		DeviceListActivity list = openList();
		ListView rows = rows(list);
		list.findViewById(R.id.device_list_btn_all).performClick();
		for (String team : asList("Renvonia Transport", "City Fleet", "Long Haul", "Cold Chain")) {
			tapRow(rows, team);
		}
		rows.setSelection(rows.getCount() - 1);
		idleFor(100);
		// what the list tells its scroll listener when the scroll comes to rest at the end
		list.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The footer appears as soon as the page is requested and is removed when page 2 arrives.
		assertEquals(1, rows.getFooterViewsCount());
		waitFor("page 2", () -> rows.getFooterViewsCount() == 0);
		// the tree is built again, folded
		tapRow(rows, "Renvonia Transport");
		tapRow(rows, "Long Haul");
		tapRow(rows, "Cold Chain");
		assertTrue(titles(rows).containsAll(asList("TRUCK-303", "VAN-401", "VAN-402", "DVR-501", "CAR-601")));
	}

	@Test
	public void aNameWithASpaceIsSearchedForOnTheServer() {
		DeviceListActivity list = openList();
		type(list, R.id.device_edittext_search, "city bus");
		idleFor(2000);
		// Either toast ends the wait, so a failed search fails the assertion below quickly rather
		// than timing out.
		waitFor("the server's answer", () -> asList("Device not found", "Device search failed")
				.contains(ShadowToast.getTextOfLatestToast()));
		assertEquals("Device not found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aServerSearchThatFindsNothingSaysSoAndPagingGoesOn() throws Exception {
		DeviceListActivity list = openList();
		ListView rows = rows(list);
		Relay relay = new Relay(server.port());
		try {
			((GViewerApp) app()).setServer(relay.address());
			relay.answer("PriviAction_vehicle.action", 200, "{\"result\":0,\"groups\":[],\"vehicles\":[]}");
			type(list, R.id.device_edittext_search, "nosuchbus");
			idleFor(2000);
			waitFor("the not-found toast", () -> "Device not found".equals(ShadowToast.getTextOfLatestToast()));
			// Clearing the box returns to the paged list, and the next scroll must still fetch a
			// page.
			type(list, R.id.device_edittext_search, "");
			idleFor(2000);
			relay.answer("PriviAction_vehicle.action", 200, ONE_VEHICLE);
			scrollToEnd(list, rows);
			assertEquals(1, rows.getFooterViewsCount());
			waitFor("page 2", () -> rows.getFooterViewsCount() == 0);
		} finally {
			relay.stop();
		}
	}

	@Test
	public void aPageThatFailsTakesItsFooterAway() throws Exception {
		DeviceListActivity list = openList();
		ListView rows = rows(list);
		Relay relay = new Relay(server.port());
		try {
			((GViewerApp) app()).setServer(relay.address());
			// A 500 reply with an empty body must show the loading-failed toast and remove the
			// footer.
			relay.answer("PriviAction_vehicle.action", 500, "");
			scrollToEnd(list, rows);
			assertEquals(1, rows.getFooterViewsCount());
			waitFor("the failure", () -> list.getString(R.string.splash_loading_failed)
					.equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(0, rows.getFooterViewsCount());
			// the next scroll asks again, with one footer
			relay.answer("PriviAction_vehicle.action", 200, "{\"result\":1}");
			scrollToEnd(list, rows);
			assertEquals(1, rows.getFooterViewsCount());
			waitFor("the refusal", () -> relay.seen("PriviAction_vehicle.action").size() == 2
					&& rows.getFooterViewsCount() == 0);
		} finally {
			relay.stop();
		}
	}

	@Test
	public void pagingStopsAfterPageTen() throws Exception {
		DeviceListActivity list = openList();
		ListView rows = rows(list);
		Relay relay = new Relay(server.port());
		try {
			((GViewerApp) app()).setServer(relay.address());
			relay.answer("PriviAction_vehicle.action", 200, ONE_VEHICLE);
			// Page 1 came directly from the server before the relay was set, so page n is the
			// relay's request number n − 1.
			for (int page = 2; page <= 10; page++) {
				int asked = page - 1;
				scrollToEnd(list, rows);
				waitFor("page " + page, () -> relay.seen("PriviAction_vehicle.action").size() == asked
						&& rows.getFooterViewsCount() == 0);
			}
			scrollToEnd(list, rows);
			// After page ten, scrolling adds no footer and sends no request, only the no-more
			// toast; the relay saw nine requests, for pages 2 to 10.
			assertEquals(0, rows.getFooterViewsCount());
			assertEquals(list.getString(R.string.no_more), ShadowToast.getTextOfLatestToast());
			assertEquals(9, relay.seen("PriviAction_vehicle.action").size());
		} finally {
			relay.stop();
		}
	}

	@Test
	public void leavingWhileTypingStartsNoSearch() throws Exception {
		MonitorActivity monitor = showTab(loginAsAdmin(), 0);
		monitor.findViewById(R.id.map_iv_search).performClick();
		ActivityController<DeviceListActivity> list = startRequested(monitor, DeviceListActivity.class);
		Relay relay = new Relay(server.port());
		try {
			((GViewerApp) app()).setServer(relay.address());
			type(list.get(), R.id.device_edittext_search, "nosuchbus");
			idleFor(1000);
			// The list is destroyed one second into the two-second typing delay.
			list.pause().stop().destroy();
			idleFor(2000);
			// After the delay's looper time, a real-time pause gives any background request time
			// to reach the relay, and a final idle runs anything it posted.
			Thread.sleep(300);
			idleFor(100);
			assertNull(ShadowDialog.getLatestDialog());
			assertTrue(relay.seen("PriviAction_vehicle.action").isEmpty());
		} finally {
			relay.stop();
		}
	}
}
