/*
 * Stand-in for the two online dictionaries the word lookup asks (iciba's dictionary.php and
 * dict.cn's ws.php), which can't be had. It answers both URL forms, in the XML each one's reader
 * takes, from the word list it is given (stubs/dictionary.txt); a word it lacks gets an empty
 * answer, and dict.cn's "[word]" form answers with the listed words that start alike.
 */
package com.calmenia.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public class DictServer {

	private final HttpServer mServer;
	private final Map<String, String[]> mWords = new LinkedHashMap<String, String[]>();

	public DictServer(int port, File words) throws IOException {
		for (String line : Files.readAllLines(words.toPath(), StandardCharsets.UTF_8)) {
			if (!line.startsWith("#") && line.trim().length() > 0) {
				String[] f = (line + "|").split("\\|", -1);
				mWords.put(f[0].toLowerCase(), f);
			}
		}
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/api/dictionary.php", ex -> answer(ex, iciba(query(ex, "w"))));
		mServer.createContext("/ws.php", ex -> answer(ex, dictcn(query(ex, "q"))));
		mServer.start();
	}

	public String url() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	private static String query(HttpExchange ex, String name) {
		for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
			if (pair.startsWith(name + "=")) {
				return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
			}
		}
		return "";
	}

	private static String el(String name, String text) {
		return "<" + name + ">" + XmppServer.esc(text) + "</" + name + ">";
	}

	private String iciba(String key) {
		String[] w = mWords.get(key.toLowerCase());
		if (w == null) {
			return "<dict>" + el("key", key) + "</dict>";
		}
		return "<dict>" + el("key", w[0]) + el("ps", w[2]) + el("pron", w[4]) + el("pos", w[1]) + el("acceptation", w[3])
				+ "<sent>" + el("orig", w[5]) + el("pron", w[4]) + el("trans", w[6]) + "</sent></dict>";
	}

	private String dictcn(String q) {
		if (q.startsWith("[") && q.endsWith("]")) {
			String prefix = q.substring(1, q.length() - 1).toLowerCase();
			StringBuilder b = new StringBuilder("<dict>" + el("key", prefix));
			for (String word : mWords.keySet()) {
				if (word.startsWith(prefix.substring(0, Math.min(2, prefix.length())))) {
					b.append(el("sugg", word));
				}
			}
			return b.append("</dict>").toString();
		}
		String[] w = mWords.get(q.toLowerCase());
		if (w == null) {
			return "<dict>" + el("key", q) + "</dict>";
		}
		return "<dict>" + el("key", w[0]) + el("lang", "ec") + el("pron", w[2]) + el("def", w[1] + " " + w[3])
				+ el("memo", w[7]) + el("audio", w[4]) + "<sent>" + el("orig", w[5]) + el("trans", w[6]) + "</sent></dict>";
	}

	private static void answer(HttpExchange ex, String xml) throws IOException {
		byte[] data = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(200, data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}

	/** Runs the stand-in on the port given (default 8809) with stubs/dictionary.txt. */
	public static void main(String[] args) throws IOException {
		DictServer server = new DictServer(args.length > 0 ? Integer.parseInt(args[0]) : 8809, new File("stubs/dictionary.txt"));
		System.out.println("dictionary stand-in at " + server.url());
	}
}
