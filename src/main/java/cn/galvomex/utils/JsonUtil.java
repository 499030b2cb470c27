/*
 * Converts an org.json tree recursively: toMap and toList hand every value to toValue, which
 * recurses into objects and arrays and turns every other value into a string.
 */
package cn.galvomex.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A server reply as plain collections: objects become Maps, arrays ArrayLists, and every other
 * value its string (numbers and booleans as written by JSON, null as "null").
 */
public class JsonUtil {

	public static Map<String, Object> toMap(JSONObject json) throws JSONException {
		// A HashMap, so the server's key order is not kept.
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, toValue(json.get(key)));
		}
		return map;
	}

	private static ArrayList<Object> toList(JSONArray array) throws JSONException {
		ArrayList<Object> list = new ArrayList<Object>();
		// Element order is kept, e.g. [1,[2]] becomes a list holding "1" and a list holding "2".
		for (int i = 0; i < array.length(); i++) {
			list.add(toValue(array.get(i)));
		}
		return list;
	}

	private static Object toValue(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			return toMap((JSONObject) value);
		} else if (value instanceof JSONArray) {
			return toList((JSONArray) value);
		} else {
			// JSONObject.NULL prints as "null".
			return value.toString();
		}
	}
}
