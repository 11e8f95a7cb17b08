/*
 * Backs a feed list of QingBo posts. It holds the posts and lets callers add them at the head or
 * foot, trim from the front, remove one, or clear all. getView inflates a tweet_item row with a
 * view holder on first use, and fillDataToView rebinds it on every call, loading avatars and
 * thumbnails through the shared image cache manager on IKnow. Tapping an author's avatar or name
 * opens FriendActivity, or opens LoginActivity when no user is stored in the database. Tapping a
 * tag opens TagQingboActivity for that tag.
 */
package com.calmenia.ui.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calmenia.Config;
import com.calmenia.IKnow;
import com.calmenia.IKnowApiV4;
import com.calmenia.R;
import com.calmenia.User;
import com.calmenia.activity.FriendActivity;
import com.calmenia.activity.LoginActivity;
import com.calmenia.activity.TagQingboActivity;
import com.calmenia.data.QingBo;
import com.calmenia.data.QingboType;
import com.calmenia.data.SubscribeTag;
import com.calmenia.image.ProfileImageCacheManager;
import com.calmenia.util.Loger;
import com.calmenia.util.StringUtil;
import com.calmenia.util.SystemUtil;
import com.calmenia.xmpp.service.Friend;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QingBoAdapter extends BaseAdapter {
	private final String TAG = "QingBoAdapter";

	private LayoutInflater mLayoutInflater;
	private List<QingBo> mQingBoList;
	private boolean mHeadImageClickAble = true;
	private boolean mShowTagView = false;
	private Context mContext;
	private boolean mScrolling = false;

	private ProfileImageCacheManager mProfileImageCacheManager;
	private List<Bitmap> mCacheBitmapList;
	/**
	 * Formats each post's createTime as a full timestamp string, which SystemUtil.compareDate then
	 * turns into the displayed date text.
	 */
	private DateFormat mSimpleDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	public QingBoAdapter(Context context, LayoutInflater inflater) {
		mContext = context;
		mLayoutInflater = inflater;
		mQingBoList = new ArrayList<QingBo>();
		mProfileImageCacheManager = new ProfileImageCacheManager();

		mCacheBitmapList = new ArrayList<Bitmap>();
	}

	/**
	 * Always removes from the front of the list, whatever start is. It takes end - start items,
	 * with end capped at the size. Start 2 and end 5 drop the first three items. A negative start
	 * removes nothing.
	 */
	public void clearQingboList(int start, int end) {
		if (start >= 0) {
			if (end > mQingBoList.size()) {
				end = mQingBoList.size();
			}
			Iterator<QingBo> iter = mQingBoList.iterator();
			// If start is already at or past the capped end, nothing is removed. For example,
			// start 4 and end 3 leave the list untouched.
			while (iter.hasNext() && start < end) {
				iter.next();
				iter.remove();
				start++;
			}
		}
	}

	public void updateQingboList(List<QingBo> list) {
	}

	public void clearQingBoList() {
		releaseAllCacheBitmap();
		mQingBoList.clear();
	}

	/**
	 * position must lie in 0..getCount()-1, or List.remove throws IndexOutOfBoundsException.
	 */
	public void clearQingBo(int position) {
		mQingBoList.remove(position);
	}

	public void setHeadImageClickAble(boolean bClick) {
		mHeadImageClickAble = bClick;
	}

	public void setShowTagView(boolean bShow) {
		mShowTagView = bShow;
	}

	public void addQingBo(QingBo qingbo) {
		mQingBoList.add(qingbo);
	}

	public void setScrolling(boolean isScrolling) {
		mScrolling = isScrolling;
	}

	public void scrollIdle(AbsListView view) {
		// Clearing the flag before invalidateViews means every visible row is rebound with
		// scrolling off.
		mScrolling = false;
		view.invalidateViews();
	}

	public void addQingboAtHead(List<QingBo> qingboList) {
		// A null list is ignored here. addQingboAtFoot passes its argument straight to addAll,
		// which throws NullPointerException on null.
		if (qingboList != null) {
			mQingBoList.addAll(0, qingboList);
		}
	}

	public void addQingboAtFoot(List<QingBo> qingboList) {
		mQingBoList.addAll(qingboList);
	}

	public void setQingBoList(List<QingBo> qingboList) {
		// Adopts the caller's list object itself rather than a copy, so later changes on either
		// side show up in the other.
		mQingBoList = qingboList;
	}

	@Override
	public int getCount() {
		return mQingBoList.size();
	}

	@Override
	public QingBo getItem(int position) {
		QingBo qb = null;
		// An out-of-range position yields null instead of throwing, and getView relies on that.
		if (position >= 0 && position < getCount())
			qb = mQingBoList.get(position);
		return qb;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		QingBo qingbo = getItem(position);
		// For a position with no post, getView returns null rather than a row view.
		if (qingbo != null) {
			if (convertView == null) {
				convertView = newView(qingbo);
			}
			fillDataToView(qingbo, convertView);
			view = convertView;
		}
		return view;
	}

	private void recycleCache(int i) {
		if (i >= 0 && i < mCacheBitmapList.size()) {
			Bitmap bmp = mCacheBitmapList.get(i);
			if (bmp != null && !bmp.isRecycled()) {
				Loger.i(TAG, "recycleCache " + bmp.toString());
				bmp.recycle();
				mCacheBitmapList.remove(i);
			}
		}
	}

	private View newView(QingBo qingbo) {
		View view = mLayoutInflater.inflate(R.layout.tweet_item, null);

		QingBoViewHolder holder = new QingBoViewHolder();
		holder.ProfileImage = (ImageView) view
				.findViewById(R.id.profile_image);
		holder.Author = (TextView) view.findViewById(R.id.textView_author_name);
		holder.FavCount = (TextView) view.findViewById(R.id.textView_fav_count);
		holder.CommentCount = (TextView) view
				.findViewById(R.id.textView_comment_count);
		holder.Date = (TextView) view.findViewById(R.id.textView_date);
		holder.ReadCount = (TextView) view
				.findViewById(R.id.textView_read_count);
		holder.Title = (TextView) view.findViewById(R.id.textView_title);
		holder.CoverImageBg = (RelativeLayout) view
				.findViewById(R.id.tweet_content_image_layout);
		holder.CoverImage = (ImageView) view
				.findViewById(R.id.tweet_content_image);
		holder.Subject = (TextView) view.findViewById(R.id.textView_subject);
		holder.media = (ImageView) view.findViewById(R.id.imageView_media);
		holder.TagView = (TextView) view.findViewById(R.id.textView_tag_name);
		// The tag listener is attached once per inflated row. It reads the tag text from whichever
		// view was clicked, so it stays correct after the row is rebound to another post.
		holder.TagView.setOnClickListener(TagViewClickListener);
		holder.TagImage = (ImageView) view.findViewById(R.id.imageView_tag);

		view.setTag(holder);
		return view;
	}

	private android.view.View.OnClickListener TagViewClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			TextView tagView = (TextView) v;
			// The subscribe tag is built from the displayed text with the fixed second value "1",
			// and it travels to TagQingboActivity as the "tag" extra.
			SubscribeTag tag = new SubscribeTag(tagView.getText().toString(),
					"1");
			Intent itent = new Intent(mContext, TagQingboActivity.class);
			itent.putExtra("tag", tag);
			mContext.startActivity(itent);
		}
	};

	private void fillDataToView(QingBo qingbo, View convertView) {
		QingBoViewHolder holder = (QingBoViewHolder) convertView.getTag();
		// One listener serves all rows. It finds the post through the view's tag, which is set to
		// the current post below, so a recycled row opens the right author.
		holder.ProfileImage.setOnClickListener(ProfileImageClickLitener);
		// Avatar URLs pass through IKnowApiV4.formatFileUrl before the shared cache loads them. An
		// empty avatar falls back to the default head drawable, so a recycled row does not keep an
		// old picture.
		if (!StringUtil.isEmpty(qingbo.getAuthorAvatar())) {
			IKnow.mProfileImageCacheManager.displayProfileBimap(holder.ProfileImage,IKnowApiV4.formatFileUrl(qingbo.getAuthorAvatar()));
		} else {
			holder.ProfileImage.setImageResource(R.drawable.default_head);
		}

		holder.ProfileImage.setTag(qingbo);
		holder.Author.setText(qingbo.getAuthorName());
		holder.Author.setTag(qingbo);
		holder.Author.setOnClickListener(ProfileImageClickLitener);

		// With mShowTagView false, this method leaves the tag text and icon as they are, so their
		// visibility then comes from the layout.
		if (mShowTagView) {
			holder.TagView.setVisibility(View.VISIBLE);
			holder.TagView.setText(qingbo.getTags());
			holder.TagImage.setVisibility(View.VISIBLE);
		}
		holder.ReadCount.setText(qingbo.getHot());
		holder.FavCount.setText(qingbo.getFavoriteCount());
		holder.CommentCount.setText(qingbo.getCommentCount());
		holder.Date.setText(SystemUtil.compareDate(mSimpleDateFormat.format(qingbo.getCreateTime())));
		holder.Title.setText(qingbo.getTitle());

		// When there is no thumbnail, the whole cover container is hidden, not just the image.
		if (!StringUtil.isEmpty(qingbo.getThumbnailUrl())) {
			holder.CoverImageBg.setVisibility(View.VISIBLE);
			IKnow.mProfileImageCacheManager.displayContentBimap(holder.CoverImage,IKnowApiV4.formatFileUrl(qingbo.getThumbnailUrl()));
		} else {
			holder.CoverImageBg.setVisibility(View.GONE);
		}

		if (StringUtil.isEmpty(qingbo.getSubject())) {
			holder.Subject.setVisibility(View.GONE);
		} else {
			holder.Subject.setText(qingbo.getSubject());
			holder.Subject.setVisibility(View.VISIBLE);
		}

		// The media icon appears only for audio posts and is hidden for every other type.
		if (qingbo.getType() == QingboType.audio) {
			holder.media.setVisibility(View.VISIBLE);
		} else {
			holder.media.setVisibility(View.GONE);
		}

	}

	private View.OnClickListener ProfileImageClickLitener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// After setHeadImageClickAble(false), taps on the avatar and author name do nothing.
			if (mHeadImageClickAble) {
				User user = IKnow.mIKnowDataBase.getUser();

				if (user == null) {
					Intent intent = new Intent(mContext, LoginActivity.class);
					mContext.startActivity(intent);
				} else {
					QingBo qingbo = (QingBo) v.getTag();
					// The friend's address is the author ID joined to Config.XMPP_DOMAIN by "@".
					// For example, author 42 becomes 42@ followed by that domain.
					String friendID = qingbo.getAuthorID() + "@" + Config.XMPP_DOMAIN;
					Friend friend = IKnow.mIKnowDataBase
							.getFriendInfo(friendID);
					Intent intent = new Intent(mContext, FriendActivity.class);
					// A friend already in the local database is passed as is. Otherwise a Friend
					// is built from the post's author name and avatar, so FriendActivity always
					// receives a "friend" extra.
					if (friend != null) {
						intent.putExtra("friend", friend);
					} else {
						Friend friend1 = new Friend(friendID,
								qingbo.getAuthorName(), qingbo.getAuthorAvatar());
						intent.putExtra("friend", friend1);
					}
					mContext.startActivity(intent);
				}
			}
		}
	};

	private class QingBoViewHolder {
		public ImageView ProfileImage;
		public TextView Title;
		public TextView Author;
		public TextView Date;
		public TextView ReadCount;
		public TextView FavCount;
		public TextView CommentCount;
		public RelativeLayout CoverImageBg;
		public ImageView CoverImage;
		public TextView Subject;
		public ImageView media;
		public TextView TagView;
		public ImageView TagImage;
	}

	public void releaseAllCacheBitmap() {
	}

	/**
	 * Reports the size of this adapter's own ProfileImageCacheManager, not the shared
	 * IKnow.mProfileImageCacheManager that fillDataToView draws with.
	 */
	public int getCacheBimapSize() {
		return mProfileImageCacheManager.getImageManager().getCacheBitmapSize();
	}

	/**
	 * Recycles the bitmap for this URL in the adapter's own cache manager.
	 */
	public void realeaseBitmap(String url) {
		mProfileImageCacheManager.getImageManager().recycleBitmap(url);
	}
}
