/*
 * Settings screen with a back button, a clear-cache row showing the cache size, and an About
 * entry. onCreate starts LocalDataTask, which adds up the sizes of the files directly inside <SD
 * root>/iknow/cache on a worker thread and formats the total in megabytes. The task listener shows
 * a progress dialog and binds the view fields in onPreExecute, then writes the size text when the
 * task ends. The click listeners set afterwards in onCreate depend on those fields already being
 * bound. Clearing the cache asks for confirmation, deletes the cache folder and the cache system's
 * files under a progress dialog, then resets the shown size.
 */
package com.calmenia.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calmenia.IKnow;
import com.calmenia.R;
import com.calmenia.task.GenericTask;
import com.calmenia.task.TaskAdapter;
import com.calmenia.task.TaskListener;
import com.calmenia.task.TaskParams;
import com.calmenia.task.TaskResult;
import com.calmenia.util.MsgDialog;
import com.calmenia.util.SystemUtil;

import java.io.File;

public class SystemReferencesActivity extends Activity {

	/**
	 * View fields stay null until initView runs.
	 */
	public TextView toolBar = null;
	public Button back = null;
	/**
	 * Shown when the cache folder is empty or unreadable; the worker task replaces it with the
	 * measured size.
	 */
	public String mCacheSizeText = "0.0M";
	/**
	 * 清除缓存
	 */
	public LinearLayout cacheView = null;
	public TextView cacheSize = null;
	public LinearLayout aboutIknow = null;
	
	public LinearLayout feedIknow = null;
	

	protected TaskListener mTaskListener = new TaskAdapter() {

		protected ProgressDialog pd = null;

		@Override
		public String getName() {
			return null;
		}

		@Override
		public void onPreExecute(GenericTask task) {
			// The dialog covers the screen while the cache folder is measured, and is dismissed on
			// completion or cancellation.
			pd = ProgressDialog.show(SystemReferencesActivity.this, "提示",
					"正在读取文件数据...");
			initView();
			super.onPreExecute(task);

		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			// Runs after the worker has set mCacheSizeText, so the row shows either the measured
			// size or the 0.0M default.
			cacheSize.setText("清除缓存的临时文件,当前缓存大小" + mCacheSizeText);
			
			pd.dismiss();
			super.onPostExecute(task, result);
		}

		@Override
		public void onProgressUpdate(GenericTask task, Object param) {

			super.onProgressUpdate(task, param);
		}

		@Override
		public void onCancelled(GenericTask task) {
			pd.dismiss();
			super.onCancelled(task);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.system_references);

		toolBar = (TextView) findViewById(R.id.tool_bar_text);
		toolBar.setText("设置");
		findViewById(R.id.button_action).setVisibility(View.GONE);

		// the views are looked up in initView(), called from the task's onPreExecute
		getLocalData();

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});
		cacheView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MsgDialog.showB2Dilog(SystemReferencesActivity.this,
						R.string.clear_cache,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									MsgDialog.showProgressDialog(
											SystemReferencesActivity.this,
											new MsgDialog.ProgressRunnable() {

												@Override
												public boolean runnable(
														Handler handler) {
													// File.delete removes a directory only if it is
													// empty; clearCache then clears the cache system's
													// own files.
													if (getCacheFile().exists()) {
														getCacheFile().delete();
													}
													IKnow.mCacheSystem
															.clearCache();
													// An empty message tells the handler below to reset
													// the size text and show a toast.
													handler.obtainMessage()
															.sendToTarget();
													return true;
												}
											}, new MsgDialog.ProgressHandler() {

												@Override
												public void handleMessage(
														Message msg,
														ProgressDialog dialog) {

													// The size is set to a fixed 0.0M rather than being
													// measured again.
													cacheSize
															.setText("清除缓存的临时文件,当前缓存大小0.0M");
													Toast.makeText(
															SystemReferencesActivity.this,
															"已清除缓存", Toast.LENGTH_SHORT)
															.show();
												}
											});
									break;

								default:
									break;
								}
							}
						});
			}
		});

		aboutIknow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent intent = new Intent(SystemReferencesActivity.this,
						AboutActivity.class);
				startActivity(intent);

			}
		});
	}

	/**
	 * 获取本地缓存大小
	 */
	public void getLocalData() {
		LocalDataTask mLocalDataTask = new LocalDataTask();
		mLocalDataTask.setListener(mTaskListener);
		mLocalDataTask.execute();
	}

	public class LocalDataTask extends GenericTask {
		@Override
		protected TaskResult _doInBackground(TaskParams... params) {

			int cacheFileSize = getCacheFileSize();
			// A total of zero bytes keeps the 0.0M default text.
			if (cacheFileSize > 0) {
				float unit = unitConversion(cacheFileSize);
				mCacheSizeText = String.valueOf(unit) + "M";
			}
			return TaskResult.OK;
		}
	}

	/**
	 * 初始化控件
	 */
	public void initView() {
		back = (Button) findViewById(R.id.button_back);
		cacheView = (LinearLayout) findViewById(R.id.system_references_clearcache);
		cacheSize = (TextView) findViewById(R.id.system_references_cacheSize);
		aboutIknow = (LinearLayout) findViewById(R.id.system_references_aboutiknow);

	}

	/**
	 * 将字节转换成MB
	 */

	public float unitConversion(long l) {
		// Converts bytes to megabytes rounded to three decimals. For 1,000,000 bytes, long
		// division by 1024 gives 976, and 976 / 1024.0 is 0.953125. Multiplying by 1000 and
		// rounding gives 953, and 953 / 1000.0 is 0.953.
		float f = l / 1024L / 1024.0F;
		int rounded = Math.round(f * 1000);
		f = (float) (rounded / 1000.0);
		return f;
	}

	/**
	 * 获取iknow缓存文件夹的路径
	 * 
	 */
	public File getCacheFile() {
		// Builds <SD root>/iknow/cache/; getCacheFileSize rebuilds the same path.
		String path = SystemUtil.getSDPath() + File.separator + "iknow"
				+ File.separator + "cache" + File.separator;
		File file = new File(path);

		return file;
	}

	/**
	 * 得到iknow缓存文件夹下的总大小
	 */
	private int getCacheFileSize() {
		int size = 0;
		String path = SystemUtil.getSDPath() + File.separator + "iknow"
				+ File.separator + "cache" + File.separator;
		File file = new File(path);
		// listFiles returns null when the path is missing, is not a directory or cannot be read,
		// which yields a size of 0.
		File files[] = file.listFiles();
		if (files == null) {
			return size;
		}
		for (int i = 0; i < files.length; i++) {
			// Only direct children are counted; for a subfolder, length() reports the folder entry
			// itself, not its contents. Totals are added into an int.
			size += files[i].length();
		}
		return size;
	}

}
