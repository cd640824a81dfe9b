/*
 * Writes the given ratio as decimal text to the sysfs video screen_mode file. An IOException, such
 * as the file not existing, is logged instead of thrown.
 */
package com.brinoren.iptv.standard.devices.m3;

import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;

public class M3SystemHelper {
	private static final String TAG = "m3system";

	public static void setScreenMode(int ratio) {
		try {
			FileWriter writer = new FileWriter("/sys/class/video/screen_mode");
			writer.write(ratio + "");
			writer.close();
		} catch (IOException e) {
			Log.i(TAG, "Non-M3 Device");
		}
	}
}
