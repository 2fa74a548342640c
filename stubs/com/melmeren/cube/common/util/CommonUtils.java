package com.melmeren.cube.common.util;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * Stand-in for the host framework's common helpers: emptiness checks, date and Unix time
 * conversions, cutting text to a byte length and filling ${name} variables.
 */
public class CommonUtils {

	/**
	 * Null, an empty or blank string, an empty collection and an empty map are empty.
	 */
	public static boolean isEmpty(Object obj) {
		if (obj == null) {
			return true;
		} else if (obj instanceof String) {
			return ((String) obj).trim().isEmpty();
		} else if (obj instanceof Collection) {
			return ((Collection) obj).isEmpty();
		} else if (obj instanceof Map) {
			return ((Map) obj).isEmpty();
		}
		return false;
	}

	public static boolean isNotEmpty(Object obj) {
		return !isEmpty(obj);
	}

	public static String formatDateTime(Date date) {
		return date == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	public static Date parseUnixTimestamp(long seconds) {
		return new Date(seconds * 1000L);
	}

	public static int getCurUnixTimestamp() {
		return (int) (System.currentTimeMillis() / 1000L);
	}

	/**
	 * Cuts text so that its UTF-8 form, with "..." added, takes at most maxBytes bytes; shorter
	 * text is returned as it is.
	 */
	public static String bEllipsisCut(String text, int maxBytes) {
		if (text == null || text.getBytes(StandardCharsets.UTF_8).length <= maxBytes) {
			return text;
		}
		int bytes = 3;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length();) {
			int cp = text.codePointAt(i);
			String ch = new String(Character.toChars(cp));
			bytes += ch.getBytes(StandardCharsets.UTF_8).length;
			if (bytes > maxBytes) {
				break;
			}
			sb.append(ch);
			i += ch.length();
		}
		return sb.append("...").toString();
	}

	/**
	 * Replaces every ${name} in text by value.
	 */
	public static String replaceVariable(String text, String name, String value) {
		if (text == null) {
			return null;
		}
		return text.replace("${" + name + "}", value == null ? "" : value);
	}
}
