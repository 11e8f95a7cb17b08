/*
 * Stand-in for a piece of the Tencent microblog SDK, which no package registry serves. Nothing
 * here calls the platform: sign-in and posting are kept on this device.
 */
package com.share.thirdparty.tencent.utils;

public class QStrOperate {

	/** Whether the text has something other than white space. */
	public static boolean hasValue(String s) {
		return s != null && s.trim().length() > 0;
	}
}
