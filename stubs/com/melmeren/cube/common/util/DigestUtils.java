package com.melmeren.cube.common.util;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the host framework's digest helper; hands on to commons-codec.
 */
public class DigestUtils {

	/**
	 * MD5 of the UTF-8 text as lower-case hex.
	 */
	public static String MD5Encode(String text) {
		return org.apache.commons.codec.digest.DigestUtils.md5Hex(text.getBytes(StandardCharsets.UTF_8));
	}
}
