/*
 * Opens the vehicle detail the way a user would and checks the fields it fills from the vehicle's
 * last status. Opening means showing the vehicle in the monitor, tapping its name and building the
 * activity from the intent the monitor started. RecordingGeocoder replaces Geocoder in one test,
 * returning one fixed address and recording for each lookup whether it ran on the main looper's
 * thread. The last test edits a status in place and checks that small negative coordinates keep
 * their signs in the address field.
 */
package net.renvonia.cmsv6;

import static java.util.Arrays.asList;
import static net.renvonia.cmsv6.MonitorTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;

import com.icarvisions.iCarView.R;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.model.bd808.DeviceStatusInfo;
import net.renvonia.cmsv6.view.MonitorActivity;
import net.renvonia.cmsv6.view.VehiDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The vehicle detail, opened by tapping the monitor's vehicle name. */
public class VehiDetailTest extends AppTestCase {

	/** Shows the vehicle in the monitor, taps its name and starts the detail it asks for. */
	static VehiDetailActivity openDetail(MonitorActivity monitor, String name) {
		MonitorTest.show(monitor, name);
		monitor.findViewById(R.id.map_text_dev_name).performClick();
		// getNextStartedActivity consumes the intent, so each call opens the detail for the
		// vehicle just tapped.
		Intent intent = shadowOf(monitor).getNextStartedActivity();
		return Robolectric.buildActivity(VehiDetailActivity.class, intent).setup().get();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void detailShowsTheVehiclesLastStatus() throws Exception {
		VehiDetailActivity detail = openDetail(showTab(loginAsAdmin(), 0), "BUS-101");
		assertEquals("BUS-101", text(detail, R.id.vehi_detail_textview_title));
		assertEquals("10001", text(detail, R.id.vehi_detail_idno_value));
		// Only the time of day is checked; the date before it isn't.
		assertTrue(text(detail, R.id.vehi_detail_time_value).endsWith(" 10:15:30"));
		assertEquals("48213.4 km", text(detail, R.id.vehi_detail_licheng_value));
		assertEquals("36.5 km/h (East)", text(detail, R.id.vehi_detail_speed_value));
		assertEquals("T1: 0.0\u2103,T2: 0.0\u2103,T3: 0.0\u2103,T4: 0.0\u2103", text(detail, R.id.vehi_detail_temp_value));
		assertEquals("Li Wei", text(detail, R.id.vehi_detail_driver_value));
		assertEquals("13900000001", text(detail, R.id.vehi_detail_tele_value));
		assertEquals("City Fleet", text(detail, R.id.vehi_detail_company_value));
		assertEquals("ACC on,Forward,GPS antenna normal,Disk: normal,No SIM card",
				text(detail, R.id.vehi_detail_status_value));
		// A vehicle without alarms shows an empty field, not a placeholder.
		assertEquals("", text(detail, R.id.vehi_detail_alarm_value));
		// no address lookup here (geo_address off): the coordinates
		assertEquals("22.543099,114.057868", text(detail, R.id.vehi_detail_address_value));
		screenshot(detail, "vehicle-detail");
	}

	@Test
	public void statusBitsAreSpelledOut() {
		MonitorActivity monitor = showTab(loginAsAdmin(), 0);
		VehiDetailActivity parked = openDetail(monitor, "BUS-102");
		// Parking with ACC on adds its duration in brackets at the end of the status list.
		assertEquals("ACC on,GPS antenna normal,Disk: normal,No SIM card,Parked with ACC on(00:21:00)",
				text(parked, R.id.vehi_detail_status_value));
		VehiDetailActivity stopped = openDetail(monitor, "TAXI-201");
		assertEquals("ACC off,GPS antenna normal,Disk: normal,No SIM card,Stopped(00:00:00)",
				text(stopped, R.id.vehi_detail_status_value));
		VehiDetailActivity speeding = openDetail(monitor, "TRUCK-302");
		// Alarms are joined by commas like the status bits.
		assertEquals("Overspeed,Left fence", text(speeding, R.id.vehi_detail_alarm_value));
		assertEquals("98.5 km/h (North)", text(speeding, R.id.vehi_detail_speed_value));
	}

	/** The platform's Geocoder: one address, and whether each lookup came on the main thread. */
	@Implements(Geocoder.class)
	public static class RecordingGeocoder {
		/**
		 * A copy-on-write list because lookups append from a worker thread while the test reads
		 * from the main one.
		 */
		static final List<Boolean> onMainThread = new CopyOnWriteArrayList<>();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			onMainThread.add(Looper.getMainLooper().isCurrentThread());
			// Country and locality are the only fields set; the detail joins them with no
			// separator, as ChinaShenzhen below.
			Address address = new Address(Locale.ROOT);
			address.setCountryName("China");
			address.setLocality("Shenzhen");
			return Collections.singletonList(address);
		}
	}

	@Test
	@Config(shadows = RecordingGeocoder.class)
	public void addressIsLookedUpOffTheMainThread() {
		// The list is static and outlives each test, so it is cleared first.
		RecordingGeocoder.onMainThread.clear();
		MonitorActivity monitor = showTab(loginAsAdmin(), 0);
		MonitorTest.show(monitor, "BUS-101");
		GViewerApp app = (GViewerApp) monitor.getApplication();
		// Geo address is on only while the detail opens, so exactly one lookup is expected.
		app.setGeoAddress(true);
		VehiDetailActivity detail = openDetail(monitor, "BUS-101");
		app.setGeoAddress(false);
		waitFor("the address", () -> text(detail, R.id.vehi_detail_address_value).equals("ChinaShenzhen"));
		// A single false entry means the one lookup ran off the main thread.
		assertEquals(asList(false), RecordingGeocoder.onMainThread);
	}

	@Test
	public void positionJustSouthWestOfZeroKeepsItsSigns() {
		MonitorActivity monitor = showTab(loginAsAdmin(), 0);
		// 0.5 degrees south, 0.125 degrees west, as the device reports them
		DeviceStatusInfo status = ((GViewerApp) monitor.getApplication()).findVehicleWithVehiIdno("10002").getStatus();
		// Raw values are millionths of a degree: -500000 is -0.5 and -125000 is -0.125, printed
		// with six decimals.
		status.setWeiDu(-500000);
		status.setJingDu(-125000);
		// Clearing the map coordinates makes the detail fall back to the raw ones.
		status.setMapWeiDu(null);
		status.setMapJingDu(null);
		assertEquals("-0.500000,-0.125000", text(openDetail(monitor, "BUS-102"), R.id.vehi_detail_address_value));
	}
}
