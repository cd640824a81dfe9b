/*
 * Shows a MediaPlayer on a SurfaceView and turns the player's messages into listener callbacks.
 * initVideoView must run first: it creates and inits the player, hands it the handler and
 * registers the surface callback; setVideoPath only stores the path, and start passes it to the
 * player. Each surfaceChanged gives the player the new holder. On the handler, message 1 asks the
 * player to prepare, 2 reports readiness, starts playback and begins a one-second MSG_PROGRESS
 * tick, and 15, 5 and 6 reach the error and info listeners. setRatioInfo resizes the view from the
 * video size with fitVideo.
 */
package com.calnonex.MediaPlayer;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.brinoren.iptv.standard.view.RatioInfo;

import java.io.IOException;

public class VideoView extends SurfaceView {
    private static final String TAG = "FFMpegMovieViewAndroid";
    private MediaPlayer mPlayer;
    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;
    private IMediaPlayer.OnInfoListener mOnInfoListener;

    private SurfaceHolder mSurfaceHolder;
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * What-code of the self-reposting progress tick, kept apart from the player codes the handler
     * switches on.
     */
    private final int MSG_PROGRESS = 0xAAAA;

    private Context mContext;

    private String strURI = null;

    public VideoView(Context context) {
        super(context);
        mContext = context;
    }

    public VideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public VideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        mContext = context;
    }

    public void start() {
        // Needs initVideoView first; this view calls mPlayer.start() only when the handler gets
        // message 2.
        mPlayer.setSource(strURI);
    }

    public void initVideoView() {
        mPlayer = new MediaPlayer();
        mPlayer.init();
        // Player events arrive as messages on handler, on the thread that created this view.
        mPlayer.setLogout(handler);
        getHolder().addCallback(mSHCallback);
    }

    public void setVideoPath(String filePath)
            throws IllegalArgumentException, IllegalStateException, IOException {

        // Only stored; nothing here throws the declared exceptions or touches the player.
        strURI = filePath;
    }

    private void openVideo() {
        try {
            Log.e(TAG, "openVideo start");
            // An IllegalStateException from the player is logged and dropped, and no error
            // listener is called.
            mPlayer.surface_init(mSurfaceHolder);
            Log.e(TAG, "openVideo end");
        } catch (IllegalStateException e) {
            Log.e(TAG, "Couldn't prepare player: " + e.getMessage());
        }
    }

    SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            Log.e(TAG, "surfaceChanged : w = " + w + "  h = " + h + " format = " + format);
            mSurfaceHolder = holder;

            // Runs on every surface size change, including one that setFixedSize in setVideoSize
            // can cause, so the player may be given the holder more than once.
            openVideo();
            startVideo();
            Log.e(TAG, "surfaceChanged end");
        }

        public void surfaceCreated(SurfaceHolder holder) {
            Log.e(TAG, "surfaceCreated");
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.e(TAG, "surfaceDestroyed");
            mSurfaceHolder = null;
        }
    };

    private void startVideo() {
    }

    /**
     * Stops before releasing, then nulls the player so the getters return 0 and isPlaying returns
     * false. The surface callback and the progress tick are removed so later surface events and
     * messages do not reach a nulled player.
     */
    private void release() {
        Log.d(TAG, "releasing player");
        handler.removeMessages(MSG_PROGRESS);
        mPlayer.stop();
        mPlayer.releae();
        mPlayer = null;
        getHolder().removeCallback(mSHCallback);
        Log.d(TAG, "released");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves every touch unhandled, so it passes on to the parent views.
        return false;
    }

    public void releaseVideoView() {
        // Dereferences mPlayer without a check, so it needs a live player: call it once, after
        // initVideoView.
        release();

    }

    public int getVideoWidth() {
        // 0 before initVideoView and after release, as with the other getters below.
        return mPlayer == null ? 0 : mPlayer.getVideoWidth();
    }

    public int getVideoHeight() {
        return mPlayer == null ? 0 : mPlayer.getVideoHeight();
    }

    public int getDecodeRate() {
        return mPlayer == null ? 0 : mPlayer.getDecodeRate();
    }

    public int getRecvRate() {
        return mPlayer == null ? 0 : mPlayer.getRecvRate();
    }

    public boolean isPlaying() {
        return (mPlayer != null && mPlayer.isPlaying());
    }

    public void pause() {
        if (mPlayer != null && mPlayer.isPlaying())
            mPlayer.pause();
    }

    public void play() {
        if (mPlayer != null && !mPlayer.isPlaying())
            mPlayer.pause();
    }

    public void stop() {
        // Unlike pause, no null check: it needs a live player.
        mPlayer.stop();
    }

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 15:
                    if (mOnErrorListener != null)
                        mOnErrorListener.onError(mPlayer, msg.what, msg.arg1);
                    break;
                case 0x1:
                    mPlayer.prepare();
                    break;
                case 0x2:
                    // Order: the listener hears of readiness first, then the tick is queued one
                    // second out, then playback starts.
                    if (mOnPreparedListener != null)
                        mOnPreparedListener.onPrepared(mPlayer);
                    handler.sendEmptyMessageDelayed(MSG_PROGRESS, 1000);
                    mPlayer.start();
                    break;
                case 0x5:
                    if (mOnInfoListener != null) {
                        mOnInfoListener.onInfo(mPlayer, msg.what, msg.arg1);
                    }
                    break;
                case 0x6:
                    if (mOnInfoListener != null) {
                        // A message 6 reaches the info listener twice, as codes 6 and 17, with the
                        // same arg1.
                        mOnInfoListener.onInfo(mPlayer, 6, msg.arg1);
                        mOnInfoListener.onInfo(mPlayer, 17, msg.arg1);
                    }
                case MSG_PROGRESS:
                    // The tick only reposts itself every 1000 ms and touches nothing else.
                    handler.sendEmptyMessageDelayed(MSG_PROGRESS, 1000);
                    break;
                default:
                    break;
            }

        }
    };

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;

    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        mOnErrorListener = l;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener l) {
        mOnInfoListener = l;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // mVideoWidth and mVideoHeight stay 0 until fitVideoSize runs. They only matter under an
        // UNSPECIFIED spec; otherwise the spec size wins.
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    public void setVideoSize(int width, int height) {
        // Needs layout params, so the view must already be in a parent; the surface buffer is
        // fixed to the same size as the view.
        ViewGroup.LayoutParams param = getLayoutParams();
        param.width = width;
        param.height = height;
        setLayoutParams(param);
        getHolder().setFixedSize(width, height);
    }

    /**
     * Used by fitVideoSize; starts as FULLSCREEN, which keeps the box size.
     */
    private RatioInfo mRatioInfo = RatioInfo.FULLSCREEN;

    public void setRatioInfo(RatioInfo ratioInfo, int width, int height) {
        mRatioInfo = ratioInfo;
        fitVideoSize(width, height);
    }

    private void fitVideoSize(int width, int height) {
        // Both are 0 when there is no player, and onMeasure reads the same fields.
        mVideoWidth = getVideoWidth();
        mVideoHeight = getVideoHeight();
        int[] size = fitVideo(mRatioInfo, mVideoWidth, mVideoHeight, width, height);
        setVideoSize(size[0], size[1]);
    }

    /**
     * The size of the video inside the box for the ratio: { width, height }.
     */
    public static int[] fitVideo(RatioInfo ratioInfo, int videoWidth, int videoHeight, int width, int height) {
        int ScreenWidth = width;
        int ScreenHeight = height;
        // FULLSCREEN returns the box unchanged: 1920x1080 in gives 1920x1080 out.
        if (ratioInfo == RatioInfo.FULLSCREEN) {

        } else if (ratioInfo == RatioInfo.ORIGIN) {
            // Each side is capped separately: a 1280x720 video in a 1920x1080 box keeps 1280x720,
            // and a 0x0 video gives 0x0.
            if (ScreenWidth > videoWidth)
                ScreenWidth = videoWidth;
            if (ScreenHeight > videoHeight)
                ScreenHeight = videoHeight;
        } else if (ratioInfo == RatioInfo.R43) {
            // Comparing cross products avoids division: a 1920x1080 box gives 5760 > 4320, so
            // 1440x1080; an 800x800 box gives 2400 < 3200, so 800x600.
            if (ScreenWidth * 3 > ScreenHeight * 4)
                ScreenWidth = ScreenHeight * 4 / 3;
            else
                ScreenHeight = ScreenWidth * 3 / 4;
        } else if (ratioInfo == RatioInfo.R169) {
            // A 1920x1200 box gives 17280 < 19200, so the height becomes 1920*9/16 = 1080:
            // 1920x1080.
            if (ScreenWidth * 9 > ScreenHeight * 16)
                ScreenWidth = ScreenHeight * 16 / 9;
            else
                ScreenHeight = ScreenWidth * 9 / 16;
        } else if (ratioInfo == RatioInfo.Auto) {
            ScreenHeight = height;
            // When the video size is unknown, the box is kept. For a 1280x720 video, whRatio=177;
            // a 1920x1080 box gives 1920*100/177=1084, which is capped to 1080 with the width
            // 1080*1280/720=1920. A 640x480 video in it gets 1440x1080.
            if (videoWidth > 0 && videoHeight > 0) {
                int whRatio = videoWidth * 100 / videoHeight;
                // A video taller than wide starts from the width that fits the box height: a
                // 720x1280 video in 1920x1080 gets width 1080*720/1280 = 607, whRatio 56, height
                // 60700/56 = 1083, capped to 1080 with width 607.
                if (videoWidth < videoHeight) {
                    ScreenWidth = height * videoWidth / videoHeight;
                }
                ScreenHeight = ScreenWidth * 100 / whRatio;
                if (ScreenHeight > height) {
                    ScreenHeight = height;
                    ScreenWidth = height * videoWidth / videoHeight;
                }
            }
        }
        return new int[] { ScreenWidth, ScreenHeight };
    }
}
