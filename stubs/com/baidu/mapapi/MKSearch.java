/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which no package registry serves. It keeps
 * only the members this app calls; location comes from Android's LocationManager and reverse
 * geocoding from Android's Geocoder.
 */
package com.baidu.mapapi;

import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** Reverse geocoding through Android's Geocoder; the answer reaches the listener on the main thread. */
public class MKSearch {

	private BMapManager mManager;
	private MKSearchListener mListener;

	public boolean init(BMapManager manager, MKSearchListener listener) {
		mManager = manager;
		mListener = listener;
		return true;
	}

	/** Answers with error 0 and the addresses there, or error 1 with none. */
	public int reverseGeocode(final GeoPoint point) {
		if (mManager == null) {
			return -1;
		}
		final Geocoder geocoder = new Geocoder(mManager.mContext);
		new Thread() {
			public void run() {
				MKAddrInfo info = new MKAddrInfo();
				int error = 1;
				try {
					List<Address> addresses = geocoder.getFromLocation(point.getLatitudeE6() / 1E6,
							point.getLongitudeE6() / 1E6, 5);
					if (addresses != null && !addresses.isEmpty()) {
						error = 0;
						info.strAddr = addresses.get(0).getAddressLine(0);
						info.poiList = new ArrayList<MKPoiInfo>();
						for (Address address : addresses) {
							MKPoiInfo poi = new MKPoiInfo();
							poi.city = address.getLocality();
							poi.name = address.getFeatureName();
							poi.address = address.getAddressLine(0);
							info.poiList.add(poi);
						}
					}
				} catch (Exception e) {
					error = 1;
				}
				final int result = error;
				final MKAddrInfo answer = info;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						if (mListener != null) {
							mListener.onGetAddrResult(answer, result);
						}
					}
				});
			}
		}.start();
		return 0;
	}
}
