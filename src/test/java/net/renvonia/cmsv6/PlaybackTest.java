/*
 * Drives the recording tab through Robolectric: each test logs in, shows tab 3 (the recording
 * list), opens the search screen from it, fills the device, date and choice dialogs, and hands the
 * search screen's result back to the list with returnResult. The search helper waits for the
 * list's waiting dialog to close and reads the rows as "channel time" strings, which the tests
 * compare with the files the server offers. Playback tests then tap a row, start the requested
 * playback screen and watch its picture, seek bar and buttons. The helpers act on the fields main
 * and list, so each test sets them first.
 */
package net.renvonia.cmsv6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.icarvisions.iCarView.R;
import com.renvonia.gviewer.NetClient;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.view.MainActivity;
import net.renvonia.cmsv6.view.PlaybackListActivity;
import net.renvonia.cmsv6.view.PlaybackSearchActivity;
import net.renvonia.cmsv6.view.PlaybackVodActivity;
import net.renvonia.common.play.RealPlay;
import net.renvonia.common.util.DateUtil;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Recording search (tab 3) and playback of the files found. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackTest extends AppTestCase {

	private MainActivity main;
	/**
	 * The recording list shown as tab 3; openSearch and search click on it and deliver results to
	 * it, so it must be set before either is called.
	 */
	private PlaybackListActivity list;

	@Test
	public void searchesADevicesRecordingsAndPlaysThem() throws Exception {
		main = loginAsAdmin();
		list = showTab(main, 3);
		PlaybackSearchActivity search = openSearch();
		search.findViewById(R.id.playback_layout_device).performClick();
		pickVehicle(search, "BUS-101");
		assertEquals("BUS-101", text(search, R.id.playback_dev_value));
		search.findViewById(R.id.playback_layout_date).performClick();
		// Pressing OK without turning any wheel keeps the picker's starting day, which the next
		// line expects to be today.
		pressOk(ShadowDialog.getLatestDialog());
		assertEquals(DateUtil.dateSwitchDateString(Calendar.getInstance().getTime()), text(search, R.id.playback_date_value));
		// Row indices of the choice dialogs: location 0, channel row 1 (shown as "Front", as
		// checked below), file type 1.
		choose(search, R.id.playback_layout_location, 0);
		choose(search, R.id.playback_layout_channel, 1);
		choose(search, R.id.playback_layout_file_type, 1);
		assertEquals("Front", text(search, R.id.playback_file_chn_value));
		screenshot(search, "playback-search");
		// Two half-hour files, listed in time order; the first row is the 08:00 one.
		assertEquals(Arrays.asList("Front 08:00:00 - 08:30:00", "Front 08:30:00 - 09:00:00"), search(search));
		screenshot(main, "playback-list");

		ListView rows = list.findViewById(R.id.lyListContent_listView);
		// Position 0 taps the first row, the 08:00:00 file; a null view is enough for the list's
		// item listener here.
		rows.performItemClick(null, 0, 0);
		PlaybackVodActivity vod = startRequested(list, PlaybackVodActivity.class).get();
		ImageView picture = vod.findViewById(R.id.lyPlaybackVod_ivPic);
		SeekBar position = vod.findViewById(R.id.lyPlaybackVod_pos);
		waitFor("a frame", () -> picture.getDrawable() instanceof BitmapDrawable);
		waitFor("the progress to advance", () -> position.getProgress() >= 1);
		// The seek bar counts seconds from the file's start, so the time shown is 08:00:00 plus
		// progress: progress 5 gives 28800 + 5 = 28805 s, shown as 08:00:05.
		assertEquals(DateUtil.secondSwitchHourString(8 * 3600 + position.getProgress()), text(vod, R.id.lyPlaybackVod_tvTime));
		// A tap on the picture brings up the playback control bar.
		tap(picture);
		assertEquals(View.VISIBLE, vod.findViewById(R.id.lyPlaybackVod_playCtrl).getVisibility());
		screenshot(vod, "playback-vod");

		// Seek to 08:10:00, pause, then play on from there.
		seekTo(position, 600);
		waitFor("08:10:00", () -> text(vod, R.id.lyPlaybackVod_tvTime).startsWith("08:10:0"));
		// The first click pauses: the button turns to the play icon and the picture is cleared.
		// The second click resumes, and progress of at least 600 shows it went on from the seek
		// point rather than from 0.
		vod.findViewById(R.id.lyPlaybackVod_bnStop).performClick();
		assertEquals(R.drawable.preview_btn_play, icon(vod, R.id.lyPlaybackVod_bnStop));
		assertEquals(null, picture.getDrawable());
		vod.findViewById(R.id.lyPlaybackVod_bnStop).performClick();
		waitFor("play on from 08:10:00", () -> position.getProgress() >= 600);

		File snapshots = new File(RealPlay.SNAPSHOT_PATH);
		// mkdirs makes sure listFiles returns an array, and the folder is emptied so the one
		// capture is the only file counted below.
		snapshots.mkdirs();
		Arrays.stream(snapshots.listFiles()).forEach(File::delete);
		vod.findViewById(R.id.lyPlaybackVod_bnCapture).performClick();
		File[] shots = snapshots.listFiles();
		assertEquals(1, shots.length);
		// Snapshot names begin with the vehicle name and " - ".
		assertTrue(shots[0].getName().startsWith("BUS-101 - "));
		byte[] png = Files.readAllBytes(shots[0].toPath());
		// The saved PNG is a full frame, as wide as the decoder's video width.
		assertEquals(NetClient.VIDEO_WIDTH, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());

		vod.findViewById(R.id.lyPlaybackVod_bnSound).performClick();
		assertEquals(R.drawable.preview_btn_sound_open, icon(vod, R.id.lyPlaybackVod_bnSound));

		// Two seconds before the end: the next file then plays.
		seekTo(position, position.getMax() - 2);
		waitFor("the next file", () -> text(vod, R.id.lyPlaybackVod_tvTitle).endsWith("08:30:00"));
		waitFor("its first frame", () -> picture.getDrawable() instanceof BitmapDrawable);
	}

	/** The search screen shows the date of the last search; a cancelled one leaves it. */
	@Test
	public void aSearchKeepsItsDateAndAnEmptyOneShowsNoFile() {
		main = loginAsAdmin();
		list = showTab(main, 3);
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		String day = DateUtil.dateSwitchDateString(yesterday.getTime());

		PlaybackSearchActivity search = openSearch();
		search.findViewById(R.id.playback_layout_device).performClick();
		pickVehicle(search, "BUS-101");
		// No recordings exist for yesterday, so the search returns no rows and the list shows its
		// "nothing found" view instead.
		pickDate(search, yesterday);
		assertEquals(day, text(search, R.id.playback_date_value));
		assertEquals(Arrays.asList(), search(search));
		assertEquals(View.VISIBLE, list.findViewById(R.id.lyListContent_lyNull).getVisibility());
		assertEquals(app().getString(R.string.playback_search_null), text(list, R.id.lyListContent_tvNull));

		// A new search screen opens on the date of the last search made.
		search = openSearch();
		assertEquals(day, text(search, R.id.playback_date_value));
		// Picks the day before yesterday, then leaves with the back button; returning that
		// cancelled result must not change the date kept.
		Calendar before = (Calendar) yesterday.clone();
		before.add(Calendar.DATE, -1);
		pickDate(search, before);
		search.findViewById(R.id.playback_back).performClick();
		returnResult(list, search);

		search = openSearch();
		assertEquals(day, text(search, R.id.playback_date_value));
	}

	@Test
	public void aFailedSearchShowsTheErrorView() {
		main = loginAsAdmin();
		list = showTab(main, 3);
		PlaybackSearchActivity search = openSearch();
		search.findViewById(R.id.playback_layout_device).performClick();
		pickVehicle(search, "BUS-101");
		// With the server stopped the search fails: no rows, a failure toast and the list's error
		// view.
		server.stop();
		assertEquals(Arrays.asList(), search(search));
		assertEquals(app().getString(R.string.playback_search_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, list.findViewById(R.id.lyListContent_lyError).getVisibility());
	}

	/** A 1078 device (VAN-401, type 6) is searched its own way, at the location chosen: the server's one file. */
	@Test
	public void a1078DeviceIsSearchedAtTheChosenLocation() {
		main = loginAsAdmin();
		list = showTab(main, 3);
		PlaybackSearchActivity search = openSearch();
		search.findViewById(R.id.playback_layout_device).performClick();
		pickVehicle(search, "VAN-401");
		// Location row 1 is the server, as the label shows; that search returns the single CH1
		// file.
		choose(search, R.id.playback_layout_location, 1);
		assertEquals(app().getString(R.string.playback_loc_server), text(search, R.id.playback_loc_value));
		assertEquals(Arrays.asList("CH1 08:30:00 - 09:00:00"), search(search));
	}

	/** Playing needs privilege 621: the list refuses the tap, and the playback screen closes without playing. */
	@Test
	public void withoutVideoPrivilegeNothingPlays() {
		main = login("operator", "operator1");
		list = showTab(main, 3);
		PlaybackSearchActivity search = openSearch();
		search.findViewById(R.id.playback_layout_device).performClick();
		pickVehicle(search, "BUS-101");
		choose(search, R.id.playback_layout_channel, 1);
		// With channel row 1 chosen the operator's search returns three rows.
		assertEquals(3, search(search).size());
		ListView rows = list.findViewById(R.id.lyListContent_listView);
		// This tap happens while the operator still has the right to play, so it requests the
		// playback screen.
		rows.performItemClick(null, 0, 0);

		// The rights change before the playback screen starts: the user now lacks 621.
		((GViewerApp) app()).setPriviUserVal(",622,");
		rows.performItemClick(null, 1, 1);
		assertEquals(app().getString(R.string.no_privi), ShadowToast.getTextOfLatestToast());
		// Starts the screen the first tap asked for; it runs under the new rights.
		PlaybackVodActivity vod = startRequested(list, PlaybackVodActivity.class).get();
		// One request is taken from the queue; the one after it must not be the playback screen,
		// so the refused tap at 184 asked for nothing of that class.
		shadowOf(list).getNextStartedActivityForResult();
		assertTrue("the refused tap started nothing", !PlaybackVodActivity.class.getName().equals(
				shadowOf(list).peekNextStartedActivityForResult().intent.getComponent().getClassName()));
		// The playback screen finishes itself, leaves the play icon showing and never sets a
		// title.
		assertTrue(vod.isFinishing());
		assertEquals(R.drawable.preview_btn_play, icon(vod, R.id.lyPlaybackVod_bnStop));
		assertEquals("", text(vod, R.id.lyPlaybackVod_tvTitle));
	}

	// ---- helpers ----

	private PlaybackSearchActivity openSearch() {
		// The search icon on the list asks for the search screen, which is then started from that
		// request.
		list.findViewById(R.id.playback_iv_search).performClick();
		return startRequested(list, PlaybackSearchActivity.class).get();
	}

	/** Presses search, hands the result to the list and returns its rows once the search has ended. */
	private List<String> search(PlaybackSearchActivity search) {
		// The search button finishes the search screen; returnResult gives its result to the list,
		// which then starts the search and shows a waiting dialog.
		search.findViewById(R.id.playback_lySearch).performClick();
		assertTrue(search.isFinishing());
		returnResult(list, search);
		Dialog waiting = ShadowDialog.getLatestDialog();
		assertTrue(waiting.isShowing());
		// Lets the looper run 200 ms per check until the waiting dialog has closed.
		waitFor("the search to end", () -> {
			idleFor(200);
			return !waiting.isShowing();
		});
		ListView rows = list.findViewById(R.id.lyListContent_listView);
		List<String> shown = new ArrayList<>();
		// The list view is only read while visible; when the empty or error view shows instead, an
		// empty list is returned.
		if (rows.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < rows.getAdapter().getCount(); i++) {
				// A null convertView makes the adapter build a fresh row for each position.
				View row = rows.getAdapter().getView(i, null, rows);
				shown.add(text(row, R.id.playback_item_channel) + " " + text(row, R.id.playback_item_time));
			}
		}
		return shown;
	}

	/** Opens a choice dialog of the search screen and taps one of its rows. */
	private static void choose(Activity search, int layout, int row) {
		search.findViewById(layout).performClick();
		// The latest alert dialog is the choice list just opened; clickOnItem taps the given row.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
	}

	/** Sets the date picker's wheels to the day and presses OK. */
	private static void pickDate(Activity search, Calendar day) {
		search.findViewById(R.id.playback_layout_date).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		List<NumberPicker> wheels = new ArrayList<>();
		// The wheels are collected in layout order: year, month, day.
		collect(picker.getWindow().getDecorView(), NumberPicker.class, wheels);
		wheels.get(0).setValue(day.get(Calendar.YEAR));
		// Calendar.MONTH counts from 0, the wheel from 1: March is 2 in the calendar and 3 on the
		// wheel.
		wheels.get(1).setValue(day.get(Calendar.MONTH) + 1);
		wheels.get(2).setValue(day.get(Calendar.DAY_OF_MONTH));
		pressOk(picker);
	}

	private static void pressOk(Dialog dialog) {
		List<Button> buttons = new ArrayList<>();
		collect(dialog.getWindow().getDecorView(), Button.class, buttons);
		for (Button b : buttons) {
			// Buttons are told apart by their text, matched against the platform's OK string; no
			// match ends in an AssertionError.
			if (b.getText().toString().equals(app().getString(android.R.string.ok))) {
				b.performClick();
				return;
			}
		}
		throw new AssertionError("no OK button");
	}

	private static <T extends View> void collect(View v, Class<T> type, List<T> found) {
		// Visits the view before its children, depth first, so found keeps layout order.
		if (type.isInstance(v)) {
			found.add(type.cast(v));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), type, found);
			}
		}
	}

	/** Drags the seek bar's thumb to a position. */
	private static void seekTo(SeekBar bar, int progress) {
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		// Calling the start and stop tracking callbacks around setProgress makes the change look
		// like a user drag to the listener, not only a progress change.
		listener.onStartTrackingTouch(bar);
		bar.setProgress(progress);
		listener.onStopTrackingTouch(bar);
	}

	private static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at (20, 20), then 400 ms of looper time so handlers posted
		// on a delay can run.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
		idleFor(400);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static int icon(Activity a, int id) {
		// Returns the resource id the button's current drawable was created from, so icon states
		// compare as ids.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
