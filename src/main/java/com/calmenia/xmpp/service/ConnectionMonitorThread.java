/*
 * A daemon thread that checks the app's connection in a loop and posts a reconnect message to the
 * given handler each time the connection is down. The wait between checks grows by 10 s for the
 * first five rounds and then doubles. A check that finds the connection up resets both the count
 * and the wait.
 */
package com.calmenia.xmpp.service;

import android.os.Handler;

import com.calmenia.IKnow;
import com.calmenia.util.Loger;

public class ConnectionMonitorThread extends Thread {
	
	/**
	 * Checked at the top of each round, so after shutdown the thread ends only once its current
	 * sleep is over.
	 */
	private boolean mTerminated=false;
	private static final String TAG = "ConnectionMonitorThread";
	private int mReConnectCount;
	private int mNextTime;
	private Handler mHandler;
	private IKnow mApp;
	public static final int HANDLER_RECONNECT = 1;
	public static int ACTION_RECONNECT = 1;
	

	public ConnectionMonitorThread(Handler aHandler,IKnow aIKnow) {
		 mHandler = aHandler;
		 mApp = aIKnow;
		 setDaemon(true);
		
	}
	
	/**
	 * A Thread can be started only once. isAlive skips a running thread, and the catch logs an
	 * attempt to restart one that has already ended.
	 */
	public void startThread()
	{
		if(!isAlive())
		{
			mNextTime = 1000;
			try {
				start();
				Loger.i(TAG, "iKnow xmpp ConnectionMonitorThread start");
			} catch (IllegalThreadStateException e) {
				Loger.e(TAG, e.getMessage());
			}
		}
	}
	
	public void shutdown()
	{
		mTerminated = true;
		Loger.i(TAG, "iKnow xmpp ConnectionMonitorThread close");
	}
	
	@Override
	public void run() {
		try {
			while (!mTerminated) {
				if (!mApp.isConnected()) {
				
					// The handler receives what code ACTION_RECONNECT and does the reconnecting
					// itself; this thread only asks.
					android.os.Message m = mHandler
							.obtainMessage(ConnectionMonitorThread.ACTION_RECONNECT);
					mHandler.sendMessage(m);
				} else {
					// connected again: the next loss is looked for at the first intervals again
					mReConnectCount = 0;
					mNextTime = 1000;
				}

				// Example: starting from 1000 ms, rounds one to five sleep 11, 21, 31, 41 and 51
				// s, the sixth 102 s and the seventh 204 s. While the connection stays up, every
				// round sleeps 11 s.
				mReConnectCount++;

				// grow the check interval linearly at first, then exponentially
				if (mReConnectCount < 6) {
					mNextTime += 10000;
				} else {
					mNextTime *= 2;
				}
				sleep(mNextTime);
			}
		} catch (Exception e) {
			Loger.e(TAG, e.getMessage());
		} finally {
			shutdown();
		}

	}

}
