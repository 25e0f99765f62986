/*
 * Keeps one lazily created shared instance that owns a single WsManager, built on the first
 * startConnect with an OkHttp client that pings every 15 seconds, retries failed connections and
 * asks the manager to reconnect. stopConnect stops and discards that manager, so the next
 * startConnect builds a new one. Until startConnect has run, send and setOnSendCallback do nothing
 * and isConnected returns false. md5 is a separate helper that uses no connection state.
 */
package net.renvonia.cmsv6.util.websocket;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import net.renvonia.cmsv6.app.GViewerApp;

import okhttp3.OkHttpClient;

public class WsUtil {
    private WsManager wsManager;
    private static WsUtil wsUtil;

    public static WsUtil getInstance() {
        if (wsUtil == null) {
            synchronized (WsUtil.class) {
                if (wsUtil == null) {
                    wsUtil = new WsUtil();
                }
            }
        }
        return wsUtil;
    }

    private WsUtil() {
    }

    /**
     * Returns the digest as lowercase hex; each byte is masked with 0xff so negative bytes become
     * 0..255, then padded to two digits, so byte -1 gives "ff" and byte 10 gives "0a", 32
     * characters in all; null or empty input gives "".
     */
    public String md5(String string) {
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so the same text hashes the same only
            // where that charset agrees.
            byte[] bytes = md5.digest(string.getBytes());
            String result = "";
            for (byte b : bytes) {
                String hex = Integer.toHexString(b & 0xff);
                if (hex.length() == 1) {
                    hex = "0" + hex;
                }
                result += hex;
            }
            return result;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * A manager that already exists is reused, so calling this twice starts the same manager again
     * rather than building a second one.
     */
    public void startConnect() {
        if (wsManager == null) {
            wsManager = new WsManager.Builder(GViewerApp.app().getApplicationContext())
                    .client(new OkHttpClient().newBuilder()
                            .pingInterval(15, TimeUnit.SECONDS)
                            .retryOnConnectionFailure(true)
                            .build())
                    .needReconnect(true)
                    .wsUrl("ws://192.168.168.187:6617/")
                    .build();
        }
        if (wsManager != null) {
            wsManager.startConnect();
        }
    }

    public void stopConnect() {
        if (wsManager != null) {
            wsManager.stopConnect();
            // Clearing the field makes the next startConnect build a fresh manager; a callback set
            // through setOnSendCallback stays with the discarded one and must be set again.
            wsManager = null;
        }
    }

    public void send(String message) {
        if (wsManager != null) {
            wsManager.sendMessage(message);
        }
    }

    /**
     * Only takes effect after startConnect; before that the callback is silently dropped.
     */
    public void setOnSendCallback(WsManager.OnSendCallback callback) {
        if (wsManager != null) {
            wsManager.setOnSendCallback(callback);
        }
    }

    public boolean isConnected() {
        if (wsManager != null) {
            return wsManager.isWsConnected();
        }
        return false;
    }
}
