package net.renvonia.cmsv6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.viewpager.widget.ViewPager;

import com.icarvisions.iCarView.R;

import net.renvonia.cmsv6.view.AboutUsActivity;
import net.renvonia.cmsv6.view.EvidenceReviewActivity;
import net.renvonia.cmsv6.view.PreviewHorizontalActivity;
import net.renvonia.cmsv6.view.UserUrlActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/** Starts the screens that nothing in the app opens, and renders them (target/screens/*.png). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest extends AppTestCase {

	@Test
	public void screensNothingOpensStartAndShowTheirViews() throws Exception {
		loginAsAdmin();
		AboutUsActivity about = Robolectric.setupActivity(AboutUsActivity.class);
		screenshot(about, "about-us");
		assertTrue(text(about, R.id.tv_about_us_tip).contains("Privacy Policy"));
		about.findViewById(R.id.iv_back).performClick();
		assertTrue(about.isFinishing());

		// The user's page from the login reply, served by the platform.
		UserUrlActivity userUrl = Robolectric.setupActivity(UserUrlActivity.class);
		screenshot(userUrl, "user-url");
		assertEquals("HTTP://" + serverText() + "/pages/fleet.html",
				shadowOf((WebView) userUrl.findViewById(R.id.webview)).getLastLoadedUrl());
		Button back = userUrl.findViewById(R.id.user_url_btn_return);
		assertEquals(userUrl.getString(R.string.user_url_return), back.getText().toString());
		back.performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(userUrl).getResultCode());
		assertTrue(userUrl.isFinishing());

		PreviewHorizontalActivity horizontal = Robolectric.setupActivity(PreviewHorizontalActivity.class);
		assertEquals(1, ((ViewGroup) horizontal.findViewById(android.R.id.content)).getChildCount());

		// Its fixed evidence folder in the platform's file store: the picture, then the clip.
		EvidenceReviewActivity evidence = Robolectric.setupActivity(EvidenceReviewActivity.class);
		ViewPager pages = evidence.findViewById(R.id.vp_evidence_review);
		waitFor("the evidence pages", () -> pages.getAdapter() != null);
		assertEquals(2, pages.getAdapter().getCount());
		ImageView picture = pages.getChildAt(0).findViewById(R.id.iv_evidence_item);
		waitFor("the picture", () -> picture.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() > 16); // not the placeholder
		screenshot(evidence, "evidence-review");
		evidence.findViewById(R.id.iv_evidence_go_right).performClick();
		assertEquals(1, pages.getCurrentItem());
		assertEquals("视频", text(evidence, R.id.tv_evidence_data_type));
		VideoView clip = pages.getChildAt(1).findViewById(R.id.vv_evidence_item);
		assertEquals(View.VISIBLE, clip.getVisibility());
		assertTrue(shadowOf(clip).getVideoPath().endsWith("/13900001111-20190924180025-0.zip/record.mp4"));
		assertEquals(View.GONE, evidence.findViewById(R.id.iv_evidence_go_right).getVisibility());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
