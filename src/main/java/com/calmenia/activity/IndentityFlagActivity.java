/*
 * Lets the user choose tags in a grid, add new ones, and return the selected set to the caller.
 * onCreate reads the "flag" extra, then initView builds the views and the adapter, then initData
 * fills that adapter, so initView must run first. Tapping a cell toggles its tag's selection and
 * background. The add button appends a new tag already marked selected. Save returns
 * mAdapter.getFlags() as the result intent's action with RESULT_OK. Add and save both stop with a
 * toast when IKnow.IsNetAviable() is false.
 */
package com.calmenia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.calmenia.IKnow;
import com.calmenia.R;
import com.calmenia.data.IdentityFlag;
import com.calmenia.ui.model.IndentityFlagAdapter;
import com.calmenia.util.StringUtil;

public class IndentityFlagActivity extends Activity {
	private GridView mFlagGridView;
	private EditText mFlagEditText;
	private Button mAddButton;
	private Button mSaveBtn;
	private Context mContext;
	private IndentityFlagAdapter mAdapter;
	/**
	 * Tags passed in by the caller, joined by a full-width comma; initData skips them when
	 * StringUtil.isEmpty reports true.
	 */
	private String mFlags;
	private Button mBackButton;		// 返回按钮

	private View.OnClickListener AddBtnClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			if (!IKnow.IsNetAviable()) {
				Toast.makeText(mContext,
						mContext.getResources().getString(R.string.offline_error), Toast.LENGTH_SHORT).show();
				return;
			}
			String flag = mFlagEditText.getText().toString();
			if (StringUtil.isEmpty(flag)) {
				Toast.makeText(IndentityFlagActivity.this, "请先输入标签",
						Toast.LENGTH_SHORT).show();
				return;
			}

			// The id is the adapter's count before the add, so with 12 items the new tag gets id
			// "12".
			IdentityFlag newFlag = new IdentityFlag(String.valueOf(mAdapter
					.getCount()), flag);
			newFlag.setSelected(true);
			mAdapter.addFlag(newFlag);
			mAdapter.notifyDataSetChanged();
			mFlagEditText.setText("");
		}

	};
	private View.OnClickListener SaveBtnClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			if (!IKnow.IsNetAviable()) {
				Toast.makeText(mContext,
						mContext.getResources().getString(R.string.offline_error), Toast.LENGTH_SHORT).show();
				return;
			}
			// The result travels in the intent's action field, not in an extra, so the caller has
			// to read it with getAction().
			String result = mAdapter.getFlags();
			getIntent().setAction(result);
			setResult(RESULT_OK, getIntent());
			finish();
		}

	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		
		Intent intent = getIntent();
		mFlags = intent.getStringExtra("flag");

		initView();

		initData();
	}

	/**
	 * 初始化界面
	 */
	private void initView() {

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_flag);

		mFlagGridView = (GridView) findViewById(R.id.gridView_flags);
		mFlagEditText = (EditText) findViewById(R.id.editText_flag);
		mAddButton = (Button) findViewById(R.id.button_add);

		mAddButton.setOnClickListener(AddBtnClickListener);

		mAdapter = new IndentityFlagAdapter(getLayoutInflater());
		mFlagGridView.setAdapter(mAdapter);
		mFlagGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The cell view is cast to RelativeLayout, so a cell with any other root type
				// would throw ClassCastException here.
				RelativeLayout rl = (RelativeLayout) view;
				IdentityFlag flag = mAdapter.getItem(position);
				if (flag.IsFlagSelected()) {
					flag.setSelected(false);
					rl.setBackgroundResource(R.drawable.flag_n);
				} else {
					flag.setSelected(true);
					rl.setBackgroundResource(R.drawable.flag_s);
				}
				// Only the tapped cell is redrawn; notifyDataSetChanged is not needed because the
				// background is changed directly.
				rl.invalidate();
			}
		});
		
		mSaveBtn = (Button)findViewById(R.id.button_action);
		mSaveBtn.setVisibility(View.VISIBLE);
		mSaveBtn.setText("保存");
		mSaveBtn.setOnClickListener(SaveBtnClickListener);
		
		mBackButton = (Button)findViewById(R.id.button_back);
		mBackButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		if(!StringUtil.isEmpty(mFlags)){
			// Entries are walked last to first, each marked selected, and the id count+i is taken
			// before each add; for "a，b" on an empty adapter, b gets 0+1 = "1" and then a gets 1+0
			// = "1".
			String[] userFlags = mFlags.split("，");
			for(int i = userFlags.length-1;i>=0;i--){
				IdentityFlag flag = new IdentityFlag(String.valueOf(mAdapter.getCount()+i), userFlags[i]);
				flag.setSelected(true);
				mAdapter.addFlag(flag);
			}
		}
		
		// The built-in tags from the flag array follow, unselected, with ids "0" to "n-1" by array
		// index; one notifyDataSetChanged refreshes the grid after both loops.
		String[] flags = getResources().getStringArray(R.array.flag);
		for (int i = 0; i < flags.length; i++) {
			IdentityFlag flag = new IdentityFlag(String.valueOf(i), flags[i]);
			mAdapter.addFlag(flag);
		}
		mAdapter.notifyDataSetChanged();
	}
}
