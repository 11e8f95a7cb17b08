/*
 * Renren share screen built on BaseShareActivity. It creates a RenRenShare helper in onCreate and
 * routes authentication checks, login and posting through it. checkTextLength keeps a
 * 200-character counter in step with the publish button, and postShare clips the title before
 * sending.
 */
package com.share.thirdparty.renren;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calmenia.R;
import com.calmenia.activity.absActivity.BaseShareActivity;
import com.calmenia.share.ShareException;
import com.calmenia.share.impl.RenRenShare;

    public class RenRenShareActivity extends BaseShareActivity {

        private RenRenShare mRenRenShare;
        public Renren mRenRen;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Guarded so the helper is created once per instance; checkAuthentication,
            // goToAuthentication and postShare all dereference it and need onCreate to have run
            // first.
            if (mRenRenShare == null) {
                mRenRenShare = new RenRenShare(this);
            }
        }

        @Override
        protected void onResume() {
            super.onResume();
        }

        @Override
        protected void checkTextLength(TextView txtNum, Button publish, EditText edit) {
            String  editString = edit.getText().toString();
            int length = editString.length();
            // Exactly 200 characters still counts as allowed, leaving 0 remaining; 215 characters
            // shows 15 over and disables publishing.
            if (length <= 200) {
                length = 200 - length;
                txtNum.setTextColor(Color.GRAY);
                if (!publish.isEnabled()) {
                    publish.setEnabled(true);
                }
                String number = String.format("还可输入%d个字", length);
                txtNum.setText(number);
            } else {
                length = length - 200;
                txtNum.setTextColor(Color.RED);
                if (publish.isEnabled()) {
                    publish.setEnabled(false);
                }
                String number = String.format("已经超过%d个字", length);
                txtNum.setText(number);
            }

        }

        @Override
        public boolean checkAuthentication() {
            return mRenRenShare.isAuthenticated();
        }

        @Override
        public void goToAuthentication() {
            mRenRenShare.authenticated(this);
        }

        @Override
        protected void setTitleView() {
            mTitleView.setText("分享到人人网");
            mLogoImageView.setImageResource(R.drawable.renren_logo);
        }

        @Override
        protected void postShare(String content) throws ShareException {
            // Titles are cut to their first 30 characters, so a 45-character title keeps only
            // characters 0 to 29.
            if (mTitle.length() > 30) {
                mTitle = mTitle.substring(0, 30);
            }
            // The empty strings and the fixed label are passed unchanged to RenRenShare.share; any
            // ShareException it throws propagates to the caller.
            mRenRenShare.share(this, mTitle,content, mShareQingboUrl, mPicUrl, mPicPath,"", "", "", "iKnow英语");
        }

        @Override
        protected void handleError() {
            
        }
    }
