/*
 * Drives under Robolectric the screens the app itself never opens: the about page, the user page
 * in a web view, the horizontal preview and the evidence review pager, each after the admin login
 * the base class provides. Some screens are also rendered with the inherited screenshot helper.
 * The second test points the app at a Relay on the test server's port and sets its own
 * fileDownload.do replies. It then checks the pager's page count, the page shown and the clip's
 * state, including after the activity is recreated. The helpers shown and text read the visible
 * pager page and a TextView's text.
 */
package net.renvonia.cmsv6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.viewpager.widget.ViewPager;

import com.icarvisions.iCarView.R;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.view.AboutUsActivity;
import net.renvonia.cmsv6.view.EvidenceReviewActivity;
import net.renvonia.cmsv6.view.PreviewHorizontalActivity;
import net.renvonia.cmsv6.view.UserUrlActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVideoView;

/** Starts the screens that nothing in the app opens, and renders them (target/screens/*.png). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest extends AppTestCase {

	@Test
	public void screensNothingOpensStartAndShowTheirViews() throws Exception {
		loginAsAdmin();
		AboutUsActivity about = Robolectric.setupActivity(AboutUsActivity.class);
		screenshot(about, "about-us");
		// Only a fragment of the tip is matched, so other wording in the about text can change
		// freely.
		assertTrue(text(about, R.id.tv_about_us_tip).contains("Privacy Policy"));
		// The back arrow only finishes the activity; the test checks isFinishing rather than any
		// started intent.
		about.findViewById(R.id.iv_back).performClick();
		assertTrue(about.isFinishing());

		// The user's page from the login reply, served by the platform.
		UserUrlActivity userUrl = Robolectric.setupActivity(UserUrlActivity.class);
		screenshot(userUrl, "user-url");
		// The expected URL has an upper-case HTTP scheme built from serverText(), so the page
		// reached the web view in that form.
		assertEquals("HTTP://" + serverText() + "/pages/fleet.html",
				shadowOf((WebView) userUrl.findViewById(R.id.webview)).getLastLoadedUrl());
		Button back = userUrl.findViewById(R.id.user_url_btn_return);
		assertEquals(userUrl.getString(R.string.user_url_return), back.getText().toString());
		back.performClick();
		// The return button sets RESULT_OK before finishing, so a caller waiting for a result sees
		// success.
		assertEquals(Activity.RESULT_OK, shadowOf(userUrl).getResultCode());
		assertTrue(userUrl.isFinishing());
		// A page given with the secure scheme keeps it.
		((GViewerApp) app()).setUserUrl("https://" + serverText() + "/pages/fleet.html");
		// A new activity is needed because the page URL is read from the app when the screen is
		// created.
		UserUrlActivity secure = Robolectric.setupActivity(UserUrlActivity.class);
		assertEquals("https://" + serverText() + "/pages/fleet.html",
				shadowOf((WebView) secure.findViewById(R.id.webview)).getLastLoadedUrl());

		PreviewHorizontalActivity horizontal = Robolectric.setupActivity(PreviewHorizontalActivity.class);
		// The horizontal preview is only checked to build a single root view under the content
		// frame.
		assertEquals(1, ((ViewGroup) horizontal.findViewById(android.R.id.content)).getChildCount());

		// Its fixed evidence folder in the platform's file store: the picture, then the clip.
		EvidenceReviewActivity evidence = Robolectric.setupActivity(EvidenceReviewActivity.class);
		ViewPager pages = evidence.findViewById(R.id.vp_evidence_review);
		// The adapter is set only once the file list has arrived, so the test polls rather than
		// asserting at once.
		waitFor("the evidence pages", () -> pages.getAdapter() != null);
		// Page 0 must be the picture and page 1 the clip; the go-right tap and the label check
		// below rely on that order.
		assertEquals(2, pages.getAdapter().getCount());
		ImageView picture = pages.getChildAt(0).findViewById(R.id.iv_evidence_item);
		// Waits for a decoded bitmap wider than 16 px so the screenshot shows the loaded picture.
		waitFor("the picture", () -> picture.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() > 16); // not the placeholder
		screenshot(evidence, "evidence-review");
		evidence.findViewById(R.id.iv_evidence_go_right).performClick();
		assertEquals(1, pages.getCurrentItem());
		// The data-type label must switch to the clip's text once page 1 is current.
		assertEquals("视频", text(evidence, R.id.tv_evidence_data_type));
		VideoView clip = pages.getChildAt(1).findViewById(R.id.vv_evidence_item);
		assertEquals(View.VISIBLE, clip.getVisibility());
		// The path is matched only on its ending.
		assertTrue(shadowOf(clip).getVideoPath().endsWith("/13900001111-20190924180025-0.zip/record.mp4"));
		// On the last page the go-right arrow is hidden, so no tap can move past the end.
		assertEquals(View.GONE, evidence.findViewById(R.id.iv_evidence_go_right).getVisibility());
	}

	/** The evidence pager on other replies: no pictures and one clip; five files, the screen turned on the fourth. */
	@Test
	public void evidencePagesFollowTheReply() throws Exception {
		loginAsAdmin();
		// The Relay is built on the test server's port; setServer sends the app's requests through
		// it and relay.answer sets the reply for one request path.
		Relay relay = new Relay(server.port());
		try {
			((GViewerApp) app()).setServer(relay.address());
			String files = "http://" + serverText() + "/evidence/a2/";
			relay.answer("mobile/fileDownload.do", 200,
					"{\"result\":\"0\",\"image\":[],\"video\":[\"https://" + serverText() + "/evidence/a2/clip1.mp4\"]}");
			EvidenceReviewActivity clip = Robolectric.setupActivity(EvidenceReviewActivity.class);
			ViewPager clipPages = clip.findViewById(R.id.vp_evidence_review);
			waitFor("the clip's page", () -> clipPages.getAdapter() != null);
			// An empty image list and one video give a single page, so nothing comes before the
			// clip.
			assertEquals(1, clipPages.getAdapter().getCount());
			waitFor("the clip's label", () -> "视频".equals(text(clip, R.id.tv_evidence_data_type)));
			VideoView lone = shown(clipPages).findViewById(R.id.vv_evidence_item);
			// The lone clip's page is current from the start, so its video is started without any
			// tap.
			assertEquals(ShadowVideoView.START, shadowOf(lone).getCurrentVideoState());
			assertEquals("https://" + serverText() + "/evidence/a2/clip1.mp4", shadowOf(lone).getVideoPath());

			// Three pictures and two clips, duplicates included, make the five pages; pictures
			// come first, so item 3 is the first clip.
			relay.answer("mobile/fileDownload.do", 200, "{\"result\":\"0\",\"image\":[\"" + files + "photo1.png\",\""
					+ files + "photo2.png\",\"" + files + "photo1.png\"],\"video\":[\"" + files + "clip1.mp4\",\"" + files + "clip1.mp4\"]}");
			ActivityController<EvidenceReviewActivity> screen = Robolectric.buildActivity(EvidenceReviewActivity.class).setup();
			ViewPager five = screen.get().findViewById(R.id.vp_evidence_review);
			waitFor("the five pages", () -> five.getAdapter() != null);
			// Three taps from item 0 reach item 3, the fourth page.
			for (int i = 0; i < 3; i++) {
				screen.get().findViewById(R.id.iv_evidence_go_right).performClick();
				// Idling after each tap lets the pager settle before the next click reads the
				// current item.
				shadowOf(Looper.getMainLooper()).idle();
			}
			// recreate() plays the part of the screen turning; the new activity must restore item
			// 3 and start its clip again.
			EvidenceReviewActivity turned = screen.recreate().get();
			ViewPager again = turned.findViewById(R.id.vp_evidence_review);
			// With the ViewPager's default offscreen limit of 1, item 3 lays out pages 2, 3 and 4,
			// so three children mean the restored page is built.
			waitFor("the pages again", () -> again.getAdapter() != null && again.getChildCount() == 3);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(3, again.getCurrentItem());
			assertEquals(ShadowVideoView.START, shadowOf((VideoView) shown(again).findViewById(R.id.vv_evidence_item)).getCurrentVideoState());
		} finally {
			// Stopped in finally so a failed assertion doesn't leave the relay running.
			relay.stop();
		}
	}

	/** The page the pager shows. */
	private static View shown(ViewPager pages) {
		// Pages sit side by side, one page width apart; the shown one is the child whose left edge
		// equals the pager's scroll offset.
		for (int i = 0; i < pages.getChildCount(); i++) {
			if (pages.getChildAt(i).getLeft() == pages.getScrollX()) {
				return pages.getChildAt(i);
			}
		}
		// Reached when no page has been laid out yet or the pager is mid-scroll.
		throw new AssertionError("no page shown");
	}

	/**
	 * The id must name a TextView, or the cast throws.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
