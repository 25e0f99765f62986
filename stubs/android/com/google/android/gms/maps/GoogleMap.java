/*
 * Plain stand-in for Google Play services' maps (com.google.android.gms.maps), a host program that
 * can't run here. Nothing is drawn: the map keeps its markers, polylines, camera and map type, and
 * calls the listeners set on it when a map would (camera listeners on moveCamera, the info window
 * adapter on Marker.showInfoWindow); nothing taps it, so no marker click listener is called. The
 * adapter's view is shown in the fragment's FrameLayout. getMarkers/getPolylines and the Marker
 * hooks exist only in this stand-in, so tests can read back what the app put on the map.
 */
package com.google.android.gms.maps;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnCameraMoveStartedListener {
		int REASON_DEVELOPER_ANIMATION = 3;

		void onCameraMoveStarted(int reason);
	}

	public interface OnCameraMoveListener {
		void onCameraMove();
	}

	public interface OnCameraMoveCanceledListener {
		void onCameraMoveCanceled();
	}

	public interface OnCameraIdleListener {
		void onCameraIdle();
	}

	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private final List<Polyline> mPolylines = new ArrayList<Polyline>();
	private int mMapType = MAP_TYPE_NORMAL;
	private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2);
	private FrameLayout mView;
	private View mInfoView;
	private Marker mInfoMarker;
	private InfoWindowAdapter mInfoWindowAdapter;
	private OnCameraMoveStartedListener mOnCameraMoveStartedListener;
	private OnCameraMoveListener mOnCameraMoveListener;
	private OnCameraMoveCanceledListener mOnCameraMoveCanceledListener;
	private OnCameraIdleListener mOnCameraIdleListener;

	GoogleMap() {
	}

	void setView(FrameLayout view) {
		mView = view;
	}

	public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}

	/** Nothing taps this map, so the listener is not kept. */
	public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
	}

	public final void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
		mOnCameraMoveStartedListener = listener;
	}

	public final void setOnCameraMoveListener(OnCameraMoveListener listener) {
		mOnCameraMoveListener = listener;
	}

	public final void setOnCameraMoveCanceledListener(OnCameraMoveCanceledListener listener) {
		mOnCameraMoveCanceledListener = listener;
	}

	public final void setOnCameraIdleListener(OnCameraIdleListener listener) {
		mOnCameraIdleListener = listener;
	}

	public final void setMapType(int type) {
		mMapType = type;
	}

	public final int getMapType() {
		return mMapType;
	}

	public final CameraPosition getCameraPosition() {
		return mCamera;
	}

	/** Moves at once; the started, move and idle listeners are called in that order. */
	public final void moveCamera(CameraUpdate update) {
		if (mOnCameraMoveStartedListener != null) {
			mOnCameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
		}
		mCamera = new CameraPosition(update.target, update.zoom);
		if (mOnCameraMoveListener != null) {
			mOnCameraMoveListener.onCameraMove();
		}
		if (mOnCameraIdleListener != null) {
			mOnCameraIdleListener.onCameraIdle();
		}
	}

	public final Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		mMarkers.add(marker);
		return marker;
	}

	public final Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		mPolylines.add(polyline);
		return polyline;
	}

	public final void clear() {
		mMarkers.clear();
		mPolylines.clear();
		hideInfoWindow();
	}

	/** Stand-in only: the markers on the map, in the order they were added. */
	public List<Marker> getMarkers() {
		return mMarkers;
	}

	/** Stand-in only: the polylines on the map, in the order they were added. */
	public List<Polyline> getPolylines() {
		return mPolylines;
	}

	/** Stand-in hook for Marker.remove. */
	public void removeMarker(Marker marker) {
		mMarkers.remove(marker);
		if (mInfoMarker == marker) {
			hideInfoWindow();
		}
	}

	/**
	 * Stand-in hook for Marker.showInfoWindow: asks the adapter for the window, or for its contents
	 * when the window is null, and shows the view in the map's frame.
	 */
	public void showInfoWindow(Marker marker) {
		if (mInfoWindowAdapter == null || !mMarkers.contains(marker)) {
			return;
		}
		View view = mInfoWindowAdapter.getInfoWindow(marker);
		if (view == null) {
			view = mInfoWindowAdapter.getInfoContents(marker);
		}
		hideInfoWindow();
		if (view == null || mView == null) {
			return;
		}
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		mView.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
		mInfoView = view;
		mInfoMarker = marker;
	}

	private void hideInfoWindow() {
		if (mInfoView != null && mView != null) {
			mView.removeView(mInfoView);
		}
		mInfoView = null;
		mInfoMarker = null;
	}
}
