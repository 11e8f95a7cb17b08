/*
 * Shows the signed-in user's roster friends as a paged, sorted list and opens a chat when a row is
 * tapped. onResume binds the XMPP service. Its connection callback attaches a roster listener and,
 * once per user, starts FriendTask. That task's _doInBackground reads up to mStep friend ids from
 * the local database at offset into mFriendList, and the task listener's onPostExecute moves them
 * into the adapter and decides whether scrolling to the end may fetch the next page. Roster-change
 * callbacks are posted to mHandler and edit the adapter directly, and onPause detaches the
 * listener and unbinds, so each resume reconnects.
 */
package com.calmenia.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.calmenia.xmpp.service.Contact;
import com.calmenia.xmpp.service.Friend;
import com.calmenia.xmpp.service.PresenceAdapter;
import com.calmenia.xmpp.service.XmppBroadcastReceiver;
import com.calmenia.xmpp.service.aidl.IBeemRosterListener;
import com.calmenia.xmpp.service.aidl.IRoster;
import com.calmenia.xmpp.service.aidl.IXmppFacade;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

public class XmppContactsActivity extends Activity {

	private static final String TAG = "ContactList";

	/**
	 * Explicit intent naming the service by package and class, built once in the static block;
	 * onResume binds to it through the application context.
	 */
	private static final Intent SERVICE_INTENT = new Intent();
	static {
		SERVICE_INTENT.setComponent(new ComponentName("com.calmenia", "com.calmenia.xmpp.service.IKnowXmppService"));
	}

	private RelativeLayout			mLoadingBar;
	
	private IXmppFacade mXmppFacade;
	/**
	 * Set in onServiceConnected and cleared to null in onPause and onServiceDisconnected, so null
	 * means no roster listener is attached.
	 */
	private IRoster mRoster;
	/**
	 * Staging list for one page: FriendTask appends to it, then onPostExecute copies it into the
	 * adapter and clears it.
	 */
	private List<Friend> mFriendList;
	/**
	 * Holds the result of bindService, so onPause unbinds only when binding succeeded.
	 */
	private boolean mBinded;
	/**
	 * False until the first service connection after creation or a user switch; while false, a
	 * connection starts the first page load instead of only re-sorting.
	 */
	private boolean mInitOnce;
	private FriendAdapter mAdapter;
	private MyListView mList;

	// 更多好友button
	protected Button				mGetMoreButton;

	// 更多好友listview 头
	private View					mListViewHeader;
	private FrameLayout mIntroduceLayout;
	private Button mJoinButton;
	protected View mListViewFooter;
	
	//当前登陆用户的id(jid)
	private String					mUserID;
	
	private final ServiceConnection mServConn = new XmppServiceConnection();
	private final XmppBroadcastReceiver mReceiver = new XmppBroadcastReceiver();
	private final IKnowRosterListener mRosterListener = new IKnowRosterListener();

	private final Handler mHandler = new Handler();

	private ProgressDialog mProgressDialog;

	//任务
	private FriendTask mTask;
	//分页查询
	private int	offset=0;
	//step递增
	private int mStep=10;
	//是否还有
	private boolean needShow;
	//最后显示
	private int mFirstVisibleItem;
	//如果没有好友，进入界面点找到更多好友
	private PopupWindow pw = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.roster);
		mIntroduceLayout = (FrameLayout)findViewById(R.id.layout_introduce);
		mJoinButton=(Button)findViewById(R.id.button_join);
		mJoinButton.setOnClickListener(JoinButtonClickListener);
		mList = (MyListView) findViewById(R.id.new_list);
		mList.setOnItemClickListener(listItemClickListener);
		mList.setOnScrollListener(ListViewOnScrollListener);

		mFriendList = new ArrayList<Friend>();
		mAdapter = new FriendAdapter(this,getLayoutInflater());
		
		// Header and footer views are added before setAdapter, which ListView on older platform
		// versions requires.
		setupListViewFooter();
		setupListViewHeader();
		mList.setAdapter(mAdapter);
		
		// The receiver for the connection-closed broadcast stays registered until onDestroy
		// unregisters it.
		registerReceiver(mReceiver, new IntentFilter("IKnowConnectionClosed"));

	}
	
	/**
	 * 如果没有好友，点应该出现的按钮
	 */
	private OnClickListener JoinButtonClickListener=new OnClickListener() {
		
		
		public void onClick(View v) {
			IKnow app=(IKnow)getApplication();
			// Without a configured account the button leads to login; otherwise it opens friend
			// search, as the header button does.
			if(!app.isAccountConfigured()){
				Intent intent=new Intent(XmppContactsActivity.this,LoginActivity.class);
				startActivity(intent);
			}else{
				doNeedMore();
			}
		}
	};
	
	/**
	 * 创建更多朋友脚注view
	 */
	private void setupListViewFooter() {
		mListViewFooter = getLayoutInflater().inflate(
				R.layout.roster_list_footer, null);
		mLoadingBar = (RelativeLayout) mListViewFooter.findViewById(R.id.linearLayout_progress);		
		mList.addFooterView(mListViewFooter);
	}

	/**
	 * 创建需求朋友按钮
	 */
	private void setupListViewHeader() {
		mListViewHeader = getLayoutInflater().inflate(
				R.layout.roster_list_header_view, null);
		mGetMoreButton = (Button) mListViewHeader
				.findViewById(R.id.nead_more_button);
		mGetMoreButton.setText(getString(R.string.find_more_friends));
		mGetMoreButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				doNeedMore();
			}
		});
		mList.addHeaderView(mListViewHeader);
	}
	
	/**
	 * 打开搜索好友界面
	 */
	private void doNeedMore(){
		// Search opens only while no page load is running, so a tap during loading does nothing.
		if (mTask == null || mTask.getStatus() != FriendTask.Status.RUNNING) {
			Intent postIntent = new Intent(XmppContactsActivity.this,
					SearchFriendsOptionActivity.class);
			startActivity(postIntent);
		}
	}

	private OnItemClickListener listItemClickListener = new OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// Position is shifted by one because the header view occupies list row 0, while
			// adapter positions start after it.
			Friend friend = mAdapter.getItem(position - 1);
			if (friend != null) {
				Intent intent_user = new Intent(XmppContactsActivity.this,
						XmppChatActivity.class);
				// The chat screen receives the jid twice, as a plain string and wrapped in a
				// Contact, plus the display name.
				intent_user.putExtra("friend_jid", friend.getID());
				Contact temp = new Contact(friend.getID());
				intent_user.putExtra("contact", temp);
				intent_user.putExtra("name", friend.getName());
				startActivity(intent_user);
			}
		}
	};

	private OnScrollListener ListViewOnScrollListener = new OnScrollListener() {
		//滚动状态变化时通知adapter
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
			// Flinging and touch scrolling both mark the adapter as scrolling; on idle the adapter
			// gets the list view back through scrollIdle.
			switch (scrollState) {
			case OnScrollListener.SCROLL_STATE_FLING:
				mAdapter.setScrolling(true);
				break;
			case OnScrollListener.SCROLL_STATE_IDLE:
				
				mAdapter.scrollIdle(view);
				break;
			case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				mAdapter.setScrolling(true);
				break;
			default:
				break;
			}
		}
		//监听滚动事件，滚动到列表尾部，自动获取好友信息
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
			// Work happens only when the first visible row changes, which filters repeated
			// onScroll calls for the same position.
			if (firstVisibleItem != mFirstVisibleItem) {
				// The end is reached when the visible rows cover every row, header and footer
				// included; for example first 5, visible 8, total 13 starts a load if needShow is
				// set, which only onPostExecute sets after a full page.
				if ((firstVisibleItem + visibleItemCount) >= (totalItemCount )
						&& needShow) {
					startGetFriendInfo();

				}
				mFirstVisibleItem = firstVisibleItem;
			}
			

		}
	};
	/**
	 * 销毁
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// A running load is cancelled so its loop stops adding to mFriendList, which is dropped
		// just below.
		if ((mTask != null) && (mTask.getStatus() == FriendTask.Status.RUNNING))
			mTask.cancel(true);

		mAdapter.clearFriend();
		mFriendList = null;
		mAdapter = null;

		// Matches the registerReceiver call in onCreate.
		unregisterReceiver(mReceiver);
	}

	@Override
	protected void onPause() {
		// The listener is removed before unbinding, while the roster binder is still usable.
		try {
			if (mRoster != null) {
				mRoster.removeRosterListener(mRosterListener);
				mRoster = null;
			}

		} catch (RemoteException e) {

			Loger.d(TAG, "Remote exception", e);
		}
		if (mBinded) {
			// Unbinds through the application context, the same one onResume binds with.
			getApplicationContext().unbindService(mServConn);
			mBinded = false;
		}

		MobclickAgent.onPause(this);
		super.onPause();
	}

	/**
	 * 恢复，界面加载状态
	 */
	@Override
	protected void onResume() {
		IKnow app = (IKnow) getApplication();
		// Without a configured account, no service is bound and the introduction layout replaces
		// the list.
		if (app.isAccountConfigured()) {
			String uid = IKnow.mSystemConfig.getString(
					"account_username");

			// 切换用户
			if (mUserID != null && !mUserID.equalsIgnoreCase(uid)) {

				// A different username, compared ignoring case, clears the list and resets offset
				// and mInitOnce, so the next connection loads the new user's first page; on the
				// first resume mUserID is null and is only recorded.
				mAdapter.clearFriend();
				mAdapter.notifyDataSetChanged();
				mInitOnce = false;
				mUserID = uid;
				offset=0;

			} else {
				mUserID = uid;
			}

			// Binding is repeated on every resume because onPause unbinds.
			mBinded = getApplicationContext().bindService(SERVICE_INTENT,
					mServConn, Context.BIND_AUTO_CREATE);
			
		} else {
			mList.setVisibility(View.GONE);
			mIntroduceLayout.setVisibility(View.VISIBLE);
			
		}
		MobclickAgent.onResume(this);
		// Keeps the analytics session alive across pauses shorter than ten minutes (10 * 60 * 1000
		// ms).
		MobclickAgent.setSessionContinueMillis(10 * 60 * 1000);
		super.onResume();
	}

	@Override
	public boolean onSearchRequested() {
		// When hosted inside a TabActivity, the search request goes to the tab host instead.
		if (getParent() instanceof TabActivity)
			return getParent().onSearchRequested();
		else
			return super.onSearchRequested();
	}


	/**
	 * 自动获取更多好友
	 */
	private void startGetFriendInfo() {
		// Starts a new FriendTask only when none is running, so scroll events during a load cannot
		// start a second one sharing offset and mFriendList.
		if (mTask == null
				|| mTask.getStatus() != FriendTask.Status.RUNNING) {
			mList.setVisibility(View.VISIBLE);
			mTask = new FriendTask();
			mTask.setListener(mTaskListener);
			mTask.execute();
		} 

	}

	// 任务监听
	private TaskListener mTaskListener = new TaskAdapter() {

		public String getName() {
			return "FriendTask";
		}

		@Override
		public void onPreExecute(GenericTask task) {
			mLoadingBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			
			if ((mAdapter != null)) {
				// An empty page with an empty adapter means no friends at all and shows the
				// introduction; otherwise the page is merged into the list.
				if (mFriendList.size() != 0 || mAdapter.getCount() != 0) {
					// A page shorter than mStep is the last one: with mStep 10, a page of 7 turns
					// off scroll loading and hides the spinner, while a page of 10 leaves it on.
					if (mFriendList.size() < mStep) {
						needShow = false;
						mLoadingBar.setVisibility(View.GONE);
					}else{
						needShow=true;
					}
					for (Friend friend : mFriendList) {
						mAdapter.addFriend(friend);
					}
					mAdapter.sortFriendList();
					mAdapter.notifyDataSetChanged();
					// Clearing lets the next FriendTask fill the list with only its own page.
					mFriendList.clear();
					// The layout that shows the page calls onScroll again; a page that fits on
					// screen leaves the first row where it was, so the check must not hold it back.
					mFirstVisibleItem = -1;
					mIntroduceLayout.setVisibility(View.GONE);
					mListViewFooter.setVisibility(View.VISIBLE);
					mList.setVisibility(View.VISIBLE);
					if(pw!=null&&pw.isShowing()){
						pw.dismiss();
					}
					
				}else{
					mList.setVisibility(View.GONE);
					mIntroduceLayout.setVisibility(View.VISIBLE);
					mJoinButton.setText("找到更多好友");
				}

			}

		}

		@Override
		public void onCancelled(GenericTask task) {
			// A cancelled load resets the screen to empty, dropping both adapter rows and any
			// pending page; after onDestroy both are gone already.
			mListViewFooter.setVisibility(View.GONE);
			if (mAdapter != null) {
				mAdapter.clearFriend();
				mFriendList.clear();
				mAdapter.notifyDataSetChanged();
			}
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}
	};

	private class XmppServiceConnection implements ServiceConnection {

		/**
		 * On each connection this takes the roster, attaches the listener and hands the roster to
		 * the adapter; the first connection per user starts a load, later ones only re-sort the
		 * rows already shown.
		 */
		public void onServiceConnected(ComponentName name, IBinder service) {

			mXmppFacade = IXmppFacade.Stub.asInterface(service);
			try {
				mRoster = mXmppFacade.getRoster();
				if (mRoster != null) {
					mRoster.addRosterListener(mRosterListener);

					Loger.d(TAG, "add roster listener");
					mAdapter.setXmppRoster(mRoster);
				
				}
				if (!mInitOnce) 
				{
					startGetFriendInfo();

				} else {
					mAdapter.sortFriendList();
				}
				mInitOnce = true;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			try {
                // Repeats onPause's cleanup for when the service goes away without an unbind.
                mRoster.removeRosterListener(mRosterListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            mXmppFacade = null;
            mRoster = null;
        }
    }

    /**
     * Receives roster callbacks through the service's binder interface; each handler posts its
     * adapter changes to mHandler so the list is edited on the thread that created the activity.
     */
    private class IKnowRosterListener extends IBeemRosterListener.Stub {

        public IKnowRosterListener() {
        }

        /**
         * Each added address becomes a row only if the database reports subscribe mode 3 for it;
         * any other mode removes its row.
         */
        public void onEntriesAdded(List<String> addresses) throws RemoteException {
            for (String newName : addresses) {
                Contact contact = mRoster.getContact(newName);
                // 订阅模式 3 表示双向订阅
                updateCurrentList(
                        (IKnow.mIKnowDataBase.geteRosterItemSubscribeMode(contact.getJID()) == 3),
                        contact);
            }
            
        }
		/**
		 * Updates are ignored; rows change only through the add, delete and presence callbacks.
		 */
		public void onEntriesUpdated(List<String> addresses)
				throws RemoteException {
			
		}

		public void onEntriesDeleted(List<String> addresses)
				throws RemoteException {
			Loger.d(TAG, "onEntries deleted "+addresses);
			// Deletion needs only the jid, so a Contact is built from the address instead of being
			// looked up in the roster.
			for (String cToDelete : addresses) {
            	Contact contact = new Contact(cToDelete);
            	updateCurrentList(false, contact);
            }
			
			
		}

		public void onPresenceChanged(PresenceAdapter presence)
				throws RemoteException {

			// Presence changes only re-sort and redraw; the null check covers callbacks that run
			// after onDestroy.
			mHandler.post(new Runnable() {
				public void run() {
					try {
						if (null != mAdapter) {
							mAdapter.sortFriendList();
							mAdapter.notifyDataSetChanged();
						}
					} catch (Exception e) {

					}
				}
			});

		}

        private void updateCurrentList(final boolean add, final Contact contact) {
            mHandler.post(new Runnable() {
                public void run() {
                	if(!add){
                		mAdapter.removeFriend(contact.getJID());
                	}else{
                		
                		// Added rows are read from the local database by jid.
                		Friend friend=IKnow.mIKnowDataBase.getFriendInfo(contact.getJID());
                		mAdapter.addFriend(friend);

                	}
                	// Every change re-sorts so rows stay in the adapter's order.
                	mAdapter.sortFriendList();
                	mAdapter.notifyDataSetChanged();

                }
            });
        }
    }

    private class FriendTask extends GenericTask{


		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			
			// Reads the next page of roster ids, up to mStep of them, starting at offset.
			List<String> nList=IKnow.mIKnowDataBase.getMyRosterID(3,offset,mStep);
			for(String jid:nList){
				Friend friend = IKnow.mIKnowDataBase
						.getFriendInfo(jid);

				// A friend missing from the database is fetched from the server through the
				// service connection and cached; if that yields nothing or throws, a placeholder
				// holding only the jid is used.
				if (friend == null) {
					try {
						if (mXmppFacade.createConnection() != null && mXmppFacade.createConnection().getIKnowUser()!=null) {
							friend = mXmppFacade.createConnection().getIKnowUser()
									.getUserInfo(StringUtils.parseName(jid));
						}
						if (friend == null) {				
							friend = new Friend(jid, null, null);
						}else{
							IKnow.mIKnowDataBase.addFriend(friend);
						}
					} catch (RemoteException e) {
						
						e.printStackTrace();
						friend = new Friend(jid, null, null);
					}

				}
				// onDestroy cancels the task and drops the list; the loop stops there.
				if (isCancelled()) {
					break;
				}
				mFriendList.add(friend);
			}
			// offset advances by the number of ids read, e.g. 10 ids from offset 20 gives 30, so
			// the next scroll load continues after them.
			if(!nList.isEmpty()){
				offset=offset+nList.size();
			}
			
			return TaskResult.OK;
		}
    	
    }

	/**
	 * Builds, without attaching it, a centred horizontal row with a spinner and loading text on
	 * the purple background color, for a caller to place.
	 */
	public LinearLayout linearContainer() {

		ProgressBar progressbar = new ProgressBar(this);
		TextView txt = new TextView(this);
		LinearLayout linear = new LinearLayout(this);
		linear.setOrientation(LinearLayout.HORIZONTAL);
		txt.setText("加载中...");
		txt.setGravity(Gravity.CENTER_VERTICAL);
		progressbar.setPadding(0, 0, 15, 0);
		linear.addView(progressbar, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		linear.addView(txt, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		linear.setGravity(Gravity.CENTER);
		linear.setBackgroundColor(getResources().getColor(
				R.color.background_purple));
		return linear;
	}

}
