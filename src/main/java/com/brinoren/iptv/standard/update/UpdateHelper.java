/*
 * Reports the installed version code and name of other packages through PackageManager, either one
 * package at a time or as a batch requested and answered in JSON. The batch method reads a JSON
 * array of package names and returns a JSON array with one object per name, in input order.
 */
package com.brinoren.iptv.standard.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateHelper {
    private Context mContext;

    /**
     * A name that is not installed gets code -1 and no "name" key, so ["x.y"] with x.y absent
     * yields [{"packname":"x.y","code":-1}].
     */
    public static String getVersionInfo(Context context, String requestARR) {

        PackageManager pm = context.getPackageManager();
        JSONArray jsonARR = null;
        try {
            // This is created before the input is parsed, so malformed input returns "[]" rather
            // than failing on null, and a later JSON error returns the entries built so far.
            jsonARR = new JSONArray();
            JSONArray requestArr = new JSONArray(requestARR);

            for (int i = 0; i < requestArr.length(); i++) {
                JSONObject obj = new JSONObject();
                // The object is added to the array before it is filled, so each entry appears even
                // if a later put on it throws.
                jsonARR.put(obj);
                String packname = (String) (requestArr.opt(i));
                obj.put("packname", packname);
                try {
                    PackageInfo info = pm.getPackageInfo(packname, 0);
                    obj.put("code", info.versionCode);
                    obj.put("name", info.versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    obj.put("code", -1);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonARR.toString();
    }

    public static int getVersionCode(Context context, String packname) {
        PackageManager pm = context.getPackageManager();
        // This stays -1 when the package is not installed.
        int version = -1;
        try {
            PackageInfo info = pm.getPackageInfo(packname, 0);
            version = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    public static String getVersionName(Context context, String packname) {
        PackageManager pm = context.getPackageManager();
        // This stays empty when the package is not installed.
        String version = "";
        try {
            PackageInfo info = pm.getPackageInfo(packname, 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

}
