/*
 * Holds constants shared by the alarm, evidence and login screens: JSON field names, Intent and
 * SharedPreferences keys, a broadcast action, result codes and feature flags.
 */
package net.renvonia.cmsv6.util;

public class Constant {
    public static final String IMAGE_FIELD = "image"; //报警联动图片
    public static final String VIDEO_FIELD = "video"; //报警联动视频
    public static final String LIST_FIELD = "list";
    public static final String RESULT_FIELD = "result";
    /**
     * The result code is compared as the String "0", not as a number.
     */
    public static final String RESULT_SUCCESS_CODE = "0";
    //广播
    public static final String FILTER_PREVIEW_ACTION = "yjw_full_preview";

    public static final String INTENT_EVIDENCE_URL_KEY = "evidence_url";

    public static final String INTENT_ORIENTATION_KEY = "orientation";

    public static final String INTENT_RESULT_KEY = "alarmBean";

    /**
     * The request and result codes are distinct ints, 100 and then 201 to 211, so handlers can
     * switch on them without clashes.
     */
    public static final int REQUEST_CHOSE_DEVICE_CODE = 100;

    public static final int RESULT_AlARM_LIST_SUCCESS = 201;
    public static final int RESULT_AlARM_LIST_FAIL = 202;

    public static final int RESULT_DOWNLOAD_EVI_SUCCESS = 203;
    public static final int RESULT_DOWNLOAD_EVI_FAIL = 204;
    public static final int RESULT_EVIDENCE_LIST_SUCCESS = 205;
    public static final int RESULT_EVIDENCE_LIST_FAIL = 206;
    public static final int RESULT_EVIDENCE_IMG_LIST_FAIL = 207;
    public static final int RESULT_EVIDENCE_VIDEO_LIST_FAIL = 208;

    public static final int RESULT_HANDLE_ALARM_SUCCESS = 209;
    public static final int RESULT_HANDLE_ALARM_FAIL = 210;
    public static final int RESULT_HANDLE_RESULT_SUCCESS = 211;
    /** SharedPreferences key */
    public static final String SP_STOP_TIME = "sp_stop_time";

    /**
     * Handling states are Strings, with "1" waiting, "2" handled and "3" ignored, which matches
     * how they are compared against server values.
     */
    public static final String STATE_ALREADY_HANDLE = "2"; //已处理
    public static final String STATE_WAIT_HANDLE = "1"; //待处理
    public static final String STATE_IGNORE_HANDLE = "3"; //忽略

    /**
     * These final booleans are compile-time constants inlined into callers, so changing one needs
     * a rebuild of its users; the non-final flags below can change at runtime.
     */
    public static final boolean isALARM = true; // 是否开启报警联动
    public static final boolean isZQZTC = false;
    public static final boolean isInspect = false; // 是否是巡检

    public static boolean isNFDZ = false;
    public static boolean isSSL = false; // 是否使用ssl
    public static boolean isMGMVS = true;

}
