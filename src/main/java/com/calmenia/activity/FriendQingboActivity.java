/*
 * Shows one friend's posts inside a FriendInfoActivity tab, taking the author id from the parent's
 * intent and loading a page from the local database before any network fetch. refreshData asks the
 * server for posts newer than the newest stored one. doNeedMore asks for posts older than the
 * oldest stored one. doGetLocolData pages the local store 20 rows at a time, and all three key on
 * mAuthorID.
 */
package com.calmenia.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import com.calmenia.IKnow;
import com.calmenia.activity.absActivity.QingboWithNoHeaderActivity;
import com.calmenia.data.QingBo;
import com.calmenia.task.CommonTask;
import com.calmenia.task.TaskParams;
import com.calmenia.util.StringUtil;
import com.calmenia.xmpp.service.Friend;

import java.util.Date;
import java.util.List;

public class FriendQingboActivity extends QingboWithNoHeaderActivity {
	private Friend mContact;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PAGE_TYPE = 1;
		
		Activity pActivity = getParent();
		// Outside a FriendInfoActivity parent, TAG and mAuthorID keep whatever values the base
		// class set.
		if(pActivity instanceof FriendInfoActivity){
			mContact = (Friend) pActivity.getIntent().getParcelableExtra("friend");
			String contactID = pActivity.getIntent().getStringExtra("friendID");
			// The parceled Friend takes priority over the plain "friendID" extra. TAG is also the
			// config key for the last-update text, so each friend gets its own; for example, id 42
			// gives "42_FriendQingboActivity".
			if(mContact!=null){
				TAG = mContact.getID()+ "_FriendQingboActivity";
				mAuthorID = mContact.getID();
			}else{
				TAG = contactID + "_FriendQingboActivity";
				mAuthorID = contactID;
			}
		}
		getLocolData();
	}
	@Override
	protected void refreshData() {
		// A new task starts only when none is running, so repeated pulls do not stack requests.
		if (mTask == null || mTask.getStatus() != AsyncTask.Status.RUNNING) {

			final String date = IKnow.mSystemConfig.getString(TAG);
			mTask = new CommonTask.QingboTask();
			mTask.setListener(mTaskListener);
			mTask.setAdapter(mAdapter); 
			TaskParams p = new TaskParams();
			if (null != mContact) {
				p.put("create_user", mAuthorID);
			} else {
				p.put("create_user", mAuthorID);
			}
			p.put("offset", 0);
			p.put("length", 20);
			if (!StringUtil.isEmpty(date)) {
				mListView.setLastUpdated("更新于" + date);
			}
			// A max time of 0 means nothing is stored yet, so no lower bound is sent and the
			// server returns the first 20 posts.
			long maxTime = IKnow.mIKnowDataBase.getFriendQingboMaxTime(mAuthorID, "owner");
			if (0 != maxTime) {
				p.put("create_time_start", mDateFormat.format(new Date(maxTime)));
			}
			mTask.execute(p);
		}
	}

	@Override
	protected void getServerData() {
	}

	@Override
	protected List<QingBo> doGetLocolData() {
		return IKnow.mIKnowDataBase.getFriendQingbo(mLocalOffset, 20, mAuthorID);
	}

	@Override
	protected void doNeedMore() {
		if (mTask == null || mTask.getStatus() != AsyncTask.Status.RUNNING) {
			mGetMoreButton.setText("正在载入数据...");
			final String date = IKnow.mSystemConfig.getString(TAG);
			mTask = new CommonTask.QingboTask();
			// This path reports to mGetMoreListener and sets no adapter on the task.
			mTask.setListener(mGetMoreListener); 
			TaskParams p = new TaskParams();
			p.put("create_user", mAuthorID);
			p.put("offset", 0);
			p.put("length", 20);
			p.put("page_type", 1);
			if (!StringUtil.isEmpty(date)) {
				mListView.setLastUpdated("更新于" + date);
			}
			// This call pages backward from the oldest stored post; 0 again means no bound is
			// sent.
			long minTime = IKnow.mIKnowDataBase.getFriendQingboMinTime(mAuthorID, "owner");
			if (0 != minTime) {
				p.put("create_time_end", mDateFormat.format(new Date(minTime)));
			}
			mTask.execute(p);
		}
	}
	
	
}
