/*
 * Plain stand-in for Google Play services' maps (com.google.android.gms.maps), a host program that
 * can't run here. A marker icon: a drawable resource id, or a bitmap that is not kept because
 * nothing is drawn (getResourceId exists only in this stand-in, so tests can read the icon back).
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	private final int mResourceId;

	BitmapDescriptor(int resourceId) {
		mResourceId = resourceId;
	}

	/** The drawable id given to fromResource, 0 for a bitmap. */
	public int getResourceId() {
		return mResourceId;
	}
}
