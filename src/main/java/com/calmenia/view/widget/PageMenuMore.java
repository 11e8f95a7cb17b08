/*
 * A popup menu of reading settings, where two buttons switch a ViewFlipper between a font-size
 * panel and a word-selection panel. Call order matters: addPageMenuMoreChild and addViewFilpper
 * must run before initView, which looks up controls inside those panels and adds them to the
 * flipper. The font seek bar maps its progress to a text size through IKnow.setTextSize. The
 * auto-translate switch writes its flag to system config. dismissMore closes the popup, hides the
 * flipper and saves the text size.
 */
package com.calmenia.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.calmenia.IKnow;
import com.calmenia.R;
import com.calmenia.ui.model.IKPageAdapter;

public class PageMenuMore extends PopupWindow {
	public Context ctx = null;
	protected View popView = null;
	protected MyListView mListView = null;
	protected IKPageAdapter mAdapter = null;
	protected ViewFlipper mViewFlipper = null;
	protected SeekBar mSeekBar_font = null;
	protected SeekBar mSeekBar_light = null;
	private ImageButton switch_bn_light = null;
	private ImageButton switch_bn_auto = null;
	protected TextView light_progressShow = null;
	protected TextView font_progressShow = null;

	protected View fontSet = null;
	protected View nightSet = null;
	protected View wordSelectSet = null;
	protected TextView mTitleText = null;

	public PageMenuMore(Context ctx, MyListView listView,
			IKPageAdapter adapter, TextView title, View popView, int width) {
		// The popup is three times the given width minus 10 pixels, so a width of 100 gives 290;
		// its height wraps its content.
		super(popView, width * 3 - 10, ViewGroup.LayoutParams.WRAP_CONTENT);
		this.ctx = ctx;
		mListView = listView;
		mAdapter = adapter;
		this.popView = popView;
		mTitleText = title;
	}

	/**
	 * These panels are searched by initView, so they must be set first.
	 */
	public void addPageMenuMoreChild(View fontSet, View wordSelectSet) {
		this.fontSet = fontSet;
		this.wordSelectSet = wordSelectSet;
	}

	/**
	 * The flipper is hidden so that the next opening shows only the menu buttons. The text size is
	 * saved here, which keeps whatever size the slider set while the menu was open.
	 */
	public void dismissMore() {
		this.dismiss();
		getViewFlipper().setVisibility(View.GONE);
		IKnow.mSystemConfig.saveBook_TextSize();
	}

	public void addViewFilpper(ViewFlipper mViewFlipper) {
		this.mViewFlipper = mViewFlipper;
	}

	public ViewFlipper getViewFlipper() {
		return mViewFlipper;
	}

	// 初始化设置菜单内容
	public void initView(Window mWindow, WindowManager.LayoutParams mParams) {
		// The menu buttons are found in popView, the font controls in fontSet and the switch in
		// wordSelectSet, so none of the three may be null here.
		Button btnFont = (Button) popView.findViewById(R.id.page_more_font);
		Button btnWordSelect = (Button) popView
				.findViewById(R.id.page_more_selectwordset);
		mSeekBar_font = (SeekBar) fontSet.findViewById(R.id.font_seekbar);
		switch_bn_auto = (ImageButton) wordSelectSet
				.findViewById(R.id.ikpagemenu_item_switch_autotranslate);
		font_progressShow = (TextView) fontSet
				.findViewById(R.id.font_progresstxt);
		switch_bn_auto.setBackgroundColor(Color.TRANSPARENT);
		IKnow.mSystemConfig.getBoolean("switch_bn_light");
		IKnow.mSystemConfig.getBoolean("switch_bn_word");
		// The switch icon starts from the stored auto-translate flag, switchon when it is true.
		boolean isOpen_sba = IKnow.mSystemConfig
				.getBoolean("switch_bn_auto");
		if (isOpen_sba)
			switch_bn_auto.setImageResource(R.drawable.switchon);
		else
			switch_bn_auto.setImageResource(R.drawable.switchoff);

		getViewFlipper().setInAnimation(
				AnimationUtils.loadAnimation(ctx, R.anim.scale_in));
		getViewFlipper().setOutAnimation(
				AnimationUtils.loadAnimation(ctx, R.anim.scale_out));
		// fontSet becomes child 0 and wordSelectSet child 1, the indices the button handler passes
		// to setDisplayedChild. Running initView twice would add views that already have a parent,
		// which Android rejects with an exception.
		getViewFlipper().addView(fontSet);
		getViewFlipper().addView(wordSelectSet);

		btnFont.setOnClickListener(mBtnOnClickListener);
		btnWordSelect.setOnClickListener(mBtnOnClickListener);
		switch_bn_auto.setOnClickListener(ChildImageButtonListener);

		// The no-argument constructor sets the font seek bar's starting position, so mSeekBar_font
		// must already be assigned, as it is above.
		mSeekBar_font.setOnSeekBarChangeListener(new SeekBarChangeListener());
	}

	// 子页面（View）跳转
	private View.OnClickListener mBtnOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The flipper is made visible before the panel is chosen; a click from any other id
			// leaves it on its current child.
			getViewFlipper().setVisibility(View.VISIBLE);
			switch (v.getId()) {
			case R.id.page_more_font:
				getViewFlipper().setDisplayedChild(0);
				break;
			case R.id.page_more_selectwordset:
				getViewFlipper().setDisplayedChild(1);
				break;
			}
		}
	};

	// 子页面（View）的按钮监听
	private View.OnClickListener ChildImageButtonListener = new View.OnClickListener() {
		// One flag serves both the light and word cases, so a click on either one flips the next
		// state for both.
		private boolean isOpen = true;
		// Starts as the inverse of the stored auto-translate flag, so each click stores the
		// opposite of the current value: stored false gives open true, and the first click writes
		// true and shows switchon.
		private boolean open = !IKnow.mSystemConfig.getBoolean("switch_bn_auto");

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ikpagemenu_item_switch_light:
				if (isOpen) {
					mTitleText.setTextColor(ctx.getResources().getColor(
							R.color.text_color_night));
					IKnow.mSystemConfig
							.setBook_TextColorRes(mAdapter, R.color.text_color_night);
					mListView.setBackgroundColor(ctx.getResources().getColor(
							R.color.background_grey));
					IKnow.mSystemConfig.setBook_BackGroundRes(ctx,
							R.color.background_grey);
					IKnow.mSystemConfig.setBoolean("switch_bn_light",
							true);
					switch_bn_light.setImageResource(R.drawable.switchon);
					isOpen = false;
				} else {
					mTitleText.setTextColor(ctx.getResources().getColor(
							R.color.background_black));
					IKnow.mSystemConfig
							.setBook_TextColorRes(mAdapter, R.color.background_black);
					mListView.setBackgroundColor(ctx.getResources().getColor(
							R.color.listview_bg));
					IKnow.mSystemConfig.setBook_BackGroundRes(ctx,
							R.color.listview_bg);
					IKnow.mSystemConfig.setBoolean("switch_bn_light",
							false);
					switch_bn_light.setImageResource(R.drawable.switchoff);
					isOpen = true;
				}
				break;
			case R.id.ikpagemenu_item_switch_word:
				if (isOpen) {
					IKnow.mSystemConfig.setBoolean("switch_bn_word",
							true);
					isOpen = false;
				} else {
					IKnow.mSystemConfig.setBoolean("switch_bn_word",
							false);
					isOpen = true;
				}
				break;
			case R.id.ikpagemenu_item_switch_autotranslate:
				if (open) {
					IKnow.mSystemConfig.setBoolean("switch_bn_auto",
							true);
					switch_bn_auto.setImageResource(R.drawable.switchon);
					open = false;
				} else {
					IKnow.mSystemConfig.setBoolean("switch_bn_auto",
							false);
					switch_bn_auto.setImageResource(R.drawable.switchoff);
					open = true;
				}
				break;
			}
		}
	};

	/**
	 * The font slider and the text size are linked by size = progress / interval + 10, and the
	 * no-argument constructor applies the inverse to place the slider.
	 */
	public class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
		protected WindowManager.LayoutParams attributes = null;
		protected Window window = null;
		public int interval = 3;

		public SeekBarChangeListener() {
			// A saved size of 16 gives (16 - 10) * 3 = 18 as the starting progress.
			int textSize = IKnow.mSystemConfig.getBook_TextSize() - 10;
			mSeekBar_font.setProgress(textSize * interval);
		}

		public SeekBarChangeListener(Window window,
				WindowManager.LayoutParams attributes) {
			this.attributes = attributes;
			this.window = window;
			float light = IKnow.mSystemConfig.getBook_Light();
			// A saved brightness of exactly 0.01 is shown as progress 0; any other value is scaled
			// by 100, so 0.45 shows 45.
			if (light == 0.01f)
				mSeekBar_light.setProgress(0);
			else
				mSeekBar_light.setProgress((int) (light * 100));
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

			switch (seekBar.getId()) {
			case R.id.font_seekbar:
				// The label shows the raw slider progress with a percent sign, not the resulting
				// text size.
				font_progressShow.setText(progress + "%");
				// progress / interval is integer division, so it truncates before rounding:
				// progress 20 gives 6, and the size becomes 16.
				int mProgress = Math.round(progress / interval);
				mProgress += 10;
				mSeekBar_font.setProgress(progress);
				IKnow.setTextSize(mAdapter, mProgress);
				break;
			case R.id.light_seekbar:
				light_progressShow.setText(progress + "%");
				// Brightness is progress / 100, so 40 gives 0.4; the window is updated only above
				// zero, so progress 0 keeps the previous brightness.
				float mProgress_light = (float) (progress / 100.0);
				mSeekBar_light.setProgress(progress);
				attributes.screenBrightness = mProgress_light;
				if (mProgress_light > 0)
					window.setAttributes(attributes);
				break;
			default:
				break;
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Only the font label is shown and hidden here, whichever seek bar is being dragged.
			font_progressShow.setVisibility(View.VISIBLE);
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			font_progressShow.setVisibility(View.INVISIBLE);
		}
	}

}
