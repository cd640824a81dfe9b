/*
 * Builds, once inflated, a row of a minus icon, a seek bar and a plus icon that mirrors the
 * STREAM_MUSIC volume. The bar's range and start value come from AudioManager, and each progress
 * change, from a drag or from increase and decrease, is written back to the stream. Icon clicks
 * reach increase and decrease through onClick, and the end of a drag is reported to an optional
 * OnSeekLisener unless mStatePaused is set. The children and audioManager exist only after
 * onFinishInflate, so a VolumeBar built in code and never inflated has none of them.
 */
package com.brinoren.iptv.standard.view;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.brinoren.iptv.standard.R;

public class VolumeBar extends RelativeLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnSeekCompleteListener {
    public static String TAG = "VolumeBar";
    private Context mContext;

    private AudioManager audioManager = null;
    public boolean mIsSeeking = false;

    /**
     * While true, a drag start does not set mIsSeeking and a drag end is not reported.
     */
    public boolean mStatePaused = false;

    private SeekBar mVolume = null;
    private ImageView mVolumeIncrease = null;
    private ImageView mVolumeDecrease = null;

    private OnSeekLisener onSeekLisener;

    public VolumeBar(Context context) {
        super(context);
        this.mContext = context;
    }

    public VolumeBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
    }

    public VolumeBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mVolume = new SeekBar(mContext);
        mVolumeIncrease = new ImageView(mContext);
        mVolumeDecrease = new ImageView(mContext);

        audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Progress units are volume steps: the bar runs from 0 to the stream's maximum index.
        mVolume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        mVolume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        mVolume.setOnSeekBarChangeListener(this);
        mVolume.setFocusable(false);
        mVolume.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.volume_seekbar_style));

        // The RIGHT_OF and LEFT_OF rules below find the icons by these ids.
        mVolumeIncrease.setId(1);
        mVolumeDecrease.setId(2);

        mVolumeIncrease.setImageResource(R.drawable.volume_max);
        mVolumeDecrease.setImageResource(R.drawable.volume_min);

        mVolumeIncrease.setOnClickListener(this);
        mVolumeDecrease.setOnClickListener(this);

        RelativeLayout.LayoutParams lpIncrease = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpIncrease.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        RelativeLayout.LayoutParams lpSeekbar = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpSeekbar.addRule(RelativeLayout.RIGHT_OF, mVolumeDecrease.getId());
        lpSeekbar.addRule(RelativeLayout.LEFT_OF, mVolumeIncrease.getId());
        // Added with default parameters and no rule, the minus icon sits at the left edge.
        this.addView(mVolumeDecrease);
        this.addView(mVolumeIncrease, lpIncrease);
        this.addView(mVolume, lpSeekbar);
    }

    @Override
    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
        if (seekbar == mVolume) {
            // Runs for the setProgress calls from increase and decrease too, since fromUser is not
            // checked; flag 0 changes the volume without showing the system volume panel.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekbar) {
        if (!mStatePaused) {
            mIsSeeking = true;
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekbar) {
        // Reports the bar's final progress, which onProgressChanged has already written to the
        // stream.
        if (onSeekLisener != null && seekbar != null && !mStatePaused) {
            onSeekLisener.onSeekLisener(seekbar, seekbar.getProgress());
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mVolumeIncrease) {
            increase();
        } else if (v == mVolumeDecrease) {
            decrease();
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {

    }

    public void setOnSeekLisener(OnSeekLisener onSeekLisener) {
        this.onSeekLisener = onSeekLisener;
    }

    public void increase() {
        // Steps from the stream's current volume, not from the bar; a hidden bar ignores the call.
        // SeekBar clamps progress to 0..max, so with a maximum of 15 and volume 15 the call asks
        // for 16, gets 15, and nothing changes.
        if (mVolume != null && mVolume.getVisibility() == View.VISIBLE) {
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            mVolume.setProgress(volume + 1);
        }
    }

    public void decrease() {
        if (mVolume != null && mVolume.getVisibility() == View.VISIBLE) {
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // At volume 0 the request for -1 is clamped to 0.
            mVolume.setProgress(volume - 1);
        }
    }

    public interface OnSeekLisener {
        void onSeekLisener(View v, int progress);
    }


}
