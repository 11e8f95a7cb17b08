/*
 * Lists the stored chat sessions and opens a chat screen for the tapped one. The adapter is
 * rebuilt from the database on each resume, and the click listener set up in onCreate reads
 * whichever adapter is current, turning the session's roster id into a full JID before starting
 * XmppChatActivity.
 */
package com.calmenia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;

import com.calmenia.Config;
import com.calmenia.IKnow;
import com.calmenia.R;
import com.calmenia.data.MessageSesstion;
import com.calmenia.ui.model.SessionAdapter;
import com.calmenia.view.widget.MyListView;
import com.calmenia.xmpp.service.Contact;

/**
 * The conversations, newest first, with their unread counts; a row opens its chat.
 */
public class MessageActivity extends Activity {

	private SessionAdapter mAdapter;
	private MyListView mList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_list);
		mList = (MyListView) findViewById(R.id.new_list);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MessageSesstion session = mAdapter.getItem(position);
				// A bare roster id gets the configured XMPP domain appended, so "1234" becomes
				// "1234@" plus the domain; an id that already contains '@' is used as is.
				String jid = session.getRosterID().indexOf('@') == -1
						? session.getRosterID() + "@" + Config.XMPP_DOMAIN : session.getRosterID();
				Intent intent = new Intent(MessageActivity.this, XmppChatActivity.class);
				intent.putExtra("friend_jid", jid);
				intent.putExtra("contact", new Contact(jid));
				intent.putExtra("name", session.getRosterName());
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		mAdapter = new SessionAdapter(getLayoutInflater(), IKnow.mIKnowDataBase.getAllSessionMsg(), this);
		mList.setAdapter(mAdapter);
	}
}
