/*
 * Stand-in for a piece of the Tencent microblog SDK, which no package registry serves. Nothing
 * here calls the platform: sign-in and posting are kept on this device.
 */
package com.share.thirdparty.tencent.oauthv2;

import com.share.thirdparty.tencent.api.RequestAPI;
import com.share.thirdparty.tencent.beans.OAuth;
import com.share.thirdparty.tencent.utils.QHttpClient;

import org.apache.http.NameValuePair;

import java.util.ArrayList;
import java.util.List;

/** Sends the API's requests through the QHttpClient stand-in. */
public class OAuthV2Request implements RequestAPI {

	private final QHttpClient mClient;

	public OAuthV2Request() {
		this(new QHttpClient());
	}

	public OAuthV2Request(QHttpClient client) {
		mClient = client;
	}

	public void shutdownConnection() {
		mClient.shutdownConnection();
	}

	public String getResource(String url, List<NameValuePair> params, OAuth oauth) throws Exception {
		return mClient.httpPost(url, params);
	}

	public String postContent(String url, List<NameValuePair> params, OAuth oauth) throws Exception {
		return mClient.httpPost(url, params);
	}

	public String postFile(String url, List<NameValuePair> listParams, List<NameValuePair> listFileParams,
			OAuth oauth) throws Exception {
		List<NameValuePair> all = new ArrayList<NameValuePair>(listParams);
		all.addAll(listFileParams);
		return mClient.httpPost(url, all);
	}
}
