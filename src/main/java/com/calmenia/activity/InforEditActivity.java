/*
 * One edit screen serves several profile fields and a nickname search, chosen by the int "code"
 * extra. initView reads the code and shows only the matching widget: the gender spinner, a masked
 * password box, a length-capped signature or nickname box, or the search prompt. An unknown code
 * shows none of them. On submit the value comes from the spinner for the sex code and from the
 * text box otherwise. It goes back as the result intent's action with RESULT_OK. mInfoEdit and
 * mGenderSpinner are assigned only in the branch that uses them, so the submit handler must branch
 * on the same code.
 */
package com.calmenia.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.calmenia.IKnow;
import com.calmenia.R;
import com.calmenia.util.StringUtil;

public class InforEditActivity extends Activity {
	/**
	 * Set once in initView from the "code" extra, defaulting to 0; it selects both the widget
	 * shown and the submit path.
	 */
	private int mActionCode;
	private TextView mAccountTextView;
	private EditText mInfoEdit;
	private Spinner mGenderSpinner;
	private Button mSubmitBtn;
	private Context mContext;
	private Button mBackButton;

	private android.view.View.OnClickListener mSubmitBtnClickLisener = new android.view.View.OnClickListener() {

		public void onClick(View v) {
			if (!IKnow.IsNetAviable()) {
				Toast.makeText(mContext,
						mContext.getResources().getString(R.string.offline_error), Toast.LENGTH_SHORT).show();
				return;
			}
			String info = null;
			if (mActionCode == UserInfoActivity.REQUEST_CHANGE_SEX) {
				// getSelectedItem gives the chosen entry of the sex array, so the result is that
				// displayed entry, not the "1" or "0" code passed in.
				info = mGenderSpinner.getSelectedItem().toString();
			} else {
				info = mInfoEdit.getText().toString();
				// The password and the nickname may not be empty.
				if (mActionCode == UserInfoActivity.REQUEST_CHANGE_ACCOUNT
						|| mActionCode == UserInfoActivity.REQUEST_CHANGE_NICK){
					// Signature and search input skip this check, so an empty string can be
					// returned for them.
					if(StringUtil.isEmpty(info)){
						Toast.makeText(mContext, "请先填写", Toast.LENGTH_SHORT)
								.show();
						return;
					}
				}

			}
			// For the password branch this is the raw text as typed, returned without trimming.
			getIntent().setAction(info);
			setResult(RESULT_OK, getIntent());
			finish();
		}

	};

	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.info_edit);
		mContext = this;

		mSubmitBtn = (Button) findViewById(R.id.button_ok);
		mSubmitBtn.setOnClickListener(mSubmitBtnClickLisener);

		mBackButton = (Button) findViewById(R.id.button_back);
		mBackButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();

			}
		});

		// The shared toolbar's action button is hidden; submitting goes through button_ok instead.
		Button actionBtn = (Button)findViewById(R.id.button_action);
		actionBtn.setVisibility(View.GONE);
		initView();
	}

	private void initView() {
		mActionCode = getIntent().getIntExtra("code", 0);

		switch (mActionCode) {
		case UserInfoActivity.REQUEST_CHANGE_SEX:
			mGenderSpinner = (Spinner) findViewById(R.id.spinner_sex);
			// The "data" extra must be present, since initGenderSpinner calls equalsIgnoreCase on
			// it.
			initGenderSpinner(getIntent().getStringExtra("data"));
			mGenderSpinner.setVisibility(View.VISIBLE);
			break;
		case UserInfoActivity.REQUEST_CHANGE_ACCOUNT: // password
			initPassword(getIntent().getStringExtra("data"));
			break;
		case UserInfoActivity.REQUEST_CHANGE_SIGNATRUE:
			mInfoEdit = (EditText) findViewById(R.id.EditText_info);
			mInfoEdit.setText(getIntent().getStringExtra("data"));
			mInfoEdit.setVisibility(View.VISIBLE);
			// Caps typed signatures at 50 characters.
			InputFilter[] filtersSignature ={new InputFilter.LengthFilter(50)};
			mInfoEdit.setFilters(filtersSignature); 
			break;
		// Search mode starts with an empty box, has no length cap, and skips the empty check on
		// submit.
		case SearchFriendsOptionActivity.ACTION_QUERY_BY_NAME: // a nickname to search for
			mAccountTextView = (TextView) findViewById(R.id.textView_account);
			mAccountTextView.setVisibility(View.VISIBLE);
			mAccountTextView.setText("请输入昵称:");
			mInfoEdit = (EditText) findViewById(R.id.EditText_info);
			mInfoEdit.setVisibility(View.VISIBLE);
			break;
		case UserInfoActivity.REQUEST_CHANGE_NICK:
			mInfoEdit = (EditText) findViewById(R.id.EditText_info);
			mInfoEdit.setText(getIntent().getStringExtra("data"));
			mInfoEdit.setVisibility(View.VISIBLE);
			// Caps typed nicknames at 20 characters.
			InputFilter[] filtersAddress ={new InputFilter.LengthFilter(20)};
			mInfoEdit.setFilters(filtersAddress); 
			break;
		default:
			break;
		}

	}

	/**
	 * When data equals the literal LoginActivity.login() substitutes for an empty password, the
	 * box starts blank; otherwise the current value is prefilled. data must be non-null.
	 */
	private void initPassword(String data) {
		mInfoEdit = (EditText) findViewById(R.id.EditText_info);
		if(data.equalsIgnoreCase("111111")){
			mInfoEdit.setText(null);
		} else {
			mInfoEdit.setText(getIntent().getStringExtra("data"));
		}
		mAccountTextView = (TextView) findViewById(R.id.textView_account);
		mAccountTextView.setVisibility(View.VISIBLE);
		mInfoEdit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		mInfoEdit.setVisibility(View.VISIBLE);
	}

	private void initGenderSpinner(String gender) {
		ArrayAdapter adapter = ArrayAdapter.createFromResource(this, R.array.sex,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mGenderSpinner.setAdapter(adapter);
		// Maps the code to spinner rows: "1" picks row 0, "0" picks row 1, anything else row 2, so
		// the sex array needs at least three entries.
		if(gender.equalsIgnoreCase("1")){
			mGenderSpinner.setSelection(0);
		}else if(gender.equalsIgnoreCase("0")){
			mGenderSpinner.setSelection(1);
		}else{
			mGenderSpinner.setSelection(2);
		}
	}
}
