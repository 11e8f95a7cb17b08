/*
 * Shows the splash screen while checking for an app update, then either opens IKnowActivity or
 * walks the user through installing a new package. onResume starts LoadingTask, which waits two
 * seconds and stores the result of checkUpdate in updateInfo. The shared mTaskListener then either
 * continues to the main screen or shows the update dialog. Accepting the update installs a cached
 * package or downloads one with a progress dialog, then launches the system installer and ends the
 * process. If the download fails or is cancelled, the isMust flag in updateInfo decides between
 * killing the process and continuing.
 */
package com.calmenia.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.calmenia.IKnow;
import com.calmenia.R;
import com.calmenia.image.ProfileImageCacheManager;
import com.calmenia.task.CommonTask;
import com.calmenia.task.GenericTask;
import com.calmenia.task.TaskAdapter;
import com.calmenia.task.TaskListener;
import com.calmenia.task.TaskParams;
import com.calmenia.task.TaskResult;
import com.calmenia.util.MsgDialog;
import com.calmenia.util.StringUtil;
import com.welvelix.task.LoginAsyncTask;

import java.io.File;
import java.util.Map;

public class SplashActivity extends Activity
{

	private final String TAG = "SplashActivity";
	private LoadingTask mLoadingTask;
	private ProfileImageCacheManager mProfileImageCacheManager;
	private LoginAsyncTask mTask;
	private ImageView mLogoImage;
	/**
	 * Kept so the progress dialog's cancel handler can stop a running download, and so a repeated
	 * tap on update does not start a second download.
	 */
	private CommonTask.DownloadFileTask mDownLoadApkTask;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mProfileImageCacheManager = new ProfileImageCacheManager();
		initView();
	}

	@Override
	protected void onResume()
	{
		// Once per screen: coming back to it while the update dialog or download is open starts nothing new.
		if (mLoadingTask == null)
		{
			startLoadingTask();
		}
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// Stops pending logo image loads and drops cached bitmaps before the activity goes away.
		mProfileImageCacheManager.cancelImageTask();
		mProfileImageCacheManager.getImageManager().clear();
		super.onDestroy();
	}

	private void initView()
	{
		// Must come before setContentView, because Android rejects window feature requests made
		// after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.saplash_activity);

		mLogoImage = (ImageView) findViewById(R.id.imageView_logo_image);
		// A non-empty logo_image_url from the system config is loaded through the image cache;
		// otherwise the bundled logo is shown.
		String url = IKnow.mSystemConfig.getString("logo_image_url");
		if (!StringUtil.isEmpty(url))
		{
			mProfileImageCacheManager.displayContentBimap(mLogoImage, url);
		}
		else
		{
			mLogoImage.setImageResource(R.drawable.logo_image);
		}
	}

	private void startLoadingTask()
	{
		mLoadingTask = new LoadingTask();
		mLoadingTask.setListener(mTaskListener);
		mLoadingTask.execute();
	}

	/**
	 * Null until LoadingTask stores the checkUpdate result; a non-null map means an update is
	 * offered, and its isMust, description and updateUrl entries are read later.
	 */
	private Map<String, Object> updateInfo = null;
	/**
	 * Local path of the update package, set by startDownLoadApk and used by install and by the
	 * failure and cancel handlers.
	 */
	private String filePath = null;
	/**
	 * One listener serves both LoadingTask and the download task, telling them apart with
	 * instanceof.
	 */
	private TaskListener mTaskListener = new TaskAdapter() {

		// Created on the first download and reused for later ones.
		protected ProgressDialog pd = null;

		@Override
		public String getName()
		{
			return null;
		}

		@Override
		public void onProgressUpdate(GenericTask task, Object param)
		{
			if (task instanceof CommonTask.DownloadFileTask)
			{
				// The Integer param is placed on the 0–100 scale set by setMax in onPreExecute.
				pd.setProgress((Integer) param);
			}
		}

		@Override
		public void onPreExecute(GenericTask task)
		{
			super.onPreExecute(task);
			if (task instanceof CommonTask.DownloadFileTask)
			{
				if (pd == null)
				{
					pd = new ProgressDialog(SplashActivity.this);
				}
				pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				pd.setTitle("提示");
				pd.setMessage("正在下载安装包，请稍后");
				pd.setProgress(0);
				pd.setMax(100);
				pd.setCancelable(true);
				pd.show();
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Pressing back on the dialog stops the download only while it is still
						// running.
						if (mDownLoadApkTask != null) if (mDownLoadApkTask.getStatus() == AsyncTask.Status.RUNNING)
						{
							mDownLoadApkTask.cancel(true);
						}

					}
				});
			}
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result)
		{
			// Dismissing up front covers both tasks; pd stays null until a download has started.
			if (pd != null) pd.dismiss();
			if (task instanceof LoadingTask)
			{
				if (result == TaskResult.OK)
				{
					if (updateInfo != null) // 有升级
					{
						showDialog();
					}
					else
					// 无升级
					{
						onLoadingFinish();
					}
				}
				else
				{
					// The app still moves on to the main screen when the task does not report OK,
					// then shows the task's error message.
					onLoadingFinish();
					Toast.makeText(SplashActivity.this, task.getErrorMessage(), Toast.LENGTH_SHORT).show();
				}
			}

			else if (task instanceof CommonTask.DownloadFileTask)
			{
				if (result == TaskResult.OK)
				{
					install();
				}
				else
				{
					Toast.makeText(SplashActivity.this, "网络超时，下载升级文件失败", Toast.LENGTH_SHORT).show();
					// Removes the partly written package before deciding whether to exit.
					IKnow.mCacheSystem.deleteFile(filePath);
					Boolean isMust = (Boolean) updateInfo.get("isMust");
					// A mandatory update that cannot be downloaded ends the process rather than
					// letting the current version run.
					if (isMust)
					{
						android.os.Process.killProcess(android.os.Process.myPid());
					}
					else
					{
						// 以后再说
						onLoadingFinish();
					}
				}
			}

		}

		@Override
		public void onCancelled(GenericTask task)
		{
			if (task instanceof CommonTask.DownloadFileTask)
			{
				File file = new File(filePath);
				file.delete();
				Boolean isMust = (Boolean) updateInfo.get("isMust");
				if (isMust)
				{
					android.os.Process.killProcess(android.os.Process.myPid());
				}
				else
				{
					// 以后再说
					onLoadingFinish();
				}
			}
		}
	};

	private void onLoadingFinish()
	{
		// finish() removes the splash from the back stack, so back from the main screen does not
		// return here.
		Intent intent = new Intent(this, IKnowActivity.class);
		startActivity(intent);
		finish();
	}

	private class LoadingTask extends GenericTask
	{

		@Override
		protected TaskResult _doInBackground(TaskParams... params)
		{

			try
			{
				// Holds the splash for two seconds on the worker thread before the update check.
				Thread.sleep(2000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			// Runs off the UI thread; onPostExecute reads updateInfo once the task ends.
			updateInfo = IKnow.mApi.checkUpdate();
			return TaskResult.OK;
		}

	}

	public void showDialog()
	{
		final Boolean isMust = (Boolean) updateInfo.get("isMust");
		// The dialog appears only while no package path has been chosen yet.
		if (StringUtil.isEmpty(filePath))
		{
			String tip = (String) updateInfo.get("description");
			if (tip != null)
			{
				// Semicolons in the description become blank lines, e.g. "a;b" shows as a, an
				// empty line, then b.
				tip = tip.replace(";", "\n\n");
			}
			// A mandatory update labels the negative button Exit (退出) and kills the process on it;
			// otherwise Later (以后再说) continues to the main screen.
			String calcenTip = isMust ? "退出" : "以后再说";
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							startDownLoadApk();
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							if (isMust)
							{
								android.os.Process.killProcess(android.os.Process.myPid());
							}
							else
							{
								onLoadingFinish();
							}
							break;
						default:
							break;
					}
				}
			};
			MsgDialog.showB2Dilog(SplashActivity.this, "iKnow更新", tip, listener, false, "现在更新", calcenTip);
		}
	}

	/**
	 * Maps level "1" to bug fixes, "2" to feature improvement, "3" to feature extension and "4" to
	 * a major security fix. It ignores case, and any other value gets a generic update notice.
	 */
	public String getDescriptionByLevel(String level)
	{
		if (level.equalsIgnoreCase("1"))
		{
			return "iKnow更新，此次更新点：问题修复。\n";
		}
		if (level.equalsIgnoreCase("2"))
		{
			return "iKnow更新，此次更新点：功能改进。\n";
		}
		if (level.equalsIgnoreCase("3"))
		{
			return "iKnow更新，此次更新点：功能扩展。\n";
		}
		if (level.equalsIgnoreCase("4"))
		{
			return "iKnow更新，此次更新点：软件重大漏洞修复。\n";
		}
		return "更新提示。\n";
	}

	private void startDownLoadApk()
	{
		String url = (String) updateInfo.get("updateUrl");
		// A non-null path means the package for this URL is already cached, so it is installed
		// without downloading.
		String fileName = IKnow.mCacheSystem.getFilePath(url);
		if (fileName != null)
		{
			filePath = fileName;
			install();
			return;
		}
		else
		{
			// Otherwise getFile gives the target file in the cache, and a download starts only if
			// none is already running.
			filePath = IKnow.mCacheSystem.getFile(url).getAbsolutePath();
			if (mDownLoadApkTask == null || mDownLoadApkTask.getStatus() != AsyncTask.Status.RUNNING)
			{
				mDownLoadApkTask = new CommonTask.DownloadFileTask();
				TaskParams p = new TaskParams();
				p.put("url", url);
				p.put("file_name", filePath);
				mDownLoadApkTask.setListener(mTaskListener);
				mDownLoadApkTask.execute(p);
			}
		}
	}

	private void install()
	{
		// Hands the package file to the system installer through a file URI and the
		// package-archive MIME type.
		Intent intent = new Intent("android.intent.action.VIEW");
		File apkFile = new File(filePath);
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");// 设置数据类型
		startActivity(intent);
		// The process is ended right after the installer is launched.
		this.finish();
		// 杀死该应用进程
		android.os.Process.killProcess(android.os.Process.myPid());
	}

}
