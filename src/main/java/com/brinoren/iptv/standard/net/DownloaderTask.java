/*
 * Background task that saves one URL into a folder, naming the file after the URL's last slash,
 * and reports the absolute path to the listener on the main thread. The static save method does
 * the transfer and is shared with the bitmap downloader. Here any failure prints a stack trace and
 * the listener is not called.
 */
package com.brinoren.iptv.standard.net;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloaderTask extends AsyncTask<Void, Void, String> {
	private String mUrl;
	private String mOutDir;
	private OnDownloadListener mOnDownloadListener;

	public interface OnDownloadListener {
		public void OnDownloaded(String filename);
	}

	public DownloaderTask(String url, String outDir, Context context) {
		mUrl = url;
		mOutDir = outDir;
	}

	public void setOnDownloadListener(OnDownloadListener listener) {
		mOnDownloadListener = listener;
	}

	@Override
	protected String doInBackground(Void... params) {
		File file = new File(mOutDir, mUrl.substring(mUrl.lastIndexOf("/") + 1));
		try {
			save(mUrl, file);
			return file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Saves the url's content into the file. */
	static void save(String url, File file) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Connecting and reading each time out after 10 seconds, which throws an IOException to
		// the caller.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		InputStream is = connection.getInputStream();
		OutputStream os = new FileOutputStream(file);
		byte[] buffer = new byte[8192];
		int len;
		while ((len = is.read(buffer)) != -1) {
			os.write(buffer, 0, len);
		}
		os.close();
		is.close();
		connection.disconnect();
	}

	@Override
	protected void onPostExecute(String result) {
		if (result != null && mOnDownloadListener != null) {
			mOnDownloadListener.OnDownloaded(result);
		}
	}
}
