/*
 * Shows the detail page for one device chosen by the "devIdno" intent extra, filling one of three
 * layouts (vehicle, person or other device) from the cached VehicleInfo and its latest
 * DeviceStatusInfo. For vehicle entries the GPS position is first shown as "latitude,longitude"
 * text and may then be replaced by a street address, from either an HTTP geocoder request or the
 * platform Geocoder on a background thread. The activity also builds JT808 light-control parameter
 * commands from an inspection panel and sends them over the shared web socket. A progress dialog
 * stays up until a ten-second timeout on the main-thread handler dismisses it with a failure
 * toast, and onDestroy drops that timeout along with any HTTP requests tied to this activity.
 */
package net.renvonia.cmsv6.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextPaint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.icarvisions.iCarView.R;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.map.GeoPoint;
import net.renvonia.cmsv6.map.MapWebView;
import net.renvonia.cmsv6.model.bd808.DeviceStatusInfo;
import net.renvonia.cmsv6.model.bd808.VehicleInfo;
import net.renvonia.cmsv6.util.GpsUtil;
import net.renvonia.cmsv6.util.websocket.WsManager;
import net.renvonia.cmsv6.util.websocket.WsUtil;
import net.renvonia.cmsv6.view.ui.ProgressDialog;
import net.renvonia.common.http.AbstractAsyncResponseListener;
import net.renvonia.common.http.AsyncHttpClient;
import net.renvonia.common.util.ToastUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * vehicle/person/dvr detail.
 */
public class VehiDetailActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "VehiDetailActivity";
	
	private GViewerApp gViewerApp;		
	/**
	 * Chooses which address view updateAddress writes to. It is set true for device types 1, 6 and
	 * 7, set false for type 2, and left at its default false for every other type.
	 */
	private boolean mIsVehicle;
	/**
	 * Latitude and longitude as text, set by parsePosition from the fixed GeoPoint. The geocoder
	 * lookups read them, and updateAddress uses them as the "lat,lng" fallback when no address is
	 * found.
	 */
	private String mWeiDu;
	private String mJingDu;
	private LinearLayout mViewVehicle;
	private LinearLayout mViewPerson;
	private LinearLayout mViewDvr;
	/**
	 * Device id from the intent. It is used both to find the cached VehicleInfo and as the
	 * "devIdnos" target of every light-control command.
	 */
	private String strDevIdno;
	private EditText et_inspect_splash;
	private Spinner sp_inspect_color;
	private EditText et_inspect_light_time;
	private Button btn_inspect;
	private Button btn_inspect_cancel;
	private LinearLayout ll_inspect;
	/**
	 * Created lazily on the first send and reused afterwards, so later sends only change its text
	 * and show it again if it is hidden.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Picks the layout from the device type and wires the return and inspection buttons. If no
	 * cached VehicleInfo matches the id, the title stays unset and none of the three layouts is
	 * made visible, but the buttons are still wired. The inspection panel always starts hidden.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.vehi_detail);		
		gViewerApp = (GViewerApp)getApplication();		
		Intent it = getIntent();
		strDevIdno = it.getStringExtra("devIdno");
		VehicleInfo vi = gViewerApp.findVehicleWithVehiIdno(strDevIdno);

		TextView titleTextView = (TextView)findViewById(R.id.vehi_detail_textview_title);
		
		mViewVehicle = (LinearLayout)findViewById(R.id.vehi_detail_layout_vehi);
		mViewPerson = (LinearLayout)findViewById(R.id.vehi_detail_layout_person);
		mViewDvr = (LinearLayout)findViewById(R.id.vehi_detail_layout_dvr);
		if(vi != null){			
			titleTextView.setText(vi.getVehiName());			
			// Types 1, 6 and 7 get the full vehicle view with position and address. Type 2 gets
			// the person view, and any other type falls through to the device view without setting
			// mIsVehicle.
			if((vi.getDevType() == 1) || (vi.getDevType() == 6) || (vi.getDevType() == 7))
			{
				mIsVehicle = true;				
				showVehicleInfo(vi);
			}
			else if(vi.getDevType() == 2)
			{
				mIsVehicle = false;
				showPersonInfo(vi);
			}
			else
			{
				showDvrInfo(vi);
			}
		}
		ll_inspect =  (LinearLayout)findViewById(R.id.ll_inspect);
		btn_inspect = (Button) findViewById(R.id.btn_inspect);
		btn_inspect_cancel = (Button) findViewById(R.id.btn_inspect_cancel);
		sp_inspect_color =(Spinner)findViewById(R.id.sp_inspect_color);
		et_inspect_splash = (EditText) findViewById(R.id.et_inspect_splash);
		et_inspect_light_time = (EditText) findViewById(R.id.et_inspect_light_time);
		ImageView btn = (ImageView)findViewById(R.id.vehi_detail_btn_return);
		// Gives visual feedback only: the background is highlighted on ACTION_DOWN and cleared on
		// ACTION_UP.
		btn.setOnTouchListener(new View.OnTouchListener() { // 按下按钮时的背影色
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					v.setBackgroundColor(getResources().getColor(R.color.title_btn_select_color));
				}
				else if(event.getAction() == MotionEvent.ACTION_UP){
					v.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				}
				// Returning false leaves the event unconsumed, so the click listener below still
				// receives the tap and closes the page.
				return false;
			}		
		});
		
		btn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finishDetail();
			}
		});
		addListener();
		ll_inspect.setVisibility(View.GONE);
	}

	private void initView(){
		String[] arr = getResources().getStringArray(R.array.inspect_color);
		ArrayAdapter<String>	adapter=new ArrayAdapter<String>(this, R.layout.spinner_text,R.id.sp_text,arr);
		sp_inspect_color.setAdapter(adapter);
		sp_inspect_color.setSelection(1);
		et_inspect_splash.setText("0");
		et_inspect_light_time.setText("1");

	}

	private void addListener(){
		btn_inspect.setOnClickListener(this);
		btn_inspect_cancel.setOnClickListener(this);
	}

	/**
	 * Both inspection buttons send a "commonSetJT808Properties" command for strDevIdno over the
	 * web socket. When the socket is not connected, nothing is sent and only a failure toast
	 * appears.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_inspect:{
			if (WsUtil.getInstance().isConnected() && WsUtil.getInstance().isConnected()) {
				try {
					// Non-numeric or empty input makes parseInt throw, and the catch below turns
					// that into the generic failure toast.
					int splash = Integer.parseInt(et_inspect_splash.getText().toString().trim());
					int lightTime = Integer.parseInt(et_inspect_light_time.getText().toString().trim());
					// Flash count must be 0..7 so that it fits in three bits after the shift
					// below. Light time must be 1..255, and each range has its own error toast.
					if(splash >= 0 && splash <= 7) {
						if(lightTime >= 1 && lightTime <= 255) {
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("cmd","commonSetJT808Properties");
							jsonObject.put("devIdnos", strDevIdno);
							JSONObject paramsObject = new JSONObject();
							JSONObject param808Object = new JSONObject();
							// Maps the colour spinner position to a single bit: 0 gives 1, 1 gives
							// 2, 2 gives 4, and any other position falls back to 2, the same as
							// the default selection.
							byte lightControl = 1;
							if(sp_inspect_color.getSelectedItemPosition() == 0){
								lightControl = 1;
							}else if(sp_inspect_color.getSelectedItemPosition() == 1){
								lightControl = 2;
							}else if(sp_inspect_color.getSelectedItemPosition() == 2){
								lightControl = 4;
							}else {
								lightControl = 2;
							}
							lightControl = (byte) (lightControl & 0xff);
							splash = (byte) (splash & 0xff);
							// Moves the flash count above the three colour bits. For example,
							// position 1 (bit 2) with splash 3 gives 3<<3 = 24, and 24 | 2 = 26.
							// The largest value, 7<<3 | 4 = 60, still fits in the byte.
							splash = splash << 3;
							lightControl |= splash;
							lightControl &= 0xff;
							param808Object.put("lightControl",lightControl);
							param808Object.put("lightTime",lightTime);
							// The parameters are nested as JSON strings, not objects: the 808
							// object is serialized into "808Param", and that whole object is
							// serialized again into "parameters".
							paramsObject.put("808Param",param808Object.toString());
							jsonObject.put("parameters",paramsObject.toString());
							Log.i(TAG, "btn_inspect onClick: jsonObject="+jsonObject.toString());
							sendData(jsonObject.toString());
						}else {
							ToastUtil.show(this,getString(R.string.light_time_fail_tips));
						}
					}else {
						ToastUtil.show(this,getString(R.string.inspect_fail_tips));
					}
				}catch (Exception e){
					ToastUtil.show(this,getString(R.string.string_processing_failure));
					e.printStackTrace();
				}
			} else {
				ToastUtil.show(this,getString(R.string.string_processing_failure));
			}
			break;
		}
		// The cancel command sends lightControl 0 with lightTime 1, which clears every colour and
		// flash bit. It needs no input from the panel.
		case R.id.btn_inspect_cancel:{
			if (WsUtil.getInstance().isConnected() && WsUtil.getInstance().isConnected()) {
				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("cmd","commonSetJT808Properties");
					jsonObject.put("devIdnos",strDevIdno);
					JSONObject paramsObject = new JSONObject();
					JSONObject param808Object = new JSONObject();
					param808Object.put("lightControl",0);
					param808Object.put("lightTime",1);
					paramsObject.put("808Param",param808Object.toString());
					jsonObject.put("parameters",paramsObject.toString());
					Log.i(TAG, "btn_inspect_cancel onClick: jsonObject="+jsonObject.toString());
					sendData(jsonObject.toString());
				}catch (Exception e){
					ToastUtil.show(this,getString(R.string.string_processing_failure));
					e.printStackTrace();
				}
			}else {
				ToastUtil.show(this,getString(R.string.string_processing_failure));
			}
			break;
		}
			default:break;
		}
	}
	/**
	 * 发送数据
	 *
	 * @param data
	 */
	private void sendData(String data) {
		// Posts the failure timeout right after sending, then shows the "Issuing" progress dialog.
		WsUtil.getInstance().send(data);
		// After ten seconds sendDelayRunnable dismisses the dialog and reports failure, unless
		// something removes this callback from the handler first.
		handler.postDelayed(sendDelayRunnable, 10 * 1000);
		if (progressDialog == null) progressDialog = new ProgressDialog(this);
		progressDialog.setTv(getString(R.string.Issuing));
		if (!progressDialog.isShowing()) progressDialog.show();
	}
	private WsManager.OnSendCallback onSendCallback = new WsManager.OnSendCallback() {
		@Override
		public void result(final String result) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						handler.removeCallbacks(sendDelayRunnable);
						if (progressDialog.isShowing()) progressDialog.dismiss();
						JSONObject supplyObj = new JSONObject(result);
						if (supplyObj.has("orginalCmd") && supplyObj.getString("orginalCmd").equals("commonSetJT808Properties")) {
							if (supplyObj.has("status")) {
								if (supplyObj.getString("status").equals("0")) {
									ToastUtil.show(VehiDetailActivity.this,getString(R.string.string_processing_success));
								} else {
									ToastUtil.show(VehiDetailActivity.this,getString(R.string.string_processing_failure));
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});
		}
	};
	/**
	 * Created during field initialisation on the thread that builds the activity, so posted
	 * runnables run on the main thread and can touch the dialog and toasts.
	 */
	private Handler handler = new Handler();
	/**
	 * Runs only when it is still pending after the ten-second wait. By then sendData has already
	 * created the dialog, so the dialog is never null here.
	 */
	private Runnable sendDelayRunnable = new Runnable() {
		@Override
		public void run() {
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			ToastUtil.show(VehiDetailActivity.this,getString(R.string.string_processing_failure));
		}
	};
	/**
	 * Removing the pending timeout keeps it from touching the dialog after the activity is gone.
	 * AsyncHttpClient.cancelRequest(this) drops any address request started by this activity.
	 */
	@Override
	protected void onDestroy() {
		handler.removeCallbacks(sendDelayRunnable);
		handler.removeCallbacksAndMessages(null);
		AsyncHttpClient.cancelRequest(this);
		super.onDestroy();
	}
	private void finishDetail() {
		finish();
		setResult(Activity.RESULT_CANCELED, null);
	}

	/**
	 * Turns on fake bold for the view's paint, so the label text renders bold without switching to
	 * another typeface.
	 */
	private void setTextViewBold(Integer resid){
		TextView tv = (TextView)findViewById(resid);
        TextPaint paint = tv.getPaint(); 
        paint.setFakeBoldText(true); 		
	}
	
	/**
	 * Called from parsePosition after the coordinates are already on screen, so a lookup that
	 * fails or finds nothing leaves the coordinates in place.
	 */
	private void requestAddress(){
		Log.i(TAG, "requestAddress: mWeiDu = "+mWeiDu+"   mJingDu = "+mJingDu);
		// Without Baidu maps, only map type 3 looks up an address through the platform Geocoder,
		// on a thread of its own since the lookup goes over the network. For other types the
		// coordinates stay on screen.
		if (!gViewerApp.isMapBaidu()) {
			if (gViewerApp.getMapType() == GViewerApp.MAP_TYPE_GOOGLE_ANDROID) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						getGoogleAddress();
					}
				}).start();
			}
		} else {
			String url = "http://api.map.baidu.com/geocoder?output=json&location="+mWeiDu+","+mJingDu+"&ak=YOUR_BAIDU_MAP_AK";
			Log.i(TAG, "requestAddress: url = "+url);
			AsyncHttpClient.sendRequest(this,url,null,new AddressResponseListener());
		}
	}
	/**
	 * Runs on the worker thread started in requestAddress. The Geocoder asks for at most one
	 * result. Any address found is posted to the UI thread, while an empty result or an
	 * IOException leaves the coordinates on screen.
	 */
	private void getGoogleAddress(){
		Geocoder geocoder = new Geocoder(this, Locale.getDefault());
		try{
			List<Address> addresses = geocoder.getFromLocation(Double.parseDouble(mWeiDu), Double.parseDouble(mJingDu), 1);
			StringBuilder sb = new StringBuilder();
			if (addresses.size() > 0) {
				Address address = addresses.get(0);

				for(int i=0;i<address.getMaxAddressLineIndex();i++){
					sb.append(address.getAddressLine(i)).append("\n");
				}
				sb.append(address.getCountryName()).append("_");//国家
				sb.append(address.getLocality()).append("_");//市
				sb.append(address.getAdminArea()).append("_");//省
				sb.append(address.getFeatureName()).append("_");//地址信息
				sb.append(address.getThoroughfare()).append("_");
				sb.append(address.getSubAdminArea()).append("_");//区
				sb.append(address.getSubLocality()).append("_");
				sb.append(address.getSubThoroughfare()).append("_");
				sb.append(address.getPostalCode()).append("_");
				sb.append(address.getCountryCode()).append("_");				
				System.out.println(sb.toString());
				Log.i(TAG, "getGoogleAddress: stringBuilder = " + sb.toString());
				// Joins the non-null parts from country down to feature name with no separator,
				// skipping each null part instead of writing "null". If every part is null the
				// result is "", and updateAddress then shows the coordinates.
				final String addr = (address.getCountryName()==null?"":address.getCountryName())
						+ (address.getAdminArea()==null?"":address.getAdminArea())
						+ (address.getLocality()==null?"":address.getLocality())
						+ (address.getSubLocality()==null?"":address.getSubLocality())
						+ (address.getThoroughfare()==null?"":address.getThoroughfare())
						+ (address.getFeatureName()==null?"":address.getFeatureName());
				// View updates must happen on the main thread, and this method runs on a worker
				// thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateAddress(addr);
					}
				});
			}
		}catch(IOException ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Handles the HTTP geocoder reply. A failure is ignored, so the coordinates already shown stay
	 * in place.
	 */
	final class AddressResponseListener extends AbstractAsyncResponseListener{

		@Override
		protected void onFailure(Throwable e) {
		}

		@Override
		protected void onSuccess(JSONObject jsonObject) {
			Log.i(TAG, "onSuccess: jsonObject = "+jsonObject.toString());
			// Skips the view update when the reply arrives after the page has begun closing.
			if(!isFinishing()){				
				String addr= "";
				try{
					if (!gViewerApp.isMapBaidu()) {
						if( jsonObject.getString("status").equalsIgnoreCase("OK")){
							JSONArray results = jsonObject.getJSONArray("results");
							JSONObject iteminfo = results.getJSONObject(0);
							addr = iteminfo.getString("formatted_address");
						}
					} else {
						// Only a reply whose "status" equals "OK" (ignoring case) is used, and the
						// address comes from result.formatted_address. Any other status or a JSON
						// error leaves addr empty.
						if( jsonObject.getString("status").equalsIgnoreCase("OK")){
							JSONObject iteminfo = jsonObject.getJSONObject("result");
							Log.e("TAG", "onSuccess: addresss = " + iteminfo);
							addr = iteminfo.getString("formatted_address");
						}
					}
				} catch(Exception e){
					e.printStackTrace();
				}
				// Runs even when parsing failed: the empty addr makes updateAddress fall back to
				// the coordinates.
				updateAddress(addr);
			}
		}		
	}
	
	/**
	 * An empty address is replaced by the coordinates. For example, mWeiDu "22.5" and mJingDu
	 * "114.1" give "22.5,114.1". The text goes to the vehicle address view or, when mIsVehicle is
	 * false, the person position view.
	 */
	void updateAddress(String addr){
		if(addr.equals("")){
			addr = mWeiDu+","+mJingDu;
		}
		if(mIsVehicle){
			TextView addressTextView = (TextView)findViewById(R.id.vehi_detail_address_value);
			addressTextView.setText(addr);
		}
		else
		{
			TextView addressTextView = (TextView)findViewById(R.id.person_position_value);
			addressTextView.setText(addr);
		}
	}
	
	/**
	 * Fills the vehicle layout. The device id is always set, but every status field, including the
	 * address lookup, is filled only when the vehicle has a DeviceStatusInfo.
	 */
	@SuppressLint("SimpleDateFormat")
	private void showVehicleInfo(VehicleInfo vi){
		mViewVehicle.setVisibility(View.VISIBLE);
		setTextViewBold(R.id.vehi_detail_idno_label);
		setTextViewBold(R.id.vehi_detail_time_label);
		setTextViewBold(R.id.vehi_detail_licheng_label);
		setTextViewBold(R.id.vehi_detail_speed_label);
		setTextViewBold(R.id.vehi_detail_temp_label);
		setTextViewBold(R.id.vehi_detail_driver_label);
		setTextViewBold(R.id.vehi_detail_alarm_label);
		setTextViewBold(R.id.vehi_detail_status_label);
		setTextViewBold(R.id.vehi_detail_address_label);
		setTextViewBold(R.id.vehi_detail_tele_label);
		setTextViewBold(R.id.vehi_detail_company_label);

		TextView deviceTextView = (TextView)findViewById(R.id.vehi_detail_idno_value);
		deviceTextView.setText(vi.getDevIdnos());

		DeviceStatusInfo dsi = vi.getStatus();
		if(dsi != null) 
		{
			if(GpsUtil.getGpsTime(dsi) != null){
				 TextView tv = (TextView)findViewById(R.id.vehi_detail_time_value);
				 tv.setText(dsi.getGpsTimeStr());
			}

			if(dsi.getLiCheng()!=null) 
			{
				TextView tv = (TextView)findViewById(R.id.vehi_detail_licheng_value);
				Long finalLiCheng = dsi.getLiCheng();
				// Type 6 devices report mileage at a different scale, so their value is multiplied
				// by 100 before GpsUtil formats it.
				if((vi.getDevType() == 6))
				{
					finalLiCheng = 100*dsi.getLiCheng();
				}
				tv.setText(GpsUtil.getLiChengString(gViewerApp, finalLiCheng));
			}

			if(dsi.getSpeed()!=null)
			{
				TextView tv = (TextView)findViewById(R.id.vehi_detail_speed_value);
				String huangxiang =GpsUtil.getHuangXiangString(gViewerApp,dsi.getHuangXiang());
				// Speed is followed by the heading text in brackets, for example "<speed>
				// (<heading>)".
				tv.setText(GpsUtil.getSpeedString(gViewerApp,dsi.getSpeed(), dsi.getStatus1())+" ("+huangxiang+")");
			}

			// The temperature line is built only when a speed is present. Each sensor value is
			// divided by ten and shown with one decimal, so 253 becomes "25.3", and a missing
			// reading is shown as "0.0".
			if(dsi.getSpeed()!=null)
			{
				//温度
				float temp1 = (dsi.getTempSensor1()!=null&&!dsi.getTempSensor1().equals("null")?dsi.getTempSensor1():0)/10f;
				float temp2 = (dsi.getTempSensor2()!=null&&!dsi.getTempSensor2().equals("null")?dsi.getTempSensor2():0)/10f;
				float temp3 = (dsi.getTempSensor3()!=null&&!dsi.getTempSensor3().equals("null")?dsi.getTempSensor3():0)/10f;
				float temp4 = (dsi.getTempSensor4()!=null&&!dsi.getTempSensor4().equals("null")?dsi.getTempSensor4():0)/10f;
				String strTemp1 = String.format("%.1f", temp1);
				String strTemp2 = String.format("%.1f", temp2);
				String strTemp3 = String.format("%.1f", temp3);
				String strTemp4 = String.format("%.1f", temp4);
				TextView tv = (TextView)findViewById(R.id.vehi_detail_temp_value);
				tv.setText(getString(R.string.temp1_title)+ strTemp1+"\u2103,"+
								getString(R.string.temp2_title)+ strTemp2+"\u2103,"+
								getString(R.string.temp3_title)+ strTemp3+"\u2103,"+
								getString(R.string.temp4_title)+ strTemp4+"\u2103"
								);
				// The text is always built, but the app setting decides whether it is visible.
				if(!gViewerApp.isTempShow())
				{
					tv.setVisibility(View.GONE);
				}
				else
				{
					tv.setVisibility(View.VISIBLE);
				}
			}

			TextView driverNameTextView = (TextView) findViewById(R.id.vehi_detail_driver_value);
			driverNameTextView.setText(vi.getDriverName());

			TextView teleTextView = (TextView) findViewById(R.id.vehi_detail_tele_value);
			teleTextView.setText(vi.getDriverTele());
			
			// Type 7 hides both the driver name and phone values and their labels. The values are
			// still set above, only hidden.
			if(vi.getDevType() == 7) // 隐藏司机和电话
			{
				driverNameTextView.setVisibility(View.GONE);
				((TextView)findViewById(R.id.vehi_detail_driver_label)).setVisibility(View.GONE);

				teleTextView.setVisibility(View.GONE);
				((TextView)findViewById(R.id.vehi_detail_tele_label)).setVisibility(View.GONE);				
			}

			TextView companyTextView = (TextView) findViewById(R.id.vehi_detail_company_value);
			companyTextView.setText(vi.getVehiCompany());
			
			// The first element of the result is the alarm text and the second is the status text.
			String[] statusWords = GpsUtil.parseStatusInfo(getApplication(), vi.getDevType(),
					dsi.getStatus1(),dsi.getStatus2(),dsi.getParkTime(),dsi.getSpeed());
			TextView alarmValue = (TextView) findViewById(R.id.vehi_detail_alarm_value);
			alarmValue.setText(statusWords[0]);

			TextView statusValue = (TextView) findViewById(R.id.vehi_detail_status_value);
			statusValue.setText(statusWords[1]);
			
			// Runs last, so the coordinates and any address lookup start only after the other
			// fields are filled.
			parsePosition(dsi);
		}
	}

	/**
	 * Shows GPS time, phone and the company text (in the address view) only when status data
	 * exists. The person's position is filled later only if the code reaches updateAddress.
	 */
	private void showPersonInfo(VehicleInfo vi){
		mViewPerson.setVisibility(View.VISIBLE);
		setTextViewBold(R.id.person_time_label);
		setTextViewBold(R.id.person_sex_label);
		setTextViewBold(R.id.person_tele_label);
		setTextViewBold(R.id.person_idno_label);
		setTextViewBold(R.id.person_post_label);
		setTextViewBold(R.id.person_address_label);
		setTextViewBold(R.id.person_position_label);
		setTextViewBold(R.id.person_remark_label);

		DeviceStatusInfo dsi = vi.getStatus();
		if(dsi != null) 
		{
			if(GpsUtil.getGpsTime(dsi) != null){
				((TextView)findViewById(R.id.person_time_value)).setText(GpsUtil.getGpsTime(dsi));
			}			

			TextView teleTextView = (TextView) findViewById(R.id.person_tele_value);
			teleTextView.setText(vi.getDriverTele());						
			
			TextView companyTextView = (TextView) findViewById(R.id.person_address_value);
			companyTextView.setText(vi.getVehiCompany());
		}
 
	}

	/**
	 * Needs no status data: it copies the contact name, phone and company text straight from
	 * VehicleInfo.
	 */
	private void showDvrInfo(VehicleInfo vi){
		mViewDvr.setVisibility(View.VISIBLE);
		setTextViewBold(R.id.dvr_linkman_label);
		setTextViewBold(R.id.dvr_tele_label);
		setTextViewBold(R.id.dvr_sim_label);
		setTextViewBold(R.id.dvr_address_label);
		setTextViewBold(R.id.dvr_remark_label);

		TextView value = (TextView) findViewById(R.id.dvr_linkman_value);
		value.setText(vi.getDriverName());

		value = (TextView) findViewById(R.id.dvr_tele_value);
		value.setText(vi.getDriverTele());

		value = (TextView) findViewById(R.id.dvr_address_value);
		value.setText(vi.getVehiCompany());

	}

	/**
	 * 解析 Integer类型的经纬度
	 * @param degs
	 * @return
	 */
	public static String decoderGeo(Integer degs){
		// Divides by one million and keeps up to seven decimals, dropping trailing zeros, so
		// 116397128 becomes "116.397128". With no required integer digit, values below one in size
		// lose the leading zero, so 500000 becomes ".5".
		Double deg_d = degs/1000000.0;
		DecimalFormat df = new DecimalFormat(".0######");
		return df.format(deg_d);
	}
 
	/**
	 * Stores the fixed coordinates, shows them at once, and then starts an address lookup if the
	 * app allows it.
	 */
	private void parsePosition(DeviceStatusInfo dsi){
		GeoPoint gp = MapWebView.getGeoPoint(dsi, gViewerApp.getGpsFix());
		mWeiDu = gp.weiDu;
		mJingDu = gp.jingDu;
		updateAddress("");
		
		// When both raw coordinates are zero, no lookup runs and the coordinates already shown
		// stay in place.
		if((dsi.getJingDu()!=0)||(dsi.getWeiDu()!=0)){			
			if(gViewerApp.isGeoAddress()){
				requestAddress();
			} else{
				updateAddress("");
			}			
		}

	}
}
