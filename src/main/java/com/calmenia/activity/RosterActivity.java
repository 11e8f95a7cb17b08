/*
 * Shows the user's roster as a paged, scroll-to-load list and opens FriendActivity for a tapped
 * friend. While resumed, and if an account is configured, it binds to the XMPP service, and the
 * first successful connection starts loading. Each FriendTask reads the next 10 roster IDs from
 * the local database at offset and resolves each one to a Friend from the database, from the
 * service, or as a bare placeholder, collecting them in mFriendList. onPostExecute moves them into
 * the adapter, sorts and refreshes it, and sets needShow to decide whether scrolling to the end
 * may request another page. Only one task runs at a time, and destroying the activity cancels it.
 */
package com.calmenia.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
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
import com.calmenia.view.widget.MyListView;
import com.calmenia.xmpp.service.Friend;
import com.calmenia.xmpp.service.aidl.IXmppFacade;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

public class RosterActivity extends Activity {
	
    private ProgressDialog mProgressDialog;
    
    /**
     * Set when the service connects and cleared when it disconnects; FriendTask reads it from its
     * background thread.
     */
    private IXmppFacade mXmppFacade;
    
    private final ServiceConnection mServConn = new XmppServiceConnection();
    
    /**
     * An explicit component, so binding always targets this service class in the "com.calmenia"
     * package.
     */
    private static final Intent SERVICE_INTENT = new Intent();
    
    static {
        SERVICE_INTENT.setComponent(new ComponentName("com.calmenia", "com.calmenia.xmpp.service.IKnowXmppService"));
    }
    
    /**
     * True only while a bind call has succeeded and onPause has not yet undone it, so bind and
     * unbind stay paired.
     */
    private boolean mBinded;
    
    /**
     * Roster type passed to the database query; it defaults to 3 when the intent carries no
     * "item_type".
     */
    private int mType;
    
    /**
     * Staging list: the background task fills it and onPostExecute empties it into the adapter, so
     * it holds only the page in flight.
     */
    private List<Friend> mFriendList;
    
    private FriendAdapter mAdapter;
    
    private FriendTask mTask;
    
    /**
     * Last first-visible row seen by onScroll; onScroll acts only when this value changes.
     */
    private int mFirstVisibleItem;
    
    /**
     * True when the last page came back full with 10 entries, meaning more may follow.
     */
    private boolean needShow;
    
    private View mListViewFooter;
    
    private RelativeLayout mLoadingBar;
    
    private MyListView mList;
    
    private Button mBackButton;
    
    private int lastItem = 0;
    
    /**
     * Count of roster IDs already read; each finished page advances it by the number of IDs
     * returned.
     */
    private int offset=0;
    
    private PopupWindow pw=null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mType = this.getIntent().getIntExtra("item_type", 3);
        mAdapter = new FriendAdapter(this,getLayoutInflater());
        // Like any window feature, this must be requested before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.roster_with_header);

        mFriendList = new ArrayList<Friend>();
        mList = (MyListView) this.findViewById(R.id.new_list);

        mList.setOnItemClickListener(listItemClickListener);
        mList.setOnScrollListener(ListViewOnScrollListener);

        // The footer is added before setAdapter, because older ListView versions accept footers
        // only when they are added before the adapter is set.
        setupListViewFooter();

        mList.setAdapter(mAdapter);
        
        mBackButton = (Button) this.findViewById(R.id.button_back);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        this.findViewById(R.id.button_action).setVisibility(View.GONE);
    }
    
    private void setupListViewFooter(){
        mListViewFooter = this.getLayoutInflater().inflate(R.layout.roster_list_footer, null);
        mLoadingBar = (RelativeLayout) mListViewFooter.findViewById(R.id.linearLayout_progress);
        mList.addFooterView(mListViewFooter);
    }
    
    private AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View v, int pos,
                long lpos) {
           Friend friend=mAdapter.getItem(pos);
            if(friend!=null){           	
            Intent itent=new Intent(RosterActivity.this,FriendActivity.class);
            itent.putExtra("friend", friend);
            startActivity(itent);
            }
        }
    };
    
    private AbsListView.OnScrollListener ListViewOnScrollListener = new AbsListView.OnScrollListener(){

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                mAdapter.scrollIdle(view);
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                mAdapter.setScrolling(true);
                break;
            }

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {

            // load the next page once the end of the list is reached
            if (firstVisibleItem != mFirstVisibleItem) {
                // The total includes the footer row, so the end is reached once the footer shows.
                // For example, 10 friends plus the footer give 11, and first row 3 with 8 rows
                // visible reaches 11 and requests the next page.
                if ((firstVisibleItem + visibleItemCount) >= totalItemCount && needShow) {
                    startGetFriendInfo();
                }
                mFirstVisibleItem = firstVisibleItem;
            }
           
        }
        
    };
    
    @Override
    protected void onPause() {
        // Unbinding here and binding in onResume keeps the service bound only while the activity
        // is in the foreground.
        if(mBinded){
            unbindService(mServConn);
            mBinded = false;
        }
        
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        IKnow app = (IKnow) this.getApplication();
        if(app.isAccountConfigured()){
            // The check prevents a second bind when onResume runs again without an onPause having
            // unbound.
            if(!mBinded)
                mBinded = bindService(SERVICE_INTENT, mServConn, Context.BIND_AUTO_CREATE);
        }
        super.onResume();
    }
    
   
    @Override
    protected void onDestroy() {
        // A running task is cancelled and the list and adapter are dropped; FriendTask checks
        // isCancelled before each add, so it stops adding to the list.
        if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
            mTask.cancel(true);
        }
        
        if(mFriendList != null){
            mFriendList.clear();
            mFriendList = null;
        }
        
        if(mAdapter != null){
            mAdapter.clearFriend();
            mAdapter = null;
        }
        super.onDestroy();
    }

    private void startGetFriendInfo() {
        // A page request is ignored while a task is still running, so two tasks never read the
        // same offset in parallel.
        if (mTask == null || mTask.getStatus() != AsyncTask.Status.RUNNING) {
            mTask = new FriendTask();
            mTask.setListener(mTaskListener);
            // The parameters go unused; the task reads offset and mType from the activity.
            mTask.execute(new TaskParams[0]);
        }

    }

    
    private TaskListener mTaskListener = new TaskAdapter() {

        @Override
        public String getName() {
            return "FriendTask";
        }

        @Override
        public void onPreExecute(GenericTask task) {
            mLoadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            mLoadingBar.setVisibility(View.GONE);
            // A page of fewer than 10 friends is taken as the end of the roster: a page of 10
            // keeps loading on scroll, while a page of 7 stops it.
            if(mFriendList.size()<10)
            	needShow=false;
            else
            	needShow=true;
            for (Friend entity : mFriendList) {
                mAdapter.addFriend(entity);
            }
            
            mAdapter.sortFriendList();
            mAdapter.notifyDataSetChanged();
            // Emptied so the next task starts with a fresh page and earlier friends are not added
            // twice.
            mFriendList.clear();
            // The layout that shows the page calls onScroll again; a page that fits on screen
            // leaves the first row where it was, so the check must not hold it back.
            mFirstVisibleItem = -1;
            
            if(pw!=null){
            	if(pw.isShowing())
            		pw.dismiss();
            }
        }
        
        @Override
        public void onCancelled(GenericTask task) {
            // Mirrors onDestroy, dropping the staging list and the adapter once the task is
            // cancelled.
            if (mFriendList != null) {
                mFriendList.clear();
                mFriendList = null;
            }
            
            if(mAdapter != null){
                mAdapter.clearFriend();
                mAdapter = null;
            }
        }

    };

    private class XmppServiceConnection implements ServiceConnection {
        
        /**
         * The connection object is a final field, so this flag lasts as long as the activity and
         * rebinding after each onResume does not start another first load.
         */
        private boolean mGetOnce;
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the binder in the AIDL proxy; calls made through it can throw RemoteException.
            mXmppFacade = IXmppFacade.Stub.asInterface(service);
            if(!mGetOnce){
                startGetFriendInfo();
                mGetOnce = true;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mXmppFacade = null;
        }

    }
    private class FriendTask extends GenericTask {
        
        @Override
        protected TaskResult _doInBackground(TaskParams... params) {
  
            // Reads up to 10 roster IDs starting at offset, for the roster type in mType.
            List<String> rosterList = IKnow.mIKnowDataBase.getMyRosterID(mType,offset,10);

            Friend mf = null;
            for(String jid : rosterList){
                mf = IKnow.mIKnowDataBase.getFriendInfo(jid);
                // A friend missing from the local database is fetched from the service by the name
                // part of the jid and then saved locally, so later loads find it in the database.
                if(mf == null){
                    try {
                        if(mXmppFacade.createConnection() != null && mXmppFacade.createConnection().getIKnowUser() != null){
                            mf = mXmppFacade.createConnection().getIKnowUser().getUserInfo(StringUtils.parseName(jid));
                        }
                        // If the service returns nothing, a placeholder holding only the jid is
                        // listed so the entry still appears; the same happens when the remote call
                        // fails.
                        if(mf == null){
                            mf = new Friend(jid, null, null);
                        }else{
                            IKnow.mIKnowDataBase.addFriend(mf);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        mf = new Friend(jid, null, null);
                    }
                }
                // onDestroy cancels the task and drops the list; the loop stops there.
                if (isCancelled()) {
                    break;
                }
                mFriendList.add(mf);
            }
            // offset advances by the IDs read, not by the friends added: starting from 0, a full
            // page of 10 moves it to 10 for the next request.
            if(!rosterList.isEmpty())
            	offset+=rosterList.size();
            return TaskResult.OK;
        }

    };
    
    /**
     * Builds in code a centered horizontal row with an indeterminate spinner, padded 15 pixels on
     * its right, beside the "加载中..." text; the caller decides where the row goes.
     */
    public LinearLayout linearContainer() {
        ProgressBar progressbar=new ProgressBar(this);
        TextView txt=new TextView(this);
        LinearLayout bottomContainer=new LinearLayout(this);
        bottomContainer.setOrientation(LinearLayout.HORIZONTAL);
        txt.setText("加载中...");
        txt.setGravity(Gravity.CENTER_VERTICAL);
        progressbar.setPadding(0, 0, 15, 0);
        bottomContainer.addView(progressbar,new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

        bottomContainer.addView(txt,new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
        bottomContainer.setGravity(Gravity.CENTER);
        return bottomContainer;
    }
    
    
}
