/*
 * Stand-in for a piece of the Tencent microblog SDK, which no package registry serves. Nothing
 * here calls the platform: sign-in and posting are kept on this device.
 */
package com.share.thirdparty.tencent.oauthv2;

import java.net.URLDecoder;

/** Reads the authorization's redirect. */
public class OAuthV2Client {

	/** Takes access_token and openid out of "access_token=...&openid=..."; false without a token. */
	public static boolean parseAccessTokenAndOpenId(String response, OAuthV2 oAuth) {
		for (String pair : response.split("[&#]")) {
			int eq = pair.indexOf('=');
			if (eq < 0) {
				continue;
			}
			String value;
			try {
				value = URLDecoder.decode(pair.substring(eq + 1), "utf-8");
			} catch (Exception e) {
				value = pair.substring(eq + 1);
			}
			if (pair.startsWith("access_token=")) {
				oAuth.mAccessToken = value;
			} else if (pair.startsWith("openid=")) {
				oAuth.mOpenid = value;
			}
		}
		return oAuth.mAccessToken != null && oAuth.mAccessToken.length() > 0;
	}
}
