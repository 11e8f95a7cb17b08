/*
 * Contract for a bitmap cache keyed by URL; the two shared default bitmaps are built from app
 * drawables when the interface initializes, which needs IKnow.mContext already set.
 */
package com.calmenia.image;

import android.graphics.Bitmap;

import com.calmenia.IKnow;
import com.calmenia.R;
import com.calmenia.util.SystemUtil;

public interface ImageCache {
    public final static Bitmap	mDefaultBitmap = SystemUtil.drawableToBitmap(
            IKnow.mContext.getResources().getDrawable(R.drawable.defaut_poster));
    public final static Bitmap	mDefaultProfileBitmap = SystemUtil.drawableToBitmap(
            IKnow.mContext.getResources().getDrawable(R.drawable.default_head));
	
	public Bitmap get(String url);
	public void put(String url, Bitmap bmp);
}
