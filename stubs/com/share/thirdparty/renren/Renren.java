/*
 * Stand-in for a piece of the Renren SDK, which no package registry serves. Nothing here calls
 * the platform: sign-in and posting are kept on this device.
 */
package com.share.thirdparty.renren;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.share.thirdparty.renren.exception.RenrenError;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's client. Sign-in keeps a session key in the app's preferences; each feed published
 * is kept in PUBLISHED, its fields as name=value lines.
 */
public class Renren {

	public static final List<String> PUBLISHED = new ArrayList<String>();

	private static final String SESSION_KEY = "renren.session_key";

	private final SharedPreferences mPref;

	public Renren(Context context) {
		mPref = context.getSharedPreferences("renren", Context.MODE_PRIVATE);
	}

	public boolean isSessionKeyValid() {
		return mPref.getString(SESSION_KEY, null) != null;
	}

	/** Signs the user in: the dialog's pages go to the listener, which is done at once here. */
	public void authorize(String redirectUrl, com.share.thirdparty.renren.view.RenrenDialogListener listener) {
		String url = redirectUrl + "#session_key=" + Long.toHexString(System.nanoTime());
		if (listener.onPageBegin(url) != 1) {
			listener.onPageStart(url);
		}
		mPref.edit().putString(SESSION_KEY, url.substring(url.indexOf('=') + 1)).commit();
		listener.onPageFinished(url);
	}

	/** Publishes a feed: every parameter of the bundle. */
	public String publishFeed(Bundle params) throws RenrenError {
		if (!isSessionKeyValid()) {
			throw new RenrenError("session key is not valid");
		}
		StringBuilder b = new StringBuilder();
		for (String key : params.keySet()) {
			b.append(key).append('=').append(params.get(key)).append('\n');
		}
		synchronized (PUBLISHED) {
			PUBLISHED.add(b.toString());
		}
		return "{\"post_id\":" + PUBLISHED.size() + "}";
	}
}
