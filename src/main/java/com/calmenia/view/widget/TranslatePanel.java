/*
 * Shows a centered, undimmed panel with a word's key, pronunciation, definition, memo and example
 * sentences, and lets the user add the word to the local word book or remove it, then sync that
 * change to the server. The word is either passed in directly or looked up by key in a background
 * task, and its result is filled into the views when the task finishes. Word and sentence audio
 * are downloaded on a separate thread and passed back through a Handler to one shared MediaPlayer.
 * That player is created each time the panel is shown and released by the close button.
 */
package com.calmenia.view.widget;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.calmenia.IKnow;
import com.calmenia.R;
import com.calmenia.User;
import com.calmenia.activity.MyWordBookActivity;
import com.calmenia.data.Word;
import com.calmenia.http.HttpException;
import com.calmenia.task.CommonTask;
import com.calmenia.task.GenericTask;
import com.calmenia.task.TaskAdapter;
import com.calmenia.task.TaskListener;
import com.calmenia.task.TaskParams;
import com.calmenia.task.TaskResult;
import com.calmenia.util.LogUtil;
import com.calmenia.util.Loger;
import com.calmenia.util.MsgDialog;
import com.calmenia.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranslatePanel extends Dialog {

	/**
	 * 主面板
	 * @param context
	 */
	public TranslatePanel(Context context){
		// The layout must be set before initView, because initView looks up every view in it.
		super(context, R.style.Theme_WordCard);
		
		mContext = context;
		setContentView(R.layout.iktranslate_panel);
		
		Window window = getWindow();
		WindowManager.LayoutParams wl =  getWindow().getAttributes();
		wl.width = WindowManager.LayoutParams.WRAP_CONTENT;
		wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
		wl.gravity = Gravity.CENTER;
		// A dim amount of zero leaves the screen behind the panel undimmed.
		wl.dimAmount = 0f;
		window.setAttributes(wl);
		
		initView();
	}

	/**
	 * Called from fillView each time a word is filled, so calling it again replaces the earlier
	 * listeners; the listeners read the word field when clicked, not when registered.
	 */
	public void setListener(){
		
		Button close = (Button)findViewById(R.id.iktranslate_close);
		
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nulling the player makes a WordHandler message that arrives later skip playback;
				// setDisplay creates a new player the next time the panel is shown.
				if(mediaPlayer!=null){
					mediaPlayer.release();
			        mediaPlayer = null;
				}
				dismiss();
			}
		});
		
		isWordBtn.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {

				// Offline, neither the database nor the button changes.
				if(!IKnow.IsNetAviable()){
					Toast.makeText(mContext, mContext.getString(R.string.offline_error), Toast.LENGTH_SHORT).show();
					return;
				}
				
				List<Word> list = new ArrayList<Word>();
				list.add(word);
				
				// A word already in the word book is removed locally, synced with code 2, and the
				// word book screen is refreshed if one is set. Otherwise the word is added with
				// the current memo text and synced with code 1. The button text set here is what
				// dismiss checks later.
				if(word.isMyWord()){
					IKnow.mIKnowDataBase.removeWord(list);
					startSycn(2, list);
					word.setIsMyWord(false);
					if (mwba != null) {
						mwba.onRefresh();
					}
					Toast.makeText(getContext(),"取消生词", Toast.LENGTH_SHORT).show();
					isWordBtn.setBackgroundResource(R.drawable.add_follow);
					isWordBtn.setText("加入生词");
				}else {
					IKnow.mIKnowDataBase.addWord(word,memoWord.getText().toString());
					startSycn(1, list);
					word.setIsMyWord(true);
					Toast.makeText(getContext(),"加入生词", Toast.LENGTH_SHORT).show();
					isWordBtn.setBackgroundResource(R.drawable.cancel_follow);
					isWordBtn.setText("取消生词");
				}
			}
		});
		
		sentListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
				// The audio URL is read back from the row's text view, where the adapter in
				// fillView bound it.
				TextView audioUrlView = (TextView)v.findViewById(R.id.iktranslatepanel_sentlist_item_audiourl);
				ProgressBar loadBar = (ProgressBar)v.findViewById(R.id.iktranslatepanel_sentlist_item_loading);
				String url = StringUtil.objToString(audioUrlView.getText());
				if(!StringUtil.isEmpty(url)){
					loadBar.setVisibility(View.VISIBLE);
					new AudioFileDownThread(url, new SentHandler(loadBar)).start();
				}
			}
		});

		// 设置播放按钮的事件监听
		playerBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The play button stays hidden and the spinner shown until WordHandler restores
				// them, so the button cannot be tapped again during a download.
				String url = word.getAudioUrl();
				if(!StringUtil.isEmpty(url)){
					playerBtn.setVisibility(View.INVISIBLE);
					loadingBar.setVisibility(View.VISIBLE);
					new AudioFileDownThread(url, new WordHandler(playerBtn, loadingBar)).start();
				}
			}
		});
	}
	
	
	/**
	 * 当翻译框被关闭时，判断备注是否更改，
	 * 如果更改则需要调用接口进行同步
	 */
	@Override
	public void dismiss() {
		//判断该单词是否为生词
		if (!isWordBtn.getText().equals("取消生词")) {
			//非生词直接关闭
		    super.dismiss();
		}else {
			// Only a word in the word book reaches here, judged by the button text. Its stored
			// memo is compared with the edit box; if the memo changed and the device is online, it
			// is saved and synced before closing. Offline, a toast is shown and the edit is not
			// stored.
			Word wordInfo = IKnow.mIKnowDataBase.getWordInfo(word.getKey());
			String memo = wordInfo.getMemo();
			String currentMemo = memoWord.getText().toString();
			if (StringUtil.equalsString(memo, currentMemo)) {
				super.dismiss();
			}else {
				if(!IKnow.IsNetAviable()){
					Toast.makeText(mContext, mContext.getString(R.string.offline_error), Toast.LENGTH_SHORT).show();
					super.dismiss();
					return;
				}else {
					synchronousAgain(wordInfo,currentMemo);
					super.dismiss(); 
				}
				
			}
		}

	}
	
	
	/**
	 * 备注更改后再次同步数据
	 * @param wordInfo
	 * @param currentMemo
	 */
	public void synchronousAgain(Word wordInfo, String currentMemo) {
		// The memo is set on the record read from the database, so the update and the sync use the
		// stored word with only its memo replaced.
		wordInfo.setWordMemo(currentMemo);
		//更新本地数据库
		IKnow.mIKnowDataBase.updateWord(wordInfo);
		//和服务端同步
		List<Word> list = new ArrayList<Word>();
		list.add(wordInfo);
		startSycn(1, list);
	}


	private MyWordBookActivity mwba;

	public void setMyFavoriteActivity(Context mContext) {
		// The cast throws ClassCastException for any other context. When it is set, removing a
		// word refreshes that activity.
		this.mwba = (MyWordBookActivity) mContext;
	}
	
	/**
	 * 初始化View对象
	 */
	public void initView(){
		keyView = (TextView)findViewById(R.id.iktranslate_key);
		pronView = (TextView)findViewById(R.id.iktranslate_pron);
		isWordBtn = (Button)findViewById(R.id.iktranslate_isword);
		desView = (TextView)findViewById(R.id.iktranslate_des);
		sentListView = (ListView)findViewById(R.id.iktranslate_sentList);
		memoWord = (EditText)findViewById(R.id.EditText_word_memo);
		playerBtn = (ImageButton)findViewById(R.id.iktranslate_player);
		loadingBar = (ProgressBar)findViewById(R.id.iktranslate_loading);

		// 音标字体从资源中单独加载
		if(FACE_PRON==null){
			FACE_PRON = Typeface.createFromAsset(getContext().getAssets(),
                    "fonts/segoeui.ttf");
		}
		pronView.setTypeface(FACE_PRON);
	}
	
	/**
	 * 填充单词对象
	 * @param key
	 */
	public void setDisplay(String key){
		// Does nothing while the panel is already showing. The panel is shown first, and its views
		// are filled in onPostExecute. A new lookup is not started while the previous one is still
		// running.
		if(!isShowing()){
			
			mediaPlayer = new MediaPlayer();
			
			// 恢复播放按钮状态
			playerBtn.setVisibility(View.VISIBLE);
			loadingBar.setVisibility(View.INVISIBLE);
			
			show();
			
			if(mGetWordTask==null || mGetWordTask.getStatus()!=AsyncTask.Status.RUNNING){
				mGetWordTask = new GetWordTask();
				TaskParams p = new TaskParams();
				p.put("word", key);
				mGetWordTask.setListener(mTaskListener);
				mGetWordTask.execute(p);
			}
		}
	}

	/**
	 * 填充单词对象
	 * @param word 网络返回的单词对象
	 */
	public void setDisplay(Word word){
		// Unlike the key overload, this fills the views first and shows the panel only if fillView
		// succeeds, that is, only if word is not null.
		if(!isShowing()){
			
			mediaPlayer = new MediaPlayer();
			
			// 恢复播放按钮状态
			playerBtn.setVisibility(View.VISIBLE);
			loadingBar.setVisibility(View.INVISIBLE);
			
			this.word = word;
			
			if(fillView(this.word)){
				show();
			}
		}
	}
	
	public static Typeface FACE_PRON = null;
	private TextView keyView = null;// 单词
	private TextView pronView = null;// 发音
	private ImageButton playerBtn = null;// 发音按钮
	private ProgressBar loadingBar = null;// 播放等待
	private Button isWordBtn = null;// 是否已经是生词
	private TextView desView = null;// 释义
	private ListView sentListView = null;// 例句列表
	private ListView suggListView = null;// 推荐词
	private Word word = null;
	private MediaPlayer mediaPlayer = null;// 播放器
	private EditText memoWord = null;
	private ProgressDialog dialog;
	protected TranslateCallBack translateCallBack ;
    /**
     * 播放指定路径的声音文件
     * @param path 声音文件路径 
     */
	protected void playerAudio(String path){
		// Reset returns the shared player to idle so setDataSource works on every call, even after
		// an earlier play or error. Prepare runs synchronously on the calling thread, which for
		// both handlers is the main thread.
		if(!StringUtil.isEmpty(path) && mediaPlayer!=null){
			mediaPlayer.reset();
			try {
				mediaPlayer.setDataSource(path);
				mediaPlayer.prepare();
				mediaPlayer.start();
			} catch (Exception e) {
				LogUtil.e(this.getClass(), e);
			}
		}
	}
	
	/**
	 * 往视图中填充单词数据
	 * @param word 网络返回的单词数据
	 * @return 是否填充成功
	 */
	private boolean fillView(Word word){
		if(word!=null){
			String key = word.getKey();

			// Example: key "apple" with lang "en" shows "apple (en)"; an empty lang shows just
			// "apple".
			if(!StringUtil.isEmpty(word.getLang())){
				keyView.setText(key + " ("+word.getLang()+")");
			}else{
				keyView.setText(key);
			}
			pronView.setText(word.getPron());
			desView.setText(word.getDef());
			
			// The memo comes from the local database by key, not from the Word object.
			String wordMemo = IKnow.mIKnowDataBase.getWordMemo(key);
			memoWord.setText(wordMemo);

			List<Map<String, String>> sentDataList = new ArrayList<Map<String, String>>();

			List<Word.SentInfo> sentList = word.getSentList();
			HashMap<String, String> sentDataItem;
			Word.SentInfo sentInfo;
			for (int i = 0; i < sentList.size(); i++) {
				sentInfo = sentList.get(i);
				sentDataItem = new HashMap<String, String>();
				sentDataItem.put("orig", sentInfo.getOrig());
				sentDataItem.put("trans", sentInfo.getTrans());
				sentDataItem.put("audioUrl", sentInfo.getAudioUrl());
				sentDataList.add(sentDataItem);
			}
			
			// These keys map in order onto the original, translation and audio URL views of each
			// row.
			String[] sentFrom = {"orig","trans","audioUrl"};
			
			SimpleAdapter sentListAdapter = new SimpleAdapter(getContext(), 
					sentDataList, 
					R.layout.iktranslatepanel_sentlist_item, 
					sentFrom, 
					new int[]{R.id.iktranslatepanel_sentlist_item_orig, R.id.iktranslatepanel_sentlist_item_trans, R.id.iktranslatepanel_sentlist_item_audiourl});
			
			sentListView.setAdapter(sentListAdapter);

			setListener();
			
			if(word.isMyWord()){
				isWordBtn.setBackgroundResource(R.drawable.cancel_follow);
				isWordBtn.setText("取消生词");
			}else{
				isWordBtn.setBackgroundResource(R.drawable.add_follow);
				isWordBtn.setText("加入生词");
			}

			return true;
		}else{
			// A null word, for example after a failed lookup, shows a not-found toast and returns
			// false.
			MsgDialog.showToast(mContext, "没有找到翻译结果");
			return false;
		}
	}

	/**
	 * @param code 1:添加，2:删除
	 * @param wordList 生词列表
	 */
	private void startSycn(int code, List<Word> wordList) {
		User user = IKnow.mIKnowDataBase.getUser();
		// Skipped when no user is logged in or the network is down. If a sync task is still
		// running, this request is not started.
		if(user!=null && IKnow.IsNetAviable()){
			if(mTask==null || mTask.getStatus()!=AsyncTask.Status.RUNNING){
				mTask = new CommonTask.WordTask(mContext);
				mTask.setListener(mTaskListener);
				mTask.setWordList(wordList);
				TaskParams params = new TaskParams();
				params.put("action", code);
				mTask.execute(params);
			}
		}
	}
	
	private GetWordTask mGetWordTask;	// 获取单词数据
	private CommonTask.WordTask mTask;// 上传用户生词数据任务
	private Context mContext;

	private TaskListener mTaskListener = new TaskAdapter() {

		@Override
		public void onPreExecute(GenericTask task) {
			// Both branches store their progress dialog in the shared dialog field, which
			// onPostExecute and the submit callbacks close.
			if(task instanceof GetWordTask){
				dialog = ProgressDialog.show(mContext, "", "正在进行查词，请稍候", true);
				dialog.setCancelable(true);
			}else{
				onSubmiteBegin();
			}
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if(task instanceof GetWordTask){//翻译单词任务
				// fillView runs whatever the result; after a failure word is null, so it shows the
				// not-found toast.
				fillView(word); //填充单词
				if(dialog!=null){
					dialog.dismiss();
				}
			}else{//如果是向服务器同步用户生词数据
				if (task instanceof CommonTask.WordTask) {
					if(result == TaskResult.OK){
						onSubmiteFinished();
					}else{
						onSubmitefailure(((CommonTask.WordTask) task).getMsg()	);
					}
				}
			}
		}

		@Override
		public String getName() {
			return "WordTask";
		}

	};
	public interface TranslateCallBack{
		void callBack(boolean result);
	}
	//用于异步查单词
	private class GetWordTask extends GenericTask {
		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			TaskParams param = params[0];
			// A failed lookup shows "not found", not the word looked up before.
			word = null;
			try {
				String translateword = param.getString("word");
				word = IKnow.mTranslateManager.translate(translateword, false);
				if(word!=null){
					// Marks the word as in the word book if the database holds it under the word's
					// key and user id.
					word.setIsMyWord(IKnow.mIKnowDataBase.isStrangeWord(word.getKey(), word.getUserId()));
					return TaskResult.OK;
				}
			} catch (HttpException e) {
				e.printStackTrace();
				return TaskResult.FAILED;
			}
			
			return TaskResult.FAILED;
		}
		
	}

	/**
	 * 句子朗读获取音频Handler
	 */
	public class SentHandler extends Handler{
		private ProgressBar loadBar = null;	// 加载条
		public SentHandler(ProgressBar loadBar){
			this.loadBar = loadBar;
		}
		@Override
		public void handleMessage(Message msg){
			// A message with what 1 carries the downloaded file path and 0 means failure; in
			// either case the row's spinner is hidden afterwards.
			if(msg.what==1){
				String path = msg.getData().getString(AudioFileDownThread.FILE_NAME);
				playerAudio(path);
			}
			loadBar.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * 单词朗读获取音频Handler
	 */
	public class WordHandler extends Handler{
		private ProgressBar loadBar = null;	// 加载条
		private ImageButton playerBtn = null;	// 播放按钮
		public WordHandler(ImageButton playerBtn, ProgressBar loadBar){
			this.loadBar = loadBar;
			this.playerBtn = playerBtn;
		}
		@Override
		public void handleMessage(Message msg){
			if(msg.what==1){
				// When the player was released by the close button, the message is dropped before
				// the spinner and button are restored; setDisplay restores them the next time the
				// panel is shown.
				if(mediaPlayer==null){
					return;
				}
				String path = msg.getData().getString(AudioFileDownThread.FILE_NAME);
				playerAudio(path);
			}
			loadBar.setVisibility(View.INVISIBLE);
			playerBtn.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 音频下载线程
	 */
	private class AudioFileDownThread extends HandlerThread{
		/**
		 * 文件路径
		 */
		public static final String FILE_NAME = "AudioFileDownThread.FILE_NAME";
		private Handler handler = null;
		private String url = null;

		/**
		 * 创建实例
		 * @param url 下载地址
		 * @param handler 处理返回结果
		 */
		public AudioFileDownThread(String url, Handler handler){
			super("AudioFileDownThread");
			this.url = url;
			this.handler = handler;
		}
		@Override
		public void run(){
			// Overriding run skips the HandlerThread loop, so the thread does one download and
			// ends. The handler was created on the main thread, so its messages are handled there.
			Looper.prepare();
			if(handler!=null && !StringUtil.isEmpty(url)){
				try {
					String filePath = IKnow.mApi.downloadFile(url);
					// 向主线程发送结果
					Message msg;
					if(filePath!=null){
						// Success sends what 1 with the path stored in the bundle under FILE_NAME.
						// A null path sends 0, so the handler still restores the UI.
						msg = handler.obtainMessage(1);
						Bundle data = new Bundle();
						data.putString(FILE_NAME, filePath);
						msg.setData(data);
					}else{
						msg = handler.obtainMessage(0);
					}
					msg.sendToTarget();
				} catch (HttpException e) {
					Loger.e("AudioFileDownThread", e.getMessage());
					// 下载失败时通知主线程恢复界面状态
					handler.obtainMessage(0).sendToTarget();
				}
			}
		}
	}
	
	private void onSubmiteBegin(){
		// Cancelable, so the user can close the progress dialog while the sync task is still
		// running.
		dialog = ProgressDialog.show(mContext, "", "正在同步云端数据，请稍候", true);
		dialog.setCancelable(true);
	}
	/**
	 * 同步完成后关闭进度框并提示
	 */
	private void onSubmiteFinished(){
        if(dialog!=null)dialog.dismiss();
		Toast.makeText(mContext, "同步完成", Toast.LENGTH_SHORT).show();

	}
	/**
	 * 同步失败后关闭进度框并提示错误信息
	 */
	private void onSubmitefailure(String msg){
		// msg is the text the WordTask reports for the failed sync.
		if(dialog!=null)dialog.dismiss();
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
	}
}
