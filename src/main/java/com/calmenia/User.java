/*
 * Holds the signed-in user's fields in memory. The constructor sets uid, password, email and nick.
 * Introduction, signature, image id and gender stay null until their setters run, and uid and
 * email cannot be changed afterwards.
 */
package com.calmenia;

/**
 * The signed-in user, as the iKnowUser table keeps it.
 */
public class User {

	private String mUID;
	private String mPassword;
	private String mEmail;
	private String mNick;
	private String mIntroduction;
	private String mSignature;
	private String mImageId;
	private String mGender;

	public User(String uid, String password, String email, String nick) {
		mUID = uid;
		mPassword = password;
		mEmail = email;
		mNick = nick;
	}

	public String getUID() {
		return mUID;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String password) {
		mPassword = password;
	}

	public String getEmail() {
		return mEmail;
	}

	public String getNick() {
		return mNick;
	}

	public void setNick(String nick) {
		mNick = nick;
	}

	public String getIntroduction() {
		return mIntroduction;
	}

	public void setIntroduction(String introduction) {
		mIntroduction = introduction;
	}

	public String getSignature() {
		return mSignature;
	}

	public void setSignature(String signature) {
		mSignature = signature;
	}

	public String getImageId() {
		return mImageId;
	}

	/**
	 * This is the setter that getImageId reads back.
	 */
	public void setImgeID(String imageId) {
		mImageId = imageId;
	}

	public String getGender() {
		return mGender;
	}

	public void setGender(String gender) {
		mGender = gender;
	}
}
