/*
 * Fetches every URL in Const.DNSUrls in parallel and reports the first non-empty response to the
 * listener, or "NoNetWork" once more than two fetches have failed. The constructor starts all
 * tasks at once, so a listener set later only sees results that arrive after it is set. The first
 * success locks out later successes and, when a listener is set, cancels every task.
 */
package com.brinoren.iptv.standard.net;

import android.os.AsyncTask;

import com.brinoren.iptv.standard.utils.Const;

public class DNSPreference {
	private OnPreferenceListener onPreferenceListener;
	String[] urls = Const.DNSUrls;
	/**
	 * Set by the first successful fetch, so later successes are ignored; it is read and written
	 * only in onPostExecute, on the main thread.
	 */
	boolean isPreferenceSingletonLocked = false;
	/**
	 * Failures of this instance's fetches only.
	 */
	private int mFailCount = 0; 
	PreferenceTask[] preferenceTasks = new PreferenceTask[urls.length];
	public DNSPreference(){
		for (int i = 0; i < urls.length; i++){
		  // Each task gets its URL through the constructor, so it is executed with no params.
		  preferenceTasks[i] = (PreferenceTask) new PreferenceTask(urls[i]).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}		
	}
	public void setOnPreferenceListener(OnPreferenceListener l) {
		onPreferenceListener = l;
	}
	
	
	public class PreferenceTask extends AsyncTask<String, String, String> {
		private String mSource;		
		
		public PreferenceTask(String source) {
			this.mSource = source;
		}

		public String getSource() {
			return mSource;
		}
		
		@Override
		protected String doInBackground(String... params) {	
			if (mSource ==null) mSource = params[0];
			return NetHelper.fastGet(mSource);
		}

		@Override
		protected void onPostExecute(String result) {
			// An empty body counts as a failure because fastGet returns "" on any error. For
			// example, with three URLs that all fail, the third failure reports "NoNetWork" and a
			// fourth would report it again.
			if (result == null || result.equals("")) {
				mFailCount++;
				if (mFailCount > 2){
					if (onPreferenceListener != null) {
	                   onPreferenceListener.OnResult("NoNetWork");
					}					
				}
			} else {
				if (!isPreferenceSingletonLocked) {
					isPreferenceSingletonLocked = true;
					if (onPreferenceListener != null) {
						onPreferenceListener.OnResult(result);
						for (PreferenceTask t : preferenceTasks){
							if (t!=null) t.cancel(true);
						}						
					}
				}		
			}
		}
	}

	public interface OnPreferenceListener {
		void OnResult(String result);
	}
}
