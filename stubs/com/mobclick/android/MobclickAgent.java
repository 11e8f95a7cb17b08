/*
 * Stand-in for the MobclickAgent analytics SDK, which no package registry serves. It keeps the
 * sessions and events it is told of in memory and sends nothing anywhere.
 */
package com.mobclick.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MobclickAgent {

	private static final List<String> sEvents = new ArrayList<String>();
	private static long sSessionContinueMillis = 30000;

	public static synchronized void onResume(Context context) {
		sEvents.add("resume:" + context.getClass().getSimpleName());
	}

	public static synchronized void onPause(Context context) {
		sEvents.add("pause:" + context.getClass().getSimpleName());
	}

	public static synchronized void setSessionContinueMillis(long millis) {
		sSessionContinueMillis = millis;
	}

	public static synchronized void onEvent(Context context, String event) {
		sEvents.add(event);
	}

	public static synchronized void onEvent(Context context, String event, String label) {
		sEvents.add(event + ":" + label);
	}
}
