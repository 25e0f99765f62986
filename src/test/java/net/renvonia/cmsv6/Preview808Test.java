package net.renvonia.cmsv6;

import static net.renvonia.cmsv6.PreviewTest.slot;
import static net.renvonia.cmsv6.PreviewTest.swipe;
import static net.renvonia.cmsv6.PreviewTest.visibleSlots;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.icarvisions.iCarView.R;

import java.util.Arrays;

import net.renvonia.cmsv6.view.MainActivity;
import net.renvonia.cmsv6.view.PreviewActivity;

import org.junit.Test;

/** Live video on an "808gps" platform, whose vehicle list holds DVR-501 (8 channels) from the start. */
public class Preview808Test extends AppTestCase {

	@Override
	protected boolean mode808() {
		return true;
	}

	/** More channels than windows: a swipe pages the grid to the next 4 channels, then wraps. */
	@Test
	public void swipePagesTheGridWhenThereAreMoreChannels() {
		MainActivity main = loginAsAdmin();
		// What the device list's "video" menu item does.
		main.switchPreview("DVR-501");
		PreviewActivity preview = (PreviewActivity) main.getLocalActivityManager().getCurrentActivity();
		idleFor(200);
		assertEquals("DVR-501", ((TextView) preview.findViewById(R.id.preview_textview_title)).getText().toString());
		assertEquals(Arrays.asList(0, 1, 2, 3), visibleSlots(preview));
		swipe(slot(preview, 0), 200);
		assertEquals(Arrays.asList(4, 5, 6, 7), visibleSlots(preview));
		swipe(slot(preview, 4), 200);
		assertEquals(Arrays.asList(0, 1, 2, 3), visibleSlots(preview));
	}
}
