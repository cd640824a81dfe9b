/*
 * Background task that unpacks a zip into a folder in archive order and, on success, passes the
 * zip's path to the listener on the main thread. Files already present are skipped unless replace
 * is set. Any exception ends the run with false, which leaves the entries already written in place
 * and does not call the listener.
 */
package com.brinoren.iptv.standard.io;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractorTask extends AsyncTask<Void, Void, Boolean> {
	private String mZipFile;
	private File mOutDir;
	private boolean mReplace;
	private OnExtractListener mOnExtractListener;

	public interface OnExtractListener {
		public void OnExtracted(String filename);
	}

	public ZipExtractorTask(String zipFile, String outDir, Context context, boolean replace) {
		mZipFile = zipFile;
		mOutDir = new File(outDir);
		mReplace = replace;
	}

	public void setOnExtractListener(OnExtractListener listener) {
		mOnExtractListener = listener;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			ZipInputStream zis = new ZipInputStream(new FileInputStream(mZipFile));
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File file = new File(mOutDir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				if (file.exists() && !mReplace)
					continue;
				// An archive can list a file without its folder entry, so the parent folder is
				// made before each file is opened.
				file.getParentFile().mkdirs();
				OutputStream os = new FileOutputStream(file);
				int len;
				// read returns -1 at the end of the current entry, so this loop copies one file
				// only.
				while ((len = zis.read(buffer)) != -1) {
					os.write(buffer, 0, len);
				}
				os.close();
			}
			zis.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result && mOnExtractListener != null) {
			mOnExtractListener.OnExtracted(mZipFile);
		}
	}
}
