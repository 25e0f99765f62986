/*
 * Stand-in for the library com.google.code.microlog4android (microlog4android), which no package
 * registry serves. Written from the app's callers: log(Level, String), debug and trace, written
 * to android.util.Log.
 */
package com.google.code.microlog4android;

import android.util.Log;

public class Logger {

	private final String tag;

	Logger(String tag) {
		this.tag = tag;
	}

	public void log(Level level, String message) {
		Log.println(level.priority, tag, message);
	}

	public void debug(String message) {
		Log.d(tag, message);
	}

	public void trace(String message) {
		Log.v(tag, message);
	}
}
