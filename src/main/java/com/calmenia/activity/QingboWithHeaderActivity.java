/*
 * Abstract base for screens that show a pull-to-refresh list of QingBo items under a toolbar, with
 * a "more" footer for paging. Subclasses supply the title, button actions and the local, server
 * and paging loads. getLocolData runs LocalDataTask, whose list is prepended through
 * mTaskListener; when it finishes, the saved update time is shown and the list view's onRefresh is
 * called. Results from CommonTask.QingboTask replace the head of the adapter and store a new
 * timestamp in IKnow.mSystemConfig under TAG, while mGetMoreListener appends further pages at the
 * foot.
 */
package com.calmenia.activity;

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

public abstract class QingboWithHeaderActivity extends Activity {
	/**
	 * Serves both as the log tag and as the mSystemConfig key for the last update time, so each
	 * subclass needs its own value.
	 */
	protected String TAG;
	protected final int MAX_QINGBO_STEP = 20;
	protected int mLocalOffset = 0;

	protected PullToRefreshListView mListView;

	protected Button mBackButton, mActionButton, mGetMoreButton;

	protected TextView mTitleText;

	protected ProgressBar mProgressBar;

	protected SimpleDateFormat mDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	protected QingBoAdapter mAdapter;
	protected CommonTask.QingboTask mTask;

	protected int PAGE_TYPE;
	protected String mTitle;
	protected String mAuthorID;

	protected View mListViewFooter;

	protected LocalDataTask mLocalDataTask;

	/**
	 * 行为监听事件
	 */
	private View.OnClickListener BackButtonClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			onBackButtonClickListener();
		}
	};

	abstract void onBackButtonClickListener();

	private View.OnClickListener ActionButtonClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			onActionButtonClickListener();
		}
	};

	abstract void onActionButtonClickListener();

	abstract void initToolBarText();

	private AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// List positions run one ahead of adapter indices; rows for which the adapter returns
			// no item are ignored.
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

		public void onRefresh() {
			refreshData();
		}
	};

	abstract void refreshData();

	private void setupListViewFooter() {
		mListViewFooter = getLayoutInflater().inflate(R.layout.new_list_footer,
				null);
		mGetMoreButton = (Button) mListViewFooter
				.findViewById(R.id.nead_more_button);
		mGetMoreButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				doNeedMore();
			}
		});
		// Added before initView calls setAdapter, which older Android list views require for
		// footers. It stays hidden until a load delivers at least one item.
		mListView.addFooterView(mListViewFooter);

		mListViewFooter.setVisibility(View.GONE);
	}

	abstract void doNeedMore();

	abstract void getServerData();

	protected void getLocolData() {
		// Only one local load runs at a time; a call while one is running does nothing.
		if (mLocalDataTask == null
				|| mLocalDataTask.getStatus() != AsyncTask.Status.RUNNING) {
			mListView.prepareForRefresh();
			mLocalDataTask = new LocalDataTask();
			mLocalDataTask.setListener(mTaskListener);
			mLocalDataTask.execute();
		}
	}

	private class LocalDataTask extends GenericTask {
		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			List<QingBo> qingboList = doGetLocolData();

			// A null local list publishes nothing but still returns OK, so the server refresh that
			// follows in onPostExecute still starts.
			if (qingboList != null) {
				Loger.i(TAG, "get local data " + String.valueOf(qingboList.size()));
				
				publishProgress(qingboList);
			}
			return TaskResult.OK;
		}
	}

	abstract List<QingBo> doGetLocolData();

	/**
	 * 执行事件操作
	 */
	protected TaskListener mTaskListener = new TaskAdapter() {
		@Override
		public String getName() {
			return "QingboTask";
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if(task instanceof LocalDataTask){
				mListView.onRefreshComplete();
				
				// Shows the time stored by the last successful server load before the new refresh
				// begins.
				String date = IKnow.mSystemConfig
						.getString(TAG);
				
				if (!StringUtil.isEmpty(date))
					mListView.setLastUpdated("更新于" + date);
				
				mListView.prepareForRefresh();
				mListView.onRefresh();
				
			}else{
				// Only a successful server load records a new time; the adapter is redrawn and the
				// refresh ends either way.
				if (result == TaskResult.OK) {
					String date = mDateFormat
							.format(new Date(System.currentTimeMillis()));

					IKnow.mSystemConfig.setString(TAG, date);

					mListView.setLastUpdated("更新于" + date);
				}

				mAdapter.notifyDataSetChanged();

				mListView.onRefreshComplete();
			}
		}

		@Override
		public void onProgressUpdate(GenericTask task, Object param) {
			if(task instanceof LocalDataTask){
				List<QingBo> qingboList = (List<QingBo>) param;
			
				if (qingboList != null && qingboList.size() > 0)
					mListViewFooter.setVisibility(View.VISIBLE);
				
				mAdapter.addQingboAtHead(qingboList);
			}else if(task instanceof CommonTask.QingboTask){
				List<QingBo> qingboList = (List<QingBo>) param;
				// Drops as many head items as arrived, then prepends the new ones: with 20 items
				// shown and 5 received, the first 5 go and the 5 new ones take their place,
				// leaving 20.
				mAdapter.clearQingboList(0, qingboList.size());
				mAdapter.addQingboAtHead(qingboList);

				if (qingboList != null && qingboList.size() > 0)
					mListViewFooter.setVisibility(View.VISIBLE);

				showNewQingboTips(qingboList.size());
			}
		}

		@Override
		public void onCancelled(GenericTask task) {
		}
	};

	protected TaskListener mGetMoreListener = new TaskAdapter() {

		@Override
		public String getName() {
			return "getMore";
		}

		@Override
		public void onProgressUpdate(GenericTask task, Object param) {
			if (task instanceof CommonTask.QingboTask) {
				List<QingBo> qingboList = (List<QingBo>) param;

				// Pages from the "more" button go to the end of the list, and an empty page shows
				// the no-new-content toast.
				mAdapter.addQingboAtFoot(qingboList);
				showNewQingboTips(qingboList.size());
			}
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			super.onPostExecute(task, result);

			// Puts the footer button label back to its plain text once the page load ends.
			mGetMoreButton.setText("更多");
			mListView.onRefreshComplete();

			mAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * 没有新内容时显示提示
	 */
	private void showNewQingboTips(int ncount) {
		if (ncount == 0) {
			Toast.makeText(QingboWithHeaderActivity.this, "没有新内容，先逛逛其他的吧",
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, which initView calls next.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mAdapter = new QingBoAdapter(this, getLayoutInflater());

		initView();
	}

	protected int getCurrentListLength() {
		return mAdapter.getCount();
	}

	private void initView() {
		setContentView(R.layout.qingbo_list_with_header);

		mListView = (PullToRefreshListView) findViewById(R.id.qingbo_list);
		mListView.setOnRefreshListener(ListViewRefreshListener);
		mListView.setOnItemClickListener(listItemClickListener);

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// Tells the adapter when scrolling stops or starts, so it can treat visible
					// rows differently while the list moves.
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

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		setupListViewFooter();

		mListView.setAdapter(mAdapter);

		mBackButton = (Button) findViewById(R.id.button_back);
		mBackButton.setOnClickListener(BackButtonClickListener);

		mActionButton = (Button) findViewById(R.id.button_action);
		mActionButton.setOnClickListener(ActionButtonClickListener);

		mTitleText = (TextView) findViewById(R.id.tool_bar_text);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

		// Subclasses set mTitle in initToolBarText, so it must run before the title text is
		// applied.
		initToolBarText();

		mTitleText.setText(mTitle);
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		// 1000 * 60 * 10 = 600000 ms, so returning within ten minutes continues the same analytics
		// session.
		MobclickAgent.setSessionContinueMillis(1000 * 60 * 10);

		super.onResume();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The server task and the local load are cancelled here.
		if (mTask != null)
			mTask.cancel(true);
		if (mLocalDataTask != null)
			mLocalDataTask.cancel(true);
		// Empties the adapter's list once both tasks have been cancelled.
		mAdapter.clearQingBoList();
		super.onDestroy();
	}
}
