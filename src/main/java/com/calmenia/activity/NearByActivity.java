/*
 * Hosts two tabs that both run NearByListActivity, one with the lbs extra set and one without, and
 * uses two title buttons to switch between them. onCreate builds the intents first and then the
 * view, because the tab specs read those intents. The buttons select tabs by index, so each
 * button's target depends on the order in which the tabs are added.
 */
package com.calmenia.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TabHost;

import com.calmenia.R;

public class NearByActivity extends TabActivity {

	private Button mMapButton;

	private Button mListButton;

	private Button mBackButton;

	private Intent mListIntent;

	private Intent mMapIntent;

	private TabHost mHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature has to be requested before setContentView runs in initView, or the
		// platform throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		initIntent();

		initView();
	}

	private void initView() {
		setContentView(R.layout.nearby_activity);

		mListButton = (Button) findViewById(R.id.button_in_list);
		mMapButton = (Button) findViewById(R.id.button_in_map);
		mBackButton = (Button) findViewById(R.id.button_back);

		mHost = this.getTabHost();

		mBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NearByActivity.this.finish();
			}
		});

		mListButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Index 1 is the list tab because it is added second. The two button backgrounds
				// are swapped by hand to mark which one is selected.
				mHost.setCurrentTab(1);
				mListButton
						.setBackgroundResource(R.drawable.title_button_group_left_selected);
				mMapButton
						.setBackgroundResource(R.drawable.title_button_group_right_normal);
			}
		});

		mMapButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mHost.setCurrentTab(0);
				mListButton
						.setBackgroundResource(R.drawable.title_button_group_left_normal);
				mMapButton
						.setBackgroundResource(R.drawable.title_button_group_right_selected);
			}
		});

		// Only the map button gets a selected background at start. This matches tab 0, which the
		// TabHost shows first once tabs are added, so map is index 0 and list is index 1.
		mMapButton
				.setBackgroundResource(R.drawable.title_button_group_right_selected);

		mHost.addTab(buildTabSpec("map_tap", R.string.nearby_in_map,
				R.drawable.title_button_group_right, mMapIntent));
		mHost.addTab(buildTabSpec("list_tab", R.string.nearby_in_list,
				R.drawable.title_button_group_left, mListIntent));
	}

	/**
	 * Builds a spec whose indicator shows the label string and the icon drawable, and whose
	 * content starts the given intent as the tab's activity.
	 */
	private TabHost.TabSpec buildTabSpec(String tag, int resLable, int resIcon,
			final Intent content) {
		return mHost
				.newTabSpec(tag)
				.setIndicator(getString(resLable),
						getResources().getDrawable(resIcon))
				.setContent(content);
	}

	private void initIntent() {
		mListIntent = new Intent(NearByActivity.this, NearByListActivity.class);
		// The map tab: the users near the device's position.
		mMapIntent = new Intent(NearByActivity.this, NearByListActivity.class).putExtra("lbs", true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
