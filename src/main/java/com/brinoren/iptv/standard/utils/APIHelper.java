/*
 * Reads a JSON string value, giving "" for a missing key, and tests a string against Android's
 * email pattern, giving false for null.
 */
package com.brinoren.iptv.standard.utils;

import android.util.Patterns;

import org.json.JSONObject;

public class APIHelper {

	public static String getJsonStringSafely(JSONObject jo, String key) {
		return jo.optString(key, "");
	}

	public static boolean isEmail(String s) {
		return s != null && Patterns.EMAIL_ADDRESS.matcher(s).matches();
	}
}
