package com.calmenia.db;

import android.database.Cursor;

import com.calmenia.data.QingBo;

/**
 * Reads a row of subscribe_qingbo, the posts of subscribed tags; its columns are those of qingbo.
 */
public class SubscribeQingboTable {

	public static QingBo parseQingbo(Cursor c) {
		return QingboTable.parseQingbo(c);
	}
}
