/*
 * Shows one alarm passed in the intent, fills its text fields, then, if the alarm names an
 * attachment directory, asks the server for its evidence. The response listener splits the reply's
 * image and video string arrays into two lists that back EvidenceAdapter list views, and reports
 * the outcome by posting message codes to the activity's handler. handleMessage closes the
 * progress dialog and refreshes the lists or hides empty groups. Tapping an entry opens
 * WatchEviActivity with that entry's URL.
 */
package net.renvonia.cmsv6.view;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.icarvisions.iCarView.R;

import java.util.ArrayList;
import java.util.Date;

import net.renvonia.cmsv6.adapter.EvidenceAdapter;
import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.base.AppBaseActivity;
import net.renvonia.cmsv6.bean.AlarmBean;
import net.renvonia.cmsv6.util.AppConfigs;
import net.renvonia.cmsv6.view.ui.NoScrollListView;
import net.renvonia.cmsv6.view.ui.ProgressDialog;
import net.renvonia.common.http.AbstractAsyncResponseListener;
import net.renvonia.common.http.AsyncHttpClient;
import net.renvonia.common.util.DateUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AlarmInfoActivity extends AppBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "AlarmInfoActivity";
    private GViewerApp mGViewerApp;
    private ImageView ivViewBack;
    private TextView tvViewTitle;
    private TextView tvAlarmPlate, tvAlarmType, tvAlarmLevel, tvAlarmStatus, tvVehicleSpeed, tvVehicleCreateTime, tvAlarmPosition;
    private LinearLayout llImgGroup;
    private LinearLayout llVideoGroup;
    private RelativeLayout rlAlarmPosition;
    private NoScrollListView listViewImg;
    private NoScrollListView listViewVideo;
    /**
     * These lists are the same objects handed to the adapters, so entries the listener appends
     * appear once notifyDataSetChanged runs.
     */
    private ArrayList<String> picEntityList = new ArrayList<>();
    private ArrayList<String> videoEntityList = new ArrayList<>();
    private EvidenceAdapter picAdapter, videoAdapter;
    private ProgressDialog progressDialog;
    private AlarmBean alarmBean;
    /**
     * Taken from the alarm; when empty, no evidence request is made.
     */
    private String attachfiledir;

    @Override
    protected int getViewResId() {
        return R.layout.activity_alarm_info;
    }

    @Override
    protected void init() {
        // initViews must run first: it reads attachfiledir and finds the group layouts that
        // requestData may hide.
        initViews();
        requestData();
    }

    private void initViews() {
        mGViewerApp = (GViewerApp) getApplication();
        Intent intent = getIntent();
        if (intent != null) {
            // The caller must put the alarm under the key "alarmBean".
            alarmBean = (AlarmBean) intent.getSerializableExtra("alarmBean");
            attachfiledir = alarmBean.getAttachfiledir();
        }
        ivViewBack = (ImageView) findViewById(R.id.iv_view_back);
        tvViewTitle = (TextView) findViewById(R.id.tv_view_title);
        tvAlarmPlate = (TextView) findViewById(R.id.tv_alarm_plate);
        tvAlarmType = (TextView) findViewById(R.id.tv_alarm_type);
        tvAlarmLevel = (TextView) findViewById(R.id.tv_alarm_level);
        tvAlarmStatus = (TextView) findViewById(R.id.tv_alarm_status);
        tvVehicleSpeed = (TextView) findViewById(R.id.tv_vehicle_speed);
        tvVehicleCreateTime = (TextView) findViewById(R.id.tv_vehicle_create_time);
        tvAlarmPosition = (TextView) findViewById(R.id.tv_alarm_position);
        rlAlarmPosition = (RelativeLayout) findViewById(R.id.rl_alarm_position);
        listViewImg = (NoScrollListView) findViewById(R.id.listView_img);
        llImgGroup = (LinearLayout) findViewById(R.id.ll_img_group);
        listViewVideo = (NoScrollListView) findViewById(R.id.listView_video);
        llVideoGroup = (LinearLayout) findViewById(R.id.ll_video_group);

        tvViewTitle.setText(R.string.title_activity_view_alarm);
        // Runs after every findViewById above, because it writes into those views.
        initValue();

        progressDialog = new ProgressDialog(this);
        picAdapter = new EvidenceAdapter(this, picEntityList);
        videoAdapter = new EvidenceAdapter(this, videoEntityList);
        listViewImg.setAdapter(picAdapter);
        listViewVideo.setAdapter(videoAdapter);
    }

    private void initValue() {
        tvAlarmPlate.setText(getStringValue(alarmBean.getPlateIDNO()));
        tvAlarmType.setText(getStringValue(alarmBean.getAlarmtype()));
        tvAlarmLevel.setText(getStringValue(alarmBean.getAlarmlevel()));
        tvAlarmStatus.setText(getStringValue(alarmBean.getStatus()));

        tvAlarmPosition.setText(getStringValue(alarmBean.getPosition()));

        String uploadtime = alarmBean.getUploadtime();
        if (!TextUtils.isEmpty(uploadtime)) {
            // The upload time is read as epoch milliseconds, so "0" would show the start of 1970.
            Long dataTime = Long.valueOf(uploadtime);
            String time = DateUtil.dateSwitchString(new Date(dataTime));
            tvVehicleCreateTime.setText(time);
        }

        // A speed of "60" shows as "60Km/h"; an empty speed leaves the field blank instead of
        // showing a bare unit.
        String speed = TextUtils.isEmpty(alarmBean.getVehiclespeed()) ? "" : alarmBean.getVehiclespeed() + "Km/h";
        tvVehicleSpeed.setText(speed);
    }

    /**
     * Maps null and "" to "", so setText always receives a non-null string.
     */
    private String getStringValue(final String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        return value;
    }

    @Override
    protected void widgetListener() {
        super.widgetListener();
        ivViewBack.setOnClickListener(this);
        listViewImg.setOnItemClickListener(this);
        listViewVideo.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_view_back:
                finish();
                break;
            default:
                break;
        }
    }


    private void requestData() {
        // With no directory there is nothing to fetch, so both evidence groups are hidden and no
        // dialog is shown.
        if (TextUtils.isEmpty(attachfiledir)) {
            llImgGroup.setVisibility(View.GONE);
            llVideoGroup.setVisibility(View.GONE);
            return;
        }
        showProgressDialog("");
        // The reply arrives in mEvidenceListener, which posts message codes to mHandler.
        // handleMessage closes the dialog.
        AsyncHttpClient.sendRequest(this, mGViewerApp.getServerAddress() + AppConfigs.doWatchEviUrl(attachfiledir), null, mEvidenceListener);
    }

    private void showProgressDialog(String content) {
        // Shows only when not already showing, so repeated calls do not stack dialogs.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.setTv(content);
            progressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Codes that the listener posts and handleMessage switches on.
     */
    private static final int GET_DATA_SUCCESS = 205;
    private static final int GET_DATA_FAIL = 206;
    private static final int GET_NULL_IMAGE = 207;
    private static final int GET_NULL_VIDEO = 208;

    private AbstractAsyncResponseListener mEvidenceListener = new AbstractAsyncResponseListener() {

        @Override
        protected void onSuccess(JSONObject response) {
            try {
                if (!isFinishing()) {
                    Log.e(TAG, "onSuccess: " + response.toString());
                    Gson gson = new Gson();

                    String picRequestResult = null;
                    // A reply without "result" counts as a failure and hides both groups.
                    if (response.has("result"))
                        picRequestResult = response.getString("result");
                    else {
                        mHandler.sendEmptyMessage(GET_DATA_FAIL);
                        return;
                    }
                    // Only the string "0" means success; any other value, or an empty one, is
                    // treated as failure.
                    if (!StringUtils.isEmpty(picRequestResult) && picRequestResult.equals("0")) {
                        //请求成功
                        if (!response.has("image"))
                            mHandler.sendEmptyMessage(GET_NULL_IMAGE);
                        if (!response.has("video"))
                            mHandler.sendEmptyMessage(GET_NULL_VIDEO);

                        // optJSONArray gives null when the key is absent, so a missing array only
                        // hides its own group. Each element is cast to String; any other type ends
                        // in the catch.
                        JSONArray picArray = response.optJSONArray("image");
                        if (picArray == null || picArray.length() == 0)
                            mHandler.sendEmptyMessage(GET_NULL_IMAGE);
                        for (int i = 0; picArray != null && i < picArray.length(); i++) {
                            String eviEntity = (String) picArray.get(i);
                            picEntityList.add(eviEntity);
                        }
                        JSONArray videoArray = response.optJSONArray("video");
                        if (videoArray == null || videoArray.length() == 0)
                            mHandler.sendEmptyMessage(GET_NULL_VIDEO);
                        for (int i = 0; videoArray != null && i < videoArray.length(); i++) {
                            String eviEntity = (String) videoArray.get(i);
                            videoEntityList.add(eviEntity);
                        }

                        // Posted after any null codes, so for {"result":"0","image":["a"]} the
                        // handler first hides the video group twice, then refreshes both lists
                        // with one picture shown.
                        mHandler.sendEmptyMessage(GET_DATA_SUCCESS);
                    } else {
                        mHandler.sendEmptyMessage(GET_DATA_FAIL);
                    }
                }
            } catch (Exception e) {
                // Any JSON error or non-string element ends here; entries added before the error
                // stay in the lists, but both groups are hidden.
                mHandler.sendEmptyMessage(GET_DATA_FAIL);
                e.printStackTrace();
            }
        }

        @Override
        protected void onFailure(Throwable e) {
            // A reply that arrives while the activity is finishing is dropped, so no code is
            // posted.
            if (!isFinishing())
                mHandler.sendEmptyMessage(GET_DATA_FAIL);
        }
    };

    @Override
    public boolean handleMessage(Message msg) {
        // Runs for every code; after the first dismissal the dialog is no longer showing, so later
        // calls do nothing.
        dismissProgressDialog();
        switch (msg.what) {
            case GET_DATA_SUCCESS:
                picAdapter.notifyDataSetChanged();
                videoAdapter.notifyDataSetChanged();
                break;
            case GET_DATA_FAIL:
                llImgGroup.setVisibility(View.GONE);
                llVideoGroup.setVisibility(View.GONE);
                break;
            case GET_NULL_IMAGE:
                llImgGroup.setVisibility(View.GONE);
                break;
            case GET_NULL_VIDEO:
                llVideoGroup.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        // Unhandled and handled codes alike are passed on to the base class handler.
        return super.handleMessage(msg);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked list view's id selects the list, and position indexes the same list that its
        // adapter displays.
        switch (parent.getId()) {
            case R.id.listView_img:
                start2WatchEviActivity(position, picEntityList);
                break;
            case R.id.listView_video:
                start2WatchEviActivity(position, videoEntityList);
                break;
        }
    }

    private void start2WatchEviActivity(int position, ArrayList<String> evidenceList) {
        String evidenceUrl = evidenceList.get(position);
        // An empty URL opens nothing.
        if (!StringUtils.isEmpty(evidenceUrl)) {
            Intent watchIntent = new Intent(mContext, WatchEviActivity.class);
            watchIntent.putExtra("evidence_url", evidenceUrl);
            startActivity(watchIntent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears pending result codes and then every queued message and callback, so handleMessage
        // does not touch views after destruction.
        mHandler.removeMessages(GET_DATA_SUCCESS);
        mHandler.removeMessages(GET_DATA_FAIL);
        mHandler.removeMessages(GET_NULL_IMAGE);
        mHandler.removeMessages(GET_NULL_VIDEO);

        mHandler.removeCallbacksAndMessages(null);
    }
}
