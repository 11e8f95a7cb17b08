/*
 * Carries one chat message with its friend's id, name and image, type, group, display and server
 * times, text and read flag, and can pass between Android components as a Parcelable.
 * writeToParcel and the private Parcel constructor handle the same eight strings in the same
 * order. The server time and read flag are not among them, so a copy rebuilt from a Parcel has
 * them unset.
 */
package com.calmenia.data;

import android.os.Parcel;
import android.os.Parcelable;

public class IKnowMessage implements Parcelable{
	/// private data
	private String mID;
	private String mFriendId;
	private String mFriendName;
	private String mFriendImage;
	private String mTypeID;

	private String mDate; // 客户端显示时间
	private String mRemoteTime;	// 服务端时间
	private String mMsg;
	private String mGroupID;
	private String mIsRead;	// 是否已读
	
	
	/// construct
	public IKnowMessage() {
	}
	
	/**
	 * Sets every field except the server time and read flag, which stay null until their setters
	 * run.
	 */
	public IKnowMessage(String id, String friendId, String friendName, String friendImage, String typeID, String date,
			String msg, String groupID) {
		mID = id;
		mFriendId = friendId;
		mFriendName = friendName;
		mFriendImage = friendImage;
		mTypeID = typeID;
		mDate = date;
		mMsg = msg;
		mGroupID = groupID;
	}
	
	/// public func
	public String getMsgID()
	{
		return mID;
	}
	
	public void setMsgID(String mID)
	{
		this.mID = mID;
	}
	
	/**
	 * 设置远程时间
	 * @param date
	 */
	public void setRemoteTime(String date) {
		mRemoteTime = date;
	}
	
	/**
	 * 获取远程时间
	 * @return
	 */
	public String getRemoteTime() {
		return mRemoteTime;
	}
	
	/**
	 * 设置是否已读
	 * @param flag
	 */
	public void setIsRead(String flag) {
		mIsRead = flag;
	}
	
	/**
	 * 是否已读
	 * @return
	 */
	public String getIsRead() {
		return mIsRead;
	}
	
	public String getFriendID()
	{
		return mFriendId;
	}
	
	public void setFriendID(String id)
	{
		mFriendId = id;
	}
	
	public String getFriendName()
	{
		return mFriendName;
	}
	
	public void setFriendName(String name)
	{
		mFriendName = name;
	}
	public String getFriendImage()
	{
		return mFriendImage;
	}
	
	public void setFriendImage(String image)
	{
		mFriendImage = image;
	}
	
	public String getTypeID()
	{
		return mTypeID;
	}
	
	public void setTypeID(String typeid)
	{
		mTypeID = typeid;
	}
	
	public String getDate()
	{
		return mDate;
	}
	
	public void setDate(String date)
	{
		mDate = date;
	}
	
	public String getGroupID()
	{
		return mGroupID;
	}
	
	public void setGroupID(String groupid)
	{
		mGroupID = groupid;
	}
	
	public String getMsg()
	{
		return mMsg;
	}
	
	public void setMsg(String msg)
	{
		mMsg = msg;
	}

	// implement Parcelable
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Parcel reads are positional, so this order must match the private constructor exactly. A
		// new field has to be written and read at the same position in both.
		dest.writeString(mID);
		dest.writeString(mFriendId);
		dest.writeString(mFriendName);
		dest.writeString(mFriendImage);
		dest.writeString(mTypeID);
		dest.writeString(mDate);
		dest.writeString(mMsg);
		dest.writeString(mGroupID);
	}
	
	/**
	 * Android looks up this static CREATOR field to rebuild instances; newArray only allocates.
	 */
	public static final Parcelable.Creator<IKnowMessage> CREATOR = new Parcelable.Creator<IKnowMessage>() {
		public IKnowMessage createFromParcel(Parcel source) {
			return new IKnowMessage(source);
		}
		public IKnowMessage[] newArray(int size) {
			return new IKnowMessage[size];
		}
	};
	
	// 填充数据
	private IKnowMessage(Parcel source) {
		// Reads id, friend id, name, image, type, date, text and group, in the order writeToParcel
		// wrote them.
		mID = source.readString();
		mFriendId = source.readString();
		mFriendName = source.readString();
		mFriendImage = source.readString();
		mTypeID = source.readString();
		mDate = source.readString();
		mMsg = source.readString();
		mGroupID = source.readString();
	}
}
