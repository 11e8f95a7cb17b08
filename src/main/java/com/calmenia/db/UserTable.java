/*
 * Builds the signed-in User from its cursor row, reading each field by column name through
 * QingboTable's helper; the constructor takes uid, password, email and nick, and the rest are set
 * after.
 */
package com.calmenia.db;

import android.database.Cursor;

import com.calmenia.User;

/**
 * Reads the row of iKnowUser, the signed-in user.
 */
public class UserTable {

	public static User parseUser(Cursor c) {
		User user = new User(QingboTable.string(c, "uid"), QingboTable.string(c, "password"),
				QingboTable.string(c, "email"), QingboTable.string(c, "nick"));
		user.setIntroduction(QingboTable.string(c, "description"));
		user.setSignature(QingboTable.string(c, "signature"));
		user.setImgeID(QingboTable.string(c, "image_id"));
		user.setGender(QingboTable.string(c, "gender"));
		return user;
	}
}
