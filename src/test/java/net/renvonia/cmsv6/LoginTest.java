/*
 * Exercises the login screen and the splash screen it starts: remembered fields, the history
 * popup, empty-field checks, each failure message, a TLS login, the update offer and the
 * downloaded logo. Robolectric only records started intents, so the helpers build each next
 * activity from the recorded intent. returnResult hands the splash's result back to the login
 * screen, which then opens the main screen, starts the installer or stays. failedLogin reads the
 * splash's error dialog, closes it as a user would and returns its message for comparison with
 * string resources.
 */
package net.renvonia.cmsv6;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.icarvisions.iCarView.R;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.view.LoginActivity;
import net.renvonia.cmsv6.view.MainActivity;
import net.renvonia.cmsv6.view.MonitorActivity;
import net.renvonia.cmsv6.view.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestCase {

	@Test
	public void loginOpensTheMonitorTabAndRemembersThePassword() {
		LoginActivity login = startLogin();
		((CheckBox) login.findViewById(R.id.cb_remember_pwd)).setChecked(true);
		MainActivity main = login(login, "admin", "admin");
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof MonitorActivity);

		// A new login screen reads back what the previous login saved.
		LoginActivity next = startLogin();
		assertEquals("admin", text(next, R.id.login_editview_account));
		assertEquals("admin", text(next, R.id.login_edittext_pwd));
		assertEquals(serverText(), text(next, R.id.login_edittext_server));
		assertTrue(((CheckBox) next.findViewById(R.id.cb_remember_pwd)).isChecked());
	}

	@Test
	public void withoutRememberThePasswordIsNotKept() {
		login(startLogin(), "admin", "admin");
		LoginActivity next = startLogin();
		assertEquals("admin", text(next, R.id.login_editview_account));
		// Without remember, the account is kept but the password field comes back empty and the
		// box unchecked.
		assertEquals("", text(next, R.id.login_edittext_pwd));
		assertFalse(((CheckBox) next.findViewById(R.id.cb_remember_pwd)).isChecked());
	}

	@Test
	public void secureLoginSpeaksTls() throws Exception {
		// The stand-in speaks plain http; this socket notes the first byte the login sends.
		try (ServerSocket tls = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// A one-element array lets the thread report the byte. It stays -1 if nothing was
			// read.
			int[] first = {-1};
			Thread peer = new Thread(() -> {
				try (Socket s = tls.accept()) {
					// Only one byte is read, then the socket closes, so the app sees its
					// connection dropped mid-handshake.
					first[0] = s.getInputStream().read();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			});
			peer.start();
			LoginActivity login = startLogin();
			((CheckBox) login.findViewById(R.id.cb_safety_login)).setChecked(true);
			fill(login, "admin", "admin", "127.0.0.1:" + tls.getLocalPort());
			assertEquals(app().getString(R.string.splash_login_server_error), failedLogin(login));
			// Joining ensures the peer thread has finished writing the byte before it is checked.
			peer.join();
			assertEquals("a TLS handshake record", 0x16, first[0]);
		}
		// The secure-login choice is saved even though the login failed.
		assertTrue(prefs().getBoolean("secure_login", false));
	}

	@Test
	public void historyPopupListsEarlierLoginsAndFillsTheFields() {
		LoginActivity first = startLogin();
		((CheckBox) first.findViewById(R.id.cb_remember_pwd)).setChecked(true);
		// The operator login has remember checked and the admin login does not. The first popup
		// row is the operator entry, with its password.
		login(first, "operator", "operator1");
		login(startLogin(), "admin", "admin");

		LoginActivity login = startLogin();
		login.findViewById(R.id.iv_show).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView list = popup.getContentView().findViewById(R.id.lv_show);
		// Two different accounts give two rows.
		assertEquals(2, list.getAdapter().getCount());
		TextView row = (TextView) list.getAdapter().getView(0, null, list);
		assertEquals("operator", row.getText().toString());
		row.performClick();
		assertEquals("operator", text(login, R.id.login_editview_account));
		assertEquals("operator1", text(login, R.id.login_edittext_pwd));
		assertEquals(serverText(), text(login, R.id.login_edittext_server));
		// Picking the operator row restores that entry's remembered state as well as its fields.
		assertTrue(((CheckBox) login.findViewById(R.id.cb_remember_pwd)).isChecked());
		assertFalse(popup.isShowing());
	}

	@Test
	public void anEmptyFieldIsRefusedWithoutARequest() {
		// Each case blanks one field in turn (account, password, server), and the messages line up
		// with the cases by index.
		String[][] cases = {{"", "admin", serverText()}, {"admin", "", serverText()}, {"admin", "admin", ""}};
		int[] messages = {R.string.login_account_empty, R.string.login_pwd_empty, R.string.login_server_empty};
		for (int i = 0; i < cases.length; i++) {
			LoginActivity login = startLogin();
			fill(login, cases[i][0], cases[i][1], cases[i][2]);
			login.findViewById(R.id.lyLogin_lySave).performClick();
			assertEquals(app().getString(messages[i]), ShadowToast.getTextOfLatestToast());
			// No activity may start when a field is empty.
			assertNull(shadowOf(login).getNextStartedActivityForResult());
		}
	}

	@Test
	public void eachLoginFailureShowsItsMessageAndNoMainScreen() {
		// Each row holds an account, a password, a server and the expected message. Port 1 on
		// loopback is expected to refuse the connection, and "bad server" is not a host and port.
		Object[][] cases = {
				{"nobody", "admin", serverText(), R.string.splash_login_user_error},
				{"admin", "wrong", serverText(), R.string.splash_login_pwd_error},
				{"expired", "expired1", serverText(), R.string.splash_login_user_expired},
				{"norights", "norights1", serverText(), R.string.splash_login_server_no_support},
				{"admin", "admin", "127.0.0.1:1", R.string.splash_login_server_error},
				{"admin", "admin", "bad server", R.string.splash_login_address_error}};
		for (Object[] c : cases) {
			LoginActivity login = startLogin();
			fill(login, (String) c[0], (String) c[1], (String) c[2]);
			// The account and server head the assertion message, so a failure names its case.
			assertEquals(c[0] + "/" + c[2], app().getString((Integer) c[3]), failedLogin(login));
			assertNull(shadowOf(login).getNextStartedActivity());
			assertFalse(login.isFinishing());
		}
	}

	@Test
	public void laterSkipsTheUpdateAndOpensTheMainScreen() {
		// A server version code of 2 makes the splash offer an update, whose message names version
		// 1.1.
		server.setVerCode(2);
		LoginActivity login = startLogin();
		fill(login, "admin", "admin", serverText());
		SplashActivity splash = startSplash(login);
		AlertDialog offer = waitForDialog();
		assertEquals(app().getString(R.string.update_title), shadowOf(offer).getTitle().toString());
		assertTrue(shadowOf(offer).getMessage().toString().contains("1.1"));
		// The negative button is the later choice.
		offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor("the vehicle list", splash::isFinishing);
		// With the update skipped, the splash's result makes the login screen start the main
		// screen.
		returnResult(login, splash);
		Intent toMain = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof MonitorActivity);
	}

	@Test
	public void acceptingTheUpdateDownloadsItAndHandsItToTheInstaller() throws Exception {
		server.setVerCode(2);
		LoginActivity login = startLogin();
		fill(login, "admin", "admin", serverText());
		SplashActivity splash = startSplash(login);
		waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the download", splash::isFinishing);

		// The download is saved under the external storage root, named after the offered version.
		File apk = new File(Environment.getExternalStorageDirectory(), "iCarView-1.1.apk");
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/update/iCarView-1.1.apk").toPath()),
				Files.readAllBytes(apk.toPath()));
		Intent install = shadowOf(splash).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The login screen closes so the installer takes over; no main screen.
		returnResult(login, splash);
		// After the installer intent, the login screen finishes and starts no other screen.
		assertTrue(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void theDownloadedLogoShowsOnTheNextLogin() throws Exception {
		loginAsAdmin();
		File logo = new File(((GViewerApp) app()).getLogoFile());
		// The logo is fetched in the background after login, so the test waits until the file
		// exists.
		waitFor("the logo download", logo::isFile);
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/logo.png").toPath()),
				Files.readAllBytes(logo.toPath()));

		LoginActivity login = startLogin();
		assertShowsLogo(login, R.id.lyLogin_imgLogo);
		// The splash built from the same login screen must show the downloaded logo too.
		assertShowsLogo(startSplash(login), R.id.lySplash_imgLogo);
	}

	private static void assertShowsLogo(Activity activity, int id) {
		// logo.png is 64x64; the built-in icon is 48x48.
		BitmapDrawable shown = (BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable();
		// The cast assumes a BitmapDrawable, and the width tells the downloaded logo from the
		// built-in icon.
		assertEquals(64, shown.getBitmap().getWidth());
	}

	private MainActivity login(LoginActivity login, String account, String password) {
		fill(login, account, password, serverText());
		pressLogin(login);
		Intent toMain = shadowOf(login).getNextStartedActivity();
		// A null intent means the login did not succeed.
		assertNotNull("login did not open the main screen", toMain);
		return Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
	}

	private static void fill(LoginActivity login, String account, String password, String server) {
		type(login, R.id.login_editview_account, account);
		type(login, R.id.login_edittext_pwd, password);
		type(login, R.id.login_edittext_server, server);
	}

	private static String text(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Pressing the login row records an intent, and the splash is built and set up from it.
	 */
	private static SplashActivity startSplash(LoginActivity login) {
		login.findViewById(R.id.lyLogin_lySave).performClick();
		Intent toSplash = shadowOf(login).getNextStartedActivity();
		return Robolectric.buildActivity(SplashActivity.class, toSplash).setup().get();
	}

	private static AlertDialog waitForDialog() {
		// Only the latest alert dialog is examined, and it must also be showing.
		waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Runs a login that fails: returns the splash's message after closing it as the user would. */
	private static String failedLogin(LoginActivity login) {
		SplashActivity splash = startSplash(login);
		AlertDialog error = waitForDialog();
		assertEquals(app().getString(R.string.splash_login_failed), shadowOf(error).getTitle().toString());
		String message = shadowOf(error).getMessage().toString();
		// The positive button closes the error, after which the splash finishes.
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the splash to close", splash::isFinishing);
		returnResult(login, splash);
		return message;
	}
}
