package net.renvonia.cmsv6.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StorgeUtils {

    /**
     * The app's cache directory on external storage (so the camera app can write photos into
     * it); the internal cache directory when external storage is not available.
     */
    public static File getCacheDirectory(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File dir = context.getExternalCacheDir();
            if (dir != null) {
                return dir;
            }
        }
        return context.getCacheDir();
    }
}
