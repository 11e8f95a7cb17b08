/*
 * Sets up a second account on a plain XMPP connection (mOther) that records every message body it
 * receives, then registers and signs in the app's own user. Each test then drives the chat,
 * conversation list, notification, reconnection, following and fan-list screens, and checks what
 * the other side received together with the local database. mChat keeps the controller of the chat
 * screen opened last, so tests can pause and resume that screen.
 */
package com.calmenia.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calmenia.IKnow;
import com.calmenia.R;
import com.calmenia.server.XmppServer;
import com.calmenia.util.StringUtil;
import com.calmenia.xmpp.service.Contact;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Chat between the app's user and another registered user on a second device (a plain XMPP client).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	private Servers mServers;
	private XMPPConnection mOther;
	private final List<String> mOtherGot = new ArrayList<String>();
	private String mOtherJid;

	@Before
	public void start() throws Exception {
		mServers = new Servers();
		String other = StringUtil.getMD5String("zoe@example.com");
		// A JID is the MD5 user id, "@" and the XMPP server's domain.
		mOtherJid = other + "@" + XmppServer.DOMAIN;
		mOther = mServers.other(other);
		// An IQ set on the other account stores its nickName, which the app's screens are then
		// expected to show.
		com.calmenia.xmpp.extention.UserInfomationIQ nick = new com.calmenia.xmpp.extention.UserInfomationIQ();
		nick.setType(org.jivesoftware.smack.packet.IQ.Type.SET);
		nick.put("nickName", "Zoe");
		mOther.sendPacket(nick);
		// Every incoming chat gets a listener, and messages with no body are skipped, so mOtherGot
		// only holds the texts that were sent.
		mOther.getChatManager().addChatListener((chat, local) -> chat.addMessageListener(
				(c, m) -> { if (m.getBody() != null) { mOtherGot.add(m.getBody()); } }));
		// Registering and then setting up the main screen leaves the app's user signed in before
		// any test starts.
		AccountTest.register("yan@example.com", "pw");
		Robolectric.buildActivity(IKnowActivity.class).setup();
		StartTest.settle(2000);
	}

	@After
	public void stop() {
		mServers.stop();
	}

	/** Opens the chat from Zoe's profile, with its message button, after leaving it once and coming back. */
	private XmppChatActivity chat() throws Exception {
		org.robolectric.android.controller.ActivityController<FriendActivity> opened = Robolectric.buildActivity(
				FriendActivity.class, new Intent().putExtra("friendID", mOtherJid)).setup();
		StartTest.settle(1500);
		opened.pause().resume();
		StartTest.settle(500);
		FriendActivity profile = opened.get();
		profile.findViewById(R.id.button_send_message).performClick();
		// The message button starts the chat screen, and open builds that screen from the started
		// intent.
		return open(org.robolectric.Shadows.shadowOf(profile).getNextStartedActivity());
	}

	/** The chat screen last opened. */
	private org.robolectric.android.controller.ActivityController<XmppChatActivity> mChat;

	private XmppChatActivity open(Intent intent) throws Exception {
		mChat = Robolectric.buildActivity(XmppChatActivity.class, intent).setup();
		StartTest.settle(1500);
		return mChat.get();
	}

	/**
	 * Counts the adapter rows in the message list, with one row per message shown.
	 */
	private static int rows(XmppChatActivity chat) {
		return ((ListView) chat.findViewById(R.id.msg_list)).getAdapter().getCount();
	}

	@Test
	public void messagesGoBothWaysAndTheConversationIsKept() throws Exception {
		XmppChatActivity chat = chat();
		assertEquals("Zoe", ((TextView) chat.findViewById(R.id.textview_user_name)).getText());
		((EditText) chat.findViewById(R.id.EditText_msg)).setText("hello Zoe");
		chat.findViewById(R.id.button_sendmsg).performClick();
		StartTest.settle(1500);
		assertEquals("[hello Zoe]", mOtherGot.toString());

		Chat back = mOther.getChatManager().createChat(StringUtil.getMD5String("yan@example.com") + "@" + XmppServer.DOMAIN, null);
		back.sendMessage("hi Yan");
		StartTest.settle(1500);
		ListView list = (ListView) chat.findViewById(R.id.msg_list);
		// Two rows are the message sent and the one received, and the database keeps a single
		// session for the conversation.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(1, IKnow.mIKnowDataBase.getAllSessionMsg().size());

		MessageActivity conversations = Robolectric.buildActivity(MessageActivity.class).setup().get();
		ListView rows = (ListView) conversations.findViewById(R.id.new_list);
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals("Zoe", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.textView_user_name)).getText());
		// Tapping the first conversation reopens the chat, which must reload both messages from
		// storage.
		rows.performItemClick(null, 0, 0);
		XmppChatActivity again = open(org.robolectric.Shadows.shadowOf(conversations).getNextStartedActivity());
		assertEquals(2, rows(again));
		assertEquals("Zoe", ((TextView) again.findViewById(R.id.textview_user_name)).getText());
	}

	@Test
	public void aPictureIsSentAsAnUploadedFile() throws Exception {
		XmppChatActivity chat = chat();
		java.io.File picture = java.io.File.createTempFile("picture", ".png");
		android.graphics.Bitmap.createBitmap(900, 600, android.graphics.Bitmap.Config.ARGB_8888)
				.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, new java.io.FileOutputStream(picture));
		chat.findViewById(R.id.talk_pic).performClick();
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		org.robolectric.shadows.ShadowActivity.IntentForResult pick = org.robolectric.Shadows.shadowOf(chat).getNextStartedActivityForResult();
		// The gallery covers the chat, and hands the picked picture back by its Uri alone before the chat resumes.
		mChat.pause();
		org.robolectric.Shadows.shadowOf(chat).receiveResult(pick.intent, android.app.Activity.RESULT_OK,
				new Intent().setData(android.net.Uri.fromFile(picture)));
		mChat.resume();
		StartTest.settle(2500);
		assertEquals(1, mOtherGot.size());
		// The body is an image tag, and the regex keeps only its src attribute, a path under
		// /chat/ on the app server.
		String src = mOtherGot.get(0).replaceAll(".*src='([^']*)'.*", "$1");
		assertEquals(true, mOtherGot.get(0).startsWith("<image src='/chat/"));
		byte[] sent = mServers.app.file(src);
		android.graphics.Bitmap got = android.graphics.BitmapFactory.decodeByteArray(sent, 0, sent.length);
		// 900x600 gives a ratio of 1.5. The check is on the ratio rather than the size, so an
		// upload that was scaled down still passes if its proportions are kept within 0.01.
		assertEquals(1.5, (double) got.getWidth() / got.getHeight(), 0.01);
	}

	@Test
	public void aMessageForAChatNotOpenIsNotified() throws Exception {
		Chat back = mOther.getChatManager().createChat(StringUtil.getMD5String("yan@example.com") + "@" + XmppServer.DOMAIN, null);
		// With no chat open, an incoming message must raise one notification. Opening the chat
		// from its content intent shows the message and clears the notification.
		back.sendMessage("are you there?");
		StartTest.settle(1500);
		android.app.NotificationManager nm = (android.app.NotificationManager) org.robolectric.RuntimeEnvironment
				.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		assertEquals(1, org.robolectric.Shadows.shadowOf(nm).getAllNotifications().size());
		XmppChatActivity chat = open(org.robolectric.Shadows.shadowOf(
				org.robolectric.Shadows.shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent());
		assertEquals(1, rows(chat));
		assertEquals(0, org.robolectric.Shadows.shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void aDroppedConnectionIsSignedInAgainAndTheOpenChatWorksAgain() throws Exception {
		IKnow app = (IKnow) org.robolectric.RuntimeEnvironment.getApplication();
		mServers.deliverStarts();
		String yan = StringUtil.getMD5String("yan@example.com");
		XmppChatActivity chat = chat();
		((EditText) chat.findViewById(R.id.EditText_msg)).setText("Before the tunnel");
		chat.findViewById(R.id.button_sendmsg).performClick();
		StartTest.settle(1000);
		// Dropping the server side of the app's connection must show as disconnected within 500
		// ms, and the app must sign in again by itself within 13000 ms.
		mServers.xmpp.drop(yan);
		StartTest.settle(500);
		assertEquals(false, app.isConnected());
		StartTest.settle(13000);
		assertEquals(true, app.isConnected());

		mServers.xmpp.drop(yan);
		StartTest.settle(500);
		// After the second drop, a connectivity broadcast like the one sent when the network
		// returns must trigger reconnection.
		app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
		StartTest.settle(300);
		mServers.deliverStarts();
		StartTest.settle(1500);
		assertEquals(true, app.isConnected());
		mOther.getChatManager().createChat(yan + "@" + XmppServer.DOMAIN, null).sendMessage("Lost you for a moment");
		((EditText) chat.findViewById(R.id.EditText_msg)).setText("Out of the tunnel");
		chat.findViewById(R.id.button_sendmsg).performClick();
		StartTest.settle(1500);
		// Both sent texts reached the other side, so the chat screen that was already open keeps
		// working after reconnecting. Its three rows are two sent messages and one received.
		assertEquals("[Before the tunnel, Out of the tunnel]", mOtherGot.toString());
		assertEquals(3, rows(chat));
	}

	@Test
	public void aVoiceMessageIsRecordedAndSentAsAnUploadedFile() throws Exception {
		XmppChatActivity chat = chat();
		// The first tap starts recording and the second stops it and sends, so the body is an
		// audio tag under /chat/.
		chat.findViewById(R.id.talk_audio).performClick();
		chat.findViewById(R.id.talk_audio).performClick();
		StartTest.settle(2000);
		assertEquals(1, mOtherGot.size());
		assertEquals(true, mOtherGot.get(0).startsWith("<audio src='/chat/"));
	}

	@Test
	public void anEmptyMessageIsNotSent() throws Exception {
		XmppChatActivity chat = chat();
		chat.findViewById(R.id.button_sendmsg).performClick();
		// The empty-message toast appears within the click itself, since no settle comes before
		// the check.
		assertEquals(chat.getString(R.string.empty_message_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void followingFromTheProfileThenFollowedBackMakesAFriend() throws Exception {
		com.calmenia.xmpp.service.Friend zoe = new com.calmenia.xmpp.service.Friend(mOtherJid, "Zoe", "");
		FriendActivity profile = Robolectric.buildActivity(FriendActivity.class, new Intent().putExtra("friend", zoe)).setup().get();
		StartTest.settle(1500);
		StartTest.show(profile);
		profile.findViewById(R.id.button_add).performClick();
		StartTest.settle(1500);
		// Following sets this contact's subscribe mode to 1 and counts one follow. After Zoe adds
		// the user back, the mode becomes 3 and the fan count is 1.
		assertEquals(1, IKnow.mIKnowDataBase.geteRosterItemSubscribeMode(mOtherJid));
		assertEquals(1, IKnow.mIKnowDataBase.getFollowCount());

		mOther.getRoster().createEntry(StringUtil.getMD5String("yan@example.com") + "@" + XmppServer.DOMAIN, "Yan", null);
		StartTest.settle(1500);
		assertEquals(3, IKnow.mIKnowDataBase.geteRosterItemSubscribeMode(mOtherJid));
		assertEquals(1, IKnow.mIKnowDataBase.getFansCount());

		XmppContactsActivity contacts = Robolectric.buildActivity(XmppContactsActivity.class).setup().get();
		StartTest.settle(2000);
		ListView list = (ListView) contacts.findViewById(R.id.new_list);
		StartTest.show(contacts);
		// Header and footer views are subtracted, so only contact entries are counted.
		assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());

		// An item_type of 2 opens the fan list, as the fan-count assertion that follows shows.
		RosterActivity fans = Robolectric.buildActivity(RosterActivity.class, new Intent().putExtra("item_type", 2)).setup().get();
		StartTest.settle(2000);
		ListView fanList = (ListView) fans.findViewById(R.id.new_list);
		assertEquals(1, fanList.getAdapter().getCount() - fanList.getHeaderViewsCount() - fanList.getFooterViewsCount());

		// The friends screen closed while its page loads.
		org.robolectric.android.util.concurrent.PausedExecutorService held = StartTest.hold();
		org.robolectric.android.controller.ActivityController<XmppContactsActivity> closing = Robolectric.buildActivity(XmppContactsActivity.class).setup();
		StartTest.settle(300);
		closing.destroy();
		StartTest.settle(300);
		StartTest.unhold(held);
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "h2000dp")
	public void friendsBeyondAPageLoadWhenThePageFitsOnScreen() throws Exception {
		String yan = StringUtil.getMD5String("yan@example.com") + "@" + XmppServer.DOMAIN;
		for (int i = 0; i < 11; i++) {
			mServers.other("fan" + i).getRoster().createEntry(yan, "Yan", null);
		}
		StartTest.settle(2000);
		RosterActivity fanScreen = Robolectric.buildActivity(RosterActivity.class, new Intent().putExtra("item_type", 2)).setup().get();
		StartTest.settle(3000);
		ListView fanList = (ListView) fanScreen.findViewById(R.id.new_list);
		assertEquals(11, fanList.getAdapter().getCount() - fanList.getHeaderViewsCount() - fanList.getFooterViewsCount());

		// Following each fan back turns all 11 into friends, which the contacts screen must then
		// list.
		for (int i = 0; i < 11; i++) {
			FriendActivity profile = Robolectric.buildActivity(FriendActivity.class,
					new Intent().putExtra("friend", new com.calmenia.xmpp.service.Friend("fan" + i + "@" + XmppServer.DOMAIN, "Fan", ""))).setup().get();
			StartTest.settle(300);
			profile.findViewById(R.id.button_add).performClick();
			StartTest.settle(500);
		}
		XmppContactsActivity contacts = Robolectric.buildActivity(XmppContactsActivity.class).setup().get();
		StartTest.settle(3000);
		ListView list = (ListView) contacts.findViewById(R.id.new_list);
		assertEquals(11, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
	}
}
