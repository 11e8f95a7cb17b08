/*
 * Shows a play button for one audio item, downloads the item into the local cache when it is not
 * there yet, and plays it through a bound playback service. A tap either toggles pause and play on
 * a connected service, or works out the item's cache file name and then plays at once if the file
 * exists or starts a download task. That task's listener drives the progress ring and calls play
 * when the download succeeds. The first play binds the service; once connected, the connection
 * starts it, registers a receiver for its broadcasts and plays. Commands reach the service as
 * binder transactions with parcels, and the button's icon and text follow each command.
 */
package com.calmenia.view.widget.media;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.genius.progress.RoundProgressBar;
import com.calmenia.IKnow;
import com.calmenia.R;
import com.calmenia.service.MusicPlayBinder;
import com.calmenia.task.CommonTask;
import com.calmenia.task.GenericTask;
import com.calmenia.task.TaskAdapter;
import com.calmenia.task.TaskListener;
import com.calmenia.task.TaskParams;
import com.calmenia.task.TaskResult;

public class AudioView extends LinearLayout {

	/**
	 * Set by setAudioInfo; startPlay does nothing while it is null, and pause stores the current
	 * position in it so the next play resumes there.
	 */
	private IKAudioInfo mCurrentAudioInfo = null;

	private Button mPlayButton;

	private RoundProgressBar mProgressBar;
	private RelativeLayout mDownloadLayout;
	private CommonTask.DownloadFileTask mAudioTask;

	/**
	 * One connection object is reused across binds; it also keeps the connected and stopped flags
	 * that the tap handler reads.
	 */
	private PlayServiceConnection mPlayServiceConnection = new PlayServiceConnection();
	/**
	 * True when the last bindService call reported success; it gates unbinding in stopPlay and the
	 * teardown in stopService.
	 */
	private boolean mBinded;
	/**
	 * The same intent binds, starts and stops the service, and play adds the cache file name to it
	 * as the extra audioUrl.
	 */
	private Intent mServiceIntent = new Intent("com.calmenia.playservice").setPackage("com.calmenia");
	private MusicplayReciver mReciver;
	/**
	 * Set when the service connects and cleared when it disconnects; the play, pause, stop,
	 * release and isPlaying commands check it for null before a transaction.
	 */
	private MusicPlayBinder mBinder;

	private Context mContext;
	/**
	 * Worked out from the current item's URL on each tap; play hands it to the service, and a
	 * cancelled download deletes it.
	 */
	private String mLocalFileName;

	public AudioView(Context context) {
		super(context);
		mContext = context;
		initView();
	}

	public AudioView(Context context, AttributeSet attr) {
		super(context, attr);
		mContext = context;
		initView();
	}

	/**
	 * Enables the button, resets it to the play icon and text, and swaps in the new item; a
	 * running playback or download is left alone.
	 */
	public void setAudioInfo(IKAudioInfo audioInfo) {
		mPlayButton.setClickable(true);

		Drawable image = getResources().getDrawable(R.drawable.audio_play);
		// The first call sizes the drawable to its intrinsic bounds, and the next call sets that
		// same, now bounded, drawable again.
		mPlayButton.setCompoundDrawablesWithIntrinsicBounds(null, image, null,
				null);
		mPlayButton.setCompoundDrawables(null, image, null, null);
		mPlayButton.setText("点击播放");

		mCurrentAudioInfo = audioInfo;
	}

	/**
	 * Plays the file name worked out on the last tap.
	 */
	public void startPlay() {
		if (mCurrentAudioInfo != null) {
			play();
		}
	}

	public void pause() {
		mPlayServiceConnection.pause();
	}

	/**
	 * Unbinds first and then sends stop; an explicit unbind does not call onServiceDisconnected,
	 * so mBinder is still set for the stop transaction.
	 */
	public void stopPlay() {
		if (mBinded) {
			mContext.unbindService(mPlayServiceConnection);
			mPlayServiceConnection.stop();
		}

		if (mAudioTask != null && mAudioTask.getStatus() == AsyncTask.Status.RUNNING) {
			mAudioTask.cancel(true);
		}
	}

	/**
	 * Unregisters the receiver, releases the player and stops the started service, but only when a
	 * bind has succeeded.
	 */
	public void stopService() {
		if (mBinded) {
			mContext.unregisterReceiver(mReciver);
			mPlayServiceConnection.release();
			mContext.stopService(mServiceIntent);
		}
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent and then added as this layout's child.
		View view = inflater.inflate(R.layout.audio_layout, null);
		mPlayButton = (Button) view.findViewById(R.id.button_action_play);
		mPlayButton.setOnClickListener(PlayButtonClickListener);

		mProgressBar = (RoundProgressBar) view
				.findViewById(R.id.progressBar_download);
		// Stays disabled until setAudioInfo supplies an item.
		mPlayButton.setClickable(false);

		mDownloadLayout = (RelativeLayout) view.findViewById(R.id.layout_download_auido);

		addView(view);
	}

	private void play() {
		// With a binder already present, the service is switched to the latest file and told to
		// play; otherwise the service is bound, and playback starts later from onServiceConnected.
		if (mBinded || mBinder != null) {
			// The item set last may be another file than the one the service was bound with.
			if (mBinder != null) {
				mBinder.setMediaSource(mLocalFileName);
			}
			mPlayServiceConnection.play();
		} else {
			mServiceIntent.putExtra("audioUrl", mLocalFileName);
			// BIND_AUTO_CREATE creates the service if needed; the returned flag says only that
			// binding was requested, not that the connection is up yet.
			mBinded = mContext.bindService(mServiceIntent,
					mPlayServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private void uiFireOnPlay() {
		Drawable image = getResources().getDrawable(R.drawable.audio_pause);
		mPlayButton.setCompoundDrawablesWithIntrinsicBounds(null, image, null,
				null);
		mPlayButton.setCompoundDrawables(null, image, null, null);
		mPlayButton.setText("点击暂停");
	}

	private void uiFireOnPause() {
		Drawable image = getResources().getDrawable(R.drawable.audio_play);
		mPlayButton.setCompoundDrawablesWithIntrinsicBounds(null, image, null,
				null);
		mPlayButton.setCompoundDrawables(null, image, null, null);
		mPlayButton.setText("点击播放");
	}

	private void uiFireOnPlayComplete() {
		Drawable image = getResources().getDrawable(R.drawable.audio_play);
		mPlayButton.setCompoundDrawablesWithIntrinsicBounds(null, image, null,
				null);
		mPlayButton.setCompoundDrawables(null, image, null, null);
		mPlayButton.setText("点击播放");
	}

	/**
	 * Called by the receiver when the service broadcasts code -1; it only resets the button.
	 */
	private void stop() {
		uiFireOnPlayComplete();
	}

	private OnClickListener PlayButtonClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// When connected, a playing item pauses and a stopped or paused item resumes; in any
			// other case the code goes on to find or fetch the file.
			if (mPlayServiceConnection.bConnected()) {
				if (mPlayServiceConnection.isPlaying()) {
					mPlayServiceConnection.pause();
					return;
				} else if (mPlayServiceConnection.bStoped()) {
					mPlayServiceConnection.play();
					return;
				}
			}

			// The name comes from the URL, so the same URL always maps to the same cache file.
			mLocalFileName = IKnow.mCacheSystem
					.createFileNameByUrl(mCurrentAudioInfo.getUrl());
			if (IKnow.mCacheSystem.bCacheFileExist(mLocalFileName)) {
				play();
			} else if (mAudioTask == null
					|| mAudioTask.getStatus() != AsyncTask.Status.RUNNING) {
				mDownloadLayout.setVisibility(View.VISIBLE);
				mAudioTask = new CommonTask.DownloadFileTask();
				mAudioTask.setListener(mTaskListener);
				TaskParams param = new TaskParams();
				param.put("url", mCurrentAudioInfo.getUrl());
				param.put("file_name", mLocalFileName);
				mAudioTask.execute(param);
				Toast.makeText( getContext(), getResources().getString(R.string.start_download_audio), Toast.LENGTH_SHORT ).show();
			}
		}
	};

	private TaskListener mTaskListener = new TaskAdapter() {

		@Override
		public String getName() {
			return "AudioTask";
		}

		@Override
		public void onPreExecute(GenericTask task) {
			onBeginToDownload();
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			// READ_LOCAL counts as success, so the cached file plays; other result values are
			// ignored.
			if (result == TaskResult.OK) {
				onDownloadSuccess();
			} else if (result == TaskResult.READ_LOCAL) {
				onDownloadSuccess();
			} else if (result == TaskResult.FAILED) {
				onDownloadFailure(mAudioTask.getErrorMessage());
			}
		}

		@Override
		public void onProgressUpdate(GenericTask task, Object param) {
			try {
				// Progress arrives as an Object; a value that is not an Integer is caught and
				// logged.
				mProgressBar.setProgress((Integer) param);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onCancelled(GenericTask task) {
			// Removes the partly written cache file so the next tap does not find it and play an
			// incomplete file.
			if (task instanceof CommonTask.DownloadFileTask && mLocalFileName != null) {
				IKnow.mCacheSystem.deleteFile(mLocalFileName);
			}
			// The play button comes back, so the item can be fetched again.
			mDownloadLayout.setVisibility(View.GONE);
			mPlayButton.setVisibility(View.VISIBLE);
		}
	};

	private void onBeginToDownload() {
		mPlayButton.setVisibility(View.GONE);
		// show progress bar
		mDownloadLayout.setVisibility(View.VISIBLE);
	}

	private void onDownloadSuccess() {
		// hide progress bar
		mDownloadLayout.setVisibility(View.GONE);
		mPlayButton.setVisibility(View.VISIBLE);
		// Plays the file as soon as it has been downloaded.
		play();
	}

	private void onDownloadFailure(String msg) {
		Toast.makeText( getContext(), msg, Toast.LENGTH_SHORT ).show();
		// hide progress bar
		mDownloadLayout.setVisibility(View.GONE);
		mPlayButton.setVisibility(View.VISIBLE);
	}

	/**
	 * mConnected follows the connection callbacks; mIsStoped turns true after pause, stop or
	 * release and false after play.
	 */
	public class PlayServiceConnection implements ServiceConnection {
		private boolean mConnected = false;
		private boolean mIsStoped = false;

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBinder = (MusicPlayBinder) service;
			// Starting the bound service keeps it running after an unbind, until stopService is
			// called.
			mContext.startService(mServiceIntent);

			mReciver = new MusicplayReciver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.calmenia.playservice");
			mContext.registerReceiver(mReciver, filter);
			mConnected = true;
			// Calls the outer play: mBinder is now set, so it sets the media source and sends
			// play.
			play();
		}

		public boolean bConnected() {
			return mConnected;
		}

		public boolean bStoped() {
			return mIsStoped;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBinder = null;
			mConnected = false;
		}

		public void seekTo(long time) {
			Parcel inputParameter = Parcel.obtain();
			try {
				inputParameter.writeLong(time);
				mBinder.transact(MusicPlayBinder.CODE_SEEK_TO,
						inputParameter, null, 0);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		public long getCurrentPosition() {
			long postion = 0;
			Parcel outputParameter = Parcel.obtain();
			try {
				// The service writes the position as an int, which is read back and widened to
				// long.
				mBinder.transact(MusicPlayBinder.CODE_GET_CURRENT_POISION,
						null, outputParameter, 0);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			postion = outputParameter.readInt();
			return postion;
		}

		public boolean isPlaying() {
			boolean playing = false;
			if (mBinder != null) {
				Parcel outputParameter = Parcel.obtain();
				try {
					mBinder.transact(MusicPlayBinder.CODE_IS_PLAYING,
							null, outputParameter, 0);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				// The reply holds a boolean array; readBooleanArray fills an array of the same
				// length, here one element.
				boolean[] val = new boolean[1];
				outputParameter.readBooleanArray(val);
				playing = val[0];
			}
			return playing;
		}

		public void play() {
			if (mBinder != null) {
				Parcel inputParameter = Parcel.obtain();
				try {
					// Sends the saved play time so playback resumes where pause left off; a fresh
					// item sends 0.
					inputParameter.writeLong(mCurrentAudioInfo
							.getPlayTime());
					mBinder.transact(MusicPlayBinder.CODE_PLAY,
							inputParameter, null, 0);
					mIsStoped = false;
					uiFireOnPlay();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		public void pause() {
			try {
				if (mBinder != null) {
					// Saves the position before pausing; for example, a reported position of 42000
					// is stored, and the next play sends 42000 with CODE_PLAY.
					mCurrentAudioInfo
							.setPlayTime(getCurrentPosition());
					uiFireOnPause();
					mBinder.transact(MusicPlayBinder.CODE_PAUSE, null,
							null, 0);
					mIsStoped = true;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		public void stop() {
			try {
				if (mBinder != null) {
					mBinder.transact(MusicPlayBinder.CODE_STOP_PLAY,
							null, null, 0);
					mIsStoped = true;
					uiFireOnPlayComplete();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Tells the service to release its player and resets the button to play.
		 */
		public void release() {
			try {
				if (mBinder != null) {
					mBinder.transact(MusicPlayBinder.CODE_RELEASE,
							null, null, 0);
					mIsStoped = true;
					uiFireOnPlayComplete();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	private class MusicplayReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();

			// Codes -1 and 0 both end with the play icon and text; other codes are ignored.
			if (bundle.containsKey("code")) {
				int code = bundle.getInt("code");
				if (-1 == code) {
					stop();
				} else if (code == 0) {
					uiFireOnPlayComplete();
				}
			}
		}

	}

	private class PhoneListener extends PhoneStateListener {
		int nStatus = TelephonyManager.CALL_STATE_IDLE;

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				if (nStatus != TelephonyManager.CALL_STATE_IDLE) {
					startPlay();
				}
				nStatus = TelephonyManager.CALL_STATE_IDLE;
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				if (TelephonyManager.CALL_STATE_RINGING != nStatus) {
					pause();
				}
				nStatus = TelephonyManager.CALL_STATE_RINGING;
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				if (TelephonyManager.CALL_STATE_RINGING != nStatus) {
					startPlay();
				}
				nStatus = TelephonyManager.CALL_STATE_OFFHOOK;
				break;
			}

			super.onCallStateChanged(state, incomingNumber);
		}

	}
}
