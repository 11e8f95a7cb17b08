package com.calmenia.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.RemoteException;

import com.calmenia.IKnow;
import com.calmenia.IKnowApiV4;
import com.calmenia.User;
import com.calmenia.data.QingBo;
import com.calmenia.data.QingboType;
import com.calmenia.data.Word;
import com.calmenia.db.IKProductFavoriteTable;
import com.calmenia.db.IKProductListDataInfo;
import com.calmenia.db.IKnowDatabaseHelper;
import com.calmenia.http.HttpException;
import com.calmenia.ui.model.FavoriteQingboAdapter;
import com.calmenia.ui.model.QingBoAdapter;
import com.calmenia.xmpp.service.aidl.IXmppFacade;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The tasks several screens share.
 */
public class CommonTask {

	/**
	 * A page of posts from the app server. Params: offset, length, and the list's filters
	 * user_id, create_user, tags, keyword, page_type. The page is handed to onProgressUpdate, and kept in
	 * the local tables, search results aside, so the screen can show it offline: a tag's posts in subscribe_qingbo, the
	 * others in qingbo under page_type, else 5 for an author's posts (create_user), else 1 (a
	 * user's follow list). A later page (offset
	 * above 0) leaves out the posts the adapter already shows, which new posts can push down.
	 */
	public static class QingboTask extends GenericTask {

		private static final String[] FILTERS = { "user_id", "create_user", "tags", "keyword", "page_type" };

		private QingBoAdapter mAdapter;
		private int mOffset;

		public void setAdapter(QingBoAdapter adapter) {
			mAdapter = adapter;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onProgressUpdate(Object... values) {
			if (mAdapter != null && mOffset > 0) {
				List<QingBo> page = new ArrayList<QingBo>((List<QingBo>) values[0]);
				for (int i = 0; i < mAdapter.getCount(); i++) {
					String shown = mAdapter.getItem(i).getID();
					for (int j = page.size() - 1; j >= 0; j--) {
						if (page.get(j).getID().equals(shown)) {
							page.remove(j);
						}
					}
				}
				values = new Object[] { page };
			}
			super.onProgressUpdate(values);
		}

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			TaskParams p = params[0];
			mOffset = p.getInt("offset");
			Map<String, String> filters = new LinkedHashMap<String, String>();
			for (String key : FILTERS) {
				if (p.has(key)) {
					filters.put(key, p.getString(key));
				}
			}
			try {
				// A refresh brings as many posts as the list shows, as its listeners replace them all.
				int length = p.getInt("length");
				if (mOffset == 0 && mAdapter != null) {
					length = Math.max(length, mAdapter.getCount());
				}
				List<QingBo> list = IKnow.mApi.getQingboList(filters, p.getInt("offset"), length);
				int pageType = p.has("page_type") ? p.getInt("page_type") : p.has("create_user") ? 5 : 1;
				String table = p.has("tags") ? "subscribe_qingbo" : "qingbo";
				for (QingBo qingbo : p.has("keyword") ? new ArrayList<QingBo>() : list) {
					IKnow.mIKnowDataBase.addQingbo(qingbo, pageType, table);
				}
				publishProgress(list);
				return TaskResult.OK;
			} catch (HttpException e) {
				mErrorMessage = e.getMessage();
				return TaskResult.FAILED;
			}
		}
	}

	/**
	 * Downloads params "url" into the file "file_name", handing the percentage done to
	 * onProgressUpdate.
	 */
	public static class DownloadFileTask extends GenericTask {

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			File file = new File(params[0].getString("file_name"));
			try {
				HttpURLConnection conn = IKnowApiV4.openConnection(params[0].getString("url"));
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					mErrorMessage = "下载失败";
					return TaskResult.FAILED;
				}
				int total = conn.getContentLength();
				file.getParentFile().mkdirs();
				InputStream in = conn.getInputStream();
				FileOutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				int done = 0;
				int n;
				while ((n = in.read(buffer)) != -1 && !isCancelled()) {
					out.write(buffer, 0, n);
					done += n;
					if (total > 0) {
						publishProgress(done * 100 / total);
					}
				}
				out.close();
				in.close();
				conn.disconnect();
				if (isCancelled()) {
					file.delete();
					return TaskResult.FAILED;
				}
				return TaskResult.OK;
			} catch (Exception e) {
				file.delete();
				mErrorMessage = "网络超时，下载失败";
				return TaskResult.FAILED;
			}
		}
	}

	/** Deletes a post of the user's on the app server (params code ACTION_DELETE, id). */
	public static class QingboOperateTask extends GenericTask {

		public static final int ACTION_DELETE = 1;

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			try {
				if (params[0].getInt("code") == ACTION_DELETE) {
					IKnow.mApi.deleteQingBo(params[0].getString("id"));
				}
				return TaskResult.OK;
			} catch (HttpException e) {
				mErrorMessage = e.getMessage();
				return TaskResult.FAILED;
			}
		}
	}

	/**
	 * Keeps a list of the signed-in user's in step with the server's. Param action: 0 hands the
	 * local list to onProgressUpdate; with the signed-in user, 1 adds the task's items on the
	 * server, 2 removes them, 4 restores the server's list into the local one, 5 backs the local
	 * list up to the server.
	 */
	private abstract static class SyncTask<T> extends GenericTask {

		public int mActionCode;
		protected List<T> mItems;

		public int getActionCode() {
			return mActionCode;
		}

		protected abstract List<T> local();

		protected abstract void send(String uid, String action, List<T> items) throws HttpException;

		protected abstract void restore(String uid) throws HttpException;

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			mActionCode = params[0].getInt("action");
			if (mActionCode == 0) {
				publishProgress(local());
				return TaskResult.OK;
			}
			User user = IKnow.mIKnowDataBase.getUser();
			if (user == null) {
				mErrorMessage = "请先登录";
				return TaskResult.FAILED;
			}
			try {
				switch (mActionCode) {
				case 1:
					send(user.getUID(), "add", mItems);
					break;
				case 2:
					send(user.getUID(), "remove", mItems);
					break;
				case 4:
					restore(user.getUID());
					break;
				case 5:
					send(user.getUID(), "replace", local());
					break;
				default:
					break;
				}
				return TaskResult.OK;
			} catch (HttpException e) {
				mErrorMessage = e.getMessage();
				return TaskResult.FAILED;
			}
		}
	}

	/** The user's favorites, kept in step with the server's. */
	public static class ProductFavoriteTask extends SyncTask<QingBo> {

		public ProductFavoriteTask(Context context) {
		}

		public void setQBList(List<QingBo> list) {
			mItems = list;
		}

		public List<QingBo> getQBList() {
			return mItems;
		}

		public String getErrorMsg() {
			return mErrorMessage;
		}

		protected List<QingBo> local() {
			return IKnow.mIKnowDataBase.getFavoriteQingbo(0, 999);
		}

		protected void send(String uid, String action, List<QingBo> items) throws HttpException {
			IKnow.mApi.favorite(uid, action, items);
		}

		protected void restore(String uid) throws HttpException {
			IKnow.mIKnowDataBase.addFavoriteQingbo(IKnow.mApi.getFavorites(uid));
		}
	}

	/** The user's word book, kept in step with the server's. */
	public static class WordTask extends SyncTask<Word> {

		public WordTask(Context context) {
		}

		public void setActionCode(int code) {
			mActionCode = code;
		}

		public void setWordList(List<Word> words) {
			mItems = words;
		}

		public List<Word> getWordList() {
			return mItems;
		}

		public String getMsg() {
			return mErrorMessage;
		}

		protected List<Word> local() {
			return IKnow.mIKnowDataBase.getWord(0, 999);
		}

		protected void send(String uid, String action, List<Word> items) throws HttpException {
			IKnow.mApi.word(uid, action, items);
		}

		protected void restore(String uid) throws HttpException {
			IKnow.mIKnowDataBase.addWord(IKnow.mApi.getWords(uid));
		}
	}

	/**
	 * Binds the app server's session to the signed-in XMPP user (param xmpp, the facade), so the
	 * server knows whose requests they are.
	 */
	public static class BingSessionTask extends GenericTask {

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			IXmppFacade facade = (IXmppFacade) params[0].get("xmpp");
			try {
				if (facade != null && facade.createConnection() != null
						&& facade.createConnection().getIKnowUser().bindSession(IKnow.mApi.getSessionID())) {
					return TaskResult.OK;
				}
			} catch (RemoteException e) {
				mErrorMessage = e.getMessage();
			}
			return TaskResult.FAILED;
		}
	}

	/**
	 * Moves the favorites of the old T_BD_PRODUCTFAVORITES table into the favorite table, drops the
	 * old table, and shows the favorites in the adapter.
	 */
	public static class DataMigration extends AsyncTask<Void, Void, List<QingBo>> {

		private final Context mContext;
		private final FavoriteQingboAdapter mAdapter;

		public DataMigration(Context context, FavoriteQingboAdapter adapter) {
			mContext = context;
			mAdapter = adapter;
		}

		@Override
		protected List<QingBo> doInBackground(Void... params) {
			for (IKProductListDataInfo product : IKnow.mIKnowDataBase.getProduct()) {
				QingBo qingbo = new QingBo(product.getId(), product.getBookName(), "",
						new Date(product.getProductFavoriteTime()), null, product.getBook_Provider(),
						product.getUserId());
				qingbo.setQingboType(QingboType.text);
				IKnow.mIKnowDataBase.addFavoriteQingbo(qingbo);
			}
			IKnowDatabaseHelper.getDatabase(mContext).execSQL("drop table " + IKProductFavoriteTable.TABLE_NAME);
			return IKnow.mIKnowDataBase.getFavoriteQingbo(0, 999);
		}

		@Override
		protected void onPostExecute(List<QingBo> list) {
			mAdapter.setQingBoList(list);
			mAdapter.notifyDataSetChanged();
		}
	}
}
