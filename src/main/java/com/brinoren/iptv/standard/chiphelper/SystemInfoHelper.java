/*
 * Reads /proc/cpuinfo and /proc/meminfo by running cat and returns their text split into lines.
 * The CPU lines are read once and cached in a static array. getCPU_Value scans them for the first
 * line whose upper-cased text starts with the key and returns the text after the colon.
 */
package com.brinoren.iptv.standard.chiphelper;

import java.io.InputStream;

public class SystemInfoHelper {

	private static String PATH_INFO_CPU = "/proc/cpuinfo";
	private static String PATH_INFO_MEM = "/proc/meminfo";
	private static String[] CPU_INFOs = null;

	public static String getCPU_Hardware() {
		return getCPU_Value("HARDWARE").toUpperCase();
	}

	public static String getCPU_Serial() {
		return getCPU_Value("SERIAL");
	}

	public static String getCPU_Serial_asKey() {
		return getCPU_Value("SERIAL").toUpperCase();
	}

	public static String getCPU_Value(String Key) {
		String r = "";
		if (CPU_INFOs == null) {
			CPU_INFOs = getCPUInfo();
		}
		for(String cpuinfo: CPU_INFOs) {
			// Only the line is upper-cased, so keys must be passed in upper case. Example:
			// "Hardware\t: sun7i" yields "sun7i", which getCPU_Hardware turns into "SUN7I".
			if (cpuinfo.toUpperCase().startsWith(Key)) {
				String Pair[] = cpuinfo.split(":\\s+", 2);
				// A matching line with no whitespace-separated value still ends the search, and ""
				// is returned.
				if (Pair != null && Pair.length > 1)
					r = Pair[1].trim();
				break;
			}
		}

		return r;
	}

	public static String[] getCPUInfo() {
		if (CPU_INFOs == null) {
			CPU_INFOs = getDetailInfo(PATH_INFO_CPU);
		}
		return CPU_INFOs;
	}

	public static String[] getMemoryInfo() {
		return getDetailInfo(PATH_INFO_MEM);
	}

	private static String[] getDetailInfo(String path) {
		String result = "";
		try {
			String[] args = { "/system/bin/cat", path };
			ProcessBuilder cmd = new ProcessBuilder(args);

			Process process = cmd.start();
			InputStream in = process.getInputStream();
			byte[] re = new byte[1024];
			int len;
			while ((len = in.read(re)) != -1) {
				result = result + new String(re, 0, len);
			}
			result.trim();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If the command fails, result stays empty and the split yields one empty line, so lookups
		// return "".
		return result.split("\n");
	}
}
