/*
 * Holds one vocabulary word with its definition, pronunciation, audio link, memo, creation date
 * and lists of suggestions and sentences, and moves between Android components as a Parcelable.
 * getWords builds words from a JSON array and takes a missing record time from the local word
 * database or the current time. The date crosses the parcel as text through StringUtil.
 */
package com.calmenia.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.calmenia.IKnow;
import com.calmenia.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Word implements Parcelable {
	private String userId = null;
	private String key = null;
	private String lang = null;
	private String audioUrl = null;
	private String pron = null;
	private String def = null;
	/**
	 * Both lists start empty, so getSuggList and getSentList return non-null until a setter stores
	 * null.
	 */
	private List<String> suggList = new ArrayList<String>();
	private String mMemo = null;
	private Date mCreateDate;
	private List<SentInfo> sentList = new ArrayList<SentInfo>();
	private boolean mIsMyWord;

	public Word() {

	}

	public Word(Parcel source) {
		// same order as writeToParcel
		userId = source.readString();
		key = source.readString();
		audioUrl = source.readString();
		def = source.readString();
		mMemo = source.readString();
		pron = source.readString();
		lang = source.readString();
		// The date was written as text by StringUtil.DateToStr and is turned back into a Date
		// here.
		mCreateDate = StringUtil.StrToDate(source.readString());
		
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getAudioUrl() {
		return audioUrl;
	}

	public void setAudioUrl(String audioUrl) {
		this.audioUrl = audioUrl;
	}

	public String getPron() {
		return pron;
	}

	public void setPron(String pron) {
		this.pron = pron;
	}

	public String getDef() {
		return def;
	}

	public void setDef(String def) {
		this.def = def;
	}

	public String getMemo() {
		return mMemo;
	}

	public void setWordMemo(String memo) {
		mMemo = memo;
	}

	public Date getCreateDate() {
		return mCreateDate;
	}

	public void setCreateDate(Date create) {
		mCreateDate = create;
	}

	public boolean isMyWord() {
		return mIsMyWord;
	}

	public void setIsMyWord(boolean isMyWord) {
		mIsMyWord = isMyWord;
	}

	public List<String> getSuggList() {
		return suggList;
	}

	public void setSuggList(List<String> suggList) {
		this.suggList = suggList;
	}

	public List<SentInfo> getSentList() {
		return sentList;
	}

	public void setSentList(List<SentInfo> sentList) {
		this.sentList = sentList;
	}

	/**
	 * Uses no state of this instance. Each element yields one Word even when a key is missing:
	 * getString throws, the stack trace is printed, and the Word keeps only the fields set before
	 * that key. For example, an element without "lang" keeps everything else.
	 */
	public List<Word> getWords(JSONArray jsons) {
		List<Word> words = new ArrayList<Word>();
		for (int i = 0; i < jsons.length(); i++) {
			Word word = new Word();
			try {
				JSONObject jsonObject = jsons.getJSONObject(i);
				String wordStr = jsonObject.getString("word");
				word.setKey(wordStr);
				word.setUserId(jsonObject.getString("id"));
				word.setDef(jsonObject.getString("def"));
				word.setWordMemo(jsonObject.getString("description"));
				// With no server date, the date stored locally for the same word is reused, or the
				// current time if that is null.
				if(StringUtil.isEmpty(jsonObject.getString("record_time"))){
					Word myWord = IKnow.mIKnowDataBase.getWordInfo(wordStr);
					Date createTime = myWord.getCreateDate();
					if(createTime != null){
						word.setCreateDate(createTime);
					}else{
						word.setCreateDate(new Date());
					}
				} else {
					word.setCreateDate(StringUtil.StrToDate(jsonObject.getString("record_time")));
				}
				word.setAudioUrl(jsonObject.getString("audio_url"));
				word.setLang(jsonObject.getString("lang"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			words.add(word);
		}

		return words;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Only these eight values cross the parcel; an unparcelled Word gets empty suggestion and
	 * sentence lists and a false my-word flag.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getUserId());
		dest.writeString(getKey());
		dest.writeString(getAudioUrl());
		dest.writeString(getDef());
		dest.writeString(getMemo());
		dest.writeString(getPron());
		dest.writeString(getLang());
		dest.writeString(StringUtil.DateToStr(getCreateDate()));
	}

	public static final Parcelable.Creator<Word> CREATOR = new Parcelable.Creator<Word>() {
		@Override
		public Word createFromParcel(Parcel source) {
			return new Word(source);
		}

		@Override
		public Word[] newArray(int size) {
			return new Word[size];
		}
	};

	/**
	 * Plain holder for one sentence: its original text, translation and audio URL.
	 */
	public static class SentInfo {
		private String orig = null;
		private String trans = null;
		private String audioUrl = null;

		public String getOrig() {
			return orig;
		}

		public void setOrig(String orig) {
			this.orig = orig;
		}

		public String getTrans() {
			return trans;
		}

		public void setTrans(String trans) {
			this.trans = trans;
		}

		public String getAudioUrl() {
			return audioUrl;
		}

		public void setAudioUrl(String audioUrl) {
			this.audioUrl = audioUrl;
		}
	}
}
