/*
 * Image indicator that polls a local server for a channel's fccs time about every 20 seconds while
 * attached to a window. start builds the query URL from the server address and turns polling on,
 * stop turns it off; the ticker keeps running regardless and only skips the request. Each reply
 * with a success reason is parsed for fccs_time, which becomes the image level and is stored in a
 * static shared by all instances; values above 15 are reported to the listener.
 */
package com.brinoren.iptv.standard.view;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brinoren.iptv.standard.net.NetHelper;
import com.brinoren.iptv.standard.utils.AwaitTask;
import com.brinoren.iptv.standard.utils.Const;

public class FccsHealthCheckView extends ImageView {
	private Context mContext;

	private Handler mHandler;
	private Runnable mTicker;
	private boolean mTickerStopped;

	public interface OnFccsTimeoutListener {
		void OnFccsTimeout(int time);
	}

	/**
	 * Static, so the last parsed value is shared across instances.
	 */
	public static int mFccsTime = 0;

	/**
	 * Relative query path until start prefixes the server address.
	 */
	private String HD_Local_CMSInfo = "api?func=query_chan_data_info&id=";
	private boolean mChecking = false;

	private OnFccsTimeoutListener onFccsTimeoutListener;

	public void setOnFccsTimeoutListener(OnFccsTimeoutListener onFccsTimeoutListener) {
		this.onFccsTimeoutListener = onFccsTimeoutListener;
	}
	
	public FccsHealthCheckView(Context context) {
		super(context);
		this.mContext = context;
	}

	public FccsHealthCheckView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
	}

	/**
	 * The prefix is added only while the path has no "http" yet, so repeated calls with an http
	 * address keep the first one.
	 */
	public void start(String Local_Server) {
		if (!HD_Local_CMSInfo.contains("http"))
			HD_Local_CMSInfo = Local_Server + HD_Local_CMSInfo;
		mChecking = true;
	}

	public void stop() {
		mChecking = false;
	}

	/**
	 * The ticker runs once immediately, then reschedules itself; mTickerStopped is cleared first
	 * so that first run is not skipped.
	 */
	@Override
	protected void onAttachedToWindow() {
		mTickerStopped = false;
		super.onAttachedToWindow();
		mHandler = new Handler();
		mTicker = new Runnable() {
			public void run() {
				if (mTickerStopped)
					return;
				if (mChecking)
					FccsHealthCheck();
				long now = SystemClock.uptimeMillis();
				// Next run comes 20000 ms minus the remainder of uptime modulo Const.SECOND later.
				long next = now + (20000 - now % Const.SECOND);
				mHandler.postAtTime(mTicker, next);
			}
		};
		mTicker.run();
	}

	/**
	 * Setting the flag and removing callbacks together stops a run already in progress from
	 * reposting.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mTickerStopped = true;
		mHandler.removeCallbacks(mTicker);
	}

	/**
	 * The HTTP request runs in AwaitTask's parse step and the reply is handled in the post step.
	 */
	private void FccsHealthCheck() {
		new AwaitTask<String>(new AwaitTask.ParseCallBack<String>() {

			@Override
			public String onParse() {
				return NetHelper.HttpGet_Uncheck(HD_Local_CMSInfo);
			}
		}, new AwaitTask.PostCallBack<String>() {

			@Override
			public void onPost(String aResult) {
				if (aResult.contains("reason=\"success\"")) {
					int start = aResult.indexOf("fccs_time=");
					if (start > 0) {
						// skip the key and its opening quote
						String s = aResult.substring(start + 11);
						// Takes the digits up to the closing quote, e.g. fccs_time="18" gives 18,
						// which triggers the timeout listener.
						String s1 = s.substring(0, s.indexOf("\""));
						try {
							mFccsTime = Integer.parseInt(s1);
							setImageLevel(mFccsTime);
							if (mFccsTime > 15 && onFccsTimeoutListener != null)
								onFccsTimeoutListener.OnFccsTimeout(mFccsTime);
						} catch (NumberFormatException e) {
						}
						invalidate();
					}
				}
			}
		}).execute();
	}

}
