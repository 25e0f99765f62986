package net.renvonia.cmsv6;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.icarvisions.iCarView.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.renvonia.cmsv6.adapter.DeviceListAdapter;
import net.renvonia.cmsv6.model.ListNode;
import net.renvonia.cmsv6.util.Constant;
import net.renvonia.cmsv6.view.DeviceListActivity;
import net.renvonia.cmsv6.view.LoginActivity;
import net.renvonia.cmsv6.view.MainActivity;
import net.renvonia.cmsv6.view.SplashActivity;
import net.renvonia.cmsv6.view.TrackSearchActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import platformstub.PlatformServer;

/**
 * Runs the app as Android would under Robolectric, against the platform stand-in (stubs/server),
 * which each test starts on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected static final String PREFS = "com.babelstart.cmsv6";
	protected PlatformServer server;

	/** true: the stand-in answers as an "808gps" platform. */
	protected boolean mode808() {
		return false;
	}

	@Before
	public void startPlatform() throws Exception {
		server = PlatformServer.start(0, new File("stubs/server/data"), mode808());
		// No geocoding service can be reached from here.
		prefs().edit().putBoolean("geo_address", false).commit();
	}

	@After
	public void stopPlatform() {
		server.stop();
		Constant.isSSL = false;
	}

	protected String serverText() {
		return "127.0.0.1:" + server.port();
	}

	protected static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	protected static android.content.SharedPreferences prefs() {
		return app().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** Runs the main looper (and the background work it waits for) until the condition holds. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	/** Lets the app's timers run: advances the main looper's clock. */
	protected static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected LoginActivity startLogin() {
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/** Presses login and runs the splash it starts until it finishes; returns the splash. */
	protected SplashActivity pressLogin(LoginActivity login) {
		login.findViewById(R.id.lyLogin_lySave).performClick();
		ShadowActivity.IntentForResult toSplash = shadowOf(login).getNextStartedActivityForResult();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, toSplash.intent).setup().get();
		waitFor("the splash to finish", splash::isFinishing);
		shadowOf(login).receiveResult(toSplash.intent, shadowOf(splash).getResultCode(),
				shadowOf(splash).getResultIntent());
		return splash;
	}

	/** Logs in from the launcher and starts the main screen as Android would. */
	protected MainActivity login(String account, String password) {
		LoginActivity login = startLogin();
		type(login, R.id.login_editview_account, account);
		type(login, R.id.login_edittext_pwd, password);
		type(login, R.id.login_edittext_server, serverText());
		pressLogin(login);
		Intent toMain = shadowOf(login).getNextStartedActivity();
		if (toMain == null) {
			fail("login did not open the main screen");
		}
		return Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
	}

	protected MainActivity loginAsAdmin() {
		return login("admin", "admin");
	}

	/** Switches the main screen to a tab and returns the activity shown in it. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T showTab(MainActivity main, int index) {
		main.getTabHost().setCurrentTab(index);
		shadowOf(Looper.getMainLooper()).idle();
		return (T) main.getLocalActivityManager().getCurrentActivity();
	}

	/** Starts the activity that `from` asked for with startActivityForResult. */
	protected static <T extends Activity> ActivityController<T> startRequested(Activity from, Class<T> type) {
		ShadowActivity.IntentForResult next = shadowOf(from).peekNextStartedActivityForResult();
		if (next == null || !next.intent.getComponent().getClassName().equals(type.getName())) {
			fail(from.getClass().getSimpleName() + " did not start " + type.getSimpleName());
		}
		return Robolectric.buildActivity(type, next.intent).setup();
	}

	/** Hands the result of a finished activity back to the one that started it. */
	protected static void returnResult(Activity from, Activity finished) {
		ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
		shadowOf(from).receiveResult(request.intent, shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Saves what the activity shows to target/screens/name.png (needs native graphics). */
	protected static File screenshot(Activity activity, String name) throws Exception {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/**
	 * Fills the search form (TrackSearchActivity) that `from` opened: picks the vehicle in the device
	 * list, sets begin/end ("HH:mm:ss", null = keep) with the time dialog, presses search and hands
	 * the result back to `from`; returns the finished form.
	 */
	protected static TrackSearchActivity searchForm(Activity from, String vehicle, String begin, String end) {
		TrackSearchActivity search = startRequested(from, TrackSearchActivity.class).get();
		search.findViewById(R.id.track_layout_device).performClick();
		DeviceListActivity devices = startRequested(search, DeviceListActivity.class).get();
		ListView list = devices.findViewById(R.id.device_listview_device);
		waitFor(vehicle + " in the device list", () -> clickRow(list, vehicle));
		returnResult(search, devices);
		setTime(search, R.id.track_layout_begin_time, begin);
		setTime(search, R.id.track_layout_end_time, end);
		search.findViewById(R.id.track_lySearch).performClick();
		returnResult(from, search);
		return search;
	}

	/** Clicks the row named `name`, unfolding groups until it shows; false if it is not there (yet). */
	private static boolean clickRow(ListView list, String name) {
		DeviceListAdapter adapter = (DeviceListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			ListNode node = adapter.getPositionContent(i);
			if (name.equals(node.getName()) || !node.isLeafOrNot() && !node.getExpanded()) {
				list.performItemClick(null, i + 1, 0); // position 0 is the search header
				if (node.isLeafOrNot()) {
					return true;
				}
				i = -1;
			}
		}
		return false;
	}

	private static void setTime(Activity search, int row, String hms) {
		if (hms == null) {
			return;
		}
		search.findViewById(row).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		List<NumberPicker> pickers = new ArrayList<>();
		List<Button> buttons = new ArrayList<>();
		collect(dialog.getWindow().getDecorView(), pickers, buttons);
		String[] parts = hms.split(":");
		for (int i = 0; i < 3; i++) {
			pickers.get(i).setValue(Integer.parseInt(parts[i]));
		}
		buttons.get(buttons.size() - 1).performClick(); // OK
	}

	private static void collect(View view, List<NumberPicker> pickers, List<Button> buttons) {
		if (view instanceof NumberPicker) {
			pickers.add((NumberPicker) view);
		} else if (view instanceof Button) {
			buttons.add((Button) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), pickers, buttons);
			}
		}
	}
}
