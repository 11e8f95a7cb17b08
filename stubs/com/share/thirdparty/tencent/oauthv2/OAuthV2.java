/*
 * Stand-in for a piece of the Tencent microblog SDK, which no package registry serves. Nothing
 * here calls the platform: sign-in and posting are kept on this device.
 */
package com.share.thirdparty.tencent.oauthv2;

import com.share.thirdparty.tencent.beans.OAuth;

/** An app's OAuth 2 credentials, and the user's token once authorized. */
public class OAuthV2 extends OAuth {
	private static final long serialVersionUID = 1L;

	private final String mClientId;
	private final String mClientSecret;
	private final String mRedirectUri;
	String mAccessToken;
	String mOpenid;

	public OAuthV2(String clientId, String clientSecret, String redirectUri) {
		mClientId = clientId;
		mClientSecret = clientSecret;
		mRedirectUri = redirectUri;
	}

	public String getClientId() {
		return mClientId;
	}

	public String getRedirectUri() {
		return mRedirectUri;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public String getClientSecret() {
		return mClientSecret;
	}

	public String getOpenid() {
		return mOpenid;
	}
}
