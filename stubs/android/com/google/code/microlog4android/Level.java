/*
 * Stand-in for the library com.google.code.microlog4android (microlog4android), which no package
 * registry serves. Written from the app's callers: only the level they use.
 */
package com.google.code.microlog4android;

import android.util.Log;

public final class Level {

	public static final Level INFO = new Level(Log.INFO);

	final int priority;

	private Level(int priority) {
		this.priority = priority;
	}
}
