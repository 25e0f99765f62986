/*
 * Sends server requests along two paths: getDriverList goes through AsyncHttpClient, and
 * uploadImage posts through one OkHttpClient held by a lazily created singleton. The two paths
 * share a login only through cookieHeader, which copies the cookies AsyncHttpClient has saved into
 * the upload's Cookie header.
 */
package net.renvonia.cmsv6.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.callback.RequestCallback;
import net.renvonia.common.http.AbstractAsyncResponseListener;
import net.renvonia.common.http.AsyncHttpClient;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

public class RequestUtil {

    private static RequestUtil instance;

    private final OkHttpClient client = new OkHttpClient();

    /**
     * The lock keeps two threads from each creating an instance on first use, so every caller
     * shares one OkHttpClient.
     */
    public static synchronized RequestUtil getInstance() {
        if (instance == null) {
            instance = new RequestUtil();
        }
        return instance;
    }

    private RequestUtil() {
    }

    /**
     * Asks the server for the driver list; the reply goes to listener on the UI thread.
     */
    public static void getDriverList(Context context, GViewerApp app, AbstractAsyncResponseListener listener) {
        // The context is the request tag, so AsyncHttpClient.cancelRequest(context) drops this
        // request; the path is appended with no separator, so the server address must end in "/".
        AsyncHttpClient.sendRequest(context, app.getServerAddress() + "mobile/driverList.do", null, listener);
    }

    /**
     * Uploads the image as multipart/form-data (fields "userId" and "file") with the session
     * cookie of AsyncHttpClient. The callback runs on a background thread.
     */
    public void uploadImage(String url, String filePath, long userId, final RequestCallback callback) {
        File file = new File(filePath);
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("userId", String.valueOf(userId))
                .addFormDataPart("file", file.getName(),
                        RequestBody.create(MediaType.parse("image/jpeg"), file))
                .build();
        Request.Builder request = new Request.Builder().url(url).post(body);
        String cookie = cookieHeader();
        // An empty string means no store or only expired cookies, and then no Cookie header is
        // sent.
        if (cookie.length() > 0) {
            request.header("Cookie", cookie);
        }
        client.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // getMessage() may be null; String.valueOf turns that into the text "null", so
                // onError never gets null.
                callback.onError(String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                String text;
                try {
                    // A status outside 200–299 is reported as, for example, "HTTP 500" without
                    // reading the body; the finally block still closes the response on this and
                    // every other path.
                    if (!response.isSuccessful()) {
                        callback.onError("HTTP " + response.code());
                        return;
                    }
                    text = response.body().string();
                } catch (IOException e) {
                    callback.onError(String.valueOf(e.getMessage()));
                    return;
                } finally {
                    response.close();
                }
                // onSuccess runs only after the response is closed and outside the try, so an
                // exception it throws is not turned into an onError call.
                callback.onSuccess(text);
            }
        });
    }

    /**
     * Joins the cookies not yet expired at call time as "name=value; name=value". Example: a=1
     * expired and b=2 valid gives "b=2", and an empty or missing store gives "".
     */
    private static String cookieHeader() {
        StringBuilder sb = new StringBuilder();
        CookieStore store = AsyncHttpClient.getCookieStore();
        if (store != null) {
            Date now = new Date();
            for (Cookie c : store.getCookies()) {
                if (!c.isExpired(now)) {
                    if (sb.length() > 0) {
                        sb.append("; ");
                    }
                    sb.append(c.getName()).append('=').append(c.getValue());
                }
            }
        }
        return sb.toString();
    }
}
