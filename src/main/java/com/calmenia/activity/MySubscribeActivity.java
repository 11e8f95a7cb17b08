/*
 * Shows a pull-to-refresh list of items matching the signed-in user's subscribed tags, or an
 * introduction panel when there is no user or no tags. onCreate builds the list with its header
 * and footer, then starts LocalDataTask, which fetches up to 20 items for the comma-joined tag
 * string through IKnow.mApi. When that task ends, mTaskListener asks the list to refresh.
 * refreshData, the list's refresh listener, runs a CommonTask.QingboTask whose first 20 rows
 * replace the shown rows, and the update time is stored under TAG. The footer button runs a
 * QingboTask for the next 20 rows and appends them through mGetMoreListener; because both paths
 * share mTask, a new one starts only when the previous one is not running.
 */
package com.calmenia.activity;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.calmenia.IKnow;
import com.calmenia.R;
import com.calmenia.User;
import com.calmenia.data.QingBo;
import com.calmenia.data.SubscribeTag;
import com.calmenia.http.HttpException;
import com.calmenia.task.CommonTask;
import com.calmenia.task.GenericTask;
import com.calmenia.task.TaskAdapter;
import com.calmenia.task.TaskListener;
import com.calmenia.task.TaskParams;
import com.calmenia.task.TaskResult;
import com.calmenia.ui.model.QingBoAdapter;
import com.calmenia.util.StringUtil;
import com.calmenia.view.widget.PullToRefreshListView;
import com.calmenia.view.widget.PullToRefreshListView.OnRefreshListener;
import com.mobclick.android.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MySubscribeActivity extends Activity {

	/**
	 * Key under which IKnow.mSystemConfig keeps the last successful refresh time, read when
	 * building the "更新于" label.
	 */
	private final String TAG = MySubscribeActivity.class.getSimpleName();
	
	private User mUser;
	
	protected LocalDataTask mLocalDataTask;
	
	protected PullToRefreshListView mListView;
	
	protected QingBoAdapter mAdapter;
	
	protected Button mGetMoreButton;
	
	protected View mListViewFooter;
	
	/**
	 * Shared by refreshData and doNeedMore, so a refresh and a load-more never run at the same
	 * time.
	 */
	protected CommonTask.QingboTask mTask;
	
	protected int mLocalOffset = 0;
	
	/**
	 * Formats the time stored after a successful refresh; the same string is shown on the list and
	 * read back on later launches.
	 */
	protected SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
	
	protected String mAuthorID;
	
	private FrameLayout mIntroduceLayout;
	
	protected Button mManagerTagButton;
	
	private Button mGetTagButton;
	
	private View mListViewHeader;
	
	/**
	 * Attached to both the header's manage button and the introduction panel's button, so either
	 * one opens FlagActivity.
	 */
	private OnClickListener ManagerTagButtonClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MySubscribeActivity.this, FlagActivity.class);
			startActivity(intent);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mAdapter = new QingBoAdapter(this, getLayoutInflater());
		mAdapter.setShowTagView(true);
		// Must come before getLocalData, which calls prepareForRefresh on the list created here.
		initView();
		
		// The local load runs before onResume sets the user.
		mUser = IKnow.mIKnowDataBase.getUser();
		getLocalData();
	}
	
	@Override
	protected void onResume() {
		mUser = IKnow.mIKnowDataBase.getUser();
		// The list and manage button show only when a user exists and has subscribed tags;
		// otherwise the introduction panel takes their place.
		if (mUser != null && IKnow.mIKnowDataBase.haveSubscribeTag(mUser.getUID())) {
			mIntroduceLayout.setVisibility(View.GONE);
			mManagerTagButton.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.VISIBLE);
		} else {
			mIntroduceLayout.setVisibility(View.VISIBLE);
			mManagerTagButton.setVisibility(View.GONE);
			mListView.setVisibility(View.GONE);
		}
		MobclickAgent.onResume(this); // stat
		// 10 * 60 * 1000 = 600000 ms, so a return within ten minutes counts as the same analytics
		// session.
		MobclickAgent.setSessionContinueMillis(10 * 60 * 1000);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		// While paused, doNeedMore returns early and refreshData falls back to the introduction
		// panel, until onResume reads the user again.
		mUser = null;
		MobclickAgent.onPause(this); // stat
		super.onPause();
	}
	
	@Override
	public boolean onSearchRequested() {
		// Inside a tab host, the search request goes to the parent so the host's search handling
		// applies.
		if (getParent() instanceof TabActivity)
			return getParent().onSearchRequested();
		return super.onSearchRequested();
	}



	public void onTabClick()
	{
		// Position 1 rather than 0 is used; the item click handler also treats the first two
		// positions as non-item rows.
		mListView.setSelection(1);
	}


	@Override
	protected void onDestroy() {
		mUser = null;
		mAdapter.clearQingBoList();
		super.onDestroy();
	}

	private void initView() {
		setContentView(R.layout.my_subscribe_activity);
		mListView = (PullToRefreshListView)findViewById(R.id.qingbo_list);
		mListView.setOnRefreshListener(ListViewRefreshListener);
		
		// The header is added before setupListViewFooter calls setAdapter, since older ListView
		// versions reject headers added after an adapter is set.
		mListViewHeader = getLayoutInflater().inflate(R.layout.my_subscribe_header_view, null);
		mManagerTagButton = (Button) mListViewHeader.findViewById(R.id.button_manager_tag);
		mManagerTagButton.setOnClickListener(ManagerTagButtonClickListener);
		mListView.addHeaderView(mListViewHeader);
			
		setupListViewFooter();
		
		mGetTagButton = (Button) findViewById(R.id.button_get_tag);
		mGetTagButton.setOnClickListener(ManagerTagButtonClickListener);
		
		mIntroduceLayout = (FrameLayout)findViewById(R.id.layout_introduce);
	}
	
	private void getLocalData() {
		// A second call while a local load is still running does nothing, so duplicate rows are
		// not prepended.
		if (mLocalDataTask == null
				|| mLocalDataTask.getStatus() != Status.RUNNING) {
			mListView.prepareForRefresh();
			
			mLocalDataTask = new LocalDataTask();
			mLocalDataTask.setListener(mTaskListener);
			mLocalDataTask.execute();
		}
	}

	private void setupListViewFooter() {
		// Runs its body only once; later calls from mTaskListener find the footer already set and
		// do nothing.
		if (mListViewFooter == null) {
			mListViewFooter = getLayoutInflater().inflate(R.layout.new_list_footer, null);
			mGetMoreButton = (Button)mListViewFooter.findViewById(R.id.nead_more_button);
			mGetMoreButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
				   doNeedMore();
				}
			});
			
			mListView.addFooterView(mListViewFooter);
			mListView.setOnItemClickListener(listItemClickListener);
			mListView.setOnScrollListener(ListViewOnScrollListener);
			mListView.setAdapter(mAdapter);
			// The footer stays hidden until a task delivers a non-empty list.
			mListViewFooter.setVisibility(View.GONE);
		} 
		
	}

	private void doNeedMore() {
		// Does nothing while a refresh or another load-more holds mTask.
		if (mTask == null || mTask.getStatus() != Status.RUNNING) {
			if (mUser == null)
				return;
			
			mGetMoreButton.setText("正在载入数据...");
			mTask = new CommonTask.QingboTask();
			mTask.setListener(mGetMoreListener);
			mTask.setAdapter(mAdapter);
			List<SubscribeTag> tags = IKnow.mIKnowDataBase.getSubscribeTags(mUser.getUID());
			if (tags == null || tags.size() == 0)
				return;
			// Each tag name is followed by a comma, so tags "a" and "b" become "a,b,"; the same
			// format is built in refreshData and LocalDataTask.
			String tagString = "";
			for (SubscribeTag tag : tags) {
				tagString = tagString + tag.getTagName() + ",";
			}
			TaskParams p = new TaskParams();
			p.put("tags", tagString);
			// The offset is the number of rows already shown: with 20 rows loaded, offset 20 and
			// length 20 request rows 20 to 39.
			p.put("offset", mAdapter.getCount());
			p.put("length", 20);
			mTask.execute(p);
		}

	}

	private void refreshData() {
		// Without a user, the list is emptied, the pull header is reset, and the introduction
		// panel replaces the list.
		if (mUser == null) {
			mAdapter.clearQingBoList();
			mListView.onRefreshComplete();
			
			mIntroduceLayout.setVisibility(View.VISIBLE);
			mManagerTagButton.setVisibility(View.GONE);
			mListView.setVisibility(View.GONE);
			return;
		}
		
		List<SubscribeTag> tags = IKnow.mIKnowDataBase.getSubscribeTags(mUser.getUID());
		if (tags == null || tags.size() == 0) {
			mAdapter.clearQingBoList();
			mListView.onRefreshComplete();
			
			mIntroduceLayout.setVisibility(View.VISIBLE);
			mManagerTagButton.setVisibility(View.GONE);
			mListView.setVisibility(View.GONE);
			return;
		}
		String tagString = "";
		for (SubscribeTag tag : tags) {
			tagString = tagString + tag.getTagName() + ",";
		}
		if (mTask != null && mTask.getStatus() == Status.RUNNING) {
			return;
		} else {
			// The stored refresh time comes from an earlier successful QingboTask in
			// mTaskListener.onPostExecute.
			String date = IKnow.mSystemConfig.getString(TAG);
			
			mTask = new CommonTask.QingboTask();
	        mTask.setListener(mTaskListener);
	        mTask.setAdapter(mAdapter);
	        TaskParams p = new TaskParams();
	        // A refresh always starts from offset 0, and mTaskListener then replaces the shown
	        // rows with this page.
	        p.put("offset", 0);
	        p.put("length", 20);
	        p.put("tags", tagString);
	        if (!StringUtil.isEmpty(date))
	    		mListView.setLastUpdated("更新于" + date);
	        
	        mTask.execute(p);
		}

	}
	
	private void showNewQingboTips(int ncount) {
		// A tip appears only when a task returns zero items; any other count shows nothing.
		if (ncount == 0)
			Toast.makeText(this, "没有新内容，先逛逛其他的吧", Toast.LENGTH_SHORT).show();
	}
	
	private OnRefreshListener ListViewRefreshListener = new OnRefreshListener() {
		
		public void onRefresh() {
			refreshData();
		}
	}; 
	
	private OnItemClickListener listItemClickListener = new OnItemClickListener() {

		public void onItemClick(AdapterView<?> arg0, View view, int position,
				long id) {
			// 减去列表顶部的 header 位置
			QingBo qingbo = mAdapter.getItem(position - 2);
			if (qingbo != null) {
				Intent itent = new Intent(MySubscribeActivity.this, PageActivity.class);
				itent.putExtra("item", qingbo);
				startActivity(itent);
			}
		}

	};
	
	private AbsListView.OnScrollListener ListViewOnScrollListener = new AbsListView.OnScrollListener() {

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

		// Idle hands the list to the adapter's scrollIdle; a fling or touch scroll marks the
		// adapter as scrolling.
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case OnScrollListener.SCROLL_STATE_IDLE:
				mAdapter.scrollIdle(view);
				break;
			case OnScrollListener.SCROLL_STATE_FLING:
				mAdapter.setScrolling(true);
				break;
			case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				mAdapter.setScrolling(true);
				break;
			}
		}

	};
	
	/**
	 * Handles load-more tasks only: each page is appended after the existing rows, and the button
	 * label is restored afterwards.
	 */
	protected TaskListener mGetMoreListener = new TaskAdapter() {

		@Override
		public String getName() {
			return "getMore";
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void onProgressUpdate(GenericTask task, Object param) {
			if (task instanceof CommonTask.QingboTask) {
				List<QingBo> qingboList = (List<QingBo>) param;
				mAdapter.addQingboAtFoot(qingboList);
				showNewQingboTips(qingboList.size());
			}
		}
		
		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			super.onPostExecute(task, result);
			mGetMoreButton.setText("更多");
			mAdapter.notifyDataSetChanged();
		}
		
	};
	
	/**
	 * Serves both LocalDataTask and the refresh QingboTask, which it tells apart with instanceof
	 * checks.
	 */
	protected TaskListener mTaskListener = new TaskAdapter() {

		@Override
		public String getName() {
			return "QingboTask";
		}
		
		@Override
		public void onCancelled(GenericTask task) {
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void onProgressUpdate(GenericTask task, Object param) {
			// Local results are put above any existing rows, and the footer appears once at least
			// one row arrives.
			if (task instanceof LocalDataTask) {
				List<QingBo> qingboList = (List<QingBo>) param;
				if (qingboList != null && qingboList.size() > 0)
					mListViewFooter.setVisibility(View.VISIBLE);
				mAdapter.addQingboAtHead(qingboList);
			} else if (task instanceof CommonTask.QingboTask) {
				List<QingBo> qingboList = (List<QingBo>) param;
				if (qingboList != null && qingboList.size() > 0)
					mListViewFooter.setVisibility(View.VISIBLE);
				// The fresh page replaces the rows shown.
				mAdapter.clearQingboList(0, mAdapter.getCount());
				mAdapter.addQingboAtHead(qingboList);
				showNewQingboTips(qingboList.size());
			}
		}
		
		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			// After the local load ends, whatever its result, the shown time is restored and a
			// network refresh is started.
			if (task instanceof LocalDataTask) {
				mListView.onRefreshComplete();
				String date = IKnow.mSystemConfig.getString(TAG);
				if (!StringUtil.isEmpty(date))
		    		mListView.setLastUpdated("更新于" + date);	
		        
		        mListView.prepareForRefresh();
				mListView.onRefresh();
			}
			// Only a successful refresh saves a new time; a failed one leaves the earlier time in
			// place.
			if (task instanceof CommonTask.QingboTask && result == TaskResult.OK) {
				String date = mDateFormat.format(new Date(System.currentTimeMillis()));
				IKnow.mSystemConfig.setString(TAG, date);
				
				mListView.setLastUpdated("更新于" + date);	
			}
			
			// With at least one row, the footer setup is ensured; for both task kinds the header
			// is then reset.
			if (mAdapter.getCount() > 0)
				setupListViewFooter();
			mAdapter.notifyDataSetChanged();
			mListView.onRefreshComplete();
		}

	};
	
	// Local Database
	private class LocalDataTask extends GenericTask {
		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			// Reads mUser on the background thread; with no user or no tags it returns OK without
			// publishing, so the list is left as it is.
			if (mUser == null)
				return TaskResult.OK;
			
			List<SubscribeTag> tags = IKnow.mIKnowDataBase.getSubscribeTags(mUser.getUID());
			if (tags == null || tags.size() == 0)
				return TaskResult.OK;
			String tagString = "";
			for (SubscribeTag tag : tags) {
				tagString = tagString + tag.getTagName() + ",";
			}
			try {
				// Asks for the first 20 items (offset 0) for the joined tags and passes them to
				// mTaskListener.onProgressUpdate.
				List<QingBo> qingboList = IKnow.mApi.getQingboListByTagLocal(tagString, 0, 20);
				publishProgress(qingboList);
			} catch (HttpException e) {
				// A failed fetch publishes nothing, but onPostExecute still starts the network
				// refresh.
				return TaskResult.FAILED;
			}

			return TaskResult.OK;
		}
	}
}
