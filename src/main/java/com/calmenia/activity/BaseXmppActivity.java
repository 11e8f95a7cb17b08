package com.calmenia.activity;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.calmenia.xmpp.service.aidl.IXmppFacade;

/**
 * A screen that binds the XMPP service while it is in front; mXmppFacade is the service's facade
 * while bound, else null.
 */
public abstract class BaseXmppActivity extends Activity {

	private static final Intent SERVICE_INTENT = new Intent();
	static {
		SERVICE_INTENT.setComponent(new ComponentName("com.calmenia",
				"com.calmenia.xmpp.service.IKnowXmppService"));
	}

	protected IXmppFacade mXmppFacade;
	private boolean mBinded = false;
	private final ServiceConnection mServConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mXmppFacade = IXmppFacade.Stub.asInterface(service);
			onXmppServiceConnectionConnected();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mXmppFacade = null;
			onXmppServiceDisConnectionConnected();
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		if (!mBinded) {
			mBinded = bindService(SERVICE_INTENT, mServConn, Service.BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mBinded) {
			onXmppServiceDisConnectionConnected();
			unbindService(mServConn);
			mBinded = false;
			mXmppFacade = null;
		}
	}

	/** The service is bound: mXmppFacade is set. */
	protected abstract void onXmppServiceConnectionConnected();

	/** The service is going: mXmppFacade is about to be null. */
	protected abstract void onXmppServiceDisConnectionConnected();
}
