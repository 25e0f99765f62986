/*
 * Keeps one shared WebSocket connection to WS_SERVER_IP and WS_SERVER_PORT and keeps it up.
 * connectWebSocket replaces any current client and connects. When the current client closes or
 * fails, closeWebSocket drops it and calls connectWebSocket again after one second, through the
 * Handler given to setHandler or by sleeping on the calling thread. closeWebSocket(false) ends
 * that loop, and removeConnect cancels a queued retry. Received messages are only logged.
 * Separately, sendWarningNotification turns a JSON alarm into an AlarmBean and posts a
 * notification that opens AlarmInfoActivity with it, each under its own cycling id.
 */
package net.renvonia.cmsv6.websocket;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.icarvisions.iCarView.R;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import net.renvonia.cmsv6.bean.AlarmBean;
import net.renvonia.cmsv6.impl.WarningCallBack;
import net.renvonia.cmsv6.view.AlarmInfoActivity;
import net.renvonia.common.util.JsonUtil;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

public class JWebSocketClient {

    /**
     * Read on the socket's callback threads in the webSocketClient == this checks; volatile makes
     * them see the latest assignment.
     */
    private static volatile WebSocketClient webSocketClient;
    public static String WS_SERVER_IP = "";
    public static String WS_SERVER_PORT = "";
    private static Handler handler;
    /**
     * One shared instance, so removeCallbacks in removeConnect can cancel a retry that is still
     * queued.
     */
    private static Runnable runnable = new Runnable() {
        @Override
        public void run() {
            connectWebSocket();
        }
    };
    /**
     * Decides whether closeWebSocket schedules a new connect. Every connectWebSocket call sets it
     * back to true, so closeWebSocket(false) holds only until the next connect.
     */
    private static boolean isReconnect;
    public static void connectWebSocket() {
        try {
            isReconnect = true;
            // Set WS_SERVER_IP and WS_SERVER_PORT before the first call. A malformed address
            // throws here and is only printed, with no retry scheduled.
            URI uri = new URI("ws://" + WS_SERVER_IP + ":" + WS_SERVER_PORT + "/");
            Log.e("websocket-url", "ws://" + WS_SERVER_IP + ":" + WS_SERVER_PORT + "/");
            // The replaced client is no longer current when it closes, so its close schedules no retry.
            WebSocketClient replaced = webSocketClient;
            webSocketClient = null;
            if (replaced != null) {
                replaced.close();
            }
            webSocketClient = new WebSocketClient(uri) {
                @Override
                public void onOpen(ServerHandshake serverHandshake) {
                    Log.i("JWebSocketClient", "onOpen()");
                }

                @Override
                public void onMessage(String message) {
                    Log.i("JWebSocketClient", "onMessage() message = " + message);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    Log.i("JWebSocketClient", "onClose(): code = " + code + "  reason = " + reason + "  remote = " + remote);
                    // onClose and onError both route through closeWebSocket, so while isReconnect
                    // is true a dropped or failed connection is retried about once a second. Only
                    // the current client does so, and only once: closeWebSocket drops the reference
                    // of a client that is not closed yet, and a replaced client is ignored.
                    if (webSocketClient == this) {
                        closeWebSocket();
                    }
                }

                @Override
                public void onError(Exception e) {
                    Log.i("JWebSocketClient", "onError() :");
                    e.printStackTrace();
                    if (webSocketClient == this) {
                        closeWebSocket();
                    }
                }
            };

            // Blocks the calling thread for up to 3 seconds while waiting for the handshake. Its
            // result is not used, so a failed attempt is retried through onClose or onError.
            webSocketClient.connectBlocking(3, TimeUnit.SECONDS);//连接

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void  setHandler(Handler handle) {
        handler = handle;
    }

    public static void reconnect() {
        try {
            // Reuses the current client. If none exists, the NullPointerException is caught and
            // printed, and nothing connects.
            webSocketClient.reconnectBlocking();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void closeWebSocket(boolean reconnect) {
        // Passing false stops the retry chain, so the close below schedules nothing.
        isReconnect = reconnect;
        closeWebSocket();
    }

    // 关闭连接，需要时一秒后重新连接
    public static void closeWebSocket() {
        try {
            // The reference is cleared only when the client was still open; an already closed
            // client stays referenced.
            if (webSocketClient != null && !webSocketClient.isClosed()) {
                webSocketClient.close();
                webSocketClient = null;
            }
            // Runs even when nothing was open to close, so any call made while isReconnect is true
            // leads to a new connect.
            if (isReconnect) {
                if (handler != null) {
					// The retry runs on the handler's thread one second later.
					handler.postDelayed(runnable, 1000);
				} else {
					// When reached from onClose or onError, this sleep and the blocking connect
					// run on that client's callback thread.
					Thread.sleep(1000);
					connectWebSocket();
				}
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void removeConnect() {
        // Cancels a queued retry and forgets the handler. While isReconnect stays true, later
        // retries then take the sleep path in closeWebSocket.
        if (handler != null) {
            handler.removeCallbacks(runnable);
            handler = null;
        }
    }

    private static WarningCallBack warningCallBack;
    public static void setWarningCallBack(WarningCallBack callBack) {
        warningCallBack = callBack;
    }

    public static void sendWarningNotification(Context context, String msg, String channelId) {
        try {
            // msg must be a JSON object. A failure in parsing, mapping or posting is printed, and
            // no notification is shown.
            JSONObject json = new JSONObject(msg);
            AlarmBean alarmBean = JsonUtil.fromJsonToJava(context, json, AlarmBean.class);
            Intent intent = new Intent();
            intent.putExtra("alarmBean", alarmBean);
            intent.setClass(context, AlarmInfoActivity.class);
            // Each alarm's notification id is also its request code, so each notification keeps
            // its own PendingIntent and opens its own alarm.
            int id = getNotifyId();
            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
            // request code, as happens once ids wrap around.
            PendingIntent pi = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
            Notification notification = builder
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_MAX)//设置该通知优先级
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle("车辆报警")
                    .setContentText(alarmBean.getStatus())
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setWhen(System.currentTimeMillis())
                    .setDefaults(Notification.DEFAULT_ALL)//使用用户默认的声音、闪灯和振动设置
                    .setContentIntent(pi)
                    .build();
            // Posting with an id that is still shown replaces that notification.
            manager.notify(id, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The next id to hand out; it is shared by all calls and starts at 1.
     */
    private static int notifyId = 1;
    /**
     * 获取到NotifyId
     */
    private static int getNotifyId() {

        // Ids run from 1 to 100000. At 100000 the check fails, 100000 is returned and the counter
        // becomes 100001, so the next call resets it and returns 1.
        if (notifyId > 100000) {

            notifyId = 1;
        }

        return notifyId++;
    }
}
