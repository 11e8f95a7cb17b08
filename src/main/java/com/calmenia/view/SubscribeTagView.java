/*
 * Shows the tags a user can subscribe to in a pull-to-refresh list and opens a tag's screen when a
 * row is tapped. A fetch starts from getSubscribeTag, either called directly or from a pull
 * gesture, and runs a FlagTask in the background. The task stores the server's list in the shared
 * mTagList field, and the task listener later reads it on the UI thread. There it fills the
 * adapter, together with the current user's own tags from the local database, and ends the refresh
 * state.
 */
package com.calmenia.view;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.calmenia.IKnow;
import com.calmenia.R;
import com.calmenia.User;
import com.calmenia.activity.TagQingboActivity;
import com.calmenia.data.SubscribeTag;
import com.calmenia.http.HttpException;
import com.calmenia.task.GenericTask;
import com.calmenia.task.TaskAdapter;
import com.calmenia.task.TaskParams;
import com.calmenia.task.TaskResult;
import com.calmenia.ui.model.SubscribeTagAdapter;
import com.calmenia.util.Loger;
import com.calmenia.util.StringUtil;
import com.calmenia.view.widget.PullToRefreshListView;

import java.util.List;

public class SubscribeTagView extends LinearLayout {
	private final String TAG = "SubscribeTagView";
	private LayoutInflater mInflater;
	private LinearLayout mLayout;
	private PullToRefreshListView mListView;
	private SubscribeTagAdapter mTagAdapter;
	private FlagTask mTask;
	private User mUser;
	private List<SubscribeTag> mTagList;

	public SubscribeTagView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public SubscribeTagView(Context context) {
		super(context);
		initView();
	}

	/**
	 * A new task starts only when none exists or the last one is not RUNNING, so pulling again
	 * while a fetch is in flight does nothing; a finished task object is simply replaced.
	 */
	public void getSubscribeTag() {
		if (mTask == null
				|| mTask.getStatus() != AsyncTask.Status.RUNNING) {
			// The list enters its refreshing state before the task starts; onRefreshComplete in
			// the listener is what leaves it.
			mListView.prepareForRefresh();
			mTask = new FlagTask();
			mTask.setListener(mListener);
			mTask.execute();
		}
	}

	/**
	 * The layout is inflated without a parent and then added as a child of this view; both
	 * constructors run this once.
	 */
	private void initView() {
		mInflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		mLayout = (LinearLayout) mInflater.inflate(R.layout.subscribe_tag_view,
				null);
		mTagAdapter = new SubscribeTagAdapter(mInflater);
		mListView = (PullToRefreshListView) mLayout.findViewById(R.id.tag_list);
		mListView.setOnRefreshListener(ListViewRefreshListener);
		mListView.setAdapter(mTagAdapter);
		mListView.setOnItemClickListener(listItemClickListener);

		// The last-update text is read from system config under the key "SubscribeTagView"; when
		// it is empty the label is not set.
		String dateInfo = IKnow.mSystemConfig
				.getString("SubscribeTagView");
		if (!StringUtil.isEmpty(dateInfo))
			mListView.setLastUpdated("更新于" + dateInfo);
		addView(mLayout);
	}

	private TaskAdapter mListener = new TaskAdapter() {
		@Override
		public String getName() {
			return "FlagTask";
		}

		@Override
		public void onPreExecute(GenericTask task) {

		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			// On success the adapter is cleared and then refilled. The user's own tags are loaded
			// from the local database when a user is kept there. On failure the old rows stay and the
			// task's message is shown in a toast.
			if (result == TaskResult.OK) {
				mTagAdapter.clearTag();
				mUser = IKnow.mIKnowDataBase.getUser();
				if(mUser != null)
				mTagAdapter.setMySubscribeTagList(IKnow.mIKnowDataBase.getSubscribeTags(mUser.getUID()));
				mTagAdapter.setTagList(mTagList);
			} else {
				// The message comes from mTask, the most recently started task, which is the one
				// finishing, because no second task starts while one is RUNNING.
				Toast.makeText(getContext(), mTask.getErrorMessage(),
						Toast.LENGTH_SHORT).show();
			}
			// This runs on both branches, so the refreshing state ends even when the fetch failed.
			mTagAdapter.notifyDataSetChanged();
			mListView.onRefreshComplete();
		}

	};
	/**
	 * The fetched list is not returned through TaskResult but written into the outer mTagList
	 * field; an HttpException yields FAILED and keeps its message for the toast.
	 */
	private class FlagTask extends GenericTask {
		private String mErrorMessage;

		public String getErrorMessage() {
			return mErrorMessage;
		}

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			try {
				// Assigned on the background thread and read only in onPostExecute, after the task
				// has finished.
				mTagList = IKnow.mApi
						.getSubscribeTags();
			} catch (HttpException e) {
				mErrorMessage = e.getMessage();
				Loger.e(TAG, mErrorMessage);
				return TaskResult.FAILED;
			}
			return TaskResult.OK;
		}

	}

	private PullToRefreshListView.OnRefreshListener ListViewRefreshListener = new PullToRefreshListView.OnRefreshListener() {

		@Override
		public void onRefresh() {
			getSubscribeTag();
		}
	};

	private AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The clicked position is shifted down by one before indexing the adapter, so position
			// 3 reads adapter item 2.
			SubscribeTag tag = mTagAdapter.getItem(position - 1);
			Intent itent = new Intent(getContext(), TagQingboActivity.class);
			// putExtra accepts the tag object, so SubscribeTag is Serializable or Parcelable.
			itent.putExtra("tag", tag);
			getContext().startActivity(itent);
		}
	};
}
