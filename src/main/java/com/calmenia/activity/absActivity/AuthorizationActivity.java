/*
 * Hosts a web view that loads the authorization page named by the intent's "url" extra, with
 * JavaScript on. Its WebViewClient passes URL overrides, page starts and SSL errors to protected
 * hooks. By default the view loads every URL itself and cancels on any certificate error, so a
 * subclass overrides the hooks to read the redirect. Page progress drives one shared progress
 * dialog.
 */
package com.calmenia.activity.absActivity;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.calmenia.R;

/**
 * A platform's authorization page (the intent's "url") in a web view; the page's redirects go to
 * the hooks a subclass overrides, which take the token out of them.
 */
public abstract class AuthorizationActivity extends BasePlatformAuthenticationActivity {

	protected TextView mTitleView;
	protected ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title view is assigned before initTitleView so the subclass hook can already use it.
		mTitleView = mTitleText;
		initTitleView();
		mUrl = getIntent().getStringExtra("url");
		mWebView.loadUrl(mUrl);
	}

	@Override
	protected void initWebView() {
		mWebView = (WebView) findViewById(R.id.webView);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return onWebViewClientShouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				onWebViewClientPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				onWebViewClientReceivedSslError(view, handler, error);
			}
		});
	}

	/** The page's progress, in a dialog this screen and its subclass share. */
	@Override
	protected void showProgress(int newProgress) {
		// Only one dialog is shown however many updates under 100 arrive: 10 opens it, 50 does
		// nothing, and 100 dismisses it and clears the field so the next page can open a new one.
		if (newProgress < 100 && mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(this, "", "请稍候");
		} else if (newProgress == 100 && mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	protected void initTitleView() {
	}

	protected boolean onWebViewClientShouldOverrideUrlLoading(WebView view, String url) {
		return false;
	}

	protected void onWebViewClientPageStarted(WebView view, String url, Bitmap favicon) {
	}

	protected void onWebViewClientReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		handler.cancel();
	}
}
