/*
 * Lets the user pick a vehicle, a day and a start and end time of day, then hands them back to the
 * calling activity as a track query. onCreate restores earlier choices from the GViewerApp
 * application object. When none are saved it falls back to today and the whole day. Clicks on the
 * row layouts all go through one MyClickListener. It either opens the device list for a result, or
 * opens a SelectTimeDialog whose MySelectTimeListener writes into the Calendar fields and their
 * labels. searchTrack checks the selection, saves it back to GViewerApp and finishes with
 * RESULT_OK.
 */
package net.renvonia.cmsv6.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.icarvisions.iCarView.R;
import com.lee.wheel.widget.SelectTimeDialog;

import java.util.Calendar;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.model.bd808.VehicleInfo;
import net.renvonia.common.util.DateUtil;
import net.renvonia.common.util.ToastUtil;

public class TrackSearchActivity extends Activity {

	private Calendar mDate;//日期
	private Calendar mBegTime;//开始时间
	private Calendar mEndTime;//结束时间
	private TextView mTvDevice;//设备
	private TextView mTvDate;//日期
	private TextView mTvBegTime;//开始时间
	private TextView mTvEndTime;//结束时间
	
	private LinearLayout mLayoutDate;//日期
	private LinearLayout mLayoutDevice;//设备
	private LinearLayout mLayoutBegTime;//开始时间
	private LinearLayout mLayoutEndTime;//结束时间
	private RelativeLayout mLayoutSearch;//开始查询
	
	/**
	 * Stays null until a device is chosen here or restored from the app, and searchTrack refuses
	 * to run while it is null.
	 */
	private String mVehiIDNO;//设备编号
	private GViewerApp gViewerApp;
	private ImageView mIvReturn;//返回
	private TextView tvActivityTitle;//Activity标题
	
	@Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);
        setContentView(R.layout.track_search);
		/* 获取全局变量 */
		gViewerApp = (GViewerApp) getApplication();
		
		 //设置Activity标题
        tvActivityTitle = (TextView) findViewById(R.id.track_textview_title);
        if(getIntent() != null){
       	String title = getIntent().getStringExtra("intent_title_key");
         	// A title passed by the caller replaces the layout's default only when it is
         	// non-empty.
         	if(!TextUtils.isEmpty(title)){
         		tvActivityTitle.setText(title);
         }
        }
        MyClickListener listener = new MyClickListener();
        //设备
        mLayoutDevice = (LinearLayout)findViewById(R.id.track_layout_device);
        mLayoutDevice.setOnClickListener(listener);
        mTvDevice = (TextView)findViewById(R.id.track_dev_value);
        mVehiIDNO = gViewerApp.getTrackDevice();
        //更新设备
        if(mVehiIDNO != null)
        updateDevice();
		/* 返回按钮添加事件 */
		mIvReturn = (ImageView) findViewById(R.id.tracksearch_back);
		mIvReturn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundColor(getResources().getColor(
							R.color.title_btn_select_color));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundColor(Color.TRANSPARENT);
				}
				// Returning false lets the event continue, so the click listener below still runs
				// after the pressed highlight is drawn.
				return false;
			}
		});
		mIvReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TrackSearchActivity.this.finish();
				TrackSearchActivity.this.setResult(RESULT_CANCELED, null);
			}
		});

		
        //日期
        mLayoutDate = (LinearLayout)findViewById(R.id.track_layout_date);
        mLayoutDate.setOnClickListener(listener);
        mTvDate = (TextView)findViewById(R.id.track_date_value);
        mDate = gViewerApp.getTrackDate();
        // Only the year, month and day of mDate are shown and later changed; its time of day is
        // left as it is.
        if(mDate == null) {
        	mDate = Calendar.getInstance();
        }
        mTvDate.setText(DateUtil.dateSwitchDateString(mDate.getTime()));
        //开始时间
        mLayoutBegTime = (LinearLayout)findViewById(R.id.track_layout_begin_time);
        mLayoutBegTime.setOnClickListener(listener);
        mTvBegTime = (TextView)findViewById(R.id.track_begin_time_value);
        mBegTime = gViewerApp.getTrackBegTime();
        // With no saved times the range defaults to the whole day, 00:00:00 to 23:59:59.
        if(mBegTime == null) {
        	mBegTime = Calendar.getInstance();
        	mBegTime.set(Calendar.HOUR_OF_DAY, 0);
        	mBegTime.set(Calendar.MINUTE, 0);
        	mBegTime.set(Calendar.SECOND, 0);
        	mTvBegTime.setText("00:00:00");
        } else {
        	mTvBegTime.setText(DateUtil.dateSwitchTimeString(mBegTime.getTime()));
        }
        //结束时间
        mLayoutEndTime = (LinearLayout)findViewById(R.id.track_layout_end_time);
        mLayoutEndTime.setOnClickListener(listener);
        mTvEndTime = (TextView)findViewById(R.id.track_end_time_value);
        mEndTime = gViewerApp.getTrackEndTime();
        if(mEndTime == null) {
        	mEndTime = Calendar.getInstance();
        	mEndTime.set(Calendar.HOUR_OF_DAY, 23);
        	mEndTime.set(Calendar.MINUTE, 59);
        	mEndTime.set(Calendar.SECOND, 59);
        	mTvEndTime.setText("23:59:59");
        } else {
        	mTvEndTime.setText(DateUtil.dateSwitchTimeString(mEndTime.getTime()));
        }
        
	    mLayoutSearch = (RelativeLayout)findViewById(R.id.track_lySearch);
	    mLayoutSearch.setOnClickListener(listener);
    }  

	/**
	 * Dispatches by comparing the clicked view with the stored row layouts, so every layout
	 * registered with this listener needs its own branch here.
	 */
	final class MyClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {

			if(v.equals(mLayoutDevice)) {
				Intent intent = new Intent();
				intent.putExtra("select", true);
				intent.setClass(TrackSearchActivity.this, DeviceListActivity.class);
				// onActivityResult treats any RESULT_OK reply as the device choice and reads its
				// id from the "devIdno" extra.
				startActivityForResult(intent, 2);
			} else if(v.equals(mLayoutBegTime)) {
				getBeginTime();
			} else if(v.equals(mLayoutEndTime)) {
				getEndTime();
			} else if(v.equals(mLayoutDate)) {
				getDate();
			} else if(v.equals(mLayoutSearch)) {
				searchTrack();
			}
		}
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result replaces the current device; any other result keeps the previous one.
		if(resultCode == RESULT_OK) {
			mVehiIDNO = data.getStringExtra("devIdno");//设备编号
			updateDevice();
		}
	}

	/**
	 * Bound to the row that opened the dialog, so one callback type serves the date row and both
	 * time rows.
	 */
	final class MySelectTimeListener implements SelectTimeDialog.SelectTimeListener {

    	private View mViewer;
    	
		/**
		 * 构造器
		 */
		public MySelectTimeListener(View viewer) {
			this.mViewer = viewer;
		}
		
		/**
		 * 选择日期（年、月、日）或时间（时、分、秒）后的回调
		 */
		@Override
		public void onSelectTime(int numOne, int numTwo, int numThree) {
			if(this.mViewer.equals(mLayoutDate)) {
				mDate.set(Calendar.YEAR, numOne);
				// The dialog uses months 1 to 12 while Calendar counts from 0. For example,
				// choosing March gives numTwo 3 and MONTH 2, and getDate adds the 1 back.
				mDate.set(Calendar.MONTH, numTwo - 1);
				mDate.set(Calendar.DATE, numThree);
				mTvDate.setText(DateUtil.dateSwitchDateString(mDate.getTime()));
			} else if(this.mViewer.equals(mLayoutBegTime) || this.mViewer.equals(mLayoutEndTime)) {
				// Starts from the current instant, so its date and milliseconds are those of now;
				// searchTrack pins the date and clears the milliseconds before comparing.
				Calendar c = Calendar.getInstance();
				c.set(Calendar.HOUR_OF_DAY, numOne);
				c.set(Calendar.MINUTE, numTwo);
				c.set(Calendar.SECOND, numThree);
				
				if(this.mViewer.equals(mLayoutBegTime)) {
					mBegTime = c;
					mTvBegTime.setText(DateUtil.dateSwitchTimeString(mBegTime.getTime()));					
				} else {
					mEndTime = c;
					mTvEndTime.setText(DateUtil.dateSwitchTimeString(mEndTime.getTime()));
				}
			}
		}
    	
    }
    
    /**
     * 更新设备
     */
    protected void updateDevice() {
		// Looks up the vehicle by id in the app's data and shows its name; if no vehicle is found,
		// the label keeps its previous text.
		VehicleInfo v = gViewerApp.findVehicleWithVehiIdno(mVehiIDNO);
		if(v != null) {
			mTvDevice.setText(v.getVehiName());
		}
    }
    
    /**
     * 获取日期
     */
    protected void getDate() {
        SelectTimeDialog dialog = new SelectTimeDialog(this, new MySelectTimeListener(mLayoutDate), getString(R.string.select_time));
        // Only the date dialog calls setMode(true); the time dialogs keep the default and receive
        // hour, minute and second.
        dialog.setMode(true);
        // The month is shifted to 1-based for the dialog, matching the minus one in onSelectTime.
        dialog.setTime(mDate.get(Calendar.YEAR),mDate.get(Calendar.MONTH) + 1,mDate.get(Calendar.DATE));
        dialog.showSelectTime();
    }
    
    /**
     * 获取起始时间
     */
    protected void getBeginTime() {
        SelectTimeDialog dialog = new SelectTimeDialog(this, new MySelectTimeListener(mLayoutBegTime), getString(R.string.select_time));
        dialog.setTime(mBegTime.get(Calendar.HOUR_OF_DAY), mBegTime.get(Calendar.MINUTE), mBegTime.get(Calendar.SECOND));
        dialog.showSelectTime();
    }
    
    /**
     * 获取结束时间
     */
    protected void getEndTime() {
        SelectTimeDialog dialog = new SelectTimeDialog(this, new MySelectTimeListener(mLayoutEndTime), getString(R.string.select_time));
        dialog.setTime(mEndTime.get(Calendar.HOUR_OF_DAY), mEndTime.get(Calendar.MINUTE), mEndTime.get(Calendar.SECOND));
        dialog.showSelectTime();
    }
    
    /**
     * 搜索轨迹，开始时间须早于结束时间
     */
    protected void searchTrack() {
    	// No chosen id and an id the app cannot resolve both show the same prompt and keep the
    	// activity open.
    	if(this.mVehiIDNO == null) {
    		ToastUtil.showToast(this, R.string.select_terminal_tip);
    		return;
    	}
		VehicleInfo v = gViewerApp.findVehicleWithVehiIdno(mVehiIDNO);
		if(v == null) {
			ToastUtil.showToast(this, R.string.select_terminal_tip);
			return;
		}
		/*统一日期，只比较时分秒*/
    	mBegTime.set(2014,1,1);
    	mEndTime.set(2014,1,1);
    	mBegTime.set(Calendar.MILLISECOND, 0);
    	mEndTime.set(Calendar.MILLISECOND, 0);
    	if(mBegTime.getTimeInMillis() >= mEndTime.getTimeInMillis()) {
    		ToastUtil.showToast(this, R.string.select_time_tip);
    		return;
    	}
    	Intent intent = new Intent();
    	intent.putExtra("devIdno", mVehiIDNO);
    	// The day travels separately under "date", since begTime and endTime now carry the pinned
    	// date; the label texts go along as "begTimes" and "endTimes".
    	intent.putExtra("date", mDate);
    	intent.putExtra("begTime", mBegTime);
    	intent.putExtra("endTime", mEndTime);
    	intent.putExtra("begTimes", mTvBegTime.getText().toString());
    	intent.putExtra("endTimes", mTvEndTime.getText().toString());
    	// Saving the choices to GViewerApp lets onCreate restore them the next time this screen
    	// opens.
    	gViewerApp.setTrackDevice(mVehiIDNO);
    	gViewerApp.setTrackDate(mDate);
    	gViewerApp.setTrackBegTime(mBegTime);
    	gViewerApp.setTrackEndTime(mEndTime);
    	setResult(Activity.RESULT_OK, intent);
    	finish();
    }
}
