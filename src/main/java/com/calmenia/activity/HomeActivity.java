/*
 * Hosts three tabs (follow, new, flag), each backed by its own activity, and switches between them
 * with a radio group that also moves a top highlight image. A second tap on the button that is
 * already selected is passed as onTabClick to the current tab's activity. The check listener and
 * the click listener tell these two cases apart through the shared mTabChanged flag.
 */
package com.calmenia.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.calmenia.IKnow;
import com.calmenia.activity.absActivity.QingboWithNoHeaderActivity;
import com.calmenia.R;
import com.calmenia.util.StringUtil;
import com.calmenia.view.widget.UpdateTipDialog;

public class HomeActivity extends MenuActivity {

	private TabHost mHost;
	private RadioGroup mRadioGroup;
	private Intent mFollowIntent;
	private Intent mNewQingboIntent;
	private Intent mFlagInent;

	/**
	 * The check-change listener sets this flag before the click listener runs, because a
	 * RadioButton toggles its checked state before it dispatches the click. The click that caused
	 * a tab switch therefore only clears the flag, and only a click that leaves the selection
	 * unchanged reaches onTabClick.
	 */
	private boolean mTabChanged;

	private ImageView mRadioGroupBg;

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_tab);

		mHost = getTabHost();
		// initIntents must run before initTabPage because the tab specs read the intent fields.
		// initButton must run early so mRadioGroupBg is set before any check change occurs.
		initIntents();
		initButton();
		initTabPage();

	}

	private View.OnClickListener RadioButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mTabChanged) {
				mTabChanged = false;
			} else {
				Activity currentActivity = getCurrentActivity();
				if (currentActivity instanceof QingboWithNoHeaderActivity) {
					((QingboWithNoHeaderActivity) currentActivity).onTabClick();
				} else if (currentActivity instanceof MySubscribeActivity) {
					((MySubscribeActivity) currentActivity).onTabClick();
				}
			}
		}
	};

	/**
	 * Compares the stored local_version with the installed versionName, ignoring case. If there is
	 * no stored value or it differs, the new version is stored and the dialog is shown. For
	 * example, stored "1.0" and installed "1.1" shows the dialog once; the next launch finds them
	 * equal and shows nothing.
	 */
	private void showUpdateTips() {
		String localVersion = IKnow.mSystemConfig.getString("local_version");
		PackageManager pm = getPackageManager();
		PackageInfo pinfo;
		try {
			pinfo = pm.getPackageInfo("com.calmenia", PackageManager.GET_CONFIGURATIONS);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// If the package lookup fails, the stored version is left unchanged and no dialog
			// appears.
			return;
		}
		if (StringUtil.isEmpty(localVersion) || !localVersion.equalsIgnoreCase(pinfo.versionName)) {
			IKnow.mSystemConfig.setString("local_version", pinfo.versionName);
			UpdateTipDialog dialog = new UpdateTipDialog(getCurrentActivity().getParent());
			dialog.show();
		}
	}

	private void initIntents() {
		mFollowIntent = new Intent(this, FollowActivity.class);
		mNewQingboIntent = new Intent(this, NewQingboActivity.class);
		mFlagInent = new Intent(this, MySubscribeActivity.class);
	}

	private void initButton() {
		mRadioGroup = (RadioGroup) findViewById(R.id.main_radio);
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton btn = (RadioButton) group.findViewById(checkedId);
				// The tab index is the button's position in the group, so the layout's button
				// order must match the addTab order in initTabPage: 0 follow, 1 new, 2 flag.
				int nextIndex = group.indexOfChild(btn);
				mHost.setCurrentTab(nextIndex);
				mTabChanged = true;
				// Only indices 0 to 2 change the background; any other index leaves it as it was.
				if (nextIndex == 0) {
					mRadioGroupBg.setBackgroundResource(R.drawable.ic_tab_top_left);
				} else if (1 == nextIndex) {
					mRadioGroupBg.setBackgroundResource(R.drawable.ic_tab_top_mid);
				} else if (2 == nextIndex) {
					mRadioGroupBg.setBackgroundResource(R.drawable.ic_tab_top_right);
				}
			}
		});
		RadioButton followBtn = (RadioButton) findViewById(R.id.follow);
		followBtn.setOnClickListener(RadioButtonClickListener);
		RadioButton newBtn = (RadioButton) findViewById(R.id.chose);
		newBtn.setOnClickListener(RadioButtonClickListener);
		RadioButton flagBtn = (RadioButton) findViewById(R.id.flag);
		flagBtn.setOnClickListener(RadioButtonClickListener);
		mRadioGroupBg = (ImageView) findViewById(R.id.home_tab_top_imgView);

	}

	/**
	 * Tabs are added in the same order as the radio buttons, because onCheckedChanged maps a child
	 * index directly to a tab index.
	 */
	private void initTabPage() {
		TabHost.TabSpec spec1 = mHost.newTabSpec("follow");
		spec1.setContent(mFollowIntent);
		spec1.setIndicator("follow");
		mHost.addTab(spec1);
		TabHost.TabSpec spec2 = mHost.newTabSpec("new");
		spec2.setContent(mNewQingboIntent);
		spec2.setIndicator("new");
		mHost.addTab(spec2);
		TabHost.TabSpec spec3 = mHost.newTabSpec("flag");
		spec3.setContent(mFlagInent);
		spec3.setIndicator("flag");
		mHost.addTab(spec3);

	}

}
