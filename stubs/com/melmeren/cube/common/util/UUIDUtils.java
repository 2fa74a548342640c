package com.melmeren.cube.common.util;

import java.util.UUID;

/**
 * Stand-in for the host framework's id helper: a random UUID as 32 hex digits.
 */
public class UUIDUtils {

	public static String genUUID() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
