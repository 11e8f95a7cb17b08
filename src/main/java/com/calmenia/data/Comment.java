/*
 * Holds one comment: its id, author id and name, time and text, built either from plain values or
 * from a JSON object. Author fields missing from the JSON stay null, and getUName then returns a
 * fixed placeholder.
 */
package com.calmenia.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.calmenia.util.Loger;
import com.calmenia.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment implements Parcelable{
	private String mID;			// id
	private String mUID;		// user id
	private String mUName;		// user name
	private String mDate;
	private String mData;

	public Comment(String id, String uid, String uname, String date, String data) {
		mID = id;
		mUID = uid;
		mUName = uname;
		mDate = date;
		mData = data;
	}
	
	/**
	 * comment_id, time and text are required. Parsing stops at the first missing one, the
	 * JSONException is logged, and every later field stays null.
	 */
	public Comment(JSONObject jsons) {
		try {
			mID = jsons.getString("comment_id");
			mDate = jsons.getString("time");
			mData = jsons.getString("text");
			if(jsons.has("user_id")){
				mUID = jsons.getString("user_id");
			}
			if(jsons.has("user_name")){
				mUName = jsons.getString("user_name");
			}
		} catch (JSONException e) {
			Loger.e("Comment", e.getMessage());
		}
	}
	
	public String getId()
	{
		return mID;
	}
	
	public String getUid()
	{
		return mUID;
	}
	
	public void setName(String name) {
		mUName = name;
	}
	
	public String getUName()
	{
		// Names that StringUtil reports as empty fall back to the fixed placeholder.
		return StringUtil.isEmpty(mUName) ? "网友" : mUName;
	}
	
	public String getDate()
	{
		return mDate;
	}
	
	public String getData()
	{
		return mData;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
	}
}
