/*
 * Gives access to the chat message table through the shared database from IKnowDatabaseHelper,
 * fetched anew on each call. updateXmppMessageStatus changes the stored status of messages
 * matching a message id.
 */
package com.calmenia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calmenia.xmpp.service.Message;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 聊天记录数据库
 */
public class MessageDataBase {
	public Context ctx=null;
	
	public MessageDataBase(Context context) {
		this.ctx=context;
	}
	
	private SQLiteDatabase getDataBase(){
		return IKnowDatabaseHelper.getDatabase(ctx);
	}
	
	public void addMessage(Message message,String readFlag){
	}

	private ContentValues getMsgContentValues(Message msg,String readFlag){
		ContentValues ret = new ContentValues();
		return ret;
	}
	
	public List<Message> getXmppMessage(String userJid,String to){
		List<Message> messageList = new ArrayList<Message>();
		return messageList;
	}
	
	private Message craeteMessageByCursor(String to, Cursor rawQuery, DateFormat df) {
		return null;
	}
	
	/**
	 * 更新某一条消息的状态
	 * @param mid
	 * @param status
	 */
	public void updateXmppMessageStatus(String mid,int status){
		// MessageTable.MESSAGE_ID is the thread column, which has no unique constraint, so every
		// row with that value gets the new status. The status is bound as a string and stored in
		// the integer column through SQLite type affinity.
		String sql=String.format("update %s set %s=? where %s=?", 
				MessageTable.TABLE_NAME,
				MessageTable.STATUS,
				MessageTable.MESSAGE_ID);
		SQLiteDatabase db=getDataBase();
		db.execSQL(sql, new Object[] { String.valueOf(status), String.valueOf(mid) });
	}
	
	public void updateXmppMessageReadFlag(String id,String flag){
	}
}
