/*
 * Shows the signed-in user's favorite QingBo items in a list and keeps them in step with a server
 * through CommonTask.ProductFavoriteTask. Every load, delete, backup and restore request goes
 * through startSycn, which starts a task only when none is running and tags it with an action
 * code: 0 from onCreate, 2 from the context menu, 4 for restore and 5 for backup from the options
 * menu. One shared TaskListener shows a progress dialog and fills the adapter from progress
 * updates for code 0. When a task ends, the result handlers reread the favorites from the local
 * database. The XMPP facade, obtained by binding the service in onResume, is handed to each task.
 */
package com.calmenia.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Toast;

import com.calmenia.IKnow;
import com.calmenia.R;
import com.calmenia.User;
import com.calmenia.data.QingBo;
import com.calmenia.db.IKnowDatabaseHelper;
import com.calmenia.task.CommonTask;
import com.calmenia.task.GenericTask;
import com.calmenia.task.TaskAdapter;
import com.calmenia.task.TaskListener;
import com.calmenia.task.TaskParams;
import com.calmenia.task.TaskResult;
import com.calmenia.ui.model.FavoriteQingboAdapter;
import com.calmenia.util.MsgDialog;
import com.calmenia.view.widget.MyListView;
import com.calmenia.xmpp.service.aidl.IXmppFacade;

import java.util.ArrayList;
import java.util.List;

public class MyFavoriteActivity extends Activity {
    /**
     * Static handle to the most recently created instance, assigned in onCreate so other code can
     * reach this screen.
     */
    public static MyFavoriteActivity mfa = null;
    private ServiceConnection mSvrConn = new XmppServiceConnection();
    /**
     * True while a bindService call has succeeded and onPause has not yet undone it; this guards
     * against binding twice or unbinding when never bound.
     */
    private boolean mBinded;
    private static final Intent SERVICE_INTENT = new Intent();
    static {
        // An explicit component, so the bind goes to the xmpp service class in the com.calmenia
        // package.
        SERVICE_INTENT.setComponent(new ComponentName("com.calmenia", "com.calmenia.xmpp.service.IKnowXmppService"));
    }

    private Context mContext;
    private CommonTask.ProductFavoriteTask mFavoriteTask;
    private FavoriteQingboAdapter mAdapter = null;
    private MyListView mList;
    /**
     * Row index from the last long click. The value -1 means none yet, and onContextItemSelected
     * ignores the menu while it is negative.
     */
    private int positionView = -1;
    /**
     * Null until onServiceConnected runs and again after a disconnect. The load started in
     * onCreate runs before onResume binds the service, so it always receives null here.
     */
    private IXmppFacade mXmppFacade;

    @Override
    protected void onCreate(Bundle savedInstanceAdapter) {
        super.onCreate(savedInstanceAdapter);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.new_list);
        mContext = this;
        mfa = this;
        mList = (MyListView) findViewById(R.id.new_list);
        mAdapter = new FavoriteQingboAdapter(mContext, getLayoutInflater());
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(listItemClickListener);
        mList.setOnItemLongClickListener(listItemLongClickListener);
        mList.setOnCreateContextMenuListener(listContextMenuListener);
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MyFavoriteActivity.this.finish();
            }
        });
        findViewById(R.id.button_action).setVisibility(View.GONE);

        // With action code 0 the rows arrive through onProgressUpdate, not when the task
        // completes.
        startSycn(0, null);
    }

    /**
     * Counts sqlite_master entries for the table T_BD_PRODUCTFAVORITES. Only when that table
     * exists is CommonTask.DataMigration run with the adapter, and the cursor is closed before
     * that task starts.
     */
    protected void dataMigration() {
        String countSql = "select count(*) as p from sqlite_master where type='table' and name='T_BD_PRODUCTFAVORITES'";
        int tableCount = 0;
        Cursor mCursor = IKnowDatabaseHelper.getDatabase(mContext).rawQuery(countSql, null);
        if (mCursor.moveToNext()) {
            tableCount = mCursor.getInt(0);
        }
        mCursor.close();
        if (tableCount != 0) {
            CommonTask.DataMigration ctdm = new com.calmenia.task.CommonTask.DataMigration(mContext, mAdapter);
            ctdm.execute(new Void[] { null });
        }
    }

    /**
     * 收藏列表点击监听器
     */
    private AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A null item is ignored. Otherwise the QingBo goes to PageActivity under the extra
            // key item, which putExtra accepts only because QingBo is Serializable or Parcelable.
            QingBo qingbo = mAdapter.getItem(position);
            if (qingbo != null) {
                Intent itent = new Intent(mContext, PageActivity.class);
                itent.putExtra("item", qingbo);
                startActivity(itent);
            }
        }
    };

    private AdapterView.OnItemLongClickListener listItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // This only shows the menu. positionView is read later, in onContextItemSelected after
            // the user picks an entry, so setting it after this call is still in time. Returning
            // true consumes the long click.
            mList.showContextMenu();
            positionView = position;
            return true;
        }
    };

    public View.OnCreateContextMenuListener listContextMenuListener = new View.OnCreateContextMenuListener() {
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menu.setHeaderTitle("请选择"); // 设置标题
            // Menu.add(CharSequence) gives the item the id 0, which is the case
            // onContextItemSelected handles as delete.
            menu.add("删除"); // 设置菜单项
        }
    };

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean flag = true;
        if (positionView >= 0) {
            switch (item.getItemId()) {
                case 0:
                    QingBo qingBo = mAdapter.getItem(positionView);
                    // The delete is sent as a one-element list, and the finish and failure
                    // handlers read element 0 back from the task.
                    List<QingBo> list = new ArrayList<QingBo>();
                    list.add(qingBo);
                    startSycn(2, list);
                    break;
                default:
                    flag = super.onContextItemSelected(item);
                    break;
            }
        }
        return flag;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        // The binding is held from onResume to onPause, so the service connection exists only
        // while the screen is in the foreground.
        if (mBinded) {
            unbindService(mSvrConn);
            mBinded = false;
        }
        super.onPause();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        if (!mBinded) {
            // bindService returns false when the service cannot be bound. mBinded then stays false
            // and the next onResume tries again.
            mBinded = bindService(SERVICE_INTENT, mSvrConn, BIND_AUTO_CREATE);
        }
        super.onResume();
    }

    /**
     * xmpp服务链接
     */
    private class XmppServiceConnection implements ServiceConnection {
        public void onServiceConnected(ComponentName name, IBinder service) {
            mXmppFacade = IXmppFacade.Stub.asInterface(service);

        }

        public void onServiceDisconnected(ComponentName name) {
            mXmppFacade = null;
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sycn, menu);

        // Requires the sycn menu to have at least two items: index 0 becomes backup and index 1
        // becomes restore.
        android.view.MenuItem item_backup = menu.getItem(0);
        android.view.MenuItem item_restore = menu.getItem(1);
        item_backup.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            public boolean onMenuItemClick(android.view.MenuItem item) {
                // When offline, a toast is shown. When online but no user is stored,
                // checkIsRegistered opens the login screen. Only a signed-in user gets the
                // confirmation dialog.
                if (!IKnow.IsNetAviable()) {
                    Toast.makeText(mContext, mContext.getString(R.string.offline_error), Toast.LENGTH_SHORT)
                            .show();
                } else if (checkIsRegistered()) {
                    MsgDialog.showB2Dilog(mContext, getString(R.string.buckup_tip), BuckupDialogClickListener);
                }
                return true;
            }
        });

        item_restore.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            public boolean onMenuItemClick(android.view.MenuItem item) {
                if (!IKnow.IsNetAviable()) {
                    Toast.makeText(mContext, mContext.getString(R.string.offline_error), Toast.LENGTH_SHORT)
                            .show();
                } else if (checkIsRegistered()) {
                    MsgDialog.showB2Dilog(mContext, getString(R.string.restore_tip), RestoreDialogClickListener);
                }
                return true;
            }
        });

        return true;
    }

    /**
     * Returns true when a User is stored. Otherwise it starts LoginActivity and returns false, so
     * the caller goes no further.
     */
    private boolean checkIsRegistered() {
        boolean isRegistered = false;
        User user = IKnow.mIKnowDataBase.getUser();
        if (user == null) {
            Intent intent = new Intent(this, LoginActivity.class);
            this.startActivity(intent);
        } else {
            isRegistered = true;
        }
        return isRegistered;
    }

    private DialogInterface.OnClickListener RestoreDialogClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive button starts code 4, but every button dismisses the dialog.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    startSycn(4, null);
                    break;
            }
            dialog.dismiss();
        }
    };

    private DialogInterface.OnClickListener BuckupDialogClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    startSycn(5, null);
                    break;
            }
            dialog.dismiss();
        }
    };

    public void startSycn(int actionCode, List<QingBo> qbList) {
        // A request made while the previous task is still RUNNING is dropped without notice.
        // Because mFavoriteTask is replaced only when it is not running, the listener's reads of
        // mFavoriteTask refer to the task that is reporting.
        if (mFavoriteTask == null || mFavoriteTask.getStatus() != AsyncTask.Status.RUNNING) {
            mFavoriteTask = new CommonTask.ProductFavoriteTask(this.mContext);
            mFavoriteTask.setListener(mTaskListener);
            if (qbList != null) {
                // Only the delete path in this class supplies a list.
                mFavoriteTask.setQBList(qbList);
            }
            TaskParams params = new TaskParams();
            params.put("action", actionCode);
            // The current facade is passed as it is, even when it is null.
            params.put("xmpp", mXmppFacade);
            mFavoriteTask.execute(params);
        }
    }

    private TaskListener mTaskListener = new TaskAdapter() {
        protected ProgressDialog pd = null;

        @Override
        public String getName() {
            return "WordTask";
        }

        @Override
        public void onPreExecute(GenericTask task) {
            // Code 0 shows a loading message, and every other code shows the sycning string. Both
            // dialogs are indeterminate.
            switch (mFavoriteTask.getActionCode()) {
                case 0:
                    pd = ProgressDialog.show(mContext, "", "正在加载数据，请稍候", true);
                    break;
                default:
                    pd = ProgressDialog.show(mContext, "", getString(R.string.sycning), true);
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onProgressUpdate(GenericTask task, Object param) {
            // Only loads use this path: param is cast to List<QingBo> and replaces the adapter
            // contents on each update.
            if (mFavoriteTask.getActionCode() == 0) {
                mAdapter.setQingBoList((List<QingBo>) param);
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            if (result == TaskResult.OK) {
                onSubmiteFinished();
            } else {
                // The task's error message is passed on, but onSubmitefailure overwrites it for
                // codes 1 and 2.
                onSubmitefailure(((CommonTask.ProductFavoriteTask) task).getErrorMsg());
            }
            // The dialog is dismissed after the result handler has run, whichever one it was.
            if (pd != null) {
                pd.dismiss();
            }
        }

    };

    private void onSubmiteFinished() {
        // Code 0 needs nothing more, because onProgressUpdate already filled the adapter. For code
        // 2 the deleted item is also removed from the local database, and then the list is reread.
        if (mFavoriteTask.getActionCode() == 0) {
        } else {
            if (mFavoriteTask.getActionCode() == 2) {
                IKnow.mIKnowDataBase.removeFavoriteQingbo(mFavoriteTask.getQBList().get(0));
            }
            refresh();
            Toast.makeText(mContext, "同步完成", Toast.LENGTH_SHORT).show();
        }

    }

    private void onSubmitefailure(String msg) {
        List<QingBo> qbList = mFavoriteTask.getQBList();
        // Local state is still changed on failure. Code 1 adds the item and code 2 removes it from
        // the database, each with a fixed toast. Code 0 only rereads the list and shows no toast,
        // and other codes show the task's message. Codes 1 and 2 need a qbList with at least one
        // element.
        switch (mFavoriteTask.getActionCode()) {
            case 0:
                refresh();
                return;
            case 1:
                IKnow.mIKnowDataBase.addFavoriteQingbo(qbList.get(0));
                msg = "已收藏";
                break;
            case 2:

                IKnow.mIKnowDataBase.removeFavoriteQingbo(qbList.get(0));
                msg = "已删除";
                break;
            default:
                break;
        }
        refresh();
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

    public void refresh() {
        // Replaces the adapter contents with the result of getFavoriteQingbo(0, 999) from the
        // local database, then redraws the list.
        mAdapter.setQingBoList(IKnow.mIKnowDataBase.getFavoriteQingbo(0, 999));
        mAdapter.notifyDataSetChanged();
    }
}
