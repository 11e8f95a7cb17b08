/*
 * Shows a Flash movie whose source address arrives in the "flash" intent extra, by wrapping it in
 * an HTML embed tag and loading that page into a WebView with JavaScript and plugins turned on.
 * Pause and resume pause and resume the WebView's timers and also call its onPause/onResume
 * through reflection. When the activity is finishing, the page is replaced by about:blank and the
 * layout swapped out so playback stops. The Back key walks the WebView's history before it leaves
 * the screen.
 */
package com.calmenia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.calmenia.R;
import com.calmenia.util.Loger;
import com.calmenia.util.SystemUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WebViewActivity extends Activity {
	private WebView mVideoView;
	private String mVideoSrc;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.web_page);

		mVideoSrc = getIntent().getStringExtra("flash");
		// The embed width is two thirds of the display width, e.g. 720 gives 480; the height in
		// the markup is fixed at 400.
		String width = String.valueOf(SystemUtil.getDisplayWidth() * 2 / 3);
		String height = String.valueOf(SystemUtil.getDisplayHeight());
		// htmlEncode escapes quotes and angle brackets, so the source text cannot close the src
		// attribute or add tags.
		mVideoSrc = "<embed src=\"" + TextUtils.htmlEncode(String.valueOf(mVideoSrc)) + "\" quality=\"high\" width=\"" + width + "\" height=\"400\" " +
				"align=\"middle\" allowScriptAccess=\"always\" mode=\"transparent\" " +
				"type=\"application/x-shockwave-flash\"></embed>";
		mVideoSrc = "<html><body>" + mVideoSrc + "</body></html>";

		mVideoView = (WebView) findViewById(R.id.webView_video);
		WebSettings webSettings = mVideoView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginsEnabled(true);
		mVideoView.loadData(mVideoSrc, "text/html", "utf-8" );
	}
	
 	/**
 	 * Looks up a public no-argument WebView method by name at runtime and invokes it on the view;
 	 * lookup, access and call failures are only logged, so a platform without that method keeps
 	 * running. Does nothing while the view is null.
 	 */
 	private void callHiddenWebViewMethod(String name) {
		if( mVideoView != null ) {
			try {
				Method method = WebView.class.getMethod(name);
				method.invoke(mVideoView);
			} catch (NoSuchMethodException e) {
				Loger.i("No such method: " + name, e.toString());
			} catch (IllegalAccessException e) {
				Loger.i("Illegal Access: " + name, e.toString());
			} catch (InvocationTargetException e) {
				Loger.d("Invocation Target Exception: " + name, e.toString());
			} 
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mVideoView.pauseTimers();
		// When finishing, loading about:blank halts the plugin content and the empty FrameLayout
		// detaches the WebView from the window.
		if (isFinishing()) {
			mVideoView.loadUrl("about:blank");
			setContentView(new FrameLayout(WebViewActivity.this));
		}
		callHiddenWebViewMethod("onPause");
	}

	@Override
	protected void onResume() {
		super.onResume();
		mVideoView.resumeTimers();
		callHiddenWebViewMethod("onResume");
	}
  
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only when the WebView has history; otherwise the default handling
        // closes the activity.
        if( keyCode == KeyEvent.KEYCODE_BACK && mVideoView.canGoBack() ) {
            mVideoView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
    
    /**
     * Loads every clicked link in the same WebView and returns true so no other app is asked to
     * handle it.
     */
    private class WebViewClientDemo extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
     } 
}
