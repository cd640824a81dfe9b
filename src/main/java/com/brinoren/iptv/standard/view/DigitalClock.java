/*
 * On attach, the ticker sets the text at once and then reposts itself on the Handler for the next
 * whole second of uptime, so updates fall on second boundaries. Detaching only raises
 * mTickerStopped. The post already queued then runs once, sees the flag, and stops without
 * rescheduling.
 */
package com.brinoren.iptv.standard.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brinoren.iptv.standard.R;

/**
 * Shows the time in the format of its "format" attribute (HH:mm when none), ticking each second while attached.
 */
public class DigitalClock extends TextView {

	private String mFormat = "HH:mm";
	private Handler mHandler;
	private Runnable mTicker;
	private boolean mTickerStopped = false;

	public DigitalClock(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DigitalClock);
		String format = a.getString(R.styleable.DigitalClock_format);
		if (format != null)
			mFormat = format;
		a.recycle();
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
				setText(DateFormat.format(mFormat, System.currentTimeMillis()));
				long now = SystemClock.uptimeMillis();
				// Example: at uptime 12,345 ms the next run is at 13,000 ms, and at exactly 13,000
				// ms it is at 14,000 ms.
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
}
