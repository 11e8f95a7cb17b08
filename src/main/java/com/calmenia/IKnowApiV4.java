package com.calmenia;

import com.calmenia.data.Comment;
import com.calmenia.data.QingBo;
import com.calmenia.data.SubscribeTag;
import com.calmenia.data.Word;
import com.calmenia.http.HttpException;
import com.calmenia.http.Response;
import com.calmenia.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's HTTP client for its own server (Config.API_URL). Lists come back as JSON, a post's
 * page as its HTML; pages, posts and files fetched are kept in the cache system.
 */
public class IKnowApiV4 {

	/** The media host the server's file paths name; its files are served by the app server. */
	private static final String MEDIA_HOST = "ftp://203.0.113.10";

	private static final int TIMEOUT = 15000;

	/** This client's session on the app server, sent with every request. */
	private final String mSessionID = java.util.UUID.randomUUID().toString();

	// ---------------------------------------------------------------- URLs

	/** A file path or URL of the server's, as a URL this client can fetch. */
	public static String formatFileUrl(String url) {
		if (StringUtil.isEmpty(url)) {
			return url;
		}
		if (url.startsWith(MEDIA_HOST)) {
			url = url.substring(MEDIA_HOST.length());
		}
		if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file:")) {
			return url;
		}
		return ServerPath.fillPath("/files" + (url.startsWith("/") ? "" : "/") + url);
	}

	/** The list's thumbnail of a post image. */
	public static String getResizeThumbnailImageUrl(String url) {
		return StringUtil.isEmpty(url) ? url : formatFileUrl(url) + "?size=thumbnail";
	}

	/** An image inside a post's page, sized for the screen. */
	public static String getResizeContentImageUrl(String url) {
		return StringUtil.isEmpty(url) ? url : formatFileUrl(url) + "?size=content";
	}

	public String getShareQingboUrl(String id) {
		return ServerPath.fillPath("/share/" + encode(id));
	}

	// ---------------------------------------------------------------- HTTP

	/** GET of a full URL; cache keeps the answer in the cache system under the URL. */
	public Response get(String url, boolean cache) throws HttpException {
		Response response = request("GET", url, null, null);
		if (cache) {
			IKnow.mCacheSystem.saveFile(url, response.asString());
		}
		return response;
	}

	private Response post(String path, Map<String, String> form) throws HttpException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> e : form.entrySet()) {
			if (e.getValue() == null) {
				continue;
			}
			body.append(body.length() == 0 ? "" : "&").append(encode(e.getKey())).append('=')
					.append(encode(e.getValue()));
		}
		return request("POST", ServerPath.fillPath(path), "application/x-www-form-urlencoded; charset=utf-8",
				body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	private Response upload(String path, Map<String, String> form, String file) throws HttpException {
		try {
			String query = "";
			for (Map.Entry<String, String> e : form.entrySet()) {
				if (e.getValue() != null) {
					query += (query.length() == 0 ? "?" : "&") + encode(e.getKey()) + "=" + encode(e.getValue());
				}
			}
			String name = new File(file).getName();
			query += (query.length() == 0 ? "?" : "&") + "file_name=" + encode(name);
			return request("POST", ServerPath.fillPath(path) + query, "application/octet-stream",
					readAll(new FileInputStream(file)));
		} catch (IOException e) {
			throw new HttpException(e);
		}
	}

	/** A connection to the file or URL (as formatFileUrl gives it), with the client's time-outs. */
	public static HttpURLConnection openConnection(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(formatFileUrl(url)).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	private Response request(String method, String url, String contentType, byte[] body) throws HttpException {
		HttpURLConnection conn = null;
		try {
			conn = openConnection(url);
			conn.setRequestMethod(method);
			conn.setRequestProperty("X-Session", mSessionID);
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			int code = conn.getResponseCode();
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			String text = in == null ? "" : new String(readAll(in), "utf-8");
			if (code >= 400) {
				throw new HttpException(text.length() > 0 ? text : "HTTP " + code, code);
			}
			return new Response(text);
		} catch (IOException e) {
			throw new HttpException("网络超时", e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "utf-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getSessionID() {
		return mSessionID;
	}

	/** The signed-in user's id, the local part of the account's JID. */
	private static String account() {
		return StringUtils.parseName(IKnow.mSystemConfig.getString("account_username"));
	}

	// ---------------------------------------------------------------- the start

	/**
	 * The server's newest version against the one installed: isMust, description and updateUrl
	 * when there is an update; null when there is none or the server can't be reached.
	 */
	public Map<String, Object> checkUpdate() {
		try {
			String version = IKnow.mContext.getPackageManager()
					.getPackageInfo(IKnow.mContext.getPackageName(), 0).versionName;
			Response res = get(ServerPath.fillPath("/update?version=" + encode(String.valueOf(version))), false);
			if (StringUtil.isEmpty(res.asString())) {
				return null;
			}
			JSONObject json = res.asJSONObject();
			if (!json.has("updateUrl")) {
				return null;
			}
			Map<String, Object> info = new HashMap<String, Object>();
			info.put("isMust", json.optBoolean("isMust"));
			info.put("description", json.optString("description"));
			info.put("updateUrl", formatFileUrl(json.getString("updateUrl")));
			return info;
		} catch (Exception e) {
			return null;
		}
	}

	/** Fetches the URL into the cache system; the file's path, or null when it failed. */
	public String downloadFile(String url) throws HttpException {
		HttpURLConnection conn = null;
		try {
			conn = openConnection(url);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			if (IKnow.mCacheSystem.saveFile(url, conn.getInputStream()) != 0) {
				return null;
			}
			return IKnow.mCacheSystem.getFilePath(url);
		} catch (IOException e) {
			throw new HttpException("网络超时", e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	// ---------------------------------------------------------------- posts

	/** A page of posts, newest first; the keys are the server's list filters. */
	public List<QingBo> getQingboList(Map<String, String> filters, int offset, int length) throws HttpException {
		StringBuilder url = new StringBuilder(ServerPath.fillPath("/qingbo/list?offset=" + offset + "&length=" + length));
		for (Map.Entry<String, String> e : filters.entrySet()) {
			if (e.getValue() != null) {
				url.append('&').append(encode(e.getKey())).append('=').append(encode(e.getValue()));
			}
		}
		return QingBo.QingboResponses(get(url.toString(), false));
	}

	/** A post's page; kept in the cache for getQingBoLocal. */
	public String getQingBo(String id) throws HttpException {
		return get(ServerPath.fillPath("/qingbo/" + encode(id)), true).asString();
	}

	/** The page getQingBo kept, or null. */
	public String getQingBoLocal(String id) {
		return IKnow.mCacheSystem.readFile(ServerPath.fillPath("/qingbo/" + encode(id)));
	}

	/** The follow list's posts QingboTask kept (page type 1). */
	public List<QingBo> getQingboListByFollowLocal(String userID, int offset, int count) {
		return IKnow.mIKnowDataBase.getQingbo(offset, count, 1, null);
	}

	public List<QingBo> getQingboListByTagLocal(String tag, int offset, int count) {
		return IKnow.mIKnowDataBase.getTagQingbo(offset, count, tag);
	}

	/** The posts of the author QingboTask kept (page type 5). */
	public List<QingBo> getQingboListByRosterIDLocal(String rosterID, int offset, int count) {
		return IKnow.mIKnowDataBase.getFriendQingbo(offset, count, rosterID);
	}

	/** The server's tag catalogue. */
	public List<SubscribeTag> getSubscribeTags() throws HttpException {
		try {
			JSONArray array = get(ServerPath.fillPath("/tags"), false).asJSONArray();
			List<SubscribeTag> tags = new ArrayList<SubscribeTag>(array.length());
			for (int i = 0; i < array.length(); i++) {
				tags.add(new SubscribeTag(new TagResponse(array.getJSONObject(i))));
			}
			return tags;
		} catch (JSONException e) {
			throw new HttpException(e);
		}
	}

	private Map<String, String> qingboForm(QingBo qingbo, String html) {
		Map<String, String> form = new LinkedHashMap<String, String>();
		form.put("user_id", account());
		form.put("name", qingbo.getTitle());
		form.put("des", qingbo.getSubject());
		form.put("tags", qingbo.getTags());
		form.put("content", html);
		return form;
	}

	public void writeTextQingBo(QingBo qingbo, String html) throws HttpException {
		Map<String, String> form = qingboForm(qingbo, html);
		form.put("type", "text/html");
		post("/qingbo", form);
	}

	public void writeQingBo(QingBo qingbo, String html, String path) throws HttpException {
		Map<String, String> form = qingboForm(qingbo, html);
		form.put("type", "image/jpeg");
		upload("/qingbo", form, path);
	}

	public void deleteQingBo(String id) throws HttpException {
		Map<String, String> form = new LinkedHashMap<String, String>();
		form.put("user_id", account());
		form.put("id", id);
		post("/qingbo/delete", form);
	}

	/** A post's comments, oldest first. */
	public List<Comment> getComments(String id) throws HttpException {
		try {
			JSONArray array = get(ServerPath.fillPath("/qingbo/" + encode(id) + "/comments"), false).asJSONArray();
			List<Comment> list = new ArrayList<Comment>(array.length());
			for (int i = 0; i < array.length(); i++) {
				list.add(new Comment(array.getJSONObject(i)));
			}
			return list;
		} catch (JSONException e) {
			throw new HttpException(e);
		}
	}

	public void addComment(String id, String text) throws HttpException {
		Map<String, String> form = new LinkedHashMap<String, String>();
		form.put("user_id", account());
		form.put("text", text);
		post("/qingbo/" + encode(id) + "/comments", form);
	}

	// ---------------------------------------------------------------- favorites and words

	/** Changes the user's favorites on the server: action add, remove, or replace them all. */
	public void favorite(String uid, String action, List<QingBo> qingbos) throws HttpException {
		StringBuilder ids = new StringBuilder();
		for (QingBo qingbo : qingbos) {
			ids.append(ids.length() == 0 ? "" : ",").append(qingbo.getID());
		}
		Map<String, String> form = new LinkedHashMap<String, String>();
		form.put("user_id", uid);
		form.put("action", action);
		form.put("ids", ids.toString());
		post("/favorites", form);
	}

	/** The posts the server keeps as the user's favorites. */
	public List<QingboResponse> getFavorites(String uid) throws HttpException {
		try {
			JSONArray array = get(ServerPath.fillPath("/favorites?user_id=" + encode(uid)), false).asJSONArray();
			List<QingboResponse> list = new ArrayList<QingboResponse>(array.length());
			for (int i = 0; i < array.length(); i++) {
				list.add(new QingboResponse(array.getJSONObject(i)));
			}
			return list;
		} catch (JSONException e) {
			throw new HttpException(e);
		}
	}

	/** Changes the user's word book on the server: action add, remove, or replace it all. */
	public void word(String uid, String action, List<Word> words) throws HttpException {
		try {
			JSONArray array = new JSONArray();
			for (Word word : words) {
				JSONObject o = new JSONObject();
				o.put("word", word.getKey());
				o.put("id", uid);
				o.put("def", word.getDef());
				o.put("description", word.getMemo());
				o.put("record_time", word.getCreateDate() == null ? "" : StringUtil.DateToStr(word.getCreateDate()));
				o.put("audio_url", word.getAudioUrl());
				o.put("lang", word.getLang());
				array.put(o);
			}
			Map<String, String> form = new LinkedHashMap<String, String>();
			form.put("user_id", uid);
			form.put("action", action);
			form.put("words", array.toString());
			post("/words", form);
		} catch (JSONException e) {
			throw new HttpException(e);
		}
	}

	/** The words the server keeps in the user's word book. */
	public List<Word> getWords(String uid) throws HttpException {
		return new Word().getWords(get(ServerPath.fillPath("/words?user_id=" + encode(uid)), false).asJSONArray());
	}

	// ---------------------------------------------------------------- the account

	/** Uploads a chat's picture or recording; the path the server keeps it under. */
	public String uploadFile(String path) throws HttpException {
		Map<String, String> form = new LinkedHashMap<String, String>();
		form.put("user_id", account());
		return upload("/upload", form, path).asString().trim();
	}

	/** Uploads the avatar; the key the server keeps it under. */
	public String chageAvatar(String path) throws HttpException {
		Map<String, String> form = new LinkedHashMap<String, String>();
		form.put("user_id", account());
		return upload("/avatar", form, path).asString().trim();
	}

	/** Signs the account out on the server; the device keeps it no longer. */
	public void logout() throws HttpException {
		Map<String, String> form = new LinkedHashMap<String, String>();
		form.put("user_id", account());
		IKnow.mSystemConfig.setString("account_username", "");
		IKnow.mSystemConfig.setString("account_password", "");
		IKnow.mIKnowDataBase.deleteUser();
		post("/logout", form);
	}

	public void feedback(String email, String des) throws HttpException {
		Map<String, String> form = new LinkedHashMap<String, String>();
		form.put("email", email);
		form.put("des", des);
		post("/feedback", form);
	}

	/** The users the server recommends, as bare JIDs (id@domain). */
	public List<String> getrecommendedUsers() throws HttpException {
		try {
			JSONArray array = get(ServerPath.fillPath("/users/recommended"), false).asJSONArray();
			List<String> ids = new ArrayList<String>(array.length());
			for (int i = 0; i < array.length(); i++) {
				ids.add(array.getString(i) + "@" + Config.XMPP_DOMAIN);
			}
			return ids;
		} catch (JSONException e) {
			throw new HttpException(e);
		}
	}
}
