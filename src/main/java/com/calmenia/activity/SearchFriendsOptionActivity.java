/*
 * Offers three ways to find people (by location, by nickname, or browsing online users) above a
 * list of recommended friends. When onResume binds the XMPP service and the connection arrives, a
 * background FriendTask fetches recommended user ids. It resolves each one locally or through the
 * service and appends it to the shared mFriendList, which the task listener then hands to the
 * adapter. Location search starts the Baidu map manager, and its first non-null fix opens
 * NearByListActivity with coordinates. resetLBS releases the map again in onPause and onDestroy.
 */
package com.calmenia.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKLocationManager;
import com.calmenia.IKnow;
import com.calmenia.R;
import com.calmenia.task.GenericTask;
import com.calmenia.task.TaskAdapter;
import com.calmenia.task.TaskListener;
import com.calmenia.task.TaskParams;
import com.calmenia.task.TaskResult;
import com.calmenia.ui.model.FriendAdapter;
import com.calmenia.util.Loger;
import com.calmenia.view.widget.MyListView;
import com.calmenia.xmpp.service.Friend;
import com.calmenia.xmpp.service.XmppBroadcastReceiver;
import com.calmenia.xmpp.service.aidl.IXmppFacade;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

public class SearchFriendsOptionActivity extends Activity {

	private final String TAG = "SearchFriendsOptionActivity";
	public static final int ACTION_QUERY_BY_NAME = 11;
	private static final int ACTION_QUERY_BY_LBS = 12;
	private Button mBackButton;
	private View mListViewHeader;
	private View mListViewFooter;
	private LinearLayout mLbsLayout;
	private LinearLayout mNickNameLayout;
	private LinearLayout mOnlineLayout;
	private RelativeLayout mLoadingBar;
	private IXmppFacade mXmppFacade;
	/**
	 * Records whether bindService succeeded, so onPause unbinds only a connection that was
	 * actually made and onResume does not bind twice.
	 */
	private boolean mBinded;
	private MyListView mList;
	private IKnow mApp;
	private FriendAdapter mAdapter;
	private List<Friend> mFriendList;
	private FriendTask mFriendTask;
	private BaiduLocationLisenter mLocationLisener;
	private BMapManager mBMapManager = null;
	private MKLocationManager mLocationManager;
	private Location mMyLocation;
	private ProgressDialog mProgressDialog;
	/**
	 * True from a location-search click until resetLBS runs; it blocks a second map start and
	 * tells resetLBS whether there is a map to release.
	 */
	private boolean mIsLbsSerch;

	private static final Intent SERVICE_INTENT = new Intent();
	static {
		// Explicit component, so the bind reaches the XMPP service class in the com.calmenia
		// package rather than relying on intent resolution.
		SERVICE_INTENT.setComponent(new ComponentName("com.calmenia",
				"com.calmenia.xmpp.service.IKnowXmppService"));
	}

	private final ServiceConnection mServConn = new XmppServiceConnection();
	private final XmppBroadcastReceiver mReceiver = new XmppBroadcastReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content view is set, which initView does
		// only after this call.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		initView();
		mApp = (IKnow) getApplication();
		mFriendList = new ArrayList<Friend>();
	}

	private void initView() {

		this.setContentView(R.layout.search_friends_option);
		mBackButton = (Button) this.findViewById(R.id.button_back);
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		this.findViewById(R.id.button_action).setVisibility(View.GONE);
		mListViewHeader = getLayoutInflater().inflate(
				R.layout.search_friends_option_header_view, null);
		mLbsLayout = (LinearLayout) mListViewHeader
				.findViewById(R.id.layout_posion);
		mLbsLayout.setOnClickListener(FindByLbsButtonListener);
		mNickNameLayout = (LinearLayout) mListViewHeader
				.findViewById(R.id.layout_name);
		mNickNameLayout.setOnClickListener(FindByNickListener);
		mOnlineLayout = (LinearLayout) mListViewHeader
				.findViewById(R.id.layout_online);
		mOnlineLayout.setOnClickListener(OnlineButtonListener);
		// list view
		mAdapter = new FriendAdapter(this, getLayoutInflater());
		mList = (MyListView) this.findViewById(R.id.new_list);
		// The header occupies list position 0, which is why the item click handler subtracts one
		// before asking the adapter.
		mList.addHeaderView(mListViewHeader);
		setupListViewFooter();
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(listItemClickListener);
	}

	private void setupListViewFooter() {
		mListViewFooter = getLayoutInflater().inflate(
				R.layout.roster_list_footer, null);
		mLoadingBar = (RelativeLayout) mListViewFooter
				.findViewById(R.id.linearLayout_progress);
		mList.addFooterView(mListViewFooter);
	}

	public void initBaiduMap() {
		try {
			// Any IllegalArgumentException during map setup ends the screen, since location search
			// cannot proceed without the manager.
			mBMapManager = new BMapManager(this);
			// 初始化 使用地图sdk前需先初始化BMapManager.
			mBMapManager.init(getString(R.string.baidu_map_key), null);
			mLocationManager = mBMapManager.getLocationManager();
			// 注册定位事件
			mLocationManager.enableProvider(0);
			mLocationManager.enableProvider(1);
			mLocationLisener = new BaiduLocationLisenter();
			mBMapManager.start();
			// Registering the listener after start() means fixes begin arriving to a fresh
			// BaiduLocationLisenter each time a search begins.
			mLocationManager.requestLocationUpdates(mLocationLisener);
		} catch (IllegalArgumentException e) {
			Loger.e(TAG, e.getMessage());
			finish();// 无法正常启动地图服务时，自动销毁
		}
	}

	public void releaseBaiduMap() {
		// Updates are removed before the manager is stopped and destroyed; nulling both fields
		// makes a repeated call do nothing.
		if (mLocationManager != null) {
			// 取消地图位置事件监听
			mLocationManager.removeUpdates(mLocationLisener);
		}
		if (mBMapManager != null) {
			mBMapManager.stop();
			mBMapManager.destroy();
			mBMapManager = null;
			mLocationManager = null;
		}
	}

	private boolean checkIsOnline() {
		// Shows the offline toast itself, so callers only need to skip their action on false.
		if (!mApp.isConnected()) {
			Toast.makeText(this, getString(R.string.contact_status_msg_offline),
					Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	private void showProgressDialog(String msg) {
		// Any earlier dialog is dismissed first so only one progress dialog is ever on screen.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		mProgressDialog = new ProgressDialog(SearchFriendsOptionActivity.this);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setMessage(msg);
		mProgressDialog.show();
	}

	private View.OnClickListener FindByLbsButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Clicks are ignored while a location search is active; the flag is cleared only by
			// resetLBS, that is, after leaving the screen.
			if (!mIsLbsSerch) {
				showProgressDialog("正在获取位置，请稍候");
				mIsLbsSerch = true;
				initBaiduMap();
			}
		}
	};

	private View.OnClickListener OnlineButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (checkIsOnline()) {
				Intent intent = new Intent(SearchFriendsOptionActivity.this,
						OnlineUserActivity.class);
				startActivity(intent);
			}
		}
	};

	private View.OnClickListener FindByNickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (checkIsOnline()) {
				Intent intent = new Intent(SearchFriendsOptionActivity.this,
						InforEditActivity.class);
				intent.putExtra("code", ACTION_QUERY_BY_NAME);
				startActivityForResult(intent, ACTION_QUERY_BY_NAME);
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The nickname picked in InforEditActivity comes back as the result intent's action string
		// and is passed on with lbs set to false.
		if (requestCode == ACTION_QUERY_BY_NAME && resultCode == RESULT_OK) {

			Intent intent = new Intent(SearchFriendsOptionActivity.this,
					NearByListActivity.class);
			intent.putExtra("lbs", false);
			intent.putExtra("nick", data.getAction());
			startActivity(intent);
		}
	}

	private AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> arg0, View v, int pos, long lpos) {
			// Adjusts for the header row, e.g. a tap on position 3 shows adapter item 2.
			Friend friend = mAdapter.getItem(pos - 1);
			if (friend != null) {
				Intent itent = new Intent(SearchFriendsOptionActivity.this,
						FriendActivity.class);
				itent.putExtra("friend", friend);
				startActivity(itent);
			}
		}
	};

	private TaskListener mTaskListener = new TaskAdapter() {

		@Override
		public String getName() {
			return null;
		}

		@Override
		public void onPreExecute(GenericTask task) {

			mLoadingBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			mLoadingBar.setVisibility(View.GONE);
			// The adapter is given the same list object the task filled; any other result is
			// reported as a network timeout.
			if (result == TaskResult.OK) {
				mAdapter.setList(mFriendList);
				mAdapter.notifyDataSetChanged();
			} else {
				Toast.makeText(SearchFriendsOptionActivity.this,
						"网络超时，请稍后再试", Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onResume() {
		// Once bound, onServiceConnected triggers the friend fetch.
		if (!mBinded) {
			mBinded = bindService(SERVICE_INTENT, mServConn, BIND_AUTO_CREATE);
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Map updates stop whenever the screen leaves the foreground, before the service is
		// unbound.
		resetLBS();
		if (mBinded) {
			mBinded = false;
			unbindService(mServConn);
		}
		super.onPause();
	}

	private void resetLBS() {
		if (mIsLbsSerch) {
			releaseBaiduMap();
			mIsLbsSerch = false;
		}
	}

	private void getRecommadedFriends() {
		// Skips if a fetch is running or friends are already loaded, so each rebind after onResume
		// does not refetch; e.g. five friends loaded, pause and resume, size is 5 and it returns.
		if (mFriendTask == null
				|| mFriendTask.getStatus() != AsyncTask.Status.RUNNING) {
			if (mFriendList.size() > 0) {
				return;
			}
			mFriendTask = new FriendTask();
			mFriendTask.setListener(mTaskListener);
			mFriendTask.execute();
		}
	}

	@Override
	protected void onDestroy() {
		resetLBS();
		// Nearby-friend rows are dropped from the local database when the screen is destroyed.
		IKnow.mIKnowDataBase.deleteNearByFriend();
		mFriendList.clear();
		super.onDestroy();
	}

	private class XmppServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder binderService) {
			// The facade must be set before the fetch, because FriendTask uses it for ids not
			// found locally.
			mXmppFacade = IXmppFacade.Stub.asInterface(binderService);
			getRecommadedFriends();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mXmppFacade = null;
		}
	}

	private class FriendTask extends GenericTask {

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			try {
				// Ids come from the remote API; any exception from here on fails the whole task
				// through the outer catch.
				List<String> ids = IKnow.mApi.getrecommendedUsers();
				for (String str_id : ids) {
					// Local database first; the service is queried only for ids it doesn't know.
					Friend item = IKnow.mIKnowDataBase.getFriendInfo(str_id);
					if (item == null) {
						try {
							// 本地没有时向服务器查询用户信息
							if (mXmppFacade.createConnection() != null) {
								if (mXmppFacade.createConnection()
										.getIKnowUser() != null) {
									// StringUtils.parseName keeps only the user part of the XMPP
									// address for the lookup.
									item = mXmppFacade.createConnection()
											.getIKnowUser()
											.getUserInfo(
													StringUtils
															.parseName(str_id));
								}
							}
							// A failed lookup still yields a Friend holding just the id, and only
							// real server results are cached via addFriend.
							if (item == null) {
								item = new Friend(str_id, null, null);
							} else
								IKnow.mIKnowDataBase.addFriend(item);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					// Appends from the background thread; the UI sees the list only after
					// onPostExecute hands it to the adapter.
					mFriendList.add(item);
				}
				return TaskResult.OK;

			} catch (Exception e) {
				return TaskResult.FAILED;
			}
		}

	}

	private class BaiduLocationLisenter implements LocationListener {
		/**
		 * A new listener is made per search, so each search opens the nearby list once even though
		 * fixes keep arriving.
		 */
		private boolean mRequestedFirstSearch = false;

		@Override
		public void onLocationChanged(Location location) {
			if (!mRequestedFirstSearch && location != null) {
				mRequestedFirstSearch = true;
				if (mProgressDialog != null)
					mProgressDialog.dismiss();
				Intent intent = new Intent(SearchFriendsOptionActivity.this,
						NearByListActivity.class);
				intent.putExtra("lbs", true);
				// Coordinates travel as doubles under lat and lon, alongside lbs set to true.
				intent.putExtra("lat", location.getLatitude());
				intent.putExtra("lon", location.getLongitude());
				startActivity(intent);

			}
		}
	}
}
