/*
 * Gathers device and UI helpers: screen metrics cached on first use, locale reading and switching,
 * a bounded random number, a badge drawn on a bitmap, device identifiers, names based on the build
 * flavor, and stopping a package through a root shell. getLocale and switchLanguage share the same
 * locale strings, so the value one returns can be passed to the other. killSelf builds a command
 * and hands it to runAsRoot.
 */
package com.brinoren.iptv.standard.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.brinoren.iptv.standard.BuildConfig;
import com.brinoren.iptv.standard.chiphelper.SystemInfoHelper;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Locale;

public class SystemHelper {

    /**
     * Filled by the first getDisplayMetrics call and reused afterwards.
     */
    private static DisplayMetrics mDisplayMetrics = null;
    private static Display mDisplay = null;

    public static DisplayMetrics getDisplayMetrics(Context mContext) {
        // Only the first call queries the display. Later calls return the cached object whatever
        // context they pass, so a later change in screen size is not picked up.
        if (mDisplayMetrics == null) {
            WindowManager mWindowManager = (WindowManager)
                mContext.getSystemService(Context.WINDOW_SERVICE);
            Display mDisplay = mWindowManager.getDefaultDisplay();
            mDisplayMetrics = new DisplayMetrics();
            mDisplay.getMetrics(mDisplayMetrics);
        }
        return mDisplayMetrics;
    }

    public static int getScreenWidth(Context mContext) {
        return getDisplayMetrics(mContext).widthPixels;
    }

    public static int getScreenHeight(Context mContext) {
        return getDisplayMetrics(mContext).heightPixels;
    }

    public static int getScreenDensityDpi(Context mContext) {
        return getDisplayMetrics(mContext).densityDpi;
    }

    public static String getLocale(Context mContext) {
        Configuration config = mContext.getResources()
                .getConfiguration();
        // Locale.toString joins language and country with an underscore, as in "zh_TW". Any
        // English variant, such as "en_GB", is reported as "en_US".
        String localeString = config.locale.toString();
        if (localeString.startsWith("en"))
            localeString = "en_US";
        return localeString;
    }

    public static String switchLanguage(Context mContext, String localeString) {
        // Any string other than the four recognized codes keeps the current default locale and its
        // display name, and these are still applied below.
        Locale locale = Locale.getDefault();
        String display = locale.getDisplayLanguage();

        if (localeString.equals("zh_CN")) {
            display = "简体中文";
            locale = new Locale("zh", "CN");
        } else if (localeString.equals("zh_TW")) {
            display = "繁體中文";
            locale = new Locale("zh", "TW");
        } else if (localeString.equals("en_US")) {
            display = "English";
            locale = new Locale("en", "US");
        } else if (localeString.equals("th_TH")) {
            display = "Thai";
            locale = new Locale("th", "TH");
        }
        switchLanguage(mContext, locale);
        return display;
    }

    private static void switchLanguage(Context mContext, Locale locale) {
        Resources resources = mContext.getResources();
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        // Changes the configuration of this context's resources only; passing null keeps the
        // current display metrics.
        resources.updateConfiguration(config, null);
    }

    public static int getRandom(int i, int j) {
        // Both ends are inclusive. For i=1 and j=6, Math.random()*6 lies in [0,6), the cast gives
        // 0 to 5, and adding 1 gives 1 to 6.
        return (int) (Math.random() * (j - i + 1)) + i;
    }

    public static Bitmap appendText(Bitmap icon, String text) {
        // Draws onto a new bitmap of the same size and leaves the input bitmap untouched.
        Bitmap newIcon = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newIcon);

        Paint iconPaint = new Paint();
        iconPaint.setDither(true);
        iconPaint.setFilterBitmap(true);
        Rect src = new Rect(0, 0, icon.getWidth(), icon.getHeight());
        Rect dst = new Rect(0, 0, icon.getWidth(), icon.getHeight());
        canvas.drawBitmap(icon, src, dst, iconPaint);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
        paint.setColor(Color.RED);
        // Draws a red circle of radius 20 centred 20 pixels in from the top and right edges, so it
        // fills the top-right 40 by 40 pixel corner.
        canvas.drawCircle(icon.getWidth() - 20, 20, 20, paint);

        paint.setColor(Color.WHITE);
        paint.setTextSize(20);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        // The text starts 25 pixels left of the right edge with its baseline 25 pixels down,
        // inside the circle. Text wider than 25 pixels is cut off at the edge.
        canvas.drawText(text, icon.getWidth() - 25, 25, paint);

        return newIcon;
    }

    public static boolean isEmulator() {

        return Build.MODEL.equals("sdk") || Build.MODEL.equals("google_sdk");
    }

    public static String getIMEI(Context mContext) {
        String imei = "";
        try {
            TelephonyManager mngr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            // Any exception, such as a denied permission, leaves the empty string.
            imei = mngr.getDeviceId();
        } catch (Exception e) {
        }
        return imei;
    }

    public static String getModel() {
        String sn = "";
        try {
            sn = SystemInfoHelper.getCPU_Hardware();
            // A null from the hardware query is returned as null. Spaces become underscores, so "A
            // B" becomes "A_B".
            if (sn != null) {
                sn = sn.replace(" ", "_");
            }
        } catch (Exception e) {
            sn = "NONE";
        }
        // The literal text "null" is mapped to "NONE", as is any exception above.
        if (sn != null)
            if (sn.equals("null") )
                sn = "NONE";
        return sn;
    }

    public static String getSerial_ID() {
        String sn = "";
        if (Build.VERSION.SDK_INT >= 9) {
            String serial = Build.SERIAL;
        }
        return sn;
    }

    public static String getPrefix(String packName) {
        String prefix = "a";
        // The flavor check comes first, so the lite flavor gets "q" on any model. Other builds get
        // "r" or "h" for two exact models and "a" otherwise.
        if (BuildConfig.FLAVOR.equals("lite")) {
            prefix = "q";
        } else if (Build.MODEL.equals("SoftwinerEvb")) {
            prefix = "r";
        } else if (Build.MODEL.equals("GH001")) {
            prefix = "h";
        }
        return prefix;
    }

    public static String getFakePackageName(String packName) {
        String name = packName;
        if (BuildConfig.FLAVOR.equals("vol")) {
            name += "_vol";
        }
        return name;
    }

    public static String getFakeRandom() {
        String name = System.currentTimeMillis() + "";
        // Dropping the last six digits of the millisecond clock gives a value that changes once
        // every 1,000,000 ms, about 16.7 minutes.
        return name.substring(0, name.length() - 6);
    }

    public static void killSelf(String packName) {
        try {
            Log.d("Application all process", "killing++");
            // "am force-stop" stops every process of the package; running it through runAsRoot
            // needs a working su.
            String killCommand = "am force-stop " + packName;
            runAsRoot(new String[] { killCommand }, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes each command as a line to the su shell's input, and "exit", or the input closed at the
     * end, ends the shell once those commands have run. The method returns without waiting for the
     * commands to finish.
     */
    public static void runAsRoot(String[] cmds, boolean shouldExit) {
        DataOutputStream os = null;
        try {
            // If su cannot be started, exec throws and the exception is printed, so no command
            // runs.
            Process p = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(p.getOutputStream());
            for (String tmpCmd : cmds) {
                os.writeBytes(tmpCmd + "\n");
            }
            if (shouldExit) {
                os.writeBytes("exit\n");
            }
            os.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (os != null) os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
