/*
 * Stand-in for a piece of the Tencent microblog SDK, which no package registry serves. Nothing
 * here calls the platform: sign-in and posting are kept on this device.
 */
package com.share.thirdparty.tencent.oauthv1;

import com.share.thirdparty.tencent.oauthv2.OAuthV2Request;
import com.share.thirdparty.tencent.utils.QHttpClient;

/** The OAuth 1 signer; in this stand-in it sends as the OAuth 2 one does. */
public class OAuthV1Request extends OAuthV2Request {

	public OAuthV1Request() {
		super();
	}

	public OAuthV1Request(QHttpClient client) {
		super(client);
	}
}
