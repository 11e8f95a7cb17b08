package com.calmenia.http;

/**
 * An answer whose body is not what the caller asked it to be read as.
 */
public class ResponseException extends HttpException {

	private static final long serialVersionUID = 1L;

	public ResponseException(String msg, Exception cause) {
		super(msg, cause);
	}
}
