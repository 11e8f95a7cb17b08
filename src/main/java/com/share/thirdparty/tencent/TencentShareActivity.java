/*
 * Share screen for Tencent Weibo: each hook delegates to a TencentWeiBo created in onCreate, and
 * the base activity supplies the text and mPicPath.
 */
package com.share.thirdparty.tencent;

import android.os.Bundle;

import com.calmenia.R;
import com.calmenia.activity.absActivity.BaseShareActivity;
import com.calmenia.share.ShareException;
import com.calmenia.share.impl.TencentWeiBo;

public class TencentShareActivity extends BaseShareActivity{
	
	private TencentWeiBo mTencentWeiBo;
	
	@Override
	protected  void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		mTencentWeiBo = new TencentWeiBo();
	}
	
	/**
	 * Reports whether stored credentials already exist, according to TencentWeiBo.
	 */
	public boolean checkAuthentication() {
		return mTencentWeiBo.isAuthenticated();
	}

	public void goToAuthentication() {
		mTencentWeiBo.authenticated(this);
	}
	
	@Override
	protected void handleError() {
		
	}

	@Override
	protected void setTitleView() {
		mTitleView.setText("分享到腾讯微博");
		mLogoImageView.setImageResource(R.drawable.tencent_weibo);
	}

	@Override
	protected void postShare(String content) throws ShareException {
		// Any ShareException from TencentWeiBo propagates to the base activity's caller.
		mTencentWeiBo.share(this, content, mPicPath);
	}
}
