/*
 * Shows the qingbo list for the tags the current user subscribes to, on top of the shared
 * no-header list screen. onCreate joins the user's stored tag names into one comma-separated
 * string and then shows the locally stored subscribed list. getServerData fetches the first 20
 * items, and doNeedMore fetches the next 20 after those already listed, both sending that tag
 * string. A new QingboTask starts through the inherited mTask only when none is running.
 */
package com.calmenia.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;

import com.calmenia.IKnow;
import com.calmenia.User;
import com.calmenia.activity.absActivity.QingboWithNoHeaderActivity;
import com.calmenia.data.QingBo;
import com.calmenia.data.SubscribeTag;
import com.calmenia.task.CommonTask;
import com.calmenia.task.TaskParams;

import java.util.List;

public class SubscribeFlagQingboActivity extends QingboWithNoHeaderActivity
{
	User mUser;
	private String mTags;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Marks this list as page type 3, the same value sent to the server in getServerData.
		PAGE_TYPE = 3;
		TAG = "FollowActivity";
		mUser = IKnow.mIKnowDataBase.getUser();
		List<SubscribeTag> tags = IKnow.mIKnowDataBase.getSubscribeTags(mUser.getUID());
		StringBuilder sb = new StringBuilder();
		for (SubscribeTag tag : tags)
		{
			// Each name is followed by a comma, so tags A and B build "A,B," at this point.
			sb.append(tag.getTagName() + ",");
		}
		// drop the trailing separator, if any tag was appended
		if (sb.length() > 0)
		{
			sb.deleteCharAt(sb.length() - 1);
		}
		mTags = sb.toString();
		getLocolData();
	}

	private MenuItem.OnMenuItemClickListener ManagerTagClickListener = new MenuItem.OnMenuItemClickListener() {

		@Override
		public boolean onMenuItemClick(MenuItem item)
		{
			// Opens FlagActivity, where subscribed tags are managed; returning false leaves the
			// click unconsumed.
			Intent intent = new Intent(SubscribeFlagQingboActivity.this, FlagActivity.class);
			startActivity(intent);
			return false;
		}
	};

	private MenuItem.OnMenuItemClickListener FeedbackClickListener = new MenuItem.OnMenuItemClickListener() {

		@Override
		public boolean onMenuItemClick(MenuItem item)
		{
			return false;
		}
	};

	private MenuItem.OnMenuItemClickListener AboutClickListener = new MenuItem.OnMenuItemClickListener() {

		@Override
		public boolean onMenuItemClick(MenuItem item)
		{
			return false;
		}
	};

	private MenuItem.OnMenuItemClickListener ExitClickListener = new MenuItem.OnMenuItemClickListener() {

		@Override
		public boolean onMenuItemClick(MenuItem item)
		{

			return false;
		}
	};
	
	@Override
	public void refreshData()
	{
	}

	@Override
	public void getServerData()
	{
		if (mTask == null || mTask.getStatus() != AsyncTask.Status.RUNNING)
		{
			// The first-page load reports to mTaskListener, while paging uses mGetMoreListener.
			mTask = new CommonTask.QingboTask();
			mTask.setListener(mTaskListener);
			mTask.setAdapter(mAdapter);
			TaskParams p = new TaskParams();
			p.put("tags", mTags);
			p.put("offset", 0);
			p.put("length", 20);
			p.put("page_type", 3);
			mTask.execute(p);
		}
	}

	@Override
	public List<QingBo> doGetLocolData()
	{
		return IKnow.mIKnowDataBase.getAllSubscribeQingboList();
	}

	@Override
	public void doNeedMore()
	{
		if (mTask == null || mTask.getStatus() != AsyncTask.Status.RUNNING)
		{
			mGetMoreButton.setText("正在载入数据...");
			mTask = new CommonTask.QingboTask();
			mTask.setListener(mGetMoreListener);
			mTask.setAdapter(mAdapter);
			TaskParams p = new TaskParams();
			p.put("tags", mTags);
			// Paging continues from the number of items already listed, e.g. with 20 shown the
			// request asks for items from offset 20.
			p.put("offset", getCurrentListLength());
			p.put("length", 20);
			mTask.execute(p);
		}

	}

}
