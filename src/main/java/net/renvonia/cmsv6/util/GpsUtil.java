/*
 * Turns raw device telemetry into display strings and map marker images: two packed status bit
 * words plus scaled integers for speed, mileage, fuel, temperature, park time and heading.
 * parseStatusInfo is the hub. It decodes the bit words into an alarm-text list, a status-text list
 * and several "1"/"" flags, packed into a six-slot array. parseStatusTip and parseStatusImage read
 * that array to choose a status label or an icon. Some texts pass through insertAlarmStatus, which
 * asks the application's checkAlarmShield which of two lists receives them. Distance and speed
 * formatters read the application's speed-unit setting, where 0 keeps kilometres and any other
 * value divides by 1.6093.
 */
package net.renvonia.cmsv6.util;

import android.app.Application;
import android.util.Log;

import com.icarvisions.iCarView.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.model.DeviceBase;
import net.renvonia.cmsv6.model.DeviceStatus;
import net.renvonia.cmsv6.model.bd808.DeviceStatusInfo;
import net.renvonia.cmsv6.model.bd808.VehicleInfo;

import org.apache.commons.lang.StringUtils;

public class GpsUtil {
    /**
     * Log tag for the two log calls made while decoding status words.
     */
    private static final String TAG = "GpsUtil";
    /**
     * Alarm codes passed to checkAlarmShield.
     */
    static final int GPS_ALARM_TYPE_IN_FENCE = 27;
    static final int GPS_ALARM_TYPE_OUT_FENCE = 28;
    static final int GPS_ALARM_TYPE_IN_FENCE_OVER_SPEED = 29;
    static final int GPS_ALARM_TYPE_OUT_FENCE_OVER_SPEED = 30;
    static final int GPS_ALARM_TYPE_IN_FENCE_LOW_SPEED = 31;
    static final int GPS_ALARM_TYPE_OUT_FENCE_LOW_SPEED = 32;
    static final int GPS_ALARM_TYPE_IN_FENCE_STOP = 33;
    static final int GPS_ALARM_TYPE_OUT_FENCE_STOP = 34;
    static final int GPS_ALARM_TYPE_ACC_ON = 16;
    static final int GPS_ALARM_TYPE_ACC_OFF = 66;
    static final int GPS_ALARM_TYPE_GPS_SIGNAL_LOSS = 18;
    static final int GPS_ALARM_TYPE_GPS_UNENABLE = 45;
    static final int GPS_ALARM_TYPE_SHAKE = 3;
    static final int GPS_ALARM_TYPE_DISK1_NO_EXIST = 39;
    static final int GPS_ALARM_TYPE_DISK2_NO_EXIST = 40;
    static final int GPS_ALARM_TYPE_DOOR_ABNORMAL = 13;
    static final int GPS_ALARM_TYPE_FIRE_LOWLESS = 8;
    static final int GPS_ALARM_TYPE_WRONG_PWD = 7;
    static final int GPS_ALARM_TYPE_DISK_ERROR = 10;
    static final int GPS_ALARM_TYPE_OVERSPEED = 11;
    static final int GPS_ALARM_TYPE_BEYOND_BOUNDS = 12;
    static final int GPS_ALARM_TYPE_PARK_TOO_LONG = 14;
    static final int GPS_ALARM_TYPE_TEMPERATOR = 9;
    static final int GPS_ALARM_TYPE_USEDEFINE = 1;
    static final int GPS_ALARM_TYPE_URGENCY_BUTTON = 2;
    static final int GPS_ALARM_TYPE_VIDEO_LOST = 4;
    static final int GPS_ALARM_TYPE_VIDEO_MASK = 5;
    static final int GPS_ALARM_TYPE_DOOR_OPEN_LAWLESS = 6;
    static final int GPS_ALARM_TYPE_IO_1 = 19;
    static final int GPS_ALARM_TYPE_IO_2 = 20;
    static final int GPS_ALARM_TYPE_IO_3 = 21;
    static final int GPS_ALARM_TYPE_IO_4 = 22;
    static final int GPS_ALARM_TYPE_IO_5 = 23;
    static final int GPS_ALARM_TYPE_IO_6 = 24;
    static final int GPS_ALARM_TYPE_IO_7 = 25;
    static final int GPS_ALARM_TYPE_IO_8 = 26;
    static final int GPS_ALARM_TYPE_IMAGE_UPLOAD = 38;
    static final int GPS_ALARM_TYPE_MOTION = 15;
    static final int GPS_ALARM_TYPE_PANIC = 36;
    static final int GPS_ALARM_TYPE_FIRE = 35;
    static final int GPS_ALARM_TYPE_TASK_FINISHED = 37;
    /**
     * Each END_ code equals its start code plus 50, for example USEDEFINE 1 and END_USEDEFINE 51,
     * IO_1 19 and END_IO_1 69, IN_FENCE 27 and END_IN_FENCE 77. ACC_ON 16 and ACC_OFF 66, and
     * DEV_ONLINE 17 and DEV_DISONLINE 67, are also 50 apart, while GPS_UNENABLE 45 and
     * END_GPS_UNENABLE 85 are 40 apart.
     */
    static final int GPS_ALARM_TYPE_END_MOTION = 65;
    static final int GPS_ALARM_TYPE_END_DOOR_ABNORMAL = 63;
    static final int GPS_ALARM_TYPE_END_BEYOND_BOUNDS = 62;
    static final int GPS_ALARM_TYPE_END_OVERSPEED = 61;
    static final int GPS_ALARM_TYPE_END_DISK_ERROR = 60;
    static final int GPS_ALARM_TYPE_END_TEMPERATOR = 59;
    static final int GPS_ALARM_TYPE_END_FIRE_LOWLESS = 58;
    static final int GPS_ALARM_TYPE_END_WRONG_PWD = 57;
    static final int GPS_ALARM_TYPE_END_DOOR_OPEN_LAWLESS = 56;
    static final int GPS_ALARM_TYPE_END_VIDEO_MASK = 55;
    static final int GPS_ALARM_TYPE_END_VIDEO_LOST = 54;
    static final int GPS_ALARM_TYPE_END_SHAKE = 53;
    static final int GPS_ALARM_TYPE_END_URGENCY_BUTTON = 52;
    static final int GPS_ALARM_TYPE_END_USEDEFINE = 51;
    static final int GPS_ALARM_TYPE_END_IO_1 = 69;
    static final int GPS_ALARM_TYPE_END_IO_2 = 70;
    static final int GPS_ALARM_TYPE_END_IO_3 = 71;
    static final int GPS_ALARM_TYPE_END_IO_4 = 72;
    static final int GPS_ALARM_TYPE_END_IO_5 = 73;
    static final int GPS_ALARM_TYPE_END_IO_6 = 74;
    static final int GPS_ALARM_TYPE_END_IO_7 = 75;
    static final int GPS_ALARM_TYPE_END_IO_8 = 76;
    static final int GPS_ALARM_TYPE_END_PARK_TOO_LONG = 64;
    static final int GPS_ALARM_TYPE_END_GPS_SIGNAL_LOSS = 68;
    static final int GPS_ALARM_TYPE_END_IN_FENCE = 77;
    static final int GPS_ALARM_TYPE_END_OUT_FENCE = 78;
    static final int GPS_ALARM_TYPE_END_IN_FENCE_OVER_SPEED = 79;
    static final int GPS_ALARM_TYPE_END_OUT_FENCE_OVER_SPEED = 80;
    static final int GPS_ALARM_TYPE_END_IN_FENCE_LOW_SPEED = 81;
    static final int GPS_ALARM_TYPE_END_OUT_FENCE_LOW_SPEED = 82;
    static final int GPS_ALARM_TYPE_END_IN_FENCE_STOP = 83;
    static final int GPS_ALARM_TYPE_END_OUT_FENCE_STOP = 84;
    static final int GPS_ALARM_TYPE_END_GPS_UNENABLE = 85;
    static final int GPS_ALARM_TYPE_DEV_ONLINE = 17;
    static final int GPS_ALARM_TYPE_DEV_DISONLINE = 67;
    /**
     * Icon table for marker style 1, indexed [row][column]. parseStatusImage picks the row from
     * the device state: 0 online with nothing flagged, 1 offline, 2 alarm, 3 GPS invalid, 4 parked
     * with ACC on, 5 parked with ACC off. The column is the 0–7 heading sector from getDirection.
     * Each table is six rows of eight entries, so both indexes must stay in those ranges; this
     * table is also the fallback for styles outside 1–10.
     */
    public static final int[][] dev_1_image = new int[][]{{R.drawable.device_1_online_1, R.drawable.device_1_online_2, R.drawable.device_1_online_3, R.drawable.device_1_online_4, R.drawable.device_1_online_5, R.drawable.device_1_online_6, R.drawable.device_1_online_7, R.drawable.device_1_online_8}, {R.drawable.device_1_offline_1, R.drawable.device_1_offline_2, R.drawable.device_1_offline_3, R.drawable.device_1_offline_4, R.drawable.device_1_offline_5, R.drawable.device_1_offline_6, R.drawable.device_1_offline_7, R.drawable.device_1_offline_8}, {R.drawable.device_1_alarm_1, R.drawable.device_1_alarm_2, R.drawable.device_1_alarm_3, R.drawable.device_1_alarm_4, R.drawable.device_1_alarm_5, R.drawable.device_1_alarm_6, R.drawable.device_1_alarm_7, R.drawable.device_1_alarm_8}, {R.drawable.device_1_nogps_1, R.drawable.device_1_nogps_2, R.drawable.device_1_nogps_3, R.drawable.device_1_nogps_4, R.drawable.device_1_nogps_5, R.drawable.device_1_nogps_6, R.drawable.device_1_nogps_7, R.drawable.device_1_nogps_8}, {R.drawable.device_1_stopaccon_1, R.drawable.device_1_stopaccon_2, R.drawable.device_1_stopaccon_3, R.drawable.device_1_stopaccon_4, R.drawable.device_1_stopaccon_5, R.drawable.device_1_stopaccon_6, R.drawable.device_1_stopaccon_7, R.drawable.device_1_stopaccon_8}, {R.drawable.device_1_stopaccoff_1, R.drawable.device_1_stopaccoff_2, R.drawable.device_1_stopaccoff_3, R.drawable.device_1_stopaccoff_4, R.drawable.device_1_stopaccoff_5, R.drawable.device_1_stopaccoff_6, R.drawable.device_1_stopaccoff_7, R.drawable.device_1_stopaccoff_8}};
    /**
     * Styles 2 through 10 use the same six-by-eight layout and are chosen by parseStatusImage from
     * the style number.
     */
    static final int[][] dev_2_image = new int[][]{{R.drawable.device_2_online_1, R.drawable.device_2_online_2, R.drawable.device_2_online_3, R.drawable.device_2_online_4, R.drawable.device_2_online_5, R.drawable.device_2_online_6, R.drawable.device_2_online_7, R.drawable.device_2_online_8}, {R.drawable.device_2_offline_1, R.drawable.device_2_offline_2, R.drawable.device_2_offline_3, R.drawable.device_2_offline_4, R.drawable.device_2_offline_5, R.drawable.device_2_offline_6, R.drawable.device_2_offline_7, R.drawable.device_2_offline_8}, {R.drawable.device_2_alarm_1, R.drawable.device_2_alarm_2, R.drawable.device_2_alarm_3, R.drawable.device_2_alarm_4, R.drawable.device_2_alarm_5, R.drawable.device_2_alarm_6, R.drawable.device_2_alarm_7, R.drawable.device_2_alarm_8}, {R.drawable.device_2_nogps_1, R.drawable.device_2_nogps_2, R.drawable.device_2_nogps_3, R.drawable.device_2_nogps_4, R.drawable.device_2_nogps_5, R.drawable.device_2_nogps_6, R.drawable.device_2_nogps_7, R.drawable.device_2_nogps_8}, {R.drawable.device_2_stopaccon_1, R.drawable.device_2_stopaccon_2, R.drawable.device_2_stopaccon_3, R.drawable.device_2_stopaccon_4, R.drawable.device_2_stopaccon_5, R.drawable.device_2_stopaccon_6, R.drawable.device_2_stopaccon_7, R.drawable.device_2_stopaccon_8}, {R.drawable.device_2_stopaccoff_1, R.drawable.device_2_stopaccoff_2, R.drawable.device_2_stopaccoff_3, R.drawable.device_2_stopaccoff_4, R.drawable.device_2_stopaccoff_5, R.drawable.device_2_stopaccoff_6, R.drawable.device_2_stopaccoff_7, R.drawable.device_2_stopaccoff_8}};
    static final int[][] dev_3_image = new int[][]{{R.drawable.device_3_online_1, R.drawable.device_3_online_2, R.drawable.device_3_online_3, R.drawable.device_3_online_4, R.drawable.device_3_online_5, R.drawable.device_3_online_6, R.drawable.device_3_online_7, R.drawable.device_3_online_8}, {R.drawable.device_3_offline_1, R.drawable.device_3_offline_2, R.drawable.device_3_offline_3, R.drawable.device_3_offline_4, R.drawable.device_3_offline_5, R.drawable.device_3_offline_6, R.drawable.device_3_offline_7, R.drawable.device_3_offline_8}, {R.drawable.device_3_alarm_1, R.drawable.device_3_alarm_2, R.drawable.device_3_alarm_3, R.drawable.device_3_alarm_4, R.drawable.device_3_alarm_5, R.drawable.device_3_alarm_6, R.drawable.device_3_alarm_7, R.drawable.device_3_alarm_8}, {R.drawable.device_3_nogps_1, R.drawable.device_3_nogps_2, R.drawable.device_3_nogps_3, R.drawable.device_3_nogps_4, R.drawable.device_3_nogps_5, R.drawable.device_3_nogps_6, R.drawable.device_3_nogps_7, R.drawable.device_3_nogps_8}, {R.drawable.device_3_stopaccon_1, R.drawable.device_3_stopaccon_2, R.drawable.device_3_stopaccon_3, R.drawable.device_3_stopaccon_4, R.drawable.device_3_stopaccon_5, R.drawable.device_3_stopaccon_6, R.drawable.device_3_stopaccon_7, R.drawable.device_3_stopaccon_8}, {R.drawable.device_3_stopaccoff_1, R.drawable.device_3_stopaccoff_2, R.drawable.device_3_stopaccoff_3, R.drawable.device_3_stopaccoff_4, R.drawable.device_3_stopaccoff_5, R.drawable.device_3_stopaccoff_6, R.drawable.device_3_stopaccoff_7, R.drawable.device_3_stopaccoff_8}};
    static final int[][] dev_4_image = new int[][]{{R.drawable.device_4_online_1, R.drawable.device_4_online_2, R.drawable.device_4_online_3, R.drawable.device_4_online_4, R.drawable.device_4_online_5, R.drawable.device_4_online_6, R.drawable.device_4_online_7, R.drawable.device_4_online_8}, {R.drawable.device_4_offline_1, R.drawable.device_4_offline_2, R.drawable.device_4_offline_3, R.drawable.device_4_offline_4, R.drawable.device_4_offline_5, R.drawable.device_4_offline_6, R.drawable.device_4_offline_7, R.drawable.device_4_offline_8}, {R.drawable.device_4_alarm_1, R.drawable.device_4_alarm_2, R.drawable.device_4_alarm_3, R.drawable.device_4_alarm_4, R.drawable.device_4_alarm_5, R.drawable.device_4_alarm_6, R.drawable.device_4_alarm_7, R.drawable.device_4_alarm_8}, {R.drawable.device_4_nogps_1, R.drawable.device_4_nogps_2, R.drawable.device_4_nogps_3, R.drawable.device_4_nogps_4, R.drawable.device_4_nogps_5, R.drawable.device_4_nogps_6, R.drawable.device_4_nogps_7, R.drawable.device_4_nogps_8}, {R.drawable.device_4_stopaccon_1, R.drawable.device_4_stopaccon_2, R.drawable.device_4_stopaccon_3, R.drawable.device_4_stopaccon_4, R.drawable.device_4_stopaccon_5, R.drawable.device_4_stopaccon_6, R.drawable.device_4_stopaccon_7, R.drawable.device_4_stopaccon_8}, {R.drawable.device_4_stopaccoff_1, R.drawable.device_4_stopaccoff_2, R.drawable.device_4_stopaccoff_3, R.drawable.device_4_stopaccoff_4, R.drawable.device_4_stopaccoff_5, R.drawable.device_4_stopaccoff_6, R.drawable.device_4_stopaccoff_7, R.drawable.device_4_stopaccoff_8}};
    static final int[][] dev_5_image = new int[][]{{R.drawable.device_5_online_1, R.drawable.device_5_online_2, R.drawable.device_5_online_3, R.drawable.device_5_online_4, R.drawable.device_5_online_5, R.drawable.device_5_online_6, R.drawable.device_5_online_7, R.drawable.device_5_online_8}, {R.drawable.device_5_offline_1, R.drawable.device_5_offline_2, R.drawable.device_5_offline_3, R.drawable.device_5_offline_4, R.drawable.device_5_offline_5, R.drawable.device_5_offline_6, R.drawable.device_5_offline_7, R.drawable.device_5_offline_8}, {R.drawable.device_5_alarm_1, R.drawable.device_5_alarm_2, R.drawable.device_5_alarm_3, R.drawable.device_5_alarm_4, R.drawable.device_5_alarm_5, R.drawable.device_5_alarm_6, R.drawable.device_5_alarm_7, R.drawable.device_5_alarm_8}, {R.drawable.device_5_nogps_1, R.drawable.device_5_nogps_2, R.drawable.device_5_nogps_3, R.drawable.device_5_nogps_4, R.drawable.device_5_nogps_5, R.drawable.device_5_nogps_6, R.drawable.device_5_nogps_7, R.drawable.device_5_nogps_8}, {R.drawable.device_5_stopaccon_1, R.drawable.device_5_stopaccon_2, R.drawable.device_5_stopaccon_3, R.drawable.device_5_stopaccon_4, R.drawable.device_5_stopaccon_5, R.drawable.device_5_stopaccon_6, R.drawable.device_5_stopaccon_7, R.drawable.device_5_stopaccon_8}, {R.drawable.device_5_stopaccoff_1, R.drawable.device_5_stopaccoff_2, R.drawable.device_5_stopaccoff_3, R.drawable.device_5_stopaccoff_4, R.drawable.device_5_stopaccoff_5, R.drawable.device_5_stopaccoff_6, R.drawable.device_5_stopaccoff_7, R.drawable.device_5_stopaccoff_8}};
    static final int[][] dev_6_image = new int[][]{{R.drawable.device_6_online_1, R.drawable.device_6_online_2, R.drawable.device_6_online_3, R.drawable.device_6_online_4, R.drawable.device_6_online_5, R.drawable.device_6_online_6, R.drawable.device_6_online_7, R.drawable.device_6_online_8}, {R.drawable.device_6_offline_1, R.drawable.device_6_offline_2, R.drawable.device_6_offline_3, R.drawable.device_6_offline_4, R.drawable.device_6_offline_5, R.drawable.device_6_offline_6, R.drawable.device_6_offline_7, R.drawable.device_6_offline_8}, {R.drawable.device_6_alarm_1, R.drawable.device_6_alarm_2, R.drawable.device_6_alarm_3, R.drawable.device_6_alarm_4, R.drawable.device_6_alarm_5, R.drawable.device_6_alarm_6, R.drawable.device_6_alarm_7, R.drawable.device_6_alarm_8}, {R.drawable.device_6_nogps_1, R.drawable.device_6_nogps_2, R.drawable.device_6_nogps_3, R.drawable.device_6_nogps_4, R.drawable.device_6_nogps_5, R.drawable.device_6_nogps_6, R.drawable.device_6_nogps_7, R.drawable.device_6_nogps_8}, {R.drawable.device_6_stopaccon_1, R.drawable.device_6_stopaccon_2, R.drawable.device_6_stopaccon_3, R.drawable.device_6_stopaccon_4, R.drawable.device_6_stopaccon_5, R.drawable.device_6_stopaccon_6, R.drawable.device_6_stopaccon_7, R.drawable.device_6_stopaccon_8}, {R.drawable.device_6_stopaccoff_1, R.drawable.device_6_stopaccoff_2, R.drawable.device_6_stopaccoff_3, R.drawable.device_6_stopaccoff_4, R.drawable.device_6_stopaccoff_5, R.drawable.device_6_stopaccoff_6, R.drawable.device_6_stopaccoff_7, R.drawable.device_6_stopaccoff_8}};
    static final int[][] dev_7_image = new int[][]{{R.drawable.device_7_online_1, R.drawable.device_7_online_2, R.drawable.device_7_online_3, R.drawable.device_7_online_4, R.drawable.device_7_online_5, R.drawable.device_7_online_6, R.drawable.device_7_online_7, R.drawable.device_7_online_8}, {R.drawable.device_7_offline_1, R.drawable.device_7_offline_2, R.drawable.device_7_offline_3, R.drawable.device_7_offline_4, R.drawable.device_7_offline_5, R.drawable.device_7_offline_6, R.drawable.device_7_offline_7, R.drawable.device_7_offline_8}, {R.drawable.device_7_alarm_1, R.drawable.device_7_alarm_2, R.drawable.device_7_alarm_3, R.drawable.device_7_alarm_4, R.drawable.device_7_alarm_5, R.drawable.device_7_alarm_6, R.drawable.device_7_alarm_7, R.drawable.device_7_alarm_8}, {R.drawable.device_7_nogps_1, R.drawable.device_7_nogps_2, R.drawable.device_7_nogps_3, R.drawable.device_7_nogps_4, R.drawable.device_7_nogps_5, R.drawable.device_7_nogps_6, R.drawable.device_7_nogps_7, R.drawable.device_7_nogps_8}, {R.drawable.device_7_stopaccon_1, R.drawable.device_7_stopaccon_2, R.drawable.device_7_stopaccon_3, R.drawable.device_7_stopaccon_4, R.drawable.device_7_stopaccon_5, R.drawable.device_7_stopaccon_6, R.drawable.device_7_stopaccon_7, R.drawable.device_7_stopaccon_8}, {R.drawable.device_7_stopaccoff_1, R.drawable.device_7_stopaccoff_2, R.drawable.device_7_stopaccoff_3, R.drawable.device_7_stopaccoff_4, R.drawable.device_7_stopaccoff_5, R.drawable.device_7_stopaccoff_6, R.drawable.device_7_stopaccoff_7, R.drawable.device_7_stopaccoff_8}};
    /**
     * Every row of the style 8 table holds the same eight online images, so this style's marker
     * changes only with heading, never with the device state.
     */
    static final int[][] dev_8_image = new int[][]{{R.drawable.device_8_online_1, R.drawable.device_8_online_2, R.drawable.device_8_online_3, R.drawable.device_8_online_4, R.drawable.device_8_online_5, R.drawable.device_8_online_6, R.drawable.device_8_online_7, R.drawable.device_8_online_8}, {R.drawable.device_8_online_1, R.drawable.device_8_online_2, R.drawable.device_8_online_3, R.drawable.device_8_online_4, R.drawable.device_8_online_5, R.drawable.device_8_online_6, R.drawable.device_8_online_7, R.drawable.device_8_online_8}, {R.drawable.device_8_online_1, R.drawable.device_8_online_2, R.drawable.device_8_online_3, R.drawable.device_8_online_4, R.drawable.device_8_online_5, R.drawable.device_8_online_6, R.drawable.device_8_online_7, R.drawable.device_8_online_8}, {R.drawable.device_8_online_1, R.drawable.device_8_online_2, R.drawable.device_8_online_3, R.drawable.device_8_online_4, R.drawable.device_8_online_5, R.drawable.device_8_online_6, R.drawable.device_8_online_7, R.drawable.device_8_online_8}, {R.drawable.device_8_online_1, R.drawable.device_8_online_2, R.drawable.device_8_online_3, R.drawable.device_8_online_4, R.drawable.device_8_online_5, R.drawable.device_8_online_6, R.drawable.device_8_online_7, R.drawable.device_8_online_8}, {R.drawable.device_8_online_1, R.drawable.device_8_online_2, R.drawable.device_8_online_3, R.drawable.device_8_online_4, R.drawable.device_8_online_5, R.drawable.device_8_online_6, R.drawable.device_8_online_7, R.drawable.device_8_online_8}};
    static final int[][] dev_9_image = new int[][]{{R.drawable.device_9_online_1, R.drawable.device_9_online_2, R.drawable.device_9_online_3, R.drawable.device_9_online_4, R.drawable.device_9_online_5, R.drawable.device_9_online_6, R.drawable.device_9_online_7, R.drawable.device_9_online_8}, {R.drawable.device_9_offline_1, R.drawable.device_9_offline_2, R.drawable.device_9_offline_3, R.drawable.device_9_offline_4, R.drawable.device_9_offline_5, R.drawable.device_9_offline_6, R.drawable.device_9_offline_7, R.drawable.device_9_offline_8}, {R.drawable.device_9_alarm_1, R.drawable.device_9_alarm_2, R.drawable.device_9_alarm_3, R.drawable.device_9_alarm_4, R.drawable.device_9_alarm_5, R.drawable.device_9_alarm_6, R.drawable.device_9_alarm_7, R.drawable.device_9_alarm_8}, {R.drawable.device_9_nogps_1, R.drawable.device_9_nogps_2, R.drawable.device_9_nogps_3, R.drawable.device_9_nogps_4, R.drawable.device_9_nogps_5, R.drawable.device_9_nogps_6, R.drawable.device_9_nogps_7, R.drawable.device_9_nogps_8}, {R.drawable.device_9_stopaccon_1, R.drawable.device_9_stopaccon_2, R.drawable.device_9_stopaccon_3, R.drawable.device_9_stopaccon_4, R.drawable.device_9_stopaccon_5, R.drawable.device_9_stopaccon_6, R.drawable.device_9_stopaccon_7, R.drawable.device_9_stopaccon_8}, {R.drawable.device_9_stopaccoff_1, R.drawable.device_9_stopaccoff_2, R.drawable.device_9_stopaccoff_3, R.drawable.device_9_stopaccoff_4, R.drawable.device_9_stopaccoff_5, R.drawable.device_9_stopaccoff_6, R.drawable.device_9_stopaccoff_7, R.drawable.device_9_stopaccoff_8}};
    static final int[][] dev_10_image = new int[][]{{R.drawable.device_10_online_1, R.drawable.device_10_online_2, R.drawable.device_10_online_3, R.drawable.device_10_online_4, R.drawable.device_10_online_5, R.drawable.device_10_online_6, R.drawable.device_10_online_7, R.drawable.device_10_online_8}, {R.drawable.device_10_offline_1, R.drawable.device_10_offline_2, R.drawable.device_10_offline_3, R.drawable.device_10_offline_4, R.drawable.device_10_offline_5, R.drawable.device_10_offline_6, R.drawable.device_10_offline_7, R.drawable.device_10_offline_8}, {R.drawable.device_10_alarm_1, R.drawable.device_10_alarm_2, R.drawable.device_10_alarm_3, R.drawable.device_10_alarm_4, R.drawable.device_10_alarm_5, R.drawable.device_10_alarm_6, R.drawable.device_10_alarm_7, R.drawable.device_10_alarm_8}, {R.drawable.device_10_nogps_1, R.drawable.device_10_nogps_2, R.drawable.device_10_nogps_3, R.drawable.device_10_nogps_4, R.drawable.device_10_nogps_5, R.drawable.device_10_nogps_6, R.drawable.device_10_nogps_7, R.drawable.device_10_nogps_8}, {R.drawable.device_10_stopaccon_1, R.drawable.device_10_stopaccon_2, R.drawable.device_10_stopaccon_3, R.drawable.device_10_stopaccon_4, R.drawable.device_10_stopaccon_5, R.drawable.device_10_stopaccon_6, R.drawable.device_10_stopaccon_7, R.drawable.device_10_stopaccon_8}, {R.drawable.device_10_stopaccoff_1, R.drawable.device_10_stopaccoff_2, R.drawable.device_10_stopaccoff_3, R.drawable.device_10_stopaccoff_4, R.drawable.device_10_stopaccoff_5, R.drawable.device_10_stopaccoff_6, R.drawable.device_10_stopaccoff_7, R.drawable.device_10_stopaccoff_8}};

    /**
     * A device counts only when its status reports online above 0. Device type 3 is then judged by
     * getMapValid above 0, and every other type by bit 0 of status1. A null status, null online
     * value or null map-valid flag all give false, but the device itself must not be null.
     */
    public static boolean isOnlineAndGpsValid(DeviceBase device) {
        boolean bValid = false;
        DeviceStatus status = device.getStatus();
        if(status != null && status.getOnline() != null && status.getOnline() > 0) {
            if(device.getDevType() == 3) {
                if(device.getMapValid() != null && device.getMapValid() > 0) {
                    bValid = true;
                }
            } else {
                bValid = isGpsValid(status.getStatus1());
            }
        }

        return bValid;
    }

    /**
     * Same online test that opens isOnlineAndGpsValid, without any GPS check.
     */
    public static boolean isDeviceOnline(DeviceBase device) {
        DeviceStatus status = device.getStatus();
        return status != null && status.getOnline() != null && status.getOnline() > 0;
    }

    /**
     * Same GPS rule as isOnlineAndGpsValid, without the online test. A null status still gives
     * false even for type 3, whose answer otherwise never looks at the status.
     */
    public static boolean isDeviceGpsValid(DeviceBase device) {
        boolean bValid = false;
        DeviceStatus status = device.getStatus();
        if(status != null) {
            if(device.getDevType() == 3) {
                if(device.getMapValid() != null && device.getMapValid() > 0) {
                    bValid = true;
                }
            } else {
                bValid = isGpsValid(status.getStatus1());
            }
        }

        return bValid;
    }

    /**
     * GPS validity is bit 0 of the first status word: 5 (binary 101) is valid, 4 (binary 100) is
     * not, and null is not.
     */
    public static boolean isGpsValid(Integer status1) {
        return status1 != null && (status1 & 1) == 1;
    }

    /**
     * Treats the value as thousandths and shows one to four decimals with the default locale's
     * separator: 12345 gives "12.345" and 5000 gives "5.0". Null gives an empty string.
     */
    public static String getLiCheng(Integer iLiCheng) {
        if(iLiCheng != null) {
            Double ret = Double.valueOf(iLiCheng / 1000.0D);
            DecimalFormat format = new DecimalFormat("0.0###");
            return format.format(ret);
        } else {
            return "";
        }
    }

    /**
     * Uses the same thousandths scaling, converts to miles when the unit setting is non-zero, then
     * appends the unit label. For example, 16093 in mile mode is 16.093 / 1.6093 = 10.0, shown as
     * "10.0" followed by the mile label. Null gives an empty string with no unit.
     */
    public static String getLiChengString(GViewerApp app, Long iLiCheng) {
        if(iLiCheng != null) {
            Double ret = Double.valueOf(iLiCheng / 1000.0D);
            if(app.getSpeedUnit() != 0) {
                ret /= 1.6093D;
            }

            DecimalFormat format = new DecimalFormat("0.0###");
            return format.format(ret) + getLiChengUnit(app);
        } else {
            return "";
        }
    }

    /**
     * Unit 0 picks the kilometre label and any other value the mile label, matching the conversion
     * rule in getLiChengString.
     */
    public static String getLiChengUnit(GViewerApp app) {
        return app.getSpeedUnit() == 0?app.getString(R.string.gps_licheng_unit_km):app.getString(R.string.gps_licheng_unit_mile);
    }

    /**
     * Treats the value as tenths, converts to miles per hour when the unit setting is non-zero,
     * and formats with US symbols, no grouping and at most three decimals. The remainder by 1000
     * keeps results below 1000. For example, 605 gives "60.5", or "37.594" in mile mode (60.5 /
     * 1.6093), and 12345 gives 1234.5 % 1000, so "234.5". Null gives "0".
     */
    public static String getSpeed(GViewerApp app, Integer iSpeed, Integer status1) {
        if(iSpeed != null) {
            Double ret = Double.valueOf(iSpeed / 10.0D);
            if(app.getSpeedUnit() != 0) {
                ret /= 1.6093D;
            }

            NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);
            numberFormat.setGroupingUsed(false);
            return numberFormat.format(ret % 1000.0D).replace(',', '.');
        } else {
            return "0";
        }
    }

    /**
     * Appends the fixed suffix " km/h" or " mph" rather than a resource string, chosen by the same
     * unit setting getSpeed uses for its conversion.
     */
    public static String getSpeedString(GViewerApp app, Integer iSpeed, Integer status1) {
        return app.getSpeedUnit() == 0?getSpeed(app, iSpeed, status1) + " km/h":getSpeed(app, iSpeed, status1) + " mph";
    }

    /**
     * Returns an empty string unless bit 0 of status1 is set; otherwise it gives the speed and
     * compass text. For example, 605 with heading 90 gives "60.5 (" plus the east string plus ")".
     * The speed part carries no unit.
     */
    public static String getSpeedHuangXiangString(GViewerApp app, Integer iSpeed, Integer status1, Integer iHuangXiang) {
        if(isGpsValid(status1)) {
            String strSpeed = getSpeed(app, iSpeed, status1);
            String strHuangXiang = getHuangXiangString(app, iHuangXiang);
            return strSpeed + " (" + strHuangXiang + ")";
        } else {
            return "";
        }
    }

    /**
     * Treats the value as hundredths with one to three decimals: 1234 gives "12.34" and 500 gives
     * "5.0". The argument is unboxed without a null check, so it must not be null.
     */
    public static String getYouLiang(Integer iYouLiang) {
        Double ret = Double.valueOf(iYouLiang / 100.0D);
        DecimalFormat format = new DecimalFormat("0.0##");
        return format.format(ret);
    }

    public static String getLabelSecond(Application app) {
        return "(" + app.getString(R.string.second) + ")";
    }

    /**
     * Always returns the km/h label; it does not consult the speed-unit setting that
     * getSpeedString uses.
     */
    public static String getSpeedUnit(Application app) {
        return app.getString(R.string.speed_kmPerHour);
    }

    public static String getLabelSpeedUnit(Application app) {
        return app.getString(R.string.speed_labelKmPerHour);
    }

    public static String getLabelLiChengUnit(Application app) {
        return app.getString(R.string.licheng_labelKM);
    }

    /**
     * Treats the value as tenths with one to three decimals: 235 gives "23.5", -5 gives "-0.5",
     * and null gives "0".
     */
    public static String getTemperature(Integer iTemperature) {
        if(iTemperature != null) {
            Double ret = Double.valueOf(iTemperature / 10.0D);
            DecimalFormat format = new DecimalFormat("0.0##");
            return format.format(ret);
        } else {
            return "0";
        }
    }

    /**
     * Builds "HH:MM:SS" with each part zero-padded to two digits. Hours are not wrapped at 24, so
     * 90061 is 25 hours with 61 seconds left, giving "25:01:01"; 360000 and above give three hour
     * digits. Any negative input ends as "00:00:00", because the hour test fails and Java's
     * negative remainders never pass the "> 0" tests. The argument must not be null.
     */
    public static String formatSecond2Time(Integer iSecond) {
        ArrayList strList = new ArrayList();
        String strHour;
        if(iSecond.intValue() >= 3600) {
            Integer iHour = Integer.valueOf(iSecond.intValue() / 3600);
            // Only one-digit hour values get the leading zero; longer values pass through
            // unchanged.
            if(iHour.toString().length() == 1) {
                strHour = "0" + iHour.toString();
            } else {
                strHour = iHour.toString();
            }

            strList.add(strHour);
        } else {
            strList.add("00");
        }

        // Remainder after whole hours; for inputs below 3600 it is the input itself.
        Integer iLeft = Integer.valueOf(iSecond.intValue() % 3600);
        Integer iMin;
        String strMin;
        if(iLeft.intValue() / 60 > 0) {
            iMin = iLeft.intValue() / 60;
            if(iMin.toString().length() == 1) {
                strMin = "0" + iMin.toString();
            } else {
                strMin = iMin.toString();
            }

            strList.add(strMin);
        } else {
            strList.add("00");
        }

        // iMin is reused here to hold the seconds part.
        iMin = iLeft.intValue() % 60;
        if(iMin > 0) {
            strMin = iMin.toString();
            if(strMin.length() == 1) {
                strMin = "0" + strMin;
            }

            strList.add(strMin);
        } else {
            strList.add("00");
        }

        // The list always holds exactly three parts, so the join always yields two colons.
        return StringUtils.join(strList, ":");
    }

    /**
     * Splits the heading into eight 45-degree sectors centred on north, north-east and so on.
     * Adding 22 moves each boundary half a sector back, dividing by 45 gives the sector, and "& 7"
     * folds 8 back to 0. So 0 to 22 give 0, 23 gives 1, 90 gives 2, 337 gives 7, and 338 gives 360
     * / 45 = 8, which becomes 0. Null gives 0.
     */
    public static Integer getDirection(Integer iHuangXiang) {
        return iHuangXiang != null?Integer.valueOf(iHuangXiang.intValue() + 22) / 45 & 7:0;
    }

    /**
     * Sector 0 is north, and the order runs clockwise through east (2), south (4) and west (6).
     * The sector is masked to 0–7, so one of the eight cases always matches.
     */
    public static String getHuangXiangString(Application app, Integer iHuangXiang) {
        String strDirection = "";
        switch(getDirection(iHuangXiang).intValue()) {
            case 0:
                strDirection = app.getString(R.string.gps_north);
                break;
            case 1:
                strDirection = app.getString(R.string.gps_northEast);
                break;
            case 2:
                strDirection = app.getString(R.string.gps_east);
                break;
            case 3:
                strDirection = app.getString(R.string.gps_southEast);
                break;
            case 4:
                strDirection = app.getString(R.string.gps_south);
                break;
            case 5:
                strDirection = app.getString(R.string.gps_southWest);
                break;
            case 6:
                strDirection = app.getString(R.string.gps_west);
                break;
            case 7:
                strDirection = app.getString(R.string.gps_northWest);
        }

        return strDirection;
    }

    /**
     * Combines driver name and phone as "name(phone)", or either one alone when the other is null.
     * An empty name with a phone yields just the phone. When both are missing it returns a single
     * space rather than an empty string.
     */
    public static String getVehicleDriver(DeviceBase device) {
        String strDriver = "";
        if(device.getDriverName() != null) {
            strDriver = device.getDriverName();
        }

        if(device.getDriverTele() != null) {
            if (!"".equals(strDriver)) {
                strDriver = strDriver + "(" + device.getDriverTele() + ")";
            } else {
                strDriver = device.getDriverTele();
            }
        }

        if("".equals(strDriver)) {
            strDriver = " ";
        }

        return strDriver;
    }

    /**
     * Pairs the comma-separated sensor names with the four sensor readings, stopping at the
     * smallest of the sensor count, four and the number of names. For example, count 3 with names
     * "A,B" yields two entries, each a name, the colon resource and the formatted reading, joined
     * by commas. A null reading shows as "0". With a count above 0 the name string and the status
     * must be non-null; a count of 0 or less returns a single space.
     */
    public static String getVehicleTemperature(Application app, DeviceBase device) {
        if(device.getTempCount() > 0) {
            String[] strNames = device.getTempName().split(",");
            ArrayList allTemp = new ArrayList();
            DeviceStatus status = device.getStatus();
            allTemp.add(status.getTempSensor1());
            allTemp.add(status.getTempSensor2());
            allTemp.add(status.getTempSensor3());
            allTemp.add(status.getTempSensor4());
            ArrayList tempList = new ArrayList();

            for(int i = 0; i < device.getTempCount() && i < allTemp.size() && i < strNames.length; ++i) {
                tempList.add(strNames[i] + app.getString(R.string.colon) + getTemperature((Integer)allTemp.get(i)));
            }

            return StringUtils.join(tempList, ",");
        } else {
            return " ";
        }
    }

    /**
     * The text is the label plus a state string: 0 gives the diskNoExist string, 2 the diskNoElec
     * string, and every other value the diskNormal string. bAlarm does not change the text, and
     * the value must be non-null.
     */
    public static String getDiskStatus(Application app, Integer iValue, String strLabelIndex, boolean bAlarm) {
        String strRet;
        if(iValue.intValue() == 0) {
            if(bAlarm) {
                strRet = strLabelIndex + app.getString(R.string.diskNoExist);
            } else {
                strRet = strLabelIndex + app.getString(R.string.diskNoExist);
            }
        } else if(iValue.intValue() == 2) {
            if(bAlarm) {
                strRet = strLabelIndex + app.getString(R.string.diskNoElec);
            } else {
                strRet = strLabelIndex + app.getString(R.string.diskNoElec);
            }
        } else {
            strRet = strLabelIndex + app.getString(R.string.diskNormal);
        }

        return strRet;
    }

    /**
     * True only when the value is 0 or 2 and bAlarm is true; 1, 3 or any other value returns false
     * whatever bAlarm is.
     */
    public static boolean getDiskAlarm(Integer iValue, boolean bAlarm) {
        return iValue.intValue() == 0?bAlarm:(iValue.intValue() == 2?bAlarm:false);
    }

    /**
     * A value of at least 180 counts, so 180 is true and 179 false; null cannot be unboxed.
     */
    public static boolean isParkOverTime(Integer iParkTime) {
        return iParkTime >= 180;
    }

    /**
     * Reads bit 13 of the second status word; the park time is unboxed and compared against 180
     * only when that bit is set.
     */
    public static boolean isParkEvent(Integer iStatus2, Integer iParkTime) {
        boolean flag = (iStatus2 >> 13 & 1) > 0;
        flag = flag && isParkOverTime(iParkTime);
        return flag;
    }

    // Result: [0] alarms, [1] status texts, [2] ACC on, [3] parked, [4] GPS invalid, [5] parked with ACC off
    public static String[] parseStatusInfo(Application app, Integer iAlarmType, Integer iStatus1, Integer iStatus2, Integer iParkTime, Integer iSpeed) {
        // A null first status word returns six empty strings rather than nulls, so callers can
        // call length() and equals() on every slot.
        boolean isParkEvent = false;
        String[] strInfo = new String[6];
        if(iStatus1 == null) {
            strInfo[0] = "";
            strInfo[1] = "";
            strInfo[2] = "";
            strInfo[3] = "";
            strInfo[4] = "";
            strInfo[5] = "";
            return strInfo;
        } else {
            List strAlarms = new ArrayList();
            List strStatus = new ArrayList();
            // Bit 18 of the second status word marks the GPS fix invalid even when bit 0 of
            // status1 is set. A null second word leaves this flag at 0.
            int p200Flag = iStatus2 != null ? iStatus2 >> 18 & 1 : 0;
            // Slot 4 stays empty only when bit 0 is set and bit 18 is clear: status1 1 with
            // status2 0 is valid, but status1 1 with status2 0x40000 is not.
            if((iStatus1 >> 0 & 1) > 0 && p200Flag != 1) {
                strInfo[4] = "";
            } else {
                // The status list is passed first here, so the text lands in the status text when
                // checkAlarmShield(GPS_ALARM_TYPE_GPS_UNENABLE) is true and in the alarms otherwise.
                insertAlarmStatus((GViewerApp)app, GPS_ALARM_TYPE_GPS_UNENABLE, strStatus, strAlarms, app.getString(R.string.gpsUnvalid));
                // Slot 4 is set whichever list received the text, so icon selection still sees
                // invalid GPS when the text lands among the status texts.
                strInfo[4] = "1";
            }

            boolean isACCOn = false;
            // Bit 1 is ACC. One of the two ACC texts is always added, so the status list is never
            // empty from here on.
            if((iStatus1 >> 1 & 1) > 0) {
                strStatus.add(app.getString(R.string.accOpen));
                isACCOn = true;
            } else {
                strStatus.add(app.getString(R.string.accClose));
            }

            // Bits 2 to 6 each add one independent status text when set.
            if((iStatus1 >> 2 & 1) > 0) {
                strStatus.add(app.getString(R.string.turnLeft));
            }

            if((iStatus1 >> 3 & 1) > 0) {
                strStatus.add(app.getString(R.string.turnRight));
            }

            if((iStatus1 >> 4 & 1) > 0) {
                strStatus.add(app.getString(R.string.brake));
            }

            if((iStatus1 >> 5 & 1) > 0) {
                strStatus.add(app.getString(R.string.turnPositive));
            }

            if((iStatus1 >> 6 & 1) > 0) {
                strStatus.add(app.getString(R.string.turnReserve));
            }

            // The lists go in status-then-alarms order, so inside the helper the parameter named
            // strAlarms is this method's status list. The antenna-normal text therefore lands
            // among the status texts, and a lost antenna is routed by checkAlarmShield like the
            // invalid-GPS text.
            parseGpsModuleStatus(app, iStatus1, strStatus, strAlarms);
            // parseStatusTip and parseStatusImage pass the device type into iAlarmType, so when
            // called from them, device types 6 and 12 get no disk texts at all.
            if(iAlarmType != 6 && iAlarmType != 12) {
                parseDiskStatus(app, iAlarmType, iStatus1, strStatus, strAlarms);
            }

            // The same swapped order applies here. Module values 0 to 5 and 7 add a status text,
            // while value 6 goes to the alarm list and so makes slot 0 non-empty.
            parse3GModuleStatus(app, iStatus1, strStatus, strAlarms);
            // A park is recognised only with bit 13 set, a non-null park time and a speed of
            // exactly 0; a null speed or park time skips it.
            if((iStatus1 >> 13 & 1) > 0 && iParkTime != null && iSpeed != null && iSpeed == 0) {
                isParkEvent = true;
                Log.i(TAG, "parseStatusInfo: " + GViewerApp.getStopTime());
                // The ACC-on parking text needs the park time to reach the application's stop-time
                // setting; otherwise the plain still text is used. For example, with ACC on, a
                // stop time of 300 and 120 parked gives the still text with "(00:02:00)". Slots 3
                // and 5 below depend only on isParkEvent, not on this threshold.
                if(isACCOn && iParkTime >= GViewerApp.getStopTime()) {
                    strStatus.add(app.getString(R.string.parkAccon) + "(" + formatSecond2Time(iParkTime) + ")");
                } else {
                    strStatus.add(app.getString(R.string.still) + "(" + formatSecond2Time(iParkTime) + ")");
                }
            }

            // Bit 14 adds the over-speed text straight to the alarms, with no shield check.
            if((iStatus1 >> 14 & 1) > 0) {
                strAlarms.add(app.getString(R.string.overSpeed));
            }

            // A null second status word acts as 0, so no fence or flow texts are added.
            int status2 = 0;
            if(iStatus2 != null) {
                status2 = iStatus2.intValue();
            }

            parseMapFenceStatus(app, status2, strAlarms);
            parseFlowStatus(app, status2, strAlarms);
            // Slots 0 and 1 are comma-joined in insertion order, or empty when the list has no
            // entries.
            if(strAlarms.size() > 0) {
                strInfo[0] = StringUtils.join(strAlarms, ",");
            } else {
                strInfo[0] = "";
            }

            if(strStatus.size() > 0) {
                strInfo[1] = StringUtils.join(strStatus, ",");
            } else {
                strInfo[1] = "";
            }

            if(!isACCOn) {
                strInfo[2] = "";
            } else {
                strInfo[2] = "1";
            }

            strInfo[3] = "";
            strInfo[5] = "";
            // A park with ACC on sets slot 3; with ACC off it sets both slot 3 and slot 5, so slot
            // 5 never appears without slot 3.
            if(isParkEvent) {
                if(isACCOn) {
                    strInfo[3] = "1";
                } else {
                    strInfo[3] = "1";
                    strInfo[5] = "1";
                }
            }

            // Logs all six slots, each followed by a colon, at error level on every call that has
            // a first status word.
            StringBuffer sb = new StringBuffer();

            for(int i = 0; i < 6; ++i) {
                sb.append(strInfo[i] + ":");
            }

            Log.e(TAG, "parseStatusInfo: " + sb.toString());
            return strInfo;
        }
    }

    /**
     * Bit 7 set gives the antenna-normal text; clear routes the antenna text through
     * insertAlarmStatus with the signal-loss code. As called from parseStatusInfo, the parameter
     * named strAlarms is the caller's status list, so the normal text and a shielded loss both
     * show as status.
     */
    public static void parseGpsModuleStatus(Application app, int iStatus1, List<String> strAlarms, List<String> strStatus) {
        if((iStatus1 >> 7 & 1) <= 0) {
            insertAlarmStatus((GViewerApp)app, GPS_ALARM_TYPE_GPS_SIGNAL_LOSS, strAlarms, strStatus, app.getString(R.string.gpsAntennaUnvalid));
        } else {
            strAlarms.add(app.getString(R.string.gpsAntennaNormal));
        }

    }

    /**
     * Same swapped list order as parseGpsModuleStatus: the "strAlarms" parameter receives the
     * caller's status list. bAlarm is false only when the disk being read reads 1, and each disk
     * sets it from its own value.
     */
    public static void parseDiskStatus(Application app, int iAlarmType, int iStatus1, List<String> strAlarms, List<String> strStatus) {
        // Disk 1 is bits 8–9, the two-disk flag is bit 28, and disk 2 is bits 29–30; the "& 3"
        // mask keeps the sign bit out of disk 2. For example, bit 28 set with disk 1 at 0 and disk
        // 2 at 3 gives a disk-1 missing text, routed with the DISK1 code, and a normal disk-2
        // text. With one disk, bAlarm stays true and the label is the plain disk string.
        String strDiskStatus;
        int diskStatus1 = iStatus1 >> 8 & 3;
        boolean bTwoDisk = (iStatus1 >> 28 & 1) > 0;
        boolean bAlarm = true;
        if(bTwoDisk) {
            int diskStatus2 = iStatus1 >> 29 & 3;
            if(iAlarmType == 7) {
                if(diskStatus1 == 1) {
                    bAlarm = false;
                }
            } else if(diskStatus1 == 1) {
                bAlarm = false;
            }

            strDiskStatus = getDiskStatus(app, Integer.valueOf(diskStatus1), app.getString(R.string.disk1), bAlarm);
            if(getDiskAlarm(Integer.valueOf(diskStatus1), bAlarm)) {
                insertAlarmStatus((GViewerApp)app, GPS_ALARM_TYPE_DISK1_NO_EXIST, strAlarms, strStatus, strDiskStatus);
            } else {
                strAlarms.add(strDiskStatus);
            }

            bAlarm = diskStatus2 != 1;
            strDiskStatus = getDiskStatus(app, Integer.valueOf(diskStatus2), app.getString(R.string.disk2), bAlarm);
            if(getDiskAlarm(Integer.valueOf(diskStatus2), bAlarm)) {
                insertAlarmStatus((GViewerApp)app, GPS_ALARM_TYPE_DISK2_NO_EXIST, strAlarms, strStatus, strDiskStatus);
            } else {
                strAlarms.add(strDiskStatus);
            }
        } else {
            strDiskStatus = getDiskStatus(app, Integer.valueOf(diskStatus1), app.getString(R.string.disk), bAlarm);
            if(getDiskAlarm(Integer.valueOf(diskStatus1), bAlarm)) {
                insertAlarmStatus((GViewerApp)app, GPS_ALARM_TYPE_DISK1_NO_EXIST, strAlarms, strStatus, strDiskStatus);
            } else {
                strAlarms.add(strDiskStatus);
            }
        }

    }

    /**
     * A three-bit field at bits 10–12, so every value 0–7 has a branch and exactly one text is
     * added; values 1 and 2 share the poor-network text. Only value 6 goes to the second list,
     * which parseStatusInfo fills with its alarms.
     */
    public static void parse3GModuleStatus(Application app, int iStatus1, List<String> strAlarms, List<String> strStatus) {
        int sim3GStatus = iStatus1 >> 10 & 7;
        if(sim3GStatus == 0) {
            strAlarms.add(app.getString(R.string.netSimNoExist));
        } else if(sim3GStatus == 1) {
            strAlarms.add(app.getString(R.string.netPoor));
        } else if(sim3GStatus == 2) {
            strAlarms.add(app.getString(R.string.netPoor));
        } else if(sim3GStatus == 3) {
            strAlarms.add(app.getString(R.string.netNormal));
        } else if(sim3GStatus == 4) {
            strAlarms.add(app.getString(R.string.netGood));
        } else if(sim3GStatus == 5) {
            strAlarms.add(app.getString(R.string.netExcellent));
        } else if(sim3GStatus == 6) {
            strStatus.add(app.getString(R.string.netNoExist));
        } else if(sim3GStatus == 7) {
            strAlarms.add(app.getString(R.string.netClose));
        }
    }

    /**
     * Bits 0–7 of the second status word each add one fence text independently, always to the
     * alarm list with no shield check. For example, 5 (binary 101) adds the fence-in and
     * fence-in-overspeed texts.
     */
    public static void parseMapFenceStatus(Application app, int iStatus2, List<String> strAlarms) {
        if((iStatus2 >> 0 & 1) > 0) {
            strAlarms.add(app.getString(R.string.alarm_fence_in));
        }

        if((iStatus2 >> 1 & 1) > 0) {
            strAlarms.add(app.getString(R.string.alarm_fence_out));
        }

        if((iStatus2 >> 2 & 1) > 0) {
            strAlarms.add(app.getString(R.string.alarm_fence_in_overspeed));
        }

        if((iStatus2 >> 3 & 1) > 0) {
            strAlarms.add(app.getString(R.string.alarm_fence_out_overspeed));
        }

        if((iStatus2 >> 4 & 1) > 0) {
            strAlarms.add(app.getString(R.string.alarm_fence_in_lowspeed));
        }

        if((iStatus2 >> 5 & 1) > 0) {
            strAlarms.add(app.getString(R.string.alarm_fence_out_lowspeed));
        }

        if((iStatus2 >> 6 & 1) > 0) {
            strAlarms.add(app.getString(R.string.alarm_fence_in_stop));
        }

        if((iStatus2 >> 7 & 1) > 0) {
            strAlarms.add(app.getString(R.string.alarm_fence_out_stop));
        }

    }

    /**
     * Bit 9 outranks bit 8: with bit 9 set the over texts are used, otherwise bit 8 gives the
     * remind texts. The day text and the month text both come from these same two bits. So status2
     * of 0x100 adds the day-remind and month-remind texts, and 0x300 adds the two over texts.
     */
    public static void parseFlowStatus(Application app, int iStatus2, List<String> strAlarms) {
        int iFlowDayReach = iStatus2 >> 9 & 1;
        int iFlowDayRemain = iStatus2 >> 8 & 1;
        if(iFlowDayReach > 0) {
            strAlarms.add(app.getString(R.string.alarm_flow_day_over));
        } else if(iFlowDayRemain > 0) {
            strAlarms.add(app.getString(R.string.alarm_flow_day_remind));
        }

        if(iFlowDayReach > 0) {
            strAlarms.add(app.getString(R.string.alarm_flow_month_over));
        } else if(iFlowDayRemain > 0) {
            strAlarms.add(app.getString(R.string.alarm_flow_month_remind));
        }

    }

    /**
     * The device type is passed into parseStatusInfo's alarm-type parameter, and the decode runs
     * even for offline devices. Checks then run in order: online 0 or less gives the offline text;
     * any alarm text gives the alarm label; a park with ACC on and a park time of at least 180
     * gives the idle label. Otherwise the normal label is used, with the speed in brackets when
     * iResultType is 1. status and its online value must be non-null.
     */
    public static String parseStatusTip(GViewerApp app, int iDeviceType, DeviceStatus status, int iResultType) {
        String strStatus = "";
        String[] strResult = parseStatusInfo(app, Integer.valueOf(iDeviceType), status.getStatus1(), status.getStatus2(), status.getParkTime(), status.getSpeed());
        if(status.getOnline().intValue() > 0) {
            if(strResult[0].length() > 0) {
                strStatus = app.getString(R.string.gps_alarm);
            } else {
                boolean bACCOn = strResult[2].equals("1");
                boolean bParkEvent = strResult[3].equals("1");
                if(bParkEvent && bACCOn && isParkOverTime(status.getParkTime())) {
                    strStatus = app.getString(R.string.gps_idle);
                } else if(iResultType == 1) {
                    strStatus = app.getString(R.string.gps_normal) + "(" + getSpeedString(app, status.getSpeed(), status.getStatus1()) + ")";
                } else {
                    strStatus = app.getString(R.string.gps_normal);
                }
            }
        } else {
            strStatus = app.getString(R.string.gps_offline);
        }

        return strStatus;
    }

    /**
     * Device type 3 returns the dvr_online or dvr_offline drawable directly, even when
     * bForLargeMarker is set. Other types start as offline, column 2 and code 1, and a null style
     * becomes 1. A null status keeps those offline defaults. iDeviceType must be non-null, since
     * it is unboxed for the comparison.
     */
    public static int parseStatusImage(Application app, Integer iDeviceType, DeviceStatusInfo status, Integer iDeviceStyle, boolean isRotate, boolean bForLargeMarker) {
        int image;
        if(iDeviceType == 3) {
            if(status != null && status.getOnline() != null && status.getOnline() > 0) {
                image = R.drawable.dvr_online;
            } else {
                image = R.drawable.dvr_offline;
            }
        } else {
            Integer iDeviceStatus = Integer.valueOf(1);
            Integer iDirection = Integer.valueOf(2);
            Integer iAlarm = Integer.valueOf(1);
            if(iDeviceStyle == null) {
                iDeviceStyle = Integer.valueOf(1);
            }

            if(status != null) {
                String[] strResult = parseStatusInfo(app, iDeviceType, status.getStatus1(), status.getStatus2(), status.getParkTime(), status.getSpeed());
                if(status.getOnline() != null && status.getOnline() > 0) {
                    // When online, invalid GPS outranks alarm texts, which outrank parking, so a
                    // device with both an alarm and no fix gets row 3 and code 2.
                    if(strResult[4].length() > 0) {
                        iDeviceStatus = Integer.valueOf(3);
                        iAlarm = Integer.valueOf(2);
                    } else if(strResult[0].length() > 0) {
                        iDeviceStatus = Integer.valueOf(2);
                        iAlarm = Integer.valueOf(3);
                    } else {
                        boolean bACCOn = strResult[2].equals("1");
                        boolean bParkEvent = strResult[3].equals("1");
                        // For example, online with a valid fix, no alarms and parked with ACC off
                        // gives row 5 and code 10; ACC on gives row 4 and code 9.
                        if(bParkEvent) {
                            if(bACCOn) {
                                iDeviceStatus = Integer.valueOf(4);
                                iAlarm = Integer.valueOf(9);
                            } else {
                                iDeviceStatus = Integer.valueOf(5);
                                iAlarm = Integer.valueOf(10);
                            }
                        } else {
                            iDeviceStatus = Integer.valueOf(0);
                            iAlarm = Integer.valueOf(0);
                        }
                    }
                } else {
                    iDeviceStatus = Integer.valueOf(1);
                    iAlarm = Integer.valueOf(1);
                }

                // Without rotation the column stays 2, so the marker keeps one fixed heading
                // image.
                if(isRotate) {
                    iDirection = getDirection(status.getHuangXiang());
                }
            }

            if(!bForLargeMarker) {
                // Styles 1 to 10 pick their own table; any other style falls back to the style 1
                // table.
                return iDeviceStyle == 1?dev_1_image[iDeviceStatus][iDirection]:(iDeviceStyle == 2?dev_2_image[iDeviceStatus][iDirection]:(iDeviceStyle == 3?dev_3_image[iDeviceStatus][iDirection]:(iDeviceStyle == 4?dev_4_image[iDeviceStatus][iDirection]:(iDeviceStyle == 5?dev_5_image[iDeviceStatus][iDirection]:(iDeviceStyle == 6?dev_6_image[iDeviceStatus][iDirection]:(iDeviceStyle == 7?dev_7_image[iDeviceStatus][iDirection]:(iDeviceStyle == 8?dev_8_image[iDeviceStatus][iDirection]:(iDeviceStyle == 9?dev_9_image[iDeviceStatus][iDirection]:(iDeviceStyle == 10?dev_10_image[iDeviceStatus][iDirection]:dev_1_image[iDeviceStatus][iDirection])))))))));
            }

            // For large markers the small state code is returned instead of a drawable id: 0
            // normal, 1 offline, 2 GPS invalid, 3 alarm, 9 parked with ACC on, 10 parked with ACC
            // off.
            image = iAlarm;
        }

        return image;
    }

    /**
     * Delegates with the vehicle's device type and status; the vehicle must be non-null.
     */
    public static int parseStatusImage(Application app, VehicleInfo vehicle, Integer iDeviceStyle, boolean isRotate, boolean bForLargeMarker) {
        return parseStatusImage(app, vehicle.getDevType(), vehicle.getStatus(), iDeviceStyle, isRotate, bForLargeMarker);
    }

    /**
     * Puts the text in the first list when checkAlarmShield returns true for the code, otherwise
     * in the second. Which list holds alarms depends on the argument order each caller uses.
     */
    public static void insertAlarmStatus(GViewerApp app, int iAlarmType, List<String> strAlarms, List<String> strStatus, String strValue) {
        if(app.checkAlarmShield(iAlarmType)) {
            strAlarms.add(strValue);
        } else {
            strStatus.add(strValue);
        }

    }

    /**
     * When the cached time string is null, the literal text "null" or empty, fills it from
     * getGpsTime and writes it back into the status object before returning it.
     */
    public static String getGpsTime(DeviceStatusInfo status) {
        if(status.getGpsTimeStr() == null || "null".equals(status.getGpsTimeStr()) || "".equals(status.getGpsTimeStr())) {
            status.setGpsTimeStr(status.getGpsTime());
        }

        return status.getGpsTimeStr();
    }

    /**
     * Returns the fixed labels "M" and "KM", not resource strings.
     */
    public static String getDistanceUnit(boolean isImperial) {
        return isImperial?"M":"KM";
    }

    /**
     * Returns its argument unchanged, null included.
     */
    public static Integer getDistanceValue(Integer iValue) {
        return iValue;
    }
}
