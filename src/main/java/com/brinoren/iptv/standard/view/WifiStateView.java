/*
 * Shows Wi-Fi state as an image, refreshed on a ticker while the view is attached to a window. On
 * attach a Handler and a Runnable are made; each run draws the wifi_level drawable at the level
 * from NetHelper when Wi-Fi is connected, or the disconnect drawable otherwise, then reposts
 * itself. Detach stops the chain, and in edit mode no ticker runs.
 */
package com.brinoren.iptv.standard.view;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;

import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.net.NetHelper;
import com.brinoren.iptv.standard.utils.Const;

public class WifiStateView extends ImageView {
    private Context mContext;

    public WifiStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public WifiStateView(Context context) {
        super(context);
        mContext = context;
    }

    private Handler mHandler;

    private Runnable mTicker;
    private boolean mTickerStopped = false;

    String mFormat;

    @Override
    protected void onAttachedToWindow() {
        // Cleared before the first run, so a view attached again after a detach ticks again.
        mTickerStopped = false;
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            mHandler = new Handler();

            /**
             * requests a tick on the next hard-second boundary
             */
            mTicker = new Runnable() {
                public void run() {
                    if (mTickerStopped) return;

                    if (NetHelper.isWifiConnected(mContext)) {
                        int level = NetHelper.getWifiRssi(mContext);
                        setImageResource(R.drawable.wifi_level);
                        // The value from NetHelper.getWifiRssi is used unchanged as the drawable
                        // level.
                        setImageLevel(level);
                    } else {
                        setImageResource(R.drawable.wifi_disconnect);
                    }
                    invalidate();
                    long now = SystemClock.uptimeMillis();
                    // Rounds up to the next multiple of Const.SECOND on the uptime clock: with a
                    // period P, now = 2.5P gives next = 3P, and now = 3P gives 4P.
                    long next = now + (Const.SECOND - now % Const.SECOND);
                    mHandler.postAtTime(mTicker, next);
                }
            };
            // The first update runs at once on attach instead of waiting for a tick.
            mTicker.run();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The tick already posted is dropped, so a view attached again runs only its new ticker.
        mTickerStopped = true;
        if (!isInEditMode())
            mHandler.removeCallbacks(mTicker);
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);

    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
    }


}
