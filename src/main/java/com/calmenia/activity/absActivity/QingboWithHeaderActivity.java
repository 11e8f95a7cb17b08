/*
 * Base for pull-to-refresh lists of QingBo items under a toolbar with back and action buttons.
 * Loading has two stages. getLocolData runs LocalDataTask, which calls subclass doGetLocolData in
 * the background and adds the rows at the head. When that task finishes, mTaskListener restores
 * the last-update time stored under TAG and starts a list refresh. The list's refresh callback
 * calls subclass refreshData. Results from a CommonTask.QingboTask reported to mTaskListener
 * replace the rows and save a new time, while mGetMoreListener appends further pages at the foot.
 * Subclasses set mTitle in initToolBarText and supply the buttons' actions and the data sources.
 */
package com.calmenia.activity.absActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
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
import com.calmenia.util.Loger;
import com.calmenia.util.StringUtil;
import com.calmenia.view.widget.PullToRefreshListView;
import com.mobclick.android.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

abstract public class QingboWithHeaderActivity extends Activity {
	protected QingBoAdapter mAdapter;
	protected CommonTask.QingboTask mTask;
	protected LocalDataTask mLocalDataTask;
	protected Button mBackButton;
	protected Button mActionButton;
	protected TextView mTitleText;
	protected ProgressBar mProgressBar;
	protected String mTitle;
	protected int PAGE_TYPE;
	/**
	 * TAG serves both as the log tag and as the config key for the last-update time.
	 */
	protected String TAG;
	protected String mAuthorID;
	protected PullToRefreshListView mListView;
	protected View mListViewFooter;
	protected Button mGetMoreButton;
	protected final int MAX_QINGBO_STEP = 20;
	protected int mLocalOffset = 0;
	/**
	 * Formats the time that is saved under TAG and shown after "更新于".
	 */
	protected SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The adapter must exist before initView, which attaches it to the list view.
		mAdapter = new QingBoAdapter(this, getLayoutInflater());
		initView();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		MobclickAgent.setSessionContinueMillis(10 * 60 * 1000);
		super.onResume();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mTask != null) {
			// The server task is cancelled here before the adapter list is cleared.
			mTask.cancel(true);
		}
		// The local task is cancelled as well, before the adapter's rows are cleared.
		if (mLocalDataTask != null) {
			mLocalDataTask.cancel(true);
		}
		mAdapter.clearQingBoList();
		super.onDestroy();
	}

	private View.OnClickListener BackButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			onBackButtonClickListener();
		}
	};

	abstract protected void onBackButtonClickListener();

	private View.OnClickListener ActionButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			onActionButtonClickListener();
		}
	};

	abstract protected void onActionButtonClickListener();

	private AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Clicked positions are treated as one ahead of adapter indexes, so position 1 opens
			// adapter item 0 in PageActivity under the extra "item".
			QingBo qingbo = mAdapter.getItem(position - 1);
			if (qingbo != null) {
				Intent itent = new Intent(QingboWithHeaderActivity.this,
						PageActivity.class);
				itent.putExtra("item", qingbo);
				startActivity(itent);
			}
		}
	};

	private PullToRefreshListView.OnRefreshListener ListViewRefreshListener = new PullToRefreshListView.OnRefreshListener() {

		@Override
		public void onRefresh() {
			refreshData();
		}
	};

	abstract protected void refreshData();

	protected int getCurrentListLength() {
		return mAdapter.getCount();
	}

	private AbsListView.OnScrollListener ListViewOnScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Touch scrolling and flinging both mark the adapter as scrolling. Only the idle state
			// calls scrollIdle with the list, which tells the adapter that movement has stopped.
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				mAdapter.scrollIdle(view);
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				mAdapter.setScrolling(true);
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				mAdapter.setScrolling(true);
				break;
			default:
				break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};

	private void initView() {
		setContentView(R.layout.qingbo_list_with_header);

		mListView = (PullToRefreshListView) findViewById(R.id.qingbo_list);
		mListView.setOnRefreshListener(ListViewRefreshListener);
		mListView.setOnItemClickListener(listItemClickListener);
		mListView.setOnScrollListener(ListViewOnScrollListener);
		// The footer is added before setAdapter, because older Android ListView accepts footer
		// views only before an adapter is set.
		setupListViewFooter();
		mListView.setAdapter(mAdapter);

		mBackButton = (Button) findViewById(R.id.button_back);
		mBackButton.setOnClickListener(BackButtonClickListener);
		mActionButton = (Button) findViewById(R.id.button_action);
		mActionButton.setOnClickListener(ActionButtonClickListener);
		mTitleText = (TextView) findViewById(R.id.tool_bar_text);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		initToolBarText();
		// initToolBarText runs first so the subclass can set mTitle before it is shown.
		mTitleText.setText(mTitle);
	}

	abstract protected void initToolBarText();

	private void setupListViewFooter() {
		mListViewFooter = getLayoutInflater().inflate(R.layout.new_list_footer,
				null);
		mGetMoreButton = (Button) mListViewFooter
				.findViewById(R.id.nead_more_button);
		mGetMoreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doNeedMore();
			}
		});
		mListView.addFooterView(mListViewFooter);
		// The footer stays hidden until a load returns a non-empty list.
		mListViewFooter.setVisibility(View.GONE);
	}

	abstract protected void doNeedMore();

	protected void getLocolData() {
		// A new local load starts only when no LocalDataTask is RUNNING; a finished task is
		// replaced by a new instance, since an AsyncTask runs only once.
		if (mLocalDataTask == null
				|| mLocalDataTask.getStatus() != AsyncTask.Status.RUNNING) {
			mListView.prepareForRefresh();
			mLocalDataTask = new LocalDataTask();
			mLocalDataTask.setListener(mTaskListener);
			mLocalDataTask.execute();
		}
	}

	protected TaskListener mGetMoreListener = new TaskAdapter() {

		@Override
		public String getName() {
			return "getMore";
		}

		@Override
		public void onProgressUpdate(GenericTask task, Object param) {
			// Only QingboTask progress is handled. Each page is appended at the foot, and an empty
			// page shows the "no new content" toast.
			if (task instanceof CommonTask.QingboTask) {
				List<QingBo> qingboList = (List<QingBo>) param;
				mAdapter.addQingboAtFoot(qingboList);
				showNewQingboTips(qingboList.size());
			}
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			super.onPostExecute(task, result);
			// Whatever the result, the button text goes back to "更多", the refresh header completes
			// and the adapter is redrawn.
			mGetMoreButton.setText("更多");
			mListView.onRefreshComplete();
			mAdapter.notifyDataSetChanged();
		}
	};

	abstract protected void getServerData();

	protected TaskListener mTaskListener = new TaskAdapter() {

		@Override
		public String getName() {
			return "QingboTask";
		}

		@Override
		public void onProgressUpdate(GenericTask task, Object param) {
			// Local data is added at the head without clearing. Server data replaces the rows
			// shown.
			if (task instanceof LocalDataTask) {
				List<QingBo> qingboList = (List<QingBo>) param;
				if (qingboList != null && qingboList.size() > 0) {
					mListViewFooter.setVisibility(View.VISIBLE);
				}
				mAdapter.addQingboAtHead(qingboList);
			} else if (task instanceof CommonTask.QingboTask) {
				List<QingBo> qingboList = (List<QingBo>) param;
				// Clearing from 0 to the current count empties the list before the server rows are
				// added at the head.
				mAdapter.clearQingboList(0, mAdapter.getCount());
				mAdapter.addQingboAtHead(qingboList);
				if (qingboList != null && qingboList.size() > 0) {
					mListViewFooter.setVisibility(View.VISIBLE);
				}
				showNewQingboTips(qingboList.size());
			}
		}

		@Override
		public void onCancelled(GenericTask task) {
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {

			// After a local load, the header completes and shows the stored update time if there
			// is one. prepareForRefresh and onRefresh are then called on the list, which begins
			// the next refresh.
			if (task instanceof LocalDataTask) {
				mListView.onRefreshComplete();
				String date = IKnow.mSystemConfig.getString(TAG);
				if (!StringUtil.isEmpty(date)) {
					mListView.setLastUpdated("更新于" + date);
				}
				mListView.prepareForRefresh();
				mListView.onRefresh();
			} else {
				// The time is saved only on OK, so a failed server load keeps the previous "更新于"
				// text, but the list is still redrawn and the refresh completed.
				if (result == TaskResult.OK) {
					String date = mDateFormat.format(new Date(System
							.currentTimeMillis()));
					IKnow.mSystemConfig.setString(TAG, date);
					mListView.setLastUpdated("更新于" + date);
				}
				mAdapter.notifyDataSetChanged();
				mListView.onRefreshComplete();
			}
		}

	};

	private void showNewQingboTips(int ncount) {
		// The toast appears only when a load returns zero items.
		if (ncount == 0) {
			Toast.makeText(this, "没有新内容，先逛逛其他的吧", Toast.LENGTH_SHORT).show();
		}
	}

	abstract protected List<QingBo> doGetLocolData();

	private class LocalDataTask extends GenericTask {

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			// A null list publishes nothing, and the task always returns OK, so the local branch
			// of onPostExecute still starts the refresh.
			List<QingBo> qingboList = doGetLocolData();
			if (qingboList != null) {
				Loger.i(TAG, "get local data " + String.valueOf(qingboList.size()));
				publishProgress(qingboList);
			}
			return TaskResult.OK;
		}

	}

}
