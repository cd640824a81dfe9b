// Stand-in for the app's DNS preference and CMS servers: one HTTP server on 127.0.0.1:8010 (and :80 where it may
// bind it) with a user store in memory; paths that are neither go to MediaServer.
package com.brinoren.iptv.stubs;

import com.brinoren.iptv.standard.security.TripleDES2;
import com.brinoren.iptv.standard.utils.Const;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {
	public static final String BASE = "http://127.0.0.1:8010/";
	public static int newerVersionCode = 0;
	public static String apkPath = null;
	public static final List<String> reports = new ArrayList<String>();

	private static final String FOO = Long.toHexString(System.currentTimeMillis());
	private static final Map<String, User> mUsers = new LinkedHashMap<String, User>();
	private static final Map<String, String> mCodes = new HashMap<String, String>();
	private static final Random mRandom = new Random();
	private static HttpServer mServer = null;
	private static HttpServer mServer80 = null;

	public static class User {
		public String qyyjid, password, hwid, deviceno, hdName, hdPwd;
		public boolean paid;
		public int score = 0;
		public int dealer = 1;
		/** "sim", "email", "weixin" -> the bound phone number, address, Weixin id. */
		public final Map<String, String> bindings = new HashMap<String, String>();
		/** Store (gift) cards the user holds: card number -> type. */
		public final Map<String, String> storeCards = new LinkedHashMap<String, String>();

		JSONObject toJson() throws JSONException {
			return new JSONObject().put("qyyjid", qyyjid).put("qyyjpwd", password).put("deviceno", deviceno)
					.put("username", hdName).put("userpwd", hdPwd);
		}
	}

	public static synchronized void start() {
		if (mServer != null) {
			return;
		}
		HttpHandler handler = new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				dispatch(ex);
			}
		};
		try {
			mServer = serve(8010, handler);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		try {
			mServer80 = serve(80, handler);
		} catch (IOException e) {
			System.out.println("[stub] no port 80: " + e);
		}
	}

	private static HttpServer serve(int port, HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", handler);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	public static synchronized void reset() {
		mUsers.clear();
		mCodes.clear();
		reports.clear();
	}

	public static synchronized User findUser(String qyyjid) {
		return qyyjid == null ? null : mUsers.get(qyyjid);
	}

	public static synchronized User findUserByHdName(String name) {
		for (User u : mUsers.values()) {
			if (u.hdName.equals(name)) {
				return u;
			}
		}
		return null;
	}

	public static synchronized void setPaid(String qyyjid, boolean paid) {
		findUser(qyyjid).paid = paid;
	}

	public static synchronized User createUser() {
		User u = new User();
		do {
			u.qyyjid = String.valueOf(10000000 + mRandom.nextInt(90000000));
		} while (mUsers.containsKey(u.qyyjid));
		u.password = digits(6);
		u.deviceno = "SN" + u.qyyjid;
		u.hdName = "hd" + u.qyyjid;
		u.hdPwd = Integer.toHexString(0x10000000 + mRandom.nextInt(0x70000000));
		mUsers.put(u.qyyjid, u);
		return u;
	}

	private static String digits(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(mRandom.nextInt(10));
		}
		return sb.toString();
	}

	private static void dispatch(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		System.out.println("[stub] " + ex.getRequestMethod() + " " + ex.getRequestURI());
		try {
			if (path.equalsIgnoreCase("/preference/b55.txt")) {
				JSONObject j = new JSONObject().put("cms", BASE).put("cms2", BASE).put("tvlogo", BASE + "tvlogo/tv_logos.zip")
						.put("fccs", new JSONArray().put("127.0.0.1:8010").put("127.0.0.1:80")).put("foo", FOO);
				send(ex, 200, "text/plain", TripleDES2.encrypt(j.toString(), Const.DNSCIPHER).getBytes("utf-8"));
			} else if (path.endsWith("/api/device/apk")) {
				if (apkPath == null) {
					send(ex, 404, "text/plain", "no update".getBytes());
				} else {
					send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(new File(apkPath).toPath()));
				}
			} else if (path.contains("/api/")) {
				Map<String, String> p = new HashMap<String, String>();
				String q = ex.getRequestURI().getRawQuery();
				for (String kv : q == null ? new String[0] : q.split("&")) {
					int i = kv.indexOf('=');
					if (i > 0) {
						p.put(kv.substring(0, i), decode(kv.substring(i + 1)));
					}
				}
				String body = new String(ex.getRequestBody().readAllBytes(), "utf-8").trim();
				if (body.startsWith("{")) {
					JSONObject b = new JSONObject(body);
					for (Iterator<String> it = b.keys(); it.hasNext();) {
						String k = it.next();
						if (!p.containsKey(k)) {
							p.put(k, b.getString(k));
						}
					}
				}
				JSONObject r = api(path.substring(path.lastIndexOf('/') + 1), p, body);
				if (r == null) {
					send(ex, 404, "text/plain", "no such api".getBytes());
				} else {
					send(ex, 200, "application/json; charset=utf-8", r.toString().getBytes("utf-8"));
				}
			} else {
				MediaServer.handle(ex);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes());
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "utf-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		OutputStream out = ex.getResponseBody();
		out.write(b);
		out.close();
	}

	private static JSONObject res(int result, String msg) throws JSONException {
		return new JSONObject().put("result", result).put("msg", msg);
	}

	private static synchronized JSONObject api(String name, Map<String, String> p, String body) throws JSONException, IOException {
		User u = mUsers.get(p.containsKey("qyyjid") ? p.get("qyyjid") : "");
		switch (name) {
		case "CMSCheckMac":
			for (User k : mUsers.values()) {
				if (k.hwid != null && k.hwid.equals(p.get("hwid"))) {
					return res(1, "hwid of " + k.qyyjid);
				}
			}
			return res(3, "unknown hwid " + p.get("hwid"));
		case "CMSUserCreateByPost":
			u = createUser();
			System.out.println("[stub] created user " + u.qyyjid + " for model " + p.get("model") + ", prefix " + p.get("prefix"));
			return res(0, "user " + u.qyyjid + " created").put("user", u.toJson());
		case "CMSUserLogin":
			if (u == null) {
				return res(4, "no user " + p.get("qyyjid"));
			}
			if (!u.password.equals(p.get("qyyjpwd"))) {
				return res(3, "password of " + u.qyyjid + " does not match");
			}
			u.password = digits(6);
			String hwid = u.qyyjid.equals(p.get("hwid")) ? p.get("mac") : p.get("hwid");
			if (hwid != null) {
				u.hwid = hwid;
			}
			JSONObject r = res(0, "welcome " + u.qyyjid).put("newpwd", u.password).put("deviceno", u.deviceno)
					.put("sid", UUID.randomUUID().toString().replace("-", "")).put("servertime", System.currentTimeMillis())
					.put("cmsConfig", new JSONObject().put("cmsServer", "127.0.0.1:8010").put("isUseSms", true))
					.put("tvUserInfo", new JSONObject().put("username", u.hdName).put("userpwd", u.hdPwd))
					.put("hasSimNo", u.bindings.containsKey("sim")).put("hasEmail", u.bindings.containsKey("email"))
					.put("hasWeixin", u.bindings.containsKey("weixin")).put("score", u.score);
			if (u.dealer > 0) {
				r.put("dealer", new JSONObject().put("dealerID", u.dealer).put("splash", BASE + "dealer/" + u.dealer + ".json"));
			}
			if (!u.storeCards.isEmpty()) {
				JSONArray cards = new JSONArray();
				for (Map.Entry<String, String> c : u.storeCards.entrySet()) {
					cards.put(new JSONObject().put("cardNO", c.getKey()).put("type", c.getValue()));
				}
				r.put("storeCard", cards);
			}
			return r;
		case "CMSUserChangePwd":
			if (u == null) {
				return res(1, "no user " + p.get("qyyjid"));
			}
			u.password = p.get("qyyjpwd");
			return res(0, "password of " + u.qyyjid + " changed");
		case "CMSUserValidDay":
			u = findUserByHdName(p.get("username"));
			if (u == null) {
				return res(1, "no user " + p.get("username"));
			}
			JSONArray data = new JSONArray();
			if (u.paid) {
				// The contract is made up on each call: a paid user always gets one HD contract
				// ending 30 days from the request, and an unpaid one gets an empty list.
				String end = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(System.currentTimeMillis() + 30L * Const.ONE_DAY));
				data.put(new JSONObject().put("productid", 3).put("name", "HD").put("validday", 30).put("enddate", end));
			}
			return res(0, data.length() + " contracts").put("data", data);
		case "SysCodeList":
			List<String> announcements = new ArrayList<String>();
			// The announcement keys come from a file read on each call, relative to the working
			// directory, so this case fails with a 500 wherever that path does not resolve.
			Iterator<String> it = new JSONObject(new String(Files.readAllBytes(new File("stubs/data/announcements.json").toPath()), "utf-8")).keys();
			while (it.hasNext()) {
				announcements.add(it.next());
			}
			JSONObject codes = new JSONObject();
			JSONArray keys = new JSONArray(body);
			for (int i = 0; i < keys.length(); i++) {
				String key = keys.getString(i);
				if (announcements.contains(key)) {
					codes.put(key, new JSONArray().put(BASE + "announcement/" + key + ".html"));
				} else if (key.startsWith("Announcement_")) {
					codes.put(key, new JSONArray().put(String.join(",", announcements)));
				}
			}
			return res(0, codes.length() + " codes").put("data", codes);
		case "CMSInfoReport":
			String report = p.get("key") + " from " + p.get("qyid") + "/" + p.get("hwid") + ": " + p.get("desc");
			System.out.println("[stub] report " + report);
			reports.add(report);
			return res(0, "reported");
		case "VersionUpdaterQYLive":
			JSONObject req = new JSONObject(body);
			boolean newer = newerVersionCode > 0 && apkPath != null;
			JSONObject v = new JSONObject().put("Package", req.getString("Package"))
					.put("Version", newer ? newerVersionCode : req.getInt("Version"))
					.put("UpdateInfo", "version " + (newer ? newerVersionCode : req.getInt("Version")) + " (" + req.optString("locale") + ")")
					.put("TipMsg", ("Welcome " + req.optString("qyid")).trim());
			if (newer) {
				v.put("Url", BASE + "api/device/apk");
				if (mServer80 != null) {
					v.put("Url2", "http://127.0.0.1/api/device/apk");
				}
			}
			return v;
		case "SimVerifySend":
			return verifySend("sim", p.get("simNO"), p.get("verifyType"));
		case "EmailVerifySend":
			return verifySend("email", p.get("email"), p.get("verifyType"));
		case "SimBind":
			return bind(u, "sim", p.get("simNO"), p.get("verifyCode"));
		case "EmailBind":
			return bind(u, "email", p.get("email"), p.get("verifyCode"));
		case "WeixinBind":
			return bind(u, "weixin", p.get("digitalid"), p.get("verifyCode"));
		case "GetBackUserBySim":
			return getBack("sim", p.get("simNO"), p.get("verifyCode"));
		case "GetBackUserByEmail":
			return getBack("email", p.get("email"), p.get("verifyCode"));
		case "GetBackUserByWeixin":
			return getBack("weixin", p.get("digitalid"), p.get("verifyCode"));
		// None of the four card and score cases below ever succeeds: each gives result 1, or 2 for
		// an unknown qyyjid, whatever card number or score is sent.
		case "CMSUserRecharge":
			return u == null ? res(2, "no user " + p.get("qyyjid")) : res(1, "card " + p.get("cardno") + " is not valid");
		case "StoreCardExchange":
			if (u == null) {
				return res(2, "no user " + p.get("qyyjid"));
			}
			String card = p.get("cardNO");
			return res(1, u.storeCards.containsKey(card) ? "card " + card + " cannot be used now" : "card " + card + " is not yours");
		case "ScoreExchange":
			if (u == null) {
				return res(2, "no user " + p.get("qyyjid"));
			}
			int need = Integer.parseInt(p.get("exchangeScore"));
			return res(1, u.score < need ? "score " + u.score + " is below " + need : "nothing to exchange for " + need + " points");
		case "CMSUserCreateByCard":
			return res(1, "trial card " + p.get("cardNo") + " is not valid");
		}
		return null;
	}

	private static String issueCode(String kind, String target) {
		String code = digits(kind.equals("weixin") ? 4 : 6);
		mCodes.put(kind + ":" + target, code);
		// No message goes to the phone, mailbox or Weixin; the code is only printed to standard
		// output and kept in mCodes.
		System.out.println("[stub] verify code for " + kind + " " + target + ": " + code);
		return code;
	}

	/** Null when the code is the one sent to the target (it is used up), else why not. */
	private static String checkCode(String kind, String target, String code) {
		String sent = mCodes.get(kind + ":" + target);
		if (sent != null && sent.equals(code)) {
			mCodes.remove(kind + ":" + target);
			return null;
		}
		if (sent == null && kind.equals("weixin")) {
			issueCode(kind, target);
			return "a code was sent to Weixin " + target;
		}
		return "verify code " + code + " is wrong";
	}

	private static User findBound(String kind, String target) {
		for (User u : mUsers.values()) {
			if (target != null && target.equals(u.bindings.get(kind))) {
				return u;
			}
		}
		return null;
	}

	private static JSONObject verifySend(String kind, String target, String type) throws JSONException {
		if ("2".equals(type) && findBound(kind, target) == null) {
			return res(2, target + " is bound to no user");
		}
		issueCode(kind, target);
		return res(0, "code sent to " + target);
	}

	private static JSONObject bind(User u, String kind, String target, String code) throws JSONException {
		if (u == null) {
			return res(2, "no such user");
		}
		String err = checkCode(kind, target, code);
		if (err != null) {
			return res(1, err);
		}
		u.bindings.put(kind, target);
		return res(0, target + " bound to " + u.qyyjid);
	}

	private static JSONObject getBack(String kind, String target, String code) throws JSONException {
		User u = findBound(kind, target);
		if (u == null) {
			return res(2, target + " is bound to no user");
		}
		String err = checkCode(kind, target, code);
		if (err != null) {
			return res(1, err);
		}
		return res(0, "user " + u.qyyjid + " found").put("user", u.toJson());
	}
}
