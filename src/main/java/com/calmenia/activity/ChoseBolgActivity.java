/*
 * Offers two buttons, and each one opens WriteBlogActivity with a "type" extra. That extra holds
 * the same content-type strings that IKnowApiV4's writeTextQingBo and writeQingBo send:
 * "text/html" for text and "image/jpeg" for a photo.
 */
package com.calmenia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.calmenia.R;

/**
 * The main screen's middle tab: write a text post or a picture post.
 */
public class ChoseBolgActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chose_qingbo);
		findViewById(R.id.post_text).setOnClickListener(new Write("text/html"));
		findViewById(R.id.post_photo).setOnClickListener(new Write("image/jpeg"));
	}

	/**
	 * One listener class serves both buttons and differs only in the type string it puts into the
	 * intent.
	 */
	private class Write implements View.OnClickListener {
		private final String mType;

		Write(String type) {
			mType = type;
		}

		public void onClick(View v) {
			Intent intent = new Intent(ChoseBolgActivity.this, WriteBlogActivity.class);
			intent.putExtra("type", mType);
			startActivity(intent);
		}
	}
}
