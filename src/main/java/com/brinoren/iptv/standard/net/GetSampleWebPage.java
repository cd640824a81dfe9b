/*
 * Fetches one URL in the background without the SID header and passes the body text to an optional
 * listener on the main thread.
 */
package com.brinoren.iptv.standard.net;

import android.os.AsyncTask;

public class GetSampleWebPage extends AsyncTask<String, Void, String> {
	private OnSampleMessageListener onSampleMessageListener;

	public void setOnSampleMessageListener(OnSampleMessageListener l) {
		onSampleMessageListener = l;
	}
	
	public GetSampleWebPage(){
		
	}

	@Override
	public String doInBackground(String... params) {
		// Null or empty params produce an empty string and no request is made.
		return (params!=null && params.length > 0 )?NetHelper.HttpGet_Uncheck(params[0]):"";
	}

	@Override
	public void onPostExecute(String result) {
		if (onSampleMessageListener != null) {
			onSampleMessageListener.OnSampleMessageAction(result);
		}
	}
	
	public interface OnSampleMessageListener {
		void OnSampleMessageAction(String result);
	}

}
