package com.calmenia;

/**
 * Paths on the app server.
 */
public class ServerPath {

	/** The path on the app server, "/x" or "x" alike. */
	public static String fillPath(String path) {
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		return Config.API_URL + path;
	}
}
