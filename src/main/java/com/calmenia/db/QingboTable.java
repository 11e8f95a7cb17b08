/*
 * Builds a QingBo from a cursor row by column name, and offers the string helper the other row
 * readers use.
 */
package com.calmenia.db;

import android.database.Cursor;

import com.calmenia.data.QingBo;
import com.calmenia.data.QingboType;

import java.util.Date;

/**
 * Reads a row of the qingbo table (IKnowDatabaseHelper creates it) into a QingBo.
 */
public class QingboTable {

	public static QingBo parseQingbo(Cursor c) {
		// The date column is read as milliseconds since the epoch, which is what Date(long) takes.
		QingBo qingbo = new QingBo(string(c, "id"), string(c, "title"), string(c, "subject"),
				new Date(c.getLong(c.getColumnIndex("date"))), string(c, "thumbnail_url"),
				string(c, "user_name"), string(c, "jid"));
		qingbo.setHot(string(c, "hot"));
		qingbo.setfavoriteCount(string(c, "favorite_count"));
		qingbo.setCommentCount(string(c, "comment_count"));
		qingbo.setQingboType(QingboType.formString(string(c, "type")));
		qingbo.setTag(string(c, "tag"));
		// getColumnIndex gives -1 when a query does not return user_image, and the avatar then
		// stays unset instead of failing.
		int avatar = c.getColumnIndex("user_image");
		if (avatar != -1) {
			qingbo.setAuthorAvatar(c.getString(avatar));
		}
		return qingbo;
	}

	static String string(Cursor c, String column) {
		return c.getString(c.getColumnIndex(column));
	}
}
