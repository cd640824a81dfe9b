/*
 * Starts LaunchPage after boot when the SelfStart preference is on, but only once a network
 * connection is up. onReceive copies the preference into the application and, for the
 * boot-completed action, builds a new-task intent and runs the ticker once right away. The ticker
 * then reposts itself on the handler until the network is up or the retries run out.
 */
package com.brinoren.iptv.standard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;

import com.brinoren.iptv.standard.net.NetHelper;
import com.brinoren.iptv.standard.utils.Const;

public class BootBroadcastReceiver extends BroadcastReceiver {
	static final String ACTION = Intent.ACTION_BOOT_COMPLETED;

	private static Context mContext = null;
	private Handler mHandler;
	private Runnable mTicker;
	private Intent mIntent;
	private boolean mTickerStopped = false;
	private int mRetry = 10;

	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		if (sp != null) {
			IptvApplication app = (IptvApplication)(context.getApplicationContext());
			app.selfStart = sp.getBoolean("SelfStart", false);
			if (app.selfStart) {
				if (intent.getAction().equals(ACTION)) {
					mIntent = new Intent(mContext, LaunchPage.class);
					mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Launch();
				}
			}
		}
	}

	private void Launch() {
		mTickerStopped = false;
		mHandler = new Handler();
		mTicker = new Runnable() {
			public void run() {
				if (mTickerStopped == false) {
					if (NetHelper.isNetworkConnected(mContext)) {
						mTickerStopped = true;
						mContext.startActivity(mIntent);
					} else {
						// mRetry starts at 10, so at most ten reposts follow the first check, then
						// it gives up without launching.
						if (mRetry-- > 0) {
							// wait for the network, retrying on the next full second
							long now = SystemClock.uptimeMillis();
							// Rounds now up to the next multiple of Const.SECOND, a full period
							// ahead when already on one: with a period of 1000, 12345 gives 13000
							// and 13000 gives 14000.
							long next = now + (Const.SECOND - now % Const.SECOND);
							mHandler.postAtTime(mTicker, next);
						} else {
							mTickerStopped = true;
						}
					}
				}
			}
		};
		mTicker.run();
	}
}
