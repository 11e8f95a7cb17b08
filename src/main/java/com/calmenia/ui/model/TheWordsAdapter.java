/*
 * Backs an expandable list of saved words, one group per date read from the app's word database,
 * with that date's words as its children. init reloads both lists from the database; the
 * constructor calls it and also installs a long-press listener on the list view. A long press on a
 * word hands a one-word list to the word callback, and a long press on a date hands the date and
 * every group name to the group callback. The adapter itself removes nothing, so a caller must
 * call init and notify the view to show a removal.
 */
package com.calmenia.ui.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.calmenia.IKnow;
import com.calmenia.R;
import com.calmenia.data.Word;

import java.util.ArrayList;
import java.util.List;

/**
 * The word book grouped by the day each word was kept, newest day first. A long press on a word
 * asks to remove it; on a day, to remove the day's words.
 */
public class TheWordsAdapter extends BaseExpandableListAdapter {

	public interface OnWordRemoveCallback {
		void fireOnWordRemoved(List<Word> infoList);
	}

	public interface OnWordGroupRemoveCallBack {
		void removeWordGroup(String groupName, List<String> gList);
	}

	private final LayoutInflater mInflater;
	private final List<String> mGroups = new ArrayList<String>();
	/**
	 * Kept parallel to mGroups: the words at index i belong to the date at index i.
	 */
	private final List<List<Word>> mChildren = new ArrayList<List<Word>>();
	private OnWordRemoveCallback mOnWordRemoveCallback;
	private OnWordGroupRemoveCallBack mOnWordGroupRemoveCallBack;

	public TheWordsAdapter(Context context, ExpandableListView listView) {
		mInflater = LayoutInflater.from(context);
		// Reads the database at construction, so the list has data as soon as it is attached.
		init();
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The long-pressed flat position, which counts the rows of expanded groups, is
				// packed into a group and child position; e.g. with group 0 expanded to 3 words,
				// flat position 4 is group 1's header.
				long packed = ((ExpandableListView) parent).getExpandableListPosition(position);
				int group = ExpandableListView.getPackedPositionGroup(packed);
				// Any other row type, such as a date header, goes to the group callback instead.
				if (ExpandableListView.getPackedPositionType(packed) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
					if (mOnWordRemoveCallback != null) {
						List<Word> list = new ArrayList<Word>();
						list.add(getChild(group, ExpandableListView.getPackedPositionChild(packed)));
						mOnWordRemoveCallback.fireOnWordRemoved(list);
					}
				} else if (mOnWordGroupRemoveCallBack != null) {
					// mGroups itself is passed, not a copy, so any change the callback makes to it
					// reaches this adapter.
					mOnWordGroupRemoveCallBack.removeWordGroup(getGroup(group), mGroups);
				}
				// Returning true consumes the long press in every case, even when no callback is
				// set.
				return true;
			}
		});
	}

	public void setOnWordRemoveCallback(OnWordRemoveCallback callback) {
		mOnWordRemoveCallback = callback;
	}

	public void setOnWordGroupRemoveCallBack(OnWordGroupRemoveCallBack callback) {
		mOnWordGroupRemoveCallBack = callback;
	}

	/** Reads the days and their words from the word book again. */
	public void init() {
		mGroups.clear();
		mChildren.clear();
		// Dates are read by index from 0 up to the count, and each date's words are fetched by
		// that date.
		int count = IKnow.mIKnowDataBase.getWordDateCount();
		for (int i = 0; i < count; i++) {
			String date = IKnow.mIKnowDataBase.getWordDate(i);
			mGroups.add(date);
			mChildren.add(IKnow.mIKnowDataBase.getWordList(date));
		}
	}

	@Override
	public int getGroupCount() {
		return mGroups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mChildren.get(groupPosition).size();
	}

	@Override
	public String getGroup(int groupPosition) {
		return mGroups.get(groupPosition);
	}

	@Override
	public Word getChild(int groupPosition, int childPosition) {
		return mChildren.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions and hasStableIds is false, so an id carries no identity across
		// reloads.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		TextView view = (TextView) (convertView != null ? convertView
				: mInflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false));
		// A date with 3 words reads "<date> (3)".
		view.setText(getGroup(groupPosition) + " (" + getChildrenCount(groupPosition) + ")");
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		View view = convertView != null ? convertView : mInflater.inflate(R.layout.ikstrangewordlist_item, parent, false);
		Word word = getChild(groupPosition, childPosition);
		((TextView) view.findViewById(R.id.ikstrangewordlist_item_key)).setText(word.getKey());
		((TextView) view.findViewById(R.id.ikstrangewordlist_item_lang)).setText(word.getLang());
		((TextView) view.findViewById(R.id.ikstrangewordlist_item_def)).setText(word.getDef());
		// The state view in the row layout is always hidden in this list.
		view.findViewById(R.id.ikstrangewordlist_item_state).setVisibility(View.GONE);
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
