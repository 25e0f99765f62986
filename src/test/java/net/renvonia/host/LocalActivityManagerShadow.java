package net.renvonia.host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Implementation;

/**
 * The host's part of LocalActivityManager, which Robolectric's ActivityThread can't do: each embedded
 * activity (a tab's content) is started by an ActivityController and follows its group's lifecycle.
 */
@Implements(LocalActivityManager.class)
public class LocalActivityManagerShadow {

	private final Map<String, ActivityController<? extends Activity>> started = new LinkedHashMap<>();
	private ActivityController<? extends Activity> current;
	private boolean resumed;

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		ActivityController<? extends Activity> c = started.get(id);
		if (c == null) {
			try {
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				c = Robolectric.buildActivity(type, intent).create().start().postCreate(null);
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(e);
			}
			started.put(id, c);
		}
		if (current != c) {
			if (current != null && resumed) {
				current.pause();
			}
			current = c;
			resumed = false;
		}
		if (!resumed) {
			c.resume();
			resumed = true;
		}
		return c.get().getWindow();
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
	}

	@Implementation
	protected Bundle saveInstanceState() {
		return null;
	}

	@Implementation
	protected void dispatchResume() {
		if (current != null && !resumed) {
			current.resume();
			resumed = true;
		}
	}

	@Implementation
	protected void dispatchPause(boolean finishing) {
		if (current != null && resumed) {
			current.pause();
			resumed = false;
		}
	}

	@Implementation
	protected void dispatchStop() {
		for (ActivityController<? extends Activity> c : started.values()) {
			c.stop();
		}
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		for (ActivityController<? extends Activity> c : started.values()) {
			c.destroy();
		}
		started.clear();
		current = null;
	}
}
