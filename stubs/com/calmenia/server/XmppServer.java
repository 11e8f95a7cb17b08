/*
 * Stand-in for the app's XMPP server, which can't be had. A small XMPP server on loopback for the
 * one domain the app's JIDs name: in-band registration and password change, non-SASL sign-in,
 * rosters with presence subscriptions, presence, chat messages (kept for users offline), ping, the
 * app's "user" IQ (profiles, locations, searches by nickname, place and presence) and its
 * "session" IQ. Users and their profiles are kept in memory.
 */
package com.calmenia.server;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

public class XmppServer {

	public static final String DOMAIN = "203.0.113.10";
	private static final String USER_NS = "http://www.imiknow.com/iks/xmpp/iq/user";

	/** A registered user: password, profile fields, roster (JID to subscription) and its sessions. */
	private static class Account {
		String password;
		final Map<String, String> profile = new LinkedHashMap<String, String>();
		final Map<String, String[]> roster = new LinkedHashMap<String, String[]>();
		final List<Session> sessions = new CopyOnWriteArrayList<Session>();
		final List<String> offline = new ArrayList<String>();
		String session;
	}

	/** A parsed stanza. */
	private static class El {
		String name;
		String ns;
		final Map<String, String> attrs = new LinkedHashMap<String, String>();
		final List<El> children = new ArrayList<El>();
		final StringBuilder text = new StringBuilder();

		El child(String n) {
			for (El c : children) {
				if (c.name.equals(n)) {
					return c;
				}
			}
			return null;
		}

		String childText(String n) {
			El c = child(n);
			return c == null ? null : c.text.toString();
		}
	}

	private final Map<String, Account> mAccounts = new LinkedHashMap<String, Account>();
	private final ServerSocket mSocket;
	private volatile boolean mRunning = true;

	/** Listens on 127.0.0.1 at the port; 0 takes a free one. */
	public XmppServer(int port) throws IOException {
		mSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(() -> {
			while (mRunning) {
				try {
					Socket s = mSocket.accept();
					new Thread(new Session(s)).start();
				} catch (IOException e) {
					return;
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	public int port() {
		return mSocket.getLocalPort();
	}

	public void stop() {
		mRunning = false;
		try {
			mSocket.close();
		} catch (IOException e) {
			// closing anyway
		}
		synchronized (this) {
			for (Account a : mAccounts.values()) {
				for (Session s : a.sessions) {
					s.close();
				}
			}
		}
	}

	/** Cuts the user's links, as a network that goes away does; the user may sign in again. */
	public synchronized void drop(String user) {
		for (Session s : mAccounts.get(user).sessions) {
			s.close();
		}
	}

	/** The users the user follows (subscription to or both), for the app server. */
	public synchronized Collection<String> follows(String user) {
		List<String> out = new ArrayList<String>();
		Account a = mAccounts.get(user);
		if (a != null) {
			for (Map.Entry<String, String[]> e : a.roster.entrySet()) {
				String sub = e.getValue()[1];
				if (sub.equals("to") || sub.equals("both")) {
					out.add(local(e.getKey()));
				}
			}
		}
		return out;
	}

	/** The profile fields the user's "user" IQs set. */
	public synchronized Map<String, String> profile(String user) {
		Account a = mAccounts.get(user);
		return a == null ? null : new LinkedHashMap<String, String>(a.profile);
	}

	private static String local(String jid) {
		int at = jid.indexOf('@');
		return at < 0 ? jid : jid.substring(0, at);
	}

	private static String bare(String jid) {
		int slash = jid.indexOf('/');
		String b = slash < 0 ? jid : jid.substring(0, slash);
		return b.indexOf('@') < 0 ? b + "@" + DOMAIN : b;
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	private class Session implements Runnable {
		private final Socket mSock;
		private OutputStream mOut;
		private String mUser;
		private String mResource;
		private boolean mAvailable = false;
		private String mPresence = "";

		Session(Socket socket) {
			mSock = socket;
		}

		String jid() {
			return mUser + "@" + DOMAIN + "/" + mResource;
		}

		synchronized void send(String xml) {
			try {
				mOut.write(xml.getBytes(StandardCharsets.UTF_8));
				mOut.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				mSock.close();
			} catch (IOException e) {
				// closing anyway
			}
		}

		public void run() {
			try {
				mOut = mSock.getOutputStream();
				XmlPullParser p = new MXParser();
				p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
				p.setInput(new InputStreamReader(mSock.getInputStream(), StandardCharsets.UTF_8));
				int event = p.getEventType();
				while (event != XmlPullParser.END_DOCUMENT) {
					if (event == XmlPullParser.START_TAG) {
						if (p.getName().equals("stream")) {
							// The features offer only in-band registration and non-SASL sign-in.
							// There is no TLS, SASL or resource binding, which an RFC 6120 server
							// offers, so a session signs in through the jabber:iq:auth IQ alone.
							send("<?xml version='1.0' encoding='UTF-8'?><stream:stream xmlns='jabber:client'"
									+ " xmlns:stream='http://etherx.jabber.org/streams' id='" + Integer.toHexString(hashCode())
									+ "' from='" + DOMAIN + "' version='1.0'><stream:features>"
									+ "<register xmlns='http://jabber.org/features/iq-register'/>"
									+ "<auth xmlns='http://jabber.org/features/iq-auth'/></stream:features>");
						} else {
							handle(read(p));
						}
					} else if (event == XmlPullParser.END_TAG && p.getName().equals("stream")) {
						break;
					}
					event = p.next();
				}
			} catch (Exception e) {
				// the connection ended
			} finally {
				leave();
				close();
			}
		}

		private El read(XmlPullParser p) throws Exception {
			El el = new El();
			el.name = p.getName();
			el.ns = p.getNamespace();
			for (int i = 0; i < p.getAttributeCount(); i++) {
				el.attrs.put(p.getAttributeName(i), p.getAttributeValue(i));
			}
			while (true) {
				int event = p.next();
				if (event == XmlPullParser.START_TAG) {
					el.children.add(read(p));
				} else if (event == XmlPullParser.TEXT) {
					el.text.append(p.getText());
				} else if (event == XmlPullParser.END_TAG) {
					return el;
				}
			}
		}

		private void handle(El el) {
			synchronized (XmppServer.this) {
				if (el.name.equals("iq")) {
					iq(el);
				} else if (mUser == null) {
					return;
				} else if (el.name.equals("presence")) {
					presence(el);
				} else if (el.name.equals("message")) {
					message(el);
				}
			}
		}

		private void result(El iq, String query) {
			send("<iq type='result' id='" + esc(iq.attrs.get("id")) + "'>" + query + "</iq>");
		}

		private void error(El iq, int code, String condition) {
			send("<iq type='error' id='" + esc(iq.attrs.get("id")) + "'><error code='" + code
					+ "' type='cancel'><" + condition + " xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
		}

		/**
		 * The to attribute of an IQ is never read, so every IQ is answered by this server instead
		 * of being routed to the addressed user as an XMPP server does. Results and errors that
		 * clients send are dropped.
		 */
		private void iq(El iq) {
			String type = iq.attrs.get("type");
			El q = iq.children.isEmpty() ? null : iq.children.get(0);
			String ns = q == null ? "" : q.ns;
			if (type.equals("result") || type.equals("error")) {
				return;
			}
			if (ns.equals("jabber:iq:register")) {
				register(iq, q, type);
			} else if (ns.equals("jabber:iq:auth")) {
				auth(iq, q, type);
			} else if (mUser == null) {
				error(iq, 401, "not-authorized");
			} else if (ns.equals("jabber:iq:roster")) {
				roster(iq, q, type);
			} else if (ns.equals(USER_NS)) {
				user(iq, q, type);
			} else if (ns.equals("urn:calmenia:session")) {
				mAccounts.get(mUser).session = q.childText("id");
				result(iq, "");
			} else if (ns.equals("urn:xmpp:ping")) {
				result(iq, "");
			} else {
				error(iq, 503, "service-unavailable");
			}
		}

		private void register(El iq, El q, String type) {
			if (type.equals("get")) {
				result(iq, "<query xmlns='jabber:iq:register'><instructions>Choose a name and a password</instructions>"
						+ "<username/><password/></query>");
				return;
			}
			String name = q.childText("username");
			String password = q.childText("password");
			if (mUser != null) {
				mAccounts.get(mUser).password = password;
				result(iq, "");
			} else if (name == null || password == null || name.length() == 0) {
				error(iq, 406, "not-acceptable");
			} else if (mAccounts.containsKey(name)) {
				error(iq, 409, "conflict");
			} else {
				Account a = new Account();
				a.password = password;
				mAccounts.put(name, a);
				result(iq, "");
			}
		}

		private void auth(El iq, El q, String type) {
			if (type.equals("get")) {
				result(iq, "<query xmlns='jabber:iq:auth'><username>" + esc(q.childText("username"))
						+ "</username><password/><resource/></query>");
				return;
			}
			String name = q.childText("username");
			Account a = name == null ? null : mAccounts.get(name);
			// Only a plain password child is compared. A digest, which jabber:iq:auth also allows,
			// is ignored, so a client that sends only a digest always gets not-authorized.
			if (a == null || !a.password.equals(q.childText("password"))) {
				error(iq, 401, "not-authorized");
				return;
			}
			mUser = name;
			mResource = q.childText("resource") == null ? "res" : q.childText("resource");
			a.sessions.add(this);
			result(iq, "");
		}

		private String item(String jid, String[] entry) {
			String sub = entry[1];
			return "<item jid='" + esc(jid) + "' name='" + esc(entry[0]) + "' subscription='" + sub + "'"
					+ (entry[2] != null ? " ask='subscribe'" : "") + "/>";
		}

		private void push(Account a, String jid) {
			String[] entry = a.roster.get(jid);
			String body = entry == null ? "<item jid='" + esc(jid) + "' subscription='remove'/>" : item(jid, entry);
			for (Session s : a.sessions) {
				s.send("<iq type='set' id='push" + System.nanoTime() + "'><query xmlns='jabber:iq:roster'>" + body
						+ "</query></iq>");
			}
		}

		private void roster(El iq, El q, String type) {
			Account me = mAccounts.get(mUser);
			if (type.equals("get")) {
				StringBuilder b = new StringBuilder("<query xmlns='jabber:iq:roster'>");
				for (Map.Entry<String, String[]> e : me.roster.entrySet()) {
					b.append(item(e.getKey(), e.getValue()));
				}
				result(iq, b.append("</query>").toString());
				return;
			}
			for (El item : q.children) {
				String jid = bare(item.attrs.get("jid"));
				String sub = item.attrs.get("subscription");
				if ("remove".equals(sub)) {
					me.roster.remove(jid);
					unsubscribe(mUser, local(jid));
					unsubscribed(local(jid), mUser);
				} else if ("none".equals(sub)) {
					unsubscribe(mUser, local(jid));
				} else {
					String[] entry = me.roster.get(jid);
					if (entry == null) {
						me.roster.put(jid, new String[] { item.attrs.get("name"), "none", null });
					} else {
						entry[0] = item.attrs.get("name");
					}
				}
				push(me, jid);
			}
			result(iq, "");
		}

		private String[] entry(Account a, String jid) {
			String[] e = a.roster.get(jid);
			if (e == null) {
				e = new String[] { local(jid), "none", null };
				a.roster.put(jid, e);
			}
			return e;
		}

		/** from stops following to. */
		private void unsubscribe(String from, String to) {
			Account a = mAccounts.get(from);
			Account b = mAccounts.get(to);
			if (a == null || b == null) {
				return;
			}
			String[] ea = entry(a, to + "@" + DOMAIN);
			ea[1] = ea[1].equals("both") ? "from" : ea[1].equals("to") ? "none" : ea[1];
			ea[2] = null;
			String[] eb = b.roster.get(from + "@" + DOMAIN);
			if (eb != null) {
				eb[1] = eb[1].equals("both") ? "to" : eb[1].equals("from") ? "none" : eb[1];
				push(b, from + "@" + DOMAIN);
			}
			push(a, to + "@" + DOMAIN);
		}

		/** to no longer lets from follow it. */
		private void unsubscribed(String to, String from) {
			unsubscribe(from, to);
		}

		private void presence(El el) {
			String type = el.attrs.get("type");
			String to = el.attrs.get("to");
			Account me = mAccounts.get(mUser);
			String myJid = mUser + "@" + DOMAIN;
			// Only a presence with both to and type goes to one user. A directed presence with no
			// type falls through to the broadcast below and reaches every follower, where XMPP
			// sends it only to the addressee.
			if (to != null && type != null) {
				String other = local(to);
				Account them = mAccounts.get(other);
				if (them == null) {
					return;
				}
				String stanza = "<presence from='" + myJid + "' to='" + esc(bare(to)) + "' type='" + type + "'/>";
				if (type.equals("subscribe")) {
					String[] e = entry(me, bare(to));
					e[2] = "subscribe";
					push(me, bare(to));
					deliver(them, stanza);
				} else if (type.equals("subscribed")) {
					String[] mine = entry(me, bare(to));
					mine[1] = mine[1].equals("to") || mine[1].equals("both") ? "both" : "from";
					String[] theirs = entry(them, myJid);
					theirs[1] = theirs[1].equals("from") || theirs[1].equals("both") ? "both" : "to";
					theirs[2] = null;
					push(me, bare(to));
					push(them, myJid);
					deliver(them, stanza);
					for (Session s : me.sessions) {
						if (s.mAvailable) {
							deliver(them, "<presence from='" + s.jid() + "'>" + s.mPresence + "</presence>");
						}
					}
				} else if (type.equals("unsubscribe")) {
					unsubscribe(mUser, other);
					deliver(them, stanza);
				} else if (type.equals("unsubscribed")) {
					unsubscribe(other, mUser);
					deliver(them, stanza);
				}
				return;
			}
			mAvailable = !"unavailable".equals(type);
			StringBuilder inner = new StringBuilder();
			for (El c : el.children) {
				inner.append('<').append(c.name).append('>').append(esc(c.text.toString())).append("</").append(c.name).append('>');
			}
			mPresence = inner.toString();
			broadcast(me, mAvailable ? "<presence from='" + jid() + "'>" + mPresence + "</presence>"
					: "<presence from='" + jid() + "' type='unavailable'/>");
			if (mAvailable) {
				for (Map.Entry<String, String[]> e : me.roster.entrySet()) {
					Account them = mAccounts.get(local(e.getKey()));
					if (them != null && (e.getValue()[1].equals("to") || e.getValue()[1].equals("both"))) {
						for (Session s : them.sessions) {
							if (s.mAvailable) {
								send("<presence from='" + s.jid() + "'>" + s.mPresence + "</presence>");
							}
						}
					}
				}
				for (String pending : me.offline) {
					send(pending);
				}
				me.offline.clear();
			}
		}

		/** Tells the user's followers (subscription from or both) of a presence. */
		private void broadcast(Account me, String stanza) {
			for (Map.Entry<String, String[]> e : me.roster.entrySet()) {
				String sub = e.getValue()[1];
				Account them = mAccounts.get(local(e.getKey()));
				if (them != null && (sub.equals("from") || sub.equals("both"))) {
					for (Session s : them.sessions) {
						s.send(stanza);
					}
				}
			}
		}

		/** To every session of the user that is signed in, else kept until the user signs in. */
		private void deliver(Account them, String stanza) {
			boolean sent = false;
			for (Session s : them.sessions) {
				if (s.mAvailable) {
					s.send(stanza);
					sent = true;
				}
			}
			if (!sent) {
				them.offline.add(stanza);
			}
		}

		private void message(El el) {
			String to = el.attrs.get("to");
			Account them = to == null ? null : mAccounts.get(local(to));
			if (them == null) {
				return;
			}
			// The recipient's resource is dropped, so a message to a full JID reaches every
			// available session of that user and priority is never weighed. XMPP delivers a
			// full-JID message to that resource alone.
			StringBuilder b = new StringBuilder("<message from='" + esc(jid()) + "' to='" + esc(bare(to)) + "'");
			for (Map.Entry<String, String> a : el.attrs.entrySet()) {
				if (!a.getKey().equals("from") && !a.getKey().equals("to")) {
					b.append(' ').append(a.getKey()).append("='").append(esc(a.getValue())).append('\'');
				}
			}
			b.append('>');
			for (El c : el.children) {
				b.append(xml(c));
			}
			deliver(them, b.append("</message>").toString());
		}

		private String xml(El el) {
			StringBuilder b = new StringBuilder("<" + el.name);
			if (el.ns != null && el.ns.length() > 0 && !el.ns.equals("jabber:client")) {
				b.append(" xmlns='").append(esc(el.ns)).append('\'');
			}
			for (Map.Entry<String, String> a : el.attrs.entrySet()) {
				b.append(' ').append(a.getKey()).append("='").append(esc(a.getValue())).append('\'');
			}
			b.append('>').append(esc(el.text.toString()));
			for (El c : el.children) {
				b.append(xml(c));
			}
			return b.append("</").append(el.name).append('>').toString();
		}

		private String userItem(String name, Account a) {
			StringBuilder b = new StringBuilder("<item user_id='" + esc(name) + "'");
			Map<String, String> fields = new LinkedHashMap<String, String>();
			// A new account's profile: nothing told yet, no tags subscribed, gender undisclosed ("2"), no place.
			for (String f : new String[] { "email", "nickName", "photoUrl", "userFlag", "signature" }) {
				fields.put(f, "");
			}
			fields.put("gender", "2");
			fields.put("favCount", "0");
			fields.put("wordCount", "0");
			fields.put("longitude", "0");
			fields.put("latitude", "0");
			fields.putAll(a.profile);
			for (Map.Entry<String, String> f : fields.entrySet()) {
				b.append(' ').append(f.getKey()).append("='").append(esc(f.getValue())).append('\'');
			}
			return b.append("/>").toString();
		}

		/** The app's "user" IQ: a set updates the profile; a get asks for users. */
		private void user(El iq, El q, String type) {
			Account me = mAccounts.get(mUser);
			if (type.equals("set")) {
				for (El c : q.children) {
					me.profile.put(c.name, c.text.toString());
				}
				result(iq, "");
				return;
			}
			List<String> found = new ArrayList<String>();
			String id = q.childText("user_id");
			El surround = q.child("surround");
			for (Map.Entry<String, Account> e : mAccounts.entrySet()) {
				Map<String, String> pr = e.getValue().profile;
				if (id != null) {
					if (id.replace("<item>", "").replace("</item>", "").trim().equals(e.getKey())) {
						found.add(e.getKey());
					}
				} else if (q.childText("nickName") != null) {
					String nick = pr.get("nickName");
					if (nick != null && nick.contains(q.childText("nickName"))) {
						found.add(e.getKey());
					}
				} else if (surround != null) {
					if (pr.containsKey("latitude") && !e.getKey().equals(mUser)
							&& Math.abs(Double.parseDouble(pr.get("latitude")) - Double.parseDouble(surround.attrs.get("latitude"))) <= Double.parseDouble(surround.attrs.get("limit"))
							&& Math.abs(Double.parseDouble(pr.get("longitude")) - Double.parseDouble(surround.attrs.get("longitude"))) <= Double.parseDouble(surround.attrs.get("limit"))) {
						found.add(e.getKey());
					}
				} else if (q.childText("online") != null) {
					for (Session s : e.getValue().sessions) {
						if (s.mAvailable && !e.getKey().equals(mUser) && !found.contains(e.getKey())) {
							found.add(e.getKey());
						}
					}
				}
			}
			int offset = q.childText("offset") == null ? 0 : Integer.parseInt(q.childText("offset").trim());
			int length = q.childText("length") == null ? found.size() : Integer.parseInt(q.childText("length").trim());
			StringBuilder b = new StringBuilder("<user xmlns='" + USER_NS + "'>");
			for (int i = offset; i < found.size() && i < offset + length; i++) {
				b.append(userItem(found.get(i), mAccounts.get(found.get(i))));
			}
			result(iq, b.append("</user>").toString());
		}

		private void leave() {
			synchronized (XmppServer.this) {
				if (mUser != null) {
					Account me = mAccounts.get(mUser);
					me.sessions.remove(this);
					if (mAvailable) {
						mAvailable = false;
						broadcast(me, "<presence from='" + jid() + "' type='unavailable'/>");
					}
				}
			}
		}
	}

	/** Runs the stand-in on the port given (default 5222) until the process is ended. */
	public static void main(String[] args) throws IOException {
		XmppServer server = new XmppServer(args.length > 0 ? Integer.parseInt(args[0]) : 5222);
		System.out.println("XMPP server stand-in for " + DOMAIN + " at 127.0.0.1:" + server.port());
	}
}
