/*
 * A FrameLayout that shows an audio clip's lyrics with start, pause and stop buttons, and drives
 * playback through a bound service by sending Parcel transactions to a MusicPlayBinder. The static
 * mediaPlayer, playTask and currentAudioInfo are shared by every instance, so stopPlayer from one
 * view affects all of them. setup must run before any play action, since those read audioInfo and
 * lrc, and setAudioActionButton must come before action_start or action_stop, which use the outer
 * buttons directly. action_start either resumes on a connected, not-stopped service or runs
 * AudioPlayTask, whose onPostExecute binds the service or plays at once. The broadcast receiver
 * and the player callbacks end in action_stop, which resets the saved position and the buttons.
 */
package com.calmenia.view.widget.media;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.calmenia.IKnow;
import com.calmenia.R;
import com.calmenia.net.NetFileInfo;
import com.calmenia.service.MusicPlayBinder;
import com.calmenia.task.GenericTask;
import com.calmenia.task.TaskAdapter;
import com.calmenia.task.TaskListener;
import com.calmenia.task.TaskParams;
import com.calmenia.task.TaskResult;
import com.calmenia.util.LogUtil;
import com.calmenia.util.MsgDialog;
import com.calmenia.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class IKAudioView extends FrameLayout {

	/**
	 * Shared by all instances; stopPlayer stops it only when it is playing.
	 */
	protected static MediaPlayer mediaPlayer = new MediaPlayer();
	/**
	 * At most one pending play task across all views: stopPlayer flags it stopped and clears it,
	 * so starting in one view cancels a load begun in another.
	 */
	protected static AudioPlayTask playTask = null;
	/**
	 * Set by play, pause and start to the clip last sent to the service; isPlay compares it with
	 * this view's audioInfo.
	 */
	protected static IKAudioInfo currentAudioInfo = null;
	/**
	 * Filled by the overridden setters below and fanned out by linkListener; contains() uses
	 * equals, so a listener is added once.
	 */
	protected List<OnLongClickListener> onLongClickLListenerList = new ArrayList<OnLongClickListener>();
	protected List<OnTouchListener> onTouchListenerList = new ArrayList<OnTouchListener>();
	protected Lyric lrc = null;
	protected IKAudioInfo audioInfo = null;
	protected ImageButton mBtnStop = null;
	protected ImageButton mBtnStart = null;
	protected ImageButton mBtnPause = null;
	protected ProgressBar mPbarLoading = null;

	private Context mContext;
	private PlayServiceConnection mPlayServiceConnection = new PlayServiceConnection();
	/**
	 * The same action string is used to bind, start and stop the service and as the receiver's
	 * filter action.
	 */
	private Intent mServiceIntent = new Intent("com.calmenia.playservice");
	private MusicplayReciver mReciver;

	/**
	 * Outer buttons from setAudioActionButton; they mirror the inner start and pause buttons.
	 */
	public ImageButton btn_start;
	public ImageButton btn_pause;

	/**
	 * @see android.view.View#View(android.content.Context)
	 */
	public IKAudioView(Context ctx) {
		super(ctx);
		mContext = ctx;
		initView();
	}

	/**
	 * @see android.view.View#View(android.content.Context, AttributeSet)
	 */
	public IKAudioView(Context context, AttributeSet attr) {
		super(context, attr);
		this.mContext = context;
		initView();
	}

	/**
	 * 注册音乐播放需要的按钮
	 * 
	 * @param btn_start
	 * @param btn_pause
	 */
	public void setAudioActionButton(ImageButton btn_start, ImageButton btn_pause) {
		this.btn_start = btn_start;
		// Alpha 125 of 255 makes each background about half transparent.
		this.btn_start.getBackground().setAlpha(125);
		this.btn_pause = btn_pause;
		this.btn_pause.getBackground().setAlpha(125);
		btn_pause.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				action_pause_ex();
			}
		});
		btn_start.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				action_start();
			}
		});
	}

	private void initView() {

	}

	/**
	 * Turns GenericTask callbacks into the download hooks; OK and READ_LOCAL both count as
	 * success, and any other result calls no hook.
	 */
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
			if (result == TaskResult.OK) {
				onDownloadSuccess();
			} else if (result == TaskResult.READ_LOCAL) {
				onDownloadSuccess();
			} else if (result == TaskResult.FAILED) {
				onDownloadFailure(((AudioTask) task).getMsg());
			}
		}

		@Override
		public void onProgressUpdate(GenericTask task, Object param) {
			// Progress arrives as TaskParams holding an int under "pos"; a failure reading it is
			// printed and dropped.
			TaskParams p = (TaskParams) param;
			try {
				onDownloadProgress(p.getInt("pos"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onCancelled(GenericTask task) {

		}
	};

	/**
	 * Throws if the layout has no R.id.lyric_view child.
	 */
	private void linkListener() {
		View lyric_view = this.findViewById(R.id.lyric_view);
		if (lyric_view == null) {
			throw new RuntimeException("Can Not Found R.id.lyric_view");
		}
		lyric_view.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				// Listeners run in order and the first one returning true ends the loop, yet false
				// is returned so the view's own handling still happens.
				for (OnTouchListener listener : onTouchListenerList) {
					if (listener.onTouch(v, e)) {
						break;
					}
				}
				return false;
			}
		});

		lyric_view.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				for (OnLongClickListener listener : onLongClickLListenerList) {
					if (listener.onLongClick(v)) {
						break;
					}
				}
				return false;
			}
		});
	}

	public Lyric getLrc() {
		return lrc;
	}

	/**
	 * Replaces View's single-listener setter with a list; the listeners are reached only through
	 * the lyric view's dispatch.
	 */
	public void setOnLongClickListener(OnLongClickListener l) {
		if (!onLongClickLListenerList.contains(l)) {
			onLongClickLListenerList.add(l);
		}
	}

	public void setOnTouchListener(OnTouchListener l) {
		if (!onTouchListenerList.contains(l)) {
			onTouchListenerList.add(l);
		}
	}

	private void setupListener() {
		mBtnStop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				action_stop();
			}
		});

		mBtnPause.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				action_pause_ex();
			}
		});

		mBtnStart.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				action_start();
			}
		});

		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				action_stop();
			}
		});

		// Returning false from onError tells MediaPlayer the error was not handled, which also
		// triggers the completion listener, so action_stop can run twice.
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				action_stop();
				return false;
			}
		});
	}

	/**
	 * Throws on null; builds the Lyric from the clip's lyric data and registers this view with
	 * mediaPlayerController so the lyric can read and move the position.
	 */
	public void setup(IKAudioInfo audioInfo) {
		if (audioInfo == null) {
			throw new NullPointerException("IKAudioInfo Is Null !!!");
		}
		this.audioInfo = audioInfo;
		lrc = new Lyric(audioInfo.getLrc());
		lrc.registerLrcView(this, mediaPlayerController);
	}

	/**
	 * 开始播放
	 */
	public void action_start() {
		IKnow.IsNetAviable();
		// Resume path: only when bound and not stopped by stop(). E.g. pausing at 42000 ms saves
		// 42000, and this seeks there before CODE_START.
		if (mPlayServiceConnection.bConnected() && !mPlayServiceConnection.bStoped()) {
			mPlayServiceConnection.seekTo(audioInfo.getPlayTime());
			mPlayServiceConnection.start();
			mBtnStart.setVisibility(View.INVISIBLE);
			mBtnStop.setVisibility(View.VISIBLE);
			mBtnPause.setVisibility(View.INVISIBLE);
			btn_start.setVisibility(View.GONE);
			btn_pause.setVisibility(View.VISIBLE);
		} else {
			// Reload path: stopPlayer cancels any shared task first, then a fresh AudioPlayTask
			// loads the clip's URL.
			stopPlayer();
			playTask = new AudioPlayTask();
			mBtnPause.setVisibility(View.INVISIBLE);
			playTask.execute(audioInfo.getUrl());
			btn_start.setVisibility(View.GONE);
		}
	}

	/**
	 * 暂停播放
	 */
	public void action_pause() {
		// The position is read before action_stop, which zeroes the saved play time, and written
		// back afterwards so a later start resumes there.
		if (mediaPlayerController.isPlay()) {
			int currentPosition = mediaPlayer.getCurrentPosition();
			action_stop();
			mBtnStop.setVisibility(View.INVISIBLE);
			audioInfo.setPlayTime(currentPosition);
		}
	}

	/**
	 * 暂停播放
	 */
	public void action_pause_ex() {
		// Toggles: when the service is not playing, which includes an unbound binder since
		// isPlaying then returns false, playback starts from the saved time; otherwise the
		// position is saved and playback paused.
		if (!mPlayServiceConnection.isPlaying()) {
			mBtnStart.setVisibility(View.INVISIBLE);
			mBtnStop.setVisibility(View.VISIBLE);
			mPlayServiceConnection.play();
		} else {
			// The position comes from the reply as an int, so the long cast back is exact.
			int currentPosition = (int) mPlayServiceConnection.getCurrentPosition();
			audioInfo.setPlayTime(currentPosition);
			mBtnStart.setVisibility(View.VISIBLE);
			mBtnStop.setVisibility(View.INVISIBLE);
			mBtnPause.setVisibility(View.INVISIBLE);
			mPlayServiceConnection.pause();
		}
		// The outer buttons follow the inner start button that the branch above has set.
		if (btn_start != null) {
			btn_start.setVisibility(mBtnStart.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
		}
		if (btn_pause != null) {
			btn_pause.setVisibility(mBtnStart.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * 停止播放
	 */
	public void action_stop() {
		// Zeroing the play time makes the next start begin at the top; the service stop does
		// nothing when unbound.
		audioInfo.setPlayTime(0);
		stopPlayer();
		lrc.stop();
		mBtnStart.setVisibility(View.VISIBLE);
		mBtnStop.setVisibility(View.INVISIBLE);
		mBtnPause.setVisibility(View.INVISIBLE);
		mPbarLoading.setVisibility(View.INVISIBLE);
		mPlayServiceConnection.stop();
		btn_start.setVisibility(View.VISIBLE);
		if (btn_pause.getVisibility() == View.VISIBLE) {
			btn_pause.setVisibility(View.GONE);
		}
	}

	private void onBeginToDownload() {

	}

	private void onDownloadProgress(int npos) {

	}

	private void onDownloadSuccess() {

	}

	private void onDownloadFailure(String msg) {

	}

	/**
	 * 实现播放音频
	 * 
	 */
	private class AudioPlayTask extends AsyncTask<String, String, String> {
		/**
		 * Set by stop() through stopPlayer; onPreExecute and onPostExecute check it so a cancelled
		 * task starts no playback.
		 */
		private boolean isStop = false;

		public void stop() {
			isStop = true;
		}

		@Override
		protected void onPreExecute() {
			if (!isStop) {
				mBtnStart.setVisibility(View.INVISIBLE);
				;
				mBtnStop.setVisibility(View.INVISIBLE);
				mPbarLoading.setVisibility(View.VISIBLE);
				mPbarLoading.setBackgroundColor(0);
			}
		};

		@Override
		protected String doInBackground(String... params) {
			if (isStop && StringUtil.isEmpty(params[0])) {
				return null;
			}
			NetFileInfo file = null;
			if (file != null && file.exists() && file.length() > 0) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(String path) {
			// The buttons change and the shared player is reset before the path check, so these
			// steps run even when playback is skipped.
			mBtnStart.setVisibility(View.INVISIBLE);
			mBtnStop.setVisibility(View.VISIBLE);
			mPbarLoading.setVisibility(View.INVISIBLE);
			btn_pause.setVisibility(View.VISIBLE);
			mediaPlayer.reset();
			if (StringUtil.isEmpty(path) || isStop) {
				return;
			}
			try {

				// If unbound, the path goes in as the "audioUrl" extra and BIND_AUTO_CREATE binds;
				// onServiceConnected then plays. Any exception shows a toast, is logged and stops
				// playback.
				if (!mPlayServiceConnection.bConnected()) {
					mServiceIntent.putExtra("audioUrl", path);
					mContext.bindService(mServiceIntent, mPlayServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					mPlayServiceConnection.play();
				}

			} catch (Exception e) {
				MsgDialog.showToast(mContext, "错误的文件格式");
				LogUtil.e(getClass(), e);
				action_stop();
			}
		};
	}

	private class AudioTask extends GenericTask {

		private String mMsg;

		public String getMsg() {
			return mMsg;
		}

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			NetFileInfo file = null;

			if (file != null && file.exists() && file.length() > 0) {
			}
			// mMsg is set before returning FAILED so mTaskListener can pass it to
			// onDownloadFailure.
			mMsg = "网络超时，请稍后再试";
			return TaskResult.FAILED;
		}
	}

	/**
	 * 接收来自后台服务播放音乐的广播，主要是播放完成时，设置显示按钮状态
	 * 
	 */
	private class MusicplayReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			// Codes -1 and 0 both stop; other codes are ignored. Bundle.getInt returns 0 for a
			// missing key, so an intent without "code" also stops.
			int code = extras.getInt("code");
			if (-1 == code) {
				action_stop();
			} else if (code == 0) {
				action_stop();
			}
		}

	}

	public void closePlayService() {
		// The receiver is registered in onServiceConnected, so the connected check keeps
		// unregistering paired with it.
		if (mPlayServiceConnection.bConnected()) {
			mContext.unregisterReceiver(mReciver);
			mContext.unbindService(mPlayServiceConnection);
			mContext.stopService(mServiceIntent);
		}
	}

	/**
	 * Controller given to Lyric: seeks and position reads go through the service under a lock on
	 * the connection, and play(time) saves the time and calls action_start, which seeks to it when
	 * resuming.
	 */
	private Lyric.IKLyricController mediaPlayerController = new Lyric.IKLyricController() {

		@Override
		public void moveTo(long time) {
			synchronized (mPlayServiceConnection) {
				mPlayServiceConnection.seekTo((int) time);
			}
		}

		@Override
		public long getCurrentPosition() {
			synchronized (mPlayServiceConnection) {
				return mPlayServiceConnection.getCurrentPosition();
			}
		}

		@Override
		public boolean isPlay() {
			synchronized (mPlayServiceConnection) {
				// True only when the service is playing and this view's clip is the current one,
				// so among views sharing the service only that one reports playing.
				return mPlayServiceConnection.isPlaying() && audioInfo.equals(currentAudioInfo);
			}
		}

		@Override
		public void play(long time) {
			synchronized (mediaPlayer) {
				audioInfo.setPlayTime(time);
				action_start();
			}
		}
	};

	public static void stopPlayer() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		if (IKAudioView.playTask != null) {
			IKAudioView.playTask.stop();
			IKAudioView.playTask = null;
		}
		// Clearing this makes isPlay false in every view until the next play or start.
		currentAudioInfo = null;
	}

	/**
	 * Each command is one transact call with a MusicPlayBinder code; mConnected and mIsStoped
	 * choose action_start's path.
	 */
	public class PlayServiceConnection implements ServiceConnection {

		private MusicPlayBinder mBinder;
		private boolean mConnected = false;
		private boolean mIsStoped = false;

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast requires the service to return a MusicPlayBinder in this process.
			mBinder = (MusicPlayBinder) service;
			// Starting the service as well as binding keeps it running apart from the binding;
			// closePlayService stops it.
			mContext.startService(mServiceIntent);
			mReciver = new MusicplayReciver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.calmenia.playservice");
			mContext.registerReceiver(mReciver, filter);
			mConnected = true;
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
			// play, isPlaying and stop check for a null binder; seekTo, getCurrentPosition, pause,
			// start and setPlayTime need a connected one.
			mBinder = null;
			mConnected = false;
		}

		public void seekTo(long time) {
			Parcel inputParameter = Parcel.obtain();
			try {
				// A single long in milliseconds is sent; no reply parcel is used.
				inputParameter.writeLong(time);
				mBinder.transact(MusicPlayBinder.CODE_SEEK_TO, inputParameter, null, 0);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		public long getCurrentPosition() {
			int postion;
			Parcel outputParameter = Parcel.obtain();
			try {
				mBinder.transact(MusicPlayBinder.CODE_GET_CURRENT_POISION, null, outputParameter, 0);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			postion = outputParameter.readInt();
			return postion;
		}

		public boolean isPlaying() {
			boolean result = false;
			if (mBinder != null) {
				Parcel outputParameter = Parcel.obtain();
				try {
					mBinder.transact(MusicPlayBinder.CODE_IS_PLAYING, null, outputParameter, 0);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				// The reply holds a one-element boolean array; its first element is the answer.
				boolean[] val = new boolean[1];
				outputParameter.readBooleanArray(val);
				result = val[0];
			}
			return result;
		}

		public void play() {
			if (mBinder != null) {
				Parcel inputParameter = Parcel.obtain();
				try {
					// Sends the saved play time so the service starts at that position; on success
					// marks this clip current, starts the lyric and clears the stopped flag.
					inputParameter.writeLong(audioInfo.getPlayTime());
					mBinder.transact(MusicPlayBinder.CODE_PLAY, inputParameter, null, 0);
					currentAudioInfo = audioInfo;
					lrc.play();
					mIsStoped = false;
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		public void pause() {
			try {
				mBinder.transact(MusicPlayBinder.CODE_PAUSE, null, null, 0);
				currentAudioInfo = audioInfo;
				lrc.play();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		public void start() {
			try {
				mBinder.transact(MusicPlayBinder.CODE_START, null, null, 0);
				currentAudioInfo = audioInfo;
				lrc.play();
				mIsStoped = false;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		public void setPlayTime(long time) {
			Parcel inputParameter = Parcel.obtain();
			inputParameter.writeLong(time);
			try {
				mBinder.transact(MusicPlayBinder.CODE_SET_PLAY_TIME, inputParameter, null, 0);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		public void stop() {
			try {
				if (mBinder != null) {
					mBinder.transact(MusicPlayBinder.CODE_STOP_PLAY, null, null, 0);
					// Marking stopped makes the next action_start take the reload path.
					mIsStoped = true;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Delegates to the Lyric built in setup, so setup must have run.
	 */
	public void refresh() {
		lrc.refresh();
	}
}
