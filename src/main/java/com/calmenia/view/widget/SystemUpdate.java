/*
 * Asks the user whether to update the app, then shows a progress dialog and either installs a
 * downloaded APK or offers retries. The update URL and the forced-update flag are static, so every
 * instance shares them; setUpdate sets them before getUpdate().update is called. update stores the
 * context and callback that the later dialogs use. The callback is how control returns to the
 * caller when no update takes place.
 */
package com.calmenia.view.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.calmenia.IKnow;
import com.calmenia.R;
import com.calmenia.util.MsgDialog;
import com.calmenia.util.StringUtil;

import java.io.File;

public class SystemUpdate {
	private static String url;
	
	private static boolean isMust;
	public Context ctx;
	private File file = null;
	private UpdateCallBack callBack = null;
	/**
	 * 调用此函数前请先调用SystemUpdate#setUpdate(String,boolean)设置更新路径、是否强制升级
	 */
	private SystemUpdate() {
	}
	
	/**
	 * 设置更新地址以及是否是强制更新
	 * @param path 更新路径
	 * @param parm_isMust 是否强制更新
	 */
	public static void setUpdate(String path,boolean parm_isMust){
		url = path;
		isMust = parm_isMust;
	}
	
	public static SystemUpdate getUpdate(){
		return new SystemUpdate();
	} 

	/** 升级 **/
	public void update(Context ctx,UpdateCallBack callBack) {
		// With no callback nothing happens; with no URL or no context the caller is resumed at
		// once.
		if (callBack == null ){
			return;
		}
		if (StringUtil.isEmpty(url) || ctx == null) {
			callBack.callBack();
			return;
		} else {
			this.callBack = callBack;
			this.ctx = ctx;
			MsgDialog.showB2Dilog(ctx,isMust?R.string.isMainUpdate:R.string.isUpdate, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						// Declining a forced update ends the process; declining an optional one
						// resumes the caller.
						if (isMust){
							android.os.Process.killProcess(android.os.Process.myPid());
						}else {
							SystemUpdate.this.callBack.callBack();
						}
						break;
					case DialogInterface.BUTTON_POSITIVE:
						downApk();
						break;
					}
				}
			});
		}
	}


	/**
	 * 显示下载进度对话框，结束后安装文件或提示重试
	 */
	private void downApk() {
		MsgDialog.showProgressDialog(ctx,
				new MsgDialog.ProgressRunnable() {
					@Override
					public boolean runnable(Handler handler) {
						// Sends one empty message, and its handling below decides between
						// installing and retrying.
						handler.obtainMessage().sendToTarget();
						return true;
					}
				},
				new MsgDialog.ProgressHandler() {
					@Override
					public void handleMessage(Message msg,
							ProgressDialog progressDialog) {
						// With no file present, a retry prompt appears. Declining it leads to an
						// error prompt, which either retries again or, on decline, exits the app
						// for a forced update and otherwise resumes the caller.
						if (file == null || !file.exists()) {
							MsgDialog.showB2Dilog(ctx, R.string.isUpdate, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {						
									case DialogInterface.BUTTON_POSITIVE:
										downApk();
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										//调用失败提示
										MsgDialog.showB2Dilog(ctx, R.string.down_apk_error, new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												switch (which) {						
												case DialogInterface.BUTTON_POSITIVE:
													downApk();
													break;
												case DialogInterface.BUTTON_NEGATIVE:
													if (isMust){
														IKnow.exitSystem();
													}else {
														callBack.callBack();
													}
													break;
												}
											}
										});
										break;
									}
								}
							});
							
						} else {
							install();
						}
					}
				});
	}

	/** 安装文件 **/
	private void install() {
		if (file != null && file.exists()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// A file URI with the APK MIME type hands the package to the system installer.
			intent.setDataAndType(Uri.parse("file://" + file.getPath()),
					"application/vnd.android.package-archive");
			ctx.startActivity(intent);
		}
	}
	
	public interface UpdateCallBack {
		public void callBack();
	}
}
