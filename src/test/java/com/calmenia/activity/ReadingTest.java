/*
 * Drives the reading screens against an app server made per test, with Config.API_URL pointed at
 * it. Posts and tags are put on the server through plain HTTP POSTs, a screen is built with
 * Robolectric, StartTest.settle lets its background loads finish, and the tests read the posts
 * back through the adapter wrapped behind each list's header. Screens started by a tap are caught
 * from the shadow activity's started intents and built again with those intents, which is how one
 * screen leads to the next. The publish, posts, page and pull helpers are static so that other
 * tests can use them against their own servers.
 */
package com.calmenia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.calmenia.Config;
import com.calmenia.data.QingBo;
import com.calmenia.server.AppServer;
import com.calmenia.ui.model.IKPageAdapter;
import com.calmenia.ui.model.QingBoAdapter;
import com.calmenia.util.enums.IKTagEnum;
import com.calmenia.xml.IKValuePageData;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Reading posts from the start: the lists, tags, search, the post page.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

	/**
	 * Replaced before each test and stopped after it.
	 */
	private AppServer mServer;

	@Before
	public void startServer() throws Exception {
		mServer = new AppServer(0);
		// Set before any screen is built, so every screen built later in the test uses this
		// server's url.
		Config.API_URL = mServer.url();
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	/** Publishes a post on the stand-in, as the app's writer does. */
	void publish(String user, String title, String tags, String html) throws Exception {
		// Publishes on this test's own server.
		publish(mServer.url(), user, title, tags, html);
	}

	static void publish(String server, String user, String title, String tags, String html) throws Exception {
		// The fields are user_id, name, des, type, tags and content; title, tags and html are
		// URL-encoded as UTF-8 while user is sent as given, so a user id must already be safe in a
		// form body. For example tags "news,english,music" goes as news%2Cenglish%2Cmusic.
		HttpURLConnection conn = (HttpURLConnection) new URL(server + "/qingbo").openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		OutputStream out = conn.getOutputStream();
		out.write(("user_id=" + user + "&name=" + URLEncoder.encode(title, "utf-8") + "&des=d&type=text/html&tags="
				+ URLEncoder.encode(tags, "utf-8") + "&content=" + URLEncoder.encode(html, "utf-8")).getBytes("utf-8"));
		out.close();
		// Reading the response code sends the request; anything but 201 fails the calling test at
		// once.
		assertEquals(201, conn.getResponseCode());
	}

	@Test
	public void latestPostsAreListedAndAPostIsRead() throws Exception {
		// One paragraph with a link, an image, then a paragraph, which the page below splits into
		// rows.
		publish("alice", "first", "english", "<p>hello <a href='http://x'>link</a></p><img src='/a.jpg'/><p>after</p>");
		publish("bob", "second", "music", "<p>two</p>");
		NewQingboActivity list = Robolectric.buildActivity(NewQingboActivity.class).setup().get();
		// refreshData is called directly instead of a pull; settle lets the fetch finish before
		// the adapter is read.
		list.refreshData();
		StartTest.settle(1500);
		StartTest.show(list);
		ListView view = (ListView) list.findViewById(com.calmenia.R.id.qingbo_list);
		QingBoAdapter posts = (QingBoAdapter) ((HeaderViewListAdapter) view.getAdapter()).getWrappedAdapter();
		assertEquals(2, posts.getCount());
		// Newest first, so "second", published after "first", is at index 0; its author name comes
		// back empty.
		assertEquals("second", posts.getItem(0).getTitle());
		assertEquals("", posts.getItem(0).getAuthorName());

		// Position 1 because the list's header takes position 0, so this clicks the first post.
		view.performItemClick(view.getChildAt(1), 1, 0);
		Intent open = Shadows.shadowOf(list).getNextStartedActivity();
		QingBo item = open.getParcelableExtra("item");
		assertEquals("second", item.getTitle());

		// The started intent is reused with the older post swapped in, to open the page of the
		// post with the link and the image.
		Intent first = new Intent(open).putExtra("item", posts.getItem(1));
		PageActivity page = Robolectric.buildActivity(PageActivity.class, first).setup().get();
		StartTest.settle(1500);
		StartTest.show(page);
		IKPageAdapter rows = (IKPageAdapter) ((HeaderViewListAdapter) ((ListView) page
				.findViewById(com.calmenia.R.id.content_list)).getAdapter()).getWrappedAdapter();
		// Three rows: the paragraph with its link kept inside the text, the image, and the closing
		// paragraph.
		assertEquals(3, rows.getCount());
		assertEquals(IKTagEnum.TEXT, ((IKValuePageData.IKValuePageData_Item) rows.getItem(0)).type);
		assertTrue(((IKValuePageData.IKValuePageData_Item) rows.getItem(0)).data.get("text").toString().startsWith("hello"));
		assertEquals(IKTagEnum.IMAGE, ((IKValuePageData.IKValuePageData_Item) rows.getItem(1)).type);
	}

	/** The rows of a post's page, as text: a text row's text, an image row's src. */
	static java.util.List<String> page(PageActivity page) {
		IKPageAdapter rows = (IKPageAdapter) ((HeaderViewListAdapter) ((ListView) page
				.findViewById(com.calmenia.R.id.content_list)).getAdapter()).getWrappedAdapter();
		java.util.List<String> out = new java.util.ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++) {
			IKValuePageData.IKValuePageData_Item item = (IKValuePageData.IKValuePageData_Item) rows.getItem(i);
			// Image rows give their src and the rest their text; String.valueOf turns a missing
			// key into "null" instead of failing.
			out.add(String.valueOf(item.type == IKTagEnum.IMAGE ? item.data.get("src") : item.data.get("text")));
		}
		return out;
	}

	/** Pulls the list down, the finger starting on its header. */
	static void pull(ListView list) {
		// The finger goes down in the middle of the list's first child, taken to be the pull
		// header, moves 150 pixels down and lifts 300 pixels down; all three events share the one
		// timestamp t.
		android.view.View header = list.getChildAt(0);
		float x = header.getWidth() / 2f, y = header.getTop() + header.getHeight() / 2f;
		long t = android.os.SystemClock.uptimeMillis();
		int[][] steps = { { android.view.MotionEvent.ACTION_DOWN, 0 }, { android.view.MotionEvent.ACTION_MOVE, 150 },
				{ android.view.MotionEvent.ACTION_UP, 300 } };
		for (int[] step : steps) {
			list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, step[0], x, y + step[1], 0));
		}
	}

	static QingBoAdapter posts(android.app.Activity screen) {
		// Unwraps the header adapter, so counts and positions are of posts only, with no header or
		// footer.
		ListView view = (ListView) screen.findViewById(com.calmenia.R.id.qingbo_list);
		return (QingBoAdapter) ((HeaderViewListAdapter) view.getAdapter()).getWrappedAdapter();
	}

	@Test
	public void followedPostsLoggedOutAreTheContentAccountsAndStayCached() throws Exception {
		// IM_Content's post is the one expected for a logged-out reader; carol's post must not
		// appear.
		publish("IM_Content", "news", "english", "<p>n</p>");
		publish("carol", "other", "english", "<p>o</p>");
		FollowActivity follow = Robolectric.buildActivity(FollowActivity.class).setup().get();
		follow.refreshData();
		StartTest.settle(1500);
		assertEquals(1, posts(follow).getCount());
		assertEquals("news", posts(follow).getItem(0).getTitle());
		// With the server stopped, the second screen can only show "news" from what the first load
		// kept.
		mServer.stop();
		FollowActivity again = Robolectric.buildActivity(FollowActivity.class).setup().get();
		StartTest.settle(500);
		assertEquals("news", posts(again).getItem(0).getTitle());
	}

	@Test
	public void aTagFromTheCatalogueListsItsPosts() throws Exception {
		// Three system tags: music has children, news an empty child list and english none, which
		// decides below whether a tap opens the children screen or the tag's posts.
		post("/tags", "{\"name\":\"english\",\"system\":true}");
		post("/tags", "{\"name\":\"music\",\"system\":true,\"children\":[\"rock\",\"jazz\"]}");
		post("/tags", "{\"name\":\"news\",\"system\":true,\"children\":[]}");
		publish("alice", "grammar", "english", "<p>g</p>");
		publish("bob", "songs", "rock", "<p>s</p>");
		// Left and come back to while the catalogue loads, the screen can fetch it again.
		org.robolectric.android.util.concurrent.PausedExecutorService held = StartTest.hold();
		org.robolectric.android.controller.ActivityController<FlagActivity> left = Robolectric.buildActivity(FlagActivity.class).setup();
		left.pause().resume();
		StartTest.unhold(held);
		StartTest.settle(300);
		// After the release the screen is expected to show its action button.
		assertEquals(android.view.View.VISIBLE, left.get().findViewById(com.calmenia.R.id.button_action).getVisibility());

		FlagActivity flags = Robolectric.buildActivity(FlagActivity.class).setup().get();
		StartTest.settle(1500);
		ListView list = (ListView) flags.findViewById(com.calmenia.R.id.tag_list);
		// One entry per system tag, in the order posted: english at 0, music at 1, news at 2.
		assertEquals(3, list.getAdapter().getCount());
		// A null view is passed, so the click must work from position and id alone; news, with no
		// children, opens its posts with the tag as extra.
		list.performItemClick(null, 2, 2);
		assertEquals("news", ((com.calmenia.data.SubscribeTag) Shadows.shadowOf(flags).getNextStartedActivity()
				.getParcelableExtra("tag")).getTagName());
		// music has children, so it opens FlagItemChildActivity instead.
		list.performItemClick(null, 1, 1);
		Intent children = Shadows.shadowOf(flags).getNextStartedActivity();
		assertEquals(FlagItemChildActivity.class.getName(), children.getComponent().getClassName());
		FlagItemChildActivity child = Robolectric.buildActivity(FlagItemChildActivity.class, children).setup().get();
		StartTest.settle(500);
		ListView childList = (ListView) child.findViewById(com.calmenia.R.id.tag_list);
		// Child 0 is rock, the first child listed, whose only post is "songs".
		childList.performItemClick(null, 0, 0);
		Intent tag = Shadows.shadowOf(child).getNextStartedActivity();
		TagQingboActivity tagPosts = Robolectric.buildActivity(TagQingboActivity.class, tag).setup().get();
		StartTest.settle(1500);
		StartTest.show(tagPosts);
		assertEquals(1, posts(tagPosts).getCount());
		assertEquals("songs", posts(tagPosts).getItem(0).getTitle());
	}

	/**
	 * The platform's search service, which the host leaves out: the searchable a screen's search
	 * request opens, as the manifest's default_searchable names it.
	 */
	@org.robolectric.annotation.Implements(android.app.SearchManager.class)
	public static class SearchService {
		@org.robolectric.annotation.Implementation
		protected android.app.SearchableInfo getSearchableInfo(android.content.ComponentName screen) throws Exception {
			android.content.pm.PackageManager pm = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager();
			android.os.Bundle meta = pm.getApplicationInfo(screen.getPackageName(), android.content.pm.PackageManager.GET_META_DATA).metaData;
			// Without app meta-data or a default_searchable entry there is no searchable, and null
			// is returned.
			String name = meta == null ? null : meta.getString("android.app.default_searchable");
			if (name == null) {
				return null;
			}
			// A name starting with a dot is relative to the package: in package com.calmenia,
			// ".activity.SearchableActivity" becomes "com.calmenia.activity.SearchableActivity".
			android.content.ComponentName searchable = new android.content.ComponentName(screen.getPackageName(),
					name.startsWith(".") ? screen.getPackageName() + name : name);
			// SearchableInfo is built by its own static parser, which is not public and so is
			// reached by reflection with setAccessible, from the searchable activity's
			// android.app.searchable XML meta-data.
			java.lang.reflect.Method parse = android.app.SearchableInfo.class.getDeclaredMethod("getActivityMetaData",
					android.content.Context.class, org.xmlpull.v1.XmlPullParser.class, android.content.ComponentName.class);
			parse.setAccessible(true);
			return (android.app.SearchableInfo) parse.invoke(null, org.robolectric.RuntimeEnvironment.getApplication(),
					pm.getActivityInfo(searchable, android.content.pm.PackageManager.GET_META_DATA).loadXmlMetaData(pm,
							"android.app.searchable"), searchable);
		}
	}

	@Test
	@org.robolectric.annotation.Config(shadows = SearchService.class)
	public void theSearchKeyOpensTheSearchWhichFindsByKeyword() throws Exception {
		publish("alice", "Present perfect", "english", "<p>p</p>");
		publish("bob", "Jazz chords", "music", "<p>j</p>");
		// Two posts with different words, so a search for "jazz" must pick out one of them.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Only a key down is sent; it should open the search dialog over the home screen.
		home.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_SEARCH));
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(dialog != null && dialog.isShowing());
		// Submitting the query, the second argument true, should start SearchableActivity, caught
		// from the home screen's started intents.
		searchView(dialog.getWindow().getDecorView()).setQuery("jazz", true);
		Intent intent = Shadows.shadowOf(home).getNextStartedActivity();
		assertEquals(SearchableActivity.class.getName(), intent.getComponent().getClassName());
		SearchableActivity search = Robolectric.buildActivity(SearchableActivity.class, intent).setup().get();
		StartTest.settle(1500);
		// The search screen fetches for "jazz" and finds only "Jazz chords".
		assertEquals(1, posts(search).getCount());
		assertEquals("Jazz chords", posts(search).getItem(0).getTitle());

		// A new search submitted while the one before still runs is the one shown.
		android.widget.EditText words = (android.widget.EditText) search.findViewById(com.calmenia.R.id.iksearch_booleanview);
		words.setText("present");
		search.findViewById(com.calmenia.R.id.button_search).performClick();
		words.setText("jazz");
		// Both searches go out before settle runs, so the "present" one may still be pending;
		// afterwards only the "jazz" result may be shown.
		search.findViewById(com.calmenia.R.id.button_search).performClick();
		StartTest.settle(1500);
		assertEquals(1, posts(search).getCount());
		assertEquals("Jazz chords", posts(search).getItem(0).getTitle());
	}

	private static android.widget.SearchView searchView(android.view.View view) {
		if (view instanceof android.widget.SearchView) {
			return (android.widget.SearchView) view;
		}
		// Depth-first in child order, returning the first SearchView found; the instanceof test in
		// the loop condition ends the loop at once for a view that is not a group.
		for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
			android.widget.SearchView found = searchView(((android.view.ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void searchingOfflineOnlySaysSo() throws Exception {
		publish("bob", "Jazz chords", "music", "<p>j</p>");
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) org.robolectric.RuntimeEnvironment
				.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline.
		Shadows.shadowOf(cm).setActiveNetworkInfo(null);
		Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(android.app.SearchManager.QUERY, "jazz");
		SearchableActivity search = Robolectric.buildActivity(SearchableActivity.class, intent).setup().get();
		StartTest.settle(800);
		// The list stays empty and only the toast text below is shown.
		assertEquals(0, posts(search).getCount());
		assertEquals("网络不可用，请检查网络设置", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPostThatFailsToLoadShowsTheErrorPage() throws Exception {
		// Built here and never published, so the server has nothing for it and the page load is
		// expected to fail.
		QingBo missing = new QingBo("404", "gone", "s", new java.util.Date(), "", "x", "x");
		missing.setQingboType(com.calmenia.data.QingboType.text);
		missing.setTag("t");
		PageActivity page = Robolectric.buildActivity(PageActivity.class, new Intent().putExtra("item", missing)).setup().get();
		StartTest.settle(1500);
		assertTrue(page.findViewById(com.calmenia.R.id.ikexceptionoage_view) != null);
	}

	@Test
	public void commentsAreReadAndAdded() throws Exception {
		publish("alice", "first", "english", "<p>x</p>");
		// A freshly fetched post carries the id the server gave it, which the comment screen sends
		// with the new comment.
		QingBo item = posts(listNew()).getItem(0);
		CommentActivity comments = Robolectric.buildActivity(CommentActivity.class,
				new Intent().putExtra("qingbo", item)).setup().get();
		StartTest.settle(500);
		((android.widget.EditText) comments.findViewById(com.calmenia.R.id.EditText_comment)).setText("nice");
		// The send tap posts the text typed just above.
		comments.findViewById(com.calmenia.R.id.button_send_comment).performClick();
		StartTest.settle(800);
		ListView list = (ListView) comments.findViewById(com.calmenia.R.id.myListView_comment);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("nice", ((com.calmenia.data.Comment) list.getAdapter().getItem(0)).getData());
		// The page is built from a newly fetched post so its count includes the new comment; the
		// button text is asserted without settling.
		PageActivity page = Robolectric.buildActivity(PageActivity.class,
				new Intent().putExtra("item", posts(listNew()).getItem(0))).setup().get();
		assertEquals("1条评论", ((android.widget.Button) page.findViewById(com.calmenia.R.id.button_comment)).getText().toString());
	}

	@Test
	public void moreLoadsTheNextPageAndAPullRefreshShowsTheServersPosts() throws Exception {
		// 23 posts: one page of 20 plus three more.
		for (int i = 0; i < 23; i++) {
			publish("alice", "post " + i, "english", "<p>x</p>");
		}
		NewQingboActivity list = listNew();
		// Only the first 20 load at first.
		assertEquals(20, posts(list).getCount());
		list.findViewById(com.calmenia.R.id.nead_more_button).performClick();
		StartTest.settle(1500);
		assertEquals(23, posts(list).getCount());
		// Newest first, so the oldest, post 0, ends at index 22.
		assertEquals("post 0", posts(list).getItem(22).getTitle());
		publish("bob", "post 23", "english", "<p>x</p>");
		publish("bob", "post 24", "english", "<p>x</p>");
		// Two newer posts are published first so the pull has something new to fetch.
		pull((ListView) list.findViewById(com.calmenia.R.id.qingbo_list));
		StartTest.settle(1500);
		// After the pull the list is expected still to hold 23 entries.
		assertEquals(23, posts(list).getCount());
		list.findViewById(com.calmenia.R.id.nead_more_button).performClick();
		StartTest.settle(1500);
		assertEquals(25, posts(list).getCount());
		// The whole list runs newest first: index 0 is post 24 and index 24 is post 0.
		for (int i = 0; i < 25; i++) {
			assertEquals("post " + (24 - i), posts(list).getItem(i).getTitle());
		}
	}

	@Test
	public void relatedPostsShareATagAndAnImageOpensTheZoom() throws Exception {
		publish("alice", "first", "news,english,music", "<p>a</p><img src='/a.jpg'/>");
		publish("bob", "second", "english", "<p>b</p>");
		publish("carol", "third", "music", "<p>c</p>");
		// Item 2 is "first", the oldest of the three; it shares english with bob's post and music
		// with carol's.
		QingBo first = posts(listNew()).getItem(2);
		RelatedArticlesActivity related = Robolectric.buildActivity(RelatedArticlesActivity.class,
				new Intent().putExtra("mQingBo", first)).setup().get();
		StartTest.settle(1500);
		ListView list = (ListView) related.findViewById(com.calmenia.R.id.inflaterList);
		assertEquals(3, list.getAdapter().getCount());

		PageActivity page = Robolectric.buildActivity(PageActivity.class, new Intent().putExtra("item", first)).setup().get();
		StartTest.settle(1500);
		ListView rows = (ListView) page.findViewById(com.calmenia.R.id.content_list);
		// Position 2 of the list adapter, headers counted, is expected to be the image row; its
		// click opens the zoom with the relative src /a.jpg turned into a server address under
		// /files with size=content.
		android.view.View image = rows.getAdapter().getView(2, null, rows);
		image.performClick();
		Intent zoom = Shadows.shadowOf(page).getNextStartedActivity();
		assertEquals(ImageZoomActivity.class.getName(), zoom.getComponent().getClassName());
		assertTrue(zoom.getStringExtra("imageUrl").endsWith("/files/a.jpg?size=content"));
		Robolectric.buildActivity(ImageZoomActivity.class, zoom).setup();

		// No tags and an img without src; the related screen is only set up, with no assertion,
		// and the page still yields three adapter entries.
		publish("dan", "untagged", "", "<p>before</p><img/><p>after</p>");
		QingBo untagged = posts(listNew()).getItem(0);
		Robolectric.buildActivity(RelatedArticlesActivity.class, new Intent().putExtra("mQingBo", untagged)).setup();
		PageActivity plain = Robolectric.buildActivity(PageActivity.class, new Intent().putExtra("item", untagged)).setup().get();
		StartTest.settle(1500);
		assertEquals(3, ((ListView) plain.findViewById(com.calmenia.R.id.content_list)).getAdapter().getCount());
	}

	@Test
	public void subscribedTagsPostsOrTheIntroWithoutThem() throws Exception {
		publish("alice", "grammar", "english", "<p>g</p>");
		publish("bob", "songs", "music", "<p>s</p>");
		MySubscribeActivity none = Robolectric.buildActivity(MySubscribeActivity.class).setup().get();
		// With no subscribed tags the intro shows, and its button leads to the tag catalogue.
		assertEquals(android.view.View.VISIBLE, none.findViewById(com.calmenia.R.id.layout_introduce).getVisibility());
		none.findViewById(com.calmenia.R.id.button_get_tag).performClick();
		assertEquals(FlagActivity.class.getName(), Shadows.shadowOf(none).getNextStartedActivity().getComponent().getClassName());

		// User u1 in the local database is subscribed to music; the refresh should bring the music
		// post only.
		com.calmenia.IKnow.mIKnowDataBase.addUser(new com.calmenia.User("u1", "p", "a@b.c", "u"));
		com.calmenia.IKnow.mIKnowDataBase.addSubscribeTag(new com.calmenia.data.SubscribeTag("music", "1"), "u1");
		MySubscribeActivity mine = Robolectric.buildActivity(MySubscribeActivity.class).setup().get();
		((com.calmenia.view.widget.PullToRefreshListView) mine.findViewById(com.calmenia.R.id.qingbo_list)).onRefresh();
		StartTest.settle(1500);
		assertEquals(1, posts(mine).getCount());
		assertEquals("songs", posts(mine).getItem(0).getTitle());

		// Twenty newer music posts fill a whole first page, pushing "songs" to the second.
		for (int i = 0; i < 20; i++) {
			publish("bob", "song " + i, "music", "<p>s</p>");
		}
		SubscribeFlagQingboActivity tagged = Robolectric.buildActivity(SubscribeFlagQingboActivity.class).setup().get();
		tagged.getServerData();
		StartTest.settle(1500);
		assertEquals(20, posts(tagged).getCount());
		tagged.findViewById(com.calmenia.R.id.nead_more_button).performClick();
		StartTest.settle(1500);
		// The more button loads the 21st post, the oldest, "songs".
		assertEquals(21, posts(tagged).getCount());
		assertEquals("songs", posts(tagged).getItem(20).getTitle());
	}

	@Test
	public void myPostsAreTheAccountsOwn() throws Exception {
		publish("u1", "mine", "english", "<p>m</p>");
		publish("u2", "theirs", "english", "<p>t</p>");
		// The name before the @ is u1, matching the user_id of the first post, which alone is
		// expected.
		com.calmenia.IKnow.mSystemConfig.setString("account_username", "u1@203.0.113.10");
		MyQingboActivity mine = Robolectric.buildActivity(MyQingboActivity.class).setup().get();
		mine.refreshData();
		StartTest.settle(1500);
		assertEquals(1, posts(mine).getCount());
		assertEquals("mine", posts(mine).getItem(0).getTitle());
	}

	private NewQingboActivity listNew() throws Exception {
		// Each call builds a new list screen and loads it, so a test can read posts published
		// since the last call.
		NewQingboActivity list = Robolectric.buildActivity(NewQingboActivity.class).setup().get();
		list.refreshData();
		StartTest.settle(1500);
		return list;
	}

	/**
	 * Sends a raw body, JSON for /tags, with no content type set, and expects 201 as publish does.
	 */
	private void post(String path, String body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(mServer.url() + path).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		OutputStream out = conn.getOutputStream();
		out.write(body.getBytes("utf-8"));
		out.close();
		assertEquals(201, conn.getResponseCode());
	}
}
