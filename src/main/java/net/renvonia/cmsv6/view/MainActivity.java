/*
 * Hosts the main tab screen shown after login. It starts the NetClient video client, points it at
 * a directory server taken from the login server, then builds five tabs, each backed by an
 * activity intent, and selects the monitor tab. The intents stay in mTabIntent so switchMonitor,
 * switchPreview and switchTrack can attach a device id and select a tab. A static reference to the
 * live instance is set in onCreate and cleared in onDestroy, which also stops the logo download
 * and uninitializes NetClient. Back asks for confirmation, and orientation changes toggle the tab
 * bar and are broadcast.
 */
package net.renvonia.cmsv6.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.renvonia.gviewer.NetClient;
import com.icarvisions.iCarView.R;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.websocket.WeakHandler;
import net.renvonia.common.util.Density;
import net.renvonia.common.util.HttpMd5FileUtil;

public class MainActivity extends TabActivity {
    public static final String DEV_IDNO = "devIdno";
    private TabHost mTabHost;
    public TabWidget mTabWidget;
    /**
     * Static reference to the current instance. onDestroy clears it only if it still points at
     * that instance, so a newer instance keeps its own reference.
     */
    public static MainActivity mMainActivity;
    private GViewerApp gViewerApp;
    private HttpMd5FileUtil mHttpMd5File;

    /**
     * Indexed by the TAB_INDEX constants and kept after addTab, so device ids can be added to
     * these intents later.
     */
    private Intent[] mTabIntent = new Intent[5];
    private static final int TAB_INDEX_MONITOR = 0;
    private static final int TAB_INDEX_PREVIEW = 1;
    private static final int TAB_INDEX_TRACK = 2;
    private static final int TAB_INDEX_PLAYBACK = 3;
    private static final int TAB_INDEX_SETTING = 4;
    /**
     * Tags passed to newTabSpec; onTabChanged receives them as tab ids.
     */
    private static String TOOLBAR_MONITOR = "monitor";
    private static String TOOLBAR_VIDEO = "video";
    private static String TOOLBAR_TRACK = "track";
    private static String TOOLBAR_PLAYBACK = "playback";
    private static String TOOLBAR_TERMINAL = "terminal";
    private static String TOOLBAR_SETTING = "setting";
    /**
     * Holds the latest back-confirmation dialog so onDestroy can dismiss it.
     */
    private Dialog mBackDialog;
    private WeakHandler<MainActivity> weakHandler = new WeakHandler<MainActivity>(this) {

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Density.setDefaultAppOrientation(this);
        setContentView(R.layout.main);
        // Set before any tab is built, so the tab activities can already reach this instance
        // through the static field.
        mMainActivity = this;
        gViewerApp = (GViewerApp) getApplication();
        gViewerApp.setMainActivity(this);

        mTabHost = getTabHost();
        mTabWidget = getTabWidget();
        mTabHost.setup();

        // NetClient is initialized before SetDirSvr; onDestroy undoes this with UnInitialize.
        NetClient.Initialize();
        String serverAddress = gViewerApp.getServerAddress();
        String videoLanIp = gViewerApp.getVideoLanIp();
        // lan becomes 1 only when both addresses are known and the server address contains the
        // video LAN IP as a substring.
        int lan = 0;
        if (null != serverAddress && null != videoLanIp) {
            if (serverAddress.indexOf(videoLanIp) != -1) {
                lan = 1;
            }
        }
        // With the one-element default the length check below fails, so the video WAN IP is used
        // when no server is set.
        String[] hostAndPort = {"1"};
        if (gViewerApp.getServer() != null && !"".equals(gViewerApp.getServer())) {
            hostAndPort = gViewerApp.getServer().split("\\:");
        }
        // 服务器为 "主机:端口" 时使用其主机作为视频服务器地址
        String wanIp = gViewerApp.getVideoWanIp();
        // A value with no colon, or with more than one, keeps getVideoWanIp. For example,
        // myhost:6605 splits into two parts and myhost becomes wanIp.
        if (hostAndPort.length == 2) {
            wanIp = hostAndPort[0];
        }

        // With no directory host the method returns before any tab is added, a tab is selected or
        // the logo download starts.
        if (wanIp == null || "".equals(wanIp)) return;
        NetClient.SetDirSvr(wanIp, wanIp, gViewerApp.getVideoPort(), lan);
        // Relies on the main layout: the TabHost's first child is a LinearLayout whose second
        // child is the TabWidget used for the indicators.
        LinearLayout tabLayout = (LinearLayout) mTabHost.getChildAt(0);
        TabWidget tabWidget = (TabWidget) tabLayout.getChildAt(1);

        // The server string from LoginActivity; only the monitor and track intents receive it.
        String ip = getIntent().getStringExtra("IP");
        // 视频监控 0
        mTabIntent[TAB_INDEX_MONITOR] = new Intent(this, MonitorActivity.class);
        mTabIntent[TAB_INDEX_MONITOR].putExtra("IP", ip);
        addTab(tabWidget, R.string.toolbar_monitor, R.drawable.toolbar_select_monitor, TOOLBAR_MONITOR,
                mTabIntent[TAB_INDEX_MONITOR]);

        // 视频预览 1
        mTabIntent[TAB_INDEX_PREVIEW] = new Intent(this, PreviewActivity.class);
        addTab(tabWidget, R.string.toolbar_video, R.drawable.toolbar_select_video, TOOLBAR_VIDEO,
                mTabIntent[TAB_INDEX_PREVIEW]);

        // 车辆轨迹 2
        mTabIntent[TAB_INDEX_TRACK] = new Intent(this, TrackPlayActivity.class);
        mTabIntent[TAB_INDEX_TRACK].putExtra("IP", ip);
        addTab(tabWidget, R.string.toolbar_track, R.drawable.toolbar_select_track, TOOLBAR_TRACK,
                mTabIntent[TAB_INDEX_TRACK]);

        // 回放查询 3
        mTabIntent[TAB_INDEX_PLAYBACK] = new Intent(this, PlaybackListActivity.class);
        addTab(tabWidget, R.string.toolbar_playback, R.drawable.toolbar_select_playback, TOOLBAR_PLAYBACK,
                mTabIntent[TAB_INDEX_PLAYBACK]);

        // 设置 4
        mTabIntent[TAB_INDEX_SETTING] = new Intent(this, SettingActivity.class);
        addTab(tabWidget, R.string.toolbar_setting, R.drawable.toolbar_select_more, TOOLBAR_SETTING,
                mTabIntent[TAB_INDEX_SETTING]);


        mTabHost.setOnTabChangedListener(new TabHostChangeListener());
        // 默认监控
        mTabHost.setCurrentTab(TAB_INDEX_MONITOR);

        // Downloads the logo using the logo URL and local paths held by the application, the same
        // logo file LoginActivity loads; stopDown in onDestroy ends the download.
        mHttpMd5File = new HttpMd5FileUtil(gViewerApp.getServerAddress(), gViewerApp.getLogoUrl(),
                gViewerApp.getLogoPath(), gViewerApp.getLogoFile());
        mHttpMd5File.startDown();

    }

    /**
     * 设置视频旋转模式
     *
     * @param direction 参考
     *                  static final int SCREEN_ORIENTATION_BEHIND          = 0x00000003;
     *                  static final int SCREEN_ORIENTATION_FULL_SENSOR     = 0x0000000a;
     *                  static final int SCREEN_ORIENTATION_FULL_USER        = 0x0000000d;
     *                  static final int SCREEN_ORIENTATION_LANDSCAPE        = 0x00000000;
     *                  static final int SCREEN_ORIENTATION_LOCKED           = 0x0000000e;
     *                  static final int SCREEN_ORIENTATION_NOSENSOR         = 0x00000005;
     *                  public static final int SCREEN_ORIENTATION_PORTRAIT         = 0x00000001;
     *                  static final int SCREEN_ORIENTATION_REVERSE_LANDSCAPE = 0x00000008;
     *                  static final int SCREEN_ORIENTATION_REVERSE_PORTRAIT = 0x00000009;
     *                  static final int SCREEN_ORIENTATION_SENSOR            = 0x00000004;
     *                  static final int SCREEN_ORIENTATION_SENSOR_LANDSCAPE  = 0x00000006;
     *                  static final int SCREEN_ORIENTATION_SENSOR_PORTRAIT   = 0x00000007;
     *                  static final int SCREEN_ORIENTATION_UNSPECIFIED        = 0xffffffff;
     *                  static final int SCREEN_ORIENTATION_USER      = 0x00000002;
     */
    public void selectScreentDirection(int direction) {
        //ActivityInfo.SCREEN_ORIENTATION_USER:横竖屏切换
        //ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE：横屏
        //ActivityInfo.SCREEN_ORIENTATION_PORTRAIT：竖屏
        MainActivity.this.setRequestedOrientation(direction);

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing an open dialog here stops its window from outliving the activity.
        if (mBackDialog != null)
            mBackDialog.dismiss();
        if (mHttpMd5File != null)
            mHttpMd5File.stopDown();
        NetClient.UnInitialize();
        if (mMainActivity == this)
            mMainActivity = null;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is caught on key release and consumed, so each release opens the confirmation
        // dialog instead of closing the activity.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) {
            doBackEvent();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A Back press is consumed here as well and also opens the confirmation dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            doBackEvent();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void doBackEvent() {
        // Only OK finishes the activity, while Cancel just closes the dialog. Each call builds a
        // new dialog and replaces mBackDialog.
        mBackDialog = new AlertDialog.Builder(this).setTitle(R.string.exit_title)
                .setMessage(R.string.exit_tip)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setNegativeButton(getString(R.string.cancel), null).create();
        mBackDialog.show();
    }

    public void addTab(TabWidget tabWidget, int labelId, int drawableId, String tag, Intent intent) {
        // Inflating with the widget as parent but without attaching gives the indicator the
        // widget's layout params; the tab host attaches it later through addTab.
        View tab = LayoutInflater.from(this).inflate(R.layout.tab_indicator, tabWidget, false);
        // 0:icon 1:text
        TextView label = (TextView) ((RelativeLayout) tab).getChildAt(1);
        label.setText(labelId);
        ImageView icon = (ImageView) ((RelativeLayout) tab).getChildAt(0);
        icon.setBackgroundResource(drawableId);

        // The tag identifies the tab, and the intent launches its activity when the tab is shown.
        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag);
        tabSpec.setIndicator(tab);
        tabSpec.setContent(intent);
        mTabHost.addTab(tabSpec);
    }

    /**
     * Closes the screen directly, without the confirmation dialog that Back shows.
     */
    public void exit() {
        MainActivity.this.finish();
    }

    final class TabHostChangeListener implements TabHost.OnTabChangeListener {

        @Override
        public void onTabChanged(String tabId) {

        }
    }


    public void switchMonitor(String deviceId) {
        // Adds the device id under DEV_IDNO to the stored monitor intent, then selects that tab;
        // switchPreview and switchTrack follow the same pattern for their tabs.
        mTabIntent[TAB_INDEX_MONITOR].putExtra(MainActivity.DEV_IDNO, deviceId);
        mTabHost.setCurrentTab(TAB_INDEX_MONITOR);
    }


    public void switchPreview(String deviceId) {
        mTabIntent[TAB_INDEX_PREVIEW].putExtra(MainActivity.DEV_IDNO, deviceId);
        mTabHost.setCurrentTab(TAB_INDEX_PREVIEW);
    }


    public void switchTrack(String deviceId) {
        mTabIntent[TAB_INDEX_TRACK].putExtra(MainActivity.DEV_IDNO, deviceId);
        mTabHost.setCurrentTab(TAB_INDEX_TRACK);
    }

    /**
     * 通知当前屏幕方向
     *
     * @param newConfig
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i("MainActivity", "onConfigurationChanged = " + newConfig.orientation);
        // Landscape hides the tab bar so the content gets the whole screen; any other orientation
        // shows it again.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mTabWidget.setVisibility(View.GONE);
        } else {
            mTabWidget.setVisibility(View.VISIBLE);
        }

        // Broadcasts the new orientation under a fixed action string, so any registered receiver
        // can adjust its layout.
        Intent intent = new Intent("yjw_full_preview");
        intent.putExtra("orientation", newConfig.orientation);
        sendBroadcast(intent);

        super.onConfigurationChanged(newConfig);
    }
}
