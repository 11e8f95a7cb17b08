/*
 * Pairs each user role with its string code, "0" or "1", returned by value().
 */
package com.calmenia.data;

public enum UserType {
	Normal("0"), Admin("1");

	public final String mID;

	UserType(String id) {
		mID = id;
	}

	public String value() {
		return mID;
	}

}
