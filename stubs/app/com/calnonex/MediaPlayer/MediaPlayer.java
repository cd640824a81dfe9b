// Stand-in for the native soft decoder: reads the source over HTTP, counts its bytes and reports to the view's handler; it draws no picture.
package com.calnonex.MediaPlayer;

import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MediaPlayer {
	private static final int STATE_IDLE = 0;
	private static final int STATE_PREPARED = 1;
	private static final int STATE_PLAYING = 2;
	private static final int STATE_PAUSED = 3;

	private Handler mHandler;
	private SurfaceHolder mSurfaceHolder;
	private volatile int mState = STATE_IDLE;
	private Reader mReader;
	private volatile int mRecvRate, mDecodeRate;
	private volatile long mRateTime;

	public void init() {
		stop();
	}

	public void setLogout(Handler handler) {
		mHandler = handler;
	}

	public void setSource(String url) {
		stop();
		mReader = new Reader(url);
		mReader.start();
	}

	public void surface_init(SurfaceHolder holder) {
		mSurfaceHolder = holder;
	}

	public void prepare() {
		if (mReader != null && mState == STATE_IDLE) {
			mState = STATE_PREPARED;
			mHandler.sendEmptyMessage(0x2);
		}
	}

	public void start() {
		if (mState == STATE_PREPARED || mState == STATE_PAUSED)
			mState = STATE_PLAYING;
	}

	public void pause() {
		if (mState == STATE_PLAYING)
			mState = STATE_PAUSED;
		else if (mState == STATE_PAUSED)
			mState = STATE_PLAYING;
	}

	public void stop() {
		mState = STATE_IDLE;
		if (mReader != null)
			mReader.close();
		mReader = null;
		if (mHandler != null) {
			mHandler.removeMessages(0x1);
			mHandler.removeMessages(0x2);
		}
	}

	public void releae() {
		stop();
		mHandler = null;
		mSurfaceHolder = null;
	}

	public boolean isPlaying() {
		return mState == STATE_PLAYING;
	}

	/**
	 * No picture is decoded here, so this size is the surface frame's, or 0 before surface_init,
	 * and not the stream's.
	 */
	public int getVideoWidth() {
		return mSurfaceHolder == null ? 0 : mSurfaceHolder.getSurfaceFrame().width();
	}

	public int getVideoHeight() {
		return mSurfaceHolder == null ? 0 : mSurfaceHolder.getSurfaceFrame().height();
	}

	public int getDecodeRate() {
		return System.currentTimeMillis() - mRateTime > 2000 ? 0 : mDecodeRate;
	}

	public int getRecvRate() {
		return System.currentTimeMillis() - mRateTime > 2000 ? 0 : mRecvRate;
	}

	private void post(int what, int arg1) {
		Handler h = mHandler;
		if (h != null)
			h.obtainMessage(what, arg1, 0).sendToTarget();
	}

	private class Reader extends Thread {
		private final String mUrl;
		private volatile boolean mClosed = false;
		private volatile HttpURLConnection mConn;

		Reader(String url) {
			mUrl = url;
		}

		void close() {
			mClosed = true;
			if (mConn != null)
				mConn.disconnect();
		}

		@Override
		public void run() {
			int code = -1;
			boolean gotData = false;
			try {
				mConn = (HttpURLConnection) new URL(mUrl).openConnection();
				mConn.setConnectTimeout(10000);
				code = mConn.getResponseCode();
				InputStream in = mConn.getInputStream();
				byte[] buf = new byte[8192];
				long since = System.currentTimeMillis();
				long recv = 0, decoded = 0;
				int n;
				while (!mClosed && (n = in.read(buf)) > 0) {
					if (!gotData) {
						gotData = true;
						post(0x1, 0);
					}
					recv += n;
					// Nothing is decoded, so the decode rate is just the bytes received while
					// playing, per second.
					if (mState == STATE_PLAYING)
						decoded += n;
					long now = System.currentTimeMillis();
					if (now - since >= 1000) {
						mRecvRate = (int) (recv * 1000 / (now - since));
						mDecodeRate = (int) (decoded * 1000 / (now - since));
						mRateTime = now;
						since = now;
						recv = decoded = 0;
					}
				}
				in.close();
			} catch (IOException e) {
			} finally {
				if (mConn != null)
					mConn.disconnect();
			}
			if (!gotData && !mClosed)
				post(15, code / 100 == 2 ? -1 : code);
		}
	}
}
