/*
 * Routes the app's requests through a Relay on the test server's port, so replies can be replaced,
 * held or cut off, and checks what each screen does when a request fails. serverText returns the
 * relay address, so the server the tests log in to is the relay. Each test gets a new relay before
 * it runs, and the relay is stopped after it.
 */
package net.renvonia.cmsv6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.icarvisions.iCarView.R;


import net.renvonia.cmsv6.view.AlarmListActivity;
import net.renvonia.cmsv6.view.MainActivity;
import net.renvonia.cmsv6.view.TrackPlayActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The request rules the jobs rest on, with the app talking to the stand-in through a Relay. */
public class HttpRulesTest extends AppTestCase {

	private Relay relay;

	@Before
	public void startRelay() throws Exception {
		relay = new Relay(server.port());
	}

	@After
	public void stopRelay() {
		relay.stop();
	}

	@Override
	protected String serverText() {
		return relay.address();
	}

	@Test
	public void failedRequestsReachTheScreensFailurePath() {
		MainActivity main = loginAsAdmin();
		TrackPlayActivity track = showTab(main, 2);
		// A server error, then a body that is not JSON: the track search fails and its wait dialog closes.
		for (String[] reply : new String[][] {{"500", "Internal error"}, {"200", "<html>busy</html>"}}) {
			relay.answer("MobileAction_track.action", Integer.parseInt(reply[0]), reply[1]);
			// The reset keeps the previous round's toast from satisfying this round's wait.
			ShadowToast.reset();
			searchTrack(track, "BUS-101");
			Dialog wait = ShadowDialog.getLatestDialog();
			waitFor("the failure " + reply[0], () -> "Track search failed".equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(wait.isShowing());
		}
		// The platform gone: the alarm list shows its blank view.
		relay.stop();
		AlarmListActivity alarms = AlarmTest.openAlarmList(main);
		alarms.findViewById(R.id.iv_view_search).performClick();
		searchForm(alarms, "TRUCK-302", null, null);
		TextView tip = alarms.findViewById(R.id.tv_blank_tip);
		waitFor("the blank view", () -> tip.getText().toString().equals("No data"));
		assertEquals(View.GONE, alarms.findViewById(R.id.pull_refresh_view).getVisibility());
	}

	@Test
	public void aCancelledTrackSearchDeliversNothing() {
		TrackPlayActivity track = showTab(loginAsAdmin(), 2);
		relay.hold("MobileAction_track.action");
		searchTrack(track, "BUS-101");
		// Waiting until the relay has seen the request makes the cancel happen while the request
		// is in flight.
		waitFor("the request to be on its way", () -> !relay.seen("MobileAction_track.action").isEmpty());
		// The count is noted now so the wait below can detect this one reply.
		int answered = relay.answered();
		Dialog wait = ShadowDialog.getLatestDialog();
		wait.onBackPressed();
		assertFalse(wait.isShowing());
		relay.release();
		waitFor("the answer", () -> relay.answered() > answered);
		// Running the looper for 500 ms gives any late delivery the chance to show a toast, a
		// polyline or the status panel.
		TrackTest.runLooper(500);
		assertNull(ShadowToast.getTextOfLatestToast());
		assertTrue(googleMap(track, R.id.google_map_track).getPolylines().isEmpty());
		assertEquals(View.GONE, track.findViewById(R.id.track_layout_status_info).getVisibility());
	}

	private static void searchTrack(TrackPlayActivity track, String vehicle) {
		track.findViewById(R.id.track_iv_search).performClick();
		searchForm(track, vehicle, null, null);
	}
}
