/*
 * Fetches one URL on a new background thread and overwrites a local file with the body only when
 * the two MD5 digests differ. stopDown sets a flag that is checked between steps and disconnects
 * any open connection. The worker logs any exception and clears the connection field when it ends.
 */
package net.renvonia.common.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Downloads serverAddress + url into file on a background thread. The file is only rewritten when
 * the MD5 of the download differs from that of the file already there.
 */
public class HttpMd5FileUtil {

	private static final String TAG = "HttpMd5FileUtil";

	private final String url;
	private final String dir;
	private final String file;
	private volatile boolean stopped;
	private volatile HttpURLConnection connection;

	public HttpMd5FileUtil(String serverAddress, String url, String dir, String file) {
		// Server address and path are joined as given, with no separator added.
		this.url = serverAddress + url;
		this.dir = dir;
		this.file = file;
	}

	public void startDown() {
		stopped = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					down();
				} catch (Exception e) {
					Log.d(TAG, "download " + url + " failed: " + e);
				} finally {
					connection = null;
				}
			}
		}).start();
	}

	public void stopDown() {
		stopped = true;
		HttpURLConnection conn = connection;
		if (conn != null) {
			conn.disconnect();
		}
	}

	private void down() throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		connection = conn;
		conn.setConnectTimeout(15 * 1000);
		conn.setReadTimeout(30 * 1000);
		// A non-200 reply, or a stop before the reply, leaves the file untouched.
		if (stopped || conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			return;
		}
		byte[] data = read(conn.getInputStream());
		// An empty body is never written, so an empty download does not replace the file.
		if (stopped || data.length == 0) {
			return;
		}
		File target = new File(file);
		// Equal digests mean the file already holds this content, so nothing is written.
		if (target.isFile() && Arrays.equals(md5(data), md5(read(new FileInputStream(target))))) {
			return;
		}
		new File(dir).mkdirs();
		// Written beside the target and renamed, so a reader never sees half a file.
		File tmp = new File(file + ".tmp");
		FileOutputStream out = new FileOutputStream(tmp);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		// A stop during the write, or a failed rename, deletes the temp file and keeps the old
		// target.
		if (stopped || !tmp.renameTo(target)) {
			tmp.delete();
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// The loop ends at end of stream, and the whole body is held in memory.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static byte[] md5(byte[] data) throws Exception {
		return MessageDigest.getInstance("MD5").digest(data);
	}
}
