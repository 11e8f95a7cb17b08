/*
 * Shows a pull-to-refresh list of QingBo items that is first filled from local data and then from
 * the server; subclasses supply the data sources. getLocolData starts a background LocalDataTask
 * whose list goes to the head of the adapter. When that task finishes, mTaskListener closes the
 * refresh, shows the saved "last updated" time stored under TAG, and calls the list's onRefresh
 * again. Server results reported to mTaskListener replace all rows and store a new timestamp under
 * TAG. A footer button calls doNeedMore, and mGetMoreListener appends those results at the foot.
 */
package com.calmenia.activity.absActivity;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.calmenia.IKnow;
import com.calmenia.R;
import com.calmenia.activity.PageActivity;
import com.calmenia.data.QingBo;
import com.calmenia.task.CommonTask;
import com.calmenia.task.GenericTask;
import com.calmenia.task.TaskAdapter;
import com.calmenia.task.TaskListener;
import com.calmenia.task.TaskParams;
import com.calmenia.task.TaskResult;
import com.calmenia.ui.model.QingBoAdapter;
import com.calmenia.util.StringUtil;
import com.calmenia.view.widget.PullToRefreshListView;
import com.mobclick.android.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public abstract class QingboWithNoHeaderActivity extends Activity {
	protected final int MAX_QINGBO_STEP = 20;

	protected QingBoAdapter mAdapter;
	protected PullToRefreshListView mListView;	
	protected LocalDataTask mLocalDataTask;
	protected CommonTask.QingboTask mTask;
	protected String TAG;
	protected int PAGE_TYPE;

	protected Button mGetMoreButton;
	protected View mListViewFooter;

	/**
	 * Set by LocalDataTask to the number of rows the adapter will hold once the local list is
	 * added.
	 */
	protected int mLocalOffset = 0;
	protected String mAuthorID;

	/**
	 * Layout resource id chosen by a subclass; 0 means the default qingbo_list layout.
	 */
	public int view = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		
		mAdapter = new QingBoAdapter(this, getLayoutInflater());
		initView();
	
	}

	@Override
	protected void onResume() {
		super.onResume();

		MobclickAgent.onResume(this);
		MobclickAgent.setSessionContinueMillis(1000 * 60 * 10);
	}

	@Override
	protected void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// The running task is cancelled before the adapter is cleared, so no late result lands on
		// a list that is being torn down.
		if (mTask != null) {
			mTask.cancel(true);
		}
		mAdapter.clearQingBoList();

		super.onDestroy();
	}

    @Override
    public boolean onSearchRequested() {

        // When this screen is hosted inside a TabActivity, the search request goes to the tab host
        // instead.
        if (getParent() instanceof TabActivity) {
            return getParent().onSearchRequested();
        }

        return super.onSearchRequested();

    }
	/**
	 * Index 1 matches the one-row offset used by the item click listener, which maps position p to
	 * adapter item p - 1.
	 */
	public void onTabClick() {
		mListView.setSelection(1);
	}

	protected int getCurrentListLength() {
		return mAdapter.getCount();
	}	
	
	private AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// List position 0 is not an adapter item, so position 3, for example, opens adapter
			// item 2.
			QingBo qingbo = mAdapter.getItem(position - 1);
			if (qingbo != null) {
				Intent itent = new Intent(QingboWithNoHeaderActivity.this, PageActivity.class);
				itent.putExtra("item",qingbo);
				startActivity(itent);
			}
			
		}
	};
	
	
	/**
	 * Only takes effect if called before onCreate reaches initView, because the content view is
	 * set just once.
	 */
	public void addView(int view){
    	this.view = view;
    }
	
	public int getView(){
		return view;
	}
	/**
	 * setContentView runs after requestWindowFeature in onCreate, which the platform requires; the
	 * listeners are attached only after the list view has been found.
	 */
	private void initView() {
		
		if(getView() != 0){
    	    setContentView(getView());
    	}else{
    		setContentView(R.layout.qingbo_list);
    	}
		mListView = (PullToRefreshListView) findViewById(R.id.qingbo_list);
		mListView.setOnRefreshListener(ListViewRefreshListener);
		mListView.setOnItemClickListener(listItemClickListener);
		mListView.setOnScrollListener(ListViewOnScrollListener);
		setupListViewFooter();
	}

	private void setupListViewFooter() {
		mListViewFooter = getLayoutInflater().inflate(R.layout.new_list_footer, null);		
		mGetMoreButton = (Button) mListViewFooter.findViewById(R.id.nead_more_button);
		mGetMoreButton.setVisibility(View.VISIBLE);
		mGetMoreButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doNeedMore();
			}
		});
		
		// The footer is added before setAdapter, which older platform versions require; it stays
		// hidden until a non-empty list arrives.
		mListView.addFooterView(mListViewFooter);
		mListView.setAdapter(mAdapter);
		mListViewFooter.setVisibility(View.GONE);
	}

	private PullToRefreshListView.OnRefreshListener ListViewRefreshListener = new PullToRefreshListView.OnRefreshListener() {
		@Override
		public void onRefresh() {
			refreshData();
		}
	};

	private AbsListView.OnScrollListener ListViewOnScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			// Only idle ends the adapter's scrolling mode.
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				mAdapter.scrollIdle(view);
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				mAdapter.setScrolling(true);
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				mAdapter.setScrolling(true);
				break;
			}
		}
	};

	protected abstract void doNeedMore();
	
	protected abstract void refreshData();	

	protected abstract List<QingBo> doGetLocolData();
	
	/**
	 * A new local load starts only if no LocalDataTask is running, so repeated calls while loading
	 * are ignored.
	 */
	protected void getLocolData(){
		if (mLocalDataTask == null || mLocalDataTask.getStatus() != AsyncTask.Status.RUNNING) {
			mListView.prepareForRefresh();
			mLocalDataTask = new LocalDataTask();
			mLocalDataTask.setListener(mTaskListener);
			mLocalDataTask.execute();
		}
	}
	protected abstract void getServerData();
	
	/**
	 * Handles paging: each page is appended at the foot, an empty page shows a toast, and the
	 * button label is reset whether the task succeeded or failed.
	 */
	protected TaskListener mGetMoreListener = new TaskAdapter() {
		@Override
		public String getName() {
			return "getMore";
		}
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
			if (result != TaskResult.OK) {
				Toast.makeText(QingboWithNoHeaderActivity.this, mTask.getErrorMessage(), Toast.LENGTH_SHORT).show();
			}
			mGetMoreButton.setText("更多");
			mAdapter.notifyDataSetChanged();
		}
	};

	private void showNewQingboTips(int ncount) {
		if (ncount == 0) {
			Toast.makeText(QingboWithNoHeaderActivity.this, "没有新内容，先逛逛其他的吧", Toast.LENGTH_SHORT).show();
		}
	}

	protected SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Shared by the local task and the server task; the task's type decides which branch runs.
	 */
	protected TaskListener mTaskListener = new TaskAdapter() {

		@Override
		public String getName() {
			return "QingboTask";
		}

		@Override
		public void onProgressUpdate(GenericTask task, Object param) {
			// Local rows go on top of any existing rows, and the footer is shown only when at
			// least one row arrived.
			if (task instanceof LocalDataTask) {
				List<QingBo> qingboList = (List<QingBo>) param;
				if (qingboList != null && qingboList.size() > 0) {
					mListViewFooter.setVisibility(View.VISIBLE);
				}
				mAdapter.addQingboAtHead(qingboList);
			} else if (task instanceof CommonTask.QingboTask) {
				List<QingBo> qingboList = (List<QingBo>) param;
				// The refreshed page replaces the rows shown.
				mAdapter.clearQingboList(0, mAdapter.getCount());
				mAdapter.addQingboAtHead(qingboList);
				if (qingboList != null && qingboList.size() > 0) {
					mListViewFooter.setVisibility(View.VISIBLE);
				}
				showNewQingboTips(qingboList.size());
			}
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			// After the local load, the refresh is closed, the stored time under TAG is shown if
			// present, and a new refresh is started.
			if (task instanceof LocalDataTask) {
				mListView.onRefreshComplete();
				String lastUpdatedTime = IKnow.mSystemConfig.getString(TAG);
				if (!StringUtil.isEmpty(lastUpdatedTime)) {
					lastUpdatedTime = "更新于" + lastUpdatedTime;
					mListView.setLastUpdated(lastUpdatedTime);
				}
				mListView.prepareForRefresh();
				mListView.onRefresh();
			} else {
				// Any task that is not a LocalDataTask ends up here. On success the current time,
				// formatted as yyyy-MM-dd HH:mm:ss, is saved under TAG and shown.
				if (result == TaskResult.OK) {
					String date = mDateFormat.format(new Date(System.currentTimeMillis()));
					IKnow.mSystemConfig.setString(TAG, date);					
					mListView.setLastUpdated("更新于" + date);
				} else {
					Toast.makeText(QingboWithNoHeaderActivity.this, mTask.getErrorMessage(), Toast.LENGTH_SHORT).show();
				}
				mAdapter.notifyDataSetChanged();
				mListView.onRefreshComplete();
			}

		}

		@Override
		public void onCancelled(GenericTask task) {
		}
	};
	
	/**
	 * Runs the subclass's doGetLocolData off the UI thread and hands the list, which may be null,
	 * to onProgressUpdate through publishProgress.
	 */
	private class LocalDataTask extends GenericTask {
		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			List<QingBo> qingboList = doGetLocolData();
			if (qingboList != null) {
				// For example, with 10 rows already shown and 20 loaded, the offset becomes 30.
				mLocalOffset = mAdapter.getCount() + qingboList.size();
			}

			publishProgress(qingboList);
			return TaskResult.OK;				
		}
	}
	
}
