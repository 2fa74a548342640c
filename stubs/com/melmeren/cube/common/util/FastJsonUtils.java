package com.melmeren.cube.common.util;

import com.alibaba.fastjson.JSON;

import java.util.Map;

/**
 * Stand-in for the host framework's JSON helpers; hands on to fastjson.
 */
public class FastJsonUtils {

	public static String toJSONString(Object obj) {
		return JSON.toJSONString(obj);
	}

	public static Map parseMap(String json) {
		return JSON.parseObject(json);
	}

	public static <T> T parseObject(String json, Class<T> clazz) {
		return JSON.parseObject(json, clazz);
	}
}
