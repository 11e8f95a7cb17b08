/*
 * Shows a paged list of users fetched through a bound XMPP service. In lbs mode it lists users
 * near a given location; otherwise it lists users matching a nickname. The service is bound in
 * onResume and unbound in onPause, and the first connection starts the first fetch. FriendTask
 * fetches one page in the background into the shared mFriendList. mTaskListener then moves that
 * page into the adapter, computing distances and advancing mOffset, and empties the list. The
 * footer's more button repeats the fetch for the next page.
 */
package com.calmenia.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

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
import com.calmenia.xmpp.service.aidl.IXmppFacade;

import java.util.ArrayList;
import java.util.List;

public class NearByListActivity extends Activity {

	/**
	 * Fetches one page off the main thread. The page goes into mFriendList rather than into the
	 * result. Any failure, including an exception, yields FAILED with the timeout message, which
	 * the listener shows as a toast.
	 */
	private class FriendTask extends GenericTask {

		private String mErrorMessage;

		public String getErrorMessage() {
			return mErrorMessage;
		}

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			TaskParams p = params[0];

			try {
				// With no bound facade, no connection or no logged-in user, the fetch is not
				// attempted. onServiceDisconnected sets the facade to null, so a lost service ends
				// up here.
				if (mXmppFacade == null
						|| mXmppFacade.createConnection() == null
						|| mXmppFacade.createConnection().getIKnowUser() == null) {
					mErrorMessage = "网络超时，稍后再试";
					return TaskResult.FAILED;
				}

				if (mLBS) {
					mFriendList = getNearByFriends(p.getInt("offset"),
							p.getInt("length"));
				} else {
					mFriendList = getFriendsByNick(p.getInt("offset"),
							p.getInt("length"));
				}

				// Both fetch helpers return null on any error, so null here is the failure signal.
				if (mFriendList == null) {
					mErrorMessage = "网络超时，稍后再试";
					return TaskResult.FAILED;
				}
			} catch (Exception e) {
				mErrorMessage = "网络超时，稍后再试";
				return TaskResult.FAILED;
			}

			return TaskResult.OK;
		}
	}

	private FriendAdapter mAdapter;

	private MyListView mList;

	private IXmppFacade mXmppFacade;

	/**
	 * The explicit component binds to the service class in package com.calmenia.
	 */
	private static final Intent SERVICE_INTENT = new Intent();
	static {
		SERVICE_INTENT.setComponent(new ComponentName("com.calmenia",
				"com.calmenia.xmpp.service.IKnowXmppService"));
	}

	private class XmppServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mXmppFacade = IXmppFacade.Stub.asInterface(service);

			// onPause unbinds and onResume binds again, so this callback runs on every resume. The
			// flag keeps later reconnects from fetching the first page again on top of the rows
			// already shown.
			if (!mGetOnce) {
				startGetFriendInfo();
			}
			mGetOnce = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mXmppFacade = null;
		}

	}

	/**
	 * True only when bindService succeeded, so onPause unbinds only a binding that was made.
	 */
	private boolean mBinded;

	/**
	 * Holds only the page just fetched. It is emptied after each read so that the next page does
	 * not repeat rows.
	 */
	private List<Friend> mFriendList;

	private Button mBackButton;

	protected View mListViewFooter;

	private Button mGetMoreButton;

	private FriendTask mTask;

	private ProgressDialog mProgressDialog;

	private boolean mGetOnce;

	/** Rows fetched so far, the account's own row included, which the list skips. */
	private int mOffset;

	/**
	 * Set only in lbs mode, from the lat and lon extras; each is 0 when its extra is missing.
	 */
	private Location mMyLocation;

	private boolean mLBS;

	/**
	 * Set only when not in lbs mode.
	 */
	private String mNickName;

	private AbsListView.OnScrollListener ListViewOnScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Fling and touch scrolling both mark the adapter as scrolling; the idle state passes
			// the view back to the adapter.
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				mAdapter.setScrolling(true);
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				mAdapter.scrollIdle(view);
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				mAdapter.setScrolling(true);
				break;
			default:
				break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}
	};

	private final String TAG = "NearByListActivity";

	private AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int pos, long lpos) {
			// pos indexes the adapter directly, since the list has no header views.
			Friend friend = mAdapter.getItem(pos);
			Intent itent = new Intent(NearByListActivity.this,
					FriendActivity.class);
			itent.putExtra("friend", friend);
			startActivity(itent);
		}
	};

	private ServiceConnection mSvrConn = new XmppServiceConnection();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mAdapter = new FriendAdapter(this, getLayoutInflater());

		// The mode comes from the launching intent and defaults to the nickname search.
		mLBS = getIntent().getBooleanExtra("lbs", false);
		mAdapter.setBShowLBS(mLBS);
		mAdapter.isShowFriendTags(true);

		if (mLBS) {
			mMyLocation = new Location("iKnow");
			mMyLocation
					.setLatitude(getIntent().getDoubleExtra("lat", 0.00000000));
			mMyLocation.setLongitude(getIntent().getDoubleExtra("lon",
					0.00000000));
		} else {
			mNickName = getIntent().getStringExtra("nick");
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.roster_with_header);

		mFriendList = new ArrayList<Friend>();
		mList = (MyListView) findViewById(R.id.new_list);
		mList.setOnItemClickListener(listItemClickListener);
		mList.setOnScrollListener(ListViewOnScrollListener);

		// The footer is added before setAdapter, which older platform versions require for footer
		// views.
		setupListViewFooter();

		mList.setAdapter(mAdapter);

		mBackButton = (Button) findViewById(R.id.button_back);
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NearByListActivity.this.finish();
			}
		});

		this.findViewById(R.id.button_action).setVisibility(View.GONE);
	}

	private void setupListViewFooter() {
		mListViewFooter = getLayoutInflater().inflate(
				R.layout.new_list_footer, null);

		mGetMoreButton = (Button) mListViewFooter
				.findViewById(R.id.nead_more_button);
		mGetMoreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doNeedMore();
			}
		});

		mList.addFooterView(mListViewFooter);
		mList.setAdapter(mAdapter);
		// The footer stays hidden until a page has put at least one row into the adapter.
		mListViewFooter.setVisibility(View.GONE);
	}

	private void doNeedMore() {
		startGetFriendInfo();
	}

	@Override
	protected void onPause() {
		if (mBinded) {
			unbindService(mSvrConn);
			mBinded = false;
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// BIND_AUTO_CREATE starts the service if needed; the connection callback then supplies the
		// facade.
		mBinded = bindService(SERVICE_INTENT, mSvrConn,
				Context.BIND_AUTO_CREATE);

		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// A running fetch is cancelled, so its onCancelled callback runs in place of
		// onPostExecute.
		if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
			mTask.cancel(true);
		}

		if (mFriendList != null) {
			mFriendList.clear();
			mFriendList = null;
		}

		if (mAdapter != null) {
			mAdapter.clearFriend();
			mAdapter = null;
		}

		super.onDestroy();
	}

	private void startGetFriendInfo() {
		// Only one fetch runs at a time, so a tap on the more button during a fetch is ignored.
		// Pages are 20 rows.
		if (mTask == null || mTask.getStatus() != AsyncTask.Status.RUNNING) {
			mTask = new FriendTask();
			mTask.setListener(mTaskListener);

			TaskParams param = new TaskParams();
			// The next page starts after the rows already fetched. For example, after 20 rows it
			// uses offset 20 and length 20.
			param.put("offset", mOffset);
			param.put("length", 20);

			mTask.execute(param);
		}
	}

	private TaskListener mTaskListener = new TaskAdapter() {

		@Override
		public String getName() {
			return "FriendTask";
		}

		@Override
		public void onPreExecute(GenericTask task) {
			// The dialog is reused if one exists. It is set to null after dismissal, so each later
			// fetch creates a new one.
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(NearByListActivity.this);
			}
			mProgressDialog.setMessage("正在加载同学列表，请稍后");
			mProgressDialog.show();
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			mProgressDialog.dismiss();
			mProgressDialog = null;

			// On failure mOffset is unchanged, so the more button retries the same page.
			if (result != TaskResult.OK) {
				Toast.makeText(NearByListActivity.this, mTask.getErrorMessage(),
						Toast.LENGTH_SHORT).show();
			} else {
				readFriends();

				if (mAdapter.getCount() > 0) {
					mListViewFooter.setVisibility(View.VISIBLE);
				}

				// Each page re-sorts the whole adapter by distance. Distances are set only in lbs
				// mode.
				mAdapter.sortByDistance();
				mAdapter.notifyDataSetChanged();

				mFriendList.clear();
			}
		}

		@Override
		public void onCancelled(GenericTask task) {
			// Cancel is only requested from onDestroy here, so the list and adapter are being
			// released anyway.
			mFriendList = null;
			mAdapter = null;
		}

	};

	protected TaskListener mGetMoreListener = new TaskAdapter() {

		@Override
		public String getName() {
			return "getMore";
		}

		@Override
		public void onProgressUpdate(GenericTask task, Object param) {

		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			super.onPostExecute(task, result);

			if (result != TaskResult.OK) {
				Toast.makeText(NearByListActivity.this, mTask.getErrorMessage(),
						Toast.LENGTH_SHORT).show();
			} else {
				readFriends();
			}

			mGetMoreButton.setText("更多");
			mAdapter.notifyDataSetChanged();
		}

	};

	/**
	 * Every fetched row counts toward mOffset, even the account's own row, which is not added. For
	 * example, a page of 20 that includes the account moves mOffset from 20 to 40 but adds only 19
	 * rows. The ID match ignores case.
	 */
	private void readFriends() {
		mOffset += mFriendList.size();
		for (Friend friend : mFriendList) {
			if (!friend.getID().equalsIgnoreCase(
					IKnow.mSystemConfig.getString("account_username"))) {
				if (mLBS) {
					Location fLocation = new Location("iKnow");
					fLocation.setLatitude(friend.getLatitude());
					fLocation.setLongitude(friend.getLongitude());

					// distanceTo gives the distance in metres between the two points on the WGS84
					// ellipsoid.
					friend.setDistance(mMyLocation.distanceTo(fLocation));
				}

				mAdapter.addFriend(friend);
			}
		}
	}

	/**
	 * Sends the stored location to the server first and queries only if that update succeeds. It
	 * passes longitude before latitude and a radius argument of 0.5. A failed update or an
	 * exception returns null.
	 */
	private List<Friend> getNearByFriends(int offset, int length) {
		try {

			if (mXmppFacade.createConnection() == null
					|| mXmppFacade.createConnection().getIKnowUser() == null) {
				return null;
			}

			boolean bOK = mXmppFacade.createConnection().getIKnowUser()
					.updateUserLocation(mMyLocation.getLongitude(),
							mMyLocation.getLatitude());
			if (bOK) {
				return mXmppFacade
						.createConnection()
						.getIKnowUser()
						.getNearByFriends(mMyLocation.getLongitude(),
								mMyLocation.getLatitude(), 0.5, offset, length);
			}
		} catch (Exception e) {
			Loger.e(TAG, e.getMessage());
		}

		return null;
	}

	/**
	 * Returns null when the query throws.
	 */
	private List<Friend> getFriendsByNick(int offset, int length) {
		List<Friend> list = null;

		try {
			list = mXmppFacade.createConnection().getIKnowUser()
					.queryFriendsByNick(mNickName, offset, length);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}
}
