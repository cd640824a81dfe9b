/*
 * init keeps the current label, adds the count in brackets, and posts a ticker that lowers the
 * count each second. At zero the label returns and the listener is called; no real click is
 * performed. init cancels any pending tick first, and stop cancels the tick without restoring the
 * label.
 */
package com.brinoren.iptv.standard.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button that counts down once a second after its text and clicks itself (OnSelfClick) at 0.
 */
public class SelfClickButton extends Button {
	private Handler mHandler = new Handler();
	private String mText;
	private int mSeconds;

	public interface OnSelfClickListener {
		void OnSelfClick();
	}

	private OnSelfClickListener onSelfClickListener;

	public void setOnSelfClickListener(OnSelfClickListener onSelfClickListener) {
		this.onSelfClickListener = onSelfClickListener;
	}

	private Runnable mTicker = new Runnable() {
		public void run() {
			// Example: init(3) on "OK" shows OK(3), OK(2), OK(1), then OK, and the callback runs
			// three seconds after init.
			if (--mSeconds > 0) {
				setText(mText + "(" + mSeconds + ")");
				mHandler.postDelayed(mTicker, 1000);
			} else {
				setText(mText);
				if (onSelfClickListener != null)
					onSelfClickListener.OnSelfClick();
			}
		}
	};

	public SelfClickButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(int seconds) {
		mHandler.removeCallbacks(mTicker);
		mText = getText().toString();
		mSeconds = seconds;
		setText(mText + "(" + mSeconds + ")");
		mHandler.postDelayed(mTicker, 1000);
	}

	public void stop() {
		mHandler.removeCallbacks(mTicker);
	}
}
