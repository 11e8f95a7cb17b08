/*
 * Lets the user write a post with a title, text and optional picture and publish it over the
 * network. onCreate reads the post type from the "type" extra, and image posts open the picture
 * chooser at once. A captured or picked picture comes back through onActivityResult and is scaled
 * into a cache file whose path is kept in mCurrentSelectPhoto. Publishing builds a QingBo from the
 * fields and runs WriteTask, which needs the XMPP service bound in onResume and unbound in
 * onPause. Its listener shows a progress dialog and, on success, opens MyQingboActivity and
 * finishes.
 */
package com.calmenia.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calmenia.IKnow;
import com.calmenia.R;
import com.calmenia.data.QingBo;
import com.calmenia.data.QingboType;
import com.calmenia.task.GenericTask;
import com.calmenia.task.TaskAdapter;
import com.calmenia.task.TaskListener;
import com.calmenia.task.TaskParams;
import com.calmenia.task.TaskResult;
import com.calmenia.util.Loger;
import com.calmenia.util.StringUtil;
import com.calmenia.xmpp.service.aidl.IXmppFacade;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.util.Date;

import org.jivesoftware.smack.util.StringUtils;

public class WriteBlogActivity extends Activity {

	private final String TAG = "WriteBlogActivity";
	private Button mBackButton;
	private Button mSaveButton;
	private ImageView mContentImage;
	private EditText mTitleEditText;
	private EditText mContentEditText;
	private TextView mTagTextView;
	private WriteTask mTask;
	private File mImageFile;
	private Uri mImageUri;
	private Bitmap mSelectBimap;
	private ProgressDialog mProgressDialg;
	private IXmppFacade mXmppFacade;
	/**
	 * True only while bindService has succeeded, so onPause unbinds just once per bind.
	 */
	private boolean mBinded;
	private ServiceConnection mSvrConn = new XmppServiceConnection();
	private static final int REQUEST_IMAGE_CAPTURE = 2;
	private static final int REQUEST_PHOTO_LIBRARY = 3;
	private QingboType mType;
	/**
	 * Explicit component intent that points at the XMPP service class by package and class name.
	 */
	private static final Intent SERVICE_INTENT = new Intent();
	/** 照片的路径 */
	private String mCurrentSelectPhoto = null;
	/** 已经选择照片了，现在照片选择框不能点 */
	private boolean mPickImaged = false;
	static {
		SERVICE_INTENT
				.setComponent(new ComponentName("com.calmenia",
						"com.calmenia.xmpp.service.IKnowXmppService"));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mType = QingboType.formString(getIntent().getStringExtra("type"));
		initView();

		if (mType == QingboType.image) {
			showImageSelecte();
			mTagTextView.setText("英语问答");
		} else {
			mTagTextView.setText("英语分享");
		}
	}

	@Override
	protected void onResume() {
		// mXmppFacade is set later, in onServiceConnected, so a publish made before the connection
		// arrives fails with the timeout message.
		if (!mBinded) {
			mBinded = bindService(SERVICE_INTENT, mSvrConn,
					Context.BIND_AUTO_CREATE);
		}
		
		 MobclickAgent.onResume(this);
		 // 600000 ms is ten minutes of session continuation for the analytics agent.
		 MobclickAgent.setSessionContinueMillis(600000);
        
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (mBinded) {
			unbindService(mSvrConn);
			mBinded = false;
		}
		 MobclickAgent.onPause(this);

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mTask != null) {
			// cancel(true) may interrupt the background upload thread.
			mTask.cancel(true);
		}
		// A cancelled upload never reaches onPostExecute, which dismisses its dialog.
		if (mProgressDialg != null) {
			mProgressDialg.dismiss();
		}
		
		// The 800-pixel upload bitmap is recycled here to free its memory at once.
		if (mSelectBimap != null && !mSelectBimap.isRecycled()) {
			mSelectBimap.recycle();
			mSelectBimap = null;
		}

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The camera returns no data; the picture was written to mImageUri, which
		// openImageCaptureMenu set before launching it.
		if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
			onImageSelected(mImageUri);
		} else if (requestCode == REQUEST_PHOTO_LIBRARY
				&& resultCode == RESULT_OK) {
			// The gallery returns the chosen picture's URI in the result intent's data.
			mImageUri = intent.getData();
			onImageSelected(mImageUri);
		}
	}

	private void initView() {
		setContentView(R.layout.write_bog);
		mBackButton = (Button) findViewById(R.id.button_back);
		mBackButton.setOnClickListener(BackButtonClickListener);
		
		mSaveButton = (Button) findViewById(R.id.button_action);
		mSaveButton.setText("发布");
		mSaveButton.setOnClickListener(SaveButtonClickListener);
		
		mContentImage = (ImageView) findViewById(R.id.imageView_selected);
		mContentImage.setOnClickListener(ContentImageClickListener);
		
		mContentEditText = (EditText) findViewById(R.id.editetext_subject);
		mTitleEditText = (EditText) findViewById(R.id.editetext_title);

		mTagTextView = (TextView) findViewById(R.id.TextView_tag);
	}

	private View.OnClickListener BackButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	private View.OnClickListener SaveButtonClickListener = new View.OnClickListener() {
		

		@Override
		public void onClick(View v) {
			if (!IKnow.IsNetAviable()) {
				Toast.makeText(WriteBlogActivity.this, getString(R.string.offline_error), Toast.LENGTH_SHORT).show();
				return;
			}
			
			String contentData = mContentEditText.getText().toString();
			// Image posts need a picture; text posts need text or a picture; any other type passes
			// without checks.
			if (mType == QingboType.image) {
				if (StringUtil.isEmpty(mCurrentSelectPhoto)) {
					Toast.makeText(WriteBlogActivity.this, getString(R.string.no_pic_to_share), Toast.LENGTH_SHORT)
							.show();
					return;
				}
			} else if (mType == QingboType.text) {
				if (StringUtil.isEmpty(contentData)
						&& StringUtil.isEmpty(mCurrentSelectPhoto)) {
					Toast.makeText(WriteBlogActivity.this, getString(R.string.no_content_to_share), Toast.LENGTH_SHORT).show();
					return;
				}
			}

			QingBo qingbo = newTextQingBo();
			doWrite(qingbo, contentData, mCurrentSelectPhoto);
		}
	};
	
	private View.OnClickListener ContentImageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// After a picture is chosen, mPickImaged stops further taps from reopening the
			// chooser.
			if (!mPickImaged) {
				showImageSelecte();
			}
		}
	};

	/**
	 * 上传图片后，拿到图片文件
	 * 
	 * @param aFilePath
	 *            私有存储路径
	 */
	private void onImageSelected(String aFilePath) {
		// The thumbnail, at most 600 pixels, is written under a cache name derived from the given
		// path, while the preview shows the full file.
		String path = IKnow.mCacheSystem.getThumbmailFileName(aFilePath);
		IKnow.mProfileImageCacheManager.bitmapToFile(IKnow.mProfileImageCacheManager
				.getImageCompresser()
				.createThumbnailBitmap(Uri.parse("file://" + aFilePath), 600),
				path);
		mCurrentSelectPhoto = path;
		mContentImage.setImageURI(Uri.parse("file://" + aFilePath));
		mContentImage.setVisibility(View.VISIBLE);
	}

	

	/**
	 * 上传图片后，拿到图片文件
	 */
	private void onImageSelected(Uri uri) {
		if (uri != null) {
			// Content URIs are kept as they are; any other URI is rebuilt as a file URI from its
			// path.
			if (uri.getScheme().equals("content")) {
				mImageUri = uri;
			} else {
				String path = uri.getPath();
				File file = new File(path);
				mImageUri = Uri.fromFile(file);
			}
			
			
			
			// The cache file name comes from the URI path, even for a content URI.
			String path = IKnow.mCacheSystem.getThumbmailFileName(uri.getPath());
			// Two scaled copies are made: 800 pixels for the file that is uploaded and 400 pixels
			// for the on-screen preview.
			mSelectBimap = IKnow.mProfileImageCacheManager
					.getImageCompresser()
					.createThumbnailBitmap(mImageUri, 800);
			
			File file = IKnow.mProfileImageCacheManager.bitmapToFile(mSelectBimap, path);
			mCurrentSelectPhoto = file.getAbsolutePath();
			mContentImage.setImageBitmap(IKnow.mProfileImageCacheManager
					.getImageCompresser()
					.createThumbnailBitmap(mImageUri, 400));
			mContentImage.setVisibility(View.VISIBLE);
			mPickImaged = true;
		}
	}

	private void showImageSelecte() {

		// Item 0 opens the camera and item 1 the gallery, matching the switch below.
		CharSequence[] items = { getString(R.string.take_a_picture),
				getString(R.string.choose_a_picture) };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.insert_picture));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					openImageCaptureMenu();
					break;
				case 1:
					openPhotoLibraryMenu();
					break;
				default:
					break;
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void openImageCaptureMenu() {
		try {
			// The camera writes into a new cache file; any failure here is only logged and no
			// camera opens.
			mImageFile = new File(IKnow.mCacheSystem.createImagefileName());
			mImageUri = Uri.fromFile(mImageFile);
			Intent imageCaptureIntentance = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			imageCaptureIntentance.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
			// 调用intent隐式调用相机
			startActivityForResult(imageCaptureIntentance,
					REQUEST_IMAGE_CAPTURE);
		} catch (Exception e) {
			Loger.e(TAG, e.getMessage());
		}
	}

	private void openPhotoLibraryMenu() {
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.setType("image/*");
		startActivityForResult(i, REQUEST_PHOTO_LIBRARY);
	}

	private void doWrite(QingBo aQingBo, String aContent, String aFile) {
		
		// Only one upload runs at a time; a tap while the task is running is ignored.
		if ((mTask == null || mTask.getStatus() != AsyncTask.Status.RUNNING)) {
			MobclickAgent.onEvent(this, "share_click");

			mTask = new WriteTask();
			mTask.setListener(mTaskListener);
			TaskParams p = new TaskParams();
			p.put("qingbo", aQingBo);
			p.put("data", aContent);
			p.put("file", aFile);
			mTask.execute(p);
		}
	}

	/**
	 * An empty title gets a default that depends on the type. The uuid is empty, the date is now,
	 * and the author is the name part of the stored XMPP account. A chosen picture forces the
	 * image type even for a text post.
	 */
	private QingBo newTextQingBo() {
		String tag = mTagTextView.getText().toString();
		String uuid = "";
		String content = mContentEditText.getText().toString();
		String title = mTitleEditText.getText().toString();
		if (StringUtil.isEmpty(title)) {
			if (mType == QingboType.image) {
				title = "这用英语怎么说";
			} else {
				title = "爱英语,爱分享!";
			}
		}
		String subject = content;
		String bin = "我";
		QingBo qingbo = new QingBo(uuid, title, subject, new Date(
				System.currentTimeMillis()), null, bin,
				StringUtils.parseName(IKnow.mSystemConfig
						.getString("account_username")));
		qingbo.setQingboType(mType);
		if (!StringUtil.isEmpty(mCurrentSelectPhoto)) {
			qingbo.setQingboType(QingboType.image);
		}
		qingbo.setTag(tag);
		return qingbo;
	}

	private TaskListener mTaskListener = new TaskAdapter() {

		@Override
		public String getName() {
			return "WriteTask";
		}

		@Override
		public void onPreExecute(GenericTask task) {
			// The dialog is kept in a field so onPostExecute and onDestroy can dismiss it.
			mProgressDialg = new ProgressDialog(WriteBlogActivity.this);
			mProgressDialg.setMessage("发布中，请稍等...");
			mProgressDialg.show();
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (mProgressDialg != null) {
				mProgressDialg.dismiss();
			}
			if (result == TaskResult.OK) {
				Toast.makeText(WriteBlogActivity.this, "发布成功", Toast.LENGTH_SHORT)
						.show();
				Intent i = new Intent(WriteBlogActivity.this,
						MyQingboActivity.class);
				startActivity(i);
				finish();
			} else {
				// Shows the message WriteTask stored when it returned FAILED.
				Toast.makeText(WriteBlogActivity.this, mTask.getErrorMessage(),
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onCancelled(GenericTask task) {
		}
	};

	private class WriteTask extends GenericTask {
		private String mErrorMessage;

		public String getErrorMessage() {
			return mErrorMessage;
		}

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			TaskParams p = params[0];

			try {
				if (mXmppFacade == null
						|| mXmppFacade.createConnection() == null
						|| !mXmppFacade.createConnection()
								.authenticatContentUser()) {
					mErrorMessage = "网络超时，稍候再试";
					return TaskResult.FAILED;

				}

				QingBo qingbo = (QingBo) p.get("qingbo");
				String data = p.getString("data");
				String file = p.getString("file");
				if (StringUtil.isEmpty(file)) {
					IKnow.mApi.writeTextQingBo(qingbo,
							StringUtil.formatHtml(data));
				} else {
					IKnow.mApi.writeQingBo(qingbo, StringUtil.formatHtml(data),
							file);
				}

			} catch (Exception e) {
				e.printStackTrace();
				mErrorMessage = "网络超时，稍候再试";
				return TaskResult.FAILED;
			}
			return TaskResult.OK;
		}
	}

	/**
	 * Keeps mXmppFacade in step with the binding: set from the binder on connect and cleared on
	 * disconnect.
	 */
	private class XmppServiceConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mXmppFacade = IXmppFacade.Stub.asInterface(service);
		}

		public void onServiceDisconnected(ComponentName className) {
			mXmppFacade = null;
		}
	}

}
