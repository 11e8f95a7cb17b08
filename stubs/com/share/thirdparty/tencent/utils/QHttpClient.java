/*
 * Stand-in for a piece of the Tencent microblog SDK, which no package registry serves. Nothing
 * here calls the platform: sign-in and posting are kept on this device.
 */
package com.share.thirdparty.tencent.utils;

import org.apache.http.NameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's HTTP client. This stand-in answers on the device: every post is kept in PUBLISHED
 * (the URL, then the parameters as name=value lines) and answered {"ret":0}.
 */
public class QHttpClient {

	public static final List<String> PUBLISHED = new ArrayList<String>();

	public String httpPost(String url, List<NameValuePair> params) {
		StringBuilder b = new StringBuilder(url);
		for (NameValuePair p : params) {
			b.append('\n').append(p.getName()).append('=').append(p.getValue());
		}
		synchronized (PUBLISHED) {
			PUBLISHED.add(b.toString());
		}
		return "{\"ret\":0,\"msg\":\"ok\"}";
	}

	public void shutdownConnection() {
	}
}
