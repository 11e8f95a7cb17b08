package com.calmenia;

/**
 * Where the app's servers are. Each address is a setting: the system property named beside it,
 * else this machine.
 */
public class Config {

	/** The app server, the HTTP API behind IKnowApiV4. */
	public static String API_URL = System.getProperty("calmenia.api", "http://127.0.0.1:8808");

	/** The XMPP server: its host and port; JIDs keep the domain XMPP_DOMAIN. */
	public static String XMPP_HOST = System.getProperty("calmenia.xmpp.host", "127.0.0.1");
	public static int XMPP_PORT = Integer.getInteger("calmenia.xmpp.port", 5222);
	public static final String XMPP_DOMAIN = "203.0.113.10";

	/** The dictionaries the word lookup asks: iciba's and dict.cn's hosts. */
	public static String ICIBA_URL = System.getProperty("calmenia.iciba", "http://127.0.0.1:8809");
	public static String DICTCN_URL = System.getProperty("calmenia.dictcn", "http://127.0.0.1:8809");

	/** The source type the system config starts with. */
	public static class DefultSourceType {
		public static final String value = "android";
	}
}
