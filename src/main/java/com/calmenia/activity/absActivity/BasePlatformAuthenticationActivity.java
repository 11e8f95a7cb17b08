/*
 * Sets up a title-less screen with a back button that closes it, a toolbar title and a WebView
 * whose page-load progress drives a modal progress dialog. Subclasses provide the WebView through
 * initWebView, which initView calls before attaching the chrome client.
 */
package com.calmenia.activity.absActivity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.calmenia.R;

abstract public class BasePlatformAuthenticationActivity extends Activity {
	protected TextView mTitleText;
	private Button mBackButton;
	private ProgressDialog mProgressDialog;
	protected WebView mWebView;

	protected String mUrl;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.authorization_weibo_view);
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void initView() {
		mBackButton = (Button) findViewById(R.id.button_back);
		mBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mTitleText = (TextView)findViewById(R.id.tool_bar_text);
		// initWebView must assign mWebView, or the next line throws a NullPointerException.
		initWebView();
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				try {
					// Any exception from showProgress is swallowed, so a dialog failure never
					// reaches the WebView callback.
					showProgress(newProgress);
				} catch (Exception e) {
					
				}
			}
		});

	}

	protected void showProgress(int newProgress) {
		if (mProgressDialog == null)
			mProgressDialog = new ProgressDialog(this);
		// Only the exact values 10 and 100 act: 10 shows the dialog if it is not already showing,
		// and 100 dismisses it and drops it. Any other value does nothing, so the next load after
		// 100 builds a fresh dialog.
		if (10 == newProgress) {
			if (!mProgressDialog.isShowing()) {
				mProgressDialog.setMessage("请稍候");
				mProgressDialog.show();
			}
		} else if (100 == newProgress) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	abstract protected void initWebView();

}
