/*
 * Turns each call on the IKnowUser AIDL interface into an XMPP IQ sent over one shared connection,
 * then blocks until the reply comes or a timeout runs out. Most calls build a UserInfomationIQ: a
 * SET type for updates, the default GET type for queries. Each call registers a PacketCollector
 * filtered by packet ID before sending, waits for the reply, then cancels the collector. Updates
 * go through sendIQPacketSync and report success as a boolean, while queries read friend entries
 * out of the reply IQ. The password change goes through Smack's AccountManager instead.
 */
package com.calmenia.xmpp.service;

import android.os.RemoteException;

import com.calmenia.IKnow;
import com.calmenia.util.Loger;
import com.calmenia.xmpp.extention.SessionIQ;
import com.calmenia.xmpp.extention.UserInfomationIQ;
import com.calmenia.xmpp.service.aidl.IKnowUser;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.RosterPacket;

public class MyIKnowUser extends IKnowUser.Stub {

	private final String TAG = "MyIKnowUser";
	/**
	 * Connection shared by every call; sendPacket failures when it cannot send surface as
	 * IllegalStateException, which most callers catch and turn into false or null.
	 */
	private XMPPConnection mConnection;
	
	public MyIKnowUser(XMPPConnection connection){
		super();
		mConnection = connection;
	}
	
	@Override
	public boolean updateUserEmail(String eMail) throws RemoteException {
		// Sends a SET carrying only the email key; true only when a non-error reply arrives within
		// the Smack reply timeout.
		UserInfomationIQ iq = new UserInfomationIQ();
		iq.setType(IQ.Type.SET);
		iq.put("email", eMail);
		return this.sendIQPacketSync(iq);
	}

	@Override
	public boolean updateUserInfo(String header, String nick,
			String userAuthority, String mood, String gender)
			throws RemoteException {
		
		// Null arguments are left out of the IQ, so a call may send any subset of the five fields.
		UserInfomationIQ iq = new UserInfomationIQ();
		iq.setType(IQ.Type.SET);
		if (nick!=null){
			iq.put("nickName", nick);
		}
		if (userAuthority!=null){
			iq.put("userFlag", userAuthority);
		}
		if (mood!=null){
			iq.put("signature", mood);
		}
		if (gender!=null){
			iq.put("gender", gender);
		}
		if (header!=null){
			iq.put("photoUrl", header);
		}
		// The stored user's email is added to every profile update.
		iq.put("email", IKnow.mIKnowDataBase.getUser().getEmail());
		return this.sendIQPacketSync(iq);
		
	}

	@Override
	public boolean updateUserPhoto(String photoUrl) throws RemoteException {
		return false;
	}

	@Override
	public boolean updateUserLocation(double longitude, double latitude)
			throws RemoteException {
		// Coordinates go out as decimal strings, e.g. latitude 39.9 becomes "39.9".
		UserInfomationIQ iq = new UserInfomationIQ();
		iq.setType(IQ.Type.SET);
		iq.put("latitude", String.valueOf(latitude));
		iq.put("longitude", String.valueOf(longitude));
		iq.put("email", IKnow.mIKnowDataBase.getUser().getEmail());
		return this.sendIQPacketSync(iq);
	}

	@Override
	public boolean updateUsersubscribeTags(String tags) throws RemoteException {
		return false;
	}

	@Override
	public Friend getUserInfo(String id) throws RemoteException {

		UserInfomationIQ iq = new UserInfomationIQ();
		// The id is wrapped in item element text, and the IQ keeps the default GET type.
		iq.put("user_id", "<item>"+id+"</item>");
		PacketFilter filter = new AndFilter(new PacketIDFilter(iq.getPacketID()),
				new PacketTypeFilter(IQ.class));
		PacketCollector resultCollector = this.mConnection.createPacketCollector(filter);
		try{
			this.mConnection.sendPacket(iq);
		}catch (IllegalStateException e){
			Loger.e(TAG, e.getMessage());
			return null;
		}
		// Waits a fixed 10 seconds rather than the Smack reply timeout; a null result means
		// nothing matched in that time.
		IQ result = (IQ) resultCollector.nextResult(10*1000);
		resultCollector.cancel();
		if (result ==null){
			Loger.e(TAG, "No response from server.");
			return null;
		} else if (result.getType() == IQ.Type.ERROR) {
			if (result.getError()!=null && result.getError().getMessage()!=null){
				Loger.e(TAG, result.getError().getMessage());
			}
			return null;
		} else {
			// Returns the first friend in the reply after clearing the IQ's list, since the friend
			// was already taken out. An empty list or a reply of another IQ class yields null.
			if (result instanceof UserInfomationIQ){
				UserInfomationIQ resultIQ = (UserInfomationIQ)result;
				int count = resultIQ.getFriendListCount();
				for (int i=0;i<count;i++){
					Friend friend = resultIQ.getFriendByIndex(i);
					resultIQ.clearFriendList();
					return friend;
				}
				return null;
			}
			return null;
		}
	}

	
	
	@Override
	public boolean bindSession(String sessionID) throws RemoteException {
		SessionIQ iq = new SessionIQ();
		// Binds the given session id with a SET; the result follows sendIQPacketSync.
		iq.setSesssionID(sessionID);
		iq.setType(IQ.Type.SET);
		return this.sendIQPacketSync(iq);
	}

	@Override
	public boolean chagePassword(String newPassword) throws RemoteException {
		// AccountManager sends the change over the current connection; an XMPPException from the
		// server or a timeout gives false.
		AccountManager acctMgr = new AccountManager(mConnection);
		try {
			acctMgr.changePassword(newPassword);
			return true;
		} catch (XMPPException e) {
			Loger.e(TAG, e.getMessage());
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Sends the IQ and reports whether a non-error reply arrived; the reply's content is ignored.
	 * The collector exists before sendPacket so that a reply arriving quickly is still caught. Any
	 * send exception, a timeout (getPacketReplyTimeout, in milliseconds) or an ERROR reply gives
	 * false.
	 */
	private boolean sendIQPacketSync(IQ iq){
		PacketFilter filter = new AndFilter(new PacketIDFilter(iq.getPacketID()),
				new PacketTypeFilter(IQ.class));
		PacketCollector resultCollector = this.mConnection.createPacketCollector(filter);
		try{
			this.mConnection.sendPacket(iq);
		}catch(Exception e){
			Loger.e(TAG, e.getMessage());
			return false;
		}
		
		IQ result = (IQ) resultCollector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		// Cancelling removes the collector from the connection.
		resultCollector.cancel();
		if (result ==null){
			Loger.e(TAG, "No response from server.");
			return false;
		} else if (result.getType() == IQ.Type.ERROR) {
			Loger.e(TAG, "sendIQPacketSync error!!");
			return false;
		} else {
			return true;
		}
	}

	@Override
	public boolean subscribeTag(String tags) throws RemoteException {
		// Sends the tag string unchanged as subscribeFlag, together with the stored user's email.
		UserInfomationIQ iq = new UserInfomationIQ();
		iq.setType(IQ.Type.SET);
		iq.put("subscribeFlag", tags);
		iq.put("email", IKnow.mIKnowDataBase.getUser().getEmail());
		return this.sendIQPacketSync(iq);
	}

	@Override
	public boolean cancelFollow(String id, String nick) {
		// Roster SET with the contact's item typed none; the collector filters only on packet ID.
		RosterPacket iq = new RosterPacket();
		iq.setType(IQ.Type.SET);
		
		RosterPacket.Item item = new RosterPacket.Item(id, nick);
		item.setItemType(RosterPacket.ItemType.none);
		iq.addRosterItem(item);
		
		PacketCollector collector = mConnection.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
		try{
			mConnection.sendPacket(iq);
		}catch (IllegalStateException e){
			Loger.e(TAG, e.getMessage());
			return false;
		}

		// Uses the Smack reply timeout; null means no reply, ERROR means the server refused.
		IQ response = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		collector.cancel();
		if (response == null) {
			Loger.e(TAG, "No response from the server.");
			return false;
		} else if (response.getType() == IQ.Type.ERROR) {
			Loger.e(TAG, response.getError().getMessage());
			return false;
		} else {
			return true;
		}
		
	}

	@Override
	public boolean followFriend(String id, String nick) throws RemoteException {
		return true;
	}

	@Override
	public List<Friend> getNearByFriends(double longitude, double latitude,
			double distance, int offset, int length) throws RemoteException {
		
		// Position and distance go as attributes of a surround element, and paging goes as plain
		// keys. The call waits up to 13 seconds.
		UserInfomationIQ iq = new UserInfomationIQ();
		iq.addAttributes("surround", "latitude", String.valueOf(latitude));
		iq.addAttributes("surround", "longitude", String.valueOf(longitude));
		iq.addAttributes("surround", "limit", String.valueOf(distance));
		iq.put("offset", String.valueOf(offset));
		iq.put("length", String.valueOf(length));
		PacketFilter filter = new AndFilter(new PacketIDFilter(iq.getPacketID()),
				new PacketTypeFilter(IQ.class));
		PacketCollector resultCollector = mConnection.createPacketCollector(filter);
		try{
			mConnection.sendPacket(iq);
		}catch(IllegalStateException e){
			Loger.e(TAG, e.getMessage());
			return null;
		}
		
		IQ result = (IQ) resultCollector.nextResult(13000L);
		resultCollector.cancel();
		// Returns null on send failure, timeout or an ERROR reply. A reply of another IQ class
		// gives an empty list; otherwise the friends come in reply order.
		List<Friend>list = new ArrayList<Friend>();
		if (result ==null){
			Loger.e(TAG, "No response from server.");
			list = null;
		} else if (result.getType() == IQ.Type.ERROR) {
			Loger.e(TAG, result.getError().getMessage());
			list = null;
		} else {
			if (result instanceof UserInfomationIQ){
				UserInfomationIQ resultIQ = (UserInfomationIQ)result;
				int count = resultIQ.getFriendListCount();
				for (int i=0;i<count ;i++ ){
					Friend user = resultIQ.getFriendByIndex(i);
					list.add(user);
				}
				// The IQ's list is cleared only after every entry has been copied into the result.
				resultIQ.clearFriendList();
				return list;
			}
		}
		
		return list;
	}

	
	@Override
	public List<Friend> queryFriendsByNick(String nickName, int offset,
			int length) {
		// Same send, wait and result rules as getNearByFriends, searching by nickname with the
		// given offset and length.
		UserInfomationIQ iq = new UserInfomationIQ();
		iq.put("nickName", nickName);
		iq.put("offset",  String.valueOf(offset));
		iq.put("length", String.valueOf(length));
		
		PacketFilter filter = new AndFilter(new PacketIDFilter(iq.getPacketID()),
				new PacketTypeFilter(IQ.class));
		PacketCollector resultCollector = mConnection.createPacketCollector(filter);
		try{
			mConnection.sendPacket(iq);
		}catch(IllegalStateException e){
			Loger.e(TAG, e.getMessage());
			return null;
		}
		
		IQ result = (IQ) resultCollector.nextResult(13000L);
		resultCollector.cancel();
		List<Friend>list = new ArrayList<Friend>();
		if (result ==null){
			Loger.e(TAG, "No response from server.");
			list = null;
		} else if (result.getType() == IQ.Type.ERROR) {
			if (result.getError()!=null && result.getError().getMessage()!=null){
				Loger.e(TAG, result.getError().getMessage());
			}
			list = null;
		} else {
			if (result instanceof UserInfomationIQ){
				UserInfomationIQ resultIQ = (UserInfomationIQ)result;
				int count = resultIQ.getFriendListCount();
				for (int i=0;i<count ;i++ ){
					Friend user = resultIQ.getFriendByIndex(i);
					list.add(user);
				}
				resultIQ.clearFriendList();
			}
		}
		return list;
	}

	@Override
	public boolean queryOnlineUsers() throws RemoteException {
		UserInfomationIQ iq = new UserInfomationIQ();
		// Asks for online users, first page of 20, and waits up to 30 seconds.
		iq.put("online", "1");
		iq.put("offset ", "0");
		iq.put("length ", "20");

		PacketFilter filter = new AndFilter(new PacketIDFilter(iq.getPacketID()),
				new PacketTypeFilter(IQ.class));
		PacketCollector resultCollector = mConnection.createPacketCollector(filter);
		try{
			mConnection.sendPacket(iq);
		}catch(IllegalStateException e){
			Loger.e(TAG, e.getMessage());
			return false;
		}
		
		IQ result = (IQ) resultCollector.nextResult(30000L);
		resultCollector.cancel();
		if (result ==null){
			Loger.e(TAG, "No response from server.");
			return false;
		} else if (result.getType() == IQ.Type.ERROR) {
			if (result.getError()!=null && result.getError().getMessage()!=null){
				Loger.e(TAG, result.getError().getMessage());
			}
			return false;
		} else {
			if (result instanceof UserInfomationIQ){
				UserInfomationIQ resultIQ = (UserInfomationIQ)result;
				int count = resultIQ.getFriendListCount();
				// replace the stored list only when the server returned users
				if (count>0){
					IKnow.mIKnowDataBase.deleteNearByFriend();
				}
				for (int i=0;i<count ;i++ ){
					// Each returned user is stored through the database as a nearby friend.
					Friend user = resultIQ.getFriendByIndex(i);
					IKnow.mIKnowDataBase.addNearByFriend(user);
				}
				resultIQ.clearFriendList();
			}
		}
		// True for any non-error reply, even one that is not a UserInfomationIQ or holds no users.
		return true;
	}
}
