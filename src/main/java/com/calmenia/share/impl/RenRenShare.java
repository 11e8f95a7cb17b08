/*
 * Wraps a Renren client to check the session, sign in and publish a feed entry. The constructor
 * creates the client and also stores it on the activity's mRenRen field, so the activity and this
 * object share one instance.
 */
package com.calmenia.share.impl;

import android.os.Bundle;
import android.widget.Toast;

import com.calmenia.share.ShareException;
import com.share.thirdparty.renren.RenRenShareActivity;
import com.share.thirdparty.renren.Renren;
import com.share.thirdparty.renren.exception.RenrenError;
import com.share.thirdparty.renren.view.RenrenDialogListener;

/**
 * Posting to Renren as a feed, through the screen's Renren client.
 */
public class RenRenShare {

	private static final String REDIRECT_URL = "http://127.0.0.1/renren/callback";

	private final Renren mRenren;

	public RenRenShare(RenRenShareActivity activity) {
		activity.mRenRen = new Renren(activity);
		mRenren = activity.mRenRen;
	}

	public boolean isAuthenticated() {
		return mRenren.isSessionKeyValid();
	}

	/** Signs in. */
	public void authenticated(final RenRenShareActivity activity) {
		mRenren.authorize(REDIRECT_URL, new RenrenDialogListener() {
			public int onPageBegin(String url) {
				// Returns 1 once the page is the redirect address, and 0 for any other page.
				return url.startsWith(REDIRECT_URL) ? 1 : 0;
			}

			public boolean onPageStart(String url) {
				return false;
			}

			public void onPageFinished(String url) {
				Toast.makeText(activity, "已绑定人人网", Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void share(RenRenShareActivity activity, String title, String content, String url, String picUrl,
			String picPath, String caption, String actionName, String actionLink, String source)
			throws ShareException {
		Bundle feed = new Bundle();
		feed.putString("name", title);
		feed.putString("description", content);
		feed.putString("url", url);
		feed.putString("image", picUrl);
		feed.putString("caption", caption);
		feed.putString("action_name", actionName);
		feed.putString("action_link", actionLink);
		// The source text goes under the "message" key; an SDK RenrenError is rewrapped as a
		// ShareException that keeps the cause.
		feed.putString("message", source);
		try {
			mRenren.publishFeed(feed);
		} catch (RenrenError e) {
			throw new ShareException(e.getMessage(), e);
		}
	}
}
