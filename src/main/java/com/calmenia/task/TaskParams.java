package com.calmenia.task;

import java.util.HashMap;

/**
 * Named arguments handed to a GenericTask.
 */
public class TaskParams {

	private HashMap<String, Object> params = new HashMap<String, Object>();

	public void put(String key, Object value) {
		params.put(key, value);
	}

	public Object get(String key) {
		return params.get(key);
	}

	public boolean has(String key) {
		return params.containsKey(key);
	}

	/** A number or its text; a missing key reads as 0. */
	public int getInt(String key) {
		Object value = params.get(key);
		if (value == null) {
			return 0;
		}
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		return Integer.parseInt(value.toString().trim());
	}

	public String getString(String key) {
		Object value = params.get(key);
		return value == null ? null : value.toString();
	}
}
