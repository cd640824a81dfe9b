/*
 * A spinning buffering indicator that also detects, at most once for each video, a buffer that
 * lasts too long. Show makes it visible with an endless rotation and arms an 18-second timer
 * unless that video has already timed out. Hide cancels the timer and stops the rotation. When the
 * timer fires, the current video id is recorded and the listener is told, so later Show calls for
 * that id no longer arm the timer.
 */
package com.brinoren.iptv.standard.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.brinoren.iptv.standard.R;

import java.util.LinkedList;
import java.util.List;

public class BufferingView extends ImageView {
	private static final int TIMEOUT = 101 ;

	private Animation anim_rotate ;
	
	private Context mContext ;
	
	private int mCurrentVideoId;
	/**
	 * Ids of videos that have already timed out; entries are only added, so each id is reported at
	 * most once.
	 */
	private List<Integer> mCacheList ;
	
	public interface OnTimeOutListener{
		public void OnTimeOut( int timeOutVideoID);
	}
	private OnTimeOutListener onTimeOutListener ;
	
	public void setOnTimeOutListener( OnTimeOutListener l){
		onTimeOutListener = l ;
	}
	
	public BufferingView(Context context) {
		super(context);
		mContext = context ;
		if (!isInEditMode()) {
			Init();
		}
	}

	public BufferingView(Context context, AttributeSet attrs){
		super(context, attrs);
		mContext = context ;
		if (!isInEditMode()) {
			Init();
		}
	}

	public void Init(){
		anim_rotate = AnimationUtils.loadAnimation(mContext, R.anim.infinite_rotate);
		mCacheList = new LinkedList<Integer>();
	}

	public BufferingView Show( int videoId ){
		mCurrentVideoId = videoId  ;
		if (getVisibility() != View.VISIBLE){
			setVisibility( View.VISIBLE);
			startAnimation(anim_rotate);
		} 
		
		// Drops any timer armed by an earlier Show, so only the latest video can time out.
		handler.removeMessages(TIMEOUT) ;
		if (! mCacheList.contains(mCurrentVideoId)){
			handler.sendEmptyMessageDelayed(TIMEOUT, 18000);
		}
		return this;
	}
	
	public BufferingView Hide(){
		handler.removeMessages(TIMEOUT) ;
		if (getVisibility() == View.VISIBLE){
			setVisibility( View.INVISIBLE);
			clearAnimation();
		}
		return this;
	}
	
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TIMEOUT:
				if (! mCacheList.contains(mCurrentVideoId) ) {
					mCacheList.add(mCurrentVideoId);
					if ( onTimeOutListener != null ){
						onTimeOutListener.OnTimeOut(mCurrentVideoId);
					}
				}
				break ;
			}
		};
	};
}
