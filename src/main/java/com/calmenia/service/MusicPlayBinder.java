/*
 * Gives clients control of one MediaPlayer through Binder transaction codes handled in onTransact;
 * the Service passed in is used only to send broadcasts. A client sets the file path with
 * setMediaSource, then sends CODE_PLAY with a long start position in milliseconds. The other codes
 * seek, pause, resume, stop, release, or reply with the current position or the playing state.
 * play broadcasts the duration once started, and later broadcasts code 0 on completion and code -1
 * on failure.
 */
package com.calmenia.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import com.calmenia.util.Loger;
import com.calmenia.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;

/**
 * Drives the MediaPlayer through raw transaction codes. Results and events go out as broadcasts
 * with the action com.calmenia.playservice.
 */
public class MusicPlayBinder extends Binder{
	
	/**
	 * Clients write a long for CODE_SEEK_TO and CODE_PLAY, and read back an int for
	 * CODE_GET_CURRENT_POISION and a one-element boolean array for CODE_IS_PLAYING.
	 */
	public static int CODE_SEEK_TO = 0;
	public static int CODE_GET_CURRENT_POISION = 1;
	public static int CODE_IS_PLAYING = 2;
	public static int CODE_SET_PLAY_TIME = 3;
	public static int CODE_STOP_PLAY = 4;
	public static int CODE_PLAY = 5;
	public static int CODE_PAUSE = 6;
	public static int CODE_START = 7;
	public static int CODE_RELEASE = 8;
	
	private String mMediaSrc;
	/**
	 * Lasts for the binder's lifetime; after CODE_RELEASE nothing here creates a new one.
	 */
	protected MediaPlayer mediaPlayer = new MediaPlayer(); 
	private Service mService;
	
	public MusicPlayBinder(Service service){
		mService = service;
	}
	
	public void setMediaSource(String mediaSrc){
		this.mMediaSrc = mediaSrc;
	}
	
	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException {
		int poision = 0;
		if(code == CODE_SEEK_TO){
			// The long is narrowed to int, so 90000L seeks to 90000 ms, and values outside int
			// range wrap.
			poision = (int) data.readLong();
			mediaPlayer.seekTo(poision);
		}else if(code == CODE_GET_CURRENT_POISION){
			poision = mediaPlayer.getCurrentPosition();
			reply.writeInt(poision);
		}else if(code == CODE_IS_PLAYING){
			boolean[] val = new boolean[]{mediaPlayer.isPlaying()};
			reply.writeBooleanArray(val);
		}else if(code == CODE_STOP_PLAY){
			mediaPlayer.stop();
		}else if(code == CODE_PLAY){
			poision = (int) data.readLong();
			play(poision);
		}else if(code == CODE_PAUSE){
			mediaPlayer.pause();
		}else if(code == CODE_START){
			mediaPlayer.start();
		}else if(code == CODE_RELEASE){
			try {
				mediaPlayer.release();
			} catch (Exception e) {
				Loger.e("MusicBinder", e.getMessage());
			}
		}
		// Every code, handled or not, also goes to Binder's default handling, whose result is
		// returned.
		return super.onTransact(code, data, reply, flags);
	}
	
	private void play(int poision){
		if(!StringUtil.isEmpty(mMediaSrc)){
			try {
				// The player gets the file descriptor, and the stream is closed once setDataSource
				// returns, before prepare.
				FileInputStream fis = new FileInputStream(mMediaSrc);    
				mediaPlayer.reset();  
				mediaPlayer.setDataSource(fis.getFD());  
				fis.close();
				// prepare is synchronous and blocks until the file is ready, which seekTo and
				// start need.
				mediaPlayer.prepare();  
				mediaPlayer.seekTo(poision);
				mediaPlayer.start();
				Intent intent = new Intent("com.calmenia.playservice");
				// Sent with a duration extra and no code extra, so receivers can tell it apart
				// from end and error events.
				intent.putExtra("duration", mediaPlayer.getDuration());
				mService.sendBroadcast(intent);  
				// Set on every play call, replacing the listeners from earlier calls.
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						if(mService != null){
							Intent intent = new Intent("com.calmenia.playservice");
							intent.putExtra("code", 0);
							mService.sendBroadcast(intent);  
						}
					}
				});
				mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						if(mService != null)
							onPlayError();
						// Returning false makes MediaPlayer also call the completion listener, so
						// an error can be followed by a code 0 broadcast.
						return false;
					}
				});
			} catch (IllegalStateException e) {
				// the player, not the file, is at fault: the file stays
				onPlayError();
				e.printStackTrace();
			} catch (Exception e) {
				// the file could not be played, so drop it
				File file = new File(mMediaSrc); 
				file.delete();
				onPlayError();
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Receivers get code -1 for every playback failure, whether or not the file was deleted.
	 */
	private void onPlayError(){
		Intent intent = new Intent("com.calmenia.playservice");
		intent.putExtra("code", -1);
		mService.sendBroadcast(intent);  
	}
	
}
