/*
 * Builds a share screen for one QingBo passed in the intent under "mQingbo". onCreate copies it
 * into title, content and picture fields. initView then prefills an editable text box, shows the
 * cached thumbnail and keeps a remaining-length counter in step with the text. Subclasses supply
 * the title view, the account check, the authentication step, the posting itself and error
 * handling. Publish either runs PostWeiboTask, which calls postShare off the main thread, or sends
 * the user to authenticate; mTaskListener shows a progress dialog and toasts the outcome, closing
 * the screen on success.
 */
package com.calmenia.activity.absActivity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.calmenia.http.HttpException;
import com.calmenia.share.ShareException;
import com.calmenia.task.GenericTask;
import com.calmenia.task.TaskAdapter;
import com.calmenia.task.TaskListener;
import com.calmenia.task.TaskParams;
import com.calmenia.task.TaskResult;
import com.calmenia.util.StringUtil;
import com.calmenia.util.SystemUtil;
import com.mobclick.android.MobclickAgent;

abstract public class BaseShareActivity extends Activity{

	protected TextView mTitleView;
	protected ImageView mLogoImageView;
	private Button mAuthButton;
	protected String mPicPath = "";
	protected String mPicUrl = "";
	protected String mContent = "";
	private EditText mContentExitText;
	/**
	 * The limit is compared with StringUtil.getStringLength, not String.length, and subclasses may
	 * change it because it is a plain instance field.
	 */
	protected int WEIBO_MAX_LENGTH = 140;
	protected ProgressDialog mProgressDialog;
	protected String mShareQingboUrl;
	protected QingBo mQingBo;
	protected String mTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.share_weibo_view);
		// setQingBoData must run before initView, because initView copies mContent into the edit
		// box and showPic reads mPicPath.
		setQingBoData();
		initView();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		MobclickAgent.setSessionContinueMillis(10 * 60 * 1000);
		// The label is refreshed on every resume, so coming back from the authentication screen
		// updates it. Once an account is bound, the button is disabled and loses its background.
		if (!checkAuthentication()) {
			mAuthButton.setText("绑定账号");
		}else{
			mAuthButton.setText("已绑定");
			mAuthButton.setEnabled(false);
			mAuthButton.setBackgroundDrawable(null);
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	private void setQingBoData(){
		// The extra must be present, since the following lines dereference mQingBo without a null
		// check.
		mQingBo = (QingBo) getIntent().getParcelableExtra("mQingbo");
		mShareQingboUrl = IKnow.mApi.getShareQingboUrl(mQingBo.getID());
		mTitle = mQingBo.getTitle().trim();
		// For example, a title of "Tea" and a subject of " Good leaf " give "Tea:Good leaf "
		// followed by the share URL.
		mContent  = String.format("%s:%s %s", mTitle, mQingBo.getSubject().trim(), mShareQingboUrl);
		mPicUrl = mQingBo.getThumbnailUrl();
		// showPic uses this result only to decide whether the picture view is shown; the image
		// itself is loaded from mPicUrl.
		mPicPath = IKnow.mProfileImageCacheManager.getImageLocalCache().checkIsInLocal(mPicUrl);
	}
	
	private void initView() {
		mTitleView = (TextView)findViewById(R.id.tool_bar_text);
		Button close = (Button) findViewById(R.id.button_back);
		mLogoImageView = (ImageView) findViewById(R.id.imageView_share_logo);
		mAuthButton = (Button) findViewById(R.id.button_authentication);
		ImageView piclayout = (ImageView) findViewById(R.id.imageView_selected);
		
		final Button publish = (Button) findViewById(R.id.button_action);
		mContentExitText = (EditText) findViewById(R.id.editetext_subject);
		final TextView txtNum = (TextView) findViewById(R.id.tv_text_limit);
		publish.setText("发布");
		mContentExitText.setText(mContent);
		
		showPic(piclayout, mContentExitText);
		// The counter is set once here and then again on every text change through the watcher
		// below.
		checkTextLength(txtNum,publish, mContentExitText);
		mContentExitText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				checkTextLength(txtNum, publish, mContentExitText);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		publish.setOnClickListener(clickListenr);
		mAuthButton.setOnClickListener(clickListenr);

		close.setOnClickListener(clickListenr);
		setTitleView();
	}
	
	abstract protected void setTitleView();

	private void showPic(ImageView piclayout,EditText edit) {
		if (StringUtil.isEmpty(mPicPath)) {
			piclayout.setVisibility(View.GONE);
		} else {
			piclayout.setVisibility(View.VISIBLE);
			if (!StringUtil.isEmpty(mPicPath)) {
				IKnow.mProfileImageCacheManager.displayContentBimap(piclayout, mPicUrl);
				
			} else {
				piclayout.setVisibility(View.GONE);
			}

		}
		// Displays shorter than 480 get a six-line edit box; all others get ten lines.
		if (SystemUtil.getDisplayHeight() < 480) {
			edit.setMaxLines(6);
		} else {
			edit.setMaxLines(10);
		}
	}

	/**
	 * With the limit at 140, a length of 100 shows gray "还可输入40个字" and enables publish. A length
	 * of 150 shows red "已经超过10个字" and disables publish. A length of exactly 140 stays enabled with
	 * 0 left.
	 */
	protected void checkTextLength(TextView txtNum, Button publish,EditText edit) {
		String txt = edit.getText().toString();
		int len = StringUtil.getStringLength(txt);
		if (len <= WEIBO_MAX_LENGTH) {
			len = WEIBO_MAX_LENGTH - len;
			txtNum.setTextColor(Color.GRAY);
			if (!publish.isEnabled()) {
				publish.setEnabled(true);
			}
			String msg = String.format("还可输入%d个字", len);
			txtNum.setText(msg);
		} else {
			len = len - WEIBO_MAX_LENGTH;
			txtNum.setTextColor(Color.RED);
			if (publish.isEnabled()) {
				publish.setEnabled(false);
			}
			String msg = String.format("已经超过%d个字", len);
			txtNum.setText(msg);
		}
	}

	/**
	 * One listener serves the back, publish and authentication buttons and dispatches on the view
	 * id.
	 */
	private View.OnClickListener clickListenr = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.button_back:
				finish();
				break;
			case R.id.button_action:
				// Publishing without a bound account goes to authentication instead of posting.
				if (checkAuthentication()) {
					postWeibo();
				} else {
					goToAuthentication();
				}
				break;
			case R.id.button_authentication:
				goToAuthentication();
				break;
			default:
				break;
			}
		}
	};
	
	abstract protected boolean checkAuthentication();
	abstract protected void goToAuthentication();

	private void postWeibo() {
		PostWeiboTask weiboTask = new PostWeiboTask();
		weiboTask.setListener(mTaskListener);
		TaskParams p = new TaskParams();
		// The current edit box text is posted, not mContent, so the user's edits are kept.
		p.put("content", mContentExitText.getText().toString());
		weiboTask.execute(p);
	}
	
	private class PostWeiboTask extends GenericTask {


		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			try {
				TaskParams p = params[0];
				postShare(p.getString("content"));
			} catch (ShareException e) {
				publishProgress(e.getMessage());
				return TaskResult.FAILED;
			} catch (HttpException e) {
				publishProgress(e.getMessage());
				return TaskResult.FAILED;
			}
			return TaskResult.OK;
		}

	}
	abstract protected void postShare(String content) throws ShareException;

	/**
	 * errorMsg is set only by onProgressUpdate, so a FAILED result shows whatever message the last
	 * progress call stored.
	 */
	private TaskListener mTaskListener = new TaskAdapter() {
		private String errorMsg;
		@Override
		public String getName() {
			return "PostWeiboTask";
		}

		@Override
		public void onPreExecute(GenericTask task) {
			if (mProgressDialog == null) {
				// ProgressDialog.show already displays the new dialog; the show() after it matters
				// when a dialog is being kept from an earlier run.
				mProgressDialog = ProgressDialog.show(BaseShareActivity.this, "提示", "正在发布,请稍等...");
			}
			mProgressDialog.show();
		}

		@Override
		public void onProgressUpdate(GenericTask task, Object param) {
			errorMsg = (String) param;
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			// On failure the screen stays open and handleError lets the subclass react. On success
			// the activity finishes.
			if (result != TaskResult.OK) {
				Toast.makeText(BaseShareActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
				handleError();
			}else{
				Toast.makeText(BaseShareActivity.this, "分享成功", Toast.LENGTH_SHORT).show();
				finish();
			}
		}

	};
	
	abstract protected void handleError();

}
