package net.renvonia.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date formatting. A new SimpleDateFormat per call, because the class is not thread-safe.
 */
public class DateUtil {

	/** "yyyy-MM-dd HH:mm:ss" */
	public static String dateSwitchString(Date date) {
		return format("yyyy-MM-dd HH:mm:ss", date);
	}

	/** "yyyyMMddHHmmss", used in file names. */
	public static String dateSwitchStringEx(Date date) {
		return format("yyyyMMddHHmmss", date);
	}

	/** "yyyy-MM-dd" */
	public static String dateSwitchDateString(Date date) {
		return format("yyyy-MM-dd", date);
	}

	/** "HH:mm:ss" */
	public static String dateSwitchTimeString(Date date) {
		return format("HH:mm:ss", date);
	}

	/** Seconds since midnight as "HH:mm:ss". */
	public static String secondSwitchHourString(int seconds) {
		return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
	}

	private static String format(String pattern, Date date) {
		return new SimpleDateFormat(pattern, Locale.US).format(date);
	}
}
