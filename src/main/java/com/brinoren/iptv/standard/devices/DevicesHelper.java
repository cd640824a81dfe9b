/*
 * Runs the screen-mode switch on an AsyncTask background thread. The M3 check is evaluated once
 * when the class loads. On M3 hardware it writes mode 1; on other hardware the task does nothing.
 */
package com.brinoren.iptv.standard.devices;

import android.os.AsyncTask;

import com.brinoren.iptv.standard.chiphelper.ChipHelper;
import com.brinoren.iptv.standard.devices.m3.M3SystemHelper;

public class DevicesHelper extends AsyncTask<Void, Void, Void> {
	private static final String TAG = "DevicesHelper";
	private static final boolean isM3 = ChipHelper.isM3();

	/**
	 * A new task is created per call because an AsyncTask instance can execute only once.
	 */
	public static void setFullScreen() {
		DevicesHelper devicesHelper = new DevicesHelper();
		devicesHelper.execute();
	}

	@Override
	public Void doInBackground(Void... args) {
		if (isM3) {
			M3SystemHelper.setScreenMode(1);
		}
		return null;
	}
}
