/*
 * Derives a device identifier and the keys for time-stamped TripleDES strings exchanged with a
 * server, keeping all state in static fields shared by every caller. getChipID picks the CPU
 * serial on A10-class hardware, or the Ethernet MAC otherwise, and caches the result. getCipherKey
 * builds a key from the chip ID once and keeps it. getCipher encrypts the current time, shifted by
 * a server offset, followed by the chip ID. setServerKey decrypts a server reply, reads its
 * leading timestamp and stores how far the local clock is from it, so later getCipher calls follow
 * server time.
 */
package com.brinoren.iptv.standard.chiphelper;

import com.brinoren.iptv.standard.net.NetHelper;
import com.brinoren.iptv.standard.security.TripleDES;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ChipHelper {

	private static String TAG = "chiphelper";
	private static SimpleDateFormat cvDateFormat = new SimpleDateFormat(
			"yyyyMMddHHmmss");

	private static String ChipID = null;
	private static String CipherKey = null;
	private static String TimeStamp = null;
	/**
	 * Milliseconds added to the local clock when building a cipher; zero until setServerKey parses
	 * a server timestamp.
	 */
	private static long mTimeOffset = 0;

	// CPU hardware names treated as A10 devices
	private static ArrayList<String> mA10List = new ArrayList<String>() {
		{
			add("SUN4I");
			add("SUN5I");
			add("SUN6I");
			add("SUN7I");
			add("SUN8I");
			add("AUVIEW_V20");
			add("UPDA20");
		}
	};

	public static boolean isA10() {
		String cpuType = SystemInfoHelper.getCPU_Hardware();
		// Exact match against the list, so the upper-cased hardware name must equal an entry,
		// unlike isM3 which matches a substring.
		return mA10List.contains(cpuType);
	}

	public static boolean isM3() {
		return SystemInfoHelper.getCPU_Hardware().contains("MESON");
	}

	public static String getDeviceType() {
		String s = "Unkown";
		// A10 is tested first, so it wins if both tests pass.
		if (isA10())
			s = "A10";
		else if (isM3())
			s = "M3";
		return s;
	}

	public static String getDefaultIV() {
		return "123456789AB=";
	}

	public static String getMatchKey() {
		return "";
	}

	public static void setTimeStamp(String ts) {
		TimeStamp = ts;
	}

	public static String getTimeStamp() {
		return TimeStamp;
	}

	public static void setChipID(String chipid) {
		ChipID = chipid;
	}

	public static String getChipID() {
		// Computed once and then cached; setChipID replaces it. Example: MAC "aa:bb:cc:dd:ee:ff"
		// becomes "AABBCCDDEEFF", and a null or empty MAC gives "NONE".
		if (ChipID == null) {
			if (isA10())
				ChipID = SystemInfoHelper.getCPU_Serial_asKey();
			else {
				ChipID = NetHelper.getEthMacWithColon();
				if (ChipID == null || ChipID.equals(""))
					ChipID = "NONE";
				else
					ChipID = ChipID.toUpperCase().replace(":", "");
			}
		}
		return ChipID;
	}

	public static boolean isChipIDExist() {
		return ChipID != null && !ChipID.equals("");
	}

	public static String getInitCipher() {
		return new TripleDES().encryptString(getChipID().getBytes(),
				"00000000000=");
	}

	public static String getCipherKey() {
		return getCipherKey(ChipID);
	}

	// 动态加密密钥
	public static String getCipherKey(String chipID) {
		// The key is built only on the first call; later calls return the cached key and ignore
		// the argument. Example: "AABBCCDDEEFF" is cut to 11 characters, giving "AABBCCDDEEF=",
		// and "ABC" is padded to "ABC00000000=".
		if (CipherKey == null) {
			ChipID = chipID;
			CipherKey = rightPad(ChipID, "0", 11) + "=";
		}
		return CipherKey;
	}

	// 动态加密
	public static String getCipher() {
		return getCipher(ChipID);
	}

	// 动态加密字串
	public static String getCipher(String chipID) {

		// Overwrites the shared chip ID. The plaintext is the 14-digit timestamp followed by the
		// chip ID, encrypted with the cached key.
		ChipID = chipID;
		String replyTime = cvDateFormat.format(new Date(System
				.currentTimeMillis() + mTimeOffset));
		return new TripleDES().encryptString((replyTime + chipID)
				.getBytes(), getCipherKey());
	}

	// 服务端返回的加密
	public static void setServerKey(String key) {
		Date servDate = null;
		try {
			// The first 14 decrypted characters are parsed as yyyyMMddHHmmss. If the server time
			// is 1000 ms ahead of the local clock, the offset becomes 1000.
			servDate = cvDateFormat.parse(new TripleDES()
					.decryptString(key.getBytes(), getCipherKey().getBytes())
					.substring(0, 14));
		} catch (ParseException e) {
			// On a parse failure servDate stays null and the previous offset is kept.
			e.printStackTrace();
		}
		if (servDate != null)
			mTimeOffset = servDate.getTime() - System.currentTimeMillis();
	}

	// 用指定字符右补位
	private static String rightPad(String strSrc, String pad, int tolength) {
		String strtemp = "";
		int curLength = strSrc.length();
		String strReturn;
		// Longer input is cut to tolength, input of equal length is returned as is, and shorter
		// input has pad appended once per missing character.
		if ((strSrc != null) && (curLength > tolength)) {
			strReturn = strSrc.substring(0, tolength);
		} else if ((strSrc != null) && (curLength == tolength)) {
			strReturn = strSrc;
		} else {
			for (int i = 0; i < tolength - curLength; i++) {
				strtemp = strtemp + pad;
			}
			strReturn = strSrc + strtemp;
		}
		return strReturn;
	}
}
