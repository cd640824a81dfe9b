// Stand-in for the native ForceTV P2P engine: a local HTTP server on 127.0.0.1:9906 that relays the switched channel's link.
package com.forcetech.android;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

public class ForceTV {
	private static final String TAG = "ForceTV";
	private static ServerSocket mServer = null;
	private static volatile Channel mChannel = null;

	private static class Channel {
		String mId, mLink, mFccs;
		volatile long mLastData = System.currentTimeMillis();
	}

	public static synchronized void initForceClient() {
		if (mServer != null)
			return;
		try {
			mServer = new ServerSocket(9906, 50, InetAddress.getByName("127.0.0.1"));
		} catch (IOException e) {
			Log.e(TAG, "can't listen on 9906: " + e.getMessage());
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket s = mServer.accept();
						new Thread(new Runnable() {
							public void run() {
								serve(s);
							}
						}).start();
					}
				} catch (IOException e) {
					Log.e(TAG, "accept: " + e.getMessage());
				}
			}
		}).start();
	}

	private static void serve(Socket s) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
			String line = in.readLine();
			String[] request = (line == null) ? new String[0] : line.split(" ");
			while (line != null && line.length() > 0)
				line = in.readLine();
			OutputStream out = s.getOutputStream();
			if (request.length < 2) {
				reply(out, "400 Bad Request", "");
				return;
			}
			String target = request[1];
			String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
			Channel ch = mChannel;
			if (path.equals("/cmd.xml") && param(target, "cmd").equals("switch_chan")) {
				Channel c = new Channel();
				c.mId = param(target, "id");
				// The server value is only logged; this stub fetches the link straight over HTTP
				// and never contacts that server.
				c.mFccs = param(target, "server");
				c.mLink = param(target, "link");
				boolean ok = c.mId.length() > 0 && c.mLink.length() > 0 && !c.mLink.equals("null");
				if (ok)
					mChannel = c;
				Log.i(TAG, "switch_chan " + c.mId + " fccs " + c.mFccs + " link " + c.mLink);
				reply(out, "200 OK", "<ret cmd=\"switch_chan\" id=\"" + c.mId + "\" reason=\"" + (ok ? "success" : "no channel") + "\"/>");
			} else if (path.equals("/api") && param(target, "func").equals("stop_chan")) {
				mChannel = null;
				reply(out, "200 OK", "<ret func=\"stop_chan\" reason=\"success\"/>");
			} else if (path.equals("/api") && param(target, "func").equals("query_chan_data_info")) {
				String id = param(target, "id");
				if (ch != null && (id.length() == 0 || id.equals(ch.mId)))
					reply(out, "200 OK", "<ret func=\"query_chan_data_info\" id=\"" + ch.mId + "\" reason=\"success\" fccs_time=\""
							+ (System.currentTimeMillis() - ch.mLastData) / 1000 + "\"/>");
				else
					reply(out, "200 OK", "<ret func=\"query_chan_data_info\" id=\"" + id + "\" reason=\"no channel\"/>");
			} else if (ch != null && path.startsWith("/" + ch.mId + ".")) {
				relay(ch, out);
			} else {
				reply(out, "404 Not Found", "");
			}
		} catch (IOException e) {
			Log.i(TAG, "connection: " + e.getMessage());
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	private static void relay(Channel ch, OutputStream out) throws IOException {
		HttpURLConnection conn = null;
		InputStream in;
		try {
			conn = (HttpURLConnection) new URL(ch.mLink).openConnection();
			conn.setConnectTimeout(10000);
			in = conn.getInputStream();
		} catch (IOException e) {
			reply(out, "502 Bad Gateway", e.toString());
			if (conn != null)
				conn.disconnect();
			return;
		}
		try {
			String type = conn.getContentType();
			out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + (type == null ? "application/octet-stream" : type)
					+ "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
			byte[] buf = new byte[8192];
			int n;
			while (mChannel == ch && (n = in.read(buf)) > 0) {
				ch.mLastData = System.currentTimeMillis();
				out.write(buf, 0, n);
			}
			out.flush();
		} finally {
			conn.disconnect();
		}
	}

	private static void reply(OutputStream out, String status, String body) throws IOException {
		byte[] b = body.getBytes("UTF-8");
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/xml; charset=utf-8\r\nContent-Length: " + b.length
				+ "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
		out.write(b);
		out.flush();
	}

	private static String param(String target, String name) {
		int i = target.indexOf("&" + name + "=");
		if (i < 0)
			i = target.indexOf("?" + name + "=");
		if (i < 0)
			return "";
		i += name.length() + 2;
		int j = target.indexOf(name.equals("link") ? "&userid=" : "&", i);
		return target.substring(i, j < 0 ? target.length() : j);
	}
}
