/*
 * Backs the list that shows one post's page, one row per item added with addHtmlNode, kept in the
 * order added. Image items become ImageViews loaded through the content image cache, video items
 * become a text row that opens WebViewActivity with the item's flash value, and every other item
 * becomes a text row in the configured reading size and colour, with its links clickable.
 * setAudioDataItem adds no row; it only forwards the item to the audio listener when one is set.
 * clearAllImage drops the drawables of the image rows handed out so far.
 */
package com.calmenia.ui.model;

import android.content.Context;
import android.content.Intent;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmenia.IKnow;
import com.calmenia.activity.ImageZoomActivity;
import com.calmenia.activity.WebViewActivity;
import com.calmenia.util.enums.IKTagEnum;
import com.calmenia.view.widget.SelectScreenManager;
import com.calmenia.xml.IKValuePageData;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a post's page, as HtmlParser reads them: text in the reading size and colour,
 * images (a tap opens ImageZoomActivity) and videos (a tap opens WebViewActivity). The audio of
 * the post is not a row: it goes to the audio event listener.
 */
public class IKPageAdapter extends BaseAdapter {

	/** Told of the post's audio. */
	public interface OnFireOnAudioEvent {
		void onAudioEvent(IKValuePageData.IKValuePageData_Item data);
	}

	private final Context mContext;
	private final List<IKValuePageData.IKValuePageData_Item> mItems = new ArrayList<IKValuePageData.IKValuePageData_Item>();
	/**
	 * Every ImageView that getView returns is kept here so clearAllImage can drop its drawable; a
	 * recycled view is added again each time it is rebound.
	 */
	private final List<ImageView> mImageViews = new ArrayList<ImageView>();
	private OnFireOnAudioEvent mAudioEventListener;
	private SelectScreenManager mSelectScreenManager;
	private String mTitle;

	public IKPageAdapter(Context context, LayoutInflater inflater) {
		mContext = context;
	}

	public void setAudioEventListener(OnFireOnAudioEvent listener) {
		mAudioEventListener = listener;
	}

	public void setSelectScreenManager(SelectScreenManager manager) {
		mSelectScreenManager = manager;
	}

	public void setTitle(String title) {
		mTitle = title;
	}


	public void addHtmlNode(IKValuePageData.IKValuePageData_Item item) {
		mItems.add(item);
	}

	public void setAudioDataItem(IKValuePageData.IKValuePageData_Item item) {
		if (mAudioEventListener != null) {
			mAudioEventListener.onAudioEvent(item);
		}
	}

	public void clearAllImage() {
		for (ImageView view : mImageViews) {
			view.setImageDrawable(null);
		}
		mImageViews.clear();
	}

	public void onDestroy() {
		// Clears the items only; the image rows keep their drawables until clearAllImage is
		// called.
		mItems.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Three row kinds matching getItemViewType (0 text, 1 image, 2 video), so the list only
		// recycles a row into one of its own kind.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		IKTagEnum type = mItems.get(position).type;
		return type == IKTagEnum.IMAGE ? 1 : type == IKTagEnum.VIDEO ? 2 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final IKValuePageData.IKValuePageData_Item item = mItems.get(position);
		if (item.type == IKTagEnum.IMAGE) {
			// A new ImageView is made when there is none to reuse; adjustViewBounds lets its
			// height follow the picture's aspect ratio.
			ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(mContext);
			image.setAdjustViewBounds(true);
			// The same src URL goes both to the image cache and to the zoom screen.
			final String src = (String) item.data.get("src");
			IKnow.mProfileImageCacheManager.displayContentBimap(image, src);
			image.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(mContext, ImageZoomActivity.class);
					intent.putExtra("imageUrl", src);
					mContext.startActivity(intent);
				}
			});
			mImageViews.add(image);
			return image;
		}
		TextView text = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
		// Size and colour are set again on every bind, so a reused row picks up the current
		// reading settings.
		text.setTextSize(IKnow.getTextSize());
		text.setTextColor(IKnow.mSystemConfig.getBook_TextColor());
		if (item.type == IKTagEnum.VIDEO) {
			text.setText("▶ 视频");
			text.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(mContext, WebViewActivity.class);
					intent.putExtra("flash", (String) item.data.get("flash"));
					mContext.startActivity(intent);
				}
			});
		} else {
			// The text value is cast to a CharSequence, so styled text keeps its spans, and
			// LinkMovementMethod lets its link spans respond to taps.
			text.setText((CharSequence) item.data.get("text"));
			text.setMovementMethod(LinkMovementMethod.getInstance());
			// Only plain text rows are registered, and only when a selection manager was set
			// before the row is drawn.
			if (mSelectScreenManager != null) {
				mSelectScreenManager.registerOnTouchListener(text);
			}
		}
		return text;
	}
}
