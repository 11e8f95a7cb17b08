/*
 * Hosts friend screens as tabs that are switched by a RadioGroup rather than by the TabHost's own
 * indicators. The intents are created first so that initTabPage can use them as tab content. The
 * radio listener maps the checked button's position among the group's children to a tab index. Two
 * tabs are added: "info" opens FriendActivity and "qingbo" opens FriendQingboActivity.
 */
package com.calmenia.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TabHost;

import com.calmenia.R;

public class FriendInfoActivity extends TabActivity {
	private Intent mInfoIntent;
	private Intent mQingboIntent;
	private Intent mRosterInent;
	private RadioGroup mRadioGroup;
	private TabHost mHost;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.friend_info);
		
		mHost =  getTabHost();
		
		// Order matters: initTabPage reads the intents built here, so it must run after
		// initIntents.
		initIntents();
		initButton();
		initTabPage();
	}
	
	private void initIntents() {
		mInfoIntent = new Intent(this, FriendActivity.class);
		mQingboIntent = new Intent(this, FriendQingboActivity.class);
		mRosterInent = new Intent(this, FriendRosterActivity.class);
	}
	private void initButton() {
		mRadioGroup = (RadioGroup) findViewById(R.id.main_radio);
		mRadioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton btn = (RadioButton) group.findViewById(checkedId);
			
				// The child position is used directly as the tab index, e.g. a button at position
				// 1 selects the tab at index 1, "qingbo".
				int nextIndex = group.indexOfChild(btn);//点击后对应的tab
				
				mHost.setCurrentTab(nextIndex);
			}
		});
	}
	private void initTabPage() {
		// Tabs are added in this order, so "info" is index 0 and "qingbo" is index 1 for the radio
		// mapping.
		TabHost.TabSpec tab1 = mHost.newTabSpec("info");
		tab1.setContent(mInfoIntent);
		tab1.setIndicator("info");
		mHost.addTab(tab1);
		
		TabHost.TabSpec tab2 = mHost.newTabSpec("qingbo");
		tab2.setContent(mQingboIntent);
		tab2.setIndicator("qingbo");
		mHost.addTab(tab2);
	}
}
