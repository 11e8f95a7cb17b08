/*
 * Shows the users reported online by a bound XMPP service and lets the user open any of them in
 * FriendActivity. onResume binds the service by explicit component, and when the binder arrives
 * the connection callback stores the facade and, unless a load has already succeeded, starts
 * GetOnLineUserTask. The task asks the remote user object to query online users, then fills
 * mFriendList from IKnow.mIKnowDataBase. On success the listener hands that list to FriendAdapter,
 * empties the buffer and sets mInit. The header action button reruns the fetch, and onPause
 * cancels the task when it is running or the facade is gone, then unbinds, so every resume binds
 * again.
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
import android.view.View;
import android.view.Window;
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

public class OnlineUserActivity extends Activity {
    /**
     * One connection instance serves both bindService and unbindService; the unbind call must
     * receive the same object that was bound.
     */
    private ServiceConnection            mSvrConn      = new XmppServiceConnection();
    /**
     * Explicit component, so binding always targets that service class in the com.calmenia package.
     */
    private static final Intent          SERVICE_INTENT = new Intent();
    /**
     * Set when the service connects and cleared when it disconnects; while it is null the task
     * fails at once with the timeout message.
     */
    private IXmppFacade                  mXmppFacade;
    private GetOnLineUserTask            mTask;
    /**
     * Buffer filled by the background task and handed to the adapter in onPostExecute, then
     * emptied there so the next fetch starts from nothing.
     */
    private List<Friend>                 mFriendList;
    private FriendAdapter                mAdapter;

    private Button                       mBackButton,
                                         mActionButton;

    private MyListView                   mList;

    /**
     * mBinded records whether bindService succeeded, so onResume does not bind twice and onPause
     * only unbinds a live binding; mInit turns true after the first successful load, so later
     * reconnects do not fetch automatically.
     */
    private boolean                      mBinded, mInit;

    private ProgressDialog               mProgressDialog;

    private View.OnClickListener         BackButtonClickListener        = new View.OnClickListener() {
                                                                            public void onClick(View v) {
                                                                                finish();
                                                                            }
                                                                        };
    private View.OnClickListener         ActionButtonClickListener      = new View.OnClickListener() {
                                                                            public void onClick(View v) {
                                                                                getOnlineUser();
                                                                            }
                                                                        };

    private AdapterView.OnItemClickListener listItemClickListener       = new AdapterView.OnItemClickListener() {
                                                                            public void onItemClick(
                                                                                    AdapterView<?> parent,
                                                                                    View view,
                                                                                    int position, long id) {
                                                                                Friend friend = mAdapter
                                                                                        .getItem(position);

                                                                                Intent itent = new Intent(
                                                                                        OnlineUserActivity.this,
                                                                                        FriendActivity.class);
                                                                                // The row's Friend travels under the "friend" key,
                                                                                // so Friend must be a type an Intent extra accepts.
                                                                                itent.putExtra("friend", friend);

                                                                                startActivity(itent);
                                                                            }
                                                                        };

    static {
        // Runs once when the class loads, so every instance binds to the same fixed service
        // component.
        SERVICE_INTENT.setComponent(new ComponentName("com.calmenia",
                "com.calmenia.xmpp.service.IKnowXmppService"));
    }

    protected void onCreate(Bundle savedInstanceState) {
        // Android requires window features before content is set, and initView calls
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        mAdapter = new FriendAdapter(this, getLayoutInflater());
        // Created here, before onResume binds, so the list exists before any task can add to it.
        mFriendList = new ArrayList<Friend>();

        initView();
    }

    private void initView() {
        setContentView(R.layout.roster_with_header);

        mBackButton = (Button) findViewById(R.id.button_back);
        mBackButton.setOnClickListener(BackButtonClickListener);

        mActionButton = (Button) findViewById(R.id.button_action);
        mActionButton.setOnClickListener(ActionButtonClickListener);
        mActionButton.setText("换一批");

        mList = (MyListView) findViewById(R.id.new_list);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(listItemClickListener);
    }

    @Override
    protected void onResume() {
        // bindService returns false when the service cannot be bound; mBinded then stays false and
        // the next onResume tries again.
        if (!mBinded)
            mBinded = bindService(SERVICE_INTENT, mSvrConn,
                    Context.BIND_AUTO_CREATE);
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Cancels when the task is still running, or when the facade is already null, before the
        // binding is dropped.
        if (mTask != null && (mTask.getStatus() == AsyncTask.Status.RUNNING
                || mXmppFacade == null)) {
            mTask.cancel(true);
        }

        if (mBinded) {
            this.unbindService(mSvrConn);
            mBinded = false;
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mAdapter.clearFriend();
        mAdapter = null;
        super.onDestroy();
    }

    private void getOnlineUser() {
        // A tap while a fetch is running is ignored; otherwise a fresh task is built because an
        // AsyncTask instance can execute only once.
        if (mTask == null || mTask.getStatus() != AsyncTask.Status.RUNNING) {
            mTask = new GetOnLineUserTask();
            mTask.setListener(mTaskListener);
            mTask.execute();
        }
    }

    private class GetOnLineUserTask extends GenericTask {
        private String mErrorMessage;

        public String getErrorMessage() {
            return mErrorMessage;
        }

        @Override
        protected TaskResult _doInBackground(TaskParams... params) {
            try {
                // Any missing link in the chain of facade, connection and user fails without
                // querying.
                if (mXmppFacade == null
                        || mXmppFacade.createConnection() == null
                        || mXmppFacade.createConnection().getIKnowUser() == null) {
                    mErrorMessage = "网络超时，稍后再试";
                    return TaskResult.FAILED;
                }

                // The query only reports success; the friends themselves are read from the local
                // database afterwards.
                if (mXmppFacade.createConnection().getIKnowUser()
                        .queryOnlineUsers()) {
                    mFriendList.addAll(IKnow.mIKnowDataBase.getNearByFriend());

                    return TaskResult.OK;
                } else {
                    mErrorMessage = "网络超时，稍后再试";
                }
            } catch (Exception e) {
                // Any exception, remote ones included, ends as FAILED with the same message and is
                // logged.
                mErrorMessage = "网络超时，稍后再试";
                Loger.e("GetOnLineUserTask", e.getMessage());
                e.printStackTrace();
            }
            return TaskResult.FAILED;
        }
    }

    private TaskListener mTaskListener = new TaskAdapter() {

        @Override
        public String getName() {
            return "GetOnLineUserTask";
        }

        @Override
        public void onPreExecute(GenericTask task) {
            showProgressDialog("正在获取在线好友，请稍候");
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            if (result == TaskResult.OK) {
                // Clears the adapter, switches it to online and tag display, then loads, sorts and
                // redraws in that order before the buffer is emptied.
                mAdapter.clearFriend();
                mAdapter.setOnline(true);
                mAdapter.isShowFriendTags(true);
                mAdapter.setList(mFriendList);
                mAdapter.sortFriendList();
                mAdapter.notifyDataSetChanged();

                mFriendList.clear();

                mInit = true;
            } else {
                // The message comes from mTask, which is the task that just finished, because
                // getOnlineUser only replaces it when no task is running.
                Toast.makeText(OnlineUserActivity.this, mTask.getErrorMessage(),
                        Toast.LENGTH_SHORT).show();
            }

            // The dialog is created in onPreExecute, so it normally exists here; the check guards
            // the case where it does not.
            if (mProgressDialog != null)
                mProgressDialog.dismiss();
        }

        public void onProgressUpdate(GenericTask task, Object param) {
        }

        @Override
        public void onCancelled(GenericTask task) {
            // A cancelled fetch still closes the dialog opened in onPreExecute.
            if (mProgressDialog != null)
                mProgressDialog.dismiss();
        }
    };

    /**
     * Reuses one dialog per activity; a dialog already showing is dismissed before the new message
     * is set and it is shown again.
     */
    private void showProgressDialog(String msg) {
        if (mProgressDialog == null)
            mProgressDialog = new ProgressDialog(this);

        if (mProgressDialog.isShowing())
            mProgressDialog.dismiss();

        mProgressDialog.setMessage(msg);
        mProgressDialog.show();
    }

    private class XmppServiceConnection implements ServiceConnection {
        public void onServiceConnected(ComponentName name, IBinder service) {
            mXmppFacade = IXmppFacade.Stub.asInterface(service);
            // After the first successful load, reconnecting on later resumes only restores the
            // facade and leaves the list as it was.
            if (!mInit) {
                getOnlineUser();
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            // Later fetches then fail early with the timeout message until the service connects
            // again.
            mXmppFacade = null;
        }
    }
}
