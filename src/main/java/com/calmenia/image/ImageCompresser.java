/*
 * Decodes the image behind a content Uri as a thumbnail by reading the stream twice: once for its
 * bounds only, then again with a power-of-two sample size. Returns null if an IOException occurs.
 */
package com.calmenia.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.calmenia.util.Loger;

import java.io.IOException;
import java.io.InputStream;

public class ImageCompresser {

	private final String TAG = "ImageCompresser";
	private Context		mContext;
	
	public ImageCompresser(Context context)
	{
		mContext = context;
	}
	
	public Bitmap createThumbnailBitmap(Uri uri, int thumbnailSize) {
		Bitmap result = null;
		InputStream is = null;
		try {
			is = mContext.getContentResolver().openInputStream(uri);
			BitmapFactory.Options dbo = new BitmapFactory.Options();
			dbo.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, dbo);
			is.close();

			// Double the sample size until both dimensions fit in thumbnailSize
			int SampleSize;
			
			// For a 1000x600 image and a thumbnailSize of 200, the loop tries 1, 2 and 4 (250 is
			// still above 200) and stops at 8, giving 125x75.
			for (SampleSize = 1; (dbo.outWidth / SampleSize) > thumbnailSize
					|| (dbo.outHeight / SampleSize) > thumbnailSize; SampleSize *= 2)
				;

			dbo.inJustDecodeBounds = false;
			dbo.inSampleSize = SampleSize;
			is = mContext.getContentResolver().openInputStream(uri);
			result = BitmapFactory.decodeStream(is, null, dbo);
		} catch (IOException e) {
			Loger.w(TAG, e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					Loger.w(TAG, e);
				}
			}
		}

		return result;
	}
}
