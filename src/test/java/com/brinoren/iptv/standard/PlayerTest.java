/*
 * Drives LivePlayer end to end under Robolectric. Most tests create a new StandInServer user, sign
 * it in through LaunchPage with watch, and wait for the channel lists. They then act through keys,
 * touches, clicks and listeners called directly, and check views, SharedPreferences and
 * StandInServer.reports. Waits go through until, which runs Host in 50 ms slices against a
 * deadline and returns whether the condition came true. The last test drives ProductInfo on its
 * own, switching IptvApplication.CMS_Server between StandInServer.BASE and a "gone/" path to check
 * the retry and the default-list fallback.
 */
package com.brinoren.iptv.standard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.brinoren.iptv.standard.adapter.LinkEntity;
import com.brinoren.iptv.standard.dialog.AccountDialog;
import com.brinoren.iptv.standard.dialog.EPGDialog;
import com.brinoren.iptv.standard.dialog.SettingsDialog;
import com.brinoren.iptv.standard.h5.Announcement_h5;
import com.brinoren.iptv.standard.subscription.ProductInfo;
import com.brinoren.iptv.standard.subscription.Recharge;
import com.brinoren.iptv.standard.subscription.UserInfo;
import com.brinoren.iptv.standard.utils.AsyncResult;
import com.brinoren.iptv.standard.utils.Const;
import com.brinoren.iptv.standard.utils.SystemHelper;
import com.brinoren.iptv.standard.view.EPGView;
import com.brinoren.iptv.stubs.Host;
import com.brinoren.iptv.stubs.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	private final Host mHost = new Host();
	private final Context mApp = RuntimeEnvironment.getApplication();
	/**
	 * Set by watch and read by reported, so only report lines from this test's own user match.
	 */
	private String mQid;

	@Before
	public void setUp() {
		Host.pointAtStandIns();
		UserInfo.mProductInfo = null;
		ReflectionHelpers.setStaticField(LinkEntity.class, "mLetvParser", null);
	}

	/**
	 * Checks done, runs Host for 50 ms, and repeats until done is true or ms milliseconds of
	 * wall-clock time have passed. It checks once more on return, so a condition that turns true
	 * right at the deadline still counts.
	 */
	private boolean until(BooleanSupplier done, long ms) {
		for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean() && System.currentTimeMillis() < end;)
			mHost.run(50);
		return done.getAsBoolean();
	}

	/** Logs a stand-in user in through the launcher until LivePlayer has its lists. */
	private LivePlayer watch(boolean paid, boolean free, int remembered) {
		// paid sets the account's paid flag on the server, free sets the FreeChannels setting, and
		// remembered is the ChannelId stored in fileInfoRemember. The credentials go into the
		// QYUSER preferences and the qyyjInfo file is deleted; SettingsTest.login does the reverse
		// and writes that file.
		StandInServer.User u = StandInServer.createUser();
		StandInServer.setPaid(mQid = u.qyyjid, paid);
		mApp.getSharedPreferences("QYUSER", 0).edit().putString("QID", u.qyyjid).putString("QPWD", u.password).commit();
		mApp.getSharedPreferences("settings", 0).edit().putBoolean("FreeChannels", free).commit();
		mApp.getSharedPreferences("fileInfoRemember", 0).edit().putInt("ChannelId", remembered).commit();
		new File(Const.LocalPath_qyyjInfo).delete();
		mHost.launch(LaunchPage.class);
		// The launcher has up to 20 s to reach LivePlayer, then the list bar has up to 5 s more.
		assertTrue(until(() -> mHost.topActivity() instanceof LivePlayer, 20000));
		LivePlayer p = (LivePlayer) mHost.topActivity();
		assertTrue(until(() -> p.mChannelListBar != null, 5000));
		return p;
	}

	private boolean playing(LivePlayer p, String name) {
		// True once the current link shows the given display name and its mIsPlaying flag is set,
		// within 8 s.
		return until(() -> p.mCurrentLink.getDisplayName().equals(name) && p.mCurrentLink.mIsPlaying, 8000);
	}

	private static String path() {
		// Reads the path last given to the VideoView with id "vv", through its Robolectric shadow.
		return shadowOf((VideoView) Host.find("vv")).getVideoPath();
	}

	private static String text(String id) {
		return ((TextView) Host.find(id)).getText().toString();
	}

	/**
	 * The scan holds the StandInServer class lock, as ServiceTest's report helper does. It matches
	 * lines that begin with the key, " from " and this test's mQid, and end with end; for example
	 * reported("valid_error", "not paid").
	 */
	private boolean reported(String start, String end) {
		return until(() -> {
			synchronized (StandInServer.class) {
				for (String r : StandInServer.reports)
					if (r.startsWith(start + " from " + mQid) && r.endsWith(end))
						return true;
			}
			return false;
		}, 3000);
	}

	@Test
	public void paidChannelIsValidatedSwitchedOnTheEngineAndPlayed() {
		// A paid user who remembered channel 202 should get Sports HD from LOCAL_Server plus
		// "6002.ts", not from a StandInServer stream URL. The paid-only lists hold 6 categories,
		// and the current one holds 3 channels.
		LivePlayer p = watch(true, false, 202);
		assertTrue(playing(p, "Sports HD"));
		assertEquals(IptvApplication.LOCAL_Server + "6002.ts", path());
		assertEquals(View.INVISIBLE, p.mPreparing.getVisibility());
		assertEquals(6, p.mChannelListBar.mCatagoryAdapter.getCount());
		assertEquals(3, p.mChannelListBar.mChannelAdapter.getCount());
		// Takes the VideoView's private mOnInfoListener by reflection and calls it directly.
		// BUFFERING_START should show mBuffering and BUFFERING_END should hide it again.
		MediaPlayer.OnInfoListener decoder = ReflectionHelpers.getField(Host.find("vv"), "mOnInfoListener");
		decoder.onInfo(null, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
		assertEquals(View.VISIBLE, p.mBuffering.getVisibility());
		decoder.onInfo(null, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
		assertEquals(View.INVISIBLE, p.mBuffering.getVisibility());
	}

	@Test
	public void unpaidChannelAsksForRechargeAndItsPrepareTimesOut() {
		// An unpaid user on channel 202 is sent to Recharge. The title bar reads "Sports HD "
		// followed by ua_msg, and a valid_error report ending "not paid" is sent.
		watch(false, false, 202);
		assertTrue(until(() -> mHost.topActivity() instanceof Recharge, 8000));
		assertTrue(Host.screenText(), text("titlebar_state").startsWith("Sports HD " + mApp.getString(R.string.ua_msg)));
		assertTrue(reported("valid_error", "not paid"));
		// Advances the main looper by 18 simulated seconds so the delayed prepare timeout runs
		// without real waiting. Its report must end with ": 202", the channel that never played.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(18));
		assertTrue(reported(Const.KEY_Report_PrepareTimeout, ": 202"));
	}

	@Test
	public void freeChannelsShowWithTheSettingAndLetvUrlsAreResolved() {
		// With FreeChannels on, an unpaid user on 103 plays Sports Live straight from
		// StandInServer's stream URL, and the all-channel adapter holds 6 entries.
		LivePlayer p = watch(false, true, 103);
		assertTrue(playing(p, "Sports Live"));
		assertEquals(StandInServer.BASE + "stream/lb_sports.ts", path());
		assertEquals(6, p.mChannelListBar.getAllChannelAdapter().getCount());
		// a later play on another view, by the other method, gets the letv link on that view
		com.brinoren.iptv.standard.view.VideoView other = new com.brinoren.iptv.standard.view.VideoView(p, null);
		// PlayFree is pointed at a second VideoView, and the test waits up to 3 s for that view to
		// receive the same resolved URL.
		p.mCurrentLink.PlayFree(other);
		assertTrue(until(() -> (StandInServer.BASE + "stream/lb_sports.ts").equals(shadowOf(other).getVideoPath()), 3000));
	}

	@Test
	public void numberKeyWhileThePlayerStillStartsIsIgnored() throws Exception {
		watch(true, false, 202);
		// Occupies AsyncTask.SERIAL_EXECUTOR with a task that waits on the latch. Every AsyncTask
		// the new LivePlayer starts then stays queued while the number key arrives.
		CountDownLatch started = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				started.await();
			} catch (InterruptedException e) {
			}
		});
		LivePlayer p;
		try {
			p = (LivePlayer) mHost.launch(LivePlayer.class, new Intent(mApp, LivePlayer.class), -1);
			mHost.key(KeyEvent.KEYCODE_2);
		} finally {
			// Releasing the latch in finally frees the shared executor even if launch or the key
			// press throws.
			started.countDown();
		}
		// Once unblocked, the player must still build its list bar; the key sent too early must
		// not stop that.
		assertTrue(until(() -> p.mChannelListBar != null, 5000));
	}

	/**
	 * Sends a synthetic down, move and up at x 300 over 20 ms, from fromY to toY through their
	 * midpoint; fling(p, 200, 400) is a 200-pixel downward swipe.
	 */
	private void fling(LivePlayer p, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, fromY, 0));
		p.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 300, (fromY + toY) / 2, 0));
		p.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 300, toY, 0));
	}

	@Test
	public void channelsChangeByKeysSwipesAndListsAndBackQuits() {
		// Paid with free channels and remembered 0, so playback starts on City News.
		LivePlayer p = watch(true, true, 0);
		assertTrue(playing(p, "City News"));
		assertEquals(StandInServer.BASE + "stream/citynews.ts", path());
		// DPAD_DOWN shows "201 HD News" in the info bar at once, while mCurrentLink still names
		// City News. The switch itself comes later, so playing has to wait for it.
		mHost.key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals("201 HD News", text("control_programinfo"));
		assertEquals("City News", p.mCurrentLink.getDisplayName());
		assertTrue(playing(p, "HD News"));
		mHost.key(KeyEvent.KEYCODE_DPAD_UP);
		mHost.key(KeyEvent.KEYCODE_DPAD_UP);
		assertEquals("103 Sports Live", text("control_programinfo"));
		assertTrue(playing(p, "Sports Live"));
		// After two UPs led to 103 Sports Live, a downward swipe leads to 101 City News.
		fling(p, 200, 400);
		assertEquals("101 City News", text("control_programinfo"));
		assertTrue(playing(p, "City News"));
		mHost.key(KeyEvent.KEYCODE_ENTER);
		ListView categories = p.mChannelListBar.getCatagory(), channels = p.mChannelListBar.getList();
		// Category 3 holds 2 channels; choosing its first, Sports HD, saves 202 as the ChannelId
		// that watch reads on the next launch.
		categories.performItemClick(null, 3, 3);
		assertEquals(2, channels.getCount());
		channels.performItemClick(null, 0, 0);
		assertTrue(playing(p, "Sports HD"));
		assertEquals(202, mApp.getSharedPreferences("fileInfoRemember", 0).getInt("ChannelId", 0));
		// Back in category 0, page-down has to move the selection past the first row.
		categories.performItemClick(null, 0, 0);
		mHost.run(200);
		Host.find("channelList_pagedown").performClick();
		assertTrue(channels.getSelectedItemPosition() > 0);
		// The first BACK hides the program info bar; the second BACK asks to quit. Confirming
		// shows tvoff_bg before the activity finishes.
		mHost.key(KeyEvent.KEYCODE_BACK);
		assertEquals(View.INVISIBLE, p.mProgramInfoBar.getVisibility());
		mHost.key(KeyEvent.KEYCODE_BACK);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		mHost.run(100);
		assertEquals(View.VISIBLE, p.findViewById(R.id.tvoff_bg).getVisibility());
		assertTrue(until(() -> p.isFinishing(), 3000));
	}

	@Test
	public void channelNumbersRestartAfterThreeDigitsAndIgnoreUnknownNumbers() {
		LivePlayer p = watch(true, true, 0);
		assertTrue(playing(p, "City News"));
		// Keys 0, 0, 5 show "005" and select Sports HD in the list bar.
		for (int k : new int[] { KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_5 })
			mHost.key(k);
		assertEquals("005", text("program_number"));
		assertEquals("Sports HD", p.mChannelListBar.getCurrentChannel().getDisplayName());
		// 1, 2, 3 fill the three-digit field, so 4 starts a new number and 9 makes "49", which
		// selects Music Box.
		for (int k : new int[] { KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_9 })
			mHost.key(k);
		assertEquals("49", text("program_number"));
		assertEquals("Music Box", p.mChannelListBar.getCurrentChannel().getDisplayName());
		// Three DELs on the two-digit "49" empty the field; the extra DEL on an empty field does
		// no harm, and Music Box still plays.
		mHost.key(KeyEvent.KEYCODE_DEL);
		mHost.key(KeyEvent.KEYCODE_DEL);
		mHost.key(KeyEvent.KEYCODE_DEL);
		assertEquals("", text("program_number"));
		assertTrue(playing(p, "Music Box"));
	}

	@Test
	public void controllerBarTogglesFavouriteCyclesRatioAndOpensItsDialogs() {
		// Paid without free channels and remembered 0, so playback starts on HD News.
		LivePlayer p = watch(true, false, 0);
		assertTrue(playing(p, "HD News"));
		mHost.key(KeyEvent.KEYCODE_ENTER);
		assertEquals(View.VISIBLE, p.mControllerBar.getVisibility());
		// The "favorite" preference keeps ids each followed by a comma: "201," after the first
		// click and "" after the second.
		Host.find("control_favourite").performClick();
		assertTrue(p.mCurrentLink.mIsFavorite);
		assertEquals("201,", mApp.getSharedPreferences("favorite", 0).getString("favorite", null));
		Host.find("control_favourite").performClick();
		assertEquals("", mApp.getSharedPreferences("favorite", 0).getString("favorite", null));
		// After one click, ratio 1 must fill the screen's width or height at 16:9. The check |w·9
		// − h·16| < 16 allows for rounding; 1280×720 gives 11520 − 11520 = 0. Four clicks in all
		// bring ratio back to 0.
		Host.find("control_vratio").performClick();
		android.view.ViewGroup.LayoutParams lp = Host.find("vv").getLayoutParams();
		int w = SystemHelper.getScreenWidth(mApp), h = SystemHelper.getScreenHeight(mApp);
		assertEquals(1, ((IptvApplication) mApp).ratio);
		assertTrue(lp.width + "x" + lp.height, (lp.width == w || lp.height == h) && Math.abs(lp.width * 9 - lp.height * 16) < 16);
		for (int i = 0; i < 3; i++)
			Host.find("control_vratio").performClick();
		assertEquals(0, ((IptvApplication) mApp).ratio);
		Host.find("control_settings").performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof SettingsDialog);
		ShadowDialog.getLatestDialog().dismiss();
		Host.find("control_userinfo").performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof AccountDialog);
		ShadowDialog.getLatestDialog().dismiss();
		ImageView announcements = (ImageView) Host.find("control_announcement");
		// The icon starts on a drawable other than ctrl_announcement. Once every AnnouncementKeys
		// entry is marked true in "announcement" and the bar reopens, it must be
		// ctrl_announcement, and clicking it opens Announcement_h5.
		assertTrue(shadowOf(announcements.getDrawable()).getCreatedFromResId() != R.drawable.ctrl_announcement);
		for (String key : IptvApplication.AnnouncementKeys)
			mApp.getSharedPreferences("announcement", 0).edit().putBoolean(key, true).commit();
		mHost.key(KeyEvent.KEYCODE_ENTER);
		assertEquals(R.drawable.ctrl_announcement, shadowOf(announcements.getDrawable()).getCreatedFromResId());
		announcements.performClick();
		mHost.run(200);
		assertTrue(mHost.topActivity() instanceof Announcement_h5);
	}

	@Test
	public void programInfoBarShowsNameLogoAndGuideThenHidesWhenIdle() throws Exception {
		LivePlayer p = watch(true, false, 0);
		assertTrue(playing(p, "HD News"));
		assertEquals("201 HD News", text("control_programinfo"));
		// Builds the expected lines from the "default" array in stubs/data/epg.json, whose entries
		// begin with "HH:mm". The last entry not after now is current and the one after it is
		// next; JSONArray.join quotes strings, so the quotes are stripped. With ["08:00","News"]
		// and ["09:00","Film"] at 08:30, current is "08:00 News" and next is "09:00 Film". From
		// 23:59 on, both are epg_no_info.
		JSONArray plan = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/epg.json")), "UTF-8")).getJSONArray("default");
		String now = new SimpleDateFormat("HH:mm").format(new Date()), current = "", next = "";
		for (int i = 0; i < plan.length(); i++)
			if (plan.getJSONArray(i).getString(0).compareTo(now) <= 0) {
				current = plan.getJSONArray(i).join(" ").replace("\"", "");
				next = i + 1 < plan.length() ? plan.getJSONArray(i + 1).join(" ").replace("\"", "") : "";
			}
		if (now.compareTo("23:59") >= 0)
			current = next = mApp.getString(R.string.epg_no_info);
		assertTrue(until(() -> text("epg_current").length() > 0, 3000));
		assertEquals(current, text("epg_current"));
		assertEquals(next, text("epg_next"));
		// another channel's guide fails while this one is shown: this one keeps its guide
		EPGView epg = (EPGView) Host.find("epgview");
		// A GetTvEPG result with an empty text for channel 299 is fed in directly, and the current
		// channel is shown again; its guide text must be unchanged.
		epg.new GetTvEPG().onPostExecute(new AsyncResult("", new LinkEntity(new JSONObject().put("tvid", 299).put("format", "ts"))));
		epg.showEPG(p.mCurrentLink);
		assertEquals(current, text("epg_current"));
		ImageView logo = (ImageView) Host.find("control_logo");
		// Channel 201 shows the placeholder. Once an 8×6 PNG is written as tv_203.png, moving down
		// to 203 loads it, which the width of 8 proves.
		assertEquals(R.drawable.ic_tv_placeholder, shadowOf(logo.getDrawable()).getCreatedFromResId());
		File f = new File(IptvApplication.gTV_LogoPath, "tv_203.png");
		f.getParentFile().mkdirs();
		Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(f));
		mHost.key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(8, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
		Host.find("epgview").performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof EPGDialog);
		assertTrue(((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.epg_list_today)).getCount() > plan.length());
		ShadowDialog.getLatestDialog().dismiss();
		// Waits up to 11 s for the list bar to go idle, then runs 11 simulated seconds on the main
		// looper before expecting the info bar hidden.
		assertTrue(until(() -> p.mChannelListBar.isIdle(), 11000));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals(View.INVISIBLE, p.mProgramInfoBar.getVisibility());
	}

	@Test
	public void channelListIsRetriedOnceThenFallsBackToTheDefaultList() throws Exception {
		// A one-slot array, so the anonymous listener can hand its result back to the test.
		final AsyncResult[] ready = new AsyncResult[1];
		ProductInfo.OnChannelReadyListener l = new ProductInfo.OnChannelReadyListener() {
			@Override
			public void OnReady(AsyncResult r) {
				ready[0] = r;
			}
		};
		// A balance reply with one product, id 5, given to each ProductInfo before GetChannels.
		String product5 = "{\"result\":0,\"data\":[{\"productid\":5,\"name\":\"P\",\"validday\":9,\"enddate\":\"2030-01-01T00:00:00\"}]}";
		// With CMS_Server on "gone/", the channel request fails, and after one retry the listener
		// gets "Error"; the toast "Retry Get channel" marks the retry.
		IptvApplication.CMS_Server = StandInServer.BASE + "gone/";
		ProductInfo info = new ProductInfo(mApp);
		info.setBalance(product5);
		info.setOnChannelReadyListener(l);
		info.GetChannels();
		assertTrue(until(() -> ready[0] != null, 5000));
		assertEquals("Error", ready[0].getResult());
		assertEquals("Retry Get channel", ShadowToast.getTextOfLatestToast());
		ready[0] = null;
		IptvApplication.CMS_Server = StandInServer.BASE;
		// A second ProductInfo first loads its default category from the working base;
		// mDefaultResult is read by reflection to know it arrived.
		ProductInfo fallback = new ProductInfo(mApp);
		fallback.GetDefaultCatagory();
		assertTrue(until(() -> ReflectionHelpers.getField(fallback, "mDefaultResult") != null, 5000));
		// The server is broken again before GetChannels, so "Ready" with a tagged extra can only
		// come from the default list loaded above.
		IptvApplication.CMS_Server = StandInServer.BASE + "gone/";
		fallback.setBalance(product5);
		fallback.setOnChannelReadyListener(l);
		fallback.GetChannels();
		assertTrue(until(() -> ready[0] != null, 5000));
		assertEquals("Ready", ready[0].getResult());
		assertTrue(new JSONObject(ready[0].getExtra().toString()).getString("tag").contains("\u9ad8\u6e05"));
	}
}
