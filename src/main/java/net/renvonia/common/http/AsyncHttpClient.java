package net.renvonia.common.http;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Sends POST requests in the background (AsyncHttpSender) and keeps the session cookies between
 * them. Requests are grouped by a tag so that all requests of one screen can be cancelled.
 */
public class AsyncHttpClient {

	private static final int CONNECT_TIMEOUT = 15 * 1000;
	private static final int SOCKET_TIMEOUT = 30 * 1000;

	// Pending senders by tag. A sender leaves the map when its listener is called or its tag is
	// cancelled, so finished screens are not kept alive.
	private static final Map<Object, List<AsyncHttpSender>> pending = new HashMap<Object, List<AsyncHttpSender>>();
	private static CookieStore cookieStore;

	/**
	 * Posts entity (may be null) to url. The listener is called on the UI thread unless the
	 * request is cancelled with cancelRequest(tag) first. May be called from any thread.
	 */
	public static void sendRequest(final Object tag, String url, HttpEntity entity,
			final AsyncResponseListener listener) {
		final AsyncHttpSender sender = new AsyncHttpSender();
		AsyncResponseListener done = new AsyncResponseListener() {
			@Override
			public void onResponseReceived(HttpEntity response) {
				remove(tag, sender);
				listener.onResponseReceived(response);
			}

			@Override
			public void onResponseReceived(Throwable error) {
				remove(tag, sender);
				listener.onResponseReceived(error);
			}
		};
		final InputHolder holder = new InputHolder(url, entity, done);
		synchronized (pending) {
			List<AsyncHttpSender> list = pending.get(tag);
			if (list == null) {
				list = new ArrayList<AsyncHttpSender>();
				pending.put(tag, list);
			}
			list.add(sender);
		}
		Runnable start = new Runnable() {
			@Override
			public void run() {
				// cancelRequest may have run between the post and now.
				if (!sender.isCancelled()) {
					sender.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, holder);
				}
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			start.run();
		} else {
			new Handler(Looper.getMainLooper()).post(start);
		}
	}

	/**
	 * Cancels every pending request sent with this tag; none of their listeners is called.
	 */
	public static void cancelRequest(Object tag) {
		List<AsyncHttpSender> list;
		synchronized (pending) {
			list = pending.remove(tag);
		}
		if (list != null) {
			for (AsyncHttpSender sender : list) {
				sender.cancel(true);
			}
		}
	}

	private static void remove(Object tag, AsyncHttpSender sender) {
		synchronized (pending) {
			List<AsyncHttpSender> list = pending.get(tag);
			if (list != null) {
				list.remove(sender);
				if (list.isEmpty()) {
					pending.remove(tag);
				}
			}
		}
	}

	/**
	 * A new client for each request (http and https), holding the cookies saved by earlier
	 * requests.
	 */
	static HttpClient getClient() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
		DefaultHttpClient client = new DefaultHttpClient(params);
		// https through the platform's own SSLSocketFactory (the scheme Android registers), which
		// also serves where that class comes from the SDK and the rest of the client from a newer one.
		client.getConnectionManager().getSchemeRegistry()
				.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		synchronized (AsyncHttpClient.class) {
			if (cookieStore != null) {
				client.setCookieStore(cookieStore);
			}
		}
		return client;
	}

	static synchronized void saveCookieStore(CookieStore store) {
		cookieStore = store;
	}

	/** The session cookies saved so far, or null before the first successful request. */
	public static synchronized CookieStore getCookieStore() {
		return cookieStore;
	}
}
