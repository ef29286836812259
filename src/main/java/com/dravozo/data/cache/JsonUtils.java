package com.dravozo.data.cache;

import com.google.gson.Gson;

/**
 * JSON helpers for values stored in the cache.
 */
public class JsonUtils {

	private JsonUtils() {
	}

	public static String toJson(Object value) {
		return new Gson().toJson(value);
	}
}
