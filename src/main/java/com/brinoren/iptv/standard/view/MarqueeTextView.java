/*
 * While scrolling, onDraw replaces normal TextView drawing with mText painted at offset mX in the
 * current text colour. A Handler runnable moves mX by STEP pixels every DELAY ms and then redraws,
 * and text that has fully left one edge re-enters at the other. startScroll cancels any pending
 * step and starts over from the entry edge. stopScroll and detaching both cancel the step, and
 * stopScroll also returns to normal drawing.
 */
package com.brinoren.iptv.standard.view;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A one-line text that scrolls across its width: startScroll(true) right to left, startScroll(false) left to right.
 */
public class MarqueeTextView extends TextView {
	private static final int STEP = 2;
	private static final int DELAY = 20;

	private Handler mHandler = new Handler();
	private String mText = "";
	private float mX = 0;
	private boolean mToLeft = true;
	private boolean mScrolling = false;

	private Runnable mTicker = new Runnable() {
		public void run() {
			float textWidth = getPaint().measureText(mText);
			if (mToLeft) {
				mX -= STEP;
				if (mX < -textWidth)
					mX = getWidth();
			} else {
				mX += STEP;
				if (mX > getWidth())
					mX = -textWidth;
			}
			invalidate();
			mHandler.postDelayed(mTicker, DELAY);
		}
	};

	public MarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(String text) {
		mText = text != null ? text : "";
		setText(mText);
	}

	public void startScroll(boolean toLeft) {
		mHandler.removeCallbacks(mTicker);
		mToLeft = toLeft;
		mX = toLeft ? getWidth() : -getPaint().measureText(mText);
		mScrolling = true;
		setVisibility(VISIBLE);
		mHandler.postDelayed(mTicker, DELAY);
	}

	public void stopScroll() {
		mHandler.removeCallbacks(mTicker);
		mScrolling = false;
		invalidate();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mHandler.removeCallbacks(mTicker);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!mScrolling) {
			super.onDraw(canvas);
			return;
		}
		getPaint().setColor(getCurrentTextColor());
		canvas.drawText(mText, mX, getBaseline(), getPaint());
	}
}
