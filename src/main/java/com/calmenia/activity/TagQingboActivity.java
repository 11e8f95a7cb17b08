/*
 * Shows the QingBo posts filed under one tag, read from local storage and from the server in pages
 * of 20, and lets a logged-in user subscribe to or unsubscribe from that tag. The tag arrives as a
 * parcelable intent extra in initToolBarText, and its name keys every page request, the local
 * lookup and the stored last-update time. Subscription changes go through an XMPP service bound
 * from onResume to onPause. The action button's view tag holds the next action code: a click hands
 * it to a background task, and that task's listener flips it on success.
 */
package com.calmenia.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.Toast;

import com.calmenia.IKnow;
import com.calmenia.User;
import com.calmenia.activity.absActivity.QingboWithHeaderActivity;
import com.calmenia.data.QingBo;
import com.calmenia.data.SubscribeTag;
import com.calmenia.http.HttpException;
import com.calmenia.task.CommonTask;
import com.calmenia.task.GenericTask;
import com.calmenia.task.TaskAdapter;
import com.calmenia.task.TaskParams;
import com.calmenia.task.TaskResult;
import com.calmenia.util.Loger;
import com.calmenia.util.StringUtil;
import com.calmenia.xmpp.service.aidl.IXmppConnection;
import com.calmenia.xmpp.service.aidl.IXmppFacade;

import java.util.List;

/**
 * 话题下的轻博
 */
public class TagQingboActivity extends QingboWithHeaderActivity {
    private SubscribeTag mTag;
    /**
     * Names the XMPP service component explicitly, so binding targets that one service class in
     * the com.calmenia package.
     */
    private static final Intent SERVICE_INTENT = new Intent();

    static {
        SERVICE_INTENT.setComponent(new ComponentName("com.calmenia",
                "com.calmenia.xmpp.service.IKnowXmppService"));
    }
    
    private ServiceConnection mSvrConn = new XmppServiceConnection();
    private IXmppFacade  mXmppFacade;
    /**
     * Records whether bindService succeeded, so onPause unbinds only a live binding and onResume
     * does not bind twice.
     */
    private boolean mBinded = false;
    private final int ACTION_SUBSCRIBE = 1;
    private final int ACTION_UNSUBSCRIBE = 2;

    private User mUser;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PAGE_TYPE= 3;
        // mTag is assigned only in initToolBarText, so that method must already have run when this
        // line executes; otherwise getTagName throws NullPointerException.
        TAG = mTag.getTagName() + "_TagQingboActivity";
        getLocolData();
    }
    
    @Override
    public void refreshData() {
        if (mTask == null || mTask.getStatus() != AsyncTask.Status.RUNNING) {

            // The last refresh time is stored in the system config under this activity's per-tag
            // TAG key, so each tag keeps its own "updated at" label.
            String date = IKnow.mSystemConfig.getString(TAG);
            if(!StringUtil.isEmpty(date)){
                mListView.setLastUpdated("更新于" + date);
            }
            // A refresh always asks for the first page, offset 0 and length 20, and it starts only
            // when no list task is running.
            mTask = new CommonTask.QingboTask();
            mTask.setListener(mTaskListener);
            mTask.setAdapter(mAdapter);
            TaskParams p = new TaskParams();
            p.put("tags", mTag.getTagName());
            p.put("offset", 0);
            p.put("length", 20);
            mTask.execute(p);
        }
    }
    @Override
    public void getServerData() {
    }
    
    @Override
    public List<QingBo> doGetLocolData() {
        Loger.i(TAG, "get tag qingbo local");
        // mUser is loaded in onResume only when an account is configured, so without a logged-in
        // user, or after an HttpException, this returns null rather than a list.
        if(mUser != null) {
            try {
                Loger.i(TAG, "get tag qingbo local");
                return IKnow.mApi.getQingboListByTagLocal(mTag.getTagName(), 0, 20);
            } catch (HttpException e) {
                Loger.e(TAG, e.getMessage());
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public void doNeedMore() {
        if (mTask == null || mTask.getStatus() != AsyncTask.Status.RUNNING) {
            mGetMoreButton.setText("正在载入数据...");
            mTask = new CommonTask.QingboTask();
            mTask.setListener(mGetMoreListener);
            mTask.setAdapter(mAdapter);
            TaskParams p = new TaskParams();
            p.put("tags", mTag.getTagName());
            // Paging continues from the number of rows already shown: with 20 posts listed, the
            // next request is offset 20, length 20.
            p.put("offset", getCurrentListLength());
            p.put("length", 20);
            mTask.execute(p);
        }
    }
    
    @Override
    public void onBackButtonClickListener() {
        finish();
    }
    private class SubscribeTagTask extends GenericTask
    {
        private String mErrorMessage;
        /**
         * Stays ACTION_SUBSCRIBE if the task fails before reading the "code" parameter, for
         * example when no connection is available.
         */
        private int mActionCode = ACTION_SUBSCRIBE;
        public String getErrorMessage() {
            return mErrorMessage;
        }
        public int GetActionCode(){
            return mActionCode;
        }
        @Override
        protected TaskResult _doInBackground(TaskParams... params) {
            TaskParams p = params[0];
            try {
                IXmppConnection conn = mXmppFacade.createConnection();
                if(conn == null){
                    mErrorMessage = "网络连接已断开，请检查网络";
                    return TaskResult.FAILED;
                }
                mActionCode = p.getInt("code");
                if(mActionCode == ACTION_SUBSCRIBE)
                {
                    // the server receives the complete comma-separated list of subscribed tags
                    List<SubscribeTag> tags = IKnow.mIKnowDataBase.getSubscribeTags(mUser.getUID());
                    String tagString = "";
                    if(tags != null){
                        for(SubscribeTag tag : tags){
                            tagString += tag.getTagName() + ",";
                        }
                    }
                    tagString += mTag.getTagName();
                    // The server is updated before the local database, so if the remote call
                    // throws, the local record and the subscribe flag stay unchanged.
                    conn.getIKnowUser().subscribeTag(tagString);
                    mTag.setSubscribeFlag("1");
                    IKnow.mIKnowDataBase.addSubscribeTag(mTag, mUser.getUID());
                } else if(mActionCode == ACTION_UNSUBSCRIBE){
                    List<SubscribeTag> tags = IKnow.mIKnowDataBase.getSubscribeTags(mUser.getUID());
                    String tagString = "";
                    if(tags != null){
                        for(SubscribeTag tag : tags){
                            // The match ignores case. Example: stored "a", "C" and "b" while
                            // unsubscribing "c" sends "a,b,"; if "c" was the only stored tag, an
                            // empty string is sent.
                            if(!tag.getTagName().equalsIgnoreCase(mTag.getTagName())){
                                tagString += tag.getTagName() + ",";
                            }
                        }
                    }
                    conn.getIKnowUser().subscribeTag(tagString);
                    IKnow.mIKnowDataBase.deleteSubscribeTag(mTag, mUser.getUID());
                    mTag.setSubscribeFlag("0");
                }
            } catch (RemoteException e) {
                mErrorMessage = e.getMessage();
                e.printStackTrace();
                return TaskResult.FAILED;
            } catch (HttpException e) {
            	mErrorMessage = e.getMessage();
                e.printStackTrace();
                return TaskResult.FAILED;
            } catch (Exception e) {
                // other failures are reported too, so nothing claims a change that did not happen
                mErrorMessage = e.getMessage();
                e.printStackTrace();
                return TaskResult.FAILED;
            }
            return TaskResult.OK;
        }

    }
    private TaskAdapter mListener = new TaskAdapter(){
        @Override
        public String getName() {
            return "SubscribeTagTask";
        }

        @Override
        public void onPreExecute(GenericTask task) {
            mProgressBar.setVisibility(View.VISIBLE);
            mActionButton.setVisibility(View.GONE);
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            mProgressBar.setVisibility(View.GONE);
            mActionButton.setVisibility(View.VISIBLE);
            if(result == TaskResult.OK){
                if(mTagTask.GetActionCode() == ACTION_SUBSCRIBE){
                    Toast.makeText(TagQingboActivity.this, "订阅成功", Toast.LENGTH_SHORT).show();
                    mActionButton.setText("取消订阅");
                    mActionButton.setTag(Integer.valueOf(ACTION_UNSUBSCRIBE));
                } else {
                    Toast.makeText(TagQingboActivity.this, "已取消", Toast.LENGTH_SHORT).show();
                    mActionButton.setText("订阅");
                    mActionButton.setTag(Integer.valueOf(ACTION_SUBSCRIBE));
                }
            }
            else {
                Toast.makeText(TagQingboActivity.this, 
                        mTagTask.getErrorMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        @Override
        public void onProgressUpdate(GenericTask task, Object param) {
        }
        @Override
        public void onCancelled(GenericTask task) {
        }
    };
    private SubscribeTagTask mTagTask;
    @Override
    public void onActionButtonClickListener() {
        // Without a user, the click opens the login screen instead of changing the subscription.
        if(mUser == null){
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        } else {
            // If the XMPP service is not connected yet, the click is silently ignored, and a click
            // while a subscribe task runs is ignored as well.
            if(mXmppFacade != null){
                if (mTagTask == null || mTagTask.getStatus() != AsyncTask.Status.RUNNING)
                {
                    mTagTask = new SubscribeTagTask();
                    mTagTask.setListener(mListener);
                    TaskParams p = new TaskParams();
                    // The button's view tag must already hold an Integer action code;
                    // initToolBarText sets one before any click can happen.
                    p.put("code", (Integer)mActionButton.getTag());
                    mTagTask.execute(p);
                }
            }
        }
    }
    
    private class XmppServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Converts the raw binder into the AIDL facade that SubscribeTagTask uses to open a
            // connection.
            mXmppFacade = IXmppFacade.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mXmppFacade = null;
        }

    }
    @Override
    public void onResume() {
        IKnow app = (IKnow) getApplication();
        if (app.isAccountConfigured()) {
            if (!mBinded) {
                // Binding and loading mUser happen together, only when an account is configured
                // and no binding is active. A failed bind leaves mBinded false, so the next resume
                // tries again.
                mBinded = bindService(SERVICE_INTENT, mSvrConn,
                        Context.BIND_AUTO_CREATE);
                mUser = IKnow.mIKnowDataBase.getUser();
            }
        }
        super.onResume();
    }
    
    @Override
    public void onPause() {
        if (mBinded) {
            // Unbinding on every pause means the service is bound only while the activity is in
            // the foreground.
            unbindService(mSvrConn);
            mBinded = false;
        }
        super.onPause();
    }
    
    @Override
    public void initToolBarText(){
        // Requires a "tag" extra in the launching intent; without it, mTag is null and getTagName
        // throws.
        mTag = (SubscribeTag) this.getIntent().getParcelableExtra("tag");
        mTitle = mTag.getTagName();
        // The unsubscribe label is shown only when an account is configured. Otherwise the button
        // is left as the layout defines it, and subscribes.
        mActionButton.setTag(Integer.valueOf(ACTION_SUBSCRIBE));
        if(IKnow.mIKnowDataBase.existSubscribeTag(mTag)){
            IKnow app = (IKnow)getApplication();
            if(app.isAccountConfigured()){
                mActionButton.setText("取消订阅");
                mActionButton.setTag(Integer.valueOf(ACTION_UNSUBSCRIBE));
            }
        } else {
            mActionButton.setText("订阅");
            mActionButton.setTag(Integer.valueOf(ACTION_SUBSCRIBE));
        }
    }
}
