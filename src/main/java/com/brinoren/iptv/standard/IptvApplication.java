/*
 * Holds app-wide configuration: static server addresses and feature flags that other classes read,
 * plus per-instance display options. onCreate sets the account-file path and the retail flag from
 * the build flavour. loadSettings copies the "settings" preferences into these fields, passes the
 * saved FCCS choice to FccsServer and switches the locale when it changed. clearSettings wipes
 * those preferences, and setTvLogoPath derives the logo package name and unpack folder from a URL.
 */
package com.brinoren.iptv.standard;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.brinoren.iptv.standard.adapter.CatagoryAdapter;
import com.brinoren.iptv.standard.adapter.FccsServer;
import com.brinoren.iptv.standard.io.FileHelper;
import com.brinoren.iptv.standard.utils.Const;
import com.brinoren.iptv.standard.utils.SystemHelper;

import java.util.Locale;

public class IptvApplication extends Application {
	/**
	 * Set to false by onCreate for the yh and vol flavours; it is also the default of the
	 * FreeChannels setting.
	 */
	public static boolean isRetail = true;
	public static boolean isSupportAD = false;
	public static String DefaultADUrl = "http://devimages.apple.com/iphone/samples/bipbop/bipbopall.m3u8";
	public static String CMS_Server = "http://203.0.113.10:8010/";
	public static String LOCAL_Server = "http://127.0.0.1:9906/";
	public static String gTV_Logo = "http://logos.example:90/Images/iptvimage/tv_20140628.zip";
	public static String gTV_LogoPackageName = "tv_20140628.zip";
	public static String gTV_LogoPath = "";
	public static boolean useVitamio = false;
	public static boolean logoUpdated = false;
	public static boolean useCMS_Server2 = false;
	public static boolean fccsAuto = false;
	public static boolean orderByStatistics = false;
	/**
	 * Starts as the device locale string, such as "en_US", and loadSettings compares saved values
	 * against it ignoring case.
	 */
	public static String Language = Locale.getDefault().toString();
	public static String fccsCurrent = null;
	public static String[] AnnouncementKeys = null;
	public static String Foo = "Foo";

	public String playkey = null;
	public String sessionid;
	public boolean isSupportSMS = true;
	public boolean isAllowClearUser = false;
	public String HD_Server = "203.0.113.11:8880";
	public String gTipMessage = null;
	public String gADMessage1 = null;
	public String gADMessage2 = null;
	public CatagoryAdapter gCatagoryAdapter = null;
	public boolean display_DigitalClock = true;
	public boolean display_BitRate = true;
	public boolean display_EPG = true;
	public boolean display_Logo = true;
	public boolean display_Free = true;
	public boolean display_favouriteUp = false;
	public boolean hide_expire_date = false;
	public boolean selfStart = false;
	public int ratio = 0;
	public Activity MainActivity;

	@Override
	public void onCreate() {
		super.onCreate();
		// The base local path is created first. The account file stays in the app's own files
		// directory, where other apps cannot read it; flavour branches name it differently.
		FileHelper.createLocalPath();
		Const.LocalPath_qyyjInfo = getFilesDir().getAbsolutePath() + "/qyyjInfo";
		// With this build's vol flavour the path stays qyyjInfo and only isRetail changes.
		if (BuildConfig.FLAVOR.equals("lite")) {
			Const.LocalPath_qyyjInfo = getFilesDir().getAbsolutePath() + "/liteInfo";
		}
		else if (BuildConfig.FLAVOR.equals("yh")) {
			isRetail = false;
			Const.LocalPath_qyyjInfo = getFilesDir().getAbsolutePath() + "/yhInfo";
		}
		else if (BuildConfig.FLAVOR.equals("vol")) {
			isRetail = false;
		}
	}

	/**
	 * A null or empty url changes nothing. For ".../Images/tv_20150101.zip" the package name
	 * becomes "tv_20150101.zip" and the path becomes the files dir plus "/tv_20150101/"; a file
	 * name without a dot makes substring throw.
	 */
	public void setTvLogoPath(String url) {
		if (url != null && !url.equals("")) {
			gTV_Logo = url;
			gTV_LogoPackageName = url.substring(url.lastIndexOf("/") + 1);
			String path = gTV_LogoPackageName.substring(0, gTV_LogoPackageName.lastIndexOf("."));
			gTV_LogoPath = getFilesDir().getAbsolutePath() + "/" + path + "/";
		}
	}

	public void loadSettings() {
		SharedPreferences sp = getSharedPreferences("settings", Context.MODE_PRIVATE);
		if (sp != null) {
			display_DigitalClock = sp.getBoolean("DigitalClock", true);
			display_BitRate = sp.getBoolean("BitRate", true);
			display_EPG = sp.getBoolean("EPG", true);
			display_Logo = sp.getBoolean("Logo", true);
			// The default depends on isRetail, so it relies on onCreate having applied the flavour
			// first.
			display_Free = sp.getBoolean("FreeChannels", isRetail);
			display_favouriteUp = sp.getBoolean("FavouriteUp", false);
			hide_expire_date = sp.getBoolean("HideExpireDate", false);
			ratio = sp.getInt("RatioInfo", 0);
			selfStart = sp.getBoolean("SelfStart", false);
			useVitamio = sp.getBoolean("UseVitamio", false);
			useCMS_Server2 = sp.getBoolean("UseCMSServer2", false);
			fccsAuto = sp.getBoolean("FccsAuto", false);
			// Stays null when no server was ever saved, and is passed to FccsServer as it is.
			fccsCurrent = sp.getString("FccsCurrent", null);
			FccsServer.setCurrentFccsServer(fccsCurrent);
			orderByStatistics = sp.getBoolean("OrderBy", false);
			String language = sp.getString("Locale", Locale.getDefault().toString());
			// The switch happens only on a change: a saved "zh_CN" against "en_US" updates
			// Language and calls switchLanguage, while a repeat load does nothing.
			if (!Language.equalsIgnoreCase(language)) {
				Language = language;
				SystemHelper.switchLanguage(this, language);
			}
		}
	}

	public void clearSettings() {
		SharedPreferences sp = getSharedPreferences("settings", Context.MODE_PRIVATE);
		if (sp != null) {
			Editor edit = sp.edit();
			// commit writes synchronously and removes every key, including SelfStart read at boot;
			// the fields in memory keep their values until loadSettings runs again.
			edit.clear().commit();
		}
	}

}
