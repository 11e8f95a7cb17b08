/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which no package registry serves. It keeps
 * only the members this app calls; location comes from Android's LocationManager and reverse
 * geocoding from Android's Geocoder.
 */
package com.baidu.mapapi;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Hands the device's locations from the enabled providers (0 GPS, 1 network) to the listeners. */
public class MKLocationManager {

	public static final int MK_GPS_PROVIDER = 0;
	public static final int MK_NETWORK_PROVIDER = 1;

	private final LocationManager mManager;
	private final List<String> mProviders = new ArrayList<String>();
	private final Map<LocationListener, android.location.LocationListener> mListeners = new HashMap<LocationListener, android.location.LocationListener>();

	MKLocationManager(Context context) {
		mManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean enableProvider(int provider) {
		String name = provider == MK_GPS_PROVIDER ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		if (!mProviders.contains(name)) {
			mProviders.add(name);
		}
		return true;
	}

	/** The listener gets the last known location at once, then each new one. */
	public void requestLocationUpdates(final LocationListener listener) {
		android.location.LocationListener forward = new android.location.LocationListener() {
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
			}
		};
		mListeners.put(listener, forward);
		for (String provider : mProviders) {
			mManager.requestLocationUpdates(provider, 0, 0, forward, Looper.getMainLooper());
			Location last = mManager.getLastKnownLocation(provider);
			if (last != null) {
				listener.onLocationChanged(last);
			}
		}
	}

	public void removeUpdates(LocationListener listener) {
		android.location.LocationListener forward = mListeners.remove(listener);
		if (forward != null) {
			mManager.removeUpdates(forward);
		}
	}

	void removeAll() {
		for (android.location.LocationListener forward : mListeners.values()) {
			mManager.removeUpdates(forward);
		}
		mListeners.clear();
	}
}
