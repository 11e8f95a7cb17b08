/*
 * Checks sharing from a post's page against an app server made per test. Before each test two
 * posts are published and read back through the latest list, the page of the older one is opened,
 * and its share button is tapped to show the popup. Each test taps a popup button through share(),
 * builds the started screen from its intent and drives it. The chooser test checks the outgoing
 * text; the platform tests sign in and then check the last message in each platform client's
 * PUBLISHED list.
 */
package com.calmenia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.calmenia.Config;
import com.calmenia.R;
import com.calmenia.data.QingBo;
import com.calmenia.server.AppServer;
import com.share.thirdparty.renren.RenRenShareActivity;
import com.share.thirdparty.renren.Renren;
import com.share.thirdparty.sina.ShareActivity;
import com.share.thirdparty.sina.SinaWeibo;
import com.share.thirdparty.tencent.TencentAuthorizationActivity;
import com.share.thirdparty.tencent.TencentShareActivity;
import com.share.thirdparty.tencent.utils.QHttpClient;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Sharing a post from its page: the popup, the system chooser, and the three platforms' stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	private AppServer mServer;
	private PageActivity mPage;
	/**
	 * Kept so a test can pause the page and hand it a new intent.
	 */
	private org.robolectric.android.controller.ActivityController<PageActivity> mPageController;
	private QingBo mSecond;

	@Before
	public void start() throws Exception {
		mServer = new AppServer(0);
		Config.API_URL = mServer.url();
		ReadingTest.publish(mServer.url(), "alice", "first", "english", "<p>one</p>");
		ReadingTest.publish(mServer.url(), "bob", "second", "music", "<p>two</p>");
		NewQingboActivity list = Robolectric.buildActivity(NewQingboActivity.class).setup().get();
		list.refreshData();
		StartTest.settle(1500);
		// Newest first: item 1 is "first" and item 0 is "second".
		QingBo first = ReadingTest.posts(list).getItem(1);
		mSecond = ReadingTest.posts(list).getItem(0);
		mPageController = Robolectric.buildActivity(PageActivity.class, new Intent().putExtra("item", first)).setup();
		mPage = mPageController.get();
		StartTest.settle(1500);
		// Shows the share popup, which share() then reaches.
		mPage.findViewById(R.id.button_share).performClick();
	}

	@After
	public void stop() {
		mServer.stop();
	}

	/** Taps a button of the page's share popup. */
	private Intent share(int button) throws Exception {
		// The popup lives in a private field, so it is read by reflection; renaming mShareView
		// breaks every test here.
		java.lang.reflect.Field field = PageActivity.class.getDeclaredField("mShareView");
		field.setAccessible(true);
		((android.widget.PopupWindow) field.get(mPage)).getContentView().findViewById(button).performClick();
		return Shadows.shadowOf(mPage).getNextStartedActivity();
	}

	@Test
	public void theChooserGetsTheSubjectAndTheShareAddress() throws Exception {
		Intent chooser = share(R.id.other_button);
		// The started intent is a chooser wrapping the ACTION_SEND as its EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The text ends with the post's share address, /share/1 for the first post.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(mServer.url() + "/share/1"));

		// Pausing, delivering a new intent with the second post and resuming should make the page
		// share /share/2 instead.
		mPageController.pause().newIntent(new Intent().putExtra("item", mSecond)).resume();
		StartTest.settle(1500);
		Intent again = share(R.id.other_button);
		assertTrue(((Intent) again.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
				.endsWith(mServer.url() + "/share/2"));
	}

	@Test
	public void tencentSignsInThenPublishesWithinItsLimit() throws Exception {
		TencentShareActivity tencent = Robolectric.buildActivity(TencentShareActivity.class, share(R.id.tencent_button)).setup().get();
		EditText text = (EditText) tencent.findViewById(R.id.editetext_subject);
		// 141 characters disable the action and 140 enable it, so the limit is 140 characters,
		// each counted once however many bytes it takes.
		text.setText("好".repeat(141));
		assertEquals(false, tencent.findViewById(R.id.button_action).isEnabled());
		text.setText("好".repeat(140));
		assertEquals(true, tencent.findViewById(R.id.button_action).isEnabled());
		text.setText("a good read");
		assertEquals(true, tencent.findViewById(R.id.button_action).isEnabled());

		// Not yet signed in, so the first tap opens the authorization page.
		tencent.findViewById(R.id.button_action).performClick();
		Intent auth = Shadows.shadowOf(tencent).getNextStartedActivity();
		assertEquals(TencentAuthorizationActivity.class.getName(), auth.getComponent().getClassName());
		TencentAuthorizationActivity page = Robolectric.buildActivity(TencentAuthorizationActivity.class, auth).setup().get();
		// The authorization url is fetched directly with redirects off; the 302's Location is fed
		// to the page as if its web view had started loading it.
		HttpURLConnection conn = (HttpURLConnection) new URL(auth.getStringExtra("url")).openConnection();
		conn.setInstanceFollowRedirects(false);
		assertEquals(302, conn.getResponseCode());
		page.onWebViewClientPageStarted((WebView) page.findViewById(R.id.webView), conn.getHeaderField("Location"), null);
		// The page finishes on that address, which carries access_token.
		assertTrue(page.isFinishing());
		assertTrue(conn.getHeaderField("Location").contains("access_token="));
		// No log line may contain the token.
		for (org.robolectric.shadows.ShadowLog.LogItem line : org.robolectric.shadows.ShadowLog.getLogs()) {
			assertEquals(false, line.msg.contains("access_token"));
		}

		// Signed in now, the same tap publishes the text typed last.
		tencent.findViewById(R.id.button_action).performClick();
		StartTest.settle(1000);
		assertTrue(QHttpClient.PUBLISHED.get(QHttpClient.PUBLISHED.size() - 1).contains("content=a good read"));
	}

	@Test
	public void renrenAndSinaSignInThenPublish() throws Exception {
		RenRenShareActivity renren = Robolectric.buildActivity(RenRenShareActivity.class, share(R.id.renren_button)).setup().get();
		// Authentication is tapped before the action so the action publishes; the message carries
		// the post's title as name=first.
		renren.findViewById(R.id.button_authentication).performClick();
		renren.findViewById(R.id.button_action).performClick();
		StartTest.settle(1000);
		assertTrue(Renren.PUBLISHED.get(Renren.PUBLISHED.size() - 1).contains("name=first"));

		// Tapped again so the popup is showing before Sina is chosen.
		mPage.findViewById(R.id.button_share).performClick();
		ShareActivity sina = Robolectric.buildActivity(ShareActivity.class, share(R.id.sina_button)).setup().get();
		sina.findViewById(R.id.button_authentication).performClick();
		sina.findViewById(R.id.button_action).performClick();
		StartTest.settle(1000);
		// The Sina message starts with the title followed by a colon.
		assertTrue(SinaWeibo.PUBLISHED.get(SinaWeibo.PUBLISHED.size() - 1).startsWith("first:"));
	}
}
