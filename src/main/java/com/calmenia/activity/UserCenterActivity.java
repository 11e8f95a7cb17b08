/*
 * Shows the signed-in user's personal menu and lets them change their avatar. On each resume it
 * reads the stored user from the local database. If a user is found, it fills in the head section,
 * counts and connection status and binds to the XMPP service. If not, it shows the login and
 * register actions instead. Tapping the head image offers camera or gallery; the picked image
 * comes back through onActivityResult, is shrunk into thumbnails, and is uploaded by UserInfoTask
 * in the background. That task uses the facade set by the service connection and updates mUser,
 * which the menu listeners also read.
 */
package com.calmenia.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calmenia.Config;
import com.calmenia.IKnow;
import com.calmenia.R;
import com.calmenia.User;
import com.calmenia.task.GenericTask;
import com.calmenia.task.TaskAdapter;
import com.calmenia.task.TaskListener;
import com.calmenia.task.TaskParams;
import com.calmenia.task.TaskResult;
import com.calmenia.util.Loger;
import com.calmenia.util.StringUtil;
import com.calmenia.xmpp.service.aidl.IXmppFacade;

import java.io.File;

/**
 * Runs as a child of a parent activity: the image picker dialog is built on getParent(), and
 * search requests are forwarded to a TabActivity parent when there is one.
 */
public class UserCenterActivity extends Activity{
	
	private final String TAG = UserCenterActivity.class.getSimpleName();
	
	/**
	 * Explicit intent naming the XMPP service by package and class name, built once in the static
	 * block below and reused on every bind.
	 */
	private static final Intent SERVICE_INTENT = new Intent();
	static {
		SERVICE_INTENT.setComponent(new ComponentName("com.calmenia", "com.calmenia.xmpp.service.IKnowXmppService"));
	}
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult to tell the
	 * camera result from the gallery result; they only need to differ from each other.
	 */
	private static final int REQUEST_IMAGE_CAPTURE = 7;
	private static final int REQUEST_PHOTO_LIBRARY = 8;
	
	/**
	 * Remote interface to the XMPP service: set in onServiceConnected, cleared in
	 * onServiceDisconnected, and read from the upload task's background thread.
	 */
	private IXmppFacade mXmppFacade;
	/**
	 * Result of the last bindService call; onDestroy unbinds only when it is true.
	 */
	private boolean mBinded;
	private ServiceConnection mSvrConn = new XmppServiceConnection();
	

	private FrameLayout   mStatus;
	private RelativeLayout mLayoutHead;
	private LinearLayout   mLayoutAction;
	
	private Button     mLoginButton;
	private Button     mRegisterButton;
	private RelativeLayout mInfoLayout;
	private RelativeLayout mShareLayout; 
	private RelativeLayout mFavLayout; 
	private RelativeLayout mWordBookLayout; 
	private RelativeLayout mMsgLayout;
	private RelativeLayout mConfigLayout;
	private RelativeLayout mFollowLayout;
	private RelativeLayout mFansLayout;
	
	private TextView   mNameTextView;
	private TextView   mFollowTextView;
	private TextView   mFansTextView;
	private TextView   mUnreadMsgTextView;
	/**
	 * Signed-in user, read from the local database on each resume. Null means nobody is stored,
	 * and several menu listeners then send the user to login instead.
	 */
	private User mUser;
	private UserInfoTask mUserInfoTask;
	private ProgressDialog mProgressDialog;
	/**
	 * Camera target file URI, or the image the gallery returned. It is set before the camera
	 * starts because the camera result handling uses it and not the returned intent.
	 */
	private Uri    mImageUri;
	private Bitmap mSelectBimap;
	private File   mImageFile;
	private ImageView mHeadView;
	/**
	 * Absolute path of the cached 600-size thumbnail that is uploaded as the avatar.
	 */
	private String    mCurrentSelectPhoto;
	private Context   mContext;
	//my favorite
	private TextView mWordCount = null;
	private TextView mFavoriteCount = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_center);
		mContext = this;
		
		initView();
		
	}
	
	/**
	 * Inside a TabActivity the parent owns the search UI, so the request goes there; otherwise the
	 * default handling runs.
	 */
	public boolean onSearchRequested(){
		return getParent() instanceof TabActivity ? getParent().onSearchRequested() : super.onSearchRequested();
	}
	
	
	private void initView(){
		
		mStatus = (FrameLayout)findViewById(R.id.layout_status_bg);
		
		// The head info and the login/register actions both start hidden; onResume decides which
		// one shows, depending on whether a user is stored.
		mLayoutHead = (RelativeLayout)findViewById(R.id.layout_head_info);
		mLayoutHead.setVisibility(View.GONE);
		
		mLayoutAction = (LinearLayout)findViewById(R.id.layout_action);
		mLayoutAction.setVisibility(View.GONE);
		
		mLoginButton = (Button)findViewById(R.id.button_login);
		mLoginButton.setOnClickListener(LoginButtonClickListener);
		
		mRegisterButton = (Button)findViewById(R.id.button_register);
		mRegisterButton.setOnClickListener(RegisterButtonClickListener);
		
		mInfoLayout = (RelativeLayout)findViewById(R.id.layout_myinfo);
		mInfoLayout.setOnClickListener(MyInfoLayoutClickListener);
		
		mShareLayout = (RelativeLayout)findViewById(R.id.layout_myqingbo);
		mShareLayout.setOnClickListener(MyQingboLayoutClickListener);
		
		//favorite
		mFavLayout = (RelativeLayout)findViewById(R.id.layout_fav);
		mFavLayout.setOnClickListener(MyFavLayoutClickListener);
		
		//word book
		mWordBookLayout = (RelativeLayout)findViewById(R.id.layout_word);
		mWordBookLayout.setOnClickListener(MyWordBookLayoutClickListener);
		
		mMsgLayout = (RelativeLayout)findViewById(R.id.layout_messsage_box);
		mMsgLayout.setOnClickListener(MyMessageLayoutClickListener);
		
		mConfigLayout = (RelativeLayout)findViewById(R.id.layout_config);
		mConfigLayout.setOnClickListener(SystemConfigLayoutClickListener);
		
		mNameTextView = (TextView)findViewById(R.id.textView_name);
		
		mHeadView = (ImageView)findViewById(R.id.imageView_user_head);
		mHeadView.setOnClickListener(HeadImageClickListener);
		
		mFollowTextView = (TextView)findViewById(R.id.textView_follow);
		mFollowLayout = (RelativeLayout)findViewById(R.id.layout_follow);
		mFollowLayout.setOnClickListener(FollowButtonClickListener);
		
		mFansTextView = (TextView)findViewById(R.id.textView_fans);
		mFansLayout = (RelativeLayout)findViewById(R.id.layout_fans);
		mFansLayout.setOnClickListener(FansButtonClickListener);
		
		mWordCount = (TextView)findViewById(R.id.textview_myword_count);
		mFavoriteCount = (TextView)findViewById(R.id.textview_myfav_count);
		mUnreadMsgTextView = (TextView)findViewById(R.id.textview_message_count);
		
	}
	
	
	private OnClickListener QinboLayoutClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
		}
	};	
	/**
	 * Opens LoginActivity, not RegisterActivity; the member-only entries call it when no user is
	 * stored.
	 */
	private void startRegisterActivity(){
		Intent itent  = new Intent(mContext, LoginActivity.class);
		mContext.startActivity(itent);
	}
	private OnClickListener LoginButtonClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent i = new Intent(UserCenterActivity.this, LoginActivity.class);
			startActivity(i);
		}
	};
	
	private OnClickListener RegisterButtonClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent i = new Intent(UserCenterActivity.this, RegisterActivity.class);
			startActivity(i);
		}
	};
	
	private OnClickListener FollowButtonClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The follow and fans entries open the same roster screen and differ only in the
			// item_type extra, 1 here and 2 below.
			Intent i = new Intent(mContext, RosterActivity.class);
			i.putExtra("item_type", 1);
			startActivity(i);			
		}
	};
	
	private OnClickListener FansButtonClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent i = new Intent(mContext, RosterActivity.class);
			i.putExtra("item_type", 2);
			startActivity(i);			
		}
	};
	
	private OnClickListener MyInfoLayoutClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Profile, posts and messages need a stored user; favorites, word book and settings
			// open without one.
			if (mUser != null) {
				Intent itent  = new Intent(mContext, UserInfoActivity.class);
				itent.putExtra("action_type", "update");
				mContext.startActivity(itent);
			} else {
				startRegisterActivity();
			}
		}
	};
	
	private OnClickListener MyQingboLayoutClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (mUser != null) {
					Intent itent  = new Intent(mContext, MyQingboActivity.class);
					mContext.startActivity(itent);
			} else {
				startRegisterActivity();
			}
		}
	};
	
	private OnClickListener MyFavLayoutClickListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, MyFavoriteActivity.class);
			mContext.startActivity(intent);
		}
		
	};
	
	private OnClickListener MyWordBookLayoutClickListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, MyWordBookActivity.class);
			mContext.startActivity(intent);
			
		}
		
	};
	
	
	private OnClickListener MyMessageLayoutClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (mUser != null) {
				Intent intent = new Intent(mContext, MessageActivity.class);
				mContext.startActivity(intent);
			} else {
				startRegisterActivity();
			}
		}
	};
	
	private OnClickListener SystemConfigLayoutClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			//System configuration page.
			Intent itent  = new Intent(mContext, SystemReferencesActivity.class);
			mContext.startActivity(itent);
		}
	};
	
	
	private OnClickListener HeadImageClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			showImageSelecte();
		}
	}; 
	
	@Override
	protected void onDestroy() {
		 // cancel(true) also interrupts the worker thread; a task that has already finished is
		 // left alone.
		 if (mUserInfoTask != null && mUserInfoTask.getStatus() == AsyncTask.Status.RUNNING) {
			 mUserInfoTask.cancel(true);
	     }
		 
		 // Unbinds through the application context, the same context bindService used in onResume.
		 if (mBinded) {
			getApplicationContext().unbindService(mSvrConn);
		}
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
	}
	
	@Override
	protected void onResume() {	
		super.onResume();
		// Counts are refreshed on every resume, so changes made in other screens show when the
		// user comes back.
		getFavoriteInfo();
		
		mUser = IKnow.mIKnowDataBase.getUser();
		if(mUser != null) {
			mLayoutAction.setVisibility(View.GONE);
			initData();
			// bindService returns false when the service cannot be bound, and the flag keeps that
			// result for onDestroy.
			mBinded = getApplicationContext().bindService(SERVICE_INTENT, mSvrConn, Context.BIND_AUTO_CREATE);
		} else {
			mLayoutAction.setVisibility(View.VISIBLE);
			mLayoutHead.setVisibility(View.GONE);
			mUnreadMsgTextView.setVisibility(View.GONE);
		}
	}
	
	private void initData(){
		
		mLayoutHead.setVisibility(View.VISIBLE);
		// Relies on mUser being non-null; onResume calls this only after checking that.
		mNameTextView.setText(mUser.getNick());
		// A user without an image id gets the bundled default head instead of a cache lookup.
		if (!StringUtil.isEmpty(mUser.getImageId()))
			IKnow.mProfileImageCacheManager.displayProfileBimap(mHeadView ,mUser.getImageId());
		else 
			mHeadView.setImageResource(R.drawable.default_head);
		
		int count = IKnow.mIKnowDataBase.getAllUnreadCount();
		// The unread badge hides at zero: 0 unread hides it, while 3 unread shows "3".
		if(count>0) {
			mUnreadMsgTextView.setText(String.valueOf(count));
			mUnreadMsgTextView.setVisibility(View.VISIBLE);
		} else {
			mUnreadMsgTextView.setVisibility(View.GONE);
		}
		
		mFollowTextView.setText(String.valueOf(IKnow.mIKnowDataBase.getFollowCount()));
		mFansTextView.setText(String.valueOf(IKnow.mIKnowDataBase.getFansCount()));
		
		IKnow app = (IKnow)getApplication();
		if(app.isConnected()) { //when is disconnected,show off line icon
			mStatus.setBackgroundResource(R.drawable.status_available);
		} else {
			mStatus.setBackgroundResource(R.drawable.status_offline);
		}	
	}
	
	/**
	 * Item 0 starts the camera and item 1 the gallery, matching the order of the items array.
	 */
	private void showImageSelecte(){
		final CharSequence[] items = { getString(R.string.take_a_picture),
				getString(R.string.choose_a_picture) };

		AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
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
				}
			}
		});

		AlertDialog alert = builder.create();
		alert.show();

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The camera writes to the file chosen in openImageCaptureMenu, so the URI saved there is
		// used and the returned intent is not read.
		if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
			onImageSelected(mImageUri);
		} else if (requestCode == REQUEST_PHOTO_LIBRARY && resultCode == RESULT_OK) {
			// Some gallery apps return the picked image as data and others in the action string;
			// the action is parsed as a URI only when data is null.
			mImageUri = data.getData();
			if (mImageUri==null && data.getAction() != null) {
				mImageUri = Uri.parse(data.getAction());
			} 
			
			if (mImageUri != null) {
				onImageSelected(mImageUri);
			}
		}
	}
	
	
	private void openImageCaptureMenu() {
		try
		{
			// The cache system names the target file, and EXTRA_OUTPUT tells the camera to write
			// the full photo there. Any exception is logged and the camera is not started.
			mImageFile = new File(IKnow.mCacheSystem.createImagefileName());
			mImageUri = Uri.fromFile(mImageFile);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
			startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
		} catch(Exception e) {
			Loger.e(TAG, e.getMessage());
		}

	}

	private void openPhotoLibraryMenu() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		// The crop extra is only a request to the gallery app.
		intent.putExtra("crop", "true");
		startActivityForResult(intent, REQUEST_PHOTO_LIBRARY);
	}
	
	
	private void onImageSelected(Uri uri) {

		// Content URIs are kept as they are; any other scheme is rebuilt as a file URI from its
		// path.
		if (uri.getScheme().equals("content")) {
			mImageUri = uri;

		} else {
			String imagepath = uri.getPath();
			File imagefile = new File(imagepath);
			mImageUri = Uri.fromFile(imagefile);
		}
		
		// The cache name comes from the original uri's path. Two thumbnails are made: the 600 one
		// is saved to a file and uploaded, and the 200 one is shown in the head view right away,
		// before the upload finishes.
		String thumbnailFileName = IKnow.mCacheSystem.getThumbmailFileName(uri.getPath());
		mSelectBimap = IKnow.mProfileImageCacheManager.getImageCompresser().createThumbnailBitmap(mImageUri, 600);
		File cacheImageFile = IKnow.mProfileImageCacheManager.bitmapToFile(mSelectBimap, thumbnailFileName);
		mCurrentSelectPhoto = cacheImageFile.getAbsolutePath();
		Bitmap temp = IKnow.mProfileImageCacheManager.getImageCompresser().createThumbnailBitmap(mImageUri, 200);
		mHeadView.setImageBitmap(temp);
		mHeadView.setVisibility(View.VISIBLE);
		// The task reads the path under the "avatar" key. The listener is set before execute so
		// the pre- and post-execute callbacks reach it.
		TaskParams p = new TaskParams();
		p.put("avatar", mCurrentSelectPhoto);
		mUserInfoTask = new UserInfoTask();
		mUserInfoTask.setListener(mTaskListener);
		mUserInfoTask.execute(p);
	}
	

	/**
	 * Uploads the chosen avatar, then records the new image id on the server profile, in the local
	 * database and in mUser. msg holds the failure text the listener shows.
	 */
	private class UserInfoTask extends GenericTask {
		
		 private String msg = null;

		 public String getMsg(){
			 return msg;
		 }
		 
		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			
			TaskParams param = params[0];
			publishProgress(R.string.submiting);
			
			try {
				// Goes on only when a connection exists, is authenticated and passes the
				// content-user check, with createConnection called again for each test. Any other
				// case, or any exception, returns FAILED with the failure message.
				if (mXmppFacade.createConnection() != null 
						&& mXmppFacade.createConnection().isAuthentificated() 
						&& mXmppFacade.createConnection().authenticatContentUser()) {
					
					// The image is uploaded first to get its id. That id then goes to the XMPP
					// profile, the local user row and the in-memory user, so the next onResume
					// shows the new head.
					final String imageId = IKnow.mApi.chageAvatar(param.getString("avatar"));
					mXmppFacade.createConnection().getIKnowUser().updateUserInfo(imageId, null,null,null, null);
					IKnow.mIKnowDataBase.updateUserInfo(mUser.getUID(), "image_id", imageId);
					// The profile kept at sign-in no longer holds the picture: posts take it from the server.
					IKnow.mIKnowDataBase.deleteFriend(mUser.getUID() + "@" + Config.XMPP_DOMAIN);
					mUser.setImgeID(imageId);
				} else {
					msg = "网络超时，修改失败";
					return TaskResult.FAILED;
				}
			}catch(Exception e) {
				msg = "网络超时，修改失败";
				Loger.e(TAG, e.getMessage());
				return TaskResult.FAILED;
			}
			 
			
			return TaskResult.OK;
		}
	};
	
	private TaskListener mTaskListener = new TaskAdapter(){

		@Override
		public String getName() {
			return null;
		}

		@Override
		public void onCancelled(GenericTask task) {
			
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			// Any result other than OK shows the task's own message. The dialog, if one exists, is
			// dismissed in both cases.
			if (result != TaskResult.OK) {
				Toast.makeText(UserCenterActivity.this, mUserInfoTask.getMsg() , Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(UserCenterActivity.this, "修改成功" , Toast.LENGTH_SHORT).show();
			}
			
			if(mProgressDialog != null){
				mProgressDialog.dismiss();
			}
				
		}

		@Override
		public void onPreExecute(GenericTask task) {
			// Built non-cancelable so the back key cannot dismiss it.
			mProgressDialog = new  ProgressDialog(UserCenterActivity.this);
			mProgressDialog.setTitle("正在修改头像，请稍等");
			mProgressDialog.setCancelable(false);
		}

		@Override
		public void onProgressUpdate(GenericTask task, Object param) {
			
		}
	};

	
	/**
	 * Holds the binder converted to the facade interface; until onServiceConnected runs,
	 * mXmppFacade stays null.
	 */
	private class XmppServiceConnection implements ServiceConnection {
        
	    public void onServiceConnected(ComponentName className, IBinder service) {
	    	mXmppFacade = IXmppFacade.Stub.asInterface(service);
	    }
	    
	    public void onServiceDisconnected(ComponentName className) {
	    	mXmppFacade = null;
	    }
	};
	
	/**
	 * Fills the word book and favorite badges from the database. A zero count hides the badge, and
	 * a positive one such as 12 is shown as "12".
	 */
	private void getFavoriteInfo()
	{
		int wordCount = IKnow.mIKnowDataBase.getWordCount();
		int favoriteCount = IKnow.mIKnowDataBase.getFavoriteQingBoCount();
		
		if(wordCount > 0)
		{
			String text = String.format("%d", wordCount);
			
			mWordCount.setText(text);
			mWordCount.setVisibility(View.VISIBLE);
		}
		else
		{
			mWordCount.setVisibility(View.GONE);
		}
		
		if(favoriteCount > 0)
		{
			String text = String.format("%d", favoriteCount);
			
			mFavoriteCount.setText(text);
			mFavoriteCount.setVisibility(View.VISIBLE);
		}
		else
		{
			mFavoriteCount.setVisibility(View.GONE);
		}
	}
	
}
