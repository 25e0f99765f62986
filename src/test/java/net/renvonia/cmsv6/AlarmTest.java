/*
 * Drives the alarm screens end to end under Robolectric against the platform server that each test
 * starts. The flow is: log in, open the alarm list from the settings tab, search through the
 * shared search form, page with a simulated pull-up gesture, handle alarms through the row dialog,
 * and open an alarm's evidence. Some tests point the app at a Relay on the server's port so that
 * single replies can be held or replaced, and they stop the relay in finally. The push tests set
 * JWebSocketClient's static handler, address and port directly, then close and remove its
 * connection afterwards.
 */
package net.renvonia.cmsv6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.icarvisions.iCarView.R;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.bean.AlarmBean;

import net.renvonia.cmsv6.view.AlarmInfoActivity;
import net.renvonia.cmsv6.view.AlarmListActivity;
import net.renvonia.cmsv6.view.MainActivity;
import net.renvonia.cmsv6.view.TrackSearchActivity;
import net.renvonia.cmsv6.view.WatchEviActivity;
import net.renvonia.cmsv6.websocket.JWebSocketClient;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import platformstub.PlatformServer;

/**
 * Native graphics are needed for screenshot and for the bitmap decoding and pixel reads in the
 * evidence test.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlarmTest extends AppTestCase {

	@Test
	public void truck302AlarmsPageAndAreConfirmedOrIgnored() throws Exception {
		MainActivity main = loginAsAdmin();
		AlarmListActivity alarms = openAlarmList(main);
		alarms.findViewById(R.id.iv_view_search).performClick();
		// Null begin and end keep the form's default times, so the search covers what the form
		// offers by default.
		TrackSearchActivity form = searchForm(alarms, "TRUCK-302", null, null);
		// The form's title shows that the list opened the shared search form for alarms rather
		// than for tracks.
		assertEquals(alarms.getString(R.string.title_activity_alarm_search),
				((TextView) form.findViewById(R.id.track_textview_title)).getText().toString());

		ListView list = alarms.findViewById(R.id.lv_view_data);
		// TRUCK-302's first page fills 15 rows, and the pull-up below adds the 2 rows of page 2,
		// giving 17.
		waitFor("page 1", () -> list.getCount() == 15);
		assertEquals("TRUCK-302", text(row(list, 0), R.id.item_alarm_plate));
		screenshot(alarms, "alarm_list");
		pullUp(alarms, list);
		waitFor("page 2", () -> list.getCount() == 17);

		// Newest first: alarm 20 (open) is confirmed, alarm 19 (open) ignored.
		handle(list, 0, R.id.btn_message_confirm);
		// The row's flag button turns into the processed text once the platform's reply to the
		// handle request has been applied.
		waitFor("alarm 20 handled", () -> text(row(list, 0), R.id.item_alarm_flag).equals(alarms.getString(R.string.string_processed)));
		handle(list, 1, R.id.btn_message_cancel);
		waitFor("alarm 19 ignored", () -> text(row(list, 1), R.id.item_alarm_flag).equals(alarms.getString(R.string.Ignore)));

		// A fresh list from the platform shows the new states.
		AlarmListActivity fresh = openAlarmList(main);
		ListView freshList = searchAlarms(fresh, "TRUCK-302", 15);
		assertEquals("Handled", text(row(freshList, 0), R.id.item_alarm_status));
		assertEquals("Ignored", text(row(freshList, 1), R.id.item_alarm_status));
	}

	@Test
	public void alarmEvidenceOpensItsImageAndVideo() throws Exception {
		AlarmListActivity alarms = openAlarmList(loginAsAdmin());
		ListView list = searchAlarms(alarms, "BUS-101", 3);
		// Newest first: alarm 2 (Emergency button, evidence a2) is the second row.
		list.performItemClick(row(list, 1), 1, 1);
		// Robolectric does not start the recorded intent itself, so the activity is built from it
		// here.
		AlarmInfoActivity info = Robolectric.buildActivity(AlarmInfoActivity.class,
				shadowOf(alarms).getNextStartedActivity()).setup().get();
		assertEquals("Emergency button", ((TextView) info.findViewById(R.id.tv_alarm_type)).getText().toString());
		ListView images = info.findViewById(R.id.listView_img);
		ListView videos = info.findViewById(R.id.listView_video);
		// The evidence lists fill in asynchronously: two pictures and one clip for evidence a2.
		waitFor("the evidence files", () -> images.getCount() == 2 && videos.getCount() == 1);
		assertEquals("photo1.png", text(row(images, 0), R.id.item_file_title));
		assertEquals("clip1.mp4", text(row(videos, 0), R.id.item_file_title));
		screenshot(info, "alarm_info");

		images.performItemClick(row(images, 0), 0, 0);
		WatchEviActivity photo = Robolectric.buildActivity(WatchEviActivity.class,
				shadowOf(info).getNextStartedActivity()).setup().get();
		ImageView picture = photo.findViewById(R.id.iv_evidence_item);
		waitFor("the picture", () -> picture.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() > 16); // not the 16 px placeholder
		Bitmap shown = ((BitmapDrawable) picture.getDrawable()).getBitmap();
		Bitmap file = BitmapFactory.decodeFile("stubs/server/data/evidence/a2/photo1.png");
		// The picture may be scaled, so the aspect ratio is compared by cross-multiplying: a
		// 160×120 file shown at 320×240 gives 160×240 = 120×320 = 38400.
		assertEquals(file.getWidth() * shown.getHeight(), file.getHeight() * shown.getWidth());
		// The test takes file pixel (80, 30) as the point at half the width and a quarter of the
		// height, and reads the shown bitmap at that same relative point, which works at any
		// scale.
		assertEquals(file.getPixel(80, 30), shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 4));

		videos.performItemClick(row(videos, 0), 0, 0);
		WatchEviActivity clip = Robolectric.buildActivity(WatchEviActivity.class,
				shadowOf(info).getNextStartedActivity()).setup().get();
		VideoView video = clip.findViewById(R.id.vv_evidence_item);
		assertEquals(View.VISIBLE, video.getVisibility());
		assertEquals(View.GONE, clip.findViewById(R.id.iv_evidence_item).getVisibility());
		// The clip is played straight from the server's evidence path, built from the address the
		// test server listens on.
		assertEquals("http://" + serverText() + "/evidence/a2/clip1.mp4", shadowOf(video).getVideoPath());
	}

	/** On an "808gps" platform the handler names the user that logged in (operator, useid 2). */
	@Test
	public void an808AlarmIsHandledInTheNameOfItsUser() throws Exception {
		server.stop();
		// Port 0 picks a free port, and the third argument makes the server answer in 808 mode;
		// the after-test hook stops whichever server is in the field, so it stops this one.
		server = PlatformServer.start(0, new File("stubs/server/data"), true);
		Relay relay = new Relay(server.port());
		try {
			MainActivity main = login("operator", "operator1");
			((GViewerApp) app()).setServer(relay.address());
			AlarmListActivity alarms = openAlarmList(main);
			alarms.findViewById(R.id.iv_view_search).performClick();
			searchForm(alarms, "TRUCK-302", null, null);
			ListView list = alarms.findViewById(R.id.lv_view_data);
			waitFor("the alarms", () -> list.getCount() > 0);
			handle(list, 0, R.id.btn_message_confirm);
			waitFor("the alarm handled", () -> text(row(list, 0), R.id.item_alarm_flag).equals(alarms.getString(R.string.string_processed)));
			// The ampersands on both sides ensure the whole parameter is 2, not a value such as 12
			// or 20.
			assertTrue(relay.seen("mobile/alarmHandle.do").get(0).contains("&userId=2&"));
		} finally {
			relay.stop();
		}
	}

	/** Through a relay: a new search while the list loads, a later page refused, an alarm's clip without pictures. */
	@Test
	public void alarmListKeepsToItsRowsAndEvidenceShowsALoneClip() throws Exception {
		AlarmListActivity alarms = openAlarmList(loginAsAdmin());
		ListView list = searchAlarms(alarms, "TRUCK-302", 15);
		GViewerApp app = (GViewerApp) app();
		// The direct address is kept so that page 2 can later be fetched without the relay.
		String direct = app.getServer();
		Relay relay = new Relay(server.port());
		try {
			app.setServer(relay.address());
			// The alarm list request is held before the search starts, so the check below sees the
			// list while the new page is still pending.
			relay.hold("mobile/alarmList.do");
			alarms.findViewById(R.id.iv_view_search).performClick();
			searchForm(alarms, "TRUCK-302", null, null);
			assertEquals(0, list.getCount()); // the old rows are gone while the new ones load
			relay.release();
			waitFor("page 1 again", () -> list.getCount() == 15);

			// A reply of result 1 is a refusal: the test expects the list to keep its 15 rows and
			// the pull view to stay visible.
			relay.answer("mobile/alarmList.do", 200, "{\"result\":1}");
			pullUp(alarms, list);
			waitFor("the refused page", () -> relay.seen("mobile/alarmList.do").size() == 2);
			// No event marks a refused page, so the test runs the looper for a full second of
			// wall-clock time before checking that nothing changed.
			long end = System.currentTimeMillis() + 1000;
			waitFor("the reply to be handled", () -> System.currentTimeMillis() > end);
			assertEquals(View.VISIBLE, alarms.findViewById(R.id.pull_refresh_view).getVisibility());
			assertEquals(15, list.getCount());
			// With the direct server again, the next pull-up gets the real page 2.
			app.setServer(direct);
			pullUp(alarms, list);
			waitFor("page 2", () -> list.getCount() == 17);

			// Alarm 5 (evidence a5), whose reply here lists a clip and no pictures.
			assertEquals("Overspeed", text(row(list, 15), R.id.item_alarm_type));
			app.setServer(relay.address());
			// The substituted reply points its only video at the a2 clip on the direct server, so
			// the clip can be listed without pictures.
			relay.answer("mobile/fileDownload.do", 200,
					"{\"result\":\"0\",\"video\":[\"http://" + serverText() + "/evidence/a2/clip1.mp4\"]}");
			list.performItemClick(row(list, 15), 15, 15);
			AlarmInfoActivity info = Robolectric.buildActivity(AlarmInfoActivity.class,
					shadowOf(alarms).getNextStartedActivity()).setup().get();
			ListView videos = info.findViewById(R.id.listView_video);
			waitFor("the clip", () -> videos.getCount() == 1);
			assertEquals("clip1.mp4", text(row(videos, 0), R.id.item_file_title));
			assertEquals(View.VISIBLE, info.findViewById(R.id.ll_video_group).getVisibility());
			// With no pictures listed, the whole picture group is hidden.
			assertEquals(View.GONE, info.findViewById(R.id.ll_img_group).getVisibility());
		} finally {
			relay.stop();
		}
	}

	@Test
	public void anEmptyAlarmSearchShowsTheBlankView() {
		AlarmListActivity alarms = openAlarmList(loginAsAdmin());
		alarms.findViewById(R.id.iv_view_search).performClick();
		searchForm(alarms, "BUS-102", null, null); // no alarms today
		TextView tip = alarms.findViewById(R.id.tv_blank_tip);
		waitFor("the blank view", () -> tip.getText().toString().equals(alarms.getString(R.string.string_no_data)));
		// An empty result hides the pulling list entirely, leaving only the blank tip.
		assertEquals(View.GONE, alarms.findViewById(R.id.pull_refresh_view).getVisibility());
	}

	/** A refused connection is retried once; a second connect replaces the open client and its connection. */
	@Test
	public void alarmPushRetriesOnceAndKeepsOneConnection() throws Exception {
		// The list is synchronized because the retry may be posted from whichever thread handles
		// the failed connect.
		List<Message> retries = Collections.synchronizedList(new ArrayList<>());
		// Every post and sendMessage on a Handler goes through sendMessageAtTime, so this override
		// counts each retry without ever running it.
		JWebSocketClient.setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				retries.add(msg); // counted, not run
				return true;
			}
		});
		CountDownLatch started = new CountDownLatch(1);
		// Port 0 picks a free port, and the latch released in onStart tells the test that the
		// server is listening before getPort is read.
		WebSocketServer push = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
			public void onStart() {
				started.countDown();
			}
			public void onOpen(WebSocket conn, ClientHandshake handshake) {
			}
			public void onMessage(WebSocket conn, String message) {
			}
			public void onClose(WebSocket conn, int code, String reason, boolean remote) {
			}
			public void onError(WebSocket conn, Exception e) {
			}
		};
		// Binding and then closing a ServerSocket yields a port where nothing listens, so the
		// connect is refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			JWebSocketClient.WS_SERVER_IP = "127.0.0.1";
			JWebSocketClient.WS_SERVER_PORT = "" + closed.getLocalPort();
		}
		try {
			JWebSocketClient.connectWebSocket();
			// One refused connect must post exactly one retry.
			assertEquals(1, retries.size());

			retries.clear();
			push.start();
			assertTrue(started.await(10, TimeUnit.SECONDS));
			JWebSocketClient.WS_SERVER_PORT = "" + push.getPort();
			JWebSocketClient.connectWebSocket();
			// A second connect while the first is open must not add another connection.
			JWebSocketClient.connectWebSocket();
			waitFor("one connection", () -> push.getConnections().size() == 1);
			// A second of looper time lets any timers run before checking again that there is
			// still one connection and no retry.
			idleFor(1000);
			assertEquals(1, push.getConnections().size());
			assertEquals(0, retries.size());
		} finally {
			// The client state is static, so it is cleared here or the next test would inherit the
			// open client.
			JWebSocketClient.closeWebSocket(false);
			JWebSocketClient.removeConnect();
			push.stop(1000);
		}
	}

	/** Each alarm notification opens its own alarm, not the newest one. */
	@Test
	public void eachAlarmNotificationOpensItsOwnAlarm() throws Exception {
		JWebSocketClient.sendWarningNotification(app(), "{\"id\":\"31\",\"plateIDNO\":\"BUS-101\",\"status\":\"Overspeed\"}", "alarm");
		// The two alarms differ in id, plate and status, so opening the wrong one would show the
		// other status.
		JWebSocketClient.sendWarningNotification(app(), "{\"id\":\"32\",\"plateIDNO\":\"TRUCK-302\",\"status\":\"Fatigue\"}", "alarm");
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = shadowOf(manager).getAllNotifications();
		assertEquals(2, shown.size());
		for (Notification n : shown) {
			String status = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
			n.contentIntent.send();
			// getNextStartedActivity removes the intent it returns, so each pass reads the
			// activity started by that notification's own send.
			Intent opened = shadowOf((Application) app()).getNextStartedActivity();
			assertEquals(AlarmInfoActivity.class.getName(), opened.getComponent().getClassName());
			// The status in the opened AlarmBean must match the notification's text, proving each
			// pending intent carries its own alarm.
			assertEquals(status, ((AlarmBean) opened.getSerializableExtra("alarmBean")).getStatus());
		}
	}

	static AlarmListActivity openAlarmList(MainActivity main) {
		// Tab 4 is the settings screen, whose alarm-list entry records the intent that the list
		// activity is built from.
		Activity setting = showTab(main, 4);
		setting.findViewById(R.id.ll_set_alarm_list).performClick();
		return Robolectric.buildActivity(AlarmListActivity.class, shadowOf(setting).getNextStartedActivity()).setup().get();
	}

	/** Searches today's alarms of a vehicle and waits for the count of rows. */
	private static ListView searchAlarms(AlarmListActivity alarms, String vehicle, int rows) {
		alarms.findViewById(R.id.iv_view_search).performClick();
		searchForm(alarms, vehicle, null, null);
		ListView list = alarms.findViewById(R.id.lv_view_data);
		waitFor(vehicle + "'s alarms", () -> list.getCount() == rows);
		return list;
	}

	/** Taps the row's handle button and answers the dialog with the given button. */
	private static void handle(ListView list, int position, int button) {
		// The flag column doubles as the handle button, and its dialog offers confirm and cancel
		// buttons.
		row(list, position).findViewById(R.id.item_alarm_flag).performClick();
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
	}

	/** The row view shown for a position (scrolled to). */
	static View row(ListView list, int position) {
		list.setSelection(position);
		// Idling the looper lets the list lay out after the scroll; a ListView has children only
		// for its visible rows, hence the offset from the first visible position.
		shadowOf(Looper.getMainLooper()).idle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Scrolls to the end of the list and drags it up, as a finger pulls for the next page. */
	private static void pullUp(Activity alarms, ListView list) {
		// Scrolling to the last row first puts the list at its end, where an upward drag asks for
		// the next page.
		row(list, list.getCount() - 1);
		View pull = alarms.findViewById(R.id.pull_refresh_view);
		long t = SystemClock.uptimeMillis();
		// The drag goes down at y 400, makes a small move to 380, jumps to 100 (300 px up in all)
		// and lifts at 100; the events are 10 ms apart, share down time t, and keep x at 100.
		float[] ys = {400, 380, 100, 100};
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < ys.length; i++) {
			MotionEvent e = MotionEvent.obtain(t, t + i * 10, actions[i], 100, ys[i], 0);
			pull.dispatchTouchEvent(e);
			// Each obtained event is recycled back to MotionEvent's pool once dispatched.
			e.recycle();
		}
	}
}
