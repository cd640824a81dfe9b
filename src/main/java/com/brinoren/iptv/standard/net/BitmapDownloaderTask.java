package com.brinoren.iptv.standard.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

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
			HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			InputStream is = connection.getInputStream();
			file.getParentFile().mkdirs();
			OutputStream os = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = is.read(buffer)) != -1) {
				os.write(buffer, 0, len);
			}
			os.close();
			is.close();
			connection.disconnect();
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
