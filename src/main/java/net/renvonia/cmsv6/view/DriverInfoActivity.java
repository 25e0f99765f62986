/*
 * Shows one driver's details passed in the launching intent and lets the user capture or pick a
 * face photo and upload it for that driver. Tapping the face row checks camera permission, opens a
 * bottom popup, then starts the camera or gallery; onActivityResult compresses the chosen image
 * into driverPath and previews it in an image dialog. Confirming runs a two-stage upload: the
 * image file first, then a form that carries the returned file URL. Every outcome is posted to a
 * shared handler, which shows a toast or a retry dialog. State passes between these steps only
 * through the path, portrait and portraitSource fields.
 */
package net.renvonia.cmsv6.view;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.icarvisions.iCarView.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.bean.DriverBean;
import net.renvonia.cmsv6.callback.RequestCallback;
import net.renvonia.cmsv6.util.AppConfigs;
import net.renvonia.cmsv6.util.CameraUtils;
import net.renvonia.cmsv6.util.CompressImageUtil;
import net.renvonia.cmsv6.util.RequestUtil;
import net.renvonia.cmsv6.view.ui.ImgDialog;
import net.renvonia.cmsv6.view.ui.ProgressDialog;
import net.renvonia.common.http.AbstractAsyncResponseListener;
import net.renvonia.common.http.AsyncHttpClient;
import net.renvonia.common.util.DateUtil;
import net.renvonia.common.util.ToastUtil;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

/**
 * 驾驶员信息
 */
public class DriverInfoActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "DriverInfoActivity";
    /**
     * Message codes shared by the upload callbacks and the handler; they are also removed in
     * onDestroy.
     */
    private static final int UPLOAD_PICTURE_SUCCESS = 100;
    private static final int UPLOAD_PICTURE_FAIL = 101;
    /**
     * Request code for the gallery pick; the camera uses the literal 11, and onActivityResult
     * tells the two apart by these values.
     */
    private static final int OPNE_SYSTEM_DICM_CODE = 13;
    private ImageView iv_driver_list_back;
    private ProgressDialog progressDialog;
    private DriverBean driverBean;
    /**
     * Set before the result comes back: by the camera launch, or by the media query on a gallery
     * result. It is the input to compression.
     */
    private String driverSourcePath = "";//驾驶员信息原图片路径
    /**
     * This compressed file is what gets uploaded. It is deleted only after the second upload stage
     * succeeds, so a retry can send it again.
     */
    private String driverPath = "";//驾驶员压缩后的图片路径
    private String imageName = "";
    private TextView tv_driver_list_title;
    private View contentView;
    private Button btn_pop_camera;
    private Button btn_pop_picture;
    private Button btn_pop_cancel;
    private PopupWindow popupWindow;
    private TextView tv_driver_info_name;
    private TextView tv_driver_info_card_number;
    private TextView tv_driver_info_telephone;
    private TextView tv_driver_info_birthplace;
    private TextView tv_driver_info_address;
    private TextView tv_driver_info_licence;
    private TextView tv_driver_info_org_name;
    private TextView tv_driver_info_effective;
    private TextView tv_driver_info_expiration;
    private TextView tv_driver_info_plate_number;
    private TextView tv_driver_info_region;
    private RelativeLayout rl_face_input;
    private ImgDialog imgDialog;
    /**
     * Sent as the "portrait" form field in the second stage. It is replaced only when the first
     * stage's reply contains fileUrl.
     */
    private String portrait = "";//上传图片后返回的地址
    /**
     * Sent as the "portraitSource" form field; set in onActivityResult according to where the
     * image came from.
     */
    private int portraitSource = 0;//相机:0，本地图库:1

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_info);

        // initView must run first, because initData writes into the views it looks up.
        initView();
        initData();
        initListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeMessages(UPLOAD_PICTURE_SUCCESS);
        handler.removeMessages(UPLOAD_PICTURE_FAIL);
        // Clears every pending message as well; a success or failure posted after the screen
        // closes is dropped by the handler, so no toast or retry dialog opens on a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null);
    }

    private LinearLayout ll_driver_info;

    private void initView() {
        iv_driver_list_back = findViewById(R.id.iv_driver_list_back);
        tv_driver_list_title = findViewById(R.id.tv_driver_list_title);
        tv_driver_info_name = findViewById(R.id.tv_driver_info_name);
        tv_driver_info_card_number = findViewById(R.id.tv_driver_info_card_number);
        tv_driver_info_telephone = findViewById(R.id.tv_driver_info_telephone);
        tv_driver_info_birthplace = findViewById(R.id.tv_driver_info_birthplace);
        tv_driver_info_address = findViewById(R.id.tv_driver_info_address);
        tv_driver_info_licence = findViewById(R.id.tv_driver_info_licence);
        tv_driver_info_org_name = findViewById(R.id.tv_driver_info_org_name);
        tv_driver_info_effective = findViewById(R.id.tv_driver_info_effective);
        tv_driver_info_expiration = findViewById(R.id.tv_driver_info_expiration);
        tv_driver_info_plate_number = findViewById(R.id.tv_driver_info_plate_number);
        tv_driver_info_region = findViewById(R.id.tv_driver_info_region);
        rl_face_input = findViewById(R.id.rl_face_input);
        ll_driver_info = findViewById(R.id.ll_driver_info);

        // One dialog is created per activity and reused for every upload attempt.
        progressDialog = new ProgressDialog(this);

        tv_driver_list_title.setText("司机信息");
    }

    private GViewerApp gViewerApp;

    private void showProgressDialog(String s) {
        // If the dialog is already showing, the new text is not applied.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.setTv(s);
            progressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void initData() {
        gViewerApp = (GViewerApp) getApplication();
        Intent intent = getIntent();
        // Without an "info" extra the views keep their layout text and driverBean stays null; the
        // camera result then returns before compressing.
        if (null != intent && intent.hasExtra("info")) {
            driverBean = (DriverBean) intent.getSerializableExtra("info");
            // This is the local String overload, so a null field shows as an empty string rather
            // than the text "null".
            tv_driver_info_name.setText(getString(driverBean.getName()));
            tv_driver_info_card_number.setText(getString(driverBean.getCardNO()));
            tv_driver_info_telephone.setText(getString(driverBean.getTelephone()));
            tv_driver_info_birthplace.setText(getString(driverBean.getBirthplace()));
            tv_driver_info_address.setText(getString(driverBean.getAddress()));
            tv_driver_info_licence.setText(getString(driverBean.getLicence()));
            tv_driver_info_org_name.setText(getString(driverBean.getOrgName()));
            tv_driver_info_effective.setText(DateUtil.dateSwitchString(new Date(driverBean.getEffective())));
            tv_driver_info_expiration.setText(DateUtil.dateSwitchString(new Date(driverBean.getExpiration())));
            tv_driver_info_plate_number.setText(getString(driverBean.getPlateIDNO()));
            tv_driver_info_region.setText(getString(driverBean.getRegion()));
        }
    }

    private void initListener() {
        iv_driver_list_back.setOnClickListener(this);
        rl_face_input.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The popup buttons and the image dialog's cancel and confirm ids are also routed to this
        // listener, so one switch drives the whole flow.
        switch (v.getId()) {
            case R.id.iv_driver_list_back:
                finish();
                break;
            case R.id.rl_face_input://人脸录入
                //判断权限
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    if (PackageManager.PERMISSION_GRANTED == ContextCompat
                            .checkSelfPermission(this, Manifest.permission.CAMERA)) {//允许
                        showPopwindow();
                    } else {//拒绝
                        // Request code 102 is matched in onRequestPermissionsResult, which opens
                        // the popup if the user grants access.
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                                102);
                    }
                } else {
                    showPopwindow();
                }
                break;
            case R.id.btn_img_cancel:
                dismissImgDialog();
                break;
            case R.id.btn_img_confirm://上传图片
                uploadDriverImgInfo();
                break;
            case R.id.btn_pop_camera://拍照
                dismissPopupWindow();
                // The returned path is kept because the request-11 result is read from
                // driverSourcePath rather than from the result intent.
                driverSourcePath = CameraUtils.openCamera(this, 11);
                break;
            case R.id.btn_pop_picture://相册
                dismissPopupWindow();
                CameraUtils.openSysDICM(this, OPNE_SYSTEM_DICM_CODE);
                break;
            case R.id.btn_pop_cancel:
                dismissPopupWindow();
                break;
        }
    }

    //上传司机图片
    private void uploadDriverImgInfo() {
        // Stage one of the upload. The progress dialog stays up until the handler receives a
        // success or failure message from either stage.
        dismissImgDialog();
        showProgressDialog("正在上传...");
        final String requestUrl = gViewerApp.getServerAddress() + AppConfigs.getUploadImgUrl();
        // Sends the compressed file; the reply arrives in requestCallback, which starts stage two.
        RequestUtil.getInstance().uploadImage(requestUrl, driverPath, AppConfigs.useid, requestCallback);
    }

    private void dismissPopupWindow() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Handles the stage-one reply. Only a "result" of "0" moves on; any other value, a missing key
     * or unparsable JSON posts a failure.
     */
    private RequestCallback requestCallback = new RequestCallback() {
        @Override
        public void onSuccess(String data) {
            try {
                Log.e(TAG, "onSuccess: " + data);
                JSONObject jsonObject = new JSONObject(data);
                if (jsonObject.has("result")) {
                    if (jsonObject.getString("result").equals("0")) {//成功
                        if (jsonObject.has("fileUrl")) {
                            // If fileUrl is missing, portrait keeps its previous value, which is
                            // "" on the first attempt, and stage two still runs.
                            portrait = jsonObject.getString("fileUrl");
                        }
                        // Chains stage two directly from this callback. The success message is
                        // sent only after the form post also succeeds.
                        uploadDriverInfo();
                    } else {//失败
                        handler.sendEmptyMessage(UPLOAD_PICTURE_FAIL);
                    }
                } else {
                    handler.sendEmptyMessage(UPLOAD_PICTURE_FAIL);
                }
            } catch (Exception e) {
                handler.sendEmptyMessage(UPLOAD_PICTURE_FAIL);
                e.printStackTrace();
            }
        }

        @Override
        public void onError(String errorMsg) {
            Log.e(TAG, "onError: " + errorMsg);
            handler.sendEmptyMessage(UPLOAD_PICTURE_FAIL);
        }
    };

    //上传文件回调
    private RequestCallback uploadImgInfoRequestCallback = new RequestCallback() {
        @Override
        public void onSuccess(String data) {
            Log.e(TAG, "onSuccess: 上传成功 " + data);
            try {
                JSONObject jsonObject = new JSONObject(data);
                if (jsonObject.has("result")) {
                    if (jsonObject.getString("result").equals("0")) {//成功
                        handler.sendEmptyMessage(UPLOAD_PICTURE_SUCCESS);
                        CompressImageUtil.deletePictureFile(driverPath);//删除文件
                    } else {//失败
                        handler.sendEmptyMessage(UPLOAD_PICTURE_FAIL);
                    }
                } else {
                    handler.sendEmptyMessage(UPLOAD_PICTURE_FAIL);
                }
            } catch (Exception e) {
                handler.sendEmptyMessage(UPLOAD_PICTURE_FAIL);
                e.printStackTrace();
            }

        }

        @Override
        public void onError(String errorMsg) {
            Log.i(TAG, "onSuccess: 上传失败  " + errorMsg);
            handler.sendEmptyMessage(UPLOAD_PICTURE_FAIL);
        }
    };

    //上传司机信息
    private void uploadDriverInfo() {
        try {
            final String url = gViewerApp.getServerAddress() + AppConfigs.getUploadImgInfoUrl();

            List<NameValuePair> formFields = new ArrayList<NameValuePair>();
            // Appending "" turns the ID into a string. For example, ID 42 becomes the field id=42.
            formFields.add(new BasicNameValuePair("id", driverBean.getID() + ""));
            formFields.add(new BasicNameValuePair("userId", AppConfigs.useid + ""));
            formFields.add(new BasicNameValuePair("driverName", driverBean.getName()));
            formFields.add(new BasicNameValuePair("portrait", portrait));
            formFields.add(new BasicNameValuePair("portraitSource", portraitSource + ""));
            // The form is encoded as UTF-8 so that driver names in any script survive the POST.
            UrlEncodedFormEntity params = new UrlEncodedFormEntity(formFields,
                    HTTP.UTF_8);

            // The reply goes to upLoadInfoListener, which posts the final success or failure.
            AsyncHttpClient.sendRequest(this, url, params, upLoadInfoListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the stage-two reply with the same "result" equals "0" rule as stage one.
     */
    private AbstractAsyncResponseListener upLoadInfoListener = new AbstractAsyncResponseListener() {
        @Override
        protected void onSuccess(JSONObject data) {
            super.onSuccess(data);
            Log.i(TAG, "onSuccess: " + data.toString());
            try {
                if (data.has("result")) {
                    if (data.getString("result").equals("0")) {//成功
                        handler.sendEmptyMessage(UPLOAD_PICTURE_SUCCESS);
                        // The success message is sent before the local file is deleted. On failure
                        // the file stays, so the retry dialog can upload it again.
                        CompressImageUtil.deletePictureFile(driverPath);//删除文件
                    } else {//失败
                        handler.sendEmptyMessage(UPLOAD_PICTURE_FAIL);
                    }
                } else {
                    handler.sendEmptyMessage(UPLOAD_PICTURE_FAIL);
                }
            } catch (Exception e) {
                handler.sendEmptyMessage(UPLOAD_PICTURE_FAIL);
                e.printStackTrace();
            }
        }

        @Override
        protected void onFailure(Throwable ex) {
            super.onFailure(ex);
            handler.sendEmptyMessage(UPLOAD_PICTURE_FAIL);
        }
    };

    /**
     * Upload callbacks only post message codes here, so the toast and dialog work runs on the
     * thread that created the activity.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Drops late messages once the screen is closing, because showing an AlertDialog on a
            // finished activity would fail.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            switch (msg.what) {
                case UPLOAD_PICTURE_SUCCESS://上传成功
                    ToastUtil.show(DriverInfoActivity.this, "上传成功");
                    dismissProgressDialog();
                    break;
                case UPLOAD_PICTURE_FAIL://上传失败
                    dismissProgressDialog();
                    //失败后询问，是否再次上传
                    AlertDialog.Builder builder = new AlertDialog.Builder(DriverInfoActivity.this);
                    // Cancel just closes the dialog. "上传" restarts from stage one with the same
                    // file. Making it non-cancelable forces one of the two choices.
                    AlertDialog dialog = builder.setMessage("上传失败，是否重新上传").setNegativeButton(getString(R.string.cancel), null)
                            .setPositiveButton("上传", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    uploadDriverImgInfo();
                                }
                            }).setCancelable(false).create();
                    dialog.show();
                    break;
            }
        }
    };

    /**
     * 运行时权限
     *
     * @param requestCode  请求码
     * @param permissions  权限
     * @param grantResults 结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If permission is denied, nothing happens until the user taps the face row again.
        if (requestCode == 102) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //有调用相机权限
                showPopwindow();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 11://相机
                if (resultCode == RESULT_OK) {
                    try {
                        // Without a driver there is no ID to name the compressed file, so no
                        // preview is shown.
                        if (driverBean == null) {
                            return;
                        }
                        // The file name joins the driver ID and the current time from DateUtil.
                        // For ID 42 this gives "42_" followed by the time string, which keeps each
                        // capture distinct.
                        driverPath = CompressImageUtil.saveBitmap(driverSourcePath,
                                driverBean.getID() + "_" + DateUtil.dateSwitchStringEx(new Date()));
                        //压缩完成后，需要删除照相后的原图
                        CompressImageUtil.deletePictureFile(driverSourcePath);//删除文件
                        // Takes the last path segment. For example, "/x/y/42_t.jpg" gives
                        // imageName "42_t.jpg".
                        String[] strings = driverPath.split("/");
                        imageName = strings[strings.length - 1];
                        portraitSource = 0;//相机:0
                        showImgDialog();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

            case OPNE_SYSTEM_DICM_CODE://图库
                // The gallery returns a content Uri, so the file path is read from the MediaStore
                // DATA column of the first row.
                if (resultCode == RESULT_OK && data != null) {
                    Uri uri = data.getData();
                    //通过内容解析者获取图片的路径
                    String[] proj = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
                    cursor.moveToFirst();
                    driverSourcePath = cursor.getString(cursor.getColumnIndex(proj[0]));
                    cursor.close();
                    Log.i(TAG, "onActivityResult: driverSourcePath = " + driverSourcePath);
                    // Unlike the camera branch, the gallery original is not deleted, because it
                    // belongs to the user's gallery.
                    driverPath = CompressImageUtil.saveBitmap(driverSourcePath,
                            driverBean.getID() + "_" + DateUtil.dateSwitchStringEx(new Date()));
                    // When compression yields no path, no preview opens and driverPath stays null.
                    if (driverPath == null) {
                        break;
                    }
                    String[] strings = driverPath.split("/");
                    imageName = strings[strings.length - 1];
                    portraitSource = 1;//本地图库:1
                    showImgDialog();
                }
                break;
        }
    }

    private void showImgDialog() {
        // The dialog is built only on first use; each call loads the current picture into it.
        if (imgDialog == null) {
            imgDialog = new ImgDialog(this, this);
            imgDialog.setButtonCancleText(getString(R.string.cancel));
            imgDialog.setButtonConfirmText("提交");
            imgDialog.setTv("人脸录入");
        }
        // The picture is loaded before show(), so a reused dialog never shows the previous image.
        showImg();
        if (imgDialog != null && !imgDialog.isShowing()) {
            imgDialog.show();
        }
    }

    /**
     * 显示图片
     */
    private void showImg() {
        Log.i(TAG, "showImg: driverPath = " + driverPath);
        File file = new File(driverPath);
        // Shows the placeholder while decoding and the error image if the file cannot be read.
        Glide.with(this).load(file).apply(new RequestOptions().error(R.drawable.img_fail).placeholder(R.drawable.img_loading)).into(imgDialog.getImageView());
    }

    private void dismissImgDialog() {
        if (null != imgDialog && imgDialog.isShowing()) {
            imgDialog.dismiss();
        }
    }

    /**
     * 显示PopupWindow
     */
    private void showPopwindow() {
        // The content view is inflated once, and its buttons report back to onClick.
        if (contentView == null) {
            contentView = LayoutInflater.from(this).inflate(R.layout.popwindowlayout, null);
            btn_pop_camera = contentView.findViewById(R.id.btn_pop_camera);
            btn_pop_picture = contentView.findViewById(R.id.btn_pop_picture);
            btn_pop_cancel = contentView.findViewById(R.id.btn_pop_cancel);
            btn_pop_camera.setOnClickListener(this);
            btn_pop_picture.setOnClickListener(this);
            btn_pop_cancel.setOnClickListener(this);
        }

        if (popupWindow == null) {
            // The popup spans the screen width and is only as tall as its content. It is created
            // once and reused.
            popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // 使其聚集 获取焦点
            popupWindow.setFocusable(true);
            // A background drawable is set so that outside touches can dismiss the popup along
            // with setOutsideTouchable.
            ColorDrawable dw = new ColorDrawable(0xb0000000);
            popupWindow.setBackgroundDrawable(dw);// 设置背景
            // 设置点击窗口外边窗口消失
            popupWindow.setOutsideTouchable(true);
            // 设置此参数获得焦点 否则无法点击
            popupWindow.setTouchable(true);
            popupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
        }
        if (popupWindow != null && !popupWindow.isShowing()) {
            // The view passed here only supplies the window token; Gravity.BOTTOM places the popup
            // at the screen bottom.
            popupWindow.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open popup and consumes the key; otherwise the default handling finishes
        // the activity.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Overloads Activity.getString(int) for String arguments. Calls such as
     * getString(R.string.cancel) still reach the resource version.
     */
    private String getString(String s) {
        if (s == null) {
            return "";
        }
        return s;
    }


}
