/*
 * Polls a supplier ad URL on a fixed cycle and keeps the cached splash image in step with the
 * response. The supplier id and ad URL are static and shared by the whole app. Creating an
 * instance posts SHOW to its handler. SHOW runs GetAD, which stores the ad texts on the
 * application object, tells the listener ads are available, and downloads or deletes the splash
 * image. Each fetch, whether it succeeds or fails, schedules HIDE one minute later. HIDE tells the
 * listener to hide the ads and schedules the next SHOW one hour later, so the cycle repeats for as
 * long as the handler lives.
 */
package com.brinoren.iptv.standard.subscription;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.io.FileHelper;
import com.brinoren.iptv.standard.net.BitmapCacheHelper;
import com.brinoren.iptv.standard.net.BitmapDownloaderTask;
import com.brinoren.iptv.standard.net.NetHelper;
import com.brinoren.iptv.standard.utils.Const;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class Suppiler {
    /**
     * Static and overwritten by every constructor call, so GetAD always writes to the application
     * passed most recently.
     */
    static IptvApplication app;
    private static int mSuppilerId = 0;
    private static String mSuppilerADUrl = "";
    public static void setId(int id) {
        mSuppilerId = id;
    }
    public static int getId() {
        return mSuppilerId;
    }

    public static void setADUrl(String url) {
        mSuppilerADUrl = url;
    }
    /**
     * Any positive id marks a supplier; the default 0 or a negative id does not.
     */
    public static boolean isSuppiler(){
        return mSuppilerId > 0;
    }
    public static boolean hasAD(){
        // An ad needs a supplier and a URL longer than 5 characters, so null, "" or "http" give
        // false.
        return isSuppiler() && mSuppilerADUrl != null && mSuppilerADUrl.length() > 5;
    }
    private OnAdMessageListener onAdMessageListener;
    public void setOnAdMessageListener(OnAdMessageListener l) {
        onAdMessageListener = l;
    }
    private final static int SHOW = 1;
    private final static int HIDE = 2;
    public Suppiler(IptvApplication app) {
        Suppiler.app = app;
        // Field initializers run before the constructor body, so mHandler already exists here and
        // the first fetch starts as soon as the handler's looper runs.
        mHandler.sendEmptyMessage(SHOW);
    }
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, and
     * messages run on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW:
                    new GetAD().execute();
                    break;
                case HIDE:
                    // The next fetch is scheduled before the listener is called, so the hourly
                    // cycle continues even if the listener throws.
                    mHandler.sendEmptyMessageDelayed(SHOW, Const.HOUR);
                    if (onAdMessageListener != null) {
                        onAdMessageListener.OnAdMessageAction(false);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };
    public interface OnAdMessageListener {
        public void OnAdMessageAction(boolean isMSG);
    }

    public class GetAD extends AsyncTask<Void, Void, String> {

        @Override
        public String doInBackground(Void... params) {
            return NetHelper.HttpGet_Uncheck(mSuppilerADUrl);
        }

        @Override
        public void onPostExecute(String result) {
            try {
                // A null response, invalid JSON or a missing "ad1" or "ad2" ends up in the empty
                // catch. The listener is then not told about ads, but HIDE is still scheduled
                // below.
                JSONObject obj = new JSONObject(result);
                app.gADMessage1 = obj.getString("ad1");
                app.gADMessage2 = obj.getString("ad2");
                if (onAdMessageListener != null) {
                    onAdMessageListener.OnAdMessageAction(true);
                }
                // When "splash" is present, the image is downloaded only if no cached file exists
                // for that URL's name. When it is absent, any saved splash and the whole bitmap
                // cache are removed.
                if(obj.has("splash")){
                    String splashUrl = obj.getString("splash");
                    String filename = BitmapCacheHelper.getFileName(splashUrl);
                    if(!FileHelper.fileIsExists(filename)){
                        //创建并保存splash图片
                        BitmapDownloaderTask task = new BitmapDownloaderTask();
                        task.execute(splashUrl);
                        task.setOnDownloadListener(new BitmapDownloaderTask.OnDownloadListener() {
                            @Override
                            public void OnDownloaded(Bitmap bitmap) {
                                try {
                                    // The old splash file is removed first, so the new bitmap
                                    // always replaces it at the same fixed path.
                                    deleteOldSplash();
                                    BitmapCacheHelper.saveBitmapToFile(bitmap, Const.LocalPath_Splash + "Splash49.png");
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }else{
                    deleteOldSplash();
                    BitmapCacheHelper.Clear();
                }
            } catch (Exception e) {

            }
            // Reached on both success and parse failure, which keeps the fetch and hide cycle
            // running.
            mHandler.sendEmptyMessageDelayed(HIDE, Const.MINUTE);
        }
    }
    /**
     * Deleting a missing file has no effect, and the boolean result is ignored.
     */
    private void deleteOldSplash(){
        String path = Const.LocalPath_Splash + "Splash49.png";
        File fileSplash = new File(path);
        fileSplash.delete();
    }
}
