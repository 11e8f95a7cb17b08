/*
 * Lets a user tap an English word inside a TextView, shows that word in a bottom popup, and looks
 * it up in two steps. The touch listener maps the tap to a character offset. textEngSelect widens
 * that offset to the surrounding run of ASCII letters, and showWordView puts the word in the popup
 * and resets the fetched state. getWordInfo then either starts a WordTask, whose listener fills
 * the popup with pronunciation and definition, or, once a result is held, opens a TranslatePanel
 * with it. mIsGetting, mIsGetInfoSuccess and mCurrentWordInfo carry state between these steps, and
 * cancelView clears them when the popup closes.
 */
package com.calmenia.view.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.text.Layout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calmenia.IKnow;
import com.calmenia.R;
import com.calmenia.data.Word;
import com.calmenia.http.HttpException;
import com.calmenia.task.GenericTask;
import com.calmenia.task.TaskAdapter;
import com.calmenia.task.TaskListener;
import com.calmenia.task.TaskParams;
import com.calmenia.task.TaskResult;
import com.calmenia.util.LogUtil;
import com.calmenia.util.Loger;
import com.calmenia.util.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SelectScreenManager {

	/**
	 * 英文字符串
	 */
	public final static Pattern ENGSTR_PATTERN = Pattern.compile("^[A-Za-z]+$");

	private final String TAG = SelectScreenManager.class.getSimpleName();
	private ProgressBar mProgressBar;
	private Button mSearchButton;
	private TextView mWordKey, mWordDes;
	private PopupWindow mWordWindow;
	private WordTask mTask;
	private RelativeLayout mWordLayout, mWordTouchLayout;
	private Context mContext;
	private View mParentView;
	private LayoutInflater mInflater;
	private Word mCurrentWordInfo;
	/**
	 * Set by WordTask once a lookup ends without HttpException; while it is true, getWordInfo
	 * opens the detail panel instead of fetching again.
	 */
	private boolean mIsGetInfoSuccess;
	/**
	 * True from the start of a lookup until onPostExecute or cancelView; textEngSelect ignores
	 * taps while it is set.
	 */
	private boolean mIsGetting;
	private PopupWindow menuPopupWindow;

	private String text_notfound = "未找到翻译内容";

	public SelectScreenManager(Context ctx, View view, LayoutInflater inflater){
		mContext = ctx;
		mParentView = view;
		mInflater = inflater;
	}

	public void register() {
	}

	protected TranslatePanel translatePanel = null;
	protected RelativeLayout pagelist_bottom = null;
	/**
	 * The menu popup given here is dismissed by every touch the select listener receives.
	 */
	public void setMenuPopupWindow(PopupWindow popup) {
		this.menuPopupWindow = popup;
	}

	public void registerOnTouchListener(View view) {
		if (view != null) {
			view.setOnTouchListener(selectTouchListener);
		}
	}

	/**
	 * Returns false so the touched view still gets the event for its own handling.
	 */
	private View.OnTouchListener selectTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			//**触屏的时候关闭menu菜单**
			if(menuPopupWindow != null && menuPopupWindow.isShowing()){
				menuPopupWindow.dismiss();
			}


			if (v instanceof TextView) {
				TextView textView = (TextView) v;
				Layout layout = textView.getLayout();
				if (layout != null && event != null) {
					// Maps the touch point to the line under it and then to the nearest character
					// offset on that line, which is used as the tapped index.
					int line = layout.getLineForVertical((int) event.getY());
					int offset = layout.getOffsetForHorizontal(line,
							(int) event.getX());
					textEngSelect((TextView) v, offset);
				}

				// When the auto switch is on, a lookup starts at once for the word the popup now
				// holds, with no tap on the popup.
				if (IKnow.mSystemConfig.getBoolean("switch_bn_auto")) {
					/** 查词 **/
					if (mWordKey != null) {
						String word = mWordKey.getText().toString();
						getWordInfo(word);
					}
				}
			}
			return false;
		}
	};

	/**
	 * 关闭悬浮窗
	 */
	public void dismissWindow() {
		if (mWordWindow != null) {
			mWordWindow.dismiss();
		}
		if(translatePanel != null)
		{
			translatePanel.dismiss();
		}
	}

	/**
	 * 文章中英文单词选择
	 */
	private void textEngSelect(TextView tv, int position) {
		if (mIsGetting) {
			return;
		}
		String source = tv.getText().toString();
		char[] array = source.toCharArray();
		Matcher matcher;
		int length = array.length;
		if (length != 0) {
			// An offset equal to the text length means the touch fell past the last character, so
			// showWordView(null) clears and closes the popup.
			if (length == position) {
				showWordView((String) null);
			} else {
				String word = "";
				int start = 0;
				int end = length;

				// Clamps the offset into 0..length-1 so that indexing the array cannot go out of
				// range.
				if (position < 0) {
					position = 0;
				}
				if (position >= length) {
					position = length - 1;
				}

				// 判断点击到的字符是否为英文字母
				try {
					matcher = ENGSTR_PATTERN.matcher(String
							.valueOf(array[position]));
				} catch (Exception e) {
					LogUtil.e(this.getClass(), e);
					return;
				}
				if (matcher.matches()) {
					for (int i = position; i >= 0; i--) {
						matcher = ENGSTR_PATTERN.matcher(String
								.valueOf(array[i]));
						if (!matcher.matches()) {
							start = i + 1;
							break;
						}
					}
					for (int i = position; i < array.length; i++) {
						matcher = ENGSTR_PATTERN.matcher(String
								.valueOf(array[i]));
						if (!matcher.matches()) {
							end = i;
							break;
						}
					}
					word = source.substring(start, end);
				} else {
					// A tap on a non-letter gives null, which closes the popup.
					word = null;
				}
				showWordView(word);
			}
		}
	}

	/**
	 * 展开查词的悬浮窗
	 */
	private void showWord() {
		// The popup and its views are built once, on first use, and then reused.
		if (mWordWindow == null) {
			initWordWindow();
		}
		mWordWindow.showAtLocation(mParentView, Gravity.BOTTOM, 0, 0);
	}

	/**
	 * 是否正在查词
	 * 
	 * @return
	 */
	private boolean isLoading() {
		return mTask != null
				&& mTask.getStatus() == AsyncTask.Status.RUNNING;
	}

	/**
	 * 查词窗口是否展开
	 * 
	 * @return
	 */
	private boolean isShowDes() {
		return mWordWindow != null && mWordWindow.isShowing();
	}

	/**
	 * 初始化查词悬浮窗
	 */
	private void initWordWindow() {
		mWordLayout = (RelativeLayout) mInflater.inflate(
				R.layout.word_region, null);
		mWordTouchLayout = (RelativeLayout) mWordLayout
				.findViewById(R.id.layout_word_details);
		mWordKey = (TextView) mWordLayout.findViewById(R.id.textView_word);
		mWordDes = (TextView) mWordLayout
				.findViewById(R.id.textView_word_des);
		mProgressBar = (ProgressBar) mWordLayout
				.findViewById(R.id.progressBar);
		mSearchButton = (Button) mWordLayout
				.findViewById(R.id.button_seach);
		mSearchButton.setOnClickListener(SearchWordClickListener);

		mWordWindow = new PopupWindow(mWordLayout,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		// A ColorDrawable of color 0 gives the popup a transparent background.
		mWordWindow.setBackgroundDrawable(new ColorDrawable(0));
		mWordWindow.setOutsideTouchable(false);
		mWordWindow.update();
		// The font is kept in a static field of TranslatePanel, so the asset is loaded only once
		// and then shared.
		if (TranslatePanel.FACE_PRON == null) {
			TranslatePanel.FACE_PRON = Typeface.createFromAsset(mContext.getAssets(),
					"fonts/segoeui.ttf");
		}
		mWordKey.setTypeface(TranslatePanel.FACE_PRON);
		// Closing the popup cancels a running lookup and clears the held result, so the next word
		// starts a new fetch.
		mWordWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				if (mTask != null
						&& mTask.getStatus() == AsyncTask.Status.RUNNING) {
					mTask.cancel(true);
				}
				cancelView();
			}
		});
		mWordTouchLayout.setOnClickListener(SearchWordClickListener);
	}
	/**
	 * Both the search button and the details area use this listener, so a tap on either runs the
	 * next step of getWordInfo for the word shown.
	 */
	private View.OnClickListener SearchWordClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String key = mWordKey.getText().toString();
			getWordInfo(key);
		}
	};
	/**
	 * 获取词的详细信息
	 * 
	 * @param word
	 */
	private void getWordInfo(String word) {
		if (StringUtil.isEmpty(word)) {
			return;
		}
		String key = word;
		// The first call fetches, and a call after a completed fetch shows the result; a tap while
		// a task is still running does nothing.
		if (!mIsGetInfoSuccess) {
			if (mTask == null
					|| mTask.getStatus() != AsyncTask.Status.RUNNING) {
				mIsGetting = true;
				mTask = new WordTask();
				mTask.setListener(mTaskListener);
				TaskParams params = new TaskParams();
				params.put("word", key);
				mTask.execute(params);
			}
		} else {
			if (mCurrentWordInfo == null) {
				return;
			}
			// A result with no pronunciation, no sentences and no suggestions counts as not found
			// and only shows a toast.
			if (StringUtil.isEmpty(mCurrentWordInfo.getPron()) && mCurrentWordInfo.getSentList().size() == 0 &&
					mCurrentWordInfo.getSuggList().size() == 0) {
				Toast.makeText(mContext, text_notfound,
						Toast.LENGTH_SHORT).show();
			} else {
				if(translatePanel == null)
				{
					translatePanel = new TranslatePanel(mContext);
				}
				// Errors from setDisplay are logged and not rethrown.
				try {
					translatePanel.setDisplay(mCurrentWordInfo);
				}catch (RuntimeException e)
				{
					Loger.e(TAG, e.getMessage());
				}
			}
		}

	}

	/**
	 * 设置悬浮窗显示信息
	 * 
	 * @param word
	 */
	private void showWordView(String word) {
		// While a lookup runs, new selections leave the popup as it is.
		if (isLoading()) {
			return;
		}
		Log.i("word", "word="+word);
		if (StringUtil.isEmpty(word)) {
			if (mWordWindow != null && mWordWindow.isShowing()) {
				mWordKey.setText(null);
				mWordDes.setText(null);
				mWordWindow.dismiss();
			}
		} else {
			/* 去掉中文空格和英文空格 */
			word = word.replaceAll("　", "").replaceAll(" ", "");
			// Reset only when the popup is hidden or the word differs from the key shown, so
			// a fetched result survives a repeat tap on the same text.
			if (!isShowDes()
					|| !StringUtil.equalsString(
							StringUtil.objToString(mWordKey.getTag()), word)) {
				/* 窗口关闭或者搜索内容改变 */
				showWord();
				// The tag holds the bare word used for comparison, kept apart from the displayed
				// text, which onProgressUpdate later extends.
				mWordKey.setTag(word);
				mWordKey.setText(word);
				mWordDes.setText(null);
				// Restores the search icon and clears the success flag, so the next tap fetches
				// this new word.
				mSearchButton.setBackgroundResource(R.drawable.search);
				mIsGetInfoSuccess = false;
			}
		}
	}

	/**
	 * Touches views created in initWordWindow, so it relies on the popup having been built.
	 */
	private void cancelView() {
		mCurrentWordInfo = null;
		mIsGetInfoSuccess = false;
		mIsGetting = false;
		mWordDes.setText(null);
		mProgressBar.setVisibility(View.GONE);
	}

	protected TaskListener mTaskListener  = new TaskAdapter() {

		@Override
		public String getName() {
			return "GetDataTask";
		}

		@Override
		public void onPreExecute(GenericTask task) {
			mWordDes.setVisibility(View.GONE);
			mSearchButton.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			mProgressBar.setVisibility(View.GONE);
			mSearchButton.setVisibility(View.VISIBLE);
			if (result != TaskResult.OK) {
				Toast.makeText(mContext, mTask.getErrorMessage(), Toast.LENGTH_SHORT)
						.show();
			} else {
				// The word_card icon shows that the next tap on the button opens the detail panel.
				mSearchButton.setBackgroundResource(R.drawable.word_card);
			}
			mIsGetting = false;
		}

		@Override
		public void onProgressUpdate(GenericTask task, Object param) {
			// Receives the Word published by _doInBackground; null means the translator found
			// nothing.
			Word translate = (Word) param;
			SelectScreenManager.this.mWordDes.setVisibility(View.VISIBLE);
			if (translate == null) {
				SelectScreenManager.this.mWordDes.setText(text_notfound);
			} else {
				// The tag becomes the returned key, which showWordView compares against on the
				// next tap.
				mWordKey.setTag(translate.getKey());
				if (!StringUtil.isEmpty(translate.getPron())) {
					mWordKey.setText(translate.getKey() + " [" + translate.getPron() + "]");
				} else {
					// Without a pronunciation, the current text is kept and a marker saying no
					// phonetics were found is appended.
					mWordKey.setText(mWordKey.getText() + "[未找到音标]");
				}
				/*** 翻译信息 **/
				if(	StringUtil.isEmpty(translate.getDef())) {
					mWordDes.setText(text_notfound);
				}else{
					mWordDes.setText(translate.getDef());
				}
			}
		}

		@Override
		public void onCancelled(GenericTask task) {}
	};

	private class WordTask extends GenericTask {
		private String mErrorMsg;

		public String getErrorMessage() {
			return mErrorMsg;
		}

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			TaskResult result;
			TaskParams param = params[0];
			try {
				String word = param.getString("word");
				// The result is kept in mCurrentWordInfo for the second step of getWordInfo and is
				// also published to update the popup.
				mCurrentWordInfo = IKnow.mTranslateManager.translate(word, false);
				if (mCurrentWordInfo != null) {
					String uid = IKnow.mSystemConfig.getString("account_username");
					mCurrentWordInfo.setUserId(uid);
				}
				// Set even when the translator returns null; getWordInfo then returns early on the
				// null result.
				mIsGetInfoSuccess = true;
				publishProgress(mCurrentWordInfo);
				result = TaskResult.OK;
			} catch (HttpException e) {
				// Only HttpException becomes FAILED, and onPostExecute shows its message in a
				// toast.
				mErrorMsg = e.getMessage();
				result = TaskResult.FAILED;
			}
			return result;
		}
	}

}
