/*
 * Pads on the left or right by repeating pad until the string reaches length. A multi-character
 * pad can overshoot: rightPad("ab", 5, "xy") gives "abxyxy".
 */
package com.brinoren.iptv.standard.utils;

public class StringHelper {

	public static String leftPad(String s, int length, String pad) {
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < length) {
			sb.insert(0, pad);
		}
		return sb.toString();
	}

	public static String rightPad(String s, int length, String pad) {
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < length) {
			sb.append(pad);
		}
		return sb.toString();
	}
}
