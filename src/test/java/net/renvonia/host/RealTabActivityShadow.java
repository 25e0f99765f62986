package net.renvonia.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Lets TabActivity run its own code: Robolectric's shadow hands out a detached TabHost. */
@Implements(TabActivity.class)
public class RealTabActivityShadow extends ShadowActivity {
}
