package net.renvonia.common.util;

import java.util.Locale;

/**
 * Builds a "javascript:fn(arg, ...)" call for WebView.loadUrl. Strings are single-quoted, and
 * every character other than letters, digits, space and _-., is written as a \\uXXXX escape.
 */
public class JavascriptBuilder {

	private final StringBuilder sb;

	public JavascriptBuilder(String prefix) {
		sb = new StringBuilder(prefix);
	}

	public void appendString(String value) {
		String text = String.valueOf(value);
		sb.append('\'');
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == ' ' || c == '_' || c == '-' || c == '.' || c == ',') {
				sb.append(c);
			} else {
				sb.append(String.format(Locale.US, "\\u%04x", (int) c));
			}
		}
		sb.append('\'');
	}

	public void appendInteger(int value) {
		sb.append(value);
	}

	public void appendSperator() {
		sb.append(',');
	}

	public void appendEnd() {
		sb.append(')');
	}

	@Override
	public String toString() {
		return sb.toString();
	}
}
