/*
 * Stand-in for a piece of the Renren SDK, which no package registry serves. Nothing here calls
 * the platform: sign-in and posting are kept on this device.
 */
package com.share.thirdparty.renren.view;

/** Told of the pages of the authorization dialog. */
public interface RenrenDialogListener {
	/** 0 to go on loading the page, 1 when the dialog is done, 2 to show it. */
	int onPageBegin(String url);

	/** true when the listener takes the URL over. */
	boolean onPageStart(String url);

	void onPageFinished(String url);
}
