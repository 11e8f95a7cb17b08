/*
 * Builds paths under an app folder on external storage, reads the screen size from the app
 * context's display metrics, turns drawables into bitmaps, and renders a "yyyy-MM-dd HH:mm:ss"
 * time relative to now.
 */
package com.calmenia.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.calmenia.IKnow;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SystemUtil {

	/**
	 * Every fillSDPath path goes into this folder.
	 */
	private static final String APP_FOLDER = "iknow";

	/** The external storage's root. */
	public static String getSDPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/** The path inside the app's folder on the external storage. */
	public static String fillSDPath(String path) {
		// For "config/system.properties" this gives the storage root followed by
		// /iknow/config/system.properties.
		return getSDPath() + File.separator + APP_FOLDER + File.separator + path;
	}

	public static String getSystemConfigFilePath() {
		return fillSDPath("config" + File.separator + "system.properties");
	}

	private static DisplayMetrics metrics() {
		// IKnow.mContext must be set before either size is read.
		return IKnow.mContext.getResources().getDisplayMetrics();
	}

	public static int getDisplayHeight() {
		return metrics().heightPixels;
	}

	public static int getDisplayWidth() {
		return metrics().widthPixels;
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			// Hands back the bitmap the drawable already holds instead of drawing a new one.
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Drawables with no intrinsic size report -1, and the floor of 1 keeps createBitmap from
		// getting a zero or negative size.
		int w = Math.max(1, drawable.getIntrinsicWidth());
		int h = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * A "yyyy-MM-dd HH:mm:ss" time told against now: 刚刚, N分钟前, N小时前, N天前, else the date.
	 */
	public static String compareDate(String time) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		Date date;
		try {
			date = format.parse(time);
		} catch (ParseException e) {
			// A time that does not parse is returned as given.
			return time;
		}
		// Whole minutes elapsed, rounded toward zero. A time in the future gives a negative count
		// and so falls into the just-now case.
		long minutes = (System.currentTimeMillis() - date.getTime()) / 60000;
		if (minutes < 1) {
			return "刚刚";
		}
		if (minutes < 60) {
			return minutes + "分钟前";
		}
		if (minutes < 24 * 60) {
			// Example: 150 minutes gives 2 hours.
			return (minutes / 60) + "小时前";
		}
		if (minutes < 7 * 24 * 60) {
			// Example: 3000 minutes, a little over two days, gives 2 days.
			return (minutes / (24 * 60)) + "天前";
		}
		// Seven days or more: the first ten characters, which are the yyyy-MM-dd part.
		return time.substring(0, 10);
	}
}
