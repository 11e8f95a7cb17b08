/*
 * Holds one post (title, description, counters, media type, thumbnail, author and tags) built from
 * server JSON, a QingboResponse or plain arguments. The JSON path runs through init, and
 * QingboResponses turns a response array into a list by calling the JSON constructor once per
 * element. The JSON and QingboResponse paths both look up the author's avatar in the app-wide
 * local database first, then fall back to the URL the server sent. Instances move between Android
 * components as Parcelables.
 */
package com.calmenia.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.calmenia.Config;
import com.calmenia.IKnow;
import com.calmenia.IKnowApiV4;
import com.calmenia.IKnowResponse;
import com.calmenia.QingboResponse;
import com.calmenia.http.HttpException;
import com.calmenia.http.Response;
import com.calmenia.util.Loger;
import com.calmenia.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QingBo implements Parcelable {

	private final String TAG = "QingBo";
	private String mID;
	private String mTitle;
	private String mSubject;
	private String mAuthorAvatar;

	/**
	 * Counters are kept as the strings the server sends; mHot comes from the "open_count" key.
	 */
	private String mHot;
	private String mCommentCount;
	private String mFavCount;
	private String mThumbnailUrl;

	private QingboType mType;

	private String mAuthorJid;
	private String mDisplayName;
	private Date mCreateDate;
	private String mTags;

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side without the
	 * other shifts every later field. A null type string stays null instead of going through
	 * QingboType.formString.
	 */
	private QingBo(Parcel source) {
		mID = source.readString();
		mCreateDate = (Date) source.readValue(Date.class.getClassLoader());
		mSubject = source.readString();
		mTitle = source.readString();
		mHot = source.readString();
		mFavCount = source.readString();
		mCommentCount = source.readString();
		String type = source.readString();
		mType = type == null ? null : QingboType.formString(type);
		mThumbnailUrl = source.readString();
		mAuthorJid = source.readString();
		mDisplayName = source.readString();
		mTags = source.readString();
		mAuthorAvatar = source.readString();
	}

	/**
	 * The thumbnail URL is rewritten by IKnowApiV4.getResizeThumbnailImageUrl, and an empty author
	 * name becomes a fixed placeholder name.
	 */
	public QingBo(QingboResponse res) {
		mID = res.getID();
		mTitle = res.getTitle();
		mSubject = res.getSubject();
		mHot = res.getHot();
		mFavCount = res.getFavoriteCount();
		mCommentCount = res.getCommentCount();
		mType = res.getType();
		mThumbnailUrl = IKnowApiV4.getResizeThumbnailImageUrl(res.getThumbnailUrl());
		mAuthorJid = res.getAuthorID();
		mDisplayName = res.getAuthorName();
		if (StringUtil.isEmpty(mDisplayName)) {
			mDisplayName = "匿名";
		}
		mTags = res.getTags();
		mCreateDate = res.getCreateTime();
		// The friend table is keyed by a full JID, so the bare author id gets "@" plus
		// Config.XMPP_DOMAIN appended.
		mAuthorAvatar = IKnow.mIKnowDataBase.getFriendAvatarUrl(mAuthorJid + "@" + Config.XMPP_DOMAIN);
		if (mAuthorAvatar == null) {
			mAuthorAvatar = res.getAuthorHeadImage();
		}
	}
	
	public QingBo(Response res) {
	}

	/**
	 * Counters, type, tags and avatar stay null here.
	 */
	public QingBo(String id, String title, String subject, Date createDate,
			String imageUrl, String displayName, String authorID) {
		mID = id;
		mTitle = title;
		mSubject = subject;
		mCreateDate = createDate;
		mThumbnailUrl = imageUrl;
		mDisplayName = displayName;
		mAuthorJid = authorID;

	}

	/**
	 * A JSONException from init is logged and swallowed, so the object keeps only the fields set
	 * before the failing key.
	 */
	public QingBo(JSONObject json) throws HttpException {
		try {
			init(json);
		} catch (JSONException e) {
			Loger.e(TAG, "Create QingboResponse error:" + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * getString throws when a key is absent, so one missing key stops parsing at that point.
	 */
	private void init(JSONObject json) throws JSONException, HttpException {
		JSONObject jsonObject;
		// The post may arrive wrapped as {"content": {...}} or bare; both cases are read from the
		// same inner object.
		if (json.has("content")) {
			jsonObject = (JSONObject) json.get("content");
		} else {
			jsonObject = json;
		}

		mID = jsonObject.getString("id");
		mTitle = jsonObject.getString("name");
		mSubject = jsonObject.getString("des");
		// CRLF line breaks become LF, e.g. "a\r\nb" becomes "a\nb".
		if (!StringUtil.isEmpty(mSubject)) {
			mSubject = mSubject.replace("\r\n", "\n");
		}

		mHot = jsonObject.getString("open_count");
		mFavCount = jsonObject.getString("favorite_count");
		mCommentCount = jsonObject.getString("comment_count");
		mType = QingboType.formString(jsonObject.getString("type"));
		mThumbnailUrl = jsonObject.getString("image_url");
		mCreateDate = IKnowResponse.parseDate(jsonObject.getString("create_time"), "yyyy-MM-dd HH:mm:ss");
		mAuthorJid = jsonObject.getString("user_id");
		mAuthorAvatar = IKnow.mIKnowDataBase.getFriendAvatarUrl(mAuthorJid + "@" + Config.XMPP_DOMAIN);
		if (mAuthorAvatar == null) {
			mAuthorAvatar = jsonObject.getString("user_photo");
		}
		mDisplayName = jsonObject.getString("user_name");
		// Without a tags array, a fixed placeholder tag string is stored rather than null.
		if (jsonObject.has("tags")) {
			mTags = getTags(jsonObject.getJSONArray("tags"));
		} else{
			mTags = "测试";
		}
		
	}

	/**
	 * Gives one QingBo per array element, in order; an empty array gives an empty list. A failure
	 * to read the array or an element becomes an HttpException, while errors inside an element are
	 * absorbed by the JSON constructor.
	 */
	public static List<QingBo> QingboResponses(Response res)
			throws HttpException {
		try {
			JSONArray jsons = res.asJSONArray();
			List<QingBo> QingBos = new ArrayList<QingBo>(jsons.length());
			for (int i = 0; i < jsons.length(); i++) {
				QingBos.add(new QingBo(jsons.getJSONObject(i)));
			}
			return QingBos;
		} catch (JSONException jsone) {
			throw new HttpException(jsone);
		}
	}

	/**
	 * Appends each entry and a comma, then drops the last comma: ["a","b"] gives "a,b," and then
	 * "a,b". An entry that cannot be read as a string is skipped.
	 */
	private String getTags(JSONArray tags) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < tags.length(); i++) {
			try {
				sb.append(tags.getString(i)).append(",");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Trim only when something was appended, since deleteCharAt(-1) on an empty builder
		// throws.
		int length = sb.length();
		if (length > 0) {
			sb.deleteCharAt(length - 1);
		}

		return sb.toString();
	}

	public void setAuthorAvatar(String authorAvatar) {
		this.mAuthorAvatar = authorAvatar;
	}
	
	public String getAuthorAvatar(){
		return this.mAuthorAvatar;
	}
	
	public void setHot(String hot) {
		mHot = hot;
	}

	public void setfavoriteCount(String favoriteCount) {
		mFavCount = favoriteCount;
	}

	public void setQingboType(QingboType type) {
		mType = type;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		mThumbnailUrl = thumbnailUrl;
	}

	public void setCommentCount(String commentCount) {
		mCommentCount = commentCount;
	}

	public void setTag(String tag) {
		mTags = tag;
	}

	public String getID() {
		return mID;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSubject() {
		return mSubject;
	}

	public Date getCreateTime() {
		return mCreateDate;
	}

	public String getHot() {
		return mHot;
	}

	public String getCommentCount() {
		return mCommentCount;
	}

	public String getFavoriteCount() {
		return mFavCount;
	}

	public QingboType getType() {
		return mType;
	}

	public String getTags() {
		return mTags;
	}

	public String getThumbnailUrl() {
		return mThumbnailUrl;
	}

	public String getAuthorID() {
		return mAuthorJid;
	}

	public String getAuthorName() {
		return mDisplayName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mID);
		// A post from incomplete JSON, or from the seven-argument constructor, may have no date or
		// type; both go as null and come back as null.
		dest.writeValue(mCreateDate);
		dest.writeString(mSubject);
		dest.writeString(mTitle);
		dest.writeString(mHot);
		dest.writeString(mFavCount);
		dest.writeString(mCommentCount);
		// The type crosses as its enum name, which formString maps back: image goes out as "image"
		// and returns as image.
		dest.writeString(mType == null ? null : mType.toString());
		dest.writeString(mThumbnailUrl);
		dest.writeString(mAuthorJid);
		dest.writeString(mDisplayName);
		dest.writeString(mTags);
		dest.writeString(mAuthorAvatar);
	}

	/**
	 * Android calls this creator to rebuild single instances and arrays when unparcelling.
	 */
	public static final Parcelable.Creator<QingBo> CREATOR = new Parcelable.Creator<QingBo>() {
		@Override
		public QingBo createFromParcel(Parcel source) {
			return new QingBo(source);
		}

		@Override
		public QingBo[] newArray(int size) {
			return new QingBo[size];
		}
	};

}
