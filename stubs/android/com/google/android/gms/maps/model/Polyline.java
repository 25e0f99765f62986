/*
 * Plain stand-in for Google Play services' maps (com.google.android.gms.maps), a host program that
 * can't run here. A line on a GoogleMap, as its options gave it.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
	private final List<LatLng> mPoints;

	public Polyline(PolylineOptions options) {
		mPoints = new ArrayList<LatLng>(options.getPoints());
	}

	public List<LatLng> getPoints() {
		return mPoints;
	}

	public void setPoints(List<LatLng> points) {
		mPoints.clear();
		mPoints.addAll(points);
	}
}
