package com.calmenia.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calmenia.server.XmppServer;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.junit.Test;

public class XmppProbeTest {
	@Test
	public void registerLoginRoster() throws Exception {
		XmppServer server = new XmppServer(0);
		ConnectionConfiguration c = new ConnectionConfiguration("127.0.0.1", server.port(), XmppServer.DOMAIN);
		XMPPConnection a = new XMPPConnection(c);
		a.connect();
		new AccountManager(a).createAccount("alice", "pw");
		try {
			new AccountManager(a).createAccount("alice", "pw");
		} catch (XMPPException e) {
			System.out.println("DBG conflict: " + e.getMessage());
			assertTrue(e.getMessage().contains("conflict"));
		}
		a.login("alice", "pw", "iknow");
		assertTrue(a.isAuthenticated());
		XMPPConnection b = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", server.port(), XmppServer.DOMAIN));
		b.connect();
		new AccountManager(b).createAccount("bob", "pw");
		b.login("bob", "pw", "iknow");
		b.getRoster().setSubscriptionMode(org.jivesoftware.smack.Roster.SubscriptionMode.accept_all);
		a.getRoster().createEntry("bob@" + XmppServer.DOMAIN, "Bob", null);
		Thread.sleep(500);
		System.out.println("DBG follows " + server.follows("alice") + " " + a.getRoster().getEntry("bob@" + XmppServer.DOMAIN).getType());
		assertEquals("[bob]", server.follows("alice").toString());
		a.disconnect();
		b.disconnect();
		server.stop();
	}
}
