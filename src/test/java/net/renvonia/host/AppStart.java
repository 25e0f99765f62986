/*
 * Runs the app from its login screen under Robolectric and saves each screen reached. When the
 * app.server, app.account and app.password properties are all set, it taps save and builds the
 * splash screen from the intent the login started for a result. It idles the main looper until the
 * splash finishes, then hands the splash's result back to the login. If the login then starts the
 * main screen, that is built too. save draws a window's decor view into a bitmap and writes it as
 * a PNG under target/.
 */
package net.renvonia.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.icarvisions.iCarView.R;

import java.io.FileOutputStream;

import net.renvonia.cmsv6.view.LoginActivity;
import net.renvonia.cmsv6.view.MainActivity;
import net.renvonia.cmsv6.view.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the app under Robolectric, its host here, from its launcher (scripts/start.sh runs it). With
 * -Dapp.server, -Dapp.account and -Dapp.password it logs in as a user would. Each screen is saved to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		String server = System.getProperty("app.server");
		String account = System.getProperty("app.account");
		String password = System.getProperty("app.password");
		// A server alone only fills its field, so the login screenshot shows it.
		if (server != null) {
			((EditText) login.findViewById(R.id.login_edittext_server)).setText(server);
		}
		save(login, "app-login");
		// Without all three properties only the login screen is saved.
		if (server == null || account == null || password == null) {
			return;
		}
		((EditText) login.findViewById(R.id.login_editview_account)).setText(account);
		((EditText) login.findViewById(R.id.login_edittext_pwd)).setText(password);
		login.findViewById(R.id.lyLogin_lySave).performClick();
		ShadowActivity.IntentForResult toSplash = shadowOf(login).getNextStartedActivityForResult();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, toSplash.intent).setup().get();
		// At most 2000 rounds of idle plus a 10 ms sleep, about 20 s, for the splash to finish.
		for (int i = 0; i < 2000 && !splash.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		save(splash, "app-splash");
		// Passing the splash's result back runs the login's result handling, which decides whether
		// to start the main screen.
		shadowOf(login).receiveResult(toSplash.intent, shadowOf(splash).getResultCode(), shadowOf(splash).getResultIntent());
		Intent toMain = shadowOf(login).getNextStartedActivity();
		// Null when the login started nothing after the splash, and then no main screen is saved.
		if (toMain != null) {
			MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			save(main, "app-main");
		}
	}

	private static void save(Activity activity, String name) throws Exception {
		View decor = activity.getWindow().getDecorView();
		// The decor must already be laid out; Bitmap.createBitmap throws for a zero width or
		// height.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The target directory must exist, or the stream can't be opened.
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved target/" + name + ".png");
	}
}
