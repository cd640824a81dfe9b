/*
 * Resolves a host name to an IP address on a background thread and hands it to an optional
 * listener on the main thread; a failed lookup yields an empty string.
 */
package com.brinoren.iptv.standard.net;

import android.os.AsyncTask;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class CheckDNSTask extends AsyncTask<String, String, String> {
	private OnDNSListener onDNSListener;

	public void setOnDNSListener(OnDNSListener l) {
		onDNSListener = l;
	}

	@Override
	protected String doInBackground(String... params) {
		// Stays empty when resolution throws, so the listener gets "" instead of null.
		String IPAddress = "";
		try {
			InetAddress address = java.net.InetAddress.getByName(params[0]);
			if (address != null) {
				IPAddress = address.getHostAddress();
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return IPAddress;
	}

	@Override
	protected void onPostExecute(String result) {
		if (onDNSListener != null) {
			onDNSListener.OnResult(result);
		}
	}

	public interface OnDNSListener {
		void OnResult(String result);
	}
}
