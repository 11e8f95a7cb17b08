/*
 * Stand-in for a piece of the Tencent microblog SDK, which no package registry serves. Nothing
 * here calls the platform: sign-in and posting are kept on this device.
 */
package com.share.thirdparty.tencent.beans;

import java.io.Serializable;

/** The credentials a request is signed with. */
public class OAuth implements Serializable {
	private static final long serialVersionUID = 1L;
}
