/*
 * Records microphone audio into a cache file with MediaRecorder and reports the result to a
 * RecordListener. startRecording configures the recorder for 3GPP with AMR-NB and a one-minute
 * limit, creates the target file, then prepares and starts. Failures there reach the listener's
 * onError. stopRecording stops and resets the recorder so the same instance can record again. It
 * returns the file path after onCompelete, or null after onError.
 */
package com.calmenia.view.widget;

import android.content.Context;
import android.media.MediaRecorder;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calmenia.IKnow;

import java.io.IOException;

@SuppressWarnings("deprecation")
public class RecordingDialog extends FrameLayout {
	private final String TAG = "RecordingDialog";
	/**
	 * A single recorder is reused for every recording; the reset in stopRecording returns it to a
	 * state where it can be configured again.
	 */
	private MediaRecorder mRcorder = new MediaRecorder();
	private String mAudioFile;
	private FrameLayout mView;
	private ImageView mAmImage;
	private RecordListener mListener;

	@SuppressWarnings("static-access")
	public RecordingDialog(Context context, RecordListener listener) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		mListener = listener;
		initView();
	}

	private void initView() {
	}

	private MediaRecorder.OnInfoListener recordeInfoListener = new MediaRecorder.OnInfoListener() {

		@Override
		public void onInfo(MediaRecorder mr, int what, int extra) {
			int am = mr.getMaxAmplitude();
			int img = am / 3571;
		}

	};

	public void startRecording() {
		// MediaRecorder needs this order: source before output format, format before encoder, and
		// the output file set before prepare.
		mRcorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRcorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mRcorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mRcorder.setOnInfoListener(recordeInfoListener);
		// 1 * 60 * 1000 is 60000 ms; when the limit is reached the recorder stops itself and
		// notifies its info listener.
		mRcorder.setMaxDuration(1 * 60 * 1000);
		mAudioFile = IKnow.mCacheSystem.createAudioEmptyFile();

		mRcorder.setOutputFile(mAudioFile);

		// A failed prepare or start is reported but not reset here; a later stopRecording then
		// fails in stop, resets, and calls onError again.
		try {
			mRcorder.prepare();
			mRcorder.start();
		} catch (IllegalStateException e) {
			if (mListener != null)
				mListener.onError(e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			if (mListener != null)
				mListener.onError(e.getMessage());
			e.printStackTrace();
		}
	}

	public String stopRecording() {
		// stop may fail when recording never started or captured no data
		try {
			mRcorder.stop();
		} catch (RuntimeException e) {
			e.printStackTrace();
			// nothing usable was recorded: the listener hears of the failure, not of a file
			mRcorder.reset();
			if (mListener != null)
				mListener.onError(e.getMessage());
			return null;
		}
		// reset returns the recorder to idle so the same instance can be configured again.
		mRcorder.reset();
		if (mListener != null)
			mListener.onCompelete(mAudioFile);
		return mAudioFile;
	}

	public interface RecordListener {
		public void onError(String errorMessage);

		public void onCompelete(String audioFile);
	}
}
