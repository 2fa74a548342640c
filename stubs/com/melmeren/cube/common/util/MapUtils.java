package com.melmeren.cube.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host framework's map helpers. Keys may be dotted paths: "menu.button" reads
 * the "button" entry of the map held under "menu".
 */
public class MapUtils {

	/**
	 * Builds a map from key, value, key, value, ...
	 */
	public static Map makeMap(Object... keyValues) {
		Map map = new HashMap();
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			map.put(keyValues[i], keyValues[i + 1]);
		}
		return map;
	}

	public static Object getObject(Map map, String path) {
		Object value = map;
		for (String key : path.split("\\.")) {
			if (!(value instanceof Map)) {
				return null;
			}
			value = ((Map) value).get(key);
		}
		return value;
	}

	public static String getString(Map map, String path) {
		Object value = getObject(map, path);
		return value == null ? null : value.toString();
	}

	public static Integer getInteger(Map map, String path) {
		Object value = getObject(map, path);
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		try {
			return value == null ? null : Integer.valueOf(value.toString().trim());
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	public static List getList(Map map, String path) {
		Object value = getObject(map, path);
		return value instanceof List ? (List) value : null;
	}
}
