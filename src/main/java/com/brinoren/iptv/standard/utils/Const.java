/*
 * Holds shared settings: durations in milliseconds, server URLs, API path templates, local storage
 * paths and key names. Static fields initialize top to bottom, so each base string is declared
 * before the fields that concatenate it.
 */
package com.brinoren.iptv.standard.utils;

import android.os.Environment;

public class Const {

    public static final boolean DEBUG = true;

    /**
     * Durations are in milliseconds. The largest, ONE_DAY, is 24*60*60*1000 = 86,400,000, well
     * within int range.
     */
    public final static int SECOND = 1000;
    public final static int TEN_SECOND = 10 * SECOND;
    public final static int Three_SECOND = 3 * SECOND;
    public final static int MINUTE = 60 * SECOND;
    public final static int HOUR = 60 * MINUTE;
    public final static int ONE_DAY = 24 * HOUR;
    public final static int TVPARSER_TIMEOUT = TEN_SECOND;

    public static final String[] DNSUrls = { "http://203.0.113.1:90/preference/b55.txt",
                                            "http://203.0.113.2:90/preference/b55.txt",
                                            "http://203.0.113.3:8090/Preference/b55.txt" };
    public static String NetTestLine1 = "http://203.0.113.10:8011/test.aspx";
    public static String NetTestLine2 = "http://203.0.113.20:8011/test.aspx";
    public static String NetTestLine3 = "http://203.0.113.11:8880/forcetech/data/liveapk.xml";
    public static String NetTestPing = "203.0.113.30";
    public static String NetTestChannel = "http://203.0.113.10:8010/tvlist/Net_Test.txt";
    /**
     * The api_ values are relative paths with no scheme or host.
     */
    public static String VersionUpdaterQYLive = "api/device/" + "VersionUpdaterQYLive";

    private static String api_CMS = "api/CMS/";
    /**
     * Each %s is a String.format slot filled in order, so this template takes the hardware id and
     * then the model.
     */
    public static String api_CMS_UserCreate = api_CMS + "CMSUserCreate?hwid=%s&model=%s";
    public static String api_CMS_UserCreateByPost = api_CMS + "CMSUserCreateByPost";
    public static String api_CMS_CMSUserCreateByCard = api_CMS
            + "CMSUserCreateByCard?balanceId=%s&model=%s&prefix=%s&cardNo=%s";
    /**
     * Targets the same CMSUserCreate endpoint as api_CMS_UserCreate, but with user name and
     * password in place of the model.
     */
    public static String api_CMS_UserSync = api_CMS + "CMSUserCreate?hwid=%s&username=%s&userpwd=%s";
    public static String api_CMS_UserLogin = api_CMS + "CMSUserLogin?qyyjid=%s&qyyjpwd=%s&hwid=%s";
    public static String api_CMS_UserChangePwd = api_CMS + "CMSUserChangePwd?qyyjid=%s&qyyjpwd=%s";
    /**
     * Has no %s slot; the id is appended after "hwid=" instead.
     */
    public static String api_CMS_CheckMac = api_CMS + "CMSCheckMac?hwid=";
    public static String api_CMS_SimVerifySend = api_CMS + "SimVerifySend?simNO=%s&verifyType=%s";
    public static String api_CMS_SimBind = api_CMS + "SimBind?simNO=%s&verifyCode=%s&qyyjid=%s";
    public static String api_CMS_GetBackUserBySim = api_CMS + "GetBackUserBySim?simNO=%s&verifyCode=%s";
    public static String api_CMS_EmailVerifySend = api_CMS + "EmailVerifySend?email=%s&verifyType=%s";
    public static String api_CMS_EmailBind = api_CMS + "EmailBind?email=%s&verifyCode=%s&qyyjid=%s";
    public static String api_CMS_GetBackUserByEmail = api_CMS + "GetBackUserByEmail?email=%s&verifyCode=%s";
    public static String api_CMS_WeixinBind = api_CMS + "WeixinBind?digitalid=%s&verifyCode=%s&qyyjid=%s";
    public static String api_CMS_GetBackUserByWeixin = api_CMS + "GetBackUserByWeixin?digitalid=%s&verifyCode=%s";
    public static String api_CMS_Recharge = api_CMS + "CMSUserRecharge?qyyjid=%s&qyyjpwd=%s&cardno=%s&cardpwd=%s";
    public static String api_CMS_QYYJTvuserBalanceId = "99";
    public static String api_CMS_UserValidDay = api_CMS + "CMSUserValidDay?username=%s";
    public static String api_CMS_SysCodeList = api_CMS + "SysCodeList";
    public static String api_CMS_GetTvList = api_CMS + "GetTvList";

    public static String api_Score_Exchange = "api/Score/ScoreExchange";
    public static String api_CMS_GiftCard = api_CMS + "StoreCardExchange";
    /**
     * As with api_CMS_CheckMac, the id is appended to the end rather than formatted in.
     */
    public static String api_CMS_SupplierMassage = api_CMS + "CMSDealerMassage?qyyjid=";
    public static String[] SingleNumbers = new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };

    /**
     * Starts null and has no value until other code assigns it, since these fields are not final.
     */
    public static String mSID = null;
    public static String DNSCIPHER = "DNS_CIPHER_KEY_PLACEHOLDER";
    /**
     * Evaluated once, when the class is first loaded, from the external storage directory at that
     * moment.
     */
    public static String LocalPath_Base = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/brinoren/";
    public static String LocalPath_Splash = LocalPath_Base + "Splash/";

    public static String LocalPath_Webvod = LocalPath_Base + "WebVod/";
    /**
     * Has no trailing slash, unlike the other paths built on LocalPath_Base.
     */
    public static String LocalPath_ImageCache = LocalPath_Webvod + "image_cache";

    public static String LocalPath_qyyjInfo = LocalPath_Base + "qyyjInfo";

    public static String PhoneNumbers = "PhoneNumbers";
    public static String Emails = "Emails";
    /**
     * Sysfs paths for the efuse, eth0 and wlan0 MAC addresses, in that order.
     */
    public static String[] MAC_PATHs = new String[] { "/sys/class/efuse/mac", "/sys/class/net/eth0/address",
            "/sys/class/net/wlan0/address" };

    /**
     * The first %s is the host, so every HD_ template below starts with that slot. HD_Login1 takes
     * host, sn and mac, and HD_Login2 adds name and password for five slots in all.
     */
    public static String HD_Server = "http://%s/forcetech/";
    public static String HD_Server_CMS = HD_Server + "cms/jsp/frontmember/";
    public static String HD_Login1 = HD_Server_CMS + "mnewlogin.do?sn=%s&mac=%s";
    public static String HD_Login2 = HD_Login1 + "&name=%s&password=%s";
    public static String HD_UpdatePwdService = HD_Server_CMS + "updatePwdService.do";
    public static String HD_CheckNewVersion = HD_Server + "updatestb?sn=%s&mac=%s&androidversion=%s";
    public static String HD_GetUserInfo = HD_Server_CMS + "getuserinfo.do?sn=%s&mac=%s";
    /**
     * The fixed ver, the empty userid and the empty token are part of the template.
     */
    public static String HD_GetConfig = HD_Server_CMS + "getconfig.do?sn=%s&mac=%s&ver=201003&userid=&token=";
    /**
     * Takes the host by format, with the film id appended to the end.
     */
    public static String HD_PlayValidate = HD_Server + "playvalidate?type=1&filmid=";
    public static String HD_GetMessagerInfo = HD_Server + "cms/jsp/getMessagerInfo.do?deviceBatchId=";

    public final static String FILE_Favorite = "favorite";
    /**
     * Holds the same string as FILE_Favorite.
     */
    public final static String FILE_Favorite_Keys = FILE_Favorite;

    public static String KEY_Report_SDCardWriteFail = "sd_w_fail";
    public static String KEY_Report_PrepareTimeout = "prepare_timeout";
    public static String KEY_Report_PasswordRollback = "pwd_rollback";

}
