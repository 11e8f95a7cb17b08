/*
 * Wraps a response body string and parses it on demand; nothing is parsed or cached until an as-
 * method is called, and each call parses anew.
 */
package com.calmenia.http;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * The body of an HTTP answer, read as text, JSON or XML.
 */
public class Response {

	private String mResponseAsString = null;

	public Response() {
	}

	public Response(String body) {
		mResponseAsString = body;
	}

	public void setResponseAsString(String text) {
		mResponseAsString = text;
	}

	public String asString() {
		return mResponseAsString;
	}

	public JSONArray asJSONArray() throws ResponseException {
		try {
			return new JSONArray(mResponseAsString);
		} catch (JSONException e) {
			// A JSON parse failure becomes a ResponseException whose message carries the raw body
			// after the parser's message.
			throw new ResponseException(e.getMessage() + ":" + mResponseAsString, e);
		}
	}

	public JSONObject asJSONObject() throws ResponseException {
		try {
			return new JSONObject(mResponseAsString);
		} catch (JSONException e) {
			throw new ResponseException(e.getMessage() + ":" + mResponseAsString, e);
		}
	}

	public Document asDocument() throws ResponseException {
		try {
			// The text is encoded as UTF-8 bytes for the XML parser; any failure, a null body
			// included, surfaces as ResponseException.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(mResponseAsString.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new ResponseException(e.getMessage(), e);
		}
	}
}
