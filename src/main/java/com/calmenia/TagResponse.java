/*
 * Reads one tag of the server's catalogue, together with the names of its child tags;
 * getSubscribeTags wraps each one in a SubscribeTag.
 */
package com.calmenia;

import com.calmenia.http.HttpException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tag of the app server's catalogue: {"name": ..., "system": true|false, "children": [names]}.
 */
public class TagResponse {

	private String mLableText;
	private boolean mSystemLable;
	private List<String> mChildList;

	public TagResponse(JSONObject json) throws HttpException {
		try {
			mLableText = json.getString("name");
			// "system" defaults to false when absent.
			mSystemLable = json.optBoolean("system");
			JSONArray children = json.optJSONArray("children");
			// Without a "children" array, mChildList stays null, so getChildList returns null
			// rather than an empty list.
			if (children != null) {
				mChildList = new ArrayList<String>(children.length());
				for (int i = 0; i < children.length(); i++) {
					mChildList.add(children.getString(i));
				}
			}
		} catch (JSONException e) {
			throw new HttpException(e);
		}
	}

	public String getLableText() {
		return mLableText;
	}

	public boolean isSystemLable() {
		return mSystemLable;
	}

	public List<String> getChildList() {
		return mChildList;
	}
}
