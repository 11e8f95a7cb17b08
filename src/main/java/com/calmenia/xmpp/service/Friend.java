/*
 * A user profile value object that is passed between components as a Parcelable. The name,
 * description, signature and position getters return fixed placeholder text when
 * StringUtil.isEmpty reports the field empty. Of these, only the position getter writes the
 * placeholder back into its field. The two constructors that take strings prefix the image path
 * with a fixed FTP host; the Contact constructor leaves the URL empty, and setImageUrl stores its
 * argument unchanged.
 */
package com.calmenia.xmpp.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.calmenia.util.StringUtil;

import org.jivesoftware.smack.util.StringUtils;

public class Friend implements Parcelable {
	private String mID;
	private String mEmail;
	private String mName;
	private String mImageUrl;
	private String mDescription;
	private String mSignature;
	private String mGender;
	/**
	 * Counts are kept as strings defaulting to "0"; the Contact constructor overwrites the
	 * favorite and word counts with empty strings.
	 */
	private String mFavoriteCount = "0";
	private String mWordCount = "0";
	
	private String mQingBoCount = "0";
	private String mRosterCount = "0";
	
	private String mSubscribeTag ;

	private String mIndentityTags;
	/**
	 * Friend flag as a string, "0" by default, stored and returned unchanged.
	 */
	private String mBMyFriend= "0";

	/**
	 * Set only through setDistance; nothing in this class derives it from the coordinates.
	 */
	private float mDistance;
	private double mLongitude;
	private double mLatitude;
	
	private String mLastPosition;

	/**
	 * The ID is the local part of the contact's full JID, so user@host/res gives user.
	 * Description, signature and gender become empty strings, which their getters then replace
	 * with placeholders.
	 */
	public Friend(Contact contact) {

		mID = StringUtils.parseName(contact.getJIDWithRes());
		mName = contact.getName();
		mEmail = "";
		mImageUrl = "";
		mDescription = "";
		mSignature = "";
		mGender = "";
		mFavoriteCount = "";
		mWordCount = "";
		mSubscribeTag = "";
	}

	/**
	 * Only ID, name and image are set here. The other strings stay null, except the counts and the
	 * friend flag, which keep their "0" defaults.
	 */
	public Friend(String userID, String name, String imageUrl) {
		mID = userID;
		mName = name;
		mImageUrl = "ftp://203.0.113.10"+imageUrl;

	}

	public Friend(String userID, String email, String name, String imageUrl,
			String des, String signature, String gender, String favCount,
			String wordCount,String subscribeTag) {
		mID = userID;
		mEmail = email;
		mName = name;
		mImageUrl = "ftp://203.0.113.10"+imageUrl;
		mDescription = des;
		mSignature = signature;
		mGender = gender;
		mFavoriteCount = favCount;
		mWordCount = wordCount;
		mSubscribeTag = subscribeTag;
	}

	public void setIsMyFriend(String bFriend) {
		mBMyFriend = bFriend;
	}

	public String IsMyFriend() {
		return mBMyFriend;
	}

	public String getID() {
		return mID;
	}

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String email) {
		mEmail = email;
	}

	/**
	 * When the name is empty, a fixed anonymous label is returned and the field itself stays
	 * unchanged.
	 */
	public String getName() {
		if(!StringUtil.isEmpty(mName))
		{
			return mName;
		}
		else
		{
			return "匿名";
		}
		
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public void setImageUrl(String imageUrl) {
		mImageUrl = imageUrl;
	}

	public String getDes() {
		if(!StringUtil.isEmpty(mDescription) )
		{
			return mDescription;
		}
		else
		{
			return "iKnow五好青年";
		}
		
	}

	public void setDes(String des) {
		mDescription = des;
	}

	public void setSignature(String signature) {
		mSignature = signature;
	}

	public String getSignature() {
		if(!StringUtil.isEmpty(mSignature))
		{
			return mSignature;
		}
		else
		{
			return "冥思苦想签名中...";
		}
	}

	public void setFavCount(String favCount) {
		mFavoriteCount = favCount;
	}

	public String getFavCount() {
		return mFavoriteCount;
	}

	public void setWordCount(String wordCount) {
		mWordCount = wordCount;
	}
	
	public void setQingboCount(String qingboCount) {
		mQingBoCount = qingboCount;
	}
	
	public String getQingboCount() {
		return mQingBoCount;
	}
	
	public void setRosterCount(String rosterCount) {
		mRosterCount = rosterCount;
	}
	
	public String getRosterCount() {
		return mRosterCount;
	}

	public String getWordCount() {
		return mWordCount;
	}

	public void setGender(String gender) {
		mGender = gender;
	}

	public String getGender() {
		return mGender;
	}

	public void setLongitudeAndLatitude(double aLongitude, double aLatitude) {
		mLongitude = aLongitude;
		mLatitude = aLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public void setDistance(float aDistance) {
		mDistance = aDistance;
	}

	public float getDistance() {
		return mDistance;
	}

	public String getSubscribeTag() {
		return mSubscribeTag;
	}
	
	public void setPoision(String poision)
	{
		mLastPosition = poision;
	}
	
	/**
	 * Unlike the other getters, this one stores the placeholder, so a later writeToParcel sends
	 * the placeholder rather than the empty value.
	 */
	public String getPoision()
	{
		if(StringUtil.isEmpty(mLastPosition))
		{
			mLastPosition = "未找到位置信息";
		}
		return mLastPosition;
	}

	public void setTags(String tags) {

		mIndentityTags = tags;

	}

	public String getTags() {
		return mIndentityTags;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * This order is the parcel format. The private Parcel constructor reads the same 18 values in
	 * the same order, so adding, removing or moving one here must be matched there.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mID);
		dest.writeString(mEmail);
		dest.writeString(mName);
		dest.writeString(mImageUrl);
		dest.writeString(mDescription);
		dest.writeString(mSignature);
		dest.writeString(mGender);
		dest.writeString(mFavoriteCount);
		dest.writeString(mWordCount);
		dest.writeDouble(mLongitude);
		dest.writeDouble(mLatitude);
		dest.writeString(mBMyFriend);
		dest.writeFloat(mDistance);
		dest.writeString(mLastPosition);
		dest.writeString(mIndentityTags);
		
		dest.writeString(mQingBoCount);
		dest.writeString(mRosterCount);
		dest.writeString(mSubscribeTag);

	}

	/**
	 * Android rebuilds Friend objects from a Parcel through this static field.
	 */
	public static Parcelable.Creator<Friend> CREATOR = new Parcelable.Creator<Friend>() {

		@Override
		public Friend createFromParcel(Parcel source) {

			return new Friend(source);
		}

		@Override
		public Friend[] newArray(int size) {
			return new Friend[size];

		}

	};

	/**
	 * Types matter as much as order: the two doubles and the float must be read exactly where
	 * writeToParcel wrote them, or every later string shifts.
	 */
	private Friend(Parcel source) {
		mID = source.readString();
		mEmail = source.readString();
		mName = source.readString();
		// the parcelled URL already carries the host prefix
		mImageUrl = source.readString();
		mDescription = source.readString();
		mSignature = source.readString();
		mGender = source.readString();
		mFavoriteCount = source.readString();
		mWordCount = source.readString();
		mLongitude = source.readDouble();
		mLatitude = source.readDouble();
		mBMyFriend = source.readString();
		mDistance = source.readFloat();
		mLastPosition = source.readString();
		mIndentityTags = source.readString();
		mQingBoCount = source.readString();
		mRosterCount = source.readString();
		mSubscribeTag = source.readString();

	}

}
