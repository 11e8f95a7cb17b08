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

	private AppServer mServer;

	@Before
	public void startServer() throws Exception {
		mServer = new AppServer(0);
		Config.API_URL = mServer.url();
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	/** Publishes a post on the stand-in, as the app's writer does. */
	void publish(String user, String title, String tags, String html) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(mServer.url() + "/qingbo").openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		OutputStream out = conn.getOutputStream();
		out.write(("user_id=" + user + "&name=" + URLEncoder.encode(title, "utf-8") + "&des=d&type=text/html&tags="
				+ URLEncoder.encode(tags, "utf-8") + "&content=" + URLEncoder.encode(html, "utf-8")).getBytes("utf-8"));
		out.close();
		assertEquals(201, conn.getResponseCode());
	}

	@Test
	public void latestPostsAreListedAndAPostIsRead() throws Exception {
		publish("alice", "first", "english", "<p>hello <a href='http://x'>link</a></p><img src='/a.jpg'/><p>after</p>");
		publish("bob", "second", "music", "<p>two</p>");
		NewQingboActivity list = Robolectric.buildActivity(NewQingboActivity.class).setup().get();
		list.refreshData();
		StartTest.settle(1500);
		StartTest.show(list);
		ListView view = (ListView) list.findViewById(com.calmenia.R.id.qingbo_list);
		QingBoAdapter posts = (QingBoAdapter) ((HeaderViewListAdapter) view.getAdapter()).getWrappedAdapter();
		assertEquals(2, posts.getCount());
		assertEquals("second", posts.getItem(0).getTitle());

		view.performItemClick(view.getChildAt(1), 1, 0);
		Intent open = Shadows.shadowOf(list).getNextStartedActivity();
		QingBo item = open.getParcelableExtra("item");
		assertEquals("second", item.getTitle());

		Intent first = new Intent(open).putExtra("item", posts.getItem(1));
		PageActivity page = Robolectric.buildActivity(PageActivity.class, first).setup().get();
		StartTest.settle(1500);
		StartTest.show(page);
		IKPageAdapter rows = (IKPageAdapter) ((HeaderViewListAdapter) ((ListView) page
				.findViewById(com.calmenia.R.id.content_list)).getAdapter()).getWrappedAdapter();
		assertEquals(3, rows.getCount());
		assertEquals(IKTagEnum.TEXT, ((IKValuePageData.IKValuePageData_Item) rows.getItem(0)).type);
		assertTrue(((IKValuePageData.IKValuePageData_Item) rows.getItem(0)).data.get("text").toString().startsWith("hello"));
		assertEquals(IKTagEnum.IMAGE, ((IKValuePageData.IKValuePageData_Item) rows.getItem(1)).type);
	}
}
