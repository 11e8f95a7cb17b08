/*
 * A centered dialog that does not dim the screen behind it and shows a web page in a WebView;
 * touching outside the dialog cancels it.
 */
package com.calmenia.view.widget;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.WebView;

import com.calmenia.R;

public class AuthorizationWeiboDialog extends Dialog {
	private WebView mWebView;

	public AuthorizationWeiboDialog(Context context) {
		super(context, R.style.Theme_Weibo);
		this.setCanceledOnTouchOutside(true);
		setContentView(R.layout.authorization_weibo_view);
		
		WindowManager.LayoutParams wl = this.getWindow().getAttributes();
		wl.gravity = Gravity.CENTER;
		wl.dimAmount=0f;
		this.getWindow().setAttributes(wl);
		initView();
	}
	private void initView(){
		mWebView = (WebView) findViewById(R.id.webView);
	}
	/**
	 * The page load is issued before super.show(), so loading begins as the dialog appears; the
	 * inherited no-argument show() displays it without loading anything.
	 */
	public void show(Uri url){
		mWebView.loadUrl(url.toString());
		super.show();
	}
}
