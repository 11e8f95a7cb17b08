/*
 * Finds the local file for an audio message and, on a miss, queues the message for a background
 * download. Lookup tries the audio cache under the MD5 hex of the file name, then the name itself
 * as a path. One AudioTask at a time drains the shared queue, downloads each file through the app
 * API, copies it into the cache and passes the message to the callback.
 */
package com.calmenia.audio;

import android.os.AsyncTask;

import com.calmenia.IKnow;
import com.calmenia.http.HttpException;
import com.calmenia.task.GenericTask;
import com.calmenia.task.TaskAdapter;
import com.calmenia.task.TaskListener;
import com.calmenia.task.TaskParams;
import com.calmenia.task.TaskResult;
import com.calmenia.util.IKFileUtil;
import com.calmenia.xmpp.service.AudioMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class MessageAudioManager {
	
	/**
	 * Pending messages in arrival order; adds and removals lock on the list. A message requested
	 * again before its download ends is queued again.
	 */
	private List<AudioMessage> mUrlList = new ArrayList<AudioMessage>();
	private AudioTask mTask;
	private MessageAudioCallback mCallback;
	private MessageDigest mDigest;
	
	public MessageAudioManager(MessageAudioCallback callback){
		mCallback = callback;
		try {
			mDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the cached or local path, or null after queuing a download. Once refreash reports
	 * the message, asking again finds the cached copy.
	 */
	public String getAudioFilePath(AudioMessage msg){
		String path = lookup(msg.getFileName());
		//没有找到该文件
		if(path == null){
			doDownloadFile(msg);
		}
		return path;
	}

	private String lookup(String url) {
		String path = null;
		String filePath = getMd5String(url);
		File file = new File(IKnow.mCacheSystem.getAudioPath() + filePath);
		if (file != null && file.exists()) {
			// 缓存中有
			path = IKnow.mCacheSystem.getAudioPath() + filePath;
		} else {
			// IKnow缓存中没有，检查本地缓存
			File localFile = new File(url);
			if (localFile != null && localFile.exists()) {
				// 本地存有对应的文件
				path = url;
			}
		}

		return path;
	}
	
	//核心的下载方法
	private void doDownloadFile(AudioMessage msg){
		synchronized (mUrlList) {
			if(msg != null){
				mUrlList.add(msg);
			}
		}
		// A new task starts only when none exists or the last one has left RUNNING, so one task
		// drains the queue. A null msg just restarts draining.
		if(mTask != null){
			if(mTask.getStatus() != AsyncTask.Status.RUNNING){
				mTask = new AudioTask();
				mTask.setListener(mTaskListener);
				mTask.execute();
			}
		}
		else{
			mTask = new AudioTask();
			mTask.setListener(mTaskListener);
			mTask.execute();
		}
	}
	
	
	private TaskListener mTaskListener = new TaskAdapter(){
		@Override
		public String getName() {
			return "AudioTask";
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			super.onPostExecute(task, result);
			if(TaskResult.OK == result){
				// Leftovers are messages queued after the drain loop ended; doDownloadFile started
				// no task for them because this one was still running.
				if(mUrlList.size() > 0){
					// this task still reads RUNNING here, so it is dropped for a new one to start
					mTask = null;
					doDownloadFile(null);
				}
			}
		}

		@Override
		public void onProgressUpdate(GenericTask task, Object param) {
			super.onProgressUpdate(task, param);
			TaskParams tp = (TaskParams)param;
			AudioMessage msg = (AudioMessage) tp.get("msg");
			if(mCallback != null){
				mCallback.refreash(msg);
			}
		}
	};
	
	private class AudioTask extends GenericTask{
		// 逐个取出队列中的消息
		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			// A failed download is logged and skipped, not retried, and the run still ends OK.
			while(mUrlList.size() > 0){
				AudioMessage msg;
				synchronized (mUrlList) {
					msg = mUrlList.get(0);
					mUrlList.remove(0);
				}
				// Fetched from the app server into the audio cache, where lookup finds it.
				try {
					String path = IKnow.mApi.downloadFile(msg.getFileName());
					// Progress is published only when the download returned a path and the copy
					// into the cache succeeded.
					if (path != null && write(msg.getFileName(), new File(path))) {
						TaskParams p = new TaskParams();
						p.put("msg", msg);
						publishProgress(p);
					}
				} catch (HttpException e) {
					e.printStackTrace();
				}
			}
			return TaskResult.OK;
		}
	}
	
	private String getMd5String(String url) {
		mDigest.update(url.getBytes());
		return getHashString(mDigest);
	}

	/**
	 * Writes each byte as two lowercase hex digits, high nibble first: 0x3A gives 3a. Masking
	 * keeps negative bytes right, so 0xFF gives ff, and an MD5 hash becomes 32 characters.
	 */
	private String getHashString(MessageDigest digest) {
		StringBuilder builder = new StringBuilder();

		for (byte b : digest.digest()) {
			builder.append(Integer.toHexString((b >> 4) & 0xf));
			builder.append(Integer.toHexString(b & 0xf));
		}

		return builder.toString();
	}

	/**
	 * Copies the download to the cache name lookup checks; false on IOException.
	 */
	private boolean write(String url, File data) {
		boolean bOK = false;

		// 把数据写入缓存
		String fileName = IKnow.mCacheSystem.getAudioPath()
				+ getMd5String(url);
		File file = new File(fileName);
		try {
			file.createNewFile();
			IKFileUtil.writeFile(new FileInputStream(data), file);
			bOK = true;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bOK;
	}
}
