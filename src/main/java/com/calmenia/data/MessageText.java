/*
 * Holds one displayed chat line: bare JID, sender name, text, an error flag, a timestamp and a
 * status code. The three constructors differ only in which fields they set. The shorter two leave
 * the timestamp null and the status 0, and the first also sets the error flag to false.
 */
package com.calmenia.data;

import java.util.Date;

public class MessageText {
	
	private String mMessage;
	private String mBareJid;
	private String mName;
	private boolean mIsError;
	
	private Date mTimestamp;
	
	/**
	 * A plain int code with no meaning fixed here; it is 0 unless the six-argument constructor or
	 * setStatus sets it.
	 */
	private int mStatus;
	
	public MessageText(String bareJid, String name, String message)
	{
		mBareJid = bareJid;
		mName = name;
		mMessage = message;
		mIsError = false;
	}

    public MessageText(String bareJid, String name, String message, boolean isError) {
    	mBareJid = bareJid;
		mName = name;
		mMessage = message;
		mIsError = isError;
    }
    
    public MessageText(String bareJid, String name, String message, boolean isError, Date timestamp, int status) {
    	mBareJid = bareJid;
		mName = name;
		mMessage = message;
		mIsError = isError;
		mTimestamp = timestamp;
		mStatus = status;
    }
    
    public void setStatus(int status)
    {
    	mStatus = status;
    }
    
    public int getStatus()
    {
    	return mStatus;
    }

    public String getBareJid() {
        return mBareJid;
    }
    
    public String getName() {
        return mName;
    }

    public String getMessage() {
        return mMessage;
    }
    
    /**
     * 设置JId
     * @param bareJid
     */
    public void setBareJid(String bareJid) {
    	mBareJid = bareJid;
    }

    /**
     * 设置用户名
     * @param name
     */
    public void setName(String name) {
    	mName = name;
    }

    /**
     * 设置消息
     * @param message
     */
    public void setMessage(String message) {
    	mMessage = message;
    }
    
    /**
     * 设置时间
     * @param date
     */
    public void setTimestamp(Date timestamp) {
    	mTimestamp = timestamp;
    }
    
    /**
     * 获得时间
     * @return
     */
    public Date getTimestamp() {
    	return mTimestamp;
    }
    
    /**
     * There is no setter, so the error flag is fixed when the object is built.
     */
    public boolean isError() {
        return mIsError;
    }
}
