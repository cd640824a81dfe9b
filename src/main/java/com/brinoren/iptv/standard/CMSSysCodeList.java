/*
 * Posts the given codes as a JSON array of strings to the CMS system-code list endpoint in the
 * background, then passes the reply to an optional listener on the UI thread.
 */
package com.brinoren.iptv.standard;

import android.os.AsyncTask;

import com.brinoren.iptv.standard.net.NetHelper;
import com.brinoren.iptv.standard.utils.Const;

import org.json.JSONArray;

public class CMSSysCodeList extends AsyncTask<String, Void, String> {
	private OnSystemInfoListener onSystemInfoListener;

	public interface OnSystemInfoListener {
		public abstract void OnSystemInfo(String reply);  
	}    

	public void setOnSystemInfoListener(OnSystemInfoListener l) {
		onSystemInfoListener = l;
	}

	@Override
	public String doInBackground(String... params) {
		String host = IptvApplication.CMS_Server + Const.api_CMS_SysCodeList;
		String szJson = "";
		// With no params nothing is sent and the listener gets an empty string; execute("A", "B")
		// posts ["A","B"].
		if (params.length > 0) {
			JSONArray jArray = new JSONArray();
			for (int i = 0; i < params.length; i++) {
				jArray.put(params[i]);
			}
			szJson = jArray.toString();
			return NetHelper.HttpPost_Json(host, szJson);
		}
		return "";
	}

	@Override
	public void onPostExecute(String result) {
		if (onSystemInfoListener != null) {
			onSystemInfoListener.OnSystemInfo(result);
		}
	}
}
