/*
 * Drives the app's launch under Robolectric against a local AppServer whose address is written
 * into Config.API_URL before each test. Tests build activities, then call settle so background
 * tasks and what they post to the main thread run in real time, and inspect the started intents
 * and dialogs. show prints each screen's visible texts. The static helpers (settle, hold/unhold,
 * show) are also called by the other activity tests. settle also arms a daemon watchdog that dumps
 * thread stacks when no settle call has come for five minutes.
 */
package com.calmenia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calmenia.Config;
import com.calmenia.server.AppServer;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;

/**
 * The program's start, as its users start it: the app server stand-in up, SplashActivity, the
 * update check, then the main screen and its tabs. Each screen passed prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private AppServer mServer;

	@Before
	public void startServer() throws Exception {
		// Port 0 leaves the address to be read back from url(), which must reach Config.API_URL
		// before any activity is built.
		mServer = new AppServer(0);
		Config.API_URL = mServer.url();
	}

	@After
	public void stopServer() {
		// Stopped after each test so the next test's setup starts a fresh server.
		mServer.stop();
	}

	/**
	 * Written by the test thread and read by the watchdog thread, hence volatile.
	 */
	private static volatile long sLastSettle;
	/**
	 * Created on the first settle call and kept for the rest of the run; guarded by watch's class
	 * lock.
	 */
	private static Thread sWatchdog;

	/** Waits for the background tasks, running what they post to the main thread. */
	static void settle(long millis) throws InterruptedException {
		watch();
		// The wait is wall-clock time: each pass advances the main looper 100 ms of its own clock,
		// running due messages, then sleeps 50 ms so background threads can finish and post. For
		// example, settle(1500) makes at most about 30 passes.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
	}

	/** Keeps the background tasks started from here on queued and unrun, until {@link #unhold}. */
	static PausedExecutorService hold() {
		PausedExecutorService held = new PausedExecutorService();
		// AsyncTasks started after this go to the paused executor and wait there; the caller keeps
		// it to pass to unhold.
		ShadowPausedAsyncTask.overrideExecutor(held);
		return held;
	}

	/** Drops the tasks still held; those started from here on run again. */
	static void unhold(PausedExecutorService held) {
		// The default executor is restored before the held one is shut down, so no task started in
		// between lands on a shut-down executor.
		ShadowPausedAsyncTask.reset();
		held.shutdown();
	}

	/** A run that stops settling for five minutes is stuck: every thread's stack is printed once. */
	private static synchronized void watch() {
		// Refreshed on every call, even after the watchdog is running.
		sLastSettle = System.currentTimeMillis();
		// Only the first call starts the thread; the synchronized method keeps two callers from
		// both starting one.
		if (sWatchdog != null) {
			return;
		}
		sWatchdog = new Thread(() -> {
			// printed follows stuck, so one dump per stall; once settle resumes it resets, and a
			// later stall dumps again.
			for (boolean printed = false;; ) {
				try {
					// Polled every 10 s, so a dump comes 300 to 310 s after the last settle.
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					return;
				}
				boolean stuck = System.currentTimeMillis() - sLastSettle > 300000;
				if (stuck && !printed) {
					// the test's own main thread last, where the tail of a long log still shows it
					List<Map.Entry<Thread, StackTraceElement[]>> threads = new ArrayList<>(Thread.getAllStackTraces().entrySet());
					// A boolean key sorts false before true, which puts the matching threads at
					// the end.
					threads.sort(Comparator.comparing(t -> t.getKey().getName().contains("Main Thread")));
					for (Map.Entry<Thread, StackTraceElement[]> t : threads) {
						System.out.println("[stuck] " + t.getKey() + " " + t.getKey().getState());
						// Only the top 30 frames of each stack are printed.
						for (int i = 0; i < Math.min(30, t.getValue().length); i++) {
							System.out.println("[stuck]     at " + t.getValue()[i]);
						}
					}
				}
				printed = stuck;
			}
		});
		// A daemon thread never keeps the JVM alive once the tests end.
		sWatchdog.setDaemon(true);
		sWatchdog.start();
	}

	/** Prints the texts a screen shows. */
	static void show(Activity activity) {
		// Output reads like "[SplashActivity] | first text | second text".
		StringBuilder b = new StringBuilder("[" + activity.getClass().getSimpleName() + "]");
		// Starting at the decor view covers the whole window, not only the content view.
		texts(activity.getWindow().getDecorView(), b);
		System.out.println(b);
	}

	private static void texts(View view, StringBuilder b) {
		// Returning here also skips every child of a hidden view.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are skipped, so no bare separators appear.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			b.append(" | ").append(((TextView) view).getText());
		}
		// Depth-first in child order, so texts print in layout order.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), b);
			}
		}
	}

	/** Starts the activity of each tab (the host lays tabs out without starting them). */
	static void walkTabs(TabActivity host, String... tags) {
		for (String tag : tags) {
			// Each tab's content intent is read from the shadow of its spec, then its activity is
			// built from that intent.
			Intent intent = Shadows.shadowOf(Shadows.shadowOf(host.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
			Activity tab = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
			show(tab);
			// Nested hosts are walked too: a HomeActivity through "follow", "new" and "flag", and
			// any other TabActivity through "roster" and "user".
			if (tab instanceof TabActivity) {
				walkTabs((TabActivity) tab, tab instanceof HomeActivity ? new String[] { "follow", "new", "flag" }
						: new String[] { "roster", "user" });
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			// The intent must name an explicit component; its class name is loaded as the activity
			// class.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private void post(String path, String method, byte[] body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(mServer.url() + path).openConnection();
		conn.setRequestMethod(method);
		conn.setDoOutput(true);
		// The request is sent on close, and getResponseCode waits for the reply; anything but 201
		// fails the test.
		OutputStream out = conn.getOutputStream();
		out.write(body);
		out.close();
		assertEquals(201, conn.getResponseCode());
	}

	private void offerUpdate(boolean isMust) throws Exception {
		// The APK is uploaded first, so the update record's updateUrl names a file the server
		// holds.
		post("/files/apk/calmenia-2.0.apk", "PUT", "apk".getBytes(StandardCharsets.UTF_8));
		// The description's parts are separated by ';'; the dialog shows them split by a blank
		// line, as checked below.
		post("/update", "POST", ("version=2.0&isMust=" + isMust + "&description=修复;改进&updateUrl=/apk/calmenia-2.0.apk")
				.getBytes(StandardCharsets.UTF_8));
	}

	private SplashActivity splash() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		show(splash);
		// Three seconds let the update check, and whatever it starts, run.
		settle(3000);
		return splash;
	}

	@Test
	public void start() throws Exception {
		SplashActivity splash = splash();
		// With no update offered, the splash screen starts IKnowActivity next.
		Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
		assertEquals(IKnowActivity.class.getName(), next.getComponent().getClassName());
		IKnowActivity main = Robolectric.buildActivity(IKnowActivity.class, next).setup().get();
		show(main);
		// These are the main screen's three tabs.
		walkTabs(main, "home", "qingbo", "myiknow");
	}

	@Test
	public void anOfferedUpdateIsDownloadedAndInstalled() throws Exception {
		offerUpdate(false);
		SplashActivity splash = splash();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// "修复;改进" is shown as its two parts with a blank line between them.
		assertEquals("修复\n\n改进", Shadows.shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Accepting starts the download; the settle lets it finish.
		settle(1500);
		Intent install = Shadows.shadowOf(splash).getNextStartedActivity();
		// The install intent carries the APK MIME type and a local file whose bytes equal the
		// uploaded "apk".
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("apk", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath()),
				StandardCharsets.UTF_8));
	}

	@Test
	public void aMandatoryUpdateDeclinedEndsTheProgram() throws Exception {
		offerUpdate(true);
		SplashActivity splash = splash();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		// Kills recorded by earlier tests are cleared, so wasKilled reflects only this click.
		ShadowProcess.clearKilledProcesses();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs what the click posted to the main thread.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		// Declining a mandatory update kills the process and starts no activity.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertNull(Shadows.shadowOf(splash).getNextStartedActivity());
	}
}
