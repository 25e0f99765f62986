/*
 * Plain stand-in for Google Play services' maps (com.google.android.gms.maps), a host program that
 * can't run here. A marker icon: a drawable resource id or a bitmap (the getters exist
 * only in this stand-in, so tests can read the icon back).
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
	private final int mResourceId;
	private final Bitmap mBitmap;

	BitmapDescriptor(int resourceId, Bitmap bitmap) {
		mResourceId = resourceId;
		mBitmap = bitmap;
	}

	/** The drawable id given to fromResource, 0 for a bitmap. */
	public int getResourceId() {
		return mResourceId;
	}

	/** The bitmap given to fromBitmap, null for a resource. */
	public Bitmap getBitmap() {
		return mBitmap;
	}
}
