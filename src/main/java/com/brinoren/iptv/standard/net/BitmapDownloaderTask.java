/*
 * Background task that fetches the image at params[0] into its MD5-named cache file, decodes it,
 * and hands a non-null bitmap to the listener on the main thread. A failed download, or a file
 * that does not decode, is deleted, so no unreadable file stays in the cache.
 */
package com.brinoren.iptv.standard.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;

public class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
	private OnDownloadListener mOnDownloadListener;

	public interface OnDownloadListener {
		public void OnDownloaded(Bitmap bitmap);
	}

	public void setOnDownloadListener(OnDownloadListener listener) {
		mOnDownloadListener = listener;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		File file = new File(BitmapCacheHelper.getFileName(params[0]));
		try {
			file.getParentFile().mkdirs();
			DownloaderTask.save(params[0], file);
		} catch (Exception e) {
			e.printStackTrace();
			file.delete();
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
		if (bitmap == null)
			file.delete();
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		if (result != null && mOnDownloadListener != null) {
			mOnDownloadListener.OnDownloaded(result);
		}
	}
}
