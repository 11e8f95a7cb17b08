/*
 * Collects feedback text and an optional email and sends them off the UI thread through a
 * GenericTask subclass. The email field is prefilled from the stored user's email when there is
 * one, else from the system config "email" entry. On a send tap, the click handler checks both
 * fields and packs them into TaskParams as "des" and "email". The task listener then shows a
 * progress dialog before the call. Afterwards it either closes the screen with a thanks toast or
 * shows the task's error text.
 */
package com.calmenia.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.calmenia.IKnow;
import com.calmenia.R;
import com.calmenia.User;
import com.calmenia.task.GenericTask;
import com.calmenia.task.TaskAdapter;
import com.calmenia.task.TaskListener;
import com.calmenia.task.TaskParams;
import com.calmenia.task.TaskResult;
import com.calmenia.util.Regex;
import com.calmenia.util.StringUtil;

import java.util.regex.Matcher;

public class FeedbackActivity extends Activity {

	private Button mBackButton;
	private Button mFeekbackBtn = null;
	private EditText mDataEdit = null;
	private EditText mEmailEdit = null;
	private ProgressDialog dialog;

	private Context mContext;
	/**
	 * Keeps the last started task so that a second tap while it is RUNNING starts nothing.
	 */
	private FeedbackTask mFeedbackTask = null;

	private OnClickListener feedbackClickListener = new OnClickListener() {
		public void onClick(View v) {			
			String content = mDataEdit.getText().toString();
			// Empty feedback stops here with a toast, and no task is created.
			if(StringUtil.isEmpty(content)){
				Toast.makeText(mContext, "请先填写反馈内容",  Toast.LENGTH_SHORT).show();
				return;
			}
			
			String email = mEmailEdit.getText().toString();
			if(email != null){
				email = email.trim();
			}
			Matcher matcher = Regex.EMAIL_ADDRESS_PATTERN.matcher(email);
			// An empty email is accepted and sent as is; only a non-empty address has to match the
			// whole pattern.
			if(!StringUtil.isEmpty(email) && !matcher.matches()){
				Toast.makeText(mContext, "请先填写邮箱地址", Toast.LENGTH_SHORT).show();
				return;
			}
			// Ignoring taps while a send is in flight keeps one tap from sending the same feedback
			// twice.
			if (mFeedbackTask != null
					&& mFeedbackTask.getStatus() == AsyncTask.Status.RUNNING) {
				return;
			} else {
				mFeedbackTask = new FeedbackTask();
				mFeedbackTask.setListener(mTaskListener);
				TaskParams params = new TaskParams();
				params.put("des", content);
				params.put("email", email);
				mFeedbackTask.execute(params);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.feedback_activity);
		mContext = this;
		initView();
	}

	private void initView() {
		mFeekbackBtn = (Button) findViewById(R.id.feedback_btn);
		mFeekbackBtn.setOnClickListener(feedbackClickListener);

		mDataEdit = (EditText) findViewById(R.id.feedback_edit);

		mEmailEdit = (EditText) findViewById(R.id.feedback_email);
		String email = null;
		// A signed-in user with an email wins; otherwise the last value saved in the system config
		// is shown, which may be null and leave the field empty.
		User user = IKnow.mIKnowDataBase.getUser();
		if(user != null && !StringUtil.isEmpty(user.getEmail())){//IKnow Account
			email = user.getEmail();
		}else{
			email = IKnow.mSystemConfig.getString("email");
		}
		mEmailEdit.setText(email);
		
		findViewById(R.id.button_action).setVisibility(View.GONE);
		
		mBackButton = (Button) findViewById(R.id.button_back);
		mBackButton.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});

	}

	private void onFeedbackBegin() {
		// Indeterminate progress dialog; being cancelable lets Back dismiss the dialog, but no
		// listener ties that to the task, so the send carries on.
		dialog = ProgressDialog.show(FeedbackActivity.this, "", getString(R.string.feedbacking), true);
		dialog.setCancelable(true);
	}

	private void onFeedbackSuccess() {
		if (dialog != null) {
			dialog.dismiss();
		}
		Toast.makeText(FeedbackActivity.this, "感谢您提供反馈", Toast.LENGTH_SHORT).show();
		// Success closes the screen; on failure the screen stays so the user can retry with the
		// same text.
		finish();
	}

	private void onFeedbackFailure(String msg) {
		Toast.makeText(FeedbackActivity.this, msg, Toast.LENGTH_SHORT).show();
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	private TaskListener mTaskListener = new TaskAdapter() {
		@Override
		public String getName() {
			return "Feedback";
		}

		@Override
		public void onPreExecute(GenericTask task) {
			onFeedbackBegin();
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (result == TaskResult.OK) {
				onFeedbackSuccess();
			} else {
				// The cast holds because this listener is only attached to FeedbackTask instances
				// in this class.
				FeedbackTask feedbackTask = (FeedbackTask) task;
				onFeedbackFailure(feedbackTask.getMsg());
			}
		}

		@Override
		public void onProgressUpdate(GenericTask task, Object param) {
		}

		@Override
		public void onCancelled(GenericTask task) {
		}
	};

	private class FeedbackTask extends GenericTask {
		private String msg = null;

		public String getMsg() {
			return msg;
		}

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			TaskParams param = params[0];
			publishProgress(R.string.feedbacking);
			try {
				String email = param.getString("email");
				String des = param.getString("des");
				IKnow.mApi.feedback(email, des);
			} catch (Exception e) {
				e.printStackTrace();
				msg = "网络超时，稍候再试";
				return TaskResult.FAILED;
			}
			return TaskResult.OK;
		}
	}
}
