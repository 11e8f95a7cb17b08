package com.calmenia.db;

import android.database.Cursor;

import com.calmenia.data.SubscribeTag;

/**
 * Reads a row of subscribe_tag, a tag a user subscribes.
 */
public class SubscribeTagTable {

	public static SubscribeTag parserCursor(Cursor c) {
		return new SubscribeTag(QingboTable.string(c, "tag_name"), QingboTable.string(c, "system_flag"));
	}
}
