/*
 * Shows a centered dialog titled with update notes from the update_info layout, closed by its
 * button.
 */
package com.calmenia.view.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.calmenia.R;

public class UpdateTipDialog extends Dialog {

	private Button mBtnOK;

	public UpdateTipDialog(Context context) {
		super(context);

		setContentView(R.layout.update_info);
		
		Window window = getWindow();
		WindowManager.LayoutParams wl =  getWindow().getAttributes();
		wl.gravity = Gravity.CENTER;
		window.setAttributes(wl);
		
		setTitle("更新说明");
		
		mBtnOK = (Button) findViewById(R.id.update_tip_btn);
		// The button only dismisses the dialog; nothing else happens on close.
		mBtnOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

}
