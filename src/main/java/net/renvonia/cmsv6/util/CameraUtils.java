/*
 * Starts the system camera or gallery so the calling activity gets a result under requestCode.
 * When external storage is mounted, openCamera names a timestamped .png in the cache directory and
 * hands that target to the camera, as a file Uri before Android N and as a MediaStore insert
 * carrying the path on later versions. The path it returns is where the caller should look for the
 * photo once the result arrives.
 */
package net.renvonia.cmsv6.util;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.icarvisions.iCarView.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 相机工具类
 */
public class CameraUtils {

    public static String openCamera(Activity context, int requestCode) {
        String path = null;
        Intent intent = new Intent(
                android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        if (hasSdcard()) {
            // 实例化一个日期类
            SimpleDateFormat format = new SimpleDateFormat(
                    "yyyy-MM-dd-HH-mm-ss");
            String now = format.format(new Date());
            // Names have one-second resolution, so two captures within the same second share a
            // file name and the older file is deleted just below.
            path = AppConfigs.getImgPath()+"/"+now+".png";
            // 实例化图片文件，参数1为图片的地址，参数2为图片的名称
            File img = new File(AppConfigs.getImgPath(),
                    now + ".png");
            if (img.exists()) {
                img.delete();
            }
            if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.N ){
                // 调用Uri的formFile转换路径，返回图片的固定路径
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(img));
                intent.putExtra("orientation", 0);
            }else{
                ContentValues contentValues = new ContentValues(1);
                contentValues.put(MediaStore.Images.Media.DATA,img.getAbsolutePath());
                // The permission is checked only on this branch; when it is refused, a toast is
                // shown and null is returned without starting the camera.
                if ( ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, R.string.please_open_storage, Toast.LENGTH_SHORT).show();
                    return null;
                }
                Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            }
        }
        // If storage is not mounted, no EXTRA_OUTPUT is set and path is still null, but the camera
        // starts anyway.
        context.startActivityForResult(intent, requestCode);
        return path;

    }
    /**
     * 判断sdcard是否存在
     */
    public static boolean hasSdcard() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts, so read-only or removed storage makes this false.
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * 打开系统图库
     */
    public static void openSysDICM(Activity context, int requestCode) {
        // The chosen image's Uri comes back as the data of the result Intent.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        context.startActivityForResult(intent, requestCode);
    }

}
