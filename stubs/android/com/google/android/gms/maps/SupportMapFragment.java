/*
 * Plain stand-in for Google Play services' maps (com.google.android.gms.maps), a host program that
 * can't run here. The fragment's view is a plain light-coloured FrameLayout (no tiles); the
 * GoogleMap it owns keeps what it is given and shows the info window view there. getMapAsync hands
 * that map to the callback, posted on the main thread once the fragment is created.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<OnMapReadyCallback> mPending = new ArrayList<OnMapReadyCallback>();
	private GoogleMap mMap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMap = new GoogleMap();
		for (OnMapReadyCallback callback : mPending) {
			post(callback);
		}
		mPending.clear();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		view.setBackgroundColor(0xFFEEF2E6);
		mMap.setView(view);
		return view;
	}

	public void getMapAsync(OnMapReadyCallback callback) {
		if (mMap == null) {
			mPending.add(callback);
		} else {
			post(callback);
		}
	}

	private void post(final OnMapReadyCallback callback) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(mMap);
			}
		});
	}
}
