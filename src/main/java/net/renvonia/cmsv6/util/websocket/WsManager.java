/*
 * Holds at most one socket at a time and tracks whether it is open. startConnect, stopConnect,
 * sendMessage and dropSocket all lock the manager, and listener events are checked against the
 * current webSocket, so events from a socket already stopped or replaced change nothing.
 * Reconnects are posted to a main-looper Handler and removed again by startConnect and
 * stopConnect.
 */
package net.renvonia.cmsv6.util.websocket;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * One okhttp WebSocket to wsUrl. Each text message goes to the OnSendCallback on the socket's
 * thread. With needReconnect, a connection that fails or is closed by the server is opened again
 * after RECONNECT_DELAY, until stopConnect.
 */
public class WsManager {

    private static final String TAG = "WsManager";
    /**
     * In milliseconds, as Handler.postDelayed takes it.
     */
    private static final long RECONNECT_DELAY = 5000;

    public interface OnSendCallback {
        void result(String result);
    }

    private final OkHttpClient client;
    private final boolean needReconnect;
    private final String wsUrl;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WebSocket webSocket;
    /**
     * Volatile because isWsConnected reads it without the lock; it turns true only in onOpen, so
     * sendMessage returns false while the handshake is still running.
     */
    private volatile boolean connected;
    /**
     * Set by stopConnect so that a drop arriving later schedules no reconnect; startConnect clears
     * it.
     */
    private boolean stopped;
    private volatile OnSendCallback onSendCallback;

    private final Runnable reconnect = new Runnable() {
        @Override
        public void run() {
            startConnect();
        }
    };

    private WsManager(Builder builder) {
        client = builder.client;
        needReconnect = builder.needReconnect;
        wsUrl = builder.wsUrl;
    }

    public synchronized void startConnect() {
        stopped = false;
        handler.removeCallbacks(reconnect);
        // A socket that is open or still connecting is kept, so repeated calls open nothing new.
        if (webSocket != null) {
            return;
        }
        // The client and wsUrl from the Builder must be set; the Listener's callbacks arrive on
        // okhttp's threads.
        webSocket = client.newWebSocket(new Request.Builder().url(wsUrl).build(), new Listener());
    }

    public synchronized void stopConnect() {
        stopped = true;
        handler.removeCallbacks(reconnect);
        connected = false;
        if (webSocket != null) {
            // 1000 is the WebSocket normal-closure code; with the field nulled, events this socket
            // still reports fail the ws == webSocket checks.
            webSocket.close(1000, "stop");
            webSocket = null;
        }
    }

    /** False when not connected or the message could not be queued. */
    public synchronized boolean sendMessage(String message) {
        return connected && webSocket != null && webSocket.send(message);
    }

    public void setOnSendCallback(OnSendCallback callback) {
        onSendCallback = callback;
    }

    public boolean isWsConnected() {
        return connected;
    }

    private synchronized void dropSocket(WebSocket ws) {
        // Only the current socket may clear the state or schedule a reconnect.
        if (ws != webSocket) {
            return;
        }
        webSocket = null;
        connected = false;
        if (needReconnect && !stopped) {
            // After the delay, startConnect runs on the main thread and opens a new socket, since
            // webSocket is null now.
            handler.postDelayed(reconnect, RECONNECT_DELAY);
        }
    }

    private class Listener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket ws, Response response) {
            synchronized (WsManager.this) {
                if (ws == webSocket) {
                    connected = true;
                }
            }
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            // Read once into a local, so a concurrent setOnSendCallback(null) can't clear it
            // between the check and the call.
            OnSendCallback callback = onSendCallback;
            if (callback != null) {
                callback.result(text);
            }
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            // Answers the server's close with a normal closure before the socket is released.
            ws.close(1000, null);
            dropSocket(ws);
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            Log.d(TAG, wsUrl + ": " + t);
            dropSocket(ws);
        }
    }

    public static final class Builder {
        private OkHttpClient client;
        private boolean needReconnect;
        private String wsUrl;

        /** The manager itself needs no context. */
        public Builder(Context context) {
        }

        public Builder client(OkHttpClient client) {
            this.client = client;
            return this;
        }

        public Builder needReconnect(boolean needReconnect) {
            this.needReconnect = needReconnect;
            return this;
        }

        public Builder wsUrl(String wsUrl) {
            this.wsUrl = wsUrl;
            return this;
        }

        public WsManager build() {
            return new WsManager(this);
        }
    }
}
