/*
 * Names the columns of the roster table that caches friend profiles, holds its creation SQL, and
 * rebuilds a Friend from one row. The database helper runs CREATE_TABLE once. parseCursor expects
 * a cursor already positioned on a row that has every column it reads.
 */
package com.calmenia.db;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.calmenia.xmpp.service.Friend;

public class FriendTable implements BaseColumns {
	public static final String TABLE_NAME = "roster";
	public static final String ROSTER_ID = "jid";
	public static final String ROSTER_NAME = "name";
	public static final String ROSTER_AVATAR = "avatar";
	public static final String QINGBO_COUNT = "qingbo_count";
	public static final String ROSTER_COUNT = "roster_count";
	public static final String ROSTER_SEX = "sex";
	public static final String ROSTER_CARRER = "career";
	public static final String ROSTER_FLAG = "flag";
	public static final String DESCRIPTION = "description";
	public static final String SIGNATRURE = "signature";
	public static final String FAVORITE_COUNT = "favorite_count";
	public static final String WORD_COUNT = "word_count";
	public static final String LONGTITUE = "longitude";
	public static final String LATITUDE = "latitude";
	public static final String DISTATNCE = "distance";
	public static final String SUBSCRIBLE_TAG = "subscribe_tag";
	public static final String SUBSCRIBLE_MODE = "subscribe_mode";

	public Context ctx = null;
	/**
	 * Column list in table order, usable as a query projection. The near_by_friends table created
	 * by the helper has this same set of columns.
	 */
	public static final String[] TABLE_COLUMNS = { ROSTER_ID, ROSTER_NAME,
			ROSTER_AVATAR, QINGBO_COUNT, ROSTER_COUNT, ROSTER_SEX,
			ROSTER_CARRER, ROSTER_FLAG, DESCRIPTION, SIGNATRURE,
			FAVORITE_COUNT, WORD_COUNT,LONGTITUE,LATITUDE,DISTATNCE,SUBSCRIBLE_TAG,SUBSCRIBLE_MODE};
	// 创建表的SQL语句
	public static final String CREATE_TABLE = "create table " + TABLE_NAME
			+ " (" + ROSTER_ID + " text primary key on conflict replace, "
			+ ROSTER_NAME + " text, " + ROSTER_AVATAR + " text, " + QINGBO_COUNT
			+ " text, " + ROSTER_COUNT + " text, " + ROSTER_SEX + " text, "
			+ ROSTER_CARRER + " text, " + ROSTER_FLAG + " text,"
			+ DESCRIPTION + " text,"
			+ SIGNATRURE + " text,"
			+ FAVORITE_COUNT + " text,"
			+ WORD_COUNT + " text,"
			+ LONGTITUE + " text,"
			+ LATITUDE + " text,"
			+ DISTATNCE + " text,"
			+ SUBSCRIBLE_TAG + " text,"
			+ SUBSCRIBLE_MODE + " integer)";
	public static final String TAG = "FriendDataBase";

	/**
	 * Builds a Friend from the current row, passing an empty string as the second constructor
	 * argument. The flag column goes to setTags. Longitude and latitude are stored as text and
	 * read with getDouble, which relies on SQLite converting numeric text such as "116.4" to
	 * 116.4.
	 */
	public static Friend parseCursor(Cursor cursor) {
		Friend friend=new Friend(cursor.getString(cursor.getColumnIndex(ROSTER_ID)), "",
				cursor.getString(cursor.getColumnIndex(ROSTER_NAME)),
				cursor.getString(cursor.getColumnIndex(ROSTER_AVATAR)),
				cursor.getString(cursor.getColumnIndex(DESCRIPTION)),
				cursor.getString(cursor.getColumnIndex(SIGNATRURE)),
				cursor.getString(cursor.getColumnIndex(ROSTER_SEX))
				,cursor.getString(cursor.getColumnIndex(FAVORITE_COUNT)),
				cursor.getString(cursor.getColumnIndex(WORD_COUNT)),
				cursor.getString(cursor.getColumnIndex(SUBSCRIBLE_TAG)));
		friend.setTags(cursor.getString(cursor.getColumnIndex(ROSTER_FLAG)));
		friend.setLongitudeAndLatitude(cursor.getDouble(cursor.getColumnIndex(LONGTITUE)), cursor.getDouble(cursor.getColumnIndex(LATITUDE)));
		// Every row read here is marked as a friend with "1"; the subscribe mode column is not
		// read.
		friend.setIsMyFriend("1");
		return friend;
	}
}
