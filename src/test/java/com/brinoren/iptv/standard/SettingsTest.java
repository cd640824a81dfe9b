/*
 * Tests the settings dialog reached from the splash and from the controller bar, the buttons of
 * IptvSettings, and NetTest. login is shared with ServiceTest: it writes the id and password to
 * the qyyjInfo file, separated by CRLF, starts LaunchPage, and returns the LivePlayer once it
 * plays. networks sets the Ethernet and Wi-Fi states on the shadow ConnectivityManager, and
 * netTest uses it to open NetTest and check the connection rows.
 */
package com.brinoren.iptv.standard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.LevelListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brinoren.iptv.standard.dialog.SettingsDialog;
import com.brinoren.iptv.stubs.Host;
import com.brinoren.iptv.stubs.StandInServer;
import com.brinoren.iptv.standard.update.UpdateHelper;
import com.brinoren.iptv.standard.utils.Const;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final Host mHost = new Host();
	private IptvApplication mApp;

	@Before
	public void setUp() {
		Host.pointAtStandIns();
		mApp = (IptvApplication) RuntimeEnvironment.getApplication();
		IptvApplication.useVitamio = false;
	}

	/**
	 * Waits up to 80 × 500 ms of Host time for LivePlayer, then up to 40 × 200 ms for mCurrentLink
	 * to play, and fails if it does not.
	 */
	static LivePlayer login(Host host, StandInServer.User u) throws Exception {
		new File(Const.LocalPath_Base).mkdirs();
		Files.write(new File(Const.LocalPath_qyyjInfo).toPath(), (u.qyyjid + "\r\n" + u.password).getBytes());
		host.launch(LaunchPage.class);
		for (int i = 0; i < 80 && !(host.topActivity() instanceof LivePlayer); i++) {
			host.run(500);
		}
		LivePlayer p = (LivePlayer) host.topActivity();
		for (int i = 0; i < 40 && !(p.mCurrentLink != null && p.mCurrentLink.mIsPlaying); i++) {
			host.run(200);
		}
		assertTrue(p.mCurrentLink.mIsPlaying);
		return p;
	}

	private void click(String id) {
		Host.find(id).performClick();
	}

	private static long settingsDialogs() {
		// Counts SettingsDialogs that were shown and are still showing, to check that exactly one
		// opened and that quit closed it.
		return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof SettingsDialog && d.isShowing()).count();
	}

	private SharedPreferences settings() {
		return mApp.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	@Test
	public void settingsFromSplashAndControllerBarAreSavedAndApplied() throws Exception {
		// With no qyyjInfo file, the test clicks the settings button on the splash screen.
		new File(Const.LocalPath_qyyjInfo).delete();
		mHost.launch(LaunchPage.class);
		click("splash_settings_botton");
		mHost.run(500);
		assertTrue(mHost.topActivity() instanceof IptvSettings);
		click("settings_net_test");
		mHost.run(300);
		mHost.topActivity().finish();
		mHost.run(300);
		// Once the net test and IptvSettings are closed, exactly one SettingsDialog is expected to
		// be showing.
		assertEquals(1, settingsDialogs());
		// Clicking the clock and bitrate options once each, then quitting, saves both as false.
		click("settings_digitalclock");
		click("settings_bitrate");
		click("settings_quit");
		mHost.run(300);
		assertEquals(0, settingsDialogs());
		assertFalse(settings().getBoolean("DigitalClock", true));
		assertFalse(settings().getBoolean("BitRate", true));

		LivePlayer p = login(mHost, StandInServer.createUser());
		// After login both views are hidden. Turning the clock back on from the controller bar
		// shows it at once, while the traffic bar stays hidden.
		assertEquals(View.INVISIBLE, p.findViewById(R.id.digitalclock).getVisibility());
		assertEquals(View.INVISIBLE, p.findViewById(R.id.nettrafficbar).getVisibility());
		mHost.key(KeyEvent.KEYCODE_ENTER);
		click("control_settings");
		click("settings_digitalclock");
		click("settings_quit");
		mHost.run(200);
		assertTrue(settings().getBoolean("DigitalClock", false));
		assertEquals(View.VISIBLE, p.findViewById(R.id.digitalclock).getVisibility());
		assertEquals(View.INVISIBLE, p.findViewById(R.id.nettrafficbar).getVisibility());
	}

	@Test
	public void settingsButtons() throws Exception {
		IptvApplication.CMS_Server = StandInServer.BASE;
		mApp.setTvLogoPath(StandInServer.BASE + "tvlogo/tv_logos.zip");
		IptvApplication.logoUpdated = false;
		Activity a = mHost.launch(IptvSettings.class, new Intent(mApp, IptvSettings.class), -1);
		mHost.run(200);

		// Language row 1 sets zh_TW, the activity's locale becomes Locale.TAIWAN, and the button
		// label takes the language name.
		click("settings_language");
		((ListView) Host.find("language_list")).performItemClick(null, 1, 1);
		mHost.run(100);
		assertEquals("zh_TW", IptvApplication.Language);
		assertEquals(Locale.TAIWAN, a.getResources().getConfiguration().locale);
		assertTrue(((Button) Host.find("settings_language")).getText().toString().endsWith(" - 繁體中文"));

		// Downloads the logo zip from StandInServer; tv_101.png must exist afterwards, logoUpdated
		// is set and the tvlogo_updated toast is shown.
		click("settings_update_tvlogo");
		mHost.run(2000);
		assertTrue(IptvApplication.logoUpdated);
		assertTrue(new File(IptvApplication.gTV_LogoPath + "tv_101.png").exists());
		assertEquals(a.getString(R.string.tvlogo_updated), ShadowToast.getTextOfLatestToast());

		int version = UpdateHelper.getVersionCode(a, a.getPackageName());
		// A newerVersionCode of 0 yields the "latest already" toast with the installed version.
		StandInServer.newerVersionCode = 0;
		click("settings_update");
		mHost.run(1500);
		assertEquals(a.getString(R.string.settings_update_latest_already, version), ShadowToast.getTextOfLatestToast());
		// A 20000-byte apk and version + 1 yield a dialog; accepting it downloads the file to 100%
		// and closes the progress dialog. finally resets the static server fields.
		File apk = File.createTempFile("update", ".apk");
		Files.write(apk.toPath(), new byte[20000]);
		StandInServer.apkPath = apk.getPath();
		StandInServer.newerVersionCode = version + 1;
		try {
			click("settings_update");
			mHost.run(1500);
			AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(shadowOf(update).getMessage().toString().startsWith("version " + (version + 1)));
			update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			mHost.run(1500);
		} finally {
			StandInServer.newerVersionCode = 0;
			StandInServer.apkPath = null;
		}
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(100, progress.getProgress());
		assertFalse(progress.isShowing());
		// The install intent is ACTION_VIEW on a file of exactly 20000 bytes.
		Intent install = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(20000, new File(install.getData().getPath()).length());

		click("settings_net_test");
		assertEquals(NetTest.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// Clearing data must delete a file in getFilesDir and the downloaded logo, empty the
		// settings preferences, show the done toast and close the activity.
		settings().edit().putBoolean("EPG", false).commit();
		File kept = new File(a.getFilesDir(), "kept");
		Files.write(kept.toPath(), new byte[] { 1 });
		click("settings_clear_data");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		mHost.run(300);
		assertFalse(kept.exists());
		assertFalse(new File(IptvApplication.gTV_LogoPath + "tv_101.png").exists());
		assertTrue(settings().getAll().isEmpty());
		assertEquals(a.getString(R.string.settings_clear_data_done), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing() || a.isDestroyed());
	}

	private void networks(boolean lan, boolean wifi) {
		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		// a network that is on but not connected is still "available"
		for (int type : new int[] { ConnectivityManager.TYPE_ETHERNET, ConnectivityManager.TYPE_WIFI }) {
			// The fourth argument, true, marks each network available even when disconnected,
			// which the comment above relies on.
			boolean on = type == ConnectivityManager.TYPE_ETHERNET ? lan : wifi;
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		}
	}

	private Activity netTest(boolean lan, boolean wifi) {
		networks(lan, wifi);
		Activity a = mHost.launch(NetTest.class, new Intent(mApp, NetTest.class), -1);
		// After 3 s of Host time, the title must read connected and each row must match the state
		// that networks set.
		mHost.run(3000);
		String yes = a.getString(R.string.net_test_connected), no = a.getString(R.string.net_test_disconnect);
		assertEquals(yes, text("net_title"));
		assertEquals(lan ? yes : no, text("net_state_lan_result"));
		assertEquals(wifi ? yes : no, text("net_state_wifi_result"));
		return a;
	}

	@Test
	public void netTestShowsConnectionsAndEachLine() throws Exception {
		Activity w = netTest(false, true);
		ImageView level = w.findViewById(R.id.net_state_wifi_image);
		// Wi-Fi drops, then comes back: its level shows again
		networks(false, false);
		mHost.run(1000);
		// With Wi-Fi off the image is not a LevelListDrawable; once Wi-Fi returns it is one again.
		assertFalse(level.getDrawable() instanceof LevelListDrawable);
		networks(false, true);
		mHost.run(1000);
		assertTrue(level.getDrawable() instanceof LevelListDrawable);
		w.finish();
		mHost.run(100);
		Activity a = netTest(true, false);
		String ok = a.getString(R.string.net_test_success), failed = a.getString(R.string.net_test_failed);
		// no internet here: the base network test fails for real
		assertEquals(failed, text("net_state_basenetwork_result"));
		assertEquals(ok, text("net_state_line1"));
		assertEquals(ok, text("net_state_line2"));
		assertEquals(ok, text("net_state_line3"));
		assertEquals(ok, text("net_state_channel"));
		// /system/bin/ping can't run on this machine: the ping shows failed and its button comes back
		assertEquals(failed, text("net_state_line4"));
		assertTrue(Host.find("net_state_ping_btn_test4").isEnabled());

		// Both settings buttons start ACTION_WIFI_SETTINGS.
		click("net_state_settings1");
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
		click("net_state_settings2");
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
		click("net_state_quit");
		assertTrue(a.isFinishing());
	}

	private static String text(String id) {
		View v = Host.find(id);
		// Fails with the id as its message when the view is missing, instead of a
		// NullPointerException.
		assertNotNull(id, v);
		return ((TextView) v).getText().toString();
	}
}
