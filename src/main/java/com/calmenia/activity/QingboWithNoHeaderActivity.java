/*
 * Shows a pull-to-refresh list of QingBo items for subclasses, which supply the data through the
 * abstract local load, server load, load-more and refresh hooks. getLocolData runs LocalDataTask,
 * which calls doGetLocolData off the UI thread and publishes the list; mTaskListener puts it at
 * the head of the adapter, then ends the refresh and shows the last update time stored under the
 * key TAG. Server results from a QingboTask replace the head of the list, and on success the
 * current time is saved under TAG. mGetMoreListener appends load-more pages below the list.
 */
package com.calmenia.activity;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.calmenia.IKnow;
import com.calmenia.R;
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
import com.calmenia.view.widget.PullToRefreshListView.OnRefreshListener;
import com.mobclick.android.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 获取更新信息列表抽象类
 */
public abstract class QingboWithNoHeaderActivity extends Activity {
	/**
	 * Page size for subclass requests; nothing in this class reads it.
	 */
	protected final int MAX_QINGBO_STEP = 20;
	/**
	 * Subclasses must set this, because it is the config key that stores the last-updated
	 * timestamp.
	 */
	protected String TAG;
	protected String mAuthorID;
	protected PullToRefreshListView mListView;
	// view foot
	protected View mListViewFooter;
	protected Button mGetMoreButton;
	protected QingBoAdapter mAdapter;
	// 本地数据获取
	protected LocalDataTask mLocalDataTask;
	// 获取青啵
	protected CommonTask.QingboTask mTask;
	/**
	 * Count of items on screen after the last local load: the adapter count plus the number of
	 * items loaded, set in LocalDataTask.
	 */
	protected int mLocalOffset = 0;
	protected int PAGE_TYPE;
	/**
	 * 子类生成的自己的view
	 */
	public int view = 0;
	/**
	 * list点击事件
	 */
	private OnItemClickListener listItemClickListener;
	protected SimpleDateFormat mDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, which initView calls just below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mAdapter = new QingBoAdapter(this, getLayoutInflater());
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		/** 使用umeng 统计接口 */
		MobclickAgent.onResume(this);
		MobclickAgent.setSessionContinueMillis(1000 * 60 * 10);
	}

	@Override
	protected void onPause() {
		super.onPause();
		/** 使用umeng 统计接口 */
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Stops any running server request so it does not publish into the adapter after the
		// activity is gone.
		if (mTask != null) {
			mTask.cancel(true);
		}
		mAdapter.clearQingBoList();// clear memory
		super.onDestroy();
	}

	public boolean onSearchRequested() {
		// When hosted in a tab container, the search request goes to the parent so the container
		// handles it.
		return (getParent() instanceof TabActivity) ? getParent()
				.onSearchRequested() : super.onSearchRequested();
	}

	public void onTabClick() {
		// List position 0 is not a data row, as the item click handler's position - 1 shows, so 1
		// jumps to the first item.
		mListView.setSelection(1);
	}

	protected int getCurrentListLength() {
		return mAdapter.getCount();
	}

	private OnRefreshListener ListViewRefreshListener = new OnRefreshListener() {
		@Override
		public void onRefresh() {
			refreshData();
		}
	};
	private OnScrollListener ListViewOnScrollListener = new OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case  OnScrollListener.SCROLL_STATE_IDLE:
				// Lets the adapter finish deferred work for the rows now in view once scrolling
				// stops.
				mAdapter.scrollIdle(view);
				break;
			 //正在滚动
			case  OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				mAdapter.setScrolling(true);
				break;
			 //手指做了抛的动作（手指离开屏幕前，用力滑了一下）
			case  OnScrollListener.SCROLL_STATE_FLING:
				mAdapter.setScrolling(true);
				break;
			}
			
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

	};

	// 增加子类生成的View
	public void addView(int view) {
		// Only takes effect if called before onCreate runs initView, because the layout is chosen
		// there.
		this.view = view;
	}

	public int getView() {
		return view;
	}

	// ===================================================================
	// 私有接口
	// ===================================================================

	private void initView() {
		// Zero means no subclass layout was given, so the default list layout is used. Any custom
		// layout must still contain the qingbo_list view.
		if (getView() != 0) {
			setContentView(getView());
		} else {
			setContentView(R.layout.qingbo_list);
		}
		mListView = (PullToRefreshListView) findViewById(R.id.qingbo_list);
		mListView.setOnRefreshListener(ListViewRefreshListener);
		listItemClickListener = new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Subtracts 1 to skip the list's top row. Tapping that row gives position 0, so
				// getItem(-1) is asked, and nothing opens when it returns null.
				QingBo qingbo = mAdapter.getItem(position - 1);
				if (qingbo != null) {
					Intent itent = new Intent(QingboWithNoHeaderActivity.this,
							PageActivity.class);
					itent.putExtra("item", qingbo);
					startActivity(itent);
				}
			}
		};
		mListView.setOnItemClickListener(listItemClickListener);
		mListView.setOnScrollListener(ListViewOnScrollListener);
		setupListViewFooter();
	}

	private void setupListViewFooter() {
		// Footer
		mListViewFooter = getLayoutInflater().inflate(
				R.layout.new_list_footer, null);
		mGetMoreButton = (Button) mListViewFooter
				.findViewById(R.id.nead_more_button);
		mGetMoreButton.setVisibility(View.VISIBLE);
		mGetMoreButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doNeedMore();
			}
		});
		// Add footer to ListView
		mListView.addFooterView(mListViewFooter);
		// The footer is added before setAdapter. It stays hidden until a load delivers at least
		// one item.
		mListView.setAdapter(mAdapter);
		mListViewFooter.setVisibility(View.GONE);
	}

	protected void getLocolData() {
		// Starts a new local load only when none is running, so repeated calls while loading do
		// nothing.
		if (mLocalDataTask == null
				|| mLocalDataTask.getStatus() != AsyncTask.Status.RUNNING) {
			mListView.prepareForRefresh();
			mLocalDataTask = new LocalDataTask();
			mLocalDataTask.setListener(mTaskListener);
			mLocalDataTask.execute();
		}
	}

	private void showNewQingboTips(int ncount) {
		// Only an empty result shows a toast; non-empty results are silent.
		if (ncount == 0) {
			Toast.makeText(this, "没有新内容，先逛逛其他的吧", Toast.LENGTH_SHORT).show();
		}
	}

	// ===================================================================
	// 抽象接口
	// ===================================================================
	/**
	 * 本地数据获取并显示
	 */
	abstract List<QingBo> doGetLocolData();

	/**
	 * 服务端获取数据
	 */
	abstract void getServerData();

	abstract void doNeedMore();

	/**
	 * 刷新数据操作
	 */
	abstract void refreshData();

	// ===================================================================
	// asyncTask
	// ===================================================================
	// 刷新更多
	protected TaskListener mGetMoreListener = new TaskAdapter() {
		@Override
		public String getName() {
			return "getMore";
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			super.onPostExecute(task, result);
			// Errors are shown with the message from mTask, the server request field.
			if (result != TaskResult.OK) {
				Toast.makeText(QingboWithNoHeaderActivity.this,
						mTask.getErrorMessage(), Toast.LENGTH_SHORT).show();
			}
			// Puts the footer button label back to "more" whether or not the request succeeded.
			mGetMoreButton.setText("更多");
			mAdapter.notifyDataSetChanged();
		}

		@Override
		public void onProgressUpdate(GenericTask task, Object param) {
			if (task instanceof CommonTask.QingboTask) {
				@SuppressWarnings("unchecked")
				List<QingBo> qingboList = (List<QingBo>) param;
				// Load-more pages go below the existing items; an empty page adds nothing and
				// shows the no-new-content toast.
				mAdapter.addQingboAtFoot(qingboList);
				showNewQingboTips(qingboList.size());
			}
		}
	};
	// 更新数据
	protected TaskListener mTaskListener = new TaskAdapter() {
		@Override
		public String getName() {
			return "QingboTask";
		}

		public void onPostExecute(GenericTask task, TaskResult result) {
			// After a local load the saved timestamp is shown, then a refresh is started again so
			// server data follows the local data.
			if (task instanceof LocalDataTask) {
				mListView.onRefreshComplete();
				// Reads the time saved by the last successful server refresh under this page's
				// key; empty means never refreshed.
				String oldDate = IKnow.mSystemConfig.getString(TAG);
				if (!StringUtil.isEmpty(oldDate)) {
					mListView.setLastUpdated("更新于" + oldDate);
				}
				 mListView.prepareForRefresh();
				 mListView.onRefresh();
			} else {
				if (result == TaskResult.OK) {
					String dateFormat = mDateFormat.format(new Date(
							System.currentTimeMillis()));
					// Only a successful server load advances the stored time. For example,
					// "2013-05-01 10:00:00" is saved under TAG and shown as the last-updated
					// label.
					IKnow.mSystemConfig.setString(TAG, dateFormat);
					mListView.setLastUpdated("更新于" + dateFormat);
				} else {
					Toast.makeText(QingboWithNoHeaderActivity.this,
							mTask.getErrorMessage(), Toast.LENGTH_SHORT).show();
				}
				mAdapter.notifyDataSetChanged();
				mListView.onRefreshComplete();
			}
		}

		// 本地列表获取完成更新UI
		public void onProgressUpdate(GenericTask task, Object param) {
			if (task instanceof LocalDataTask) {
				@SuppressWarnings("unchecked")
				List<QingBo> qingboList = (List<QingBo>) param;
				// The footer appears only when there is something to page past; an empty or null
				// local result leaves it hidden.
				if (qingboList != null && qingboList.size() > 0) {
					mListViewFooter.setVisibility(View.VISIBLE);
				}
				mAdapter.addQingboAtHead(qingboList);
			} else if (task instanceof CommonTask.QingboTask) {
				@SuppressWarnings("unchecked")
				List<QingBo> qingboList = (List<QingBo>) param;
				// Removes as many head items as the new batch holds, then adds the batch at the
				// head. Ten fresh items replace positions 0 to 9.
				mAdapter.clearQingboList(0, qingboList.size());
				mAdapter.addQingboAtHead(qingboList);
				if (qingboList != null && qingboList.size() > 0) {
					mListViewFooter.setVisibility(View.VISIBLE);
				}
				showNewQingboTips(qingboList.size());
			}
		}

		// 任务被取消
		public void onCancelled(GenericTask task) {
		}
	};

	/**
	 * 本地数据加载异步操作
	 */
	private class LocalDataTask extends GenericTask {
		// 读取本地数据操作开始
		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			List<QingBo> qingboList = doGetLocolData();
			if (qingboList != null) {
				// Runs before publishProgress adds the items, so it counts them ahead of time: 5
				// items already present plus 15 loaded gives 15 + 5 = 20.
				mLocalOffset = mAdapter.getCount() + qingboList.size();
			}
			// Hands the list to the listener on the UI thread; the list may be null.
			publishProgress(qingboList);
			return TaskResult.OK;
		}
	}

}
