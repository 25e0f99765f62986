package net.renvonia.cmsv6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.icarvisions.iCarView.R;

import java.util.List;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.view.TrackPlayActivity;
import net.renvonia.cmsv6.view.TrackSearchActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

public class TrackTest extends AppTestCase {

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void searchShowsBus101RouteAndPlaysIt() throws Exception {
		TrackPlayActivity track = showTab(loginAsAdmin(), 2);
		Relay relay = new Relay(server.port());
		((GViewerApp) app()).setServer(relay.address());
		track.findViewById(R.id.track_iv_search).performClick();
		TrackSearchActivity search = searchForm(track, "BUS-101", "08:00:00", "17:30:00");
		screenshot(search, "track_search");

		// 08:00-17:30 every 30 s is 1141 points: pages 1 and 2 of 1000 and no third request, and the
		// times reached the server intact.
		TextView status = track.findViewById(R.id.track_text_dev_status);
		waitFor("both pages", () -> status.getText().toString().contains("/1141 "));
		runLooper(500);
		List<String> pages = relay.seen("MobileAction_track.action");
		relay.stop();
		assertEquals(2, pages.size());
		assertTrue(pages.get(0).contains("&currentPage=1&"));
		assertTrue(pages.get(1).contains("&currentPage=2&"));
		GoogleMap map = googleMap(track, R.id.google_map_track);
		List<LatLng> route = map.getPolylines().get(map.getPolylines().size() - 1).getPoints();
		assertEquals(1141, route.size());
		// BUS-101 at 08:00 is 15/35 of the way from its 07:45 waypoint to the 08:20 one.
		assertEquals(113.955714, route.get(0).longitude, 1e-6);
		assertEquals(22.526429, route.get(0).latitude, 1e-6);
		Marker start = marker(map, false);
		assertEquals(route.get(0).longitude, start.getPosition().longitude, 1e-9);
		screenshot(track, "track_route");

		// The moving marker follows the points; pause holds it, play goes on, the speed button makes it fast.
		Marker moving = marker(map, true);
		LatLng before = moving.getPosition();
		int at = position(status);
		waitFor("the marker to move", () -> position(status) > at + 1);
		assertNotEquals(before, moving.getPosition());
		track.findViewById(R.id.track_btn_play).performClick();
		int paused = position(status);
		runLooper(1200);
		assertEquals(paused, position(status));
		track.findViewById(R.id.track_btn_play).performClick();
		waitFor("playing on", () -> position(status) > paused);
		track.findViewById(R.id.track_btn_speed).performClick();
		int fast = position(status);
		// 60 points take 30 s at normal speed, longer than waitFor waits.
		waitFor("fast play", () -> position(status) > fast + 60);
	}

	@Test
	public void aSearchWithNoTracksStopsThePlayTimer() throws Exception {
		TrackPlayActivity track = showTab(loginAsAdmin(), 2);
		Relay relay = new Relay(server.port());
		try {
			// A platform with no points for the search answers without a track list.
			((GViewerApp) app()).setServer(relay.address());
			relay.answer("MobileAction_track.action", 200, "{\"result\":0}");
			track.findViewById(R.id.track_iv_search).performClick();
			searchForm(track, "BUS-102", null, null);
			Button play = track.findViewById(R.id.track_btn_play);
			waitFor("the play timer to stop", () -> shadowOf(play.getBackground()).getCreatedFromResId() == R.drawable.btn_track_play);
			assertEquals("No track found", ShadowToast.getTextOfLatestToast());
		} finally {
			relay.stop();
		}
	}

	/** The second page of a route lengthens its one line on the Google map. */
	@Test
	public void aSecondPageLengthensTheOneRouteLine() throws Exception {
		TrackPlayActivity track = showTab(loginAsAdmin(), 2);
		track.findViewById(R.id.track_iv_search).performClick();
		searchForm(track, "BUS-101", "08:00:00", "17:30:00");
		TextView status = track.findViewById(R.id.track_text_dev_status);
		waitFor("both pages", () -> status.getText().toString().contains("/1141 "));
		GoogleMap map = googleMap(track, R.id.google_map_track);
		assertEquals(1, map.getPolylines().size());
		assertEquals(1141, map.getPolylines().get(0).getPoints().size());
	}

	/** The moving marker has the vehicle's title; the start marker has none. */
	private static Marker marker(GoogleMap map, boolean moving) {
		for (Marker m : map.getMarkers()) {
			if ((m.getTitle() != null) == moving) {
				return m;
			}
		}
		throw new AssertionError("no " + (moving ? "moving" : "start") + " marker");
	}

	/** The point shown, from the status line "n/total  time  speed". */
	private static int position(TextView status) {
		String text = status.getText().toString();
		return Integer.parseInt(text.substring(0, text.indexOf('/')));
	}

	/** Runs the main looper for `millis` of real time (the play timer is a java.util.Timer). */
	static void runLooper(long millis) {
		long end = System.currentTimeMillis() + millis;
		waitFor("time to pass", () -> System.currentTimeMillis() >= end);
	}
}
