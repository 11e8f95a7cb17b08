/*
 * Lists articles related to one article and opens any tapped entry in PageActivity. When the
 * network is reachable, onCreate either shows a list passed in the launching intent or, if none
 * was passed, runs a background search keyed on the article's tags. The task listener appends the
 * results to the shared adapter, refreshes it and hands the fetched list back as the activity
 * result. Back from the toolbar button or from the hardware key finishes with the exit animation.
 */
package com.calmenia.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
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
import com.calmenia.ui.model.FavoriteQingboAdapter;
import com.calmenia.util.StringUtil;

import java.util.ArrayList;

public class RelatedArticlesActivity extends Activity{
	private ArrayList<QingBo> mList;
	private FavoriteQingboAdapter mFavoriteQingboAdapter;
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView, otherwise the framework rejects
		// the feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutqingbo_list);

		// When offline only the toast is shown; initView never runs, so the list stays without an
		// adapter and the screen stays empty.
		if(!IKnow.IsNetAviable()){
			Toast.makeText(RelatedArticlesActivity.this, getString(R.string.offline_error), Toast.LENGTH_SHORT).show();
		}else{

			mList = getIntent().getParcelableArrayListExtra("qbAboutList");

			QingBo mQingBo = getIntent().getParcelableExtra("mQingBo");

			mFavoriteQingboAdapter = new FavoriteQingboAdapter(this,LayoutInflater.from(this));
			initView();
			// A list passed in by the caller is shown as is and no search runs; the search from
			// the article itself starts only when that extra is absent.
			if (mList != null){
				mFavoriteQingboAdapter.addQingboAtFoot(mList);
				mFavoriteQingboAdapter.resetTextColor(-1);
				mFavoriteQingboAdapter.notifyDataSetChanged();
			}else{
				getAboutQingBo(mQingBo);
			}	
		}
	}

	@Override
	protected void onStart() {
		//activity进入的动画效果
		overridePendingTransition(R.anim.popup_enter, 0); 
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 初始化显示的view
	 **/
	public void initView(){

		ListView mListView = (ListView) findViewById(R.id.inflaterList);
		TextView tv_tile = (TextView)findViewById(R.id.tool_bar_text);
		Button btn_back = (Button)findViewById(R.id.button_back);
		Button btn_action = (Button)findViewById(R.id.button_action);

		if (btn_action != null){
			btn_action.setVisibility(View.INVISIBLE);
		}
		if(btn_back != null){
			btn_back.setOnClickListener(btnClickListener);
		}
		if (tv_tile != null){
			tv_tile.setText("相关文章");
		}

		mListView.setAdapter(mFavoriteQingboAdapter);
		mListView.setOnItemClickListener(itemClickListener);
	}


	private View.OnClickListener btnClickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			finish();
			overridePendingTransition(0, R.anim.popup_exit);
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, 
				View view, int position, long id) {

			QingBo item = mFavoriteQingboAdapter.getItem(position);

			if (item != null) {

				Intent intent = new Intent(RelatedArticlesActivity.this, PageActivity.class);
				intent.putExtra("item", item);
				startActivity(intent);
				overridePendingTransition(0, R.anim.popup_exit);
			}         	
		}
	};

	/**
	 * The search keyword comes from the article's comma separated tags: everything after the first
	 * comma, so "a,b,c" gives "b,c", and "abc" (index -1) gives the whole "abc". Only when that
	 * part is empty, as with "a,", does the part before the comma ("a") serve instead. qingBo and
	 * its tags are used directly, so both must be non-null.
	 */
	public void getAboutQingBo(QingBo qingBo){

		String mTags  = qingBo.getTags();
		int index = mTags.indexOf(",");
		String mKeyword = mTags.substring(index+1, mTags.length());

		CommonTask.QingboTask task = new CommonTask.QingboTask();
		task.setListener(mGetListener);
		TaskParams params = new TaskParams();
		if (!StringUtil.isEmpty(mKeyword)) {
			params.put("keyword", mKeyword);
		} else {
			// With an empty tag string the index is -1 and the keyword stays empty.
			String tag = index == -1 ? mTags : mTags.substring(0,index);
			params.put("keyword", tag);
		}
		// The search asks for the first 20 results, starting at offset 0.
		params.put("offset", 0);
		params.put("length", 20);
		task.execute(params);

	}

	protected TaskListener mGetListener = new TaskAdapter() {

		@Override
		public String getName() {
			return "aboutQingBo";
		}

		@Override
		public void onPreExecute(GenericTask task) {
			// The dialog is indeterminate and cancelable, so the user can dismiss it with back
			// while the search runs.
			mProgressDialog = ProgressDialog.show(RelatedArticlesActivity.this, "请稍等", "正在搜索相关文章...",false,true);
		}

		@Override
		public void onProgressUpdate(GenericTask task, Object param) {

			// Each progress update carries a list of QingBo that replaces mList and is appended to
			// the adapter, so after several updates mList holds only the last batch.
			mList = (ArrayList<QingBo>) param;
			mFavoriteQingboAdapter.addQingboAtFoot(mList);
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {

			//停止进度条
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			//数据刷新显示
			mFavoriteQingboAdapter.resetTextColor(-1);
			mFavoriteQingboAdapter.notifyDataSetChanged();
			//传回来的Intent
			Intent intent = new Intent().putParcelableArrayListExtra("mList", mList);
			// The launching activity receives result code 4616 with the "mList" extra; in this
			// code the result is set only once the search finishes.
			setResult(4616, intent);
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// After finishing, the event still goes on to super.onKeyDown, which handles back as well.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(0, R.anim.popup_exit);
		}
		return super.onKeyDown(keyCode, event);
	}
}
