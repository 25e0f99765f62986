/*
 * Maps numeric alarm codes to display names using the alarm tree stored on the app object, and
 * raises the alarm notification that opens AlarmPushNowActivity. WebSocketHttp uses the
 * event-aware name lookup to filter and label pushes. It then calls createNotification with the
 * finished title and text. Notification ids come from a static counter shared by all calls.
 */
package net.renvonia.cmsv6.websocket;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.icarvisions.iCarView.R;

import java.util.List;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.bean.AlarmTree;
import net.renvonia.cmsv6.bean.AlarmTreeChild;
import net.renvonia.cmsv6.view.AlarmPushNowActivity;

public class WebSocketUtil {

    /**
     * 根据Int报警类型获取报警名称
     *
     * @param alarmType
     */
    public static String getAlarmTypeName(int alarmType) {
        // Unknown codes give unknown. break leaves only the inner loop, so a match in a later tree
        // replaces one found earlier.
        String alarmName = "unknown";
        //遍历本地存储的报警类型数据
        for (AlarmTree alarmTree : GViewerApp.app().getAlarmTreeList()) {
            List<AlarmTreeChild> child = alarmTree.children;
            for (AlarmTreeChild cr : child) {
                if (alarmType == cr.type) {
                    alarmName = cr.name;
                    break;
                }
            }
        }
        return alarmName;
    }

    /**
     * 根据事件和Int报警类型获取报警名称
     *
     * @param alarmType
     */
    public static String getAlarmTypeName(String event, int alarmType) {
        // Compares as strings. Platform alarms compare the decimal code with the child's decimal
        // type. Other events compare tag plus two-digit hex code with the child's type in
        // lowercase hex, so peripheralAdasAlarm with code 1 gives 6401, which matches a child type
        // of 25601. No match gives an empty string, which parseMsg treats as no alarm.
        String alarmName = "";
        //遍历本地存储的报警类型数据
        for (AlarmTree alarmTree : GViewerApp.app().getAlarmTreeList()) {
            List<AlarmTreeChild> child = alarmTree.children;
            for (AlarmTreeChild cr : child) {
                String hexType = getHexAlarmType(event, alarmType);
                String type = event.equals("platalarms") ? (cr.type + "") : Integer.toHexString(cr.type);
                if (hexType.equals(type)) {
                    alarmName = cr.name;
                    break;
                }
            }
        }
        return alarmName;
    }

    public static String getHexAlarmType(String event, int alarmType) {
        String tag = event.equals("platalarms") ? "" : event.equals("peripheralAdasAlarm") ? "64" : event.equals("peripheralDsmAlarm") ? "65" : event.equals("peripheralBsdAlarm") ? "67" : event.equals("peripheralAggressiveDriving") ? "70" : "";
        // Platform alarms keep the plain decimal code with an empty tag. The other four events put
        // their fixed tag in front of the code's low byte in hex, and an unlisted event gets an
        // empty tag.
        return event.equals("platalarms") ? (tag + alarmType) : (tag + getBcdByte(alarmType));
    }

    public static String getBcdByte(int n) {
        // Keeps only the low 8 bits and pads them to two lowercase hex digits, so 5 gives 05 and
        // 300 gives 2c.
        String str = Integer.toHexString(n & 0xFF);
        str = str.length() == 1 ? ("0" + str) : str;
        return str;
    }


    private static int notifyId = 1;
    public static void createNotification(GViewerApp app, String title, String content) {
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent mIntent = new Intent(app, AlarmPushNowActivity.class);//跳转到即时报警界面
        PendingIntent contentIntent;
        // From Android 12 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is set
        // there. Request code 0 with the same Intent makes every alarm share one PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            contentIntent = PendingIntent.getActivity(app, 0, mIntent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            contentIntent = PendingIntent.getActivity(app, 0, mIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        String channelId = "id";
        Notification mNotification = null;
        // The channel is created on every call. Once the id exists, re-creating it does not change
        // its sound or importance, so these settings take effect only the first time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(channelId, "name", importance);
            AudioAttributes audioAttrib = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            mChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttrib);
            notificationManager.createNotificationChannel(mChannel);
            mNotification = new NotificationCompat.Builder(app, channelId)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setAutoCancel(true)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setWhen(System.currentTimeMillis()).setContentIntent(contentIntent)
                    .build();
        }else
        {
            mNotification = new Notification.Builder(app)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(contentIntent)
                    .build();
        }
        mNotification.defaults |= Notification.DEFAULT_SOUND;
        notificationManager.notify(getNotifyId(), mNotification);
    }

    private static int getNotifyId() {
        // Ids run from 1 to 10000 and then wrap: after 10000 is returned the counter is 10001,
        // which resets it to 1. Distinct ids keep each alarm as its own notification instead of
        // replacing the previous one.
        int mCurId = 10000;
        if (notifyId > mCurId) {
            notifyId = 1;
        }
        return notifyId++;
    }


}
