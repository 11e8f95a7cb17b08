/*
 * Exception for failed HTTP requests; each constructor passes its message, cause and numeric code
 * straight to HttpException and adds no state of its own.
 */
package com.calmenia.http;

public class HttpRequestException extends HttpException {

	public HttpRequestException(Exception cause) {
		super(cause);
	}

	public HttpRequestException(String msg, int exceptionCode) {
		super(msg, exceptionCode);
	}

	public HttpRequestException(String msg, Exception cause) {
		super(msg, cause);
	}

	public HttpRequestException(String msg, Exception cause, int statusCode) {
		super(msg, cause, statusCode);
	}

	public HttpRequestException(String msg) {
		super(msg);
	}

}
