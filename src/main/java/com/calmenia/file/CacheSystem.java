/*
 * Maps URLs to files under a storage root built by SystemUtil.fillSDPath, then writes and reads
 * those files. A URL containing ".apk" keeps only its last path segment and goes to the apk
 * folder. Any other URL first has its jsessionid part cut out, then is MD5-hashed into a hex name
 * ending in ".iks" in the cache folder. The saveFile variants resolve the file through getFile,
 * recreate it empty, and fill it from a stream or a UTF-8 string, returning 0 on success and -1
 * otherwise.
 */
package com.calmenia.file;

import android.content.Context;

import com.calmenia.util.IKFileUtil;
import com.calmenia.util.Loger;
import com.calmenia.util.StringUtil;
import com.calmenia.util.SystemUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class CacheSystem {

	private static final String tag = "com.calmenia.file.CacheSystem";
	/**
	 * Folder names relative to the storage root; the thumbnail folder sits inside the images
	 * folder, so getThumbmailPath may have to create two levels.
	 */
	private static final String cachePath = "cache" + File.separator;
	private static final String apkPath = "apk" + File.separator;
	private static final String imagePath = "images" + File.separator;
	private static final String audioPath = "audio" + File.separator;
	private static final String thumbmailPath = imagePath + "thumbmail" + File.separator;
	
	public Context ctx = null;
	private final String TAG = "CacheSystem";

	public CacheSystem(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * Created on the first hash and then reused; each digest() call resets it, so the next update
	 * starts from a clean state.
	 */
	private MessageDigest mDigest = null;

	public MessageDigest getMessageDigest() {
		if (mDigest != null){
			return mDigest;
		}
		else {
			try {
				mDigest = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException("No MD5 algorithm.");
			}
			return mDigest;
		}
	}

	public int saveFile(String url, InputStream is) {
		int result = -1;
		if (!StringUtil.isEmpty(url)) {
			if (url.contains(".apk")) {
				int start = url.lastIndexOf('/');
				int end = url.length();
				url = url.substring(start + 1, end);
			}
			File prepareFile = this.getFile(url);
			synchronized (prepareFile) {
				if (prepareFile != null) {
					File dir = prepareFile.getParentFile();
					if (!dir.exists()) {
						dir.mkdirs();
					}
					// Deleting and recreating leaves an empty file, which also lets write() pass
					// its exists and canWrite checks.
					if (prepareFile.exists()) {
						prepareFile.delete();
					}
					try {
						prepareFile.createNewFile();
					} catch (IOException e) {
						Loger.e(tag, StringUtil.objToString(e));
						return result;
					}
					// write() closes the input stream once copying starts, so callers must not
					// reuse it afterwards.
					result = this.write(is, prepareFile);
				}
			}

		}
		return result;
	}

	/**
	 * Same file preparation as the stream variant, but without the apk trim or the lock; on a
	 * write failure it returns -1 and leaves the empty or partial file in place.
	 */
	public int saveFile(String url, String data) {
		int result = -1;
		if (!StringUtil.isEmpty(url)) {
			File prepareFile = this.getFile(url);
			if (prepareFile != null) {
				File dir = prepareFile.getParentFile();
				if (!dir.exists()) {
					dir.mkdirs();
				}
				if (prepareFile.exists()) {
					prepareFile.delete();
				}
				try {
					prepareFile.createNewFile();
				} catch (IOException e) {
					Loger.e(tag, StringUtil.objToString(e));
					return result;
				}
				FileOutputStream outputStream = null;
				try {
					outputStream = new FileOutputStream(prepareFile);
					// UTF-8 here matches the charset readFile decodes with.
					Writer wite = new OutputStreamWriter(outputStream, "utf-8");
					wite.write(data);
					wite.close();
					outputStream.close();
					result = 0;
				} catch (Exception e) {
					Loger.e(TAG, e.getMessage());
					e.printStackTrace();
					// A failed write still gives its file handle back.
					try {
						if (outputStream != null) outputStream.close();
					} catch (IOException closing) {
					}
				}

			}

		}
		return result;
	}

	/**
	 * Returns null when the file is missing or unreadable, so a non-null result means a usable
	 * cached copy.
	 */
	public String getFilePath(String url) {
		String filePath = null;
		if (!StringUtil.isEmpty(url)) {
			File prepareFile = this.getFile(url);
			if (prepareFile != null && prepareFile.exists() && prepareFile.canRead()) {
				filePath = prepareFile.getAbsolutePath();
			}
		}
		return filePath;
	}

	/**
	 * Lines are joined without separators, so a stored "a\nb" reads back as "ab"; returns null if
	 * the file is missing or reading fails.
	 */
	public String readFile(String url) {
		String content = null;
		if (!StringUtil.isEmpty(url)) {
			File prepareFile = this.getFile(url);
			if (prepareFile.exists()) {
				try {
					InputStream instream;

					instream = new FileInputStream(prepareFile);

					Reader in = new InputStreamReader(instream, "UTF-8");

					BufferedReader reader = new BufferedReader(in);
					String line;
					StringBuilder sb = new StringBuilder();
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}
					reader.close();
					return sb.toString();
				} catch (Exception e) {
					Loger.e(TAG, e.getMessage());
					e.printStackTrace();
				}
			}

		}
		return content;
	}

	public  File getFile(String url) {
		if (StringUtil.isEmpty(url)) {
			return null;
		} else {
			File file = null;
			if (url.contains(".apk")) {
				int start = url.lastIndexOf('/');
				int end = url.length();
				url = url.substring(start + 1, end);
				file = new File(getApkPath() + url);
			} else {
				url = resetString(url);
				String md5 = this.getMd5(url);
				file = new File(this.getCachePath() + md5 + ".iks");
			}
			return file;
		}
	}
	
	/**
	 * Builds the same path string as getFile's non-apk branch, but does not check for ".apk".
	 */
	public String getFileName(String url){
		url = resetString(url);
		String md5 = this.getMd5(url);
		return this.getCachePath() + md5 + ".iks";
	}
	
	
	/**
	 * Uses the same hash as the cache name, with ".jpg" in the images folder, which getImagePath
	 * creates if absent.
	 */
	public String getImageFileName(String url){
		url = resetString(url);
		String md5 = this.getMd5(url)+".jpg";
		return this.getImagePath() + md5;
	}

	/**
	 * Copies in 1 KB chunks and returns 0 on success; on an IOException it deletes the partial
	 * file and returns -1.
	 */
	private int write(InputStream is, File tmpFile) {
		int result = -1;
		if (tmpFile == null || !tmpFile.exists() || !tmpFile.canWrite() || is == null) {
			return result;
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(tmpFile);
			byte[] b = new byte[1024];
			int len;
			while ((len = is.read(b)) != -1) {
				out.write(b, 0, len);
			}
			result = 0;
		} catch (IOException e) {
			Loger.e(TAG, StringUtil.objToString(e));
			if (tmpFile != null) {
				tmpFile.delete();
			}
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					Loger.e(TAG, StringUtil.objToString(e));
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
		return result;
	}

	/**
	 * Unlike the other path getters, this one does not create its folder; saveFile creates it
	 * through mkdirs.
	 */
	public String getCachePath() {
		return SystemUtil.fillSDPath(cachePath);
	}
	/**
	 * mkdir creates only one level, so the storage root must already exist.
	 */
	public String getAudioPath(){
		File audioFolder = new File(SystemUtil.fillSDPath(audioPath));
		if (!audioFolder.exists()){
			audioFolder.mkdir();
		}
		return SystemUtil.fillSDPath(audioPath);
	}
	public String getImagePath() {
		File imageFolder  = new File(SystemUtil.fillSDPath(imagePath));
		if (!imageFolder.exists()){
			imageFolder.mkdir();
		}
		return SystemUtil.fillSDPath(imagePath);
	}
	
	public String getApkPath() {
		File apkFolder  = new File(SystemUtil.fillSDPath(apkPath));
		if (!apkFolder.exists()){
			apkFolder.mkdir();
		}
		return SystemUtil.fillSDPath(apkPath);
	}
	
	/**
	 * Creates the images folder first, then the thumbnail folder, because mkdir makes one level at
	 * a time.
	 */
	public String getThumbmailPath() {
		File thFolder  = new File(SystemUtil.fillSDPath(thumbmailPath));
		if (!thFolder.getParentFile().exists()){
			thFolder.getParentFile().mkdir();
		}
		if(!thFolder.exists()){
			thFolder.mkdir();
		}
		return SystemUtil.fillSDPath(thumbmailPath);
	}

	/**
	 * Hashes the URL the same way as getFileName but adds no ".iks", so this name differs from the
	 * files saveFile writes.
	 */
	public String createFileNameByUrl(String url) {
		String fileName = this.getCachePath() + this.getMd5(this.resetString(url));
		return  fileName;
	}

	public boolean bCacheFileExist(String fileName) {
		File file = new File(fileName);
		if (file.exists() && file.canRead()) {
			return true;
		}
		return false;
	}
	
	/**
	 * 清除缓存
	 */
	public void clearCache(){
		// Removes only the cache folder; the apk, images and audio folders are siblings under the
		// root and stay as they are.
		IKFileUtil.deleteAll(new File(this.getCachePath()));
	}

	/**
	 * Builds a random UUID name ending in ".3gp" and creates the file empty; returns null if
	 * creation fails.
	 */
	public String createAudioEmptyFile() {
		UUID uuid = UUID.randomUUID();
		String fileName = this.getAudioPath() + uuid.toString() + ".3gp";
		File f = new File(fileName);
		if(!f.exists()){
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				fileName = null;
			}
		}
		return fileName;
	}
	
	/**
	 * Only builds a random name; no file is created.
	 */
	public String createImagefileName(){
		UUID uuid = UUID.randomUUID();
		String fileName = this.getImagePath() + uuid.toString() + ".jpg";
		return fileName;
	}
	
	/**
	 * "/sd/images/photo.jpeg" gives "photo.jpg" in the thumbnail folder, and "/sd/x/pic" gives
	 * "pic.jpg"; a path with no separator returns null.
	 */
	public String getThumbmailFileName(String filePath){
		String result = null;
		int index = filePath.lastIndexOf(File.separator);
		if( -1 != index){
			result = filePath.substring(index + 1, filePath.length());
			index = result.lastIndexOf(".");
			if(-1 == index){
				result += ".jpg";
			}
			else{
				result = result.replace(".jpeg", ".jpg");
			}
			result  = this.getThumbmailPath() + result;
		}
		return result;
	}
	
	/**
	 * Like createImagefileName, but also creates the file; returns null if creation fails.
	 */
	public File createImageFile(){
		UUID uuid = UUID.randomUUID();
		String fileName = this.getImagePath() + uuid.toString() + ".jpg";
		File file = new File(fileName);
		if(!file.exists()){
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				file = null;
			}
		}
		return file;
	}

	/**
	 * The name is always ".apk" in the apk folder, so each call returns the same file, and an
	 * existing file is kept as it is.
	 */
	public File createApkFile(){
		String fileName = this.getApkPath() + ".apk";
		File file = new File(fileName);
		if(!file.exists()){
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				file = null;
			}
		}
		return file;
	}
	
	/**
	 * Writes each byte as two lowercase hex digits, high nibble first, so 0xA3 becomes "a3";
	 * digest() also resets the shared digest.
	 */
	private String getHashString(MessageDigest digest) {
		StringBuilder builder = new StringBuilder();
		for (byte b : digest.digest()) {
			builder.append(Integer.toHexString((b >> 4) & 0xf));
			builder.append(Integer.toHexString(b & 0xf));
		}
		return builder.toString();
	}

	private String getMd5(String url) {
		// getBytes uses the platform default charset, so the hash, and with it the cache name,
		// depends on that charset.
		this.getMessageDigest().update(url.getBytes());
		return this.getHashString(this.getMessageDigest());
	}
	
	public String resetString(String url){
		if(StringUtil.isEmpty(url)){
			return null;
		}
		else{
			if(url.contains("jsessionid")){
				int first_part = url.indexOf("jsessionid");
				int second_part = url.indexOf("?");
				String fStr = url.substring(0,first_part);
				String sStr = url.substring(second_part + 1,url.length());
				url = fStr + sStr;
			}
			return url;
		}
	}
	
	/**
	 * Does nothing if the file is missing; the result of delete is ignored.
	 */
	public void deleteFile(String fileName){
		File file = new File(fileName);
		if (file.exists()) {
			file.delete();
		}
	}
}
