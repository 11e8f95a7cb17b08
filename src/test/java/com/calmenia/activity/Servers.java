package com.calmenia.activity;

import android.content.ComponentName;
import android.content.Intent;

import com.calmenia.Config;
import com.calmenia.server.AppServer;
import com.calmenia.server.XmppServer;
import com.calmenia.service.MusicPlayService;
import com.calmenia.xmpp.service.IKnowXmppService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The host of a run: the app server and XMPP server stand-ins on loopback, the settings pointed at
 * them, and the XMPP and play services there for the screens to bind (the host starts no
 * service itself).
 */
class Servers {
	final AppServer app;
	final XmppServer xmpp;

	Servers() throws Exception {
		app = new AppServer(0);
		xmpp = new XmppServer(0);
		app.setFollows(xmpp::follows);
		Config.API_URL = app.url();
		Config.XMPP_PORT = xmpp.port();
		IKnowXmppService service = Robolectric.buildService(IKnowXmppService.class).create().get();
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.calmenia", IKnowXmppService.class.getName()), service.onBind(null));
		Intent play = new Intent("com.calmenia.playservice").setPackage("com.calmenia");
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(play,
				new ComponentName("com.calmenia", MusicPlayService.class.getName()),
				Robolectric.buildService(MusicPlayService.class, play).create().get().onBind(play));
	}

	void stop() {
		app.stop();
		xmpp.stop();
	}
}
