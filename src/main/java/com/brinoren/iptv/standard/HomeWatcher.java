/*
 * Registers one receiver for the close-system-dialogs broadcast on the stored context and passes
 * the home-key reasons on to a single listener. The receiver reads the listener when each
 * broadcast arrives, so the listener can be set before or after startWatch. A broadcast with no
 * reason, with any other reason, or with no listener set is dropped.
 */
package com.brinoren.iptv.standard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Watches the home key through ACTION_CLOSE_SYSTEM_DIALOGS: reason "homekey" is a press, "recentapps" a long press.
 */
public class HomeWatcher {
	private Context mContext;
	private IntentFilter mFilter;
	private OnHomePressedListener mListener;
	private InnerReceiver mReceiver;

	public interface OnHomePressedListener {
		void onHomePressed();

		void onHomeLongPressed();
	}

	public HomeWatcher(Context context) {
		mContext = context;
		mFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		mReceiver = new InnerReceiver();
	}

	public void setOnHomePressedListener(OnHomePressedListener listener) {
		mListener = listener;
	}

	public void startWatch() {
		mContext.registerReceiver(mReceiver, mFilter);
	}

	public void stopWatch() {
		// Unregistering a receiver that is not registered throws IllegalArgumentException, so each
		// call must follow a startWatch.
		mContext.unregisterReceiver(mReceiver);
	}

	class InnerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String reason = intent.getStringExtra("reason");
			if (mListener == null || reason == null)
				return;
			if (reason.equals("homekey"))
				mListener.onHomePressed();
			else if (reason.equals("recentapps"))
				mListener.onHomeLongPressed();
		}
	}
}
