/*
 * Runs the settings screen: account name, logout, three display toggles, speed unit, stream mode,
 * map type, stop time, version, and links to the driver, alarm and about screens. Each choice is
 * written both to the shared GViewerApp object and to a private SharedPreferences file (stop time
 * goes through SPUtils instead), and then the matching update method redraws its label. onCreate
 * fills the view fields that addListener, the click handlers and onResume later read, so it must
 * finish first. The single-choice dialogs are rebuilt on every tap. The stop-time dialog is
 * created once and reused, and its cancel and confirm ids are handled in this activity's onClick.
 */
package net.renvonia.cmsv6.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.code.microlog4android.config.PropertyConfigurator;
import com.icarvisions.iCarView.R;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.util.Constant;
import net.renvonia.cmsv6.util.SPUtils;
import net.renvonia.cmsv6.view.ui.SettingStopTimeDialog;
import net.renvonia.common.http.AbstractAsyncResponseListener;
import net.renvonia.common.http.AsyncHttpClient;
import net.renvonia.common.util.ToastUtil;

import org.json.JSONObject;

/**
 * 设置
 */
public class SettingActivity extends Activity implements View.OnClickListener {
    private TextView mTvSpeedValue;
    private TextView mTvMapValue;
    private TextView mTvNModeValue;
    private ToggleButton mBtnGeoAddress;
    private ToggleButton mBtnGpsFix;
    private ToggleButton setting_temp_check;
    /**
     * Private preferences file that holds the logout, toggle, speed, stream and map choices, so
     * they are read back from storage the next time they are needed.
     */
    private SharedPreferences mPreferences;

    private LinearLayout ll_function;
    private LinearLayout ll_set_alarm_list;
    private LinearLayout ll_about_us;

    private GViewerApp gViewerApp;

    /**
     * llSetAlarm and ll_set_alarm_list are both looked up from R.id.ll_set_alarm_list, so they
     * hold the same view.
     */
    private LinearLayout ll_set_driver_picture,llSetAlarm;
    /**
     * Each dialog field is read inside its own click listener to dismiss itself, so it must be
     * assigned before the dialog is shown.
     */
    private AlertDialog mDlgUnitSelect,mDlgnModeSelect;
    private AlertDialog mDlgMapSelect;

    private LinearLayout setting_layout_stop_time;
    private TextView setting_stop_time_value;

    /**
     * Created lazily on the first stop-time tap and kept for later taps.
     */
    private SettingStopTimeDialog settingStopTimeDialog;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);

        gViewerApp = (GViewerApp) getActivity().getApplication();

        TextView tvAccount = (TextView) findViewById(R.id.setting_account_value);
        tvAccount.setText(gViewerApp.getAccount());

        PropertyConfigurator.getConfigurator(getActivity()).configure();

        // This file name and MODE_PRIVATE must match wherever else these keys are read, or the
        // saved settings will not be found.
        mPreferences = getActivity().getSharedPreferences("com.babelstart.cmsv6",
                Activity.MODE_PRIVATE);

        // 退出登录设置
        RelativeLayout rlLogout = (RelativeLayout) findViewById(R.id.lyLogin_lyLogout);
        rlLogout.setOnClickListener(new LogoutClickListener());
        // 地址显示设置
        mBtnGeoAddress = (ToggleButton) findViewById(R.id.setting_geoadress_check);
        // The checked state is set before the listener is attached, so loading the stored value
        // does not fire onCheckedChanged and write it back.
        mBtnGeoAddress.setChecked(gViewerApp.isGeoAddress());
        mBtnGeoAddress.setOnCheckedChangeListener(new GeoAddressClickListener());
        // GPS纠偏
        mBtnGpsFix = (ToggleButton) findViewById(R.id.setting_gpsfix_check);
        mBtnGpsFix.setChecked(gViewerApp.getGpsFix());
        mBtnGpsFix.setOnCheckedChangeListener(new GpsFixClickListener());
        // temp show
        setting_temp_check = (ToggleButton) findViewById(R.id.setting_temp_check);
        setting_temp_check.setChecked(gViewerApp.isTempShow());
        setting_temp_check.setOnCheckedChangeListener(new TempShowClickListener());
        // 速度显示
        mTvSpeedValue = (TextView) findViewById(R.id.setting_speed_value);
        // Each label is filled from the current GViewerApp value before its row becomes clickable.
        updateSpeedUnit();
        LinearLayout lySpeed = (LinearLayout) findViewById(R.id.setting_layout_speed);
        lySpeed.setOnClickListener(new SpeedClickListener());

        mTvNModeValue =(TextView)findViewById(R.id.setting_nMode_value);
        updatenMode();
        LinearLayout lyNMode=(LinearLayout) findViewById(R.id.setting_layout_nMode);
        lyNMode.setOnClickListener(new nmodeClickListener());

        // 地图类型显示
        mTvMapValue = (TextView) findViewById(R.id.setting_map_value);
        updateMapType();
        LinearLayout lyMapType = (LinearLayout) findViewById(R.id.setting_layout_maptype);
        lyMapType.setOnClickListener(new MapTypeClickListener());

        // 版本显示
        TextView mTvVerCode = (TextView) findViewById(R.id.setting_version_ver);
        mTvVerCode.setText(GViewerApp.getVerName(getActivity()));
        // initView must come before addListener, because addListener uses the views that initView
        // looks up.
        initView();
        addListener();
    }

    private void initView(){
        ll_set_driver_picture = (LinearLayout) findViewById(R.id.ll_set_driver_picture);
        llSetAlarm = (LinearLayout) findViewById(R.id.ll_set_alarm_list);
        setting_layout_stop_time = (LinearLayout) findViewById(R.id.setting_layout_stop_time);
        setting_stop_time_value = (TextView) findViewById(R.id.setting_stop_time_value);
        ll_about_us = (LinearLayout) findViewById(R.id.ll_about_us);
        ll_function = (LinearLayout) findViewById(R.id.ll_function);
        ll_set_alarm_list = (LinearLayout) findViewById(R.id.ll_set_alarm_list);

        ll_function.setVisibility(View.VISIBLE);
        ll_set_alarm_list.setVisibility(View.VISIBLE);

        // The about row is shown only when Constant.isNFDZ is true. The function and alarm rows
        // are always made visible.
        if (Constant.isNFDZ) {
            ll_about_us.setVisibility(View.VISIBLE);
        } else {
            ll_about_us.setVisibility(View.GONE);
        }
    }
    private void addListener(){
        ll_set_driver_picture.setOnClickListener(this);
        llSetAlarm.setOnClickListener(this);
        ll_about_us.setOnClickListener(this);

        // The stop-time row and the stop-time dialog's buttons all go to this activity's onClick
        // switch.
        setting_layout_stop_time.setOnClickListener(this);
    }


    /**
     * 退出登录监听
     */
    final class LogoutClickListener implements View.OnClickListener {
        /**
         * Clears auto_login and commits it synchronously before anything else, so the next launch
         * will not log in automatically even if the logout request fails.
         */
        public void onClick(View v) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean("auto_login", false);
            editor.commit();

            // The logout URL is the server address with LoginAction_logout.action appended. The
            // response listener ignores both success and failure.
            String url = gViewerApp.getServerAddress() + "LoginAction_logout.action";
            AsyncHttpClient.sendRequest(this, url, null,
                    new LogoutResponseListener());

            Intent intent = new Intent();
            intent.putExtra("auto_login", false);
            intent.setClass(getActivity(), LoginActivity.class);
            getActivity().startActivity(intent);

            // The login screen is started first, then the main activity exits and the vehicle list
            // is cleared.
            gViewerApp.getMainActivity().exit();
            gViewerApp.clearAllVehicle();
        }
    }

    final class LogoutResponseListener extends AbstractAsyncResponseListener {
        protected void onSuccess(JSONObject response) {
        }

        protected void onFailure(Throwable error) {
        }
    }

    @Override
    public void onDestroy() {
        // Cancels requests tagged with this activity before the base class tears it down.
        AsyncHttpClient.cancelRequest(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forces portrait through the static MainActivity instance each time this screen returns
        // to the front.
        MainActivity.mMainActivity.selectScreentDirection(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Refreshed on every resume so the label shows the current value. For example, a stop time
        // of 30 shows as "30 " followed by the R.string.s text.
        setting_stop_time_value.setText(GViewerApp.getStopTime() + " " + getString(R.string.s));
    }

    /**
     * 地址显示监听
     */
    final class GeoAddressClickListener implements CompoundButton.OnCheckedChangeListener {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SharedPreferences.Editor editor = mPreferences.edit();
            // The app-wide flag is set before geoAllVehiAddress runs, and only then is the choice
            // stored under "geo_address".
            gViewerApp.setGeoAddress(isChecked);
            gViewerApp.geoAllVehiAddress();

            editor.putBoolean("geo_address", isChecked);
            editor.commit();
        }
    }

    final class TempShowClickListener implements CompoundButton.OnCheckedChangeListener {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SharedPreferences.Editor editor = mPreferences.edit();
            // Stored under "temp_show". Unlike the address toggle, no vehicle refresh is triggered
            // here.
            gViewerApp.setTempShow(isChecked);

            editor.putBoolean("temp_show", isChecked);
            editor.commit();
        }
    }
    /**
     * GPS 偏移监听
     *
     */
    final class GpsFixClickListener implements CompoundButton.OnCheckedChangeListener {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SharedPreferences.Editor editor = mPreferences.edit();
            // Stored under "gps_fix" after the in-memory value changes.
            gViewerApp.setGpsFix(isChecked);

            editor.putBoolean("gps_fix", isChecked);
            editor.commit();
        }
    }

    /**
     * 速度单位监听
     *
     */
    final class SpeedClickListener implements View.OnClickListener {
        public void onClick(View v) {
            setupSpeedUnit();
        }
    }

    /**
     * 码流监听
     *
     */
    final class nmodeClickListener implements View.OnClickListener {
        public void onClick(View v) {
            setupnMode();
        }
    }
    /**
     * 地图类型监听
     *
     */
    final class MapTypeClickListener implements View.OnClickListener {
        public void onClick(View v) {
            setupMapType();
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. Ids not listed fall to default and do nothing.
        switch (v.getId()){
            case R.id.ll_set_driver_picture:
                startActivity(new Intent(SettingActivity.this,DriverListActivity.class));
                break;

            case R.id.ll_set_alarm_list:
                startActivity(new Intent(SettingActivity.this,AlarmListActivity.class));
                break;
            case R.id.ll_about_us:
                startActivity(new Intent(SettingActivity.this,AboutUsActivity.class));
                break;
            case R.id.setting_layout_stop_time:
                showSettingStopTimeDialog();
                break;
            case R.id.btn_setting_stop_time_cancel:
                dismissSettingStopTimeDialog();

                break;
            case R.id.btn_setting_stop_time_confirm:
                // The dialog is closed before its text is read. The dialog object stays alive, so
                // getSettingTime still returns the typed text.
                dismissSettingStopTimeDialog();

                // Text that is empty or not a whole number keeps the current stop time. The value
                // is saved to "sp_stop_time" before GViewerApp is updated.
                try {
                    SPUtils.set(this,"sp_stop_time",Integer.parseInt(settingStopTimeDialog.getSettingTime()));
                    GViewerApp.setStopTime(Integer.parseInt(settingStopTimeDialog.getSettingTime()));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // Runs whether or not parsing failed. If "45" was entered, the label shows "45 "
                // plus the R.string.s text; if the text was invalid, it shows the old value.
                setting_stop_time_value.setText(GViewerApp.getStopTime() + " " + getString(R.string.s));
                break;
            default:
                break;
        }
    }

    private void showSettingStopTimeDialog(){
        // Creates the dialog once, passing this activity as both constructor arguments, and reuses
        // it afterwards.
        if(settingStopTimeDialog == null)
            settingStopTimeDialog = new SettingStopTimeDialog(this,this);

        // The field is reset to the stored stop time on every open, so text typed before a cancel
        // is discarded.
        settingStopTimeDialog.setSettingTime(GViewerApp.getStopTime()+"");

        // Guards against calling show twice while the dialog is already visible.
        if(!settingStopTimeDialog.isShowing())
            settingStopTimeDialog.show();

    }

    private void dismissSettingStopTimeDialog(){

        // The null check covers a button id arriving before the dialog has ever been created.
        if(settingStopTimeDialog !=null && settingStopTimeDialog.isShowing())
            settingStopTimeDialog.dismiss();
    }

    /**
     * 设置速度
     */
    private void setupSpeedUnit() {
        final Activity act = getActivity();
        AlertDialog.Builder dlg = new AlertDialog.Builder(act);
        dlg.setTitle(R.string.speed_unit_title);
        // Any unit other than SPEED_UNIT_KM preselects the second row (mile). For example, a
        // stored mile unit gives index 1.
        int checkIndex = (gViewerApp.getSpeedUnit() != GViewerApp.SPEED_UNIT_KM) ? 1 : 0;
        dlg.setSingleChoiceItems(new String[]{getString(R.string.speed_unit_km),
                        getString(R.string.speed_unit_mile)}, checkIndex,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This check runs before the unit is changed, so it compares against the
                        // previous value.
                        if (which != gViewerApp.getSpeedUnit()) {
                            ToastUtil.showToast(SettingActivity.this,getString(R.string.change_speed_unit_toast));
                        }
                        // Row 0 maps to km and any other row maps to mile. The result is then
                        // stored under "speed_unit" and the label is redrawn.
                        if (which == 0) {
                            gViewerApp.setSpeedUnit(GViewerApp.SPEED_UNIT_KM);
                        } else {
                            gViewerApp.setSpeedUnit(GViewerApp.SPEED_UNIT_MILE);
                        }
                        SharedPreferences.Editor editor = mPreferences.edit();
                        editor.putInt("speed_unit", gViewerApp.getSpeedUnit());
                        editor.commit();

                        updateSpeedUnit();
                        mDlgUnitSelect.dismiss();
                    }
                });

        // mDlgUnitSelect is assigned here so that the listener above can dismiss it when a row is
        // tapped.
        mDlgUnitSelect = dlg.create();
        mDlgUnitSelect.show();
    }

    /**
     * 码流切换
     */
    private void setupnMode() {
        final Activity act = getActivity();
        AlertDialog.Builder dlg = new AlertDialog.Builder(act);
        dlg.setTitle(R.string.nMode_title);
        // Index 0 (minor stream) is preselected only when the current mode is NMODE_TYPE_MINOR;
        // every other value preselects major.
        int checkIndex = (gViewerApp.getnmode() != GViewerApp.NMODE_TYPE_MINOR) ? 1 : 0;
        dlg.setSingleChoiceItems(new String[]{getString(R.string.nMode_minor_stream),
                        getString(R.string.nMode_major_stream)}, checkIndex,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Row 0 gives minor and any other row gives major. The mode is stored
                        // under "nmode_type" unconditionally.
                        if (which == 0) {
                            gViewerApp.setnmode(GViewerApp.NMODE_TYPE_MINOR);
                        } else {
                            gViewerApp.setnmode(GViewerApp.NMODE_TYPE_MAJOR);
                        }
                        SharedPreferences.Editor editor = mPreferences.edit();
                        editor.putInt("nmode_type", gViewerApp.getnmode());
                        editor.commit();

                        updatenMode();
                        mDlgnModeSelect.dismiss();
                    }
                });
        mDlgnModeSelect = dlg.create();
        mDlgnModeSelect.show();
    }

    /**
     * 地图类型
     */
    private void setupMapType() {
        final Activity act = getActivity();
        AlertDialog.Builder dlg = new AlertDialog.Builder(act);
        dlg.setTitle(R.string.map_type);
        int checkIndex = 0;
        // isMapBaidu is checked before the map type, so if it is true, row 1 is chosen whatever
        // getMapType returns. Otherwise GOOGLE_ANDROID gives row 2 and anything else gives row 0.
        if (gViewerApp.isMapBaidu()) {
            checkIndex = 1;
        } else if (gViewerApp.getMapType() == GViewerApp.MAP_TYPE_GOOGLE_ANDROID) {
            checkIndex = 2;
        }

        dlg.setSingleChoiceItems(new String[]{getString(R.string.map_google),
                        getString(R.string.map_baidu),getString(R.string.map_google_android)}, checkIndex,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The old type is kept so that storage, the label and the toast are
                        // updated only when the choice actually changes. Choosing the current row
                        // just closes the dialog.
                        int oldMapType = gViewerApp.getMapType();
                        if (which == 0) {
                            gViewerApp.setMapType(GViewerApp.MAP_TYPE_GOOGLE);
                        } else if (1==which){
                            gViewerApp.setMapType(GViewerApp.MAP_TYPE_BAIDU);
                        }else if (2==which){
                            gViewerApp.setMapType(GViewerApp.MAP_TYPE_GOOGLE_ANDROID);
                        }

                        if (oldMapType != gViewerApp.getMapType()) {
                            SharedPreferences.Editor editor = mPreferences.edit();
                            editor.putInt("map_type", gViewerApp.getMapType());
                            editor.commit();

                            updateMapType();
                            ToastUtil.showToast(SettingActivity.this,R.string.map_change_tip);
                        }
                        mDlgMapSelect.dismiss();
                    }
                });
        mDlgMapSelect = dlg.create();
        mDlgMapSelect.show();
    }

    protected void updateSpeedUnit() {
        String label = getString(R.string.speed_unit_km);
        // The km label is the default, and any unit other than SPEED_UNIT_KM shows the mile label.
        if (gViewerApp.getSpeedUnit() != GViewerApp.SPEED_UNIT_KM) {
            label = getString(R.string.speed_unit_mile);
        }
        mTvSpeedValue.setText(label);
    }


    protected void updatenMode() {
        String label = getString(R.string.nMode_minor_stream);
        // The initial label is always overwritten: MINOR shows the minor text and every other mode
        // shows major.
        if (gViewerApp.getnmode() == GViewerApp.NMODE_TYPE_MINOR) {
            label = getString(R.string.nMode_minor_stream);
        } else {
            label = getString(R.string.nMode_major_stream);
        }
        mTvNModeValue.setText(label);
    }

    protected void updateMapType() {
        // Baidu is the fallback label for any type that is neither MAP_TYPE_GOOGLE nor
        // MAP_TYPE_GOOGLE_ANDROID.
        String label = getString(R.string.map_baidu);
        if (gViewerApp.getMapType() == GViewerApp.MAP_TYPE_GOOGLE) {
            label = getString(R.string.map_google);
        }else if (gViewerApp.getMapType() == GViewerApp.MAP_TYPE_GOOGLE_ANDROID){
            label = getString(R.string.map_google_android);
        }
        mTvMapValue.setText(label);
    }

    public Activity getActivity() {
        // Returns this activity itself, so every getActivity() call in the class refers to the
        // same instance as SettingActivity.this.
        return SettingActivity.this;
    }
}
