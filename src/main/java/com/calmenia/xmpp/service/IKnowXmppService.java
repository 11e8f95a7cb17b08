/*
 * Runs one XMPP connection for the app and hands it to bound screens through an AIDL facade whose
 * roster and chat manager come from the connection adapter. Each start command tries a background
 * sign-in with the configured account and starts the connection monitor once. The monitor's
 * reconnect messages come back through the main-thread handler and sign in again. A successful
 * sign-in builds fresh user, roster and chat-manager adapters: the roster adapter mirrors entries
 * and presences into the app database and relays them to remote listeners, and the chat manager
 * keeps one chat adapter per bare JID.
 */
package com.calmenia.xmpp.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.calmenia.Config;
import com.calmenia.IKnow;
import com.calmenia.util.Loger;
import com.calmenia.xmpp.extention.IKnowSessionProvider;
import com.calmenia.xmpp.extention.IKnowUserProvider;
import com.calmenia.xmpp.extention.Ping;
import com.calmenia.xmpp.extention.PingProvider;
import com.calmenia.xmpp.service.aidl.IBeemRosterListener;
import com.calmenia.xmpp.service.aidl.IChat;
import com.calmenia.xmpp.service.aidl.IChatManager;
import com.calmenia.xmpp.service.aidl.IChatManagerListener;
import com.calmenia.xmpp.service.aidl.IKnowUser;
import com.calmenia.xmpp.service.aidl.IMessageListener;
import com.calmenia.xmpp.service.aidl.IRoster;
import com.calmenia.xmpp.service.aidl.IXmppConnection;
import com.calmenia.xmpp.service.aidl.IXmppFacade;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The XMPP service: one connection to the XMPP server (Config.XMPP_HOST, JIDs of
 * Config.XMPP_DOMAIN), handed to the screens that bind it as an IXmppFacade. A start with an
 * account in the config signs it in; the connection monitor signs it in again when it drops.
 */
public class IKnowXmppService extends Service {

	private static final String TAG = "IKnowXmppService";
	private static final String RESOURCE = "iknow";

	/**
	 * The one connection adapter for the service's life. Its lock serialises connect, login and
	 * disconnect.
	 */
	private final XmppConnectionAdapter mConnection = new XmppConnectionAdapter();
	/**
	 * getRoster and getChatManager return null until loginWithNamePassword has succeeded once,
	 * because only it sets those fields.
	 */
	private final IXmppFacade.Stub mFacade = new IXmppFacade.Stub() {
		public IXmppConnection createConnection() {
			return mConnection;
		}

		public void disconnect() {
			mConnection.disconnect();
		}

		public IRoster getRoster() {
			return mConnection.mRoster;
		}

		public IChatManager getChatManager() {
			return mConnection.mChatManager;
		}
	};

	private ConnectionMonitorThread mMonitor;
	/**
	 * This handler runs on the main looper, so reconnect requests posted by the monitor thread are
	 * handled there.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == ConnectionMonitorThread.ACTION_RECONNECT) {
				signInInBackground();
			}
		}
	};

	static {
		// Registers parsers for the custom IQ elements by element name and namespace. This happens
		// once per process, when the class loads, before any connection exists.
		ProviderManager pm = ProviderManager.getInstance();
		pm.addIQProvider("user", "http://www.imiknow.com/iks/xmpp/iq/user", new IKnowUserProvider());
		pm.addIQProvider("ping", "urn:xmpp:ping", new PingProvider());
		pm.addIQProvider("session", "urn:calmenia:session", new IKnowSessionProvider());
	}

	private IKnow app() {
		return (IKnow) getApplication();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mFacade;
	}

	/** Every start (login_start, LOGIN_STARTED, MAIN_UI_STARTED, a reconnect, the boot) signs in. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on every start, even when a monitor already exists. The sign-in itself returns
		// early when already signed in or when no account is configured.
		signInInBackground();
		// There is at most one monitor per service instance, and only once an account is
		// configured.
		if (mMonitor == null && app().isAccountConfigured()) {
			mMonitor = new ConnectionMonitorThread(mHandler, app());
			mMonitor.startThread();
		}
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (mMonitor != null) {
			mMonitor.shutdown();
		}
		mConnection.disconnect();
		super.onDestroy();
	}

	/** With an account in the config and no connection, connects and signs in off the main thread. */
	private void signInInBackground() {
		// A quick check on the calling thread. The thread repeats it under the lock because
		// several starts may each spawn a thread.
		if (!app().isAccountConfigured() || mConnection.isAuthentificated()) {
			return;
		}
		new Thread() {
			public void run() {
				// connect and login are synchronized on this same adapter, so holding its lock
				// makes the check, connect and login a single step against other sign-in threads.
				synchronized (mConnection) {
					if (!mConnection.isAuthentificated() && mConnection.connect()) {
						mConnection.login();
					}
				}
			}
		}.start();
	}

	/** The connection the screens use. */
	private class XmppConnectionAdapter extends IXmppConnection.Stub {
		private XMPPConnection mXmpp;
		private String mErrorMessage;
		private MyIKnowUser mUser;
		/**
		 * These hold the adapters from the latest successful login. A non-null mChatManager also
		 * tells connect that a login has happened.
		 */
		private RosterAdapter mRoster;
		private ChatManagerAdapter mChatManager;

		/**
		 * Returns true when already connected. On failure it sets the error message and returns
		 * false.
		 */
		public synchronized boolean connect() {
			if (mXmpp != null && mXmpp.isConnected()) {
				return true;
			}
			try {
				// A connection that closed after signing in opens again as the same object: it signs
				// in again itself, and its roster, chats and listeners stand for the screens holding them.
				if (mXmpp != null && mChatManager != null) {
					mXmpp.connect();
					return true;
				}
				ConnectionConfiguration config = new ConnectionConfiguration(Config.XMPP_HOST, Config.XMPP_PORT,
						Config.XMPP_DOMAIN);
				// No TLS, non-SASL authentication, and Smack's own reconnection switched off.
				// Reconnecting is left to the connection monitor, which reacts to
				// app().setConnected(false).
				config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
				config.setSASLAuthenticationEnabled(false);
				config.setReconnectionAllowed(false);
				mXmpp = new XMPPConnection(config);
				// A failed first connect leaves mXmpp set but mChatManager null, so the next call
				// builds a new connection instead of reopening this one.
				mXmpp.connect();
				// A connection that closes is told to the app, so the connection monitor signs in again.
				mXmpp.addConnectionListener(new ConnectionListener() {
					public void connectionClosed() {
						app().setConnected(false);
					}

					public void connectionClosedOnError(Exception e) {
						app().setConnected(false);
					}

					public void reconnectingIn(int seconds) {
					}

					public void reconnectionSuccessful() {
					}

					public void reconnectionFailed(Exception e) {
					}
				});
				// Answers each packet of class Ping with a result IQ that has the same packet id
				// and is sent back to the sender.
				mXmpp.addPacketListener(new PacketListener() {
					public void processPacket(Packet packet) {
						IQ pong = new IQ() {
							public String getChildElementXML() {
								// A null child element means the result IQ carries no payload.
								return null;
							}
						};
						pong.setType(IQ.Type.RESULT);
						pong.setTo(packet.getFrom());
						pong.setPacketID(packet.getPacketID());
						mXmpp.sendPacket(pong);
					}
				}, new PacketTypeFilter(Ping.class));
				return true;
			} catch (XMPPException e) {
				mErrorMessage = "网络超时";
				Loger.e(TAG, "connect error: " + e.getMessage());
				return false;
			}
		}

		/** Signs in with the account in the config. */
		public boolean login() {
			// The configured account may be a full JID; parseName keeps only the local part for
			// login.
			String account = IKnow.mSystemConfig.getString("account_username");
			return loginWithNamePassword(StringUtils.parseName(account),
					IKnow.mSystemConfig.getString("account_password"));
		}

		/**
		 * Needs a connected mXmpp. Each failure sets a message for getErrorMessage.
		 */
		public synchronized boolean loginWithNamePassword(String uid, String password) {
			if (mXmpp == null || !mXmpp.isConnected()) {
				mErrorMessage = "网络超时";
				return false;
			}
			try {
				mXmpp.login(uid, password, RESOURCE);
			} catch (XMPPException e) {
				mErrorMessage = "用户名或密码错误";
				return false;
			} catch (IllegalStateException e) {
				// already signed in: its roster and chats stand
				app().setConnected(true);
				return true;
			}
			// Each successful login replaces the earlier adapters. They are built before the
			// available presence goes out, so the roster listener is attached when contacts'
			// presences start arriving.
			mUser = new MyIKnowUser(mXmpp);
			mRoster = new RosterAdapter(mXmpp);
			mChatManager = new ChatManagerAdapter(mXmpp.getChatManager(), mXmpp.getUser());
			mXmpp.sendPacket(new Presence(Presence.Type.available));
			app().setConnected(true);
			return true;
		}

		public synchronized void disconnect() {
			if (mXmpp != null && mXmpp.isConnected()) {
				mXmpp.disconnect();
			}
			// Clearing mXmpp makes the next connect build a new connection rather than reopen this
			// one. The user, roster and chat adapters are kept.
			mXmpp = null;
			app().setConnected(false);
			app().setSessionBinded(false);
		}

		public boolean isAuthentificated() {
			// False before the first connect, while disconnected, and when connected but not
			// signed in.
			return mXmpp != null && mXmpp.isConnected() && mXmpp.isAuthenticated();
		}

		/** Binds the app server's session to the signed-in user, so posts go out under the user. */
		public boolean authenticatContentUser() throws RemoteException {
			// mUser is only dereferenced after the signed-in check has passed.
			return isAuthentificated() && mUser.bindSession(IKnow.mApi.getSessionID());
		}

		public String getErrorMessage() {
			return mErrorMessage;
		}

		public IKnowUser getIKnowUser() {
			return mUser;
		}
	}

	/** The roster: the users the user follows, and the users who follow the user. */
	private static class RosterAdapter extends IRoster.Stub {
		private final XMPPConnection mXmpp;
		private final Roster mRoster;
		/**
		 * The remote roster listeners; broadcast walks over them.
		 */
		private final RemoteCallbackList<IBeemRosterListener> mListeners = new RemoteCallbackList<IBeemRosterListener>();

		RosterAdapter(XMPPConnection xmpp) {
			mXmpp = xmpp;
			mRoster = xmpp.getRoster();
			// accept_all makes the roster accept every incoming subscription request.
			mRoster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
			// Each event is stored and then relayed to the listeners with a code: 0 added, 1
			// updated, 2 deleted, 3 presence.
			mRoster.addRosterListener(new RosterListener() {
				public void entriesAdded(Collection<String> addresses) {
					store(addresses);
					broadcast(0, new ArrayList<String>(addresses), null);
				}

				public void entriesUpdated(Collection<String> addresses) {
					store(addresses);
					broadcast(1, new ArrayList<String>(addresses), null);
				}

				public void entriesDeleted(Collection<String> addresses) {
					for (String jid : addresses) {
						// A deleted entry keeps its database row, with subscribe mode 0.
						IKnow.mIKnowDataBase.updateRosterItemSubscribeMode(jid, 0);
					}
					broadcast(2, new ArrayList<String>(addresses), null);
				}

				public void presenceChanged(Presence presence) {
					PresenceAdapter adapter = new PresenceAdapter(presence);
					IKnow.mIKnowDataBase.updateRosterPresence(StringUtils.parseBareAddress(presence.getFrom()),
							adapter.getStatus());
					broadcast(3, null, adapter);
				}
			});
			// Stores the entries already present, after the listener is attached.
			store(jids(mRoster.getEntries()));
		}

		private static List<String> jids(Collection<RosterEntry> entries) {
			List<String> out = new ArrayList<String>();
			for (RosterEntry entry : entries) {
				out.add(entry.getUser());
			}
			return out;
		}

		/**
		 * Keeps the entries in the xmpp_roster table: subscribe mode 1 when the user follows them
		 * (to), 2 when they follow the user (from), 3 both ways, 0 neither.
		 */
		private void store(Collection<String> addresses) {
			for (String jid : addresses) {
				// Addresses that are no longer in the roster are skipped.
				RosterEntry entry = mRoster.getEntry(jid);
				if (entry == null) {
					continue;
				}
				RosterPacket.ItemType type = entry.getType();
				// Example: a from entry, where they follow the user, is stored with mode 2. Types
				// such as none or remove give 0.
				int mode = type == RosterPacket.ItemType.to ? 1 : type == RosterPacket.ItemType.from ? 2
						: type == RosterPacket.ItemType.both ? 3 : 0;
				IKnow.mIKnowDataBase.addRosterItem(jid, entry.getName(), mode,
						PresenceAdapter.getStatus(mRoster.getPresence(jid)));
			}
		}

		/**
		 * Synchronized because RemoteCallbackList allows only one broadcast at a time between
		 * beginBroadcast and finishBroadcast, and roster events can arrive from different threads.
		 * Any event number other than 0, 1 or 2 is sent as a presence change. A listener that
		 * fails is logged and the rest are still told.
		 */
		private synchronized void broadcast(int event, List<String> addresses, PresenceAdapter presence) {
			int n = mListeners.beginBroadcast();
			for (int i = 0; i < n; i++) {
				IBeemRosterListener listener = mListeners.getBroadcastItem(i);
				try {
					if (event == 0) {
						listener.onEntriesAdded(addresses);
					} else if (event == 1) {
						listener.onEntriesUpdated(addresses);
					} else if (event == 2) {
						listener.onEntriesDeleted(addresses);
					} else {
						listener.onPresenceChanged(presence);
					}
				} catch (RemoteException e) {
					Loger.w(TAG, "roster listener error", e);
				}
			}
			mListeners.finishBroadcast();
		}

		private static String jid(String id) {
			// "bob" becomes bob@ followed by Config.XMPP_DOMAIN, and "bob@host/res" becomes
			// bob@host.
			return id.indexOf('@') == -1 ? id + "@" + Config.XMPP_DOMAIN : StringUtils.parseBareAddress(id);
		}

		public void addRosterListener(IBeemRosterListener listener) {
			mListeners.register(listener);
		}

		public void removeRosterListener(IBeemRosterListener listener) {
			mListeners.unregister(listener);
		}

		/** The user with its presence, or null when the user is not in the roster. */
		public Contact getContact(String id) {
			String jid = jid(id);
			RosterEntry entry = mRoster.getEntry(jid);
			if (entry == null) {
				return null;
			}
			// The status number comes from the roster's presence for the bare JID, through
			// PresenceAdapter.getStatus.
			Contact contact = new Contact(jid);
			Presence presence = mRoster.getPresence(jid);
			contact.setStatus(PresenceAdapter.getStatus(presence));
			contact.setMsgState(presence.getStatus());
			return contact;
		}

		/** Follows back a user who follows the user. */
		public Contact followFriend(String id, String name) throws RemoteException {
			// The entry is created with no groups.
			return addContact(id, name, null);
		}

		/** Follows the user: a roster entry, and a subscription to the user's presence. */
		public Contact addContact(String id, String name, String[] groups) throws RemoteException {
			try {
				// createEntry adds the entry and asks for the subscription. The returned Contact
				// carries no status.
				mRoster.createEntry(jid(id), name, groups);
				return new Contact(jid(id));
			} catch (XMPPException e) {
				throw new RemoteException(e.getMessage());
			}
		}

		public void deleteContact(Contact contact) throws RemoteException {
			// A contact that is not in the roster is ignored.
			RosterEntry entry = mRoster.getEntry(contact.getJID());
			if (entry != null) {
				try {
					mRoster.removeEntry(entry);
				} catch (XMPPException e) {
					throw new RemoteException(e.getMessage());
				}
			}
		}

		/** Stops following the user, who may still follow the user. */
		public void cancelFollow(String id) {
			// Only the subscription is dropped; the roster entry stays.
			Presence unsubscribe = new Presence(Presence.Type.unsubscribe);
			unsubscribe.setTo(jid(id));
			mXmpp.sendPacket(unsubscribe);
		}
	}

	/** The connection's chats, one ChatAdapter a participant. */
	private static class ChatManagerAdapter extends IChatManager.Stub {
		private final ChatManager mManager;
		private final String mUser;
		/**
		 * Keyed by bare JID, so every resource of one participant shares a single adapter.
		 */
		private final Map<String, ChatAdapter> mChats = new HashMap<String, ChatAdapter>();
		private final RemoteCallbackList<IChatManagerListener> mListeners = new RemoteCallbackList<IChatManagerListener>();

		ChatManagerAdapter(ChatManager manager, String user) {
			mManager = manager;
			mUser = user;
			mManager.addChatListener(new ChatManagerListener() {
				public void chatCreated(Chat chat, boolean createdLocally) {
					// Runs both for chats opened remotely and for chats opened by createChat, with
					// createdLocally telling which. Every chat-creation listener gets the adapter.
					ChatAdapter adapter = adapt(chat);
					int n = mListeners.beginBroadcast();
					for (int i = 0; i < n; i++) {
						try {
							mListeners.getBroadcastItem(i).chatCreated(adapter, createdLocally);
						} catch (RemoteException e) {
							Loger.w(TAG, "chat listener error", e);
						}
					}
					mListeners.finishBroadcast();
				}
			});
		}

		private synchronized ChatAdapter adapt(Chat chat) {
			String key = StringUtils.parseBareAddress(chat.getParticipant());
			ChatAdapter adapter = mChats.get(key);
			// A different Smack Chat for a known participant replaces the stored adapter, so each
			// participant maps to the chat Smack handed over last.
			if (adapter == null || adapter.getAdaptee() != chat) {
				adapter = new ChatAdapter(chat);
				adapter.setAccountUser(mUser);
				mChats.put(key, adapter);
			}
			return adapter;
		}

		public synchronized IChat createChat(Contact contact, IMessageListener listener) throws RemoteException {
			// The chat is opened with the chosen resource when one is set, but it is looked up by
			// bare JID.
			ChatAdapter adapter = mChats.get(contact.getJID());
			if (adapter == null) {
				// Smack's createChat also notifies the chat listener above, which runs adapt for
				// the same chat.
				adapter = adapt(mManager.createChat(contact.getJIDWithRes(), null));
			}
			adapter.addMessageListener(listener);
			return adapter;
		}

		/**
		 * Null when no chat with the contact's bare JID has been created or received.
		 */
		public synchronized IChat getChat(Contact contact) {
			return mChats.get(contact.getJID());
		}

		/** The chat's messages are read: its notification goes, and its conversation has no unread ones left. */
		public void deleteChatNotification(IChat chat) throws RemoteException {
			// The notification is cancelled only when an adapter exists, but the conversation is
			// marked read in the database in every case.
			ChatAdapter adapter = mChats.get(chat.getParticipant().getJID());
			if (adapter != null) {
				adapter.cancelNotification();
			}
			IKnow.mIKnowDataBase.setSessionReaded(chat.getParticipant().getJID());
		}

		public void addChatCreationListener(IChatManagerListener listener) {
			mListeners.register(listener);
		}

		public void removeChatCreationListener(IChatManagerListener listener) {
			mListeners.unregister(listener);
		}
	}
}
