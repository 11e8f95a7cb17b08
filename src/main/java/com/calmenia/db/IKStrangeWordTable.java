/*
 * Defines the table of words a user has saved and turns a cursor row into a Word. The key is
 * primary key on conflict replace, so saving the same key again overwrites the earlier row instead
 * of adding a second one.
 */
package com.calmenia.db;

import android.content.Context;
import android.database.Cursor;

import com.calmenia.data.Word;
import com.calmenia.util.StringUtil;

public class IKStrangeWordTable {
	public static final String TAG="IKStrangeWordTable";
	public static final String TABLE_NAME = "T_BD_STRANGEWORD";
	public static final String USER_ID = "user_id";
	public static final String SYCN_FLAG = "sycn_flag";
	public static final String KEY = "key";
	public static final String TYPE = "type";
	public static final String AUDIO_URL = "audioUrl";
	public static final String PRON = "pron";
	public static final String DEF = "def";
	public static final String DESCRIPTION = "description";
	public static final String FAMILIARITY = "familiarity";
	public static final String MEMO = "memo";
	public static final String LANG = "lang";
	public static final String DATE = "date";

	/**
	 * Column list in table order, usable as a query projection for cursors passed to paseWordInfo.
	 */
	public static final String[] TABLE_COLUMNS = { KEY, USER_ID, TYPE,
			AUDIO_URL, PRON, DEF, DESCRIPTION, FAMILIARITY, MEMO, LANG, DATE };

	// 創建表SQL
	public static final String CREATE_TABLE = "create table " + TABLE_NAME
			+ " (" + KEY + " text primary key on conflict replace, " + USER_ID
			+ " text," + TYPE + " text, " + AUDIO_URL + " text, " + PRON
			+ " text, " + DEF + " text, " + DESCRIPTION + " text, "
			+ FAMILIARITY + " text, " + MEMO + " text, " + LANG + " text, "
			+ DATE + " text)";
	protected Context ctx;

	/**
	 * Returns null for a null or empty cursor. Otherwise it reads whichever row the cursor is on,
	 * so the caller must first move it onto a row. The date is stored as text and parsed with
	 * StringUtil.StrToDate.
	 */
	public static Word paseWordInfo(Cursor cursor) {
		if (cursor == null || cursor.getCount() == 0) {
			return null;
		}

		Word wordInfo = new Word();
		wordInfo.setKey(cursor.getString(cursor.getColumnIndex(KEY)));
		wordInfo.setUserId(cursor.getString(cursor.getColumnIndex(USER_ID)));
		wordInfo.setPron(cursor.getString(cursor.getColumnIndex(PRON)));
		wordInfo.setLang(cursor.getString(cursor.getColumnIndex(TYPE)));
		wordInfo.setWordMemo(cursor.getString(cursor.getColumnIndex(MEMO)));
		wordInfo.setDef(cursor.getString(cursor.getColumnIndex(DEF)));
		wordInfo.setAudioUrl(cursor.getString(cursor.getColumnIndex(AUDIO_URL)));
		wordInfo.setCreateDate(StringUtil.StrToDate(cursor
				.getString(cursor.getColumnIndex(DATE))));

		return wordInfo;
	}

}
