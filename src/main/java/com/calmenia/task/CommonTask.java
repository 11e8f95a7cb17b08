package com.calmenia.task;

import com.calmenia.IKnow;
import com.calmenia.IKnowApiV4;
import com.calmenia.data.QingBo;
import com.calmenia.http.HttpException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The tasks several screens share.
 */
public class CommonTask {

	/**
	 * A page of posts from the app server. Params: offset, length, and the list's filters
	 * user_id, create_user, tags, page_type. The page is handed to onProgressUpdate, and kept in
	 * the qingbo table under page_type so the screen can show it offline.
	 */
	public static class QingboTask extends GenericTask {

		private static final String[] FILTERS = { "user_id", "create_user", "tags", "page_type" };

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			TaskParams p = params[0];
			Map<String, String> filters = new LinkedHashMap<String, String>();
			for (String key : FILTERS) {
				if (p.has(key)) {
					filters.put(key, p.getString(key));
				}
			}
			try {
				List<QingBo> list = IKnow.mApi.getQingboList(filters, p.getInt("offset"), p.getInt("length"));
				if (p.has("page_type")) {
					for (QingBo qingbo : list) {
						IKnow.mIKnowDataBase.addQingbo(qingbo, p.getInt("page_type"), "qingbo");
					}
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
}
