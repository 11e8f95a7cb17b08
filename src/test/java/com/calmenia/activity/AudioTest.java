/*
 * Uploads an audio file to the app server with an HTTP PUT, publishes a post that references it,
 * then opens the post from the list and works its play button. The play service's state is read
 * from the latest broadcast and from the button label. The shadow media player reports a 3000 ms
 * duration for every source, and the settle lengths are chosen around that value. The end of the
 * test checks that a phone call pauses playback and that destroying the page removes its call
 * listener.
 */
package com.calmenia.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.Button;

import com.calmenia.R;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * A post's audio: fetched from the app server with its progress, then played by the play service.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {

	private Servers mServers;

	@Before
	public void start() throws Exception {
		mServers = new Servers();
		// Every data source reports 3000 ms. The 4000 ms settles below are longer than that, so a
		// running playback reaches its end within them.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	@After
	public void stop() {
		mServers.stop();
	}

	@Test
	public void aPostsAudioIsDownloadedThenPlayed() throws Exception {
		HttpURLConnection put = (HttpURLConnection) new URL(mServers.app.url() + "/files/audio/lesson.mp3").openConnection();
		put.setRequestMethod("PUT");
		put.setDoOutput(true);
		OutputStream out = put.getOutputStream();
		// 2048 zero bytes are enough to be stored as a file, and the server must answer 201
		// Created.
		out.write(new byte[2048]);
		out.close();
		assertEquals(201, put.getResponseCode());
		ReadingTest.publish(mServers.app.url(), "alice", "listen", "english",
				"<p>listen</p><audio src='/audio/lesson.mp3'></audio>");
		NewQingboActivity list = Robolectric.buildActivity(NewQingboActivity.class).setup().get();
		list.refreshData();
		StartTest.settle(1500);
		org.robolectric.android.controller.ActivityController<PageActivity> opened = Robolectric.buildActivity(PageActivity.class,
				new Intent().putExtra("item", ReadingTest.posts(list).getItem(0))).setup();
		PageActivity page = opened.get();
		StartTest.settle(1500);
		Button play = (Button) page.findViewById(R.id.button_action_play);
		play.performClick();
		StartTest.settle(1000);
		assertEquals("点击暂停", play.getText().toString());
		assertEquals(3000, lastPlayEvent().getIntExtra("duration", 0));
		// After a pause, 4000 ms pass and the last broadcast is still the start with its duration,
		// so a paused track never reports completion.
		play.performClick();
		assertEquals("点击播放", play.getText().toString());
		StartTest.settle(4000);
		assertEquals(3000, lastPlayEvent().getIntExtra("duration", 0));
		// Once resumed, the 4000 ms settle outlasts the remaining time, so the completion
		// broadcast with code 0 arrives and the label resets.
		play.performClick();
		assertEquals("点击暂停", play.getText().toString());
		StartTest.settle(4000);
		assertEquals(0, lastPlayEvent().getIntExtra("code", -1));
		assertEquals("点击播放", play.getText().toString());

		// A call placed while it plays pauses it; leaving by the back button drops the call watch.
		play.performClick();
		StartTest.settle(500);
		assertEquals("点击暂停", play.getText().toString());
		android.telephony.TelephonyManager phone = (android.telephony.TelephonyManager) page
				.getSystemService(android.content.Context.TELEPHONY_SERVICE);
		// An off-hook call state must pause playback through the page's phone listener.
		Shadows.shadowOf(phone).setCallState(android.telephony.TelephonyManager.CALL_STATE_OFFHOOK);
		StartTest.settle(300);
		assertEquals("点击播放", play.getText().toString());
		page.findViewById(R.id.button_back).performClick();
		// After the page is torn down, the telephony listener flags must be back to LISTEN_NONE.
		opened.pause().stop().destroy();
		assertEquals(android.telephony.PhoneStateListener.LISTEN_NONE, Shadows.shadowOf(phone).getEventFlags());
	}

	/** The play service's last report: a start with the duration, or a code when it ended. */
	private static Intent lastPlayEvent() {
		// Takes the last broadcast sent by the application; get throws if none has been sent yet.
		List<Intent> sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}
}
