/*
 * Plain stand-in for Google Play services' maps (com.google.android.gms.maps), a host program that
 * can't run here. The points of a line for GoogleMap.addPolyline; width and colour are not kept,
 * because nothing is drawn.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
	private final List<LatLng> mPoints = new ArrayList<LatLng>();

	public PolylineOptions add(LatLng point) {
		mPoints.add(point);
		return this;
	}

	public PolylineOptions width(float width) {
		return this;
	}

	public PolylineOptions color(int color) {
		return this;
	}

	public List<LatLng> getPoints() {
		return mPoints;
	}
}
