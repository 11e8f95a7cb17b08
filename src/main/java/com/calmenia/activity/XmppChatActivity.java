/*
 * Shows a one-to-one XMPP conversation with a single friend, listing stored and live messages and
 * sending text, recorded audio and pictures. On each resume it reads the friend's id, name and
 * contact from the current intent, reloads the stored history and, when the app is connected and
 * configured, binds the XMPP service. The service connection then fetches the roster and chat
 * manager, registers listeners and opens any existing chat. Binder callbacks post their view
 * updates through a Handler. On pause the listeners are removed, the service is unbound and the
 * remote references are cleared, so sending needs a fresh bind after every resume.
 */
package com.calmenia.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calmenia.IKnow;
import com.calmenia.R;
import com.calmenia.view.widget.RecordingDialog;
import com.calmenia.image.ProfileImageCacheCallback;
import com.calmenia.ui.model.XmppMessageAdapter;
import com.calmenia.util.DomXmlUtil;
import com.calmenia.util.Loger;
import com.calmenia.util.StringUtil;
import com.calmenia.xmpp.service.AudioMessage;
import com.calmenia.xmpp.service.Contact;
import com.calmenia.xmpp.service.Friend;
import com.calmenia.xmpp.service.ImageMessage;
import com.calmenia.xmpp.service.Message;
import com.calmenia.xmpp.service.PresenceAdapter;
import com.calmenia.xmpp.service.XmppBroadcastReceiver;
import com.calmenia.xmpp.service.aidl.IBeemRosterListener;
import com.calmenia.xmpp.service.aidl.IChat;
import com.calmenia.xmpp.service.aidl.IChatManager;
import com.calmenia.xmpp.service.aidl.IChatManagerListener;
import com.calmenia.xmpp.service.aidl.IMessageListener;
import com.calmenia.xmpp.service.aidl.IRoster;
import com.calmenia.xmpp.service.aidl.IXmppFacade;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;
import org.w3c.dom.Node;

public class XmppChatActivity extends Activity {


	private static final String TAG = "Chat";

	/**
	 * Explicit component intent naming the service by package and class; it is static, so every
	 * instance of this screen binds the same service.
	 */
	private static final Intent SERVICE_INTENT = new Intent();
	static {
		SERVICE_INTENT.setComponent(new ComponentName("com.calmenia",
				"com.calmenia.xmpp.service.IKnowXmppService"));
	}

	/**
	 * Created during field initialisation on the main thread, so the runnables posted from binder
	 * callbacks run where views may be touched.
	 */
	private Handler mHandler = new Handler();

	private IXmppFacade mXmppFacade;

	private IRoster mRoster;

	private IChatManager mChatManager;

	private IChat mChat;

	/**
	 * Account user name read in onCreate. It is the adapter's user jid and, in bare form, the from
	 * address of sent text and image messages.
	 */
	private String mAcountId;
	/** We store the XMPP list of messages corresponding to this discussion. */
	private final List<Message> mListMessages = new ArrayList<Message>();

	/**
	 * Orders mListMessages by timestamp once history has been loaded from the local database.
	 */
	private final ComparatorMessageListByTime<Message> mComparator = new ComparatorMessageListByTime<Message>();

	private Contact mContact;

	/**
	 * True only between a successful bindService in onResume and unbindService in onPause. It
	 * stops a second bind and an unbind of a connection that was never bound.
	 */
	private boolean mBinded;

	private XmppServiceConnection mConn = new XmppServiceConnection();

	/**
	 * The listeners are final single instances because removal in onPause and
	 * onServiceDisconnected must pass the same object that was added.
	 */
	private final IMessageListener mMessageListener = new OnMessageListener();

	private final IChatManagerListener mChatManagerListener = new ChatManagerListener();

	private final IKnowRosterListener mRosterListener = new IKnowRosterListener();

	private final XmppBroadcastReceiver mReceiver = new XmppBroadcastReceiver();

	private XmppMessageAdapter mAdapter = null;

	private ListView mListView = null;

	private EditText mEditText_msg = null;

	private Button mButtonSendmsg = null;

	private Button mButtonSendAudio = null;

	private Button mButtonSendImage = null;

	// friend info,头像和名字
	public ImageView mHeadImg = null;

	public TextView mUsername = null;

	private FrameLayout mStatusImg;

	private String mFriendID;

	private String mFriendName;

	// 跳到好友真实身份
	private View.OnClickListener UserHeadClickListener = new View.OnClickListener()
	{
		/**
		 * 好友的头像和名字
		 * 点击后显示好友名片
		 */
		public void onClick(View v)
		{
			// Friend record from the local database. When it is missing, only the id is handed to
			// FriendActivity.
			Friend friend = IKnow.mIKnowDataBase.getFriendInfo(mFriendID);
			Intent myIntent = new Intent(XmppChatActivity.this, FriendActivity.class);
			if(friend != null)
			{
				myIntent.putExtra("friend", friend);
			}
			else
			{
				myIntent.putExtra("friendID", mFriendID);
			}
			startActivity(myIntent);
		}
	};

	private View.OnClickListener ButtonSendMsgClickListener = new View.OnClickListener()
	{
		/**
		 * 发送文本消息的按钮的操作
		 */
		public void onClick(View v)
		{
			IKnow iknowApplication =(IKnow)XmppChatActivity.this.getApplication();
			// The application's connection flag is checked first. An empty text is only rejected
			// with a toast while connected. Text sends pass a null timestamp, so their subject is
			// null.
			if(!iknowApplication.isConnected())
			{
				Toast.makeText(XmppChatActivity.this,
						getString(R.string.contact_status_msg_offline),
						Toast.LENGTH_SHORT).show();
			}
			else
			{
				if (StringUtil.isEmpty(mEditText_msg.getText().toString())) {
					Toast.makeText(XmppChatActivity.this,
							getString(R.string.empty_message_error),
							Toast.LENGTH_SHORT).show();
				} else {
					sendMessage(mEditText_msg.getText().toString(),null);
				}

			}
		}
	};

	/**
	 * Toggled by the audio button and cleared by the recorder's onError. It decides whether the
	 * next tap starts or stops recording.
	 */
	private boolean mBRecording = false;
	String mAudioFile;
	MediaRecorder mRcorder = new MediaRecorder();

	private View.OnClickListener ButtonSendAudipClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// The first tap starts recording, the second stops it and sends the recording.
			if (mBRecording) {
				mRecorder.stopRecording();
				mBRecording = false;
			} else {
				// The recording dialog is built on the first tap and reused afterwards, always
				// reporting to mRecordListener.
				if (mRecorder == null) {
					mRecorder = new RecordingDialog(XmppChatActivity.this, mRecordListener);
				}
				mRecorder.startRecording();
				mBRecording = true;
			}
		}
	};

	private RecordingDialog mRecorder;
	/**
	 * An error clears the recording flag so the next tap starts again. Completion hands the
	 * recorded file path to sendAudioMessage.
	 */
	private final RecordingDialog.RecordListener mRecordListener = new RecordingDialog.RecordListener() {
		public void onError(String errorMessage) {
			mBRecording = false;
			Toast.makeText(XmppChatActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
		}

		public void onCompelete(String audioFile) {
			sendAudioMessage(audioFile);
		}
	};

	private View.OnClickListener ButtonSendImageClickListener = new View.OnClickListener()
	{
		/**
		 * 当点击这个按钮后会显示一个对话框
		 * 上面有两个选项
		 * 打开相机进入拍照
		 * 从相册中选取照片
		 * 这个按钮作用是发送照片
		 */
		public void onClick(View v)
		{
			// Index 0 is the camera and index 1 the photo library. This order must match the
			// switch cases below.
			final CharSequence[] items= {getString(R.string.take_a_picture),getString(R.string.choose_a_picture)};
			AlertDialog.Builder builder=new AlertDialog.Builder(XmppChatActivity.this);
			builder.setTitle(getString(R.string.insert_picture));
			builder.setItems(items, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int item) {
					switch (item) {
						case 0:
							openImageCaptureMenu();
							break;
						case 1:
							openPhotoLibraryMenu();
							break;

						default:
							break;
					}
				}
			});
			AlertDialog alert=builder.create();
			alert.show();
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.conversation);
		// Registered here and unregistered in onDestroy, so the receiver hears the
		// connection-closed broadcast for the activity's whole life, not only while it is resumed.
		registerReceiver(mReceiver,
				new IntentFilter("IKnowConnectionClosed"));

		this.mAcountId = IKnow.mSystemConfig
				.getString("account_username");
		mAdapter = new XmppMessageAdapter(this, getLayoutInflater());
		// The adapter reads mListMessages directly, so later add and clear calls appear after
		// notifyDataSetChanged.
		this.mAdapter.setMessageList(mListMessages);
		this.mAdapter.setUserJid(mAcountId);

		// Needs mAdapter, created just above, because initView attaches it to the list view.
		initView();


	}

	@Override
	protected void onDestroy() {

		unregisterReceiver(mReceiver);
		super.onDestroy();
	}



	@Override
	protected void onPause() {

		super.onPause();
		// 当activity被其他activity覆盖是也要从各个系统服务中注销监听
		try {
			if (mChat != null) {
				mChat.setOpen(false);
				mChat.removeMessageListener(mMessageListener);
			}
			if (mRoster != null) {
				mRoster.removeRosterListener(mRosterListener);
			}
			if (mChatManager != null) {
				mChatManager.removeChatCreationListener(mChatManagerListener);
			}

		} catch (RemoteException e) {
			Loger.e(TAG, e.getMessage());
		}

		if (mBinded) {
			unbindService(mConn);
			mBinded = false;
		}

		// Marks the session read again on leaving, so messages that arrived while this screen was
		// showing are not left unread.
		IKnow.mIKnowDataBase.setSessionReaded(mFriendID);

		// These belong to the binding just released. The send paths test mXmppFacade and
		// mChatManager for null and report the user as offline.
		mXmppFacade = null;
		mRoster = null;
		mChat = null;
		mContact = null;
		mChatManager = null;

		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume()
	{
		// Read on every resume rather than in onCreate. A new intent stored by onNewIntent
		// therefore switches this screen to another friend.
		this.mFriendName = getIntent().getStringExtra("name");
		this.mFriendID = getIntent().getStringExtra("friend_jid");
		this.mContact = getIntent().getParcelableExtra("contact");
		IKnow.mIKnowDataBase.setSessionReaded(mFriendID);
		IKnow iknowApplication =(IKnow)getApplication();
		// Binds only when connected, not yet bound and an account is configured. Otherwise the
		// remote references stay null and sends show the offline toast.
		if(iknowApplication.isConnected() && !mBinded && iknowApplication.isAccountConfigured())
		{
			this.mBinded = bindService(SERVICE_INTENT, this.mConn , Context.BIND_AUTO_CREATE );
		}
		mUsername.setText(mFriendName);
		String image = IKnow.mIKnowDataBase.getFriendAvatarUrl(mFriendID);
		if(!StringUtil.isEmpty(image))
		{
			IKnow.mProfileImageCacheManager.displayProfileBimap(mHeadImg, image);
		}
		// Replaces the whole list with the stored history on every resume.
		getMessageFromLocalDB();
		MobclickAgent.onResume(this);
		// 10*60*1000 = 600000 ms, a ten-minute session continuation for the analytics agent.
		MobclickAgent.setSessionContinueMillis(10*60*1000);
		super.onResume();
	}

	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
		// Without setIntent, getIntent in onResume would still return the first intent and show
		// the old friend.
		setIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A camera result is read from mImageFile, which was passed as EXTRA_OUTPUT. A library
		// result carries a content Uri, used together with the file name reserved in
		// openPhotoLibraryMenu.
		if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK)
		{
			onImageSelected(mImageFile.getAbsolutePath());
		}
		else if (requestCode == REQUEST_PHOTO_LIBRARY && resultCode == RESULT_OK)
		{
			onImageSelected(mTempImageFileName, data.getData());
		}

	}



	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void initView() {
		mHeadImg = (ImageView) findViewById(R.id.details_head_img);
		mStatusImg = (FrameLayout) findViewById(R.id.layout_status);
		mStatusImg.setOnClickListener(UserHeadClickListener);
		mUsername = (TextView) findViewById(R.id.textview_user_name);
		mListView = (ListView) findViewById(R.id.msg_list);
		mListView.setDivider(null);
		mListView.setAdapter(this.mAdapter);
		mEditText_msg = (EditText) findViewById(R.id.EditText_msg);
		mButtonSendmsg = (Button) findViewById(R.id.button_sendmsg);
		mButtonSendmsg.setOnClickListener(ButtonSendMsgClickListener);
		mButtonSendAudio =(Button) findViewById(R.id.talk_audio);
		mButtonSendAudio.setOnClickListener(ButtonSendAudipClickListener);
		mButtonSendImage =(Button) findViewById(R.id.talk_pic);
		mButtonSendImage.setOnClickListener(ButtonSendImageClickListener);
	}

	/**
	 * Closes the previous chat, then asks the chat manager for an existing chat with the contact.
	 * A null result means there is none yet, and the send methods create one on first send. Both
	 * mChatManager and mRoster must be non-null, which onServiceConnected ensures before calling.
	 */
	private void changeCurrentChat(Contact newContact) throws RemoteException {

		if (this.mChat != null) {
			this.mChat.setOpen(false);
			this.mChat.removeMessageListener(this.mMessageListener);
		}

		// 取得与该联系人的已有聊天
		this.mChat = this.mChatManager.getChat(newContact);

		// 当chat存在时
		if (this.mChat != null) {
			this.mChat.setOpen(true);
			this.mChat.addMessageListener(mMessageListener);
			// 删除该聊天的通知
			this.mChatManager.deleteChatNotification(mChat);
		}

		// 从好友列表中取得联系人
		this.mContact = this.mRoster.getContact(newContact.getJID());

		// Taken from the passed contact before mContact is replaced by the roster's entry.
		String res = newContact.getSelectedRes();

		if (this.mContact == null) {
			this.mContact = newContact;
		}
		// An empty resource means none was selected, so the roster contact keeps its own.
		if (!"".equals(res)) {
			this.mContact.setSelectedRes(res);
		}

		updatePresenceIcon();
	}

	private void getMessageFromLocalDB()
	{
		// Cleared first so repeated resumes do not duplicate the history.
		mListMessages.clear();
		List<Message> localDBMessage = IKnow.mIKnowDataBase.getXmppMessage(mAcountId, mFriendID);
		for(Message m : localDBMessage)
		{
			paseMessage(m);
		}
		mAdapter.notifyDataSetChanged();
		sortMsgList();
	}

	private void sortMsgList() {
		Collections.sort(this.mListMessages, this.mComparator);
	}
	/**
	 * Text messages are tagged with iKnowMsgType 16, images 17 and audio 18, as set in the three
	 * send methods. The timestamp argument is stored as the subject.
	 */
	private void sendMessage(String message, String timestamp)
	{
		if (mXmppFacade == null || mChatManager == null) {
			Loger.e(TAG, "connection error!!");
			Toast.makeText(this, getString(R.string.contact_status_msg_offline), Toast.LENGTH_SHORT).show();
			return;
		}
		MobclickAgent.onEvent(this, "send_message");
		// 创建要发送消息
		Message msgToSend = new Message(mContact.getJIDWithRes(), 200);
		msgToSend.setBody(message);
		msgToSend.setSubject(timestamp);
		try {
			// 首次发送消息，要先创建聊天
			if (this.mChat == null) {
				// The chat is created on the first send with mMessageListener attached, so replies
				// in this chat reach OnMessageListener.
				this.mChat = mChatManager.createChat(mContact, mMessageListener);
				this.mChat.setOpen(true);
			}
			// 发送消息
			msgToSend.setiKnowMsgType(16);
			msgToSend.setFrom(StringUtils.parseBareAddress(mAcountId));
			// Added before the remote send. If sendMessage throws RemoteException, the entry stays
			// listed and the text box keeps its text.
			mListMessages.add(msgToSend);
			this.mChat.sendMessage(msgToSend);
			mAdapter.notifyDataSetChanged();
			mEditText_msg.setText(null);
		} catch (RemoteException e) {
			Loger.e(TAG, e.getMessage());
		} catch (NullPointerException e) {
			// A NullPointerException here, for example from mContact or a null chat, is reported
			// to the user as being offline.
			Loger.e(TAG, "connection error!!");
			Toast.makeText(this, getString(R.string.contact_status_msg_offline), Toast.LENGTH_SHORT).show();
		}
	}

	/** A picture picked while the screen was paused and unbound; sent once the chat manager is back. */
	private String[] mPendingImage;

	/**
	 * While unbound, the picture is remembered and onServiceConnected sends it after
	 * changeCurrentChat. Only one picture is held; a second one replaces the first.
	 */
	private void sendImageMessage(String imagefilename,String thumbnailFileName)
	{
		if (mChatManager == null) {
			mPendingImage = new String[] { imagefilename, thumbnailFileName };
			return;
		}
		// 创建要发送消息
		int indexLast = imagefilename.lastIndexOf(File.separator);
		// Part after the last separator, e.g. "/sdcard/a/b.jpg" gives "b.jpg". With no separator,
		// lastIndexOf returns -1 and the whole string is kept.
		String name = imagefilename.substring(indexLast + 1, imagefilename.length());
		ImageMessage msgToSend = new ImageMessage(mContact.getJIDWithRes(), 200);

		msgToSend.setFileName(imagefilename);
		msgToSend.setThumbnail(thumbnailFileName);
		try{
			// 首次发送消息，要先创建聊天
			if (this.mChat == null)
			{
				this.mChat = this.mChatManager.createChat(this.mContact,
						this.mMessageListener);
				this.mChat.setOpen(true);
			}
			// 发送消息
			msgToSend.setiKnowMsgType(17);
			msgToSend.setFrom(StringUtils.parseBareAddress(mAcountId));
			mListMessages.add(msgToSend);
			this.mChat.sendMessage(msgToSend);
			mAdapter.notifyDataSetChanged();

		} catch (RemoteException e) {
			Loger.e(TAG, e.getMessage());
		}
	}

	private void sendAudioMessage(String audioFileName)
	{
		// For "/x/r.amr" the body is "<audio src='/x/r.amr'/>". paseMessage recognises "<audio"
		// and reads src back when loading from the database.
		String body = String.format("<audio src='%s'/>", audioFileName);
		AudioMessage msgToSend = new AudioMessage(this.mContact.getJIDWithRes(), 200);

		msgToSend.setBody(body);
		msgToSend.setFileName(audioFileName);
		try{
			// 首次发送消息，要先创建聊天
			if (this.mChat == null)
			{
				this.mChat = this.mChatManager.createChat(this.mContact,
						this.mMessageListener);
				this.mChat.setOpen(true);
			}
			// 发送消息
			msgToSend.setiKnowMsgType(18);
			msgToSend.setFrom(mAcountId);
			mListMessages.add(msgToSend);
			// Unlike the text and image paths, the adapter is notified before the remote send.
			mAdapter.notifyDataSetChanged();
			this.mChat.sendMessage(msgToSend);


		} catch (RemoteException e) {
			Loger.e(TAG, e.getMessage());
		}
	}
	// 发送的图片
	private static final int REQUEST_IMAGE_CAPTURE = 2;
	/**
	 * Request codes that onActivityResult uses to tell camera results from library results.
	 */
	private static final int REQUEST_PHOTO_LIBRARY = 3;
	/**
	 * Set before the camera starts and read again in onActivityResult, so it must still hold the
	 * same file when the result arrives.
	 */
	private File mImageFile;
	private Uri mImageUri;
	/**
	 * 打开相机逻辑
	 */
	private void openImageCaptureMenu()
	{

		try
		{
			// The cache system supplies a fresh path, and EXTRA_OUTPUT asks the camera app to
			// write the full picture there. Any exception is only logged, and no camera is opened.
			mImageFile = new File(IKnow.mCacheSystem.createImagefileName());
			mImageUri = Uri.fromFile(mImageFile);

			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
			startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
		}
		catch (Exception e)
		{
			Loger.e(TAG, e.getMessage());
		}
	}
	/**
	 * Path reserved for the library picker's output, passed to onImageSelected together with the
	 * returned Uri.
	 */
	private String mTempImageFileName = null;
	/**
	 * 从相册中选取逻辑
	 */
	private void openPhotoLibraryMenu()
	{
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.setType("image/*");
		// Extras asking the picker for a cropped JPEG written to the file given as EXTRA_OUTPUT.
		i.putExtra("crop", "true");
		i.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		File file = IKnow.mCacheSystem.createImageFile();
		mTempImageFileName = file.getAbsolutePath();
		i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));

		startActivityForResult(i, REQUEST_PHOTO_LIBRARY);
	}

	private void onImageSelected(String fileName)
	{
		// The thumbnail is built from the local file, written under a name derived from that file,
		// and the picture is sent only when writing the thumbnail returned a file.
		String thumbnailFileName = IKnow.mCacheSystem.getThumbmailFileName(fileName);
		Bitmap thumbnail = IKnow.mProfileImageCacheManager.getImageCompresser().createThumbnailBitmap(Uri.parse("file://" + fileName), 600);
		File file = IKnow.mProfileImageCacheManager.bitmapToFile(thumbnail, thumbnailFileName);
		if (file != null)
		{
			sendImageMessage(fileName, thumbnailFileName);
		}
	}

	private void onImageSelected(String fileName, Uri uri)
	{
		// Same as above, but the thumbnail is decoded from the picker's Uri instead of a local
		// path.
		String thumbnailFileName = IKnow.mCacheSystem.getThumbmailFileName(fileName);
		Bitmap thumbnail = IKnow.mProfileImageCacheManager.getImageCompresser().createThumbnailBitmap(uri, 600);
		File file = IKnow.mProfileImageCacheManager.bitmapToFile(thumbnail, thumbnailFileName);
		if (file != null)
		{
			// Pickers mostly leave fileName unwritten, so the picture made from the Uri is sent.
			sendImageMessage(file.getAbsolutePath(), thumbnailFileName);
		}
	}
	/**
	 * Needs a non-null mContact. Any status other than 500 shows the offline background.
	 */
	private void updatePresenceIcon() {
		// 状态 500 表示在线
		if (mContact.getStatus() == 500) {
			mStatusImg.setBackgroundResource(R.drawable.status_available);
		} else {
			mStatusImg.setBackgroundResource(R.drawable.status_offline);
		}
	}

	/**
	 * Only chats opened by the remote side with the current contact's JID replace mChat. Locally
	 * created chats are skipped because the send methods already assign them. The old chat is
	 * closed first so it stops delivering to this screen.
	 */
	private class ChatManagerListener extends IChatManagerListener.Stub {

		@Override
		public void chatCreated(IChat chat, boolean createdLocally)
				throws RemoteException {

			// 当不是本地创建的聊天(当聊天方创建了这个聊天时)
			if (!createdLocally) {
				try {
					String contactJid = XmppChatActivity.this.mContact.getJID();
					String chatJid = chat.getParticipant().getJID();
					// 只处理与当前联系人的聊天
					if (chatJid.equals(contactJid)) {
						if (XmppChatActivity.this.mChat != null) {
							// 主动聊天中的监听取消
							XmppChatActivity.this.mChat.setOpen(false);
							XmppChatActivity.this.mChat
									.removeMessageListener(XmppChatActivity.this.mMessageListener);
						}
						// 切换到新的聊天并设监听
						XmppChatActivity.this.mChat = chat;
						XmppChatActivity.this.mChat.setOpen(true);
						XmppChatActivity.this.mChat
								.addMessageListener(XmppChatActivity.this.mMessageListener);
						XmppChatActivity.this.mChatManager
								.deleteChatNotification(XmppChatActivity.this.mChat);
					}
				} catch (RemoteException ex) {
					Loger.e(TAG,
							"A remote exception occurs during the creation of a chat",
							ex);
				}
			}
		}
	}

	/**
	 * Of the roster callbacks, only presence changes act; the three entry callbacks do nothing.
	 */
	private class IKnowRosterListener extends IBeemRosterListener.Stub {

		public void onEntriesAdded(List<String> addresses) {

		}

		public void onEntriesUpdated(List<String> addresses) {

		}

		public void onEntriesDeleted(List<String> addresses) {

		}

		/**
		 * 当好友网络状态改变时
		 * 只更新联系人的状态
		 */
		public void onPresenceChanged(PresenceAdapter presence) throws RemoteException {

			// The sender's resource is stripped before comparing, e.g. "a@host/phone" becomes
			// "a@host". The status update and icon change are posted because they touch views.
			if (XmppChatActivity.this.mContact.getJID().equals(
					StringUtils.parseBareAddress(presence.getFrom()))) {
				XmppChatActivity.this.mHandler
						.post(new Runnable() {

							public void run() {

								XmppChatActivity.this.mContact
										.setStatus(presence.getStatus()); 
								XmppChatActivity.this.mContact
										.setMsgState(presence.getStatusText());														
								updatePresenceIcon();

								
							}
						});
			}
		}
	}
	private class OnMessageListener extends IMessageListener.Stub {

		// 当消息到后
		public void processMessage(IChat chat, Message msg)
				throws RemoteException {
			// Bare form of the sender, so messages from any of the contact's resources are
			// accepted.
			String fromBareJid = StringUtils.parseBareAddress(msg.getFrom());

			if (XmppChatActivity.this.mContact.getJID().equals(fromBareJid)) {

				XmppChatActivity.this.mHandler
						.post(new Runnable() {

							public void run() {
								// 类型为 400 的消息直接显示
								if (msg.getType() == 400) {
									mListMessages.add(msg);
 									mAdapter.notifyDataSetChanged();
								} else if (msg.getBody() != null) {
									if (msg.getBody() != null) {
										mListMessages.add(msg);
									}
									mAdapter.notifyDataSetChanged();
								}
							}
						});
			}
		}

		public void stateChanged(IChat chat) throws RemoteException {
			// The state is read on the calling thread, so the posted runnable makes no remote
			// call.
			final String state = chat.getState();

			XmppChatActivity.this.mHandler
					.post(new Runnable() {

						public void run() {

							if ("active".equals(state)) {
								String msg = getString(R.string.chat_state_active);
							} else if ("composing".equals(state)) {
								String msg = getString(R.string.chat_state_composing);
							} else if ("gone".equals(state)) {
								String msg = getString(R.string.chat_state_gone);
							} else if ("inactive".equals(state)) {
								String msg = getString(R.string.chat_state_inactive);
							} else if ("paused".equals(state)) {
								String msg = getString(R.string.chat_state_active);
							}
						}
					});
		}
	}

	/**
	 * 在本界面中初始化 Xmpp 链接
	 */
	private class XmppServiceConnection implements ServiceConnection {

		/**
		 * Order matters: roster and its listener, chat manager and its listener, then
		 * changeCurrentChat. Only after that is a pending picture sent, once mChat and mContact
		 * are set.
		 */
		public void onServiceConnected(ComponentName name, IBinder service) {
			XmppChatActivity.this.mXmppFacade = IXmppFacade.Stub.asInterface(service);

			try {
				XmppChatActivity.this.mRoster = XmppChatActivity.this.mXmppFacade.getRoster();

				if (XmppChatActivity.this.mRoster != null) {
					// 注册好友信息
					if (XmppChatActivity.this.mRoster != null) {
						XmppChatActivity.this.mRoster
								.addRosterListener(XmppChatActivity.this.mRosterListener);
					}

					XmppChatActivity.this.mChatManager = XmppChatActivity.this.mXmppFacade
							.getChatManager();

					if (XmppChatActivity.this.mChatManager != null) {
						XmppChatActivity.this.mChatManager
								.addChatCreationListener(XmppChatActivity.this.mChatManagerListener);

						XmppChatActivity.this
								.changeCurrentChat(XmppChatActivity.this.mContact);
						if (mPendingImage != null) {
							// Cleared before sending so the picture goes out only once.
							String[] image = mPendingImage;
							mPendingImage = null;
							sendImageMessage(image[0], image[1]);
						}

					}

				}

			} catch (RemoteException e) {
				Loger.e(TAG, e.getMessage());
			}
		}

		/**
		 * Listener removal can fail once the service is gone; such a RemoteException is only
		 * logged.
		 */
		public void onServiceDisconnected(ComponentName name) {
			XmppChatActivity.this.mXmppFacade = null;
			try {
				if (XmppChatActivity.this.mRoster != null) {
					XmppChatActivity.this.mRoster
							.removeRosterListener(XmppChatActivity.this.mRosterListener);
				}
				if (XmppChatActivity.this.mChatManager != null) {
					XmppChatActivity.this.mChatManager
							.removeChatCreationListener(XmppChatActivity.this.mChatManagerListener);
				}
			} catch (RemoteException e) {
				Loger.e(TAG, e.getMessage());
			}
		}
	}

	/**
	 *
	 * @param <T>	传入的对象（Message）
	 *            根据对象中的时间进行排序
	 */
	public static final class ComparatorMessageListByTime<T> implements Comparator<T> {

		/**
		 * Returns -1 when the first timestamp is earlier, 1 when it is later, and 0 when they are
		 * equal. Both elements must be Message objects with a non-null timestamp.
		 */
		public int compare(T object1, T object2)
		{
			return ((Message) object1).getTimestamp().before(
					((Message) object2).getTimestamp()) ? -1
					: ((Message) object1).getTimestamp().after(((Message) object2).getTimestamp()) ? 1 : 0;

		}
	}

	/**
	 * Rebuilds typed messages from stored bodies. A body containing "<audio" becomes an
	 * AudioMessage, one containing "<image" becomes an ImageMessage, each with the src attribute
	 * as its file name; anything else is listed as it is. The body must be non-null. The audio
	 * copy sets the message status, while the image copy sets status and subject.
	 */
	private void paseMessage(Message msg)
	{
		String body = msg.getBody();
		// <audio
		if(body.indexOf("<audio") != -1)
		{
			AudioMessage avMessage = new AudioMessage(msg.getTo(), msg.getType());
			Node rootNode = DomXmlUtil.paseXml(msg.getBody());
			avMessage.setFrom(StringUtils.parseBareAddress(msg.getFrom()));
			avMessage.setBody(msg.getBody());
			avMessage.setMessageStatus(msg.getStatus());
			avMessage.setTimestamp(msg.getTimestamp());
			avMessage.setFileName(DomXmlUtil.getAttributes(rootNode, "src"));
			mListMessages.add(avMessage);
		}
		// image
		else if(body.indexOf("<image") != -1)
		{
			ImageMessage imgMessage = new ImageMessage(msg.getTo(), msg.getType());
			Node rootNode = DomXmlUtil.paseXml(msg.getBody());
			imgMessage.setFrom(StringUtils.parseBareAddress(msg.getFrom()));
			imgMessage.setBody(msg.getBody());
			imgMessage.setStatus(msg.getStatus());
			imgMessage.setSubject(msg.getSubject());
			imgMessage.setTimestamp(msg.getTimestamp());
			imgMessage.setFileName(DomXmlUtil.getAttributes(rootNode, "src"));
			mListMessages.add(imgMessage);
		}
		else
		{
			mListMessages.add(msg);
		}



	}

	/**
	 * 头像加载完成后的回调，显示图片
	 */
	private class CallBack implements ProfileImageCacheCallback
	{
		/**
		 * Profile image cache callback that shows the loaded bitmap in the friend's head image.
		 */
		public void refresh(String url, Bitmap bitmap)
		{
			mHeadImg.setImageBitmap(bitmap);
		}

	}
}
