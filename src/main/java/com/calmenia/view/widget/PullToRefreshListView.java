package com.calmenia.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A list whose header asks for a refresh: pulling the list down from its top past the threshold
 * (or tapping the header) calls the OnRefreshListener. The header tells the state and the last
 * update time.
 */
public class PullToRefreshListView extends ListView {

	/** Told when the user asks for a refresh. */
	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int PULL_THRESHOLD = 80;

	private final TextView mHeader;
	private OnRefreshListener mOnRefreshListener;
	private String mLastUpdated = "";
	private boolean mRefreshing = false;
	private float mDownY = -1;

	public PullToRefreshListView(Context context) {
		this(context, null);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeader = new TextView(context);
		mHeader.setGravity(Gravity.CENTER);
		mHeader.setPadding(0, 16, 0, 16);
		mHeader.setOnClickListener(new OnClickListener() {
			public void onClick(android.view.View v) {
				onRefresh();
			}
		});
		addHeaderView(mHeader, null, false);
		showState();
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	public void setLastUpdated(CharSequence lastUpdated) {
		mLastUpdated = lastUpdated == null ? "" : lastUpdated.toString();
		showState();
	}

	/** Shows the refreshing state, without asking the listener. */
	public void prepareForRefresh() {
		mRefreshing = true;
		showState();
	}

	/** Shows the refreshing state and asks the listener for a refresh. */
	public void onRefresh() {
		prepareForRefresh();
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh();
		}
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		showState();
	}

	private void showState() {
		String state = mRefreshing ? "正在刷新…" : "下拉刷新";
		mHeader.setText(mLastUpdated.length() == 0 ? state : state + "\n" + mLastUpdated);
	}

	/** Sees the whole gesture, also when the header or a row takes the touch. */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = getFirstVisiblePosition() == 0 ? event.getY() : -1;
			break;
		case MotionEvent.ACTION_UP:
			if (mDownY >= 0 && !mRefreshing && event.getY() - mDownY > PULL_THRESHOLD) {
				onRefresh();
			}
			mDownY = -1;
			break;
		default:
			break;
		}
		return super.dispatchTouchEvent(event);
	}
}
