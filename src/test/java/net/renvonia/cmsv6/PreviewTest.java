/*
 * Drives the live video tab: open shows tab 1 and picks a vehicle through the device list as a
 * user does, and the tests then act on the video group's slot views, which the helpers find by id
 * 1000 plus the slot number. A frame is detected by polling a slot for a BitmapDrawable, sound by
 * reading the group's private mRealPlay array, and focus by drawing a slot and sampling its border
 * pixel. Gestures are built from hand-timed MotionEvents. The static slot, visibleSlots and swipe
 * helpers are reused by other test classes; preview and main are set by open, which every test
 * calls first.
 */
package net.renvonia.cmsv6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.icarvisions.iCarView.R;
import com.renvonia.gviewer.NetClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.renvonia.cmsv6.view.MainActivity;
import net.renvonia.cmsv6.view.PreviewActivity;
import net.renvonia.cmsv6.view.VideoGroupLayout;
import net.renvonia.common.play.RealPlay;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Live video (tab 1): choosing a vehicle, play/stop, maximise, paging, snapshot, record, sound, talkback, PTZ. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewTest extends AppTestCase {

	/**
	 * Opaque colour of the focused slot's border, compared with the pixel read by hasFocusBorder.
	 */
	private static final int FOCUS_COLOR = 0xFF00A0E9;

	private MainActivity main;
	private PreviewActivity preview;

	@Test
	public void liveVideoPlaysMaximisesSnapsRecordsAndSounds() throws Exception {
		open(loginAsAdmin(), "BUS-101");
		assertEquals("BUS-101", text(R.id.preview_textview_title));
		waitForFrames(0, 1, 2, 3);
		assertEquals(R.drawable.preview_btn_stop, icon(R.id.preview_toolbar_stop1));
		screenshot(main, "preview-playing");

		// Stopping clears all four slots and switches the button to play; the second click starts
		// them again.
		click(R.id.preview_toolbar_stop1);
		for (int i = 0; i < 4; i++) {
			assertNull(view(i).getDrawable());
		}
		assertEquals(R.drawable.preview_btn_play, icon(R.id.preview_toolbar_stop1));
		click(R.id.preview_toolbar_stop1);
		waitForFrames(0, 1, 2, 3);

		// Double tap: one view fills the group; a swipe steps to the next channel; double tap again: the grid.
		doubleTap(view(1));
		// A double tap maximises slot 1: only it is visible, two pixels narrower than the group.
		assertEquals(Arrays.asList(1), visibleViews());
		assertEquals(group().getWidth() - 2, view(1).getWidth());
		// A 200 px swipe on the maximised view steps to the next channel, slot 2.
		swipe(view(1), 200);
		assertEquals(Arrays.asList(2), visibleViews());
		waitForFrames(2);
		doubleTap(view(2));
		assertEquals(Arrays.asList(0, 1, 2, 3), visibleViews());
		waitForFrames(0, 1, 2, 3);

		File snapshots = emptied(RealPlay.SNAPSHOT_PATH);
		click(R.id.preview_toolbar_capture1);
		// The capture button saves one PNG per playing slot, four here.
		assertEquals(4, snapshots.listFiles((d, n) -> n.endsWith(".png")).length);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app().getString(R.string.preview_capture_save)));

		File records = emptied(RealPlay.RECORD_PATH);
		click(R.id.preview_toolbar_record1);
		assertEquals(R.drawable.preview_btn_record_on, icon(R.id.preview_toolbar_record1));
		// Waiting for two new frames in slot 0 makes sure more than one frame reaches each
		// recording.
		waitForNewFrame(0);
		waitForNewFrame(0);
		click(R.id.preview_toolbar_record1);
		assertEquals(R.drawable.preview_btn_record_off, icon(R.id.preview_toolbar_record1));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app().getString(R.string.preview_record_save)));
		File[] recorded = records.listFiles();
		assertEquals(4, recorded.length);
		// One recorded frame is 8 bytes plus 4 bytes per pixel; a 4 × 2 frame would be 8 + 32 = 40
		// bytes, so a longer file holds more than one frame.
		int frameBytes = 8 + NetClient.VIDEO_WIDTH * NetClient.VIDEO_HEIGHT * 4;
		assertTrue("more than one frame recorded", recorded[0].length() > frameBytes);

		click(R.id.preview_toolbar_sound2);
		assertEquals(R.drawable.preview_btn_sound_open, icon(R.id.preview_toolbar_sound2));
		// Sound goes to the focused slot, which the double taps above moved to slot 2.
		assertEquals(Arrays.asList(2), soundingChannels());
	}

	/** A double tap on a slot that is not the active one makes it the focused, sounding slot. */
	@Test
	public void doubleTapOnAnotherSlotMovesFocusAndSound() {
		open(loginAsAdmin(), "BUS-101");
		waitForFrames(0, 1, 2, 3);
		click(R.id.preview_toolbar_sound2);
		// Before any double tap slot 0 holds the focus border.
		assertTrue(hasFocusBorder(view(0)));

		doubleTap(view(2));
		waitForFrames(2);
		assertTrue("slot 2 focused", hasFocusBorder(view(2)));
		assertEquals(Arrays.asList(2), soundingChannels());

		// Back to the grid: the focus and the sound stay on slot 2.
		doubleTap(view(2));
		waitForFrames(0, 1, 2, 3);
		assertFalse("slot 0 no longer focused", hasFocusBorder(view(0)));
		assertTrue(hasFocusBorder(view(2)));
		assertEquals(Arrays.asList(2), soundingChannels());
	}

	@Test
	public void talkbackUsesTheVideoDeviceAndExcludesSound() {
		open(loginAsAdmin(), "BUS-101");
		waitForFrames(0);

		click(R.id.preview_toolbar_talkback);
		assertEquals(R.drawable.preview_btn_talk_on, icon(R.id.preview_toolbar_talkback));
		// Talkback is started on the vehicle's video device, channel 0.
		assertEquals(Arrays.asList("talk 10001 0"), NetClient.getDeviceLog());

		// Turning sound on ends the talk and sounds slot 0.
		click(R.id.preview_toolbar_sound2);
		assertEquals(R.drawable.preview_btn_talk_off, icon(R.id.preview_toolbar_talkback));
		assertEquals(Arrays.asList("talk 10001 0", "talk end 10001"), NetClient.getDeviceLog());
		assertEquals(Arrays.asList(0), soundingChannels());

		// Starting talk again closes the sound, so no channel sounds.
		click(R.id.preview_toolbar_talkback);
		assertEquals(R.drawable.preview_btn_sound_close, icon(R.id.preview_toolbar_sound2));
		assertEquals(Arrays.asList(), soundingChannels());
		click(R.id.preview_toolbar_talkback);
		assertEquals(R.drawable.preview_btn_talk_off, icon(R.id.preview_toolbar_talkback));
		assertEquals(Arrays.asList("talk 10001 0", "talk end 10001", "talk 10001 0", "talk end 10001"),
				NetClient.getDeviceLog());
	}

	@Test
	public void ptzButtonSendsItsCommandThenStop() {
		open(loginAsAdmin(), "BUS-101");
		waitForFrames(0);
		click(R.id.preview_toolbar_ptz1);
		assertEquals(View.VISIBLE, preview.findViewById(R.id.videoPtzRow1).getVisibility());
		assertEquals(View.VISIBLE, preview.findViewById(R.id.videoPtzRow2).getVisibility());

		View up = preview.findViewById(R.id.preview_ptz_up);
		// Pressing the up button sends its PTZ command; releasing it sends the stop command.
		press(up, MotionEvent.ACTION_DOWN);
		assertEquals(Arrays.asList("ptz 10001 0 2"), NetClient.getDeviceLog());
		press(up, MotionEvent.ACTION_UP);
		assertEquals(Arrays.asList("ptz 10001 0 2", "ptz 10001 0 19"), NetClient.getDeviceLog());
	}

	/** Operator has ,621,622,: watches and listens, but recording (627) and PTZ (626) are refused. */
	@Test
	public void operatorMayWatchAndListenButNotRecordOrSteer() {
		open(login("operator", "operator1"), "BUS-101");
		waitForFrames(0, 1, 2, 3);
		click(R.id.preview_toolbar_sound2);
		assertEquals(Arrays.asList(0), soundingChannels());

		File records = emptied(RealPlay.RECORD_PATH);
		// Without the record right the button only shows a toast, its icon stays off and no file
		// is written.
		click(R.id.preview_toolbar_record1);
		assertEquals(app().getString(R.string.no_privi), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.preview_btn_record_off, icon(R.id.preview_toolbar_record1));
		assertEquals(0, records.listFiles().length);

		// Clears the toasts so the next check cannot pass on the recording refusal.
		ShadowToast.reset();
		click(R.id.preview_toolbar_ptz1);
		assertEquals(app().getString(R.string.no_privi), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, preview.findViewById(R.id.videoPtzRow1).getVisibility());
	}

	// ---- helpers ----

	/** Shows the preview tab and picks the vehicle with its search button, as the user does. */
	private void open(MainActivity main, String vehicle) {
		this.main = main;
		preview = showTab(main, 1);
		idleFor(200);
		click(R.id.preview_iv_search);
		// The device list is asked to show only video-capable, online vehicles.
		Intent asked = shadowOf(preview).peekNextStartedActivityForResult().intent;
		assertTrue(asked.getBooleanExtra("isVideo", false) && asked.getBooleanExtra("isOnline", false));
		// The device list covers the main screen, then the main screen (and its tab) resumes.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		pickVehicle(preview, vehicle);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		idleFor(200);
	}

	private VideoGroupLayout group() {
		return preview.findViewById(R.id.preview_videogroup);
	}

	private ImageView view(int slot) {
		return slot(preview, slot);
	}

	static ImageView slot(Activity preview, int slot) {
		// Slot views carry ids from 1000 upward, one per slot.
		return preview.findViewById(1000 + slot);
	}

	private void click(int id) {
		preview.findViewById(id).performClick();
		// Lets work posted by the click run before the test checks its effect.
		idleFor(10);
	}

	private String text(int id) {
		return ((TextView) preview.findViewById(id)).getText().toString();
	}

	private int icon(int id) {
		return shadowOf(((ImageView) preview.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private void waitForFrames(int... slots) {
		for (int slot : slots) {
			waitFor("a frame in slot " + slot, () -> view(slot).getDrawable() instanceof BitmapDrawable);
		}
	}

	private void waitForNewFrame(int slot) {
		Drawable old = view(slot).getDrawable();
		// Compares drawable identity, so any newly set frame counts even if it looks the same.
		waitFor("a new frame in slot " + slot, () -> view(slot).getDrawable() != old);
	}

	private List<Integer> visibleViews() {
		return visibleSlots(preview);
	}

	static List<Integer> visibleSlots(Activity preview) {
		// First lets pending layout changes from a gesture apply, then scans slots 0 to 31.
		idleFor(200);
		List<Integer> shown = new ArrayList<>();
		for (int i = 0; i < 32; i++) {
			if (slot(preview, i).getVisibility() == View.VISIBLE) {
				shown.add(i);
			}
		}
		return shown;
	}

	private List<Integer> soundingChannels() {
		// The group's players are read by reflection; their index is the slot number.
		RealPlay[] players = ReflectionHelpers.getField(group(), "mRealPlay");
		List<Integer> sounding = new ArrayList<>();
		for (int i = 0; i < players.length; i++) {
			if (players[i].isSounding()) {
				sounding.add(i);
			}
		}
		return sounding;
	}

	/** The focused slot is drawn with a blue border. */
	private boolean hasFocusBorder(View v) {
		idleFor(200);
		// Draws the slot into a bitmap and samples the pixel two in from the left edge at
		// mid-height, where the border is drawn.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b.getPixel(2, v.getHeight() / 2) == FOCUS_COLOR;
	}

	private static File emptied(String path) {
		File dir = new File(path);
		// mkdirs makes sure listFiles returns an array before the old files are deleted.
		dir.mkdirs();
		for (File f : dir.listFiles()) {
			f.delete();
		}
		return dir;
	}

	/** Sends one touch event of a gesture that started at `down`, `at` ms after it. */
	private static void touch(View v, long down, long at, int action, float x) {
		// Every event is at y = 10; its time is down + at, and it is recycled once dispatched.
		MotionEvent e = MotionEvent.obtain(down, down + at, action, x, 10, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private static void press(View v, int action) {
		touch(v, SystemClock.uptimeMillis(), 0, action, 10);
	}

	private static void doubleTap(View v) {
		long t = SystemClock.uptimeMillis();
		touch(v, t, 0, MotionEvent.ACTION_DOWN, 10);
		touch(v, t, 50, MotionEvent.ACTION_UP, 10);
		// Two taps 150 ms apart, each held 50 ms, the second with its own down time.
		touch(v, t + 150, 0, MotionEvent.ACTION_DOWN, 10);
		touch(v, t + 150, 50, MotionEvent.ACTION_UP, 10);
		idleFor(400);
	}

	/** A fast horizontal swipe by dx pixels. */
	static void swipe(View v, float dx) {
		long t = SystemClock.uptimeMillis();
		// Down at x = 10, four moves 10 ms apart each adding a quarter of dx, then up at 10 + dx
		// after 50 ms: for dx 200 the moves go to 60, 110, 160 and 210.
		touch(v, t, 0, MotionEvent.ACTION_DOWN, 10);
		for (int i = 1; i <= 4; i++) {
			touch(v, t, 10 * i, MotionEvent.ACTION_MOVE, 10 + dx * i / 4);
		}
		touch(v, t, 50, MotionEvent.ACTION_UP, 10 + dx);
		idleFor(400);
	}
}
