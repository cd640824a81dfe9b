/*
 * Background task that downloads params[0] into the base folder under the name params[1],
 * advancing the given dialog's progress as bytes arrive. It then dismisses the dialog and, if the
 * file was saved, asks the system to open it as an Android package. Any failure prints a stack
 * trace and only dismisses the dialog.
 */
package com.brinoren.iptv.standard.update;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.brinoren.iptv.standard.utils.Const;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadFileTask extends AsyncTask<String, Integer, File> {
	private ProgressDialog mProgressDialog;

	public DownloadFileTask(ProgressDialog progressDialog) {
		mProgressDialog = progressDialog;
	}

	@Override
	protected File doInBackground(String... params) {
		File file = new File(Const.LocalPath_Base, params[1]);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// This is -1 when the server sends no length, and then no progress is published.
			int total = connection.getContentLength();
			InputStream is = connection.getInputStream();
			file.getParentFile().mkdirs();
			OutputStream os = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			long count = 0;
			int len;
			while ((len = is.read(buffer)) != -1) {
				os.write(buffer, 0, len);
				count += len;
				if (total > 0)
					publishProgress((int) (count * 100 / total));
			}
			os.close();
			is.close();
			connection.disconnect();
			return file;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		mProgressDialog.setProgress(values[0]);
	}

	@Override
	protected void onPostExecute(File result) {
		mProgressDialog.dismiss();
		if (result != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(result), "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mProgressDialog.getContext().startActivity(intent);
		}
	}
}
