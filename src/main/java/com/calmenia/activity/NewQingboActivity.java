/*
 * Fills in the paging hooks of its base list screen for a fixed user id. refreshData loads the
 * first 20 rows, doNeedMore loads 20 more after the rows already listed, and doGetLocolData reads
 * the same first page from local storage. Both network paths use CommonTask.QingboTask and skip
 * the request while one is already running.
 */
package com.calmenia.activity;

import android.os.AsyncTask;
import android.os.Bundle;

import com.calmenia.IKnow;
import com.calmenia.data.QingBo;
import com.calmenia.http.HttpException;
import com.calmenia.task.CommonTask;
import com.calmenia.task.TaskParams;
import com.calmenia.util.Loger;
import com.calmenia.util.StringUtil;

import java.util.List;

public class NewQingboActivity extends
		com.calmenia.activity.absActivity.QingboWithNoHeaderActivity {

	@Override
	protected void refreshData() {
		if (mTask == null || mTask.getStatus() != AsyncTask.Status.RUNNING) {
			// The last-update text is stored under the TAG key and is shown only when it is not
			// empty.
			String date = IKnow.mSystemConfig.getString(TAG);

			mTask = new CommonTask.QingboTask();
			mTask.setListener(mTaskListener);
			mTask.setAdapter(mAdapter);

			TaskParams p = new TaskParams();
			p.put("user_id", "b65cfaefe89c7fe21afa7374a32ed831");
			p.put("offset", 0);
			p.put("length", 20);

			if (!StringUtil.isEmpty(date)) {
				mListView.setLastUpdated("更新于" + date);
			}

			mTask.execute(p);
		}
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
			p.put("user_id", "b65cfaefe89c7fe21afa7374a32ed831");
			// The offset follows the rows already listed; with 40 rows it asks for rows 40 to 59.
			p.put("offset", getCurrentListLength());
			p.put("length", 20);

			mTask.execute(p);
		}
	}

	@Override
	protected List<QingBo> doGetLocolData() {
		// An HttpException is logged and null is returned.
		List<QingBo> list = null;
		try {
			list = IKnow.mApi
					.getQingboListByFollowLocal("b65cfaefe89c7fe21afa7374a32ed831", 0, 20);
		} catch (HttpException e) {
			Loger.e(TAG, e.getMessage());
			e.printStackTrace();
		}

		return list;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// These are set after super.onCreate, so the base onCreate still sees their previous
		// values.
		PAGE_TYPE = 2;
		TAG = "NewQingboActivity";
		getLocolData();
	}
}
