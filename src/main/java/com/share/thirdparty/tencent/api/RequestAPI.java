/*
 * Contract for signed requests: fetch a resource, post form content, or post multipart file
 * parameters, each taking the OAuth credentials and returning a String.
 */
package com.share.thirdparty.tencent.api;

import com.share.thirdparty.tencent.beans.OAuth;

import java.util.List;

import org.apache.http.NameValuePair;

public interface RequestAPI {
	public void shutdownConnection();
	public String getResource(String url, List<NameValuePair> params, OAuth oauth) throws Exception;
	public String postContent(String url, List<NameValuePair> params, OAuth oauth) throws Exception;
	public String postFile(String url, List<NameValuePair> listParams,
		  List<NameValuePair> listFileParams, OAuth oauth) throws Exception;
}
