/*
 * Runs the live video preview screen. On create it restores the maximized flag, orientation,
 * focused index and vehicle id from saved state. On resume it picks a vehicle from the launching
 * intent or from the id stored in the app. Playback, capture, record, sound, talkback and PTZ
 * actions are passed to mVideoGroup through three shared listener objects, each of which tells its
 * views apart by equality checks. Orientation changes toggle the main tab widget and are broadcast
 * to a receiver, registered in onCreate and unregistered in onDestroy, that shows or hides the
 * title bar.
 */
package net.renvonia.cmsv6.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.icarvisions.iCarView.R;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.model.bd808.VehicleInfo;

public class PreviewActivity extends Activity {
	private RelativeLayout rlPreview;
	private TextView mTextTitle;
	private ImageView mIvDeviceSelect;
	private ImageView mBtnPlay;
	private ImageView mBtnSound;
	private ImageView mBtnCapture;
	private ImageView mBtnRecord;
	private ImageView mBtnPtz;
	private ImageView mBtnTalkback;
	
	private ImageView mPtzUp;
	private ImageView mPtzDown;
	private ImageView mPtzLeft;
	private ImageView mPtzRight;
	private ImageView mPtzZoomIn;
	private ImageView mPtzZoomOut;
	private ImageView mPtzNear;
	private ImageView mPtzFar;
	private ImageView mPtzCircleAdd;
	private ImageView mPtzCircleReduce;
	private ImageView mPtzLight;
	private ImageView mPtzWiper;
	
	private LinearLayout mLayoutPtzRow1;
	private LinearLayout mLayoutPtzRow2;
	
	private VideoGroupLayout mVideoGroup;

	private ToolBarClick mTbarClick;
	private PtzTouch mPtzTouch;
	private PtzClick mPtzClick;
	
	private GViewerApp gViewerApp;
	
	/**
	 * Id of the vehicle currently bound to mVideoGroup, or empty when none is bound; the play and
	 * talkback buttons refuse to act while it is empty, and selectDevice(String) compares against
	 * it to decide whether to rebind.
	 */
	private String mSelDevIdno = "";
	/**
	 * Toggled by the PTZ toolbar button; true means both PTZ button rows are visible.
	 */
	private boolean mShowPtz = false;
	/**
	 * Starts 3000 ms in the past so the first tip toast can show at once; checkPtzPrivi,
	 * ptzControl and PtzClick share this stamp, so together they show at most one tip per 3
	 * seconds.
	 */
	private long mPtzTipTime = System.currentTimeMillis() - 3000;
	/**
	 * Light and wiper on/off state lives only in this activity and flips on each accepted click
	 * before the command is chosen.
	 */
	private boolean mIsPtzLightOn = false;
	private boolean mIsPtzWiperOn = false;
	
	private MyThread myThread;
	private long time = 0;
	/**
	 * Set when saved state says the view group was maximized; onResume clears it after reshowing
	 * the single video at currentIndex.
	 */
	private boolean isChangeOri=false;
	
	/**
	 * These three values are written in onSaveInstanceState and read back in onCreate; orientation
	 * stays landscape until restored state or a configuration change sets it.
	 */
	private int currentIndex;
	private String devIdno = "";
	private int orientation = Configuration.ORIENTATION_LANDSCAPE;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview);
		gViewerApp = (GViewerApp)getActivity().getApplication();
		rlPreview = (RelativeLayout)findViewById(R.id.preview_layout_top);
		mTextTitle = (TextView)findViewById(R.id.preview_textview_title);
		mVideoGroup = (VideoGroupLayout)findViewById(R.id.preview_videogroup);		
		// Maximized mode is restored before setGViewApp and setPreviewActivity run, and
		// isChangeOri makes onResume reshow the saved video once.
		if(savedInstanceState!=null&&savedInstanceState.getBoolean("mShowMax")){
			isChangeOri=true;
			mVideoGroup.setIsShowMax(true);
		}		
		mVideoGroup.setGViewApp(gViewerApp);
		// Applies the restored orientation to the tab widget and title bar right away; onResume
		// applies it again from the live configuration.
		if(savedInstanceState != null && savedInstanceState.containsKey("orientation")){
			orientation = savedInstanceState.getInt("orientation");
			updateNavState(orientation);
		}
		if(savedInstanceState != null && savedInstanceState.containsKey("devIdno")){
			devIdno = savedInstanceState.getString("devIdno");
			// Storing the restored id in the app lets onResume select it when the intent carries
			// no id.
			gViewerApp.setSelectDevIdno(devIdno);
		}
		if(savedInstanceState != null && savedInstanceState.containsKey("currentIndex")){
			currentIndex = savedInstanceState.getInt("currentIndex");
		}
		mVideoGroup.setPreviewActivity(this);
		
		mIvDeviceSelect = (ImageView)findViewById(R.id.preview_iv_search);
		mIvDeviceSelect.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				selectDevice();
			}
		});
		// Highlights the search icon while it is pressed; returning false leaves the event
		// unconsumed, so the click listener above still fires.
		mIvDeviceSelect.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					v.setBackgroundColor(getResources().getColor(R.color.title_btn_select_color));
				}
				else if(event.getAction() == MotionEvent.ACTION_UP){
					v.setBackgroundColor(0);
				}
				return false;
			}
		});
		mBtnPlay = (ImageView)findViewById(R.id.preview_toolbar_stop1);
		mBtnSound = (ImageView)findViewById(R.id.preview_toolbar_sound2);
		mBtnCapture = (ImageView)findViewById(R.id.preview_toolbar_capture1);
		mBtnRecord = (ImageView)findViewById(R.id.preview_toolbar_record1);
		mBtnPtz = (ImageView)findViewById(R.id.preview_toolbar_ptz1);
		mBtnTalkback = (ImageView)findViewById(R.id.preview_toolbar_talkback);
		mBtnSound.setImageResource(R.drawable.preview_btn_sound_close);
		
		// One listener serves all six toolbar buttons and branches on which view was clicked.
		mTbarClick = new ToolBarClick();
		mBtnPtz.setOnClickListener(mTbarClick);
		mBtnSound.setOnClickListener(mTbarClick);
		mBtnRecord.setOnClickListener(mTbarClick);
		mBtnPlay.setOnClickListener(mTbarClick);
		mBtnCapture.setOnClickListener(mTbarClick);
		mBtnTalkback.setOnClickListener(mTbarClick);
		
		mLayoutPtzRow1 = (LinearLayout)findViewById(R.id.videoPtzRow1);
		mLayoutPtzRow2 = (LinearLayout)findViewById(R.id.videoPtzRow2);
		
		mPtzUp = (ImageView)findViewById(R.id.preview_ptz_up);
		mPtzDown = (ImageView)findViewById(R.id.preview_ptz_down);
		mPtzLeft = (ImageView)findViewById(R.id.preview_ptz_left);
		mPtzRight = (ImageView)findViewById(R.id.preview_ptz_right);
		mPtzZoomIn = (ImageView)findViewById(R.id.preview_ptz_zoomIn);
		mPtzZoomOut = (ImageView)findViewById(R.id.preview_ptz_zoomOut);
		mPtzNear = (ImageView)findViewById(R.id.preview_ptz_near);
		mPtzFar = (ImageView)findViewById(R.id.preview_ptz_far);
		mPtzCircleAdd = (ImageView)findViewById(R.id.preview_ptz_circleAdd);
		mPtzCircleReduce = (ImageView)findViewById(R.id.preview_ptz_circleReduce);
		mPtzLight = (ImageView)findViewById(R.id.preview_ptz_light);
		mPtzWiper = (ImageView)findViewById(R.id.preview_ptz_wiper);
		
		// Hold-type PTZ buttons use a touch listener so that a command goes out on both press and
		// release; light and wiper use clicks because they toggle.
		mPtzTouch = new PtzTouch();
		mPtzUp.setOnTouchListener(mPtzTouch);
		mPtzDown.setOnTouchListener(mPtzTouch);
		mPtzLeft.setOnTouchListener(mPtzTouch);
		mPtzRight.setOnTouchListener(mPtzTouch);
		mPtzZoomIn.setOnTouchListener(mPtzTouch);
		mPtzZoomOut.setOnTouchListener(mPtzTouch);
		mPtzNear.setOnTouchListener(mPtzTouch);
		mPtzFar.setOnTouchListener(mPtzTouch);
		mPtzCircleAdd.setOnTouchListener(mPtzTouch);
		mPtzCircleReduce.setOnTouchListener(mPtzTouch);
		
		mPtzClick = new PtzClick();
		mPtzWiper.setOnClickListener(mPtzClick);
		mPtzLight.setOnClickListener(mPtzClick);
		
		// Paired with unregisterReceiver in onDestroy, using the same receiver field.
		registerReceiver();
	}
	
	
	@Override
	public void onDestroy(){
		mVideoGroup.stopAllAV();
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	@Override
	public void onPause(){
		// Leaving the screen shows the tab widget and title bar that landscape may have hidden,
		// stops all streams and resets the play icon.
		gViewerApp.getMainActivity().mTabWidget.setVisibility(View.VISIBLE);
		rlPreview.setVisibility(View.VISIBLE);
		mVideoGroup.stopAllAV();
		mVideoGroup.onPause();
		mBtnPlay.setImageResource(R.drawable.preview_btn_play);

		if(myThread!=null&&!myThread.isInterrupted()){
			myThread.interrupt();
			myThread = null;
		}
		super.onPause();
	}

	@Override
	public void onResume(){
		Log.i("PreviewActivity", "onResume: selectScreentDirection " + mVideoGroup.getIsShowMax());
		
		Configuration conf = this.getResources().getConfiguration();
		updateNavState(conf.orientation);
		
		mVideoGroup.onResume();
		
		// Vehicle choice order: an id in the launching intent, removed once read, otherwise the id
		// stored in the app, which is cleared so it is used once. For example, a restored id with
		// no intent extra is selected and the app value is left empty.
		devIdno = getDevIdnoIntent();
		if (devIdno.equals("")) {
			devIdno = gViewerApp.getSelectDevIdno();
			gViewerApp.setSelectDevIdno("");
		}
		if (!devIdno.equals("")) {
			selectDevice(devIdno);
		}
		if (isChangeOri) {
			isChangeOri = false;
			mVideoGroup.showOnceVideo(currentIndex);
		}
		
		super.onResume();
	}
	
	/**
	 * Landscape hides both the main tab widget and this screen's title bar; every other
	 * orientation shows both.
	 */
	private void updateNavState(int orientation) {
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
    		gViewerApp.getMainActivity().mTabWidget.setVisibility(View.GONE);
			rlPreview.setVisibility(View.GONE);
    	} else {
    		gViewerApp.getMainActivity().mTabWidget.setVisibility(View.VISIBLE);
			rlPreview.setVisibility(View.VISIBLE);
    	}
	}
	 
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys must match the ones read in onCreate, or the restore steps there are skipped.
		outState.putBoolean("mShowMax", mVideoGroup.getIsShowMax());
		outState.putInt("orientation", orientation);
		outState.putInt("currentIndex", mVideoGroup.getCurrentIndex());
		outState.putString("devIdno", devIdno);
	}
	
	/**
	 * Opens DeviceListActivity for a result with request code 1, passing the three flags as
	 * extras.
	 */
	private void selectDevice(){
		Intent intent = new Intent();
		intent.putExtra("select", true);
		intent.putExtra("isVideo", true);
		intent.putExtra("isOnline", true);
		intent.setClass(getActivity(),DeviceListActivity.class);
		startActivityForResult(intent, 1);
	}
	
	/**
	 * Reads the devIdno extra and removes it from the activity's intent, so the same id is not
	 * reselected on a later resume; returns empty when the extra is absent.
	 */
	protected String getDevIdnoIntent(){
		Intent intent = getActivity().getIntent();
		String devIdno = "";
		if(intent.hasExtra("devIdno")){
			devIdno = intent.getStringExtra("devIdno");
			intent.removeExtra("devIdno");
		}
		return devIdno;
	}
	
	/**
	 * A new id rebinds the view group and updates mSelDevIdno even for an offline vehicle, in
	 * which case only the offline toast shows and nothing plays. The same id rebinds and replays
	 * only when the vehicle is online. An id that the app cannot find changes nothing.
	 */
	private void selectDevice(String vehiIdno){
		if(!vehiIdno.equals(mSelDevIdno)){
			VehicleInfo vi = gViewerApp.findVehicleWithVehiIdno(vehiIdno);
	        if(vi != null){
	        	mVideoGroup.stopAllAV();
				mTextTitle.setText(vi.getVehiName());
				mVideoGroup.setViewDev(vi);
				mSelDevIdno = vehiIdno;
				mVideoGroup.setNMode(vi);	
				if(!vi.isOnline()){
					Toast.makeText(getActivity().getApplicationContext(), getText(R.string.preview_offline_tip), Toast.LENGTH_SHORT).show();
				}
				else{
					mVideoGroup.playView();
				}
			} 
		}else{
			VehicleInfo vi = gViewerApp.findVehicleWithVehiIdno(vehiIdno);
	        if(vi != null){

				if(!vi.isOnline()){
					Toast.makeText(getActivity().getApplicationContext(), getText(R.string.preview_offline_tip), Toast.LENGTH_SHORT).show();
				}
				else{
					mVideoGroup.stopAllAV();
					mTextTitle.setText(vi.getVehiName());
					mVideoGroup.setViewDev(vi);
					mVideoGroup.playView();
					mVideoGroup.setNMode(vi);
				}
			} 
		}
				

	}
	
	/**
	 * Sets the play, record, sound and talkback icons from the view group's current flags;
	 * MyThread calls it after stopping all streams.
	 */
	public void updatePlayBar(){
		if(mVideoGroup.isViewing()){
			mBtnPlay.setImageResource(R.drawable.preview_btn_stop);
		}
		else{
			mBtnPlay.setImageResource(R.drawable.preview_btn_play);
		}
		
		if(mVideoGroup.isRecording()){
			mBtnRecord.setImageResource(R.drawable.preview_btn_record_on);
		}
		else{
			mBtnRecord.setImageResource(R.drawable.preview_btn_record_off);
		}
		
		if(mVideoGroup.isSounding()){
			mBtnSound.setImageResource(R.drawable.preview_btn_sound_open);
		}
		else{
			mBtnSound.setImageResource(R.drawable.preview_btn_sound_close);
		}
		if(mVideoGroup.isTalkback()){
			mBtnTalkback.setImageResource(R.drawable.preview_btn_talk_on);
		}
		else{
			mBtnTalkback.setImageResource(R.drawable.preview_btn_talk_off);
		}
	}	
	
 	private class ToolBarClick implements View.OnClickListener{
		public void onClick(View v) {
			if(v.equals(mBtnPlay)){
				// Play needs a selected vehicle and then toggles. Stopping resets the icon here,
				// while starting does not change the icon.
				if(mSelDevIdno.equals("")){
					Toast.makeText(getActivity().getApplicationContext(), getText(R.string.devlist_select_online_tip), Toast.LENGTH_SHORT).show();
				}
				else{
					if(mVideoGroup.isViewing()){
						mVideoGroup.stopAllAV();
						mBtnPlay.setImageResource(R.drawable.preview_btn_play);
					}
					else{
						mVideoGroup.playView();
					}
				}
			}
			else if(v.equals(mBtnCapture)){
				mVideoGroup.capturePng();
			}
			else if(v.equals(mBtnPtz)){
				// Without PTZ privilege the panel is left as it is, and the toggle below is
				// skipped.
				if (!checkPtzPrivi()) {
					return;
				}
				mShowPtz = !mShowPtz;
				if(!mShowPtz){
					mLayoutPtzRow1.setVisibility(View.GONE);
					mLayoutPtzRow2.setVisibility(View.GONE);
					mBtnPtz.setImageResource(R.drawable.preview_toolbar_ptz_normal);
				}
				else{
					mLayoutPtzRow1.setVisibility(View.VISIBLE);
					mLayoutPtzRow2.setVisibility(View.VISIBLE);
					mBtnPtz.setImageResource(R.drawable.preview_toolbar_ptz_hover);											
				}
			}
			else if(v.equals(mBtnRecord)){
				mVideoGroup.record();
			}
			else if(v.equals(mBtnSound)){
				mVideoGroup.sound();
			}
			else if(v.equals(mBtnTalkback)){
				// Talkback checks that a vehicle is selected and then that it is online before
				// starting.
				if(mSelDevIdno.equals("")){
					Toast.makeText(getActivity().getApplicationContext(), getText(R.string.devlist_select_online_tip), Toast.LENGTH_SHORT).show();
				}
				else{
					VehicleInfo vi = gViewerApp.findVehicleWithVehiIdno(mSelDevIdno);
					if(!vi.isOnline()){
						Toast.makeText(getActivity().getApplicationContext(), getText(R.string.talkback_offline_tip), Toast.LENGTH_SHORT).show();
					}
					else{
						mVideoGroup.talkback();
					}
				}
			}
		}
		
 	};
	/**
	 * 判断是否有云台控制权限
	 * @return true有权限， false无权限
	 */
	protected boolean checkPtzPrivi() {
		// Privilege is checked by the code "626". A denial always returns false, but the toast is
		// shown only when 3 s have passed since the last tip.
		if(!gViewerApp.checkPrivi("626")){
			if(System.currentTimeMillis() - mPtzTipTime >= 3000){	
				Toast.makeText(getActivity().getApplicationContext(), getText(R.string.no_privi), Toast.LENGTH_SHORT).show();
				mPtzTipTime = System.currentTimeMillis();
			}
			return false;
		}
		return true;
	}
	/**
	 * Gates run in order: the focused view must be playing, then the privilege check. Both denial
	 * paths share the 3 s throttle. For example, a denial at t=0 shows a toast and stores 0; a
	 * denial at t=2000 ms is silent; one at t=3000 ms shows the toast again.
	 */
	protected void ptzControl(int command, int param) {
		
		if (!mVideoGroup.isFocusViewing()) {
			if(System.currentTimeMillis() - mPtzTipTime >= 3000){
				Toast.makeText(getActivity().getApplicationContext(), getText(R.string.preview_focus_not_viewing_tip), Toast.LENGTH_SHORT).show();
				mPtzTipTime = System.currentTimeMillis();
			}
			return;
		}
		
		if (!checkPtzPrivi()) {
			return;
		}
		
		mVideoGroup.ptzControl(command, param);
	}
	 
	/**
	 * On press, each of the ten hold buttons shows its active icon and sends its own command with
	 * param 0. On release or cancel it shows the normal icon again and sends a follow-up command.
	 */
	private class PtzTouch implements View.OnTouchListener{

		public boolean onTouch(View v, MotionEvent event) {
			// The cast is safe for the views attached here, since all ten are ImageViews.
			ImageView iv = (ImageView)v;
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				int command = 0;
				int param = 0;
				boolean send = false;
				if(v.equals(mPtzUp)){
					command = 2;
					iv.setImageResource(R.drawable.ptz_move_top_active);
					send = true;
				}
				else if(v.equals(mPtzDown)){
					command = 3;
					iv.setImageResource(R.drawable.ptz_move_down_active);
					send = true;
				}
				else if(v.equals(mPtzLeft)){
					command = 1;
					iv.setImageResource(R.drawable.ptz_move_left_active);
					send = true;
				}
				else if(v.equals(mPtzRight)){
					command = 0;
					iv.setImageResource(R.drawable.ptz_move_right_active);
					send = true;
				}
				else if(v.equals(mPtzZoomIn)){
					command = 12;//调大变倍
					iv.setImageResource(R.drawable.ptz_zoomin_active);
					send = true;
				}
				else if(v.equals(mPtzZoomOut)){
					command = 13;//调小变倍
					iv.setImageResource(R.drawable.ptz_zoomout_active);
					send = true;
				}
				else if(v.equals(mPtzNear)){
					command = 9;//调大聚焦
					iv.setImageResource(R.drawable.ptz_focus_add_active);
					send = true;
				}
				else if(v.equals(mPtzFar)){
					command = 8;//调小聚焦
					iv.setImageResource(R.drawable.ptz_focus_del_active);
					send = true;
				}
				else if(v.equals(mPtzCircleAdd)){//调大光圈
					command = 11;
					iv.setImageResource(R.drawable.ptz_circle_add_active);
					send = true;
				}
				else if(v.equals(mPtzCircleReduce)){//调小光圈
					command = 10;
					iv.setImageResource(R.drawable.ptz_circle_del_active);
					send = true;
				}

				// send stays false for a view that matches no branch, so such a view would send
				// nothing.
				if(send){
					ptzControl(command, param);
					Log.d("PtzControl", "ptzControl down command:"+command+", param:"+param);
				}
			}
			else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
				boolean send = false;
				int command = 0;
				int param = 0;
				if(v.equals(mPtzUp)){
					iv.setImageResource(R.drawable.ptz_move_top_normal);
				}
				else if(v.equals(mPtzDown)){
					iv.setImageResource(R.drawable.ptz_move_down_normal);
				}
				else if(v.equals(mPtzLeft)){
					iv.setImageResource(R.drawable.ptz_move_left_normal);
				}
				else if(v.equals(mPtzRight)){
					iv.setImageResource(R.drawable.ptz_move_right_normal);
				}
				else if(v.equals(mPtzZoomIn)){
					iv.setImageResource(R.drawable.ptz_zoomin_normal);
				}
				else if(v.equals(mPtzZoomOut)){
					iv.setImageResource(R.drawable.ptz_zoomout_normal);
				}
				else if(v.equals(mPtzNear)){
					iv.setImageResource(R.drawable.ptz_focus_add_normal);
				}
				else if(v.equals(mPtzFar)){
					iv.setImageResource(R.drawable.ptz_focus_del_normal);
				}
				else if(v.equals(mPtzCircleAdd)){//调大光圈
					iv.setImageResource(R.drawable.ptz_circle_add_normal);
				}
				else if(v.equals(mPtzCircleReduce)){//调小光圈
					iv.setImageResource(R.drawable.ptz_circle_del_normal);
				}
				// Both branches choose 19, so every one of the ten buttons sends the same command
				// on release.
				if(v.equals(mPtzUp) || v.equals(mPtzDown) || v.equals(mPtzLeft) || v.equals(mPtzRight)){
					command = 19;
					send = true;
				}
				else if(v.equals(mPtzZoomIn) || v.equals(mPtzZoomOut) || v.equals(mPtzNear) || v.equals(mPtzFar)
						|| v.equals(mPtzCircleAdd) || v.equals(mPtzCircleReduce)){
					command = 19;
					send = true;
				}
				if(send){
					ptzControl(command, param);
					Log.d("PtzControl", "ptzControl up command:"+command+", param:"+param);
				}
			}
			// Consuming every event keeps the up and cancel events coming to this listener for the
			// rest of the gesture.
			return true;
		}
		
	};
	
	private class PtzClick implements View.OnClickListener{

		public void onClick(View v) {
			// A click while the focused view is not playing returns before the flag and icon flip,
			// so light and wiper state stay unchanged.
			if (!mVideoGroup.isFocusViewing()) {
				if(System.currentTimeMillis() - mPtzTipTime >= 3000){
					Toast.makeText(getActivity().getApplicationContext(), getText(R.string.preview_focus_not_viewing_tip), Toast.LENGTH_SHORT).show();
					mPtzTipTime = System.currentTimeMillis();
				}
				return;
			}
			
			int command = 0;
			ImageView iv = (ImageView)v;
			// The new toggle value picks the command: light uses 14 for on and 15 for off, wiper
			// uses 16 and 17. For example, the first light click sets mIsPtzLightOn to true and
			// sends 14.
			if(v.equals(mPtzLight)){
				mIsPtzLightOn = !mIsPtzLightOn;
				if(mIsPtzLightOn){
					command = 14;
					iv.setImageResource(R.drawable.btn_ptz_lighton);
				}
				else{
					command = 15;
					iv.setImageResource(R.drawable.btn_ptz_lightoff);
				}
			}
			else if(v.equals(mPtzWiper)){
				mIsPtzWiperOn = !mIsPtzWiperOn;
				if(mIsPtzWiperOn){
					command = 16;
					iv.setImageResource(R.drawable.btn_ptz_wiperon);
				}
				else{
					command = 17;
					iv.setImageResource(R.drawable.btn_ptz_wiperoff);
				}
			}
			// ptzControl repeats the viewing check and adds the privilege check; by then the flag
			// and icon have already flipped.
			ptzControl(command, 0);
		}
		
	};

	/**
	 * Returns this activity; used wherever a Context, the application or the launching intent is
	 * needed.
	 */
	public Activity getActivity(){
		return this;
	}
	
	/**
	 * Loops until a vehicle is selected and more than 60 s (60000 ms) have passed since time;
	 * after that it stops all streams and refreshes the toolbar icons.
	 */
	class MyThread extends Thread {
		@Override
		public void run() {
			while (true) {
				if (!mSelDevIdno.equals("")) {
					if (System.currentTimeMillis() - time > 1000 * 60) {
						break;
					}
				}
			}
			// Stores the moment of the stop in time, the value the loop measures against.
			time = System.currentTimeMillis();
			mVideoGroup.stopAllAV();
			updatePlayBar();
			myThread.interrupt();
		}
	}
	
	/**
	 * Android calls this only for configuration changes the activity declares that it handles. It
	 * stores the orientation for onSaveInstanceState, toggles the tab widget, and broadcasts the
	 * orientation so that the receiver toggles the title bar.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	
		Log.i("PreviewActivity", "onConfigurationChanged = " + newConfig.orientation);

		orientation = newConfig.orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
    		gViewerApp.getMainActivity().mTabWidget.setVisibility(View.GONE);
    	} else {
    		gViewerApp.getMainActivity().mTabWidget.setVisibility(View.VISIBLE);
    	}
		Intent intent = new Intent("yjw_full_preview");
		intent.putExtra("orientation", orientation);
		sendBroadcast(intent);
	}
	
	
	/**
	 * A broadcast without the orientation extra counts as landscape and hides the title bar.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The filter registers only this action, so the check matches every intent delivered
			// here.
			if(action.equals("yjw_full_preview")) {
				
				int orientation = intent.getIntExtra("orientation", Configuration.ORIENTATION_LANDSCAPE);
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					rlPreview.setVisibility(View.GONE);
		    	} else {
					rlPreview.setVisibility(View.VISIBLE);
		    	}
			}
		}
	};
	
	/**
	 * This no-argument overload registers the receiver field for the single orientation action;
	 * onDestroy must unregister that same object.
	 */
	protected void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("yjw_full_preview");
		registerReceiver(receiver, filter);
	}
	
}
