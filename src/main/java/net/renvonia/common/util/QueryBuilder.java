package net.renvonia.common.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds a URL: raw text as given, key/value pairs as "&key=value" with the value URL-encoded
 * (UTF-8, spaces as %20).
 */
public class QueryBuilder {

	private final StringBuilder sb;

	public QueryBuilder(String base) {
		sb = new StringBuilder(base);
	}

	public void append(String raw) {
		sb.append(raw);
	}

	public void append(String key, String value) {
		try {
			sb.append('&').append(key).append('=')
					.append(URLEncoder.encode(value, "UTF-8").replace("+", "%20"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return sb.toString();
	}
}
