/*
 * Shows one article, taken from the launching intent's "item" extra, as a scrollable list of
 * parsed HTML. It loads a local copy first and falls back to a background download only when none
 * exists. onResume decides when to (re)load: on the first resume, or when the intent now carries a
 * different article ID, it tears down the audio view, selection manager, header and adapter,
 * builds a fresh adapter, and calls readLocalData and then getServerData. Both paths end in
 * loadData, which inflates the page through initView, lets HtmlParser fill the adapter and
 * attaches it to the list. One shared TaskListener serves the download, delete and favorite-sync
 * tasks, telling them apart by type. Audio items raise events that bind the audio view and
 * register a call-state listener, which pauses and resumes playback around phone calls.
 */
package com.calmenia.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calmenia.Config;
import com.calmenia.IKnow;
import com.calmenia.R;
import com.calmenia.User;
import com.calmenia.data.QingBo;
import com.calmenia.http.HttpException;
import com.calmenia.http.parser.HtmlParser;
import com.calmenia.task.CommonTask;
import com.calmenia.task.GenericTask;
import com.calmenia.task.TaskAdapter;
import com.calmenia.task.TaskListener;
import com.calmenia.task.TaskParams;
import com.calmenia.task.TaskResult;
import com.calmenia.ui.model.IKPageAdapter;
import com.calmenia.util.Loger;
import com.calmenia.view.widget.MyListView;
import com.calmenia.view.widget.SelectScreenManager;
import com.calmenia.view.widget.ShareView;
import com.calmenia.view.widget.media.AudioView;
import com.calmenia.view.widget.media.IKAudioInfo;
import com.calmenia.xml.IKValuePageData;
import com.calmenia.xmpp.service.Friend;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.htmlparser.util.ParserException;

public class PageActivity extends BaseXmppActivity {

    private final String TAG = "PageActivity";
    private IKPageAdapter mAdapter = null;
    private MyListView mListView;
    /**
     * Article currently on screen. It stays null until the first onResume, and its ID is what
     * onResume compares to decide whether to rebuild the page.
     */
    private QingBo mQingbo;
    private RelativeLayout mHeaderView;
    /**
     * Kept so getServerData can see whether a download is already running, so that only one runs
     * at a time. onDestroy cancels it if it is still running.
     */
    private GetDataTask mTask;
    private Button mBackButton, mCommentButton, mUserButton, mFavButton, mShareButton, mDeleteButton, mAbout;
    private TextView mTitleText;
    private SelectScreenManager mSelectScreenManager;
    private AudioView mAudioView;
    private IKAudioInfo mAudioInfo;
    private TelephonyManager mPhoneManager;
    private PhoneListener mPhoneListener = new PhoneListener();
    private FireOnAudioEvent mFireOnAudioEvent = new FireOnAudioEvent();
    /**
     * Set to true by readLocalData when a stored copy was found and rendered, which makes the
     * caller skip the server fetch. onDestroy resets it.
     */
    private boolean mbReadLocal = false;
    private HtmlParser mHtmlParser;
    public LinearLayout pageBottomView = null;
    public PopupWindow mPopupWindow = null;
    public PopupWindow aPopupWindow = null;
    public RelativeLayout fontSetView = null;
    public LinearLayout translateSetView = null;
    protected SeekBar mSeekBar_font = null;
    private ImageButton switch_bn_auto = null;
    protected TextView font_progressShow = null;
    protected CommonTask.QingboTask qingBoTask = null;
    protected LayoutInflater mLayoutInflater = null;
    private boolean isStartAnimation;
    private Context mContext;
    private CommonTask.QingboOperateTask mQingboOperateTask;
    /**
     * Related-article list returned by RelatedArticlesActivity. While it is null, the about button
     * sends the article itself; once set, the list is sent instead.
     */
    private ArrayList<QingBo> qbAboutList;
    private CommonTask.ProductFavoriteTask mFavoriteTask;
    private ProgressDialog mProgressDialog;
    /**
     * Mirrors whether the article is in the local favorites table. It is read in initView and
     * flipped by FavButtonClickListener, and it decides whether the next tap adds or removes.
     */
    private boolean mIsFavQingbo;
    private ShareView mShareView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content view exists; content is only set
        // later in onResume.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // The article is read again on every resume. Because onNewIntent calls setIntent, a
            // resume after a new intent sees the new article. Any exception below, including one
            // from a missing extra, is only logged.
            QingBo qingbo = getIntent().getParcelableExtra("item");
            if (null != mQingbo) {
                // The same ID (ignoring case) means the page already shows this article, so
                // nothing is rebuilt and the current view and scroll state stay.
                if (!mQingbo.getID().equalsIgnoreCase(qingbo.getID())) {
                    // The loading layout covers the screen until loadData replaces it with the
                    // page layout.
                    setContentView(R.layout.loading);

                    // Audio of the previous article is stopped before its view is dropped; the
                    // next initView looks up a fresh AudioView.
                    if (null != mAudioInfo) {
                        if (null != mAudioView) {
                            mAudioView.stopPlay();
                            mAudioView.stopService();
                            mAudioView = null;
                        }
                        mAudioInfo = null;
                    }

                    if (null != mSelectScreenManager) {
                        mSelectScreenManager.dismissWindow();
                        mSelectScreenManager = null;
                    }

                    // The old header is detached because initView inflates a new header and adds
                    // it to the list again.
                    if (null != mHeaderView) {
                        mListView.removeHeaderView(mHeaderView);
                    }

                    // The old adapter is released before a new one replaces it, so parsed content
                    // and listeners of the previous article are not reused.
                    mAdapter.onDestroy();
                    mAdapter = null;

                    mQingbo = null;

                    mQingbo = qingbo;
                    // The share popup is created lazily, so it only needs the new article if it
                    // already exists; otherwise initShareView later binds whatever mQingbo holds
                    // then.
                    if (mShareView != null) {
                        mShareView.addQingBo(qingbo);
                    }
                    mAdapter = new IKPageAdapter(this, getLayoutInflater());
                    mAdapter.setAudioEventListener(mFireOnAudioEvent);

                    // mContext is first set here. The click listeners, startSycn and the task
                    // listener's toasts use it, so they depend on a resume having happened.
                    mContext = this;
                    // If readLocalData hits an HttpException, it leaves mbReadLocal unchanged, so
                    // the previous article's flag decides whether the server is asked.
                    readLocalData();

                    if (!mbReadLocal) {
                        getServerData();
                    }
                }
            } else {
                // First resume: there is nothing to tear down, so only the loading screen, article
                // and adapter are set up before loading.
                setContentView(R.layout.loading);
                mQingbo = qingbo;
                mAdapter = new IKPageAdapter(this, getLayoutInflater());
                mAdapter.setAudioEventListener(mFireOnAudioEvent);

                mContext = this;
                readLocalData();

                if (!mbReadLocal) {
                    getServerData();
                }
            }
        } catch (Exception e) {
            Loger.e(TAG, e.getMessage());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The selection manager owns a popup window that must be dismissed before the activity
        // goes away.
        if(null != mSelectScreenManager) {
            mSelectScreenManager.dismissWindow();
            mSelectScreenManager = null;
        }

        if (null != mAudioInfo) {
            if (null != mAudioView) {
                mAudioView.stopPlay();
                mAudioView.stopService();
                mAudioView = null;
            }
            mAudioInfo = null;
        }
        // The call-state listener goes even when the back button has already dropped the audio view.
        if (null != mPhoneManager) {
            mPhoneManager.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
        }
        mAdapter.onDestroy();
        mAdapter.clearAllImage();
        // mAdapter becomes null here. The task listener checks for that null to ignore any
        // progress or result that arrives after destruction.
        mAdapter = null;
        mbReadLocal = false;

        // Only a download that is still running is cancelled; the delete and favorite tasks are
        // left to finish, and their results are dropped by the null adapter check.
        if (null != mTask && mTask.getStatus() == AsyncTask.Status.RUNNING) {
            mTask.cancel(true);
        }

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Without replacing the stored intent, onResume would keep reading the article from the
        // intent that first launched the activity.
        setIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Maps the book text size to seek-bar progress at three steps per size unit, with size 10 at
     * progress 0.
     */
    public class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        public int interval = 3;

        public SeekBarChangeListener() {
            // Needs mSeekBar_font, so it can only be built after initView. For example, a saved
            // size of 16 gives (16 - 10) * 3 = 18.
            mSeekBar_font.setProgress((IKnow.mSystemConfig.getBook_TextSize() - 10) * interval);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // The label shows the raw progress followed by a percent sign, not the text size.
            font_progressShow.setText(progress + "%");
            // Integer division truncates before Math.round sees the value. For example, progress
            // 20 gives 20 / 3 = 6, so size 16, and progress 23 gives 7, so size 17.
            int mProgress = Math.round(progress / interval) + 10;

            mSeekBar_font.setProgress(progress);//在拖动中实时调节
            // The new size reaches the adapter at once. saveBook_TextSize is only called when the
            // back key dismisses the menu popup.
            IKnow.setTextSize(mAdapter, mProgress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            font_progressShow.setVisibility(View.VISIBLE);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            font_progressShow.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * The adapter calls this when an audio item is activated; the item's "src" entry becomes the
     * URL handed to the audio view.
     */
    private class FireOnAudioEvent implements IKPageAdapter.OnFireOnAudioEvent {

        @Override
        public void onAudioEvent(IKValuePageData.IKValuePageData_Item data) {
            mAudioInfo = new IKAudioInfo();
            String src = (String)data.data.get("src");
            mAudioInfo.setUrl(src);

            // mAudioView comes from initView, and the back key or back button sets it to null.
            mAudioView.setAudioInfo(mAudioInfo);

            // mPhoneManager is only assigned here, together with mAudioInfo; onDestroy unregisters
            // whenever it is set. Each audio event registers the listener again.
            mPhoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            mPhoneManager.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

    }

    /**
     * Downloads the article body by ID on a worker thread. The text goes through publishProgress,
     * so onProgressUpdate builds the page on the UI thread. A null body publishes nothing, yet the
     * result is still OK.
     */
    private class GetDataTask extends GenericTask {

        private String msg = null;

        public String getMsg() {
            return msg;
        }

        @Override
        protected TaskResult _doInBackground(TaskParams... params) {

            try {
                String content = IKnow.mApi.getQingBo(mQingbo.getID());
                if (null != content) {
                    publishProgress(content);
                }
            } catch (com.calmenia.http.HttpException e) {
                // The message is kept for the toast that onPostExecute shows when the result is
                // FAILED.
                msg = e.getMessage();
                return TaskResult.FAILED;
            }

            return TaskResult.OK;
        }

    }

    private class PhoneListener extends PhoneStateListener {
        /**
         * Previous call state. It starts at 0, the value of CALL_STATE_IDLE, so the first IDLE
         * report after registering does not start playback.
         */
        int nStatus = 0;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE: {
                    if (null != mAudioView) {
                        // Playback resumes only on a return to idle from ringing or off-hook. For
                        // example, RINGING pauses, OFFHOOK does nothing more, and IDLE calls
                        // startPlay.
                        if (0 != nStatus) {
                            mAudioView.startPlay();
                        }
                    }
                    nStatus = state;
                    break;
                }
                case TelephonyManager.CALL_STATE_OFFHOOK: {
                    if (null != mAudioView) {
                        // Going off-hook pauses playback unless ringing has paused it already.
                        if (TelephonyManager.CALL_STATE_RINGING != nStatus){
                            mAudioView.pause();
                        }
                    }
                    nStatus = state;
                    break;
                }
                case TelephonyManager.CALL_STATE_RINGING: {
                    if (null != mAudioView) {
                        // Repeated RINGING reports pause only once.
                        if (TelephonyManager.CALL_STATE_RINGING != nStatus) {
                            mAudioView.pause();
                        }
                    }
                    nStatus = state;
                    break;
                }
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    }

    /**
     * Replaces the loading layout with the page layout and wires every control again. It runs
     * inside loadData on each load, and it needs mQingbo and mAdapter set because it writes the
     * title into the adapter.
     */
    private void initView() {
        setContentView(R.layout.page_content_list);
        mListView = (MyListView) findViewById(R.id.content_list);
        mListView.setBackgroundColor(IKnow.mSystemConfig.getBook_BackGround());

        mLayoutInflater = getLayoutInflater();
        //加载底部工具条布局
        pageBottomView = (LinearLayout)mLayoutInflater.inflate(R.layout.page_bottom, null);

        // The header is inflated anew on each call, which lets onResume remove the previous
        // instance from the list.
        mHeaderView = (RelativeLayout) mLayoutInflater.inflate(R.layout.page_content_list_header, null);
        // Both popup contents are inflated here but only shown by the options-menu listeners
        // through mPopupWindow.
        fontSetView = (RelativeLayout) mLayoutInflater.inflate(R.layout.pagemenu_more_font, null);
        translateSetView = (LinearLayout) mLayoutInflater.inflate(R.layout.pagemenu_more_wordselect, null);

        //加载设置字体大小布局控件
        mSeekBar_font = (SeekBar) fontSetView.findViewById(R.id.font_seekbar);
        font_progressShow = (TextView) fontSetView.findViewById(R.id.font_progresstxt);
        //加载自动翻译开关
        switch_bn_auto = (ImageButton) translateSetView.findViewById(R.id.ikpagemenu_item_switch_autotranslate);
        // A transparent background leaves only the switch image visible.
        switch_bn_auto.setBackgroundColor(0x00000000);

        //根据保存的设置显示开关状态
        boolean isOpen_sba = IKnow.mSystemConfig.getBoolean("switch_bn_auto");
        if (isOpen_sba) {
            switch_bn_auto.setImageResource(R.drawable.switchon);
        } else {
            switch_bn_auto.setImageResource(R.drawable.switchoff);
        }

        mTitleText = (TextView) mHeaderView.findViewById(R.id.textView_title);
        mTitleText.setText(mQingbo.getTitle());
        mAdapter.setTitle(mQingbo.getTitle());
        mListView.addHeaderView(mHeaderView);

        mBackButton = (Button) findViewById(R.id.button_back);
        mBackButton.setOnClickListener(BackButtonClickListener);

        mCommentButton = (Button) findViewById(R.id.button_comment);
        mCommentButton.setOnClickListener(FeedBackButtonClickListener);

        mUserButton = (Button) findViewById(R.id.button_action);
        mUserButton.setBackgroundResource(R.drawable.page_tool_bar_user_selector);
        mUserButton.setOnClickListener(UserButtonClickListener);

        // The comment count is a string, so zero is matched as text. A count of "12" yields
        // "12条评论".
        if (mQingbo.getCommentCount().equalsIgnoreCase("0")) {
            mCommentButton.setText("暂无评论");
        } else {
            String text = String.format("%s条评论", mQingbo.getCommentCount());
            mCommentButton.setText(text);
        }

        mFavButton = (Button) findViewById(R.id.button_fav);
        // Favorite state is read from the local database on every build, so mIsFavQingbo follows
        // the table, not the previous article.
        if (IKnow.mIKnowDataBase.isFavoriteQingbo(mQingbo)) {
            mIsFavQingbo = true;
            Drawable image = getResources().getDrawable(R.drawable.rate_star_big_on);
            // setCompoundDrawablesWithIntrinsicBounds sizes the star from its intrinsic bounds;
            // the following setCompoundDrawables reuses those bounds.
            mFavButton.setCompoundDrawablesWithIntrinsicBounds(null, image, null, null);
            mFavButton.setCompoundDrawables(null, image, null, null);
            mFavButton.setText("已收藏");
        } else {
            Drawable image = getResources().getDrawable(R.drawable.rate_star_big_off);
            mFavButton.setCompoundDrawablesWithIntrinsicBounds(null, image, null, null);
            mFavButton.setCompoundDrawables(null, image, null, null);
            mFavButton.setText("收藏");
        }
        mFavButton.setOnClickListener(FavButtonClickListener);

        mShareButton = (Button) findViewById(R.id.button_share);
        mShareButton.setOnClickListener(ShareButtonClickListener);

        mDeleteButton = (Button) findViewById(R.id.button_delete);
        mDeleteButton.setOnClickListener(DeleteQingboClickListener);

        mAudioView = (AudioView) findViewById(R.id.audioView);

        // The selection manager works over the content layout and is shared with the adapter. The
        // font and translate menu items do nothing while it is null, that is, before any content
        // has loaded.
        mSelectScreenManager = new SelectScreenManager(this, findViewById(R.id.layout_content), getLayoutInflater());
        mAdapter.setSelectScreenManager(mSelectScreenManager);

        mAbout = (Button) findViewById(R.id.more);
        mAbout.setOnClickListener(aboutButtonClickListener);

        /**
         * 自动翻译开关
         */
        switch_bn_auto.setOnClickListener(ChildImageButtonListener);

        /**
         * 设置字体seekbar
         */
        mSeekBar_font.setOnSeekBarChangeListener(new SeekBarChangeListener());
    }

    /**
     * The views are rebuilt before parsing because HtmlParser writes into mAdapter and the list
     * must exist to receive it.
     */
    private void loadData(String data) {
        initView();
        mHtmlParser = new HtmlParser(mAdapter);

        try {
            // On ParserException the stack trace is printed and the list gets no adapter, but the
            // analytics event below is still sent.
            mHtmlParser.parseHtml(data);

            mListView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
        } catch (ParserException e) {
            e.printStackTrace();
        }
        MobclickAgent.onEvent(this, "read_page", mQingbo.getTitle());
    }

    private void readLocalData() {
        String data;
        try {
            // A non-null string is a stored copy. It is rendered at once, and the flag stops
            // onResume from going to the server.
            data = IKnow.mApi.getQingBoLocal(mQingbo.getID());
            if (null != data) {
                loadData(data);
                mbReadLocal = true;
            } else {
                mbReadLocal = false;
            }
        } catch (HttpException e) {
            Loger.e(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    private void getServerData() {
        // A new download starts only if none exists or the last one is no longer running, so
        // repeated calls during a fetch are ignored.
        if (mTask == null || mTask.getStatus() != AsyncTask.Status.RUNNING) {
            mTask = new GetDataTask();
            mTask.setListener(mTaskListener);
            mTask.execute();
        }
    }

    private OnClickListener ChildImageButtonListener = new OnClickListener() {
        // Alternates on each tap within this activity instance; true means the next tap stores
        // true and shows the "on" icon.
        private boolean isOpen = true;

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ikpagemenu_item_switch_autotranslate:
                    Log.i("isOpen", "isOpen=" + isOpen);
                    if (isOpen) {
                        IKnow.mSystemConfig.setBoolean("switch_bn_auto", true);
                        switch_bn_auto.setImageResource(R.drawable.switchon);
                        isOpen = false;
                    } else {
                        IKnow.mSystemConfig.setBoolean("switch_bn_auto", false);
                        switch_bn_auto.setImageResource(R.drawable.switchoff);
                        isOpen = true;
                    }
                    break;
            }
        }

    };

    private void initShareView() {
        // Built on first use, bound to the current article and sized to its content.
        mShareView = new ShareView(mQingbo, this, getLayoutInflater().inflate(R.layout.inflate_list, null), LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // With a background drawable and outside touches enabled, a touch outside the popup closes
        // it; focusable lets it take key input such as back.
        mShareView.setOutsideTouchable(true);
        mShareView.setAnimationStyle(R.style.PopupMenuAnimation);
        mShareView.setBackgroundDrawable(getResources().getDrawable(R.drawable.toolbar_bg));
        mShareView.update();
        mShareView.setOutsideTouchable(true);
        mShareView.setTouchable(true);
        mShareView.setFocusable(true);
    }

    private OnClickListener ShareButtonClickListener = new OnClickListener() {

        public void onClick(View v) {
            if (mShareView == null) {
                initShareView();
            }
            mShareView.showAtLocation(mShareButton, Gravity.BOTTOM, 0, 0);
        }
    };


    /**
     * Deletion asks for confirmation first; only the positive button starts the delete task. The
     * page stays open, and the outcome appears as a toast.
     */
    private OnClickListener DeleteQingboClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            AlertDialog.Builder builder = new AlertDialog.Builder(PageActivity.this);
            builder.setTitle("提示");
            builder.setMessage("确认删除文章？");
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A second confirmation while a delete is still running is ignored.
                    if (mQingboOperateTask == null || mQingboOperateTask.getStatus() != AsyncTask.Status.RUNNING) {
                        mQingboOperateTask = new CommonTask.QingboOperateTask();

                        TaskParams p = new TaskParams();
                        p.put("code", CommonTask.QingboOperateTask.ACTION_DELETE);
                        p.put("id", mQingbo.getID());

                        mQingboOperateTask.setListener(mTaskListener);
                        mQingboOperateTask.execute(p);
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    };


    /**
     * Without a stored user this opens login. Otherwise it opens the author's profile, keyed by an
     * XMPP ID of the form authorID@domain.
     */
    private OnClickListener UserButtonClickListener = new OnClickListener() {

        public void onClick(View v) {
            User user = IKnow.mIKnowDataBase.getUser();

            if (user == null) {
                Intent intent = new Intent(mContext, LoginActivity.class);
                mContext.startActivity(intent);
            } else {
                String friendID = mQingbo.getAuthorID() + "@" + Config.XMPP_DOMAIN;
                Friend friend = IKnow.mIKnowDataBase.getFriendInfo(friendID);
                Intent intent = new Intent(mContext, FriendActivity.class);
                // A saved friend record is preferred. Failing that, a Friend is built from the
                // author's name and avatar on the article.
                if (friend != null) {
                    intent.putExtra("friend", friend);
                } else {
                    Friend friend1 = new Friend(friendID, mQingbo.getAuthorName(), mQingbo.getAuthorAvatar());
                    intent.putExtra("friend", friend1);
                }
                mContext.startActivity(intent);
            }
        }
    };

    private OnClickListener FeedBackButtonClickListener = new OnClickListener() {

        public void onClick(View v) {
            Intent intent = new Intent(PageActivity.this, CommentActivity.class);
            intent.putExtra("qingbo", mQingbo);
            startActivity(intent);
        }
    };

    /**
     * Changes the local favorites table first, then starts a server sync with action 1 (add) or 2
     * (remove). These codes are matched in onPostExecute.
     */
    private OnClickListener FavButtonClickListener = new OnClickListener() {

        public void onClick(View v) {
            if (!mIsFavQingbo) {
                // The button flips only if the database reports that the insert succeeded. Removal
                // below flips it unconditionally.
                if (IKnow.mIKnowDataBase.addFavoriteQingbo(mQingbo)) {
                    Drawable image = getResources().getDrawable(R.drawable.rate_star_big_on);
                    mFavButton.setCompoundDrawablesWithIntrinsicBounds(null, image, null, null);
                    mFavButton.setCompoundDrawables(null, image, null, null);
                    mIsFavQingbo = true;
                    startSycn(1);
                    mFavButton.setText("已收藏");
                }
            } else {
                IKnow.mIKnowDataBase.removeFavoriteQingbo(mQingbo);
                Drawable image = getResources().getDrawable(R.drawable.rate_star_big_off);
                mFavButton.setCompoundDrawablesWithIntrinsicBounds(null, image, null, null);
                mFavButton.setCompoundDrawables(null, image, null, null);
                mIsFavQingbo = false;
                startSycn(2);
                mFavButton.setText("收藏");
            }
        }
    };


    private OnClickListener aboutButtonClickListener = new OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(mContext, RelatedArticlesActivity.class);
            // The first visit sends the article so the related list can be built from it. Later
            // visits send the list returned last time.
            if (qbAboutList == null) {
                intent.putExtra("mQingBo", mQingbo);
            } else {
                intent.putParcelableArrayListExtra("qbAboutList", qbAboutList);
            }
            // Any result that carries data replaces qbAboutList, whatever the request or result
            // code.
            startActivityForResult(intent, 1907);
        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (null != data) {
            // A returned intent without "mList" sets the list back to null, so the next visit
            // sends the article again.
            qbAboutList = data.getParcelableArrayListExtra("mList");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Audio is stopped before finish, so playback does not continue after the page closes.
     */
    private OnClickListener BackButtonClickListener = new OnClickListener() {
        public void onClick(View v) {
            if (null != mAudioInfo) {
                if (null != mAudioView) {
                    mAudioView.stopPlay();
                    mAudioView.stopService();
                    mAudioView = null;
                }
                mAudioInfo = null;
            }
            finish();
        }
    };

    /**
     * A single listener serves GetDataTask, QingboOperateTask and ProductFavoriteTask; each
     * callback branches on the task's runtime type. getName returns the same string for all three.
     */
    protected TaskListener mTaskListener = new TaskAdapter() {

        @Override
        public String getName() {
            return "GetDataTask";
        }

        @Override
        public void onPreExecute(GenericTask task) {
            // Only the delete task shows a progress dialog; it is dismissed in onPostExecute.
            if (task instanceof CommonTask.QingboOperateTask) {
                mProgressDialog = new ProgressDialog(PageActivity.this);
                mProgressDialog.setMessage("请稍后");
                mProgressDialog.setCancelable(true);
                mProgressDialog.show();
            }
        }

        @Override
        public void onProgressUpdate(GenericTask task, Object param) {
            // A null adapter means the activity was destroyed, so late content is dropped. Each
            // progress value is the article body, which loadData renders.
            if (null != mAdapter) {
                String data = (String) param;
                loadData(data);
            }
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            if (null != mAdapter) {
                if (null != mProgressDialog) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }

                // On success a confirmation toast is shown. On failure, the action code picks a
                // database call on the task's single article plus a toast; any other code shows
                // the task's error message.
                if (task instanceof CommonTask.ProductFavoriteTask) {
                    if (result == TaskResult.OK) {
                        Toast.makeText(mContext, "已同步至服务器", Toast.LENGTH_SHORT).show();
                    } else {
                        List<QingBo> qbList = mFavoriteTask.getQBList();
                        switch (mFavoriteTask.getActionCode()) {
                            case 1: {
                                IKnow.mIKnowDataBase.addFavoriteQingbo(qbList.get(0));
                                Toast.makeText(mContext, "已收藏", Toast.LENGTH_SHORT).show();
                                break;
                            }
                            case 2: {
                                IKnow.mIKnowDataBase.removeFavoriteQingbo(qbList.get(0));
                                Toast.makeText(mContext, "已删除", Toast.LENGTH_SHORT).show();
                                break;
                            }
                            default:
                                Toast.makeText(mContext, mFavoriteTask.getErrorMsg(), Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }

                    // The favorites screen is refreshed through its static instance after either
                    // outcome, if that screen exists.
                    if (null != MyFavoriteActivity.mfa) {
                        MyFavoriteActivity.mfa.refresh();
                    }
                } else if (task instanceof GetDataTask) {
                    // Success needs no work here because onProgressUpdate already built the page.
                    // Failure replaces the whole screen with the error layout after showing the
                    // HttpException message.
                    if (result != TaskResult.OK) {
                        Toast.makeText(mContext, mTask.getMsg(), Toast.LENGTH_SHORT).show();
                        setContentView(R.layout.ikexceptionpage);
                    }
                } else if (task instanceof CommonTask.QingboOperateTask) {
                    if (result == TaskResult.OK) {
                        Toast.makeText(mContext, "操作成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mContext, "网络超时，请稍后再试", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        @Override
        public void onCancelled(GenericTask task) {
        }

    };

    /**
     * Dismisses any shown menu popup and opens a new one over the shared font panel. -1 and -2 are
     * the MATCH_PARENT and WRAP_CONTENT layout constants. The popup is handed to the selection
     * manager, and returning true consumes the click.
     */
    private OnMenuItemClickListener fontClickListener = new OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (mSelectScreenManager != null) {
                if ((mPopupWindow != null) && (mPopupWindow.isShowing())) {
                    mPopupWindow.dismiss();
                }
                mPopupWindow = new PopupWindow(fontSetView, -1, -2);
                mSelectScreenManager.setMenuPopupWindow(mPopupWindow);
                mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
                mPopupWindow.showAtLocation(mListView, Gravity.CENTER, 0, 0);
            }
            return true;
        }
    };

    /**
     * Same flow as the font item, but for the auto-translate panel. It also uses mPopupWindow, so
     * only one menu popup is tracked at a time.
     */
    private OnMenuItemClickListener translateClickListener = new OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (mSelectScreenManager != null) {
                if ((mPopupWindow != null) && (mPopupWindow.isShowing())) {
                    mPopupWindow.dismiss();
                }
                mPopupWindow = new PopupWindow(translateSetView, -1, -2);
                mSelectScreenManager.setMenuPopupWindow(mPopupWindow);
                mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
                mPopupWindow.showAtLocation(mListView, Gravity.CENTER, 0, 0);
            }
            return true;
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is KEYCODE_BACK. Back first closes a menu popup and saves the text size, then
        // closes aPopupWindow, and only then stops audio and falls through to the default
        // handling, which finishes the activity.
        if ((keyCode == 4)) {
            if ((mPopupWindow != null) && (mPopupWindow.isShowing())) {
                mPopupWindow.dismiss();
                IKnow.mSystemConfig.saveBook_TextSize();
                return true;
            }
            if ((aPopupWindow != null) && (aPopupWindow.isShowing())) {
                aPopupWindow.dismiss();
                return true;
            }
            if (null != mAudioInfo) {
                if (null != mAudioView) {
                    mAudioView.stopPlay();
                    mAudioView.stopService();
                    mAudioView = null;
                }
                mAudioInfo = null;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.pageset, menu);

        // Items are taken by position, so the first two entries of the pageset menu must stay font
        // and translate, in that order.
        MenuItem font = menu.getItem(0);
        font.setIcon(R.drawable.ikmenu_font);
        font.setOnMenuItemClickListener(fontClickListener);

        MenuItem translate = menu.getItem(1);
        translate.setIcon(R.drawable.ikmenu_translate);
        translate.setOnMenuItemClickListener(translateClickListener);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Only one favorite sync runs at a time. A tap during a sync still changes the local table but
     * sends nothing to the server. The task receives a one-article list, the action code and the
     * inherited mXmppFacade.
     */
    public void startSycn(int code) {
        if (null == mFavoriteTask || mFavoriteTask.getStatus() != AsyncTask.Status.RUNNING) {
            mFavoriteTask = new CommonTask.ProductFavoriteTask(mContext);
            mFavoriteTask.setListener(mTaskListener);
            TaskParams params = new TaskParams();
            List<QingBo> list = new ArrayList<QingBo>();
            list.add(mQingbo);
            mFavoriteTask.setQBList(list);
            params.put("action", code);
            params.put("xmpp", mXmppFacade);

            mFavoriteTask.execute(params);
        }
    }

    /**
     * Connection changes need no action here; startSycn reads mXmppFacade when the sync starts.
     */
    @Override
    protected void onXmppServiceConnectionConnected() {
    }

    @Override
    protected void onXmppServiceDisConnectionConnected() {
    }
}
