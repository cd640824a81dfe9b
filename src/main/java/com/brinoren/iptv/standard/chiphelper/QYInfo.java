package com.brinoren.iptv.standard.chiphelper;

import com.brinoren.iptv.standard.io.FileHelper;
import com.brinoren.iptv.standard.utils.Const;

public class QYInfo {
	
	private static String QYID;
	private static String QYPWD;
	private static String lastQYPWD;
	private static String SN;
	
	public static void setQYID(String id) {
		QYID = id;
	}
	
	public static String getQYID() {
		return QYID;
	}
	
	public static void setQYPWD(String pwd) {
		QYPWD = pwd;
	}
	
	public static String getQYPWD() {
		return QYPWD;
	}
	
	public static String getLastQYPWD() {
		return lastQYPWD;
	}
	public static boolean loadFromFile() {
		return loadFromFile(Const.LocalPath_qyyjInfo);
	}
	
	public static boolean loadFromFile(String file) { 
		FileHelper.createLocalPath();
		String qyyj = FileHelper.readAll(file);
		if (qyyj != null && !qyyj.isEmpty()) {
			String arr[] = qyyj.split("\r?\n"); // 文件内容：分行\r\n或\n
			QYID = arr[0].trim(); // 账号
			QYPWD = arr.length > 1 ? arr[1].trim() : ""; // 密码
			// 硬件识别码
			if (arr.length > 2) {
				SN = arr[2];
			} else {
				SN = QYID;
			}
			if (arr.length > 4) {
				lastQYPWD = arr[4];
			} else {
				lastQYPWD = arr.length > 3 ? arr[3] : QYPWD;
			}
		}
		// Success needs an account of exactly 8 characters. A missing or empty file changes no
		// fields, so the result then reflects any earlier load.
		if (QYID == null || QYID.length() != 8)
			return false;
		
		return true;
	}
}
