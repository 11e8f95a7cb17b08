package com.calmenia.db;

import android.database.Cursor;

import com.calmenia.xmpp.service.Friend;

/**
 * Reads a row of near_by_friends, whose columns are those of FriendTable, distance included.
 */
public class NearByFriendTable {

	public static Friend parseCursor(Cursor c) {
		Friend friend = FriendTable.parseCursor(c);
		String distance = c.getString(c.getColumnIndex(FriendTable.DISTATNCE));
		if (distance != null && distance.length() > 0) {
			friend.setDistance(Float.parseFloat(distance));
		}
		return friend;
	}
}
