// Stand-in for the media side of the app's servers: the HD (forcetech) login, password and play-validation server,
// the channel lists (tvlist), the live streams, the EPG server, the letv resolver, the TV logo package, the
// announcement pages, the network test's pages and the dealer ads with their splash image. Its data is in stubs/data/.
package com.brinoren.iptv.stubs;

import com.brinoren.iptv.standard.security.TripleDES2;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaServer {
	private static final File DATA = new File("stubs/data");
	private static final long DAY = 24 * 60 * 60 * 1000L;
	private static final Pattern SESSION = Pattern.compile("JSESSIONID=([0-9a-f]+)");
	private static final Map<String, Session> mSessions = new ConcurrentHashMap<String, Session>();
	private static final SecureRandom mRandom = new SecureRandom();

	private static class Session {
		String key, playkey, newPwd;
		StandInServer.User user;
	}

	public static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().toString().replaceAll("\\?.*", "").replaceAll("/+", "/");
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		InputStream in = ex.getRequestBody();
		while (in.read() >= 0) {
		}
		String name = path.substring(path.lastIndexOf('/') + 1).replaceAll("\\.[^.]*$", "");
		try {
			if (path.equals("/forcetech/cms/jsp/frontmember/mnewlogin.do"))
				login(ex, q);
			else if (path.equals("/forcetech/cms/jsp/frontmember/updatePwdService.do"))
				updatePwd(ex);
			else if (path.equals("/forcetech/playvalidate"))
				playValidate(ex, q.get("filmid"));
			else if (path.startsWith("/tvlist/"))
				tvList(ex, name);
			else if (path.startsWith("/stream/") && streams().contains(name))
				stream(ex, name);
			else if (path.startsWith("/epg/") && channel("tvid", name) != null)
				epg(ex, name);
			else if (path.equals("/gslb"))
				letv(ex, q.get("stream_id"));
			else if (path.startsWith("/tvlogo/") && path.endsWith(".zip"))
				logos(ex, name);
			else if (path.startsWith("/announcement/") && read("announcements.json").has(name))
				announcement(ex, name, q);
			else if (path.equals("/test.aspx"))
				send(ex, 200, "text/html; charset=utf-8", "<html><body>.NET Framework 4.0</body></html>".getBytes("UTF-8"));
			else if (path.equals("/forcetech/data/liveapk.xml"))
				send(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\"?><liveapk><Category>live</Category></liveapk>".getBytes("UTF-8"));
			else if (path.startsWith("/dealer/") && read("dealers.json").has(name))
				dealer(ex, name);
			else if (path.startsWith("/splash/") && read("dealers.json").optJSONObject(name) != null
					&& read("dealers.json").getJSONObject(name).optBoolean("splash"))
				send(ex, 200, "image/png", png(320, 180, name.hashCode() * 0x9e3779b1));
			else
				send(ex, 404, "text/plain", ("no " + path).getBytes("UTF-8"));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private static void login(HttpExchange ex, Map<String, String> q) throws IOException, JSONException {
		Session s = session(ex);
		JSONObject r = new JSONObject();
		if (!q.containsKey("name") && s != null && s.user != null) {
			log("keep-alive of " + s.user.hdName);
			r.put("result", "1");
		} else if (!q.containsKey("name")) {
			String id = hex(16);
			s = new Session();
			s.key = hex(8);
			mSessions.put(id, s);
			ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/forcetech");
			r.put("result", "3").put("key", s.key);
		} else {
			StandInServer.User u = StandInServer.findUserByHdName(q.get("name"));
			if (s == null) {
				r.put("result", "0");
			} else if (u == null || !md5(s.key + u.hdPwd).equals(q.get("password"))) {
				r.put("result", "2");
			} else {
				s.user = u;
				s.playkey = hex(16);
				s.newPwd = hex(4);
				r.put("result", "1").put("playkey", s.playkey).put("mpwd", TripleDES2.encrypt(s.newPwd, s.key));
			}
			log("HD login " + q.get("name") + ": " + r.getString("result"));
		}
		send(ex, 200, "text/plain; charset=utf-8", r.toString().getBytes("UTF-8"));
	}

	private static void updatePwd(HttpExchange ex) throws IOException, JSONException {
		Session s = session(ex);
		boolean ok = s != null && s.user != null && s.newPwd != null;
		if (ok) {
			s.user.hdPwd = s.newPwd;
			s.newPwd = null;
			log("HD password of " + s.user.hdName + " changed");
		}
		send(ex, 200, "text/plain; charset=utf-8", new JSONObject().put("result", ok ? "1" : "0").toString().getBytes("UTF-8"));
	}

	private static void playValidate(HttpExchange ex, String filmid) throws IOException, JSONException {
		Session s = session(ex);
		JSONObject ch = channel("filmid", filmid);
		String result, info, link = "";
		if (s == null || s.user == null) {
			result = "0";
			info = "not logged in";
		} else if (ch == null) {
			result = "4";
			info = "no such film";
		} else if (!ch.optBoolean("free") && !s.user.paid) {
			result = "2";
			info = "not paid";
		} else {
			result = "1";
			info = "ok";
			link = TripleDES2.encrypt(StandInServer.BASE + "stream/" + filmid + ".ts", "newiptv");
		}
		log("playvalidate " + filmid + ": " + info);
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><playvalidate><result>" + result + "</result><filmid>"
				+ esc(filmid) + "</filmid><link>" + link + "</link><info>" + info + "</info></playvalidate>";
		send(ex, 200, "text/xml; charset=utf-8", xml.getBytes("UTF-8"));
	}

	// <products>_<locale>, e.g. 3_zh_CN: the channels of those products, tags in that language, gzipped.
	private static void tvList(HttpExchange ex, String name) throws IOException, JSONException {
		JSONObject data = read("tvlist.json");
		JSONArray channels = data.getJSONArray("channels");
		if (name.equals("Net_Test")) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < channels.length(); i++)
				sb.append(channels.getJSONObject(i).getInt("tvid")).append(' ').append(channels.getJSONObject(i).getString("filmname")).append('\n');
			send(ex, 200, "text/plain; charset=utf-8", sb.append("[Done]\n").toString().getBytes("UTF-8"));
			return;
		}
		List<Integer> products = new ArrayList<Integer>();
		StringBuilder locale = new StringBuilder();
		for (String part : name.split("_")) {
			if (part.matches("\\d+"))
				products.add(Integer.valueOf(part));
			else
				locale.append(locale.length() > 0 ? "_" : "").append(part);
		}
		if (products.isEmpty()) {
			send(ex, 404, "text/plain", "no such list".getBytes("UTF-8"));
			return;
		}
		JSONObject names = data.getJSONObject("tagNames").optJSONObject(locale.toString());
		Set<String> tags = new LinkedHashSet<String>();
		JSONArray list = new JSONArray();
		for (int i = 0; i < channels.length(); i++) {
			JSONObject c = channels.getJSONObject(i);
			if (!products.contains(c.getInt("product")))
				continue;
			JSONObject o = new JSONObject().put("tvid", c.getInt("tvid")).put("filmname", c.getString("filmname")).put("format", "ts");
			JSONArray tv = new JSONArray();
			for (int j = 0; j < c.getJSONArray("tags").length(); j++) {
				String t = c.getJSONArray("tags").getString(j);
				t = names != null ? names.optString(t, t) : t;
				tv.put(t);
				tags.add(t);
			}
			o.put("tvtag", tv);
			if (c.has("filmid"))
				o.put("filmid", c.getString("filmid"));
			else if (c.has("letv"))
				o.put("urls", new JSONArray().put("http://live.gslb.letv.com/gslb?stream_id=" + c.getString("letv") + "&tag=live"));
			else
				o.put("urls", new JSONArray().put(StandInServer.BASE + "stream/" + c.getString("stream") + ".ts"));
			list.put(o);
		}
		StringBuilder tag = new StringBuilder();
		for (String t : tags)
			tag.append(tag.length() > 0 ? "|" : "").append(t);
		log("tvlist " + name + ": " + list.length() + " channels");
		send(ex, 200, "text/plain", gzip(new JSONObject().put("tag", tag.toString()).put("tvlist", list).toString()));
	}

	// A few KB of MPEG-TS packets on PID 0x100 carrying the stream's name.
	private static void stream(HttpExchange ex, String name) throws IOException {
		byte[] id = name.getBytes("UTF-8");
		byte[] b = new byte[188 * 24];
		for (int p = 0; p < 24; p++) {
			int o = p * 188;
			// Each 188-byte packet follows the MPEG-TS header layout: sync byte 0x47, then a PID
			// of 0x100 with the payload-unit-start flag only on packet 0, then payload-only
			// adaptation control with a continuity counter that wraps at 16 (0 to 15, then 0 to 7
			// over the 24 packets). Unlike a real transport stream, there is no PAT or PMT on PID
			// 0 to point a demuxer at PID 0x100, and the payload is the name's bytes repeated
			// rather than audio or video.
			b[o] = 0x47;
			b[o + 1] = (byte) (p == 0 ? 0x41 : 0x01);
			b[o + 3] = (byte) (0x10 | (p & 0x0f));
			for (int i = 4; i < 188; i++)
				b[o + i] = id[(p + i) % id.length];
		}
		send(ex, 200, "video/mp2t", b);
	}

	private static void epg(HttpExchange ex, String id) throws IOException, JSONException {
		JSONObject plans = read("epg.json");
		JSONArray plan = plans.has(id) ? plans.getJSONArray(id) : plans.getJSONArray("default");
		long now = System.currentTimeMillis();
		JSONObject data = new JSONObject().put("yesterday", day(plan, now - DAY)).put("today", day(plan, now)).put("tomorrow", day(plan, now + DAY));
		String updated = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now));
		send(ex, 200, "text/plain", gzip(new JSONObject().put("updatedate", updated).put("data", data).toString()));
	}

	private static JSONArray day(JSONArray plan, long time) throws JSONException {
		String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
		JSONArray a = new JSONArray();
		for (int i = 0; i < plan.length(); i++)
			a.put(new JSONObject().put("name", plan.getJSONArray(i).getString(1)).put("epgtime", plan.getJSONArray(i).getString(0)).put("date", date));
		return a;
	}

	private static void letv(HttpExchange ex, String streamId) throws IOException, JSONException {
		JSONArray nodes = new JSONArray();
		if (channel("letv", streamId) != null)
			nodes.put(new JSONObject().put("location", StandInServer.BASE + "stream/" + streamId + ".ts"));
		log("letv " + streamId + ": " + nodes.length() + " nodes");
		send(ex, 200, "application/json", new JSONObject().put("nodelist", nodes).toString().getBytes("UTF-8"));
	}

	// Entries <package>/tv_<tvid>.png, extracted beside the package they make IptvApplication.gTV_LogoPath.
	private static void logos(HttpExchange ex, String pkg) throws IOException, JSONException {
		JSONArray channels = read("tvlist.json").getJSONArray("channels");
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ZipOutputStream z = new ZipOutputStream(bo);
		z.putNextEntry(new ZipEntry(pkg + "/"));
		for (int i = 0; i < channels.length(); i++) {
			int tvid = channels.getJSONObject(i).getInt("tvid");
			z.putNextEntry(new ZipEntry(pkg + "/tv_" + tvid + ".png"));
			z.write(png(64, 36, tvid * 0x2f5a3d));
			z.closeEntry();
		}
		z.close();
		send(ex, 200, "application/zip", bo.toByteArray());
	}

	private static void announcement(HttpExchange ex, String key, Map<String, String> q) throws IOException, JSONException {
		JSONObject a = read("announcements.json").getJSONObject(key);
		String lang = q.containsKey("lang") ? q.get("lang") : "en_US";
		String title = a.getJSONObject("title").optString(lang, a.getJSONObject("title").getString("en_US"));
		String body = a.getJSONObject("body").optString(lang, a.getJSONObject("body").getString("en_US"));
		String html = "<html lang=\"" + esc(lang) + "\"><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h2>"
				+ esc(title) + "</h2><p>" + esc(body) + "</p><p>" + esc(q.get("qyid")) + " " + new SimpleDateFormat("yyyy-MM-dd").format(new Date())
				+ "</p></body></html>";
		send(ex, 200, "text/html; charset=utf-8", html.getBytes("UTF-8"));
	}

	private static void dealer(HttpExchange ex, String id) throws IOException, JSONException {
		JSONObject d = read("dealers.json").getJSONObject(id);
		JSONObject r = new JSONObject().put("ad1", d.getString("ad1")).put("ad2", d.getString("ad2"));
		if (d.optBoolean("splash"))
			r.put("splash", StandInServer.BASE + "splash/" + id + ".png");
		send(ex, 200, "application/json; charset=utf-8", r.toString().getBytes("UTF-8"));
	}

	private static JSONObject channel(String field, String value) throws IOException, JSONException {
		JSONArray channels = read("tvlist.json").getJSONArray("channels");
		for (int i = 0; i < channels.length(); i++)
			if (channels.getJSONObject(i).has(field) && channels.getJSONObject(i).getString(field).equals(value))
				return channels.getJSONObject(i);
		return null;
	}

	private static Set<String> streams() throws IOException, JSONException {
		Set<String> s = new LinkedHashSet<String>();
		JSONArray channels = read("tvlist.json").getJSONArray("channels");
		for (int i = 0; i < channels.length(); i++)
			for (String f : new String[] { "stream", "letv", "filmid" })
				if (channels.getJSONObject(i).has(f))
					s.add(channels.getJSONObject(i).getString(f));
		return s;
	}

	private static Session session(HttpExchange ex) {
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		Matcher m = SESSION.matcher(cookie == null ? "" : cookie);
		return m.find() ? mSessions.get(m.group(1)) : null;
	}

	private static JSONObject read(String file) throws IOException, JSONException {
		return new JSONObject(new String(Files.readAllBytes(new File(DATA, file).toPath()), "UTF-8"));
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null)
			for (String p : raw.split("&")) {
				int i = p.indexOf('=');
				if (i > 0)
					q.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
			}
		return q;
	}

	private static byte[] png(int w, int h, int color) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++)
				img.setRGB(x, y, x < 3 || y < 3 || x >= w - 3 || y >= h - 3 ? 0xffffff : color & 0xffffff);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(img, "png", o);
		return o.toByteArray();
	}

	private static byte[] gzip(String s) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		GZIPOutputStream z = new GZIPOutputStream(o);
		z.write(s.getBytes("UTF-8"));
		z.close();
		return o.toByteArray();
	}

	private static String md5(String s) throws IOException {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")))
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	private static String hex(int bytes) {
		byte[] b = new byte[bytes];
		mRandom.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream o = ex.getResponseBody();
		o.write(body);
		o.close();
	}

	private static void log(String msg) {
		System.out.println("[media] " + msg);
	}
}
