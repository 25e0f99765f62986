package net.renvonia.cmsv6;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import net.renvonia.cmsv6.view.MainActivity;
import net.renvonia.cmsv6.view.MonitorActivity;

import org.junit.Test;

public class LoginTest extends AppTestCase {

	@Test
	public void loginOpensTheMonitorTab() {
		MainActivity main = loginAsAdmin();
		Activity tab = main.getLocalActivityManager().getCurrentActivity();
		assertTrue(String.valueOf(tab), tab instanceof MonitorActivity);
	}
}
