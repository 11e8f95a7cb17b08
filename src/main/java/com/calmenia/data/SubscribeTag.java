/*
 * Holds one tag's name, system flag, subscription flag and child list, filled from a TagResponse
 * or by setters, and moved between Android components as a Parcelable. Both flags are stored as
 * the strings "1" or "0".
 */
package com.calmenia.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.calmenia.TagResponse;

import java.util.List;

public class SubscribeTag implements Parcelable{
	private String mTagName;
	private String mSystemTag;
	private String mSubFlag;
	private List<String> list = null;
	
	/**
	 * Leaves every field null until the setters run.
	 */
	public SubscribeTag(){
		
	}
	
	/**
	 * Reads the three strings and then the list, in the order writeToParcel writes them.
	 */
	public SubscribeTag(Parcel source){
		mTagName = source.readString();
		mSystemTag = source.readString();
		mSubFlag = source.readString();
		list = source.readArrayList(SubscribeTag.class.getClassLoader());
	}
	
	public SubscribeTag(String tagName,String systemTag){
		mTagName = tagName;
		mSystemTag = systemTag;
		mSubFlag = "0";
	}
	
	/**
	 * A system label gives "1" and any other label "0"; the tag starts with subscription flag "0".
	 */
	public SubscribeTag(TagResponse tagResponse){
		mTagName = tagResponse.getLableText();
		if(tagResponse.isSystemLable()){
			mSystemTag = "1";
		}else{
			mSystemTag = "0";
		}
		mSubFlag = "0";
		list = tagResponse.getChildList();
	}
	
	public void setSubscribeFlag(String subFlag){
		mSubFlag = subFlag;
	}
	
	public String getSubscribeFlag(){
		return mSubFlag;
	}
	
	/**
	 * Returns the held list itself, so a caller's changes show up in this tag.
	 */
	public List<String> getChildList(){
		return list;
	}
	
	public void setTagName(String tagName){
		mTagName = tagName;
	}
	
	public void setSystemTag(String systemTag){
		mSystemTag = systemTag;
	}
	
	public String getTagName(){
		return mTagName;
	}
	
	public String getSystemTag(){
		return mSystemTag;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mTagName);
		dest.writeString(mSystemTag);
		dest.writeString(mSubFlag);
		dest.writeList(list);
	}
	
	public static final Parcelable.Creator<SubscribeTag> CREATOR = new Parcelable.Creator<SubscribeTag>() {
		@Override
		public SubscribeTag createFromParcel(Parcel source) {
			return new SubscribeTag(source);
		}

		@Override
		public SubscribeTag[] newArray(int size) {
			return new SubscribeTag[size];
		}
	};

}
