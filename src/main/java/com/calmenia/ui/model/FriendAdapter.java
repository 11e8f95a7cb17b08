/*
 * Backs a list of users, each row showing name, signature, optional tags and distance, and the
 * avatar. A user counts as online when setOnline marks the whole list so, or else when the roster
 * given to setXmppRoster reports the contact as available; online names get a dot appended and
 * come first in sortFriendList. While setScrolling(true) holds, getView skips avatar loading, and
 * scrollIdle clears the flag and redraws so the rows in view load theirs. None of the list changes
 * notify the view.
 */
package com.calmenia.ui.model;

import android.content.Context;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmenia.IKnow;
import com.calmenia.IKnowApiV4;
import com.calmenia.R;
import com.calmenia.xmpp.service.Contact;
import com.calmenia.xmpp.service.Friend;
import com.calmenia.xmpp.service.PresenceAdapter;
import com.calmenia.xmpp.service.aidl.IRoster;

import org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A list of users: avatar, name, signature, and on demand their tags and distance. Avatars load
 * only while the list is not scrolling. sortFriendList puts the users online first (by the
 * roster's presences, or all of them on an online list), then orders by name.
 */
public class FriendAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;
	private List<Friend> mFriends = new ArrayList<Friend>();
	private IRoster mRoster;
	private boolean mScrolling = false;
	private boolean mShowLBS = false;
	private boolean mShowTags = false;
	private boolean mOnline = false;

	public FriendAdapter(Context context, LayoutInflater inflater) {
		mInflater = inflater;
	}

	public void setList(List<Friend> friends) {
		// Copies the list, so the caller's later changes stay out of the adapter.
		mFriends = new ArrayList<Friend>(friends);
	}

	public void addFriend(Friend friend) {
		mFriends.add(friend);
	}

	/** Removes the user of the JID. */
	public void removeFriend(String jid) {
		// Matches on the user part of the JID only, ignoring case: for "user1@host/phone" the id
		// compared is "user1".
		String id = StringUtils.parseName(jid);
		// Walks from the end so that removing at i does not shift the indices still to be visited;
		// every matching entry is removed, not just the first.
		for (int i = mFriends.size() - 1; i >= 0; i--) {
			if (id.equalsIgnoreCase(mFriends.get(i).getID())) {
				mFriends.remove(i);
			}
		}
	}

	public void clearFriend() {
		mFriends.clear();
	}

	public void setXmppRoster(IRoster roster) {
		mRoster = roster;
	}

	/** Every user of the list is online. */
	public void setOnline(boolean online) {
		mOnline = online;
	}

	public void setBShowLBS(boolean showLBS) {
		mShowLBS = showLBS;
	}

	public void isShowFriendTags(boolean show) {
		mShowTags = show;
	}

	public void setScrolling(boolean scrolling) {
		mScrolling = scrolling;
	}

	/** The list stopped: the rows in sight get their avatars. */
	public void scrollIdle(AbsListView view) {
		mScrolling = false;
		notifyDataSetChanged();
	}

	private boolean isOnline(Friend friend) {
		// The whole-list flag wins, so no roster call is made for any user.
		if (mOnline) {
			return true;
		}
		if (mRoster == null) {
			return false;
		}
		try {
			Contact contact = mRoster.getContact(friend.getID());
			return contact != null && contact.getStatus() == PresenceAdapter.STATUS_AVAILABLE;
		} catch (RemoteException e) {
			return false;
		}
	}

	public void sortFriendList() {
		Collections.sort(mFriends, new Comparator<Friend>() {
			public int compare(Friend a, Friend b) {
				boolean onA = isOnline(a);
				boolean onB = isOnline(b);
				// Online users come first: an online a against an offline b returns -1, placing a
				// earlier.
				if (onA != onB) {
					return onA ? -1 : 1;
				}
				// String.valueOf turns a null name into the text "null", so it sorts among names
				// starting with n instead of throwing.
				return String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName()));
			}
		});
	}

	public void sortByDistance() {
		Collections.sort(mFriends, new Comparator<Friend>() {
			public int compare(Friend a, Friend b) {
				// Nearest first; Float.compare also places NaN after every number.
				return Float.compare(a.getDistance(), b.getDistance());
			}
		});
	}

	@Override
	public int getCount() {
		return mFriends.size();
	}

	@Override
	public Friend getItem(int position) {
		return mFriends.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : mInflater.inflate(R.layout.friend_item, parent, false);
		Friend friend = mFriends.get(position);
		((TextView) view.findViewById(R.id.textView_friends_name)).setText(
				isOnline(friend) ? friend.getName() + " ●" : friend.getName());
		((TextView) view.findViewById(R.id.textView_signature)).setText(friend.getSignature());
		TextView tags = (TextView) view.findViewById(R.id.textView_flag);
		tags.setVisibility(mShowTags ? View.VISIBLE : View.GONE);
		tags.setText(friend.getTags());
		// Below 1000 the distance shows as whole metres, e.g. 850.7 gives "850m"; from 1000 up it
		// shows kilometres with one decimal, e.g. 2345 gives "2.3km".
		TextView distance = (TextView) view.findViewById(R.id.textView_distance);
		distance.setVisibility(mShowLBS ? View.VISIBLE : View.GONE);
		// The distance is in metres.
		distance.setText(friend.getDistance() < 1000 ? (int) friend.getDistance() + "m"
				: String.format("%.1fkm", friend.getDistance() / 1000));
		ImageView head = (ImageView) view.findViewById(R.id.imageView_user_head);
		// A skipped avatar leaves a recycled row showing the image it had before, until scrollIdle
		// redraws the list.
		if (!mScrolling) {
			IKnow.mProfileImageCacheManager.displayProfileBimap(head, IKnowApiV4.formatFileUrl(friend.getImageUrl()));
		}
		return view;
	}
}
