/*
 * Keeps, in process-wide static state, the candidate servers received as a JSON array and which
 * one is current. setFccsServer should run before setCurrentFccsServer so that a saved choice is
 * checked against the list. switchFccsServer moves to the next server and saves the choice in
 * preferences.
 */
package com.brinoren.iptv.standard.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedList;

import org.json.JSONArray;

public class FccsServer {

	private static LinkedList<String> mFccsList = null;
	private static String mCurrentFccs = "";

	public static void setFccsServer(JSONArray aFccsArray) {
		mFccsList = new LinkedList<String>();
		for (int i = 0; i < aFccsArray.length(); i++) {
			mFccsList.add((String) aFccsArray.opt(i));
		}
		// Expects at least one entry in the array.
		mCurrentFccs = mFccsList.get(0);//第一次默认取第一个
	}

	public static void setCurrentFccsServer(String aFccs) {
		if (null != mFccsList) {
			if (!mFccsList.contains(aFccs)) {
				// 保存的CurrentFccs不在list，reset为从cms中得到的
				mCurrentFccs = mFccsList.get(0);
			} else {
				mCurrentFccs = aFccs;
			}
		} else {
			mCurrentFccs = aFccs;
		}
	}

	public static String getFccsServer() {
		return mCurrentFccs;
	}

	public static String switchFccsServer(Context aContext) {
		if (null != mFccsList && mFccsList.size() > 1) {
			int nPos = mFccsList.indexOf(mCurrentFccs);
			// Wraps around: with three servers, index 2 goes back to 0, and a current value not in
			// the list gives index -1, which also moves to 0.
			nPos = (nPos >= mFccsList.size() - 1) ? 0 : nPos + 1;
			mCurrentFccs = mFccsList.get(nPos);
		}
		try{
			SharedPreferences sp = aContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = sp.edit();
			edit.putString("FccsCurrent", FccsServer.getFccsServer());
			edit.commit();
		}catch(Exception e){
			
		}
		
		return mCurrentFccs;
	}
}
