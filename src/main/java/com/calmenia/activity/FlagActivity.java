/*
 * Lists all subscribable tags fetched by a background task and, for a signed-in user, also loads
 * the tags they follow from the local database. onCreate builds the view and starts the first
 * fetch. onResume rebuilds the adapter from the cached list and the stored subscriptions, and
 * onPause cancels a running fetch. The task listener swaps the progress bar and refresh button
 * around each fetch. A tap on a tag opens either the tag's posts or a child tag list, depending on
 * how many children it has.
 */
package com.calmenia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.calmenia.IKnow;
import com.calmenia.R;
import com.calmenia.User;
import com.calmenia.data.SubscribeTag;
import com.calmenia.task.GenericTask;
import com.calmenia.task.TaskAdapter;
import com.calmenia.task.TaskParams;
import com.calmenia.task.TaskResult;
import com.calmenia.ui.model.SubscribeTagAdapter;
import com.calmenia.util.Loger;
import com.calmenia.view.widget.MyListView;
import com.mobclick.android.MobclickAgent;

import java.util.List;

/**
 * 显示所有的tag标签
 */
public class FlagActivity extends Activity {
	
	private final String TAG ="FlagActivity";
	
	private Button mBackButton;
	protected SubscribeTagAdapter mTagAdapter;
	protected MyListView mListView;
	/**
	 * Written by FlagTask on its background thread and read on the UI thread in onPostExecute and
	 * onResume; it stays null until the first successful fetch.
	 */
	protected List<SubscribeTag> mTagList;
	protected User mUser;
	protected FlagTask mTask;
	protected Button refresh;
	protected ProgressBar pb;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		initView();
		getSubscribeTag();
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    // Re-read on every resume so that a sign-in or sign-out made on another screen changes
	    // which subscriptions are shown.
	    mUser = IKnow.mIKnowDataBase.getUser();
	    if(mTagAdapter!=null){
	    	mTagAdapter.clearTag();
	    	if(mUser!=null){
	    		mTagAdapter.setMySubscribeTagList(IKnow.mIKnowDataBase.getSubscribeTags(mUser.getUID()));
	    	}
	    	if(mTagList!=null){
		    	mTagAdapter.setTagList(mTagList);
	    	}
	    	mTagAdapter.notifyDataSetChanged();
	    	
	    	MobclickAgent.onResume(this);
	    	MobclickAgent.setSessionContinueMillis(10 * 60 * 1000);//10 minutes
	    }
	}
	
	@Override
	protected void onPause() {
		// Cancelling here makes the listener's onCancelled run instead of onPostExecute, which
		// restores the refresh button for the next visit.
		if(mTask!=null && mTask.getStatus()==AsyncTask.Status.RUNNING){
			mTask.cancel(true);
		}

		  MobclickAgent.onPause(this);
		  
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	}  
	
	protected void initView(){
		setContentView(R.layout.subscribe_tag_activity);
		mBackButton= (Button) findViewById(R.id.button_back);
		mTagAdapter = new SubscribeTagAdapter(getLayoutInflater());

		mListView = (MyListView) findViewById(R.id.tag_list);
		pb = (ProgressBar)findViewById(R.id.progressBar);
		refresh = (Button)findViewById(R.id.button_action);
		refresh.setText("刷新");
		mListView.setAdapter(mTagAdapter);
		mListView.setOnItemClickListener(listItemClickListener);
		mBackButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		refresh.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Hiding the bar first makes the GONE check in onPreExecute pass, so the bar
				// reappears and the refresh button hides for the new fetch.
				pb.setVisibility(View.GONE);
				getSubscribeTag();
			}
		});
	}
	
	protected void getSubscribeTag(){
		// Only one fetch runs at a time; a refresh tap while one is RUNNING is ignored.
		if (mTask == null || mTask.getStatus() != AsyncTask.Status.RUNNING) {
			mTask = new FlagTask();
			mTask.setListener(mListener);
			mTask.execute();
		}
	}

	private OnItemClickListener listItemClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			SubscribeTag tag = mTagAdapter.getItem(position);
			List<String> childList = tag.getChildList();
			Intent intent =new Intent();
			// A null or empty child list passes the tag itself. A single child is wrapped in a new
			// SubscribeTag and opened directly in TagQingboActivity.
			if(childList==null || childList.size()<=1){
				intent.setClass(FlagActivity.this, TagQingboActivity.class);
				if(childList!=null && childList.size()==1){
					intent.putExtra("tag", new SubscribeTag(childList.get(0),"1"));
				}else{
					intent.putExtra("tag", tag);
				}
			}else{
				// Two or more children open FlagItemChildActivity with the child names as a String
				// array under "child" and the parent name under "tag"; only this branch logs the
				// "tag_click" event.
				intent.setClass(FlagActivity.this, FlagItemChildActivity.class);
				intent.putExtra("child", childList.toArray(new String[]{}));
				intent.putExtra("tag", tag.getTagName());
				
		        MobclickAgent.onEvent(FlagActivity.this, "tag_click", tag.getTagName());
			}
			
			startActivity(intent);
		}
	};
	
	private TaskAdapter mListener = new TaskAdapter() {
		
		@Override
		public String getName() {
			return "FlagTask";
		}

		@Override
		public void onPreExecute(GenericTask task) {
			// Both changes depend on the bar being GONE, which the refresh handler makes sure of
			// before it fetches.
			if(pb.getVisibility()==View.GONE){
				pb.setVisibility(View.VISIBLE);
				refresh.setVisibility(View.GONE);
			}
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (result == TaskResult.OK) {
				// The adapter is cleared, then filled with the user's subscriptions (when signed
				// in) and the full list, the same order onResume uses.
				mTagAdapter.clearTag();
				//我关注的tag
				if(mUser!=null){
					mTagAdapter.setMySubscribeTagList(IKnow.mIKnowDataBase.getSubscribeTags(mUser.getUID()));
				}
				mTagAdapter.setTagList(mTagList);
			} else {
				// The field still points at the finished task, because no new task can start while
				// this one is RUNNING.
				Toast.makeText(FlagActivity.this, mTask.getErrorMessage(),Toast.LENGTH_SHORT).show();
			}
			// Notified in both branches; after a failure the adapter keeps whatever it showed
			// before.
			mTagAdapter.notifyDataSetChanged();
			pb.setVisibility(View.GONE);
			refresh.setVisibility(View.VISIBLE);
		}

		@Override
		public void onCancelled(GenericTask task) {
			// A fetch cancelled by onPause gives the refresh button back, so the list can be
			// fetched again.
			pb.setVisibility(View.GONE);
			refresh.setVisibility(View.VISIBLE);
		}
	};
	
	private class FlagTask extends GenericTask{
		private String mErrorMessage;
		
		public String getErrorMessage() {
			return mErrorMessage;
		}
		
		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			try {
				// Assigned only when the call returns, so after an exception mTagList keeps its
				// previous list.
				mTagList = IKnow.mApi.getSubscribeTags();
			} catch (Exception e) {
				mErrorMessage = "网络超时,稍后再试";
				Loger.e(TAG, mErrorMessage);
				return TaskResult.FAILED;
			}
			return TaskResult.OK;
		}
		
	}
}
