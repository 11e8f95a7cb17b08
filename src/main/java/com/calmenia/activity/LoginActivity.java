/*
 * Signs the user in with an email and a password through the XMPP service reached via IXmppFacade.
 * The login button checks connectivity and the email, then binds the service. The binding callback
 * stores the facade and starts LoginAsyncTask, so login runs only after the bind completes. On
 * success the account id and password go into IKnow.mSystemConfig, the service is started, and the
 * screen closes. On failure the service is unbound and the task's error message is shown. The
 * account name "im_qplus" skips both the email checks and the MD5 hashing that every other email
 * gets.
 */
package com.calmenia.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calmenia.Config;
import com.calmenia.IKnow;
import com.calmenia.R;
import com.calmenia.task.GenericTask;
import com.calmenia.task.TaskAdapter;
import com.calmenia.task.TaskListener;
import com.calmenia.task.TaskParams;
import com.calmenia.task.TaskResult;
import com.calmenia.util.Loger;
import com.calmenia.util.Regex;
import com.calmenia.util.StringUtil;
import com.calmenia.xmpp.service.aidl.IXmppFacade;
import com.welvelix.task.LoginAsyncTask;

import java.util.regex.Matcher;

public class LoginActivity extends Activity {
	/**
	 * Names the service component explicitly, with the action "login_start"; the same intent is
	 * used to bind for login and to start the service after success.
	 */
	private static final Intent SERVICE_INTENT = new Intent();
	private LoginAsyncTask mLoginTask;
	private IXmppFacade mXmppFacade;
	private XmppServiceConnection mConn = new XmppServiceConnection();
	private Button mRegisterButton;
	private AutoCompleteTextView mEmailEditText;
	private EditText mPwdEdit;
	private LinearLayout mLoginTip;
	private TextView mTitle;
	/**
	 * Guards the bind in the click handler and the unbinds in onDestroy and onLoginFailure, so a
	 * bind happens only when not bound and an unbind only when bound.
	 */
	private boolean mBinded;
	private ProgressDialog mProgressDialog;
	static {
		SERVICE_INTENT
				.setComponent(new ComponentName("com.calmenia",
						"com.calmenia.xmpp.service.IKnowXmppService"));
		SERVICE_INTENT.setAction("login_start");
	}

	private View.OnClickListener LoginButtonClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			if (!IKnow.IsNetAviable()) {
				Toast.makeText(LoginActivity.this,
						getResources().getString(R.string.offline_error), Toast.LENGTH_SHORT).show();
				return;
			}
			// A new attempt starts only when no task exists or the last one is not running, so
			// taps during a login are ignored.
			if (LoginActivity.this.mLoginTask == null
					|| LoginActivity.this.mLoginTask.getStatus() != AsyncTask.Status.RUNNING) {
				String email = mEmailEditText.getText().toString();
				if (!email.equalsIgnoreCase("im_qplus")) {
					if (StringUtil.isEmpty(email)) {
						Toast.makeText(LoginActivity.this, "请先填写邮箱地址",
								Toast.LENGTH_SHORT).show();
						return;
					}
					email = email.trim();
					Matcher emailMatcher = Regex.EMAIL_ADDRESS_PATTERN
							.matcher(email);
					// The trimmed text must match Regex.EMAIL_ADDRESS_PATTERN.
					if (!StringUtil.isEmpty(email) && !emailMatcher.matches()) {
						Toast.makeText(LoginActivity.this, "请先填写邮箱地址",
								Toast.LENGTH_SHORT).show();
						return;
					}
				}
				// Login itself starts in onServiceConnected; while a binding is still held, a tap
				// does nothing further.
				if (!mBinded) {
					mBinded = bindService(SERVICE_INTENT, mConn, 1);
				}
			}
		}
	};
	private View.OnClickListener LoginTipCliclListener = new View.OnClickListener() {

		public void onClick(View v) {
			Intent intent = new Intent(LoginActivity.this,
					RegisterActivity.class);
			startActivity(intent);
			// The login screen finishes on the way to registration, so going back from there does
			// not return here.
			finish();
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);

		initView();

	}

	protected void onResume() {
		super.onResume();
	}

	protected void onPause() {
		super.onPause();
	}

	protected void onDestroy() {
		// After a success the binding is still held, so it is released here; onLoginFailure may
		// already have unbound and cleared the flag.
		if (mBinded) {
			unbindService(mConn);
			mBinded = false;
		}
		super.onDestroy();
	}

	private void initView() {
		mEmailEditText = ((AutoCompleteTextView) findViewById(R.id.user_mail_text));
		mRegisterButton = (Button) findViewById(R.id.button_binding);
		mRegisterButton.setOnClickListener(LoginButtonClickListener);
		mPwdEdit = (EditText) findViewById(R.id.user_password);
		mEmailEditText.addTextChangedListener(new EmailTextWatcher());
		mLoginTip = (LinearLayout) findViewById(R.id.linearView_login_tip);
		mLoginTip.setOnClickListener(LoginTipCliclListener);
		mTitle = (TextView) findViewById(R.id.tool_bar_text);
		mTitle.setText("登录");
		mTitle.setVisibility(View.VISIBLE);
		Button backBtn = (Button)findViewById(R.id.button_back);
		backBtn.setVisibility(View.GONE);
		Button actionBtn = (Button)findViewById(R.id.button_action);
		actionBtn.setVisibility(View.GONE);
	}

	/**
	 * Called from onServiceConnected with mXmppFacade set. jid is the MD5 of the trimmed email, or
	 * the special name as typed. The password falls back to a fixed literal when empty. email
	 * carries the plain trimmed text.
	 */
	private void login() {
		mLoginTask = new LoginAsyncTask();

		mLoginTask.setListener(mTaskListener);

		TaskParams param = new TaskParams();
		param.put("xmpp", mXmppFacade);
		String email = mEmailEditText.getText().toString();
		if (!email.equalsIgnoreCase("im_qplus")) {
			email = StringUtil
					.getMD5String(mEmailEditText.getText().toString().trim());
		}
		String password = mPwdEdit.getText().toString();
		if(StringUtil.isEmpty(password)){
			password = "111111";
		}
		param.put("jid", email);
		param.put("password", password);
		param.put("email", mEmailEditText.getText().toString().trim());

		mLoginTask.execute(new TaskParams[] { param });
	}
	
	private TaskListener mTaskListener = new TaskAdapter() {
		public String getName() {
			return "UserInfo";
		}

		public void onPreExecute(GenericTask task) {
			onLoginBegin();
		}

		public void onPostExecute(GenericTask task, TaskResult result) {
			// The cast to LoginAsyncTask holds because this listener is attached only in login(),
			// to that task.
			if (result == TaskResult.OK)
				onLoginSuccess();
			else
				onLoginFailure(((LoginAsyncTask) task).getErrorMessage());
		}

		public void onProgressUpdate(GenericTask task, Object param) {
		}

		public void onCancelled(GenericTask task) {
			Loger.i("LoginTask", "LoginTask is cancel!!");
		}

	};

	private void onLoginBegin() {
		mProgressDialog = ProgressDialog
				.show(this, "", "正在登录，请稍等", true);
	}

	private void onLoginSuccess() {
		// The same id that login() signs in with: the special account name is not hashed.
		String email = mEmailEditText.getText().toString();
		if (!email.equalsIgnoreCase("im_qplus")) {
			email = StringUtil.getMD5String(email.trim());
		}
		String password = mPwdEdit.getText().toString();
		if(StringUtil.isEmpty(password)){
			password = "111111";
		}
		// The stored id is the same jid login() used, plus "@" and Config.XMPP_DOMAIN; both values
		// are saved before startService is called.
		IKnow.mSystemConfig.setString("account_username", email + "@" + Config.XMPP_DOMAIN);
		IKnow.mSystemConfig.setString("account_password", password);
		startService(SERVICE_INTENT);
		if(mProgressDialog!=null){
			mProgressDialog.dismiss();
		}
		Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
		finish();
	}

	private void onLoginFailure(String msg) {
		// Unbinding lets the next tap bind again, so onServiceConnected fires anew and starts a
		// fresh login.
		if (mBinded) {
			unbindService(mConn);
			mBinded = false;
		}
		if(mProgressDialog!=null){
			mProgressDialog.dismiss();
		}
		Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
	}

	private class XmppServiceConnection implements ServiceConnection {

		public void onServiceConnected(ComponentName name, IBinder service) {
			// Each new connection stores the facade and starts a login at once.
			mXmppFacade = IXmppFacade.Stub.asInterface(service);
			login();
		}

		public void onServiceDisconnected(ComponentName name) {
			// A running task keeps the facade it was given in its TaskParams.
			mXmppFacade = null;
		}
	}

	private class EmailTextWatcher implements TextWatcher {
		ArrayAdapter<String> adapt = null;

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String str = s.toString();
			if (StringUtil.isEmpty(str)) {
				return;
			} else {

				String currents = str.substring(start);
				if (StringUtil.isEmpty(currents)) {
					return;
				} else {
					if (currents.equalsIgnoreCase("@")) {
						String[] email = {
								str + "163.com",
								str + "sina.com",
								str + "qq.com",
								str + "126.com",
								str + "gmail.com",
								str + "hotmail.com",
								str + "sohu.com" };
						adapt = new ArrayAdapter<String>(LoginActivity.this,
								android.R.layout.simple_dropdown_item_1line,
								email);
						mEmailEditText.setAdapter(adapt);
						mEmailEditText.setThreshold(start);
					}
				}

			}
		}
	}
}
