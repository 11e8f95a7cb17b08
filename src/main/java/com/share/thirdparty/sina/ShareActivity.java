/*
 * Plugs the Sina microblog client into the base sharing screen's hooks: the session check,
 * authorisation, the title, and posting the text together with mPicPath.
 */
package com.share.thirdparty.sina;

import android.os.Bundle;
import android.widget.Toast;

import com.calmenia.activity.absActivity.BaseShareActivity;
import com.calmenia.share.ShareException;

/**
 * Sharing screen that authenticates and posts through the Sina microblog client.
 */
public class ShareActivity extends BaseShareActivity {

	private SinaWeibo mSinaWeibo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so the hooks that read it already have a client if the
		// base class's onCreate calls them.
		mSinaWeibo = new SinaWeibo(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected boolean checkAuthentication() {
		return mSinaWeibo.isSessionValid();
	}

	@Override
	protected void goToAuthentication() {
		mSinaWeibo.authorize();
		Toast.makeText(this, "已绑定新浪微博", Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void setTitleView() {
		mTitleView.setText("分享到新浪微博");
	}

	@Override
	protected void postShare(String content) throws ShareException {
		// A false return from update becomes a ShareException that carries the binding prompt.
		if (!mSinaWeibo.update(content, mPicPath)) {
			throw new ShareException("请先绑定新浪微博账号");
		}
	}

	@Override
	protected void handleError() {
	}
}
