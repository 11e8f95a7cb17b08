/*
 * Shows the signed-in user's profile (picture, nick, gender, email, signature and introduction)
 * and lets each item be changed. Each row opens an editor, the camera or a gallery through
 * startActivityForResult. onActivityResult packs the returned value and an action code into
 * TaskParams and passes them to startToUpdate, which runs one UserInfoTask at a time. The task
 * sends the change to the server through the bound XMPP facade, then writes the local database and
 * the shared User object; the listener then refreshes the matching view or shows the error. The
 * facade is bound from onResume to onPause, and log out uses it to disconnect.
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
import android.os.RemoteException;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.calmenia.Config;
import com.calmenia.IKnow;
import com.calmenia.R;
import com.calmenia.User;
import com.calmenia.http.HttpException;
import com.calmenia.task.GenericTask;
import com.calmenia.task.TaskAdapter;
import com.calmenia.task.TaskListener;
import com.calmenia.task.TaskParams;
import com.calmenia.task.TaskResult;
import com.calmenia.util.Loger;
import com.calmenia.util.StringUtil;
import com.calmenia.xmpp.service.aidl.IXmppFacade;

import java.io.File;

public class UserInfoActivity extends Activity{
	/**
	 * Codes 1 to 6 do three jobs: they are the editors' request codes, the "action_code" in
	 * TaskParams, and the cases in _doInBackground and onSubmitFinished. They must stay distinct
	 * from each other and from the private codes 7 and 8.
	 */
	public static final int REQUEST_CHANGE_AVTAR = 1;
	public static final int REQUEST_CHANGE_SEX = 2;
	public static final int REQUEST_CHANGE_NICK = 3;
	public static final int REQUEST_CHANGE_ACCOUNT = 4;
	public static final int REQUEST_CHANGE_SIGNATRUE = 5;
	public static final int REQUEST_CHANGE_FLAG = 6;
	
	
	/**
	 * Explicit intent for the XMPP service, given its component in the static block near the end;
	 * every instance of this activity shares it.
	 */
	private final static Intent SERVICE_INTENT = new Intent();
	private final String TAG = UserInfoActivity.class.getSimpleName();
	private static final int REQUEST_IMAGE_CAPTURE = 7;
	private static final int REQUEST_PHOTO_LIBRARY = 8;
	
	private IXmppFacade mXmppFacade;
	private ServiceConnection mSvrConn = new XmppServiceConnection();
	private TextView mAccountTextView;
	private Button mButtonAction;
	private Button mButtonLogOut;
	private TextView mGenderText;
	private ImageView mHeadView;
	private File mImageFile;
	/**
	 * Before the camera starts, this holds the file URI passed as EXTRA_OUTPUT, and the capture
	 * branch of onActivityResult reads it from here.
	 */
	private Uri mImageUri;
	private Bitmap mSelectBimap;
	private TextView mSignatrueTextView;
	private TextView mFlagTextView;
	private User mUser;
	private Spinner mSexSpinner;
	/**
	 * True only while a bind made in onResume is in effect, so onPause and onDestroy never unbind
	 * twice.
	 */
	private boolean mBinded;
	private RelativeLayout mHeadLayout = null;
	private RelativeLayout mNickLayout = null;
	private RelativeLayout mGenderLayout = null;
	private RelativeLayout mAccountLayout = null;
	private RelativeLayout mSignatrueLayout = null;
	private RelativeLayout mFlagLayout = null;
	/**
	 * The task started last; startToUpdate checks its status, and onSubmitFinished reads its
	 * action code and result.
	 */
	private UserInfoTask mTask;
	private TextView mUsernameTextView = null;
	private EditText mPasswordEditText = null;

	/**
	 * Absolute path of the saved thumbnail, which is the file uploaded as the avatar rather than
	 * the original image.
	 */
	private String  mCurrentSelectPhoto = null;
	private ProgressDialog dialog;
	private OnClickListener HeadImageSelectClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			showImageSelecte();
		}
	};
	
	private OnClickListener NickClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each editor gets the request code as "code" and the current value as "data", and
			// returns the new value as the result intent's action string.
			Intent intent = new Intent(UserInfoActivity.this, InforEditActivity.class);
			intent.putExtra("code", REQUEST_CHANGE_NICK);
			intent.putExtra("data", mUser.getNick());
			startActivityForResult(intent, REQUEST_CHANGE_NICK);
		}
	};
	
	private OnClickListener GenderClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(UserInfoActivity.this, InforEditActivity.class);
			intent.putExtra("code", REQUEST_CHANGE_SEX);
			intent.putExtra("data", mUser.getGender());
			startActivityForResult(intent, REQUEST_CHANGE_SEX);
		}
	};
	
	private OnClickListener AccountClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(UserInfoActivity.this, InforEditActivity.class);
			intent.putExtra("code", REQUEST_CHANGE_ACCOUNT);
			// The account editor is seeded with the current password.
			intent.putExtra("data", mUser.getPassword());
			startActivityForResult(intent, REQUEST_CHANGE_ACCOUNT);
		}
	};
	
	private OnClickListener SignatureClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(UserInfoActivity.this, InforEditActivity.class);
			intent.putExtra("code", REQUEST_CHANGE_SIGNATRUE);
			intent.putExtra("data", mUser.getSignature());
			startActivityForResult(intent, REQUEST_CHANGE_SIGNATRUE);
		}
	};
	
	private OnClickListener FlagClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The introduction is edited in a separate activity under the "flag" extra; its result
			// also comes back as the action string.
			Intent intent = new Intent(UserInfoActivity.this, IndentityFlagActivity.class);
			intent.putExtra("flag", mUser.getIntroduction());
			startActivityForResult(intent, REQUEST_CHANGE_FLAG);
		}
	};
	
	private OnClickListener BackBtnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	private OnClickListener logOutClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			// Logs out of the HTTP API first, then drops the XMPP connection only when the service
			// is bound at that moment.
			IKnow.mApi.logout();
			if (mXmppFacade != null) {
				try {
					mXmppFacade.disconnect();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			
			UserInfoActivity.this.finish();
			
			// The toast reads "logged out".
			Toast.makeText(UserInfoActivity.this,
                    "已注销", Toast.LENGTH_SHORT)
                    .show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView((R.layout.my_info));
		// The user must be loaded before initView, which reads it for every row.
		this.mUser = (IKnow.mIKnowDataBase.getUser());
		initView();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		IKnow app = (IKnow) getApplication();
        // Binds only when an account is configured and no bind is in effect; mBinded takes the
        // return value of bindService, so a failed bind is retried on the next resume.
        if (!mBinded && app.isAccountConfigured()) {
            mBinded = this.bindService(SERVICE_INTENT,
                    mSvrConn, Context.BIND_AUTO_CREATE);
        }
	}

	@Override
	protected void onPause() {
		// Clearing mBinded lets onResume bind again, so the facade is held only while the screen
		// is in the foreground.
		if (mBinded) {
            unbindService(mSvrConn);
            mBinded = false;
        }
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mBinded) {
            unbindService(mSvrConn);
            mBinded = false;
        }
		super.onDestroy();
	}

	private void initView() {
		mHeadLayout = (RelativeLayout) findViewById(R.id.layout_head_info);
		mHeadLayout.setOnClickListener(HeadImageSelectClickListener);
		mAccountTextView = (TextView) findViewById(R.id.textView_account);
		mAccountTextView.setText(mUser.getEmail());
		mGenderText = (TextView)findViewById(R.id.textView_sex);
		mUsernameTextView = (TextView) findViewById(R.id.textView_nick_name);
		mUsernameTextView.setText(mUser.getNick());
		mButtonAction = (Button) findViewById(R.id.button_back);
		mButtonAction.setOnClickListener(BackBtnClickListener);
		// The title bar's action button is hidden on this screen.
		findViewById(R.id.button_action).setVisibility(View.GONE);
		mButtonLogOut = (Button) findViewById(R.id.button_logout);
		mButtonLogOut.setOnClickListener(logOutClickListener);
		String gender = mUser.getGender();
		// Stored codes map to labels: "1" shows 男 (male), "2" shows 保密 (private), and any other
		// value, such as the "0" that changeGender writes, shows 女 (female).
		if (gender.equalsIgnoreCase("1")) {
			mGenderText.setText("男");
		} else if (gender.equalsIgnoreCase("2")){
			mGenderText.setText("保密");
		}else{
			mGenderText.setText("女");
		}
		
		mHeadView = (ImageView) findViewById(R.id.imageView_user_head);
		// With no image id, the layout's default picture stays.
		if (!StringUtil.isEmpty(mUser.getImageId())) {
			IKnow.mProfileImageCacheManager.displayProfileBimap(mHeadView, mUser.getImageId());
		}
		
		mHeadView.setOnClickListener(HeadImageSelectClickListener);
		mSignatrueTextView = (TextView) findViewById(R.id.textView_signature);
		mSignatrueTextView.setText(mUser.getSignature());
		mFlagTextView = (TextView) findViewById(R.id.textView_flag);
		mFlagTextView.setText(mUser.getIntroduction());
		mNickLayout = (RelativeLayout) findViewById(R.id.layout_nick_name);
		mNickLayout.setOnClickListener(NickClickListener);
		mGenderLayout = (RelativeLayout) findViewById(R.id.layout_sex);
		mGenderLayout.setOnClickListener(GenderClickListener);
		mAccountLayout = (RelativeLayout) findViewById(R.id.layout_account);
		mAccountLayout.setOnClickListener(AccountClickListener);
		mSignatrueLayout = (RelativeLayout) findViewById(R.id.layout_signature);
		mSignatrueLayout.setOnClickListener(SignatureClickListener);
		mFlagLayout = (RelativeLayout) findViewById(R.id.layout_flag);
		mFlagLayout.setOnClickListener(FlagClickListener);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The returned intent is not read here; the file URI prepared in openImageCaptureMenu is
		// used instead.
		if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
			onImageSelected(mImageUri);
		} else if (requestCode == REQUEST_PHOTO_LIBRARY && resultCode == RESULT_OK) {

			// When the picker gives no data URI, the action string, if any, is parsed as the URI
			// instead.
			mImageUri = data.getData();
			if ( mImageUri == null && data.getAction() != null) {
				mImageUri = Uri.parse(data.getAction());
			}
			// An exception while handling a gallery image is only logged, and no update starts.
			try {
				onImageSelected(mImageUri);
			} catch (Exception e) {
				Loger.e(TAG,e.getMessage());
			}
		} else if (requestCode == REQUEST_CHANGE_NICK && resultCode == RESULT_OK) {
			// Like the other editor branches, this one sends the action string unchanged; only the
			// password branch checks the value first.
			String nick = data.getAction();
			TaskParams p = new TaskParams();
			p.put("action_code", REQUEST_CHANGE_NICK);
			p.put("nick", nick);
			startToUpdate(p);
		} else if (requestCode == REQUEST_CHANGE_SEX && resultCode == RESULT_OK) {
			String gender = data.getAction();
			TaskParams p = new TaskParams();
			p.put("action_code", REQUEST_CHANGE_SEX);
			p.put("gender", gender);
			startToUpdate(p);
		} else if (requestCode == REQUEST_CHANGE_ACCOUNT && resultCode == RESULT_OK) {
			String password = data.getAction();
			// A null or empty password returns here without starting a task.
			if (StringUtil.isEmpty(password)) {
				return;
			}
			TaskParams p = new TaskParams();
			p.put("action_code", REQUEST_CHANGE_ACCOUNT);
			p.put("password", password);
			startToUpdate(p);
		} else if (requestCode == REQUEST_CHANGE_SIGNATRUE && resultCode == RESULT_OK) {
			String signatrue = data.getAction();
			TaskParams p = new TaskParams();
			p.put("action_code", REQUEST_CHANGE_SIGNATRUE);
			p.put("signature", signatrue);
			startToUpdate(p);
		} else if (requestCode == REQUEST_CHANGE_FLAG && resultCode == RESULT_OK) {
			String flag = data.getAction();
			TaskParams p = new TaskParams();
			p.put("action_code", REQUEST_CHANGE_FLAG);
			p.put("flag", flag);
			startToUpdate(p);
		} 
	}

	private void onImageSelected(Uri uri) {
		// Returns for a null URI, or for one with neither a scheme nor a path; && binds tighter
		// than ||, so the second test needs both to be missing.
		if (uri == null || uri.getScheme() == null && uri.getPath() == null) {
			return;
		}

		if (uri.getScheme() != null && uri.getScheme().equals("content")) {
			mImageUri = uri;
		} else {
			String path = uri.getPath();
			File file = new File(path);
			mImageUri = Uri.fromFile(file);
		}
		// The thumbnail name comes from the path of the URI as received, before the rewrite above.
		String thumbnail = IKnow.mCacheSystem.getThumbmailFileName(uri.getPath());
		// 200 is the size given to createThumbnailBitmap; if it returns null, nothing is saved or
		// uploaded and the old picture stays.
		mSelectBimap = IKnow.mProfileImageCacheManager.getImageCompresser().createThumbnailBitmap(mImageUri, 200);
		if (mSelectBimap != null) {
			File file = IKnow.mProfileImageCacheManager.bitmapToFile(mSelectBimap, thumbnail);
			mCurrentSelectPhoto =  file.getAbsolutePath();
			// The new picture is shown at once, before the upload ends, and is not put back if the
			// upload fails.
			mHeadView.setImageBitmap(IKnow.mProfileImageCacheManager.getImageCompresser().createThumbnailBitmap(mImageUri, 200));
			mHeadView.setVisibility(View.VISIBLE);
			TaskParams p = new TaskParams();
			p.put("action_code", REQUEST_CHANGE_AVTAR);
			p.put("avatar", mCurrentSelectPhoto);
			startToUpdate(p);
		}
	}


	private void showImageSelecte() {
		CharSequence[] items = { getString(R.string.take_a_picture),
				getString(R.string.choose_a_picture) };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.insert_picture));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {

				// Item 0 opens the camera and item 1 the gallery, matching the order of items
				// above.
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

	private void openImageCaptureMenu() {
		try {
			// Each capture gets a fresh file name from the cache system; any exception is only
			// logged, and the camera is not opened.
			mImageFile = new File( IKnow.mCacheSystem.createImagefileName());
			mImageUri = Uri.fromFile(mImageFile);
			Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, mImageUri);
			startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
		} catch (Exception e) {
			Loger.e(TAG, e.getMessage());
		}
	}

	private void openPhotoLibraryMenu() {
		// Any app that answers ACTION_GET_CONTENT for images can return the picture; the result
		// comes back under REQUEST_PHOTO_LIBRARY.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_PHOTO_LIBRARY);
	}

	private void onSubmitBegin(String msg) {
		// Cancelling this dialog only dismisses it; nothing here stops the running task.
		dialog = ProgressDialog.show(
				UserInfoActivity.this, "", msg, true);
		dialog.setCancelable(true);
	}

	private void onSubmitFinished() {
		if (dialog != null) {
			dialog.dismiss();
		}
		Toast.makeText(UserInfoActivity.this, "操作成功", Toast.LENGTH_SHORT).show();
		// The code is read from the finished task to choose which view to refresh; avatar and
		// password have no text to update here.
		int code = mTask.getActionCode();
		switch (code) {
		case REQUEST_CHANGE_AVTAR:
			break;
		case REQUEST_CHANGE_ACCOUNT:
			break;
		case REQUEST_CHANGE_NICK:
			mUsernameTextView.setText(mTask.getDataResult());
			break;
		case REQUEST_CHANGE_SEX:
			// Shows the editor's raw value, such as 男, not the code that changeGender stored for
			// it.
			mGenderText.setText(mTask.getDataResult());
			break;
		case REQUEST_CHANGE_SIGNATRUE:
			mSignatrueTextView.setText(mTask.getDataResult());
			break;
		case REQUEST_CHANGE_FLAG:
			mFlagTextView.setText(mTask.getDataResult());
			break;
		default:
			break;
		}
	}

	private void onSubmitFailure(String msg) {
		// msg is set by the task: an exception message or one of its fixed texts.
		Toast.makeText(UserInfoActivity.this,  msg, Toast.LENGTH_SHORT).show();
		if (dialog != null) {
			dialog.dismiss();
		} 
	}

	private void startToUpdate(TaskParams p) {
		// Only one update runs at a time; a request that arrives while a task is RUNNING is
		// dropped, not queued.
		if (mTask == null || mTask.getStatus() != AsyncTask.Status.RUNNING) {
			// A new task is made each time because an AsyncTask instance can be executed only
			// once.
			mTask = new UserInfoTask();
			mTask.setListener(mTaskListener);
			mTask.execute(p);
		}
	}

	private TaskListener mTaskListener = new TaskAdapter() {

		@Override
		public String getName() {
			return "UserInfo";
		}

		@Override
		public void onPreExecute(GenericTask task) {
			onSubmitBegin("请稍等");
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			// OK refreshes the views; any other result shows the task's message.
			if (task instanceof UserInfoTask) {
				if (result == TaskResult.OK) {
					onSubmitFinished();
				} else {
					onSubmitFailure(((UserInfoTask) task).getMsg());
				}
			}
		}

		// Progress published by the task, such as the submitting text, is not displayed.
		@Override
		public void onProgressUpdate(GenericTask task, Object param) {

		}
		
		@Override
		public void onCancelled(GenericTask task) {
			
		}
	};

	private class XmppServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Turns the binder into the AIDL facade; mXmppFacade is null until this runs.
			mXmppFacade = IXmppFacade.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mXmppFacade = null;
		}
	}
	
	static {
        // Sets the explicit component once, when the class loads.
        SERVICE_INTENT.setComponent(new ComponentName(
        		"com.calmenia",
                "com.calmenia.xmpp.service.IKnowXmppService"));
    }

	private class UserInfoTask extends GenericTask {
		/**
		 * These fields are written on the background thread and read by the listener after the
		 * task ends.
		 */
		private int mActionCode = 0;
		private String msg = null;
		private String mdataResult = null;
		
		public String getMsg() {
			return msg;
		}
		
		public int getActionCode() {
			return mActionCode;
		}
		
		public String getDataResult() {
			return mdataResult;
		}

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			// Only the first TaskParams is used.
			TaskParams param = params[0];
			publishProgress(R.string.submiting);
			try {
				// The change is sent only over a connection that exists, is authenticated and
				// passes authenticatContentUser; otherwise the task fails with "network timeout,
				// change failed".
				if (mXmppFacade.createConnection() == null || !mXmppFacade.createConnection().isAuthentificated() || !mXmppFacade.createConnection().authenticatContentUser()) {
					msg = "网络超时，修改失败";
					return TaskResult.FAILED;
				}
				// An unknown code, or a change method that returns false, falls through to FAILED
				// at the end.
				mActionCode = param.getInt("action_code");
				
				if (mActionCode == REQUEST_CHANGE_AVTAR) {
					if (changeAvatar(param.getString("avatar"))) {
						return TaskResult.OK;
					}
				} else if (mActionCode == REQUEST_CHANGE_NICK) {
					if (changeNick(param.getString("nick"))) {
						return TaskResult.OK;
					}
					
				} else if (mActionCode == REQUEST_CHANGE_ACCOUNT) {
					if (changePassword(param.getString("password"))) {
						return TaskResult.OK;
					}
				} else if (mActionCode == REQUEST_CHANGE_SIGNATRUE) {
					if (changeSignature(param.getString("signature"))) {
						return TaskResult.OK;
					}
				} else if (mActionCode == REQUEST_CHANGE_SEX) {
					if (changeGender(param.getString("gender"))) {
						return TaskResult.OK;
					}
				} else if (mActionCode == REQUEST_CHANGE_FLAG) {
					if (changeFlag(param.getString("flag"))) {
						return TaskResult.OK;
					}
				}

			} catch (Exception e) {
				// Any exception not caught inside a change method ends here, and its message
				// becomes the failure text.
				msg = e.getMessage();
				e.printStackTrace();
			}
			return TaskResult.FAILED;
		}
		
		private boolean changeAvatar(String fileName) {
			// Each change method works in the same order: server first, then local database, then
			// the in-memory User, so a failed server call leaves local state unchanged.
			boolean bOK = false;
			try {
				// The HTTP upload returns the image key that the XMPP update, the database row and
				// mUser then store.
				String imageKey = IKnow.mApi.chageAvatar(fileName);
				mXmppFacade.createConnection().getIKnowUser().updateUserInfo(imageKey, null, null, null,
						null);
				IKnow.mIKnowDataBase.updateUserInfo(mUser.getUID(),
						"image_id", imageKey);
				// The profile kept at sign-in no longer holds the picture: posts take it from the server.
				IKnow.mIKnowDataBase.deleteFriend(mUser.getUID() + "@" + Config.XMPP_DOMAIN);
				mUser.setImgeID(imageKey);
				bOK = true;
			} catch (HttpException e) {
				// "Network timeout".
				msg = "网络超时";
				e.printStackTrace();
			} catch (RemoteException e) {
				msg = e.getMessage();
				e.printStackTrace();
			}
			return bOK;
		}
		
		private boolean changeNick(String nick) {
			boolean bOK = false;
			try {
				// Set before the server call; the listener reads it only after an OK result.
				mdataResult = nick;
				// The text is kept as entered; the IQ escapes it where it writes the XML.
				mXmppFacade.createConnection().getIKnowUser().updateUserInfo(null, nick,
						null, null, null);
				IKnow.mIKnowDataBase.updateUserInfo(mUser.getUID(),
						"nick", nick);
				mUser.setNick(nick);
				bOK = true;
			} catch (RemoteException e) {
				msg = e.getMessage();
				e.printStackTrace();
			}
			return bOK;
		}
		
		
		private boolean changePassword(String password) {
			boolean bOK = false;
			try {
				// The new password goes over XMPP, then into system config under
				// "account_password" instead of the user database.
				mXmppFacade.createConnection().getIKnowUser().chagePassword(password);
				IKnow.mSystemConfig.setString("account_password", password);
				mUser.setPassword(password);
				bOK = true;
			} catch (RemoteException e) {
				msg = e.getMessage();
				e.printStackTrace();
			}
			return bOK;
		}
		
		private boolean changeSignature(String signature) {
			boolean bOK = false;
			try {
				mdataResult = signature;
				// The text is kept as entered; the IQ escapes it where it writes the XML.
				mXmppFacade.createConnection().getIKnowUser().updateUserInfo(null, null,
						null, signature, null);
				IKnow.mIKnowDataBase.updateUserInfo(mUser.getUID(),
						"signature", signature);
				mUser.setSignature(signature);
				bOK = true;
			} catch (RemoteException e) {
				msg = e.getMessage();
				e.printStackTrace();
			}
			return bOK;
		}
		
		private boolean changeGender(String gender) {
			boolean bOK = false;
			// For example, 男 stores "1", 女 stores "0", and any other value, such as 保密, stores
			// "2"; initView maps these codes back to labels.
			mdataResult = gender;
			String s;
			if(gender.equalsIgnoreCase("男")){
				s = "1";
			}else if(gender.equalsIgnoreCase("女")){
				s = "0";
			}else{
				s = "2";
			}
			try {
				mXmppFacade.createConnection().getIKnowUser().updateUserInfo(null, null,
						null, null, s);
				IKnow.mIKnowDataBase.updateUserInfo(mUser.getUID(),
						"gender",s);
				mUser.setGender(s);
				bOK = true;
			} catch (RemoteException e) {
				msg = e.getMessage();
				e.printStackTrace();
			}
			
			return bOK;
		}
		
		private boolean changeFlag(String flag) {
			boolean bOK = false;
			try {
				mdataResult = flag;
				// Across the change methods, updateUserInfo takes the image key, nick,
				// introduction, signature and gender code in that order, and only the changed one
				// is non-null.
				mXmppFacade.createConnection().getIKnowUser().updateUserInfo(null, null,
						flag, null, null);
				// The introduction is stored in the database's "description" column.
				IKnow.mIKnowDataBase.updateUserInfo(mUser.getUID(),
						"description", flag);
				mUser.setIntroduction(flag);
				bOK = true;
			} catch (RemoteException e) {
				msg = e.getMessage();
				e.printStackTrace();
			}
			return bOK;
		}
	}
}
