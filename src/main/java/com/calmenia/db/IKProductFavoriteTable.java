/*
 * Keeps the products a user has marked as favorite in a local SQLite table and reads them back.
 * Each call fetches the shared writable database through IKnowDatabaseHelper, so an instance holds
 * only its context. getContentValues maps a product to a row on insert, and getProduct maps rows
 * back under the same column names. The rank is always written as -1, so it is read back as -1.
 */
package com.calmenia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calmenia.IKnow;
import com.calmenia.util.Loger;

import java.util.ArrayList;
import java.util.List;

public class IKProductFavoriteTable {
	public Context ctx;
	public static final String TAG = "IKProductFavoriteTable";
	public static final String TABLE_NAME = "T_BD_PRODUCTFAVORITES";
	public static final String USER_ID = "user_id";
	public static final String ID = "id";
	public static final String URL = "url";
	public static final String NAME = "name";
	public static final String PROVIDER = "provider";
	public static final String RANK = "rank";
	public static final String ISFREE = "isFree";
	public static final String OPENTYPE = "openType";
	public static final String FAVORITE_TIME = "favorite_time";
	public static final String DELETE_TIME = "favorite_delete_time";

	public static final String[] TABLE_COLUMNS = { USER_ID, ID, URL, NAME,
			PROVIDER, RANK, ISFREE, OPENTYPE, DELETE_TIME, FAVORITE_TIME };

	public IKProductFavoriteTable(Context ctx) {
		super();
		this.ctx = ctx;
	}

	private SQLiteDatabase getDataBase() {
		return IKnowDatabaseHelper.getDatabase(ctx);
	}

	/**
	 * SQLite's insert returns -1 on failure. That result is only logged, so the caller gets no
	 * sign that the product was not saved.
	 */
	public void addProduct(Context ctx, IKProductListDataInfo st) {
		SQLiteDatabase db = getDataBase();
		long ret = db.insert(TABLE_NAME, null, getContentValues(st));
		if (-1 == ret) {
			Loger.d("DB", "addProduct fail!!");
		}

	}

	/**
	 * Returns without touching the table when the item is null or its getIsFavorite is 0.
	 * Otherwise it deletes every row carrying the item's id.
	 */
	public void removeProduct(IKProductListDataInfo st) {
		if (null == st) {
			return;
		}

		if (0 == st.getIsFavorite()) {
			return;
		}

		SQLiteDatabase db = getDataBase();
		String where = ID + " = ?";
		db.delete(TABLE_NAME, where, new String[] { String.valueOf(st.getId()) });
	}

	/**
	 * Deletes every row with this product id; a null id returns at once.
	 */
	public void removeProduct(String pId, String userID) {
		if (null == pId) {
			return;
		}

		SQLiteDatabase db = getDataBase();
		String where = ID + " = ?";
		db.delete(TABLE_NAME, where, new String[] { pId });
	}

	public List<IKProductListDataInfo> getProduct() {
		List<IKProductListDataInfo> product = new ArrayList<IKProductListDataInfo>();
		SQLiteDatabase db = getDataBase();
		// Reads all rows with no user filter and no ordering, so the list comes back in whatever
		// order SQLite yields.
		Cursor c = db.query(TABLE_NAME, TABLE_COLUMNS, null, null, null, null, null);
		// On an empty table moveToFirst fails and isAfterLast is already true, so the loop is
		// skipped and an empty list is returned.
		c.moveToFirst();
		while (false == c.isAfterLast()) {
			IKProductListDataInfo pf = new IKProductListDataInfo();
			pf.setUserId(c.getString(c.getColumnIndex(USER_ID)));
			pf.setId(c.getString(c.getColumnIndex(ID)));
			pf.setUrl(c.getString(c.getColumnIndex(URL)));
			pf.setBookName(c.getString(c.getColumnIndex(NAME)));
			pf.setBook_Provider(c.getString(c.getColumnIndex(PROVIDER)));
			pf.setRank(c.getFloat(c.getColumnIndex(RANK)));
			pf.setIsFree(c.getString(c.getColumnIndex(ISFREE)));
			pf.setOpenType(c.getString(c.getColumnIndex(OPENTYPE)));
			pf.setProductFavoriteTime(c.getLong(c.getColumnIndex(FAVORITE_TIME)));
			pf.setProductFavoriteDeleteTime(c.getLong(c.getColumnIndex(DELETE_TIME)));
			product.add(pf);

			c.moveToNext();
		}
		c.close();
		return product;
	}

	/**
	 * Reports whether any row has this product id. moveToNext from the start position lands on the
	 * first match, so true means one or more rows exist. A null id becomes the string "null"
	 * through String.valueOf.
	 */
	public boolean isProductFavorite(String pId, String u) {

		SQLiteDatabase db = getDataBase();
		String where = ID + " = ?";
		Cursor c = db.query(TABLE_NAME, new String[] { ID }, where,
				new String[] { String.valueOf(pId) }, null, null, null);
		boolean ret = c.moveToNext();

		c.close();
		return ret;
	}

	/**
	 * Empties the table for every user, not only the current one.
	 */
	public void deleteAll() {
		String sql = String.format("delete from %s", TABLE_NAME);
		getDataBase().execSQL(sql);
	}

	/**
	 * The user id comes from the app-wide config entry "user", not from the item. Rows are
	 * therefore tagged with whichever user is configured at the moment of the call.
	 */
	public static ContentValues getContentValues(IKProductListDataInfo c) {
		ContentValues cv = new ContentValues();
		cv.put(USER_ID, IKnow.mSystemConfig.getString("user"));
		cv.put(ID, c.getId());
		cv.put(URL, c.getUrl());
		cv.put(NAME, c.getBookName());
		cv.put(PROVIDER, c.getBook_Provider());
		cv.put(RANK, -1);
		cv.put(ISFREE, c.getIsFree());
		cv.put(OPENTYPE, c.getOpenType());
		cv.put(FAVORITE_TIME, c.getProductFavoriteTime());
		cv.put(DELETE_TIME, c.getProductFavoriteDeleteTime());
		return cv;
	}

}
