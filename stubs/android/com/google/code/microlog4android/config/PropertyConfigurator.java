/*
 * Stand-in for the library com.google.code.microlog4android (microlog4android), which no package
 * registry serves. Written from the app's callers: getConfigurator(Context).configure(). The
 * stand-in's loggers always write to android.util.Log, so there is nothing to configure.
 */
package com.google.code.microlog4android.config;

import android.content.Context;

public class PropertyConfigurator {

	private static final PropertyConfigurator configurator = new PropertyConfigurator();

	public static PropertyConfigurator getConfigurator(Context context) {
		return configurator;
	}

	public void configure() {
	}
}
