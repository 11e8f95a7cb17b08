/*
 * Backs a list view with posts, each row inflated from one layout and showing the title and the
 * formatted creation date, or an empty date when the post has none. setQingBoList replaces the
 * list with a copy, addQingboAtFoot appends to it, and resetTextColor tints every title drawn
 * afterwards. None of these redraws the list, so callers must call notifyDataSetChanged
 * themselves.
 */
package com.calmenia.ui.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calmenia.R;
import com.calmenia.data.QingBo;
import com.calmenia.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain list of posts, title and date: the user's favorites and a post's related posts.
 */
public class FavoriteQingboAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;
	private List<QingBo> mQingBoList = new ArrayList<QingBo>();
	private Integer mTextColor = null;

	public FavoriteQingboAdapter(Context context, LayoutInflater inflater) {
		mInflater = inflater;
	}

	public void setQingBoList(List<QingBo> list) {
		// Copying keeps the caller's later changes to its own list out of the adapter, and null
		// becomes an empty list so getCount stays valid.
		mQingBoList = list == null ? new ArrayList<QingBo>() : new ArrayList<QingBo>(list);
	}

	public void addQingboAtFoot(ArrayList<QingBo> list) {
		// Appends to the adapter's current copy; a null list throws from addAll.
		mQingBoList.addAll(list);
	}

	/** The colour the titles are shown in. */
	public void resetTextColor(int color) {
		mTextColor = color;
	}

	@Override
	public int getCount() {
		return mQingBoList.size();
	}

	@Override
	public QingBo getItem(int position) {
		return mQingBoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: mInflater.inflate(R.layout.my_favorite_qingbo_item, parent, false);
		QingBo qingbo = mQingBoList.get(position);
		TextView title = (TextView) view.findViewById(R.id.textView_name);
		title.setText(qingbo.getTitle());
		// While no colour is set, the title keeps the colour its layout gives it.
		if (mTextColor != null) {
			title.setTextColor(mTextColor);
		}
		((TextView) view.findViewById(R.id.textView_date)).setText(
				qingbo.getCreateTime() == null ? "" : StringUtil.DateToStr(qingbo.getCreateTime()));
		return view;
	}
}
