/*
 * Names the columns of the chat message table, holds its creation SQL and rebuilds a Message from
 * one row. parseMessage chooses the Message class from the value in the iknowType column and fills
 * it from the current cursor row.
 */
package com.calmenia.db;

import android.database.Cursor;
import android.provider.BaseColumns;

import com.calmenia.xmpp.service.AudioMessage;
import com.calmenia.xmpp.service.ImageMessage;
import com.calmenia.xmpp.service.Message;

import java.util.Date;

/**
 * 消息表
 */
public class MessageTable implements BaseColumns{
	/**
	 * 消息表名
	 */
	public static final String TABLE_NAME="XmppMessage";
	
	/**
	 * The message id lives in a column named thread. It is not unique, so an update keyed on it
	 * reaches every row that shares the value.
	 */
	public final static String MESSAGE_ID = "thread";
	public final static String TYPE = "type";
	public final static String IKNOW_MESSAGE_TYPE = "iknowType";
	public final static String BODY = "body";
	public final static String SUBJECT = "subject";
	public final static String TO = "msgto";//发给谁的
	public final static String FROM = "msgfrom";//谁发来的消息
	/**
	 * Declared text, but parseMessage reads it with getLong as milliseconds for a Date.
	 */
	public final static String TIME = "msgtime";
	public final static String LOCAL_TIME = "loc_time";
	public final static String IS_READ="isRead";
	public final static String STATUS="status";
	public final static String SOURCE="source";//保存资源的地址
	
	public static final String TAG="MessageTable";
	/**
	 * Column list in table order, usable as a query projection for cursors given to parseMessage.
	 */
	public final static String[] TABLE_COLUMNS = {
		MESSAGE_ID,TYPE,IKNOW_MESSAGE_TYPE,BODY,SUBJECT,TO,FROM,TIME,LOCAL_TIME,IS_READ,STATUS,SOURCE
	};
	
	/**
	 * 创建消息表的SQL
	 */
	public static final String CREATE_TABLE="create table "+TABLE_NAME+" ("+
			MESSAGE_ID+" text not null, "+
			TYPE+" text not null, "+
			IKNOW_MESSAGE_TYPE+" integer, "+
			BODY+" text not null, "+
			SUBJECT+" text, "+
			TO+" text not null, "+
			FROM+" text not null, "+
			TIME+" text not null,"+
			LOCAL_TIME+" text not null,"+
			IS_READ+" integer,"+
			STATUS+" integer,"+
			SOURCE+" text"+
			")";
	
	/**
	 * 将cursor转换成Message
	 * @param cursor
	 * @return
	 */
	public static Message parseMessage(Cursor cursor){
		// A null or empty cursor gives null. Otherwise the caller must already have moved the
		// cursor onto the row to read.
		if(cursor==null || cursor.getCount()==0){
			return null;
		}
		Message ret=null;
		int type = cursor.getInt(cursor.getColumnIndex(IKNOW_MESSAGE_TYPE));
		// A value of 16 builds a plain Message that also gets a subject. A value of 17 builds an
		// ImageMessage and 18 builds an AudioMessage; both take the source column as file name and
		// get no subject. Any other value falls to default, and the method returns null.
		switch(type){
		case 16:
			// The type column is declared text but read with getInt; the recipient column goes to
			// the constructor.
			ret=new Message(
					cursor.getString(cursor.getColumnIndex(TO)),
					cursor.getInt(cursor.getColumnIndex(TYPE)));
			ret.setFrom(cursor.getString(cursor.getColumnIndex(FROM)));
			ret.setSubject(cursor.getString(cursor.getColumnIndex(SUBJECT)));
			ret.setBody(cursor.getString(cursor.getColumnIndex(BODY)));
			ret.setiKnowMsgType(type);
			ret.setTimestamp(new Date(cursor.getLong(cursor.getColumnIndex(TIME))));
			break;
		case 18:
			ret=new AudioMessage(
					cursor.getString(cursor.getColumnIndex(TO)),
					cursor.getInt(cursor.getColumnIndex(TYPE)));
			ret.setFrom(cursor.getString(cursor.getColumnIndex(FROM)));
			((AudioMessage)ret).setFileName(cursor.getString(cursor.getColumnIndex(SOURCE)));
			ret.setBody(cursor.getString(cursor.getColumnIndex(BODY)));
			ret.setTimestamp(new Date(cursor.getLong(cursor.getColumnIndex(TIME))));
			ret.setiKnowMsgType(type);
			break;
		case 17:
			ret=new ImageMessage(
					cursor.getString(cursor.getColumnIndex(TO)),
					cursor.getInt(cursor.getColumnIndex(TYPE)));
			ret.setFrom(cursor.getString(cursor.getColumnIndex(FROM)));
			((ImageMessage)ret).setFileName(cursor.getString(cursor.getColumnIndex(SOURCE)));
			ret.setBody(cursor.getString(cursor.getColumnIndex(BODY)));
			ret.setTimestamp(new Date(cursor.getLong(cursor.getColumnIndex(TIME))));
			ret.setiKnowMsgType(type);
			break;
		default:
		}
		
		return ret;
	}
}
