/*
 * Tests TaskParams lookups and GenericTask's listener callbacks. The task subclass publishes one
 * progress value read from its params and returns FAILED. get() waits for the background work,
 * then idling the main looper delivers the callbacks still queued, so the listener sees pre,
 * progress and post in order.
 */
package com.calmenia.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GenericTaskTest {

	@Test
	public void paramsReadBackByTypeAndMissingKeysReadEmpty() {
		TaskParams p = new TaskParams();
		p.put("offset", 20);
		// A number stored as the String "10" still reads back as 10 through getInt.
		p.put("length", "10");
		p.put("url", "http://127.0.0.1/a");
		assertEquals(20, p.getInt("offset"));
		assertEquals(10, p.getInt("length"));
		assertEquals("http://127.0.0.1/a", p.getString("url"));
		assertTrue(p.has("url"));
		assertFalse(p.has("xmpp"));
		// A missing key reads as 0 through getInt and as null through getString.
		assertEquals(0, p.getInt("xmpp"));
		assertNull(p.getString("xmpp"));
	}

	@Test
	public void listenerGetsEveryEventOfTheTaskThatRan() throws Exception {
		final List<String> events = new ArrayList<String>();
		GenericTask task = new GenericTask() {
			@Override
			protected TaskResult _doInBackground(TaskParams... params) {
				// The progress value reaches onProgressUpdate on the main thread as "7".
				publishProgress(params[0].getInt("step"));
				return TaskResult.FAILED;
			}
		};
		task.setListener(new TaskAdapter() {
			public String getName() {
				return "test";
			}

			public void onPreExecute(GenericTask t) {
				events.add("pre");
			}

			public void onProgressUpdate(GenericTask t, Object param) {
				events.add("progress " + param);
			}

			public void onPostExecute(GenericTask t, TaskResult result) {
				events.add("post " + result);
			}
		});
		TaskParams p = new TaskParams();
		p.put("step", 7);
		task.execute(p);
		// get blocks until the background work ends; the progress and result callbacks are posted
		// to the main looper, so idle must run before the check.
		task.get();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[pre, progress 7, post FAILED]", events.toString());
	}
}
