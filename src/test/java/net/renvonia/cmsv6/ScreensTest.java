package net.renvonia.cmsv6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.icarvisions.iCarView.R;

import net.renvonia.cmsv6.view.AboutUsActivity;
import net.renvonia.cmsv6.view.EvidenceReviewActivity;
import net.renvonia.cmsv6.view.LoginActivity;
import net.renvonia.cmsv6.view.MainActivity;
import net.renvonia.cmsv6.view.PreviewHorizontalActivity;
import net.renvonia.cmsv6.view.SplashActivity;
import net.renvonia.cmsv6.view.UserUrlActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Renders the screens (target/screens/*.png) and starts those that nothing in the app opens. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest extends AppTestCase {

	@Test
	public void loginSplashMonitorAndSettingsRender() throws Exception {
		LoginActivity login = startLogin();
		type(login, R.id.login_editview_account, "admin");
		type(login, R.id.login_edittext_pwd, "admin");
		type(login, R.id.login_edittext_server, serverText());
		screenshot(login, "login");
		login.findViewById(R.id.lyLogin_lySave).performClick();
		Intent toSplash = shadowOf(login).getNextStartedActivity();
		screenshot(Robolectric.buildActivity(SplashActivity.class, toSplash).setup().get(), "splash");
		MainActivity main = loginAsAdmin();
		screenshot(main, "main-monitor");
		showTab(main, 4);
		screenshot(main, "main-setting");
	}

	@Test
	public void screensNothingOpensStartAndShowTheirViews() throws Exception {
		loginAsAdmin();
		AboutUsActivity about = Robolectric.setupActivity(AboutUsActivity.class);
		screenshot(about, "about-us");
		assertTrue(text(about, R.id.tv_about_us_tip).contains("Privacy Policy"));
		about.findViewById(R.id.iv_back).performClick();
		assertTrue(about.isFinishing());

		UserUrlActivity userUrl = Robolectric.setupActivity(UserUrlActivity.class);
		screenshot(userUrl, "user-url");
		Button back = userUrl.findViewById(R.id.user_url_btn_return);
		assertEquals(userUrl.getString(R.string.user_url_return), back.getText().toString());
		back.performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(userUrl).getResultCode());
		assertTrue(userUrl.isFinishing());

		PreviewHorizontalActivity horizontal = Robolectric.setupActivity(PreviewHorizontalActivity.class);
		assertEquals(1, ((ViewGroup) horizontal.findViewById(android.R.id.content)).getChildCount());

		// It asks for a fixed evidence folder that the platform does not have.
		EvidenceReviewActivity evidence = Robolectric.setupActivity(EvidenceReviewActivity.class);
		assertNotNull(evidence.findViewById(R.id.vp_evidence_review));
		assertNotNull(evidence.findViewById(R.id.tv_evidence_car_number));
		waitFor("the evidence answer", () -> "加载失败".equals(ShadowToast.getTextOfLatestToast()));
		screenshot(evidence, "evidence-review");
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
