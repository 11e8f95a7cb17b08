package com.calmenia.db;

import android.database.Cursor;

import com.calmenia.IKnow;
import com.calmenia.data.MessageSesstion;
import com.calmenia.xmpp.service.Friend;

import java.util.Date;

/**
 * Reads a row of session, one conversation with its counts and the other user's name.
 */
public class SessionTable {

	public static MessageSesstion parseMessageSesstion(Cursor c) {
		MessageSesstion session = new MessageSesstion(c.getInt(c.getColumnIndex("iknow_type")),
				QingboTable.string(c, "user_id"), QingboTable.string(c, "roster_id"));
		session.setSubject(QingboTable.string(c, "subject"));
		session.setUnRead(c.getInt(c.getColumnIndex("unread_count")));
		session.setTotal(c.getInt(c.getColumnIndex("total")));
		session.setTimestamp(new Date(c.getLong(c.getColumnIndex("date"))));
		// The name and picture are those of the user's profile kept in the roster table.
		Friend friend = IKnow.mIKnowDataBase.getFriendInfo(session.getRosterID());
		if (friend != null) {
			session.setRosterName(friend.getName());
			session.setAvatar(friend.getImageUrl());
		}
		return session;
	}
}
