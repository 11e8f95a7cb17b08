/*
 * Exercises HomeActivity's options menu, feedback, the about screen, cache clearing in settings
 * and the exit confirmation. These run against one local AppServer, whose url replaces
 * Config.API_URL before any activity is built. The menu helper builds a RoboMenu, lets the
 * activity fill it, clicks the item and returns the intent that was started, which the test then
 * uses to build the target screen.
 */
package com.calmenia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.calmenia.Config;
import com.calmenia.IKnow;
import com.calmenia.R;
import com.calmenia.server.AppServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screens' menu, feedback, about, settings and the exit confirmation.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	private AppServer mServer;

	@Before
	public void start() throws Exception {
		// Port 0 lets the server pick a free port, and every request the app sends goes to this
		// server's url.
		mServer = new AppServer(0);
		Config.API_URL = mServer.url();
	}

	@After
	public void stop() {
		mServer.stop();
	}

	/** Taps the options menu's item, as the menu does. */
	private static android.content.Intent menu(HomeActivity home, int item) {
		org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(home);
		home.onCreateOptionsMenu(menu);
		((org.robolectric.fakes.RoboMenuItem) menu.findItem(item)).click();
		return Shadows.shadowOf(home).getNextStartedActivity();
	}

	@Test
	public void theMenuOpensFeedbackWhichTheServerKeeps() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, menu(home, R.id.ikset_item01)).setup().get();
		feedback.findViewById(R.id.feedback_btn).performClick();
		// Empty feedback is refused with a toast before anything is sent.
		assertEquals("请先填写反馈内容", ShadowToast.getTextOfLatestToast());
		((EditText) feedback.findViewById(R.id.feedback_edit)).setText("more words please");
		((EditText) feedback.findViewById(R.id.feedback_email)).setText("amy@example.com");
		feedback.findViewById(R.id.feedback_btn).performClick();
		StartTest.settle(1500);
		// The server keeps each feedback as the email, a newline and the text.
		assertEquals("[amy@example.com\nmore words please]", mServer.feedback().toString());

		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, menu(home, R.id.ikset_item02)).setup().get();
		assertEquals("版本 1.0", ((TextView) about.findViewById(R.id.about_ver_name)).getText().toString());
	}

	@Test
	public void settingsClearTheCache() throws Exception {
		// A file placed in the cache directory makes the clearing observable.
		File cached = new File(IKnow.mCacheSystem.getCachePath(), "page.iks");
		cached.getParentFile().mkdirs();
		assertTrue(cached.createNewFile());
		SystemReferencesActivity settings = Robolectric.buildActivity(SystemReferencesActivity.class).setup().get();
		StartTest.settle(1000);
		StartTest.show(settings);
		settings.findViewById(R.id.system_references_clearcache).performClick();
		// The cache is only cleared after the confirmation dialog's positive button is pressed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StartTest.settle(1000);
		assertEquals("已清除缓存", ShadowToast.getTextOfLatestToast());
		assertEquals(false, cached.exists());
		settings.findViewById(R.id.system_references_aboutiknow).performClick();
		assertEquals(AboutActivity.class.getName(),
				Shadows.shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theBackKeyAsksBeforeEndingAndTheMenuExitLeaves() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The back key must open a confirmation dialog with the is_exit message, and pressing its
		// negative button keeps the activity running.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(home.getString(R.string.is_exit),
				Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(false, home.isFinishing());

		// Keeping the back-key dialog proves that the exit menu item opens a new confirmation of
		// its own, whose positive button finishes the activity.
		android.app.AlertDialog backDialog = ShadowAlertDialog.getLatestAlertDialog();
		menu(home, R.id.ikset_item03);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() != backDialog);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StartTest.settle(300);
		assertTrue(home.isFinishing());
	}
}
