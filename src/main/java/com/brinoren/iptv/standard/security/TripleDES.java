/*
 * Encrypts bytes to unwrapped Base64, and decrypts Base64 back to a string, using DESede in ECB
 * mode with PKCS5 padding. Both directions print any failure and return null, and both build the
 * cipher from the key text right-padded to 24 characters.
 */
package com.brinoren.iptv.standard.security;

import android.util.Base64;

import com.brinoren.iptv.standard.utils.StringHelper;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class TripleDES {
	private static final String CIPHER_DESC = "DESede/ECB/PKCS5Padding";
	private static final String DES = "DESede";
	private static final String PADDING = "0";

	public String encryptString(byte[] data, String key) {
		try {
			byte[] bytes = getCipher(Cipher.ENCRYPT_MODE, key).doFinal(data);
			return Base64.encodeToString(bytes, Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public String decryptString(byte[] data, byte[] key) {
		try {
			byte[] bytes = Base64.decode(data, Base64.DEFAULT);
			return new String(getCipher(Cipher.DECRYPT_MODE, new String(key)).doFinal(bytes));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private Cipher getCipher(int mode, String key) throws Exception {
		// DESedeKeySpec needs 24 key bytes. "abc" becomes "abc" followed by 21 "0" characters; a
		// longer key is passed whole, and the spec uses its first 24 bytes.
		String m = StringHelper.rightPad(key, 24, PADDING);
		DESedeKeySpec desKeySpec = new DESedeKeySpec(m.getBytes());
		Cipher cipher = Cipher.getInstance(CIPHER_DESC);
		cipher.init(mode, SecretKeyFactory.getInstance(DES).generateSecret(desKeySpec));
		return cipher;
	}
}
