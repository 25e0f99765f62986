/*
 * Lists vehicles in a ListView, either as a tree of teams with their vehicles or as a flat list of
 * search matches. The user can open a map, video or track view for one vehicle or, in select mode,
 * return its id to the caller. All data is read from a DeviceSearchListCache that onCreate seeds
 * from the application object; paged server replies are appended to it, server search replies go
 * through its update setters, and both the tree and the flat list are rebuilt from it. Scrolling
 * to the bottom fetches the next page. Typing filters locally after a two-second pause and falls
 * back to a server search when nothing matches. The scroll listener and the page reply listener
 * share isLoading, isNoMore and m_nCurrentPage.
 */
package net.renvonia.cmsv6.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.code.microlog4android.Level;
import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.google.code.microlog4android.config.PropertyConfigurator;
import com.icarvisions.iCarView.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.renvonia.cmsv6.adapter.DeviceListAdapter;
import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.model.DeviceBase;
import net.renvonia.cmsv6.model.DeviceLiteEx;
import net.renvonia.cmsv6.model.DeviceStatusLite;
import net.renvonia.cmsv6.model.ListNode;
import net.renvonia.cmsv6.model.UserAccountEx;
import net.renvonia.cmsv6.model.VehicleLiteEx;
import net.renvonia.cmsv6.model.bd808.DeviceStatusInfo;
import net.renvonia.cmsv6.model.bd808.StandardDeviceInfo;
import net.renvonia.cmsv6.model.bd808.VehicleInfo;
import net.renvonia.cmsv6.model.bd808.VehicleTeam;
import net.renvonia.cmsv6.util.DeviceSearchListCache;
import net.renvonia.cmsv6.util.ToastUtils;
import net.renvonia.common.http.AbstractAsyncResponseListener;
import net.renvonia.common.http.AsyncHttpClient;
import net.renvonia.common.util.JsonUtil;
import net.renvonia.common.util.ToastUtil;
import net.renvonia.common.view.WaitDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceListActivity extends Activity implements AbsListView.OnScrollListener, WaitDialog.WaitCancelListener {

	private String EMP_PATH = "http://203.0.113.10:8080/PriviAction_vehicle.action?toMap=1&currentPage=2";
	private static final Logger logger = LoggerFactory.getLogger();
	private static final String TAG = "DeviceListActivity";

	/**
	 * Message codes for the outcome of a server search; the handler field turns each one into a
	 * toast, or simply closes the wait dialog.
	 */
	private final static int SEARCH_SUCCESS = 1;
	private final static int SEARCH_FAILE = 2;
	private final static int SEARCH_ERROR = 3;
	private GViewerApp gViewerApp;
	private DeviceListAdapter mAdapter;

	private ListView mListView;
	private FrameLayout mLayoutList;

	/**
	 * Preference key for the list mode. onDestroy stores the negation of mIsShowAllDevice here, so
	 * a stored true means online-only; onCreate reads it back with a default of true.
	 */
	private static final String PREFERENCES_DEVLIST_MODE = "devlist_mode";

	private boolean mIsShowAllDevice; // 设备列表的模式
	private Button mBtnDeviceAll;
	private Button mBtnDeviceOnline;
	private boolean mIsSelectMode; // 是否为选择模式
	private boolean mIsSelVideo; // 是否只选择视频设备
	private boolean mIsSelOnline; // 是否只选择在线设备
	private String mSelectDevIdno; // PopupWindow弹出时选中的车辆
	private EditText mEditSearch;

	private ImageView mIvReturn;

	private DeviceSearchListCache deviceSearchListCache;
	private WindowManager mWindowManager;
	private PopupWindow popupMenuWindow;
	private WaitDialog mWaitDialog;
	private AlertDialog alertDialog;
	private Thread newThread;
	// 上拉刷新代码
	private int m_nTotalPages = 10; // 记录总页数
	/**
	 * loadMoreData raises this before it sends a request, and every failure path lowers it again
	 * so the same page is asked for on the next bottom scroll.
	 */
	private int m_nCurrentPage = 1; // 记录当前页数
	private Map<String, VehicleInfo> oneTotal = new HashMap<>();
	private Map<String, VehicleInfo> total = new HashMap<>();

	private boolean is_divPage; // 到底部标志
	private View moreView;
	private TextView tv_device_load_more;
	private ProgressBar pb_device_load_more;
	/**
	 * Set once a page reply carries no vehicles. From then on the scroll listener asks for no more
	 * pages and the footer keeps its all-loaded text.
	 */
	private boolean isNoMore = false;
	/**
	 * True from the bottom scroll that starts a request until that reply or failure arrives, so a
	 * second idle-at-bottom event sends no duplicate request.
	 */
	private boolean isLoading = false;
	private int lastItem;
	private int count;
	private View head;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		gViewerApp = (GViewerApp) getApplication();
		// The cache is filled from the application's lists first, because initDeviceList and every
		// later rebuild read teams and vehicles only from the cache.
		deviceSearchListCache = new DeviceSearchListCache();
		//设备筛选逻辑
		//初始化设备缓存
		deviceSearchListCache.setDevIndos(gViewerApp.getDevIdnos());
		deviceSearchListCache.setmMapVehiTeam(gViewerApp.getMapVehiTeam());
		deviceSearchListCache.setmMapVehiWithVehiIdno(gViewerApp.getMapVehiInfoWithVehiIdno());
		deviceSearchListCache.setmMapVehiWithDevIdno(gViewerApp.getMapVehiInfoWithDevIdno());
		deviceSearchListCache.setmLstVehiList(gViewerApp.getVehiList());
		deviceSearchListCache.setHasVehicle(gViewerApp.isHasVehicle());
		Log.i(TAG, "onCreate: gViewerApp.getVehiList().size() = "+gViewerApp.getVehiList().size());
		Log.i(TAG, "onCreate: deviceSearchListCache.getmLstVehiList().size() = "+deviceSearchListCache.getmLstVehiList().size());

		PropertyConfigurator.getConfigurator(this).configure();
		// Must be opened before the list mode is read near the end of onCreate.
		mPreferences = getSharedPreferences("com.babelstart.cmsv6",
				Context.MODE_PRIVATE);

		// 查找控件
		mListView = (ListView) findViewById(R.id.device_listview_device);
		mListView.setCacheColorHint(Color.TRANSPARENT);
		mListView.setAlwaysDrawnWithCacheEnabled(true);
		//切换按钮
		mBtnDeviceAll = (Button) findViewById(R.id.device_list_btn_all);
		mBtnDeviceOnline = (Button) findViewById(R.id.device_list_btn_online);
		DevListContentClickListener devListClickListener = new DevListContentClickListener();
		mBtnDeviceAll.setOnClickListener(devListClickListener);
		mBtnDeviceOnline.setOnClickListener(devListClickListener);

		mIvReturn = (ImageView) findViewById(R.id.device_list_iv_back);
		// Only paints the pressed colour. Returning false lets the click listener installed in
		// select mode still receive the tap.
		mIvReturn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundColor(getResources().getColor(
							R.color.title_btn_select_color));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundColor(Color.TRANSPARENT);
				}
				return false;
			}
		});
		// The header holds the search box, so adapter positions are one less than list positions,
		// which is why onItemClick passes pos - 1. The footer is attached before setAdapter and
		// removed at once by dismissMoreView; showMoreView attaches it again while a page loads.
		head = LayoutInflater.from(this).inflate(R.layout.device_head,null);
		mListView.addHeaderView(head, null, false);
		moreView = LayoutInflater.from(this).inflate(R.layout.load,null);
		mListView.addFooterView(moreView,null,false);
		pb_device_load_more = (ProgressBar) moreView.findViewById(R.id.pb_device_load_more);
		tv_device_load_more = (TextView) moreView.findViewById(R.id.tv_device_load_more);
		dismissMoreView();
		// 设置监听
		mListView.setOnScrollListener(this);
		mEditSearch = (EditText) head.findViewById(R.id.device_edittext_search);
		mEditSearch.addTextChangedListener(new SearchWatcher());

		mLayoutList = (FrameLayout) findViewById(R.id.devlist_layout_list);

		Intent intent = getIntent();
		mIsSelectMode = intent.getBooleanExtra("select", false);
		if (!mIsSelectMode) {
			// 设备列表模式
			mIvReturn.setVisibility(View.INVISIBLE);
		} else {
			// 设备选择模式
			mIvReturn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
					setResult(Activity.RESULT_CANCELED, null);
				}
			});
		}
		mIsSelVideo = intent.getBooleanExtra("isVideo", false);
		mIsSelOnline = intent.getBooleanExtra("isOnline", false);

		// Runs while mIsShowAllDevice still holds its default false, so this first tree holds
		// online vehicles only; setting the mode next rebuilds it.
		initDeviceList();
		// 设备列表的初始化模式
		mIsShowAllDevice = mPreferences.getBoolean(PREFERENCES_DEVLIST_MODE,
				true);
		// The stored value is the inverse of the mode, and each show method acts only when the
		// mode changes, so these crossed calls always flip the field into the saved mode and
		// rebuild the list. Example: a stored true, or no value, sets the field true;
		// showOnlineDevice then turns it false and shows online vehicles only.
		if (mIsShowAllDevice) {
			showOnlineDevice();
		} else {
			showAllDevice();
		}
	}

	/**
	 * removeFooterView returns quietly when the footer is not attached, so repeated calls do
	 * nothing further.
	 */
	private void dismissMoreView() {
		if(moreView != null){
			mListView.removeFooterView(moreView);
		}
	}

	/**
	 * Reattaches the footer in its loading look. getCmsv6Vehicle switches it to the all-loaded
	 * text when a page comes back empty.
	 */
	private void showMoreView() {
		if(moreView != null){
			mListView.addFooterView(moreView);
			pb_device_load_more.setVisibility(View.VISIBLE);
			tv_device_load_more.setText(getString(R.string.loading));
		}
	}

	@Override
	protected void onResume() {
		// Each time the screen returns, address lookups start and the broadcast receiver is
		// registered; onPause undoes the registration.
		gViewerApp.geoAllVehiAddress();
		registerMessageReceiver();
		super.onResume();
	}

	/**
	 * On a non-808 server this advances the page and requests it. The toMap value sends the
	 * Android Google map type as the plain Google type. Example: page 1 becomes 2 and, with
	 * m_nTotalPages at 10, a request for pageIndex=2 goes out and DeviceResponseListener handles
	 * the reply. Past page 10 nothing is sent.
	 */
	@SuppressWarnings("deprecation")
	private void loadMoreData() {
		String url;
		String ip = gViewerApp.getServerAddress();
		if (gViewerApp.is808Server()) {
			System.out.println(ip);
			// An 808 list comes whole, so there is no page to load.
			isLoading = false;
			dismissMoreView();
		} else {
			m_nCurrentPage++;

			if (m_nCurrentPage <= m_nTotalPages) {
				url = ip
						+ "PriviAction_vehicle.action?toMap="
						+ ((gViewerApp.getMapType() != GViewerApp.MAP_TYPE_GOOGLE_ANDROID) ? gViewerApp
						.getMapType() : GViewerApp.MAP_TYPE_GOOGLE)
						+ "&pageIndex="
						+ Integer.toString(m_nCurrentPage);
				Log.e(TAG, "url-----"+ url);

				AsyncHttpClient.sendRequest(this, url, null, new DeviceResponseListener());
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		Log.i(TAG, "scrollState="+scrollState);
		// Loads only when the last row is on screen, the list has come to rest, the page counter
		// is below 10, and neither loading nor end-of-data is set. Once the counter reaches 10,
		// every scroll-state change shows the no-more toast instead.
		if (is_divPage && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && ((m_nCurrentPage)<10)){
			Log.i(TAG, "拉到最底部" );
			//没有更多和正在加载的时候不去请求更多数据
			if( isNoMore || isLoading){
				return;
			}
			isLoading = true;
			showMoreView();
			loadMoreData();
		} else if ((m_nCurrentPage)>=10) {
			ToastUtils.show(DeviceListActivity.this, getResources().getString(R.string.no_more));
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
						 int visibleItemCount, int totalItemCount) {
		//计算底部的可见条目
		is_divPage = firstVisibleItem + visibleItemCount == totalItemCount ? true : false;
	}

	/**
	 * Builds VehicleInfo objects from an 808 reply, with teams in "infos" and vehicles in
	 * "vehicles", each carrying a device list "dl". A vehicle's name serves as its id, and each
	 * device id maps to its vehicle. The channel name and count come from the last device with a
	 * non-empty channel name. Paging appends to the cache. Search passes teams and vehicles to the
	 * update setters and then shows the flat list. A parse error outside a single device ends the
	 * whole parse with only a log line.
	 */
	protected void get808VehicleEx(JSONObject jsonResult, boolean isSearch) {
		try{
			Map<Integer, VehicleTeam> mapVehiTeam;
			Map<String, VehicleInfo> mapVehicleInfo = new HashMap<String, VehicleInfo>();
			Map<String, VehicleInfo> mapDeviceInfo = new HashMap<String, VehicleInfo>();
			List<VehicleInfo> lstVehicleInfo = new ArrayList<VehicleInfo>();

			// 1：resolve team
			JSONArray jsonInfos = jsonResult.getJSONArray("infos");
			mapVehiTeam = new HashMap<Integer, VehicleTeam>();
			for (int i = 0; i < jsonInfos.length(); i++) {
				JSONObject jsonTeam = jsonInfos.getJSONObject(i);
				VehicleTeam tm = JsonUtil.fromJsonToJava(this, jsonTeam,
						VehicleTeam.class);
				// Teams are keyed by id, so a duplicate id keeps the last one read.
				mapVehiTeam.put(tm.getId(), tm);
			}

			JSONArray jsonVehicles = jsonResult.getJSONArray("vehicles");

			boolean hasVehicle = false;
			List devIdnos = new ArrayList();
			for (int i = 0; i < jsonVehicles.length(); i++) {
				JSONObject jsonVehicleInfoEx = jsonVehicles.getJSONObject(i);
				VehicleLiteEx vehicle = JsonUtil.fromJsonToJava(this,
						jsonVehicleInfoEx, VehicleLiteEx.class);

				VehicleInfo vehicleInfo = new VehicleInfo();
				vehicleInfo.setDevType(1);
				vehicleInfo.setVehiIDNO(vehicle.getNm());
				vehicleInfo.setVehiName(vehicle.getNm());
				vehicleInfo.setCompanyId(vehicle.getPid());
				vehicleInfo.setIcon(vehicle.getIc());
				// 解析设备信息
				JSONArray jsonDeviceList = jsonVehicleInfoEx
						.getJSONArray("dl");
				// A device whose JSON fails to parse is skipped without dropping its vehicle. A
				// missing "st" object only leaves that device without a status.
				for (int j = 0; j < jsonDeviceList.length(); j++) {
					try {
						JSONObject jsonDeviceInfoEx = jsonDeviceList
								.getJSONObject(j);
						StandardDeviceInfo devInTable = new StandardDeviceInfo();
						DeviceLiteEx device = JsonUtil.fromJsonToJava(this,
								jsonDeviceInfoEx, DeviceLiteEx.class);
						devInTable.setDevIDNO(device.getId());
						devInTable.setModule(device.getMd());
						devIdnos.add(devInTable.getDevIDNO());
						if (device.getCn() != null && !device.getCn().isEmpty()) {
							vehicleInfo.setChnName(device.getCn());
							vehicleInfo.setChnCount(device.getCc());
						}
						try {
							JSONObject jsonDeviceStatusInfo = jsonDeviceInfoEx
									.getJSONObject("st");
							DeviceStatusLite statusLite = JsonUtil
									.fromJsonToJava(this, jsonDeviceStatusInfo,
											DeviceStatusLite.class);
							DeviceStatusInfo statusInfo = copyStatusLite(statusLite);
							devInTable.setStatus(statusInfo);
						} catch (JSONException e) {
						}

						vehicleInfo.addDeviceInfo(devInTable);
						// All devices of one vehicle map to the same VehicleInfo object.
						mapDeviceInfo.put(devInTable.getDevIDNO(),
								vehicleInfo);
					} catch (JSONException e) {
					}
				}
				// A vehicle with no named channel gets zero channels and an empty name, so its
				// count is set either way.
				if (vehicleInfo.getChnCount() == null) {
					vehicleInfo.setChnCount(0);
					vehicleInfo.setChnName("");
				}

				mapVehicleInfo.put(vehicleInfo.getVehiIDNO(), vehicleInfo);
				lstVehicleInfo.add(vehicleInfo);
				hasVehicle = true;
			}

			// Collects the device ids into a String array; only the paging branch passes it on, to
			// appendDevIdnos.
			String[] arrDevices = new String[devIdnos.size()];
			for (int i = 0; i < devIdnos.size(); i++)
				arrDevices[i] = (String) devIdnos.get(i);
			if (!isSearch) {
				deviceSearchListCache.appendMapVehiInfoWithVehiIdno(mapVehicleInfo);
				deviceSearchListCache.appendMapVehiInfoWithDevIdno(mapDeviceInfo);
				deviceSearchListCache.appendVehiList(lstVehicleInfo);
				deviceSearchListCache.setHasVehicle(hasVehicle);
				deviceSearchListCache.appendDevIdnos(arrDevices);
			} else {
				deviceSearchListCache.updatemMapVehiTeam(mapVehiTeam);
				deviceSearchListCache.updatemMapVehiWithVehiIdno(mapVehicleInfo);
				deviceSearchListCache.updatemMapVehiWithDevIdno(mapDeviceInfo);
				deviceSearchListCache.updatemLstVehiList(lstVehicleInfo);
				deviceSearchListCache.setHasVehicle(hasVehicle);
				showSearchDevice();
			}

		} catch (JSONException e) {
			logger.log(Level.INFO, "DeviceResponseListener onSuccess JSONException " + e.getMessage());
		} catch (Exception e) {
			logger.log(Level.INFO, "DeviceResponseListener onSuccess Exception " + e.getMessage());
		}
	}

	/**
	 * Each element of "vehicles" becomes one VehicleInfo holding one StandardDeviceInfo, with the
	 * account's name as its display name. Paging appends to the cache and rebuilds the tree.
	 * Search goes through the update setters and shows the flat list. For paging, any exception
	 * steps the page counter back.
	 */
	protected void getCmsv6Vehicle(JSONObject jsonResult, boolean isSearch) {
		try {
			JSONArray vehiclesArray = jsonResult
					.getJSONArray("vehicles");
			//没有更多数据
			if(vehiclesArray.length() <= 0){
				// An empty search reply is a device not found; only paging runs out of pages.
				if (isSearch) {
					handler.sendEmptyMessage(SEARCH_FAILE);
					return;
				}
				// The footer stays attached with the all-loaded text, because
				// DeviceResponseListener removes it only while isNoMore is false. The page counter
				// is not stepped back here.
				pb_device_load_more.setVisibility(View.GONE);
				tv_device_load_more.setText(R.string.all_data_loaded);
				isNoMore = true;
				return;
			}
			//有数据就把下面的加载更多隐藏
			dismissMoreView();
			Map<String, VehicleInfo> mapVehicleInfo = new HashMap<String, VehicleInfo>();
			Map<String, VehicleInfo> mapDeviceInfo = new HashMap<String, VehicleInfo>();
			List<VehicleInfo> lstVehicleInfo = new ArrayList<VehicleInfo>();
			String[] arrDevices = new String[vehiclesArray.length()];

			boolean hasVehicle = false;
			for (int i = 0; i < vehiclesArray.length(); i++) {
				JSONObject jsonVehicle = vehiclesArray.getJSONObject(i);
				DeviceBase device = JsonUtil.fromJsonToJava(this, jsonVehicle,
						DeviceBase.class);
				// A missing or zero channel count becomes 1.
				if (device.getChnCount() == null || device.getChnCount() == 0)
					device.setChnCount(1);

				// status stays null when "status" is absent, and formatGpsTime runs only on a
				// parsed status.
				DeviceStatusInfo status = null;
				try {
					status = JsonUtil.fromJsonToJava(this, jsonVehicle.getJSONObject("status"), DeviceStatusInfo.class);
					status.formatGpsTime();
				} catch (JSONException e) {
				}

				// "userAccount" is required. Without it a JSONException ends the whole parse and,
				// for paging, steps the page back.
				UserAccountEx account = JsonUtil.fromJsonToJava(this, jsonVehicle.getJSONObject("userAccount"),
						UserAccountEx.class);
				device.setUserAccount(account);
				if (device.getDevType() == 1)
					hasVehicle = true;

				VehicleInfo vehicleInfo = new VehicleInfo();
				vehicleInfo.setVehiName(device.getUserAccount().getName());
				vehicleInfo.setVehiIDNO(device.getIdno());
				vehicleInfo.setChnCount(device.getChnCount());
				vehicleInfo.setChnName(device.getChnName());
				vehicleInfo.setCompanyId(device.getDevGroupId());
				vehicleInfo.setIcon(device.getIcon());
				vehicleInfo.setDevType(device.getDevType());

				StandardDeviceInfo devInTable = new StandardDeviceInfo();
				devInTable.setDevIDNO(device.getIdno());
				// Remaps the server's module value bit by bit: bit 0 moves to bit 7, bits 2 and 3
				// become bits 0 and 1, and 0x61 is always set. Examples: 5 gives 0xE1, 8 gives
				// 0x63, and null gives 0x61.
				int module = 0x0061;
				if (device.getModule() != null) {
					module = (device.getModule() & 0x01) << 7;
					module |= 0x0061;
					module |= ((device.getModule() >> 1) & 0x0007) >> 1;
				}
				devInTable.setModule(module);
				devInTable.setStatus(status);
				vehicleInfo.addDeviceInfo(devInTable);
				mapVehicleInfo.put(vehicleInfo.getVehiIDNO(), vehicleInfo);
				// Both maps are keyed by the vehicle idno here, unlike the 808 parse, which keys
				// the device map by device id.
				mapDeviceInfo.put(vehicleInfo.getVehiIDNO(), vehicleInfo);
				lstVehicleInfo.add(vehicleInfo);

				// Holds the account string at the same index as the vehicle in the JSON array.
				arrDevices[i] = account.getAccount();
			}

			if (!isSearch) {
				deviceSearchListCache.appendMapVehiInfoWithVehiIdno(mapVehicleInfo);
				deviceSearchListCache.appendMapVehiInfoWithDevIdno(mapDeviceInfo);
				deviceSearchListCache.appendVehiList(lstVehicleInfo);
				deviceSearchListCache.setHasVehicle(hasVehicle);
				deviceSearchListCache.appendDevIdnos(arrDevices);
				updateListView();
			} else {
				deviceSearchListCache.updatemMapVehiWithVehiIdno(mapVehicleInfo);
				deviceSearchListCache.updatemMapVehiWithDevIdno(mapDeviceInfo);
				deviceSearchListCache.updatemLstVehiList(lstVehicleInfo);
				deviceSearchListCache.setHasVehicle(hasVehicle);
				showSearchDevice();
			}
		} catch (JSONException e) {
			// Steps back the page advanced in loadMoreData, so the next scroll asks for it again.
			if (!isSearch) m_nCurrentPage--;
			e.printStackTrace();
		} catch (Exception e) {
			if (!isSearch) m_nCurrentPage--;
			e.printStackTrace();
		}
	}

	/**
	 * Copies the lite status field by field into a full DeviceStatusInfo. A null GPS time stays
	 * unset. A value longer than 19 characters is cut to its first 19, so a 23-character value
	 * loses its last 4.
	 */
	public static DeviceStatusInfo copyStatusLite(DeviceStatusLite lite) {
		DeviceStatusInfo statusInfo = new DeviceStatusInfo();
		statusInfo.setDevIdno(lite.getId());
		statusInfo.setOnline(lite.getOl());
		statusInfo.setStatus1(lite.getS1());
		statusInfo.setStatus2(lite.getS2());
		statusInfo.setStatus3(lite.getS3());
		statusInfo.setStatus4(lite.getS4());
		statusInfo.setTempSensor1(lite.getT1());
		statusInfo.setTempSensor2(lite.getT2());
		statusInfo.setTempSensor3(lite.getT3());
		statusInfo.setTempSensor4(lite.getT4());
		statusInfo.setSpeed(lite.getSp());
		statusInfo.setHuangXiang(lite.getHx());
		statusInfo.setJingDu(lite.getLng());
		statusInfo.setWeiDu(lite.getLat());
		statusInfo.setParkTime(lite.getPk());
		statusInfo.setLiCheng(lite.getLc());
		if (lite.getGt() != null) {
			// 只保留到秒: yyyy-MM-dd HH:mm:ss
			if (lite.getGt().length() > 19) {
				statusInfo.setGpsTime(lite.getGt().substring(0, 19));
			} else {
				statusInfo.setGpsTime(lite.getGt());
			}
		}
		statusInfo.setMapJingDu(lite.getMlng());
		statusInfo.setMapWeiDu(lite.getMlat());
		return statusInfo;
	}

	/**
	 * Case 0 sleeps 200 ms on the thread that owns this handler. SEARCH_FAILE redraws the filter
	 * with an empty keyword.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0: {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}
				break;
				case SEARCH_FAILE: {
					filterDevice("");
				}
				break;
			}
		}

	};

	@Override
	protected void onDestroy() {
		// Drops pending search outcomes so that none shows a toast or touches the dialog after the
		// screen is gone.
		handler.removeMessages(SEARCH_SUCCESS);
		handler.removeMessages(SEARCH_FAILE);
		handler.removeMessages(SEARCH_ERROR);
		handler.removeCallbacksAndMessages(null);

		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(PREFERENCES_DEVLIST_MODE, !mIsShowAllDevice);
		editor.commit();

		if (popupMenuWindow != null) {
			popupMenuWindow.dismiss();
		}
		// A filter still waiting for the typing to pause would search on a window that is gone.
		if (mTimerHandler != null) {
			mTimerHandler.removeCallbacks(mTimerRunner);
		}
		// Cleared last, after the debounce timer is removed, so no pending filter reads the cache.
		deviceSearchListCache.clearCache();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// The receiver was registered on the application context, so it is unregistered there.
		// Nulling it lets the next onResume register a fresh one.
		if (mMessageReceiver != null) {
			getApplicationContext().unregisterReceiver(mMessageReceiver);
			mMessageReceiver = null;
		}
		super.onPause();
	}

	/**
	 * 查询后显示
	 */
	private void showSearchDevice() {
		// Flattens every vehicle in the cache's by-idno map into leaf nodes and gives them to the
		// adapter as the shown list in place of the tree. The order follows the map's key order,
		// unsorted.
		Map<String, VehicleInfo> mapVehicleList = deviceSearchListCache
				.getMapVehiInfoWithVehiIdno();
		String key;
		Iterator<String> iterator = mapVehicleList.keySet().iterator();
		List<ListNode> nodes = new ArrayList<ListNode>();
		while (iterator.hasNext()) {
			key = iterator.next();
			VehicleInfo vehicle = null;
			try {
				vehicle = mapVehicleList.get(key);
				nodes.add(new ListNode(null, vehicle.getVehiName(),
						vehicle.getVehiIDNO(), true, 0, 0, 0));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		mAdapter.setShowNodeList(nodes);
	}

	/*
	 * 根据关键字过滤设备
	 */
	protected void filterDevice(String keyword) {
		// Flattens the vehicles like showSearchDevice but drops offline ones unless all are shown,
		// and, for a non-empty keyword, those that matchKey rejects. An empty keyword therefore
		// lists every vehicle the mode allows. When a non-empty keyword matches nothing, a server
		// search starts and the empty list is shown meanwhile.
		Map<String, VehicleInfo> mapVehicleList = deviceSearchListCache
				.getMapVehiInfoWithVehiIdno();
		String key;
		Iterator<String> iterator = mapVehicleList.keySet().iterator();
		List<ListNode> nodes = new ArrayList<ListNode>();
		while (iterator.hasNext()) {
			key = iterator.next();
			VehicleInfo vehicle = null;
			try {
				vehicle = mapVehicleList.get(key);
				boolean match = true;
				match &= (mIsShowAllDevice || vehicle.isOnline());
				if (match) {
					if (!keyword.isEmpty())
						match &= vehicle.matchKey(keyword);
					if (match) {
						StringBuilder sb = new StringBuilder(
								vehicle.getVehiName());

						nodes.add(new ListNode(null, sb.toString(), vehicle
								.getVehiIDNO(), true, 0, 0, 0));
					}
				}
			} catch (Exception e) {
				logger.log(Level.INFO, e.getMessage());
			}
		}
		//本地没有匹配的设备时，向服务器查询
		if (nodes.size() == 0 && !keyword.isEmpty()) {
			Log.i(TAG, "filterDevice: " );
			searchDevice(keyword);
		}
		mAdapter.setShowNodeList(nodes);
	}

	/**
	 * Shows the wait dialog and asks the server by name, with the keyword encoded by Uri.encode.
	 * The endpoint depends on the server kind, and SearchDeviceResponseListener takes the reply.
	 */
	private void searchDevice(String keyword) {
		showLoading();
		String url;
		String ip = gViewerApp.getServerAddress();
		if (gViewerApp.is808Server()) {
			url = ip + "StandardLoginAction_getUserVehicleEx.action?"
					+ "toMap="
					+ ((gViewerApp.getMapType() != GViewerApp.MAP_TYPE_GOOGLE_ANDROID) ? gViewerApp
					.getMapType() : GViewerApp.MAP_TYPE_GOOGLE) + "&name=" + Uri.encode(keyword);
		} else {
			url = ip + "PriviAction_vehicle.action?" + "toMap="
					+ ((gViewerApp.getMapType() != GViewerApp.MAP_TYPE_GOOGLE_ANDROID) ? gViewerApp.getMapType() : GViewerApp.MAP_TYPE_GOOGLE)
					+ "&name=" + Uri.encode(keyword);
		}
		Log.e(TAG, "url-----"+ url);
		AsyncHttpClient.sendRequest(this, url, null,
				new SearchDeviceResponseListener());
	}

	/**
	 * Reuses one dialog, created on first use with this activity as its cancel listener.
	 */
	protected void showLoading() {
		if (mWaitDialog == null) {
			mWaitDialog = new WaitDialog(this, this);
		}
		mWaitDialog.show();
	}

	/**
	 * A zero result counts as found even when the parse finds nothing: for an empty list
	 * getCmsv6Vehicle posts SEARCH_FAILE itself, and SEARCH_SUCCESS follows. A non-zero result
	 * posts SEARCH_FAILE, and an exception while reading "result" posts SEARCH_ERROR. Nothing is
	 * posted while the screen is finishing.
	 */
	private final class SearchDeviceResponseListener extends
			AbstractAsyncResponseListener {

		@Override
		protected void onSuccess(JSONObject response) {
			if (!isFinishing()) {
				Log.e(TAG, "onSuccess: getDevices() : "+response );
				boolean isFound = false;

				try {
					if (response.getInt("result") == 0) {
						if (gViewerApp.is808Server()) {
							get808VehicleEx(response, true);
							Log.e(TAG, "onSuccess: 808");
						} else {
							Log.e(TAG, "onSuccess: 其他服务");
							getCmsv6Vehicle(response, true);
						}
						isFound = true;
					}
					if (isFound) {
						handler.sendEmptyMessage(SEARCH_SUCCESS);
					} else {
						handler.sendEmptyMessage(SEARCH_FAILE);
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(SEARCH_ERROR);
					e.printStackTrace();

				}
			}
		}

		@Override
		protected void onFailure(Throwable error) {
			error.printStackTrace();
			if (!isFinishing()) {
				handler.sendEmptyMessage(SEARCH_ERROR);
			}

		}
	}

	protected void hideWaitDialog() {
		if(mWaitDialog!=null&&mWaitDialog.isShowing()){
			mWaitDialog.dismiss();
		}
	}

	/**
	 * Every outcome closes the wait dialog; failure and error first show their toast.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case SEARCH_SUCCESS:
					hideWaitDialog();
					break;
				case SEARCH_FAILE:
					ToastUtil.showToast(DeviceListActivity.this,
							getString(R.string.not_find_this_device));
					hideWaitDialog();
					break;
				case SEARCH_ERROR:
					ToastUtil.showToast(DeviceListActivity.this,
							getString(R.string.device_search_failed));
					hideWaitDialog();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Asks AsyncHttpClient to cancel the requests sent with this activity, page requests included.
	 */
	@Override
	public boolean onWaitCancel() {
		AsyncHttpClient.cancelRequest(this);
		return false;
	}

	/**
	 * Redraws the rows when the geo-address broadcast arrives, without rebuilding the tree.
	 */
	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("net.renvonia.MESSAGE_RECEIVED_GEO_ADDRESS".equals(intent.getAction())) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	Handler mTimerHandler = null;
	Runnable mTimerRunner = null;

	/**
	 * Debounces typing: each call cancels the pending runnable and posts a new one 2000 ms later,
	 * so only the text that stands 2 s after the last change is filtered. Example: "ab" then "abc"
	 * one second later runs only filterDevice("abc").
	 */
	protected void StartSearchTimer(final String text) {
		if (mTimerHandler != null) {
			mTimerHandler.removeCallbacks(mTimerRunner);
			mTimerHandler = null;
		}
		mTimerHandler = new Handler();
		mTimerRunner = new Runnable() {

			@Override
			public void run() {
				filterDevice(text);
			}
		};

		mTimerHandler.postDelayed(mTimerRunner, 2000);
	}

	protected class SearchWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			if (s != null) {
				String text = s.toString();
				StartSearchTimer(text);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {
		}

	}

	/**
	 * Dismisses any earlier menu before building a new window.
	 */
	private void getPopupMenuWindow(String title, int devtype) {
		if (popupMenuWindow != null) {
			popupMenuWindow.dismiss();
		}

		initPopupMenuWindow(title, devtype);
	}

	protected void initPopupMenuWindow(String title, int devType) {
		LayoutInflater inflater = getLayoutInflater();
		View contentView = inflater.inflate(R.layout.device_list_menu, null,
				false);

		popupMenuWindow = new PopupWindow(contentView,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true);
		// The background lets the focusable window close on a touch outside it or on Back.
		popupMenuWindow.setBackgroundDrawable(new BitmapDrawable());

		Button btnMap = (Button) contentView.findViewById(R.id.devlist_menu_map);
		Button btnVideo = (Button) contentView
				.findViewById(R.id.devlist_menu_video);
		Button btnTrack = (Button) contentView
				.findViewById(R.id.devlist_menu_track);
		Button btnCancel = (Button) contentView
				.findViewById(R.id.devlist_menu_cancel);
		TextView tvTip = (TextView) contentView.findViewById(R.id.devlist_menu_tip);
		btnMap.setText(getString(R.string.devlist_menu_map));
		btnVideo.setText(getString(R.string.devlist_menu_video));
		btnTrack.setText(getString(R.string.devlist_menu_track));
		btnCancel.setText(getString(R.string.cancel));
		tvTip.setText(title);

		// Each menu button closes the window and hands mSelectDevIdno, set by the item click, to
		// the main activity.
		btnMap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popupMenuWindow.dismiss();
				gViewerApp.getMainActivity().switchMonitor(mSelectDevIdno);
			}
		});

		btnVideo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popupMenuWindow.dismiss();
				gViewerApp.getMainActivity().switchPreview(mSelectDevIdno);
			}
		});

		btnTrack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popupMenuWindow.dismiss();
				gViewerApp.getMainActivity().switchTrack(mSelectDevIdno);
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popupMenuWindow.dismiss();
			}
		});

	}

	/**
	 * Builds the first tree from team 0 under an unnamed root, then binds the adapter and the item
	 * click listener. updateListView later replaces this root.
	 */
	private void initDeviceList() {
		ListNode root = new ListNode(null, "0", "", false, 0, 0, 0);

		InsertChildGroupAndDevice(root, 0);

		mAdapter = new DeviceListAdapter(gViewerApp, deviceSearchListCache,
				this, root);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new DeviceItemClickListener());
		mLayoutList.setVisibility(View.VISIBLE);
	}

	/**
	 * STR keeps the last integer that mysafe parsed. mDevIdno is set by finishSelect1 and is
	 * placed in the request path of mysafe and myunsafe.
	 */
	public int STR;
	public int Time;
	public String mDevIdno;

	/**
	 * Sends a blocking GET to port 6607 on the host part of getServer(), the text before the first
	 * colon, so "host:port" gives "host", with Param0=1. The body lines are joined and parsed as
	 * an int into STR. A non-numeric body or a network error is only logged and leaves STR as it
	 * was. It blocks, so it belongs on a background thread.
	 */
	public void mysafe() {
		String path = "http://"
				+ gViewerApp.getServer().split("[:]")[0]
				+ ":6607/2/66?DevIDNO="
				+ mDevIdno
				+ "&Type=1000&Param0=1&Param1=1&Param2=1";
		String str = "";
		StringBuffer strb = new StringBuffer();
		HttpURLConnection connection = null;
		try {
			URL url = new URL(path);
			connection = (HttpURLConnection) url
					.openConnection();
			connection.setRequestMethod("GET");
			InputStreamReader isr = new InputStreamReader(
					connection.getInputStream());
			BufferedReader bfr = new BufferedReader(isr);
			while ((str = bfr.readLine()) != null) {
				strb.append(str);
				System.out.println(str);
			}
			STR = Integer.parseInt(strb.toString());
			bfr.close();
			Log.i("DevSafe", "strB.." + strb.toString());
		} catch (Exception e) {
			Log.e("DevSafe", "e =" + e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Sends the same request with Param0=0 and progress as Param2. On a 200 reply it reads the
	 * body to its end. Any exception is dropped without a log line.
	 */
	public void myunsafe(int progress) {
		InputStream is = null;
		String path = "http://"
				+ gViewerApp.getServer().split("[:]")[0]
				+ ":6607/2/66?DevIDNO="
				+ mDevIdno
				+ "&Type=1000&Param0=0&Param1=1&Param2="
				+ progress;
		System.out.println(path);
		HttpURLConnection con = null;
		try {
			URL url = new URL(path);
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			InputStreamReader isr = new InputStreamReader(
					con.getInputStream());
			BufferedReader bfr = new BufferedReader(isr);

			if (con.getResponseCode() == 200) {
				is = con.getInputStream();
				byte[] buffer = new byte[1024];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int n;
				while ((n = is.read(buffer)) != -1) {
					baos.write(buffer, 0, n);
				}
				is.close();
			}

		} catch (Exception e) {
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}

	/**
	 * Both show methods act only on a change of mode, rebuild the tree, and swap the highlight of
	 * the two buttons.
	 */
	private void showAllDevice() {
		if (!mIsShowAllDevice) {
			mIsShowAllDevice = true;
			updateListView();
			mBtnDeviceAll.setBackgroundResource(R.drawable.btn_top_left_night);
			mBtnDeviceOnline.setBackgroundResource(R.drawable.btn_top_right);
		}
	}

	private void showOnlineDevice() {
		if (mIsShowAllDevice) {
			mIsShowAllDevice = false;
			updateListView();
			mBtnDeviceAll.setBackgroundResource(R.drawable.btn_top_left);
			mBtnDeviceOnline.setBackgroundResource(R.drawable.btn_top_right_night);
		}
	}

	/**
	 * Gives the oid of a team node, for example team 12 gives "*-12".
	 */
	private String getGroupGid(int teamId) {
		return String.format("*-%d", teamId);
	}

	/**
	 * Works depth first: each team whose parent is teamId gets a node that is filled recursively
	 * before being attached, then the vehicles of teamId are added. Team ids must form a tree,
	 * because a team that is its own ancestor would recurse without end.
	 */
	private void InsertChildGroupAndDevice(ListNode parentNode, int teamId) {
		Map<Integer, VehicleTeam> mapTeam = deviceSearchListCache
				.getmMapVehiTeam();

		for (Integer key : mapTeam.keySet()) {
			VehicleTeam team = mapTeam.get(key);
			//团队id等于父节点，添加
			if (teamId == team.getParentId()) {
				ListNode teamNode = new ListNode(parentNode, team.getName(),
						getGroupGid(team.getId()), false, 0, 0, 0);
				InsertChildGroupAndDevice(teamNode, team.getId());
				parentNode.addChildNode(teamNode);
			}
		}
		//添加该分组下的设备
		InsertChildDevice(parentNode, teamId);
	}

	/**
	 * Adds the vehicles whose company id equals teamId, offline ones only when all are shown, then
	 * sorts every child of the node, team nodes included.
	 */
	private void InsertChildDevice(final ListNode parentNode, int teamId) {
		Map<String, VehicleInfo> mapVehicleList = deviceSearchListCache
				.getMapVehiInfoWithVehiIdno();
		for (String key : mapVehicleList.keySet()) {
			VehicleInfo vehicle = mapVehicleList.get(key);
			if (vehicle.getCompanyId() == teamId) {
				boolean match = true;
				match &= (mIsShowAllDevice || vehicle.isOnline());
				if (match) {
					parentNode.addChildNode(new ListNode(parentNode, vehicle
							.getVehiName(), vehicle.getVehiIDNO(), true, 0, 0, 0));
				}
			}
		}

		if (parentNode.getChildren() != null) {
			try {
				// Online vehicles come first and are ordered by name. Two offline vehicles compare
				// equal and keep their order, since Collections.sort is stable. Nodes whose oid
				// finds no vehicle sort ahead of those that do. The sort throws
				// IllegalArgumentException when it finds a comparator contradicting itself, and
				// the catch only logs it.
				Collections.sort(parentNode.getChildren(), new Comparator<Object>() {

					@Override
					public int compare(Object lhs, Object rhs) {
						ListNode lhsNode = (ListNode) lhs;
						ListNode rhsNode = (ListNode) rhs;
						VehicleInfo lhsVehicle = deviceSearchListCache
								.findVehicleWithVehiIdno(lhsNode.getOid());
						VehicleInfo rhsVehicle = deviceSearchListCache
								.findVehicleWithVehiIdno(rhsNode.getOid());
						if (lhsVehicle != null && rhsVehicle != null) {
							if (lhsVehicle.isOnline() && rhsVehicle.isOnline()) {
								return lhsNode.getName().compareTo(rhsNode.getName());
							} else if (lhsVehicle.isOnline()) {
								return -1;
							} else if (rhsVehicle.isOnline()) {
								return 1;
							}
						} else {
							if (lhsVehicle == null && rhsVehicle == null)
								return 0;
							if (lhsVehicle == null) {
								return -1;
							} else if (rhsVehicle == null) {
								return 1;
							}
						}
						return 0;
					}

				});
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Rebuilds the whole tree from the company's team under a root labelled monitor center; for
	 * example, company 3 gives the root oid "*-3". The list stays hidden while the nodes are built
	 * and the adapter is notified, then it is shown again.
	 */
	private void updateListView() {

		ListNode proot = new ListNode(null, getText(
				R.string.devlist_monitor_center).toString(),
				getGroupGid(gViewerApp.getCompanyId()), false, 0, 0, 0);
		Log.e(TAG, "updateListView: gViewerApp.getCompanyId() = "+gViewerApp.getCompanyId());
		Log.e(TAG, "updateListView: getGroupGid(gViewerApp.getCompanyId()) = "+getGroupGid(gViewerApp.getCompanyId()));
		proot.setExpanded(true);
		mListView.setVisibility(View.GONE);
		InsertChildGroupAndDevice(proot, gViewerApp.getCompanyId());
		mAdapter.setNodeRoot(proot);
		mAdapter.notifyDataSetChanged();
		mListView.setVisibility(View.VISIBLE);
	}


	/**
	 * Scans the application's id array linearly, skipping null entries.
	 */
	private boolean contantsDevIdno(String devIdno){
		String[] devArray = gViewerApp.getDevIdnos();
		for(String s : devArray){
			if(s != null && s.equals(devIdno)){
				return true;
			}
		}
		return false;
	}

	/**
	 * A vehicle found only by a server search is added to the application's maps and vehicle list
	 * first. The id array then grows by one, so 3 ids become 4 with the new id last. The result
	 * carries the id as "devIdno", the application records the selection, and the screen closes.
	 */
	private void finishSelect(String devIdno) {
		Log.i(TAG, "finishSelect: devIdno = "+devIdno);
		if(!contantsDevIdno(devIdno)){
			Log.i(TAG, "finishSelect: devIdno不存在");
			VehicleInfo vehicle = deviceSearchListCache
					.findVehicleWithVehiIdno(devIdno);
			gViewerApp.getMapVehiInfoWithVehiIdno().put(vehicle.getVehiIDNO(), vehicle);
			gViewerApp.getMapVehiInfoWithDevIdno().put(vehicle.getVehiIDNO(), vehicle);
			gViewerApp.getVehiList().add(vehicle);

			String[] oldArr = gViewerApp.getDevIdnos();
			String[] newArr = new String[oldArr.length+1];
			System.arraycopy(oldArr, 0, newArr, 0, oldArr.length);
			newArr[newArr.length-1] = devIdno;
			gViewerApp.setDevIdnos(newArr);
		}else {
			Log.i(TAG, "finishSelect: devIdno存在");
		}
		Intent intent = new Intent();
		intent.putExtra("devIdno", devIdno);
		System.out.println(devIdno);
		setResult(Activity.RESULT_OK, intent);
		gViewerApp.setSelectDevIdno(devIdno);
		finish();
	}

	/**
	 * Records mDevIdno for the requests built by mysafe and myunsafe.
	 */
	private void finishSelect1(String devIdno) {
		Intent intent = new Intent();
		intent.putExtra("devIdno", devIdno);
		mDevIdno = devIdno;
	}

	private MessageReceiver mMessageReceiver;

	/**
	 * Registers at most once per resume, at priority 1000, on the application context.
	 */
	public void registerMessageReceiver() {
		if (mMessageReceiver == null) {

			mMessageReceiver = new MessageReceiver();

			IntentFilter filter = new IntentFilter();

			filter.setPriority(1000);
			filter.addAction("net.renvonia.MESSAGE_RECEIVED_GEO_ADDRESS");

			getApplicationContext().registerReceiver(mMessageReceiver, filter);
		}
	}

	final class DeviceItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
								long arg3) {
			// pos - 1 skips the header row. A null node ends the click with nothing done.
			ListNode node = mAdapter.OnListItemClick(pos - 1);

			if (node != null) {

				// Hides the keyboard before the menu opens or the result returns.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mEditSearch.getWindowToken(),
						InputMethodManager.RESULT_UNCHANGED_SHOWN);

				// 非选择模式：弹出操作菜单
				if (!mIsSelectMode) {
					// Stored so the menu buttons know which vehicle to open.
					mSelectDevIdno = node.getOid();

					VehicleInfo vehicle = deviceSearchListCache.findVehicleWithVehiIdno(node.getOid());
					if (vehicle != null) {
						getPopupMenuWindow(node.getName(), vehicle.getDevType());

						popupMenuWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
					}
					else{
						VehicleInfo vehicleInfo = deviceSearchListCache.findVehicleWithVehiIdno(node.getOid());
						if(vehicleInfo != null){
							getPopupMenuWindow(node.getName(), vehicleInfo.getDevType());
							popupMenuWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
						}
					}
				}

				// 选择模式：返回选中的设备
				else {
					// With the isOnline extra set, an offline vehicle is refused with a toast and
					// the screen stays open. A node with no vehicle in the cache is let through.
					boolean finish = true;
					if (mIsSelOnline) {
						VehicleInfo vehicle = deviceSearchListCache.findVehicleWithVehiIdno(node.getOid());
						if (vehicle != null) {
							if (!vehicle.isOnline()) {
								finish = false;
								Toast.makeText(getApplicationContext(),
										getText(R.string.devlist_select_online_tip),
										Toast.LENGTH_SHORT).show();
							}
						}
						else{
							VehicleInfo vehicleInfo = deviceSearchListCache.findVehicleWithVehiIdno(node.getOid());
							if(vehicleInfo != null && !vehicleInfo.isOnline()){
								finish = false;
								Toast.makeText(getApplicationContext(),
										getText(R.string.devlist_select_online_tip),
										Toast.LENGTH_SHORT).show();
							}
						}
					}

					if (finish) {
						finishSelect(node.getOid());
					}
				}
			}

		}

	}

	final class DevListContentClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v.equals(mBtnDeviceAll)) {
				showAllDevice();
			} else if (v.equals(mBtnDeviceOnline)) {
				showOnlineDevice();
			}
		}
	}

	/**
	 * Handles page replies, parsing a zero result by server kind. The parsers catch their own
	 * errors, so these catches step the page back mainly when "result" cannot be read. A non-zero
	 * result leaves the page counter where it is.
	 */
	final class DeviceResponseListener extends AbstractAsyncResponseListener {
		@Override
		protected void onSuccess(JSONObject response) {
			if (!isFinishing()) {
				//车辆数据
				Log.e(TAG, "onSuccess: "+response.toString() );
				try {
					if (response.getInt("result") == 0) {
						if (gViewerApp.is808Server()) {
							get808VehicleEx(response, false);
						} else {
							getCmsv6Vehicle(response, false);
						}
					}
				} catch (JSONException e) {
					m_nCurrentPage--;
					logger.log(Level.INFO, "DeviceResponseListener onSuccess JSONException " + e.getMessage());
				} catch (Exception e) {
					m_nCurrentPage--;
					logger.log(Level.INFO, "DeviceResponseListener onSuccess Exception " + e.getMessage());
				}
			}
			// Cleared even when finishing or on a non-zero result, so the scroll listener can ask
			// again. The footer goes too, unless it tells that all data is loaded.
			if (!isNoMore) dismissMoreView();
			isLoading = false;
		}

		@Override
		protected void onFailure(Throwable error) {
			isLoading = false;
			dismissMoreView();
			m_nCurrentPage--;
			if (!isFinishing()) {
				ToastUtil.show(DeviceListActivity.this,
						getString(R.string.splash_loading_failed));
			}
			error.printStackTrace();
		}
	}

	/**
	 * Opened in onCreate and used again in onDestroy to save the list mode.
	 */
	SharedPreferences mPreferences;
}
