package com.calmenia.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The play service (action com.calmenia.playservice): a binding gets a MusicPlayBinder set to the
 * intent's "audioUrl".
 */
public class MusicPlayService extends Service {

	private MusicPlayBinder mBinder;

	@Override
	public IBinder onBind(Intent intent) {
		if (mBinder == null) {
			mBinder = new MusicPlayBinder(this);
		}
		mBinder.setMediaSource(intent.getStringExtra("audioUrl"));
		return mBinder;
	}
}
