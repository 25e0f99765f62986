/*
 * Shows the user's vehicles on a map, either as native Google Maps markers or inside a WebView map
 * wrapped by MapWebView, depending on the app's map type, and keeps one selected vehicle in a
 * bottom panel. Once the map is ready, loadDeviceInMap places up to eight vehicles with valid GPS
 * and selects the first one. A one-second Timer posts ticks to StatusHandler on the main thread,
 * and each tick counts down the refresh interval. At zero, requestDeviceStatus fetches fresh
 * statuses, StatusResponseListener stores them and moves markers, and resetHandler restarts the
 * countdown. mVehicleList, mMapDevIndex, mMapDevLocations and the two marker maps are shared by
 * these paths; the prev/next buttons, marker taps and intents change the selection through
 * inputDeviceInMap.
 */
package net.renvonia.cmsv6.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.google.code.microlog4android.config.PropertyConfigurator;
import com.icarvisions.iCarView.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import net.renvonia.common.util.JsonUtil;
import net.renvonia.common.util.StringUtil;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 监控联动界面
 */
public class MonitorActivity extends AppCompatActivity implements OnMapReadyCallback,
        GoogleMap.InfoWindowAdapter, GoogleMap.OnCameraMoveListener, GoogleMap.OnMarkerClickListener, View.OnClickListener {
    private static final Logger logger = LoggerFactory.getLogger();
    private static final String TAG = "MonitorActivity";
    /**
     * 地图启动
     */
    public static final String PREFERENCES_ZOOM_LEVEL = "zoom_level";
    public static final String PREFERENCES_CENTER_LAT = "center_lat";
    public static final String PREFERENCES_CENTER_LNG = "center_lng";
    /**
     * Private preferences store; in this class only the refresh interval under FLASH_INTERVAL is
     * read and written.
     */
    SharedPreferences _preferences;
    /**
     * 定时刷新数据的时间间隔
     */
    private static final String FLASH_INTERVAL = "flash_interval";
    /**
     * 全部刷新计时秒数
     */
    private static final int FLASH_ALL_TIME = 180;
    /**
     * 重置刷新状态的消息代码
     */
    private static final int RESET_CODE = 101;
    /**
     * The what value StatusTask puts on each tick message; StatusHandler ignores messages with any
     * other what.
     */
    private static final int MSG_TIMER_STATUS = 1;
    /**
     * 守时器
     */
    private Timer mTimer;
    /**
     * Task that drives the tick; it is cancelled together with mTimer, so a restart in
     * runTimerStatus does not leave an older task posting ticks.
     */
    private TimerTask timerTask;
    /**
     * Kept so the interval dialog's click listener can dismiss it, and so onDestroy can dismiss
     * it.
     */
    private AlertDialog mDlgFlashSelect;
    private WebView mWebView;
    /**
     * Wrapper around the WebView map. It is also used in Google mode, because its getGeoPoint
     * turns a status into the coordinates used for markers.
     */
    private MapWebView mMapView;
    /**
     * 定时刷新间隔时间
     */
    private int DELAY_TIMER_STATUS = 1000;
    /**
     * 定时刷新间隔时间为秒数
     */
    private Integer mFlashInterval;
    /**
     * 定时刷新剩余计时
     */
    private Integer mFlashLeftSecond;
    /**
     * 全部刷新剩余计时
     */
    private Integer mFlashAllLeftSecond;
    /**
     * 定时刷新全部列表
     */
    private boolean mIsFlashAll;
    /**
     * 定时刷新状态
     */
    private boolean mIsFlashing;
    /**
     * 上一个设备
     */
    private Button mBtnPrevDevice;
    /**
     * 下一个设备
     */
    private Button mBtnNextDevice;
    /**
     * 设备信息面板
     */
    private LinearLayout mLayoutDevInfo;
    /**
     * 设备选择列表
     */
    private ImageView mIvDeviceSelect;
    private TextView mDevTextName;
    private TextView mDevTextGpsTime;
    /**
     * Shows the seconds left until the next refresh; it is blanked while a request is running.
     */
    private TextView mDevTextSecond;
    /**
     * Shows the map_flash label while counting down and the map_flashing label while a request is
     * running.
     */
    private TextView mDevTextFlash;
    private Button mDevBtnFlash;
    /**
     * 设备最大初始化定位个数
     */
    private static final int MAP_DEV_INIT_COUNT = 8;
    /**
     * 地图当前索引位置设备索引值为空
     */
    private static final int MAP_DEV_INDEX_NULL = -1;
    /**
     * 当前地图选中位置索引值
     */
    private int mMapDevIndex = MAP_DEV_INDEX_NULL;
    /**
     * 设备最新状态及位置
     */
    private Map<String, GeoPoint> mMapDevLocations = new HashMap<String, GeoPoint>();
    /**
     * 设备已加载到地图
     */
    private Boolean mIsLoadDevInMap = false;
    /**
     * 切换至后台
     */
    private Boolean mIsPause = false;
    /**
     * 状态请求的更新时间参数
     */
    public String updateTime = "0";
    /**
     * 设备列表
     */
    private List<VehicleInfo> mVehicleList;
    /**
     * Application object that supplies the vehicle list, server address, map type and the status
     * store.
     */
    private GViewerApp gViewerApp;
    public String m_strIP;

    /**
     * Set only in Google mode. Lifecycle calls are forwarded to it only when it is non-null, so
     * WebView mode skips them.
     */
    private SupportMapFragment mapFragment;
    private LinearLayout ll_monitor_map_type;
    /**
     * False until loadDeviceInMap finishes, and false again after each onMapReady. While it is
     * false, updateGoogleMarker moves the camera to every marker it updates.
     */
    private boolean isLoadDeviceInMap = false;
    private GoogleMap googleMap;
    /**
     * Current camera zoom, refreshed by onCameraMove. It starts at 13 and is used both for camera
     * moves and for markerOffset.
     */
    private float googleMapZoom = 13;
    /**
     * List indexes of the vehicles placed by loadDeviceInMap, in placement order; the first status
     * response refreshes each of them.
     */
    private List<Integer> firstMarkers = new ArrayList<>();
    /**
     * Latitude shift applied to every marker, computed from getMultiple() cubed. Field
     * initializers run in order, so googleMapZoom is already 13 here: (21-13)/13*2 ≈ 1.2308, cubed
     * ≈ 1.8644, divided by 1000 ≈ 0.001864, plus 0.00001 ≈ 0.001874 degrees. At zoom 21 only
     * 0.00001 remains; at zoom 7 the result is 0.064 + 0.00001.
     */
    private float markerOffset = 0.00001f + ((getMultiple()) * (getMultiple()) * (getMultiple()) / 1000);
    private Button btn_map_normal, btn_map_satellite;
    /**
     * Marker per vehicle ID; addGoogleMarker checks it to decide between adding a new marker and
     * updating the existing one.
     */
    private Map<String, Marker> markerMap = new HashMap<>();
    /**
     * Maps each marker back to its unshifted GeoPoint, so updateMarkerPoint can apply the current
     * offset to the true position without stacking earlier shifts.
     */
    private Map<Marker, GeoPoint> geoPointMap = new HashMap<>();
    /**
     * A single info-window view, inflated once and refilled by getInfoContents for every marker.
     */
    private View mInfoWindowContent = null;
    /**
     * True until the first successful status response has been handled; it selects the path that
     * refreshes all initially loaded vehicles.
     */
    private boolean isFirstUpdateMarker = true;
    /**
     * Created on the thread that builds the activity, so resetFlashStatus runs through that
     * thread's looper whichever thread delivers the response.
     */
    private Handler resetHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == RESET_CODE) {
                resetFlashStatus();
            }
        }
    };
    private boolean isNext = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map);
        // Configures the microlog logger used by the static logger field.
        PropertyConfigurator.getConfigurator(this).configure();
        _preferences = getSharedPreferences("com.babelstart.cmsv6", MODE_PRIVATE);

        gViewerApp = (GViewerApp) getApplication();
        // Cached list from the app, read again in onResume. mMapDevIndex and firstMarkers hold
        // indexes into this list.
        mVehicleList = gViewerApp.getVehiList();

        // Server address handed on to MapWebView.
        m_strIP = getIntent().getStringExtra("IP");
        // 添加按钮侦听器
        mBtnPrevDevice = (Button) this.findViewById(R.id.map_btn_prev_device);
        mBtnNextDevice = (Button) this.findViewById(R.id.map_btn_next_device);
        DeviceMoveClickListener listener = new DeviceMoveClickListener();
        mBtnPrevDevice.setOnClickListener(listener);
        mBtnNextDevice.setOnClickListener(listener);
        // 选择设备
        mLayoutDevInfo = (LinearLayout) findViewById(R.id.map_layout_dev_info);
        mIvDeviceSelect = (ImageView) this.findViewById(R.id.map_iv_search);
        mIvDeviceSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDevice();
            }
        });
        // Returns false so the click listener above still receives the tap; this listener only
        // tints the icon while it is pressed.
        mIvDeviceSelect.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 按下
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundColor(getResources().getColor(R.color.title_btn_select_color));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundColor(Color.TRANSPARENT);
                }
                return false;
            }
        });
        mDevTextName = (TextView) findViewById(R.id.map_text_dev_name);
        mDevTextName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDetail();
            }
        });
        mDevTextGpsTime = (TextView) findViewById(R.id.map_text_gps_time);
        mDevTextSecond = (TextView) findViewById(R.id.map_text_timer);
        mDevTextFlash = (TextView) findViewById(R.id.map_text_flash);
        mDevBtnFlash = (Button) findViewById(R.id.map_btn_flash_speed);
        mDevBtnFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupFlashInterval();
            }
        });
        mDevTextFlash.setText(R.string.map_flash);
        // Stored refresh interval in seconds, or 30 if none was ever chosen.
        mFlashInterval = _preferences.getInt(FLASH_INTERVAL, 30);

        btn_map_normal = findViewById(R.id.btn_map_normal);
        btn_map_satellite = findViewById(R.id.btn_map_satellite);
        ll_monitor_map_type = findViewById(R.id.ll_monitor_map_type);
        // 有设备显示设备面板，没设备隐藏设备面板
        if (mVehicleList != null && mVehicleList.size() > 0) {
            // The countdown and timer start only when there are vehicles; otherwise mHandler stays
            // null, and onDestroy checks for that.
            mLayoutDevInfo.setVisibility(View.VISIBLE);

            mIsFlashAll = false;
            mFlashAllLeftSecond = FLASH_ALL_TIME;
            // Sets the countdown to mFlashInterval and shows it; the timer started below then
            // counts it down.
            resetFlashStatus();

            // Must exist before runTimerStatus, because StatusTask posts to it from the timer
            // thread.
            mHandler = new StatusHandler();
            // 启动定时器
            runTimerStatus();
        } else {
            mLayoutDevInfo.setVisibility(View.GONE);
        }

        mWebView = (WebView) findViewById(R.id.webview);
        // Built in both modes. In WebView mode it calls MyMapViewListener.onLoadMapSuc once the
        // page map has loaded, which starts loadDeviceInMap.
        mMapView = new MapWebView(mWebView, this, new MyMapViewListener(), m_strIP);
        // In Google mode the WebView is hidden and the normal/satellite switch is shown, and
        // vehicle loading waits for onMapReady.
        if (gViewerApp.getMapType() == GViewerApp.MAP_TYPE_GOOGLE_ANDROID) {
            mWebView.setVisibility(View.GONE);
            ll_monitor_map_type.setVisibility(View.VISIBLE);
            initMapView();
        } else {
            mWebView.setVisibility(View.VISIBLE);
            ll_monitor_map_type.setVisibility(View.GONE);
            mMapView.setupWebView();
        }
        gViewerApp.geoAllVehiAddress();
        addListener();
    }

    private void addListener() {
        btn_map_normal.setOnClickListener(this);
        btn_map_satellite.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Both cases do nothing before onMapReady sets googleMap. The selected button gets the
        // highlighted background; satellite uses the hybrid type, which adds roads and labels over
        // the imagery.
        switch (view.getId()) {
            case R.id.btn_map_normal:
                if (googleMap == null) return;
                btn_map_normal.setSelected(true);
                btn_map_satellite.setSelected(false);
                btn_map_normal.setBackgroundResource(R.drawable.btn_left_bg2);
                btn_map_satellite.setBackgroundResource(R.drawable.btn_right_bg);
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case R.id.btn_map_satellite:
                if (googleMap == null) return;
                btn_map_normal.setSelected(false);
                btn_map_satellite.setSelected(true);
                btn_map_normal.setBackgroundResource(R.drawable.btn_left_bg);
                btn_map_satellite.setBackgroundResource(R.drawable.btn_right_bg2);
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
        }
    }

    /**
     * 初始化googleMap
     */
    private void initMapView() {
        // Requires the layout to contain the google_map fragment; setup continues in onMapReady.
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.google_map);
        mapFragment.getMapAsync(this);
    }

    /**
     * googleMap加载成功回调
     *
     * @param googleMap
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.i(TAG, "onMapReady: googleMap Ready");
        // Registers this activity as the info-window adapter, camera listener and marker-click
        // listener, then defaults to the normal map type with matching button states.
        this.googleMap = googleMap;
        this.googleMap.setInfoWindowAdapter(this);
        this.googleMap.setOnCameraMoveListener(this);
        this.googleMap.setOnMarkerClickListener(this);
        // Reset so that marker updates move the camera until loading completes; loadDeviceInMap
        // sets it back to true only if it actually runs.
        isLoadDeviceInMap = false;
        btn_map_normal.setSelected(true);
        btn_map_satellite.setSelected(false);
        btn_map_normal.setBackgroundResource(R.drawable.btn_left_bg2);
        btn_map_satellite.setBackgroundResource(R.drawable.btn_right_bg);
        this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // Guarded by mIsLoadDevInMap, so a second onMapReady, or a WebView load before it, does
        // not place the vehicles again.
        loadDeviceInMap();
    }

    /**
     * 地图缩放监听
     */
    @Override
    public void onCameraMove() {
        // Each camera move recomputes the zoom-based offset and re-shifts all markers.
        googleMapZoom = googleMap.getCameraPosition().zoom;
        markerOffset = 0.00001f + ((getMultiple()) * (getMultiple()) * (getMultiple()) / 1000);
        if (gViewerApp.getMapType() == GViewerApp.MAP_TYPE_GOOGLE_ANDROID) {
            updateMarkerPoint();
        }
    }

    /**
     * Factor that is 0 at zoom 21 and grows as the map zooms out. For example, zoom 14 gives
     * (21-14)/14*2 = 1.0, so markerOffset becomes 0.001 + 0.00001.
     */
    private float getMultiple() {
        return (21.0F - googleMapZoom) / googleMapZoom * 2;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // 标题第一行为设备编号
        String[] title = marker.getTitle().split("<br/>");
        if (title != null && title.length > 0) {
            String devIdno = title[0];
            Log.i(TAG, "onMarkerClick: devIdno = " + devIdno);
            if (!devIdno.equals("")) {
                selectDevice(devIdno);
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy: ");
        // Forwards destruction to the map fragment, as with the other lifecycle calls.
        if (mapFragment != null) {
            mapFragment.onDestroy();
        }

        if (mDlgFlashSelect != null) {
            mDlgFlashSelect.dismiss();
        }

        // Cancels the HTTP requests registered under this activity.
        AsyncHttpClient.cancelRequest(this);

        // 停止定时器
        cancelTimerStatus();
        // The timer is stopped first so no new ticks arrive; then the pending reset and queued
        // ticks are removed so no handler work runs after destroy.
        resetHandler.removeMessages(RESET_CODE);

        if (mHandler != null) {
            mHandler.removeMessages(MSG_TIMER_STATUS);
            mHandler.removeCallbacksAndMessages(null);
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
    protected void onStop() {
        super.onStop();
        if (mapFragment != null) {
            mapFragment.onStop();
        }
    }
    //设置Handler
    private Handler mHandler;

    @Override
    protected void onResume() {
        super.onResume();
        // Forces portrait through the static MainActivity reference every time this screen comes
        // back.
        MainActivity.mMainActivity.selectScreentDirection(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (mapFragment != null) {
            mapFragment.onResume();
        }

        // Read again from the app on every resume.
        mVehicleList = gViewerApp.getVehiList();
        // Re-enables the GPS-invalid toast, which showTipGpsUnvalid suppresses while the activity
        // is paused.
        mIsPause = false;

        // An ID passed in the intent wins. Otherwise the app-wide selected ID is used and then
        // cleared, so it is applied only once.
        String devIDNO = getDevIdnoIntent();
        if (devIDNO.equals("")) {
            devIDNO = gViewerApp.getSelectDevIdno();
            gViewerApp.setSelectDevIdno("");
        }
        if (!devIDNO.equals("")) {
            selectDevice(devIDNO);
        }

        mDevBtnFlash.setVisibility(View.VISIBLE);
        mDevTextGpsTime.setVisibility(View.VISIBLE);
        mDevTextSecond.setVisibility(View.VISIBLE);
        mDevTextFlash.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsPause = true;
        if (mapFragment != null) {
            mapFragment.onPause();
        }
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null makes the map use its default frame and call getInfoContents for the
        // body.
        return null;
    }

    /**
     * Removes the extra after reading it, so a later onResume with the same intent does not
     * reselect the vehicle. Returns an empty string when the extra is absent.
     */
    protected String getDevIdnoIntent() {
        Intent intent = getIntent();
        String devIdno = "";
        if (intent.hasExtra("devIdno")) {
            devIdno = intent.getStringExtra("devIdno");
            intent.removeExtra("devIdno");
        }
        return devIdno;
    }

    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * Finds the first vehicle whose getVehiIDNO equals devIdno by a linear scan. An empty ID or no
     * match leaves the selection unchanged.
     */
    protected void selectDevice(String devIdno) {
        if (devIdno.equals("")) return;
        int index = -1;
        for (int i = 0; i < mVehicleList.size(); i++) {
            VehicleInfo info = mVehicleList.get(i);
            if (info.getVehiIDNO().equals(devIdno)) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            inputDeviceInMap(index);
        }
    }

    private void loadDeviceInMap() {
        // Runs once. The flag is set before placing, so later map-ready callbacks return early,
        // and it also lets StatusHandler start counting down.
        if (mIsLoadDevInMap) return;
        firstMarkers.clear();
        mIsLoadDevInMap = true;
        // Two passes in list order fill at most MAP_DEV_INIT_COUNT (8) slots: online vehicles with
        // valid GPS first, then offline ones with valid GPS. For the list [offline-valid,
        // online-valid, online-invalid, offline-valid], the first pass picks 1 and the second
        // picks 0 and 3, so firstMarkers is [1, 0, 3] and start is 1.
        int count = 0;
        int deviceSize = mVehicleList.size();
        // Index to select after loading: the first vehicle placed, or 0 if no vehicle had valid
        // GPS.
        int start = -1;
        // 在线设备加载地图
        for (int i = 0; i < deviceSize; i++) {
            if (count >= MAP_DEV_INIT_COUNT) break;

            VehicleInfo info = mVehicleList.get(i);
            if (info.isOnline() && info.isGpsValid()) {
                if (start == -1) start = i;
                firstMarkers.add(i);
                addDeviceOverlay(info, false);
                count++;
            }
        }
        // 离线设备加载地图
        for (int i = 0; i < deviceSize; i++) {
            if (count >= MAP_DEV_INIT_COUNT) break;

            VehicleInfo info = mVehicleList.get(i);
            if (!info.isOnline() && info.isGpsValid()) {
                if (start == -1) start = i;
                firstMarkers.add(i);
                addDeviceOverlay(info, false);
                count++;
            }
        }

        if (start == -1) start = 0;
        mMapDevIndex = start;
        // Shows the start vehicle in the panel and selects it on the map, without a forced icon
        // refresh.
        updateDeviceInMap(false, true, start);
        // Set only after the selection, so that the selection's marker update still moves the
        // camera.
        isLoadDeviceInMap = true;
    }

    private void addDeviceOverlay(VehicleInfo info, boolean flyTo) {
        // Converts the stored status to map coordinates through MapWebView in both modes; the
        // result is cached in mMapDevLocations for later selection.
        DeviceStatusInfo status = info.getStatus();
        GeoPoint geoPoint = mMapView.getGeoPoint(status);
        if (gViewerApp.getMapType() == GViewerApp.MAP_TYPE_GOOGLE_ANDROID) {
            addGoogleMarker(info, status, geoPoint);
        } else {
            GpsUtil.parseStatusInfo(MonitorActivity.this.getApplication()
                    , info.getDevType(), status.getStatus1(), status.getStatus2()
                    , status.getParkTime(), status.getSpeed());
            // WebView path: creates the vehicle in the page map, then gives it a status icon and a
            // position, panning there when flyTo is set.
            mMapView.insertVehicle(info.getVehiIDNO(),
                    info.getVehiName(), info.getIcon());
            Log.i(TAG, "addDeviceOverlay: 精度：" + info.getStatus().getMapJingDu() + "  维度：" + info.getStatus().getMapWeiDu());
            int image = GpsUtil.parseStatusImage(getApplication(), info, info.getIcon(), true, true);
            mMapView.updateVehicle(info.getVehiIDNO(), image, status, flyTo);
        }

        // Recorded even when addGoogleMarker returned early, because updateDeviceInMap uses this
        // map to decide whether the vehicle is already placed.
        mMapDevLocations.put(info.getVehiIDNO(), geoPoint);
    }

    private void addGoogleMarker(VehicleInfo info, DeviceStatusInfo status, GeoPoint geoPoint) {
        try {
            // Nothing is added before onMapReady. The whole body sits inside a catch, so a bad
            // coordinate string or a missing status leaves no marker and only prints a trace.
            if (googleMap == null) return;
            boolean isUpdate = true;
            // An existing marker for this vehicle ID is updated in place instead of duplicated; it
            // moves the camera only while initial loading is incomplete.
            for (Map.Entry<String, Marker> entry : markerMap.entrySet()) {
                if (info.getVehiIDNO().equals(entry.getKey())) {
                    isUpdate = false;
                    break;
                }
            }

            if (!isUpdate) {
                updateGoogleMarker(info, info.getStatus(), geoPoint, false);
                return;
            }
            // Icon resource chosen from the vehicle's status.
            int image = GpsUtil.parseStatusImage(getApplication(), info, info.getIcon(), true, false);
            Log.i(TAG, "addGoogleMarker: image = " + image);
            // Parsed status texts: index 0 is shown below as the alarm text and index 1 as the
            // terminal status.
            String[] status_des = GpsUtil.parseStatusInfo(getApplication()
                    , info.getDevType(), status.getStatus1(), status.getStatus2()
                    , status.getParkTime(), status.getSpeed());
            // Title lines are joined with <br/> and rendered as HTML by getInfoContents. The
            // vehicle ID must stay first because onMarkerClick reads it back.
            String snippet = info.getVehiIDNO() + "<br/>" + getString(R.string
                    .reporting_time) + GpsUtil.getGpsTime(status);
            snippet = snippet + "<br/>" + getString(R.string.vehicle_speed)
                    + GpsUtil.getSpeedString((GViewerApp) MonitorActivity.this.getApplication(),
                    status.getSpeed(), status.getStatus1());
            String statusText = "";
            for (int i = 0; i < status_des.length; i++) {
                if (i == 0) {
                    if (!status_des[i].equals(""))
                        statusText = statusText + status_des[i];
                } else {
                    if (statusText.equals("") && !(status_des[i].equals(""))) {// 前一个状态值为空
                        statusText = statusText + status_des[i];
                    } else {
                        if (!(status_des[i].equals("")))  //当前不为空
                            statusText = statusText + "," + status_des[i];
                    }
                }
            }

            // Temperatures arrive in tenths of a degree: a sensor value of 253 gives 25.3f, which
            // %.1f formats as "25.3". A null sensor is shown as 0.0.
            if (gViewerApp.isTempShow()) {
                float fTemp1 = 0.0f;
                float fTemp2 = 0.0f;
                float fTemp3 = 0.0f;
                float fTemp4 = 0.0f;
                // 温度传感器1
                if (status.getTempSensor1() == null || status.getTempSensor1().equals("null")) {
                    fTemp1 = 0.0f;
                } else {
                    fTemp1 = status.getTempSensor1() / 10F;
                }

                // 温度传感器2
                if (status.getTempSensor2() == null || status.getTempSensor2().equals("null")) {
                    fTemp2 = 0.0f;
                } else {
                    fTemp2 = status.getTempSensor2() / 10F;
                }

                // 温度传感器3
                if (status.getTempSensor3() == null || status.getTempSensor3().equals("null")) {
                    fTemp3 = 0.0f;
                } else {
                    fTemp3 = status.getTempSensor3() / 10F;
                }

                // 温度传感器4
                if (status.getTempSensor4() == null || status.getTempSensor4().equals("null")) {
                    fTemp4 = 0.0f;
                } else {
                    fTemp4 = status.getTempSensor4() / 10F;
                }
                String strTemp1 = String.format("%.1f", fTemp1);
                String strTemp2 = String.format("%.1f", fTemp2);
                String strTemp3 = String.format("%.1f", fTemp3);
                String strTemp4 = String.format("%.1f", fTemp4);
                snippet = snippet + "<br/>" + getString(R.string.temp_title) + getString(R.string.temp1_title) + strTemp1 + "℃,"
                        + getString(R.string.temp2_title) + strTemp2 + "℃," + getString(R.string.temp3_title) + strTemp3 + "℃,"
                        + getString(R.string.temp4_title) + strTemp4 + "℃";
            }
            // Terminal status comes from index 1 of the parsed texts; the alarm text from index 0
            // is wrapped in a red font tag.
            snippet += "<br/>" + getString(R.string.terminal_status) + status_des[1];
            snippet += "<br/>" + getString(R.string.vehicle_alarm) + "<font color='#FF0000'>" + status_des[0] + "</font>";
            Log.i(TAG, "addGoogleMarker: title = " + snippet);
            BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(image);
            double weiDu = Double.parseDouble(geoPoint.weiDu);
            double jingDu = Double.parseDouble(geoPoint.jingDu);
            LatLng latLng = new LatLng(weiDu, jingDu);
            // The camera goes to the true position at the current zoom, while the marker itself is
            // placed markerOffset degrees further south.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, googleMapZoom);
            googleMap.moveCamera(cameraUpdate);
            Marker marker = googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(Double.parseDouble(geoPoint.weiDu) - markerOffset,
                            Double.parseDouble(geoPoint.jingDu)))
                    .visible(true)
                    .snippet(info.getVehiIDNO())
                    .title(snippet)
                    .icon(descriptor));
            // Opens the info window right away. The map shows one info window at a time, so the
            // window of the last marker added stays visible.
            marker.showInfoWindow();
            // Both maps must be updated together: markerMap for lookup by vehicle ID, and
            // geoPointMap for re-shifting on zoom.
            markerMap.put(info.getVehiIDNO(), marker);
            geoPointMap.put(marker, geoPoint);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateGoogleMarker(VehicleInfo info, DeviceStatusInfo status, GeoPoint geoPoint, boolean flyTo) {
        // Does nothing without a map, or when this vehicle has no marker yet.
        if (googleMap == null) return;
        Integer image = GpsUtil.parseStatusImage(getApplication(), info, info.getIcon(), true, false);
        Marker marker = markerMap.get(info.getVehiIDNO());
        BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(image);
        if (marker != null) {
            // Stores the new true position so that later zoom changes shift from it.
            geoPointMap.put(marker, geoPoint);
            // The camera follows the vehicle when flyTo is set, and also during initial loading
            // while isLoadDeviceInMap is false.
            if (flyTo || !isLoadDeviceInMap) {
                double weiDu = Double.parseDouble(geoPoint.weiDu);
                double jingDu = Double.parseDouble(geoPoint.jingDu);
                LatLng latLng = new LatLng(weiDu, jingDu);
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, googleMapZoom);
                googleMap.moveCamera(cameraUpdate);
            }
            String[] status_des = GpsUtil.parseStatusInfo(MonitorActivity.this.getApplication(),
                    info.getDevType(), status.getStatus1(), status.getStatus2(), status.getParkTime(),
                    status.getSpeed());
            // Rebuilds the same title layout as addGoogleMarker, so onMarkerClick can still read
            // the ID from the first line.
            String snippet = info.getVehiIDNO() + "<br/>" + getString(R.string.reporting_time) + GpsUtil.getGpsTime(status);
            snippet = snippet + "<br/>" + getString(R.string.vehicle_speed) + GpsUtil.getSpeedString((GViewerApp) MonitorActivity.this.getApplication(), status.getSpeed(), status.getStatus1());
            String statusText = "";
            for (int i = 0; i < status_des.length; i++) {
                if (i == 0) {
                    if (!status_des[i].equals("")) {
                        statusText = statusText + status_des[i];
                    }
                } else {
                    if (statusText.equals("") && !(status_des[i].equals(""))) {// 前一个状态值为空
                        statusText = statusText + status_des[i];
                    } else {
                        if (!(status_des[i].equals("")))  //当前不为空
                            statusText = statusText + "," + status_des[i];
                    }
                }
            }

            if (gViewerApp.isTempShow()) {
                float fTemp1 = 0.0f;
                float fTemp2 = 0.0f;
                float fTemp3 = 0.0f;
                float fTemp4 = 0.0f;
                // 温度传感器1
                if (status.getTempSensor1() == null || status.getTempSensor1().equals("null")) {
                    fTemp1 = 0.0f;
                } else {
                    fTemp1 = status.getTempSensor1() / 10F;
                }

                // 温度传感器2
                if (status.getTempSensor2() == null || status.getTempSensor2().equals("null")) {
                    fTemp2 = 0.0f;
                } else {
                    fTemp2 = status.getTempSensor2() / 10F;
                }

                // 温度传感器3
                if (status.getTempSensor3() == null || status.getTempSensor3().equals("null")) {
                    fTemp3 = 0.0f;
                } else {
                    fTemp3 = status.getTempSensor3() / 10F;
                }

                // 温度传感器4
                if (status.getTempSensor4() == null || status.getTempSensor4().equals("null")) {
                    fTemp4 = 0.0f;
                } else {
                    fTemp4 = status.getTempSensor4() / 10F;
                }
                String strTemp1 = String.format("%.1f", fTemp1);
                String strTemp2 = String.format("%.1f", fTemp2);
                String strTemp3 = String.format("%.1f", fTemp3);
                String strTemp4 = String.format("%.1f", fTemp4);
                snippet = snippet + "<br/>" + getString(R.string.temp_title) + getString(R.string.temp1_title) + strTemp1 + "℃,"
                        + getString(R.string.temp2_title) + strTemp2 + "℃," + getString(R.string.temp3_title) + strTemp3 + "℃,"
                        + getString(R.string.temp4_title) + strTemp4 + "℃";
            }
            snippet += "<br/>" + getString(R.string.terminal_status) + status_des[1];
            snippet += "<br/>" + getString(R.string.vehicle_alarm) + "<font color='#FF0000'>" + status_des[0] + "</font>";
            marker.setTitle(snippet);
            marker.setIcon(descriptor);
            Log.e(TAG, "updateGoogleMarker: " + Double.parseDouble(geoPoint.weiDu) + "    "
                    + Double.parseDouble(geoPoint.jingDu));
            // Position is the true latitude minus the current markerOffset, the same as in
            // addGoogleMarker.
            marker.setPosition(new LatLng(Double.parseDouble(geoPoint.weiDu) - markerOffset,
                    Double.parseDouble(geoPoint.jingDu)));
            // Reopening the window redraws it from the new title.
            marker.showInfoWindow();
        }
    }

    private void updateMarkerPoint() {
        // Called on every camera move. Each marker is placed from its stored true point, so
        // repeated calls do not drift.
        for (Map.Entry<Marker, GeoPoint> entry : geoPointMap.entrySet()) {
            Marker marker = entry.getKey();
            GeoPoint geoPoint = entry.getValue();
            marker.setPosition(new LatLng(Double.parseDouble(geoPoint.weiDu) - markerOffset,
                    Double.parseDouble(geoPoint.jingDu)));
        }
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Inflated lazily on first use; the same view is then refilled every time.
        if (mInfoWindowContent == null) {
            mInfoWindowContent = LayoutInflater.from(this).inflate(R.layout.map_info, null);
        }
        TextView map_info_title = mInfoWindowContent.findViewById(R.id.map_info_title);
        // The title holds HTML line breaks and a font color tag, so it is parsed rather than set
        // as plain text.
        map_info_title.setText(Html.fromHtml(marker.getTitle()));
        return mInfoWindowContent;
    }

    private int getValue() {
        return GpsUtil.dev_1_image[1][2];
    }

    /**
     * Refreshes the bottom panel for the vehicle at index and, depending on the flags, updates its
     * map icon (updateMap) and selects it (isLoadFromList). Indexes at or beyond the list size are
     * ignored.
     */
    private void updateDeviceInMap(boolean updateMap, boolean isLoadFromList, int index) {
        if (index >= mVehicleList.size()) return;

        VehicleInfo info = mVehicleList.get(index);
        mDevTextName.setText(info.getVehiName());

        DeviceStatusInfo status = info.getStatus();
        // Device type 3 shows no GPS time; other types show it only when a status exists.
        if (info.getDevType() == 3) {
            mDevTextGpsTime.setText("");
        } else {
            if (status != null) {
                mDevTextGpsTime.setText(GpsUtil.getGpsTime(status));
            } else {
                mDevTextGpsTime.setText("");
            }
        }

        // A cached location means the vehicle is already on the map. Otherwise it is added now
        // with a camera move, or a toast reports that its GPS is invalid.
        GeoPoint geoPoint = mMapDevLocations.get(info.getVehiIDNO());
        if (geoPoint != null) {
            // 更新车辆
            if (updateMap) {
                if (gViewerApp.getMapType() == GViewerApp.MAP_TYPE_GOOGLE_ANDROID) {
                    updateGoogleMarker(info, status, geoPoint, true);
                } else {
                    Integer image = GpsUtil.parseStatusImage(getApplication(), info, info.getIcon(), true, true);
                    mMapView.updateVehicle(info.getVehiIDNO(), image, status, isLoadFromList);
                }
            }

            // 选中车辆
            if (isLoadFromList) {
                if (gViewerApp.getMapType() == GViewerApp.MAP_TYPE_GOOGLE_ANDROID) {
                    // In Google mode, selecting means calling addGoogleMarker. That updates the
                    // existing marker or, if inputDeviceInMap removed it, recreates the marker and
                    // moves the camera to it.
                    addGoogleMarker(info, info.getStatus(), geoPoint);
                } else {
                    mMapView.selectVehicle(info.getVehiIDNO());
                }
            }
        } else {
            if (info.isGpsValid()) {
                addDeviceOverlay(info, true);
            } else {
                showTipGpsUnvalid(info);
            }
        }
    }

    /**
     * The toast is skipped while the activity is paused, so it does not appear over other screens.
     */
    protected void showTipGpsUnvalid(VehicleInfo info) {
        // Activity正在显示时才显示提示
        if (!mIsPause) {
            Toast toast = Toast.makeText(getApplicationContext(),
                    info.getVehiName() + "  " + getText(R.string.gpsUnvalid),
                    Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Switching to a new index first removes that vehicle's Google marker from the map and from
     * both maps, so the following add recreates it and centers the camera on it. Choosing the
     * index that is already selected just shows that vehicle again.
     */
    private void inputDeviceInMap(int index) {
        Log.i(TAG, "inputDeviceInMap: index = " + index);
        if (index != MAP_DEV_INDEX_NULL) {
            if (mMapDevIndex != index) {
                mMapDevIndex = index;
                if (gViewerApp.getMapType() == GViewerApp.MAP_TYPE_GOOGLE_ANDROID) {
                    Marker marker = markerMap.get(mVehicleList.get(mMapDevIndex).getVehiIDNO());
                    if (marker != null) {
                        marker.remove();
                        markerMap.remove(mVehicleList.get(mMapDevIndex).getVehiIDNO());
                        geoPointMap.remove(marker);
                    }
                }
                updateDeviceInMap(false, true, mMapDevIndex);
            } else {
                showCurrentDevice();
            }
        } else {
            showCurrentDevice();
        }
    }

    // 弹出当前设备
    private void showCurrentDevice() {
        // Reopens the selected vehicle: in Google mode through addGoogleMarker on its cached
        // location, in WebView mode through selectVehicle. Without a cached location a GPS-invalid
        // toast is shown instead.
        if (mMapDevIndex != MAP_DEV_INDEX_NULL) {
            VehicleInfo info = mVehicleList.get(mMapDevIndex);
            GeoPoint gp = mMapDevLocations.get(info.getVehiIDNO());
            if (gp != null) {
                if (gViewerApp.getMapType() == GViewerApp.MAP_TYPE_GOOGLE_ANDROID) {
                    addGoogleMarker(info, info.getStatus(), gp);
                } else {
                    mMapView.selectVehicle(info.getVehiIDNO());
                }
            } else {
                showTipGpsUnvalid(info);
            }
        }
    }

    /**
     * Wraps to the start: with 4 vehicles, index 3 moves to 0. Before any selection (index -1) it
     * moves to 0.
     */
    private void showNextDevice() {
        if (mVehicleList.size() > 0) {
            gViewerApp.getMapType();
            int index = mMapDevIndex + 1;
            if (index >= mVehicleList.size()) index = 0;
            inputDeviceInMap(index);
        }
    }

    /**
     * Wraps to the end: with 4 vehicles, index 0 moves to 3. From -1 the result -2 also wraps to
     * 3.
     */
    private void showPrevDevice() {
        if (mVehicleList.size() > 0) {
            gViewerApp.getMapType();
            int index = mMapDevIndex - 1;
            if (index < 0) index = mVehicleList.size() - 1;
            inputDeviceInMap(index);
        }
    }

    /**
     * Cancels any running timer first, then ticks every DELAY_TIMER_STATUS (1000) ms, starting one
     * second from now. Ticks run on the timer thread and only post messages.
     */
    private void runTimerStatus() {
        Log.i(TAG, "runTimerStatus: 启动定时器");
        cancelTimerStatus();
        mTimer = new Timer();
        timerTask = new StatusTask();
        mTimer.schedule(timerTask, DELAY_TIMER_STATUS, DELAY_TIMER_STATUS);
    }

    private void cancelTimerStatus() {
        if (mTimer != null) {
            // purge drops cancelled tasks from the timer queue. The reference is cleared so the
            // next run creates a new Timer, because a cancelled Timer cannot be scheduled again.
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }

        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * WebView mode only: places the vehicles once the page map reports that it has loaded.
     */
    public final class MyMapViewListener implements MapWebView.MapViewListener {
        @Override
        public void onLoadMapSuc() {
            loadDeviceInMap();
        }
    }

    /**
     * Handles each tick on the activity's main thread. Nothing counts until loadDeviceInMap has
     * run, and the countdown pauses while a request is in flight. With an interval of 5, ticks
     * bring the counter to 4, 3, 2 and 1; the tick that reaches 0 starts a request and shows the
     * refreshing label.
     */
    final class StatusHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_TIMER_STATUS && mIsLoadDevInMap) {
                if (!mIsFlashing) {
                    --mFlashLeftSecond;
                    Log.i(TAG, "handleMessage: mFlashLeftSecond = " + String.valueOf(mFlashLeftSecond));
                    // 定时刷新剩余计时为0后启动刷新线程
                    if (mFlashLeftSecond > 0) {
                        updateFlashSecond();
                    } else {
                        mDevTextSecond.setText("");
                        mDevTextFlash.setText(R.string.map_flashing);
                        mIsFlashing = true;
                        requestDeviceStatus();
                    }
                }

                // Counts down on every tick, even during a refresh. resetFlashStatus sets it back
                // to FLASH_ALL_TIME only when mIsFlashAll is true.
                --mFlashAllLeftSecond;
            }
            super.handleMessage(msg);
        }

    }

    /**
     * Runs on the timer thread; handing each tick to mHandler keeps the view updates on the thread
     * that owns the views.
     */
    final class StatusTask extends TimerTask {
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = MSG_TIMER_STATUS;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * 请求设备状态及位置
     */
    private void requestDeviceStatus() {
        // 808 servers use the extended status action; other servers also get updateTime in the
        // query. The second URL and the form report the native Google type as MAP_TYPE_GOOGLE,
        // while the 808 URL passes getMapType() unchanged.
        String url = gViewerApp.is808Server() ?
                gViewerApp.getServerAddress() + "StandardPositionAction_statusEx.action?toMap=" + gViewerApp.getMapType() :
                gViewerApp.getServerAddress() + "PositionAction_status.action?toMap=" + (gViewerApp.getMapType() == GViewerApp.MAP_TYPE_GOOGLE_ANDROID ? GViewerApp.MAP_TYPE_GOOGLE : gViewerApp.getMapType()) + "&updateTime=" + updateTime;
        // JSON参数
        UrlEncodedFormEntity params = null;
        // Device IDs are joined with commas and sent both inside a JSON object and as a plain
        // field. If building the form fails, the exception is only traced, params stays null, and
        // the request is still sent with it.
        try {
            JSONObject json = new JSONObject();
            String devIdnos = "";
            if (gViewerApp.getDevIdnos() != null) {
                Log.i(TAG, "requestDeviceStatus: gViewerApp.getDevIdnos().length = " + gViewerApp.getDevIdnos().length);
                devIdnos = StringUtil.joinStringArray(gViewerApp.getDevIdnos(), ",");
            }
            json.put("devIdnos", devIdnos);

            mIsFlashAll = false;
            Log.i(TAG, "requestDeviceStatus: " + devIdnos);
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            pairs.add(new BasicNameValuePair("json", json.toString()));
            pairs.add(new BasicNameValuePair("devIdnos", devIdnos));
            pairs.add(new BasicNameValuePair("toMap", (gViewerApp.getMapType() == GViewerApp.MAP_TYPE_GOOGLE_ANDROID ? GViewerApp.MAP_TYPE_GOOGLE : gViewerApp.getMapType()) + ""));
            pairs.add(new BasicNameValuePair("updateTime", updateTime));
            params = new UrlEncodedFormEntity(pairs, "UTF-8");
        } catch (JSONException e) {
            logger.trace("requestDeviceStatus JSONException " + e.getMessage());
        } catch (UnsupportedEncodingException e) {
            logger.trace("requestDeviceStatus UnsupportedEncodingException " + e.getMessage());
        }
        Log.i(TAG, "requestDeviceStatus: url ----------  " + url);
        // The response goes to StatusResponseListener, whose outcomes schedule the countdown reset
        // that clears mIsFlashing.
        AsyncHttpClient.sendRequest(MonitorActivity.this, url, params, new StatusResponseListener());
    }

    /**
     * Builds a status URL with the device IDs appended as one comma-separated devIdnos parameter;
     * for example, IDs A and B give "&devIdnos=A,B".
     */
    private String getStateUrl() {
        String url = gViewerApp.is808Server() ?
                gViewerApp.getServerAddress() + "StandardPositionAction_statusEx.action?toMap=" + (gViewerApp.getMapType() == GViewerApp.MAP_TYPE_GOOGLE_ANDROID ? GViewerApp.MAP_TYPE_GOOGLE : gViewerApp.getMapType()) :
                gViewerApp.getServerAddress() + "PositionAction_status.action?toMap=" + (gViewerApp.getMapType() == GViewerApp.MAP_TYPE_GOOGLE_ANDROID ? GViewerApp.MAP_TYPE_GOOGLE : gViewerApp.getMapType()) + "&updateTime=" + updateTime;
        if (gViewerApp.getDevIdnos() != null) {
            String[] devIdnos = gViewerApp.getDevIdnos();
            for (int i = 0; i < devIdnos.length; i++) {
                if (i == 0)
                    url += "&devIdnos=" + devIdnos[i];
                else
                    url += "," + devIdnos[i];
            }
        }
        return url;
    }

    /**
     * 车辆状态及位置回调
     */
    final class StatusResponseListener extends AbstractAsyncResponseListener {

        @Override
        protected void onSuccess(JSONObject jsonObject) {
            Log.e(TAG, "onSuccess: jsonObject = " + jsonObject.toString());
            // Ignores the data once the activity is finishing, but the reset message at the end is
            // sent either way.
            if (!isFinishing()) {
                try {
                    // Only result 0 is processed. info is the currently selected vehicle, and each
                    // status in the array is matched against it.
                    if (jsonObject.getInt("result") == 0) {
                        VehicleInfo info = mVehicleList.get(mMapDevIndex);
                        JSONArray jsons = jsonObject.getJSONArray("status");
                        Log.e(TAG, "onSuccess: statuss.length() = " + jsons.length());
                        boolean isDevOnline = false;
                        for (int i = 0; i < jsons.length(); i++) {
                            JSONObject json = jsons.getJSONObject(i);
                            DeviceStatusInfo sInfo;
                            // 808 servers return the lite status shape, which
                            // SplashActivity.copyStatusLite copies into a DeviceStatusInfo.
                            if (gViewerApp.is808Server()) {
                                sInfo = SplashActivity.copyStatusLite(
                                        JsonUtil.fromJsonToJava(MonitorActivity.this, json, DeviceStatusLite.class));
                            } else {
                                sInfo =
                                        JsonUtil.fromJsonToJava(MonitorActivity.this, json, DeviceStatusInfo.class);
                            }
                            sInfo.formatGpsTime();
                            // Each status is stored in the app before any map update; the
                            // first-response path below then reads it through the vehicle's
                            // getStatus.
                            gViewerApp.setVehicleStatus(sInfo);
                            // On the first response, every initially placed vehicle that owns this
                            // device gets its location recomputed from its stored status and its
                            // map icon refreshed. After that, only the selected vehicle's location
                            // is tracked here.
                            if (isFirstUpdateMarker) {
                                for (int j = 0; j < firstMarkers.size(); j++) {
                                    VehicleInfo devInfo = mVehicleList.get(firstMarkers.get(j));
                                    if (devInfo.hasDevice(sInfo.getDevIdno())) {
                                        Log.i(TAG, "onSuccess: " + devInfo.getDevIdnos());
                                        mMapDevLocations.put(devInfo.getVehiIDNO(), mMapView.getGeoPoint(devInfo.getStatus()));
                                        updateDeviceInMap(true, false, firstMarkers.get(j));
                                    }
                                }
                                if (info.hasDevice(sInfo.getDevIdno())) {
                                    isDevOnline = true;
                                }
                            } else {
                                if (info.hasDevice(sInfo.getDevIdno())) {
                                    // 更新车辆位置
                                    GeoPoint geoPoint = mMapView.getGeoPoint(sInfo);
                                    mMapDevLocations.put(info.getVehiIDNO(), geoPoint);
                                    isDevOnline = true;
                                }
                            }
                            if (sInfo.isGpsValid())
                                gViewerApp.geoVehiAddress(info.getVehiIDNO(), info.isOnline());
                        }

                        // The selected vehicle is redrawn once after the loop, and only if one of
                        // its devices appeared in the response.
                        if (isDevOnline) {
                            // 更新车辆状态
                            updateDeviceInMap(true, false, mMapDevIndex);
                        }
                        // Cleared only after a complete pass; an exception earlier leaves the
                        // first-update path active for the next response.
                        isFirstUpdateMarker = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Posted through resetHandler so the countdown restarts on the main thread.
            resetHandler.sendEmptyMessage(RESET_CODE);
        }

        @Override
        protected void onFailure(Throwable error) {
            // After a failure, the reset happens only while the activity is still alive.
            if (!isFinishing()) {
                resetHandler.sendEmptyMessage(RESET_CODE);
            }
        }
    }

    /**
     * Ends a refresh cycle: clears mIsFlashing so StatusHandler resumes counting, reloads the
     * counter from mFlashInterval and restores the label. onCreate also calls it once to start the
     * first countdown.
     */
    private void resetFlashStatus() {
        Log.e(TAG, "resetFlashStatus: 恢复定时刷新状态");
        mIsFlashing = false;
        mFlashLeftSecond = mFlashInterval;
        updateFlashSecond();
        mDevTextFlash.setText(R.string.map_flash);
        if (mIsFlashAll) {
            mFlashAllLeftSecond = FLASH_ALL_TIME;
        }
    }

    private void updateFlashSecond() {
        // Requires mFlashLeftSecond to be non-null; resetFlashStatus or the interval dialog sets
        // it before any call.
        mDevTextSecond.setText(mFlashLeftSecond.toString() + " ");
    }

    /**
     * Offers fixed intervals of 5, 10, 15, 30, 45 and 60 seconds; the labels match item_seconds by
     * position.
     */
    private void setupFlashInterval() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.map_select_flash_interval);
        final int[] item_seconds = new int[]{5, 10, 15, 30, 45, 60};
        // Preselects the stored interval. A value not in the list, such as 20, leaves the first
        // entry (5 seconds) checked.
        int checkedItem = 0;
        for (int i = 0; i < item_seconds.length; i++) {
            if (item_seconds[i] == mFlashInterval) {
                checkedItem = i;
                break;
            }
        }
        builder.setSingleChoiceItems(new String[]{"5 " + getString(R.string.second),
                        "10 " + getString(R.string.second),
                        "15 " + getString(R.string.second), "30 " + getString(R.string.second),
                        "45 " + getString(R.string.second), "1" + getString(R.string.minute)}, checkedItem,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mFlashInterval = item_seconds[which];
                        // During a running request the counter is left alone, and the new interval
                        // takes effect at the next resetFlashStatus; otherwise the countdown
                        // restarts right away.
                        if (!mIsFlashing) {
                            mFlashLeftSecond = mFlashInterval;
                            updateFlashSecond();
                        }

                        // commit writes synchronously, so the chosen interval is read back by the
                        // next onCreate.
                        SharedPreferences.Editor editor = _preferences.edit();
                        editor.putInt(FLASH_INTERVAL, mFlashInterval);
                        editor.commit();

                        mDlgFlashSelect.dismiss();
                    }
                }
        );
        mDlgFlashSelect = builder.create();
        mDlgFlashSelect.show();
    }

    /**
     * 设备前进、后退移动按钮侦听器
     */
    final class DeviceMoveClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v.equals(mBtnPrevDevice)) {
                isNext = true;
                showPrevDevice();
            } else if (v.equals(mBtnNextDevice)) {
                isNext = true;
                showNextDevice();
            }
        }
    }

    /**
     * 跳转到车辆详情界面
     */
    private void showDetail() {
        // Passes the selected vehicle's ID, or an empty string when no valid index is selected.
        Intent intent = new Intent();
        intent.putExtra("devIdno", getPopDevIdno());

        intent.setClass(this, VehiDetailActivity.class);
        startActivity(intent);
    }

    /**
     * 打开设备列表
     */
    private void selectDevice() {
        // Opens the device list in selection mode with request code 2.
        Intent intent = new Intent();
        intent.putExtra("select", true);

        intent.setClass(this, DeviceListActivity.class);
        startActivityForResult(intent, 2);
    }

    /**
     * 返回显示的Pop的设备
     *
     * @return 设备编号
     */
    private String getPopDevIdno() {
        // Guards the -1 "no selection" value and indexes left out of range when a reloaded list is
        // shorter.
        if (mMapDevIndex >= 0 && mMapDevIndex < mVehicleList.size()) {
            VehicleInfo info = mVehicleList.get(mMapDevIndex);
            return info.getVehiIDNO();
        }

        return "";
    }
}
