/*
 * Wraps one Smack chat for remote clients through the IChat binder interface. Incoming packets are
 * sorted into text, image or audio messages and kept in a bounded in-memory history. They are also
 * written to the app database, raise a notification when the chat is not open, and go out to every
 * registered listener. Outgoing messages are queued by kind in three lists, each drained by its
 * own background task; audio and image files are uploaded first, and the body is replaced with a
 * tag naming the uploaded file. One shared task listener forwards text-send progress to the status
 * callback, clears the finished task and restarts any queue that still holds messages.
 */
package com.calmenia.xmpp.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.calmenia.IKnow;
import com.calmenia.R;
import com.calmenia.activity.XmppChatActivity;
import com.calmenia.http.HttpException;
import com.calmenia.task.GenericTask;
import com.calmenia.task.TaskAdapter;
import com.calmenia.task.TaskListener;
import com.calmenia.task.TaskParams;
import com.calmenia.task.TaskResult;
import com.calmenia.util.DomXmlUtil;
import com.calmenia.util.Loger;
import com.calmenia.xmpp.service.aidl.IChat;
import com.calmenia.xmpp.service.aidl.IMessageListener;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.ChatStateListener;
import org.w3c.dom.Node;

public class ChatAdapter extends IChat.Stub {

	private static final String TAG = "ChatAdapter";
	private final Contact mParticipant;
	/**
	 * In-memory history, oldest first, never longer than HISTORY_MAX_SIZE because addMessage drops
	 * the head when the list is full.
	 */
	private final List<Message> mMessages;
	/**
	 * Pending queues, one per kind. Each queue is locked on itself whenever a message is added or
	 * taken, and the matching task drains it in arrival order.
	 */
	private List<Message> mPenddingSendMsgs;
	private List<AudioMessage> mPendingSendAudioMsgs;
	private List<ImageMessage> mPendingSendImageMsgs;
	private final Chat mAdaptee;
	private static final int HISTORY_MAX_SIZE = 50;
	/**
	 * RemoteCallbackList drops listeners whose process dies. Every beginBroadcast in this class is
	 * paired with finishBroadcast.
	 */
	private final RemoteCallbackList<IMessageListener> mRemoteListeners = new RemoteCallbackList<IMessageListener>();
	/**
	 * Registered on the Smack chat in the constructor, so incoming packets and chat-state changes
	 * arrive on its methods.
	 */
	private final MsgListener mMsgListener = new MsgListener();

	/**
	 * Name of the last chat state, set either by stateChanged or by a client through setState.
	 */
	private String mState;
	/**
	 * While this is false, each incoming message also posts a notification.
	 */
	private boolean mIsOpen;
	private boolean mIsHistory;
	private String mAccountUser;
	private File mHistoryPath;

	public ChatAdapter(Chat adaptee) {
		mAdaptee = adaptee;
		mParticipant = new Contact(mAdaptee.getParticipant());
		mMessages = new LinkedList<Message>();
		mPenddingSendMsgs = new LinkedList<Message>();
		mPendingSendAudioMsgs = new LinkedList<AudioMessage>();
		mPendingSendImageMsgs = new LinkedList<ImageMessage>();
		mAdaptee.addMessageListener(mMsgListener);
		// A sent message's new status goes to the chat's listeners, the screens showing it.
		mCallback = new MessageStatusCallback() {
			public void refreshStatus(Message message) {
				// one broadcast at a time: the message listener broadcasts from the connection's thread
				synchronized (mMsgListener) {
					final int n = mRemoteListeners.beginBroadcast();
					for (int i = 0; i < n; i++) {
						try {
							mRemoteListeners.getBroadcastItem(i).processMessage(ChatAdapter.this, message);
						} catch (RemoteException e) {
							Loger.w(TAG, "Error while diffusing message status to listener", e);
						}
					}
					mRemoteListeners.finishBroadcast();
				}
			}
		};
	}

	/**
	 * Routes by runtime type. The audio and image subclasses are tested first because every
	 * message is also an instance of Message. Each kind is appended under its own queue's lock,
	 * then its sender task is started unless one is already running.
	 */
	@Override
	public void sendMessage(Message message) throws RemoteException {

		synchronized (mPendingSendAudioMsgs) {

			if (message instanceof AudioMessage) {
				mPendingSendAudioMsgs.add((AudioMessage) message);

				doSendAudioMessage();
				return;
			}
		}
		synchronized (mPendingSendImageMsgs) {
			if (message instanceof ImageMessage) {
				mPendingSendImageMsgs.add((ImageMessage) message);
				doSendImageMessage();
				return;
			}
		}
		synchronized (mPenddingSendMsgs) {
			if (message instanceof Message) {
				mPenddingSendMsgs.add(message);
				doSendMessage();
			}
		}
	}

	/**
	 * The task currently draining each queue, or null once it has finished; the doSend methods
	 * start a new one only when the field is null or not RUNNING.
	 */
	private SendMessageTask mTask;
	private SendAudioTask mAudioTask;
	private SendImageTask mImageTask;
	private MessageStatusCallback mCallback;

	/**
	 * Shared by all three task kinds. Progress hands a sent text message to the status callback,
	 * and completion restarts whichever queues still hold messages.
	 */
	private TaskListener mTaskListener = new TaskAdapter() {

		@Override
		public String getName() {
			return "SendMessageTask";
		}

		@Override
		public void onProgressUpdate(GenericTask task, Object param) {
			super.onProgressUpdate(task, param);
			TaskParams params = (TaskParams) param;
			// SendMessageTask publishes the message under the key "message".
			Message msg = (Message) params.get("message");
			if (mCallback != null) {
				mCallback.refreshStatus(msg);
			}

		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			super.onPostExecute(task, result);

			// The finished task still reads RUNNING here, so it is dropped for a new one to start.
			if (task == mTask) {
				mTask = null;
			} else if (task == mAudioTask) {
				mAudioTask = null;
			} else if (task == mImageTask) {
				mImageTask = null;
			}
			// 如果有排队的消息,就继续启动发送线程
			if (mPenddingSendMsgs.size() > 0) {
				doSendMessage();
			}

			if (mPendingSendAudioMsgs.size() > 0) {
				doSendAudioMessage();
			}

			if (mPendingSendImageMsgs.size() > 0) {
				doSendImageMessage();
			}

		}
	};

	@Override
	public Contact getParticipant() throws RemoteException {
		return mParticipant;
	}

	@Override
	public void addMessageListener(IMessageListener listener)
			throws RemoteException {
		// Null listeners are ignored rather than registered.
		if (listener != null) {
			mRemoteListeners.register(listener);
		}

	}

	@Override
	public void removeMessageListener(IMessageListener listener)
			throws RemoteException {
		if (listener != null) {
			mRemoteListeners.unregister(listener);
		}

	}

	@Override
	public String getState() throws RemoteException {
		return mState;
	}

	@Override
	public void setOpen(boolean isopen) throws RemoteException {
		mIsOpen = isopen;
	}

	@Override
	public boolean isOpen() throws RemoteException {
		return mIsOpen;
	}

	@Override
	public void setState(String state) throws RemoteException {
		mState = state;
	}

	public Chat getAdaptee() {
		return mAdaptee;
	}

	@Override
	public List<Message> getMessages() throws RemoteException {
		// A read-only view backed by the live list, so messages added later show through it.
		return Collections.unmodifiableList(mMessages);
	}

	/**
	 * With 50 messages stored, a 51st first removes index 0 and the list stays at 50. Only
	 * messages with a non-empty body reach the database, saved unread ("0") as received.
	 */
	void addMessage(Message msg) {
		if (mMessages.size() == HISTORY_MAX_SIZE) {
			mMessages.remove(0);
		}
		mMessages.add(msg);
		if (!"".equals(msg.getBody()) && msg.getBody() != null) {
			saveHistory(msg, msg.getFrom(), "0", true);
		}
	}

	/**
	 * Stores the message with the given read flag, then updates the session. A received message
	 * passes its bare To then From addresses with false, and a sent one passes From then To with
	 * true. For traffic between this account and the participant, the two addresses therefore come
	 * in the same order either way.
	 */
	public void saveHistory(Message msg, String rFrom, String isread,
			boolean brecv) {
		IKnow.mIKnowDataBase.addMessage(msg, isread);

		if (brecv) {
			IKnow.mIKnowDataBase.addSession(msg.getiKnowType(), msg.getBody(),
					StringUtils.parseBareAddress(msg.getTo()),
					StringUtils.parseBareAddress(msg.getFrom()), false,
					msg.getTimestamp());
		} else {
			IKnow.mIKnowDataBase.addSession(msg.getiKnowType(), msg.getBody(),
					StringUtils.parseBareAddress(msg.getFrom()),
					StringUtils.parseBareAddress(msg.getTo()), true,
					msg.getTimestamp());
		}

	}

	public void setAccountUser(String AccountUser) {
		mAccountUser = AccountUser;
	}

	public String getAccountUser() {
		return mAccountUser;
	}

	/**
	 * Both methods synchronize on this listener, the same lock the status callback takes, so
	 * broadcasts from the connection thread and from the send tasks never overlap.
	 */
	private class MsgListener implements ChatStateListener {

		public MsgListener() {

		}

		/**
		 * The kind is chosen by substring on the body: "<image" gives 17, "<audio" gives 18,
		 * anything else gives 16. Image is tested first, so a body containing both tags counts as
		 * an image. Error-type messages and chat states with no body build nothing and reach no
		 * listener.
		 */
		@Override
		public synchronized void processMessage(Chat chat,
				org.jivesoftware.smack.packet.Message message) {
			Message msg = null;

			if (message.getType() != org.jivesoftware.smack.packet.Message.Type.error) {

				// 17 = image, 18 = audio, 16 = text
				if (message.getBody() == null) {
					// a chat state alone: no message to keep
				} else if (message.getBody().indexOf("<image") != -1) {
					msg = new ImageMessage(message);
					// The body is parsed as XML, and the file name is read from its src attribute.
					Node node = DomXmlUtil.paseXml(message.getBody());
					msg.setiKnowMsgType(17);
					((ImageMessage) msg).setFileName(DomXmlUtil.getAttributes(
							node, "src"));

				} else if (message.getBody().indexOf("<audio") != -1) {
					msg = new AudioMessage(message);
					Node node = DomXmlUtil.paseXml(message.getBody());
					msg.setiKnowMsgType(18);
					((AudioMessage) msg).setFileName(DomXmlUtil.getAttributes(
							node, "src"));

				} else {
					msg = new Message(message);
					msg.setiKnowMsgType(16);
					msg.setiKnowMsgType(16);

				}
			}

			if (msg == null) {
				return;
			}

			// The message is stored before the broadcast, so listeners already find it in
			// getMessages.
			addMessage(msg);
			if (!mIsOpen) {
				notifyMessage(msg);
			}

			final int find = mRemoteListeners.beginBroadcast();
			for (int i = 0; i < find; i++) {
				final IMessageListener listener = mRemoteListeners
						.getBroadcastItem(i);
				if (listener != null) {
					try {

						listener.processMessage(ChatAdapter.this, msg);
					} catch (RemoteException e) {
						Loger.w(TAG,
								"Error while diffusing message to listener", e);
					}
				}
			}
			mRemoteListeners.finishBroadcast();

		}

		@Override
		public synchronized void stateChanged(Chat chat, ChatState state) {
			// The ChatState constant's name, for example composing, becomes the string getState
			// returns.
			mState = state.name();

			final int find = mRemoteListeners.beginBroadcast();

			for (int i = 0; i < find; i++) {
				final IMessageListener listener = mRemoteListeners
						.getBroadcastItem(i);

				try {
					listener.stateChanged(ChatAdapter.this);

				} catch (RemoteException e) {
					Loger.w(TAG, e.getMessage());
				}
			}
			mRemoteListeners.finishBroadcast();
		}
	}

	/**
	 * Takes the queue head under the lock but sends outside it, so sendMessage can keep enqueueing
	 * during a slow send. After each attempt the message's status is set to 1 and published for
	 * the task listener; a send exception is only logged.
	 */
	private class SendMessageTask extends GenericTask {

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {

			// Size is read without the lock. A message added after this check sees zero is sent
			// when onPostExecute finds the queue non-empty and starts a new task.
			while (mPenddingSendMsgs.size() > 0) {

				Message message = null;

				synchronized (mPenddingSendMsgs) {

					message = mPenddingSendMsgs.get(0);
					mPenddingSendMsgs.remove(0);

				}

				if (message != null) {

					try {
						doSendMessage(message);
					} catch (XMPPException e) {
						Loger.e(TAG, e.getMessage());
						e.printStackTrace();
					}
					message.setStatus(1);
					TaskParams parameters = new TaskParams();
					parameters.put("message", message);
					publishProgress(parameters);
				}

			}

			return TaskResult.OK;
		}

	}

	/**
	 * The same drain loop for audio messages; each one is uploaded and then sent, and no progress
	 * is published.
	 */
	private class SendAudioTask extends GenericTask {
		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			while (mPendingSendAudioMsgs.size() > 0) {
				AudioMessage message;

				synchronized (mPendingSendAudioMsgs) {
					message = mPendingSendAudioMsgs.get(0);
					mPendingSendAudioMsgs.remove(0);

				}

				doSendMultimediaMessage(message);
			}
			return TaskResult.OK;
		}

	}

	/**
	 * The same drain loop for image messages, skipping a null head.
	 */
	private class SendImageTask extends GenericTask {
		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			while (mPendingSendImageMsgs.size() > 0) {

				ImageMessage message = null;

				synchronized (mPendingSendImageMsgs) {
					message = mPendingSendImageMsgs.get(0);
					mPendingSendImageMsgs.remove(0);

				}
				if (message != null) {
					doSendMultimediaMessage(message);
				}
			}

			return TaskResult.OK;
		}

	}

	/**
	 * When a task is already RUNNING, its loop will pick up the newly queued message, so no second
	 * task is started.
	 */
	private void doSendMessage() {

		if (mTask == null || mTask.getStatus() != AsyncTask.Status.RUNNING) {
			mTask = new SendMessageTask();

			mTask.setListener(mTaskListener);

			mTask.execute();
		}
	}

	private void doSendAudioMessage() {
		if (mAudioTask == null
				|| mAudioTask.getStatus() != AsyncTask.Status.RUNNING) {
			mAudioTask = new SendAudioTask();

			mAudioTask.setListener(mTaskListener);

			mAudioTask.execute();
		}
	}

	private void doSendImageMessage() {
		if (mImageTask == null
				|| mImageTask.getStatus() != AsyncTask.Status.RUNNING) {
			mImageTask = new SendImageTask();

			mImageTask.setListener(mTaskListener);

			mImageTask.execute();
		}
	}

	/**
	 * Audio and image messages go out as ordinary chat messages naming the uploaded file. A failed
	 * upload or send is logged and the message is not retried.
	 */
	private void doSendMultimediaMessage(Message message) {
		// The file goes to the app server first; the body names it there.
		try {
			if (message instanceof AudioMessage) {
				// Example: a file the upload names X gives the body <audio src='X'/>, which the
				// receiving processMessage recognises by its "<audio" substring.
				message.setBody(String.format("<audio src='%s'/>", IKnow.mApi.uploadFile(((AudioMessage) message).getFileName())));
			} else if (message instanceof ImageMessage) {
				message.setBody(String.format("<image src='%s'/>", IKnow.mApi.uploadFile(((ImageMessage) message).getFileName())));
			}
		} catch (HttpException e) {
			Loger.e(TAG, e.getMessage());
			// Without an uploaded file there is nothing for the body to name, so the chat message
			// is not sent.
			return;
		}

		try {
			doSendMessage(message);
		} catch (XMPPException e) {
			Loger.e(TAG, e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * Copies recipient, body, thread and subject into a new Smack packet of type chat and sends it
	 * through the adapted chat.
	 */
	private void doSendMessage(Message msg) throws XMPPException {
		org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();

		message.setTo(msg.getTo());
		message.setBody(msg.getBody());
		message.setThread(msg.getThread());
		message.setSubject(msg.getSubject());

		message.setType(org.jivesoftware.smack.packet.Message.Type.chat);

		mAdaptee.sendMessage(message);
		// The thread is read back because sending may set it; the message is then saved as read
		// ("1") and as sent.
		msg.setThread(message.getThread());
		saveHistory(msg, mAccountUser, "1", false);

	}

	/**
	 * A message for a chat that is not open: a notification, one a participant, that opens the
	 * chat.
	 */
	private void notifyMessage(Message msg) {
		Context context = IKnow.mContext;
		// The bare sender address keys the notification: its hash is both the notification id and
		// the PendingIntent request code. A newer message from the same sender therefore replaces
		// the earlier notification, and cancelNotification finds it through the participant's JID
		// hash.
		String jid = StringUtils.parseBareAddress(msg.getFrom());
		Intent intent = new Intent(context, XmppChatActivity.class)
				.putExtra("friend_jid", jid).putExtra("contact", new Contact(jid))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Only text (kind 16) shows its body; image and audio messages show a fixed placeholder
		// instead.
		Notification notification = new Notification.Builder(context).setSmallIcon(R.drawable.logo_image)
				.setContentTitle(StringUtils.parseName(jid)).setContentText(msg.getiKnowType() == 16 ? msg.getBody() : "[多媒体消息]")
				.setContentIntent(PendingIntent.getActivity(context, jid.hashCode(), intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
				.setAutoCancel(true).build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(jid.hashCode(), notification);
	}

	/** Takes the chat's notification away. */
	void cancelNotification() {
		((NotificationManager) IKnow.mContext.getSystemService(Context.NOTIFICATION_SERVICE))
				.cancel(mParticipant.getJID().hashCode());
	}
}
