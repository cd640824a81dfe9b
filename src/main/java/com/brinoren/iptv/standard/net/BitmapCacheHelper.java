/*
 * Maps an image URL to a cache file inside the image cache folder, named by the URL's MD5 hex
 * digest. It writes bitmaps there as PNG at quality 100, and Clear empties that folder.
 */
package com.brinoren.iptv.standard.net;

import android.graphics.Bitmap;

import com.brinoren.iptv.standard.io.FileHelper;
import com.brinoren.iptv.standard.security.MD5;
import com.brinoren.iptv.standard.utils.Const;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapCacheHelper {

	public static String getFileName(String url) {
		return Const.LocalPath_ImageCache + "/" + new MD5().getMD5(url);
	}

	public static void saveBitmapToFile(Bitmap bitmap, String path) throws IOException {
		FileOutputStream fos = new FileOutputStream(path);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.close();
	}

	public static void Clear() {
		FileHelper.deleteAllFiles(new File(Const.LocalPath_ImageCache));
	}
}
