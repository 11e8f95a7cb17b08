/*
 * Lists the comments of the post passed in the intent's "qingbo" extra. CommentTask does all
 * network work off the UI thread. It runs once with no arguments from onCreate to load the list,
 * and again with the trimmed text each time send is pressed. Each run posts the comment if given,
 * then fetches the whole list and replaces the adapter's contents. A failure shows a toast and
 * leaves the list and the typed text as they were.
 */
package com.calmenia.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calmenia.IKnow;
import com.calmenia.R;
import com.calmenia.data.Comment;
import com.calmenia.data.QingBo;
import com.calmenia.http.HttpException;
import com.calmenia.util.StringUtil;

import java.util.List;

/**
 * A post's comments (the intent's "qingbo"), and a box to add one.
 */
public class CommentActivity extends Activity {

	private QingBo mQingbo;
	private ArrayAdapter<Comment> mAdapter;
	private EditText mEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.comment_list);
		mQingbo = getIntent().getParcelableExtra("qingbo");
		mEdit = (EditText) findViewById(R.id.EditText_comment);
		mAdapter = new ArrayAdapter<Comment>(this, R.layout.comment_item) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled row view is reused when the list offers one; otherwise a new row is
				// inflated.
				View view = convertView != null ? convertView
						: getLayoutInflater().inflate(R.layout.comment_item, parent, false);
				Comment c = getItem(position);
				((TextView) view.findViewById(R.id.textView_user_name)).setText(c.getUName());
				((TextView) view.findViewById(R.id.textView_date)).setText(c.getDate());
				((TextView) view.findViewById(R.id.textView_content)).setText(c.getData());
				return view;
			}
		};
		((ListView) findViewById(R.id.myListView_comment)).setAdapter(mAdapter);
		findViewById(R.id.button_send_comment).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String text = mEdit.getText().toString().trim();
				// Blank or whitespace-only text never reaches the server, and a toast asks for
				// content instead.
				if (StringUtil.isEmpty(text)) {
					Toast.makeText(CommentActivity.this, "请输入评论内容", Toast.LENGTH_SHORT).show();
					return;
				}
				new CommentTask().execute(text);
			}
		});
		new CommentTask().execute();
	}

	/** Sends the comment given, if any, then reads the comments again. */
	private class CommentTask extends AsyncTask<String, Void, List<Comment>> {
		private String mError;

		@Override
		protected List<Comment> doInBackground(String... text) {
			try {
				// An empty argument array is the initial load, so it only fetches. One argument is
				// added first, and the list read afterwards includes it.
				if (text.length > 0) {
					IKnow.mApi.addComment(mQingbo.getID(), text[0]);
				}
				return IKnow.mApi.getComments(mQingbo.getID());
			} catch (HttpException e) {
				// mError is written here on the background thread and read in onPostExecute. It is
				// set only on the path that returns null, which is the path that shows it.
				mError = e.getMessage();
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<Comment> comments) {
			if (comments == null) {
				Toast.makeText(CommentActivity.this, mError, Toast.LENGTH_SHORT).show();
				return;
			}
			// The box is cleared only after a successful send and reload, so text whose send
			// failed stays for another try.
			mEdit.setText("");
			// The adapter is cleared before the list is added, because every run fetches the full
			// list rather than only new comments.
			mAdapter.clear();
			mAdapter.addAll(comments);
		}
	}
}
