package com.brinoren.iptv.standard.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.utils.Const;
import com.brinoren.iptv.standard.utils.SystemHelper;

public class ADTextView extends TextSwitcher {

	private boolean mTickerStopped = false;
	private Handler mHandler;
	private String[] mTips;

	private Context mContext;
	private int mIndex = 0;
	private int mCount = 0;

	private int mDurationMillis = Const.Three_SECOND;

	public ADTextView(Context context, AttributeSet attr) {
		super(context, attr);
		mContext = context;
	}

	public ADTextView(Context context) {
		super(context);
		mContext = context;
	}

	/**
	 * Must be called before show(): it installs the factory that creates the views getNextView()
	 * returns, and sets both slide animations to the given duration.
	 */
	public void init(int time) {
		mDurationMillis = time;
		Animation in = AnimationUtils.loadAnimation(mContext,
				R.anim.slide_in_right_3s);
		Animation out = AnimationUtils.loadAnimation(mContext,
				R.anim.slide_out_left_3s);
		in.setDuration(time);
		out.setDuration(time);

		setInAnimation(in);
		setOutAnimation(out);

		setFactory(new ViewFactory() {
			public View makeView() {
				TextView t = new TextView(mContext);
				t.setLines(1);
				t.setTextSize(20);
				t.setTextColor(Color.WHITE);
				return t;
			}
		});
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Makes the ticker stop rescheduling itself once the view leaves the window.
		mTickerStopped = true;
	}

	public void stop() {
		mHandler.removeMessages(0, null);
	}

	public void show(String tips) {

		TextView t = (TextView) getNextView();
		Paint paint = t.getPaint();
		int textWidth = (int) paint.measureText(tips);
		int viewWidth = getWidth();

		// getWidth() is 0 before layout, so the screen width is used instead; this also keeps the
		// division below from dividing by zero.
		if (viewWidth == 0) {
			viewWidth = SystemHelper.getScreenWidth(mContext);
		}

		// Number of pieces the text is cut into. For example, text measuring 1500 px in a 600 px
		// view gives 1500 / 600 + 1 = 3 pieces, and 90 characters give pieces of 30 characters
		// each. The last piece also takes what the division leaves over.
		int pieceCount = textWidth / viewWidth + 1;
		int wordLength = tips.length() / pieceCount;

		mTips = new String[pieceCount];
		for (int i = 0; i < pieceCount; i++) {
			mTips[i] = tips.substring(i * wordLength, i == pieceCount - 1 ? tips.length() : (i + 1) * wordLength);
		}
		mIndex = 0;
		mCount = 0;
		start();
		setVisibility(View.VISIBLE);
	}

	/** Entry point for the animation */
	private void start() {
		mTickerStopped = false;
		// A ticker still scheduled by an earlier show is dropped, so only one chain runs.
		if (mHandler != null)
			mHandler.removeCallbacks(mTicker);
		mHandler = new Handler();
		mTicker = new Runnable() {
			public void run() {
				if (!mTickerStopped) {
					// Show the next tip
					if (mTips != null) {
						setText(mTips[mIndex]);

						mIndex++;
						if ( mIndex == mTips.length ){
							mIndex = 0;
							// Post-increment, so the check passes on the fourth wrap. The view
							// hides right after the last piece of the fourth full pass is set.
							if ( mCount++ >= 3 ){
								mTickerStopped = true;
								setVisibility(View.GONE);	
							}
						}
					}

					// Invalidate
					invalidate();

					// Calculate time til next position shift
					long time = SystemClock.uptimeMillis();
					// Aligns ticks to whole seconds of uptime. With 3000 ms and uptime 12345, the
					// delay is 2655 and the next tick is at 15000.
					long delay = mDurationMillis - (time % Const.SECOND);

					long next = time + delay;

					// Play next tip in mDurationMillis milliseconds
					mHandler.postAtTime(mTicker, next);
				}
			}
		};

		// Start the animation
		mTicker.run();
	}

	private Runnable mTicker;
}
