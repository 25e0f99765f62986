/*
 * Lets the user pick the filters for a recorded-video search and hands them back to the calling
 * screen. The filters are vehicle, channel, recording location, file type, day, and a begin and
 * end time of day. onCreate fills every field from the playback settings held in GViewerApp, or
 * from defaults, and points all rows at one click listener. Each row opens a picker: an
 * AlertDialog, SelectTimeDialog or the device list. The picker writes the chosen value into a
 * field and refreshes that row's text. searchTrack validates the choices, stores them back in
 * GViewerApp so the next visit starts from them, and returns them through setResult.
 */
package net.renvonia.cmsv6.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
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
import net.renvonia.cmsv6.model.SearchFile;
import net.renvonia.cmsv6.model.bd808.VehicleInfo;
import net.renvonia.common.util.DateUtil;
import net.renvonia.common.util.ToastUtil;

public class PlaybackSearchActivity extends Activity {

    private GViewerApp gViewerApp;

    private ImageView mIvReturn;
    private LinearLayout mLayoutDevice;
    private TextView mTvDevice;
    private LinearLayout mLayoutChannel;
    private TextView mTvChannel;

    //录像位置、类型
    private LinearLayout mLayoutLocation;
    private TextView mTvLocation;
    private LinearLayout mLayoutFileType;
    private TextView mTvFileType;
    private int mLocation;// 1 远程查询(设备) 2.本地查询(中心)
    private int mFileType;// -1 : 全部, 0 : 常规录像, 1 : 报警录像

    //日期、时间
    private LinearLayout mLayoutDate;
    private TextView mTvDate;
    private LinearLayout mLayoutBegTime;
    private TextView mTvBegTime;
    private LinearLayout mLayoutEndTime;
    private TextView mTvEndTime;
    private RelativeLayout mLayoutSearch;

    private String mVehiIDNO;
    /**
     * Channel index into the selected vehicle's channels, where 99 stands for all channels;
     * updateDevice and updateChannel treat any other value as a real index.
     */
    private int mChannel;
    /**
     * Only the calendar day of mDate is used; mBegTime and mEndTime contribute only their hour,
     * minute and second, because searchTrack overwrites their date fields.
     */
    private Calendar mDate;
    private Calendar mBegTime;
    private Calendar mEndTime;

    /**
     * The dialogs are kept in fields so their own item listeners can dismiss them after a choice.
     */
    private AlertDialog mDlgLocation;
    private AlertDialog mDlgChannel;
    private AlertDialog mDlgFileType;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playback_search);

        gViewerApp = (GViewerApp) getApplication();

        //listener
        MyClickListener listener = new MyClickListener();

        // Device
        mLayoutDevice = (LinearLayout) findViewById(R.id.playback_layout_device);
        mLayoutDevice.setOnClickListener(listener);
        mTvDevice = (TextView) findViewById(R.id.playback_dev_value);
        // The channel is read before updateDevice runs, because updateDevice checks it against the
        // vehicle's channel count.
        mVehiIDNO = gViewerApp.getPlaybackDevice();
        mChannel = gViewerApp.getPlaybackChannel();

        // channel
        mLayoutChannel = (LinearLayout) findViewById(R.id.playback_layout_channel);
        mLayoutChannel.setOnClickListener(listener);
        mTvChannel = (TextView) findViewById(R.id.playback_file_chn_value);
        // Called only after mTvChannel is found, since updateDevice ends in updateChannel, which
        // writes to that view.
        updateDevice();

        mIvReturn = (ImageView) findViewById(R.id.playback_back);
        mIvReturn.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Gives press feedback by tinting the back button while the finger is down and
                // clearing the tint on release.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    v.setBackgroundColor(getResources().getColor(
                            R.color.title_btn_select_color));
                else if (event.getAction() == MotionEvent.ACTION_UP)
                    v.setBackgroundColor(Color.TRANSPARENT);
                // Returning false leaves the event unconsumed, so the click listener below still
                // receives it and closes the screen.
                return false;
            }
        });

        mIvReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                setResult(RESULT_CANCELED, null);
            }
        });

        //录像位置
        mLayoutLocation = (LinearLayout) findViewById(R.id.playback_layout_location);
        mLayoutLocation.setOnClickListener(listener);
        mTvLocation = (TextView) findViewById(R.id.playback_loc_value);
        mLocation = gViewerApp.getPlaybackLocation();
        updateLocation();

        //文件类型
        mLayoutFileType = (LinearLayout) findViewById(R.id.playback_layout_file_type);
        mLayoutFileType.setOnClickListener(listener);
        mTvFileType = (TextView) findViewById(R.id.playback_file_type_value);
        mFileType = gViewerApp.getPlaybackFileType();
        updateFileType();

        //date
        mLayoutDate = (LinearLayout) findViewById(R.id.playback_layout_date);
        mLayoutDate.setOnClickListener(listener);
        mTvDate = (TextView) findViewById(R.id.playback_date_value);
        mDate = gViewerApp.getPlaybackDate();
        // With no stored date, today is used. A stored one is copied, so a cancelled search leaves it unchanged.
        if (mDate == null) {
            mDate = Calendar.getInstance();
        } else {
            mDate = (Calendar) mDate.clone();
        }
        mTvDate.setText(DateUtil.dateSwitchDateString(mDate.getTime()));

        //开始时间
        mLayoutBegTime = (LinearLayout) findViewById(R.id.playback_layout_begin_time);
        mLayoutBegTime.setOnClickListener(listener);
        mTvBegTime = (TextView) findViewById(R.id.playback_begin_time_value);
        mBegTime = gViewerApp.getPlaybackBegTime();
        // With no stored begin time, today at 00:00:00 is used; its milliseconds keep the current
        // value until searchTrack zeroes them.
        if (mBegTime == null) {
            mBegTime = Calendar.getInstance();
            mBegTime.set(Calendar.HOUR_OF_DAY, 0);
            mBegTime.set(Calendar.MINUTE, 0);
            mBegTime.set(Calendar.SECOND, 0);
            mTvBegTime.setText("00:00:00");
        } else {
            mTvBegTime.setText(DateUtil.dateSwitchTimeString(mBegTime.getTime()));
        }

        //结束时间
        mLayoutEndTime = (LinearLayout) findViewById(R.id.playback_layout_end_time);
        mLayoutEndTime.setOnClickListener(listener);
        mTvEndTime = (TextView) findViewById(R.id.playback_end_time_value);
        mEndTime = gViewerApp.getPlaybackEndTime();
        // With no stored end time, today at 23:59:59 is used, so the default range covers a whole
        // day.
        if (mEndTime == null) {
            mEndTime = Calendar.getInstance();
            mEndTime.set(Calendar.HOUR_OF_DAY, 23);
            mEndTime.set(Calendar.MINUTE, 59);
            mEndTime.set(Calendar.SECOND, 59);
            mTvEndTime.setText("23:59:59");
        } else {
            mTvEndTime.setText(DateUtil.dateSwitchTimeString(mEndTime.getTime()));
        }

        // "搜索"
        mLayoutSearch = (RelativeLayout) findViewById(R.id.playback_lySearch);
        // Tapping the search row reaches searchTrack through MyClickListener.
        mLayoutSearch.setOnClickListener(listener);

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
        // Only a successful return from the device list changes the vehicle; the request code is
        // not checked, and the device list launched with code 2 is the only activity this class
        // starts for a result.
        if (resultCode == Activity.RESULT_OK) {
            mVehiIDNO = data.getExtras().getString("devIdno");
            updateDevice();
        }
    }

    // 更新Device
    protected void updateDevice() {
        // The chosen vehicle's name goes into the device row. The channel falls back to 99 (all)
        // when the vehicle is unknown or has too few channels; for example, channel 4 on a vehicle
        // with 4 channels (indices 0 to 3) becomes 99.
        VehicleInfo devInfo = gViewerApp.findVehicleWithVehiIdno(mVehiIDNO);
        if (devInfo != null) {
            mTvDevice.setText(devInfo.getVehiName());
            if (mChannel != 99) {
                if (mChannel >= devInfo.getChnCount()) {
                    //通道号超过最大值
                    mChannel = 99;
                }
            }
        } else {
            mChannel = 99;
        }
        updateChannel();
    }

    // 更新Location
    protected void updateLocation() {
        // Only the value 2 shows the server label; 1 or any other value shows the device label.
        if (mLocation == 2) {
            mTvLocation.setText(R.string.playback_loc_server);
        } else {
            mTvLocation.setText(R.string.playback_loc_device);
        }
    }

    // 更新通道
    protected void updateChannel() {
        // A specific channel is shown by its name from VehicleInfo, or as empty text if the
        // vehicle can no longer be found.
        if (mChannel == 99) {
            mTvChannel.setText(R.string.playback_channel_all);
        } else {
            VehicleInfo devInfo = gViewerApp.findVehicleWithVehiIdno(mVehiIDNO);
            if (devInfo != null) {
                mTvChannel.setText(devInfo.getChannelName(mChannel));
            } else {
                mTvChannel.setText("");
            }
        }
    }

    // 更新录像过滤类型
    protected void updateFileType() {
        mTvFileType.setText(SearchFile.sGetFileTypeRsID(mFileType).intValue());
    }

    /**
     * 获取位置
     */
    private void getLocation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.playback_location);
        // Item 0 is the device and item 1 is the server; mLocation 1 preselects item 0, and any
        // other value preselects item 1.
        int selected = 1;
        if (mLocation == 1) {
            selected = 0;
        }
        builder.setSingleChoiceItems(new String[]{getString(R.string.playback_loc_device),
                        getString(R.string.playback_loc_server)},
                selected,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Turns the list position back into the location code: 0 becomes 1 and 1
                        // becomes 2.
                        if (which == 0) {
                            mLocation = 1;
                        } else {
                            mLocation = 2;
                        }
                        updateLocation();
                        mDlgLocation.dismiss();
                    }
                });
        mDlgLocation = builder.create();
        mDlgLocation.show();
    }

    /**
     * 获取文件类型
     */
    protected void getFileType() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.playback_file_type);
        // Maps the file-type code to a list position: -1 (or any other value) becomes 0, 0 becomes
        // 1 and 1 becomes 2.
        int selected = 0;
        if (mFileType == 0) {
            selected = 1;
        } else if (mFileType == 1) {
            selected = 2;
        }
        builder.setSingleChoiceItems(new String[]{getString(R.string.playback_file_all),
                        getString(R.string.playback_file_normal),
                        getString(R.string.playback_file_alarm)},
                selected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reverses the mapping above, so position 2 stores file type 1 (alarm
                        // recordings).
                        if (which == 0) {
                            mFileType = -1;
                        } else if (1 == which) { //常规录像（无报警信息的视频）
                            mFileType = 0;
                        } else { //报警录像（含有报警信息的视频）
                            mFileType = 1;
                        }
                        updateFileType();
                        mDlgFileType.dismiss();
                    }
                });

        mDlgFileType = builder.create();
        mDlgFileType.show();
    }

    /**
     * 获取车台通道
     */
    protected void getChannel() {

        // Without a known vehicle there is no channel list to show, so the user is asked to pick a
        // terminal first.
        VehicleInfo vehiInfo = gViewerApp.findVehicleWithVehiIdno(mVehiIDNO);
        if (vehiInfo == null) {
            ToastUtil.showToast(this, R.string.select_terminal_tip);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.playback_channel);
        int selected = 0;
        // Position 0 is "all", so a real channel n is shown at position n+1; for example, channel
        // 2 preselects position 3. A channel at or above the count falls back to position 0.
        if (mChannel != 99 && mChannel < vehiInfo.getChnCount()) {
            selected = mChannel + 1;
        }
        // One slot more than the channel count to hold the leading "all" entry; for example, 4
        // channels give 5 items.
        String[] channelString = new String[vehiInfo.getChnCount() + 1];
        channelString[0] = getString(R.string.playback_file_all);
        for (int i = 0; i < vehiInfo.getChnCount(); i++) {
            channelString[i + 1] = vehiInfo.getChannelName(i);
        }
        builder.setSingleChoiceItems(channelString, selected,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            mChannel = 99;
                        } else {
                            // Undoes the +1 offset, so position 3 stores channel 2.
                            mChannel = which - 1;
                        }
                        updateChannel();
                        mDlgChannel.dismiss();
                    }
                });
        mDlgChannel = builder.create();
        mDlgChannel.show();
    }

    /**
     * 获取日期
     */
    protected void getDate() {
        SelectTimeDialog selectTimeDialog = new SelectTimeDialog(
                this,
                new MySelectTimeListener(mLayoutDate),
                getString(R.string.select_time));
        selectTimeDialog.setMode(true);
        // Calendar months start at 0 while the dialog is given 1-based months; for example, MONTH
        // 0 (January) is passed as 1. onSelectTime subtracts the 1 again.
        selectTimeDialog.setTime(mDate.get(Calendar.YEAR),
                mDate.get(Calendar.MONTH) + 1,
                mDate.get(Calendar.DAY_OF_MONTH));
        selectTimeDialog.showSelectTime();
    }

    /**
     * 获取开始时间
     */
    protected void getBeginTime() {
        SelectTimeDialog selectTimeDialog = new SelectTimeDialog(
                this,
                new MySelectTimeListener(mLayoutBegTime),
                getString(R.string.select_time));
        // SelectTimeDialog takes three numbers; for the time pickers they carry hour, minute and
        // second, and come back in the same three slots of onSelectTime.
        selectTimeDialog.setTime(mBegTime.get(Calendar.HOUR_OF_DAY),
                mBegTime.get(Calendar.MINUTE),
                mBegTime.get(Calendar.SECOND));
        selectTimeDialog.showSelectTime();
    }

    /**
     * 获取结束时间
     */
    protected void getEndTime() {
        SelectTimeDialog selectTimeDialog = new SelectTimeDialog(
                this,
                new MySelectTimeListener(mLayoutEndTime),
                getString(R.string.select_time));
        selectTimeDialog.setTime(mEndTime.get(Calendar.HOUR_OF_DAY),
                mEndTime.get(Calendar.MINUTE),
                mEndTime.get(Calendar.SECOND));
        selectTimeDialog.showSelectTime();
    }

    protected void searchTrack() {

        // A search needs a vehicle that GViewerApp still knows; both a null id and an unknown one
        // stop here with a hint.
        if (mVehiIDNO == null || gViewerApp.findVehicleWithVehiIdno(mVehiIDNO) == null) {
            ToastUtil.showToast(this, R.string.select_terminal_tip);
            return;
        }
        // Both times are moved onto the same fixed calendar day, so the comparison below depends
        // only on their time of day, not on the day each Calendar was created.
        mBegTime.set(Calendar.YEAR, 2014);
        mBegTime.set(Calendar.MONTH, 1);
        mBegTime.set(Calendar.DATE, 1);
        mEndTime.set(Calendar.YEAR, 2014);
        mEndTime.set(Calendar.MONTH, 1);
        mEndTime.set(Calendar.DATE, 1);
        // Zeroing the milliseconds removes leftovers from Calendar.getInstance, so equal displayed
        // times compare as equal.
        mBegTime.set(Calendar.MILLISECOND, 0);
        mEndTime.set(Calendar.MILLISECOND, 0);
        // The begin time must be strictly earlier; for example, 10:00:00 to 10:00:00 is rejected
        // just like 11:00:00 to 10:00:00.
        if (mBegTime.getTimeInMillis() >= mEndTime.getTimeInMillis()) {
            ToastUtil.showToast(this, R.string.select_time_tip);
            return;
        }
        // The intent carries the vehicle, day and times; channel, location and file type reach the
        // caller only through GViewerApp.
        Intent intent = new Intent();
        intent.putExtra("devIdno", mVehiIDNO);
        intent.putExtra("date", mDate);
        intent.putExtra("begTime", mBegTime);
        intent.putExtra("endTime", mEndTime);
        // Every choice is saved in GViewerApp, so the next time this screen opens onCreate starts
        // from it.
        gViewerApp.setPlaybackDevice(mVehiIDNO);
        gViewerApp.setPlaybackLocation(mLocation);
        gViewerApp.setPlaybackDate(mDate);
        gViewerApp.setPlaybackBegTime(mBegTime);
        gViewerApp.setPlaybackEndTime(mEndTime);
        gViewerApp.setPlaybackChannel(mChannel);
        gViewerApp.setPlaybackFileType(mFileType);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Sends each row's tap to its picker by comparing the clicked view with the row fields.
     */
    final class MyClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            if (v.equals(mLayoutDevice)) {
                // 选择车辆或者终端
                Intent intent = new Intent();
                intent.putExtra("select", true);
                intent.setClass(PlaybackSearchActivity.this,
                        DeviceListActivity.class);

                // Request code 2; the chosen vehicle comes back through onActivityResult under the
                // "devIdno" extra.
                PlaybackSearchActivity.this.startActivityForResult(intent, 2);
            } else if (v.equals(mLayoutLocation)) {
                getLocation();
            } else if (v.equals(mLayoutChannel)) {
                getChannel();
            } else if (v.equals(mLayoutFileType)) {
                getFileType();
            } else if (v.equals(mLayoutBegTime)) {
                getBeginTime();
            } else if (v.equals(mLayoutEndTime)) {
                getEndTime();
            } else if (v.equals(mLayoutDate)) {
                getDate();
            } else if (v.equals(mLayoutSearch)) {
                searchTrack();
            }
        }
    }

    /**
     * 监听选择时间
     */
    final class MySelectTimeListener implements
            SelectTimeDialog.SelectTimeListener {

        /**
         * The row whose picker opened this listener; it decides which field a selection updates.
         */
        private View mViewer;

        public MySelectTimeListener(View viewer) {
            this.mViewer = viewer;
        }

        @Override
        public void onSelectTime(int year, int month, int date) {
            if (mViewer.equals(mLayoutDate)) {
                mDate.set(Calendar.YEAR, year);
                // Converts the dialog's 1-based month back to Calendar's 0-based MONTH.
                mDate.set(Calendar.MONTH, month - 1);
                mDate.set(Calendar.DAY_OF_MONTH, date);
                mTvDate.setText(DateUtil.dateSwitchDateString(mDate.getTime()));
            } else if (mViewer.equals(mLayoutBegTime)
                    || mViewer.equals(mLayoutEndTime)) {
                // Here the parameters named year, month and date hold hour, minute and second. A
                // fresh Calendar is used, so its date is today, which searchTrack later
                // overwrites.
                Calendar time = Calendar.getInstance();
                time.set(Calendar.HOUR_OF_DAY, year);
                time.set(Calendar.MINUTE, month);
                time.set(Calendar.SECOND, date);
                if (mViewer.equals(mLayoutBegTime)) {
                    // The new Calendar replaces the field rather than changing the earlier object.
                    mBegTime = time;
                    mTvBegTime.setText(DateUtil.dateSwitchTimeString(mBegTime
                            .getTime()));
                } else {
                    mEndTime = time;
                    mTvEndTime.setText(DateUtil.dateSwitchTimeString(mEndTime
                            .getTime()));
                }
            }
        }
    }
}
