/*
 * Channel panel filled from a LinkEntity on Show; its logo and EPG parts follow the application's
 * display_Logo and display_EPG switches. Show, busy and every touch restart a single delayed IDLE
 * message, and Hide removes it. Logos are decoded from the logo folder once per name and kept in
 * mLogos until resetLogo is called.
 */
package com.brinoren.iptv.standard.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.adapter.LinkEntity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows the current or previewed channel: number and name, logo and programmes. Reports idle 10 s after the last show
 * or busy().
 */
public class ProgramInfoBar extends LinearLayout {
	private static final int IDLE = 101;

	private Context mContext;
	private IptvApplication app;

	private ImageView mLogo;
	private TextView mProgramInfo;
	private EPGView mEPGView;

	private Map<String, Bitmap> mLogos = new HashMap<String, Bitmap>();

	public interface OnIdleListener {
		void OnIdle();
	}

	private OnIdleListener onIdleListener;

	public void setOnIdleListener(OnIdleListener onIdleListener) {
		this.onIdleListener = onIdleListener;
	}

	public ProgramInfoBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		app = (IptvApplication) mContext.getApplicationContext();
		mLogo = (ImageView) findViewById(R.id.control_logo);
		mProgramInfo = (TextView) findViewById(R.id.control_programinfo);
		mEPGView = (EPGView) findViewById(R.id.epgview);
	}

	public void Show(LinkEntity link) {
		setVisibility(VISIBLE);
		busy();
		// A null link still shows the bar and starts the idle timer, but keeps the previous
		// channel's text, logo and EPG.
		if (link == null)
			return;
		mProgramInfo.setText(link.getId() + " " + link.getDisplayName());
		Bitmap logo = app.display_Logo ? getLogo(link.getLogoRes()) : null;
		if (logo != null)
			mLogo.setImageBitmap(logo);
		else
			mLogo.setImageResource(R.drawable.ic_tv_placeholder);
		if (app.display_EPG)
			mEPGView.showEPG(link);
		else
			mEPGView.setVisibility(GONE);
	}

	public void Hide() {
		handler.removeMessages(IDLE);
		setVisibility(INVISIBLE);
	}

	public void busy() {
		handler.removeMessages(IDLE);
		handler.sendEmptyMessageDelayed(IDLE, 10000);
	}

	/**
	 * Drops the loaded logos so that a new logo package shows.
	 */
	public void resetLogo() {
		mLogos.clear();
	}

	private Bitmap getLogo(String name) {
		if (!mLogos.containsKey(name)) {
			File file = new File(IptvApplication.gTV_LogoPath + name);
			// A missing or undecodable file is cached as null as well, so it is not read again and
			// the placeholder is shown instead.
			mLogos.put(name, file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null);
		}
		return mLogos.get(name);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		busy();
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * This is created during construction on the constructing thread's Looper, so the bar must be
	 * built on a thread that has one, normally the main thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// The visibility check drops an IDLE message that arrives after the bar was hidden by
			// some means other than Hide.
			if (msg.what == IDLE && getVisibility() == VISIBLE && onIdleListener != null)
				onIdleListener.OnIdle();
		}
	};
}
