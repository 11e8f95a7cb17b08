/*
 * Sends a HEAD request in the constructor and keeps the reported length; anything but a 200
 * answer, or any exception, leaves -1, which exists() reads as absent.
 */
package com.calmenia.net;

import com.calmenia.IKnowApiV4;

import java.net.HttpURLConnection;

/**
 * A file on the app server, asked about without fetching it.
 */
public class NetFileInfo {

	private long mLength = -1;

	public NetFileInfo(String url) {
		try {
			HttpURLConnection conn = IKnowApiV4.openConnection(url);
			conn.setRequestMethod("HEAD");
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				mLength = conn.getContentLength();
			}
			conn.disconnect();
		} catch (Exception e) {
			mLength = -1;
		}
	}

	public boolean exists() {
		return mLength >= 0;
	}

	public long length() {
		return mLength;
	}
}
