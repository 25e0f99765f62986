/*
 * Shows a paged list of alarms fetched over HTTP and lets the user mark one alarm as handled or
 * ignored. A search screen returns a device and a time window. That resets paging to page 1,
 * clears the list and calls requestData, whose listener parses the JSON reply, appends AlarmBean
 * rows to alarmInfos and switches between the list and the empty view. Pull-down reloads page 1
 * and pull-up requests the next page; both paths and the failure handler share currentPage. When
 * the adapter reports a handle action through handle(), a dialog choice sets handleFlag and sends
 * a handle request. On success that flag is written into every listed alarm with the same id.
 */
package net.renvonia.cmsv6.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.icarvisions.iCarView.R;

import java.util.ArrayList;

import net.renvonia.cmsv6.adapter.AlarmListAdapter;
import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.base.AppBaseActivity;
import net.renvonia.cmsv6.bean.AlarmBean;
import net.renvonia.cmsv6.util.AppConfigs;
import net.renvonia.cmsv6.util.Constant;
import net.renvonia.cmsv6.view.refresh.PullToRefreshView;
import net.renvonia.cmsv6.view.ui.MessageDialog;
import net.renvonia.cmsv6.view.ui.ProgressDialog;
import net.renvonia.common.http.AbstractAsyncResponseListener;
import net.renvonia.common.http.AsyncHttpClient;
import net.renvonia.common.util.DateUtil;
import net.renvonia.common.util.ToastUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own listener for the title buttons, list taps, pull-to-refresh gestures, the
 * adapter's handle callback and the handle dialog, so all these events land in the methods below.
 */
public class AlarmListActivity extends AppBaseActivity implements View.OnClickListener,
        AlarmListAdapter.OnClickHandleAlarm, AdapterView.OnItemClickListener,
        PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterLoadListener,
        MessageDialog.OnDialogClick {

    private TextView tvViewTitle, tvBlankTip;
    private ImageView ivViewSearch, ivReturn;
    private AlarmListAdapter mAlarmListAdapter;
    private PullToRefreshView pullRefreshView;
    private GViewerApp mGViewerApp;
    private ListView lvViewData;
    private View viewNoMsg;
    private ProgressDialog progressDialog;
    private MessageDialog messageDialog;
    private static final String TAG = "AlarmListActivity";
    /**
     * Rows shown by the list. choseDeviceCode empties it before each fresh search, and each
     * successful page response appends to it.
     */
    private ArrayList<AlarmBean> alarmInfos = new ArrayList<>();

    //告警搜索信息
    private String begTimes = "00:00:00";
    private String endTimes = "23:59:59";
    /**
     * Empty until the search screen returns a device, and requestData sends whatever value is held
     * here. With the time defaults above, a request spans the whole day.
     */
    private String devIdno = "";
    //告警请求页
    private int currentPage = 1;
    //当前处理的告警
    private AlarmBean alarmBean;
    //正在处理的告警
    private AlarmBean handleAlarmBean;

    @Override
    protected int getViewResId() {
        return R.layout.activity_alarm_list;
    }

    @Override
    protected void init() {
        initView();
    }

    private void initView() {
        mGViewerApp = (GViewerApp) getApplication();
        tvViewTitle = (TextView) findViewById(R.id.tv_view_title);
        ivViewSearch = (ImageView) findViewById(R.id.iv_view_search);
        ivReturn = (ImageView) findViewById(R.id.iv_view_back);
        pullRefreshView = (PullToRefreshView) findViewById(R.id.pull_refresh_view);
        lvViewData = (ListView) findViewById(R.id.lv_view_data);
        viewNoMsg = findViewById(R.id.view_no_msg);
        tvBlankTip = (TextView) findViewById(R.id.tv_blank_tip);
        progressDialog = new ProgressDialog(this);

        pullRefreshView.getHeaderView().setHeaderProgressBarDrawable(getResources().getDrawable(R.drawable.progress_circular));
        pullRefreshView.getFooterView().setFooterProgressBarDrawable(getResources().getDrawable(R.drawable.progress_circular));

        tvViewTitle.setText(R.string.title_activity_alarm_list);
        ivViewSearch.setVisibility(View.VISIBLE);

        // The empty view first asks the user to search; alarmListFail later swaps this text for
        // the no-data message.
        tvBlankTip.setText(R.string.playback_search_first);
        // alarmInfos is passed to the adapter, and the code below changes this list and then calls
        // notifyDataSetChanged to refresh the rows.
        mAlarmListAdapter = new AlarmListAdapter(mContext, alarmInfos);
        lvViewData.setAdapter(mAlarmListAdapter);
    }

    @Override
    protected void widgetListener() {
        super.widgetListener();
        pullRefreshView.setOnHeaderRefreshListener(this);
        pullRefreshView.setOnFooterLoadListener(this);
        ivViewSearch.setOnClickListener(this);
        ivReturn.setOnClickListener(this);
        // The adapter calls back into handle() with the alarm the user wants to process.
        mAlarmListAdapter.setOnDialogClickListener(this);
        lvViewData.setOnItemClickListener(this);
    }

    /**
     * 显示进度框
     *
     * @param string 提示语
     */
    private void showProgressDialog(String string) {
        // If the dialog is already up, the new text is dropped and the existing dialog stays as it
        // is.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.setTv(string);
            progressDialog.show();
        }
    }

    /**
     * 取消进度框
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.iv_view_back:
                finish();
                break;
            case R.id.iv_view_search:
                //选择设备
                intent = new Intent(AlarmListActivity.this, TrackSearchActivity.class);
                intent.putExtra("intent_title_key", getString(R.string.title_activity_alarm_search));
                // Request code 0 is not checked in onActivityResult; only the result code decides
                // what happens.
                startActivityForResult(intent, 0);
                break;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelling the search leaves the list and search values as they were. An OK result
        // restarts from page 1 with the new device and times.
        if (resultCode == Activity.RESULT_OK) {
            currentPage = 1;
            begTimes = data.getStringExtra("begTimes");
            endTimes = data.getStringExtra("endTimes");
            devIdno = data.getStringExtra("devIdno");
            choseDeviceCode();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Each code is routed to the same handlers the HTTP listeners call directly, and the
        // message is then also passed to the base class.
        switch (msg.what) {
            case Constant.REQUEST_CHOSE_DEVICE_CODE:
                choseDeviceCode();
                break;
            case Constant.RESULT_AlARM_LIST_SUCCESS:
                alarmListSuccess();
                break;
            case Constant.RESULT_AlARM_LIST_FAIL:
                alarmListFail();
                handleAlarmSuccess();
                break;
            case Constant.RESULT_HANDLE_ALARM_SUCCESS:
                handleAlarmSuccess();
                break;
            case Constant.RESULT_HANDLE_ALARM_FAIL:
                handleAlarmFail();
                break;
            case Constant.RESULT_HANDLE_RESULT_SUCCESS:
                handleResultSuccess();
                break;
        }
        return super.handleMessage(msg);
    }

    private void handleResultSuccess() {
        // Stops both the pull-down and pull-up spinners. The list listener calls this first on
        // every success reply, whatever the reply holds.
        pullRefreshView.onHeaderRefreshFinish();
        pullRefreshView.onFooterLoadFinish();
    }

    private void handleAlarmFail() {
        dismissProgressDialog();
        ToastUtil.showToast(mContext, getString(R.string.string_processing_failure));
    }

    /**
     * 处理告警成功
     */
    private void handleAlarmSuccess() {
        // Matches by id rather than object identity, so each listed alarm whose id equals the
        // handled one takes the flag chosen in the dialog.
        for (AlarmBean alarmBean : alarmInfos) {
            if (alarmBean.getId().equals(handleAlarmBean.getId())) {
                alarmBean.setHandleflag(handleFlag);
            }
        }
        dismissProgressDialog();
        mAlarmListAdapter.notifyDataSetChanged();
    }

    /**
     * 请求告警列表失败
     */
    private void alarmListFail() {
        dismissProgressDialog();
        // A later page that fails keeps the alarms already shown, and the footer asks for the
        // same page again next time.
        if (currentPage > 1) {
            currentPage -= 1;
            return;
        }
        // On page 1 nothing is listed, so the empty view replaces the refresh view and shows the
        // no-data text.
        viewNoMsg.setVisibility(View.VISIBLE);
        pullRefreshView.setVisibility(View.GONE);
        tvBlankTip.setText(R.string.string_no_data);
        mAlarmListAdapter.notifyDataSetChanged();
    }

    /**
     * 请求告警列表成功
     */
    private void alarmListSuccess() {
        dismissProgressDialog();
        // Undoes an earlier empty view so the list is visible again.
        viewNoMsg.setVisibility(View.GONE);
        pullRefreshView.setVisibility(View.VISIBLE);
        mAlarmListAdapter.notifyDataSetChanged();
    }

    private void choseDeviceCode() {
        // Clearing first makes the requested page the whole list. Callers set currentPage before
        // calling, and a REQUEST_CHOSE_DEVICE_CODE message reloads whatever page is current.
        alarmInfos.clear();
        mAlarmListAdapter.notifyDataSetChanged();
        requestData(currentPage);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeMessages(Constant.RESULT_AlARM_LIST_SUCCESS);
        mHandler.removeMessages(Constant.RESULT_AlARM_LIST_FAIL);
        // Passing null removes every pending callback and message from mHandler, so no queued
        // result is handled after destruction.
        mHandler.removeCallbacksAndMessages(null);

    }


    /**
     * onConfirm or onCancel writes this just before the handle request, and handleAlarmSuccess
     * reads it when the reply arrives.
     */
    private String handleFlag = Constant.STATE_WAIT_HANDLE;//当前处理的类型

    /**
     * 告警列表请求
     */
    protected void requestData(int page) {
        showProgressDialog(getString(R.string.loading));
        // The day comes from the app's track date, not from the search screen, which supplies only
        // the times.
        String dateStr = DateUtil.dateSwitchDateString(mGViewerApp.getTrackDate().getTime());
        // Each bound is the date, an encoded space and a time, so with the defaults the window
        // runs from 00:00:00 to 23:59:59 of that day.
        String url = mGViewerApp.getServerAddress() + AppConfigs.getAlarmListUrl(devIdno, dateStr + "%20" + begTimes, dateStr + "%20" + endTimes, page);

        Log.e(TAG, "requestData: url = " + url);
        AsyncHttpClient.sendRequest(AlarmListActivity.this, url, null, mAlarmListListener);
    }

    //告警列表请求监听
    private AbstractAsyncResponseListener mAlarmListListener = new AbstractAsyncResponseListener() {

        @Override
        protected void onSuccess(JSONObject response) {
            // Spinners stop before parsing, so they end even when the reply is rejected below.
            handleResultSuccess();
            try {
                // Skips all list work once the activity is finishing.
                if (!isFinishing()) {
                    Log.e(TAG, "mAlarmListListener  onSuccess: " + response.toString());
                    Gson gson = new Gson();
                    if (response.has("result")) {
                        String result = response.getString("result");
                        // Only a result of "0" counts as success. Any other value, a missing
                        // result or a missing list goes to alarmListFail.
                        if (!StringUtils.isEmpty(result) && result.equals("0")) {
                            if (response.has("list")) {
                                JSONArray jsonArray = response.getJSONArray("list");

                                // An empty first page is the no-data case: alarmListFail shows the
                                // empty view, and alarmListSuccess is never reached.
                                if (currentPage == 1 && jsonArray.length() == 0) {
                                    alarmListFail();
                                    return;
                                }

                                // Example: pulling up from page 2 sets currentPage to 3. If page 3
                                // comes back empty, loading more is switched off and currentPage
                                // stays 3; any non-empty page switches it back on.
                                if (currentPage > 1 && jsonArray.length() == 0) {
                                    pullRefreshView.setLoadMoreEnable(false);
                                } else {
                                    pullRefreshView.setLoadMoreEnable(true);
                                }

                                // Rows are appended, so earlier pages stay on screen; Gson maps
                                // each JSON object onto an AlarmBean.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    AlarmBean alarmBean = gson.fromJson(jsonObject.toString(), AlarmBean.class);
                                    alarmInfos.add(alarmBean);
                                }

                                alarmListSuccess();
                            } else {
                                alarmListFail();
                            }

                        } else {
                            alarmListFail();
                        }
                    } else {
                        alarmListFail();
                    }
                }
            } catch (Exception exception) {
                // Any JSON or Gson error ends as a list failure, which on later pages also steps
                // currentPage back.
                alarmListFail();
                exception.printStackTrace();
            }
        }

        @Override
        protected void onFailure(Throwable error) {
            if (!isFinishing()) {
                alarmListFail();
            }
        }
    };

    private AbstractAsyncResponseListener mAlarmHandle = new AbstractAsyncResponseListener() {

        @Override
        protected void onSuccess(JSONObject response) {
            try {
                if (!isFinishing()) {
                    Log.e(TAG, "mAlarmHandle  onSuccess: " + response.toString());
                    if (response.has("result")) {
                        String result = response.getString("result");
                        // Any result other than "0" is reported as a failed handle, as are a
                        // missing result and a parse error.
                        if (result.equals("0")) {
                            handleAlarmSuccess();
                        } else {
                            handleAlarmFail();
                        }
                    } else {
                        handleAlarmFail();
                    }
                }
            } catch (Exception exception) {
                handleAlarmFail();
                exception.printStackTrace();
            }
        }

        @Override
        protected void onFailure(Throwable error) {
            if (!isFinishing()) {
                handleAlarmFail();
            }
        }
    };

    /**
     * 弹出处理方式框
     *
     * @param alarmBean
     */
    @Override
    public void handle(Object alarmBean) {
        // Remembered so that the dialog buttons know which alarm to act on.
        this.alarmBean = (AlarmBean) alarmBean;
        showMsgDialog();
    }

    private void showMsgDialog() {
        // Created once and reused; later calls only reset its texts and listener and show it
        // again.
        if (messageDialog == null) {
            messageDialog = new MessageDialog(this, 0);
        }
        if (messageDialog != null && !messageDialog.isShowing()) {
            messageDialog.setTv(getString(R.string.select_process_method));
            messageDialog.setConfirmTv(getString(R.string.confirm));
            messageDialog.setCancelTv(getString(R.string.Ignore));
            messageDialog.setOnDialogClickListener(this);
            messageDialog.show();
        }
    }

    private void dismissMsgDialog() {
        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.dismiss();
        }
    }

    private void alarmHandle(AlarmBean alarmBean, int type) {
        // Captured when the request is sent, and handleAlarmSuccess matches list rows against this
        // alarm's id.
        this.handleAlarmBean = alarmBean;
        showProgressDialog("");
        // The alarm id, the user id from AppConfigs and the handle type go into the URL built by
        // doAlarmHandleUrl.
        String url = mGViewerApp.getServerAddress() + AppConfigs.doAlarmHandleUrl(alarmBean.getId(), AppConfigs.useid + "", type);

        Log.e(TAG, "alarmHandle: url = " + url);
        AsyncHttpClient.sendRequest(AlarmListActivity.this, url, null, mAlarmHandle);
    }

    /**
     * 告警列表点击事件
     *
     * @param adapterView
     * @param view
     * @param position
     * @param l
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // The tapped alarm is passed whole to AlarmInfoActivity under the key alarmBean.
        AlarmBean alarmBean = alarmInfos.get(position);
        if (alarmBean != null) {
            Intent intent = new Intent(mContext, AlarmInfoActivity.class);
            intent.putExtra("alarmBean", alarmBean);
            startActivity(intent);
        }
    }

    private void reloadFirstPage() {
        // Pull-down always returns to page 1 and clears the list before requesting it.
        currentPage = 1;
        choseDeviceCode();
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        reloadFirstPage();
    }

    @Override
    public void onFooterLoad(PullToRefreshView view) {
        // The page number is advanced before the request, and the current rows are kept because
        // choseDeviceCode is not used here.
        currentPage += 1;
        requestData(currentPage);
    }

    @Override
    public void onConfirm(int type) {
        // Acts only when an alarm with a non-empty id was picked. Confirm marks it as handled and
        // sends type 2, while the Ignore button reaches onCancel and sends type 3.
        if (alarmBean != null && !TextUtils.isEmpty(alarmBean.getId())) {
            handleFlag = Constant.STATE_ALREADY_HANDLE;
            alarmHandle(alarmBean, 2);
        }
    }

    @Override
    public void onCancel() {
        if (alarmBean != null && !TextUtils.isEmpty(alarmBean.getId())) {
            handleFlag = Constant.STATE_IGNORE_HANDLE;
            alarmHandle(alarmBean, 3);
        }
    }
}
