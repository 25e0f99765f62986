/*
 * Drives the driver screens end to end under Robolectric. The test logs in as admin, opens the
 * driver list from tab 4 and filters it by typing in the search box. It then opens a driver's info
 * screen, uploads a portrait taken through a fake camera and checks the picture the platform
 * serves back. takePhoto plays the camera app: a new MediaHost registered as the media store
 * records the file path the app inserts, and takePhoto writes a one-colour JPEG there before
 * returning RESULT_OK. The other tests cover a refused list request, an upload answered after its
 * screen is gone, and pictures that cannot be read or copied.
 */
package net.renvonia.cmsv6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.icarvisions.iCarView.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Date;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.bean.DriverBean;
import net.renvonia.cmsv6.util.AppConfigs;
import net.renvonia.cmsv6.view.DriverInfoActivity;
import net.renvonia.cmsv6.view.DriverListActivity;
import net.renvonia.cmsv6.view.ui.ProgressDialog;
import net.renvonia.common.http.AsyncHttpClient;
import net.renvonia.common.util.DateUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics give Bitmap real pixel data, so JPEG compression, decoding and getPixel behave
 * as on a device, which the colour checks and screenshots rely on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DriverTest extends AppTestCase {

	@Test
	public void driverListSearchInfoAndPortraitUpload() throws Exception {
		// showTab returns the activity hosted in tab 4, whose driver picture entry openDriverList
		// clicks.
		Activity setting = showTab(loginAsAdmin(), 4);
		DriverListActivity drivers = openDriverList(setting);
		ListView list = drivers.findViewById(R.id.lv_driver_list);
		// The list loads asynchronously. The fresh list later relies on the same four drivers in
		// the same order.
		waitFor("the drivers", () -> list.getCount() == 4);
		screenshot(drivers, "driver_list");
		type(drivers, R.id.et_search_driver, "Zhang");
		// Idling for 2000 ms gives the filter time to run before the count is read.
		idleFor(2000);
		assertEquals(1, list.getCount());
		assertEquals("Zhang Min", name(list, 0));
		// A second query replaces the first. Here the code IC0004 must bring Zhao Lei to the top
		// row, so the search matches more than names.
		type(drivers, R.id.et_search_driver, "IC0004");
		idleFor(2000);
		assertEquals("Zhao Lei", name(list, 0));

		// The click only records the start intent in Robolectric, so the info activity is built by
		// hand from that intent.
		list.performItemClick(AlarmTest.row(list, 0), 0, 0);
		DriverInfoActivity info = Robolectric.buildActivity(DriverInfoActivity.class,
				shadowOf(drivers).getNextStartedActivity()).setup().get();
		assertEquals("Zhao Lei", ((TextView) info.findViewById(R.id.tv_driver_info_name)).getText().toString());
		assertEquals("TRUCK-302", ((TextView) info.findViewById(R.id.tv_driver_info_plate_number)).getText().toString());
		screenshot(info, "driver_info");

		// A photo, then a second one (the dialog shows each), submitted.
		Dialog dialog = takePhoto(info, Color.RED);
		assertEquals(Color.RED, shownColour(dialog));
		dialog.findViewById(R.id.btn_img_cancel).performClick();
		// The resized copy's file name carries the time to the second, as the last test's
		// id_time.png names show. Waiting for the clock to tick keeps the second photo from
		// reusing the first one's name.
		String second = DateUtil.dateSwitchStringEx(new Date());
		waitFor("a new second for the next file name", () -> !second.equals(DateUtil.dateSwitchStringEx(new Date())));
		dialog = takePhoto(info, Color.BLUE);
		assertEquals(Color.BLUE, shownColour(dialog));
		// Cancel discarded the red photo, so confirming here must send the blue one.
		dialog.findViewById(R.id.btn_img_confirm).performClick();
		// The wait ends only when the upload's success toast is the latest toast.
		waitFor("the upload", () -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));

		// The platform's driver 4 now has the portrait, served as the picture that was sent.
		DriverListActivity fresh = openDriverList(setting);
		ListView freshList = fresh.findViewById(R.id.lv_driver_list);
		waitFor("the fresh list", () -> freshList.getCount() == 4);
		// Item 3 is the fourth driver, the one whose info screen took the photo. Its portrait is a
		// server-relative path appended to the host and port from serverText().
		String portrait = ((DriverBean) freshList.getAdapter().getItem(3)).getPortrait();
		try (InputStream in = new URL("http://" + serverText() + portrait).openStream()) {
			Bitmap sent = BitmapFactory.decodeStream(in);
			// The centre pixel is rounded first, because JPEG recompression shifts the colour
			// slightly.
			assertEquals(Color.BLUE, near(sent.getPixel(sent.getWidth() / 2, sent.getHeight() / 2)));
		}
	}

	@Test
	public void aFailedDriverListClosesItsProgressDialog() {
		Activity setting = showTab(loginAsAdmin(), 4);
		AsyncHttpClient.getCookieStore().clear(); // the platform now refuses the session
		DriverListActivity drivers = openDriverList(setting);
		// The progress dialog is the latest one as soon as the list screen has started its
		// request.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		// On failure the dialog must close by itself, the list must stay empty and the failure
		// toast must show.
		waitFor("the progress dialog to close", () -> !progress.isShowing());
		assertEquals(0, ((ListView) drivers.findViewById(R.id.lv_driver_list)).getCount());
		assertEquals("加载失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anUploadFailingAfterTheScreenClosedAsksNothing() throws Exception {
		Activity setting = showTab(loginAsAdmin(), 4);
		DriverListActivity drivers = openDriverList(setting);
		ListView list = drivers.findViewById(R.id.lv_driver_list);
		waitFor("the drivers", () -> list.getCount() == 4);
		list.performItemClick(AlarmTest.row(list, 0), 0, 0);
		ActivityController<DriverInfoActivity> info = Robolectric.buildActivity(DriverInfoActivity.class,
				shadowOf(drivers).getNextStartedActivity()).setup();
		// The relay sits in front of the test server's port, so single replies can be replaced or
		// held back.
		Relay relay = new Relay(server.port());
		try {
			((GViewerApp) app()).setServer(relay.address());
			// The portrait request is set to fail with a 500 and is also held, so the failure
			// arrives only after release, once the screen is gone.
			relay.answer("driver/portrait.do", 500, "");
			relay.hold("driver/portrait.do");
			takePhoto(info.get(), Color.GREEN).findViewById(R.id.btn_img_confirm).performClick();
			Dialog progress = ShadowDialog.getLatestDialog();
			info.get().finish(); // the user leaves while the picture is on its way
			// The lifecycle is driven through to destroyed, so the reply lands on a dead activity.
			info.pause().stop().destroy();
			relay.release();
			waitFor("the refused upload", () -> relay.answered() == 1);
			long end = System.currentTimeMillis() + 1000;
			// A fixed second of waiting gives the reply handler time to run. Any dialog it showed
			// would replace the latest one.
			waitFor("the reply to be handled", () -> System.currentTimeMillis() > end);
			assertSame(progress, ShadowDialog.getLatestDialog()); // no retry dialog
		} finally {
			// The relay is stopped even when an assertion fails.
			relay.stop();
		}
	}

	@Test
	public void aPictureThatCannotBeReadOrSavedOpensNoPreview() throws Exception {
		DriverListActivity drivers = openDriverList(showTab(loginAsAdmin(), 4));
		ListView list = drivers.findViewById(R.id.lv_driver_list);
		waitFor("the drivers", () -> list.getCount() == 4);
		list.performItemClick(AlarmTest.row(list, 0), 0, 0);
		DriverInfoActivity info = Robolectric.buildActivity(DriverInfoActivity.class,
				shadowOf(drivers).getNextStartedActivity()).setup().get();
		// Any dialog opened after this point would make the latest dialog differ from this one.
		Dialog before = ShadowDialog.getLatestDialog();

		// picked from the gallery: a file that is no picture
		File notes = new File(app().getCacheDir(), "notes.jpg");
		// The file has a .jpg name but text contents, so it cannot be decoded as an image.
		Files.write(notes.toPath(), "no picture".getBytes("UTF-8"));
		shadowOf((Application) app()).grantPermissions(Manifest.permission.CAMERA);
		// The gallery Uri is later resolved through MediaHost, whose query answers with this path
		// in the DATA column.
		MediaHost media = Robolectric.setupContentProvider(MediaHost.class, MediaStore.AUTHORITY);
		media.data = notes.getPath();
		info.findViewById(R.id.rl_face_input).performClick();
		shadowOf((Application) app()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_pop_picture).performClick();
		Intent gallery = shadowOf(info).getNextStartedActivityForResult().intent;
		shadowOf(info).receiveResult(gallery, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
		// Neither the undecodable pick nor the unwritable copy below may open a picture dialog.
		assertSame(before, ShadowDialog.getLatestDialog());

		// a photo whose smaller copy cannot be written: for the next minute, folders hold its names
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Row 0 was clicked, so this is the ID of the driver whose info screen is open.
		long id = ((DriverBean) list.getAdapter().getItem(0)).getID();
		long now = System.currentTimeMillis();
		for (int s = 0; s < 60; s++) {
			String name = id + "_" + DateUtil.dateSwitchStringEx(new Date(now + s * 1000L)) + ".png";
			// mkdirs returns false if the folder already existed or could not be made, so the
			// assertion proves each name is now taken.
			assertTrue(new File(new File(AppConfigs.getImgPath(), name), "taken").mkdirs());
		}
		takePhoto(info, Color.RED, 16, 16);
		assertSame(before, ShadowDialog.getLatestDialog());
	}

	/**
	 * Each call builds a new DriverListActivity from the recorded intent, so each call loads the
	 * list anew.
	 */
	private static DriverListActivity openDriverList(Activity setting) {
		setting.findViewById(R.id.ll_set_driver_picture).performClick();
		return Robolectric.buildActivity(DriverListActivity.class, shadowOf(setting).getNextStartedActivity()).setup().get();
	}

	private static String name(ListView list, int position) {
		return AlarmTest.text(AlarmTest.row(list, position), R.id.tv_driver_item_name);
	}

	/**
	 * Face input → camera, acting as the camera app: writes a JPEG of one colour where the app asked
	 * for the picture and returns RESULT_OK. Returns the picture dialog the app then shows.
	 */
	private static Dialog takePhoto(DriverInfoActivity info, int colour) throws Exception {
		return takePhoto(info, colour, 640, 480);
	}

	/**
	 * Each call grants camera and storage permission and mounts external storage before pressing
	 * the camera button of the face-input popup.
	 */
	private static Dialog takePhoto(DriverInfoActivity info, int colour, int width, int height) throws Exception {
		ShadowApplication host = shadowOf((Application) app());
		host.grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A new provider is set up under the media store authority on each call, so media.data is
		// the path the app inserts for this shot alone.
		MediaHost media = Robolectric.setupContentProvider(MediaHost.class, MediaStore.AUTHORITY);
		info.findViewById(R.id.rl_face_input).performClick();
		host.getLatestPopupWindow().getContentView().findViewById(R.id.btn_pop_camera).performClick();
		Intent camera = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		photo.eraseColor(colour);
		// media.data stays null unless the app inserted a DATA path before launching the camera,
		// and FileOutputStream then throws.
		try (FileOutputStream out = new FileOutputStream(media.data)) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Null result data matches a camera app that saved to the output location it was given, so
		// the app has to read the file it chose.
		shadowOf(info).receiveResult(camera, Activity.RESULT_OK, null);
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * The host's media store as a targetSdk 23 app has it (Robolectric's own refuses _data, as Android
	 * 11 does for apps that target it): keeps the file path an insert names, and answers it to a query.
	 */
	public static class MediaHost extends ContentProvider {
		/**
		 * Last DATA path passed to insert. It is null until an insert happens, unless a test sets
		 * it directly.
		 */
		String data;

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Only the DATA value is kept. The returned Uri always ends in 1, whatever was
			// inserted.
			data = values.getAsString(MediaStore.Images.Media.DATA);
			return Uri.withAppendedPath(uri, "1");
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Every query, whatever its Uri, projection or selection, returns one row holding the
			// stored path, which is null if none was set.
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			cursor.addRow(new Object[] {data});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The colour in the middle of the dialog's picture, once loaded. */
	private static int shownColour(Dialog dialog) {
		ImageView picture = dialog.findViewById(R.id.iv_img_picture);
		waitFor("the picture", () -> picture.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() > 16); // not the placeholder
		Bitmap shown = ((BitmapDrawable) picture.getDrawable()).getBitmap();
		// Sampling the centre avoids any border the dialog's scaling might add.
		return near(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
	}

	/** A JPEG colour rounded to full or no channel intensity. */
	private static int near(int c) {
		// For example, a decoded blue of (3, 1, 250) becomes (0, 0, 255), which is Color.BLUE.
		// Each channel above 127 becomes 255, and the others become 0.
		return Color.rgb(Color.red(c) > 127 ? 255 : 0, Color.green(c) > 127 ? 255 : 0, Color.blue(c) > 127 ? 255 : 0);
	}
}
