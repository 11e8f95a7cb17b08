package com.calmenia.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.calmenia.IKnow;
import com.calmenia.R;
import com.calmenia.server.XmppServer;
import com.calmenia.util.StringUtil;
import com.calmenia.xmpp.service.Contact;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ConnectionConfiguration;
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
		mOtherJid = other + "@" + XmppServer.DOMAIN;
		mOther = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", mServers.xmpp.port(), XmppServer.DOMAIN));
		mOther.connect();
		new AccountManager(mOther).createAccount(other, "pw");
		mOther.login(other, "pw", "phone");
		mOther.getChatManager().addChatListener((chat, local) -> chat.addMessageListener(
				(c, m) -> { if (m.getBody() != null) { mOtherGot.add(m.getBody()); } }));
		AccountTest.register("yan@example.com", "pw");
		Robolectric.buildActivity(IKnowActivity.class).setup();
		StartTest.settle(2000);
	}

	@After
	public void stop() {
		mOther.disconnect();
		mServers.stop();
	}

	private XmppChatActivity chat() throws Exception {
		Intent open = new Intent().putExtra("friend_jid", StringUtil.getMD5String("zoe@example.com"))
				.putExtra("contact", new Contact(mOtherJid)).putExtra("name", "Zoe");
		XmppChatActivity chat = Robolectric.buildActivity(XmppChatActivity.class, open).setup().get();
		StartTest.settle(1500);
		return chat;
	}

	@Test
	public void messagesGoBothWaysAndTheConversationIsKept() throws Exception {
		XmppChatActivity chat = chat();
		((EditText) chat.findViewById(R.id.EditText_msg)).setText("hello Zoe");
		chat.findViewById(R.id.button_sendmsg).performClick();
		StartTest.settle(1500);
		assertEquals("[hello Zoe]", mOtherGot.toString());

		Chat back = mOther.getChatManager().createChat(StringUtil.getMD5String("yan@example.com") + "@" + XmppServer.DOMAIN, null);
		back.sendMessage("hi Yan");
		StartTest.settle(1500);
		ListView list = (ListView) chat.findViewById(R.id.msg_list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(1, IKnow.mIKnowDataBase.getAllSessionMsg().size());
	}

	@Test
	public void anEmptyMessageIsNotSent() throws Exception {
		XmppChatActivity chat = chat();
		chat.findViewById(R.id.button_sendmsg).performClick();
		assertEquals(chat.getString(R.string.empty_message_error), ShadowToast.getTextOfLatestToast());
	}
}
