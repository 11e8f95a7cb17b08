/*
 * Shows a feed of posts for page type 1, first from local data, then refreshed and paged through
 * CommonTask.QingboTask. When an "account_username" JID is stored, requests use its local part as
 * "user_id". Otherwise they fall back to "IM_Content" as "create_user", or as the roster id for
 * the local read. A refresh always asks for offset 0 and 20 items, and "more" asks for 20 starting
 * at the current list length.
 */
package com.calmenia.activity;

import android.os.AsyncTask;
import android.os.Bundle;

import com.calmenia.IKnow;
import com.calmenia.activity.absActivity.QingboWithNoHeaderActivity;
import com.calmenia.data.QingBo;
import com.calmenia.http.HttpException;
import com.calmenia.task.CommonTask;
import com.calmenia.task.TaskParams;
import com.calmenia.util.Loger;
import com.calmenia.util.StringUtil;

import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

public class FollowActivity extends QingboWithNoHeaderActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set after super.onCreate and before getLocolData, so the local read and the later
		// refresh use this page type and TAG.
		PAGE_TYPE = 1;
		TAG = "FollowActivity";
		getLocolData();

	}

	@Override
	protected void refreshData() {
		if (mTask == null || mTask.getStatus() != AsyncTask.Status.RUNNING) {
			// The last update time is stored in the system config under the TAG key and shown on
			// the list before the new request starts.
			String date = IKnow.mSystemConfig.getString(TAG);
			if(!StringUtil.isEmpty(date)){
				mListView.setLastUpdated("更新于" + date);
			}
			mTask = new CommonTask.QingboTask();
			mTask.setListener(mTaskListener);
			mTask.setAdapter(mAdapter);
			TaskParams p = new TaskParams();
			String jid = IKnow.mSystemConfig.getString("account_username");
			
			if (!StringUtil.isEmpty(jid)) {
				// parseName keeps the part of the JID before '@', e.g. "user@host/res" gives
				// "user".
				p.put("user_id", StringUtils.parseName(jid));
			} else {
				p.put("create_user", "IM_Content");
			}
			p.put("offset", 0);
			p.put("length", 20);

			mTask.execute(p);

		}

	}

	@Override
	protected List<QingBo> doGetLocolData() {
		String jid =  IKnow.mSystemConfig.getString("account_username");
		try {
			List<QingBo> qingbos = null;
			if(StringUtil.isEmpty(jid)){
				jid = "IM_Content";
				qingbos = IKnow.mApi.getQingboListByRosterIDLocal(jid,0,20);
			}else{
				qingbos = IKnow.mApi.getQingboListByFollowLocal(StringUtils.parseName(jid), 0, 20);
			}
			return qingbos;
		} catch (HttpException e) {
			Loger.e(TAG, e.getMessage());
			e.printStackTrace();
		}
		return null;

	}

	@Override
	protected void getServerData() {
	}

	@Override
	protected void doNeedMore() {
		if (mTask == null || mTask.getStatus() != AsyncTask.Status.RUNNING) {
			mGetMoreButton.setText("正在载入数据...");
			mTask = new CommonTask.QingboTask();
			mTask.setListener(mGetMoreListener);
			mTask.setAdapter(mAdapter);
			TaskParams p = new TaskParams();
			String jid = IKnow.mSystemConfig.getString("account_username");
			if (!StringUtil.isEmpty(jid)) {
				p.put("user_id", StringUtils.parseName(jid));
			} else {
				p.put("create_user", "IM_Content");
			}
			// Paging example: with 20 items already loaded the offset is 20 and length 20, asking
			// for items 20 to 39.
			p.put("offset", getCurrentListLength());
			p.put("length", 20);

			mTask.execute(p);
		}
	}

}
