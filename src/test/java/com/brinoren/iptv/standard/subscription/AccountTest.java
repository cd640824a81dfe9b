/*
 * Drives the account screens under Robolectric: RegOrRetrieve for bind, retrieve, login, create
 * and report; AccountDialog with its bind, recharge, credit and clear buttons; Recharge by card
 * and Alipay; plus ProductInfo.setBalance and CreditDialog replies. Each test launches activities
 * through the shared Host and acts through the type and click helpers, with click running Host so
 * that queued work and StandInServer replies reach the screens. setUp registers a fresh
 * StandInServer user, loads it into UserInfo with one HD contract, and tearDown deletes the saved
 * account file. Verification codes are read by reflection from StandInServer's private mCodes map.
 */
package com.brinoren.iptv.standard.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.NoExit;
import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.dialog.AccountClearDialog;
import com.brinoren.iptv.standard.dialog.AccountDialog;
import com.brinoren.iptv.standard.dialog.CreditDialog;
import com.brinoren.iptv.standard.dialog.RechargeResultDialog;
import com.brinoren.iptv.standard.h5.Alipay_h5;
import com.brinoren.iptv.standard.io.FileHelper;
import com.brinoren.iptv.standard.utils.AsyncResult;
import com.brinoren.iptv.standard.utils.Const;
import com.brinoren.iptv.stubs.Host;
import com.brinoren.iptv.stubs.StandInServer;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * One Host per test instance; launch, topActivity and run on it track the activity stack every
	 * test walks through.
	 */
	private final Host mHost = new Host();
	private IptvApplication mApp;
	private StandInServer.User mUser;

	@Before
	public void setUp() {
		Host.pointAtStandIns();
		IptvApplication.CMS_Server = StandInServer.BASE;
		mApp = (IptvApplication) RuntimeEnvironment.getApplication();
		mUser = StandInServer.createUser();
		// buildUserInfo is called first without and then with the new user's id and password, so
		// UserInfo holds this test user's credentials.
		UserInfo.buildUserInfo(mApp);
		UserInfo.buildUserInfo(mApp, mUser.qyyjid, mUser.password);
		UserInfo.mProductInfo = null;
		// This HD contract ending 2031-05-06 is what the account dialog test expects in its user
		// info text.
		UserInfo.getProductInfo().setBalance("{result:0,data:[{productid:3,name:'HD',validday:30,enddate:'2031-05-06T00:00:00'}]}");
	}

	@After
	public void tearDown() {
		// Deletes the account file so that what one test saves cannot be loaded by the next.
		new File(Const.LocalPath_qyyjInfo).delete();
	}

	@Test
	public void bindsAndRetrievesByPhoneEmailAndWeixin() throws Exception {
		// The three arrays are parallel by index: 0 is phone (kind sim), 1 is email and 2 is
		// weixin, each with its target, bind button and retrieve button.
		String[][] ways = { { "sim", "13800138000" }, { "email", "box@example.org" }, { "weixin", "wx42" } };
		int[] bind = { R.id.rr_btn_bindbyphone, R.id.rr_btn_bindbyemail, R.id.rr_btn_bindbyweixin };
		int[] retrieve = { R.id.rr_btn_retrievebyphone, R.id.rr_btn_retrievebyemail, R.id.rr_btn_retrievebyweixin };
		for (int i = 0; i < 3; i++) {
			// Type 1 opens bind mode; once verified, StandInServer is expected to record the
			// target under its kind for this user.
			RegOrRetrieve a = open(new Intent().putExtra("type", 1));
			click(a.findViewById(bind[i]));
			verify(a, ways[i][0], ways[i][1]);
			assertEquals(ways[i][1], mUser.bindings.get(ways[i][0]));
			assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		}
		for (int i = 0; i < 3; i++) {
			// Credentials are overwritten with 1 and 1 before each retrieval, so matching QID and
			// QPWD afterwards can only have come from the retrieval itself.
			UserInfo.buildUserInfo(mApp, "1", "1");
			RegOrRetrieve a = open(new Intent().putExtra("type", 2).putExtra("msg", "lost"));
			click(a.findViewById(retrieve[i]));
			verify(a, ways[i][0], ways[i][1]);
			assertEquals(mUser.qyyjid, UserInfo.getQID());
			assertEquals(mUser.password, UserInfo.getQPWD());
			assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		}
	}

	@Test
	public void loginNeedsBothFieldsAndCreateNeedsYes() throws Exception {
		RegOrRetrieve a = open(new Intent());
		click(a.findViewById(R.id.rr_btn_isOldUser));
		type(a.findViewById(R.id.qypwdinput), "654321");
		click(a.findViewById(R.id.rr_btn_login));
		assertEquals(a.getString(R.string.rr_error_empty_pwd), ShadowToast.getTextOfLatestToast());
		type(a.findViewById(R.id.qyidinput), "12345678");
		// With the id filled and the password cleared, the login is expected to stay on the
		// screen.
		type(a.findViewById(R.id.qypwdinput), "");
		click(a.findViewById(R.id.rr_btn_login));
		assertFalse(a.isFinishing());
		type(a.findViewById(R.id.qypwdinput), "654321");
		click(a.findViewById(R.id.rr_btn_login));
		// A successful login ends with result code 2, not RESULT_OK, and leaves the serial number
		// equal to the hardware id.
		assertEquals(2, shadowOf(a).getResultCode());
		assertEquals("12345678", UserInfo.getQID());
		assertEquals(UserInfo.getHWID(), UserInfo.getSN());

		a = open(new Intent());
		click(a.findViewById(R.id.rr_btn_create));
		Dialog d = ShadowDialog.getLatestDialog();
		// The create dialog expects y, e, s to be clicked before yes is accepted; after only y and
		// e it must still be showing.
		click(d.findViewById(R.id.account_create_btn_y));
		click(d.findViewById(R.id.account_create_btn_e));
		click(d.findViewById(R.id.account_create_btn_yes));
		assertTrue(d.isShowing());
		click(d.findViewById(R.id.account_create_btn_s));
		click(d.findViewById(R.id.account_create_btn_yes));
		until(a::isFinishing);
		// After a successful create, the button stays disabled, and the server's new user must
		// match the stored password and serial number.
		assertFalse(a.findViewById(R.id.rr_btn_create).isEnabled());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		StandInServer.User created = StandInServer.findUser(UserInfo.getQID());
		assertEquals(created.password, UserInfo.getQPWD());
		assertEquals(created.deviceno, UserInfo.getSN());
	}

	@Test
	public void accountFileStaysInTheAppsOwnFilesAndLoadsAgain() {
		assertTrue(UserInfo.save());
		// The save must not reach external storage; the file under getFilesDir starts with the id
		// and password on CRLF-ended lines.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "brinoren/qyyjInfo").exists());
		assertTrue(FileHelper.readAll(mApp.getFilesDir() + "/qyyjInfo").startsWith(mUser.qyyjid + "\r\n" + mUser.password + "\r\n"));
		// Clearing the QYUSER preferences and blanking UserInfo leaves the file as the only
		// source, so the password must come back from it.
		mApp.getSharedPreferences("QYUSER", 0).edit().clear().commit();
		UserInfo.buildUserInfo(mApp, null, null);
		assertTrue(UserInfo.buildUserInfo(mApp));
		assertEquals(mUser.password, UserInfo.getQPWD());
	}

	@Test
	public void createCanBeTriedAgainAfterAFailedReply() {
		RegOrRetrieve a = open(new Intent());
		View create = a.findViewById(R.id.rr_btn_create);
		// onPostExecute is called directly on the test thread with a null, a blank and a result-1
		// reply; each must re-enable the disabled button.
		for (String reply : new String[] { null, " ", "{result:1,msg:'busy'}" }) {
			create.setEnabled(false);
			a.new CMSUserCreate().onPostExecute(reply);
			assertTrue(reply, create.isEnabled());
		}
	}

	@Test
	public void reportsQuitsAndBindModeClosesItself() throws Exception {
		// Type 4 with allowReport shows the report button; one click disables it, and a userEmpty
		// report with the user id, hardware id and clear info is expected.
		RegOrRetrieve a = open(new Intent().putExtra("type", 4).putExtra("msg", "no user").putExtra("allowReport", true));
		click(a.findViewById(R.id.rr_btn_user_report));
		assertFalse(a.findViewById(R.id.rr_btn_user_report).isEnabled());
		final String report = "userEmpty from " + mUser.qyyjid + "/" + UserInfo.getHWID() + ": " + UserInfo.getClearInfo();
		until(() -> StandInServer.reports.contains(report));
		assertTrue(StandInServer.reports.toString(), StandInServer.reports.contains(report));
		click(a.findViewById(R.id.rr_btn_quit));
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());

		// In bind mode the quit label counts down from 5 seconds: (4) after one second, (0) after
		// five, and the screen finishes with RESULT_OK one second later.
		a = open(new Intent().putExtra("type", 1));
		TextView quit = a.findViewById(R.id.rr_btn_quit);
		idle(1);
		assertEquals(a.getString(R.string.rr_btn_later) + "(4)", quit.getText().toString());
		idle(4);
		assertEquals(a.getString(R.string.rr_btn_later) + "(0)", quit.getText().toString());
		assertFalse(a.isFinishing());
		idle(1);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

		a = open(new Intent().putExtra("type", 1));
		quit = a.findViewById(R.id.rr_btn_quit);
		// A key press is expected to stop the countdown, so after seven seconds the screen is
		// still open and the label has no count.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		idle(7);
		assertFalse(a.isFinishing());
		assertEquals(a.getString(R.string.rr_btn_later), quit.getText().toString());
	}

	@Test
	public void accountDialogShowsContractsBindsRechargesCreditsAndClears() throws Exception {
		Activity home = mHost.launch(Activity.class, new Intent(), -1);
		new AccountDialog(home).show();
		Dialog d = ShadowDialog.getLatestDialog();
		String info = ((TextView) d.findViewById(R.id.account_userinfo)).getText().toString();
		assertTrue(info, info.contains("User ID: " + mUser.qyyjid) && info.contains("HD: valid until 2031-05-06."));
		// The email bind button closes the dialog and opens RegOrRetrieve in bind mode, type 1.
		click(d.findViewById(R.id.account_btn_bind_email));
		assertFalse(d.isShowing());
		Activity top = mHost.topActivity();
		assertTrue(top instanceof RegOrRetrieve);
		assertEquals(1, top.getIntent().getIntExtra("type", 0));
		click(top.findViewById(R.id.rr_btn_quit));

		new AccountDialog(home).show();
		click(ShadowDialog.getLatestDialog().findViewById(R.id.account_btn_recharge));
		assertTrue(mHost.topActivity() instanceof Recharge);
		click(mHost.topActivity().findViewById(R.id.recharge_btn_quit));
		assertSame(home, mHost.topActivity());

		// Local credit and server score are both 10, and the expected reply mentions 6 points, the
		// amount one exchange uses.
		UserInfo.setCredit(10);
		mUser.score = 10;
		new AccountDialog(home).show();
		click(ShadowDialog.getLatestDialog().findViewById(R.id.account_btn_credit));
		final Dialog credit = ShadowDialog.getLatestDialog();
		assertTrue(credit instanceof CreditDialog);
		click(credit.findViewById(R.id.credit_btn_use));
		final TextView result = credit.findViewById(R.id.credit_result);
		until(() -> result.getText().length() > 0);
		assertEquals("nothing to exchange for 6 points", result.getText().toString());

		new AccountDialog(home).show();
		click(ShadowDialog.getLatestDialog().findViewById(R.id.account_btn_user_clear));
		Dialog clear = ShadowDialog.getLatestDialog();
		assertTrue(clear instanceof AccountClearDialog);
		// y, e and s must be clicked before yes is accepted, as in the create dialog.
		click(clear.findViewById(R.id.account_clear_btn_y));
		click(clear.findViewById(R.id.account_clear_btn_e));
		click(clear.findViewById(R.id.account_clear_btn_s));
		final String report = "clear from " + mUser.qyyjid + "/" + UserInfo.getHWID() + ": " + UserInfo.getClearInfo();
		// The current manager is saved and restored in finally, so later tests run as before.
		SecurityManager sm = System.getSecurityManager();
		// With NoExit installed, the clear step is expected to end in a SecurityException with the
		// message exit 0; until(() -> false) keeps running Host for all 100 rounds so that step is
		// reached.
		System.setSecurityManager(new NoExit());
		String exit = null;
		try {
			click(clear.findViewById(R.id.account_clear_btn_yes));
			until(() -> false);
		} catch (SecurityException e) {
			exit = e.getMessage();
		} finally {
			System.setSecurityManager(sm);
		}
		assertEquals("exit 0", exit);
		assertTrue(StandInServer.reports.toString(), StandInServer.reports.contains(report));
		assertNull(UserInfo.getQID());
	}

	@Test
	public void rechargesByCardAndAlipayAndTellsTheUnauthorizedChannel() throws Exception {
		// Unauthorized with ChannelName makes the title state show the channel name followed by
		// ua_msg.
		Intent i = new Intent(mApp, Recharge.class).putExtra("Unauthorized", true).putExtra("ChannelName", "News 24");
		Activity r = mHost.launch(Recharge.class, i, 3);
		TextView state = r.findViewById(R.id.titlebar_state);
		assertEquals("News 24 " + r.getString(R.string.ua_msg), state.getText().toString());
		click(r.findViewById(R.id.recharge_btn_card));
		assertEquals(View.VISIBLE, r.findViewById(R.id.layout_recharge).getVisibility());
		type(r.findViewById(R.id.rr_input), "1234");
		type(r.findViewById(R.id.rr_code), "99");
		// Card 1234 with code 99 is expected to fail; the message appears both in the result
		// dialog and in the title state, and the recharge button comes back enabled.
		click(r.findViewById(R.id.recharge_btn_recharge));
		until(() -> ShadowDialog.getLatestDialog() instanceof RechargeResultDialog);
		Dialog d = ShadowDialog.getLatestDialog();
		TextView tips = d.findViewById(R.id.recharge_result_tips);
		assertEquals("card 1234 is not valid", tips.getText().toString());
		// The tips text must carry a left drawable with non-empty bounds.
		assertFalse(tips.getCompoundDrawables()[0].getBounds().isEmpty());
		assertEquals("card 1234 is not valid", state.getText().toString());
		assertTrue(r.findViewById(R.id.recharge_btn_recharge).isEnabled());
		click(d.findViewById(R.id.recharge_result_btn_retry));

		click(r.findViewById(R.id.recharge_btn_alipay));
		Activity pay = mHost.topActivity();
		assertTrue(pay instanceof Alipay_h5);
		// The Alipay page is expected to load alipay.html from assets with the user id as qyid.
		assertEquals("file:///android_asset/alipay.html?qyid=" + mUser.qyyjid, shadowOf((WebView) pay.findViewById(R.id.webview_h5)).getLastLoadedUrl());
		// Calling quit on the obj_alipay bridge, then running Host, should return to the Recharge
		// screen.
		Host.js("obj_alipay", "quit", null);
		mHost.run(100);
		assertSame(r, mHost.topActivity());
	}

	@Test
	public void setBalanceKeepsTrialContractsAndProduct3OverTrial() {
		// Qualifiers are set to zh-rCN because listsDefaultChannels checks the zh_CN default list.
		RuntimeEnvironment.setQualifiers("zh-rCN");
		ProductInfo p = new ProductInfo(mApp);
		// Empty data returns 0, marks a trial user, gives the trial_user contract text and the
		// contract ids ";".
		assertEquals(0, p.setBalance("{result:0,data:[]}"));
		assertTrue(p.isTrialUser());
		assertEquals(mApp.getString(R.string.trial_user), p.getContractInfo());
		assertEquals(";", p.getContractIds());
		assertTrue(listsDefaultChannels(p));

		p = new ProductInfo(mApp);
		// Both entry shapes are accepted, productid nested under product or at the top level; 90
		// from the Sport entry is returned, and ids and info list HD (3) before Sport (5).
		assertEquals(90, p.setBalance("{result:0,data:[{product:{productid:5,degree:9},name:'Sport',validday:90,enddate:'2031-01-02T00:00:00'},"
				+ "{productid:3,name:'HD',validday:30,enddate:'2030-12-01T00:00:00'}]}"));
		assertFalse(p.isTrialUser());
		assertEquals("3,5;", p.getContractIds());
		assertEquals("HD: valid until 2030-12-01. Sport: valid until 2031-01-02. ", p.getContractInfo());

		p = new ProductInfo(mApp);
		// Product 34 next to product 3 is left out of the ids, giving 3;, and the user is no
		// longer a trial user; 30 is returned.
		assertEquals(30, p.setBalance("{result:0,data:[{productid:34,name:'Trial',validday:3,enddate:'2030-01-01T00:00:00'},"
				+ "{productid:3,name:'HD',validday:30,enddate:'2030-12-01T00:00:00'}]}"));
		assertFalse(p.isTrialUser());
		assertEquals("3;", p.getContractIds());
		assertTrue(listsDefaultChannels(p));
	}

	@Test
	public void creditDialogEnablesUseFromSixPointsAndShowsReplies() throws Exception {
		Activity home = mHost.launch(Activity.class, new Intent(), -1);
		// With 5 points the use button is disabled, and the note ends with credit_balance_less.
		UserInfo.setCredit(5);
		new CreditDialog(home).show();
		Dialog d = ShadowDialog.getLatestDialog();
		assertFalse(d.findViewById(R.id.credit_btn_use).isEnabled());
		assertTrue(note(d).endsWith(home.getString(R.string.credit_balance_less)));

		UserInfo.setCredit(6);
		CreditDialog c = new CreditDialog(home);
		c.show();
		View use = c.findViewById(R.id.credit_btn_use);
		TextView result = c.findViewById(R.id.credit_result);
		assertTrue(use.isEnabled());
		assertTrue(note(c).endsWith("After exchanging 6 points, 0 points remain."));
		use.setEnabled(false);
		// A result-1 reply keeps the credit at 6, re-enables the button and shows its msg in red.
		c.new ScoreExchange().onPostExecute("{result:1,msg:'refused'}");
		assertEquals(6, UserInfo.getCredit());
		assertTrue(use.isEnabled());
		assertEquals("refused", result.getText().toString());
		assertEquals(Color.RED, result.getCurrentTextColor());
		// A null reply must leave the earlier text unchanged.
		c.new ScoreExchange().onPostExecute(null);
		assertEquals("refused", result.getText().toString());
		// A result-0 reply takes 6 points off, so 6 becomes 0, which disables use and shows green
		// text.
		c.new ScoreExchange().onPostExecute("{result:0,msg:'exchanged'}");
		assertEquals(0, UserInfo.getCredit());
		assertFalse(use.isEnabled());
		assertEquals("exchanged", result.getText().toString());
		assertEquals(Color.GREEN, result.getCurrentTextColor());
		assertTrue(note(c).contains("has 0 credit points") && note(c).endsWith(home.getString(R.string.credit_balance_less)));
	}

	private RegOrRetrieve open(Intent extras) {
		// setClass turns the extras into an explicit RegOrRetrieve intent; the test launches it
		// with request code 0.
		return (RegOrRetrieve) mHost.launch(RegOrRetrieve.class, extras.setClass(mApp, RegOrRetrieve.class), 0);
	}

	/** Types the target into the open way, gets its code sent (Weixin sends one on a first try), types it and acts. */
	private void verify(RegOrRetrieve a, String kind, String target) throws Exception {
		// mCodes is keyed as kind:target, e.g. sim:13800138000.
		final String key = kind + ":" + target;
		type(a.findViewById(R.id.rr_input), target);
		if (kind.equals("weixin")) {
			type(a.findViewById(R.id.rr_code), "0000");
			click(a.findViewById(R.id.rr_btn_action));
		} else {
			click(a.findViewById(R.id.rr_btn_sendverifycode));
		}
		until(() -> codes().containsKey(key));
		type(a.findViewById(R.id.rr_code), codes().get(key));
		click(a.findViewById(R.id.rr_btn_action));
		until(a::isFinishing);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> codes() throws Exception {
		// mCodes is a private static field, so it is read by reflection with a null instance.
		Field f = StandInServer.class.getDeclaredField("mCodes");
		f.setAccessible(true);
		return (Map<String, String>) f.get(null);
	}

	/** Whether GetChannels asks for product 3's list in zh_CN, which it answers from the default list it holds. */
	private static boolean listsDefaultChannels(ProductInfo p) {
		final AsyncResult[] got = new AsyncResult[1];
		p.setOnChannelReadyListener(r -> got[0] = r);
		// The default-category reply is fed directly instead of fetched, so GetChannels can answer
		// from it.
		p.new CMSGetDefaultCatagory().onPostExecute("{tag:'default'}");
		p.GetChannels();
		// got[0] is read as soon as GetChannels returns, so only a listener call made before that
		// return counts.
		return got[0] != null;
	}

	private static String note(Dialog d) {
		return ((TextView) d.findViewById(R.id.credit_userinfo)).getText().toString();
	}

	private static void type(View v, String text) {
		((TextView) v).setText(text);
	}

	private void click(View v) {
		v.performClick();
		// Running Host after the click lets work posted by the click handler happen before the
		// caller checks.
		mHost.run(100);
	}

	private void idle(int seconds) {
		// Moves the main looper's clock forward, so delayed posts such as the countdown ticks run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private void until(Callable<Boolean> done) throws Exception {
		// Checks up to 100 times, running Host for 50 between checks; it does not fail when time
		// runs out, so every caller asserts afterwards.
		for (int i = 0; i < 100 && !done.call(); i++) {
			mHost.run(50);
		}
	}
}
