/*
 * Logs in through the XMPP service over AIDL. The task checks the network, reads "xmpp", "jid",
 * "password" and "email" from the first TaskParams, connects, then logs in with name and password
 * or with the last account. When a uid was given it also refreshes the local user and friend
 * records from the server profile. Progress is reported with the STATE_ constants, the failure
 * reason is kept for getErrorMessage, and cancelling disconnects an authenticated connection.
 */
package com.welvelix.task;

import android.os.RemoteException;

import com.calmenia.IKnow;
import com.calmenia.R;
import com.calmenia.User;
import com.calmenia.data.SubscribeTag;
import com.calmenia.http.HttpException;
import com.calmenia.task.GenericTask;
import com.calmenia.task.TaskParams;
import com.calmenia.task.TaskResult;
import com.calmenia.util.Loger;
import com.calmenia.xmpp.service.Friend;
import com.calmenia.xmpp.service.aidl.IXmppConnection;
import com.calmenia.xmpp.service.aidl.IXmppFacade;

public class LoginAsyncTask extends GenericTask {

	private static final String TAG = "BeemLoginTask";
	
	//连接
	public static final int STATE_CONNECTION_RUNNING = 0;
	//连接成功
	public static final int STATE_LOGIN_RUNNING = 1;
	//登陆成功
	public static final int STATE_LOGIN_SUCCESS = 2;
	//登陆失败
	public static final int STATE_LOGIN_FAILED = 3;

	private String mErrorMessage;

	private IXmppConnection mConnection;

	@Override
	protected TaskResult _doInBackground(TaskParams... params) {
		// Only the first element is read; its "xmpp" entry must be an IXmppFacade.
		TaskParams param = params[0];
		String uid = null;
		String password = null;
		String email = null;
		try {
			
			if(IKnow.IsNetAviable() == false){
				mErrorMessage = IKnow.mContext.getString(R.string.offline_error);
				publishProgress(STATE_LOGIN_FAILED);
				return TaskResult.FAILED;
			}
			
			IXmppFacade beemService = (IXmppFacade) param.get("xmpp");

			if (param.has("jid")) {
				uid = param.getString("jid");
			}
			if (param.has("password")) {
				password = param.getString("password");
			}
			
			if (param.has("email")) {
				email = param.getString("email");
			}
			
			publishProgress(STATE_CONNECTION_RUNNING);
			mConnection = beemService.createConnection();
			// Basic check for now
			if (mConnection == null) {
				return TaskResult.FAILED;
			}
			
			//连接服务器
			if(mConnection.connect() == false){
				mErrorMessage = "网络超时";
				return TaskResult.FAILED;
			}
			
			publishProgress(STATE_LOGIN_RUNNING);
			// First try to login with uid and password if present , if not ,
			// try last account used
			boolean bLogined;
			// Both values are needed; with only a uid, login() reuses the last account.
			if (uid != null && password != null) {
				bLogined = mConnection.loginWithNamePassword(uid, password);
			} else {
				bLogined = mConnection.login();
			}
			
			if (bLogined == false) {
				mErrorMessage = mConnection.getErrorMessage();
				publishProgress(STATE_LOGIN_FAILED);
				return TaskResult.FAILED;
			}else{
				// email is null here when the parameter was absent.
				mConnection.getIKnowUser().updateUserEmail(email);
			}
			
			// With a uid but no password, the user is saved with a null password.
			if(uid != null){
				updateLocalUserData(uid, password, email);
			}
			
			publishProgress(STATE_LOGIN_SUCCESS);

		} catch (RemoteException e) {
			mErrorMessage = "Exception during connection :" + e;
			return TaskResult.FAILED;
		}catch(IllegalStateException e){
			mErrorMessage = e.getMessage();
			Loger.e(TAG, e.getMessage());
			return TaskResult.FAILED;
		}catch(HttpException e){
			mErrorMessage = e.getMessage();
			Loger.e(TAG, e.getMessage());
			return TaskResult.FAILED;
		}
		
		return TaskResult.OK;
	}
	
	private void updateLocalUserData(String uid, String password, String email){
		User user = new User(uid, password, email, "");
		
		//从服务器获取用户信息
		try {
			Friend friend = mConnection.getIKnowUser().getUserInfo(uid);
			if(friend != null){
				// Deleting first replaces any existing record for this uid.
				IKnow.mIKnowDataBase.deleteFriend(uid);
				IKnow.mIKnowDataBase.addFriend(friend);
				user.setGender(friend.getGender());
				// Image URLs containing "loc:" are not copied to the user.
				if(friend.getImageUrl() != null && friend.getImageUrl().indexOf("loc:") == -1){
					user.setImgeID(friend.getImageUrl());
				}
				user.setNick(friend.getName());
				user.setIntroduction(friend.getTags());
				user.setSignature(friend.getSignature());
				//保存用户订阅分类
				if (friend.getSubscribeTag() != null) {
					// "sports,news" stores two SubscribeTag entries, each with "0", under the
					// user's UID.
					String[] tags = friend.getSubscribeTag().split(",");
					for (String tag : tags) {
						SubscribeTag tagItem = new SubscribeTag(tag, "0");
						IKnow.mIKnowDataBase.addSubscribeTag(tagItem, user.getUID());
					}
				}
			}
		} catch (RemoteException e) {
			// A failed profile fetch is only logged; the user is still saved with the basic
			// fields.
			Loger.e(TAG, "getUserInfo error: " + e.getMessage());
		}
		
		IKnow.mIKnowDataBase.deleteUser();
		IKnow.mIKnowDataBase.addUser(user);
	}

	@Override
	protected void onCancelled() {
		try {
			// Only an authenticated connection is disconnected, and remote errors here are logged.
			if (mConnection != null && mConnection.isAuthentificated()) {
				mConnection.disconnect();
			}
		} catch (RemoteException e) {
			Loger.d(TAG, "Remote exception", e);
		}
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}
}
