/*
 * Posts text, with an optional picture, to Tencent microblog using a token and openid read from
 * the system config. authenticated launches the authorization screen with an OAuthV2 holder and an
 * authorize address that asks for a token directly. share needs that token to be present first; it
 * then builds the form parameters and sends them through TAPI, treating any answer whose ret is
 * not 0 as failure.
 */
package com.calmenia.share.impl;

import android.app.Activity;
import android.content.Intent;

import com.calmenia.Config;
import com.calmenia.IKnow;
import com.calmenia.share.ShareException;
import com.share.thirdparty.tencent.TencentAuthorizationActivity;
import com.share.thirdparty.tencent.api.BasicAPI;
import com.share.thirdparty.tencent.oauthv2.OAuthV2;
import com.share.thirdparty.tencent.utils.QArrayList;
import com.share.thirdparty.tencent.utils.QStrOperate;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.io.File;

/**
 * Posting to Tencent microblog. Authorization (OAuth 2, implicit grant) runs in
 * TencentAuthorizationActivity, which keeps the token in the config.
 */
public class TencentWeiBo {

	private static final String CLIENT_ID = "YOUR_TENCENT_APP_KEY";
	private static final String CLIENT_SECRET = "YOUR_TENCENT_APP_SECRET";
	private static final String REDIRECT_URI = "http://127.0.0.1/tencent/callback";

	/** The API's requests, through the SDK's OAuth 2 signer. */
	private static class TAPI extends BasicAPI {
		TAPI() {
			super("2.a");
		}

		@Override
		public void setAPIBaseUrl(String apiBaseUrl) {
			// Lets the base URL be set on this subclass by writing the inherited field directly.
			this.apiBaseUrl = apiBaseUrl;
		}

		String add(QArrayList params, String picPath, OAuthV2 oauth) throws Exception {
			// Without a picture the text goes to /t/add; with one, /t/add_pic is used and the path
			// travels as the file field "pic".
			if (picPath == null) {
				return requestAPI.postContent(apiBaseUrl + "/t/add", params, oauth);
			}
			QArrayList pic = new QArrayList();
			pic.add(new BasicNameValuePair("pic", picPath));
			return requestAPI.postFile(apiBaseUrl + "/t/add_pic", params, pic, oauth);
		}
	}

	public boolean isAuthenticated() {
		return QStrOperate.hasValue(IKnow.mSystemConfig.getString("tencent.accesstoken"));
	}

	/** Opens the authorization page, on the sign-in address of the settings. */
	public void authenticated(Activity activity) {
		OAuthV2 oauth = new OAuthV2(CLIENT_ID, CLIENT_SECRET, REDIRECT_URI);
		Intent intent = new Intent(activity, TencentAuthorizationActivity.class);
		intent.putExtra("oauth", oauth);
		intent.putExtra("url", Config.API_URL + "/oauth2/authorize?response_type=token&client_id=" + CLIENT_ID
				+ "&redirect_uri=" + REDIRECT_URI);
		activity.startActivity(intent);
	}

	/** Posts the text, with the picture when its file is there. */
	public void share(Activity activity, String content, String picPath) throws ShareException {
		if (!isAuthenticated()) {
			throw new ShareException("请先绑定腾讯微博账号");
		}
		QArrayList params = new QArrayList();
		params.add(new BasicNameValuePair("format", "json"));
		params.add(new BasicNameValuePair("content", content));
		params.add(new BasicNameValuePair("access_token", IKnow.mSystemConfig.getString("tencent.accesstoken")));
		params.add(new BasicNameValuePair("openid", IKnow.mSystemConfig.getString("tencent.openid")));
		// A picture path whose file is missing falls back to a text-only post instead of failing.
		String pic = picPath != null && new File(picPath).exists() ? picPath : null;
		try {
			JSONObject answer = new JSONObject(new TAPI().add(params, pic, new OAuthV2(CLIENT_ID, CLIENT_SECRET, REDIRECT_URI)));
			// A missing ret counts as -1, and so as failure; the answer's msg, or a default text,
			// becomes the error.
			if (answer.optInt("ret", -1) != 0) {
				throw new ShareException(answer.optString("msg", "发布失败"));
			}
		} catch (ShareException e) {
			throw e;
		} catch (Exception e) {
			throw new ShareException("发布失败", e);
		}
	}
}
