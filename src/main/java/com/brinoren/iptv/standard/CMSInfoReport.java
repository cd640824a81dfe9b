/*
 * Sends an info report to the CMS server on a background thread and hands the raw reply to an
 * optional listener on the UI thread.
 */
package com.brinoren.iptv.standard;

import android.os.AsyncTask;

import com.brinoren.iptv.standard.net.NetHelper;

public class CMSInfoReport extends AsyncTask<String, Void, String> {
	public String InfoReportTemplate = "api/CMS/CMSInfoReport?qyid=%s&hwid=%s&key=%s&desc=%s";

	private OnReportSentListener onReportSentListener;

	public interface OnReportSentListener {
		public abstract void OnReportSent(String reply);  
	}    

	public void setOnReportSentListener(OnReportSentListener l) {
		onReportSentListener = l;
	}

	@Override
	public String doInBackground(String... params) {
		// The params fill the qyid, hwid, key and desc slots in order; fewer than four make
		// String.format throw, and any extra ones are ignored.
		String query = String.format(InfoReportTemplate, params);
		String host = IptvApplication.CMS_Server + query;
		return NetHelper.HttpGet_Uncheck(host);
	}

	@Override
	public void onPostExecute(String result) {
		if (onReportSentListener != null) {
			onReportSentListener.OnReportSent(result);
		}
	}
}
