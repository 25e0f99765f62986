package net.renvonia.common.util;

import org.apache.commons.lang.StringUtils;

public class StringUtil {

	/** The items joined with separator; null for a null array. */
	public static String joinStringArray(String[] items, String separator) {
		return StringUtils.join(items, separator);
	}
}
