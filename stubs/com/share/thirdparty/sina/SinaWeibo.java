/*
 * Stand-in for the Sina microblog SDK, which no package registry serves. Nothing here calls the
 * platform: sign-in keeps a token in the app's preferences, and each post is kept in PUBLISHED.
 */
package com.share.thirdparty.sina;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class SinaWeibo {

	public static final List<String> PUBLISHED = new ArrayList<String>();

	private static final String TOKEN = "sina.access_token";

	private final SharedPreferences mPref;

	public SinaWeibo(Context context) {
		mPref = context.getSharedPreferences("sina", Context.MODE_PRIVATE);
	}

	public boolean isSessionValid() {
		return mPref.getString(TOKEN, null) != null;
	}

	/** Signs the user in. */
	public void authorize() {
		mPref.edit().putString(TOKEN, Long.toHexString(System.nanoTime())).commit();
	}

	/** Posts the status, with the picture's path when there is one; false when not signed in. */
	public boolean update(String status, String picPath) {
		if (!isSessionValid()) {
			return false;
		}
		synchronized (PUBLISHED) {
			PUBLISHED.add(picPath == null ? status : status + "\npic=" + picPath);
		}
		return true;
	}
}
