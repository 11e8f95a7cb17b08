package com.calmenia.share;

/**
 * Sharing to a platform failed; the message says why.
 */
public class ShareException extends Exception {

	private static final long serialVersionUID = 1L;

	public ShareException(String message) {
		super(message);
	}

	public ShareException(String message, Throwable cause) {
		super(message, cause);
	}
}
