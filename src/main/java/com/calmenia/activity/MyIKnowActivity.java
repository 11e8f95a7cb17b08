/*
 * Hosts two tabs, a roster from XmppContactsActivity and a user center from UserCenterActivity, in
 * the tab host from getTabHost, and switches between them from a radio group. onCreate must build
 * the intents before the tabs, because each tab spec takes its content intent.
 */
package com.calmenia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.calmenia.R;
import com.calmenia.util.Loger;

public class MyIKnowActivity extends MenuActivity {
    private TabHost mHost;
    private RadioGroup mRadioGroup;
    private Intent mRosterIntent;
    private Intent mUserIntent;
    private ImageView imgView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.my_iknow);
        mHost = this.getTabHost();
        initIntents();
        initButton();
        initTabPage();

    }

    private void initIntents() {
        mRosterIntent = new Intent(this, XmppContactsActivity.class);
        mUserIntent = new Intent(this, UserCenterActivity.class);

    }

    private void initButton() {
        imgView = (ImageView) findViewById(R.id.my_iknow_tab_top_imgView);
        mRadioGroup = (RadioGroup) findViewById(R.id.my_iknow_main_radio);
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton btn = (RadioButton) group.findViewById(checkedId);
                // The checked button's position among the group's children is used as the tab
                // index. The radio buttons must therefore be in the same order as the tabs added
                // in initTabPage: 0 for roster, 1 for user. Any other index switches the tab but
                // leaves the header image unchanged.
                int nextIndex = group.indexOfChild(btn);
                mHost.setCurrentTab(nextIndex);

                if (nextIndex == 0) {
                    imgView.setBackgroundResource(R.drawable.my_iknow_friend);
                } else if (1 == nextIndex) {
                    imgView.setBackgroundResource(R.drawable.my_iknow_userinfo);
                }

            }
        });

    }

    private void initTabPage() {
        TabHost.TabSpec tab1 = mHost.newTabSpec("roster");

        tab1.setContent(mRosterIntent);
        tab1.setIndicator("roster");
        mHost.addTab(tab1);

        TabHost.TabSpec tab2 = mHost.newTabSpec("user");
        tab2.setContent(mUserIntent);
        tab2.setIndicator("my_iknow");
        mHost.addTab(tab2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only logs; the request code, result code and data are not used.
        Loger.d("MyIKnowActivity", "onActivityResult");
    }
}
