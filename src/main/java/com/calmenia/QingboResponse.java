/*
 * Reads one post out of an app-server JSON object into fields that the getters hand out unchanged;
 * IKnowApiV4.getFavorites builds one of these for each element of the favorites array. The id and
 * name keys are required, and a missing one surfaces as an HttpException wrapping the
 * JSONException. Every other key is optional and gives an empty string when absent.
 */
package com.calmenia;

import com.calmenia.data.QingboType;
import com.calmenia.http.HttpException;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A post as the app server answers it, in the JSON that QingBo reads too.
 */
public class QingboResponse {

	private String mID;
	private String mTitle;
	private String mSubject;
	private String mHot;
	private String mFavoriteCount;
	private String mCommentCount;
	private QingboType mType;
	private String mThumbnailUrl;
	private String mAuthorID;
	private String mAuthorName;
	private String mAuthorHeadImage;
	private String mTags;
	private Date mCreateTime;

	public QingboResponse(JSONObject json) throws HttpException {
		try {
			// When the object wraps the post under "content", the fields are read from that inner
			// object; otherwise they are read from the object itself.
			JSONObject o = json.has("content") ? json.getJSONObject("content") : json;
			mID = o.getString("id");
			mTitle = o.getString("name");
			mSubject = o.optString("des");
			mHot = o.optString("open_count");
			mFavoriteCount = o.optString("favorite_count");
			mCommentCount = o.optString("comment_count");
			mType = QingboType.formString(o.optString("type"));
			mThumbnailUrl = o.optString("image_url");
			// parseDate gives null for an empty or differently formatted time, so getCreateTime
			// may return null.
			mCreateTime = IKnowResponse.parseDate(o.optString("create_time"), "yyyy-MM-dd HH:mm:ss");
			mAuthorID = o.optString("user_id");
			mAuthorName = o.optString("user_name");
			mAuthorHeadImage = o.optString("user_photo");
			// The tags array is joined with commas, so ["a","b"] becomes "a,b". A missing array
			// gives "".
			JSONArray tags = o.optJSONArray("tags");
			StringBuilder b = new StringBuilder();
			for (int i = 0; tags != null && i < tags.length(); i++) {
				b.append(i == 0 ? "" : ",").append(tags.getString(i));
			}
			mTags = b.toString();
		} catch (JSONException e) {
			throw new HttpException(e);
		}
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

	public String getHot() {
		return mHot;
	}

	public String getFavoriteCount() {
		return mFavoriteCount;
	}

	public String getCommentCount() {
		return mCommentCount;
	}

	public QingboType getType() {
		return mType;
	}

	public String getThumbnailUrl() {
		return mThumbnailUrl;
	}

	public String getAuthorID() {
		return mAuthorID;
	}

	public String getAuthorName() {
		return mAuthorName;
	}

	public String getAuthorHeadImage() {
		return mAuthorHeadImage;
	}

	public String getTags() {
		return mTags;
	}

	public Date getCreateTime() {
		return mCreateTime;
	}
}
