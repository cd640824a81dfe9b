package com.brinoren.iptv.standard.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * Hardware player view that sizes itself inside a box for the chosen ratio.
 */
public class VideoView extends android.widget.VideoView {

	private MediaPlayer.OnPreparedListener mOnPreparedListener;
	private RatioInfo mRatioInfo = RatioInfo.Auto;
	private int mVideoWidth = 0;
	private int mVideoHeight = 0;
	private int mBoxWidth = 0;
	private int mBoxHeight = 0;

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (mp != null) {
					mVideoWidth = mp.getVideoWidth();
					mVideoHeight = mp.getVideoHeight();
				}
				if (mRatioInfo == RatioInfo.Auto && mBoxWidth > 0)
					setvideoSize(mBoxWidth, mBoxHeight);
				if (mOnPreparedListener != null)
					mOnPreparedListener.onPrepared(mp);
			}
		});
	}

	@Override
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(mVideoWidth, widthMeasureSpec), getDefaultSize(mVideoHeight, heightMeasureSpec));
	}

	public void setRatioInfo(RatioInfo ratioInfo, int width, int height) {
		mRatioInfo = ratioInfo;
		mBoxWidth = width;
		mBoxHeight = height;
		setvideoSize(width, height);
	}

	private void setvideoSize(int width, int height) {
		int ScreenWidth = width;
		int ScreenHeight = height;
		if (mRatioInfo == RatioInfo.ORIGIN) {
			if (ScreenWidth > mVideoWidth)
				ScreenWidth = mVideoWidth;
			if (ScreenHeight > mVideoHeight)
				ScreenHeight = mVideoHeight;
		} else if (mRatioInfo == RatioInfo.R43) {
			if (ScreenWidth * 3 > ScreenHeight * 4)
				ScreenWidth = ScreenHeight * 4 / 3;
			else
				ScreenHeight = ScreenWidth * 3 / 4;
		} else if (mRatioInfo == RatioInfo.R169) {
			if (ScreenWidth * 9 > ScreenHeight * 16)
				ScreenWidth = ScreenHeight * 16 / 9;
			else
				ScreenHeight = ScreenWidth * 9 / 16;
		} else if (mRatioInfo == RatioInfo.Auto && mVideoWidth > 0 && mVideoHeight > 0) {
			int whRatio = mVideoWidth * 100 / mVideoHeight;
			if (mVideoWidth < mVideoHeight) {
				whRatio = mVideoHeight * 100 / mVideoWidth;
				ScreenWidth = height * whRatio / 100;
			}
			ScreenHeight = ScreenWidth * 100 / whRatio;
			if (ScreenHeight > height)
				ScreenHeight = height;
		}
		ViewGroup.LayoutParams param = getLayoutParams();
		param.width = ScreenWidth;
		param.height = ScreenHeight;
		setLayoutParams(param);
	}
}
