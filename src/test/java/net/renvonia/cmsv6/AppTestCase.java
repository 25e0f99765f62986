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
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.icarvisions.iCarView.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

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
	private MainActivity main;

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
		// Ends the tabs' timers (the monitor's status countdown), which would tick into the next test.
		if (main != null) {
			main.getLocalActivityManager().dispatchDestroy(true);
		}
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
		main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
		return main;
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

	/**
	 * Picks a vehicle in the DeviceListActivity that `from` asked for (by typing its name in the search
	 * box and tapping its row) and hands the result back to `from`.
	 */
	protected static void pickVehicle(Activity from, String name) {
		DeviceListActivity list = startRequested(from, DeviceListActivity.class).get();
		type(list, R.id.device_edittext_search, name);
		ListView rows = list.findViewById(R.id.device_listview_device);
		idleFor(2000);
		waitFor(name + " in the device list", () -> row(rows, name) >= 0);
		tapRow(rows, name);
		returnResult(from, list);
	}

	/** The Google map (the maps stand-in) that the activity's SupportMapFragment R.id.google_map hands out. */
	protected static GoogleMap googleMap(FragmentActivity activity) {
		return googleMap(activity, R.id.google_map);
	}

	/** The Google map that the activity's SupportMapFragment fragmentId hands out. */
	protected static GoogleMap googleMap(FragmentActivity activity, int fragmentId) {
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(fragmentId))
				.getMapAsync(m -> map[0] = m);
		waitFor("the map", () -> map[0] != null);
		return map[0];
	}

	/** The row of the device list whose title is name (list position, header included), or -1. */
	protected static int row(ListView list, String name) {
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.device_item_title);
			if (title != null && title.getText().toString().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/** Taps the device list's row titled name. */
	protected static void tapRow(ListView list, String name) {
		int position = row(list, name);
		if (position < 0) {
			fail("no row " + name);
		}
		list.performItemClick(null, position, position);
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
		pickVehicle(search, vehicle);
		setTime(search, R.id.track_layout_begin_time, begin);
		setTime(search, R.id.track_layout_end_time, end);
		search.findViewById(R.id.track_lySearch).performClick();
		returnResult(from, search);
		return search;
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
