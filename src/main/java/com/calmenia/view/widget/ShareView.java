/*
 * Shows share buttons in a popup built over a content view supplied by the caller, and sends the
 * current QingBo to the chosen destination. The constructor looks up the four buttons in that view
 * and gives them one shared click listener. That listener starts the matching share activity and
 * then dismisses the popup. addQingBo swaps the item that later clicks will use.
 */
package com.calmenia.view.widget;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import com.calmenia.IKnow;
import com.calmenia.R;
import com.calmenia.data.QingBo;
import com.share.thirdparty.renren.RenRenShareActivity;
import com.share.thirdparty.sina.ShareActivity;
import com.share.thirdparty.tencent.TencentShareActivity;

public class ShareView extends PopupWindow{

	private View inflate;
	public Context mContext;
	private Button mTencentShare, mSinaShare, mRenRenShare, mOtherShare;
	private QingBo mQingBo;
	boolean isAdd;

	public ShareView(QingBo mQingbo, Context context, View contentView, int w,
			int h) {
		super(contentView, w, h);
		mContext = context;
		inflate = contentView;
		mQingBo = mQingbo;
		initView();
	}

	private void initView() {
		mSinaShare = (Button) inflate.findViewById(R.id.sina_button);
		mTencentShare = (Button) inflate.findViewById(R.id.tencent_button);
		mRenRenShare = (Button) inflate.findViewById(R.id.renren_button);
		mOtherShare = (Button) inflate.findViewById(R.id.other_button);
		mSinaShare.setOnClickListener(ShareButtonClickListener);
		mTencentShare.setOnClickListener(ShareButtonClickListener);
		mRenRenShare.setOnClickListener(ShareButtonClickListener);
		mOtherShare.setOnClickListener(ShareButtonClickListener);
	}

	private View.OnClickListener ShareButtonClickListener = new View.OnClickListener() {
		// Rebuilt on every click; the three platform activities receive the QingBo under the key
		// "mQingbo".
		Intent in;

		@Override
		public void onClick(View v) {
			in = new Intent();
			in.putExtra("mQingbo",mQingBo);
			switch (v.getId()) {
			case R.id.sina_button:
				in.setClass(mContext, ShareActivity.class);
				mContext.startActivity(in);
				break;
			case R.id.tencent_button:
				in.setClass(mContext, TencentShareActivity.class);
				mContext.startActivity(in);
				break;
			case R.id.renren_button:
				in.setClass(mContext, RenRenShareActivity.class);
				mContext.startActivity(in);
				break;
			case R.id.other_button:
				// The generic option does not use that intent and sends plain text instead: the
				// subject and the item's share URL joined by one space, offered in a chooser
				// titled with the item's title.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
				String tempString = "%s %s";
				tempString = String.format(tempString,
						mQingBo.getSubject(),
						IKnow.mApi.getShareQingboUrl(mQingBo
								.getID()));
				intent.putExtra(Intent.EXTRA_TEXT, tempString);
				mContext.startActivity(Intent.createChooser(intent, mQingBo
						.getTitle().toString()));
				break;
			}
			// Runs after every button, so the popup closes once a share has been started.
			dismiss();
		}
	};
	public void addQingBo(QingBo mQingbo){
		this.mQingBo = mQingbo;
	}
}
