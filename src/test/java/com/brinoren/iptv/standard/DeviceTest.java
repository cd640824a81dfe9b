/*
 * Robolectric tests that run the app as a user would. watch logs a new StandInServer user in and
 * opens the player on a chosen channel; Host then sends remote keys and runs time forward. The
 * checks read the player's views, the local server's channel query and the StandInServer report
 * log.
 */
package com.brinoren.iptv.standard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.VideoView;

import com.brinoren.iptv.standard.adapter.LinkEntity;
import com.brinoren.iptv.standard.net.NetHelper;
import com.brinoren.iptv.standard.subscription.UserInfo;
import com.brinoren.iptv.standard.view.ChannelListBar;
import com.brinoren.iptv.standard.view.DigitalClock;
import com.brinoren.iptv.standard.view.NetTrafficBar;
import com.brinoren.iptv.standard.view.RatioInfo;
import com.brinoren.iptv.standard.view.SecurityCheckView;
import com.brinoren.iptv.stubs.Host;
import com.brinoren.iptv.stubs.StandInServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
	private final Host mHost = new Host();
	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * Set by watch; reports reads its qyyjid, so reports works only after watch has run.
	 */
	private StandInServer.User mUser;

	@Before
	public void setUp() {
		Host.pointAtStandIns();
		ReflectionHelpers.setStaticField(LinkEntity.class, "mLetvParser", null); // its listener holds an earlier player's views; the app's process ends with that player
	}

	@After
	public void tearDown() {
		// useVitamio is a static flag that the decoder tests switch on, so resetting it keeps the
		// soft decoder out of later tests in the same process.
		IptvApplication.useVitamio = false;
	}

	/** A returning user who last watched this channel starts the app from its launcher; the player once it plays. */
	private LivePlayer watch(int channel) throws Exception {
		mUser = StandInServer.createUser();
		mApp.getSharedPreferences("fileInfoRemember", Context.MODE_PRIVATE).edit().putInt("ChannelId", channel).commit();
		LivePlayer p = SettingsTest.login(mHost, mUser);
		assertEquals(channel, p.mCurrentLink.getId());
		return p;
	}

	private int reports(String key) {
		int n = 0;
		for (String r : StandInServer.reports) {
			// Log entries read "<key> from <qyyjid>/...", so entries for other users are not
			// counted.
			n += r.startsWith(key + " from " + mUser.qyyjid + "/") ? 1 : 0;
		}
		return n;
	}

	private static String engineChannel() {
		// The tests expect id="6001" reason="success" in this reply while channel 201 plays, and
		// "no channel" once playback is torn down.
		return NetHelper.HttpGet_Uncheck(IptvApplication.LOCAL_Server + "api?func=query_chan_data_info&id=");
	}

	@Test
	public void bootLaunchesTheAppOnceTheNetworkIsUp() {
		ConnectivityManager cm = NetHelper.getConnectivityManager(mApp);
		NetworkInfo up = cm.getActiveNetworkInfo();
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		try {
			mApp.sendBroadcast(boot);
			shadowOf(Looper.getMainLooper()).idle();
			assertNull("SelfStart off", shadowOf(mApp).getNextStartedActivity());

			mApp.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("SelfStart", true).commit();
			// With no active network the receiver waits. Nothing starts during three seconds
			// offline, and the launch follows within one second of the network returning.
			shadowOf(cm).setActiveNetworkInfo(null);
			mApp.sendBroadcast(boot);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			assertNull("no network yet", shadowOf(mApp).getNextStartedActivity());
			shadowOf(cm).setActiveNetworkInfo(up);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Intent started = shadowOf(mApp).getNextStartedActivity();
			assertEquals(LaunchPage.class.getName(), started.getComponent().getClassName());
			// Starting an activity from outside an activity requires FLAG_ACTIVITY_NEW_TASK.
			assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			assertNull("launched once", shadowOf(mApp).getNextStartedActivity());
		} finally {
			shadowOf(cm).setActiveNetworkInfo(up);
		}
	}

	@Test
	public void homeKeyTearsDownAndExitsLongPressOnlyTearsDown() throws Exception {
		SecurityManager sm = System.getSecurityManager();
		// An exit by the app is expected to reach this test as a SecurityException with the
		// message "exit 0", which the catch checks; the finally block restores the previous
		// manager.
		System.setSecurityManager(new NoExit());
		try {
			LivePlayer player = watch(201);
			assertTrue(engineChannel(), engineChannel().contains("id=\"6001\" reason=\"success\""));
			// The long-press reason: the player must stay open while its video stops, the channel
			// is released and one Traffic_Stat report goes out.
			mApp.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
			mHost.run(1500);
			assertFalse(player.isFinishing());
			assertFalse(((VideoView) player.findViewById(R.id.vv)).isPlaying());
			assertTrue(engineChannel(), engineChannel().contains("no channel"));
			assertEquals(1, reports("Traffic_Stat"));
			mApp.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
			mHost.run(200);
			// Reached only if the homekey broadcast did not end in an exit within 200 ms.
			fail("home did not exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(sm);
		}
		// The second Traffic_Stat report lands after the exit, so time runs again outside the try
		// before it is counted.
		mHost.run(1000);
		assertEquals(2, reports("Traffic_Stat"));
	}

	@Test
	public void softDecoderPlaysLetvAndPaidChannels() throws Exception {
		mApp.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("UseVitamio", true).putBoolean("FreeChannels", true).commit();
		LivePlayer player = watch(103);
		VideoView vv = (VideoView) player.findViewById(R.id.vv);
		com.calnonex.MediaPlayer.VideoView soft = (com.calnonex.MediaPlayer.VideoView) player.findViewById(R.id.vv_soft);
		assertTrue(soft.isPlaying());
		assertEquals(View.GONE, player.findViewById(R.id.changing_to).getVisibility());

		dialOnSoftDecoder(player, 201);
		assertTrue(engineChannel(), engineChannel().contains("id=\"6001\" reason=\"success\""));
		// The hardware view never received a path, so the soft decoder played both channels on its
		// own.
		assertNull(shadowOf(vv).getVideoPath());
	}

	@Test
	public void softDecoderViewFitsAutoRatioAndStopsTickingWhenReleased() throws Exception {
		// Auto keeps the video's shape inside the box: 1280x720 fills 1920x1080, 640x480 gives
		// 1080*4/3 = 1440 wide, and portrait 720x1280 gives 1080*720/1280 = 607.5, cut to 607.
		assertArrayEquals(new int[] { 1920, 1080 }, com.calnonex.MediaPlayer.VideoView.fitVideo(RatioInfo.Auto, 1280, 720, 1920, 1080));
		assertArrayEquals(new int[] { 1440, 1080 }, com.calnonex.MediaPlayer.VideoView.fitVideo(RatioInfo.Auto, 640, 480, 1920, 1080));
		assertArrayEquals(new int[] { 607, 1080 }, com.calnonex.MediaPlayer.VideoView.fitVideo(RatioInfo.Auto, 720, 1280, 1920, 1080));
		com.calnonex.MediaPlayer.VideoView soft = new com.calnonex.MediaPlayer.VideoView(mApp);
		soft.initVideoView();
		soft.setVideoPath(StandInServer.BASE + "stream/citynews.ts");
		soft.start();
		// Polls at most 50 times at 100 ms each, five seconds in all, for playback to begin.
		for (int i = 0; i < 50 && !soft.isPlaying(); i++) {
			mHost.run(100);
		}
		assertTrue(soft.isPlaying());
		soft.releaseVideoView();
		// Reads the view's private handler by reflection; no 0xAAAA message may remain queued once
		// the view is released.
		assertFalse(((Handler) ReflectionHelpers.getField(soft, "handler")).hasMessages(0xAAAA));
	}

	/** Keys the channel's number in the player's list as the remote does, and waits until it plays. */
	private void dial(LivePlayer player, int channel) {
		ChannelListBar list = (ChannelListBar) player.findViewById(R.id.channelList);
		// Channels are dialled by list position, not by id: the number is the adapter index plus
		// one, so the third entry is keyed as 3.
		int number = list.mChannelAdapter.indexOf(list.getChannelById(channel)) + 1;
		for (char c : String.valueOf(number).toCharArray()) {
			// KEYCODE_0 to KEYCODE_9 are consecutive, so adding the digit's value gives its key:
			// "12" sends KEYCODE_1 and then KEYCODE_2.
			mHost.key(KeyEvent.KEYCODE_0 + c - '0');
		}
		mHost.run(4500);
		assertEquals(channel, player.mCurrentLink.getId());
		assertTrue(player.mCurrentLink.mIsPlaying);
	}

	/** Dials the channel, which then plays through the soft decoder, the one view shown. */
	private void dialOnSoftDecoder(LivePlayer player, int channel) {
		dial(player, channel);
		assertTrue(((com.calnonex.MediaPlayer.VideoView) player.findViewById(R.id.vv_soft)).isPlaying());
		assertEquals(View.VISIBLE, player.findViewById(R.id.vv_soft).getVisibility());
		assertEquals(View.GONE, player.findViewById(R.id.vv).getVisibility());
	}

	/** Turns the decoder setting over from the player's own settings dialog, then closes the controls. */
	private void switchDecoder() {
		mHost.key(KeyEvent.KEYCODE_ENTER);
		Host.find("control_settings").performClick();
		Host.find("settings_usevitamio").performClick();
		Host.find("settings_quit").performClick();
		mHost.run(200);
		mHost.key(KeyEvent.KEYCODE_BACK);
	}

	@Test
	public void decoderSwitchedWhileWatchingShowsTheViewThatPlaysTheNextChannel() throws Exception {
		mApp.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("FreeChannels", true).commit();
		LivePlayer player = watch(201);
		assertEquals(View.GONE, player.findViewById(R.id.vv_soft).getVisibility());
		StandInServer.setPaid(mUser.qyyjid, true);
		switchDecoder();
		assertTrue(IptvApplication.useVitamio);
		dialOnSoftDecoder(player, 202);
		VideoView vv = (VideoView) player.findViewById(R.id.vv);
		((ListView) player.findViewById(R.id.channelList_category)).performItemClick(null, 0, 0); // all channels
		// dial numbers channels by their position in the list now shown, so the all-channels
		// category chosen above decides which number reaches 101.
		dial(player, 101);
		// With the soft decoder still selected, 101 plays through the hardware view from its
		// stream path, and only that view is shown.
		assertTrue(shadowOf(vv).getVideoPath(), shadowOf(vv).getVideoPath().endsWith("/stream/citynews.ts"));
		assertEquals(View.VISIBLE, vv.getVisibility());
		assertEquals(View.GONE, player.findViewById(R.id.vv_soft).getVisibility());

		switchDecoder();
		assertFalse(IptvApplication.useVitamio);
		dial(player, 201);
		// On the hardware decoder, channel 201 plays from the local server as 6001.ts, which
		// matches the id the channel query reported earlier.
		assertEquals(IptvApplication.LOCAL_Server + "6001.ts", shadowOf(vv).getVideoPath());
		assertEquals(View.VISIBLE, vv.getVisibility());
		assertEquals(View.GONE, player.findViewById(R.id.vv_soft).getVisibility());
	}

	@Test
	public void securityCheckClockAndTrafficAsThePlayerUsesThem() throws Exception {
		// With DigitalClock off the clock is INVISIBLE but keeps updating, which the time check
		// below relies on.
		mApp.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("DigitalClock", false).commit();
		LivePlayer player = watch(201);
		// Two seconds let the security report's reply arrive and the traffic bar tick at least
		// twice.
		mHost.run(2000);
		assertFalse(SecurityCheckView.Foo.isEmpty());
		// The report body is the CMS server, package name, version code and Foo joined by commas,
		// in the order SecurityCheckView.init builds it.
		assertTrue(StandInServer.reports.toString(), StandInServer.reports.contains("security_check from " + mUser.qyyjid + "/" + UserInfo.getHWID()
				+ ": " + IptvApplication.CMS_Server + ",com.brinoren.iptv.standard_vol,56," + SecurityCheckView.Foo));
		// GONE means the reply had result 0 or did not parse, since only a non-zero result makes
		// the view visible.
		assertEquals(View.GONE, player.findViewById(R.id.security_check).getVisibility());

		DigitalClock clock = (DigitalClock) player.findViewById(R.id.digitalclock);
		assertEquals(View.INVISIBLE, clock.getVisibility());
		long now = System.currentTimeMillis();
		String time = clock.getText().toString();
		// The previous minute is also accepted, because the clock's text may come from the last
		// tick just before the minute turned.
		assertTrue(time, time.equals(DateFormat.format("HH:mm", now).toString()) || time.equals(DateFormat.format("HH:mm", now - 60000).toString()));

		NetTrafficBar traffic = (NetTrafficBar) player.findViewById(R.id.nettrafficbar);
		assertEquals(View.VISIBLE, traffic.getVisibility());
		assertTrue(traffic.getText().toString(), traffic.getText().toString().matches("\\d+ KB/s|\\d+\\.\\d\\d MB/s"));
		String stats = traffic.statistics();
		// prepare only grows through appendDeduction, so a value above zero shows the player added
		// a channel's prepare time.
		assertTrue(stats, stats.matches("rx:\\d+,s:\\d+,prepare:[1-9]\\d*"));
		// Pulls out the s count. Each refresh adds one, so two seconds of running give at least 2.
		assertTrue(stats, Integer.parseInt(stats.replaceAll(".*,s:(\\d+),.*", "$1")) >= 2);
	}
}
