/*
 * On ticks aligned to whole seconds of uptime, refresh reads the device's total received bytes and
 * shows the change since the last reading. The first reading becomes the baseline, so the first
 * rate shown is 0 KB/s. statistics() reports the bytes received since that baseline, the tick
 * count and the summed prepare times.
 */
package com.brinoren.iptv.standard.view;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows the download rate, refreshed each second from TrafficStats' received bytes.
 */
public class NetTrafficBar extends TextView {

	private Handler mHandler;
	private Runnable mTicker;
	private boolean mTickerStopped = false;

	private long mStartBytes = -1;
	private long mLastBytes = 0;
	private long mSeconds = 0;
	private long mDeduction = 0;

	public NetTrafficBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Adds a channel's prepare time in milliseconds.
	 */
	public void appendDeduction(long ms) {
		mDeduction += ms;
	}

	/**
	 * "rx:bytes received,s:seconds shown,prepare:prepare ms summed", e.g. "rx:1048576,s:60,prepare:1200".
	 */
	public String statistics() {
		return "rx:" + (mStartBytes < 0 ? 0 : mLastBytes - mStartBytes) + ",s:" + mSeconds + ",prepare:" + mDeduction;
	}

	@Override
	protected void onAttachedToWindow() {
		mTickerStopped = false;
		super.onAttachedToWindow();
		mHandler = new Handler();
		mTicker = new Runnable() {
			public void run() {
				if (mTickerStopped)
					return;
				refresh();
				long now = SystemClock.uptimeMillis();
				// Example: at uptime 7,250 ms the next tick is at 8,000 ms.
				mHandler.postAtTime(mTicker, now + (1000 - now % 1000));
			}
		};
		mTicker.run();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mTickerStopped = true;
	}

	private void refresh() {
		long bytes = TrafficStats.getTotalRxBytes();
		if (bytes < 0)
			bytes = 0;
		if (mStartBytes < 0) {
			mStartBytes = bytes;
			mLastBytes = bytes;
		}
		long rate = bytes - mLastBytes;
		mLastBytes = bytes;
		mSeconds++;
		// A rate of 1 MiB or more shows as MB with two decimals, and anything less as whole KB:
		// 1,572,864 bytes give "1.50 MB/s", and 5,000 give "4 KB/s".
		setText(rate >= 1024 * 1024 ? String.format("%.2f MB/s", rate / 1048576f) : String.format("%d KB/s", rate / 1024));
	}
}
