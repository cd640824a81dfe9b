/*
 * Returns the MD5 of the string's UTF-8 bytes as 32 lowercase hex digits, or an empty string if
 * hashing fails.
 */
package com.brinoren.iptv.standard.security;

import java.security.MessageDigest;

public class MD5 {

	public String getMD5(String s) {
		StringBuilder sb = new StringBuilder();
		try {
			byte[] bytes = MessageDigest.getInstance("MD5").digest(s.getBytes("utf-8"));
			for (byte b : bytes) {
				sb.append(String.format("%02x", b & 0xFF));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
}
