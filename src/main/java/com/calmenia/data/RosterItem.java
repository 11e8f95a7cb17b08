/*
 * Plain holder for one roster entry: a JID, an email and an integer subscription mode, the only
 * field with a setter.
 */
package com.calmenia.data;

public class RosterItem {
	private String mJID;
	private String mName;
	private String mEmail;
	private int mSubscribeMode;
	
	public RosterItem(String jid,String email,int subscribeMode){
		mJID=jid;
		mEmail=email;
		mSubscribeMode=subscribeMode;
	}
	
	public String getJID(){
		return mJID;
	}
	
	public String getEmail(){
		return mEmail;
	}
	
	public String getName(){
		return mName;
	}
	
	public void setSubscribeMode(int subscribeMode){
		mSubscribeMode=subscribeMode;
	}
	
	public int getSubscribeMode(){
		return mSubscribeMode;
	}
	
}
