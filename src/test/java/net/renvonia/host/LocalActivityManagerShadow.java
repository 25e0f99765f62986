/*
 * Keeps one controller per embedded id, built on its first startActivity and reused after that,
 * and records each controller's lifecycle level so that moveTo can step it from there to the level
 * asked for. Resume and pause reach only the current activity, while stop and destroy reach every
 * launched one.
 */
package net.renvonia.host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Implementation;

/**
 * The host's part of LocalActivityManager, which Robolectric's ActivityThread can't do: each embedded
 * activity (a tab's content) is started by an ActivityController and brought to its group's state, as
 * Android's single-mode manager does: a new activity is created and started, the current one is
 * resumed on dispatchResume and paused on dispatchPause, and all are stopped on dispatchStop.
 */
@Implements(LocalActivityManager.class)
public class LocalActivityManagerShadow {

	/**
	 * These levels are ordered, because moveTo compares them by size.
	 */
	private static final int CREATED = 1;
	private static final int STARTED = 2;
	private static final int RESUMED = 3;

	/**
	 * Insertion order sets the order in which dispatchStop and dispatchDestroy visit the
	 * activities.
	 */
	private final Map<String, ActivityController<? extends Activity>> started = new LinkedHashMap<>();
	private final Map<ActivityController<? extends Activity>, Integer> states = new HashMap<>();
	private ActivityController<? extends Activity> current;
	private int groupState = CREATED;

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		ActivityController<? extends Activity> c = started.get(id);
		boolean launched = c == null;
		if (launched) {
			try {
				// An unknown class name becomes IllegalArgumentException, and a class that isn't
				// an Activity fails in asSubclass with ClassCastException.
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				c = Robolectric.buildActivity(type, intent).create().start().postCreate(null);
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(e);
			}
			started.put(id, c);
			states.put(c, STARTED);
		}
		// Switching ids in a resumed group drops the old current activity to started and leaves it
		// there.
		if (current != null && current != c && groupState == RESUMED) {
			moveTo(current, STARTED);
		}
		current = c;
		// A reused id follows the group either way: in a CREATED group, a started activity is
		// stopped.
		if (!launched || groupState == RESUMED) { // a launch goes no lower than started
			moveTo(c, groupState);
		}
		return c.get().getWindow();
	}

	/**
	 * Takes at most two steps: CREATED to RESUMED restarts then resumes, RESUMED to CREATED pauses
	 * then stops, and CREATED to STARTED only restarts.
	 */
	private void moveTo(ActivityController<? extends Activity> c, int state) {
		int now = states.get(c);
		if (now == CREATED && state > CREATED) {
			c.restart();
		} else if (now == RESUMED && state < RESUMED) {
			c.pause();
		}
		if (now < RESUMED && state == RESUMED) {
			c.resume();
		} else if (now > CREATED && state == CREATED) {
			c.stop();
		}
		states.put(c, state);
	}

	@Implementation
	protected Activity getActivity(String id) {
		ActivityController<? extends Activity> c = started.get(id);
		return c == null ? null : c.get();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return current == null ? null : current.get();
	}

	@Implementation
	protected void dispatchCreate(Bundle state) {
		groupState = CREATED;
	}

	@Implementation
	protected Bundle saveInstanceState() {
		return null;
	}

	@Implementation
	protected void dispatchResume() {
		groupState = RESUMED;
		if (current != null) {
			moveTo(current, RESUMED);
		}
	}

	@Implementation
	protected void dispatchPause(boolean finishing) {
		groupState = STARTED;
		if (current != null) {
			moveTo(current, STARTED);
		}
	}

	@Implementation
	protected void dispatchStop() {
		groupState = CREATED;
		for (ActivityController<? extends Activity> c : started.values()) {
			moveTo(c, CREATED);
		}
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		for (ActivityController<? extends Activity> c : started.values()) {
			c.destroy();
		}
		// With the maps cleared, a later startActivity for the same id builds a new controller.
		started.clear();
		states.clear();
		current = null;
	}
}
