package com.calmenia.image;

import android.graphics.Bitmap;

/**
 * Told when an image that was being fetched has arrived.
 */
public interface ProfileImageCacheCallback {
	void refresh(String url, Bitmap bitmap);
}
