/*
 * Searches QingBo posts on top of QingboWithNoHeaderActivity, taking the query from a system
 * ACTION_SEARCH intent or from the text box and button. Each new query clears the adapter and
 * starts a CommonTask.QingboTask for the first 20 results at offset 0. doNeedMore asks for the
 * next 20 starting at the current list length. mTask's status keeps to one search at a time, and
 * the button cancels a running one first.
 */
package com.calmenia.activity;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.calmenia.IKnow;
import com.calmenia.R;
import com.calmenia.activity.absActivity.QingboWithNoHeaderActivity;
import com.calmenia.data.QingBo;
import com.calmenia.task.CommonTask;
import com.calmenia.task.TaskParams;

import java.util.List;

public class SearchableActivity extends QingboWithNoHeaderActivity {
	private Context mContext = null;
	
	protected List<QingBo> cacheList = null;
	protected Button search = null;
	public  EditText searchResult = null;
	protected String query = null;
	public ProgressDialog pd = null;
	
	  @Override
	    public void onCreate(Bundle savedInstanceState) {
		  // Both are set ahead of super.onCreate, so anything the base class's onCreate reads from
		  // them already holds this screen's values.
		  TAG = "SearchableActivity";
		  addView(R.layout.iksearch);
	        super.onCreate(savedInstanceState);
	        mContext = this;
	        searchResult = (EditText) findViewById(R.id.iksearch_booleanview);
	        search = (Button) findViewById(R.id.button_search);
	        search.setOnClickListener(mOnClickListener);
	        // When launched by the system search, the query arrives as the SearchManager.QUERY
	        // extra and is searched at once.
	        if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
	            query = getIntent().getStringExtra(SearchManager.QUERY);
	            doMySearch(query);
	        }
	}

	@Override
	public void getServerData() {
		
	}


	@Override
	protected void onResume() {
		super.onResume();
	}

	/*
	 * 创建一个进度对话框
	 */
	protected ProgressDialog getProgressDialog() {
		// Created lazily and never reset, so every later call returns the same dialog.
		if (pd == null) {
			pd = ProgressDialog.show(mContext, "提示", "正在搜索,请稍等...");
		}
		return pd;
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String nextQuery = intent.getStringExtra(SearchManager.QUERY);
			// Repeating the current query does nothing; the reference check also covers both being
			// null.
			if (nextQuery == query || nextQuery.equals(query))
				return;
			query = nextQuery;

			// 清除原查询
			cacheList = null;
			mAdapter.clearQingBoList();
			mAdapter.notifyDataSetChanged();
			mListView.prepareForRefresh();
			mListViewFooter.setVisibility(View.GONE);
			doMySearch(query);
			searchResult.setText(query);
		}
	}

	public void doMySearch(String str) {
		// Offline, only a toast is shown and no task starts.
		if (!IKnow.IsNetAviable()) {
			Toast.makeText(mContext, mContext.getString(R.string.offline_error), Toast.LENGTH_SHORT).show();
		} else {
			mListView.prepareForRefresh();
			refreshData();
		}
	}

	public void onSubmitefailure(String errorMsg) {
		Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public List<QingBo> doGetLocolData() {
		return null;
	}



	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			// The box's text replaces the query even if unchanged, so pressing the button always
			// reruns the search.
			query = searchResult.getText().toString();

			mAdapter.clearQingBoList();
			mAdapter.notifyDataSetChanged();
			mListView.prepareForRefresh();
			mListViewFooter.setVisibility(View.GONE);
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchResult.getWindowToken(), 0);
			// A search still running for the words before is dropped, so this one starts and
			// the old rows don't fill the cleared list.
			if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
				mTask.cancel(true);
				mTask = null;
			}
			refreshData();
		
		}
	};

	@Override
	public void refreshData() {
		// Does nothing while a task runs; otherwise requests results 0 to 19 for the current
		// keyword through the shared listener.
		if (mTask == null
				|| mTask.getStatus() != AsyncTask.Status.RUNNING) {
			mTask = new CommonTask.QingboTask();
			mTask.setListener(mTaskListener);
			mTask.setAdapter(mAdapter);
			TaskParams p = new TaskParams();
			p.put("keyword", query);
			p.put("offset", 0);
			p.put("length", 20);
			mTask.execute(p);
		}
	}
	@Override
	public void doNeedMore() {
		if (mTask == null
				|| mTask.getStatus() != AsyncTask.Status.RUNNING) {
		
			// Uses mGetMoreListener instead of the refresh listener for the more-results task.
			mGetMoreButton.setText("正在载入数据...");
			mTask = new CommonTask.QingboTask();
			mTask.setListener(mGetMoreListener);
			mTask.setAdapter(mAdapter);
			TaskParams p = new TaskParams();
			p.put("keyword", query);
			// Pages by what is already shown: with 20 rows loaded, offset is 20 and the next 20
			// are fetched.
			p.put("offset", getCurrentListLength());
			p.put("length", 20);
			mTask.execute(p);
		}
	}
	
}
