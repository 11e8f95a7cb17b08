/*
 * Shows the child tags of one parent tag, built from the "child" string array and the "tag" name
 * that FlagActivity puts in the Intent; no network call is made. A GenericTask turns each child
 * name into a SubscribeTag and stores them in list. It also passes the parent name to the adapter.
 * The listener then loads that list into the adapter. Tapping a child opens TagQingboActivity with
 * that tag and logs a "tag_click" event.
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

import com.calmenia.R;
import com.calmenia.data.SubscribeTag;
import com.calmenia.task.GenericTask;
import com.calmenia.task.TaskAdapter;
import com.calmenia.task.TaskParams;
import com.calmenia.task.TaskResult;
import com.calmenia.ui.model.SubscribeTagAdapter;
import com.calmenia.util.Loger;
import com.calmenia.view.widget.MyListView;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class FlagItemChildActivity extends Activity {
	private final String TAG ="FlagItemChildActivity";
	
	
	private Button mBackButton;
	protected SubscribeTagAdapter mTagAdapter;
	protected MyListView mListView;
	protected Button refresh;
	protected ProgressBar pb;
	
	private List<SubscribeTag> list = null;
	private FlagItemChildTask mTask = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		initView();
		getSubscribeTag();
	}
	
	protected void initView(){
		setContentView(R.layout.subscribe_tag_activity);
		mBackButton= (Button) findViewById(R.id.button_back);
		mTagAdapter = new SubscribeTagAdapter(getLayoutInflater());

		mListView = (MyListView) findViewById(R.id.tag_list);
		
		pb = (ProgressBar)findViewById(R.id.progressBar);
		refresh = (Button)findViewById(R.id.button_action);
		refresh.setText("刷新");
		refresh.setVisibility(View.GONE);
		
		mListView.setAdapter(mTagAdapter);
		mListView.setOnItemClickListener(listItemClickListener);
		
		mBackButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		refresh.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				pb.setVisibility(View.GONE);
				getSubscribeTag();
			}
		});
	}
	
	protected void getSubscribeTag(){
		// Only one task at a time; while one is RUNNING further calls do nothing.
		if (mTask == null || mTask.getStatus() != AsyncTask.Status.RUNNING) {
			mTask = new FlagItemChildTask();
			mTask.setListener(mListener);
			mTask.execute();
		}
	}

	private OnItemClickListener listItemClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			SubscribeTag tag = mTagAdapter.getItem(position);
			
			Intent intent =new Intent();
			intent.setClass(FlagItemChildActivity.this, TagQingboActivity.class);
			intent.putExtra("tag", tag);
			
	        MobclickAgent.onEvent(FlagItemChildActivity.this, "tag_click", tag.getTagName());
			
			startActivity(intent);
		}
	};
	
	private TaskAdapter mListener = new TaskAdapter() {
		
		@Override
		public String getName() {
			return "FlagItemChildTask";
		}

		@Override
		public void onPreExecute(GenericTask task) {
			// The bar stays visible for the whole task and is hidden again in onPostExecute.
			pb.setVisibility(View.VISIBLE);
			refresh.setVisibility(View.GONE);
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (result == TaskResult.OK) {
				// On FAILED the adapter is left as it was but is still notified.
				mTagAdapter.setTagList(list);
			} 
			mTagAdapter.notifyDataSetChanged();
			pb.setVisibility(View.GONE);
		}
	};
	
	private class FlagItemChildTask extends GenericTask{
		private String mErrorMessage;
		
		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			try {
				// Without a "child" extra this is null and child.length throws, which the catch
				// below turns into FAILED.
				String[] child = getIntent().getStringArrayExtra("child");
				list = new ArrayList<SubscribeTag>();
				// Each name becomes a SubscribeTag with only its tag name set, in the same order
				// as the array; for example, three names give a three-item list.
				for(int i=0; i<child.length; i++){
					SubscribeTag st = new SubscribeTag();
					st.setTagName(child[i]);
					list.add(st);
				}
				
				String tag = getIntent().getStringExtra("tag");
				mTagAdapter.resetAllTagName(tag);
				
			} catch (Exception e) {
				mErrorMessage = "网络超时,稍后再试";
				Loger.e(TAG, mErrorMessage);
				return TaskResult.FAILED;
			}
			return TaskResult.OK;
		}
		
	}
}
