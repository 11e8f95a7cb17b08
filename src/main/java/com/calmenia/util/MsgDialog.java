package com.calmenia.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

/**
 * The app's confirmation dialogs, toasts and the progress dialog that runs work off the main
 * thread.
 */
public class MsgDialog {

	/** Work run off the main thread; it sends a message to the handler it is given when done. */
	public interface ProgressRunnable {
		boolean runnable(Handler handler);
	}

	/** Gets the work's messages on the main thread, the progress dialog already dismissed. */
	public interface ProgressHandler {
		void handleMessage(Message msg, ProgressDialog dialog);
	}

	public static AlertDialog showB2Dilog(Context context, int msgId, DialogInterface.OnClickListener listener) {
		return showB2Dilog(context, context.getString(msgId), listener);
	}

	public static AlertDialog showB2Dilog(Context context, String msg, DialogInterface.OnClickListener listener) {
		return showB2Dilog(context, "提示", msg, listener, true, "确定", "取消");
	}

	/** A dialog with a positive and a negative button, both going to the listener. */
	public static AlertDialog showB2Dilog(Context context, String title, String msg,
			DialogInterface.OnClickListener listener, boolean cancelable, String positive, String negative) {
		AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setPositiveButton(positive, listener).setNegativeButton(negative, listener)
				.setCancelable(cancelable).create();
		dialog.show();
		return dialog;
	}

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static ProgressDialog showProgressDialog(Context context, final ProgressRunnable runnable,
			final ProgressHandler progressHandler) {
		final ProgressDialog dialog = ProgressDialog.show(context, "提示", "请稍后…", true, false);
		final Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				progressHandler.handleMessage(msg, dialog);
			}
		};
		new Thread() {
			@Override
			public void run() {
				runnable.runnable(handler);
			}
		}.start();
		return dialog;
	}
}
