package com.calmenia.util;

import android.util.Log;

/**
 * Logs an exception under the name of the class it happened in.
 */
public class LogUtil {

	public static void e(Object source, Throwable tr) {
		Class<?> type = source instanceof Class ? (Class<?>) source : source.getClass();
		Log.e(type.getSimpleName(), String.valueOf(tr.getMessage()), tr);
	}
}
