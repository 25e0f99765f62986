package net.renvonia.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Lets TabHost run its own code, so each tab starts its activity as on a device. */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {

	/** Lets TabSpec keep its own indicator and content. */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpecShadow {
	}
}
