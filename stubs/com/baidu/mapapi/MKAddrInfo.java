/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which no package registry serves. It keeps
 * only the members this app calls; location comes from Android's LocationManager and reverse
 * geocoding from Android's Geocoder.
 */
package com.baidu.mapapi;

import java.util.ArrayList;

/** The answer of a reverse geocoding: the address and the places there. */
public class MKAddrInfo {
	public String strAddr;
	public ArrayList<MKPoiInfo> poiList;
}
