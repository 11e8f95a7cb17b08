/*
 * Parses LRC text into parallel lists of millisecond times and line texts. Once a view and a
 * player are registered, a main-thread tick every 500 ms shows the last line whose time the
 * player's position has reached. play starts the tick, stop cancels it, and refresh can also be
 * called directly for a single update.
 */
package com.calmenia.view.widget.media;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An audio's lyric in LRC form ("[mm:ss.xx]text" lines). While playing, the line at the player's
 * position is shown in the view's R.id.lyric_view, when that is a TextView.
 */
public class Lyric {

	/** The player the lyric follows. */
	public interface IKLyricController {
		void moveTo(long time);

		long getCurrentPosition();

		boolean isPlay();

		void play(long time);
	}

	/**
	 * The groups are minutes, seconds, optional fraction digits and the line's text.
	 */
	private static final Pattern LINE = Pattern.compile("\\[(\\d+):(\\d+)(?:\\.(\\d+))?\\](.*)");

	private final List<Long> mTimes = new ArrayList<Long>();
	private final List<String> mLines = new ArrayList<String>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private View mView;
	private IKLyricController mController;
	private boolean mPlaying = false;

	/**
	 * The tick reposts itself only while mPlaying is set, so stop ends the loop after at most the
	 * tick already running.
	 */
	private final Runnable mTick = new Runnable() {
		public void run() {
			refresh();
			if (mPlaying) {
				mHandler.postDelayed(this, 500);
			}
		}
	};

	public Lyric(String lrc) {
		if (lrc == null) {
			return;
		}
		for (String line : lrc.split("\n")) {
			Matcher m = LINE.matcher(line.trim());
			// Lines without a leading timestamp are skipped.
			if (m.matches()) {
				// The fraction is read as hundredths: "5" pads to "50" and "123" is cut to "12".
				// Example: [01:02.5] gives 60000 + 2000 + 500 = 62500 ms.
				String hundredths = m.group(3) == null ? "0" : (m.group(3) + "00").substring(0, 2);
				mTimes.add(Long.parseLong(m.group(1)) * 60000 + Long.parseLong(m.group(2)) * 1000
						+ Long.parseLong(hundredths) * 10);
				mLines.add(m.group(4));
			}
		}
	}

	public void registerLrcView(View view, IKLyricController controller) {
		mView = view;
		mController = controller;
	}

	public void play() {
		// This guard keeps a second play call from starting a second tick loop.
		if (!mPlaying) {
			mPlaying = true;
			mHandler.post(mTick);
		}
	}

	public void stop() {
		mPlaying = false;
		mHandler.removeCallbacks(mTick);
	}

	/** Shows the line at the player's position. */
	public void refresh() {
		// Nothing shows until registerLrcView has supplied both a view and a controller.
		if (mView == null || mController == null || mTimes.isEmpty()) {
			return;
		}
		View target = mView.findViewById(com.calmenia.R.id.lyric_view);
		if (!(target instanceof TextView)) {
			return;
		}
		long position = mController.getCurrentPosition();
		String text = "";
		// Assumes the times ascend in file order, because the scan stops at the first later time.
		// Before the first time the text stays empty.
		for (int i = 0; i < mTimes.size() && mTimes.get(i) <= position; i++) {
			text = mLines.get(i);
		}
		((TextView) target).setText(text);
	}
}
