package com.calmenia.activity;

import android.content.ComponentName;
import android.content.Intent;

import com.calmenia.Config;
import com.calmenia.server.AppServer;
import com.calmenia.server.XmppServer;
import com.calmenia.xmpp.service.IKnowXmppService;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The host of a run: the app server and XMPP server stand-ins on loopback, the settings pointed at
 * them, and the XMPP service there for the screens to bind (the host starts no service itself);
 * other services are bound for real.
 */
class Servers {
	final AppServer app;
	final XmppServer xmpp;
	private final IKnowXmppService mService;

	Servers() throws Exception {
		app = new AppServer(0);
		xmpp = new XmppServer(0);
		app.setFollows(xmpp::follows);
		app.setProfiles(xmpp::profile);
		Config.API_URL = app.url();
		Config.XMPP_PORT = xmpp.port();
		IKnowXmppService service = mService = Robolectric.buildService(IKnowXmppService.class).create().get();
		ComponentName xmppService = new ComponentName("com.calmenia", IKnowXmppService.class.getName());
		for (String action : new String[] { null, "LOGIN_STARTED", "MAIN_UI_STARTED", "login_start" }) {
			Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
					new Intent(action).setComponent(xmppService), xmppService, service.onBind(null));
		}
		// Any other service, the play service, is made and bound with the intent the app binds with.
		System.setProperty("robolectric.bindRealServices", "true");
	}

	/** Hands the XMPP service the starts the app asked for, as the system does. */
	void deliverStarts() {
		for (Intent start; (start = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			if (start.getComponent() != null && start.getComponent().getClassName().equals(IKnowXmppService.class.getName())) {
				mService.onStartCommand(start, 0, 1);
			}
		}
	}

	/** Another user, registered and signed in on their own device; the link is cut when the servers stop. */
	XMPPConnection other(String user) throws XMPPException {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", xmpp.port(), XmppServer.DOMAIN);
		config.setReconnectionAllowed(false);
		XMPPConnection other = new XMPPConnection(config);
		other.connect();
		new AccountManager(other).createAccount(user, "pw");
		other.login(user, "pw", "phone");
		return other;
	}

	/**
	 * The XMPP server closes its links first: a Smack client that disconnects while the server keeps
	 * the link open can wait for ever, when its writer misses the wake-up to end the stream.
	 */
	void stop() {
		System.clearProperty("robolectric.bindRealServices");
		xmpp.stop();
		mService.onDestroy();
		app.stop();
	}
}
