/*
 * Plays back a vehicle's recorded track for one day and time range, on a Google map or on a
 * web-view map depending on the app's map type. A search fetches the track page by page over HTTP.
 * Each successful page is parsed on a background thread, which posts a message to the main-thread
 * handler; that handler appends the valid points, draws them and requests the next page.
 * Separately, a timer posts a play message each period, and each message advances playback by one
 * point, moving the vehicle marker and the status text, so playback runs while later pages are
 * still loading. The pause, stop and search-finished flags, the two parallel point lists and the
 * play and show positions are shared by these paths. clearPlay runs before each new search so that
 * the old thread, request and markers are gone before the lists are reused.
 */
package net.renvonia.cmsv6.view;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.code.microlog4android.config.PropertyConfigurator;
import com.icarvisions.iCarView.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.map.GeoPoint;
import net.renvonia.cmsv6.map.MapWebView;
import net.renvonia.cmsv6.model.DeviceStatusLite;
import net.renvonia.cmsv6.model.bd808.DeviceStatusInfo;
import net.renvonia.cmsv6.model.bd808.VehicleInfo;
import net.renvonia.cmsv6.util.GpsUtil;
import net.renvonia.common.http.AbstractAsyncResponseListener;
import net.renvonia.common.http.AsyncHttpClient;
import net.renvonia.common.util.DateUtil;
import net.renvonia.common.util.JavascriptBuilder;
import net.renvonia.common.util.JsonUtil;
import net.renvonia.common.util.QueryBuilder;
import net.renvonia.common.util.ToastUtil;
import net.renvonia.common.view.WaitDialog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own click listener for the two map-type buttons, and its own info-window
 * adapter and camera listener for the Google map. The play controls use the inner
 * PlayClickListener instead.
 */
public class TrackPlayActivity extends AppCompatActivity implements WaitDialog.WaitCancelListener,OnMapReadyCallback,
		GoogleMap.InfoWindowAdapter,GoogleMap.OnCameraMoveCanceledListener,
		GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraMoveListener,GoogleMap.OnCameraIdleListener,
		View.OnClickListener
		{

	
	private static final String TAG = "TrackPlayActivity";
	/**
	 * Records requested per page. A day with 2500 points therefore arrives as pages 1, 2 and 3,
	 * each triggering one parse and one draw.
	 */
	private static final int TRACK_PAGE_RECORD = 1000;
	
	/**
	 * What codes for mHandler. The parse thread posts SHOW_LINE, onActivityResult posts
	 * SEARCH_TRACK and the timer task posts PLAY_TRACK.
	 */
	private static final int MESSAGE_SHOW_LINE = 1;
	private static final int MESSAGE_SEARCH_TRACK = 2;
	private static final int MESSAGE_PLAY_TRACK = 3;
	private static final int NO_TRACKS_CODE = 10011;
	
	/**
	 * Ids for the start, end and moving markers on the web map. The matching mMarker fields hold
	 * one of these while that marker exists and an empty string otherwise.
	 */
	private static final String MARKER_ID_START = "1";
	private static final String MARKER_ID_END = "2";
	private static final String MARKER_ID_PLAY = "3";
	/**
	 * Milliseconds before the first play tick. The tick period starts at 500 ms; the speed button
	 * switches it to 50 ms.
	 */
	private static final int DELAY_TIMER_PLAY = 500;
	private static int DELAY_TIMER_PERIOD = 500;  //delay timer period

	public String m_strIP;
	private GViewerApp mGViewerApp;

    private TextView mTvTitle;
	private TextView mTvStatus;
	private LinearLayout mLayoutStatus;

	private ImageView mIvSearch;
	private Button mBtnPlay;
	private Button mBtnStop;
	private Button mBtnSpeed;
	private LinearLayout mLayoutPlay;

	private MapWebView mMapView;
	private WebView mWebView;
	private WaitDialog mWaitDialog;
	// map
	private Button btn_track_map_normal;
	private Button  btn_track_map_satellite;
	private LinearLayout ll_track_map_type;
	private GoogleMap googleMap;
	private SupportMapFragment mapFragment;
	// handler
	private Handler mHandler = new MyHandler(); //from main thread
	private ParseTrackPointsThread mParseThread = null;
	//timer
	private Timer mPlayTimer;
	private PlayTask mPlayTask;
	//variables
	private Boolean mIsThreadExit = false;
	
	private Boolean mIsStop = false;
	private Boolean mIsPause = false;
	private Boolean mIsSearchFailed = false;
	private Boolean mIsSearchFinished = false;

	/**
	 * mPlayPos is the index of the next point to play. mShowPos is the last index already pushed
	 * to the web track. When they are equal, showTrackInMap pushes the points loaded since then.
	 */
	private int mPlayPos;
	private int mShowPos;
	private Integer mCurrentPage = 1;
	//track
	private List<GeoPoint> mListLatLngPoints = new ArrayList<GeoPoint>();
	/**
	 * Holds only the page just parsed. The parse thread clears and fills it, and onShowLine copies
	 * its usable points into the two lists above.
	 */
	private List<DeviceStatusInfo> mLstJsonTracks = new ArrayList<DeviceStatusInfo>();
	private List<DeviceStatusInfo> mListAllTracks = new ArrayList<DeviceStatusInfo>();
	private List<DeviceStatusInfo> mListValidTracks = new ArrayList<DeviceStatusInfo>();
	private String mMarkerStart = "";
	private String mMarkerEnd = "";
	private String mMarkerPlay = "";
	private Integer mTrackId = null;
	//http request listener
	private TrackAsyncResponseListener mTrackListener = new TrackAsyncResponseListener();
	private JSONObject mJsonTrack;
	private String begTimes = "00:00:00";
	private String endTimes = "23:59:59";
	/**
	 * Outlier filter state for the parse thread: the last accepted raw coordinates and the count
	 * of consecutive jumps rejected. It carries across pages and is reset only in startSearch.
	 */
	private Integer m_nInvalidCounter = 0;
	private Integer m_nLastLng = 0;
	private Integer m_nLastLat = 0;

	private VehicleInfo mTrackDevice;

	/**
	 * Set when a page arrives before the Google map is ready, so that onMapReady draws the route
	 * then.
	 */
	private boolean isDrawRoute = false;
	private float googleMapZoom = 14;


	private Marker currentMarker;
	private Polyline mRouteLine = null;
	/**
	 * Latitude shift that makes Google markers sit on their point. It grows as the map zooms out.
	 * At the initial zoom of 14, getMultiple gives (21-14)/14*2 = 1, so the offset is 0.00001 +
	 * 1/1000 = 0.00101.
	 */
	private float markerOffset = 0.00001f + getMultiple()*getMultiple()*getMultiple()/1000;
	private Marker firstMarker = null;
	private LatLng currentLatLng = null;
	/**
	 * True while the user drags or animates the camera. While it is set, playback stops
	 * re-centring the map so it does not fight the gesture.
	 */
	private boolean isCameraMove = false;

	private View mInfoWindowContent = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
         
		setContentView(R.layout.track_play);
		
		// Server address passed on to the web map; onCreate reads no other extra.
		m_strIP = getIntent().getStringExtra("IP");
		
		// configure log
		PropertyConfigurator.getConfigurator(getActivity()).configure();
		mGViewerApp = (GViewerApp) getActivity().getApplication(); 
		mTvTitle = (TextView) findViewById(R.id.track_textview_title);
		mTvStatus = (TextView) findViewById(R.id.track_text_dev_status);
		mLayoutStatus = (LinearLayout) findViewById(R.id.track_layout_status_info);
		PlayClickListener listener = new PlayClickListener();
		PlayTouchListener touch = new PlayTouchListener();
		mIvSearch = (ImageView) findViewById(R.id.track_iv_search);
		mIvSearch.setOnClickListener(listener);
		mIvSearch.setOnTouchListener(touch);
		mLayoutPlay = (LinearLayout) findViewById(R.id.track_layout_play);
		mBtnPlay = (Button) findViewById(R.id.track_btn_play);
		mBtnStop = (Button) findViewById(R.id.track_btn_stop);
		mBtnSpeed = (Button) findViewById(R.id.track_btn_speed);
		// map
		btn_track_map_normal = (Button)this.findViewById(R.id.btn_track_map_normal);
		btn_track_map_satellite = (Button)this.findViewById(R.id.btn_track_map_satellite);
		ll_track_map_type = (LinearLayout) this.findViewById(R.id.ll_track_map_type);
		mBtnPlay.setOnClickListener(listener);
		mBtnStop.setOnClickListener(listener);
		mBtnSpeed.setOnClickListener(listener);
		mLayoutPlay.setVisibility(View.INVISIBLE);
		mLayoutStatus.setVisibility(View.GONE);

		mWebView = (WebView) findViewById(R.id.webview);
		// The web map wrapper is always built, even for the Google map, because its getGeoPoint
		// conversion is used for both map kinds and onDestroy frees it.
		mMapView = new MapWebView(mWebView, getActivity(), new MyMapViewListener(), m_strIP);

		// map type 3 uses the Google map, others the web map
		if (mGViewerApp.getMapType() == 3) {
			mWebView.setVisibility(View.GONE);
			ll_track_map_type.setVisibility(View.VISIBLE);
			initMapView();
		}else {
			mWebView.setVisibility(View.VISIBLE);
			ll_track_map_type.setVisibility(View.GONE);
			mMapView.setupWebView();
		}
		addListener();
	}

	private void addListener(){
		btn_track_map_normal.setOnClickListener(this);
		btn_track_map_satellite.setOnClickListener(this);
	}

	@Override
	public void onClick(View v){
		switch (v.getId()){
			case R.id.btn_track_map_normal:
				if (googleMap == null)return;
				btn_track_map_normal.setSelected(true);
				btn_track_map_satellite.setSelected(false);
				btn_track_map_normal.setBackgroundResource(R.drawable.btn_left_bg2);
				btn_track_map_satellite.setBackgroundResource(R.drawable.btn_right_bg);
				googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				break;
			case R.id.btn_track_map_satellite:
				if (googleMap == null)return;
				btn_track_map_normal.setSelected(false);
				btn_track_map_satellite.setSelected(true);
				btn_track_map_normal.setBackgroundResource(R.drawable.btn_left_bg);
				btn_track_map_satellite.setBackgroundResource(R.drawable.btn_right_bg2);
				googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				break;
		}
	}

	private void initMapView() {
		mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.google_map_track);
		// The map arrives asynchronously in onMapReady. Until then googleMap is null, and the
		// drawing code either returns or defers through isDrawRoute.
		mapFragment.getMapAsync(this);
	}
	@Override
	public void onMapReady(GoogleMap googleMap) {
		Log.i(TAG, "onMapReady: googleMap Ready");
		this.googleMap = googleMap;
		this.googleMap.setInfoWindowAdapter(this);
		this.googleMap.setOnCameraMoveCanceledListener(this);
		this.googleMap.setOnCameraMoveStartedListener(this);
		this.googleMap.setOnCameraMoveListener(this);
		this.googleMap.setOnCameraIdleListener(this);
		// Starts on the normal map with the left segment selected, matching the click handler's
		// normal case.
		btn_track_map_normal.setSelected(true);
		btn_track_map_satellite.setSelected(false);
		btn_track_map_normal.setBackgroundResource(R.drawable.btn_left_bg2);
		btn_track_map_satellite.setBackgroundResource(R.drawable.btn_right_bg);
		googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		// Catches up on a route whose first page loaded before the map was ready.
		if (isDrawRoute) {
			isDrawRoute = false;
			drawRoute();
		}
	}
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (mapFragment != null) {
			mapFragment.onDestroy();
		}

		// On the Google map this removes every shape and marker; clearPlay below then stops the
		// thread, the request and the timer.
		if (mGViewerApp.getMapType() == 3) {
			clearGoogleShow();
		}
		mMapView.freeMapView();
		clearPlay();

	}

	@Override
	public void onPause() {
		super.onPause();
		if (mapFragment != null) {
			mapFragment.onPause();
		}

		// Leaving the screen pauses playback and shows the play icon. Returning does not resume it
		// unless onActivityResult does so.
		if (!mIsPause) {
			mIsPause= !mIsPause;
			updatePlayBtn();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mapFragment != null) {
			mapFragment.onStop();
		}

	}

	@Override
	public void onResume()
	{
		super.onResume();
		MainActivity.mMainActivity.selectScreentDirection(1);
		if (mapFragment != null) {
			mapFragment.onResume();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (mapFragment != null) {
			mapFragment.onStart();
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A confirmed search dialog returns the new time range. The search itself is posted to the
		// handler rather than called here.
		if (resultCode == Activity.RESULT_OK) {
			stopPlay();
			isFirst = true;
			begTimes = data.getStringExtra("begTimes");
			endTimes = data.getStringExtra("endTimes");
			Message msg = new Message();
			msg.what = MESSAGE_SEARCH_TRACK;
			mHandler.sendMessage(msg);
		}
		else if(resultCode == Activity.RESULT_CANCELED)
		{
			// A cancelled dialog resumes playback, which the search icon paused, but only if
			// points are loaded and a timer is running.
			if(mListLatLngPoints.size() > 0 && mPlayTimer != null)
			{
				isFirst = true;
				mIsPause = false;
				updatePlayBtn();
			}
		}
	}
	
	protected void showLoading() {
		// One dialog is created lazily and reused. The activity is its cancel listener, so
		// dismissing it cancels the HTTP request.
		if (mWaitDialog == null) {
			mWaitDialog = new WaitDialog(getActivity(), this);
		}

		mWaitDialog.show();
	}
	
	protected void hideWaitDialog() {
		if ((mWaitDialog != null) && mWaitDialog.isShowing()) {
			mWaitDialog.dismiss();
		}
	}

	/**
	 * Runs on the main thread after each parsed page. It appends that page's usable points, draws
	 * or defers the Google route, and chains the next request until the search finishes. The
	 * dialog closes after the first page, when mCurrentPage has just become 2, or earlier if that
	 * page was the last one.
	 */
	protected  void onShowLine()
	{
		showLinePoints(mLstJsonTracks);
        if (mGViewerApp.getMapType() == 3) {
            if (googleMap != null) {
                drawRoute();
            } else {
                isDrawRoute = true;
            }
        }

		//next page
		if (!mIsSearchFinished)
		{
			mCurrentPage++;
			searchPage();
		}
		//wait dialog
		if (mCurrentPage == 2 || mIsSearchFinished)
		{
			hideWaitDialog();
		}
	}
	/**
	 * Rebuilds the Google polyline from every valid point loaded so far. The first point's marker
	 * title shows the vehicle name, GPS time, speed and, if enabled, four temperatures. With no
	 * valid points yet, the first get throws and the catch returns with the map unchanged.
	 */
	private void drawRoute() {
		try {
			if (googleMap == null) {
				Log.i(TAG, "drawRoute: googleMap == null");
				return;
			}
			Log.i(TAG, "drawRoute: googleMap != null");
			DeviceStatusInfo info = mListValidTracks.get(0);
			String title = mTrackDevice.getVehiName()+"\n"+GpsUtil.getGpsTime(info)+"\n"+GpsUtil.getSpeedString(mGViewerApp, info.getSpeed(), info.getStatus1());

			if (mGViewerApp.isTempShow()) {
				// Sensor readings are in tenths of a degree. A raw 253 becomes 25.3 and is shown
				// as "25.3℃"; a missing reading shows as 0.0.
				float temp1 = info.getTempSensor1() != null&&!info.getTempSensor1().equals("null")
						? (float) info.getTempSensor1() /10.0f:0.0f;
				float temp2 = info.getTempSensor2() != null&&!info.getTempSensor2().equals("null")
						? (float) info.getTempSensor2() /10.0f:0.0f;
				float temp3 = info.getTempSensor3() != null&&!info.getTempSensor3().equals("null")
						? (float) info.getTempSensor3() /10.0f:0.0f;
				float temp4 = info.getTempSensor4() != null&&!info.getTempSensor4().equals("null")
						? (float) info.getTempSensor4() /10.0f:0.0f;

				String strTemp1 = String.format("%.1f",temp1);
				String strTemp2 = String.format("%.1f",temp2);
				String strTemp3 = String.format("%.1f",temp3);
				String strTemp4 = String.format("%.1f",temp4);

				title = title + "\n"+ getString(R.string.temp_title) +
						getString(R.string.temp1_title) + strTemp1 +"℃," +
						getString(R.string.temp2_title) + strTemp2 +"℃," +
						getString(R.string.temp3_title) + strTemp3 +"℃," +
						getString(R.string.temp4_title) + strTemp4 +"℃";
			}

			int img = GpsUtil.parseStatusImage(getApplication() ,mTrackDevice.getDevType(), info, mTrackDevice.getIcon(),true,false);

			PolylineOptions lineOptions = new PolylineOptions();
			lineOptions.width(20);
			lineOptions.color(getResources().getColor(R.color.green_light));

			for (int i = 0; i < mListLatLngPoints.size(); i++) {
				LatLng point = new LatLng(Double.parseDouble(mListLatLngPoints.get(i).weiDu), Double.parseDouble(mListLatLngPoints.get(i).jingDu));
				lineOptions.add(point);
			}
			// A later page lengthens the one route line instead of adding another.
			if (mRouteLine == null) {
				mRouteLine = googleMap.addPolyline(lineOptions);
			} else {
				mRouteLine.setPoints(lineOptions.getPoints());
			}

			// Shifted south by markerOffset so the marker icon sits on the point. The camera below
			// uses the unshifted point.
			LatLng first = new LatLng(Double.parseDouble(mListLatLngPoints.get(0).weiDu) - markerOffset,  Double.parseDouble(mListLatLngPoints.get(0).jingDu));

			// Only a new route places the marker and camera at its start; a later page leaves them
			// where playback has taken them.
			if (currentMarker == null) {
				showGoogleMarker(title,img,first);
				if (!isCameraMove) {
					CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
							new LatLng(Double.parseDouble(mListLatLngPoints.get(0).weiDu), Double.parseDouble(mListLatLngPoints.get(0).jingDu)), googleMapZoom);
					googleMap.moveCamera(cameraUpdate);
				}
			}

			Log.i(TAG, "drawRoute: googleMap.addPolyline(lineOptions)");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Re-applies the current markerOffset after a zoom change. currentLatLng holds the unshifted
	 * point, so at zoom 7 (offset 0.06401) a point at latitude 22.5 moves its marker to 22.43599.
	 */
	private void updateGoogleMarker() {
		if (mListLatLngPoints == null || mListLatLngPoints.size() <= 0) return;

		if (firstMarker != null) {
			LatLng first = new LatLng(Double.parseDouble(mListLatLngPoints.get(0).weiDu) - markerOffset,
					Double.parseDouble(mListLatLngPoints.get(0).jingDu));
			firstMarker.setPosition(first);
		}

		if (currentMarker != null) {
			currentMarker.setPosition(new LatLng(currentLatLng.latitude - markerOffset, currentLatLng.longitude));
		}
	}

	private void showGoogleMarker(String title, int img, LatLng latlng) {
		// Stores the unshifted position by adding back the offset that callers subtracted, for
		// updateGoogleMarker to use.
		currentLatLng = new LatLng(latlng.latitude + markerOffset, latlng.longitude);
		// The first call creates the moving marker with its info window open, and a fixed start
		// flag at the same place. Later calls only move and relabel the moving marker.
		if (currentMarker == null) {
			currentMarker = googleMap.addMarker(new MarkerOptions()
					.position(latlng)
					.title(title)
					.icon(BitmapDescriptorFactory.fromResource(img))
					.visible(true));
			currentMarker.showInfoWindow();
			firstMarker = googleMap.addMarker(new MarkerOptions()
					.position(latlng)
					.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.marker_start)))
					.visible(true));
		} else {
			currentMarker.setPosition(latlng);
			currentMarker.setTitle(title);
			currentMarker.setIcon(BitmapDescriptorFactory.fromResource(img));
			currentMarker.showInfoWindow();
		}
	}

	/**
	 * Removes only the moving marker. The start flag and route stay.
	 */
	private void clearGoogleMarker() {
		if (googleMap != null) {
			if (currentMarker != null) {
				currentMarker.remove();
				currentMarker = null;
			}
		}
	}

	/**
	 * googleMap.clear removes every marker and the route, so both references are dropped. The next
	 * drawRoute then adds a fresh line and markers.
	 */
	private void clearGoogleShow() {
		if (googleMap != null) {
			googleMap.clear();
			currentMarker = null;
			mRouteLine = null;
		}
	}

	@Override
	public void onCameraMove() {
		googleMapZoom = googleMap.getCameraPosition().zoom;		//获取当前放大级别
		// The offset is recomputed on every camera move. Markers are repositioned here only while
		// paused, because during play each tick places the marker with the current offset.
		markerOffset = 0.00001f + getMultiple()*getMultiple()*getMultiple()/1000;
		if (mIsPause && mGViewerApp.getMapType() == 3)
		{
            updateGoogleMarker();
		}
	}

	/**
	 * Scales with how far the zoom is from 21. Zoom 21 gives 0, zoom 14 gives 1 and zoom 7 gives
	 * 4. The caller cubes the result and divides by 1000.
	 */
	private float getMultiple() {
		return ((21 - (googleMapZoom * 1.0f) )/googleMapZoom)*2;
	}

	@Override
	public void onCameraMoveStarted(int reason) {
		isCameraMove = true;
	}

	@Override
	public void onCameraIdle() {
		isCameraMove = false;
	}

	@Override
	public void onCameraMoveCanceled() {
		isCameraMove = false;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		// Returning null keeps the default info-window frame and puts getInfoContents inside it.
		return null;
	}

	@Override
	public View getInfoContents(Marker marker) {
		// One inflated view is reused for every marker. Only its title text is replaced on each
		// call.
		if (mInfoWindowContent == null) {
			mInfoWindowContent = LayoutInflater.from(this).inflate(R.layout.map_info, null);
		}

		TextView tvTitle = (TextView) mInfoWindowContent.findViewById(R.id.map_info_title);
		tvTitle.setText(marker.getTitle());
		return mInfoWindowContent;
	}

	/**
	 * Runs on each timer tick while not paused. It plays the next loaded point. Once every point
	 * is played and the search is finished, it places the end marker, shows the finished toast and
	 * sets both pause and stop, so later ticks return at once. If points are exhausted but pages
	 * are still loading, the tick does nothing and playback waits for them.
	 */
	protected void onPlayTrack()
	{
		if (mIsPause)
			return;
		if (mPlayPos < mListValidTracks.size())
		{
			showTrackInMap();
		}
		else if (mIsSearchFinished)
		{
			if (mListLatLngPoints.size() == 0)
			{
				//empty
				Log.i(TAG, "handleMessage: 222222222222");
				ToastUtil.showToast(getActivity(), R.string.track_search_null);
			}
			else
			{
				//only one point
				if (mListLatLngPoints.size() == 1 && !mMarkerStart.isEmpty())
				{
					if (mGViewerApp.getMapType() == 3) {
						clearGoogleMarker();
					}else {
						mMapView.deleteVehicle(mMarkerStart);
					}
					mMarkerStart = "";
				}
				//delete play flag
				if (!mMarkerPlay.isEmpty())
				{
					if (mGViewerApp.getMapType() == 3) {
						clearGoogleMarker();
					}else {
						mMapView.deleteVehicle(mMarkerPlay);
					}
					mMarkerPlay = "";
				}
				//draw last point flag
				if (mMarkerEnd.isEmpty())
				{
					if (mGViewerApp.getMapType() == 3) {
						// On the Google map the end is shown by moving the single playback marker
						// to the last valid point, with the same title layout as the other
						// markers.
						DeviceStatusInfo info = mListValidTracks.get(mListValidTracks.size() - 1);
						GeoPoint gp = mMapView.getGeoPoint(info);
						String title = GpsUtil.getGpsTime(info);
						int img = GpsUtil.parseStatusImage(getApplication() ,mTrackDevice.getDevType(), info, mTrackDevice.getIcon(),true,false);
						title = mTrackDevice.getVehiName() + "\n" + title + "\n" + GpsUtil.getSpeedString(mGViewerApp, info.getSpeed(), info.getStatus1());
						if (mGViewerApp.isTempShow()) {
							float temp1 = info.getTempSensor1() != null&&!info.getTempSensor1().equals("null")
									? (float) info.getTempSensor1() /10.0f:0.0f;
							float temp2 = info.getTempSensor2() != null&&!info.getTempSensor2().equals("null")
									? (float) info.getTempSensor2() /10.0f:0.0f;
							float temp3 = info.getTempSensor3() != null&&!info.getTempSensor3().equals("null")
									? (float) info.getTempSensor3() /10.0f:0.0f;
							float temp4 = info.getTempSensor4() != null&&!info.getTempSensor4().equals("null")
									? (float) info.getTempSensor4() /10.0f:0.0f;

							String strTemp1 = String.format("%.1f",temp1);
							String strTemp2 = String.format("%.1f",temp2);
							String strTemp3 = String.format("%.1f",temp3);
							String strTemp4 = String.format("%.1f",temp4);

							title = title + "\n"+ getString(R.string.temp_title) +
									getString(R.string.temp1_title) + strTemp1 +"℃," +
									getString(R.string.temp2_title) + strTemp2 +"℃," +
									getString(R.string.temp3_title) + strTemp3 +"℃," +
									getString(R.string.temp4_title) + strTemp4 +"℃";
						}
						LatLng latLng = new LatLng(Double.parseDouble(gp.weiDu) - markerOffset, Double.parseDouble(gp.jingDu));
						showGoogleMarker(title, img, latLng);
					}else {
						mMarkerEnd = MARKER_ID_END;
						mMapView.insertVehicle(MARKER_ID_END, " ", mTrackDevice.getIcon());
						// mListLatLngPoints.size() - 1 is also the last index of mListValidTracks,
						// because the two lists are filled together.
						mMapView.updateVehicle(mMarkerEnd, 6,
								mListValidTracks.get(mListLatLngPoints.size() -1), true);
					}
				}
				ToastUtil.showToast(getActivity(), R.string.track_finished);
			}
			//finished, stop below
			mIsPause = true;
			mIsStop = true;
			updatePlayBtn();
		}
	}
	//when cancel query
	protected void cancelQuery()
	{
		AsyncHttpClient.cancelRequest(this);
		
		hideWaitDialog();
	}


	protected void updatePlayBtn()
	{
		if (mIsPause)
		{
			mBtnPlay.setBackgroundResource(R.drawable.btn_track_play);
		}
		else
		{
			mBtnPlay.setBackgroundResource(R.drawable.btn_track_pause);
		}
	}

	boolean mSpeedCheck = true;
	
	/**
	 * Updates the speed icon and the flag that the speed button toggles. It changes the running
	 * task's period in place, so the speed switches without restarting the timer.
	 */
	private void playTrackSpeed(int resid, boolean speed, int delay)
	{
		mBtnSpeed.setBackgroundResource(resid);
		mSpeedCheck = speed;
		
		if (mPlayTask != null)
		{
			mPlayTask.setPeriod(delay);
		}
	}

	//draw point
	private void displayTrackPointInMap(List<GeoPoint> listGp)
	{
		// A single point makes no line, so only two or more are pushed. The script track is
		// created once per play with id 1 and deleted in stopPlay.
		if (listGp.size() > 1)
		{
			//draw a track
			if (mTrackId == null)
			{
				mTrackId = 1;
				mWebView.loadUrl("javascript:trackInsertTrack("+mTrackId+")");
			}

			// Each point is sent as a separate script call carrying the track id, longitude and
			// latitude strings. The track is redrawn once after the whole batch.
			for (GeoPoint p : listGp)
			{
				JavascriptBuilder jsb = new JavascriptBuilder("javascript:trackPushPoint(");
				jsb.appendInteger(mTrackId);
				jsb.appendSperator();
				jsb.appendString(p.jingDu);
				jsb.appendSperator();
				jsb.appendString(p.weiDu);
				jsb.appendEnd();

				mWebView.loadUrl(jsb.toString());
			}

			//refresh
			mWebView.loadUrl("javascript:trackDrawPoint("+mTrackId+")");
		}
	}
	
	private void showLinePoints(List<DeviceStatusInfo> listStatus)
	{
		// Only valid points feed playback; the rejected ones are just left out.
		if (listStatus.size() > 0)
		{
			// skip points lying near zero longitude or latitude
			for (DeviceStatusInfo status : listStatus)
			{
				GeoPoint gp = mMapView.getGeoPoint(status);

				// A point within 0.1 degrees of zero longitude or latitude is dropped, for example
				// a longitude of "0.05", while "113.2" is kept.
				if ((Double.parseDouble(gp.jingDu) < 0.1 && Double.parseDouble(gp.jingDu) > -0.1) ||
						(Double.parseDouble(gp.weiDu) < 0.1 && Double.parseDouble(gp.weiDu) > -0.1))
				{
					continue;
				}

				mListLatLngPoints.add(gp);
				mListValidTracks.add(status);
			}

		}
	}

	private void drawGoogleLine(List<LatLng> points) {
		try {
			PolylineOptions lineOptions = new PolylineOptions();
			lineOptions.width(5);
			for (int i = 0; i < points.size() - 1; i++) {
				lineOptions.add(points.get(i));
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	//thread parse track
	protected void startParseThread()
	{
		// Stops any earlier parse first. stopParseThread always leaves mParseThread null, so a new
		// thread is started for each successful page.
		stopParseThread();
		
		if (mParseThread == null)
		{
			mIsThreadExit = false;
			mParseThread = new ParseTrackPointsThread();
			mParseThread.start();
		}
	}
	
	protected void stopParseThread()
	{
		// mParseThread is cleared before the interrupt, so startParseThread, which calls this
		// first, always creates a new thread. The old thread is waited for and its pending
		// messages dropped, so none of its points or page state reach the lists cleared next.
		Thread parseThread = mParseThread;
		if (parseThread != null)
		{
			mIsThreadExit = true;
			mParseThread = null;

			parseThread.interrupt();
			try {
				parseThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			mHandler.removeMessages(MESSAGE_SHOW_LINE);
			mNoTracksHandler.removeMessages(NO_TRACKS_CODE);
		}
	}
	
	private void runTimerPlay()
	{
		// Timer runs the task on its own background thread, so PlayTask only posts a message and
		// all map and view work stays on the main thread. A fresh task always starts at the normal
		// 500 ms period.
		mPlayTimer = new Timer();
		mPlayTask = new PlayTask();
		mPlayTimer.schedule(mPlayTask, DELAY_TIMER_PLAY,DELAY_TIMER_PERIOD);
	}
	
	private void cancelTimerPlay()
	{
		// A cancelled Timer cannot be reused, so runTimerPlay creates a new one each time.
		if (mPlayTimer != null)
			mPlayTimer.cancel();
		mPlayTimer = null;
	}
	/**
	 * Shows the point at mPlayPos, then advances it by one. When playback has reached the last
	 * point pushed to the web track, it first pushes everything loaded since. For example, after a
	 * 1000-point page, position 0 pushes points 0 to 999 and sets mShowPos to 999. The first point
	 * places the start marker and shows the play controls.
	 */
	protected void showTrackInMap()
	{
		if (mPlayPos == mShowPos)
		{
			Log.e(TAG, "showTrackInMap: 1111111111111111111" );
			if (mPlayPos == 0)
			{
				Log.e(TAG, "showTrackInMap: 22222222222222222"  );
				//first point
				if (mMarkerStart.isEmpty())
				{
					Log.e(TAG, "showTrackInMap: 33333333333333333333"  );
					
					//insert start flag
					if (mGViewerApp.getMapType() == 3) {
						DeviceStatusInfo info = mListValidTracks.get(0);
						GeoPoint gp = mMapView.getGeoPoint(info);
						String title = GpsUtil.getGpsTime(info);
						int img = GpsUtil.parseStatusImage(getApplication() ,mTrackDevice.getDevType(), info, mTrackDevice.getIcon(),true,false);
						title = mTrackDevice.getVehiName() + "\n" + title + "\n" + GpsUtil.getSpeedString(mGViewerApp, info.getSpeed(), info.getStatus1());
						if (mGViewerApp.isTempShow()) {
							float temp1 = info.getTempSensor1() != null&&!info.getTempSensor1().equals("null")
									? (float) info.getTempSensor1() /10.0f:0.0f;
							float temp2 = info.getTempSensor2() != null&&!info.getTempSensor2().equals("null")
									? (float) info.getTempSensor2() /10.0f:0.0f;
							float temp3 = info.getTempSensor3() != null&&!info.getTempSensor3().equals("null")
									? (float) info.getTempSensor3() /10.0f:0.0f;
							float temp4 = info.getTempSensor4() != null&&!info.getTempSensor4().equals("null")
									? (float) info.getTempSensor4() /10.0f:0.0f;

							String strTemp1 = String.format("%.1f",temp1);
							String strTemp2 = String.format("%.1f",temp2);
							String strTemp3 = String.format("%.1f",temp3);
							String strTemp4 = String.format("%.1f",temp4);

							title = title + "\n"+ getString(R.string.temp_title) +
									getString(R.string.temp1_title) + strTemp1 +"℃," +
									getString(R.string.temp2_title) + strTemp2 +"℃," +
									getString(R.string.temp3_title) + strTemp3 +"℃," +
									getString(R.string.temp4_title) + strTemp4 +"℃";
						}
						LatLng latLng = new LatLng(Double.parseDouble(gp.weiDu) - markerOffset, Double.parseDouble(gp.jingDu));
						showGoogleMarker(title, img, latLng);
					}else {
						mMarkerStart = MARKER_ID_START;
						mMapView.insertVehicle(mMarkerStart, " ", mTrackDevice.getIcon());
						mMapView.updateVehicle(mMarkerStart, 5, mListValidTracks.get(0), true);
					}

					//show layout play
					mLayoutPlay.setVisibility(View.VISIBLE);
					mLayoutStatus.setVisibility(View.VISIBLE);
				}
			}
			//draw points
			List<GeoPoint> listGp = mListLatLngPoints.subList(mPlayPos, mListLatLngPoints.size());
			displayTrackPointInMap(listGp);

			mShowPos = mListLatLngPoints.size() - 1;
		}

		DeviceStatusInfo info = mListValidTracks.get(mPlayPos);
		GeoPoint gp = mMapView.getGeoPoint(info);

		// The status line counts from 1, so the fifth of 1200 points reads "5/1200", then the GPS
		// time and the speed.
		String title = String.format("%d/%d  ", mPlayPos+1, mListValidTracks.size());
		String gpsTime = GpsUtil.getGpsTime(info);
		title += gpsTime;
		title += "  ";
		title += GpsUtil.getSpeedString(mGViewerApp, info.getSpeed(), info.getStatus1());

		mTvStatus.setText(title);


		// The first and last points are shown by the start and end markers, so only intermediate
		// points move the playback marker and the camera.
		if ((mPlayPos != 0) && (mPlayPos != mListValidTracks.size() - 1))
		{
			if (mGViewerApp.getMapType() == 3) {
				int img = GpsUtil.parseStatusImage(getApplication() ,mTrackDevice.getDevType(), info,
						mTrackDevice.getIcon(),true,false);
				String markTitle = mTrackDevice.getVehiName() + "\n" + gpsTime + "\n"
						+ GpsUtil.getSpeedString(mGViewerApp, info.getSpeed(), info.getStatus1());
				if (mGViewerApp.isTempShow()) {
					float temp1 = info.getTempSensor1() != null&&!info.getTempSensor1().equals("null")
							? (float) info.getTempSensor1() /10.0f:0.0f;
					float temp2 = info.getTempSensor2() != null&&!info.getTempSensor2().equals("null")
							? (float) info.getTempSensor2() /10.0f:0.0f;
					float temp3 = info.getTempSensor3() != null&&!info.getTempSensor3().equals("null")
							? (float) info.getTempSensor3() /10.0f:0.0f;
					float temp4 = info.getTempSensor4() != null&&!info.getTempSensor4().equals("null")
							? (float) info.getTempSensor4() /10.0f:0.0f;

					String strTemp1 = String.format("%.1f",temp1);
					String strTemp2 = String.format("%.1f",temp2);
					String strTemp3 = String.format("%.1f",temp3);
					String strTemp4 = String.format("%.1f",temp4);

					markTitle = markTitle + "\n"+ getString(R.string.temp_title) +
							getString(R.string.temp1_title) + strTemp1 +"℃," +
							getString(R.string.temp2_title) + strTemp2 +"℃," +
							getString(R.string.temp3_title) + strTemp3 +"℃," +
							getString(R.string.temp4_title) + strTemp4 +"℃";
				}
				LatLng latLng = new LatLng(Double.parseDouble(gp.weiDu) - markerOffset, Double.parseDouble(gp.jingDu));
				showGoogleMarker(markTitle, img, latLng);
				if (!isCameraMove) {
					CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
							new LatLng(Double.parseDouble(gp.weiDu), Double.parseDouble(gp.jingDu)), googleMapZoom);
					googleMap.moveCamera(cameraUpdate);
				}
			}else {
				//move marker
				if (mMarkerPlay.isEmpty())
				{
					mMarkerPlay = MARKER_ID_PLAY;
					mMapView.insertVehicle(mMarkerPlay, mTrackDevice.getVehiName(), mTrackDevice.getIcon());
				}
				Application application = getApplication();
				Integer icon = GpsUtil.parseStatusImage(application ,mTrackDevice, mTrackDevice.getIcon(),true,true);
				// A parsed icon of 1 or the offline icon is passed on as 0.
				icon=(icon!=1 && icon!=R.drawable.dvr_offline )? icon : 0;
				// isFirst is passed as true only for the first intermediate point after a search,
				// a restart or a resumed dialog, then cleared below.
				mMapView.updateVehicle(mMarkerPlay, icon, info, isFirst);
			}
			isFirst = false;
		}
		
		mPlayPos++;
	}

	private boolean isFirst =true;
	//start
	protected void startSearch()
	{
		//clear old
		clearPlay();
		
		playTrackSpeed(R.drawable.btn_track_speed_1px, true, DELAY_TIMER_PERIOD);
		
		// Looks up the vehicle currently chosen for tracking in the app. All later titles, icons
		// and query ids come from this record.
		mTrackDevice = mGViewerApp.findVehicleWithVehiIdno(mGViewerApp.getTrackDevice());
		mTvTitle.setText(getString(R.string.track_title)+"  -  "+mTrackDevice.getVehiName());
		mLayoutPlay.setVisibility(View.INVISIBLE);
		mLayoutStatus.setVisibility(View.GONE);
		startPlay();
		//search
		showLoading();
		
		mCurrentPage = 1;
		mIsSearchFinished = false;
		mIsSearchFailed = false;
		m_nLastLng = 0;
		m_nLastLat = 0;
		m_nInvalidCounter = 0;
		searchPage();
	}
	
	protected void searchPage()
	{
		// Builds the page query. Older servers use the device track endpoint and 808 servers the
		// standard track endpoint, each given the vehicle id. Both get page, page size and the
		// chosen date joined to the begin and end times.
		QueryBuilder builder = new QueryBuilder(mGViewerApp.getServerAddress());
		if(!mGViewerApp.is808Server()) {
			builder.append("MobileAction_track.action?devIdno=");
			builder.append(mTrackDevice.getVehiIDNO());
		}else {
			builder.append("StandardTrackAction_queryEx.action?vehiIdno=");
			builder.append(mTrackDevice.getVehiIDNO());
		}
		builder.append("currentPage", String.format("%d", mCurrentPage));
		builder.append("pageRecords", String.format("%d", TRACK_PAGE_RECORD));
		String time = DateUtil.dateSwitchDateString(mGViewerApp.getTrackDate().getTime());
		builder.append("begintime", time+" "+begTimes);
		builder.append("endtime", time+" "+endTimes);
		builder.append("&parkTime=0&distance=0");
		// the Google map type (3) queries with map type 1
		builder.append("&toMap=" + (mGViewerApp.getMapType() != 3 ? mGViewerApp.getMapType() : 1));
		//query
		String url = builder.toString();
		Log.e(TAG, "searchPage: 轨迹---url--- " + url);
		AsyncHttpClient.sendRequest(this, url, null, mTrackListener);
	}
	
	protected void startPlay()
	{
		// Always replays from the first loaded point. Stop followed by play replays the same
		// loaded lists without a new search.
		mPlayPos = 0;
		mShowPos = 0;
		
		mIsPause = false;
		mIsStop = false;
		updatePlayBtn();
		runTimerPlay();
        if (mGViewerApp.getMapType() == 3) {
            drawRoute();
        }
	}
	
	/**
	 * Resets speed to normal and cancels the timer, then removes every marker and the track from
	 * whichever map is in use. The point lists stay, so startPlay can replay them.
	 */
	protected void stopPlay()
	{
		playTrackSpeed(R.drawable.btn_track_speed_1px, true, DELAY_TIMER_PERIOD);
		
		cancelTimerPlay();

		if (mGViewerApp.getMapType() == 3) {
			clearGoogleShow();
		}else {
			//delete start & end point
			if (!mMarkerStart.isEmpty())
			{
				mMapView.deleteVehicle(mMarkerStart);
				mMarkerStart = "";
			}

			if (!mMarkerEnd.isEmpty())
			{
				mMapView.deleteVehicle(mMarkerEnd);
				mMarkerEnd = "";
			}

			if (!mMarkerPlay.isEmpty())
			{
				mMapView.deleteVehicle(mMarkerPlay);
				mMarkerPlay = "";
			}

			if (mTrackId != null)
			{
				mWebView.loadUrl("javascript:trackDeleteTrack("+mTrackId+")");
				mTrackId = null;
			}
		}
	}

	protected void clearPlay()
	{
		// Order matters: the parse thread is stopped and joined and the request is cancelled
		// before the lists are cleared. Otherwise a late page could refill them after the reset.
		stopParseThread();
		
		AsyncHttpClient.cancelRequest(this);
		
		stopPlay();
		
		mListAllTracks.clear();
		mListValidTracks.clear();
		mLstJsonTracks.clear();
		mListLatLngPoints.clear();
		
		mTvStatus.setText("");
		mLayoutPlay.setVisibility(View.INVISIBLE);
		mLayoutStatus.setVisibility(View.GONE);
	}
	
	//dialog cancel
	@Override
	public boolean onWaitCancel()
	{
		AsyncHttpClient.cancelRequest(this);
		
		return false;
	}
	
	//http listener
	final class TrackAsyncResponseListener extends AbstractAsyncResponseListener
	{
		@Override
		protected void onSuccess(JSONObject response)
		{
			Log.e(TAG, "onSuccess: " + response.toString());
			// A response arriving after the activity starts finishing is ignored.
			if (!getActivity().isFinishing())
			{
				try
				{
					// A result of 0 means success. Any other code is shown in the failure toast
					// and ends the search with the failed flag, so no further pages are requested.
					int result = response.getInt("result");
					if (result == 0)
					{
						//parse
						mJsonTrack = response;
						startParseThread();
						
					}
					else
					{
						//error code
						ToastUtil.showToast(getActivity(), getString(R.string.track_search_failed) + " " + result);
						hideWaitDialog();
						mIsSearchFinished = true;
						mIsSearchFailed = true;
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					ToastUtil.showToast(getActivity(), R.string.track_search_failed);
					hideWaitDialog();
					mIsSearchFinished = true;
					mIsSearchFailed = true;
				}
			}
		}

		@Override
		protected void onFailure(Throwable error)
		{
			Log.e(TAG, "onFailure: " + error.toString());
			if (!getActivity().isFinishing())
			{
				//failed to query
				mIsSearchFinished = true;
				mIsSearchFailed = true;
				
				ToastUtil.showToast(getActivity(), R.string.track_search_failed);
				hideWaitDialog();
			}
		}
	}
	
	//thread parse json points
	final class ParseTrackPointsThread extends Thread
	{
		/**
		 * Parses the page held in mJsonTrack into mLstJsonTracks. That list is cleared first, so
		 * it holds only this page. Once interrupted it stops and posts nothing more.
		 */
		public void run()
		{
			//clear old tracks
			mLstJsonTracks.clear();
			
			//parse
			JSONArray tracks = null;
			try
			{
				// The point array is named "tracks" on older servers and "infos" on 808 servers. A
				// missing array leaves tracks null.
				if(!mGViewerApp.is808Server()) {
					Log.e(TAG, "run: is not 808Server");
                    tracks = mJsonTrack.getJSONArray("tracks");
				}else {
                    Log.e(TAG, "run: is 808Server");
					tracks = mJsonTrack.getJSONArray("infos");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// With no array, the thread reports "no tracks" through the separate handler and ends
			// the search. It posts no SHOW_LINE, so no further page is requested.
			if (tracks == null) {
				Log.i(TAG, "run: tracks == null");
				mNoTracksHandler.sendEmptyMessage(NO_TRACKS_CODE);
				return;
			}
			Log.i(TAG, "run: tracks != null");
			Log.e(TAG, "run: " + tracks.toString() );
			if (tracks != null && tracks.length() > 0)
			{
				for (int i = 0; i < tracks.length(); ++i)
				{
					if (isInterrupted())
						return;
					try
					{
						JSONObject object = tracks.getJSONObject(i);
						//create tracklist
						DeviceStatusInfo status;
						// 808 records are parsed into the lighter status class, then converted to
						// the common status type.
						if(!mGViewerApp.is808Server()) {
							status = JsonUtil.fromJsonToJava(getActivity(), object,DeviceStatusInfo.class);
						}else {
							DeviceStatusLite status808 = JsonUtil.fromJsonToJava(TrackPlayActivity.this,object,DeviceStatusLite.class);
							status = SplashActivity.copyStatusLite(status808);
						}
						if (status != null)
						{
							// The first record of a search seeds the baseline for the jump check.
							if (m_nLastLng == 0) {
								m_nLastLng = status.getJingDu();
								m_nLastLat = status.getWeiDu();
							}

							// deal weixing error location data
							if (Math.abs(status.getJingDu()-m_nLastLng)>20000
									|| Math.abs(status.getWeiDu()-m_nLastLat)>20000)
							{
								m_nInvalidCounter ++;
								if (m_nInvalidCounter < 10) {
									continue;
								}
							}
							m_nInvalidCounter = 0;
							m_nLastLng = status.getJingDu();
							m_nLastLat = status.getWeiDu();
							status.setOnline(1);
							if (("").equals(status.getGpsTimeStr()) || status.getGpsTimeStr() == null) {
								String gpsTime = GpsUtil.getGpsTime(status);
								status.setGpsTimeStr(gpsTime);
							}
							// The baseline was just set to this point, so the last two tests ask
							// whether the point's own raw coordinates are nonzero. Rejected points
							// still go to mListAllTracks.
							if(GpsUtil.isGpsValid(status.getStatus1()) || m_nLastLng!=0 || m_nLastLat !=0)
								mLstJsonTracks.add(status);

							mListAllTracks.add(status);
						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
			
			//end?
			if (isInterrupted())
				return;
			try
			{
				// org.json throws when "pagination" is missing, so the catch below is what ends
				// the search in that case. The search also ends when the current page reaches the
				// total page count.
				JSONObject pagination = mJsonTrack.getJSONObject("pagination");
				if (pagination != null)
				{
					if (pagination.getInt("currentPage") >= pagination.getInt("totalPages"))
					{
						mIsSearchFinished = true;
					}
				}
				else
				{
					mIsSearchFinished = true;
				}
			}
			catch (Exception ex)
			{
				mIsSearchFinished = true;
			}
			
			Message msg = new Message();
			msg.what = MESSAGE_SHOW_LINE;
			mHandler.sendMessage(msg);
		}
	}
	
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Opening the search dialog pauses playback. onActivityResult either starts a new
			// search or, on cancel, resumes play.
			if (v.equals(mIvSearch))
			{
				mIsPause = true;
				Intent intent = new Intent();
				intent.setClass(getActivity(), TrackSearchActivity.class);
				startActivityForResult(intent, 0);
			}
			else if (v.equals(mBtnPlay))
			{
				// While not stopped, play toggles pause. After a stop, or after playback finished,
				// it replays from the first point with the markers redrawn.
				if (!mIsStop) {
					mIsPause = !mIsPause;
					updatePlayBtn();
				}
				else
				{
					//stop first
					isFirst = true;
					stopPlay();
					startPlay();
				}
			}
			else if (v.equals(mBtnStop))
			{
				if (!mIsStop) {
					stopPlay();
					
					mIsPause = true;
					updatePlayBtn();
					mIsStop = true;
				}
			}
			else if (v.equals(mBtnSpeed))
			{
				// Toggles between the normal 500 ms tick and the fast 50 ms tick.
				if (mSpeedCheck)
				{
					playTrackSpeed(R.drawable.btn_track_speed_2px, false, 50);
				}
				else
				{
					playTrackSpeed(R.drawable.btn_track_speed_1px, true, DELAY_TIMER_PERIOD);
				}
			}
		}
	}
	
	final class PlayTouchListener implements View.OnTouchListener
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				// Highlights the search icon while pressed. Returning false lets the click
				// listener still receive the tap.
				v.setBackgroundColor(getResources().getColor(R.color.title_btn_select_color));
			}
			else if (event.getAction() == MotionEvent.ACTION_UP)
			{
				v.setBackgroundColor(Color.TRANSPARENT);
			}
			
			return false;
		}
	}
	
	final class PlayTask extends TimerTask
	{
		//重新设置执行的时间
		public void setPeriod(long period){
			// Writes the new period into TimerTask's own period field by reflection, so the task
			// already scheduled takes the new interval without being cancelled and rescheduled.
			setDeclaredField(TimerTask.class, PlayTask.this, "period", period);
		}

		boolean setDeclaredField(Class<?> targetClass, Object targetObject , String fieldName, Object fieldValue) {
			try {
				// Any lookup or access failure is printed and reported as false, leaving the
				// period unchanged.
				Field field = targetClass.getDeclaredField(fieldName);
				field.setAccessible(true);
				field.set(targetObject, fieldValue);
				return true;
			} catch (Exception ex) {
				ex.printStackTrace();
				return false;
			}
		}

		@Override
		public void run()
		{
			Message msg = new Message();
			msg.what = MESSAGE_PLAY_TRACK;
			mHandler.sendMessage(msg);
		}
	}
	
	class MyHandler extends Handler
	{
		@Override  
        public void handleMessage(Message msg) 
		{
			// Runs on the main thread, where the handler was created. It dispatches the parse,
			// search and play messages to the methods that touch views and maps.
			if (msg.what == MESSAGE_SHOW_LINE)
			{
				onShowLine();
			}
			else if (msg.what == MESSAGE_SEARCH_TRACK)
			{
				startSearch();
			}
			else if (msg.what == MESSAGE_PLAY_TRACK)
			{
				onPlayTrack();
			}

			super.handleMessage(msg);
		}
	}

	/**
	 * A separate handler for the parse thread's no-track result. It marks the search finished,
	 * shows the message and closes the wait dialog.
	 */
	private Handler mNoTracksHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == NO_TRACKS_CODE) {
				Log.i(TAG, "handleMessage: 1111111111111");
				//no tracks
				mIsSearchFinished = true;
				ToastUtil.showToast(getActivity(), R.string.track_search_null);
				hideWaitDialog();
			}
		}
	};

	public Activity getActivity()
	{
		// Gives the inner listener classes the activity as a Context for toasts, dialogs and
		// intents.
		return this;
	}

	public final class MyMapViewListener implements MapWebView.MapViewListener
	{

		@Override
		public void onLoadMapSuc() {
		}
	}
}
