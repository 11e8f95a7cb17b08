/*
 * Pairs an id and a name with a selection flag that starts false and changes only through
 * setSelected.
 */
package com.calmenia.data;

public class IdentityFlag {
	
	private String mID;
	private String mName;
	private boolean mBSelected;
	
	public IdentityFlag(String id, String name)
	{
		mID = id;
		mName = name;
		
		mBSelected = false;
	}
	
	public String getID()
	{
		return mID;
	}
	
	public String getName()
	{
		return mName;
	}
	
	public void setSelected(boolean bSelected)
	{
		mBSelected = bSelected;
	}
	
	public boolean IsFlagSelected()
	{
		return mBSelected;
	}
}
