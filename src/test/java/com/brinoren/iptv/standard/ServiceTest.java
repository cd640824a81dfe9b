/*
 * Tests the player's side services: the announcement page and its record of what was read,
 * ADTextView's scrolling tip and the dealer ads, viewing-time statistics with their traffic and
 * keep-alive reports, and fccs server switching. Most tests log in through SettingsTest.login and
 * then read preferences, static fields and StandInServer.reports. Delays are covered partly with
 * Host.run and partly with idle, which only advances the main looper's clock.
 */
package com.brinoren.iptv.standard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brinoren.iptv.stubs.Host;
import com.brinoren.iptv.stubs.StandInServer;
import com.brinoren.iptv.standard.adapter.FccsServer;
import com.brinoren.iptv.standard.adapter.LinkEntity;
import com.brinoren.iptv.standard.h5.Announcement_h5;
import com.brinoren.iptv.standard.subscription.Suppiler;
import com.brinoren.iptv.standard.utils.Const;
import com.brinoren.iptv.standard.view.ADTextView;
import com.brinoren.iptv.standard.view.ControllerBar;
import com.brinoren.iptv.standard.view.FccsHealthCheckView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	private final Host mHost = new Host();
	private IptvApplication mApp;

	@Before
	public void setUp() {
		Host.pointAtStandIns();
		mApp = (IptvApplication) RuntimeEnvironment.getApplication();
		IptvApplication.useVitamio = false;
	}

	private SharedPreferences prefs(String name) {
		return mApp.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static String report(String key, StandInServer.User u) {
		synchronized (StandInServer.class) {
			for (String r : StandInServer.reports) {
				if (r.startsWith(key + " from " + u.qyyjid + "/")) {
					return r.substring(r.indexOf(": ") + 2);
				}
			}
		}
		return null;
	}

	@Test
	public void announcementsAreListedLoadedAndRemembered() throws Exception {
		StandInServer.User u = StandInServer.createUser();
		LivePlayer p = SettingsTest.login(mHost, u);
		ControllerBar bar = (ControllerBar) p.findViewById(R.id.controller);
		assertArrayEquals(new String[] { "notice", "guide" }, IptvApplication.AnnouncementKeys);
		// checkAnnouncementLog counts 2 while neither key is recorded. Opening the page loads
		// guide and records it, which leaves 1. Loading notice from the list and quitting through
		// the "obj_announcement" JavaScript bridge leaves 0.
		assertEquals(2, bar.checkAnnouncementLog());

		mHost.key(KeyEvent.KEYCODE_ENTER);
		Host.find("control_announcement").performClick();
		mHost.run(1500);
		assertTrue(mHost.topActivity() instanceof Announcement_h5);
		WebView page = (WebView) Host.find("announcement_webview");
		// %s takes the key. Only the prefix before the random value is compared, since that value
		// differs between loads.
		String url = StandInServer.BASE + "announcement/%s.html?lang=" + IptvApplication.Language + "&qyid=" + u.qyyjid + "&random=";
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(String.format(url, "guide")));
		assertTrue(prefs("announcement").contains("guide"));
		assertFalse(prefs("announcement").contains("notice"));
		assertEquals(1, bar.checkAnnouncementLog());

		((ListView) Host.find("announcement_list")).performItemClick(null, 0, 0);
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(String.format(url, "notice")));
		Host.js("obj_announcement", "quit", null);
		mHost.run(500);
		assertTrue(mHost.topActivity() instanceof LivePlayer);
		assertEquals(0, bar.checkAnnouncementLog());
	}

	@Test
	public void announcementMissingFromTheReplyLeavesTheOthersInPlace() {
		IptvApplication.CMS_Server = StandInServer.BASE;
		// "gone" sits between two keys that exist. The page still lands on guide, "gone" is never
		// recorded, and list item 0 still loads notice.
		IptvApplication.AnnouncementKeys = new String[] { "notice", "gone", "guide" };
		mHost.launch(Announcement_h5.class);
		mHost.run(1500);
		WebView page = (WebView) Host.find("announcement_webview");
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(StandInServer.BASE + "announcement/guide.html?"));
		assertTrue(prefs("announcement").contains("guide"));
		assertFalse(prefs("announcement").contains("gone"));
		((ListView) Host.find("announcement_list")).performItemClick(null, 0, 0);
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(StandInServer.BASE + "announcement/notice.html?"));
	}

	@Test
	public void tipKeepsEveryCharacterAndTicksOnceAfterASecondShow() {
		ADTextView tip = new ADTextView(Robolectric.buildActivity(Activity.class).setup().get());
		// A 1009-character text shown twice must split into more than two pieces that join back to
		// the same text. After one 3000 ms period, mIndex must be exactly 2 even though show ran
		// twice.
		tip.init(3000);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 1009; i++)
			text.append((char) ('a' + i % 26));
		tip.show(text.toString());
		tip.show(text.toString());
		String[] pieces = ReflectionHelpers.getField(tip, "mTips");
		assertTrue(pieces.length > 2);
		assertEquals(text.toString(), String.join("", pieces));
		idle(3);
		assertEquals(2, (int) ReflectionHelpers.getField(tip, "mIndex"));
	}

	@Test
	public void tipScrollsDealerAdsShowAndAccountTipComesAfterThreeMinutes() throws Exception {
		StandInServer.User u = StandInServer.createUser();
		// Dealer 0 and supplier id 0 for the first login, whose tip begins with "Welcome" and the
		// id.
		u.dealer = 0;
		Suppiler.setId(0);
		LivePlayer p = SettingsTest.login(mHost, u);
		ADTextView tip = (ADTextView) p.findViewById(R.id.TextViewNotice);
		assertEquals(View.VISIBLE, tip.getVisibility());
		assertEquals("Welcome " + u.qyyjid, ((TextView) tip.getCurrentView()).getText().toString());
		// four passes of the tip, then it hides itself
		idle(45);
		assertEquals(View.GONE, tip.getVisibility());
		// Hidden after 45 s and still hidden at 170 s; at 185 s the time_tip with the id is
		// visible, so it appears between those two points.
		idle(125);
		assertEquals(View.GONE, tip.getVisibility());
		idle(15);
		assertEquals(View.VISIBLE, tip.getVisibility());
		assertEquals(p.getString(R.string.time_tip, u.qyyjid), ((TextView) tip.getCurrentView()).getText().toString());
		p.finish();
		mHost.run(300);

		// The second user's login must show both dealer ad lines, keep the tip gone and fetch
		// Splash49.png again after it was deleted.
		File splash = new File(Const.LocalPath_Splash + "Splash49.png");
		splash.delete();
		p = SettingsTest.login(mHost, StandInServer.createUser());
		mHost.run(500);
		TextView ad1 = (TextView) p.findViewById(R.id.ad1), ad2 = (TextView) p.findViewById(R.id.ad2);
		assertEquals("Dealer 1: new HD packages this month", ad1.getText().toString());
		assertEquals("Call your dealer for a free installation", ad2.getText().toString());
		assertEquals(View.VISIBLE, ad1.getVisibility());
		assertEquals(View.GONE, p.findViewById(R.id.TextViewNotice).getVisibility());
		assertTrue(splash.exists());
	}

	@Test
	public void viewingTimeIsMergedSavedAndSentWithTrafficAndKeepAlive() throws Exception {
		// The two maps are static on LivePlayer, so they are cleared first. Seeded values: total
		// 201=100 and 999=7, last 201=20 and 102=5.
		LivePlayer.mKeyMapStatistics.clear();
		LivePlayer.mKeyMapStatisticsLast.clear();
		SharedPreferences total = prefs("statistics"), last = prefs("statistics_last");
		total.edit().putLong("201", 100).putLong("999", 7).commit();
		last.edit().putLong("201", 20).putLong("102", 5).commit();
		final ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream out = System.out;
		StandInServer.User u = StandInServer.createUser();
		StandInServer.setPaid(u.qyyjid, true);
		LivePlayer p;
		long played;
		// Copies every byte written to System.out into log as well as to the real stream, so the
		// keep-alive line printed during login can be found. finally restores System.out.
		System.setOut(new PrintStream(new FilterOutputStream(out) {
			@Override
			public void write(int b) throws IOException {
				super.write(b);
				log.write(b);
			}
		}, true));
		try {
			p = SettingsTest.login(mHost, u);
			played = System.currentTimeMillis();
			mHost.run(1500);
		} finally {
			System.setOut(out);
		}
		// merged on load: the totals gain the last amounts, which are cleared
		assertEquals(120, total.getLong("201", 0));
		assertEquals(7, total.getLong("999", 0));
		assertEquals(5, total.getLong("102", 0));
		assertTrue(last.getAll().isEmpty());
		assertEquals(Long.valueOf(120), LivePlayer.mKeyMapStatistics.get(201));
		assertEquals(201, p.mCurrentLink.getId());
		assertEquals(120, p.mCurrentLink.Statistics);
		assertTrue(log.toString().contains("keep-alive of " + u.hdName));

		// another channel picked from the list: the time watched on 201 is saved once
		mHost.run(2500);
		ListView list = (ListView) Host.find("channelList_list");
		// Clicks whichever of the first two rows is not the current link, so the channel really
		// changes.
		int other = list.getAdapter().getItem(0) == p.mCurrentLink ? 1 : 0;
		list.performItemClick(null, other, other);
		mHost.run(1500);
		assertTrue(p.mCurrentLink.mIsPlaying);
		long watched = last.getLong("201", -1);
		// The seconds saved for 201 must be at least 2, after the extra 2.5 s of play, and at most
		// the elapsed seconds plus 2.
		assertTrue("watched " + watched, watched >= 2 && watched <= (System.currentTimeMillis() - played) / 1000 + 2);

		p.finish();
		mHost.run(1000);
		// On finish, Channel_Stat must carry 20 + watched for 201; with watched 3 that is
		// {"201":23}. Traffic_Stat must begin with "rx:".
		assertTrue(report("Channel_Stat", u), report("Channel_Stat", u).contains("{\"201\":" + (20 + watched) + "}"));
		assertTrue(report("Channel_Stat", u).contains("{}"));
		assertTrue(report("Traffic_Stat", u).startsWith("rx:"));
	}

	@Test
	public void fccsTimeoutSwitchesServerOnlyWhenAuto() throws Exception {
		StandInServer.User u = StandInServer.createUser();
		LivePlayer p = SettingsTest.login(mHost, u);
		FccsHealthCheckView.mFccsTime = 0;
		IptvApplication.fccsAuto = false;
		assertEquals("127.0.0.1:8010", FccsServer.getFccsServer());
		// the engine got the stream's few packets at the start; nothing comes after
		mHost.run(16000);
		idle(20);
		mHost.run(1000);
		// After more than 15 of silence, the fccshealthcheck image level must equal mFccsTime, yet
		// with auto off the server stays and no fccs report is sent.
		assertTrue(FccsHealthCheckView.mFccsTime > 15);
		assertEquals(FccsHealthCheckView.mFccsTime, ((ImageView) p.findViewById(R.id.fccshealthcheck)).getDrawable().getLevel());
		assertEquals("127.0.0.1:8010", FccsServer.getFccsServer());
		assertEquals(null, report("fccs", u));

		IptvApplication.fccsAuto = true;
		// Auto is on only for these 20 simulated seconds; finally turns it off again so later
		// tests are not affected.
		try {
			idle(20);
			mHost.run(1500);
		} finally {
			IptvApplication.fccsAuto = false;
		}
		String next = FccsServer.getFccsServer();
		assertEquals("127.0.0.1:80", next);
		// the report's spaces are dropped on the way (NetHelper strips them from the URL)
		assertEquals("switchto" + next, report("fccs", u));
		assertEquals(next, prefs("settings").getString("FccsCurrent", null));
		boolean reswitched = false;
		for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("ForceTV")) {
			reswitched |= l.msg.startsWith("switch_chan " + p.mCurrentLink.getFilmid() + " fccs " + next + " ");
		}
		assertTrue(reswitched);
	}
}
