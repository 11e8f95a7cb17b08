/*
 * Tests word lookup through TranslatePanel against a DictServer that serves stubs/dictionary.txt,
 * and the word book's local store and server sync. Each test gets a fresh Servers, while one
 * DictServer is shared by every test and both dictionary URLs point at it. The long test touches a
 * word on a published page and follows the popup card to the translation panel. It then keeps the
 * word and checks the word book screen, the server's list and a resync. The short test checks that
 * keeping a word with no network only shows a toast.
 */
package com.calmenia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.calmenia.Config;
import com.calmenia.IKnow;
import com.calmenia.R;
import com.calmenia.data.Word;
import com.calmenia.server.DictServer;
import com.calmenia.util.StringUtil;
import com.calmenia.view.widget.TranslatePanel;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Looking a word up in the dictionaries' stand-in, and the word book.
 */
@RunWith(RobolectricTestRunner.class)
public class WordTest {

	/** One dictionary for the run: the lookup reads its address once. */
	private static DictServer sDict;
	/**
	 * Created before each test and stopped after it.
	 */
	private Servers mServers;

	@Before
	public void start() throws Exception {
		// Created once and never stopped, so every test sees the same address.
		if (sDict == null) {
			sDict = new DictServer(0, new File("stubs/dictionary.txt"));
		}
		// Reassigned each test so both dictionary addresses name the shared server.
		Config.ICIBA_URL = sDict.url();
		Config.DICTCN_URL = sDict.url();
		mServers = new Servers();
	}

	@After
	public void stop() {
		mServers.stop();
	}

	private TranslatePanel lookUp(String key) throws Exception {
		// Built without setup; it only serves as the panel's context.
		PageActivity host = Robolectric.buildActivity(PageActivity.class).get();
		TranslatePanel panel = new TranslatePanel(host);
		panel.setDisplay(key);
		// Lets the lookup finish before the caller reads the panel.
		StartTest.settle(1500);
		return panel;
	}

	/** Touches the word in the page's text, as a finger on it does. */
	private static void touch(PageActivity page, String word) {
		ListView rows = (ListView) page.findViewById(R.id.content_list);
		// Only rows laid out as children are searched; a word found in several rows is touched in
		// each.
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (rows.getChildAt(i) instanceof TextView && ((TextView) rows.getChildAt(i)).getText().toString().contains(word)) {
				TextView text = (TextView) rows.getChildAt(i);
				int offset = text.getText().toString().indexOf(word) + 1;
				Layout layout = text.getLayout();
				// One pixel right of and below that character's top-left corner, so the hit falls
				// inside the glyph.
				float x = layout.getPrimaryHorizontal(offset) + 1;
				float y = layout.getLineTop(layout.getLineForOffset(offset)) + 1;
				long t = android.os.SystemClock.uptimeMillis();
				// DOWN then UP at the same time and place make a tap.
				text.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
				text.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
			}
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aWordTouchedOnAPageIsLookedUpAndKeptInTheWordBookAndOnTheServer() throws Exception {
		AccountTest.register("will@example.com", "pw");
		// The published post contains "apple", so the list's first item is the page to touch.
		ReadingTest.publish(mServers.app.url(), "alice", "Fruit", "english", "<p>I like apple pie</p>");
		NewQingboActivity list = Robolectric.buildActivity(NewQingboActivity.class).setup().get();
		StartTest.settle(1500);
		PageActivity page = Robolectric.buildActivity(PageActivity.class,
				new Intent().putExtra("item", ReadingTest.posts(list).getItem(0))).setup().get();
		StartTest.settle(1500);
		touch(page, "apple");
		// The touch opens a popup whose content view is the word card.
		View card = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals("apple", ((TextView) card.findViewById(R.id.textView_word)).getText().toString());
		// The first click loads the definition; after the settle, the second click opens the
		// translation panel as a dialog.
		card.findViewById(R.id.layout_word_details).performClick();
		StartTest.settle(1500);
		assertTrue(((TextView) card.findViewById(R.id.textView_word_des)).getText().toString().contains("苹果"));
		card.findViewById(R.id.layout_word_details).performClick();
		TranslatePanel panel = (TranslatePanel) ShadowDialog.getLatestDialog();
		assertEquals("apple (n.)", ((TextView) panel.findViewById(R.id.iktranslate_key)).getText().toString());
		assertTrue(((TextView) panel.findViewById(R.id.iktranslate_pron)).getText().toString().contains("ˈæpl"));
		// Keeps the word; the settle lets it be stored locally and sent to the server.
		panel.findViewById(R.id.iktranslate_isword).performClick();
		StartTest.settle(1500);

		MyWordBookActivity book = Robolectric.buildActivity(MyWordBookActivity.class).setup().get();
		StartTest.settle(1000);
		ExpandableListView days = (ExpandableListView) book.findViewById(R.id.new_expandableListView);
		// One group holding one word.
		assertEquals(1, days.getExpandableListAdapter().getGroupCount());
		assertEquals(1, days.getExpandableListAdapter().getChildrenCount(0));

		// The server keys words by the MD5 of the account's email.
		String uid = StringUtil.getMD5String("will@example.com");
		List<Word> kept = IKnow.mApi.getWords(uid);
		assertEquals("apple", kept.get(0).getKey());
		// With the local copy removed, startSycn(4, null) must bring it back from the server,
		// leaving exactly one word.
		IKnow.mIKnowDataBase.removeWord(IKnow.mIKnowDataBase.getWord(0, 999));
		book.startSycn(4, null);
		StartTest.settle(1500);
		assertEquals(1, IKnow.mIKnowDataBase.getWordCount());

		// Left while its list loads, the word book takes its loading dialog down.
		org.robolectric.android.util.concurrent.PausedExecutorService held = StartTest.hold();
		org.robolectric.android.controller.ActivityController<MyWordBookActivity> left = Robolectric.buildActivity(MyWordBookActivity.class).setup();
		android.app.Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		left.pause();
		// The held load is dropped, not run, so only the pause can have dismissed the dialog.
		StartTest.unhold(held);
		StartTest.settle(300);
		assertEquals(false, loading.isShowing());
	}

	@Test
	public void keepingAWordOfflineOnlySaysSo() throws Exception {
		TranslatePanel panel = lookUp("music");
		// Clearing the active network info makes the app see no connection before the keep click.
		org.robolectric.Shadows.shadowOf((android.net.ConnectivityManager) org.robolectric.RuntimeEnvironment
				.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		panel.findViewById(R.id.iktranslate_isword).performClick();
		assertEquals("网络不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
		// Only the toast appears: nothing is stored.
		assertEquals(0, IKnow.mIKnowDataBase.getWordCount());
	}
}
