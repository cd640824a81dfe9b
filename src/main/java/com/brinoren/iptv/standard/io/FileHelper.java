/*
 * Static helpers for the app's local folders under Const's paths: making them, reading a file
 * whole or its first line, writing UTF-8 text, and emptying a folder tree. The readers return null
 * and Write returns false on any exception, so callers check the result instead of catching.
 */
package com.brinoren.iptv.standard.io;

import com.brinoren.iptv.standard.utils.Const;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;

public class FileHelper {

	public static void createLocalPath() {
		new File(Const.LocalPath_Base).mkdirs();
		new File(Const.LocalPath_Splash).mkdirs();
		new File(Const.LocalPath_Webvod).mkdirs();
		new File(Const.LocalPath_ImageCache).mkdirs();
	}

	public static String readAll(String path) {
		try {
			InputStream is = new FileInputStream(path);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			is.close();
			// Bytes are gathered first and decoded once, so a UTF-8 character split across two
			// 4096-byte reads still comes out whole.
			return bos.toString("utf-8");
		} catch (Exception e) {
			return null;
		}
	}

	public static String readLine(String path) {
		try {
			BufferedReader br = new BufferedReader(new FileReader(path));
			String line = br.readLine();
			br.close();
			return line;
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean Write(String path, String text) {
		try {
			OutputStream os = new FileOutputStream(path);
			os.write(text.getBytes("utf-8"));
			os.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Recurses into a subfolder before deleting it, because a folder only deletes once it is
	 * empty; dir itself is kept.
	 */
	public static void deleteAllFiles(File dir) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (f.isDirectory())
				deleteAllFiles(f);
			f.delete();
		}
	}

	public static boolean fileIsExists(String path) {
		return new File(path).exists();
	}
}
