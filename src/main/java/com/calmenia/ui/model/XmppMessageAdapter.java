/*
 * Backs a chat view with a list of messages, choosing one of six row layouts by message kind and
 * by whether the sender is the user. Text rows show the body, image rows load the file through the
 * content image cache, and voice rows get a play button. The button asks the audio manager for the
 * local file path and plays it with one MediaPlayer shared by all rows. The audio manager calls
 * refreash, which redraws the list.
 */
package com.calmenia.ui.model;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmenia.IKnow;
import com.calmenia.R;
import com.calmenia.audio.MessageAudioCallback;
import com.calmenia.audio.MessageAudioManager;
import com.calmenia.util.Loger;
import com.calmenia.xmpp.service.AudioMessage;
import com.calmenia.xmpp.service.ImageMessage;
import com.calmenia.xmpp.service.Message;

import org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A chat's messages: the user's own on the right, the other side's on the left; text, a picture,
 * or a voice message that plays when its button is pressed.
 */
public class XmppMessageAdapter extends BaseAdapter implements MessageAudioCallback {

	/**
	 * Indexed by getItemViewType: a sent then a received layout for text, image and voice, so kind
	 * plus one selects the received layout.
	 */
	private static final int[] LAYOUTS = { R.layout.msg_send_item, R.layout.msg_recv_item, R.layout.msg_send_image,
			R.layout.msg_recv_image, R.layout.msg_send_audio, R.layout.msg_recv_audio };

	private final LayoutInflater mInflater;
	/**
	 * Created with this adapter as its callback, so the manager's refreash calls reach this list.
	 */
	private final MessageAudioManager mAudioManager = new MessageAudioManager(this);
	private List<Message> mMessages = new ArrayList<Message>();
	private String mUserJid;
	private MediaPlayer mPlayer;

	public XmppMessageAdapter(Context context, LayoutInflater inflater) {
		mInflater = inflater;
	}

	public void setMessageList(List<Message> messages) {
		// The list is used as given, not copied, so the caller's later changes show once
		// notifyDataSetChanged is called.
		mMessages = messages;
	}

	/** The user's own JID, which tells the user's messages from the other side's. */
	public void setUserJid(String jid) {
		mUserJid = jid;
	}

	@Override
	public void refreash(AudioMessage msg) {
		// Any change to any voice message redraws the whole list; the message itself is not used.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mMessages.size();
	}

	@Override
	public Message getItem(int position) {
		return mMessages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return LAYOUTS.length;
	}

	@Override
	public int getItemViewType(int position) {
		Message msg = mMessages.get(position);
		int kind = msg instanceof ImageMessage ? 2 : msg instanceof AudioMessage ? 4 : 0;
		// A message with no sender counts as the user's own; senders are compared by bare address
		// ignoring case, and while no user JID is set every message that has a sender counts as
		// received.
		boolean mine = msg.getFrom() == null || (mUserJid != null
				&& StringUtils.parseBareAddress(msg.getFrom()).equalsIgnoreCase(StringUtils.parseBareAddress(mUserJid)));
		// A received voice message gives 4 + 1 = 5, msg_recv_audio; a sent picture gives 2 + 0 =
		// 2, msg_send_image.
		return kind + (mine ? 0 : 1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only new rows read LAYOUTS; a recycled row is already of the right type because
		// getViewTypeCount reports all six.
		View view = convertView != null ? convertView
				: mInflater.inflate(LAYOUTS[getItemViewType(position)], parent, false);
		final Message msg = mMessages.get(position);
		if (msg instanceof ImageMessage) {
			IKnow.mProfileImageCacheManager.displayContentBimap((ImageView) view.findViewById(R.id.imageView_msg),
					((ImageMessage) msg).getFileName());
		} else if (msg instanceof AudioMessage) {
			view.findViewById(R.id.button_msg_play).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The path is looked up when the button is tapped, not when the row is drawn.
					play(mAudioManager.getAudioFilePath((AudioMessage) msg));
				}
			});
		} else {
			((TextView) view.findViewById(R.id.textView_msg)).setText(msg.getBody());
		}
		return view;
	}

	/** Plays the voice file; nothing while it is still being fetched (path null). */
	private void play(String path) {
		if (path == null) {
			return;
		}
		// prepare blocks until the file is ready; any failure in setting the source, preparing or
		// starting is logged and dropped.
		try {
			if (mPlayer != null) {
				// Releasing the previous player first stops any voice still playing, so at most
				// one plays at a time.
				mPlayer.release();
			}
			mPlayer = new MediaPlayer();
			mPlayer.setDataSource(path);
			mPlayer.prepare();
			mPlayer.start();
		} catch (Exception e) {
			Loger.e("XmppMessageAdapter", "play error: " + e.getMessage());
		}
	}
}
