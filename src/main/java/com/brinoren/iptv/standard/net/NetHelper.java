/*
 * Static networking helpers: GET and POST over HttpURLConnection with an SID header, quick GETs
 * and gzip downloads through the Apache HttpClient, local IPv4 and eth0 MAC lookup, and
 * connectivity checks through a cached ConnectivityManager. GET and POST read replies as UTF-8 and
 * return partial or empty text on I/O errors instead of throwing. A POST made without a cookie
 * stores any Set-Cookie reply in the shared CookieString, which callers can pass back to
 * HttpPost_UseCookie.
 */
package com.brinoren.iptv.standard.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.brinoren.iptv.standard.io.FileHelper;
import com.brinoren.iptv.standard.utils.Const;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.util.InetAddressUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;

public class NetHelper {
	private static String TAG = "NetHelper";
	/**
	 * Holds the last non-empty Set-Cookie value from a cookie-less POST; each later such reply
	 * overwrites it.
	 */
	public static String CookieString = null;
	private static final int TIMEOUT_Socket = 10000;
	private static final int TIMEOUT_Connection = 10000;
	/**
	 * Fetched from the first Context passed in and reused for every later call.
	 */
	private static ConnectivityManager mConnectivityManager;

	//得到网络IP地址 
	public static String getLocalHostIP() { 
		try { 
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) { 
				NetworkInterface nif = en.nextElement(); 
				for (Enumeration<InetAddress> inet = nif.getInetAddresses(); inet.hasMoreElements();) { 
					InetAddress ip = inet.nextElement(); 
					if (!ip.isLoopbackAddress() && InetAddressUtils.isIPv4Address(ip.getHostAddress())) { 
						return ip.getHostAddress(); 
				} 
			} 
		}
	  } catch (SocketException e) { 
		    e.printStackTrace(); 
	  }
	  return "127.0.0.1"; 
	} 

	
	//得到网卡mac地址
	private static String getMacAddress(NetworkInterface nic ) {  
	 	// Builds uppercase hex with no separators, each byte padded to two digits, so bytes
	 	// 0x0A,0x1B give "0A1B". A null interface or a null hardware address throws inside the
	 	// try, and the method returns null.
	 	String macStr = null;  
	 	try {  
	 		  byte[] b = nic.getHardwareAddress();  
	          StringBuffer buffer = new StringBuffer();  
	          for (int i = 0; i < b.length; i ++) {  
	              // Masking with 0xFF turns a negative byte such as -1 into 255, so toHexString
	              // prints "ff" rather than a sign-extended int.
	              String str = Integer.toHexString(b[i] & 0xFF);  
	              if (str.length() == 1) {  
	                  str = "0" + str;  
	              }  
	              buffer.append(str);  
	          }  
	          macStr = buffer.toString().toUpperCase();  
		} catch (Exception e) {  
	 	    e.printStackTrace();  
	 	}  
	 	return macStr;  
	}
	/**
	 * 读取以太网的Mac物理地址。
	 * @return
	 */
	public static String getEthMacAddress(){
		// If no interface is named "eth0", nic stays null and getMacAddress returns null.
		NetworkInterface nic = null;  
		try {
			 nic = NetworkInterface.getByName("eth0");
			
		} catch (SocketException e) {
			e.printStackTrace();
		}  
		return getMacAddress(nic);
	}
	
	/**
	 * 依次读取Const.MAC_PATHs中的文件，返回有冒号的format；都无效时读取以太网Mac地址。
	 * @return: 如 00:11:22:33:44:55
	 */
	public static String getEthMacWithColon(){
		// Tries each path in order and accepts the first line that is exactly 17 characters long
		// (six colon-separated bytes) and not all zeros. Otherwise it falls back to
		// getEthMacAddress, which returns the colon-free form or null.
		for (int i = 0; i < Const.MAC_PATHs.length; i++ ){
			String macPath = Const.MAC_PATHs[i];
		    File f = new File(macPath);
		    if (f.exists()) {
				String mac = FileHelper.readLine(macPath);
				if (mac!=null && mac.length() ==17 && !mac.equals("00:00:00:00:00:00"))
					return mac;
			}
		}
		return getEthMacAddress();
	}
	
	/**
	 * 
	 * @param s
	 * @param enc - utf-8
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public static String decode(final String s,final String enc)
			 throws UnsupportedEncodingException {
		// Null passes through as null instead of reaching URLDecoder.
		return (s == null) ? null : URLDecoder.decode(s,enc);
		}
	
	/**
	 * 
	 * @param s
	 * @param enc - utf-8
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public static String encode(final String s,final String enc)
			 throws UnsupportedEncodingException {
		// Null is encoded as the empty string, so the result is never null.
		return URLEncoder.encode((s == null) ? "" : s,enc);
		}

    public static HttpClient getHttpClient() {
        // Sets 10-second connect and socket timeouts. A new client is built on each call, and the
        // caller owns it.
        final BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_Connection);
        HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_Socket);
        final HttpClient client = new DefaultHttpClient(httpParams);
        return client;
    }
	private static String HttpGet(String host,boolean check)
	{
		String s;
		StringBuffer strHtml = new StringBuffer("");
		HttpURLConnection connection = null;
		try {
			// Spaces are stripped, not encoded, before parsing, so "a b/c" becomes "ab/c".
			s = host.replace(" ", "");
			URL server = new URL(s);
			connection = (HttpURLConnection) server.openConnection();  //这个步骤，将服务器链接对象打开
			connection.setConnectTimeout(TIMEOUT_Connection);
			// The read timeout is 5 seconds, half of the connect timeout.
			connection.setReadTimeout(5000);
			// The SID header goes only on the checked variant, HttpGet; HttpGet_Uncheck leaves it
			// out.
			if (check)  connection.setRequestProperty("SID", Const.mSID);
			connection.connect();  //这个步骤，服务器开始连接
			InputStream urlStream = connection.getInputStream();
			BufferedInputStream buff = new BufferedInputStream(urlStream);
			Reader r = new InputStreamReader(buff,"utf-8");
			BufferedReader br = new BufferedReader(r);
			String strLine;
			while ((strLine = br.readLine()) != null) {
				// Each line gets "\r\n" appended, so any non-empty body ends with CRLF.
				strHtml.append(strLine + "\r\n");
			}
			urlStream.close();
		} catch (SocketTimeoutException e) {
			// This catch must stay before the IOException catch because SocketTimeoutException is
			// a subclass of it. A timeout appends a fixed JSON error with result -1 and netmsg
			// "Timeout!" after any text already read.
			strHtml.append("{\"result\":-1,\"msg\":\"\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u65f6!\",\"netmsg\":\"Timeout!\"}");
		}catch (IOException e) {
			// Other I/O errors return whatever was read before the failure, often "".
			e.printStackTrace();
		} finally {
			// Disconnect runs on success and on failure.
			if (connection != null) connection.disconnect();
		}
		return strHtml.toString();
	}
	
	public static String HttpGet(String host)
	{
       return HttpGet(host,true);
	}
	public static String HttpGet_Uncheck(String host)
	{
		return HttpGet(host, false);
	}
	public static String HttpPost(String host, String body)
	{
		// Form-encoded and cookie-less, so any Set-Cookie reply updates CookieString.
		return HttpPost(host,body,"application/x-www-form-urlencoded",null);
	}
	public static String HttpPost_Json(String host, String body)
	{
		// JSON body, also cookie-less, so it can update CookieString.
		return HttpPost(host,body,"application/json",null);
	}
	
	/**
	 * 推荐方法，自动根据是否有CooKie设置respt-Header
	 * @param host
	 * @param body
	 * @param cookie
	 * @return
	 */
	public static String HttpPost_UseCookie(String host, String body,String cookie)
	{
		return HttpPost(host,body,"application/x-www-form-urlencoded",cookie);
	}
	
	/**
	 * 没有特殊情况，最好使用HttpPost_UseCookie。
	 */
	private static String HttpPost(String host, String body, String contentType,String cookie) {
		URL server;
		StringBuffer sbReturn = new StringBuffer("");
		HttpURLConnection connection = null;
		try {
			server = new URL(host);
			connection = (HttpURLConnection) server.openConnection();
			// Output must be enabled before connect; the body is written afterwards through
			// getOutputStream.
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestMethod("POST");
			connection.setUseCaches(false);
			connection.setInstanceFollowRedirects(true);
			connection.setRequestProperty("Content-Type", contentType);
			// Unlike GET, a POST always carries the SID header.
			connection.setRequestProperty("SID", Const.mSID);
			if (cookie!=null)
			   connection.setRequestProperty("Cookie", cookie);
			 
			connection.connect();
			 
			OutputStream outputStream = connection.getOutputStream();
	        if (body!=null)
	            outputStream.write(body.getBytes());		
			outputStream.flush();
			outputStream.close();
			InputStream urlStream = connection.getInputStream();
			BufferedInputStream buff = new BufferedInputStream(urlStream);
			Reader r = new InputStreamReader(buff,"utf-8");
			BufferedReader br = new BufferedReader(r);
			String strLine;
			while ((strLine = br.readLine()) != null) {
				// Lines are joined without separators, so line breaks in the reply are dropped,
				// unlike in HttpGet.
				sbReturn.append(strLine);
			}
			urlStream.close();	
			// A cookie is captured only when the caller supplied none, so a cookie-carrying call
			// never replaces CookieString; a missing or empty header keeps the old value.
			if (cookie==null)
			{
			String _cookie = connection.getHeaderField("set-cookie");
			if (_cookie!=null && _cookie.length() > 0)
				 CookieString = _cookie; 
			}
			return sbReturn.toString();
		} catch (IOException e) {
			// Falls through to return whatever was read, which is empty if the failure came before
			// reading.
			e.printStackTrace();
		} finally {
			if (connection != null) connection.disconnect();
		}
		return sbReturn.toString();
	}

	public static ConnectivityManager getConnectivityManager(Context context) {
		// Only the first context is used; later contexts are ignored once the manager is cached.
		if (mConnectivityManager == null) {
			mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
		}

		return mConnectivityManager;
	}
	
	public static NetworkInfo getActiveNetworkInfo(Context context) {
		return getConnectivityManager(context).getActiveNetworkInfo();
	}
	
	/**
	 * 判断当前网络是否连接.
	 * @param context
	 * @return
	 */
	public static boolean isNetworkConnected(Context context) {
		NetworkInfo mNetworkInfo = getActiveNetworkInfo(context);
		// No active network means no connection, so this returns false.
		if (mNetworkInfo != null) {
			return mNetworkInfo.isAvailable();
		}else{
		   return false;
		}
	}
	
	/**
	 * 判断wlan是否已经连接.
	 * @param context
	 * @return
	 */
	public static boolean isWifiConnected(Context context) {
		// Devices without WiFi return null for TYPE_WIFI, which maps to false.
		NetworkInfo mWiFiNetworkInfo = getConnectivityManager(context).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (mWiFiNetworkInfo != null) {
			 return mWiFiNetworkInfo.isConnected();
		}else{
			 return false;
		}
	}
	
	/**
	 * 判断Lan是否已经连接.
	 * @param context
	 * @return
	 */
	public static boolean isLanConnected(Context context) {
		// Devices without Ethernet return null for TYPE_ETHERNET, which maps to false.
		NetworkInfo mLanNetworkInfo = getConnectivityManager(context).getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
		if (mLanNetworkInfo != null) {
			 return mLanNetworkInfo.isConnected();
		}else{
			 return false;
		}
	}
	
	/**
	 * 获得连接类型
	 * @param context
	 * @return
	 */
	public static int getConnectedType(Context context) {
		NetworkInfo mNetworkInfo = getActiveNetworkInfo(context);
		// Returns a ConnectivityManager TYPE_ constant such as TYPE_WIFI, or -1 when no active
		// network is available.
		if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
			 return mNetworkInfo.getType();
		}else{
			 return -1;
		}
	}
	  
    /** 
     * 获取Wifi信号强度 
     * @param context
     * @return rssi值的绝对值 
     */  
    public static int getWifiRssi(Context context) {  
        WifiManager wifi_service = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);  
        WifiInfo wifiinfo = wifi_service.getConnectionInfo();  
        // RSSI is a negative dBm value, so -65 becomes 65, and larger results mean a weaker
        // signal.
        return Math.abs(wifiinfo.getRssi());  
    } 
    
    public static String fastGet(String url){
		// Runs one GET with socket and connection timeouts from Const.Three_SECOND. Only status
		// 200 returns the body; other codes and exceptions are logged and return "", which
		// DNSPreference treats as a failure.
		HttpGet httpRequest = new HttpGet(url);
		//与服务器建立连接并发送请求
		HttpClient httpClient = new DefaultHttpClient();
		try {
			httpClient.getParams().setParameter("http.socket.timeout", Const.Three_SECOND);
			httpClient.getParams().setParameter("http.connection.timeout",Const.Three_SECOND );
			httpClient.getParams().setParameter("http.connection-manager.timeout", 100000000L);
			//取得HttpResponse
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			//若状态码为200，表示网络连接成功并打开
			int returnCode = httpResponse.getStatusLine().getStatusCode();
			if(returnCode == 200)
			{
				// EntityUtils decodes with the entity's declared charset, or ISO-8859-1 when none
				// is given.
				return EntityUtils.toString(httpResponse.getEntity());
			}
			else
			{
				Log.i("xxx",returnCode+" "+url);
			}
		}catch (ClientProtocolException e) {Log.i("xxx","ClientProtocolException "+e.getMessage());}
		catch (IOException e) {Log.i("xxx","IOException "+e.getMessage());}
		finally {httpClient.getConnectionManager().shutdown();}
		return "";
    }
    
    public static void clearWebViewCache(Context context){
    	try {
			// Deletes the WebView databases by name; an exception is swallowed so that the cache
			// directory is still cleared.
			context.deleteDatabase("webview.db");
			context.deleteDatabase("webviewCache.db");
    	} catch (Exception e) {
    		e.printStackTrace();
    	}    	
        // Files under cacheDir/webviewCache are deleted only when that directory exists.
        File webviewCacheDir = new File(context.getCacheDir().getAbsolutePath()+ "/webviewCache");   
        if (webviewCacheDir .exists()){
               FileHelper.deleteAllFiles(webviewCacheDir );  
        }	
    }
    
    public static String getZipFileContent(String host){
    	// Downloads the body, gunzips it in 4096-byte chunks and decodes the result as UTF-8. Any
    	// failure, including a body that is not gzip, returns null.
    	String resultString = null;
    	HttpClient client=new DefaultHttpClient();
    	try {
    		 HttpGet get=new HttpGet(host);
    		 // The buffer grows past its initial 4096 bytes as chunks are appended.
    		 ByteArrayBuffer bt=new ByteArrayBuffer(4096);
    		 HttpResponse response= client.execute(get);
    		 HttpEntity he= response.getEntity();
    		 InputStream is = he.getContent();
    		 if(is != null){
    			 GZIPInputStream gis = new GZIPInputStream(is);
    			 byte data[]=new byte[4096];
    			 int l;
                  while((l = gis.read(data)) != -1)
                  {
                       bt.append(data, 0, l);
                  }
                  gis.close();
                  resultString = new String(bt.toByteArray(), "utf-8");
    		 }
    	} catch (Exception e) {
    		// 失败时返回null
    	} finally {
    		// Shutting down the per-call client releases its connections on success and on
    		// failure.
    		client.getConnectionManager().shutdown();
    	}
    	return resultString;
    }
    	
}
