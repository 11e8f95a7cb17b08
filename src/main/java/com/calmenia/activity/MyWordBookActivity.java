/*
 * Shows the user's saved words in an expandable list and syncs them through CommonTask.WordTask,
 * picked by an action code. Code 0 runs on create, 2 when words or a whole group are removed, 5
 * backs up every stored word, and 4 restores. The XMPP service is bound in onResume and unbound in
 * onPause, and each task is given the current facade, which stays null until onServiceConnected
 * runs. mTaskListener shows a progress dialog and attaches the adapter on progress; on success,
 * removals are applied to the database. On failure, codes 1 and 2 still apply their change locally
 * with a fixed message.
 */
package com.calmenia.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.calmenia.IKnow;
import com.calmenia.R;
import com.calmenia.User;
import com.calmenia.data.Word;
import com.calmenia.task.CommonTask;
import com.calmenia.task.GenericTask;
import com.calmenia.task.TaskAdapter;
import com.calmenia.task.TaskListener;
import com.calmenia.task.TaskParams;
import com.calmenia.task.TaskResult;
import com.calmenia.ui.model.TheWordsAdapter;
import com.calmenia.util.MsgDialog;
import com.calmenia.xmpp.service.aidl.IXmppFacade;

import java.util.List;

public class MyWordBookActivity extends Activity  {
	private Context mContext;
	/**
	 * True between a successful bindService in onResume and the unbind in onPause, so the service
	 * is never bound twice.
	 */
	private boolean mBinded;

	/**
	 * An explicit component intent, so the bind reaches the named XMPP service class in the
	 * com.calmenia package.
	 */
	private static final Intent SERVICE_INTENT = new Intent();
	static {
		SERVICE_INTENT.setComponent(new ComponentName("com.calmenia",
				"com.calmenia.xmpp.service.IKnowXmppService"));
	}
	private ServiceConnection mSvrConn = new XmppServiceConnection();
	private IXmppFacade mXmppFacade;
	private CommonTask.WordTask mTask;
	private ExpandableListView eListView = null;
	private TheWordsAdapter mTheWordsAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_expandablelist);
		mContext = this;
		eListView = (ExpandableListView) findViewById(R.id.new_expandableListView);
		mTheWordsAdapter = new TheWordsAdapter(mContext, eListView);
		mTheWordsAdapter.setOnWordRemoveCallback(new OnWordRemoveListener());
		mTheWordsAdapter.setOnWordGroupRemoveCallBack(new OnWordGroupRemoveListener());
		findViewById(R.id.button_back).setOnClickListener( new View.OnClickListener(){
        	public void onClick(View v) {
            	finish();
        	}
    	});
		findViewById(R.id.button_action).setVisibility(View.GONE);
		// The first load runs before onResume has bound the service, so this task gets a null
		// facade.
		startSycn(0,null);
	}
	public List<Word> getWords(){
		// The word list that a backup (code 5) sends, read with arguments 0 and 999.
		return IKnow.mIKnowDataBase.getWord(0,999);
	}

	@Override
	protected void onResume() {
		if (!mBinded) {
			mBinded = bindService(SERVICE_INTENT, mSvrConn,
					Service.BIND_AUTO_CREATE);
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (mBinded) {
			unbindService(mSvrConn);
			mBinded = false;
		}
		// Leaving the screen cancels a running sync, which brings mTaskListener.onCancelled to
		// close its dialog.
		if (mTask != null && mTask.getStatus() == Status.RUNNING){
			mTask.cancel(true);
		}
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void onRefresh()
	{
		mTheWordsAdapter.init();
		mTheWordsAdapter.notifyDataSetChanged();
	}

	public boolean checkLogion()
	{
		// With no stored user, the login screen opens and false is returned, so the backup or
		// restore dialog is not shown.
		User User = IKnow.mIKnowDataBase.getUser();
		if (User == null)
		{

			Intent intent = new Intent(mContext, LoginActivity.class);
			mContext.startActivity(intent);

			return false;
		}
		else
			return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.sycn, menu);

		// Relies on the menu resource order: item 0 is backup and item 1 is restore.
		MenuItem backup = menu.getItem(0);
		MenuItem restore = menu.getItem(1);
		backup.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if( !IKnow.IsNetAviable() )
				{
					Toast.makeText(mContext, getString(R.string.offline_error), Toast.LENGTH_SHORT).show();
				}
				else
				{
					boolean Logion = checkLogion();
					if( Logion ) {
						MsgDialog.showB2Dilog(mContext, getString(R.string.buckup_tip), BuckupDialogClickListener);
					}

				}
				return true;
			}
		}
		);
		restore.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {

				if( !IKnow.IsNetAviable() ){
					Toast.makeText(mContext, getString(R.string.offline_error), Toast.LENGTH_SHORT).show();
				}
				else{
					boolean Logion = checkLogion();
					if( Logion ) {
						MsgDialog.showB2Dilog(mContext, getString(R.string.restore_tip), RestoreDialogClickListener);
					}
				}
				return true;
			}
		}
		);
		return true;
	}
	public void startSycn(int code,List<Word> words)
	{
		// A new task starts when there is none, when the last one is not running, or when it was
		// cancelled; otherwise the request is dropped.
		if (mTask == null
				|| mTask.getStatus() != AsyncTask.Status.RUNNING || mTask.isCancelled()) {
			mTask = new CommonTask.WordTask(mContext);
			mTask.setListener(mTaskListener);
			mTask.setWordList(words);
			mTask.setActionCode(code);
			TaskParams params = new TaskParams();
			params.put("action",code);
			// The facade is null while the service is not connected.
			params.put("xmpp",this.mXmppFacade);
			mTask.execute(params);
		}
	}

	private DialogInterface.OnClickListener RestoreDialogClickListener = new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch(which){
				case DialogInterface.BUTTON_POSITIVE:
					// Restore sends no word list; only the action code 4 is passed.
					startSycn(4,null);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					break;
			}
			dialog.dismiss();
		}
	};
	private DialogInterface.OnClickListener BuckupDialogClickListener = new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch(which){
				case DialogInterface.BUTTON_POSITIVE:
					// Backup sends every word from getWords with action code 5.
					startSycn(5,getWords());
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					break;
			}
			dialog.dismiss();
		}
	};


	private class OnWordRemoveListener implements TheWordsAdapter.OnWordRemoveCallback {
		@Override
		public void fireOnWordRemoved(List<Word> infoList) {
			// Removed words go out with code 2 and are deleted locally in onSubmiteFinished or
			// onSubmitefailure.
			startSycn(2,infoList);
		}
	}
	private class OnWordGroupRemoveListener implements TheWordsAdapter.OnWordGroupRemoveCallBack{

		@Override
		public void removeWordGroup(String groupName, List<String>  gList) {
			String tip = "删除"+groupName+"记录的所有词汇";
			MsgDialog.showB2Dilog(mContext, tip, new DialogInterface.OnClickListener() {
				@Override
				public void onClick( DialogInterface dialog, int which) {
					switch(which){
						case DialogInterface.BUTTON_POSITIVE:
							// The group's words are read from the database before its name leaves
							// gList, then sent for removal with code 2.
							List<Word> remove = IKnow.mIKnowDataBase.getWordList(groupName);
							gList.remove(groupName);
							startSycn(2,remove);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							break;
					}
				}
			});
		}
	}
	private TaskListener mTaskListener = new TaskAdapter() {
		// Kept across callbacks so onPostExecute or onCancelled can close the dialog opened in
		// onPreExecute.
		protected ProgressDialog pd = null;
		@Override
		public String getName() {
			return "WordTask";
		}
		@Override
		public void onPreExecute(GenericTask task) {
			// The initial load (code 0) shows a dialog the user cannot cancel; other sync codes
			// show a cancelable one.
			if (mTask.getActionCode() == 0) {
				pd = ProgressDialog.show(mContext, "", "正在加载数据,请稍候...", false);
			} else {
				pd = ProgressDialog.show(mContext, "", "正在同步云端数据，请稍候", false, true);
			}
		}
		@Override
		public void onProgressUpdate(GenericTask task, Object param) {
			// The adapter is attached when the task reports progress, not in onCreate.
			eListView.setAdapter(mTheWordsAdapter);
		}
		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			// Results other than OK and FAILED skip both handlers, but the dialog is still closed.
			if (result == TaskResult.OK) {
				onSubmiteFinished();
			} else if (result == TaskResult.FAILED) {
				onSubmitefailure(((CommonTask.WordTask) task).getMsg());
			}
			if (pd != null) {
				pd.dismiss();
			}

		}
		@Override
		public void onCancelled(GenericTask task) {
			if (mTask != null)
				mTask.cancel(true);
			// onPostExecute does not run for a cancelled task, so its dialog goes here.
			if (pd != null) {
				pd.dismiss();
			}
		}
	};
	private class XmppServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Stores the facade that later startSycn calls put in the task parameters.
			mXmppFacade = IXmppFacade.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mXmppFacade = null;
		}
	}
	private void onSubmiteFinished()
	{
		// The initial load (code 0) gives no toast; for code 2, the words leave the database only
		// after the sync succeeds.
		if (mTask.getActionCode() != 0) {
			if (mTask.mActionCode == 2) {
				List<Word> wordList = mTask.getWordList();
				IKnow.mIKnowDataBase.removeWord(wordList);
			}
			onRefresh();
			Toast.makeText(mContext, "同步完成", Toast.LENGTH_SHORT).show();
		}
	}
	private void onSubmitefailure(String msg)
	{
		List<Word> wordList = mTask.getWordList();
		// Code 0 fails silently; codes 1 and 2 apply the add or removal locally and replace the
		// message; other codes show the task's own message.
		switch(mTask.getActionCode())
		{
			case 0:
				return;
			case 1:
				IKnow.mIKnowDataBase.addWord(wordList);
				msg = "已保存";
				break;
			case 2:
				IKnow.mIKnowDataBase.removeWord(wordList);
				msg = "已删除";
				break;
		}
		onRefresh();
		Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();

	}
}
