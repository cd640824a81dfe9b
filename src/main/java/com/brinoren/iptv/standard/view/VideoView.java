/*
 * Platform VideoView whose measured size is the video's own size and whose layout params carry the
 * fitted size. A private prepared listener runs first: it stores the video's size, refits when the
 * ratio is Auto and a box is known, then calls the caller's listener. setRatioInfo stores the
 * ratio and box and refits at once. For example, in Auto a 640x480 video in a 1920x1080 box gets
 * 1440x1080.
 */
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
					fitVideoSize(mBoxWidth, mBoxHeight);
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
		// getDefaultSize uses the video size only under an UNSPECIFIED spec and the spec's size
		// otherwise. The video size stays 0 until the video is prepared.
		setMeasuredDimension(getDefaultSize(mVideoWidth, widthMeasureSpec), getDefaultSize(mVideoHeight, heightMeasureSpec));
	}

	public void setRatioInfo(RatioInfo ratioInfo, int width, int height) {
		mRatioInfo = ratioInfo;
		mBoxWidth = width;
		mBoxHeight = height;
		fitVideoSize(width, height);
	}

	private void fitVideoSize(int width, int height) {
		int[] size = com.calnonex.MediaPlayer.VideoView.fitVideo(mRatioInfo, mVideoWidth, mVideoHeight, width, height);
		ViewGroup.LayoutParams param = getLayoutParams();
		param.width = size[0];
		param.height = size[1];
		setLayoutParams(param);
	}
}
