/*
 * Robolectric tests that drive the app's dialogs, custom views, network tasks, stream parsers,
 * saved-user loading, version lookup, local streaming service and both ciphers. Each test gets a
 * plain Activity from setUp to use as context. Asynchronous work finishes only while the Host is
 * run, either directly or through await. Listeners append to mResults, and assertions read it by
 * index in arrival order. Several tests change static state (UserInfo, QYInfo, ChipHelper, Const
 * paths) and leave it set for the rest of the test.
 */
package com.brinoren.iptv.standard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.brinoren.iptv.standard.adapter.CategoryEntity;
import com.brinoren.iptv.standard.adapter.FavouriteAdapter;
import com.brinoren.iptv.standard.adapter.LinkEntity;
import com.brinoren.iptv.standard.chiphelper.ChipHelper;
import com.brinoren.iptv.standard.chiphelper.QYInfo;
import com.brinoren.iptv.standard.dialog.FavouriteDialog;
import com.brinoren.iptv.standard.h5.dialog.AccountDialog_h5;
import com.brinoren.iptv.standard.h5.dialog.LoginDialog_h5;
import com.brinoren.iptv.standard.io.FileHelper;
import com.brinoren.iptv.standard.net.CheckDNSTask;
import com.brinoren.iptv.standard.net.GetSampleWebPage;
import com.brinoren.iptv.standard.net.NetHelper;
import com.brinoren.iptv.standard.parser.letv.LetvParser;
import com.brinoren.iptv.standard.parser.tvie.CDNEntity;
import com.brinoren.iptv.standard.parser.tvie.TVieParser;
import com.brinoren.iptv.standard.security.TripleDES;
import com.brinoren.iptv.standard.security.TripleDES2;
import com.brinoren.iptv.standard.subscription.RegOrRetrieve;
import com.brinoren.iptv.standard.subscription.UserInfo;
import com.brinoren.iptv.standard.update.UpdateHelper;
import com.brinoren.iptv.standard.utils.Const;
import com.brinoren.iptv.standard.view.IntTextView;
import com.brinoren.iptv.standard.view.VolumeBar;
import com.brinoren.iptv.stubs.Host;
import com.brinoren.iptv.stubs.StandInServer;
import com.forcetech.android.ForceTV;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FollowTest {
	/**
	 * The Host is run for a number of milliseconds to let queued background tasks and their
	 * callbacks complete. Both await and the tests call it between steps.
	 */
	private final Host mHost = new Host();
	/**
	 * Listeners append here in the order their answers arrive. Tests that assert by index
	 * therefore wait for each answer before starting the next task.
	 */
	private final List<String> mResults = new ArrayList<String>();
	private Activity mActivity;

	@Before
	public void setUp() {
		Host.pointAtStandIns();
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Runs the host in 100 ms steps, at most 50 of them (5000 ms in all), and stops early once
	 * mResults holds at least `results` entries. It never fails on its own: when time runs out,
	 * the caller's next size check or get(index) is what fails.
	 */
	private void await(int results) {
		for (int i = 0; i < 50 && mResults.size() < results; i++) {
			mHost.run(100);
		}
	}

	private static LinkEntity link(int tvid, String name) throws Exception {
		// filmid is the decimal text of 5800 + tvid, so link(201, ...) gives filmid "6001". The
		// local-service test relies on that value.
		return new LinkEntity(new JSONObject().put("tvid", tvid).put("filmname", name).put("format", "ts").put("filmid", "" + (5800 + tvid)));
	}

	@Test
	public void favouriteDialogAddsTheChannelToTheSharedAdapter() throws Exception {
		CategoryEntity favourites = new CategoryEntity("Favourite");
		// The adapter and the dialog share the favourites category. The dialog's add button is
		// expected to mark the link and to put it into this adapter.
		FavouriteAdapter adapter = new FavouriteAdapter(mActivity, favourites);
		LinkEntity link = link(201, "HD News");
		FavouriteDialog dialog = new FavouriteDialog(mActivity, adapter, link);
		dialog.show();
		dialog.findViewById(R.id.favourite_btn_add).performClick();
		assertTrue(link.mIsFavorite);
		assertEquals(1, adapter.getCount());
		// A row is built with no recycled view. Its name reads "1 HD News": the leading number is
		// 1, not the link's tvid 201.
		View row = adapter.getView(0, null, null);
		assertEquals("1 HD News", ((TextView) row.findViewById(R.id.cl_item_name)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.cl_item_favorite).getVisibility());
		dialog.findViewById(R.id.favourite_btn_quit).performClick();
		assertFalse(dialog.isShowing());
	}

	/** Reads the page's setUserInfo arguments back as its script reads them. */
	private static void assertUserInfo(String call) throws Exception {
		assertTrue(call.startsWith("javascript:setUserInfo("));
		// "javascript:setUserInfo(" is 23 characters. The substring therefore strips that prefix
		// and the closing parenthesis. Wrapping the rest in brackets lets JSONArray parse the
		// argument list much as the page's script would. The expected password holds a single
		// quote and a backslash, so it only comes back intact if the call escaped both. Argument 0
		// is not checked. The endsWith check pins the exact text, spacing included, of the four
		// trailing booleans.
		JSONArray args = new JSONArray("[" + call.substring(23, call.length() - 1) + "]");
		assertEquals("SN12345678", args.getString(1));
		assertEquals("65'4\\321", args.getString(2));
		assertEquals(UserInfo.getProductInfo().getContractInfo(), args.getString(3));
		assertTrue(call.endsWith(", true, false, false, false)"));
	}

	@Test
	public void h5DialogsGiveTheirPagesTheUserAndAccountOpensBinding() throws Exception {
		// These static UserInfo values are what both h5 dialogs hand to their pages. They stay set
		// for the rest of this test.
		UserInfo.buildUserInfo(mActivity.getApplicationContext(), "12345678", "654321");
		UserInfo.setSN("SN12345678");
		UserInfo.hasSimNo = true;
		UserInfo.hasEmail = false;
		UserInfo.hasWeixin = false;
		UserInfo.setQPWD("65'4\\321");
		// the product info the player has made by the time these dialogs show
		UserInfo.getProductInfo();

		LoginDialog_h5 login = new LoginDialog_h5(mActivity);
		login.show();
		WebView page = (WebView) login.findViewById(R.id.webview_h5);
		assertEquals("file:///android_asset/login.html", shadowOf(page).getLastLoadedUrl());
		// Robolectric's WebView records loaded URLs without running any page. The test therefore
		// calls the client's onPageFinished itself. The dialog answers by loading a javascript:
		// URL, which becomes the last loaded URL checked next.
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		assertUserInfo(shadowOf(page).getLastLoadedUrl());
		login.dismiss();

		AccountDialog_h5 account = new AccountDialog_h5(mActivity);
		account.show();
		page = (WebView) account.findViewById(R.id.webview_h5);
		assertEquals("file:///android_asset/account_info.html", shadowOf(page).getLastLoadedUrl());
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		assertUserInfo(shadowOf(page).getLastLoadedUrl());
		// Stands in for the page calling BindUser on the interface named obj_userinfo. The dialog
		// is then expected to start RegOrRetrieve with type 1 and to close itself.
		Host.js("obj_userinfo", "BindUser", null);
		Intent bind = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(RegOrRetrieve.class.getName(), bind.getComponent().getClassName());
		assertEquals(1, bind.getIntExtra("type", 0));
		assertFalse(account.isShowing());
	}

	@Test
	public void volumeBarButtonsStepTheMusicVolumeWithinItsRange() throws Exception {
		VolumeBar bar = new VolumeBar(mActivity);
		// The bar is built in code rather than inflated, so onFinishInflate is invoked by
		// reflection to let it build its children. The method is looked up on View, but the call
		// dispatches to VolumeBar's override.
		Method inflated = View.class.getDeclaredMethod("onFinishInflate");
		inflated.setAccessible(true);
		inflated.invoke(bar);
		AudioManager am = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
		int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, max - 1, 0);
		// The child with id 1 raises the music volume one step and stops at the maximum. The child
		// with id 2 lowers it one step. Trace: max-1, then max, still max, then max-1.
		bar.findViewById(1).performClick();
		assertEquals(max, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		bar.findViewById(1).performClick();
		assertEquals(max, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		bar.findViewById(2).performClick();
		assertEquals(max - 1, am.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void intTextViewWrapsWithinItsMax() {
		IntTextView hours = new IntTextView(mActivity);
		// With max 23, add on "23" wraps to "00", keeping two digits. Sub on "00" wraps back to
		// "23".
		hours.setMax(23);
		hours.setText("23");
		hours.add();
		assertEquals("00", hours.getText().toString());
		hours.sub();
		assertEquals("23", hours.getText().toString());
		IntTextView minutes = new IntTextView(mActivity);
		// No setMax here: as the assertion message says, the first text sets the maximum (5). So
		// add on 5 wraps to "00", and sub on 0 wraps back to 5.
		minutes.setText("5");
		minutes.add();
		assertEquals("first text is the max", "00", minutes.getText().toString());
		minutes.sub();
		assertEquals(5, minutes.getValue());
	}

	@Test
	public void dnsCheckAndSamplePageAnswerTheirListeners() {
		for (String host : new String[] { "epg.example", "no.such.host.invalid" }) {
			CheckDNSTask dns = new CheckDNSTask();
			dns.setOnDNSListener(new CheckDNSTask.OnDNSListener() {
				@Override
				public void OnResult(String result) {
					mResults.add(result);
				}
			});
			// Each lookup is awaited before the next one starts. This keeps the resolvable name's
			// answer at index 0 and the unresolvable name's empty answer at index 1.
			dns.execute(host);
			await(mResults.size() + 1);
		}
		GetSampleWebPage page = new GetSampleWebPage();
		page.setOnSampleMessageListener(new GetSampleWebPage.OnSampleMessageListener() {
			@Override
			public void OnSampleMessageAction(String result) {
				mResults.add(result);
			}
		});
		// The sample page's body is passed through whole, with its \r\n line ends and its closing
		// "[Done]" line.
		page.execute(StandInServer.BASE + "tvlist/Net_Test.txt");
		await(3);
		assertEquals("127.0.0.1", mResults.get(0));
		assertEquals("", mResults.get(1));
		assertTrue(mResults.get(2), mResults.get(2).startsWith("101 City News\r\n") && mResults.get(2).endsWith("[Done]\r\n"));
	}

	@Test
	public void cdnEntityBuildsLiveAndReplayUrlsFromTheFirstStream() throws Exception {
		JSONObject hd = new JSONObject().put("videodatarate", "800").put("cdnlist", new JSONArray().put("cdn1.example").put("cdn2.example"));
		JSONObject o = new JSONObject().put("id", "5").put("channel_name", "news").put("customer_name", "acme").put("streams", new JSONObject().put("hd", hd));
		// The URLs are built from the first cdnlist entry, customer_name, channel_name and the
		// stream key "hd". The live URL uses the given format, "flv:hd/live". The replay URL
		// always uses "m3u8:hd/".
		CDNEntity cdn = new CDNEntity(o.toString(), "flv");
		assertEquals("http://cdn1.example/channels/acme/news/flv:hd/live", cdn.getLiveUrl());
		assertEquals("http://cdn1.example/channels/acme/news/m3u8:hd/", cdn.getReplayUrl());
		// hd is still inside o, so changing it in place changes the JSON text the next entity is
		// built from. An empty cdnlist gives no live URL, a missing cdnlist gives no replay URL,
		// and no streams at all gives no live URL.
		hd.put("cdnlist", new JSONArray());
		assertNull(new CDNEntity(o.toString(), "flv").getLiveUrl());
		hd.remove("cdnlist");
		assertNull(new CDNEntity(o.toString(), "flv").getReplayUrl());
		assertNull(new CDNEntity(o.put("streams", new JSONObject()).toString(), "flv").getLiveUrl());
	}

	@Test
	public void parsersAnswerAFailedLookupAndLookAgainLater() throws Exception {
		// A one-element array lets the handler lambda read a body the test replaces between
		// requests. The first request gets an empty body.
		final String[] body = { "" };
		HttpServer tvie = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		tvie.createContext("/api/getCDNByChannelId/5", ex -> {
			ex.sendResponseHeaders(200, body[0].length());
			ex.getResponseBody().write(body[0].getBytes());
			ex.close();
		});
		tvie.start();
		TVieParser parser = new TVieParser();
		parser.setOnCallBackListener(r -> mResults.add(r));
		// The key ends in /5/flv, and the parser's request arrives at /api/getCDNByChannelId/5 on
		// this server. The flv part shows up as the live URL's format.
		String key = "http://127.0.0.1:" + tvie.getAddress().getPort() + "/5/flv";
		parser.Parse(key);
		await(1);
		body[0] = "{\"id\":\"5\",\"channel_name\":\"news\",\"customer_name\":\"acme\",\"streams\":{\"hd\":{\"cdnlist\":[\"cdn1.example\"]}}}";
		// The same key is parsed again after a failure. The new body is fetched, so the failed
		// answer (null) was not kept for this key.
		parser.Parse(key);
		await(2);
		tvie.stop(0);
		assertNull(mResults.get(0));
		assertEquals("http://cdn1.example/channels/acme/news/flv:hd/live", mResults.get(1));

		LetvParser letv = new LetvParser();
		letv.setOnCallBackListener(r -> mResults.add(r));
		// For an unknown stream id the Letv parser answers "" rather than the TVie parser's null.
		// Both count as a failed lookup here.
		letv.Parse("http://live.gslb.letv.com/gslb?stream_id=no_such&tag=live");
		await(3);
		assertEquals(3, mResults.size());
		assertEquals("", mResults.get(2));
	}

	@Test
	public void qyInfoLoadsTheSavedUserAndRefusesAShortId() throws Exception {
		File f = File.createTempFile("qyyj", "");
		// Lines are id, password, SN, a fourth line, then a last password. An eight-character id
		// loads and sets id, password and last password.
		FileHelper.Write(f.getPath(), "12345678\r\npw1\r\nSN9\r\npw0\r\nlast");
		assertTrue(QYInfo.loadFromFile(f.getPath()));
		assertEquals("12345678", QYInfo.getQYID());
		assertEquals("pw1", QYInfo.getQYPWD());
		assertEquals("last", QYInfo.getLastQYPWD());
		// A seven-character id makes loadFromFile return false. Even so, getLastQYPWD reads "pw2"
		// afterwards.
		FileHelper.Write(f.getPath(), "1234567\r\npw2");
		assertFalse(QYInfo.loadFromFile(f.getPath()));
		assertEquals("pw2", QYInfo.getLastQYPWD());
		// Bare \n line ends load as well as \r\n.
		FileHelper.Write(f.getPath(), "87654321\npw3\nSN9\npw2");
		assertTrue(QYInfo.loadFromFile(f.getPath()));
		assertEquals("pw3", QYInfo.getQYPWD());
		assertEquals("pw2", QYInfo.getLastQYPWD());
		FileHelper.Write(f.getPath(), "87654321");
		assertTrue(QYInfo.loadFromFile(f.getPath()));
		// Const.LocalPath_qyyjInfo is static. Pointing it at a file holding only an id makes
		// buildUserInfo(context) succeed with an empty password.
		Const.LocalPath_qyyjInfo = f.getPath();
		assertTrue(UserInfo.buildUserInfo(mActivity));
		assertEquals("", UserInfo.getQPWD());
		f.delete();
	}

	@Test
	public void versionInfoListsInstalledAndMissingPackages() throws Exception {
		// The argument is a JSON array of package names. Each entry in the answer carries packname
		// and code, plus name when the package is installed. A missing package gets code -1 and no
		// name. Input that isn't JSON yields "[]". The 56 and "5.56_vol" are the version of the
		// app under test.
		JSONArray info = new JSONArray(UpdateHelper.getVersionInfo(mActivity, "[\"com.brinoren.iptv.standard\",\"no.such.app\"]"));
		assertEquals(2, info.length());
		assertEquals(56, info.getJSONObject(0).getInt("code"));
		assertEquals("5.56_vol", info.getJSONObject(0).getString("name"));
		assertEquals("no.such.app", info.getJSONObject(1).getString("packname"));
		assertEquals(-1, info.getJSONObject(1).getInt("code"));
		assertFalse(info.getJSONObject(1).has("name"));
		assertEquals("[]", UpdateHelper.getVersionInfo(mActivity, "not json"));
	}

	@Test
	public void localServiceRetriesAFailedSwitchThenStops() throws Exception {
		ForceTV.initForceClient();
		// The local server's query for channel data shows which film id the engine is playing. It
		// shows "no channel" once the service stops.
		String query = LocalService.LOCAL_Server + "api?func=query_chan_data_info&id=";
		final LinkEntity link = link(201, "HD News");
		link.mValidFilmId = "6001";
		LocalService service = new LocalService();
		service.setOnSwitchedListener(new LocalService.OnSwitchedListener() {
			@Override
			public void OnSwitched(LinkEntity l) {
				mResults.add(l == link ? "switched" : "other");
			}
		});
		// The link has no mValidLink yet, so no switch is reported within 1000 ms. Setting the
		// link afterwards lets a later attempt succeed and report this same link object.
		service.SwitchChannel(link);
		mHost.run(1000);
		assertTrue("the engine refuses a channel without a link", mResults.isEmpty());
		link.mValidLink = StandInServer.BASE + "stream/6001.ts";
		await(1);
		assertEquals("[switched]", mResults.toString());
		assertTrue(NetHelper.HttpGet_Uncheck(query).contains("id=\"6001\" reason=\"success\""));
		service.stop();
		mHost.run(500);
		assertTrue(NetHelper.HttpGet_Uncheck(query).contains("no channel"));
		// a switch the engine keeps refusing is tried three more times, then no more
		link.mValidLink = null;
		// The switch now fails again. Each pass runs the host 300 ms and advances the main looper
		// 3 s, which drives the retries. The link becomes usable only on the sixth pass, after
		// those retries have been made, so the list still holds the one earlier "switched".
		service.SwitchChannel(link);
		for (int i = 0; i < 8; i++) {
			if (i == 5) {
				link.mValidLink = StandInServer.BASE + "stream/6001.ts";
			}
			mHost.run(300);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		}
		assertEquals("[switched]", mResults.toString());
	}

	@Test
	public void chipCiphersCarryTheServerTimeAndTheChipId() {
		// The chip id is static. It is saved here and restored in finally because getCipher runs
		// with a chip id of its own.
		String chip = ChipHelper.getChipID();
		try {
			String key = ChipHelper.getCipherKey("AB12CD34EF56");
			// The server key is the server time string encrypted under the key derived from the
			// chip id. The decrypted cipher must start with that time, with its tenth digit
			// allowed to have moved from 3 to 4, followed directly by the chip id.
			ChipHelper.setServerKey(new TripleDES().encryptString("20300102030405".getBytes(), key));
			String cipher = new TripleDES().decryptString(ChipHelper.getCipher("AB12CD34EF56").getBytes(), key.getBytes());
			assertTrue(cipher, cipher.matches("203001020(3|4)\\d\\d\\d\\dAB12CD34EF56"));
			// After getCipher, the plain text inside the init cipher is that same chip id.
			assertEquals("AB12CD34EF56", new TripleDES().decryptString(ChipHelper.getInitCipher().getBytes(), "00000000000=".getBytes()));
		} finally {
			ChipHelper.setChipID(chip);
		}
	}

	@Test
	public void tripleDes2RoundTripsInUpperHexAndMatchesStandard3Des() {
		String[] texts = { "", "a", "{\"cms\":\"http://127.0.0.1:8010/\",\"fccs\":[\"127.0.0.1:8010\"]}", "频道 HD – 新闻" };
		// Each cipher is whole 16-character upper-case hex groups, that is, 8-byte blocks. The
		// empty text still yields at least one block, and text in Chinese characters survives the
		// round trip.
		for (String key : new String[] { "newiptv", Const.DNSCIPHER }) {
			for (String text : texts) {
				String cipher = TripleDES2.encrypt(text, key);
				assertTrue(cipher, cipher.matches("([0-9A-F]{16})+"));
				assertEquals(text, TripleDES2.decrypt(cipher, key));
			}
		}
		// A fixed vector: the 22-character text pads to 24 bytes, which is 3 blocks and 48 hex
		// characters. Decrypting with another key must not give back the text.
		assertEquals("D84EF8A67C05B5F2B69FD971F27CE882613C470F2337A0F6", TripleDES2.encrypt("http://127.0.0.1:8010/", "newiptv"));
		assertNotEquals(texts[2], TripleDES2.decrypt(TripleDES2.encrypt(texts[2], "newiptv"), "oldiptv"));
	}

	@Test
	public void tripleDesRoundTripsInUnwrappedBase64() {
		String text = "20300102030405AB12CD34EF56 and a chip id long enough to wrap a Base64 line 频道";
		// The text is long enough that line-wrapped Base64 would break it into lines. The cipher
		// must hold no newline and still decrypt, and a different key must not restore the text.
		String cipher = new TripleDES().encryptString(text.getBytes(), "00000000000=");
		assertFalse(cipher, cipher.contains("\n"));
		assertEquals(text, new TripleDES().decryptString(cipher.getBytes(), "00000000000=".getBytes()));
		assertNotEquals(text, new TripleDES().decryptString(cipher.getBytes(), "123456789AB=".getBytes()));
	}
}
