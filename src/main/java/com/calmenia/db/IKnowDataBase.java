/*
 * Wraps one SQLite database, reached through IKnowDatabaseHelper, with read and write calls for
 * the signed-in user, qingbo feeds and favorites, subscribed tags and their qingbos, product
 * favorites, XMPP roster entries and friend profiles, nearby friends, chat messages, conversation
 * sessions and a saved-word list. Most calls take a database from the helper, run one SQL
 * statement, and turn cursor rows into domain objects through static parsers such as
 * QingboTable.parseQingbo. Writes build ContentValues through the private builders at the end.
 * Some writes chain: adding or removing a subscribed tag toggles subscribe_flag on matching
 * subscribe_qingbo rows, and deleting a session also deletes that peer's messages.
 */
package com.calmenia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calmenia.QingboResponse;
import com.calmenia.User;
import com.calmenia.data.MessageSesstion;
import com.calmenia.data.QingBo;
import com.calmenia.data.SubscribeTag;
import com.calmenia.data.Word;
import com.calmenia.util.Loger;
import com.calmenia.util.StringUtil;
import com.calmenia.xmpp.service.AudioMessage;
import com.calmenia.xmpp.service.Contact;
import com.calmenia.xmpp.service.Friend;
import com.calmenia.xmpp.service.ImageMessage;
import com.calmenia.xmpp.service.Message;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;

public class IKnowDataBase{
	private final String TAG = "IKnowDataBase";
	
	private final int MAX_COUNT = 512;
	private final int MAX_DELTE_COUNT = 100;
	
	/**
	 * Holds the same context that is handed to IKnowDatabaseHelper; it is public, so code outside
	 * this class can read or replace it.
	 */
	public Context ctx = null;
	
	/**
	 * Supplies every SQLiteDatabase handle used in this class; methods ask it for a readable or
	 * writable database on each call instead of keeping one open in a field.
	 */
	private IKnowDatabaseHelper mDBHepler;
	public IKnowDataBase(Context ctx) {
		mDBHepler = new IKnowDatabaseHelper(ctx);
		this.ctx = ctx;
	}
	
    /**
     * Parses every iKnowUser row and keeps only the last one, so if the table holds several rows
     * the final one in cursor order is returned; an empty table gives null.
     */
    public User getUser() {
    	String sql = "select * from iKnowUser";
		Cursor cursor = mDBHepler.getReadableDatabase().rawQuery(sql, null);
		User user = null;
		if(cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				user = UserTable.parseUser(cursor);
			}
		}		
		cursor.close();
    	return user;
    }
    
    /**
     * An insert result of -1 means the row was not written; that is only logged, so callers cannot
     * tell success from failure.
     */
    public void addUser(User user) {
		long row = mDBHepler.getWritableDatabase().insert(
				"iKnowUser", null, getUserContentValues(user));
		if (-1 == row) {
			Loger.d("QingboTable", "ADD MESSAGE FAIL!!!");
		}
    }
    
    /**
     * fieldName is placed into the SQL text as the column name, while val and uid are bound as
     * parameters, so fieldName has to name an existing iKnowUser column or execSQL throws. A uid
     * with no row changes nothing.
     */
    public void updateUserInfo(String uid, String fieldName, String val) {
    	String sql = String.format("update %s set %s=? where uid=?;", 
    			"iKnowUser", fieldName);
    	mDBHepler.getWritableDatabase().execSQL(sql, new Object[] {val, uid});
    }
    
    /**
     * Removes every iKnowUser row, not one user, so getUser returns null afterwards.
     */
    public void deleteUser() {
    	String sql = String.format("delete from %s", "iKnowUser");
    	mDBHepler.getWritableDatabase().execSQL(sql);
    }
    
    /**
     * type -1 drops the page_type filter and returns the newest date over all qingbo rows; any
     * other type limits the search to that page_type. Only type shapes the query. No matching row
     * gives 0 through getQingboDate.
     */
    public long getMaxQingboTime(int type, String userID) {
    	String sql;
    	if(-1 == type) {
	    	sql = String.format("select %s from %s ORDER BY %s DESC limit 1",
	    			"date", "qingbo", "date");
    	}
    	else {
    		sql = String.format("select %s from %s where %s=%d ORDER BY %s DESC limit 1",
			"date", "qingbo", "page_type", type, "date");
    	}
		return getQingboDate(sql);
    }

    /**
     * Same queries as getMaxQingboTime in ascending order, so the oldest date wins: stored dates
     * 100, 250 and 400 of the requested type give 100. No match gives 0, which looks the same as a
     * stored date of 0.
     */
    public long getMinQingboTime(int type, String userID) {
    	String sql;
    	if(-1 == type) {
    		sql = String.format("select %s from %s ORDER BY %s limit 1",
	    			"date", "qingbo", "date");
    	}
    	else{
    		sql = String.format("select %s from %s where %s=%d ORDER BY %s limit 1",
			"date", "qingbo", "page_type", type, "date");
    	}
    	return getQingboDate(sql);
    }
    /**
     * Takes the newest date over the whole subscribe_qingbo table; the result is the same whatever
     * tag_name or userID is passed.
     */
    public long getMaxTagQingboTime(String tag_name, String userID) {
    	
    		String sql = String.format("select %s from %s  ORDER BY %s DESC limit 1",
					"date", "subscribe_qingbo", "date");
		
		return getQingboDate(sql);
    }
    /**
     * Oldest date over the whole subscribe_qingbo table, or 0 when it is empty; the arguments do
     * not shape the query.
     */
    public long getMinTagQingboTime(String tag_name, String userID) {
    	
    		String sql = String.format("select %s from %s  ORDER BY %s  limit 1",
				"date", "subscribe_qingbo", "date");
		
    	return getQingboDate(sql);
    }
    /**
     * Newest date among qingbo rows whose jid equals friendID and whose page_type is 5. friendID
     * is bound as a parameter and the 5 is formatted into the SQL text; getFriendQingbo pages
     * through rows with the same filter.
     */
    public long getFriendQingboMaxTime(String friendID, String userID) {
		
		String sql = String.format("select %s from %s where %s=? and %s = %d ORDER BY %s DESC limit 1",
				"date", "qingbo", "jid", "page_type", 5, "date");
		
		return getQingboDate(sql, new String[] { friendID });
}

/**
 * Same filter as getFriendQingboMaxTime in ascending order, giving the oldest such date, or 0 when
 * the friend has no matching rows.
 */
public long getFriendQingboMinTime(String friendID, String userID) {
	
		String sql = String.format("select %s from %s where %s=? and %s = %d ORDER BY %s  limit 1",
				"date", "qingbo", "jid", "page_type", 5, "date");
		
		return getQingboDate(sql, new String[] { friendID });
}
    
    private long getQingboDate(String sql) {
    	return getQingboDate(sql, null);
    }
    
    /**
     * Reads column 0 of the first row as a long. Every caller selects only date with limit 1, so
     * that is the single result. An empty cursor leaves the starting value of 0, which is what
     * callers see when no row matches.
     */
    private long getQingboDate(String sql, String[] args) {
    	long date = 0;
		Cursor cursor = mDBHepler.getReadableDatabase().rawQuery(sql, args);
		if(cursor.getCount() > 0) {
			cursor.moveToNext();
			date = cursor.getLong(0);
		}
		cursor.close();
    	return date;
    }
    
    
    /*
     * pageType -1 selects every page type; a non-null userID restricts the
     * result to that author's qingbos of the given page type.
     */
    public List<QingBo> getQingbo(int offset, int count, int pageType, String userID){
		// Paging comes from count and offset in the limit clause: offset 20 with count 10 returns
		// the 21st to 30th newest matching rows.
		List<QingBo> qingboList = new ArrayList<QingBo>();
		String sql = null;
		String[] args = null;
		if(null == userID){
			if(-1 == pageType) {
					    sql = String.format("select * from %s  order by %s desc limit %d offset %d", 
						"qingbo", "date", count, offset);				
			}
			else {				
					    sql = String.format("select * from %s where %s = %d order by %s desc limit %d offset %d", 
						"qingbo", "page_type", pageType, "date", count, offset);
			
			}
		}
		else {	
					// Only the jid is bound; page type, count and offset are formatted into the
					// SQL text, and here the page type is written as a quoted number.
					sql = String.format("select * from %s where %s = '%d' and %s=? order by %s desc limit %d offset %d", 
				"qingbo", "page_type", pageType, "jid", "date", count, offset);
					args = new String[] { userID };
			
		}
		
    	// An exception from the query or from parsing is logged and whatever rows were gathered
    	// before it are returned, so a failure shows up as a short or empty list rather than as a
    	// thrown error.
    	try{
    	Cursor c = mDBHepler.getReadableDatabase().rawQuery(sql, args);
		if(c != null && c.getCount() != 0){
			while (c.moveToNext()) {
				qingboList.add(QingboTable.parseQingbo(c));
				}
			}
		c.close();
    	}catch(Exception ex) {
				Loger.e("QingboTable", "getQingbo error :"+ex.getMessage());
		}
		return qingboList;
    }
    
/**
 * The where clause tests id only, so every qingbo row with this id is rewritten, whatever its
 * page_type; id and page_type themselves are not in the values and stay as they are. getCreateTime
 * must not return null here, or getTime throws.
 */
public void updateQingbo(QingBo qingbo){

	ContentValues cv = new ContentValues(); 
	cv.put("date", qingbo.getCreateTime().getTime());
	cv.put("subject", qingbo.getSubject());
	cv.put("title", qingbo.getTitle());
	
	cv.put("hot", qingbo.getHot());
	cv.put("favorite_count", qingbo.getFavoriteCount());
	cv.put("comment_count", qingbo.getCommentCount());
	cv.put("type", qingbo.getType().toString());
	cv.put("thumbnail_url", qingbo.getThumbnailUrl());
	cv.put("jid", qingbo.getAuthorID());
	cv.put("user_name", qingbo.getAuthorName());
	cv.put("tag", qingbo.getTags());
	mDBHepler.getWritableDatabase().update(
			"qingbo", cv, "id=?",
			new String[] {qingbo.getID()});
}
    
    /**
     * Pages through one author's page_type 5 rows, newest first; the filter matches
     * getFriendQingboMaxTime and getFriendQingboMinTime, so their bounds describe this same set of
     * rows.
     */
    public List<QingBo> getFriendQingbo(int offset, int count, String jid){

		List<QingBo> qingboList = new ArrayList<QingBo>();
		String sql = String.format("select * from %s where %s=? and %s = %d order by %s DESC limit %d offset %d", 
			"qingbo", "jid", "page_type", 5, "date", count, offset);
	    	try{
	    	Cursor c = mDBHepler.getReadableDatabase().rawQuery(sql, new String[] { jid });	    
			if(c != null && c.getCount() != 0){
				while (c.moveToNext()) {
					qingboList.add(QingboTable.parseQingbo(c));
					}
				}
			c.close();
	    	}catch(Exception ex) {
					Loger.e("QingboTable", "getQingbo error :"+ex.getMessage());
			}
			return qingboList;

    }
    
    /**
     * Collects qingbos for each tag the user subscribes to by calling getTagQingbo once per tag,
     * each giving up to its 20 newest rows from offset 0 whatever offset and count are passed.
     * Results are appended tag by tag, not merged by date, and a row whose tag text matches two
     * subscribed tags appears twice.
     */
    public List<QingBo> getsubscribeQingboList(final String userID, int offset, int count) {
    	List<QingBo> qingboList = new ArrayList<QingBo>();
    	List<SubscribeTag> tags = getSubscribeTags(userID);
    	if(null != tags) {
	    	for(SubscribeTag tag : tags) {
	    	    qingboList.addAll(getTagQingbo(0, 20, tag.getTagName()));
	    	}
	    	// tags is the fresh list built by getSubscribeTags, so clearing it only empties this
	    	// local list.
	    	tags.clear();
    	}
    	return qingboList;
    }
    
    /**
     * Matches with LIKE on '%tagName%', so any substring hit counts: a tag name of art also
     * matches rows tagged smart. The pattern is bound as a parameter, so quotes in tagName need no
     * escaping, but % or _ inside it still act as wildcards.
     */
    public List<QingBo> getTagQingbo(int offset, int count, String tagName){

		List<QingBo> qingboList = new ArrayList<QingBo>();
		String param = '%' + tagName + '%';
		String sql = String.format("select * from %s where %s like ? order by %s DESC limit %d offset %d", 
				"subscribe_qingbo", "tag", "date", count, offset);
		    	try{
		    	Cursor c = mDBHepler.getReadableDatabase().rawQuery(sql,  new String[]{param});		    	
				if(c != null && c.getCount() != 0){
					while (c.moveToNext()) {
						qingboList.add(SubscribeQingboTable.parseQingbo(c));
						}
					}
				c.close();
		    	}catch(Exception ex) {
						Loger.e("SubscribeQingboTable", "getQingbo error :"+ex.getMessage());
				}
				return qingboList;

    }
    
    /**
     * In SQLite's "LIMIT a, b" form a is the offset and b the row count, so sIndex 10 and length 5
     * give the 11th to 15th newest favorites. favorite rows are written by getQingboContentValues,
     * the same builder used for qingbo rows, which is why QingboTable.parseQingbo reads them.
     */
    public List<QingBo> getFavoriteQingbo(int sIndex,int length) {
		List<QingBo> qingboList = new ArrayList<QingBo>();
		String sql = String.format("select * from %s ORDER BY %s desc Limit %d, %d  ", "favorite",
				"date", sIndex,length);
		try {
			Cursor c = mDBHepler.getReadableDatabase().rawQuery(sql, null);
			while (c.moveToNext()) {
				qingboList.add(QingboTable.parseQingbo(c));
			}
			c.close();
		} catch (Exception ex) {
			Loger.e("QingboTable", "getQingbo error :"
							+ ex.getMessage());
		}
		return qingboList;
	}
    
	/**
	 * count(*) yields exactly one row, so the loop reads it once; the count stays 0 only when the
	 * cursor is null.
	 */
	public int getFavoriteQingBoCount(){
		int count = 0;		
		String sql = "select count(*) from favorite";
		Cursor cursor = mDBHepler.getReadableDatabase().rawQuery(sql, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				count = cursor.getInt(0);
			}
			cursor.close();
		}
		return count;
	}
    
    /**
     * Reads every T_BD_PRODUCTFAVORITES row through the column list
     * IKProductFavoriteTable.TABLE_COLUMNS and copies each named column into an
     * IKProductListDataInfo. getColumnIndex returns -1 for a name absent from that list, so each
     * name read below has to appear in it. No ORDER BY is given, so rows come in SQLite's own
     * order.
     */
    public List<IKProductListDataInfo> getProduct(){
    	
    	List<IKProductListDataInfo> productList = new ArrayList<IKProductListDataInfo>();
    	
	    Cursor cursor = mDBHepler.getReadableDatabase().query("T_BD_PRODUCTFAVORITES", IKProductFavoriteTable.TABLE_COLUMNS, null,
	            null, null, null, null);
	    // With an empty table, isAfterLast is true right after moveToFirst, so the loop never runs
	    // and an empty list is returned.
	    cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			IKProductListDataInfo pf = new IKProductListDataInfo();
			pf.setUserId(cursor.getString(cursor
					.getColumnIndex("user_id")));
			pf.setId(cursor.getString(cursor
					.getColumnIndex("id")));
			pf.setUrl(cursor.getString(cursor
					.getColumnIndex("url")));
			pf.setBookName(cursor.getString(cursor
					.getColumnIndex("name")));
			pf.setBook_Provider(cursor.getString(cursor
					.getColumnIndex("provider")));
			pf.setRank(cursor.getFloat(cursor
					.getColumnIndex("rank")));
			pf.setIsFree(cursor.getString(cursor
					.getColumnIndex("isFree")));
			pf.setOpenType(cursor.getString(cursor
					.getColumnIndex("openType")));
			pf.setProductFavoriteTime(cursor.getLong(cursor
					.getColumnIndex("favorite_time")));
			pf.setProductFavoriteDeleteTime(cursor.getLong(cursor
					.getColumnIndex("favorite_delete_time")));
			productList.add(pf);
			cursor.moveToNext();
		}
		cursor.close();
    	return productList;
    }

    /**
     * When whichTable is qingbo, a row with the same id and page type is deleted before the
     * insert, so storing the same qingbo again leaves one row per id and page type instead of a
     * duplicate.
     */
    public void addQingbo(QingBo qingbo, int pageType,String whichTable){
    	if (isQingBoExist(qingbo.getID(),pageType,whichTable)) {
    		deleteQingBo(qingbo.getID(),pageType,whichTable);
		}
		long row = mDBHepler.getWritableDatabase().insert(
				whichTable, null, getQingboContentValues(qingbo, pageType));
		if (-1 == row) {
			Loger.d("QingboTable", "ADD MESSAGE FAIL!!!");
		}

    }
    /**
     * Searches the qingbo table for a row with this id and page_type; the id is bound and the page
     * type is formatted into the text as a quoted number.
     */
    public boolean isQingBoExist(String QingboID,int pageType,String whichTable){
    	boolean bExist = false;
		String sql = String.format("select * from %s where %s=? and %s='%d'",
				"qingbo", "id", "page_type", pageType);		
			Cursor c = mDBHepler.getReadableDatabase().rawQuery(sql, new String[] { QingboID });
			if(c.getCount()>0) {
				bExist = true;
				
			}
		   c.close();
		   return bExist;
    }
    
    /**
     * Deletes only the qingbo row stored under this page type, so the same id kept under other
     * page types stays.
     */
    public void deleteQingBo(String QingboID,int pageType,String whichTable){
    	String sql;

		sql = String.format("delete from %s where %s=? and %s='%d'", 
				"qingbo", "id", "page_type", pageType);
    	
		mDBHepler.getWritableDatabase().execSQL(sql, new Object[] { QingboID });
    }
          
    /**
     * Stores the qingbo in favorite with page_type 4 and returns false only when insert reports
     * -1. Nothing here looks for an existing favorite with the same id; isFavoriteQingbo answers
     * that question.
     */
    public boolean addFavoriteQingbo(QingBo qingbo) {
		long row = mDBHepler.getWritableDatabase().insert(
				"favorite", null, getQingboContentValues(qingbo, 4));
		if (-1 == row) {
			Loger.d("QingboTable", "ADD MESSAGE FAIL!!!");
			return false;
		}else
			return true;
	}
      
    /**
     * Inserts each response as a favorite with page_type 4. A null list does nothing, and a null
     * element ends the whole method, so elements after it are not stored. Insert results are not
     * checked.
     */
    public void addFavoriteQingbo(List<QingboResponse> qingboresponseList){
    	QingboResponse qingboResponse = null;
    	if(qingboresponseList == null){
    		return;
    	}
    	for(int i = 0; i < qingboresponseList.size(); i++){
    		qingboResponse = qingboresponseList.get(i);
    		if(null == qingboResponse)
    			return;
    		
    		mDBHepler.getWritableDatabase().insert(
    				"favorite", null, getQingboContentValues(qingboResponse, 4));
    	}
    }
    
    /**
     * Deletes every favorite row with this id, so duplicate favorites of one qingbo all go at
     * once.
     */
    public void removeFavoriteQingbo(QingBo qingbo) {
		String sql = String.format("delete from %s where %s=?", 
				"favorite", "id");
		mDBHepler.getWritableDatabase().execSQL(sql, new Object[] { qingbo.getID() });
	}
    
    /**
     * True when at least one favorite row carries this qingbo's id.
     */
    public boolean isFavoriteQingbo(QingBo qingbo) {
		boolean bFavorite = false;
		String sql = String.format("select * from %s where %s=?", 
				"favorite", "id");
		Cursor cursor = mDBHepler.getReadableDatabase().rawQuery(sql, new String[] { qingbo.getID() });
		if(cursor != null && cursor.getCount() > 0) {
			bFavorite = true;
		}
		cursor.close();
		return bFavorite;
    }
    
    public void clearQingbos() {
    	//not implemented
    }
      
    /**
     * Looks up the avatar column of the roster profile table for jid equal to uid; only the first
     * matching row is read, and no row gives null.
     */
    public String getFriendAvatarUrl(String uid) {
		String avatar = null;
		String sql = String.format("select %s from %s where %s=?", 
				"avatar", "roster", "jid");
		Cursor c = mDBHepler.getReadableDatabase().rawQuery(sql, new String[] { uid });
		if(c.getCount() > 0){
			c.moveToNext();
			avatar = c.getString(c.getColumnIndex("avatar"));
		}
		c.close();
		return avatar;
    }
    
    /**
     * Adds one profile row to the roster table using getFriendContentValues; a -1 insert result is
     * only logged.
     */
    public void addFriend(Friend friend) {
		long row = mDBHepler.getWritableDatabase().insert(
				"roster", null, getFriendContentValues(friend));
		if (-1 == row) {
			Loger.d("QingboTable", "ADD MESSAGE FAIL!!!");
		}
    }
    
    /**
     * xmpp_roster holds subscription entries (jid, name, subscribe_mode, presence), separate from
     * the roster table that holds profiles; getFriends and getMyRoster read jids here and then
     * load each profile from roster.
     */
    public void addRosterItem(String jid, String name, int subscribeMode, int presence) {
		long row = mDBHepler.getWritableDatabase().insert(
				"xmpp_roster", null, getRosterItemContentValues(jid, name, subscribeMode, presence));
		if (-1 == row) {
			Loger.d("XmppRosterTable", "ADD XmppRosterTable FAIL!!!");
		}
    }
    
    /**
     * Sets presence to the same value on every xmpp_roster row in one statement.
     */
    public void setAllRosterPresence(final int presence) {
    	String sql = String.format("update %s set %s=%d", 
    			"xmpp_roster", "presence", presence);
		mDBHepler.getWritableDatabase().execSQL(sql);
    }
    
    /**
     * Returns the first matching row's subscribe_mode, or 0 when the jid has no xmpp_roster row.
     */
    public int geteRosterItemSubscribeMode(String jid) {
    	int type = 0;
    	String sql = String.format("select %s from %s where %s=?", 
    			"subscribe_mode", "xmpp_roster", "jid");
    	Cursor c = mDBHepler.getReadableDatabase().rawQuery(sql, new String[] { jid });
		if(c.getCount() > 0){
			c.moveToNext();
			type = c.getInt(c.getColumnIndex("subscribe_mode"));
		}
		c.close();
    	return type;
    }
    
    /**
     * Changes an existing entry only; a jid with no row is not inserted. The mode is formatted
     * into the SQL and the jid is bound.
     */
    public void updateRosterItemSubscribeMode(String jid, int type) {
    	String sql = String.format("update %s set %s=%d where %s=?", 
    			"xmpp_roster", "subscribe_mode", type, "jid");
		mDBHepler.getWritableDatabase().execSQL(sql, new Object[] { jid });
    }
    
    public void updateRosterPresence(String jid, int presence) {
    	String sql = String.format("update %s set %s=%d where %s=?", 
    			"xmpp_roster", "presence", presence, "jid");
		mDBHepler.getWritableDatabase().execSQL(sql, new Object[] { jid });
    }
    
    /**
     * Counts rows with subscribe_mode 1 or 3. getFansCount counts 2 or 3 and getMyFriendCount
     * counts 3, so a mode 3 contact is included in all three counts.
     */
    public int getFollowCount() {
    	String sql = String.format("select count(*) from %s where %s=%d or %s=3", 
    			"xmpp_roster", "subscribe_mode", 
    			1, "subscribe_mode");
    	int count = 0;
    	Cursor c = mDBHepler.getReadableDatabase().rawQuery(sql, null);
		if(c.getCount() > 0){
			c.moveToNext();
			count = c.getInt(0);
		}
		c.close();
    	return count;

    }
    
    public int getFansCount() {

    	String sql = String.format("select count(*) from %s where %s=%d or %s=3", 
    			"xmpp_roster", "subscribe_mode", 
    			2, "subscribe_mode");
    	int count = 0;
    	Cursor c = mDBHepler.getReadableDatabase().rawQuery(sql, null);
		if(c.getCount() > 0){
			c.moveToNext();
			count = c.getInt(0);
		}
		c.close();
    	return count;
    }
    
    /**
     * Both conditions test mode 3, so this counts only mode 3 rows.
     */
    public int getMyFriendCount() {

    	String sql = String.format("select count(*) from %s where %s=%d or %s=3", 
    			"xmpp_roster", "subscribe_mode", 
    			3, "subscribe_mode");
    	int count = 0;
    	Cursor c = mDBHepler.getReadableDatabase().rawQuery(sql, null);
		if(c.getCount() > 0){
			c.moveToNext();
			count = c.getInt(0);
		}
		c.close();
    	return count;
    }
    
    public void deleteRosterItem(String jid) {
    	String sql = String.format("delete from %s where %s=?", 
    			"xmpp_roster", "jid");
		mDBHepler.getWritableDatabase().execSQL(sql, new Object[] { jid });
    }
    
    public void deleteAllRosterItem() {
    	String sql = String.format("delete from %s", 
    			"xmpp_roster");
		mDBHepler.getWritableDatabase().execSQL(sql);
    }
    
    /**
     * Wraps the contact in a Friend and stores it through addFriend(Friend); the type argument is
     * not stored, and a null contact is skipped.
     */
    public void addFriend(Contact contact, RosterPacket.ItemType type) {
    	if(null != contact) {
        	Friend friend = new Friend(contact);
	    	addFriend(friend);
    	}
    }
    
    /**
     * Takes each mode 3 jid from xmpp_roster and loads its profile from roster with getFriendInfo,
     * one query per jid; a jid with no profile row adds null to the list.
     */
    public List<Friend> getFriends() {
    	List<Friend> friends = new ArrayList<Friend>();
    	
    	String sql = String.format("select %s from %s where %s=%d", 
    			"jid", "xmpp_roster", 
    			"subscribe_mode", 3);
    	Cursor c = mDBHepler.getReadableDatabase().rawQuery(sql, null);
    	while(c.moveToNext()) {
    		String jid = c.getString(0);
    		friends.add(this.getFriendInfo(jid));
    	}
    	c.close();
    	return friends;

    }
    
    /**
     * Each near_by_friends row is turned into a Friend by NearByFriendTable.parseCursor, in the
     * table's own order.
     */
    public List<Friend> getNearByFriend() {
    	List<Friend> friends = new ArrayList<Friend>();
    	
    	String sql = String.format("select * from %s", "near_by_friends");
    	Cursor c = mDBHepler.getReadableDatabase().rawQuery(sql, null);
    	while(c.moveToNext()) {
    		friends.add(NearByFriendTable.parseCursor(c));
    	}
    	c.close();
    	return friends;
    }
    
    /**
     * distance is bound as its String.valueOf text, so 1.5f is stored as "1.5"; a jid with no row
     * changes nothing.
     */
    public void updateFriendsDistance(final String jid, final float distance) {
    	String sql = String.format("update %s set %s=? where %s=?", 
    			"near_by_friends", "distance", "jid");
		mDBHepler.getWritableDatabase().execSQL(sql, new Object[] { String.valueOf(distance), jid });
    }
    
    /**
     * Clears every nearby friend row in one statement.
     */
    public void deleteNearByFriend() {
    	String sql = String.format("delete from %s", "near_by_friends");
		mDBHepler.getWritableDatabase().execSQL(sql);
    }
    
    /**
     * Uses the same ContentValues builder as roster profiles, so near_by_friends receives the same
     * set of columns.
     */
    public void addNearByFriend(Friend friend) {
		long row = mDBHepler.getWritableDatabase().insert(
				"near_by_friends", null, getFriendContentValues(friend));
		if (-1 == row) {
			Loger.d("QingboTable", "ADD MESSAGE FAIL!!!");
		}
    }
    
    /**
     * Returns profiles for jids whose subscribe_mode equals subscribeMode or is 3, loaded one by
     * one with getFriendInfo; subscribeMode 3 gives just mode 3 entries, and a jid without a
     * profile adds null.
     */
    public List<Friend> getMyRoster(int subscribeMode) {
    	List<Friend> friends = new ArrayList<Friend>();
    	
    	String sql = String.format("select %s from %s where %s=%d or %s=3", 
    			"jid", "xmpp_roster", 
    			"subscribe_mode", subscribeMode, "subscribe_mode");
    	Cursor c = mDBHepler.getReadableDatabase().rawQuery(sql, null);
    	while(c.moveToNext()) {
    		String jid = c.getString(0);
    		friends.add(this.getFriendInfo(jid));
    	}
    	c.close();
    	return friends;
    }
    
    /**
     * Mode 3 is paged by presence, highest value first. Other modes also include mode 3 rows and
     * have no ORDER BY, so their pages follow SQLite's row order, which SQL does not promise to
     * keep stable. offset 0 with count 20 gives the first 20 jids.
     */
    public List<String> getMyRosterID(int subscribeMode, int offset, int count) {
    	List<String> ids = new ArrayList<String>();
    	String sql = null;
    	if(subscribeMode == 3) {
	    	sql = String.format("select %s from %s where %s=%d order by %s desc  limit %d offset %d", 
	    			"jid", "xmpp_roster", 
	    			"subscribe_mode", subscribeMode, "presence", count, offset);
    	}else {
	    	sql = String.format("select %s from %s where %s=%d or %s=3 limit %d offset %d", 
	    			"jid", "xmpp_roster", 
	    			"subscribe_mode", subscribeMode, "subscribe_mode", count, offset);
    	}	
    	Cursor c = mDBHepler.getReadableDatabase().rawQuery(sql, null);
    	while(c.moveToNext()) {
    		ids.add(c.getString(0));
    	}
    	c.close();
    	return ids;
    }
    
    /**
     * Loads the roster profile for friendID; if several rows match, the last parsed wins, and no
     * row gives null.
     */
    public Friend getFriendInfo(String friendID) {
		Friend friend = null;
		String sql = String.format("select * from %s where %s=?", 
				"roster", "jid");
		Cursor cursor = mDBHepler.getReadableDatabase().rawQuery(sql, new String[] { friendID });
		while (cursor.moveToNext()) {
			friend = FriendTable.parseCursor(cursor);
		}		
		cursor.close();
		return friend;
    }
    
    /**
     * Removes the profile from the roster table only; the xmpp_roster entry and messages for this
     * jid are left.
     */
    public void deleteFriend(final String friendID) {
    	String sql = String.format("delete from %s where %s=?", 
    			"roster", "jid");
    	
		mDBHepler.getWritableDatabase().execSQL(sql, new Object[] { friendID });
    }
    
    /**
     * Empties xmpp_roster, the subscription table, not the roster profile table, which gives the
     * same result as deleteAllRosterItem.
     */
    public void deleteAllFriend() {
    	String sql = String.format("delete  from %s", 
    			"xmpp_roster");
		mDBHepler.getWritableDatabase().execSQL(sql);
    }
    
    /**
     * count(*) always gives one row, so the result is true exactly when that count is above zero.
     */
    public boolean isFriendExist(final String friendID){
		String sql = String.format("select count(*) from %s where %s=?", 
				"roster", "jid");
    	Cursor cursor = mDBHepler.getReadableDatabase().rawQuery(sql, new String[] { friendID });
    	boolean bExist =false;
		while (cursor.moveToNext()) {
		    int count = cursor.getInt(0);
		    if(count > 0) {
		    	bExist = true;
		    	break;
		    }
		}
		cursor.close();
		return bExist;
    }
    
    /**
     * %s formats the int mode as decimal text, so mode 2 writes subscribe_mode=2 into the roster
     * profile table; the jid is bound.
     */
    public void updateFriendSubscribeMode(final String id, final int mode) {
    	String sql = String.format("update %s set %s=%s where %s=?", 
    			"roster", "subscribe_mode", mode, "jid");
    	mDBHepler.getWritableDatabase().execSQL(sql, new Object[] { id });
    }
    
    /**
     * True when this user has any row in subscribe_tag; haveSubscribeTag returns the same answer
     * through a different read of the count.
     */
    public boolean existSubscribeTag(final String uid) {
    	String sql = String.format("select count(*) from %s where %s=?", 
    			"subscribe_tag", "user_id");
		Cursor cursor = mDBHepler.getReadableDatabase().rawQuery(sql, new String[] { uid });
		boolean bExist = false;
		while(cursor.moveToNext()) {
			int count = cursor.getInt(0);
			if(count > 0){
				bExist = true;
				break;
			}
		}
		cursor.close();
		return bExist;
    }
    
    /**
     * Matches tag_name across all users, so a tag subscribed by any user makes this true.
     */
    public boolean existSubscribeTag(final SubscribeTag tag) {
    	String sql = String.format("select count(*) from %s where %s=?", 
    			"subscribe_tag", "tag_name");
		Cursor cursor = mDBHepler.getReadableDatabase().rawQuery(sql, new String[] { tag.getTagName() });
		boolean bExist = false;
		while(cursor.moveToNext()) {
			int count = cursor.getInt(0);
			if(count > 0){
				bExist = true;
				break;
			}
		}
		cursor.close();
		return bExist;
    }
	
	
	/**
	 * Returns null, not an empty list, when the user has no tags, which is why
	 * getsubscribeQingboList tests for null before looping.
	 */
	public List<SubscribeTag> getSubscribeTags(final String userID){
		String sql = String.format("select * from %s where %s=?", 
				"subscribe_tag", "user_id");
		Cursor cursor = mDBHepler.getReadableDatabase().rawQuery(sql, new String[] { userID });
		List<SubscribeTag> tags = null;
		if(cursor!=null&&cursor.getCount()>0){
			tags = new ArrayList<SubscribeTag>(cursor.getCount());
			while(cursor.moveToNext()){
				tags.add(SubscribeTagTable.parserCursor(cursor));
			}
		}
		cursor.close();
		return tags;
	}
	
	/**
	 * count(*) gives one row, so a user with no tags reads 0 and returns false.
	 */
	public boolean haveSubscribeTag(final String userID){
		String sql = String.format("select count(*) from %s where %s=?", 
				"subscribe_tag", "user_id");
		Cursor cursor = mDBHepler.getReadableDatabase().rawQuery(sql, new String[] { userID });
		int count = 0;
		boolean bHave = false;
		if(cursor.getCount() > 0) {
			cursor.moveToNext();
			count = cursor.getInt(0);
			if(count > 0){
				bHave = true;
			}
		}
		cursor.close();
		return bHave;
	}
	
	/**
	 * Only after a successful insert are existing subscribe_qingbo rows with exactly this tag
	 * marked with subscribe_flag 1, so getAllSubscribeQingboList starts returning them; a failed
	 * insert leaves the flags untouched.
	 */
	public void addSubscribeTag(SubscribeTag tag, String userID){
		long row = mDBHepler.getWritableDatabase().insert(
				"subscribe_tag", null, getTagContentValues(tag,userID));
		if (-1 == row) {
			Loger.d("MessageTable", "ADD MESSAGE FAIL!!!");
		}else {
		    SubscribeQingbo(tag.getTagName(), true);
		}
	}
	
	
	/**
	 * Exact tag match, oldest first and unpaged, unlike getTagQingbo, which matches substrings and
	 * pages newest first.
	 */
	public List<QingBo> getSubscribeQingboList(final String tagName) {
		List<QingBo> qingboList = new ArrayList<QingBo>();
		String sql = String.format("select * from %s where %s=? ORDER BY %s ", 
			"subscribe_qingbo", "tag", "date");
	    	try{
	    	Cursor c = mDBHepler.getReadableDatabase().rawQuery(sql, new String[] { tagName });
			while (c.moveToNext()) {
				qingboList.add(SubscribeQingboTable.parseQingbo(c));
				}
			c.close();
	    	}catch(Exception ex) {
					Loger.e("QingboTable", "getQingbo error :"+ex.getMessage());
			}
			return qingboList;
	}
	
	/**
	 * Returns every subscribe_qingbo row whose subscribe_flag is 1, oldest first; the flag is kept
	 * by SubscribeQingbo, which addSubscribeTag and deleteSubscribeTag call.
	 */
	public List<QingBo> getAllSubscribeQingboList() {
		List<QingBo> qingboList = new ArrayList<QingBo>();
		String sql = String.format("select * from %s where %s='%d' ORDER BY %s ", 
			"subscribe_qingbo", "subscribe_flag", 1, "date");
	    	try{
	    	Cursor c = mDBHepler.getReadableDatabase().rawQuery(sql, null);
			while (c.moveToNext()) {
				qingboList.add(SubscribeQingboTable.parseQingbo(c));
			}
			c.close();
	    	}catch(Exception ex) {
					Loger.e("QingboTable", "getQingbo error :"+ex.getMessage());
			}
			return qingboList;
	}
	
	/**
	 * true writes 1 and false writes 0 to subscribe_flag on each subscribe_qingbo row whose tag
	 * equals tagName exactly; rows with other tags, or tags that only contain tagName, are not
	 * touched.
	 */
	public void SubscribeQingbo(final String tagName,boolean flag) {
		 int subscibeFlag = 0;
		 if(flag){
			 subscibeFlag = 1;
		 }
		String sql = String.format("update %s set %s=%d where %s=?", 
    			"subscribe_qingbo", "subscribe_flag", subscibeFlag, "tag");
		mDBHepler.getWritableDatabase().execSQL(sql, new Object[] { tagName });
	}

	
	/**
	 * Deletes the qingbos stored under exactly this tag; the number removed is only logged.
	 */
	public void deleteSubscribeQingbo(final String tag) {
		int ncount = mDBHepler.getWritableDatabase().delete(
				"subscribe_qingbo", "tag=?", new String[] { tag });
		Loger.i("SubscribeQingboTable", "delete Subscribe qingbo counts:" + String.valueOf(ncount));
	}
	
	
	/**
	 * Removes this user's tag row, then sets subscribe_flag to 0 for that tag's qingbos. The flag
	 * belongs to the tag, not the user, so it is cleared even if another user still has the same
	 * tag.
	 */
	public void deleteSubscribeTag(final SubscribeTag tag,final String userID) {
		String sql = String.format("delete from %s where %s=? and %s=?", 
				"subscribe_tag", "tag_name", "user_id");
		mDBHepler.getWritableDatabase().execSQL(sql, new Object[] { tag.getTagName(), userID });
		SubscribeQingbo(tag.getTagName(), false);
	}
	
	/**
	 * Removes every user's tags, while subscribe_flag values in subscribe_qingbo stay as they
	 * were.
	 */
	public void deleteAllSubscribeTag() {
		String sql = String.format("delete from %s", 
				"subscribe_tag");
		mDBHepler.getWritableDatabase().execSQL(sql);
	}
	
	/**
	 * Runs two queries, first messages from friendID to myJID, then from myJID to friendID, each
	 * sorted by msgtime, and appends the second set after the first, so the list is grouped by
	 * direction rather than interleaved by time. A failure in one query is logged and the other
	 * still runs.
	 */
	public List<Message> getXmppMessage(String myJID, String friendID) {
		List<Message> messages = new ArrayList<Message>();
		String sql = String.format("select * from %s where %s=? and %s = ? order by msgtime",
				"XmppMessage", "msgfrom", "msgto");
		Cursor cursor;
		try {
			cursor = mDBHepler.getReadableDatabase().rawQuery(sql, new String[] { friendID, myJID });
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					messages.add(MessageTable.parseMessage(cursor));
				}
			}
			cursor.close();
		} catch (Exception ex) {
			Loger.e("MessageTable", "getXmppMessage error :"
					+ ex.getMessage());
		}		
		
		sql = String.format("select * from %s where %s=? and %s = ? order by msgtime", "XmppMessage",
				"msgfrom", "msgto");
		try {
			cursor = mDBHepler.getReadableDatabase().rawQuery(sql, new String[] { myJID, friendID });
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					messages.add(MessageTable.parseMessage(cursor));
				}
			}
			cursor.close();
		} catch (Exception ex) {
			Loger.e("MessageTable", "getXmppMessage error :"
					+ ex.getMessage());
		}	
		return messages;
		
	}

    /**
     * readFlag is stored as given in isRead; updateXmppMessageReadFlag later overwrites it per
     * thread.
     */
    public void addMessage(Message msg, String readFlag) {
		long row = mDBHepler.getWritableDatabase().insert(
				"XmppMessage", null, getMsgContentValues(msg, readFlag));
		if (-1 == row) {
			Loger.d("MessageTable", "ADD MESSAGE FAIL!!!");
		}
    }
    
    public void deleteAllMessage() {
    	String sql = String.format("delete from %s", "XmppMessage");
    	
		mDBHepler.getWritableDatabase().execSQL(sql);
    }

    
    /**
     * Two deletes, first rows sent by friendID, then rows addressed to it. getMsgContentValues
     * stores bare addresses, so friendID has to be a bare JID to match anything.
     */
    public void deleteFriendMessage(String friendID) {
		String sql = String.format("delete from %s where %s=?", 
				"XmppMessage", "msgfrom");
		mDBHepler.getWritableDatabase().execSQL(sql, new Object[] { friendID });
		sql = String.format("delete from %s where %s=?", 
				"XmppMessage", "msgto");
		mDBHepler.getWritableDatabase().execSQL(sql, new Object[] { friendID });
    	
    }
    
	/**
	 * Sets isRead on every message of the thread; an exception is logged rather than thrown.
	 */
	public void updateXmppMessageReadFlag(String thread, String readFlag){
		String sql = String.format("update %s set %s=? where %s=?;", 
    			"XmppMessage", "isRead", "thread");
		try{
			mDBHepler.getWritableDatabase().execSQL(sql, new Object[] { readFlag, thread });
		}catch(Exception ex) {
			Loger.e("MessageTable", "update message read flag Error!" + ex.getMessage());
		}
	}
    
    /**
     * Sums unread_count over all sessions: sessions holding 2 and 3 give 5, and no sessions give
     * 0.
     */
    public int getAllUnreadCount() {
    	int total = 0;
    	String sql = "select unread_count from session";
    	Cursor c = mDBHepler.getReadableDatabase().rawQuery(sql, null);
    	while (c.moveToNext()) {
    		int n = c.getInt(c.getColumnIndex("unread_count"));
    		total += n;
    	}
    	c.close();
    	return total;
    }
    
	/**
	 * Acts as an upsert keyed by rosterID. An existing session goes through updateSession; a new
	 * one is inserted with counts from getContentValues, where the lookups return 0 for a missing
	 * row, so a first message gives total 1 and unread 1, or unread 0 when bReaded is true.
	 */
	public void addSession(int type, String body, String uid,
			String rosterID, boolean bReaded, Date date) {
		if (isSessionExist(rosterID)) {
			updateSession(type, body, uid, rosterID, bReaded, date);
		} else {
			ContentValues values = getContentValues(type, body, uid, rosterID, bReaded, date);
			long row = mDBHepler.getWritableDatabase().insert(
					"session", null, values);
			if(-1 == row) {
				Loger.e(TAG, "insert table session error:" + values.toString());
			}
		}
	}

	/**
	 * Parses every session with SessionTable.parseMessageSesstion, newest date first.
	 */
	public List<MessageSesstion> getAllSessionMsg() {
		List<MessageSesstion> msgs = new ArrayList<MessageSesstion>();
		String sql = "select * from session order by date DESC";
		Cursor c = mDBHepler.getReadableDatabase().rawQuery(sql, null);
		while (c.moveToNext()) {
			MessageSesstion msg = SessionTable.parseMessageSesstion(c);
			msgs.add(msg);
		}
		c.close();
		return msgs;
	}

	/**
	 * Deletes the session and then every message to or from rosterID; if the session delete
	 * throws, the message delete does not run and the error is only logged.
	 */
	public void deleteSession(String rosterID) {
		String sql = String.format("delete from %s where %s=?",
				"session", "roster_id");
	    try{
		    mDBHepler.getWritableDatabase().execSQL(sql, new Object[] { rosterID });
		    this.deleteFriendMessage(rosterID);
	    }catch(Exception ex){
	    	Loger.e(TAG, "delete Session Error:"+ex.getMessage());
	    }
	    
	}

	public void deleteAllSession() {
		String sql = String.format("delete from %s", "session");
		mDBHepler.getWritableDatabase().execSQL(sql);
	}

	/**
	 * Reads the current counts, then writes them back raised: total grows by one on every call and
	 * unread by one when bReaded is false, so total 4, unread 1 and an unread message give 5 and
	 * 2. The where clause also requires user_id to equal uid, so a session stored under a
	 * different user_id is not updated. date must not be null.
	 */
	public void updateSession(int type, String body, String uid, String rosterID, boolean bReaded,
			Date date) {
		int total = getTotalCount(rosterID);
		int unread = getUnreadCount(rosterID);
		total++;
		if (!bReaded) {
			unread++;
		}
		String sql = String
				.format("update session set %s=?, %s=%d ,%s=%d ,%s=%d ,%s=%d where %s=? and %s=?",
						"subject",
						"iknow_type", type, "total", total,
						"unread_count", unread, "date",
						date.getTime(), "user_id",
						"roster_id");
		try{
			mDBHepler.getWritableDatabase().execSQL(sql, new Object[] { body, uid, rosterID });
		}catch(Exception ex){
			Loger.e(TAG, "update Session Error:"+ex.getMessage());
		}
	}

	/**
	 * Zeroes unread_count for one session; total stays as it was, so getAllUnreadCount drops by
	 * that session's share.
	 */
	public void setSessionReaded(final String rosterID) {

		String sql = String.format("update %s set %s=%d where %s=?", 
				"session", "unread_count", 0,
				"roster_id");
		mDBHepler.getWritableDatabase().execSQL(sql, new Object[] { rosterID });
	}

	/**
	 * The argument is compared with roster_id. Any exception is logged and reported as false,
	 * which makes addSession insert a new row.
	 */
	private boolean isSessionExist(final String uid) {
		String sql = String.format("select %s from %s where %s=?",
				"subject", "session",
				"roster_id");
		Cursor c;
		boolean bExist = false;
		try{
			c = mDBHepler.getReadableDatabase().rawQuery(sql, new String[] { uid });
			if (c.getCount() > 0) {
				bExist = true;
			}
			c.close();
		}catch(Exception ex) {
			Loger.e("SessionTable",ex.getMessage());
		}
		return bExist;
	}

	/**
	 * Reads total as text and parses it into an int; no session row gives 0, which
	 * getContentValues relies on for a new session's first count.
	 */
	public int getTotalCount(String rosterID) {
		String sql = String.format(
				"select total from %s where roster_id=?",
				"session");
		Cursor c = mDBHepler.getReadableDatabase().rawQuery(sql, new String[] { rosterID });
		int count = 0;
		String str = null;
		if (c.moveToNext()) {
			str = c.getString(c.getColumnIndex("total"));
			count = Integer.parseInt(str);
		}
		c.close();
		return count;
	}

	/**
	 * Same pattern as getTotalCount for unread_count; no row gives 0.
	 */
	public int getUnreadCount(String rosterID) {
		String sql = String.format("select %s from %s where %s=?",
				"unread_count", "session",
				"roster_id");
		Cursor c = mDBHepler.getReadableDatabase().rawQuery(sql, new String[] { rosterID });
		int count = 0;
		String str = null;
		if (c.moveToNext()) {
			str = c.getString(c.getColumnIndex("unread_count"));
			count = Integer.parseInt(str);
		}
		c.close();
		return count;
	}

    /**
     * All inserts run in one transaction: setTransactionSuccessful is reached only when no
     * exception is thrown, so an exception rolls back the whole batch at endTransaction. An insert
     * that just returns -1 does not throw and does not undo the others. A null or empty list
     * returns before any database work.
     */
    public void addWord(List<Word> words) {
		if (words == null|| words.size() == 0) {
			return;
		}
		Word word = null;
		SQLiteDatabase db = null;
		try {
			db = mDBHepler.getWritableDatabase();
			if (db == null) {
				return;
			}
			db.beginTransaction();
			for (int i = 0; i < words.size(); i++) {
				word = words.get(i);
				db.insert("T_BD_STRANGEWORD", null,
						getWordContentValues(word));
			}
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			Loger.d("IKStrangeWordTable", "ADD MESSAGE FAIL!!!");
		} finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
		}
    }
    
	/**
	 * Sets the memo on the caller's own Word object before inserting, so the caller sees the new
	 * memo afterwards.
	 */
	public void addWord(Word word,String memo) {
		word.setWordMemo(memo);
		long row = mDBHepler.getWritableDatabase().insert(
				"T_BD_STRANGEWORD", null, getWordContentValues(word));
		if (-1 == row) {
			Loger.d("IKStrangeWordTable", "ADD MESSAGE FAIL!!!");
		}
	}

	/**
	 * Overwrites every column of the rows with this key, date included; a Word without a create
	 * date gets the current time from getWordContentValues.
	 */
	public void updateWord(Word word) {
		int rows = mDBHepler.getWritableDatabase().update(
				"T_BD_STRANGEWORD", getWordContentValues(word) ,
				"key=?", new String[] { word.getKey() });
		if (-1 == rows) {
			Loger.d("IKStrangeWordTable", "UPDATE WORD FAIL!!!");
		}
	}

	/**
	 * Deletes each word by key inside one transaction, so an exception leaves all of them in
	 * place; a null or empty list returns before the transaction starts.
	 */
	public void removeWord(List<Word> words) {
		Word word = null;
		SQLiteDatabase db = mDBHepler.getWritableDatabase();
		if (db == null||words==null||words.size()==0) {
			return;
		}
		try {
			db.beginTransaction();
			for(int i = 0;i<words.size();i++) {
				word = words.get(i);
				db.delete("T_BD_STRANGEWORD", "key=?",
						new String[] { word.getKey() });
			}
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			Loger.d("IKStrangeWordTable", "DELETE WORD FAIL!!!");
		} finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
		}
	}

	/**
	 * Selects words whose stored date text starts with createDate, such as a day string from
	 * getWordDate, and returns the one at zero-based position posChild in cursor order; a position
	 * past the end, or an exception, gives null.
	 */
	public Word getWord(String createDate, int posChild) {

		SQLiteDatabase rdb = null;
		Cursor cursor = null;
		Word w = null;
		try {
			rdb = mDBHepler.getReadableDatabase();
			rdb.beginTransaction();
			String sql = "select * from t_bd_strangeword where date like ?";

			// The % is appended to the bound value, so createDate acts as a prefix of the stored
			// date text.
			cursor = rdb.rawQuery(sql, new String[] { createDate + "%" });
			if (cursor != null && cursor.getCount() != 0) {
				if (cursor.moveToPosition(posChild)) {
					w = new Word();
					w.setKey(cursor.getString(cursor
							.getColumnIndex("key")));
					w.setUserId(cursor.getString(cursor
							.getColumnIndex("user_id")));
					w.setPron(cursor.getString(cursor
							.getColumnIndex("pron")));
					w.setLang(cursor.getString(cursor
							.getColumnIndex("type")));
					w.setWordMemo(cursor.getString(cursor
							.getColumnIndex("memo")));
					w.setDef(cursor.getString(cursor
							.getColumnIndex("def")));
					w.setAudioUrl(cursor.getString(cursor
							.getColumnIndex("audioUrl")));
					w.setCreateDate(StringUtil.StrToDate(cursor
							.getString(cursor
									.getColumnIndex("date"))));
				}
				rdb.setTransactionSuccessful();
			}
			return w;

		} catch (Exception ex) {
			Loger.d("IKStrangeWordTable", "SELECT WORDLIST FAIL!!!");
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (rdb != null) {
				rdb.endTransaction();
				rdb.close();
			}
		}
		return w;
	}

	/**
	 * Same prefix filter as getWord(String, int) but returns every match; no match or an exception
	 * gives an empty list rather than null.
	 */
	public List<Word> getWordList(String createDate) {
		List<Word> wordList = null;
		SQLiteDatabase rdb =null;
		Cursor cursor = null;
		try{
			wordList = new ArrayList<Word>();
			rdb = mDBHepler.getReadableDatabase();
			rdb.beginTransaction();
			String sql = "select * from t_bd_strangeword where date like ?";
			cursor = rdb.rawQuery(sql, new String[] { createDate + "%" });
			if(cursor!=null && cursor.getCount()!=0) {
				while(cursor.moveToNext()){
					Word w = new Word();
					w.setKey(cursor.getString(cursor.getColumnIndex("key")));
					w.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
					w.setPron(cursor.getString(cursor.getColumnIndex("pron")));
					w.setLang(cursor.getString(cursor.getColumnIndex("type")));
					w.setWordMemo(cursor.getString(cursor.getColumnIndex("memo")));
					w.setDef(cursor.getString(cursor.getColumnIndex("def")));
					w.setAudioUrl(cursor.getString(cursor.getColumnIndex("audioUrl")));
					w.setCreateDate(StringUtil.StrToDate(cursor.getString(cursor.getColumnIndex("date"))));
					wordList.add(w);
				}
				rdb.setTransactionSuccessful();
			}
			
		} catch (Exception ex) {
			Loger.d("IKStrangeWordTable", "SELECT WORDLIST FAIL!!!");
		}finally {
			if(cursor!=null) {
				cursor.close();
			}
			if(rdb!=null) {
				rdb.endTransaction();
				rdb.close();
			}
		}
		return wordList;
	}
	
	/**
	 * count(1) yields one row, so this is the number of words whose date text starts with
	 * createDate.
	 */
	public int getWordCountByDate(String createDate) {
		int count = 0;
		String sql = "select count(1) from t_bd_strangeword where date like ?";
		Cursor cursor = mDBHepler.getReadableDatabase().rawQuery(sql, new String[] { createDate + "%" });
		if(cursor!=null&&cursor.getCount()!=0) {
			while(cursor.moveToNext()) {
				count = cursor.getInt(0);
			}
		}
		cursor.close();
		return count;
	}
	
	/**
	 * Groups words by strftime('%Y-%m-%d', date), newest day first, and returns the day at index
	 * groupPos: with words on two days, 0 gives the later day, 1 the earlier and 2 gives null.
	 * getWordDateCount gives the number of valid positions.
	 */
	public String getWordDate(int groupPos) {
		String date = null;
		Cursor cursor = null;
		SQLiteDatabase rdb = null;
		try{
			rdb = mDBHepler.getReadableDatabase();
			rdb.beginTransaction();
			String sql = "select strftime('%Y-%m-%d',date) as s from t_bd_strangeword group by s order by s desc";
			cursor = rdb.rawQuery(sql, null);
			if(cursor!=null&&cursor.getCount()!=0) {
				boolean b  =  cursor.moveToPosition(groupPos);
				if(b) {
					date = cursor.getString(cursor.getColumnIndex("s"));
				}
				rdb.setTransactionSuccessful();
			}
		} catch (Exception ex) {
			Loger.d("IKStrangeWordTable", "SELECT WORDDATE FAIL!!!");
		}finally {
			if(cursor!=null) {
				cursor.close();
			}
			if(rdb!=null) {
				rdb.endTransaction();
				rdb.close();
			}
		}
		return date;
	}
	
	/**
	 * Counts the distinct days produced by the same strftime grouping as getWordDate, so valid
	 * groupPos values run from 0 to this count minus one.
	 */
	public int getWordDateCount() {
		int count = 0;
		String sql = "select count(1) as count from (select strftime('%Y-%m-%d',date) as s from t_bd_strangeword group by s )";
		Cursor cursor = mDBHepler.getReadableDatabase().rawQuery(sql, null);
		if(cursor!=null&&cursor.getCount()!=0) {
			while(cursor.moveToNext()) {
				count = cursor.getInt(0);
			}
		}
		cursor.close();
		return count;
	}
	
	/**
	 * Single quotes are doubled so the word can sit inside the quoted SQL literal, so don't
	 * becomes don''t. The search is by key alone; a word that StringUtil.isEmpty rejects returns
	 * false without a query.
	 */
	public boolean isStrangeWord(String word,String userid) {
		boolean bExist = false;
		if (StringUtil.isEmpty(word)) {
			return bExist;
		} else {
			word = word.replace("'", "''");
			String sql = String.format("select * from %s where %s='%s'",
					"T_BD_STRANGEWORD", "key",word);
			Cursor c = mDBHepler.getReadableDatabase().rawQuery(sql, null);
			if(c!=null && c.getCount()>0) {
				bExist = true;
			}
			c.close();
		}
		return bExist;

	}
	
	/**
	 * Pages all words newest date first, with length as the row count and sIndex as the offset; an
	 * exception gives the rows read so far, or an empty list.
	 */
	public List<Word> getWord(int sIndex,int length) {
		List<Word> wordlist =null;
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try{
			db = mDBHepler.getReadableDatabase();
			wordlist = new ArrayList<Word>();
			if (db == null) {
				return wordlist;
			}
			db.beginTransaction();
			String sql = String.format(
						"select * from %s order by %s desc limit %d offset %d",
						"T_BD_STRANGEWORD", "date",
						length, sIndex);
			cursor = db.rawQuery(sql, null);
			if(cursor!=null && cursor.getCount()>0) {
				while (cursor.moveToNext()) {
					wordlist.add(IKStrangeWordTable.paseWordInfo(cursor));
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			Loger.d("IKStrangeWordTable", "SELECT WORDLIST FAIL!!!");
		}finally {
			if(cursor!=null) {
				cursor.close();
			}
			if(db!=null) {
				db.endTransaction();
				db.close();
			}
		}
		return wordlist;
	}
    
    /**
     * Total number of saved words; a null cursor gives 0.
     */
    public int getWordCount() {
    	
    	int count = 0;
	    String sql = "select count(1) from T_BD_STRANGEWORD";
	    Cursor cursor =  mDBHepler.getReadableDatabase().rawQuery(sql, null);
	    if (cursor != null) {
			while (cursor.moveToNext()) {
				count = cursor.getInt(0);
				cursor.close();
			}
	    }
		return count;
    }
    
    /**
     * Always returns a Word object: when no row matches, it is a new Word with no key set, so
     * callers cannot test for null to detect a missing word. With several rows, the last one's
     * fields win.
     */
    public Word getWordInfo(String word) {
    	
    	Word w = new Word();
    	String sql = "select * from T_BD_STRANGEWORD where key = ?";
		Cursor cursor = mDBHepler.getReadableDatabase().rawQuery(sql, new String[]{word});
		while(cursor.moveToNext()) {
			w.setKey(word);
			w.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
			w.setCreateDate(StringUtil.StrToDate(cursor.getString(cursor.getColumnIndex("date"))));
			w.setAudioUrl(cursor.getString(cursor.getColumnIndex("audioUrl")));
			w.setDef(cursor.getString(cursor.getColumnIndex("def")));
			w.setPron(cursor.getString(cursor.getColumnIndex("pron")));
			w.setWordMemo(cursor.getString(cursor.getColumnIndex("memo")));
			w.setLang(cursor.getString(cursor.getColumnIndex("type")));
		}
		cursor.close();
    	return w;
    }
 
    /**
     * Gives the memo of the last row with this key, an empty string when there is none, and null
     * when the stored memo is null.
     */
    public String getWordMemo(String key) {
    	
    	String memo = "";
    	String sql = "select * from T_BD_STRANGEWORD where key = ?";
    	Cursor cursor = mDBHepler.getReadableDatabase().rawQuery(sql, new String[]{key});
    	if(cursor!=null) {
    		while(cursor.moveToNext()) {
    			
    			memo = cursor.getString(cursor.getColumnIndex("memo"));
    		}
    		cursor.close();
    	}
    	return memo;
    }
    
    /**
     * Maps User fields onto iKnowUser columns; getIntroduction fills the description column.
     */
    private ContentValues getUserContentValues(User user) {
    	ContentValues values = new ContentValues();
    	values.put("uid", user.getUID());
    	values.put("nick", user.getNick());
    	values.put("email", user.getEmail());
    	values.put("password", user.getPassword());
    	values.put("description", user.getIntroduction());
    	values.put("signature", user.getSignature());
    	values.put("image_id", user.getImageId());
    	values.put("gender", user.getGender());
    	return values;
    }

    /**
     * date is stored as epoch milliseconds from getCreateTime and page_type as the decimal text of
     * pageType; the keys match updateQingbo's plus id and page_type.
     */
    private ContentValues getQingboContentValues(final QingBo qingbo, final int pageType) {
    	ContentValues cv = new ContentValues(); 
    	cv.put("id", qingbo.getID());
    	cv.put("date", qingbo.getCreateTime().getTime());
    	cv.put("subject", qingbo.getSubject());
    	cv.put("title", qingbo.getTitle());
    	
    	cv.put("hot", qingbo.getHot());
    	cv.put("favorite_count", qingbo.getFavoriteCount());
    	cv.put("comment_count", qingbo.getCommentCount());
    	cv.put("type", qingbo.getType().toString());
    	cv.put("thumbnail_url", qingbo.getThumbnailUrl());
    	cv.put("jid", qingbo.getAuthorID());
    	cv.put("user_name", qingbo.getAuthorName());
    	cv.put("tag", qingbo.getTags());
    	cv.put("page_type", String.valueOf(pageType));
    	return cv;
    }
    
    /**
     * Same columns and encoding as the QingBo builder above, filled from a QingboResponse for the
     * list form of addFavoriteQingbo.
     */
    private ContentValues getQingboContentValues(final QingboResponse qingboresponse, final int pageType) {
    	ContentValues cv = new ContentValues();
    	cv.put("id", qingboresponse.getID());
    	cv.put("date", qingboresponse.getCreateTime().getTime());
    	cv.put("subject", qingboresponse.getSubject());
    	cv.put("title", qingboresponse.getTitle());
    	cv.put("hot", qingboresponse.getHot());
    	cv.put("favorite_count", qingboresponse.getFavoriteCount());
    	cv.put("comment_count", qingboresponse.getCommentCount());
    	cv.put("type", qingboresponse.getType().toString());
    	cv.put("thumbnail_url", qingboresponse.getThumbnailUrl());
    	cv.put("jid", qingboresponse.getAuthorID());
    	cv.put("user_name", qingboresponse.getAuthorName());
    	cv.put("tag", qingboresponse.getTags());
    	cv.put("page_type", String.valueOf(pageType));
    	return cv;
    }
    
    private ContentValues getRosterItemContentValues(final String jid, final String name, final int subscribeMode, final int presence) {
    	ContentValues cv = new ContentValues();
    	cv.put("jid", jid);
    	cv.put("name", name);
    	cv.put("subscribe_mode", subscribeMode);
    	cv.put("presence", presence);
    	return cv;
    }
    
    /**
     * career is always written empty, and longitude and latitude are stored as String.valueOf text
     * rather than numbers.
     */
    private ContentValues getFriendContentValues(final Friend friend) {
    	ContentValues cv = new ContentValues();
    	cv.put("jid", friend.getID());
    	cv.put("name", friend.getName());
    	cv.put("avatar", friend.getImageUrl());
    	cv.put("flag", friend.getTags());
    	cv.put("qingbo_count", friend.getQingboCount());
    	cv.put("roster_count", friend.getRosterCount());
    	cv.put("sex", friend.getGender());
    	cv.put("career", "");
    	cv.put("description", friend.getDes());
    	cv.put("signature", friend.getSignature());
    	cv.put("favorite_count", friend.getFavCount());
    	cv.put("word_count", friend.getWordCount());
    	cv.put("longitude", String.valueOf(friend.getLongitude()));
    	cv.put("latitude", String.valueOf(friend.getLatitude()));
    	return cv;
    }
   
    /**
     * from and to are reduced by Smack's StringUtils.parseBareAddress, which drops the resource
     * part after the slash, so queries and deletes can match by bare JID. msgtime is the message's
     * own timestamp, while loc_time is the moment of this insert. source is filled only for image
     * and audio messages.
     */
    private ContentValues getMsgContentValues(final Message msg, final String readFlag) {
    	ContentValues cv = new ContentValues();
    	cv.put("thread", msg.getThread());
    	cv.put("type", String.valueOf(msg.getType()));
    	cv.put("subject", msg.getSubject());
    	cv.put("body", msg.getBody());
    	cv.put("msgfrom", StringUtils.parseBareAddress(msg.getFrom()));
    	cv.put("msgto", StringUtils.parseBareAddress(msg.getTo()));
    	cv.put("msgtime", msg.getTimestamp().getTime());
    	cv.put("loc_time", System.currentTimeMillis());
    	cv.put("isRead", readFlag);
    	cv.put("status", msg.getStatus());
    	if (msg instanceof ImageMessage) {
    		cv.put("source", ((ImageMessage)msg).getFileName());
    	}else if(msg instanceof AudioMessage) {
    		cv.put("source", ((AudioMessage)msg).getFileName());
    	}
    	cv.put("iknowType", msg.getiKnowType());
    	return cv;	
    }
   
	/**
	 * Builds the row for a new session; the count lookups return 0 when no row exists, so total
	 * becomes 1 and unread 1 or 0 depending on bReaded.
	 */
	private ContentValues getContentValues(int type, String body, String uid, String rosterID, boolean bReaded, Date date) {
		ContentValues values = new ContentValues();
		int total = getTotalCount(rosterID);
		int unread = getUnreadCount(rosterID);
		total++;
		if (!bReaded) {
			unread++;
		}
		values.put("user_id", uid);
		values.put("roster_id", rosterID);
		values.put("subject", body);
		values.put("date", date.getTime());
		values.put("iknow_type", String.valueOf(type));
		values.put("total", String.valueOf(total));
		values.put("unread_count", String.valueOf(unread));
		return values;
	}
	
	/**
	 * system_flag takes the tag's getSystemTag value; user_id ties the tag to one user, as
	 * getSubscribeTags expects.
	 */
	private ContentValues getTagContentValues(final SubscribeTag tag,final String userID) {
		ContentValues values = new ContentValues();
		values.put("user_id", userID);
		values.put("tag_name", tag.getTagName());
		values.put("system_flag", tag.getSystemTag());
		return values;
	}
	
    /**
     * getLang fills both the type and lang columns, and description and familiarity are written
     * empty. date is stored as StringUtil.DateToStr text, with the current time used when the word
     * has no create date; the date-prefix and strftime queries read this text.
     */
    private ContentValues getWordContentValues(Word word) {
    	ContentValues cv = new ContentValues();
    	cv.put("user_id",word.getUserId());
    	cv.put("key",word.getKey());
    	cv.put("type",word.getLang());
    	cv.put("memo",word.getMemo());
		cv.put("audioUrl", word.getAudioUrl());
    	cv.put("pron",word.getPron());
    	cv.put("def",word.getDef());
    	cv.put("description", "");
    	cv.put("familiarity", "");
    	cv.put("lang", word.getLang());
    	if(word.getCreateDate()!=null)
    		cv.put("date", StringUtil.DateToStr(word.getCreateDate()));
    	else
    		cv.put("date", StringUtil.DateToStr(new Date()));
    	return cv;
    }

}
