/*
 * Finishes a Tencent Weibo OAuth 2 login inside the web view driven by the base authorization
 * activity. The OAuthV2 object arrives through the intent. Each page-start callback is checked for
 * a URL containing "access_token=". On a match, OAuthV2Client parses the token and open id into
 * that object, the values are saved to the system config, and the web view and progress dialog are
 * torn down before the activity finishes.
 */
package com.share.thirdparty.tencent;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.calmenia.IKnow;
import com.calmenia.activity.absActivity.AuthorizationActivity;
import com.share.thirdparty.tencent.oauthv2.OAuthV2;
import com.share.thirdparty.tencent.oauthv2.OAuthV2Client;

public class TencentAuthorizationActivity extends AuthorizationActivity{
	
	public static final int RESULT_CODE = 0x02;
	private OAuthV2 oAuth;
	public static final String TAG = "TencentAuthorizationActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// onWebViewClientPageStarted writes into this object, so the intent must carry a
		// serializable OAuthV2 under "oauth".
		oAuth = (OAuthV2)getIntent().getExtras().getSerializable("oauth"); 
	}
	
	private void saveOAuthV2Data(){
		// The stored secret is the client secret taken from the OAuth object.
		IKnow.mSystemConfig.setString("tencent.accesstoken", oAuth.getAccessToken());
		IKnow.mSystemConfig.setString("tencent.secret", oAuth.getClientSecret());
		IKnow.mSystemConfig.setString("tencent.openid", oAuth.getOpenid());
	}
	
	protected void initTitleView(){
		mTitleView.setText("腾讯微博授权");
	}

	@Override
	protected boolean onWebViewClientShouldOverrideUrlLoading(WebView view, String url) {
		// Returning false leaves each URL to load normally, so the redirect still reaches
		// onWebViewClientPageStarted.
		return false;
	}

	@Override
	public void onWebViewClientPageStarted(WebView view, String url, Bitmap favicon) {
		Log.i(TAG, "TencentWebView onPageStarted...");
		// Without its query and fragment: the redirect carries the access token.
		Log.i(TAG, "URL = " + url.split("[?#]")[0]);
		
		if(-1 != url.indexOf("access_token=")){
			// For "...#access_token=abc&openid=x" the parser receives "access_token=abc&openid=x".
			int start = url.indexOf("access_token=");
			String responseData = url.substring(start);
			OAuthV2Client.parseAccessTokenAndOpenId(responseData, oAuth);
			saveOAuthV2Data();
			
			view.destroyDrawingCache();
			view.destroy();
			// The dialog is nulled after dismissal, so a later call skips it.
			if(null != mProgressDialog){
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			finish();
		}
	}

	@Override
	public void onWebViewClientReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		// Never continue over an invalid certificate
		handler.cancel();
	}
}
