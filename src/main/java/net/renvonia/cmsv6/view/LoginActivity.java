/*
 * Collects account, password and server for login, restores them from shared preferences and
 * offers a popup of past logins read from SQLite. onCreate asks for runtime permissions, then
 * initView fills the fields and copies saved settings into the application object. The login
 * button runs doLogin, which checks the fields, stores them in the application and starts
 * SplashActivity for a result. On success, onActivityResult writes the credentials back to
 * preferences and to the history table and opens MainActivity. Picking a history row reaches click
 * through the CallBack interface, and click copies that row into the fields.
 */
package net.renvonia.cmsv6.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.google.code.microlog4android.config.PropertyConfigurator;
import com.icarvisions.iCarView.R;

import java.util.ArrayList;
import java.util.List;

import net.renvonia.cmsv6.adapter.PopupAdapter;
import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.impl.CallBack;
import net.renvonia.cmsv6.model.UserInfo;
import net.renvonia.cmsv6.sql.SqliteUtils;
import net.renvonia.cmsv6.util.Constant;
import net.renvonia.common.util.BitmapUtil;
import net.renvonia.common.util.Density;

import org.apache.commons.lang.StringUtils;

/**
 * 登录界面
 */
public class LoginActivity extends Activity implements CallBack {
    private static final String TAG = "LoginActivity";
    private EditText mEditTextAccount; // 账号
    private EditText mEditTextPwd; // 密码
    private EditText mEditTextServer; // 主机
    private RelativeLayout mLyLogin; // 登录按钮
    private TextView mTvLogin;
    /**
     * Read from the remember_pwd preference in initView to set up the checkbox; onActivityResult
     * uses its own local read from the checkbox instead.
     */
    private boolean remember;
    /**
     * Read from secure_login in initView; it decides the starting state of the secure-login
     * checkbox and of Constant.isSSL.
     */
    private boolean safetyLogin;
    private CheckBox cbRememberPwd; // 记住密码
    private CheckBox cb_safety_login; // 安全登录
    /**
     * One preferences store holds both the login fields and the app settings. It is opened in
     * onCreate before initView and the checkbox listener read and write it.
     */
    private SharedPreferences mPreferences;
    private ImageView mImgLogo; // logo
    private static final Logger logger = LoggerFactory.getLogger();

    /**
     * 历史登录记录弹出框
     **/
    private ArrayList<UserInfo> list = new ArrayList<UserInfo>();// 历史登录记录
    /**
     * click reads an Integer tag from the row's account view and uses it as an index into list, so
     * the adapter and list must describe the same rows in the same order.
     */
    private PopupAdapter adapter;
    /**
     * Gives access to the login history table: select fills the popup, and isExist, insert and
     * update record each successful login.
     */
    private SqliteUtils saveSql;
    private ImageView iv_show;
    /**
     * Built once by initPopupWindow and only shown or dismissed after that, by showPopupWindow and
     * click.
     */
    private PopupWindow popupWindow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PropertyConfigurator.getConfigurator(this).configure();
        // Must be assigned before initView and addListener run, because both of them use it
        // straight away.
        mPreferences = getSharedPreferences("com.babelstart.cmsv6", Context.MODE_PRIVATE); // 保存登录相关信息
        Density.setDensity(this);
        Density.setDefault(this);
        setContentView(R.layout.login);
        // On API 23 and above the permission request is asynchronous, so initView still runs right
        // away; onRequestPermissionsResult runs it a second time once every permission is granted.
        if (Build.VERSION.SDK_INT >= 23) {
            hasPermision();
        }
        // Any exception during view setup is only printed, which leaves the screen up with
        // whatever had been set up so far.
        try {
            initView();
            addListener();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addListener() {
        cb_safety_login.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Constant.isSSL is shared static state read elsewhere. The choice is also saved
                // so initView can restore it on the next start.
                Constant.isSSL = isChecked;
                mPreferences.edit().putBoolean("secure_login", isChecked).commit();

            }
        });
    }
    /**
     * 初始化View
     */
    private void initView() {
        // initView both binds the widgets and copies stored settings into the application object,
        // so mPreferences must already be set.
        GViewerApp mapApplication = (GViewerApp) getApplication();
        mapApplication.setnmode(mPreferences.getInt("nmode_type", GViewerApp.NMODE_TYPE_MINOR));
        saveSql = new SqliteUtils(this);
        mEditTextAccount = (EditText) findViewById(R.id.login_editview_account);
        mEditTextPwd = (EditText) findViewById(R.id.login_edittext_pwd);
        mEditTextServer = (EditText) findViewById(R.id.login_edittext_server);
        mTvLogin = (TextView) findViewById(R.id.lyLogin_tvSave);
        mLyLogin = (RelativeLayout) findViewById(R.id.lyLogin_lySave);
        cbRememberPwd = (CheckBox) findViewById(R.id.cb_remember_pwd);

        cb_safety_login = (CheckBox) findViewById(R.id.cb_safety_login);

        mLyLogin.setOnClickListener(new LoginClickListener());

        boolean autoConnect = mPreferences.getBoolean("auto_login", true);
        mEditTextAccount.setText(mPreferences.getString("account", ""));
        String pwd = mPreferences.getString("password", "");

        // The password field and the checkbox are filled only when remember_pwd is true and a
        // non-empty password is stored; in every other case the box is cleared and the field left
        // empty.
        remember = mPreferences.getBoolean("remember_pwd", false);
        if (remember) {
            if (!TextUtils.isEmpty(pwd)) {
                mEditTextPwd.setText(pwd);
                cbRememberPwd.setChecked(true);
            } else {
                cbRememberPwd.setChecked(false);
            }
        } else {
            cbRememberPwd.setChecked(false);
        }

        // The secure-login box is checked only when secure_login is true and an account is stored.
        // Only then is Constant.isSSL forced to true; otherwise the flag keeps whatever value it
        // already had.
        safetyLogin = mPreferences.getBoolean("secure_login", false);
        if (safetyLogin) {
            if (!TextUtils.isEmpty(mPreferences.getString("account", ""))) {
                Constant.isSSL = true;
                cb_safety_login.setChecked(true);
            } else {
                cb_safety_login.setChecked(false);
            }
        } else {
            cb_safety_login.setChecked(false);
        }
        String server = mPreferences.getString("server", "");
        mEditTextServer.setText(server);

        // Places each cursor at the end of the restored text.
        mEditTextAccount.setSelection(mPreferences.getString("account", "").length());
        mEditTextServer.setSelection(server.length());

        // Settings come from preferences with these defaults: geo_address true, speed_unit in km
        // and temp_show true. Country, language and the CN flag come from the device locale
        // instead.
        mapApplication.setServer(server);
        mapApplication.setCountry(getResources().getConfiguration().locale.getCountry());
        mapApplication.setLanguage(getResources().getConfiguration().locale.getLanguage());
        mapApplication.setCn(getResources().getConfiguration().locale.getCountry().equals("CN"));
        mapApplication.setGeoAddress(mPreferences.getBoolean("geo_address", true));
        // MGMVS 版本默认不修复GPS偏移
        if (!Constant.isMGMVS) {
            // A stored gps_fix value always wins; only the default changes, being true normally
            // and false when Constant.isMGMVS is set.
            mapApplication.setGpsFix(mPreferences.getBoolean("gps_fix", true));
        } else {
            mapApplication.setGpsFix(mPreferences.getBoolean("gps_fix", false));
        }
        mapApplication.setSpeedUnit(mPreferences.getInt("speed_unit", GViewerApp.SPEED_UNIT_KM));
        mapApplication.setTempShow(mPreferences.getBoolean("temp_show", true));

        mImgLogo = (ImageView) findViewById(R.id.lyLogin_imgLogo);
        // A missing or unreadable logo file leaves the layout's default image, and the error is
        // only printed.
        try {
            Bitmap bm = BitmapUtil.getLocalBitmap(mapApplication.getLogoFile());
            if (bm != null) {
                mImgLogo.setImageBitmap(bm);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!getIntent().getBooleanExtra("auto_login", true)) {
            autoConnect = false;
        }
        if (autoConnect) {
            if (!TextUtils.isEmpty(pwd)) {
            }
        }

        /** 历史登录记录弹出框 **/
        iv_show = (ImageView) findViewById(R.id.iv_show);
        iv_show.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showPopupWindow(v);
            }
        });
        // The popup is built once here, so its rows show the history table as it was when initView
        // ran.
        initPopupWindow(R.layout.popwindow);


    }


    /**
     * Inflates the history layout, loads every stored login from SQLite into list and binds it
     * through PopupAdapter, with this activity as the CallBack. The clear call empties the
     * previous list object, and the reassignment then replaces it with the query result.
     */
    private void initPopupWindow(int id) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(id, null);
        ListView lv = (ListView) contentView.findViewById(R.id.lv_show);
        list.clear();
        list = saveSql.select();
        Log.e("LoginActivity", "list" + list.toString());
        adapter = new PopupAdapter(this, list, this);
        lv.setAdapter(adapter);
        int h = ViewGroup.LayoutParams.WRAP_CONTENT;
        int w = ViewGroup.LayoutParams.MATCH_PARENT;
        // 设置弹出窗体的View和宽高
        popupWindow = new PopupWindow(contentView, w, h);
        // 设置弹出窗体的背景
        ColorDrawable dw = new ColorDrawable(0x00000000);
        // A background drawable, even a transparent one, is set so that touches outside the window
        // can dismiss it.
        popupWindow.setBackgroundDrawable(dw);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
    }

    /**
     * Toggles the popup, so a second tap on the arrow closes the open popup instead of showing it
     * again.
     */
    private void showPopupWindow(View parent) {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            // 以下拉方式显示popupwindow
            popupWindow.showAsDropDown(parent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }


    /**
     * 登录
     */
    protected void doLogin() {
        // Checks run in the order account, password, server and stop at the first empty one with a
        // toast. Account and server are trimmed but the password is not, so a password made only
        // of spaces passes.
        String server, pwd, account;
        server = mEditTextServer.getText().toString().trim();
        pwd = mEditTextPwd.getText().toString();
        account = mEditTextAccount.getText().toString().trim();
        if (account.length() == 0) {
            Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_account_empty), Toast.LENGTH_LONG).show();
            return;
        }
        if (pwd.length() == 0) {
            Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_pwd_empty), Toast.LENGTH_LONG).show();
            return;
        }
        if (server.length() == 0) {
            Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_server_empty), Toast.LENGTH_LONG).show();
            return;
        }
        // The values go into the application object, not into preferences; onActivityResult reads
        // them back from there once the splash screen returns.
        GViewerApp mapApplication = (GViewerApp) getApplication();
        mapApplication.setServer(server);
        mapApplication.setAccount(account);
        mapApplication.setPassword(pwd);

        // The default map type depends on whether the locale country is CN, but a saved map_type
        // preference overrides that default in both cases.
        int mapType = GViewerApp.MAP_TYPE_GOOGLE_ANDROID;
        if (getResources().getConfiguration().locale.getCountry().equals("CN")) {
            mapType = GViewerApp.MAP_TYPE_BAIDU;
        }
        mapType = mPreferences.getInt("map_type", mapType);
        mapApplication.setMapType(mapType);

        Intent intent = new Intent();
        intent.setClass(LoginActivity.this, SplashActivity.class);
        // onActivityResult does not check this request code 1; it acts only on the result code.
        startActivityForResult(intent, 1);
    }

    /**
     * activity跳转回来后的处理
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String savedPwd;
        // On success the credentials come from the application object set in doLogin, not from the
        // edit fields, which may have changed in the meantime.
        if (resultCode == RESULT_OK) {
            /**
             * 保存到sqlite
             * **/
            GViewerApp mapApp = (GViewerApp) getApplication();
            String server, account, pwd;
            server = mapApp.getServer();
            account = mapApp.getAccount();
            pwd = mapApp.getPassword();
            SharedPreferences.Editor edit = mPreferences.edit();
            edit.putBoolean("save_pwd", true);
            edit.putBoolean("auto_login", true);
            edit.putString("server", server);
            edit.putString("account", account);
            // This local hides the field of the same name and reflects the checkbox at the moment
            // the result arrives.
            boolean remember = cbRememberPwd.isChecked();
            // When the box is unchecked, an empty string is stored as the password in both
            // preferences and the history table, so picking that row later fills in an empty
            // password.
            if (remember) {
                edit.putBoolean("remember_pwd", true);
                savedPwd = pwd;
            } else {
                edit.putBoolean("remember_pwd", false);
                savedPwd = "";
            }
            edit.putString("password", savedPwd);

            edit.commit();
            Log.e("LoginActivity", mapApp.getAccount()
                    + " " + mapApp.getServer() + "  "+String.valueOf(remember));

            // History rows are matched on account, stored password and server. For example,
            // logging in again with the same three values updates that row, while a different
            // server inserts a new one.
            if (!saveSql.isExist(mapApp.getAccount(), savedPwd, mapApp.getServer())) {
                // 记录不存在
                Log.e("LoginActivity", " not isExist");
                saveSql.insert(mapApp.getAccount(), savedPwd, mapApp.getServer(), String.valueOf(remember));
            } else {
                saveSql.update(mapApp.getAccount(), savedPwd, mapApp.getServer(), String.valueOf(remember));
                Log.e("LoginActivity", " is isExist");
            }
            Intent intent = new Intent();
            // The server string is passed on as the IP extra, which MainActivity forwards to its
            // monitor and track tabs.
            intent.putExtra("IP", server);
            intent.setClass(this, MainActivity.class);
            startActivity(intent);
            finish();
        } else if (resultCode == RESULT_CANCELED) {
            // A cancel closes the login screen only when the splash screen sent result data; a
            // plain cancel with null data keeps it open for another try.
            if (data != null) {
                finish();
            }
        }

    }

    /**
     * 在ArrayList中查询值为value的索引
     *
     * @param value 查询值
     * @return 找到：返回索引；-1:未查到
     */
    private int findInArrayList(List<String> list, String value) {
        int size = list.size();
        for (int i = 0; i < size; ++i) {
            if (list.get(i).equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 保证顺序的保存字符串在ArrayList中
     *
     * @param value     保存的值
     * @param pref_name 保存的key
     */
    private void saveArrayList(List<String> list, String value, String pref_name) {
        int index = findInArrayList(list, value);
        if (index != -1) {
            list.remove(index);
        }
        list.add(0, value);

        // 保存最新6个
        if (list.size() > 6) {
            while (list.size() > 6) {
                list.remove(list.size() - 1);
            }
        }
        // 保存
        SharedPreferences.Editor editor = mPreferences.edit();
        String joined = StringUtils.join(list, ",");
        editor.putString(pref_name, joined);
        editor.commit();
    }

    /**
     * 登陆事件
     */
    final class LoginClickListener implements
            android.view.View.OnClickListener {
        @Override
        public void onClick(View v) {
            doLogin();
        }
    }

    @Override
    public void click(View v) {
        // Only a view whose own id is tv_account is handled. findViewById on that view returns the
        // view itself, and its tag holds the row index.
        TextView tv_account = (TextView) v.findViewById(R.id.tv_account);
        switch (v.getId()) {
            case R.id.tv_account:
                // Example: a tag of 2 copies the name, password and server of list.get(2) into the
                // fields and moves each cursor to the end of its text.
                int i = (Integer) tv_account.getTag();
                mEditTextAccount.setText(list.get(i).getName());
                mEditTextPwd.setText(list.get(i).getPwd());
                mEditTextServer.setText(list.get(i).getServer());
                mEditTextAccount.setSelection(list.get(i).getName().length());
                mEditTextPwd.setSelection(list.get(i).getPwd().length());
                mEditTextServer.setSelection(list.get(i).getServer().length());
                // Remember was stored as String.valueOf of a boolean, so only the exact text true
                // checks the box.
                if (list.get(i).getRemember().equals("true")) {
                    cbRememberPwd.setChecked(true);
                } else {
                    cbRememberPwd.setChecked(false);
                }
                // The popup closes after a pick; the user still has to tap login.
                popupWindow.dismiss();

                break;

            default:
                break;
        }

    }


    //----------------------------监听权限--------------------------------------------------------------------------------------
    public static final int permissionResult = 1;
    /**
     * 待检测的权限字符串数组
     */
    public static final String[] permission = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
    /**
     * Requests the whole permission array as soon as any one entry is missing, and stops checking
     * at that point.
     */
    public void hasPermision() {//检测是否有权限


        if (Build.VERSION.SDK_INT >= 23) {//只有当位6.0以上才执行权限检测，6.0以下一安装就允许权限
            PackageManager pm = getPackageManager();//初始化权限管理类
            for (String p : permission) {
                boolean hasPermission = (PackageManager.PERMISSION_GRANTED == pm.checkPermission(p, getPackageName())); //判断权限是否已经打开，并将结果保存进boolean值
                if (!hasPermission) { //如果权限没有打开
                    requestPermissions(permission, permissionResult); //则重新去询问权限
                    break;
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {//权限询问的监听
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == permissionResult) {/*  接收的参数分别是 : 请求码，权限字符数组，对应权限操作的执行结果数组 */
            boolean allPermissionOpened = true;/* 循环结果数组，筛选出是否有没有打开的权限 */
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allPermissionOpened = false;
                    break;
                }
            }
            // When every result is granted, initView runs again and rebuilds the fields, history
            // and popup. An empty result array also counts as all granted.
            if (allPermissionOpened) {
                initView();
            }
        }
    }
}
