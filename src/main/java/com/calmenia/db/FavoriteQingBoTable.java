/*
 * Defines the SQLite table of saved posts and turns one row of it back into a QingBo. The database
 * helper runs CREATE_TABLE when the file is first made. parseQingbo then reads from a cursor the
 * caller has already moved onto a row of this table.
 */
package com.calmenia.db;

import android.database.Cursor;
import android.provider.BaseColumns;

import com.calmenia.data.QingBo;
import com.calmenia.data.QingboType;

import java.util.Date;

public class FavoriteQingBoTable implements BaseColumns {
	/* 收藏表 */
	public static final String TABLE_NAME = "favorite";
	public static final String QINGBO_ID = "id";
	public static final String DATE = "date";
	public static final String HOT = "hot";
	public static final String FAVORITE_COUNT = "favorite_count";
	public static final String COMMENT_COUNT = "comment_count";
	public static final String QINGBO_TYPE = "type";
	public static final String TITLE = "title";
	public static final String SUBJECT = "subject";
	public static final String QINGBO_TAG = "tag";
	public static final String THUMBNAIL_URL = "thumbnail_url";
	public static final String AUTHOR_ID = "jid";
	public static final String AUTHOR_NAME = "user_name";
	public static final String PAGE_TYPE = "page_type";

	/**
	 * Projection for queries whose rows go to parseQingbo. Each column it reads must be listed
	 * here, because a column absent from the cursor makes getColumnIndex return -1.
	 */
	public static final String[] TABLE_COLUMNS = { QINGBO_ID, DATE, SUBJECT,
			TITLE, HOT, FAVORITE_COUNT, COMMENT_COUNT, QINGBO_TYPE, QINGBO_TAG,
			THUMBNAIL_URL, AUTHOR_ID, AUTHOR_NAME, PAGE_TYPE };
	/**
	 * The id is primary key on conflict replace, so inserting a post whose id is already saved
	 * removes the old row and keeps the new one. Saving the same id twice leaves one row holding
	 * the latest values.
	 */
	public static final String CREATE_TABLE = "create table " + TABLE_NAME
			+ " (" + QINGBO_ID + " text primary key on conflict replace, "
			+ DATE + " integer, " + SUBJECT + " text, " + TITLE
			+ " text not null, " + HOT + " integer, " + FAVORITE_COUNT
			+ " integer, " + COMMENT_COUNT + " integer, " + QINGBO_TYPE
			+ " text not null, " + QINGBO_TAG + " text, " + THUMBNAIL_URL
			+ " text, " + AUTHOR_ID + " text not null, " + AUTHOR_NAME
			+ " text, " + PAGE_TYPE + " text not null)";
	public static final String TAG = "FavoriteQingBoTable";

	/**
	 * Reads only the current row. The date column holds milliseconds and becomes a Date, and the
	 * three count columns are read as strings although declared integer. The tag and page type
	 * columns are not carried over.
	 */
	public QingBo parseQingbo(Cursor cursor) {
		QingBo qingBo = new QingBo(
				cursor.getString(cursor.getColumnIndex(QINGBO_ID)),
				cursor.getString(cursor.getColumnIndex(TITLE)),
				cursor.getString(cursor.getColumnIndex(SUBJECT)), new Date(
						cursor.getLong(cursor.getColumnIndex(DATE))),
				cursor.getString(cursor.getColumnIndex(THUMBNAIL_URL)),
				cursor.getString(cursor.getColumnIndex(AUTHOR_NAME)),
				cursor.getString(cursor.getColumnIndex(AUTHOR_ID)));
		qingBo.setCommentCount(cursor.getString(cursor
				.getColumnIndex(COMMENT_COUNT)));
		qingBo.setfavoriteCount(cursor.getString(cursor
				.getColumnIndex(FAVORITE_COUNT)));
		qingBo.setHot(cursor.getString(cursor.getColumnIndex(HOT)));
		qingBo.setQingboType(QingboType.formString(cursor
				.getString(cursor.getColumnIndex(QINGBO_TYPE))));

		return qingBo;
	}
}
