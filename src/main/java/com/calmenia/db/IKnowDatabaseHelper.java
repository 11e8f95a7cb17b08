/*
 * Opens the app's single SQLite file and creates its tables on first use. Table classes call
 * getDatabase, which keeps one helper per application context in a map and returns that helper's
 * writable database. The first such call creates or upgrades the file, running onCreate or
 * onUpgrade.
 */
package com.calmenia.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 数据库Helper
 */
public class IKnowDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * 数据库名
	 */
	public static String DB_NAME = "IKnowData.db";

	/**
	 * 数据库版本号
	 */
	public static int DB_VERSION = 5;

	/**
	 * 获得数据库
	 * 
	 * @param ctx
	 * @return
	 */
	public static SQLiteDatabase getDatabase(Context ctx) {
		// One helper is kept for the application, whichever screen or service asks, so writers
		// share one connection and no screen is kept alive by the map.
		ctx = ctx.getApplicationContext();
		// The map is built on the first call and wrapped so that each get and put is synchronized.
		if (null == dbmap) {
			dbmap = Collections
					.synchronizedMap(new HashMap<Context, IKnowDatabaseHelper>());
		}
		IKnowDatabaseHelper ikdb = dbmap.get(ctx);
		if (null == ikdb) {
			ikdb = new IKnowDatabaseHelper(ctx);
			dbmap.put(ctx, ikdb);
		}

		// getWritableDatabase opens the file, calling onCreate when it does not exist yet and
		// onUpgrade when its stored version is below DB_VERSION, then returns the open handle.
		return ikdb.getWritableDatabase();
	}

	/**
	 * Keyed by application context, so in practice it holds one helper.
	 */
	private static Map<Context, IKnowDatabaseHelper> dbmap;

	/**
	 * 构造函数
	 * 
	 * @param context
	 *            上下文
	 */
	public IKnowDatabaseHelper(Context context) {
		// Passes a null cursor factory, so SQLite's default cursors are used.
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Runs once when the file is new and creates the user, post, tag, subscription, roster,
	 * favorite, word, message, session, contact and nearby-friend tables. The qingbo table's key
	 * is the pair of id and page type, so the same post can be stored once per page type.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table iKnowUser (uid text primary key on conflict replace, password text not null, nick text, email text not null, register text, description text, signature text, image_id text,gender text,user_type text)");
		db.execSQL("create table qingbo (id text not null, date integer, title text not null, subject text, hot integer, favorite_count integer, comment_count integer, type text not null,thumbnail_url text,jid text not null,user_name text,user_image text,tag text not null,page_type text not null,PRIMARY KEY (id,page_type))");
		db.execSQL("create table subscribe_tag (user_id text not null,tag_name text not null, system_flag text)");
		db.execSQL("create table subscribe_qingbo (id text not null, date integer, title text not null, subject text, hot integer, favorite_count integer, comment_count integer, type text not null,thumbnail_url text,jid text not null,user_name text,tag text not null,page_type text not null,subscribe_flag integer)");
		db.execSQL(FriendTable.CREATE_TABLE);
		db.execSQL(FavoriteQingBoTable.CREATE_TABLE);
		db.execSQL(IKStrangeWordTable.CREATE_TABLE);
		db.execSQL(MessageTable.CREATE_TABLE);
		db.execSQL("create table session (roster_id text not null, user_id text not null, subject text, date integer,iknow_type integer,total integer,unread_count integer)");
		db.execSQL("create table xmpp_roster (jid text primary key on conflict replace, name text, subscribe_mode integer, presence integer)");
		db.execSQL("create table near_by_friends (jid text primary key on conflict replace, name text, avatar text, qingbo_count text, roster_count text, sex text, career text, flag text,description text,signature text,favorite_count text,word_count text,longitude text,latitude text,distance text,subscribe_tag text,subscribe_mode integer)");
	}

	/**
	 * Called when the file's version is lower than DB_VERSION. Whatever the old version was, it
	 * only tries to add the presence column to xmpp_roster.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A file whose roster table has the column already keeps it.
		try {
			db.execSQL("ALTER TABLE xmpp_roster ADD presence");
		} catch (SQLException e) {
		}
		
	}
}
