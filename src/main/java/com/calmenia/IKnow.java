package com.calmenia;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.calmenia.app.IKnowSystemConfig;
import com.calmenia.db.IKnowDataBase;
import com.calmenia.file.CacheSystem;
import com.calmenia.image.ProfileImageCacheManager;
import com.calmenia.net.translate.IKTranslateManager;
import com.calmenia.ui.model.IKPageAdapter;
import com.calmenia.util.SystemUtil;

/**
 * The application: it makes the shared parts every screen reaches through its static fields.
 */
public class IKnow extends Application {

	public static Context mContext;
	public static SharedPreferences mPref;
	public static IKnowSystemConfig mSystemConfig;
	public static IKnowDataBase mIKnowDataBase;
	public static IKnowApiV4 mApi;
	public static CacheSystem mCacheSystem;
	public static ProfileImageCacheManager mProfileImageCacheManager;
	public static IKTranslateManager mTranslateManager;
	/** The signed-in user as stored when the program started; null when there is none. */
	public static User mUser;

	private static int mTextSize;

	private boolean mIsConnected = false;
	private boolean mIsSessionBinded = false;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		mSystemConfig = new IKnowSystemConfig(this);
		mIKnowDataBase = new IKnowDataBase(this);
		mApi = new IKnowApiV4();
		mCacheSystem = new CacheSystem(this);
		// The app's folder on the storage, which the cache folders are made in one level at a time.
		new java.io.File(SystemUtil.fillSDPath("")).mkdirs();
		mProfileImageCacheManager = new ProfileImageCacheManager();
		mTranslateManager = new IKTranslateManager(this);
		mUser = mIKnowDataBase.getUser();
		mTextSize = mSystemConfig.getBook_TextSize();
	}

	/** Whether the device has a network connection up. */
	public static boolean IsNetAviable() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Gives the activity's window the reading brightness of the settings. */
	public static void setLight(Activity activity) {
		if (activity == null) {
			return;
		}
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.screenBrightness = mSystemConfig.getBook_Light();
		activity.getWindow().setAttributes(lp);
	}

	/** The text size pages are read in; saved by IKnowSystemConfig.saveBook_TextSize. */
	public static void setTextSize(IKPageAdapter adapter, int size) {
		mTextSize = size;
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public static int getTextSize() {
		return mTextSize;
	}

	/** Stops the XMPP service and ends the program. */
	public static void exitSystem() {
		Intent intent = new Intent();
		intent.setComponent(new ComponentName("com.calmenia", "com.calmenia.xmpp.service.IKnowXmppService"));
		mContext.stopService(intent);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/** Whether the XMPP connection is up; the service tells it. */
	public boolean isConnected() {
		return mIsConnected;
	}

	public void setConnected(boolean connected) {
		mIsConnected = connected;
	}

	/** Whether an account and its password are kept in the settings. */
	public boolean isAccountConfigured() {
		return mSystemConfig.getString("account_username").length() > 0
				&& mSystemConfig.getString("account_password").length() > 0;
	}

	public boolean isSessionBinded() {
		return mIsSessionBinded;
	}

	public void setSessionBinded(boolean binded) {
		mIsSessionBinded = binded;
	}
}
