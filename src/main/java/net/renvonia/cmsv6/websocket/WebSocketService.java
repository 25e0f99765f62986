/*
 * Background service that keeps a WebSocket open to the alarm server at the app's configured
 * address, logs in when it opens and passes each text frame to WebSocketHttp for parsing, address
 * lookup and notification. A heartbeat runnable on the Handler built with the service sends a
 * probe every ten seconds. When a send fails, it cancels the socket and starts a fresh connection
 * thread. The connection is set up off the main thread in InitSocketThread, and onDestroy stops
 * the heartbeat and closes the socket.
 */
package net.renvonia.cmsv6.websocket;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import net.renvonia.cmsv6.app.GViewerApp;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class WebSocketService extends Service {
    private final String TAG = "WebSocketService";
    private WebSocket mWebSocket;
    private static final long HEART_BEAT_RATE = 10 * 1000;
    /**
     * Time of the last heartbeat attempt. The runnable sends nothing until ten seconds have passed
     * since then.
     */
    private long sendTime = 0L;
    private Handler mHandler = new Handler();
    private Runnable heartBeatRunnable = new Runnable() {
        @Override
        public void run() {
            if (System.currentTimeMillis() - sendTime >= HEART_BEAT_RATE) {
                if (mWebSocket != null) {
                    boolean isSuccess = mWebSocket.send("android-heart");//发送心跳消息给服务器，通过发送消息的成功失败来判断长连接的连接状态
                    // A false return from send is taken as a dropped link. The old socket is
                    // cancelled and a new connection is built on another thread.
                    if (!isSuccess) {//长连接已断开
                        Log.e(TAG, "-------------长连接已断开-------------");
                        mHandler.removeCallbacks(heartBeatRunnable);
                        mWebSocket.cancel();//取消掉以前的长连接
                        new InitSocketThread().start();//创建一个新的连接
                    } else {//长连接处于连接状态
                        Log.e(TAG, "-------------发送心跳包-------------");
                    }
                } else {
                    Log.e(TAG, "WebSocket is null");
                }
                sendTime = System.currentTimeMillis();
            }
            //每隔10秒就检查一次
            mHandler.postDelayed(this, HEART_BEAT_RATE);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (mWebSocket!=null) {
            mWebSocket.close(1000, null);
        }

        InitSocketThread thread = new InitSocketThread();
        thread.start();
        Log.e(TAG, "onCreate------------*************-------------");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "onStartCommand------------*************-------------");
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and so reconnects.
        return START_STICKY;
    }

    class InitSocketThread extends Thread {
        @Override
        public void run() {
            super.run();
            initSocket();
        }
    }

    private void initSocket() {
        String ip = GViewerApp.app().getWsIP();
        if(TextUtils.isEmpty(ip)){
            return;
        }
        String socketUrl = "ws://" +ip+":"+GViewerApp.app().getWsPort()+"/";
        // A read timeout of zero means no limit, so a quiet connection is not dropped between
        // alarms.
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(0, TimeUnit.MILLISECONDS)//没有读取时间限制和超时发生
                .build();
        Request request = new Request.Builder().url(socketUrl).build();
        mWebSocket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                super.onOpen(webSocket, response);
                Log.e(TAG, "onOpen:" + response.message());
                // Replaces the field with the opened socket, then sends the login command unless
                // it came back empty.
                mWebSocket = webSocket;
                String param = WebSocketHttp.getLoginParam(TAG);
                if (TextUtils.isEmpty(param)) {
                    return;
                }
                mWebSocket.send(param);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                super.onMessage(webSocket, text);
                // This runs on OkHttp's reader thread, so parsing and any Geocoder lookup below it
                // hold up later frames until they finish.
                parseWebSocketMsg(text);
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                super.onMessage(webSocket, bytes);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                super.onClosing(webSocket, code, reason);
                Log.e(TAG, "onClosing:" + reason);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                super.onClosed(webSocket, code, reason);
                Log.e(TAG, "onClosing:" + reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                super.onFailure(webSocket, t, response);
                Log.e(TAG, "onFailure:" + t.toString());
            }
        });
        // Shutting down the dispatcher's executor lets started work run on but takes no new calls
        // on this client. Each reconnect builds its own client.
        client.dispatcher().executorService().shutdown();
        // The first heartbeat check comes ten seconds after connecting starts.
        mHandler.postDelayed(heartBeatRunnable, HEART_BEAT_RATE);//开启心跳检测
    }

    /**
     * Frames that parseMsg does not accept stop at the null check. Each accepted alarm goes on to
     * address lookup, which raises the notification.
     */
    private void parseWebSocketMsg(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        WsAlarmPushInfo mAlarmInfo = WebSocketHttp.parseMsg(message);
        if(mAlarmInfo ==null) return;

        String content = mAlarmInfo.plateIdNo + "," + mAlarmInfo.dateTime + ",(" + mAlarmInfo.lat + "," + mAlarmInfo.lng + ")";
        Log.e(TAG, "接收消息:" + mAlarmInfo.alarmTypeName + " " + content);
        WebSocketHttp.requestAddress(mAlarmInfo);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The pending heartbeat is removed first so it cannot reconnect after the socket is
        // closed.
        mHandler.removeCallbacks(heartBeatRunnable);
        if (mWebSocket != null) {
            mWebSocket.close(1000, null);
        }
    }
}
