/*
 * Lists the QingBo items created by the signed-in account, on top of QingboWithHeaderActivity. The
 * account name from the system config is reduced by Smack's StringUtils.parseName to its part
 * before the @, then sent to CommonTask.QingboTask or to the local API. Pages hold 20 items:
 * refreshData reloads from offset 0 and doNeedMore appends from the current item count. Both skip
 * the request while an earlier task is still running.
 */
package com.calmenia.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.calmenia.IKnow;
import com.calmenia.activity.absActivity.QingboWithHeaderActivity;
import com.calmenia.data.QingBo;
import com.calmenia.http.HttpException;
import com.calmenia.task.CommonTask;
import com.calmenia.task.TaskParams;
import com.calmenia.util.StringUtil;

import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

public class MyQingboActivity extends QingboWithHeaderActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These are assigned after super.onCreate, so any code the base onCreate runs still sees
        // the earlier PAGE_TYPE and TAG.
        PAGE_TYPE = 3;
        TAG = "MyQingboActivity";
        getLocolData();
    }

    @Override
    public void initToolBarText() {
        mActionButton.setVisibility(View.GONE);
        mTitle = "我的分享";
    }

    @Override
    protected void refreshData() {
        if (mTask == null || mTask.getStatus() != AsyncTask.Status.RUNNING) {
            // The last update time is stored in the system config under this class's name and is
            // shown only when it is not empty.
            String date = IKnow.mSystemConfig.getString("MyQingboActivity");
            if (!StringUtil.isEmpty(date)) {
                mListView.setLastUpdated("更新于"+date);
            }
            mTask = new CommonTask.QingboTask();
            mTask.setListener(mTaskListener);
            mTask.setAdapter(mAdapter);
            TaskParams p = new TaskParams();
            p.put("create_user", StringUtils.parseName(IKnow.mSystemConfig.getString("account_username")));
            p.put("offset", 0);
            p.put("length",20);
            mTask.execute(p);
        }
    }

    @Override
    protected List<QingBo> doGetLocolData() {
        List<QingBo> list = null;
        try {
            // Reads the first 20 local items for the account. If an HttpException is thrown, it is
            // printed and null is returned.
            list = IKnow.mApi.getQingboListByRosterIDLocal(StringUtils.parseName(IKnow.mSystemConfig.getString("account_username")),0, 20);
        } catch (HttpException e) {
            e.printStackTrace();
        }
        return list;
    }

    @Override
    public void getServerData() {
    }

    @Override
    protected void doNeedMore() {
        if (mTask == null || mTask.getStatus() != AsyncTask.Status.RUNNING) {
            mGetMoreButton.setText("正在载入数据...");
            mTask = new CommonTask.QingboTask();
            mTask.setListener(mGetMoreListener);
            mTask.setAdapter(mAdapter);
            TaskParams p = new TaskParams();
            p.put("create_user", StringUtils.parseName(IKnow.mSystemConfig.getString("account_username")));
            // The offset is the number of rows already loaded, so with 20 rows shown the task asks
            // for 20 more starting at offset 20.
            p.put("offset", mAdapter.getCount());
            p.put("length", 20);
            mTask.execute(p);
        }
    }

    @Override
    public void onBackButtonClickListener() {
        finish(); 
    }

    @Override
    public void onActionButtonClickListener() {
        refreshData();
    }

}
