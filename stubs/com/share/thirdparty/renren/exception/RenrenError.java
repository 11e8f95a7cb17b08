/*
 * Stand-in for a piece of the Renren SDK, which no package registry serves. Nothing here calls
 * the platform: sign-in and posting are kept on this device.
 */
package com.share.thirdparty.renren.exception;

/** An error the platform answered with. */
public class RenrenError extends Exception {
	private static final long serialVersionUID = 1L;

	public RenrenError(String message) {
		super(message);
	}
}
