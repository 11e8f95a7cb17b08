/*
 * Loads images into ImageViews through three tiers: an in-memory map by URL, a local file cache,
 * then a background download. display tags each view with its URL. A finished download fills both
 * caches, but it only sets the bitmap if the view's tag still matches, so a reused view is not
 * given a stale image. Running downloads are kept in a list so they can all be cancelled together.
 */
package com.calmenia.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.calmenia.IKnow;
import com.calmenia.IKnowApiV4;
import com.calmenia.util.Loger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows images by URL: from memory, else from the local image cache, else fetched in the
 * background and kept in both. The view shows the default image until its own image arrives.
 */
public class ProfileImageCacheManager {

	private static final String TAG = "ProfileImageCacheManager";

	/** The images held in memory, by URL. */
	public static class ImageManager implements ImageCache {
		/**
		 * Keyed by the exact URL string; within this class entries leave only through
		 * recycleBitmap or clear.
		 */
		private final Map<String, Bitmap> mBitmaps = new HashMap<String, Bitmap>();

		public synchronized Bitmap get(String url) {
			return mBitmaps.get(url);
		}

		public synchronized void put(String url, Bitmap bmp) {
			mBitmaps.put(url, bmp);
		}

		public synchronized int getCacheBitmapSize() {
			return mBitmaps.size();
		}

		public synchronized void recycleBitmap(String url) {
			mBitmaps.remove(url);
		}

		public synchronized void clear() {
			mBitmaps.clear();
		}
	}

	private final ImageManager mImageManager = new ImageManager();
	private final ImageLocalCache mImageLocalCache = new ImageLocalCache();
	private final List<FetchTask> mTasks = new ArrayList<FetchTask>();
	private ImageCompresser mImageCompresser;

	public ImageManager getImageManager() {
		return mImageManager;
	}

	public ImageLocalCache getImageLocalCache() {
		return mImageLocalCache;
	}

	/**
	 * Created lazily on first request, from IKnow.mContext.
	 */
	public ImageCompresser getImageCompresser() {
		if (mImageCompresser == null) {
			mImageCompresser = new ImageCompresser(IKnow.mContext);
		}
		return mImageCompresser;
	}

	public void displayContentBimap(ImageView view, String url) {
		display(view, url, ImageCache.mDefaultBitmap);
	}

	public void displayProfileBimap(ImageView view, String url) {
		display(view, url, ImageCache.mDefaultProfileBitmap);
	}

	private void display(ImageView view, String url, Bitmap defaultBitmap) {
		// The tag is set even for a null URL, so an older pending download for this view no longer
		// matches and cannot overwrite the default image.
		view.setTag(url);
		Bitmap bitmap = url == null ? null : mImageManager.get(url);
		if (bitmap == null && url != null) {
			bitmap = mImageLocalCache.lookupFromLocal(url);
			// A hit from the local cache is promoted into memory so the next display skips the
			// file read.
			if (bitmap != null) {
				mImageManager.put(url, bitmap);
			}
		}
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
			return;
		}
		view.setImageBitmap(defaultBitmap);
		// With no URL the default image stays and nothing is fetched.
		if (url != null) {
			FetchTask task = new FetchTask(view, url);
			mTasks.add(task);
			task.execute();
		}
	}

	public void cancelImageTask() {
		for (FetchTask task : mTasks) {
			// Cancelled tasks do not reach onPostExecute, so their images are neither cached nor
			// shown.
			task.cancel(true);
		}
		mTasks.clear();
	}

	public void clearCache() {
		mImageManager.clear();
	}

	/** Writes the bitmap to the path as a JPEG; the file, or null when it could not be written. */
	public File bitmapToFile(Bitmap bitmap, String path) {
		if (bitmap == null) {
			return null;
		}
		File file = new File(path);
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			// JPEG at quality 80; on any write failure the error is logged and null returned.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
			return file;
		} catch (Exception e) {
			Loger.e(TAG, "bitmapToFile error: " + e.getMessage());
			return null;
		}
	}

	private class FetchTask extends AsyncTask<Void, Void, Bitmap> {
		private final ImageView mView;
		private final String mUrl;

		FetchTask(ImageView view, String url) {
			mView = view;
			mUrl = url;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			try {
				HttpURLConnection conn = IKnowApiV4.openConnection(mUrl);
				InputStream in = conn.getInputStream();
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				in.close();
				conn.disconnect();
				return bitmap;
			} catch (Exception e) {
				Loger.e(TAG, "fetch " + mUrl + " error: " + e.getMessage());
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Removed first so that failed downloads also leave the task list.
			mTasks.remove(this);
			if (bitmap == null) {
				return;
			}
			mImageManager.put(mUrl, bitmap);
			mImageLocalCache.putImageToLocal(bitmap, mUrl);
			if (mUrl.equals(mView.getTag())) {
				mView.setImageBitmap(bitmap);
			}
		}
	}
}
