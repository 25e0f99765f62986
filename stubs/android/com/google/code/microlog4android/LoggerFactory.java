/*
 * Stand-in for the library com.google.code.microlog4android (microlog4android), which no package
 * registry serves. Written from the app's callers: getLogger() with no name.
 */
package com.google.code.microlog4android;

public class LoggerFactory {

	private static final Logger logger = new Logger("microlog");

	public static Logger getLogger() {
		return logger;
	}
}
