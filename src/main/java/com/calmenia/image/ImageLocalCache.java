/*
 * Stores and finds bitmaps under iknow/images on external storage, naming each file by the MD5 hex
 * of its download URL, so one URL always maps to one path. putImageToLocal writes JPEG at quality
 * 80; lookupFromLocal decodes the file and checkIsInLocal tests whether it exists. Building any
 * file name also creates the directory when it is missing. All calls share one MessageDigest
 * instance.
 */
package com.calmenia.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ImageLocalCache {
	
	private final String TAG = "ImageLocalCache";
	private MessageDigest mDigest = null;

	public ImageLocalCache() {
		try {
            mDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("No MD5 algorithm.");
		}
	}
	  
	public void putImageToLocal(Bitmap bm, String downloadUrl) {
		File file = new File(getLocalFileName( downloadUrl));
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(file);
			// If compress returns false the stream is still closed, and the file the stream
			// created stays on disk.
			if (bm.compress(Bitmap.CompressFormat.JPEG, 80, fos)) {
				fos.flush();
			}
			fos.close();
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Sorry, the file can not be created");
		} catch (IOException e) {
			Log.e(TAG, "IOException occurred when save upload file");
		}
	}

	public Bitmap lookupFromLocal(String downloadUrl) {
		Bitmap bm = null;
		FileInputStream fin;
		String filePath = getLocalFileName( downloadUrl);
		File image = new File(filePath);
		// Returns null when no file exists or decoding fails.
		if (image.exists()) {
			try {
				fin = new FileInputStream(image);
				bm = BitmapFactory.decodeStream(fin, null, null);
				fin.close();
			} catch (FileNotFoundException e1) {
				Log.e(TAG, e1.getMessage());
				e1.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return bm;
	}

	  
	public String checkImagePath() {
		String imagePath = String.format("%s/iknow/%s",
                Environment.getExternalStorageDirectory(), "images");
		File path = new File(imagePath);
		if (!path.exists()) {
			path.mkdirs();
		}
		return path.getAbsolutePath();
	}
	  
	public String checkIsInLocal(String url) {
		String localFileName = getLocalFileName( url);
		File file = new File(localFileName);
		if (!file.exists()) {
			localFileName = null;
		}
		return localFileName;
	}
	  
	private String getLocalFileName(String downloadUrl) {
		// getBytes uses the platform default charset, so the name depends on it for non-ASCII
		// URLs.
		String localName = String.format("%s/%s", checkImagePath(), getMd5(downloadUrl));
		return localName;
	}

	private String getMd5(String plainText) {
		mDigest.update(plainText.getBytes());
		// digest() resets mDigest, so each call hashes only its own input.
		return getHashString(mDigest);
	}

	private String getHashString(MessageDigest digest) {
		StringBuilder builder = new StringBuilder();
		for (byte b : digest.digest()) {
			// Writes the high nibble, then the low nibble, as one hex character each, giving 32
			// lowercase characters. The 0xf mask removes sign extension, so byte -1 yields "f"
			// twice.
			builder.append(Integer.toHexString((b >> 4) & 0xf));
			builder.append(Integer.toHexString(b & 0xf));
		}
		return builder.toString();
	}

}
