package com.calmenia.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** Waits for the background tasks, running what they post to the main thread. */
	static void settle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
	}

	@Test
	public void splashOpensTheMainScreenWithNoUpdate() throws Exception {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		settle(3500);
		Intent next = Shadows.shadowOf(splash.get()).getNextStartedActivity();
		assertEquals(IKnowActivity.class.getName(), next.getComponent().getClassName());
		Robolectric.buildActivity(IKnowActivity.class, next).setup();
	}
}
