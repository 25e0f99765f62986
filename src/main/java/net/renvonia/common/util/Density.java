package net.renvonia.common.util;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Screen adaptation: scales an activity's display metrics so that the screen is DESIGN_WIDTH dp
 * wide, whatever the device density. Call before setContentView.
 */
public class Density {

	private static final float DESIGN_WIDTH = 360f;

	private static float sysDensity;
	private static float sysScaledDensity;

	/** Remembers the system density and font scale, once. */
	public static void setDensity(Activity activity) {
		if (sysDensity == 0) {
			DisplayMetrics m = activity.getApplication().getResources().getDisplayMetrics();
			sysDensity = m.density;
			sysScaledDensity = m.scaledDensity;
		}
	}

	/** Adapts the activity to the width of the screen in its current orientation. */
	public static void setDefault(Activity activity) {
		DisplayMetrics m = activity.getApplication().getResources().getDisplayMetrics();
		apply(activity, m.widthPixels);
	}

	/**
	 * Adapts the activity to the width of the screen held upright (its shorter side), so the
	 * sizes stay the same when the activity turns to landscape.
	 */
	public static void setDefaultAppOrientation(Activity activity) {
		DisplayMetrics m = activity.getApplication().getResources().getDisplayMetrics();
		apply(activity, Math.min(m.widthPixels, m.heightPixels));
	}

	private static void apply(Activity activity, int widthPixels) {
		setDensity(activity);
		float density = widthPixels / DESIGN_WIDTH;
		DisplayMetrics m = activity.getResources().getDisplayMetrics();
		m.density = density;
		m.scaledDensity = density * (sysScaledDensity / sysDensity);
		m.densityDpi = (int) (160 * density);
	}
}
