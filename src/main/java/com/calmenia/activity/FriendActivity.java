/*
 * Shows one friend's profile and their posts, and lets the signed-in user follow, unfollow, or
 * open a chat with that friend. onResume reads the friend or JID from the intent and resets the
 * per-friend flags when the person changed. It then loads cached posts through LocalDataTask, and
 * that task's completion starts the network refresh. When the XMPP service connects, the activity
 * registers a roster listener for presence and subscription changes and fetches fresh friend info
 * through GetDataTask. Completion of GetDataTask reverse-geocodes the friend's coordinates through
 * the Baidu search listener. onPause undoes the map setup, the listener registration and any
 * running tasks.
 */
package com.calmenia.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPoiInfo;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.calmenia.IKnow;
import com.calmenia.R;
import com.calmenia.User;
import com.calmenia.data.QingBo;
import com.calmenia.http.HttpException;
import com.calmenia.task.CommonTask;
import com.calmenia.task.GenericTask;
import com.calmenia.task.TaskAdapter;
import com.calmenia.task.TaskListener;
import com.calmenia.task.TaskParams;
import com.calmenia.task.TaskResult;
import com.calmenia.ui.model.QingBoAdapter;
import com.calmenia.util.Loger;
import com.calmenia.util.StringUtil;
import com.calmenia.view.widget.MyListView;
import com.calmenia.xmpp.service.Contact;
import com.calmenia.xmpp.service.Friend;
import com.calmenia.xmpp.service.PresenceAdapter;
import com.calmenia.xmpp.service.aidl.IBeemRosterListener;
import com.calmenia.xmpp.service.aidl.IRoster;
import com.mobclick.android.MobclickAgent;

import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

public class FriendActivity extends BaseXmppActivity {
	private final String TAG = "FriendActivity";
	private ImageView mImageHead;
	private TextView mNameTextView;
	private TextView mSignatureTextView;
	private TextView mAddressTextView;
	private TextView mSexTextView;
	private Button mMsgButton;
	private Button mActionButton;
	private Button mBackButton;
	private Button mToolBarActionButton;
	private RelativeLayout mStatusImg;
	private ProgressBar pb;
	//更多按钮
	private Button mGetMoreButton;

	private Friend mFriend;
	private Contact mContact;
	private GetDataTask mTask;
	private FriendActivity mContext;
	private ProgressDialog dialog;
	private View mListHeaderView;
	private View mListViewFooter;

	protected MyListView mListView;
	protected QingBoAdapter mAdapter;
	private String mFriendID;

	protected CommonTask.QingboTask mQingboTask;
	private MySearchListener mMySearchListener;

	/**
	 * A single final instance, so the object given to addRosterListener is the same one removed in
	 * onPause.
	 */
	private final IKnowRosterListener mRosterListener = new IKnowRosterListener();
	/**
	 * Created on the UI thread; roster callbacks arrive on binder threads and post their UI work
	 * here.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Becomes true once the cached posts have been shown; onResume clears it when a different
	 * friend is loaded, so the cache is read again.
	 */
	boolean mGetLocalOnce;

	/**
	 * Codes passed to GetDataTask under the "code" key and read back in getDataFinished to choose
	 * the toast and follow-up.
	 */
	private final int ACTION_ADD_FRIEND = 1;
	private final int ACTION_REMOVE_FRIEND = 2;
	private final int ACTION_GET_FRIEND_INFO = 3;

	private IRoster mIRoster;
	private User mUser;

	private BMapManager mBMapManager = null;
	private MKSearch mMKSearcher = null;
	/**
	 * Set only after a successful friend-info fetch, so later service reconnects do not fetch
	 * again for the same friend.
	 */
	private boolean mGetFriendOnce;
	protected LocalDataTask mLocalDataTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.friend);
		mContext = this;
		mUser = IKnow.mIKnowDataBase.getUser();
		mListView = (MyListView) findViewById(R.id.qingbo_list);
		mListView.setOnItemClickListener(listItemClickListener);
		mListView.setOnScrollListener(ListViewOnScrollListener);

		// The footer is added before initView calls setAdapter, because older Android versions
		// reject header or footer views added after the adapter.
		setupListViewFooter();
		mAdapter = new QingBoAdapter(FriendActivity.this, getLayoutInflater());
		mAdapter.setHeadImageClickAble(false);
		initView();
	}

	public void initBaiduMap() {
		// Built again on every onResume and destroyed in onPause, so a reverse-geocode result only
		// arrives while the activity is in the foreground.
		mBMapManager = new BMapManager(this);
		mBMapManager.init(mContext.getString(R.string.baidu_map_key), null);

		mMKSearcher = new MKSearch();

		mBMapManager.start();

		mMySearchListener = new MySearchListener();
		mMKSearcher.init(mBMapManager, mMySearchListener);
	}

	public void releaseBaiduMap() {
		if (mBMapManager != null) {
			// The search is re-initialised with a null listener before the manager is destroyed,
			// so no late result reaches MySearchListener.
			mMKSearcher.init(mBMapManager, null);
			mBMapManager.destroy();
			mBMapManager = null;
			mMKSearcher = null;
		}
	}

	private void getLocalData() {
		// Runs only when this friend's cache has not been read and no earlier local load is still
		// running.
		if (!mGetLocalOnce
				&& (mLocalDataTask == null || mLocalDataTask.getStatus() != AsyncTask.Status.RUNNING)) {
			// 加载本地数据
			mLocalDataTask = new LocalDataTask();
			mLocalDataTask.setListener(mTaskListener);
			mLocalDataTask.execute();
		}
	}

	private void getFriendData() {
		// Skipped once the info has been fetched; when offline it only shows a toast and leaves
		// the flag unset, so the next connection retries.
		if (!mGetFriendOnce) {
			IKnow app = (IKnow) getApplication();
			if (!app.isConnected()) {
				Toast.makeText(this,
						FriendActivity.this
								.getString(R.string.contact_status_msg_offline),
						Toast.LENGTH_SHORT).show();
			} else {
				// 网络获取用户信息
				startTask(ACTION_GET_FRIEND_INFO);
			}
		}
	}

	private void initView() {
		// List view
		// 初始化contact view
		mListHeaderView = getLayoutInflater().inflate(
				R.layout.friend_head_view, null);

		mNameTextView = (TextView) mListHeaderView
				.findViewById(R.id.textView_friends_name);
		mSignatureTextView = (TextView) mListHeaderView
				.findViewById(R.id.textView_signature);
		mAddressTextView = (TextView) mListHeaderView
				.findViewById(R.id.button_recent_postion);
		mAddressTextView.setOnClickListener(MapLayoutClickListener);
		mSexTextView = (TextView) mListHeaderView.findViewById(R.id.textView_sex);
		// 发送消息按钮
		mMsgButton = (Button) this.findViewById(R.id.button_send_message);
		mMsgButton.setOnClickListener(MessageLayoutClickListener);
		
		mBackButton = (Button) this.findViewById(R.id.button_back);
		mBackButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FriendActivity.this.finish();
			}
		});

		mToolBarActionButton = (Button) this.findViewById(R.id.button_action);
		mToolBarActionButton.setVisibility(View.VISIBLE);
		mToolBarActionButton.setText("刷新");
		mToolBarActionButton.setOnClickListener(refreshListener);
		pb = (ProgressBar) this.findViewById(R.id.progressBar);

		mActionButton = (Button) mListHeaderView.findViewById(R.id.button_add);
		mActionButton.setOnClickListener(SubscribeActionButtonClickListener);
		mStatusImg = (RelativeLayout) mListHeaderView
				.findViewById(R.id.layout_head_staus);
		mImageHead = (ImageView) mListHeaderView
				.findViewById(R.id.imageView_friends_head);

		// The header takes list position 0, which shifts every post position by one (see
		// listItemClickListener).
		mListView.addHeaderView(mListHeaderView);
		mListView.setAdapter(mAdapter);
	}

	private void setupListViewFooter() {
        mListViewFooter = getLayoutInflater().inflate(R.layout.new_list_footer, null);
        mGetMoreButton = (Button) mListViewFooter.findViewById(R.id.nead_more_button);
        mGetMoreButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doNeedMore();
			}
		});
        mListView.addFooterView(mListViewFooter);
        // The footer stays hidden until a load returns at least one post.
        mListViewFooter.setVisibility(View.GONE);
    }

	private void initViewData() {
		mNameTextView.setText(mFriend.getName());
		mSignatureTextView.setText(mFriend.getTags());
		if (!StringUtil.isEmpty(mFriend.getImageUrl())) {
			IKnow.mProfileImageCacheManager.displayProfileBimap(mImageHead, mFriend.getImageUrl());
		} else {
			mImageHead.setImageResource(R.drawable.default_head);
		}
		
		// A null gender or "2" shows the private label, "0" shows female and "1" shows male; any
		// other value keeps the previous text.
		if (mFriend.getGender() == null) {
			mSexTextView.setText("保密");
		} else {
			if (mFriend.getGender().equalsIgnoreCase("0")) {
				mSexTextView.setText("女");
			}
			if (mFriend.getGender().equalsIgnoreCase("1")) {
				mSexTextView.setText("男");
			}
			if (mFriend.getGender().equalsIgnoreCase("2")) {
				mSexTextView.setText("保密");
			}
		}
	}

	private void doNeedMore() {
        // Shares mQingboTask with getData, so a running refresh also blocks paging, and the
        // reverse.
        if (mQingboTask != null
                && mQingboTask.getStatus() == AsyncTask.Status.RUNNING) {
            // 轻薄列表正在加载...
            return;
        }
        mGetMoreButton.setText("正在载入数据...");
        mQingboTask = new CommonTask.QingboTask();
        mQingboTask.setListener(mGetMoreListener);
        mQingboTask.setAdapter(mAdapter);
        // 加载参数
        TaskParams p = new TaskParams();
        p.put("create_user", StringUtils.parseName(mFriendID));
        // The offset is the number of posts already shown. With 20 rows loaded, this asks for
        // posts 20 to 39, which mGetMoreListener appends at the foot.
        p.put("offset", mAdapter.getCount());
        p.put("length", 20);
        mQingboTask.execute(p);
    }

	/**
	 * 数据加载完毕后的提示
	 * 
	 * @param ncount
	 */
	private void showNewQingboTips(int ncount) {
		// Only an empty result produces a toast; a non-empty batch is shown silently.
		if (ncount == 0) {
			Toast.makeText(this, "没有新内容，先逛逛其他的吧", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Always requests the first page, offset 0 and length 20; mTaskListener replaces the shown
	 * rows with it.
	 */
	private void getData() {
		if (mQingboTask == null || (mQingboTask.getStatus() != AsyncTask.Status.RUNNING)) {
			mQingboTask = new CommonTask.QingboTask();
			mQingboTask.setListener(mTaskListener);
			mQingboTask.setAdapter(mAdapter);
			// 加载参数
			TaskParams p = new TaskParams();
			p.put("create_user", StringUtils.parseName(mFriendID));
			p.put("offset", 0);
			p.put("length", 20);
			mQingboTask.execute(p);
		}
	}

	private void startRegisterActivity() {
		Intent itent = new Intent(mContext, LoginActivity.class);
		mContext.startActivity(itent);
	}

	private void startTask(int code) {
		// Only one GetDataTask runs at a time; a request made while one is running is dropped
		// without notice.
		if (mTask == null || mTask.getStatus() != AsyncTask.Status.RUNNING) {
			TaskParams param = new TaskParams();
			param.put("code", code);

			mTask = new GetDataTask();
			mTask.setListener(mTaskListener);
			mTask.execute(param);
		}
	}

	private void initButtonText() {
		// Modes 1 and 3 from the local roster table count as already following; every other value
		// offers to follow.
		int type = IKnow.mIKnowDataBase.geteRosterItemSubscribeMode(mFriendID);
		if (type == 3 || type == 1) {
			mActionButton.setText("取消关注");
			mActionButton.setBackgroundResource(R.drawable.cancel_follow);
		} else {
			mActionButton.setText("添加关注");
			mActionButton.setBackgroundResource(R.drawable.add_follow);
		}
	}

	private void updatePresenceIcon() {
		// The available icon needs both mode 3 and a status of 500; anything else shows offline.
		if (IKnow.mIKnowDataBase.geteRosterItemSubscribeMode(mContact.getJID()) == 3) {
			if (mContact.getStatus() == 500) {
				mStatusImg.setBackgroundResource(R.drawable.status_available);
			} else {
				mStatusImg.setBackgroundResource(R.drawable.status_offline);
			}
		} else {
			mStatusImg.setBackgroundResource(R.drawable.status_offline);
		}
	}

	private OnClickListener SubscribeActionButtonClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// A user who has not registered is sent to LoginActivity instead of changing the
			// subscription.
			if (mUser == null) {
				// 没注册先去注册
				startRegisterActivity();
			} else {
				IKnow app = (IKnow) getApplication();
				if (!app.isConnected()) {
					Toast.makeText(FriendActivity.this,
							FriendActivity.this
									.getString(R.string.contact_status_msg_offline),
							Toast.LENGTH_SHORT).show();
				} else {
					// Uses the same mode test as initButtonText, so the action taken matches the
					// label the user saw.
					int type = IKnow.mIKnowDataBase
							.geteRosterItemSubscribeMode(mFriendID);
					if (type == 3 || type == 1) {
						startTask(ACTION_REMOVE_FRIEND);
					} else {
						startTask(ACTION_ADD_FRIEND);
					}
				}
			}
		}
	};

	private OnItemClickListener listItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Subtracting one skips the header. For example, a tap on the first post arrives as
			// position 1 and reads item 0.
			QingBo qingbo = mAdapter.getItem(position - 1);
			if (qingbo != null) {
				Intent itent = new Intent(FriendActivity.this, PageActivity.class);
				itent.putExtra("item", qingbo);
				startActivity(itent);
			}
		}

	};

	private AbsListView.OnScrollListener ListViewOnScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

			// Scroll states are passed to the adapter; its scrolling flag is set during touch
			// scroll and fling, and scrollIdle runs when the list stops.
			switch (scrollState) {
			case OnScrollListener.SCROLL_STATE_IDLE:
				mAdapter.scrollIdle(view);
				break;
			case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				mAdapter.setScrolling(true);
				break;
			case OnScrollListener.SCROLL_STATE_FLING:
				mAdapter.setScrolling(true);
				break;
			}
		}

		@Override
		public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {

		}
	};

	private OnClickListener refreshListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			getData();
		}
	};

	private OnClickListener MessageLayoutClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Without a registered user the chat is not opened.
			if (mUser == null) {
				// 没注册先去注册
				startRegisterActivity();
			} else {
				Intent intent = new Intent(FriendActivity.this, XmppChatActivity.class);
				intent.putExtra("friend_jid", mFriendID);
				Contact contact = new Contact(mFriendID);
				intent.putExtra("contact", contact);
				// The chat screen receives the JID, a new Contact for it and a display name; the
				// anonymous label is used when no friend info has loaded.
				if (mFriend == null) {
					intent.putExtra("name", "匿名");
				} else {
					intent.putExtra("name", mFriend.getName());
				}
				startActivity(intent);
			}
		}
	};

	private OnClickListener MapLayoutClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Only reacts when a loaded friend has both coordinates at zero; otherwise the click
			// does nothing.
			if (mFriend != null && mFriend.getLatitude() == 0 && mFriend.getLongitude() == 0) {
				Toast.makeText(mContext, "该用户没有分享过位置", Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent lets onResume, which reads getIntent, see the newly
		// requested friend.
		setIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			initBaiduMap();
			// Compares the incoming friend, or failing that the incoming JID, with the current
			// one; a different ID clears mGetFriendOnce so info and posts are loaded again.
			Intent mIntent = FriendActivity.this.getIntent();
			Friend tmpFriend = (Friend) mIntent.getParcelableExtra("friend");
			String tmpJid = mIntent.getStringExtra("friendID");
			if (tmpFriend != null && mFriend != null) {
				if (!tmpFriend.getID().equals(mFriend.getID())) {
					mGetFriendOnce = false;
				}
			} else if (tmpJid != null && mFriendID != null && !tmpJid.equals(mFriendID)) {
				mGetFriendOnce = false;
			}
			// A friend fetched for the same ID stays when the intent carries only the ID.
			if (tmpFriend != null || !mGetFriendOnce) {
				mFriend = tmpFriend;
			}
			// mFriendID follows the friend object when there is one, otherwise the raw JID from
			// the intent.
			if (mFriend != null) {
				mFriendID = mFriend.getID();
			} else {
				mFriendID = tmpJid;
			}

			String jid;
			if (mFriend != null) {
				jid = mFriend.getID();
			} else {
				jid = mFriendID;
			}
			// On the user's own profile the message and follow buttons are hidden; the UID is
			// compared without case to the local part of the JID.
			if (mUser != null && mUser.getUID().equalsIgnoreCase(StringUtils.parseName(jid))) {
				mMsgButton.setVisibility(View.GONE);
				mActionButton.setVisibility(View.GONE);
			}
			if (mFriend != null) {
				initViewData();
				initButtonText();
			}

			// For a new friend the old posts are cleared, the footer is hidden and the cache read
			// is re-enabled before getLocalData runs.
			if (!mGetFriendOnce) {
				// 清空列表
				mAdapter.clearQingBoList();
				mAdapter.notifyDataSetChanged();
				mGetLocalOnce = false;
				mListViewFooter.setVisibility(View.GONE);
			}

			getLocalData();
		} catch (Exception e) {
			Loger.e(TAG, e.getMessage());
		}
	}

	@Override
	protected void onXmppServiceConnectionConnected() {
		try {
			// Registers for roster events, looks up this friend's contact, and posts the presence
			// icon update to the UI thread before fetching friend info.
			mIRoster = mXmppFacade.getRoster();
			if (mIRoster != null) {
				mIRoster.addRosterListener(mRosterListener);
				mContact = mIRoster.getContact(mFriendID);
				if (mContact != null) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							updatePresenceIcon();
						}
					});
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		getFriendData();
	}

	@Override
	protected void onXmppServiceDisConnectionConnected() {
	}

	@Override
	protected void onPause() {
		// Map release, listener removal and task cancel undo what onResume and the service
		// connection set up.
		releaseBaiduMap();
		if (mIRoster != null) {
			try {
				mIRoster.removeRosterListener(mRosterListener);
			} catch (RemoteException e) {
				Loger.e(TAG, e.getMessage());
				e.printStackTrace();
			}
		}
		cancelTask();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// mAdapter becomes null here, which is why the task listeners test it before touching the
		// list.
		mFriend = null;
		mAdapter.clearQingBoList();
		mAdapter = null;
		super.onDestroy();
	}

	private void cancelTask() {
		if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
			mTask.cancel(true);
		}
		if (mQingboTask != null && mQingboTask.getStatus() == AsyncTask.Status.RUNNING) {
			mQingboTask.cancel(true);
		}
	}

	/**
	 * Runs on the UI thread after a successful GetDataTask; the action code read from mTask picks
	 * the toast or the header refresh.
	 */
	private void getDataFinished() {
		if (dialog != null) {
			dialog.dismiss();
		}
		// 得到是添加还是删除
		if (mTask.getActionCode() == ACTION_ADD_FRIEND) {
			Toast.makeText(mContext, "添加关注成功", Toast.LENGTH_SHORT).show();
		}
		if (mTask.getActionCode() == ACTION_REMOVE_FRIEND) {
			Toast.makeText(mContext, "取消关注成功", Toast.LENGTH_SHORT).show();
		}
		if (mTask.getActionCode() == ACTION_GET_FRIEND_INFO) {
			// The flag is set only on success, so a failed fetch is retried on the next service
			// connection.
			mGetFriendOnce = true;
			initViewData();
		}

		// Refreshed after every action, since adding or removing may have changed the subscription
		// mode.
		initButtonText();
	}

	private void getDataFailure(String msg) {
		if (dialog != null) {
			dialog.dismiss();
		}
		Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
	}

	public class MySearchListener implements MKSearchListener {
		@Override
		public void onGetAddrResult(MKAddrInfo result, int iError) {
			// Results are ignored when no friend is loaded. The first POI is used only when the
			// list holds more than one entry; otherwise the plain address string is used.
			if (result != null && mFriend != null) {
				String strAddr;
				if (result.poiList != null && result.poiList.size() > 1) {
					MKPoiInfo poiInfo = result.poiList.get(0);
					strAddr = String.format("%s%s%s附近", poiInfo.city, poiInfo.name,
							poiInfo.address);
					mAddressTextView.setText(strAddr);
				} else {
					strAddr = result.strAddr;
				}
				// An empty address becomes the "no location" text. The chosen text is also stored
				// on the friend object.
				if (StringUtil.isEmpty(strAddr)) {
					strAddr = "没有位置信息";
				}
				mAddressTextView.setText(strAddr);
				mFriend.setPoision(strAddr);
			}
		}

		@Override
		public void onGetPoiResult(MKPoiResult result, int type, int iError) {
		}

		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult result, int iError) {
		}

		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult result, int iError) {
		}

		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult result, int iError) {
		}
	}

	/**
	 * Called from roster callbacks on binder threads, so the button update is posted to the UI
	 * thread.
	 */
	private void updateActionButton() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				initButtonText();
			}
		});
	}

	private class IKnowRosterListener extends IBeemRosterListener.Stub {
		@Override
		public void onEntriesAdded(List<String> addresses)
				throws RemoteException {
		}

		@Override
		public void onEntriesUpdated(List<String> addresses)
				throws RemoteException {
			updateActionButton();
		}

		@Override
		public void onEntriesDeleted(List<String> addresses)
				throws RemoteException {

		}

		@Override
		public void onPresenceChanged(final PresenceAdapter presence)
				throws RemoteException {
			// The sender is reduced to its bare address, so presence from any resource of this
			// friend's JID matches.
			if (mContact != null && mContact.getJID().equals(
					StringUtils.parseBareAddress(presence.getFrom()))) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mContact.setStatus(presence.getStatus());
						mContact.setMsgState(presence.getStatusText());
						updatePresenceIcon();
					}
				});
			}
			
		}
	}

	/**
	 * Runs on GetDataTask's background thread. Mode 2 follows the friend and every other mode adds
	 * a full contact; the result is true only when the roster returns a contact.
	 */
	private boolean addXmppRoster() {
		boolean bOK = false;
		try {
			if (mIRoster == null) {
				return bOK;
			}

			String friendName = "匿名";
			if (mFriend != null) {
				friendName = mFriend.getName();
			}

			if (IKnow.mIKnowDataBase.geteRosterItemSubscribeMode(mFriendID) == 2) {
				//关注
				mContact = mIRoster.followFriend(mFriendID, friendName);
			} else {
				//添加好友
				mContact = mIRoster.addContact(mFriendID, friendName, null);
			}
			if (mContact == null) {
				Loger.e("addXmppRoster", "addXmppRoster error!!");
			} else {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						updatePresenceIcon();
					}
				});
				bOK = true;
			}
			// The analytics event is logged whether or not a contact came back, but not when a
			// RemoteException is thrown.
			MobclickAgent.onEvent(mContext, "add_follow", friendName);
		} catch (RemoteException e) {
			Loger.e("addXmppRoster", "addXmppRoster error!!--" + e.getMessage());
			e.printStackTrace();
		}

		return bOK;
	}

	/**
	 * Mode 1 deletes the stored contact and every other mode cancels the follow; the result is
	 * true whenever a roster exists and no RemoteException occurs.
	 */
	private boolean deleteXmppRoster() {
		boolean bOK = false;
		try {
			if (mIRoster != null) {
				if (IKnow.mIKnowDataBase.geteRosterItemSubscribeMode(mFriendID) == 1) {
					//删除好友
					mIRoster.deleteContact(mContact);
				} else {
					//取消关注
					mIRoster.cancelFollow(mFriendID);
				}

				bOK = true;
			}
		} catch (RemoteException e) {
			Loger.e("deleteXmppRoster", "deleteXmppRoster error!!--" + e.getMessage());
			e.printStackTrace();
		}
		return bOK;
	}

	/**
	 * Keeps the action code so onPostExecute can tell which request ran, and the failure text that
	 * getDataFailure shows.
	 */
	private class GetDataTask extends GenericTask {
		private String msg = null;
		private int mActionCode = 0;

		public String getMsg() {
			return msg;
		}

		public int getActionCode() {
			return mActionCode;
		}

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			try {
				mActionCode = params[0].getInt("code");
				if (ACTION_GET_FRIEND_INFO == mActionCode) {
					String jid;
					if (mFriend != null) {
						jid = mFriend.getID();
					} else {
						jid = mFriendID;
					}

					// Fails with the timeout message when the service, connection or user object
					// is missing, or when authentication does not succeed.
					if (mXmppFacade == null
							|| mXmppFacade.createConnection() == null
							|| mXmppFacade.createConnection().getIKnowUser() == null
							|| !mXmppFacade.createConnection()
									.authenticatContentUser()) {
						msg = "网络超时，稍后再试";
						return TaskResult.FAILED;
					}

					Friend tmpFriend = mXmppFacade.createConnection()
							.getIKnowUser()
							.getUserInfo(StringUtils.parseName(jid));
					if (tmpFriend == null) {
						msg = "网络超时，稍后再试";
						return TaskResult.FAILED;
					}
					// The fetched friend replaces mFriend, and the local row is replaced by a
					// delete followed by an add.
					mFriend = tmpFriend;
					IKnow.mIKnowDataBase.deleteFriend(mFriend.getID());
					IKnow.mIKnowDataBase.addFriend(mFriend);
				} else if (ACTION_ADD_FRIEND == mActionCode) {
					// 添加关注
					if (!addXmppRoster()) {
						msg = "网络超时，稍后再试";
						return TaskResult.FAILED;
					}

				} else if (ACTION_REMOVE_FRIEND == mActionCode) {

					// 取消关注
					if (!deleteXmppRoster()) {
						msg = "网络超时，稍后再试";
						return TaskResult.FAILED;

					}

				}
				return TaskResult.OK;

			} catch (HttpException e) {
				Loger.e("GetDataTask", e.getMessage());
				e.printStackTrace();
			} catch (RemoteException e) {
				Loger.e("GetDataTask", e.getMessage());
				e.printStackTrace();
			}
			return TaskResult.FAILED;
		}
	}

	/**
	 * Paging listener: a returned batch is appended at the foot, and when the task ends the button
	 * label and list are restored.
	 */
	protected TaskListener mGetMoreListener = new TaskAdapter() {

        @Override
        public String getName() {
            return "getMore";
        }

        @Override
        public void onProgressUpdate(GenericTask task, Object param) {
            try {
                if (task instanceof CommonTask.QingboTask) {
                	List<QingBo> qingboList = (List<QingBo>) param;
                    mAdapter.addQingboAtFoot(qingboList);
                    showNewQingboTips(qingboList.size());
                }
    		} catch (Exception e) {
                Loger.e("FriendActivity",e.getMessage());
                // 忽略错误的内容
            }
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            super.onPostExecute(task, result);
            mGetMoreButton.setText("更多");
            mAdapter.notifyDataSetChanged();
        }
    };

	/**
	 * Shared by LocalDataTask, the first-page QingboTask and GetDataTask, and branches on the task
	 * type. Each start shows the progress bar in place of the refresh button.
	 */
	protected TaskListener mTaskListener = new TaskAdapter() {
		@Override
		public String getName() {
			return "GetDataTask";
		}

		@Override
		public void onPreExecute(GenericTask task) {
			pb.setVisibility(View.VISIBLE);
			mToolBarActionButton.setVisibility(View.GONE);
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			// The end of the cache load chains into the network refresh, so cached posts appear
			// first and are then replaced.
			if (task instanceof LocalDataTask) {
				pb.setVisibility(View.GONE);
				mToolBarActionButton.setVisibility(View.VISIBLE);
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
					mGetLocalOnce = true;
					//开始网络刷新
					getData();
				}
			} else if (task instanceof CommonTask.QingboTask) {
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
					pb.setVisibility(View.GONE);
					mToolBarActionButton.setVisibility(View.VISIBLE);
				}
			} else if (task instanceof GetDataTask) {
				pb.setVisibility(View.GONE);
				mToolBarActionButton.setVisibility(View.VISIBLE);
				if (result == TaskResult.OK) {

					getDataFinished();

				} else {
					getDataFailure(mTask.getMsg());
				}
				
				//获取位置信息
				if (mFriend != null && mMKSearcher != null) {
					// Runs after every friend-info task, success or failure. Degrees are scaled to
					// integer microdegrees, so 39.9 becomes 39900000.
					mMKSearcher.reverseGeocode(new GeoPoint((int)(mFriend.getLatitude() * 1E6),
									(int)(mFriend.getLongitude() * 1E6)));
				}

			}
		}

		@Override
		public void onProgressUpdate(GenericTask task, Object param) {
			if (mAdapter != null) {
				// Cached posts are put at the head, and any non-empty batch reveals the "more"
				// footer.
				if (task instanceof LocalDataTask) {
					List<QingBo> qingboList = (List<QingBo>) param;
					if (qingboList != null && qingboList.size() > 0) {
						mListViewFooter.setVisibility(View.VISIBLE);
					}
					mAdapter.addQingboAtHead(qingboList);
				} else if (task instanceof CommonTask.QingboTask) {
					List<QingBo> qingboList = (List<QingBo>) param;
					if (qingboList != null && qingboList.size() > 0) {
						mListViewFooter.setVisibility(View.VISIBLE);
					}
					// The fresh first page replaces the rows shown.
					mAdapter.clearQingboList(0, mAdapter.getCount());
					mAdapter.addQingboAtHead(qingboList);
					showNewQingboTips(qingboList.size());
				}
			}
		}

		@Override
		public void onCancelled(GenericTask task) {
		}
	};

	/**
	 * Reads up to 20 cached posts for the local part of mFriendID and hands them over through
	 * progress.
	 */
	private class LocalDataTask extends GenericTask {

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {

			try {
				// 获取离线数据
				List<QingBo> qingboList = IKnow.mApi
						.getQingboListByRosterIDLocal(
								StringUtils.parseName(mFriendID), 0, 20);

				publishProgress(qingboList);
			} catch (HttpException e) {
				Loger.e(TAG, e.getMessage());
				e.printStackTrace();
			}

			// Returns OK even after an HttpException, so the chained network refresh still starts.
			return TaskResult.OK;
		}

	}
}
