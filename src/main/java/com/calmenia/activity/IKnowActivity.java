/*
 * Top-level tab screen with home, post and "my" tabs that also owns the connection to the XMPP
 * service. onResume binds to the service when an account is configured, and onServiceConnected
 * starts a login task. When login succeeds, the listener starts the service and runs a
 * session-bind task, and a successful bind is recorded on the application. onPause unbinds and
 * drops the facade. The three tab listeners each reset every button background and then highlight
 * their own.
 */
package com.calmenia.activity;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.Toast;

import com.calmenia.IKnow;
import com.calmenia.R;
import com.calmenia.task.CommonTask;
import com.calmenia.task.GenericTask;
import com.calmenia.task.TaskAdapter;
import com.calmenia.task.TaskListener;
import com.calmenia.task.TaskParams;
import com.calmenia.task.TaskResult;
import com.calmenia.util.Loger;
import com.calmenia.xmpp.service.aidl.IXmppFacade;
import com.welvelix.task.LoginAsyncTask;

public class IKnowActivity extends TabActivity {

	private RelativeLayout mIKnowButton;
	private RelativeLayout mFollowButton;

	private Button mQingboButton;

	private TabHost mHost;

	private Intent mHomeIntent;
	private Intent mQingboIntent;
	private Intent mMyIKnowIntent;

	private ImageView view_follow;
	private ImageView view_myiknow;

	private final String TAG = "IKnowActivity";

	/**
	 * A single instance is kept so that bindService and unbindService receive the same connection
	 * object.
	 */
	private final ServiceConnection mServConn = new LoginServiceConnection();

	private IXmppFacade mXmppFacade;
	private ProgressDialog mProgressDialog;

	/**
	 * Holds the bindService result. It prevents a second bind on a later resume and an unbind when
	 * binding never succeeded.
	 */
	private boolean mBinded;

	/**
	 * Once created, the task stays non-null, so reconnecting after a pause and resume does not log
	 * in again.
	 */
	private LoginAsyncTask mTask;

	private static final Intent SERVICE_INTENT = new Intent("MAIN_UI_STARTED");
	static {
		// An explicit component is set so the same intent can be used both to bind and to start
		// the service.
		SERVICE_INTENT.setComponent(new ComponentName("com.calmenia",
				"com.calmenia.xmpp.service.IKnowXmppService"));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.iknow_activity);
		mHost = this.getTabHost();

		// 创建3个tab的intent
		initIntents();
		initUI();
		initTab();
	}

	private class LoginServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mXmppFacade = IXmppFacade.Stub.asInterface(service);
			// Signs the kept account in, once; on success the session is bound.
			if (mTask == null) {
				mTask = new LoginAsyncTask();
				mTask.setListener(mTaskListener);
				TaskParams p = new TaskParams();
				p.put("xmpp", mXmppFacade);
				// The email is added only when a stored user exists; otherwise the task receives
				// only the facade.
				if (IKnow.mIKnowDataBase.getUser() != null) {
					p.put("email", IKnow.mIKnowDataBase.getUser().getEmail());
				}
				mTask.execute(p);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mXmppFacade = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// If bindService returns false, mBinded stays false and the next onResume tries again.
		if (((IKnow) getApplication()).isAccountConfigured() && !mBinded) {
			mBinded = bindService(SERVICE_INTENT, mServConn, BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onPause() {
		if (mBinded) {
			unbindService(mServConn);
			mBinded = false;
		}
		// The facade is cleared here because unbinding does not trigger onServiceDisconnected.
		mXmppFacade = null;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		IKnow.mProfileImageCacheManager.clearCache();
		super.onDestroy();
	}

	private View.OnClickListener FollowButtonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Tab indices 0 to 2 follow the addTab order in initTab.
			mHost.setCurrentTab(0);
			resetButtonBackground();
			view_follow.setBackgroundResource(R.drawable.ic_tab_main_selected);
		}
	};
	private View.OnClickListener QingboButtonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			mHost.setCurrentTab(1);
			resetButtonBackground();
			mQingboButton.setBackgroundResource(R.drawable.ic_tab_post_selected);
		}
	};

	private View.OnClickListener IKNowClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			mHost.setCurrentTab(2);
			resetButtonBackground();
			view_myiknow.setBackgroundResource(R.drawable.ic_tab_myiknow_selected);

		}
	};

	private void initIntents() {
		mHomeIntent = new Intent(this, HomeActivity.class);
		mQingboIntent = new Intent(this, ChoseBolgActivity.class);
		mMyIKnowIntent = new Intent(this, MyIKnowActivity.class);
	}

	private void initUI() {
		mFollowButton = (RelativeLayout) findViewById(R.id.follow_clickarea);
		view_follow = (ImageView) findViewById(R.id.view_follow);
		mFollowButton.setOnClickListener(FollowButtonClickListener);
		mQingboButton = (Button) findViewById(R.id.button_qingbo);
		mQingboButton.setOnClickListener(QingboButtonClickListener);
		mIKnowButton = (RelativeLayout) findViewById(R.id.myiknow_clickarea);
		view_myiknow = (ImageView) findViewById(R.id.view_myiknow);
		mIKnowButton.setOnClickListener(IKNowClickListener);
	}

	private void initTab() {
		// 添加主页的标签
		TabHost.TabSpec spec1 = mHost.newTabSpec("home");
		spec1.setContent(mHomeIntent);
		spec1.setIndicator("home");
		mHost.addTab(spec1);
		// 添加心得的标签
		TabHost.TabSpec spec2 = mHost.newTabSpec("qingbo");
		spec2.setContent(mQingboIntent);
		spec2.setIndicator("qingbo");
		mHost.addTab(spec2);
		// 添加我知道的标签
		TabHost.TabSpec spec3 = mHost.newTabSpec("myiknow");
		spec3.setContent(mMyIKnowIntent);
		spec3.setIndicator("myiknow");
		mHost.addTab(spec3);
		// The first tab's highlight is set here because no click fires at startup.
		view_follow.setBackgroundResource(R.drawable.ic_tab_main_selected);
	}

	/**
	 * Clears all three highlights so that only the one set afterwards shows as selected.
	 */
	private void resetButtonBackground() {
		view_follow.setBackgroundResource(R.drawable.ic_tab_main_default);
		mQingboButton.setBackgroundResource(R.drawable.ic_tab_post_unselected);
		view_myiknow.setBackgroundResource(R.drawable.ic_tab_myiknow_unselected);
	}

	/**
	 * Skipped once the application reports a bound session. It uses whatever facade is current
	 * when login finishes.
	 */
	private void bindSession() {
		IKnow app = (IKnow) getApplication();

		if (!app.isSessionBinded()) {
			TaskParams p = new TaskParams();
			p.put("xmpp", mXmppFacade);
			mSessionTask = new CommonTask.BingSessionTask();
			mSessionTask.setListener(mTaskListener);
			mSessionTask.execute(p);
		}

	}

	private CommonTask.BingSessionTask mSessionTask;

	/**
	 * One listener serves both the login task and the session task, and the instanceof checks
	 * separate the two.
	 */
	private TaskListener mTaskListener = new TaskAdapter() {
		@Override
		public String getName() {
			return null;
		}

		@Override
		public void onPreExecute(GenericTask task) {
			if (task instanceof LoginAsyncTask) {

			}
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (task instanceof LoginAsyncTask) {
				if (result == TaskResult.OK) {
					// Starting the service, not only binding to it, keeps it running after onPause
					// unbinds.
					startService(SERVICE_INTENT);
					bindSession();
				} else {
					// The toast uses the current tab activity's parent as its context.
					Toast.makeText(getCurrentActivity().getParent(),
							mTask.getErrorMessage(), Toast.LENGTH_SHORT).show();
				}
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}

			}
			if (task instanceof CommonTask.BingSessionTask) {
				// The flag is set only on success, so a later bindSession call retries after a
				// failure.
				if (result == TaskResult.OK) {
					((IKnow) getApplication()).setSessionBinded(true);
					Loger.i(TAG, "bind session OK");

				} else {
					Loger.e(TAG, "bind session error");
				}
			}

		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Loger.d("MyIKnowActivity", "onActivityResult");
	}

}
