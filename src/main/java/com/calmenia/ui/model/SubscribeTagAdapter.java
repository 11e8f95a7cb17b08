/*
 * Backs the list of tags, each row showing the tag's name and a mark when that name is among the
 * user's subscribed tags. setTagList fills the rows, setMySubscribeTagList sets the subscribed
 * names, and resetAllTagName sets an optional prefix. None of them redraws the list, so callers
 * must notify the view.
 */
package com.calmenia.ui.model;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calmenia.R;
import com.calmenia.data.SubscribeTag;

import java.util.ArrayList;
import java.util.List;

/**
 * The tag catalogue, each tag marked when the user subscribes it. Under a parent tag
 * (resetAllTagName) each row shows the parent before the tag.
 */
public class SubscribeTagAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;
	private final List<SubscribeTag> mTagList = new ArrayList<SubscribeTag>();
	private final List<String> mMyTagNames = new ArrayList<String>();
	private String mParentName = null;

	public SubscribeTagAdapter(LayoutInflater inflater) {
		mInflater = inflater;
	}

	/**
	 * Copies into the adapter's own list; null leaves it empty.
	 */
	public void setTagList(List<SubscribeTag> tags) {
		mTagList.clear();
		if (tags != null) {
			mTagList.addAll(tags);
		}
	}

	/** The tags the user subscribes. */
	public void setMySubscribeTagList(List<SubscribeTag> tags) {
		mMyTagNames.clear();
		if (tags != null) {
			for (SubscribeTag tag : tags) {
				// Only names are kept, so a row is marked when its name equals a subscribed tag's
				// name, not when it is the same object.
				mMyTagNames.add(tag.getTagName());
			}
		}
	}

	public void clearTag() {
		mTagList.clear();
		mMyTagNames.clear();
	}

	/** The parent tag the listed tags belong to. */
	public void resetAllTagName(String parentName) {
		mParentName = parentName;
	}

	@Override
	public int getCount() {
		return mTagList.size();
	}

	@Override
	public SubscribeTag getItem(int position) {
		return mTagList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : mInflater.inflate(R.layout.qingbo_flag_item, parent, false);
		SubscribeTag tag = mTagList.get(position);
		String name = tag.getTagName();
		((TextView) view.findViewById(R.id.textView_tag_name)).setText(mParentName == null ? name : mParentName + " · " + name);
		view.findViewById(R.id.imageView_selected).setVisibility(mMyTagNames.contains(name) ? View.VISIBLE : View.GONE);
		return view;
	}
}
