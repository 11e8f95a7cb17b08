/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which no package registry serves. It keeps
 * only the members this app calls; location comes from Android's LocationManager and reverse
 * geocoding from Android's Geocoder.
 */
package com.baidu.mapapi;

import android.content.Context;

/** The SDK's entry: it hands out the location manager and the searches. */
public class BMapManager {

	final Context mContext;
	private final MKLocationManager mLocationManager;

	public BMapManager(Context context) {
		mContext = context;
		mLocationManager = new MKLocationManager(context);
	}

	/** The key is not checked: there is no map server behind this stand-in. */
	public boolean init(String key, Object generalListener) {
		return true;
	}

	public boolean start() {
		return true;
	}

	public boolean stop() {
		mLocationManager.removeAll();
		return true;
	}

	public void destroy() {
		stop();
	}

	public MKLocationManager getLocationManager() {
		return mLocationManager;
	}
}
