/*
 * Shows the image named by the "imageUrl" extra full screen in a WebView with built-in zoom,
 * reading it from a cache file whose path is derived from that URL. If that file is missing, a
 * download task writes it to the same path and the listener then loads it. Share and save act only
 * when the file exists. Every step derives the path from
 * IKnow.mCacheSystem.getImageFileName(mImageUrl).
 */
package com.calmenia.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.calmenia.IKnow;
import com.calmenia.R;
import com.calmenia.task.CommonTask;
import com.calmenia.task.GenericTask;
import com.calmenia.task.TaskAdapter;
import com.calmenia.task.TaskListener;
import com.calmenia.task.TaskParams;
import com.calmenia.task.TaskResult;

import java.io.File;

public class ImageZoomActivity extends Activity {

	/** image恢复的webView*/
	private WebView	mImageView;
	
	/** 下载进度 */
	private View mLoadingView;
	
	/** image的地址 */
	private String mImageUrl;
	
	/** 分享 */
	private Button mShareButton;
	
	/** 保存 */
	private Button mSaveButton;
	
	/** 下载的 Task */
	private CommonTask.DownloadFileTask mImageTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// mImageUrl must be set before getImage because every file path is derived from it.
		mImageUrl = getIntent().getStringExtra("imageUrl");
		initView();
		getImage();
	}
	
	private void initView(){
		setContentView(R.layout.image_view_activity);
		mImageView = (WebView) findViewById(R.id.webView_image);
		mLoadingView = findViewById(R.id.linearLayout_progress);
		mSaveButton = (Button) findViewById(R.id.button_save);
		mSaveButton.setOnClickListener(SaveButtonClickListener);
		mShareButton = (Button) findViewById(R.id.button_share);
		mShareButton.setOnClickListener(ShareButtonClickListener);
	}
	
	/**
	 * A download starts only when no cached file is found, and it is saved to the path that
	 * loadImage reads.
	 */
	private void getImage(){
		boolean imageExisted = loadImage();
		if(!imageExisted){
			mImageTask = new CommonTask.DownloadFileTask();
			TaskParams p = new TaskParams();
			p.put("url", mImageUrl);
			p.put("file_name", IKnow.mCacheSystem.getImageFileName(mImageUrl));
			mImageTask.setListener(mTaskListener);
			mImageTask.execute(p);
		}
	}
	
	/**
	 * Returns true and displays the image when the cached file exists. Otherwise it returns false
	 * and leaves the view untouched.
	 */
	private boolean loadImage(){
		boolean retval = true;
		String file = IKnow.mCacheSystem.getImageFileName(mImageUrl);
		File profileFile = new File(file);
		if(profileFile.exists()){
			mImageView.setVisibility(View.VISIBLE);
			mImageView.loadUrl("file://" + file);
			WebSettings ws = mImageView.getSettings();
			ws.setBuiltInZoomControls(true);
		}else{
			retval = false;
		}
		return retval;
	}
	
	
	private View.OnClickListener ShareButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String fileUrl =IKnow.mCacheSystem.getImageFileName(mImageUrl);
			File file = new File(fileUrl);
			if(file.exists()){
				Intent shareIntent =new Intent(Intent.ACTION_SEND);    
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				// The MIME type is fixed as image/jpeg whatever the cached file contains.
				shareIntent.setType("image/jpeg");
				startActivity(Intent.createChooser(shareIntent, "iKnow图片分享"));
			}
		}
	};
	
	private View.OnClickListener SaveButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String fileUrl =IKnow.mCacheSystem.getImageFileName(mImageUrl);
			File file = new File(fileUrl);
			if(file.exists()){
				// Save copies nothing; it only reports the cache path where the image already
				// sits.
				Toast.makeText(ImageZoomActivity.this, "图片保存在"+fileUrl, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	
	private TaskListener mTaskListener = new TaskAdapter() {
		@Override
		public String getName() {
			return "DownloadFileTask";
		}

		@Override
		public void onPreExecute(GenericTask task) {
			mLoadingView.setVisibility(View.VISIBLE);
		}
		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
				// The image is reloaded whatever the result. After a failed download, loadImage
				// finds no file and the view stays hidden.
				mLoadingView.setVisibility(View.GONE);
				loadImage();
		}
	};
	
}
