/*
 * Registers a new chat account and then signs in to it, all from one screen. The button checks the
 * email and password, hashes the email with MD5 to form the account name, and runs RegisterTask,
 * which connects to the XMPP server, creates the account and saves the credentials. On success the
 * activity binds to the XMPP service. When the service connects, login() runs LoginAsyncTask with
 * the saved credentials; once login succeeds the service is started and the friend-search screen
 * opens. Both tasks report to one listener, which routes results by task type. On failure the
 * listener unbinds and shows a toast.
 */
package com.calmenia.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calmenia.Config;
import com.calmenia.IKnow;
import com.calmenia.R;
import com.calmenia.http.HttpException;
import com.calmenia.task.GenericTask;
import com.calmenia.task.TaskAdapter;
import com.calmenia.task.TaskListener;
import com.calmenia.task.TaskParams;
import com.calmenia.task.TaskResult;
import com.calmenia.util.Loger;
import com.calmenia.util.Regex;
import com.calmenia.util.StringUtil;
import com.calmenia.xmpp.service.aidl.IXmppFacade;
import com.mobclick.android.MobclickAgent;
import com.welvelix.task.LoginAsyncTask;

import java.util.regex.Matcher;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 注册账号页面
 */
public class RegisterActivity extends Activity {

	// 注册按钮
	private Button mRegisterButton;

	private AutoCompleteTextView mEmailEditText;

	// xmpp 服务接口
	private IXmppFacade mXmppFacade;
	// 服务连接
	private XmppServiceConnection mConn = new XmppServiceConnection();

	// xmpp服务地址
	private static final Intent SERVICE_INTENT = new Intent();
	/**
	 * True while bound to the XMPP service; guards every unbind.
	 */
	private boolean mBinded;
	/**
	 * Set once the account exists. A later button press only re-binds and logs in, and does not
	 * register again.
	 */
	private boolean mRegistered;

	private Context mContext;
	
	private TextView mTitle;
	// 登录异步任务
	private LoginAsyncTask mLoginTask;
	private RegisterTask mRegisterTask;

	private ProgressDialog mProgressDialog;
	// 设置xmpp服务组件和启动动作
	static {
		// Targets the service by explicit component, so binding needs no intent filter.
		SERVICE_INTENT.setComponent(new ComponentName("com.calmenia",
				"com.calmenia.xmpp.service.IKnowXmppService"));
		SERVICE_INTENT.setAction("LOGIN_STARTED");
	}

	private EditText mPwdEdit;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register);
		mContext = this;
		initView();
	}

	private void initView() {
		mEmailEditText = ((AutoCompleteTextView) this
				.findViewById(R.id.user_mail_text));
		// 绑定按钮
		mRegisterButton = (Button) findViewById(R.id.button_binding);
		mRegisterButton.setOnClickListener(RegisterBtnClickListener);
		mPwdEdit = (EditText) findViewById(R.id.user_password);
		mEmailEditText.addTextChangedListener(new EmailTextWatcher());
		mTitle = (TextView) findViewById(R.id.tool_bar_text);
		mTitle.setText("注册");
		mTitle.setVisibility(View.VISIBLE);
		findViewById(R.id.button_back).setVisibility(View.GONE);
		findViewById(R.id.button_action).setVisibility(View.GONE);
	}
	// 对Email地址进行自动补全
	private class EmailTextWatcher implements TextWatcher {

		/**
		 * Rebuilt each time an "@" is typed; it holds one suggestion per common mail domain.
		 */
		ArrayAdapter<String> adapt = null;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String str = s.toString();
			if (!StringUtil.isEmpty(str)) {
				// start is where the edit began, so typing "@" after "abc" makes currents "@".
				String currents = str.substring(start);
				if (!StringUtil.isEmpty(currents)
						&& currents.equalsIgnoreCase("@")) {
					String[] email = new String[] { str + "163.com",
							str + "sina.com", str + "qq.com", str + "126.com",
							str + "gmail.com", str + "hotmail.com",
							str + "sohu.com" };
					adapt = new ArrayAdapter<String>(RegisterActivity.this,
							android.R.layout.simple_dropdown_item_1line, email);
					mEmailEditText.setAdapter(adapt);
					// Typing "abc@" gives start 3, so suggestions appear once three characters are
					// typed.
					mEmailEditText.setThreshold(start);//设置Autocomplete被激活输入的字符个数
				}
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}
	// 给“注册”按钮添加响应事件
	private OnClickListener RegisterBtnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Stops before any validation when offline.
			if (!IKnow.IsNetAviable()) {
				Toast.makeText(mContext,
						mContext.getResources().getString(R.string.offline_error), Toast.LENGTH_SHORT).show();
				return;
			}
			// Registration succeeded earlier, for example before a pause unbound the service, so
			// only the bind-and-login step is repeated.
			if (mRegistered) {
				onResigterSuccess();
				return;
			}
			// Ignores presses while a registration is running, so one account is not submitted
			// twice.
			if (mRegisterTask == null
					|| mRegisterTask.getStatus() != AsyncTask.Status.RUNNING) {
				String email = mEmailEditText.getText().toString();
				// When the text equals this value, ignoring case, the email checks and hashing are
				// skipped and the text is used as the account name as typed.
				if(!email.equalsIgnoreCase("im_qplus")){
					if (StringUtil.isEmpty(email)) {
						Toast.makeText(mContext, "请先填写邮箱地址",
								Toast.LENGTH_SHORT).show();
						return;
					}
					email = email.trim();
					Matcher emailMatcher = Regex.EMAIL_ADDRESS_PATTERN
							.matcher(email);
					if (!StringUtil.isEmpty(email) && !emailMatcher.matches()) {
						Toast.makeText(mContext, "请先填写邮箱地址",
								Toast.LENGTH_SHORT).show();
						return;
					}
					// The MD5 of the trimmed address becomes the account name, so the raw address
					// is never sent as the name.
					email = StringUtil.getMD5String(email);
				}
				String password = mPwdEdit.getText().toString();
				if(StringUtil.isEmpty(password)){
					Toast.makeText(mContext, "请先填写密码",
							Toast.LENGTH_SHORT).show();
					return;
				}
				mRegisterTask = new RegisterTask();
				mRegisterTask.setListener(mTaskListener);
				// 设置任务参数（请求地址，参数）
				TaskParams param = new TaskParams();
				param.put("name", email);
				param.put("password", password);
				param.put("email", mPwdEdit.getText().toString());
				mRegisterTask.execute(param);
			}
		}
	};
	private TaskListener mTaskListener = new TaskAdapter() {
		@Override
		public String getName() {
			return "UserInfo";
		}

		@Override
		public void onPreExecute(GenericTask task) {
			onSubmitBegin("正在注册，请稍等");
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			// One listener serves both tasks, and the result is routed by the class of the task.
			if (task instanceof RegisterTask) {
				if (result == TaskResult.OK) {
					onResigterSuccess();
				} else {
					onSubmitFailure(((RegisterTask) task).getMsg());
				}
			} else if (task instanceof LoginAsyncTask) {
				if (result == TaskResult.OK) {
					onLoginSuccess();
				} else {
					onSubmitFailure(((LoginAsyncTask) task).getErrorMessage());
				}
			}
		}

		public void onProgressUpdate(GenericTask task, Object param) {
		}

		// 任务被取消
		public void onCancelled(GenericTask task) {
			Loger.i("RegisterTask", "RegisterTask is cancel!!");
		}
	};

	/**
	 * 注册成功
	 */
	private void onResigterSuccess() {
		if (!mBinded) {
			// bindService returns whether binding started; when the service connects,
			// onServiceConnected triggers login.
			mBinded = bindService(SERVICE_INTENT, mConn, BIND_AUTO_CREATE);
		}
		mRegistered = true;
	}

	/**
	 * 登陆
	 */
	private void login() {
		// 开启登录异步线程
		mLoginTask = new LoginAsyncTask();
		mLoginTask.setListener(mTaskListener);
		// 设置登录参数
		TaskParams param = new TaskParams();
		param.put("xmpp", mXmppFacade);
		// The username was saved as name@domain, and parseName keeps only the part before "@".
		String username = StringUtils
				.parseName(IKnow.mSystemConfig.getString("account_username"));
		String password = IKnow.mSystemConfig.getString("account_password");
		param.put("jid", username);
		param.put("password", password);
		param.put("email", mEmailEditText.getText().toString().trim());
		mLoginTask.execute(param);
	}

	/**
	 * 登陆成功
	 */
	private void onLoginSuccess() {
		// 开启 Xmpp 后台服务
		startService(SERVICE_INTENT);
		// Dismisses the dialog that onSubmitBegin opened for registration or login.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		Toast.makeText(RegisterActivity.this, "欢迎加入iKnow圈子",
				Toast.LENGTH_LONG).show();
		/** 使用umeng 统计接口 */
		MobclickAgent.onEvent(this, "register");
		/** 跳转到搜索页面 */
		Intent intent = new Intent(this, SearchFriendsOptionActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * 任务提交开始进行对话框显示
	 */
	private void onSubmitBegin(String msg) {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
		}
		// When login follows registration the dialog is still showing, so it is reused rather than
		// shown twice.
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.setCancelable(false);
			mProgressDialog.setMessage(msg);
			mProgressDialog.show();
		}
	}

	/**
	 * xmpp任务提交失败
	 */
	private void onSubmitFailure(String msg) {
		// 解除服务连接
		if (mBinded) {
			// Unbinds so the next attempt binds again and gets a new onServiceConnected call.
			unbindService(mConn);
			mBinded = false;
		}
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		Toast.makeText(RegisterActivity.this, msg, Toast.LENGTH_SHORT).show();
	}

	// xmpp 服务连接
	private class XmppServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Login needs this facade, so it can only start from here, once the service is
			// connected.
			mXmppFacade = IXmppFacade.Stub.asInterface(service);
			// 连接服务成功
			login();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mXmppFacade = null;
		}
	}

	private class RegisterTask extends GenericTask {
		private String mMsg = null;

		public String getMsg() {
			return mMsg;
		}

		/**
		 * Runs off the UI thread. The result decides whether the listener continues to binding or
		 * shows mMsg.
		 */
		protected TaskResult _doInBackground(TaskParams... params) {
			try {
				TaskParams param = params[0];
				// 用户名
				String name = param.getString("name");
				// 密码
				String password = param.getString("password");
				// 服务器地址: the host is a setting; JIDs keep the domain
				ConnectionConfiguration connectionConfiguration = new ConnectionConfiguration(
						Config.XMPP_HOST, Config.XMPP_PORT, Config.XMPP_DOMAIN);
				XMPPConnection xmppConnection = new XMPPConnection(
						connectionConfiguration);
				try {
					xmppConnection.connect();
					AccountManager accountManager = new AccountManager(
							xmppConnection);
					// Account creation happens on the open connection. On success the full ID and
					// the password are saved for login() to read.
					accountManager.createAccount(name, password);
					IKnow.mSystemConfig.setString("account_username", name
							+ "@" + Config.XMPP_DOMAIN);
					IKnow.mSystemConfig.setString("account_password", password);
				} catch (XMPPException e) {
					Loger.e("registerXmpp", e.getMessage());
					// A message containing "conflict" means the name already exists; any other
					// XMPP error is reported as a network timeout.
					if (e.getMessage().indexOf("conflict") != -1) {
						mMsg = "此邮箱已经被注册，请使用其他邮箱";
					} else {
						mMsg = "网络超时";
					}
					// Disconnects on the failure path too, before returning.
					xmppConnection.disconnect();
					return TaskResult.FAILED;
				}
				xmppConnection.disconnect();
				return TaskResult.OK;
			} catch (HttpException e) {
				e.printStackTrace();
				mMsg = e.getMessage();
			}
			return TaskResult.FAILED;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		// 当页面不可见时取消连接xmpp 服务
		if (mBinded) {
			// Unbinding on every pause means a later resume needs another button press to bind and
			// log in again.
			unbindService(mConn);
			mBinded = false;
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Only a running registration is cancelled; a login task is left alone.
		if (mRegisterTask != null
				&& mRegisterTask.getStatus() == AsyncTask.Status.RUNNING) {
			mRegisterTask.cancel(true);
		}
		super.onDestroy();
	}
}
