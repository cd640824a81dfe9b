/*
 * Robolectric tests of the app's start: the splash finds its servers through the DNS preference
 * URLs, offers updates, logs in a returning user and handles a new device's trial and gift cards.
 * Tests launch pages through the Host and then call runUntil until a page, screen text or app
 * field shows the expected step. StandInServer's static switches (newer version, apk file, users,
 * paid state, store cards) shape the answers. setUp resets them and deletes the saved-user file,
 * so each test starts as a new device unless returningUser writes one. The "job" comments group
 * tests by stage of the start.
 */
package com.brinoren.iptv.standard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brinoren.iptv.standard.adapter.FccsServer;
import com.brinoren.iptv.standard.dialog.GiftCardDialog;
import com.brinoren.iptv.standard.dialog.UpdateDialog;
import com.brinoren.iptv.standard.io.FileHelper;
import com.brinoren.iptv.standard.net.DNSPreference;
import com.brinoren.iptv.standard.net.NetHelper;
import com.brinoren.iptv.standard.security.TripleDES2;
import com.brinoren.iptv.standard.subscription.RegOrRetrieve;
import com.brinoren.iptv.standard.subscription.UserInfo;
import com.brinoren.iptv.standard.update.UpdateHelper;
import com.brinoren.iptv.standard.utils.AsyncResult;
import com.brinoren.iptv.standard.utils.Const;
import com.brinoren.iptv.standard.view.SecurityCheckView;
import com.brinoren.iptv.stubs.Host;
import com.brinoren.iptv.stubs.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	/**
	 * A loopback URL on port 1, used as a preference URL whose requests the tests expect to fail.
	 */
	private static final String BAD = "http://127.0.0.1:1/preference/b55.txt";
	private final Host mHost = new Host();
	private IptvApplication mApp;

	@Before
	public void setUp() {
		Host.pointAtStandIns();
		StandInServer.newerVersionCode = 0;
		StandInServer.apkPath = null;
		mApp = (IptvApplication) RuntimeEnvironment.getApplication();
		// Without this file the start treats the box as a new device.
		new File(Const.LocalPath_qyyjInfo).delete();
	}

	@After
	public void tearDown() {
		StandInServer.newerVersionCode = 0;
		StandInServer.apkPath = null;
	}

	private boolean runUntil(long ms, BooleanSupplier done) {
		// Runs the host in 100 ms steps until the condition holds or the wall-clock time runs out.
		// The final check is returned so assertTrue reports a timeout as a failure.
		for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean() && System.currentTimeMillis() < end;) {
			mHost.run(100);
		}
		return done.getAsBoolean();
	}

	private boolean topIs(Class<?> cls) {
		return cls.isInstance(mHost.topActivity());
	}

	/** A user this box created before: the local file as the app saved it. */
	private StandInServer.User returningUser(String pwd, String lastPwd) {
		StandInServer.User u = StandInServer.createUser();
		FileHelper.Write(Const.LocalPath_qyyjInfo, u.qyyjid + "\r\n" + (pwd == null ? u.password : pwd) + "\r\n" + u.deviceno
				+ (lastPwd == null ? "" : "\r\n" + lastPwd));
		return u;
	}

	// job 1
	@Test
	public void startFindsTheServers() throws Exception {
		IptvApplication.CMS_Server = "http://203.0.113.10:8010/";
		SecurityCheckView.Foo = "";
		mHost.launch(LaunchPage.class);
		assertEquals(View.VISIBLE, Host.find("splash_settings_botton").getVisibility());
		assertTrue(runUntil(3000, () -> IptvApplication.CMS_Server.equals(StandInServer.BASE)));
		assertEquals(StandInServer.BASE + "tvlogo/tv_logos.zip", IptvApplication.gTV_Logo);
		assertEquals("127.0.0.1:8010", FccsServer.getFccsServer());
		assertFalse(SecurityCheckView.Foo.isEmpty());
	}

	// job 1 rules: the first answer wins; "NoNetWork" after three failures of one preference, not of earlier ones; no network
	@Test
	public void dnsPreferenceFirstAnswerAndFailures() throws Exception {
		final List<String> results = new ArrayList<String>();
		DNSPreference.OnPreferenceListener l = new DNSPreference.OnPreferenceListener() {
			@Override
			public void OnResult(String result) {
				results.add(result);
			}
		};
		String good = Const.DNSUrls[0];
		// The first run answers from the first preference URL, the second only from the third.
		// Each must report exactly one answer within 1000 ms, and that answer decrypts to JSON
		// holding "cms". Const.DNSUrls is static, so these writes stay for the rest of this test.
		for (String[] urls : new String[][] { { good, good, BAD }, { BAD, BAD, good } }) {
			System.arraycopy(urls, 0, Const.DNSUrls, 0, 3);
			new DNSPreference().setOnPreferenceListener(l);
			mHost.run(1000);
			assertEquals(1, results.size());
			assertTrue(TripleDES2.decrypt(results.remove(0), Const.DNSCIPHER).contains("\"cms\""));
		}

		Arrays.fill(Const.DNSUrls, BAD);
		mHost.launch(LaunchPage.class);
		assertTrue(runUntil(3000, () -> topIs(NetTest.class)));

		Activity netTest = mHost.topActivity();
		ConnectivityManager cm = NetHelper.getConnectivityManager(mApp);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// With no active network the start goes to a new NetTest within 300 ms. finally restores
		// the network so later steps see it again.
		shadowOf(cm).setActiveNetworkInfo(null);
		try {
			mHost.launch(LaunchPage.class);
			mHost.run(300);
		} finally {
			shadowOf(cm).setActiveNetworkInfo(ni);
		}
		assertTrue(topIs(NetTest.class));
		assertNotSame(netTest, mHost.topActivity());
	}

	// job 2
	@Test
	public void newerVersionIsOffered() throws Exception {
		byte[] apk = new byte[300000];
		new Random(2).nextBytes(apk);
		File f = File.createTempFile("update", ".apk");
		f.deleteOnExit();
		Files.write(f.toPath(), apk);
		StandInServer.apkPath = f.getPath();
		StandInServer.newerVersionCode = UpdateHelper.getVersionCode(mApp, mApp.getPackageName()) + 1;
		returningUser(null, null);
		mHost.launch(LaunchPage.class);
		assertTrue(runUntil(5000, () -> Host.screenText().contains("New version available")));
		assertTrue(((TextView) Host.find("update_btn_cancel")).getText().toString().endsWith("(60)"));
		// Login completes while the update dialog counts down from 60. The splash stays on top
		// until the main looper is advanced 60 s, after which the start goes on to the player.
		assertTrue(runUntil(5000, () -> mApp.gCatagoryAdapter != null));
		mHost.run(500);
		assertTrue(topIs(LaunchPage.class));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertTrue(runUntil(3000, () -> topIs(LivePlayer.class)));

		// The old download is removed so the comparison below reads only the file this dialog
		// writes.
		new File(Const.LocalPath_Base, "apk").delete();
		new UpdateDialog(mHost.topActivity(), BAD, StandInServer.BASE + "api/device/apk", null, null, "v57").show();
		Host.find("update_server2").performClick();
		Host.find("update_btn_ok").performClick();
		final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(runUntil(5000, () -> !progress.isShowing()));
		assertEquals(100, progress.getProgress());
		assertArrayEquals(apk, Files.readAllBytes(new File(Const.LocalPath_Base, "apk").toPath()));
	}

	// job 3
	@Test
	public void returningUserLogsInAlsoOnASecondStart() {
		StandInServer.User u = returningUser(null, null);
		StandInServer.setPaid(u.qyyjid, true);
		// Both starts must reach the player. The expiry tip is counted across all toasts, so 2
		// shows that the second start also logged in.
		for (int start = 0; start < 2; start++) {
			mHost.launch(LaunchPage.class);
			assertTrue("start " + start, runUntil(10000, () -> topIs(LivePlayer.class)));
			mHost.run(300);
		}
		int tips = 0;
		for (Toast t : shadowOf(mApp).getShownToasts()) {
			TextView tip = t.getView() == null ? null : (TextView) t.getView().findViewById(R.id.tipmsg);
			if (tip != null && tip.getText().toString().equals(u.qyyjid + ": the service expires in 30 days")) {
				tips++;
			}
		}
		assertEquals(2, tips);
	}

	// job 3 rule: a refused password is retried once, with the last password
	@Test
	public void passwordRetriedOnceWithTheLastOne() {
		returningUser("111111", "222222");
		mHost.launch(LaunchPage.class);
		assertTrue(runUntil(5000, () -> topIs(RegOrRetrieve.class)));
		assertEquals(3, mHost.topActivity().getIntent().getIntExtra("type", -1));
		assertFalse(mHost.topActivity().getIntent().getBooleanExtra("canChangeUser", true));
		assertTrue(mHost.topActivity().getIntent().getStringExtra("msg").startsWith("Error 25-3: "));
		assertEquals("222222", UserInfo.getQPWD());
	}

	// job 3 rules: CheckMac's results
	@Test
	public void checkMacResults() throws Exception {
		final List<String> events = new ArrayList<String>();
		QYCMSLogin login = new QYCMSLogin();
		login.app = mApp;
		login.setOnPreparedListener(new ICMSLogin.OnPreparedListener() {
			@Override
			public void onPrepared(String reply) {
				events.add(reply);
			}
		});
		login.setOnErrorListener(new ICMSLogin.OnErrorListener() {
			@Override
			public boolean onError(String reply, int type, int code) {
				events.add(type + "/" + code);
				return false;
			}
		});
		UserInfo.buildUserInfo(mApp, null, null);
		// CheckMac replies are fed straight to onPostExecute, with no user built. Result 1 gives
		// error 2/11, result 3 gives 2/13, and result 0 or an empty reply gives 1/0.
		for (String reply : new String[] { "{result:1,msg:''}", "{result:3,msg:''}", "{result:0,msg:''}", "" }) {
			login.new CheckMac().onPostExecute(reply);
		}
		assertEquals(Arrays.asList("2/11", "2/13", "1/0", "1/0"), events);

		events.clear();
		JSONObject user = new JSONObject("{qyyjid:'12345678',qyyjpwd:'p',deviceno:'SN1',username:'hd1',userpwd:'x'}");
		// Result 2 with a user object reports "2.2" to onPrepared and takes the id and SN from
		// that object.
		login.new CheckMac().onPostExecute(new JSONObject().put("result", 2).put("msg", "").put("user", user).toString());
		assertEquals(Arrays.asList("2.2"), events);
		assertEquals("12345678", UserInfo.getQID());
		assertEquals("SN1", UserInfo.getSN());

		for (int result : new int[] { 1, 3 }) {
			events.clear();
			StandInServer.User u = StandInServer.createUser();
			// With a user already built, results 1 and 3 start an exchange with the server instead
			// of failing. It ends in "CMSUserPwdChanged", with the user's name taken from the
			// server.
			UserInfo.buildUserInfo(mApp, u.qyyjid, u.password);
			login.new CheckMac().onPostExecute("{result:" + result + ",msg:''}");
			assertTrue(runUntil(3000, () -> !events.isEmpty()));
			assertEquals(Arrays.asList("CMSUserPwdChanged"), events);
			assertEquals(u.hdName, UserInfo.getUserName());
		}
		events.clear();
		// A password-change result with no reply text is reported as error 1/0.
		login.new CMSUserChangePwd().onPostExecute(new AsyncResult(null, "old"));
		assertEquals(Arrays.asList("1/0"), events);
	}

	// job 1/3: the splash's settings leave no answer of the start still to come to the splash
	@Test
	public void settingsTappedWhileTheStartIsUnderway() {
		returningUser(null, null);
		mHost.launch(LaunchPage.class);
		// Settings is tapped as soon as the splash shows. Four seconds of the start's later
		// answers must leave IptvSettings on top.
		Host.find("splash_settings_botton").performClick();
		mHost.run(4000);
		assertTrue(topIs(IptvSettings.class));
	}

	// job 4
	@Test
	public void newDeviceTrialCardRefusedOrSkipped() throws Exception {
		// Cleared so that wasKilled reflects only this test's quit.
		ShadowProcess.clearKilledProcesses();
		mHost.launch(LaunchPage.class);
		assertTrue(runUntil(3000, () -> Host.screenText().contains("trial_card.html")));
		Host.js("obj_trial", "Trial", "123");
		assertTrue(runUntil(3000, () -> Host.screenText().contains("trial card 123 is not valid")));
		Host.find("recharge_result_btn_quit").performClick();
		// Robolectric only records the kill, so the result dialog stays and its retry button can
		// still be clicked.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		Host.find("recharge_result_btn_retry").performClick();
		assertTrue(runUntil(1000, () -> Host.screenText().contains("trial_card.html")));
		Host.js("obj_trial", "Trial", "456");
		assertTrue(runUntil(3000, () -> Host.screenText().contains("trial card 456 is not valid")));
		Host.find("recharge_result_btn_others").performClick();
		assertTrue(runUntil(1000, () -> topIs(RegOrRetrieve.class)));
		assertEquals(0, mHost.topActivity().getIntent().getIntExtra("type", -1));

		Activity other = mHost.topActivity();
		mHost.launch(LaunchPage.class);
		assertTrue(runUntil(3000, () -> Host.screenText().contains("trial_card.html")));
		// A second start shows the trial page again. Skip must open a new RegOrRetrieve rather
		// than leave the earlier one on top.
		Host.js("obj_trial", "Skip", null);
		assertTrue(runUntil(1000, () -> topIs(RegOrRetrieve.class) && mHost.topActivity() != other));
	}

	// job 6
	@Test
	public void giftCardAtLogin() {
		StandInServer.User u = returningUser(null, null);
		u.storeCards.put("GC1", "Gift month");
		mHost.launch(LaunchPage.class);
		assertTrue(runUntil(5000, () -> Host.screenText().contains("Gift month")));
		Host.find("giftcard_btn_yes").performClick();
		assertTrue(runUntil(3000, () -> Host.screenText().contains("card GC1 cannot be used now")));
		assertTrue(runUntil(5000, () -> mApp.gCatagoryAdapter != null));
		mHost.run(500);
		assertTrue(topIs(LaunchPage.class));
		Host.find("giftcard_btn_no").performClick();
		assertTrue(runUntil(1000, () -> topIs(LivePlayer.class)));
	}

	// job 6 rules: GiftCardDialog's results
	@Test
	public void giftCardDialogResults() {
		final List<Integer> results = new ArrayList<Integer>();
		GiftCardDialog.OnGiftCardListener l = new GiftCardDialog.OnGiftCardListener() {
			@Override
			public void OnGiftCard(int result, String value) {
				results.add(result);
			}
		};
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		GiftCardDialog d = new GiftCardDialog(a);
		d.setOnGiftCardUseListener(l);
		// Show takes a JSON array of cards. A use result of 0 hides both choice buttons, leaving
		// only quit.
		d.Show("[{cardNO:'GC2',type:'Gift year'}]");
		d.new GiftCardUse().onPostExecute("{result:0,msg:'used'}");
		assertEquals(View.GONE, d.findViewById(R.id.giftcard_btn_yes).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.giftcard_btn_no).getVisibility());
		d.findViewById(R.id.giftcard_btn_quit).performClick();
		assertFalse(d.isShowing());

		GiftCardDialog skip = new GiftCardDialog(a);
		skip.setOnGiftCardUseListener(l);
		skip.Show("[{cardNO:'GC3',type:'Gift week'}]");
		skip.findViewById(R.id.giftcard_btn_no).performClick();
		assertFalse(skip.isShowing());
		// The listener received 0 from the use result and 1 from the no button, in that order.
		assertEquals(Arrays.asList(0, 1), results);

		// no card could be read: Use does nothing, the dialog stays
		GiftCardDialog none = new GiftCardDialog(a);
		// Without cardNO, pressing use leaves the dialog showing.
		none.Show("[{type:'Gift week'}]");
		none.findViewById(R.id.giftcard_btn_yes).performClick();
		assertTrue(none.isShowing());
	}
}
