/*
 * Stand-in for the app's own HTTP server, which can't be had. It listens on loopback, keeps in
 * memory what it is sent (files, the update on offer, posts, comments, tags, favorites, word books,
 * avatars, chat files, sign-outs, feedback) and answers from what it holds, in the JSON that the
 * app's parsers read. It also grants the share platforms' sign-in, a token on the redirect.
 */
package com.calmenia.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppServer {

	private final HttpServer mServer;
	private final Map<String, byte[]> mFiles = new HashMap<String, byte[]>();
	private JSONObject mUpdate = null;
	private final List<JSONObject> mPosts = new ArrayList<JSONObject>();
	private final Map<String, String> mPages = new HashMap<String, String>();
	private final Map<String, List<JSONObject>> mComments = new HashMap<String, List<JSONObject>>();
	private final List<JSONObject> mTags = new ArrayList<JSONObject>();
	private final List<String> mFeedback = new ArrayList<String>();
	private final List<String> mSignedOut = new ArrayList<String>();
	private final Map<String, List<String>> mFavorites = new HashMap<String, List<String>>();
	private final Map<String, Map<String, JSONObject>> mWords = new HashMap<String, Map<String, JSONObject>>();
	private final Map<String, Integer> mOpens = new HashMap<String, Integer>();
	private int mNextId = 1;
	private Function<String, Collection<String>> mFollows = user -> new ArrayList<String>();
	private Function<String, Map<String, String>> mProfiles = user -> null;

	/** Listens on 127.0.0.1 at the port; 0 takes a free one. */
	public AppServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	/** The address the app's calmenia.api setting is to name. */
	public String url() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	/** Who each user follows, as the XMPP server's rosters tell it. */
	public synchronized void setFollows(Function<String, Collection<String>> follows) {
		mFollows = follows;
	}

	/** Each user's profile as the XMPP server keeps it, for the names and pictures of writers. */
	public synchronized void setProfiles(Function<String, Map<String, String>> profiles) {
		mProfiles = profiles;
	}

	/** The files it keeps, by path. */
	public synchronized byte[] file(String path) {
		return mFiles.get(path);
	}

	/** The accounts that signed out, in order. */
	public synchronized List<String> signedOut() {
		return new ArrayList<String>(mSignedOut);
	}

	public synchronized List<String> feedback() {
		return new ArrayList<String>(mFeedback);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = form(ex.getRequestURI().getRawQuery());
		byte[] body = read(ex.getRequestBody());
		String method = ex.getRequestMethod();
		try {
			if (path.startsWith("/files/")) {
				String name = path.substring("/files".length());
				if (method.equals("PUT")) {
					mFiles.put(name, body);
					send(ex, 201, "");
				} else if (mFiles.containsKey(name)) {
					send(ex, 200, mFiles.get(name), method.equals("HEAD"));
				} else {
					send(ex, 404, "no such file");
				}
			} else if (path.equals("/update")) {
				if (method.equals("POST")) {
					Map<String, String> f = form(new String(body, StandardCharsets.UTF_8));
					mUpdate = new JSONObject().put("version", f.get("version"))
							.put("isMust", Boolean.parseBoolean(f.get("isMust")))
							.put("description", f.get("description")).put("updateUrl", f.get("updateUrl"));
					send(ex, 201, "");
				} else {
					boolean offered = mUpdate != null && !mUpdate.getString("version").equals(q.get("version"));
					send(ex, 200, offered ? mUpdate.toString() : "");
				}
			} else if (path.equals("/qingbo/list")) {
				send(ex, 200, list(q).toString());
			} else if (path.equals("/qingbo") && method.equals("POST")) {
				Map<String, String> f = q.containsKey("file_name") ? q : form(new String(body, StandardCharsets.UTF_8));
				String id = String.valueOf(mNextId++);
				String image = "";
				if (q.containsKey("file_name")) {
					image = "/images/" + id + "/" + f.get("file_name");
					mFiles.put(image, body);
				}
				JSONObject post = new JSONObject().put("id", id).put("name", f.get("name")).put("des", f.get("des"))
						.put("type", f.get("type")).put("image_url", image)
						.put("create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
						.put("user_id", f.get("user_id")).put("tags", new JSONArray(tags(f.get("tags"))));
				mPosts.add(0, post);
				// A picture post's page shows its picture above the text.
				mPages.put(id, (image.isEmpty() ? "" : "<img src=\"" + image + "\"/>") + f.get("content"));
				send(ex, 201, id);
			} else if (path.equals("/qingbo/delete")) {
				Map<String, String> f = form(new String(body, StandardCharsets.UTF_8));
				boolean own = mPosts.removeIf(p -> p.optString("id").equals(f.get("id"))
						&& p.optString("user_id").equals(f.get("user_id")));
				if (own) {
					mPages.remove(f.get("id"));
				}
				send(ex, own ? 200 : 403, own ? "" : "not your post");
			} else if (path.matches("/qingbo/[^/]+/comments")) {
				String id = path.split("/")[2];
				List<JSONObject> list = mComments.computeIfAbsent(id, k -> new ArrayList<JSONObject>());
				if (method.equals("POST")) {
					Map<String, String> f = form(new String(body, StandardCharsets.UTF_8));
					list.add(new JSONObject().put("comment_id", String.valueOf(mNextId++))
							.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()))
							.put("text", f.get("text")).put("user_id", f.get("user_id")));
					send(ex, 201, "");
				} else {
					for (JSONObject comment : list) {
						writer(comment);
					}
					send(ex, 200, new JSONArray(list).toString());
				}
			} else if (path.startsWith("/qingbo/")) {
				String page = mPages.get(path.substring("/qingbo/".length()));
				mOpens.merge(path.substring("/qingbo/".length()), 1, Integer::sum);
				send(ex, page == null ? 404 : 200, page == null ? "no such post" : page);
			} else if (path.equals("/tags")) {
				if (method.equals("POST")) {
					mTags.add(new JSONObject(new String(body, StandardCharsets.UTF_8)));
					send(ex, 201, "");
				} else {
					send(ex, 200, new JSONArray(mTags).toString());
				}
			} else if (path.equals("/favorites")) {
				if (method.equals("POST")) {
					Map<String, String> f = form(new String(body, StandardCharsets.UTF_8));
					List<String> mine = mFavorites.computeIfAbsent(f.get("user_id"), k -> new ArrayList<String>());
					List<String> ids = tags(f.get("ids"));
					if (f.get("action").equals("replace")) {
						mine.clear();
					}
					if (f.get("action").equals("remove")) {
						mine.removeAll(ids);
					} else {
						ids.removeAll(mine);
						mine.addAll(ids);
					}
					send(ex, 201, "");
				} else {
					JSONArray out = new JSONArray();
					for (String id : mFavorites.getOrDefault(q.get("user_id"), new ArrayList<String>())) {
						for (JSONObject post : mPosts) {
							if (post.optString("id").equals(id)) {
								out.put(counted(post));
							}
						}
					}
					send(ex, 200, out.toString());
				}
			} else if (path.equals("/words")) {
				if (method.equals("POST")) {
					Map<String, String> f = form(new String(body, StandardCharsets.UTF_8));
					Map<String, JSONObject> book = mWords.computeIfAbsent(f.get("user_id"), k -> new LinkedHashMap<String, JSONObject>());
					if (f.get("action").equals("replace")) {
						book.clear();
					}
					JSONArray words = new JSONArray(f.get("words"));
					for (int i = 0; i < words.length(); i++) {
						JSONObject w = words.getJSONObject(i);
						if (f.get("action").equals("remove")) {
							book.remove(w.getString("word"));
						} else {
							book.put(w.getString("word"), w);
						}
					}
					send(ex, 201, "");
				} else {
					send(ex, 200, new JSONArray(mWords.getOrDefault(q.get("user_id"), new LinkedHashMap<String, JSONObject>()).values()).toString());
				}
			} else if (path.equals("/avatar") || path.equals("/upload")) {
				String name = (path.equals("/avatar") ? "/avatars/" : "/chat/") + q.get("user_id") + "/" + (mNextId++) + "-" + q.get("file_name");
				mFiles.put(name, body);
				send(ex, 201, name);
			} else if (path.equals("/logout")) {
				mSignedOut.add(form(new String(body, StandardCharsets.UTF_8)).get("user_id"));
				send(ex, 200, "");
			} else if (path.equals("/feedback")) {
				Map<String, String> f = form(new String(body, StandardCharsets.UTF_8));
				mFeedback.add(f.get("email") + "\n" + f.get("des"));
				send(ex, 201, "");
			} else if (path.equals("/users/recommended")) {
				// The users who posted, the most posts first.
				Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
				for (JSONObject post : mPosts) {
					counts.merge(post.optString("user_id"), 1, Integer::sum);
				}
				List<String> users = new ArrayList<String>(counts.keySet());
				users.sort((a, b) -> counts.get(b) - counts.get(a));
				send(ex, 200, new JSONArray(users).toString());
			} else if (path.equals("/oauth2/authorize")) {
				// The share platforms' sign-in: a granted token goes back on the redirect.
				String token = Long.toHexString(System.nanoTime());
				// Grants the token at once: there is no sign-in page or consent step, and
				// client_id and redirect_uri are not checked, where an OAuth 2.0 authorization
				// server asks the user and checks both. A state parameter on the request is not
				// sent back on the redirect, though OAuth 2.0 returns it.
				ex.getResponseHeaders().set("Location", q.get("redirect_uri") + "#access_token=" + token
						+ "&expires_in=604800&openid=" + Integer.toHexString(token.hashCode()));
				send(ex, 302, "");
			} else if (path.startsWith("/share/")) {
				String page = mPages.get(path.substring("/share/".length()));
				send(ex, page == null ? 404 : 200, page == null ? "no such post" : page);
			} else {
				send(ex, 404, "unknown path " + path);
			}
		} catch (JSONException e) {
			send(ex, 400, e.getMessage());
		}
	}

	/**
	 * The posts, newest first, from offset, at most length of them: by create_user; of the users
	 * that user_id follows, with the user's own (a user who follows nobody sees everyone's); with
	 * one of the tags; with one of the comma-separated keywords in the title, the description or
	 * the tags.
	 */
	private JSONArray list(Map<String, String> q) throws JSONException {
		List<String> wanted = tags(q.get("tags"));
		Collection<String> followed = q.containsKey("user_id") ? mFollows.apply(q.get("user_id")) : null;
		List<String> keywords = tags(q.containsKey("keyword") ? q.get("keyword").toLowerCase() : null);
		JSONArray out = new JSONArray();
		int skip = q.containsKey("offset") ? Integer.parseInt(q.get("offset")) : 0;
		int length = q.containsKey("length") ? Integer.parseInt(q.get("length")) : 20;
		for (JSONObject post : mPosts) {
			if (q.containsKey("create_user") && !post.optString("user_id").equals(q.get("create_user"))) {
				continue;
			}
			if (followed != null && !followed.isEmpty() && !followed.contains(post.optString("user_id"))
					&& !post.optString("user_id").equals(q.get("user_id"))) {
				continue;
			}
			String text = (post.optString("name") + " " + post.optString("des") + " "
					+ post.getJSONArray("tags").join(" ")).toLowerCase();
			if (!keywords.isEmpty() && keywords.stream().noneMatch(text::contains)) {
				continue;
			}
			if (!wanted.isEmpty()) {
				boolean match = false;
				JSONArray have = post.getJSONArray("tags");
				for (int i = 0; i < have.length(); i++) {
					match |= wanted.contains(have.getString(i));
				}
				if (!match) {
					continue;
				}
			}
			if (skip-- > 0) {
				continue;
			}
			if (out.length() == length) {
				break;
			}
			out.put(counted(post));
		}
		return out;
	}

	/** The post with the counts of its comments, page opens and favorites as they stand. */
	private JSONObject counted(JSONObject post) throws JSONException {
		String id = post.getString("id");
		long favorites = mFavorites.values().stream().filter(ids -> ids.contains(id)).count();
		return writer(post).put("comment_count", String.valueOf(mComments.getOrDefault(id, new ArrayList<JSONObject>()).size()))
				.put("open_count", String.valueOf(mOpens.getOrDefault(id, 0)))
				.put("favorite_count", String.valueOf(favorites));
	}

	/** Names the writer as the profile stands: its nickname ("" when none is set) and its picture. */
	private JSONObject writer(JSONObject item) throws JSONException {
		Map<String, String> profile = mProfiles.apply(item.getString("user_id"));
		return item.put("user_name", profile == null ? "" : profile.getOrDefault("nickName", ""))
				.put("user_photo", profile == null ? "" : profile.getOrDefault("photoUrl", ""));
	}

	private static List<String> tags(String csv) {
		List<String> list = new ArrayList<String>();
		if (csv != null && csv.trim().length() > 0) {
			list.addAll(Arrays.asList(csv.trim().split("\\s*,\\s*")));
		}
		return list;
	}

	private static Map<String, String> form(String text) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (text == null || text.length() == 0) {
			return map;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return map;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int code, String text) throws IOException {
		send(ex, code, text.getBytes(StandardCharsets.UTF_8), false);
	}

	private static void send(HttpExchange ex, int code, byte[] data, boolean head) throws IOException {
		ex.sendResponseHeaders(code, head ? -1 : (data.length == 0 ? -1 : data.length));
		if (!head && data.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(data);
			out.close();
		}
		ex.close();
	}

	/** Runs the stand-in on the port given (default 8808) until the process is ended. */
	public static void main(String[] args) throws IOException {
		AppServer server = new AppServer(args.length > 0 ? Integer.parseInt(args[0]) : 8808);
		System.out.println("app server stand-in at " + server.url());
	}
}
