/*
 * Runs the splash and sign-in sequence: it fetches and decrypts a server list, logs the device
 * user into two CMS back ends in turn, checks for an app update, and then opens LivePlayer.
 * Control moves through callbacks: the DNS answer leads to start(), the first login's prepared
 * event starts the second login, that one's prepared event runs CMSUserValidDay, and the channel
 * list becoming ready calls LauncherLivePlayer. Accounts that cannot log in are sent to
 * RegOrRetrieve screens to register, bind, retry or report an error, and their results return
 * through onActivityResult. The flags isLoginDone, isUsingGiftCard and isLaunchingPlayer, together
 * with the update dialog, decide which of several callbacks actually launches the player.
 */
package com.brinoren.iptv.standard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brinoren.iptv.standard.adapter.CatagoryAdapter;
import com.brinoren.iptv.standard.adapter.FccsServer;
import com.brinoren.iptv.standard.dialog.GiftCardDialog;
import com.brinoren.iptv.standard.dialog.RechargeResultDialog;
import com.brinoren.iptv.standard.dialog.UpdateDialog;
import com.brinoren.iptv.standard.h5.TrialDialog_h5;
import com.brinoren.iptv.standard.net.BitmapCacheHelper;
import com.brinoren.iptv.standard.net.DNSPreference;
import com.brinoren.iptv.standard.net.NetHelper;
import com.brinoren.iptv.standard.security.TripleDES2;
import com.brinoren.iptv.standard.subscription.ProductInfo;
import com.brinoren.iptv.standard.subscription.RegOrRetrieve;
import com.brinoren.iptv.standard.subscription.UserInfo;
import com.brinoren.iptv.standard.update.UpdateHelper;
import com.brinoren.iptv.standard.utils.AsyncResult;
import com.brinoren.iptv.standard.utils.Const;
import com.brinoren.iptv.standard.utils.SystemHelper;
import com.brinoren.iptv.standard.view.SecurityCheckView;
import com.brinoren.iptv.standard.view.ToastHelper;
import com.brinoren.iptv.standard.view.VideoView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LaunchPage extends Activity {
	private IptvApplication app;
	private UpdateDialog mUpdateDialog = null;
	private RatingBar mLoginProgress;

	/**
	 * Becomes true only once the channel list has loaded; the gift card and update dialogs check
	 * it when they close, so they launch the player only if login had already finished.
	 */
	private boolean isLoginDone = false;//没有登录
	/**
	 * Cleared by saveSettings and again in the DNS callback before that callback chooses between
	 * the what's-new pages and start().
	 */
	private boolean isBrandNewUser = true;
	private boolean skipOnce = false;
	private boolean isComfirmPwdRetry = true;
	/**
	 * Keeps LauncherLivePlayer from opening LivePlayer twice; onResume and onPause reset it.
	 */
	private boolean isLaunchingPlayer = false;
	/**
	 * While true, LauncherLivePlayer does nothing; set when the gift card dialog opens and cleared
	 * by its callback or by onPause.
	 */
	private boolean isUsingGiftCard = false;

	private VideoView mVideoView;

	/**
	 * Both login clients are created on first use and reused on later logins, so their listeners
	 * are attached only once.
	 */
	private QYCMSLogin mQYCMSLogin = null;
	private YLCMSLogin mYLCMSLogin = null;
	private DNSPreference dnsTask = null;

	private GiftCardDialog mHasGiftCardDialog;
	private TextView mSettingsTips;
	private ImageButton mSettings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		app = (IptvApplication) getApplication();				
		// Only the retail flavor uses the RatingBar named loginProgress and the splash video view;
		// every other flavor uses loginProgress_vol and never touches mVideoView.
		if(BuildConfig.FLAVOR.equals("retail")){
			mLoginProgress = (RatingBar) findViewById(R.id.loginProgress);			
			mLoginProgress.setVisibility(View.VISIBLE);

			// The video stays hidden until the first login reports progress 25 with ads supported;
			// once the path is set it plays as soon as it is prepared.
			mVideoView = (VideoView) findViewById(R.id.vv_splash);
			mVideoView.setVisibility(View.GONE);
			mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mVideoView.start();
				}
			});

			mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// Returning false lets the player go on to its completion callback, which does
					// nothing here.
					return false;
				}
			});

			mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					
				}
			});
		}
		else {
			mLoginProgress = (RatingBar) findViewById(R.id.loginProgress_vol);			
			mLoginProgress.setVisibility(View.VISIBLE);
		}

		mSettingsTips = (TextView) findViewById(R.id.splash_settings_tips);

		mSettings = (ImageButton) findViewById(R.id.splash_settings_botton);

		initSplash();

		// The lite flavor runs only on one device model; on any other, a warning appears whose OK
		// button closes the activity, and no login starts.
		if(BuildConfig.FLAVOR.equals("lite") && !Build.MODEL.equals("X-TV_AW305B"))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.lite_device_tips)
				.setTitle(R.string.title_warning)
				.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                    		public void onClick(DialogInterface dialog, int which) {
                    			LaunchPage.this.finish();
                    		}
                });
			AlertDialog ad = builder.create();
			ad.show();
		}
		else
		{
			// The settings button leaves the splash for IptvSettings and finishes this activity,
			// disabling itself so another press before the finish does nothing.
			mSettings.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(); 
					intent.setClass(app, IptvSettings.class);
					startActivity(intent); 
					mSettings.setEnabled(false);
					finish();
				}
			});
			// With no connection NetTest opens at once; otherwise the login chain continues only
			// from the DNSPreference listener below.
			if (!NetHelper.isNetworkConnected(app)) {
				showNetError();
			} else {
				dnsTask = new DNSPreference();
				dnsTask.setOnPreferenceListener(PreferenceListener);
			}
			UserInfo.buildUserInfo(app, null, null);
		}
	}

	private List<ImageView> mLists;

	@Override
	public void onResume() {		
		super.onResume();		
		// Both flags are reset so that, after a return to this screen, the player can be launched
		// and the network error shown again.
		isLaunchingPlayer = false;
		isErrorShowed = false;
	}

	private void initPager() {		
		// Builds the two what's-new pages; a click on the last one runs start(), which also stores
		// that the user is no longer new.
		mLists = new LinkedList<ImageView>();

		ImageView page1 = new ImageView(this);
		page1.setImageResource(R.drawable.whatsnew1);
		mLists.add(page1);

		ImageView page_last = new ImageView(this);
		page_last.setImageResource(R.drawable.whatsnew2);
		page_last.setClickable(true);
		page_last.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				start();
			}
		});
		mLists.add(page_last);
		
	}

	private boolean isQuit = false;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Enter or the centre key switches off the Vitamio flag, the same effect as clicking the
		// settings tip shown in the DNS callback.
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_DPAD_CENTER:
			IptvApplication.useVitamio = false;
			break;

		// Back needs two presses: the first only shows a tip, the second kills the whole process
		// rather than just finishing the activity.
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_ESCAPE:
			if (!isQuit) {
				isQuit = true;
				Toast.makeText(app,
						getString(R.string.close_login_tips),
						Toast.LENGTH_LONG).show();
			} else {
				isQuit = false;
				android.os.Process.killProcess(android.os.Process.myPid());
			}
			break;
		}
		// Returning false leaves every key unconsumed.
		return false;
	}

	/**
	 * Runs the login and the update check side by side; the update dialog and the login race, and
	 * LauncherLivePlayer is tried both when channels are ready and when the update dialog closes.
	 */
	private void start() {
		saveSettings();
		UserInfo.getProductInfo().GetDefaultCatagory();
		MainLogin();		
		// The version check sends the user's id, which MainLogin has just read.
		DoUpgrade ret = new DoUpgrade();
		ret.execute();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen clears the launch and gift-card guards, so a later callback is not
		// blocked by them.
		isLaunchingPlayer = false;
		isUsingGiftCard = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The DNS and login answers still pending come to nothing once the views below are gone.
		if (dnsTask != null)
			dnsTask.setOnPreferenceListener(null);
		if (mQYCMSLogin != null) {
			mQYCMSLogin.setOnPreparedListener(null);
			mQYCMSLogin.setOnInfoListener(null);
			mQYCMSLogin.setOnErrorListener(null);
		}
		if (mYLCMSLogin != null) {
			mYLCMSLogin.setOnPreparedListener(null);
			mYLCMSLogin.setOnInfoListener(null);
			mYLCMSLogin.setOnErrorListener(null);
		}
		// Views and dialogs are dropped and the content is replaced by an empty View, releasing
		// the old layout.
		mUpdateDialog = null;
		mLoginProgress = null;
		mHasGiftCardDialog = null;
		mSettingsTips = null;
		mSettings = null;
		mLists = null;
		setContentView(new View(app));
		mQYCMSLogin = null;
		mYLCMSLogin = null;
		dnsTask = null;
	}

	private boolean isErrorShowed = false;
	/**
	 * Opens NetTest at most once until onResume resets the flag, but finishes the activity on
	 * every call, so a repeated failure only closes the splash.
	 */
	public void showNetError() {
		if (!isErrorShowed) {
			isErrorShowed = true;
			Intent intent = new Intent();
			intent.setClass(app, NetTest.class);
			startActivity(intent);
		}
		finish();
	}

	/**
	 * Handles the encrypted server list: a null, empty or "NoNetWork" answer ends in showNetError;
	 * otherwise the text is decrypted with TripleDES2 and Const.DNSCIPHER and its JSON sets the
	 * CMS server and the optional logo path, fccs list and foo value.
	 */
	DNSPreference.OnPreferenceListener PreferenceListener = new DNSPreference.OnPreferenceListener() {

		@Override
		public void OnResult(String result) {
			if (result == null || result.equals("") || result.equals("NoNetWork")) {
				showNetError();
			} else {
				String jStr = TripleDES2.decrypt(result, Const.DNSCIPHER).trim();
				try {
					JSONObject json = new JSONObject(jStr);
					IptvApplication.CMS_Server = json.getString("cms");
					// cms2 replaces cms only when the app asks for the second server and the
					// answer carries that key; otherwise cms stays.
					if(IptvApplication.useCMS_Server2 && json.has("cms2"))
						IptvApplication.CMS_Server = json.getString("cms2");
					if(json.has("tvlogo")){
						app.setTvLogoPath(json.getString("tvlogo"));
					}
					
					if(json.has("fccs"))
						FccsServer.setFccsServer(json.getJSONArray("fccs"));
					if(json.has("foo"))
						SecurityCheckView.Foo = json.getString("foo");

				} catch (JSONException e) {
					Log.i("xxx", e.getMessage());
					e.printStackTrace();
				}	
				
				app.loadSettings();
				// When Vitamio is in use, a tip appears whose click turns that flag off.
				if(IptvApplication.useVitamio){
					mSettingsTips.setVisibility(View.VISIBLE);
					mSettingsTips.setText(R.string.close_ffmepg_tips);
					mSettingsTips.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							IptvApplication.useVitamio = false;
						}
					});
				}
				isBrandNewUser = false;		
				
				if(isBrandNewUser) {
					initPager();			
				} else {
					start();
				}
			}
		}
	};

	/**
	 * Starts or restarts the first login, beginning the progress bar at half a star.
	 */
	private void MainLogin() {
		mLoginProgress.setRating(0.5f);

		if (mQYCMSLogin == null) {
			mQYCMSLogin = new QYCMSLogin();

			mQYCMSLogin
					.setOnPreparedListener(new ICMSLogin.OnPreparedListener() {
						@Override
						public void onPrepared(String msg) {
							YLLogin();
						}
					});
			mQYCMSLogin.setOnInfoListener(new ICMSLogin.OnInfoListener() {
				@Override
				public boolean onInfo(String msg, int what, int extra) {
					// what 1 is progress in tenths of a star, so extra 25 gives 2.5 stars, and at
					// exactly 25 the retail flavor starts the ad video when ads are supported;
					// what 2 asks to bind the user and what 3 opens the gift card dialog with msg.
					if (what == 1) {
						float value = (float) extra / 10;
						mLoginProgress.setRating(value);
						if(BuildConfig.FLAVOR.equals("retail")){
							if (IptvApplication.isSupportAD && extra == 25) {								
								mVideoView.setVisibility(View.VISIBLE);
								mVideoView.setVideoPath(app.DefaultADUrl);
							}
						}
					} else if (what == 2) {
						BindUser();
					} else if (what == 3) {
						showGiftCard(msg);
					}
					return false;
				}
			});

			mQYCMSLogin
					.setOnErrorListener(new com.brinoren.iptv.standard.ICMSLogin.OnErrorListener() {
						@Override
						public boolean onError(String msg, int type, int code) {
							// type 1 is a network failure and type 2 a fatal account error; any
							// other type offers a retry that lets the user switch account unless
							// code is 3.
							if (type == 1) {
								showNetError();
							} else if (type == 2) {
								RegOrRetrieveError(msg);
							} else {
								Log.i("xxx", "extra = "+code);
								RegOrRetrieveLoginAgain(msg, type, code, (code==3) ?  false : true);
							}
							return false;
						}
					});

		}
		// If a stored user can be built, the first login runs; otherwise a new account is made:
		// through the trial dialog on API 16 and later, through the RegOrRetrieve screen below
		// that, or directly by CMSUserCreate in the lite flavor.
		if (UserInfo.buildUserInfo(app)) {			
			mQYCMSLogin.login(app);
		} else {
			if(!BuildConfig.FLAVOR.equals("lite")){
				if(Build.VERSION.SDK_INT >= 16)
				{
					showTrialDialog();
				}
				else
				{
					RegOrRetrieve();
				}
			}
			else
			{
				CMSUserCreate mCMSUserCreate = new CMSUserCreate();
				mCMSUserCreate.execute();
			}
		}
	}

	/**
	 * Second login, run only after the first reports prepared; its success starts CMSUserValidDay,
	 * and unlike the first login every retry it offers keeps canChangeUser false.
	 */
	private void YLLogin() {
		if (mYLCMSLogin == null) {
			mYLCMSLogin = new YLCMSLogin();
			mYLCMSLogin
					.setOnPreparedListener(new ICMSLogin.OnPreparedListener() {
						@Override
						public void onPrepared(String msg) {
							CMSUserValidDay mCMSUserValidDay = new CMSUserValidDay();
							mCMSUserValidDay.execute();
						}
					});
			mYLCMSLogin.setOnInfoListener(new ICMSLogin.OnInfoListener() {
				@Override
				public boolean onInfo(String msg, int what, int extra) {
					if (what == 1) {
						float value = (float) extra / 10;
						mLoginProgress.setRating(value);
					}
					return false;
				}
			});

			mYLCMSLogin
					.setOnErrorListener(new com.brinoren.iptv.standard.ICMSLogin.OnErrorListener() {
						@Override
						public boolean onError(String msg, int type, int code) {
							if (type == 1) {
								showNetError();
							} else if (type == 2) {
								RegOrRetrieveError(msg);
							} else {
								RegOrRetrieveLoginAgain(msg, type, code, false);
							}
							return false;
						}
					});
		}
		mYLCMSLogin.login(app);
	}	

	/**
	 * When the trial dialog closes, a card number left in TrialDialog_h5.CardNo creates an account
	 * with that card; with none the user goes to RegOrRetrieve.
	 */
	private void showTrialDialog() {	
		final TrialDialog_h5 trialDialog = new TrialDialog_h5(this);
		trialDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if(TrialDialog_h5.CardNo != null){
					CMSUserCreateByCard mCMSUserCreateByCard = new CMSUserCreateByCard();				
					// The four values fill the api_CMS_CMSUserCreateByCard template in order: two
					// empty strings, the prefix derived from the package name, and the card
					// number.
					mCMSUserCreateByCard.execute(new String[]{"", "" , SystemHelper.getPrefix(app.getPackageName()), TrialDialog_h5.CardNo});
				}
				else {
					RegOrRetrieve();
				}				
			}
		});
		trialDialog.show();
	}
	
	/**
	 * Only info is URL-encoded; the isRetail suffix is appended after encoding and goes out as is,
	 * and if encoding fails the raw text is sent.
	 */
	public void SendCMSInfoReport(String infoname,String info) {		
    	try {
			info = URLEncoder.encode(info,"utf-8");
		} catch (UnsupportedEncodingException e) {			
			e.printStackTrace();
		}
    	info += ";isRetail="+IptvApplication.isRetail;
    	new CMSInfoReport().execute(new String[]{UserInfo.getQID(),UserInfo.getHWID(),infoname,info}); 	
	}

	public void getDataInfo() {
		SharedPreferences sp = getSharedPreferences("preferences",
				Context.MODE_PRIVATE);
		// Reads the saved name and password from the "preferences" file, the same file
		// clearDataInfo wipes.
		UserInfo.updateUser(sp.getString("name", ""), sp.getString("pass", ""));
	}

	/**
	 * Any exception while clearing is swallowed, so callers cannot tell whether the file was
	 * cleared.
	 */
	public void clearDataInfo() {
		try {
			SharedPreferences sp = getSharedPreferences("preferences",
					Context.MODE_PRIVATE);
			if (sp != null)
				sp.edit().clear().commit();
		} catch (Exception e) {
		}
	}

	/**
	 * Stores the not-new flag in the separate "settings" file, leaving "preferences" untouched.
	 */
	private void saveSettings() {
		SharedPreferences sp = getSharedPreferences("settings",
				Context.MODE_PRIVATE);
		if (sp != null) {
			sp.edit().putBoolean("isBrandNewUser", false)
					.commit();
			isBrandNewUser = false;
		}
	}

	/**
	 * The RegOrRetrieve launchers share one pattern: outside the lite flavor they open that screen
	 * with a type extra and wait for its result; in lite they show a toast, set RESULT_CANCELED
	 * and finish.
	 */
	private void RegOrRetrieve() {
		if(!BuildConfig.FLAVOR.equals("lite")){
			Intent intent = new Intent();
			intent.setClass(app, RegOrRetrieve.class);
			intent.putExtra("type", 0);
			startActivityForResult(intent,0);
		}
		else
		{			
			Toast.makeText(this, "a:", Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED, null);
			finish();
		}
	}
	/**
	 * Type 3 is a retry; the message combines type, code and msg through rr_error_code, and
	 * canChangeUser tells the screen whether another account may be entered.
	 */
	private void RegOrRetrieveLoginAgain(String msg,int type,int code,boolean canChangeUser) {
		if(!BuildConfig.FLAVOR.equals("lite")){
			Intent intent = new Intent();
			intent.setClass(app, RegOrRetrieve.class);
			intent.putExtra("type", 3);//重试
			intent.putExtra("canChangeUser", canChangeUser);
			intent.putExtra("msg", String.format(getString(R.string.rr_error_code),type,code,msg));
			startActivityForResult(intent,0);
		}
		else
		{			
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED, null);
			finish();
		}
	}
	
	/**
	 * Same as the one-argument form below, with allowReport passed on to the error screen.
	 */
	private void RegOrRetrieveError(String msg,boolean allowReport) {
		if(!BuildConfig.FLAVOR.equals("lite")){
		Intent intent = new Intent();
		intent.setClass(app, RegOrRetrieve.class);
		intent.putExtra("type", 4);//错误退出
		intent.putExtra("msg", msg);
		intent.putExtra("allowReport", allowReport);
		startActivityForResult(intent,0);
		}
		else
		{			
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED, null);
			finish();
		}
		
	}

	private void RegOrRetrieveError(String msg) {
		if(!BuildConfig.FLAVOR.equals("lite")){
		Intent intent = new Intent();
		intent.setClass(app, RegOrRetrieve.class);
		intent.putExtra("type", 4);//错误退出
		intent.putExtra("msg", msg);
		startActivityForResult(intent,0);
		}
		else
		{			
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED, null);
			finish();
		}
		
	}

	/**
	 * Reports the error to the server as "account_error" before opening the type 5 screen, so the
	 * report is sent even in the lite flavor.
	 */
	private void ErrorAndReport(int type,String code,String msg) {
		SendCMSInfoReport("account_error", String.format(getString(R.string.rr_error_code),type,code,msg));
		if(!BuildConfig.FLAVOR.equals("lite")){
		Intent intent = new Intent();
		intent.setClass(app, RegOrRetrieve.class);
		intent.putExtra("type", 5);//错误退出
		intent.putExtra("msg", String.format(getString(R.string.rr_error_code),type,code,msg));
		startActivityForResult(intent,0);
		}
		else
		{			
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED, null);
			finish();
		}
		
	}

	/**
	 * Password retrieval uses request code 2, and the server result code travels in the "Result"
	 * extra.
	 */
	private void Retrieve(int result, String msg) {
		if(!BuildConfig.FLAVOR.equals("lite")){
		Intent intent = new Intent();
		intent.setClass(app, RegOrRetrieve.class);
		intent.putExtra("Result", result);
		intent.putExtra("msg", msg);
		intent.putExtra("type", 2);//密码找回
		startActivityForResult(intent, 2);
		}
		else
		{			
			Toast.makeText(this, result+":"+msg, Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED, null);
			finish();
		}
	}

	/**
	 * Binding uses request code 1; in the lite flavor nothing happens, so the login waits for no
	 * screen.
	 */
	private void BindUser() {
		if(!BuildConfig.FLAVOR.equals("lite")){
		Intent intent = new Intent();
		intent.setClass(app, RegOrRetrieve.class);
		intent.putExtra("type", 1);//绑定
		intent.putExtra("isHome", 1);
		startActivityForResult(intent, 1);
		}	
	}

	/**
	 * Opens LivePlayer only when no gift card is in use, no update dialog is showing and no launch
	 * is in progress; a call blocked by either dialog is made again from its close callback once
	 * isLoginDone is true.
	 */
	private void LauncherLivePlayer() {
		if(!isUsingGiftCard){
			if (mUpdateDialog == null || !mUpdateDialog.isShowing()) {
				if (!isLaunchingPlayer) {
					isLaunchingPlayer = true;
					// Catagory is forwarded only when present, while Action and FavoriteChannel1
					// (0 when absent) are always copied from the intent that started this
					// activity.
					String Catagory = getIntent().getStringExtra("Catagory");
					Intent intent = new Intent();
					if(Catagory!= null)
						intent.putExtra("Catagory", Catagory);//提交catagory
					intent.putExtra("Action",getIntent().getStringExtra("Action"));
					intent.putExtra("FavoriteChannel1",getIntent().getIntExtra("FavoriteChannel1",0));
					
					intent.setClass(app, LivePlayer.class);
					startActivity(intent);
					finish();
				} else {
					Log.i("xxx", "kill dup launch");
				}
			}
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:
		case 1:
		case 2:
			if(resultCode == RESULT_CANCELED) {				
				finish();
				System.exit(0);
				
			} else if (UserInfo.isQUser()) {
				mQYCMSLogin.skipOnce = true;
				if (resultCode == 2) {
					mQYCMSLogin.login(app);
				} else {					
					MainLogin();
				}
			} else {
				finish();
				System.exit(0);
			}
			break;
		}
	}

	RechargeResultDialog rechargeResult;
	/**
	 * The gift-card flag is set before the update dialog is dismissed, so that dialog's close
	 * callback cannot launch the player.
	 */
	private void showGiftCard(String msg) {
		isUsingGiftCard = true;
		if (mUpdateDialog != null && mUpdateDialog.isShowing()) {
			mUpdateDialog.dismiss();
		}
		
		mHasGiftCardDialog = new GiftCardDialog(LaunchPage.this);

		mHasGiftCardDialog.setOnGiftCardUseListener(new GiftCardDialog.OnGiftCardListener() {
					@Override
					public void OnGiftCard(int result, String msg) {
						isUsingGiftCard = false;
						// Result 0 logs in again from the start; result 1 launches the player only
						// if login had finished; any other result just releases the guard.
						if (result == 0) { // giftcard success
							MainLogin();
						} else if (result == 1) { // user cancle
							if (isLoginDone) {
								LauncherLivePlayer();
							}
						}
					}
				});
		mHasGiftCardDialog.Show(msg);

	}

	/**
	 * The vol flavor prefers a downloaded Splash49.png under Const.LocalPath_Splash and falls back
	 * to the bundled image; flavors other than retail, vol and lite keep the layout's own
	 * background.
	 */
	private void initSplash() {
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.splash);
		if (BuildConfig.FLAVOR.equals("retail")) {
			layout.setBackgroundResource(R.drawable.splash_bg_retail);			
		}else if (BuildConfig.FLAVOR.equals("vol")) {			
			String path = Const.LocalPath_Splash + "Splash49.png";
			File fileSplash = new File(path);
			if (fileSplash.exists()) {				
				layout.setBackgroundDrawable(new BitmapDrawable(BitmapFactory.decodeFile(path)));
			} else {
				layout.setBackgroundResource(R.drawable.splash_bg_vol);
			}			
		}else if (BuildConfig.FLAVOR.equals("lite")) {			
			layout.setBackgroundResource(R.drawable.splash_bg_lite);
		}		
	}
		
	/**
	 * Deletes that downloaded splash and clears the bitmap cache, so the vol flavor shows its
	 * bundled image next time.
	 */
	private void clearSplash(){		
		String path = Const.LocalPath_Splash + "Splash49.png";
		File fileSplash = new File(path);
		fileSplash.delete();	
		BitmapCacheHelper.Clear();
	}

	/**
	 * Decides what follows a failed card recharge: Return_Retry reopens the trial dialog,
	 * Return_Other goes to RegOrRetrieve, and any other choice does nothing.
	 */
	DialogInterface.OnDismissListener RechargeResultDismissListener = new DialogInterface.OnDismissListener() {
		
		@Override
		public void onDismiss(DialogInterface dialog) {
			if(rechargeResult != null){
				if(rechargeResult.Return == rechargeResult.Return_Retry)
				{
					showTrialDialog();
				}
				else if(rechargeResult.Return == rechargeResult.Return_Other) {
					RegOrRetrieve();
				}
			}			
		}
	};
	
	/**
	 * Creates an account from a trial card. On result 0 a valid user object reruns MainLogin,
	 * while an invalid one shows a "Data Error" dialog with no follow-up; a non-zero result shows
	 * the server message and its close goes through RechargeResultDismissListener; an empty or
	 * unparsable reply counts as a network error.
	 */
	public class CMSUserCreateByCard extends AsyncTask<String, Void, String> {
		@Override
		public String doInBackground(String... params) {
			String api = String.format(Const.api_CMS_CMSUserCreateByCard, params);
			String url = app.CMS_Server + api;
			return NetHelper.HttpGet_Uncheck(url);
		}

		@Override
		public void onPostExecute(String result) {
			if (result != null && !result.equals("")) {
				JSONObject objJson;
				try {
					objJson = new JSONObject(result);
					int Result = objJson.getInt("result");
					if (Result == 0) {
						if (UserInfo.updateUser(objJson.getJSONObject("user"))) {
							MainLogin();
						} else {
							new RechargeResultDialog(LaunchPage.this, Result,"Data Error").showRechargeCardResult();
						}
					} else {
						String msg = objJson.getString("msg");
						rechargeResult = new RechargeResultDialog(LaunchPage.this, Result,msg);	
						rechargeResult.setOnDismissListener(RechargeResultDismissListener);
						rechargeResult.showRechargeCardResult();						
					}
				} catch (JSONException e) {
					showNetError();
				}
			} else {
				showNetError();
			}
		}
	}
	
	private String mPWDkey = null;
	
	/**
	 * Account creation for the lite flavor, posting the model, an empty balanceId and prefix "q".
	 * Success calls start() again, rerunning MainLogin and the update check; a server error or
	 * empty reply goes to the error screen, while a JSON failure is only logged.
	 */
	public class CMSUserCreate extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String url = app.CMS_Server + Const.api_CMS_UserCreateByPost;
			String result = null;
			JSONObject requestJson = new JSONObject();
			try {
				requestJson.put("model", SystemHelper.getModel());
				requestJson.put("balanceId", "");
				requestJson.put("prefix", "q");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			result = NetHelper.HttpPost_Json(url, requestJson.toString());
			return result;
		}

		@Override
		public void onPostExecute(String result) {
			if (result != null && !result.trim().equals("")) {
				JSONObject objJson;
				try {
					objJson = new JSONObject(result);
					int Result = objJson.getInt("result");
					if (Result == 0) {
						if (UserInfo.updateUser(objJson.getJSONObject("user"))) {							
							start();
						}
					} else {
						String Msg = objJson.getString("msg");						
						RegOrRetrieveError(Msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}					
			} else {
				String Msg = app.getString(R.string.rr_state_user_created_fail);						
				RegOrRetrieveError(Msg);
			}
		}
	}

	/**
	 * Sends the serial number and stored credentials and, on result 0, refreshes the user from the
	 * reply; the message of a failed reply is read but not used.
	 */
	public class CMSUserSync extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			String sn = UserInfo.getSN();
			String username = UserInfo.getUserName();
			String password = UserInfo.getUserPWD();
			String api = String.format(Const.api_CMS_UserSync, sn,username,password);
			String url = app.CMS_Server + api;
			return NetHelper.HttpGet_Uncheck(url);
		}

		@Override
		public void onPostExecute(String result) {
			if (result != null && !result.trim().equals("")) {
				JSONObject objJson;
				try {
					objJson = new JSONObject(result);
					int Result = objJson.getInt("result");
					if (Result == 0) {
						if (UserInfo.updateUser(objJson.getJSONObject("user"))) {
						}
					} else {
						objJson.getString("msg");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	

	/**
	 * Runs after the second login: the reply sets the balance, whose day count drives the tip
	 * toast, and then the channel list is fetched.
	 */
	public class CMSUserValidDay extends AsyncTask<Void, Void, String> {

		@Override
		public String doInBackground(Void... params) {
			mLoginProgress.setRating(0.5f * 10);
			String url = app.CMS_Server
					+ String.format(Const.api_CMS_UserValidDay,
							UserInfo.getUserName());
			return NetHelper.HttpGet_Uncheck(url);
		}

		@Override
		public void onPostExecute(String result) {
			long nDays=0;
			nDays = UserInfo.getProductInfo().setBalance(result);			
			String tipMsg ="" ;
			if(UserInfo.getProductInfo().isTrialUser())
			{
				tipMsg = UserInfo.getQID()+getString(R.string.trial_user);
			}
			else
			{
				// More than 1000 days counts as never expiring; any smaller count, say 30, is
				// formatted into rr_msg_expire after the user id.
				tipMsg = UserInfo.getQID()+((nDays>1000) ? getString(R.string.account_never_expire) : String.format(getString(R.string.rr_msg_expire), (int) nDays));
			}
			// The expiry toast is skipped when the app hides expiry dates, but the channel fetch
			// below runs either way.
			if(!app.hide_expire_date)
			{
				View tipViewlayout = android.view.View.inflate(app,
						R.layout.serviceexpiretip, null);
				TextView textView = (TextView) tipViewlayout.findViewById(R.id.tipmsg);
				textView.setText(tipMsg);
				ToastHelper.showToast(tipViewlayout);
			}
			ProductInfo productInfo = UserInfo.getProductInfo();
			productInfo.setOnChannelReadyListener(new ProductInfo.OnChannelReadyListener() {
						@Override
						public void OnReady(AsyncResult ar) {							
							// Any result other than "Ready", or a channel list that fails to
							// parse, ends in showNetError; only a parsed list sets isLoginDone and
							// tries to launch the player.
							if (ar.getResult().equals("Ready")) {
								JSONObject livelist;
								try {
									livelist = new JSONObject(ar.getExtra().toString());
									app.gCatagoryAdapter = new CatagoryAdapter(app, app,livelist);
								} catch (JSONException e) {													
									Log.i("xxx", "JSONException = "+e.getMessage());
									showNetError();
									return;
								}
								isLoginDone = true;
								LauncherLivePlayer();
								
							} else {
								showNetError();
							}
						}
					});
			productInfo.GetChannels();
			
		}
	}

	/**
	 * Posts the reported package name, local version code, locale and user id to the version
	 * endpoint.
	 */
	public class DoUpgrade extends AsyncTask<Void, Void, String> {		
		@Override
		public String doInBackground(Void... params) {
			int localversion = UpdateHelper.getVersionCode(app, getPackageName());
			JSONObject requestJson = new JSONObject();
			try {
				requestJson.put("Package", SystemHelper.getFakePackageName(getPackageName()));
				requestJson.put("Version", localversion);
				requestJson.put("locale", SystemHelper.getLocale(app));
				requestJson.put("qyid", UserInfo.getQID());
			} catch (JSONException e) {

				e.printStackTrace();
			}
			String url = app.CMS_Server + Const.VersionUpdaterQYLive;
			return NetHelper.HttpPost_Json(url, requestJson.toString());
			
		}

		@Override
		public void onPostExecute(String result) {			
			if (result != null && !result.equals("")) {
				int local_vercode = UpdateHelper.getVersionCode(app, getPackageName());
				String msg = null;
				String url = null;
				String url2 = null;
				String url3 = null;
				String url4 = null;
				String packagename = null;
				int version = 0;
				StringBuilder sb = new StringBuilder();

				try {
					JSONObject obj = new JSONObject(result);
					version = obj.getInt("Version");
					packagename = obj.getString("Package");
					if (obj.has("UpdateInfo")) {
						msg = obj.getString("UpdateInfo");
					}

					if (obj.has("Url") && !obj.isNull("Url")) {
						url = obj.getString("Url");
					}
					// Url2 to Url4 are read only when a main Url is present.
					if (url != null) {
						if (obj.has("Url2") && !obj.isNull("Url2")) {
							url2 = obj.getString("Url2");
						}
						if (obj.has("Url3") && !obj.isNull("Url3")) {
							url3 = obj.getString("Url3");
						}
						if (obj.has("Url4") && !obj.isNull("Url4")) {
							url4 = obj.getString("Url4");
						}
					}
					app.gTipMessage = obj.getString("TipMsg");

				} catch (Exception e) {
					Toast.makeText(LaunchPage.this, e.getMessage(),
							3000).show();

				}

				// The dialog opens only when the reply names this app's reported package with a
				// higher version: local 120 against server 121 opens it, equal versions do not.
				if (SystemHelper.getFakePackageName(getPackageName()).equals(packagename) &&version > local_vercode) // 版本升级
				{
					mUpdateDialog = new UpdateDialog(LaunchPage.this, url,url2,url3,url4, msg);
					// Closing the update dialog launches the player if login finished meanwhile,
					// since LauncherLivePlayer skipped it while the dialog was showing.
					mUpdateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							mUpdateDialog = null;
							if (isLoginDone) {
								LauncherLivePlayer();
							}
						}
					});
					mUpdateDialog.show();					
				}
			}

		}
	}

}
