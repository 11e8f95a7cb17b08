/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which no package registry serves. It keeps
 * only the members this app calls; location comes from Android's LocationManager and reverse
 * geocoding from Android's Geocoder.
 */
package com.baidu.mapapi;

/** A point in millionths of a degree. */
public class GeoPoint {

	private final int mLatitudeE6;
	private final int mLongitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		mLatitudeE6 = latitudeE6;
		mLongitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return mLatitudeE6;
	}

	public int getLongitudeE6() {
		return mLongitudeE6;
	}
}
