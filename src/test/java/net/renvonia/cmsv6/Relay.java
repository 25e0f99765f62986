package net.renvonia.cmsv6;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test rig between the app and the platform stand-in on 127.0.0.1: passes each request on and its
 * answer back, keeps the request lines it saw, and answers a path with a set status and body instead
 * when told to (a server error, a body that is not JSON, a reply without a key), or holds a path's
 * answer until released.
 */
final class Relay {

	private final HttpServer http;
	private final int target;
	private final Map<String, Object[]> replies = new ConcurrentHashMap<>();
	private final List<String> seen = new ArrayList<>();
	private final AtomicInteger answered = new AtomicInteger();
	private volatile CountDownLatch held;
	private volatile String heldPath;

	Relay(int targetPort) throws IOException {
		target = targetPort;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
	}

	/** What to type as the server. */
	String address() {
		return "127.0.0.1:" + http.getAddress().getPort();
	}

	void answer(String path, int status, String body) {
		replies.put("/" + path, new Object[] {status, body});
	}

	/** Holds the answers to this path until release(). */
	void hold(String path) {
		heldPath = "/" + path;
		held = new CountDownLatch(1);
	}

	void release() {
		held.countDown();
	}

	/** How many answers have been sent. */
	int answered() {
		return answered.get();
	}

	/** The request lines ("path?query") seen for a path. */
	List<String> seen(String path) {
		List<String> out = new ArrayList<>();
		synchronized (seen) {
			for (String s : seen) {
				if (s.startsWith("/" + path)) {
					out.add(s);
				}
			}
		}
		return out;
	}

	void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String line = ex.getRequestURI().toString();
		synchronized (seen) {
			seen.add(line);
		}
		if (ex.getRequestURI().getPath().equals(heldPath)) {
			try {
				held.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}
		Object[] reply = replies.get(ex.getRequestURI().getPath());
		byte[] body;
		int status;
		if (reply != null) {
			status = (Integer) reply[0];
			body = ((String) reply[1]).getBytes(StandardCharsets.UTF_8);
		} else {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + target + line).openConnection();
			c.setRequestMethod(ex.getRequestMethod());
			for (String h : new String[] {"Cookie", "Content-Type"}) {
				if (ex.getRequestHeaders().getFirst(h) != null) {
					c.setRequestProperty(h, ex.getRequestHeaders().getFirst(h));
				}
			}
			byte[] sent = ex.getRequestBody().readAllBytes();
			if (sent.length > 0) {
				c.setDoOutput(true);
				c.getOutputStream().write(sent);
			}
			status = c.getResponseCode();
			try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
				body = in == null ? new byte[0] : in.readAllBytes();
			}
			if (c.getHeaderField("Set-Cookie") != null) {
				ex.getResponseHeaders().add("Set-Cookie", c.getHeaderField("Set-Cookie"));
			}
			ex.getResponseHeaders().set("Content-Type", String.valueOf(c.getContentType()));
		}
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
		answered.incrementAndGet();
	}
}
