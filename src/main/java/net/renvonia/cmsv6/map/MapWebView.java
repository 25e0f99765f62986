/*
 * Drives a map page inside an Android WebView. It loads a Baidu, China or general Google map page,
 * then polls the page every 300 ms until the page reports that it is ready. A Timer thread posts
 * ticks to a Handler, and the Handler asks the page through JavaScript. The answer comes back
 * through CommonValueCallback or through the bridge calling setLoadMapSuc, and both set the shared
 * mIsLoadMapSuc flag, which updateVehicle waits for. The vehicle methods build javascript: URLs
 * and escape text so it stays inside quoted literals. Call setupWebView first and freeMapView when
 * done, so the polling timer stops.
 */
package net.renvonia.cmsv6.map;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.code.microlog4android.Level;
import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.icarvisions.iCarView.R;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.model.bd808.DeviceStatusInfo;
import net.renvonia.cmsv6.util.GpsUtil;
import net.renvonia.common.util.JavascriptBuilder;

public class MapWebView {

	private static final Logger logger = LoggerFactory.getLogger();

	/**
	 * Message code for a polling tick; the period below, in milliseconds, is used both as the
	 * first delay and as the repeat interval.
	 */
	public static final int MSG_TIMER_LOAD = 1;
	public static final int DELAY_TIMER_LOAD = 300;	

	public static final String MAP_URL 			= "/client/Map/google-mobile/gmap.html?tool=0"; 
	public static final String MAP_CN_URL 	= "/client/Map/google-mobile/gmap_cn.html?tool=0"; 	
	public static final String MAP_BAIDU_URL 	= "file:///android_asset/baidu/baidu.html"; 		
	
	public interface MapViewListener {		
		public void onLoadMapSuc();
	}

	private WebView mWebView;
	private Activity mActivity;
	private MapViewListener mListener;
	private String m_strIP;
	/**
	 * Set to true once the page reports the map is ready, by the bridge or by the evaluate
	 * callback; the poll handler and updateVehicle read it, and setupWebView resets it.
	 */
	public Boolean mIsLoadMapSuc = false;

	private GViewerApp mGViewerApp;
	   
	/**
	 * Only stores collaborators, and nothing loads until setupWebView; the activity's Application
	 * must be a GViewerApp or the cast throws ClassCastException.
	 */
	public MapWebView(WebView webView, Activity activity, MapViewListener listener, String strIP) {
		mWebView = webView;
		mActivity = activity; 		
		mListener = listener;
		m_strIP = strIP;
		mGViewerApp = (GViewerApp)activity.getApplication();	
	}

	public Context getContext() {
		return mActivity.getBaseContext();
	}
	
	@JavascriptInterface
	public void setupWebView() {
		// Cleared before loading so that a reload waits for the new page to report ready again.
		mIsLoadMapSuc = false;
		mWebView.setWebChromeClient(new MyWebViewClient());
		mCommonValueCallback = new CommonValueCallback();
		
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true); 
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.getSettings().setDefaultTextEncodingName("utf-8");   	
		
		MyJavascriptInterface jsInterface = new MyJavascriptInterface(this);
		// Exposes the bridge to page scripts under the name "android", which is the string
		// getInterface returns.
		mWebView.addJavascriptInterface(jsInterface, jsInterface.getInterface());
		
		// m_strIP goes straight after the scheme, so it holds the host and any port.
		String strURL = "http://" + m_strIP;
		if(!mGViewerApp.isMapBaidu()) {
			// Devices whose locale country is CN get the China Google page, and all others get the
			// general one.
			String strCountry = mActivity.getResources().getConfiguration().locale.getCountry();
			if(strCountry.equals("CN")) {  // 中国地图
				strURL += MAP_CN_URL;
				mWebView.loadUrl(strURL);
				mIsGpsFix = true;
			}
			else {
				strURL += MAP_URL;
				mWebView.loadUrl(strURL);			
			}
			Log.e("TAG", "setupWebView: strURL = " + strURL);			
		}
		else { // 偏纠地图
			mIsGpsFix = true;
			mWebView.loadUrl(MAP_BAIDU_URL);				
		}
		// Without this polling, onLoadMapSuc never fires and updateVehicle keeps returning early.
		runTimerLoad();
	}

	/*
	 * 释放
	 * */
	public void freeMapView() {
		// Only stops polling; the WebView itself is left to its owner.
		cancelTimerLoad();					   
		logger.log(Level.INFO, "freeMapView");
	}

	private Timer mTimer;
	
	/**
	 * 运行定时器(每300毫秒检查地图是否加载完成)
	 */
	public void runTimerLoad() {
		// Cancelling first keeps at most one timer alive when this is called again.
		cancelTimerLoad();

		mTimer = new Timer();
		mTimer.schedule(new StatusTask(), DELAY_TIMER_LOAD, DELAY_TIMER_LOAD);
	}

	/**
	 * 取消定时器
	 */
	public void cancelTimerLoad() {
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = null;
	}

	/*
	* 添加一个车辆
	*/
	public void insertVehicle(String strVehiId, String strVehiName, Integer iIconID)
	{
		// Sends three calls in order: create the marker, name it, then set its icon; the icon ID
		// is appended unquoted as a number.
		mWebView.loadUrl("javascript:insertVehicle('" + escapeJsString(strVehiId) + "')");

		mWebView.loadUrl("javascript:setVehiName('" + escapeJsString(strVehiId) +
			"','" + escapeJsString(strVehiName) + "')");

		mWebView.loadUrl("javascript:setVehiIcon('" + escapeJsString(strVehiId) +
			"', " + iIconID + ")");		
	}

	private static String escapeJsString(String value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == ' ' || c == '_' || c == '-' || c == '.' || c == ',') {
				sb.append(c);
			} else {
				sb.append(String.format(Locale.US, "\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	/*
	 * 设置菜单
	 */
	public void setVehiMenu(String strVehiId, Integer iMenuID, String strMenuText, Boolean bRedScript)
	{		
		// The menu text is escaped like the ID, the menu ID goes in as a number, and the last
		// argument is always 0.
		mWebView.loadUrl("javascript:setVehiMenu('" + escapeJsString(strVehiId) + "',"
				+ iMenuID + ",'" + escapeJsString(strMenuText) + "',0" + ")");

	}

	
	/**
	 * 更新车辆位置
	 * 
	 * @param iOnline
	 *            在线状态 0-离线 1-在线
	 */
	public void updateVehicle(String strVehiId, int iOnline, DeviceStatusInfo info, boolean bSelect)
	{	
       // Nothing is sent until the page has reported ready, and positions with missing or invalid
       // GPS data are skipped.
       if(mIsLoadMapSuc == false) {
			return;
       }
		
		if (info == null || !info.isGpsValid()) {
			return;
		}		

		// Arguments go in this order: ID, longitude, latitude, direction, status, speed, GPS time,
		// info text.
		JavascriptBuilder javascript = new JavascriptBuilder("javascript:updateVehicle(");
		javascript.appendString(strVehiId);
		javascript.appendSperator();
				
		// The app-wide GPS-fix setting decides between map-corrected and raw coordinates.
		GeoPoint gp = getGeoPoint(info);
		// iInfoData[1]：经度 string
		javascript.appendString(gp.jingDu);
		javascript.appendSperator();

		// iInfoData[2]：纬度 string
		javascript.appendString(gp.weiDu);
		javascript.appendSperator();

		// iInfoData[3]：汽车方向 0-7 int
		int iDegree = (info.getHuangXiang() / 45);
		int iDegree2 = (info.getHuangXiang() % 45);
		if (iDegree2 > 22) {
			iDegree += 1;
		}
		javascript.appendInteger(iDegree % 8);
		javascript.appendSperator();

		// iInfoData[4]：状态（在线，离线，报警) 0-离线 1-在线 2-报警 int
		javascript.appendInteger(iOnline);
		javascript.appendSperator();
		// iInfoData[5]：速度
		String strSpeed = GpsUtil.getSpeedString(mGViewerApp, info.getSpeed(), info.getStatus1());
		javascript.appendString(strSpeed);
		javascript.appendSperator();

		// iInfoData[6]：GPS 时间 datetime
		javascript.appendString(info.getGpsTimeStr());

		javascript.appendSperator();
		// iInfoData[7]：车辆彩色信息
		String infoText;
		// With temperature display on, the text adds four readings stored in tenths of a degree,
		// so 253 shows as 25.3 and an absent sensor shows 0.0.
		if (mGViewerApp.isTempShow()) {
			float fTemp1 = 0, fTemp2 = 0, fTemp3 = 0, fTemp4 = 0;
			if (info.getTempSensor1() != null && !info.getTempSensor1().equals("null")) {
				fTemp1 = info.getTempSensor1() / (float) 10.0;
			}
			if (info.getTempSensor2() != null && !info.getTempSensor2().equals("null")) {
				fTemp2 = info.getTempSensor2() / (float) 10.0;
			}
			if (info.getTempSensor3() != null && !info.getTempSensor3().equals("null")) {
				fTemp3 = info.getTempSensor3() / (float) 10.0;
			}
			if (info.getTempSensor4() != null && !info.getTempSensor4().equals("null")) {
				fTemp4 = info.getTempSensor4() / (float) 10.0;
			}

			String strTemp1 = String.format("%.1f", fTemp1);
			String strTemp2 = String.format("%.1f", fTemp2);
			String strTemp3 = String.format("%.1f", fTemp3);
			String strTemp4 = String.format("%.1f", fTemp4);
			infoText = info.getGpsTimeStr() + "</br>" + strSpeed + "</br>"
					+ mGViewerApp.getString(R.string.temp1_title) + strTemp1 + "\u2103"
					+ "," + mGViewerApp.getString(R.string.temp2_title) + strTemp2
					+ "\u2103" + "," + mGViewerApp.getString(R.string.temp3_title) 
					+ strTemp3 + "\u2103" + "," + mGViewerApp.getString(R.string.temp4_title)
					+ strTemp4 + "\u2103" + "</br>";
			javascript.appendString(infoText);
		}
		else {
			infoText = info.getGpsTimeStr() + "</br>" + strSpeed + "</br>";
			javascript.appendString(infoText);
		}

		javascript.appendEnd();
		mWebView.loadUrl(javascript.toString());

		if (bSelect) {
			mWebView.loadUrl("javascript:selectVehicleEx('" + escapeJsString(strVehiId) + "');");
		}
	}
   
	/**
	 * 选择车辆
	 * 
	 * @param strVehiId
	 *            车辆ID
	 */
	public void selectVehicle(String strVehiId)
	{
		mWebView.loadUrl("javascript:selectVehicleEx('" + escapeJsString(strVehiId) + "');");
	}


	/**
	 * 删除车辆
	 * 
	 * @param strVehiId
	 *            车辆ID
	 */
	public void deleteVehicle(String strVehiId)
	{
		mWebView.loadUrl("javascript:deleteVehicle('" + escapeJsString(strVehiId) + "');");
	}
	
	
	private Boolean mIsGpsFix = false;
	/**
	 * Reads the GPS-fix choice from the application on each call.
	 */
	public GeoPoint getGeoPoint(DeviceStatusInfo info) {	
		return getGeoPoint(mGViewerApp.getGpsFix(),
				info.getJingDu(), info.getWeiDu(),
				info.getMapJingDu(), info.getMapWeiDu());			
	}
	
	/**
	 * Static variant for callers that hold a vehicle and supply their own fix flag.
	 */
	public static GeoPoint getGeoPoint(DeviceStatusInfo vehicle, boolean isGpsFix) {	
		return getGeoPoint(isGpsFix, vehicle.getJingDu(), vehicle.getWeiDu(),
				vehicle.getMapJingDu(), vehicle.getMapWeiDu());	
	}
	
    /**
     * Turns an integer in millionths of a degree into a string with six fraction digits. The sign
     * is written separately because integer division and remainder truncate toward zero: -1234567
     * gives "-1.234567", -500000 gives "-0.500000", and 5000 pads to "0.005000". Locale.US without
     * grouping keeps the digits plain.
     */
    public static String formatGeoPoint(Integer pos) {
		NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
		nf.setGroupingUsed(false);

		StringBuilder jingDu = new StringBuilder(nf.format(Math.abs(pos % 1000000)));
		if (jingDu.length() < 6) {
			int iLength = 6 - jingDu.length();
			for(int i=0; i<iLength; i++) {
				jingDu.insert(0, '0');					
			}
		}
		return ((pos < 0 ? "-" : "") + nf.format(Math.abs(pos / 1000000)) + "." + jingDu).replace(',', '.');
    }
	  
	public static GeoPoint getGeoPoint(boolean isGpsFix,
			Integer jingdu, Integer weidu, String mapJingDu, String mapWeiDu) {		
		// Map-corrected strings are used only when the flag is on and both are non-empty and not
		// zero, written with either a dot or a comma; otherwise the raw integers are formatted.
		if(isGpsFix && mapJingDu != null && mapWeiDu != null
				&& !mapJingDu.isEmpty() && !mapWeiDu.isEmpty()
				&& !mapJingDu.equals("0.0") && !mapJingDu.equals("0,0") 
				&& !mapWeiDu.equals("0.0") && !mapWeiDu.equals("0,0")) {
			
			// Decimal commas are turned into dots for JavaScript.
			mapWeiDu = mapWeiDu.replace(',', '.');
			mapJingDu = mapJingDu.replace(',', '.');

			return new GeoPoint(mapJingDu, mapWeiDu);			
		}	
		
		String fixedJingdu = formatGeoPoint(jingdu);
		String fixedWeidu = formatGeoPoint(weidu);
		
		return new GeoPoint(fixedJingdu, fixedWeidu);
	}
	 
 	// 定时器每次触发时响应一次
	final class StatusHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			
			Log.i("MonitorActivity", "handleMessage: 消息处理  msg.what = " + msg.what +
                   " mIsLoadMapSuc = " + mIsLoadMapSuc);

			// While the page is not ready, each tick asks it again; the first tick after the flag
			// is set stops the timer and notifies the listener.
			if (msg.what == MSG_TIMER_LOAD) {  // 定时
				if(!mIsLoadMapSuc) {				
					// evaluateJavascript exists from KitKat on and returns the result as JSON, so
					// true arrives as "true". On older versions the result is discarded, so only
					// setLoadMapSuc can set the flag.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						mWebView.evaluateJavascript("isLoadMapSuc()", mCommonValueCallback);
					} else {
						mWebView.loadUrl( "javascript:isLoadMapSuc()");
					}
				}
				else {
					cancelTimerLoad();
					
					if(mListener != null) {
						mListener.onLoadMapSuc();				
					}
				}
			}

			super.handleMessage(msg);
		}
	}

	/**
	 * Created with the constructing thread's Looper, so ticks from the Timer thread are handled on
	 * that thread, where the WebView calls run.
	 */
	private Handler mHandler = new StatusHandler();

	final class StatusTask extends TimerTask {

		/**
		 * Runs on the Timer's background thread and only posts a message, leaving all WebView work
		 * to mHandler.
		 */
		public void run() {
			Message message = new Message();
			message.what = MSG_TIMER_LOAD;
			mHandler.sendMessage(message);
		}
	}
	
	
    /**
     * Chrome client whose alert handling keeps the default behaviour.
     */
    final class MyWebViewClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url,String message, final JsResult result) {
			return super.onJsAlert(view, url, message, result);
		}
	}

	private CommonValueCallback mCommonValueCallback = new CommonValueCallback();

	final class CommonValueCallback implements ValueCallback<String> {

		@Override
		public void onReceiveValue(String value) {
			// Any other result, such as "false" or "null", leaves the flag unchanged, so polling
			// continues.
			if(value.equalsIgnoreCase("true")) {
				mIsLoadMapSuc = true;
			}
		}
	}

}
