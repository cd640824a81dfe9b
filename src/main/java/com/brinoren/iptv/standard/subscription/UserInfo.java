/*
 * Holds the device's account state in static fields: QID, current and previous password, serial
 * number, CMS user name and password, credit and supplier id. buildUserInfo(Context) loads the QID
 * data first from a text file on local storage and, if that gives no QID, from the "QYUSER"
 * SharedPreferences. save writes the same data back to both places. Password updates move the
 * current password into the "last" slot before saving. Because mContext and qydatasp are set only
 * by the load calls or save, one of the buildUserInfo overloads must run before save,
 * getContractInfoString or getProductInfo.
 */
package com.brinoren.iptv.standard.subscription;

import android.content.Context;
import android.content.SharedPreferences;

import com.brinoren.iptv.standard.BuildConfig;
import com.brinoren.iptv.standard.CMSInfoReport;
import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.chiphelper.ChipHelper;
import com.brinoren.iptv.standard.io.FileHelper;
import com.brinoren.iptv.standard.net.NetHelper;
import com.brinoren.iptv.standard.utils.Const;
import com.brinoren.iptv.standard.utils.SystemHelper;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    public static ProductInfo mProductInfo;
    public static boolean isOldUser;
    public static boolean hasEmail;
    public static boolean hasSimNo;
    private static Context mContext;
    private static long serverTime = 0;
    private static String mUserName;
    private static String mUserPWD;
    private static String mLastPWD;
    private static String sn;
    private static String qyyjid;
    private static String qyyjpwd;
    private static String lastqyyjpwd;
    private static int mCredit = 0;
    private static int mSupplierId = 0;
    public static boolean hasWeixin = false;
    public static boolean isShowStartUpBind = true;

    public static boolean buildUserInfo(Context context) {
        // 先读取缓存文件，没有用户数据时再读取preferences
        mContext = context;
        // The hardware id is only a default; a file line or the QID can replace it below.
        sn = getHWID();

        boolean hasQID = true;
        FileHelper.createLocalPath();

        String qyyj = FileHelper.readAll(Const.LocalPath_qyyjInfo);
        if (qyyj != null && !qyyj.isEmpty()) {
            // Accepts LF or CRLF line ends. The lines are QID, password, serial, last password,
            // and a fifth line, if present, overrides the fourth. For example "Q1\r\nP1" gives QID
            // Q1, password P1, serial Q1 and last password P1.
            String[] arr = qyyj.split("\r?\n");
            qyyjid = arr[0].trim();
            qyyjpwd = arr.length > 1 ? arr[1].trim() : "";
            if (arr.length > 2) {
                // Unlike the first two lines, the serial and last-password lines are not trimmed.
                sn = arr[2];
            } else {
                sn = qyyjid;
            }
            if (arr.length > 3) {
                lastqyyjpwd = arr[3];
            } else {
                lastqyyjpwd = qyyjpwd;
            }
            if (arr.length > 4) {
                lastqyyjpwd = arr[4];
            }


        }
        // The preferences are opened even when the file supplied the QID, because save and clear
        // reuse this handle.
        qydatasp = context.getSharedPreferences("QYUSER",
                Context.MODE_PRIVATE);
        isShowStartUpBind = qydatasp.getBoolean("isShowStartUpBind", true);
        // 无上次用户数据时从preferences读取
        if (qyyjid == null || qyyjid.equals("")) {
            qyyjid = qydatasp.getString("QID", "").trim();
            qyyjpwd = qydatasp.getString("QPWD", "");
            lastqyyjpwd = qydatasp.getString("LastQPWD", "");
        }

        // Returns false only when neither the file nor the preferences gave a non-empty QID.
        if (qyyjid == null || qyyjid.equals("")) {
            hasQID = false;
        }
        return hasQID;
    }

    /**
     * Sets only the context, QID and password; the serial and last password stay as they were, and
     * save opens the preferences lazily.
     */
    public static void buildUserInfo(Context context, String qid, String qpwd) {
        mContext = context;
        qyyjid = qid;
        qyyjpwd = qpwd;
    }
    public static String getSN() {
        return sn;
    }

    public static String getQID() {
        return qyyjid;
    }

    public static void setQPWD(String pwd) {
        qyyjpwd = pwd;
    }

    public static String getQPWD() {
        return qyyjpwd;
    }

    public static String getLastQPWD() {
        return lastqyyjpwd;
    }

    public static String getUserName() {
        return mUserName;
    }

    public static String getUserPWD() {
        return mUserPWD;
    }

    public static String getLastUserPWD() {
        return mLastPWD;
    }

    public static void setCredit(int credit) {
        mCredit = credit;
    }

    public static int getCredit() {
        return mCredit;
    }

    private static SharedPreferences qydatasp;

    public static boolean save() {
        // Uses the same four-line layout that buildUserInfo reads back; a null field is written as
        // the text "null" by string concatenation.
        String s = qyyjid + "\r\n" + qyyjpwd + "\r\n" + sn + "\r\n" + lastqyyjpwd;
        boolean written = FileHelper.Write(Const.LocalPath_qyyjInfo, s);
        // A failed file write is reported to the CMS only when product info is loaded; the method
        // still goes on to the preferences.
        if (!written && mProductInfo != null) {
            (new CMSInfoReport()).execute(getQID(), getHWID(),
                    Const.KEY_Report_SDCardWriteFail, mProductInfo.getContractInfo() + "SDPath=" + Const.LocalPath_Base);
        }
        // Needed after the three-argument buildUserInfo, which never opens the preferences;
        // mContext must already be set.
        if (qydatasp == null) {
            qydatasp = mContext.getSharedPreferences("QYUSER",
                    Context.MODE_PRIVATE);
        }

        SharedPreferences.Editor e = qydatasp.edit();
        // trim needs a non-null QID, so save must follow a load or an update that set one.
        e.putString("QID", qyyjid.trim());
        e.putString("QPWD", qyyjpwd);
        e.putBoolean("isShowStartUpBind",isShowStartUpBind);
        e.putString("LastQPWD", lastqyyjpwd);
        // The result reflects only the preferences commit, not the file write.
        return e.commit();
    }

    public static boolean updateQPWD(String newpwd) {
        // Rotating first means getLastQPWD returns the password that was in use before this
        // change.
        lastqyyjpwd = qyyjpwd;
        qyyjpwd = newpwd;
        return save();
    }

    /**
     * The five keys are read in order, and a missing key throws. The fields set before that key
     * stay changed, nothing is saved, and false is returned. True means parsing succeeded,
     * whatever save returns.
     */
    public static boolean updateUser(JSONObject jsonUser) {
        boolean result = false;
        try {
            sn = jsonUser.getString("deviceno");
            qyyjid = jsonUser.getString("qyyjid");
            lastqyyjpwd = qyyjpwd;
            qyyjpwd = jsonUser.getString("qyyjpwd");
            mUserName = jsonUser.getString("username");
            mUserPWD = jsonUser.getString("userpwd");
            save();
            result = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Changes the CMS credentials in memory only; nothing here is persisted.
     */
    public static void updateUser(String username, String pwd) {
        mUserName = username;
        mLastPWD = mUserPWD;
        mUserPWD = pwd;
    }

    public static boolean isQUser() {
        return qyyjid != null && !qyyjid.equals("");
    }

    public static boolean isHDUser() {
        return mUserName != null && !mUserName.equals("");
    }

    public static void setSN(String s) {
        sn = s;
    }

    /**
     * Clears memory only; the last password, credit and the stored file and preferences are left
     * as they are.
     */
    public static void remove() {
        sn = null;
        qyyjid = null;
        qyyjpwd = null;
        mUserName = null;
        mUserPWD = null;
    }

    /**
     * Needs qydatasp to be set by buildUserInfo(Context) or save. It also wipes the preferences
     * and deletes the text file, so the next buildUserInfo returns false.
     */
    public static void clear() {
        remove();
        SharedPreferences.Editor e = qydatasp.edit();
        e.clear();
        e.commit();
        File qyyjInfo = new File(Const.LocalPath_qyyjInfo);
        if (qyyjInfo.exists()) {
            qyyjInfo.delete();
        }
    }


    /**
     * Uses the Ethernet MAC with colons by default. On an A10 chip it uses the lowercase chip id
     * instead, unless that id is all zeros. Any exception or null result gives "NONE".
     */
    public static String getHWID() {
        String sn;
        try {

            ChipHelper.getChipID();
            sn = NetHelper.getEthMacWithColon();
            if (ChipHelper.isA10()) {
                sn = ChipHelper.getChipID().toLowerCase();
                if (sn.equals("00000000000000000000000000000000")) {
                    sn = NetHelper.getEthMacWithColon();
                }
            }
        } catch (Exception e) {
            sn = "NONE";
        }
        if (sn == null) {
            sn = "NONE";
        }
        return sn;
    }

    /**
     * Never earlier than the last server time; while serverTime is still 0, the device clock is
     * used.
     */
    public static long getNow() {
        return Math.max(System.currentTimeMillis(), serverTime);
    }

    public static void setServerTime(long t) {
        serverTime = t;
    }

    public static String getContractInfoString() {
        String baseInfo = "";
        // The lite flavor shows only the QID, while other flavors format QID, serial and password.
        // Both paths need mProductInfo to be non-null.
        if (!BuildConfig.FLAVOR.equals("lite")) {
            baseInfo = String.format(mContext.getString(R.string.account_userinfo),
                    getQID(), getSN(), getQPWD()) + "\n";

        } else {
            baseInfo = getQID() + "\n";
        }
        return baseInfo + mContext.getString(R.string.account_msg_contracts)
                + mProductInfo.getContractInfo();
    }

    public static String getClearInfo() {
        // mProductInfo must be loaded, and a null user name appears as "CMSUserName=null;".
        String hardware = "Hardware=" + SystemHelper.getModel() + ";";
        String cmsUser = "CMSUserName=" + mUserName + ";";
        String c = "Contracts=" + mProductInfo.getContractIds();
        return hardware + cmsUser + c;
    }

    public static void setSupplierId(int supplierId) {
        mSupplierId = supplierId;
    }

    public static int getSupplierId() {
        return mSupplierId;
    }

    public static ProductInfo getProductInfo() {
        // Created lazily from mContext, so a load call must have run first.
        if (mProductInfo == null) {
            mProductInfo = new ProductInfo(mContext);
        }
        return mProductInfo;

    }
}
