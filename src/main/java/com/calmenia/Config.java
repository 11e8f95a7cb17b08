package com.calmenia;

/**
 * Where the app's servers are. Each address is a setting: the system property named beside it,
 * else this machine.
 */
public class Config {

	/** The app server, the HTTP API behind IKnowApiV4. */
	public static String API_URL = System.getProperty("calmenia.api", "http://127.0.0.1:8808");

	/** The source type the system config starts with. */
	public static class DefultSourceType {
		public static final String value = "android";
	}
}
