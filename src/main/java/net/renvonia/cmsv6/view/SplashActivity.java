/*
 * Runs the startup sequence: it logs in to the configured server, may offer an app update, then
 * loads the user's vehicles into the shared GViewerApp and finishes with RESULT_OK so the caller
 * can open the main screen. onCreate sends the login request, and LoginResponseListener stores
 * account, server and privilege data. It then calls checkUpdate, which either shows the update
 * dialog or goes straight to loadDeviceList. The update path downloads the package on a worker
 * thread, reports progress through the main-thread handler, and launches the installer.
 * DeviceResponseListener picks a parser by the 808 flag set at login; failures show a dialog
 * instead of finishing.
 */
package net.renvonia.cmsv6.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.code.microlog4android.Level;
import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.icarvisions.iCarView.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.model.DeviceBase;
import net.renvonia.cmsv6.model.DeviceGroup;
import net.renvonia.cmsv6.model.DeviceLiteEx;
import net.renvonia.cmsv6.model.DeviceStatusLite;
import net.renvonia.cmsv6.model.UserAccountEx;
import net.renvonia.cmsv6.model.VehicleLiteEx;
import net.renvonia.cmsv6.model.bd808.DeviceStatusInfo;
import net.renvonia.cmsv6.model.bd808.StandardDeviceInfo;
import net.renvonia.cmsv6.model.bd808.VehicleInfo;
import net.renvonia.cmsv6.model.bd808.VehicleTeam;
import net.renvonia.cmsv6.util.AppConfigs;
import net.renvonia.common.http.AbstractAsyncResponseListener;
import net.renvonia.common.http.AsyncHttpClient;
import net.renvonia.common.util.BitmapUtil;
import net.renvonia.common.util.DialogUtil;
import net.renvonia.common.util.JsonUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Splash screen that stays open until the login and device-list requests both succeed. Every
 * parsed result is written into GViewerApp rather than kept here, so later screens read it from
 * the application object.
 */
public class SplashActivity extends Activity {
	private static final String TAG = "SplashActivity";  
	
	private final static Logger logger = LoggerFactory.getLogger();
	/**
	 * Application object that receives the login settings, the 808 flag and the parsed vehicle
	 * data; it is set in onCreate before any request is sent.
	 */
	private GViewerApp gViewerApp;

	private TextView mTextPrompt;
	/**
	 * Created when the activity is constructed, so its runnables run on the main thread; the
	 * download thread uses it for every dialog and progress update.
	 */
	private Handler handler=new Handler();

	/**
	 * Stays null until a failure dialog is shown; once set, the back key no longer finishes the
	 * activity directly (see onKeyDown).
	 */
	private AlertDialog alertDialog;

	// 更新新版本的绝对文件名
	private String mUpdateSaveFile;
	/**
	 * Total size from the response's content length, written by the download thread and read by
	 * the runnable that downBegin posts.
	 */
	private long mUpdateFileLength;
	/**
	 * Bytes written so far, updated by the download thread after each read and read by the posted
	 * progress runnables.
	 */
	private long mUpdateDownLength;

	/**
	 * Created only when the user accepts the update; downFile and every down* callback assume it
	 * is already set.
	 */
	public ProgressDialog mDownProgressBar;
	
	/**
	 * Shows the splash layout, builds the login URL from the stored account, password and
	 * language, and sends it asynchronously. The result arrives in LoginResponseListener, and the
	 * locally stored logo is loaded while the request is pending.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		mTextPrompt = (TextView) findViewById(R.id.splash_textview_prompt);
		// The prompt stays hidden even though its text is set below; the login listener later
		// changes the text to the loading message.
		mTextPrompt.setVisibility(View.INVISIBLE);

		//启动Loading
		mTextPrompt.setText(R.string.splash_logining);

		//获取GViewerApp
		gViewerApp = (GViewerApp) this.getApplication();

		//获取登录地址
		String password = AppConfigs.toURLEncoded(gViewerApp.getPassword(), "UTF-8");
		// Account and password are URL-encoded, so a password containing & or = cannot break the
		// query string.
		String url = gViewerApp.getServerAddress() + "LoginAction_loginMobile.action?update=gViewerAndroid&server=login&userAccount=" 
			+ AppConfigs.toURLEncoded(gViewerApp.getAccount(), "UTF-8") + "&password=" + password;
		// The server receives "cn" for any locale whose language code ends in "zh" and "en" for
		// all others.
		String lang = isZh(SplashActivity.this)?"cn":"en";
		url += "&languages=" + lang ;
		// 日志中不输出密码
		String logUrl = url.replace("&password=" + password, "&password=***");
		// Replacing the encoded password with *** keeps the secret out of the system log and the
		// file log; the request itself still uses the full url.
		Log.e("url-----", logUrl);

		AsyncHttpClient.sendRequest(SplashActivity.this, url, null, new LoginResponseListener());
		logger.log(Level.INFO, "SplashActivity Send Login Request " + logUrl);
		
        /*
         * 从本地获取车标
         */
        ImageView logoImageView = (ImageView) findViewById(R.id.lySplash_imgLogo);
        // A missing or unreadable logo file is not fatal: a null bitmap leaves the layout's
        // default image, and exceptions are only printed.
        try {
			Bitmap pic = BitmapUtil.getLocalBitmap(gViewerApp.getLogoFile());
			if(pic!=null){
				logoImageView.setImageBitmap(pic);
			}
        } catch (Exception e) {
        	e.printStackTrace();
        }
		
	}

	/**
	 * Tests the suffix of the current locale's language code; for example "zh" gives true and "en"
	 * gives false.
	 */
	private boolean isZh(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		if (language.endsWith("zh")) {
			return true;
		} else {
			return false;
		}
	} 

	@Override
	protected void onDestroy() {
		// Cancels the HTTP requests sent with this activity as context, so their listeners do not
		// act on a destroyed screen.
		AsyncHttpClient.cancelRequest(SplashActivity.this);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with RESULT_CANCELED only while no failure dialog has been shown; once
		// alertDialog is set, the key falls through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && alertDialog==null) {
			finish();
			setResult(Activity.RESULT_CANCELED, null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	
	/*
	 * 检查服务器端是否有新版本, true表示需要更新下载新版本，否则返回false
	 */
	private boolean checkUpdate(JSONObject jsonObject) {
		// Reads verCode, verName and verFile from the login reply. It stores verFile in
		// mUpdateSaveFile and compares verCode with the installed version code. If any key is
		// missing, the JSONException leaves hasNewVersion false, so login goes on to the device
		// list. Either branch continues the startup chain: the update dialog or loadDeviceList.
		boolean hasNewVersion = false;
		String verName="";
		try {
			int verCode = jsonObject.getInt("verCode");
			verName = jsonObject.getString("verName");
			mUpdateSaveFile = jsonObject.getString("verFile");
			// Strictly greater: a server reporting the same code as the installed app, for example
			// 12 against 12, does not prompt.
			if (verCode > GViewerApp.getVerCode(this)) {
				hasNewVersion = true;
			} else {
				hasNewVersion = false;
			}
		} catch (JSONException e) {
			logger.log(Level.INFO, "checkUpdate JSONException " + e.getMessage());
		}
		
		if (hasNewVersion) {
			doNewVersionUpdate(verName);
		} else {
			loadDeviceList();
		}
		
		return hasNewVersion;
	}
	
	/*
	 * 判断服务器是否是808版本
	 */
	private boolean is808Server(JSONObject jsonObject) {
		// The reply's "version" field must equal "808gps", ignoring case; any other value or a
		// missing field gives false.
		boolean gps808 = false;
		try {
			String serverVersion = jsonObject.getString("version");
			if (serverVersion.equalsIgnoreCase("808gps")) {
				gps808 = true;
			} else {
				gps808 = false;
			}
		} catch (JSONException e) {
			logger.log(Level.INFO, "is808Server JSONException " + e.getMessage());
		}
		return gps808;
	}
	
	/**
	 * 设置当前用户信息
	 */
    private void get808UserInfo(JSONObject jsonObject) {
        // Used for 808 servers: copies isAdmin, accountId and companyId into GViewerApp. If one
        // key is missing, the settings before it in the order are already stored and the rest are
        // skipped.
        try {
            int isAdmin = jsonObject.getInt("isAdmin");
            int accountId = jsonObject.getInt("accountId");
            int companyId = jsonObject.getInt("companyId");
            gViewerApp.setIsAdmin(isAdmin);
            gViewerApp.setAccountId(accountId);
            gViewerApp.setCompanyId(companyId);
        } catch (JSONException e) {
            logger.log(Level.INFO, "getUserInfo JSONException " + e.getMessage());
        }
    }
	/**
	 * 设置当前用户信息
	 */
	private void getUserInfo(JSONObject jsonObject) {
		// Used for the other server type: stores isAdmin, url and useid, and fixes the company id
		// at 0. Settings before a missing key are kept and the later ones are skipped.
		try {
			int isAdmin = jsonObject.getInt("isAdmin");
			String url = jsonObject.getString("url");
			String useid = jsonObject.getString("useid");
			gViewerApp.setIsAdmin(isAdmin);
			gViewerApp.setUserUrl(url);
			gViewerApp.setCompanyId(0);
			gViewerApp.setUseid(useid);
		} catch (JSONException e) {
			logger.log(Level.INFO, "getUserInfo JSONException " + e.getMessage());
		}
	}
	
	/**
	 * 设置服务器地址
	 */
	private void getServerInfo(JSONObject jsonObject) {
		// Picks the video WAN host by comparing the host part of the configured server with the
		// reply. For "host:port", serverAddress[0] is "host". If that host equals serverLanIp, the
		// LAN address becomes the WAN address too; in every other case serverIp is used. The LAN
		// host and port are always set when all three keys are present.
		try {
			int serverPort = jsonObject.getInt("serverPort");
			String serverIp = jsonObject.getString("serverIp");
			String serverLanIp = jsonObject.getString("serverLanIp");
			String[] serverAddress = gViewerApp.getServer().split(":");
			if( serverAddress[0].equals( serverIp ) ){
				gViewerApp.setVideoWanIp(serverIp);
			}else if(serverLanIp.equals(serverAddress[0])){
				gViewerApp.setVideoWanIp(serverLanIp);
			}else{
				gViewerApp.setVideoWanIp(serverIp);
			}
			gViewerApp.setVideoLanIp(serverLanIp);
			gViewerApp.setVideoPort(serverPort);
		} catch (JSONException e) {
			logger.log(Level.INFO, "getServerInfo JSONException " + e.getMessage());
		}
	}
	
	/**
	 * Each field has its own try, so a missing priviUserType does not stop priviUserVal from being
	 * stored.
	 */
	private void getUserPrivi(JSONObject jsonObject){
		try {
			int priviUserType = jsonObject.getInt("priviUserType");
			gViewerApp.setPriviUsrType(priviUserType);
		} catch (JSONException e) {
			logger.log(Level.INFO, "getUserPrivi priviUserType JSONException " + e.getMessage());
		}
		
		try {
			String priviUserVal = jsonObject.getString("priviUserVal");
			gViewerApp.setPriviUserVal(priviUserVal);
		} catch (JSONException e) {
			logger.log(Level.INFO, "getUserPrivi priviUserVal JSONException " + e.getMessage());
		}
	}
	
	/**
	 * Copies the alarm shield string as-is; a missing key leaves the previous value in GViewerApp
	 * untouched.
	 */
	private void getUserAlarmShield(JSONObject jsonObject){
		
		try {
			String userAlarmShield = jsonObject.getString("userAlarmShield");
			gViewerApp.setUserAlarmShield(userAlarmShield);
		} catch (JSONException e) {
			logger.log(Level.INFO, "getUserPrivi getUserAlarmShield JSONException " + e.getMessage());
		}
	}
	
	/**
	 * 解析设备列表，保存车队和车辆信息
	 */
	protected void getCmsv6Vehicle(JSONObject jsonObject) {

		// Parses the non-808 device list. Each "groups" entry becomes a VehicleTeam, and each
		// "vehicles" entry becomes a VehicleInfo holding one StandardDeviceInfo. The maps, list,
		// flag and ids are stored in GViewerApp only after every entry has parsed; an exception
		// anywhere leaves the earlier GViewerApp data in place.
		try {
			// --------------------------------解析企业信息---------------------------------------
			JSONArray companyList = jsonObject.getJSONArray("groups");
			Map<Integer, VehicleTeam> mapVehiTeam = new HashMap<Integer, VehicleTeam>();
			for (int i = 0; i < companyList.length(); i++) {
				JSONObject jsonCompanyInfo = companyList.getJSONObject(i);
				DeviceGroup deviceGroup = JsonUtil.fromJsonToJava(this, jsonCompanyInfo, DeviceGroup.class);
				VehicleTeam vehicleTeamInfo = new VehicleTeam();
				vehicleTeamInfo.setId(deviceGroup.getId());
				// Every team from this server type gets level 2, whatever the group's position in
				// the tree.
				vehicleTeamInfo.setLevel(2);
				vehicleTeamInfo.setName(deviceGroup.getName());
				vehicleTeamInfo.setParentId(deviceGroup.getParentId());
				// Teams are keyed by id, so a duplicate id keeps the last group read.
				mapVehiTeam.put(vehicleTeamInfo.getId(),vehicleTeamInfo);
			}

			// -------------------------------解析车辆信息--------------------------
			JSONArray vehicleList = jsonObject.getJSONArray("vehicles");
			Map<String, VehicleInfo> mapVehiInfoWithVehiIdno = new HashMap<String, VehicleInfo>();
			Map<String, VehicleInfo> mapVehiInfoWithDevIdno = new HashMap<String, VehicleInfo>();
			List<VehicleInfo> vehiList = new ArrayList<VehicleInfo>();
			boolean hasVehicle = false;
			// Sized to the vehicle count; slot i gets the account of vehicle i.
			String[] devIdnos = new String[vehicleList.length()];

			Log.e(TAG, "getCmsv6Vehicle: vehicles.length() = " + vehicleList.length() );
			for (int i = 0; i < vehicleList.length(); i++) {

				JSONObject jsonItemInfo = vehicleList.getJSONObject(i);

				// deviceBase 设备基本信息
				DeviceBase deviceBase = JsonUtil.fromJsonToJava(this, jsonItemInfo, DeviceBase.class);

				// 默认通道数为1
				Integer chnCount = deviceBase.getChnCount();
				// A missing or zero channel count is stored as 1, so every vehicle from this path
				// has at least one channel.
				if (chnCount == null || chnCount == 0){
					deviceBase.setChnCount(1);
				}

				// 状态信息
				DeviceStatusInfo deviceStatus = null;
				// A vehicle without a "status" object keeps a null status on its device; the
				// status-parse JSONException is caught here so it does not abort the whole list.
				try {
					if (jsonItemInfo.has("status")){
						// 获取 status 节点状态信息
						JSONObject jsonStatus = jsonItemInfo.getJSONObject("status");
						deviceStatus = JsonUtil.fromJsonToJava(this, jsonStatus, DeviceStatusInfo.class);
						// 格式化 gps 时间
						deviceStatus.formatGpsTime();
					}else {
						Log.e(TAG, "getCmsv6Vehicle: vehicle json对象不包含 status ");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// 用户账号信息 UserAccountEx
				JSONObject jsonUserInfo = jsonItemInfo.getJSONObject("userAccount");

				// Unlike status, "userAccount" is required: without it the outer catch ends the
				// parse and nothing is stored.
				UserAccountEx userAccount = JsonUtil.fromJsonToJava(this, jsonUserInfo, UserAccountEx.class);

				deviceBase.setUserAccount(userAccount);

				// 设备类型为1或7时表示有车辆
				int type = deviceBase.getDevType();
				// Only device types 1 and 7 set hasVehicle; other types are still added to the
				// list and maps.
				if (type == 1 ||type ==7) {
					hasVehicle = true;
				}

				// -----------------------组建车辆信息----------------------------------------
				VehicleInfo vehiInfo = new VehicleInfo();
				vehiInfo.setVehiName(deviceBase.getUserAccount().getName());
				vehiInfo.setVehiIDNO(deviceBase.getIdno());
				vehiInfo.setChnCount(deviceBase.getChnCount());
				vehiInfo.setChnName(deviceBase.getChnName());
				vehiInfo.setCompanyId(deviceBase.getDevGroupId());
				vehiInfo.setIcon(deviceBase.getIcon());
				vehiInfo.setDevType(deviceBase.getDevType());
				vehiInfo.setDriverName(deviceBase.getDriverName());
				vehiInfo.setDriverTele(deviceBase.getDriverTele());
				vehiInfo.setVehiCompany(deviceBase.getVehiCompany());
				// a) StandardDeviceInfo
				StandardDeviceInfo deviceInfo = new StandardDeviceInfo();
				deviceInfo.setDevIDNO(deviceBase.getIdno());

				// 0x61 is used when the device reports no module value.
				int module = 0x61;
				if(deviceBase.getModule()!=null){
					module = deviceBase.getModule();
					// Rebuilds the value from the reported bits: bit 0 moves to bit 7, 0x61 is
					// always ORed in, and bits 2–3 land in bits 0–1. For example, 5 gives 0x80 |
					// 0x61 | 0x01 = 0xE1.
					module = ((module&0x0001)<<7) | 0x61 | ((module>>1&0x0007)>>1);
				}
				deviceInfo.setModule(module);
				// b) Status
				deviceInfo.setStatus(deviceStatus);
				vehiInfo.addDeviceInfo(deviceInfo);

				// Both maps use the same idno as the key, so a later vehicle with the same idno
				// replaces the earlier one in both maps, while the list keeps both.
				mapVehiInfoWithVehiIdno.put(vehiInfo.getVehiIDNO(), vehiInfo);
				mapVehiInfoWithDevIdno.put(vehiInfo.getVehiIDNO(), vehiInfo);
				vehiList.add(vehiInfo);

				// The id array holds the user account name, not the device idno used for the map
				// keys.
				devIdnos[i] = userAccount.getAccount();

			}
			gViewerApp.setMapVehiTeam(mapVehiTeam);
			gViewerApp.setMapVehiInfoWithVehiIdno(mapVehiInfoWithVehiIdno);
			gViewerApp.setMapVehiInfoWithDevIdno(mapVehiInfoWithDevIdno);
			gViewerApp.setVehiList(vehiList);
			gViewerApp.setHasVehicle(hasVehicle);
			gViewerApp.setDevIdnos(devIdnos);

		} catch (JSONException e) {
			logger.log(Level.INFO, "DeviceResponseListener onSuccess JSONException " + e.getMessage());
			e.printStackTrace();
		} catch (Exception ex) {
			logger.log(Level.INFO, "DeviceResponseListener onSuccess Exception " + ex.getMessage());
			ex.printStackTrace();
		}
	}
	
	/**
	 * 解析808设备列表，保存车队和车辆信息
	 */
	protected void get808Vehicle(JSONObject jsonObject) {
		
		// Parses the full 808 format. Teams map directly onto VehicleTeam, and each vehicle's
		// "device" array adds StandardDeviceInfo entries. The vehicle name is its IDNO and its
		// type is 1. A device with malformed JSON is skipped, and a device without a status keeps
		// none. Results reach GViewerApp only if the outer loop completes.
		try {
			//--------------------------------解析企业信息---------------------------------------
			JSONArray companyList = jsonObject.getJSONArray("vehiTeam");
			Map<Integer, VehicleTeam> mapVehiTeam = new HashMap<Integer, VehicleTeam>();
			for (int i = 0; i < companyList.length(); i++) {
				JSONObject jsonCompanyInfo = companyList.getJSONObject(i);
				VehicleTeam vehicleTeamInfo = JsonUtil.fromJsonToJava(this, jsonCompanyInfo, VehicleTeam.class);
				mapVehiTeam.put(vehicleTeamInfo.getId(),vehicleTeamInfo);
			}
			
			//-------------------------------解析车辆信息--------------------------
			JSONArray vehicleList = jsonObject.getJSONArray("vehicles");
			Map<String, VehicleInfo> mapVehiInfoWithVehiIdno = new HashMap<String, VehicleInfo>();
			Map<String, VehicleInfo> mapVehiInfoWithDevIdno = new HashMap<String, VehicleInfo>();
			List<VehicleInfo> vehiList = new ArrayList<VehicleInfo>();
			boolean hasVehicle = false;
			List<String> devIdnosList = new ArrayList<String>();
			for (int i = 0; i < vehicleList.length(); i++) {
				JSONObject jsonItemInfo = vehicleList.getJSONObject(i);
				VehicleInfo vehicleInfo = JsonUtil.fromJsonToJava(this, jsonItemInfo, VehicleInfo.class);
				vehicleInfo.setDevType(1);
				vehicleInfo.setVehiName(vehicleInfo.getVehiIDNO());
				JSONArray devArray = jsonItemInfo.getJSONArray("device");
				for (int j = 0; j < devArray.length(); ++j) {
					try {
						JSONObject jsonDevInfo = devArray.getJSONObject(j);
						StandardDeviceInfo deviceInfo = JsonUtil.fromJsonToJava(this, jsonDevInfo, StandardDeviceInfo.class);
						devIdnosList.add(deviceInfo.getDevIDNO());
						try {
							DeviceStatusInfo deviceStatus = JsonUtil.fromJsonToJava(this, jsonDevInfo.getJSONObject("status"), DeviceStatusInfo.class);
							deviceInfo.setStatus(deviceStatus);
						} catch (JSONException e) {}
						vehicleInfo.addDeviceInfo(deviceInfo);
						mapVehiInfoWithDevIdno.put(deviceInfo.getDevIDNO(), vehicleInfo);
					} catch (JSONException e) {}
				}
				mapVehiInfoWithVehiIdno.put(vehicleInfo.getVehiIDNO(), vehicleInfo);
				vehiList.add(vehicleInfo);
				hasVehicle = true;
			}
			String[] devIdnos = new String[devIdnosList.size()];
			for (int i = 0; i < devIdnosList.size(); ++i) {
				devIdnos[i] = devIdnosList.get(i);
			}
			gViewerApp.setMapVehiTeam(mapVehiTeam);
			gViewerApp.setMapVehiInfoWithVehiIdno(mapVehiInfoWithVehiIdno);
			gViewerApp.setMapVehiInfoWithDevIdno(mapVehiInfoWithDevIdno);
			gViewerApp.setVehiList(vehiList);
			gViewerApp.setHasVehicle(hasVehicle);
			gViewerApp.setDevIdnos(devIdnos);
			
		} catch (JSONException e) {
			logger.log(Level.INFO, "DeviceResponseListener onSuccess JSONException " + e.getMessage());
		} catch (Exception ex) {
			logger.log(Level.INFO, "DeviceResponseListener onSuccess Exception " + ex.getMessage());
		}
	}

	/**
	 * Copies the short-named fields of a status record into a full DeviceStatusInfo. GPS time is
	 * kept to at most 19 characters: a 23-character value keeps its first 19, a shorter one is
	 * kept whole, and null leaves it unset.
	 */
	public static DeviceStatusInfo copyStatusLite(DeviceStatusLite statusLite){
		DeviceStatusInfo statusInfo = new DeviceStatusInfo();
		statusInfo.setDevIdno(statusLite.getId());
		statusInfo.setOnline(statusLite.getOl());
		statusInfo.setStatus1(statusLite.getS1());
		statusInfo.setStatus2(statusLite.getS2());
		statusInfo.setStatus3(statusLite.getS3());
		statusInfo.setStatus4(statusLite.getS4());
		statusInfo.setTempSensor1(statusLite.getT1());
		statusInfo.setTempSensor2(statusLite.getT2());
		statusInfo.setTempSensor3(statusLite.getT3());
		statusInfo.setTempSensor4(statusLite.getT4());
		statusInfo.setSpeed(statusLite.getSp());
		statusInfo.setHuangXiang(statusLite.getHx());
		statusInfo.setJingDu(statusLite.getLng());
		statusInfo.setWeiDu(statusLite.getLat());
		statusInfo.setParkTime(statusLite.getPk());
		statusInfo.setLiCheng(statusLite.getLc());
		if (statusLite.getGt()!=null) {
			if(statusLite.getGt().length()>19){
				statusInfo.setGpsTime(statusLite.getGt().substring(0, 19));
			}else{
				statusInfo.setGpsTime(statusLite.getGt());
			}
		}
		statusInfo.setMapJingDu(statusLite.getMlng());
		statusInfo.setMapWeiDu(statusLite.getMlat());
		return statusInfo;
	}
	
	/**
	 * 解析808精简格式的设备列表，保存车队和车辆信息
	 */
	protected void get808VehicleEx(JSONObject jsonObject) {
		// Parses the compact 808 format. Teams come from "infos", and each vehicle's "nm" is both
		// its IDNO and its name. The short device records in "dl" are expanded into
		// StandardDeviceInfo with their statuses converted by copyStatusLite. Each device IDNO
		// maps back to its vehicle, and devIdnos lists every device that parsed, in order.
		try {
			//--------------------------------解析企业信息---------------------------------------
			JSONArray companyList = jsonObject.getJSONArray("infos");
			Map<Integer, VehicleTeam> mapVehiTeam = new HashMap<Integer, VehicleTeam>();
			for (int i = 0; i < companyList.length(); i++) {
				JSONObject jsonCompanyInfo = companyList.getJSONObject(i);
				VehicleTeam vehicleTeamInfo = JsonUtil.fromJsonToJava(this, jsonCompanyInfo, VehicleTeam.class);
				mapVehiTeam.put(vehicleTeamInfo.getId(),vehicleTeamInfo);
			}
			
			//-------------------------------解析车辆信息--------------------------
			JSONArray vehicleList = jsonObject.getJSONArray("vehicles");
			Map<String, VehicleInfo> mapVehiInfoWithVehiIdno = new HashMap<String, VehicleInfo>();
			Map<String, VehicleInfo> mapVehiInfoWithDevIdno = new HashMap<String, VehicleInfo>();
			List<VehicleInfo> vehiList = new ArrayList<VehicleInfo>();
			boolean hasVehicle = false;
			List<String> devIdnosList = new ArrayList<String>();
			for (int i = 0; i < vehicleList.length(); i++) {
				JSONObject jsonItemInfo = vehicleList.getJSONObject(i);
				VehicleLiteEx vehicleLite = JsonUtil.fromJsonToJava(this, jsonItemInfo, VehicleLiteEx.class);
				VehicleInfo vehicleInfo = new VehicleInfo();
				vehicleInfo.setDevType(1);
				vehicleInfo.setVehiIDNO(vehicleLite.getNm());
				vehicleInfo.setVehiName(vehicleLite.getNm());
				vehicleInfo.setCompanyId(vehicleLite.getPid());
				vehicleInfo.setIcon(vehicleLite.getIc());
				JSONArray devArray = jsonItemInfo.getJSONArray("dl");
				for (int j = 0; j < devArray.length(); ++j) {
					try {
						JSONObject jsonDevInfo = devArray.getJSONObject(j);
						StandardDeviceInfo deviceInfo = new StandardDeviceInfo();
						DeviceLiteEx deviceLite = JsonUtil.fromJsonToJava(this, jsonDevInfo, DeviceLiteEx.class);
						deviceInfo.setDevIDNO(deviceLite.getId());
						deviceInfo.setModule(deviceLite.getMd());
						devIdnosList.add(deviceInfo.getDevIDNO());
						// Channel name and count come from devices with a non-empty "cn"; if
						// several have one, the last such device wins.
						if (deviceLite.getCn()!=null && !deviceLite.getCn().isEmpty()) {
							vehicleInfo.setChnName(deviceLite.getCn());
							vehicleInfo.setChnCount(deviceLite.getCc());
						}
						try {
							DeviceStatusLite statusLite = JsonUtil.fromJsonToJava(this, jsonDevInfo.getJSONObject("st"), DeviceStatusLite.class);
							DeviceStatusInfo deviceStatus = copyStatusLite(statusLite); 
							deviceInfo.setStatus(deviceStatus);
						} catch (JSONException e) {}
						vehicleInfo.addDeviceInfo(deviceInfo);
						mapVehiInfoWithDevIdno.put(deviceInfo.getDevIDNO(), vehicleInfo);
					} catch (JSONException e) {}
				}
				// A vehicle with no named channels gets count 0 and an empty name instead of null,
				// so later readers need not null-check them.
				if (vehicleInfo.getChnCount()==null) {
					vehicleInfo.setChnCount(0);
					vehicleInfo.setChnName("");
				}
				mapVehiInfoWithVehiIdno.put(vehicleInfo.getVehiIDNO(), vehicleInfo);
				vehiList.add(vehicleInfo);
				hasVehicle = true;
			}
			String[] devIdnos = new String[devIdnosList.size()];
			for (int i = 0; i < devIdnosList.size(); ++i) {
				devIdnos[i] = devIdnosList.get(i);
			}
			gViewerApp.setMapVehiTeam(mapVehiTeam);
			gViewerApp.setMapVehiInfoWithVehiIdno(mapVehiInfoWithVehiIdno);
			gViewerApp.setMapVehiInfoWithDevIdno(mapVehiInfoWithDevIdno);
			gViewerApp.setVehiList(vehiList);
			gViewerApp.setHasVehicle(hasVehicle);
			gViewerApp.setDevIdnos(devIdnos);
			
		} catch (JSONException e) {
			logger.log(Level.INFO, "DeviceResponseListener onSuccess JSONException " + e.getMessage());
		} catch (Exception ex) {
			logger.log(Level.INFO, "DeviceResponseListener onSuccess Exception " + ex.getMessage());
		}
	}
	
	/**
	 * 加载设备列表
	 */
	protected void loadDeviceList() {
		// Requests the vehicle list from the endpoint that matches the 808 flag set during login,
		// so that flag must be stored before this runs. DeviceResponseListener handles the reply.
		String url = gViewerApp.getServerAddress();
		if (gViewerApp.is808Server()) {
			// MAP_TYPE_GOOGLE_ANDROID is sent to the server as MAP_TYPE_GOOGLE; every other map
			// type is passed through unchanged.
			url = url + "StandardLoginAction_getUserVehicleEx.action?toMap=" + ((gViewerApp.getMapType() != GViewerApp.MAP_TYPE_GOOGLE_ANDROID)?gViewerApp.getMapType():GViewerApp.MAP_TYPE_GOOGLE);
		} else {
			url = url + "PriviAction_vehicle.action?toMap=" + ((gViewerApp.getMapType() != GViewerApp.MAP_TYPE_GOOGLE_ANDROID)?gViewerApp.getMapType():GViewerApp.MAP_TYPE_GOOGLE);
		}
		logger.log(Level.INFO, "loadDeviceList " + url);
		 Log.e("SplashActivity", "url-----" + url);
		AsyncHttpClient.sendRequest(SplashActivity.this, url, null, new DeviceResponseListener());
	}
	
	/*
	 * 检测是否有新版本可更新
	 */
	private void doNewVersionUpdate(String verName) {
		// Builds the prompt from verName split on spaces: the first token is the version, and a
		// second token, if present, is shown on a new line after the date label. For "2.1 X", the
		// message is the new-version label plus "2.1", then the date label plus "X".
		StringBuffer sb = new StringBuffer();
		String[] strs = verName.split(" ");
		sb.append(getString(R.string.update_new_ver));
		sb.append(strs[0]);
		if (strs.length >= 2) {
			sb.append("\r\n");
			sb.append(getString(R.string.update_date));
			sb.append(strs[1]);
		}
		
		// Cancelling and "next" both continue the login with loadDeviceList; only the positive
		// button starts the download, which continues or fails on its own.
		AlertDialog dialog = new AlertDialog.Builder(SplashActivity.this).setTitle(getString(R.string.update_title)).setMessage(sb.toString())
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						loadDeviceList();
					}
				})
				.setPositiveButton(getString(R.string.update_update), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 检测到有新版本，显示下载进度并下载
						mDownProgressBar = new ProgressDialog(SplashActivity.this);
						mDownProgressBar.setTitle(getString(R.string.update_downing));
						mDownProgressBar.setMessage(getString(R.string.update_wait));
						mDownProgressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						// The same file name is used both in the download URL under
						// product/mobile/android/ and as the local name under external storage.
						downFile(gViewerApp.getServerAddress() + "product/mobile/android/" + mUpdateSaveFile, mUpdateSaveFile);
						
					}
				})
				.setNegativeButton(getString(R.string.update_next), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						loadDeviceList();
					}
				}).create();
		dialog.show();
	}
	
	/***********************************************************************************************************************************************************************************/
	/* 下载新版本软件 */
	/***********************************************************************************************************************************************************************************/
	void downFile(final String url, String filename) {
		// Cancelling the progress dialog resumes the login immediately; the download thread keeps
		// running, and downFinished later sees the dialog gone and skips the install.
		mDownProgressBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				loadDeviceList();
			}
		});
		
		mDownProgressBar.show();
		
		// Networking runs off the main thread; every UI change from here goes through handler
		// posts.
		new Thread() {
			@Override
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response;
				boolean success = false;
				try {
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
					
					long allLen = entity.getContentLength();
					// A zero or unknown content length, which is reported as a negative value,
					// skips the download entirely, so success stays false and downFailed runs.
					if (allLen > 0) {
						mUpdateFileLength = allLen;
						mUpdateDownLength = 0;
						downBegin();
						
						InputStream is = entity.getContent();
						FileOutputStream fileout = null;
						if (is != null) {
							File updateFile = getUpdateFile();
							fileout = new FileOutputStream(updateFile);
							
							byte[] buf = new byte[1024];
							int ch = -1;
							int lenSum = 0;
							while ((ch = is.read(buf)) != -1) {
								fileout.write(buf, 0, ch);
								mUpdateDownLength += ch;
								lenSum += ch;
								// Progress is posted once more than 0x5000 (20480) bytes have
								// accumulated. With full 1024-byte reads, that happens on every
								// 21st read (21504 bytes), which limits UI posts.
								if (lenSum > (0x5000)) {
									downProcess();
									lenSum = 0;
								}
							}
						}
						fileout.flush();
						if (fileout != null) {
							fileout.close();
						}
						success = true;
					}
				} catch (ClientProtocolException e) {
					logger.debug("downFile ClientProtocolException " + e.getMessage());
				} catch (IllegalArgumentException e) {
					logger.debug("downFile IllegalArgumentException " + e.getMessage());
				} catch (Exception e) {
					logger.debug("downFile IOException " + e.getMessage());
				}
				
				// Exceptions are only logged, so every failure path ends in downFailed and success
				// only ends in downFinished.
				if (success) {
					downFinished();
				} else {
					downFailed();
				}
			}
		}.start();
	}
	
	/*********************************************	* 下载新版本软件 ************************************************************/
	// 新版本软件下载完毕
	void downFinished() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// A progress dialog that is no longer showing means the user cancelled and
				// loadDeviceList already ran, so installing now would interrupt the login that is
				// under way.
				if (!mDownProgressBar.isShowing()) {
					return; // the user cancelled the download and the login went on
				}
				mDownProgressBar.cancel();
				update();
			}
		});
	}
	
	// 新版本软件下载失败
	void downFailed() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The failure dialog sets alertDialog, after which the back key no longer finishes
				// the activity directly.
				SplashActivity.this.setResult(Activity.RESULT_CANCELED, null);
				alertDialog=DialogUtil.showDialog(SplashActivity.this, R.string.splash_down_failed, R.string.splash_down_failed_tip, true);
			}
		});
	}
	
	// 新版本软件开始下载
	void downBegin() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The long totals are cast to int for the progress bar.
				mDownProgressBar.setMax((int) mUpdateFileLength);
				mDownProgressBar.setProgress((int) mUpdateDownLength);
			}
		});
	}
	
	// 新版本软件更新下载进度
	void downProcess() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				mDownProgressBar.setProgress((int) mUpdateDownLength);
			}
		});
	}
	
	// 获取新版本软件的保存文件，文件必须位于外部存储目录内
	private File getUpdateFile() throws IOException {
		// Resolves mUpdateSaveFile under external storage and rejects any name whose canonical
		// path leaves that directory. For example, "app.apk" passes, while "../app.apk" resolves
		// outside and throws. The separator is appended only when the base path lacks one, so a
		// base ending in a separator is not doubled.
		File base = Environment.getExternalStorageDirectory();
		File file = new File(base, mUpdateSaveFile);
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// Comparing against base plus a separator keeps a sibling directory that merely shares the
		// prefix from passing.
		if (!filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
			throw new IOException("Invalid update file name: " + mUpdateSaveFile);
		}
		return file;
	}
	
	// 安装下载后的软件
	void update() {
		// Re-resolves the file with the same containment check before handing it to the installer;
		// a rejected path goes to the failure dialog instead.
		File updateFile;
		try {
			updateFile = getUpdateFile();
		} catch (IOException e) {
			logger.debug("update IOException " + e.getMessage());
			downFailed();
			return;
		}
		// An ACTION_VIEW intent with the Android package MIME type opens the system installer for
		// the downloaded file.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(updateFile), "application/vnd.android.package-archive");
		startActivity(intent);
		// kill my self
		
		setResult(Activity.RESULT_CANCELED, new Intent());
		SplashActivity.this.finish();
	}
	
	/***********************************************************************************************************************************************************************************/
	/* 获取设备列表的异步请求处理 */
	/***********************************************************************************************************************************************************************************/
	private final class DeviceResponseListener extends AbstractAsyncResponseListener {
		/**
		 * Runs when the device-list reply arrives. A result of 0 selects a parser by the 808 flag,
		 * then finishes with RESULT_OK. Any other result, or an exception thrown here, leaves
		 * RESULT_CANCELED and shows the loading-failed dialog. Replies that arrive while the
		 * activity is finishing are ignored.
		 */
		@Override
		protected void onSuccess(JSONObject jsonObject) {
			if (!isFinishing()) {
				logger.log(Level.INFO, jsonObject.toString());
				Log.e("TAG", "onSuccess: getDevices() : "+jsonObject );
				boolean success = false;
				try {
					// A missing "result" key throws here, so success stays false and the failure
					// dialog is shown.
					int result = jsonObject.getInt("result");
					if (result == 0) {
						if (gViewerApp.is808Server()) {
							get808VehicleEx(jsonObject);
							Log.e("TAG", "onSuccess: 808");
						} else {
							Log.e("TAG", "onSuccess: 其他服务");
							getCmsv6Vehicle(jsonObject);
						}
						success = true;
					}
				} catch (JSONException e) {
					logger.log(Level.INFO, "DeviceResponseListener onSuccess JSONException " + e.getMessage());
				} catch (Exception ex) {
					logger.log(Level.INFO, "DeviceResponseListener onSuccess Exception " + ex.getMessage());
				}
				
				if (success) {
					SplashActivity.this.setResult(Activity.RESULT_OK, null);
					// 完成全部设置，进入主界面
					SplashActivity.this.finish();
				} else {
					logger.log(Level.INFO, "DeviceResponseListener Failed");
					
					SplashActivity.this.setResult(Activity.RESULT_CANCELED, null);
					alertDialog=DialogUtil.showDialog(SplashActivity.this, R.string.splash_login_failed, R.string.splash_loading_failed, true);
				}
			}
		}
		
		/**
		 * Network failures set RESULT_CANCELED and show the same loading-failed dialog as a bad
		 * reply.
		 */
		@Override
		protected void onFailure(Throwable error) {
			logger.log(Level.INFO, "DeviceResponseListener onFailure " + error.toString());
			if (!isFinishing()) {
				SplashActivity.this.setResult(Activity.RESULT_CANCELED, null);
				alertDialog=DialogUtil.showDialog(SplashActivity.this, R.string.splash_login_failed, R.string.splash_loading_failed, true);
			}
		}
	}

	/***********************************************************************************************************************************************************************************/
	/* 登录的异步请求处理 */
	/***********************************************************************************************************************************************************************************/
	final class LoginResponseListener extends AbstractAsyncResponseListener {
		/**
		 * Handles the login reply. A "useid" is stored before the result check, so it is saved
		 * even for a rejected login. On result 0, it records the server type and user, server and
		 * privilege data and starts the update check. Otherwise, it shows an error chosen from the
		 * result code.
		 */
		@Override
		protected void onSuccess(JSONObject jsonObject) {
			if (!isFinishing()) {
				Log.e("SplashActivity", "onSuccess: jsonObject = " +jsonObject.toString());
				// Starts at -1 so that a reply without "result" falls into the failure branch with
				// the generic server-error message.
				int result = -1;
				int errorString = R.string.splash_login_server_error;
				try {

					// 保存 useid
					if (jsonObject.has("useid")) {
						long useid = jsonObject.getLong("useid");
						AppConfigs.useid = useid;
					}

					// Codes 1, 2, 3 and 6 have their own messages; any other nonzero code, such as
					// 4, keeps the generic server error.
					result = jsonObject.getInt("result");
					switch (result) {
					case 1:	// 用户名错误
						errorString = R.string.splash_login_user_error;
						break;
					case 2:	// 密码错误
						errorString = R.string.splash_login_pwd_error;
						break;
					case 3:	// 用户已过期
						errorString = R.string.splash_login_user_expired;
						break;
					case 6:	// 无权限使用
						errorString = R.string.splash_login_server_no_support;
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				if (result == 0) {
					// 此用户可以登入并平台信息可用
					mTextPrompt.setText(R.string.splash_loading);
					// 判断是否是808服务器
					boolean ser808 = is808Server(jsonObject);
					gViewerApp.set808Server(ser808);
					if (ser808) {
						get808UserInfo(jsonObject);
					} else {
					    getUserInfo(jsonObject);
					}
					
					// checkUpdate only sends the device request or shows a dialog, so the server,
					// privilege and alarm settings below are stored in this same call before any
					// device reply can be handled.
					checkUpdate(jsonObject);
					getServerInfo(jsonObject);
					getUserPrivi(jsonObject);
					getUserAlarmShield(jsonObject);
				} else {
					//此用户无法登入且平台信息不可用
					SplashActivity.this.setResult(Activity.RESULT_CANCELED, null);
					alertDialog=DialogUtil.showDialog(SplashActivity.this, R.string.splash_login_failed, errorString, true);
				}
			} else {
				logger.log(Level.INFO, "SplashActivity.LoginResponseListener.onFailure() SplashActivity.this.isFinishing()");
			}
		}

		@Override
		protected void onFailure(Throwable error) {
			Log.e("SplashActivity", "LoginResponseListener onFailure" + error.toString());
			error.printStackTrace();
			if (!isFinishing()) {
				int errorString = R.string.splash_login_server_error;
				// An IllegalArgumentException is reported as an address error; every other failure
				// shows the generic server error. Unlike the other failure paths, this one leaves
				// the activity result unchanged.
				if(error instanceof IllegalArgumentException){
					errorString = R.string.splash_login_address_error;
				}
				alertDialog=DialogUtil.showDialog(SplashActivity.this, R.string.splash_login_failed, errorString, true);
			}
		}
	}
}
