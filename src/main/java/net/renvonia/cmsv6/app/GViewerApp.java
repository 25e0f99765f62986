/*
 * Holds one process-wide state object for the logged-in session: server address and credentials,
 * privilege and alarm-shield data, display settings, the vehicle collections, and the chosen track
 * and playback parameters. onCreate records the package name, starts the GeoAddress helper, stores
 * the static instance that app() returns, and loads the stop time through SPUtils; onTerminate
 * stops and drops the helper. The vehicle data lives in one list and three maps. The set methods
 * replace these collections, the append methods add into the ones already set, and clearAllVehicle
 * empties them in place. Status lookups and address geocoding read vehicles through these maps.
 */
package net.renvonia.cmsv6.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.renvonia.cmsv6.map.GeoAddress;
import net.renvonia.cmsv6.model.DeviceGroup;
import net.renvonia.cmsv6.model.SearchFile;
import net.renvonia.cmsv6.model.bd808.DeviceStatusInfo;
import net.renvonia.cmsv6.model.bd808.VehicleInfo;
import net.renvonia.cmsv6.model.bd808.VehicleTeam;
import net.renvonia.cmsv6.util.Constant;
import net.renvonia.cmsv6.util.SPUtils;
import net.renvonia.cmsv6.view.MainActivity;

public class GViewerApp  extends Application {
	/**
	 * Filled from getPackageName() in onCreate; getVerCode and getVerName pass it to the
	 * PackageManager lookup.
	 */
	public static String APP_PACKAGE_NAME = "";

    public static final int RET_SUCCESS = 0;
    public static final int RET_EXCEPTION_ERROR = 1;
    public static final int RET_SESSION_UNVALID = 2;


	/**
	 * Codes for checkPrivi, which looks for each one wrapped in commas inside priviUserVal.
	 */
	public static final String PRIVI_VIDEO = "621";
	public static final String PRIVI_VIDEO_SOUND = "622";
	public static final String PRIVI_VIDEO_TALK = "623";
	public static final String PRIVI_VIDEO_MONITOR = "624";
	public static final String PRIVI_VIDEO_DEV_CAPTURE = "625";
	public static final String PRIVI_VIDEO_PTZ = "626";
	public static final String PRIVI_VIDEO_RECORD = "627";

	/**
	 * Values held in mapType; isMapBaidu compares against MAP_TYPE_BAIDU.
	 */
	public static final int MAP_TYPE_GOOGLE = 1;
	public static final int MAP_TYPE_BAIDU = 2;
	public static final int MAP_TYPE_GOOGLE_ANDROID = 3;

	public static final int SPEED_UNIT_KM = 0;
	public static final int SPEED_UNIT_MILE = 1;

	public static final int NMODE_TYPE_MAJOR = 0;
	public static final int NMODE_TYPE_MINOR = 1;

	public static final String PREFERENCES_SAVE_SERVER = "save_server";
	public static final String PREFERENCES_SAVE_ACCOUNT = "save_account";
	public static final String PREFERENCES_SAVE_PWD = "save_pwd";

	public static final String PREFERENCES_DEFAULT_ACCOUNT = "";
	public static final String PREFERENCES_DEFAULT_PASSWORD = "";
	public static final String PREFERENCES_DEFAULT_SERVER = "";

	public static final String PREFERENCES_AUTO_LOGIN = "auto_login";
	public static final String PREFERENCES_SECURE_LOGIN = "secure_login";
	public static final String PREFERENCES_MAP_TYPE = "map_type";
	public static final String PREFERENCES_SPEED_UNIT = "speed_unit";
	public static final String PREFERENCES_TEMP_SHOW = "temp_show";
	public static final String PREFERENCES_GPSFIX = "gps_fix";
	public static final String PREFERENCES_GEOADDRESS = "geo_address";

	public static final String PREFERENCES_NMODE_TYPE = "nmode_type";
	public static final String PREFERENCES_REMEMBER_PWD = "remember_pwd";
	public static final String PREFERENCES_SERVER = "server";
	public static final String PREFERENCES_ACCOUNT = "account";
	public static final String PREFERENCES_PWD = "password";


	private String server;
	private String account;
	private String password;
	/**
	 * Derived by setServer from server, with a scheme prefix and a trailing slash added when they
	 * are missing; only the setter writes it.
	 */
	private String serverAddr;
	private MainActivity mainActivity;
	private int speedUnit;
	private boolean gpsFix;
	private boolean tempShow;
	private int mapType;
	private int nmode;
	private String country;
	private String language;
	private boolean isCn;
	private String videoWanIp;
	private String videoLanIp;
	private String userUrl;
	private int videoPort;
	/**
	 * While this is 0, checkPrivi grants every code without reading priviUserVal.
	 */
	private int priviUsrType = 0;
	private int mAccountId;
	private int mCompanyId = 0;
	
	private int isAdmin;
	private String selectDevIdno = "";
	private String priviUserVal;
	private boolean geoAddress;
	private String mUseid;

	/**
	 * These stay null until their setters run. The append methods, setVehicleStatus,
	 * getVehicleStatus and the find methods use them without a null check, so calling any of these
	 * first throws NullPointerException.
	 */
	private List<VehicleInfo> mLstVehiList;
	private Map<Integer, VehicleTeam> mMapVehiTeam;
	private Map<String, VehicleInfo> mMapVehiWithVehiIdno;
	private Map<String, VehicleInfo> mMapVehiWithDevIdno;

	private boolean b808Server;//true:808服务器

	private boolean hasVehicle;

	/**
	 * appendDevIdnos grows this by copying into a new array; clearAllVehicle sets it back to null.
	 */
	private String[] devIdnos;
	
	private String mTrackDevice;
	private Calendar mTrackDate;
	private Calendar mTrackBegTime;
	private Calendar mTrackEndTime;

	private GeoAddress mGeoAddress;
	
	private String mPlaybackDevice;
	private int mPlaybackLocation = 1;
	private int mPlaybackChannel = 99;
	private int mPlaybackFileType = -1;
	private Calendar mPlaybackDate;
	private Calendar mPlaybackBegTime;
	private Calendar mPlaybackEndTime;
	/**
	 * Unlike getVehiList, the getter returns null here until a list is set.
	 */
	private List<SearchFile> mPlaybackFileList = null;
	/**
	 * Used as a set, with each key stored as its own value. setUserAlarmShield adds to it and
	 * never clears it, so repeated calls build up.
	 */
	private Map<Integer,Integer> userAlarmShield = new HashMap<Integer,Integer>();

	private Map<Integer, DeviceGroup> mapDevGroup;
	public boolean is808Server() {
		return b808Server;
	}
	
	public void set808Server(boolean b808Server) {
		this.b808Server = b808Server;
	}
	
	public int getAccountId() {
		return mAccountId;
	}
	
	public void setAccountId(int id) {
		mAccountId = id;
	}
	
	public int getCompanyId() {
		return mCompanyId;
	}
	
	public void setCompanyId(int id) {
		mCompanyId = id;
	}

	public boolean isGeoAddress() {
		return geoAddress;
	}

	public void setGeoAddress(boolean geoAddress) {
		this.geoAddress = geoAddress;
	}

	public boolean isCn() {
		return isCn;
	}

	public void setCn(boolean isCn) {
		this.isCn = isCn;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}
	
	public Map<Integer, VehicleTeam> getMapVehiTeam() {
		return mMapVehiTeam;
	}
	
	public void setMapVehiTeam(Map<Integer, VehicleTeam> map) {
		mMapVehiTeam = map;
	}
	
	public Map<String, VehicleInfo> getMapVehiInfoWithVehiIdno() {
		return mMapVehiWithVehiIdno;
	}
	
	public void setMapVehiInfoWithVehiIdno(Map<String, VehicleInfo> map) {
		mMapVehiWithVehiIdno = map;
	}
	
	public Map<String, VehicleInfo> getMapVehiInfoWithDevIdno() {
		return mMapVehiWithDevIdno;
	}
	
	public void setMapVehiInfoWithDevIdno(Map<String, VehicleInfo> map) {
		mMapVehiWithDevIdno = map;
	}
	
	/**
	 * The fresh empty list returned when none is set is not stored, so items added to it are lost.
	 */
	public List<VehicleInfo> getVehiList() {
		if ( null == mLstVehiList ) {
		    return new ArrayList<VehicleInfo>();
		}
		
		return mLstVehiList;
	}
	
	public void setVehiList(List<VehicleInfo> list) {
		mLstVehiList = list;
	}
	
	public String getTrackDevice() {
		return mTrackDevice;
	}
	
	public void setTrackDevice(String dev) {
		mTrackDevice = dev;
	}
	
	public Calendar getTrackDate() {
		return mTrackDate;
	}
	
	public void setTrackDate(Calendar date) {
		mTrackDate = date;
	}
	
	public Calendar getTrackBegTime() {
		return mTrackBegTime;
	}
	
	public void setTrackBegTime(Calendar time) {
		mTrackBegTime = time;
	}
	
	public Calendar getTrackEndTime() {
		return mTrackEndTime;
	}
	
	public void setTrackEndTime(Calendar time) {
		mTrackEndTime = time;
	}
	
	public String getPlaybackDevice() {
		return mPlaybackDevice;
	}
	
	public void setPlaybackDevice(String dev) {
		mPlaybackDevice = dev;
	}
	
	public int getPlaybackLocation() {
		return mPlaybackLocation;
	}
	
	public void setPlaybackLocation(int location) {
		mPlaybackLocation = location;
	}
	
	public int getPlaybackChannel() {
		return mPlaybackChannel;
	}
	
	public void setPlaybackChannel(int channel) {
		mPlaybackChannel = channel;
	}
	
	public int getPlaybackFileType() {
		return mPlaybackFileType;
	}
	
	public void setPlaybackFileType(int fileType) {
		mPlaybackFileType = fileType;
	}
	
	public Calendar getPlaybackDate() {
		return mPlaybackDate;
	}
	
	public void setPlaybackDate(Calendar date) {
		mPlaybackDate = date;
	}
	
	public Calendar getPlaybackBegTime() {
		return mPlaybackBegTime;
	}
	
	public void setPlaybackBegTime(Calendar time) {
		mPlaybackBegTime = time;
	}
	
	public Calendar getPlaybackEndTime() {
		return mPlaybackEndTime;
	}
	
	public void setPlaybackEndTime(Calendar time) {
		mPlaybackEndTime = time;
	}
	
	public List<SearchFile> getPlaybackFileList() {
		return mPlaybackFileList;
	}
	
	public void setPlaybackFileList(List<SearchFile> list) {
		mPlaybackFileList = list;
	}
	
	public boolean isHasVehicle() {
		return hasVehicle;
	}

	/**
	 * Entries with a key already present are overwritten. setMapVehiTeam must have supplied a map
	 * first.
	 */
	public void appendMapVehiTeam(Map<Integer, VehicleTeam> map) {
		mMapVehiTeam.putAll(map);
	}
	
	public void appendMapVehiInfoWithVehiIdno(Map<String, VehicleInfo> map) {
		mMapVehiWithVehiIdno.putAll(map);
	}
	
	public void appendMapVehiInfoWithDevIdno(Map<String, VehicleInfo> map) {
		mMapVehiWithDevIdno.putAll(map);
	}
	
	/**
	 * Needs setVehiList to have run first. The list passed in is appended after the existing
	 * items.
	 */
	public void appendVehiList(List<VehicleInfo> list) {
		mLstVehiList.addAll(list);
	}

	/**
	 * On the first call, or after clearAllVehicle, the given array itself is adopted. Otherwise
	 * the old entries come first, followed by the new ones.
	 */
	public void appendDevIdnos(String[] devs) {
		if ( null == devIdnos ) {
			devIdnos = devs;
		}
		else {
			// Example: with 2 existing ids and 3 new ones, the array has length 5, and the new ids
			// sit at indexes 2 to 4.
			String[] strs = new String[devIdnos.length+devs.length];
			for ( int i = 0; i < devIdnos.length; i++ ) {
				strs[i] = devIdnos[i];
			}
			for ( int i = 0; i < devs.length; i++ ) {
				strs[devIdnos.length+i] = devs[i];
			}

			devIdnos = strs;
		}
	}

	public void setHasVehicle(boolean hasVehicle) {
		this.hasVehicle = hasVehicle;
	}
	
	public int getIsAdmin() {
		return isAdmin;
	}
	
	public void setIsAdmin(int isAdmin) {
		this.isAdmin = isAdmin;
	}

	public String getUserUrl() {
		return userUrl;
	}

	public void setUserUrl(String userUrl) {
		this.userUrl = userUrl;
	}
	
	/**
	 * Returns -1 when the package lookup throws NameNotFoundException; the exception is swallowed.
	 */
	public static int getVerCode(Context context) {
		int verCode = -1;
		try {
			verCode = context.getPackageManager().getPackageInfo(
					APP_PACKAGE_NAME, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return verCode;
	}

	/**
	 * Returns an empty string when the package is not found.
	 */
	public static String getVerName(Context context) {
		String verName = "";
		
		try {
			verName = context.getPackageManager().getPackageInfo(
					APP_PACKAGE_NAME, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return verName;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		APP_PACKAGE_NAME = getPackageName();
		
		// The only place the helper is created. onTerminate sets it to null, which is why the geo
		// methods check it first.
		mGeoAddress = new GeoAddress(this);
		mGeoAddress.runGeoAddress();

		// app() returns null until this line has run.
		app=this;
		// The cast needs SPUtils to return an Integer for this key. setStopTime later changes only
		// the static field.
		stopTime = (Integer) SPUtils.get(this, "sp_stop_time", 3*60);//默认三分钟
	}
	public static GViewerApp app() {
		return app;
	}

///////////////////////////////////////
	private static GViewerApp app;
	private static int stopTime;

	public static int getStopTime() {
		return stopTime;
	}

	public static void setStopTime(int stopTime) {
		GViewerApp.stopTime = stopTime;
	}



	@Override
	public void onTerminate() {
		super.onTerminate();
		// Nulling after the stop makes later geoVehiAddress and geoAllVehiAddress calls skip the
		// helper.
		mGeoAddress.stopGeoAddress();
		mGeoAddress = null;
	}

	public String getServer() {
		return server;
	}
	public void setServer(String server) {
		String urlHead;
		if(Constant.isSSL){
			urlHead="https://";
		}else{
			urlHead="http://";
		}

		this.server = server;
		// indexOf != 0 means the text does not start with the prefix. A prefix that appears only
		// later in the text still gets a new prefix added in front.
		if ( server.indexOf(urlHead) != 0 ) {
			serverAddr = urlHead;
			serverAddr += server;
		}
		else {
			serverAddr = server;
		}
		// Searching from length-1 tests only the last character, so a slash elsewhere in the text
		// does not count.
		if ( server.indexOf('/', server.length()-1) == -1 ) {
			serverAddr += "/";
		}
	}
	
	public String getAccount() {
		return account;
	}
	public void setAccount(String account) {
		this.account = account;
	}
	
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getServerAddress() {
		return serverAddr;
	}

	public String getLogoName() {
		// Built from the raw server text, not from serverAddr. Example: "host:8080" gives
		// "host-8080.png".
		return server.replace(':', '-')+".png";
	}
	
	public String getLogoPath() {
		return Environment.getExternalStorageDirectory()+"/cmsv6/";
	}

	public String getLogoFile() {
		return getLogoPath()+getLogoName();
	}

	public String[] getDevIdnos() {
		return devIdnos;
	}
	
	public void setDevIdnos(String[] devs) {
		devIdnos = devs;
	}
	
	public void setVehicleStatus(DeviceStatusInfo status) {
		VehicleInfo info;
		// The lookup uses the device number carried by the status. A status for a device missing
		// from the map is ignored.
		info = mMapVehiWithDevIdno.get(status.getDevIdno());
		if ( info != null ) {
			info.setDeviceStatus(status);
		}
	}
	
	/**
	 * Returns null both for an unknown vehicle and for a known vehicle that has no status.
	 */
	public DeviceStatusInfo getVehicleStatus(String vehiIdno) {
		VehicleInfo info;
		info = mMapVehiWithVehiIdno.get(vehiIdno);
		if ( info != null ) {
			return info.getStatus();
		}
		return null;
	}
	
	public VehicleInfo findVehicleWithVehiIdno(String vehiIdno) {
		return mMapVehiWithVehiIdno.get(vehiIdno);
	}
	
	public VehicleInfo findVehicleWithDevIdno(String devIdno) {
		return mMapVehiWithDevIdno.get(devIdno);
	}
	
	public MainActivity getMainActivity() {
		return mainActivity;
	}
	
	public void setMainActivity(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}
	
	public boolean getGpsFix() {
		return gpsFix;
	}

	public void setGpsFix(boolean gpsFix) {
		this.gpsFix = gpsFix;
	}

	public boolean isTempShow() {
		return tempShow;
	}

	public void setTempShow(boolean tempShow) {
		this.tempShow = tempShow;
	}

	public int getMapType() {
		return mapType;
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
	}

	public boolean isMapBaidu() {
		return mapType == MAP_TYPE_BAIDU;
	}

	public int getSpeedUnit() {
		return speedUnit;
	}

	public void setSpeedUnit(int unit) {
		speedUnit = unit;
	}
	
	public int getnmode() {
		return nmode;
	}

	public void setnmode(int unit) {
		nmode = unit;
	}

	public String getSelectDevIdno() {
		return selectDevIdno;
	}
	
	public void setSelectDevIdno(String devIdno) {
		selectDevIdno = devIdno;
	}

	public String getVideoWanIp() {
		return videoWanIp;
	}
	
	public void setVideoWanIp(String ip) {
		videoWanIp = ip;
	}

	public String getVideoLanIp() {
		return videoLanIp;
	}

	public void setVideoLanIp(String videoLanIp) {
		this.videoLanIp = videoLanIp;
	}

	public int getVideoPort() {
		return videoPort;
	}
	
	public void setVideoPort(int port) {
		videoPort = port;
	}
	
	public int getPriviUsrType() {
		return priviUsrType;
	}
	
	public void setPriviUsrType(int type) {
		priviUsrType = type;
	}
	
	public String getPriviUserVal() {
		return priviUserVal;
	}
	
	public void setPriviUserVal(String val) {
		priviUserVal = val;
	}

	public String getUseid() {
		return mUseid;
	}

	public void setUseid(String id) {
		mUseid = id;
	}
	
	public boolean checkPrivi(String priviCode) {
		String strVal;
		if ( priviUsrType == 0 ) {
			return true;
		}
		// The wrapping commas keep a code from matching part of a longer one. For example, "62" is
		// not found in ",621,622,". priviUserVal therefore needs commas at both ends for its first
		// and last codes to match.
		strVal = "," + priviCode + ",";
		if ( priviUserVal == null ||
				 priviUserVal.indexOf(strVal) == -1 ) {
			return false;
		}
		return true;
	}

	public void setUserAlarmShield(String uv) {
		// split drops trailing empty strings, and the check below skips inner ones, so ",5,,7"
		// adds 5 and 7. A non-numeric token throws NumberFormatException after the earlier keys
		// have already been added.
		String arry[] = uv.split(",");
		for (int i = 0; i < arry.length; i++) {
			if (!"".equals(arry[i])) {
				int key = Integer.parseInt(arry[i]);
				userAlarmShield.put(key, key);
			}
		}
	}

	// 报警屏闭
	public boolean checkAlarmShield(Integer alarmType) {
		// Any key that has been stored counts as shielded. A null alarmType gives false, because
		// no null key is ever stored.
		if (userAlarmShield.get(alarmType) != null) {
			return true;
		} else {
			return false;
		}
	}
	
	//地址翻译
	public void geoVehiAddress(String vehi, boolean online) {
		// Does nothing once onTerminate has cleared the helper.
		if (mGeoAddress != null)
			mGeoAddress.geoVehiAddress(vehi, online);
	}
	
	/**
	 * The helper's pending list is cleared before the geoAddress check, so entries are dropped
	 * even when geocoding is turned off. Only that unbraced clear depends on the null check.
	 */
	public void geoAllVehiAddress() {
		if (mGeoAddress != null)
			mGeoAddress.mListVehicle.clear();
		if ( !geoAddress ) {
			return;
		}
		if ( mLstVehiList == null ) {
			return;
		}
		VehicleInfo info;
		int count = mLstVehiList.size();
		// Vehicles without valid GPS are skipped. Each queued vehicle passes its online flag
		// along.
		for ( int i = 0; i < count; i++ ) {
			info = mLstVehiList.get(i);
			if ( info.isGpsValid() ) {
				geoVehiAddress(info.getVehiIDNO(), info.isOnline());
			}
		}
	}
	
	/**
	 * The collections are cleared in place, so any caller holding a reference sees them empty.
	 * devIdnos is nulled, so the next appendDevIdnos adopts the given array.
	 */
	public void clearAllVehicle() {
		if ( mMapVehiTeam != null ) {
			mMapVehiTeam.clear();
		}
		if ( mMapVehiWithVehiIdno != null ) {
			mMapVehiWithVehiIdno.clear();
		}
		if ( mMapVehiWithDevIdno != null ) {
			mMapVehiWithDevIdno.clear();
		}
		if ( mLstVehiList != null ) {
			mLstVehiList.clear();
		}
		devIdnos = null;
	}
	//获取LOGO地址
	public String getLogoUrl() {
		// The same relative path is returned for every server, with no leading slash.
		return "product/mobile/logo.png";
	}
}
