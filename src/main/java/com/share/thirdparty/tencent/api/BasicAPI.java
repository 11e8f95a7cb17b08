/*
 * Base for the Tencent API wrappers: the constructor picks the request implementation and base URL
 * from the OAuth version string. "1.0" gives OAuthV1Request over http and "2.a" gives
 * OAuthV2Request over https. Any other string leaves requestAPI and apiBaseUrl null.
 */
package com.share.thirdparty.tencent.api;

import com.share.thirdparty.tencent.oauthv1.OAuthV1Request;
import com.share.thirdparty.tencent.oauthv2.OAuthV2Request;
import com.share.thirdparty.tencent.utils.QHttpClient;

public abstract class BasicAPI{
	protected String apiBaseUrl = null;
	protected RequestAPI requestAPI;
	
	public BasicAPI(String OAuthVersion){
		if("1.0".equals(OAuthVersion)){
			requestAPI = new OAuthV1Request();
			apiBaseUrl = "http://open.t.qq.com/api";
		}else if("2.a".equals(OAuthVersion)){
			requestAPI = new OAuthV2Request();
			apiBaseUrl = "https://open.t.qq.com/api";
		}
	}
	
	/**
	 * Same selection, but the request object is built around the given QHttpClient.
	 */
	public BasicAPI(String OAuthVersion, QHttpClient qHttpClient){
		if("1.0".equals(OAuthVersion)){
			requestAPI = new OAuthV1Request(qHttpClient);
			apiBaseUrl = "http://open.t.qq.com/api";
		}else if("2.a".equals(OAuthVersion)){
			requestAPI = new OAuthV2Request(qHttpClient);
			apiBaseUrl = "https://open.t.qq.com/api";
		}
	}
		
	//Shutdown connection
	public void shutdownConnection() {
		requestAPI.shutdownConnection();
	}
	
	//Getter and setter
	public String getAPIBaseUrl(){
		return this.apiBaseUrl;
	}
	/**
	 * Subclasses decide how the base URL is replaced.
	 */
	public abstract void setAPIBaseUrl(String apiBaseUrl);
}
