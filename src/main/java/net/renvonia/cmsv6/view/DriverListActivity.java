/*
 * Shows a searchable list of drivers loaded from the server and opens a detail screen for a tapped
 * driver. onCreate looks up the views, wires the listeners and creates the two lists and the
 * adapter. It then shows a progress dialog and requests the list; the response listener appends
 * parsed drivers to driverBeans and signals the handler, which dismisses the dialog and either
 * refreshes the list or shows a failure toast. Typing in the search box is delayed and then
 * filters driverBeans in place, with driverBeansCache keeping the full list while a filter is
 * active.
 */
package net.renvonia.cmsv6.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.icarvisions.iCarView.R;

import java.util.ArrayList;
import java.util.List;

import net.renvonia.cmsv6.adapter.DriverListAdapter;
import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.bean.DriverBean;
import net.renvonia.cmsv6.util.RequestUtil;
import net.renvonia.cmsv6.view.ui.ProgressDialog;
import net.renvonia.common.http.AbstractAsyncResponseListener;
import net.renvonia.common.util.ToastUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class DriverListActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = "DriverListActivity";

    /**
     * Message codes sent by the response listener to handler; they only need to differ from each
     * other within that handler.
     */
    private static final int UPDATE_DRIVERS_LIST_SUCCESS = 10;
    private static final int UPDATE_DRIVERS_LIST_FAIL = 11;

    /**
     * The list the adapter was built with, so filtering replaces its contents rather than the list
     * object, and each change is followed by notifyDataSetChanged.
     */
    private List<DriverBean> driverBeans;
    /**
     * Holds the full driver list while a non-empty filter is in effect and is empty otherwise;
     * filterDriver relies on that empty or non-empty state to tell whether a filter is active.
     */
    private List<DriverBean> driverBeansCache;
    private DriverListAdapter driverListAdapter;
    private EditText et_search_driver;
    private GViewerApp gViewerApp;
    private ListView lv_driver_list;
    private ImageView iv_driver_list_back;
    private TextView tv_driver_list_title;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_list);
        // initView must run first because the listeners and the adapter use the views it looks up;
        // initData must come before the request so the listener has driverBeans to append to.
        initView();
        initListenner();
        initData();
        showProgressDialog("正在加载司机信息...");
        // The result arrives in abstractAsyncResponseListener; the dialog shown just before stays
        // up until the handler receives a success or failure message.
        RequestUtil.getDriverList(this,gViewerApp,abstractAsyncResponseListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending filter runs and load results are dropped, so none of them refresh the adapter or
        // show a dialog or toast after the activity is gone.
        handler.removeCallbacks(filterDriverRunnable);
        handler.removeMessages(UPDATE_DRIVERS_LIST_FAIL);
        handler.removeMessages(UPDATE_DRIVERS_LIST_SUCCESS);
        handler.removeCallbacksAndMessages(null);
    }

    private void initView(){
        tv_driver_list_title = (TextView) findViewById(R.id.tv_driver_list_title);
        et_search_driver = (EditText) findViewById(R.id.et_search_driver);
        lv_driver_list = (ListView) findViewById(R.id.lv_driver_list);
        iv_driver_list_back = (ImageView) findViewById(R.id.iv_driver_list_back);
        progressDialog = new ProgressDialog(this);
        tv_driver_list_title.setText("司机列表");
    }

    private void showProgressDialog(String msg) {
        // Does nothing while the dialog is already showing, so a second call keeps the first
        // message.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.setTv(msg);
            progressDialog.show();
        }

    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void initListenner() {
        iv_driver_list_back.setOnClickListener(this);
        lv_driver_list.setOnItemClickListener(this);
        et_search_driver.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit, including clearing the box, stores the text and restarts the delay.
                if (editable != null) {
                    driverFilter = editable.toString();
                    filterDriverDelayed();
                }
            }
        });
    }

    /**
     * 搜索司机
     */
    private void filterDriverDelayed() {
        // Removing before posting resets the timer: typing "ab" within two seconds cancels the run
        // queued after "a", so filterDriver runs once, 2000 ms after the last keystroke.
        handler.removeCallbacks(filterDriverRunnable);
        handler.postDelayed(filterDriverRunnable, 2000);
    }

    /**
     * Latest search text, read by filterDriver when the delayed run fires rather than when it was
     * queued.
     */
    private String driverFilter = "";

    private Runnable filterDriverRunnable = new Runnable() {
        @Override
        public void run() {
            filterDriver();
        }
    };

    /**
     * 过滤司机
     */
    private void filterDriver() {
        // 过滤条件为空时，从缓存恢复完整列表
        if (driverFilter == null || driverFilter.equals("")) {
            // An empty cache means no filter is active and there is nothing to restore; otherwise
            // the full list goes back and the cache is emptied to mark that no filter is active.
            if (driverBeansCache.size() > 0) {
                driverBeans.clear();
                driverBeans.addAll(driverBeansCache);
                driverBeansCache.clear();
                driverListAdapter.notifyDataSetChanged();
            }
        } else {
            // 首次过滤时将完整列表保存到缓存中，之后始终在缓存中过滤
            if (driverBeansCache.size() == 0) {
                // Filled only on the first filter, so a later filter such as "ab" after "a"
                // searches all drivers, not just the "a" matches.
                driverBeansCache.addAll(driverBeans);
            }
            driverBeans.clear();
            for (int i = 0; i < driverBeansCache.size(); i++) {
                DriverBean driverBean = driverBeansCache.get(i);
                // Case-sensitive substring match on card number or name; for example, filter "12"
                // keeps a driver whose card number is "A123", whatever the name.
                if (driverBean.getCardNO().contains(driverFilter) || driverBean.getName().contains(driverFilter)) {
                    driverBeans.add(driverBean);
                }
            }
            driverListAdapter.notifyDataSetChanged();
        }
    }

    private void initData(){
        driverBeans = new ArrayList<>();
        driverBeansCache = new ArrayList<>();
        gViewerApp = (GViewerApp) getApplication();
        driverListAdapter = new DriverListAdapter(this,driverBeans);
        lv_driver_list.setAdapter(driverListAdapter);
    }

    @Override
    public void onClick(View view) {
        // Only the back arrow is handled; any other view using this listener is ignored.
        switch (view.getId()){
            case R.id.iv_driver_list_back:
                finish();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        switch (adapterView.getId()){
            case R.id.lv_driver_list:
                    // 司机列表点击相应监听，进入司机信息界面
                    Intent intent = new Intent(DriverListActivity.this, DriverInfoActivity.class);
                    // position indexes driverBeans, the list backing the adapter, so the tapped
                    // row maps to the filtered entry.
                    intent.putExtra("info", driverBeans.get(position));
                    startActivity(intent);
                break;
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so messages from the response
     * listener are handled on the UI thread, where the dialog and adapter are touched.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // 更新司机列表成功
                case UPDATE_DRIVERS_LIST_SUCCESS:
                   dismissProgressDialog();
                   // The listener has already appended the drivers to driverBeans; this only tells
                   // the list to redraw them.
                   driverListAdapter.notifyDataSetChanged();
                    break;
                case UPDATE_DRIVERS_LIST_FAIL:
                    dismissProgressDialog();
                    ToastUtil.show(DriverListActivity.this, "加载失败");
                    break;
            }
        }
    };

    private AbstractAsyncResponseListener abstractAsyncResponseListener = new AbstractAsyncResponseListener() {
        @Override
        protected void onSuccess(JSONObject jsonObject) {
            try {
                // A response arriving while the activity is finishing is ignored entirely, so no
                // message is sent and the dialog is not dismissed.
                if (!isFinishing()) {
                    Log.e(TAG, "onSuccess: " + jsonObject.toString());
                    Gson gson = new Gson();
                    // A response without "driverList" counts as a failure; an empty array counts
                    // as a success with no rows.
                    if (jsonObject.has("driverList")) {
                        JSONArray driverListJA = jsonObject.getJSONArray("driverList");
                        DriverBean driverBean;
                        JSONObject driverListJO;
                        for (int i = 0; i < driverListJA.length(); i++) {
                            driverListJO = driverListJA.getJSONObject(i);
                            // Each element is serialized back to text and mapped by Gson onto
                            // DriverBean fields.
                            driverBean = gson.fromJson(driverListJO.toString(), DriverBean.class);
                            driverBeans.add(driverBean);
                        }
                        Log.e(TAG, "onSuccess: driverBeans.size() = " + driverBeans.size());
                        handler.sendEmptyMessage(UPDATE_DRIVERS_LIST_SUCCESS);
                    } else {
                        handler.sendEmptyMessage(UPDATE_DRIVERS_LIST_FAIL);
                    }
                }
            } catch (Exception e) {
                // If parsing stops partway, the drivers appended so far stay in driverBeans; the
                // failure message only dismisses the dialog and shows a toast, without redrawing
                // the list.
                handler.sendEmptyMessage(UPDATE_DRIVERS_LIST_FAIL);
                e.printStackTrace();
            }

        }

        @Override
        protected void onFailure(Throwable throwable) {
            if (!isFinishing()) {
                handler.sendEmptyMessage(UPDATE_DRIVERS_LIST_FAIL);
            }
        }
    };
}
