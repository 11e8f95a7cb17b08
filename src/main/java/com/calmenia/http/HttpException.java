package com.calmenia.http;

/**
 * A failed request or an answer that could not be read. Unchecked, since callers catch it around
 * calls that declare nothing.
 */
public class HttpException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private int mStatusCode = -1;

	public HttpException(Exception cause) {
		super(cause);
	}

	public HttpException(String msg, int statusCode) {
		super(msg);
		mStatusCode = statusCode;
	}

	public HttpException(String msg, Exception cause) {
		super(msg, cause);
	}

	public HttpException(String msg, Exception cause, int statusCode) {
		super(msg, cause);
		mStatusCode = statusCode;
	}

	public HttpException(String msg) {
		super(msg);
	}

	public int getStatusCode() {
		return mStatusCode;
	}
}
