/*
 * Holds summary data for one conversation. The owner id, roster id and type are fixed at
 * construction; the name, avatar, subject, unread and total counts and timestamp can be changed
 * later.
 */
package com.calmenia.data;

import java.util.Date;

/**
 * For check which session has new push message and count It.
 */
public class MessageSesstion {
	
	private String mUID;
	private String mRosterID;
	private String mRosterName;
	private String mSubject;
	/**
	 * Both counts start at 0 and are replaced, not added to, by setUnRead and setTotal. Nothing
	 * ties unread to total.
	 */
	private int mUnread;
	private int mTotal;
	private int miKnowType;
	private String mAvatar;
	private Date mTimestamp;
	
	/**
	 * The type is a plain int stored unchanged and returned as given by getType.
	 */
	public MessageSesstion(int iKnowType, String uid, String rosterid)
	{
		mUID = uid;
		mRosterID = rosterid;
		miKnowType = iKnowType;
	}
	
	public void setRosterName(String name)
	{
		mRosterName = name;
	}
	
	public String getRosterName() {
		return mRosterName;
	}
	
	public void setAvatar(String path)
	{
		mAvatar = path;
	}
	
	public String getAvatar()
	{
		return mAvatar;
	}
	
	public void setSubject(String subject)
	{
		mSubject = subject;
	}
	
	public void setUnRead(int unread)
	{
		mUnread = unread;
	}
	
	public void setTotal(int total)
	{
		mTotal = total;
	}
	
	public String getUID()
	{
		return mUID;
	}
	
	public String getRosterID()
	{
		return mRosterID;
	}
	
	public String getSubject()
	{
		return mSubject;
	}
	
	public int getUnread()
	{
		return mUnread;
	}
	
	public int getTotal()
	{
		return mTotal;
	}
	
	public int getType()
	{
		return miKnowType;
	}
	
	public void setTimestamp(Date timestamp) {
		mTimestamp = timestamp;
	}
	
	public Date getTimestamp() {
		return mTimestamp;
	}
}
