/*
 * Runs full-screen live TV playback. On creation it picks a layout by API level, sets up a
 * hardware VideoView and an optional software decoder view, and starts a background task that
 * initialises the ForceTV client and then builds the channel list, picks a starting channel and
 * plays it. Channel changes go through onChannelSwitch. Links with isFYHD() pass an HTTP
 * validation task, then a switch-channel request, then a delayed RETRY_PLAY that calls playVideo;
 * other links play directly through PlayFree. The channelHandler carries delayed messages for
 * debounced switching, retries and periodic account tips, and beforeQuit clears them. Per-channel
 * viewing counts live in two static maps mirrored into preferences and are reported through
 * CMSInfoReport.
 */
package com.brinoren.iptv.standard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.brinoren.iptv.standard.adapter.CategoryEntity;
import com.brinoren.iptv.standard.adapter.FavouriteAdapter;
import com.brinoren.iptv.standard.adapter.FccsServer;
import com.brinoren.iptv.standard.adapter.LinkEntity;
import com.brinoren.iptv.standard.dialog.SettingsDialog;
import com.brinoren.iptv.standard.net.NetHelper;
import com.brinoren.iptv.standard.subscription.Recharge;
import com.brinoren.iptv.standard.subscription.Suppiler;
import com.brinoren.iptv.standard.subscription.UserInfo;
import com.brinoren.iptv.standard.update.UpdateHelper;
import com.brinoren.iptv.standard.utils.AsyncResult;
import com.brinoren.iptv.standard.utils.Const;
import com.brinoren.iptv.standard.utils.SystemHelper;
import com.brinoren.iptv.standard.view.ADTextView;
import com.brinoren.iptv.standard.view.BufferingView;
import com.brinoren.iptv.standard.view.ChannelListBar;
import com.brinoren.iptv.standard.view.ControllerBar;
import com.brinoren.iptv.standard.view.DigitalClock;
import com.brinoren.iptv.standard.view.FccsHealthCheckView;
import com.brinoren.iptv.standard.view.MarqueeTextView;
import com.brinoren.iptv.standard.view.NetTrafficBar;
import com.brinoren.iptv.standard.view.ProgramInfoBar;
import com.brinoren.iptv.standard.view.RatioInfo;
import com.brinoren.iptv.standard.view.SecurityCheckView;
import com.brinoren.iptv.standard.view.VideoView;
import com.forcetech.android.ForceTV;
import com.calnonex.MediaPlayer.IMediaPlayer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared state for the player: mCurrentLink is the channel being played or validated, playFlag
 * gates user input until Init has built the channel list, and the two retry counters are shared
 * between channelHandler and the validation and switch tasks.
 */
public class LivePlayer extends Activity{

	private static final String TAG = "LivePlayerActivity";
	
	private IptvApplication app;
	
	/**
	 * Message codes for channelHandler: RETRY_SWITCHCHANNEL repeats the switch-channel request,
	 * and RETRY_PLAY calls playVideo for mCurrentLink.
	 */
	private static final int RETRY_SWITCHCHANNEL = 23;
	private static final int RETRY_PLAY = 25;
	/**
	 * The handler retries only while this is positive before its post-decrement. Starting at 3,
	 * retries happen at 3, 2 and 1, then 0 stops them. DoValidChannel resets it to 3, and a
	 * successful switch or a free channel sets it to 0, which stops further retries.
	 */
	private int Retry_SwitchChannelCount=3;
	/**
	 * Counts how many times a failed validation response is retried before showUnauthorized. From
	 * 3, the checks at 3, 2 and 1 re-validate, and the check at 0 shows the prompt.
	 */
	private int Retry_ValidateCount=3;


	private VideoView vv = null;
	/**
	 * Software decoder view; it is used instead of vv when IptvApplication.useVitamio is set.
	 */
	private com.calnonex.MediaPlayer.VideoView vv_soft = null;
	/**
	 * Guards initSoftVideoView so the soft decoder's listeners are installed only once, whether
	 * that happens at start or after the settings dialog.
	 */
	private boolean mSoftReady = false;
	/**
	 * Only one of these two background views is looked up, chosen by the API 16 check in
	 * initWebView. ShowBG and HideBG repeat the same check so they never touch the null one.
	 */
	private WebView mPlayerBG = null;
	private ImageView mNoSignal = null;

	/**
	 * Child 0 is an empty LinearLayout added in onCreate, and child 1 is the channel list inflated
	 * in init_Catagory. A displayed child of 0 therefore means the list is hidden, which is what
	 * the key, fling and tap handlers test before switching channels.
	 */
	private ViewFlipper mFlipperLeft;
	protected BufferingView mBuffering;
	protected BufferingView mPreparing = null;
	protected ChannelListBar mChannelListBar = null;
	private DigitalClock mDigitalClock = null;//系统时间
	private NetTrafficBar mNetTrafficBar = null;
	protected ProgramInfoBar mProgramInfoBar = null;
	protected ControllerBar mControllerBar = null;

	private TextView mProgramNumber;
	private TextView mChangingTo;

	private ADTextView adMessagerView;
	private Handler admsgHandler;
	
	private SecurityCheckView mSecurityCheckView;
	private FccsHealthCheckView mFccsHealthCheckView;
	
	/**
	 * While true, both key handlers return the superclass result. When false, the next key handler
	 * returns true, consuming the event, and sets it back to true.
	 */
	private boolean back = true;

	private AudioManager audioManager = null;
	
	private HomeWatcher mHomeWatcher;
	
	protected FavouriteAdapter mFavouriteAdapter;

	protected LinkEntity mCurrentLink;
	/**
	 * Set true only in Init. Until then, number keys, up and down, flings and showing controls are
	 * ignored, because the channel list and bars they use are not built yet.
	 */
	private boolean playFlag = false;
	/**
	 * Assigned only in onPause. onResume uses it to tell a return from a pause apart from the
	 * first start.
	 */
	private boolean isOnPause = false;
	

	private TimerTask connectServerTask;
	/**
	 * A daemon timer, so its heartbeat thread does not keep the process alive on its own.
	 */
	private Timer connectTimer = new Timer(true);
	
	/**
	 * setContentView must come before every findViewById. PageTask.onPostExecute, which calls
	 * Init, is posted to this main thread, so it runs only after onCreate returns and all views
	 * below have been looked up.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// On API 16 and later the full layout with a WebView background is used. Older devices get
		// the lite layout with a static no-signal image.
		if(Build.VERSION.SDK_INT>=16)
        {
    		setContentView(R.layout.liveplayermain);
        	
        }else{
            setContentView(R.layout.liveplayer_lite);
        } 
		
		admsgHandler=new Handler();
		PageTask task=new PageTask();
		task.execute("");
		app = (IptvApplication)getApplication();
		
		audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		vv = (VideoView) findViewById(R.id.vv);
		vv_soft = (com.calnonex.MediaPlayer.VideoView) findViewById(R.id.vv_soft);
		mDigitalClock = (DigitalClock) findViewById(R.id.digitalclock);
		mNetTrafficBar = (NetTrafficBar) findViewById(R.id.nettrafficbar);
		mBuffering = (BufferingView) findViewById(R.id.buffering);
		mPreparing = (BufferingView) findViewById(R.id.preparing);
		// 视图切换
		mFlipperLeft = (ViewFlipper) findViewById(R.id.controls_left);
		// Placeholder child 0 of the flipper; showing it hides the channel list.
		mFlipperLeft.addView(new LinearLayout(this));
		mProgramInfoBar = (ProgramInfoBar) findViewById(R.id.program_info_bar);
		mControllerBar = (ControllerBar) findViewById(R.id.controller);

		mProgramNumber = (TextView) findViewById(R.id.program_number);
		mChangingTo = (TextView) findViewById(R.id.changing_to);

		adMessagerView = (ADTextView) findViewById(R.id.TextViewNotice);

		// 安全检测
		mSecurityCheckView = (SecurityCheckView) findViewById(R.id.security_check);
		
		mFccsHealthCheckView=(FccsHealthCheckView) findViewById(R.id.fccshealthcheck);
		initWebView();
		
		initVideoView();

		// When preparing a channel times out, the timeout is reported to the CMS with the QID,
		// HWID and the video id of the link.
		mPreparing.setOnTimeOutListener(new BufferingView.OnTimeOutListener() {
			@Override
			public void OnTimeOut(int videoId) {
				CMSInfoReport report = new CMSInfoReport();
				report.execute(UserInfo.getQID(), UserInfo.getHWID(), Const.KEY_Report_PrepareTimeout, "" + videoId);
			}
		});

		adMessagerView.init(Const.TEN_SECOND);
		showAdMessage();// 显示广告信息
		
		mSecurityCheckView.init(app.CMS_Server,UserInfo.getQID(), UserInfo.getHWID(), SystemHelper.getFakePackageName(this.getPackageName()),UpdateHelper.getVersionCode(app, this.getPackageName()));
		// On an FCCS health-check timeout with automatic mode on, the app switches to another FCCS
		// server, reports the switch, and re-sends the switch-channel request for the current
		// link. Validation is skipped because SwitchChannel is called directly.
		mFccsHealthCheckView.setOnFccsTimeoutListener(new FccsHealthCheckView.OnFccsTimeoutListener(){
			@Override
			public void OnFccsTimeout(int fccsTime) {
				if (app.fccsAuto){
					if (mCurrentLink != null){
						String s = FccsServer.switchFccsServer(app);
						new CMSInfoReport().execute(new String[] { UserInfo.getQID(), UserInfo.getHWID(),"fccs","switch to " + s });
						SwitchChannel(mCurrentLink);			
					}
				}
			}
		});
		
		// Starts the five-minute session heartbeat for the whole life of the activity.
		doKeepConnect();
		String action = getIntent().getStringExtra("Action");
		// A "Refill" action opens the Recharge screen on top of the player straight away.
		if (action!=null && action.equals("Refill")){
			Intent intent = new Intent();
			intent.setClass(this, Recharge.class);
			startActivity(intent);
		}
		// Runs synchronously here, so mKeyMapStatistics is filled before Init later passes it to
		// the channel list.
		loadStatistics();
	}
	
	/**
	 * Called from every onResume and stopped in onPause, so a new watcher is made each time. A
	 * short Home press runs beforeQuit and then exits the process. A long press only runs
	 * beforeQuit.
	 */
	private void initHomeWatcher(){
		mHomeWatcher = new HomeWatcher(this);
		mHomeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
			@Override
			public void onHomePressed() {
				beforeQuit();
				System.exit(0);
			}
			@Override
			public void onHomeLongPressed() {
				beforeQuit();
			}
		});
		mHomeWatcher.startWatch();
	}
	
	/**
	 * On API 16 and later, this loads a local asset page into the background WebView. The query
	 * passes the language, QID, supplier id and a random value. It also exposes InJavaScriptLocal
	 * to the page as obj_AD. Older devices just show the no-signal drawable.
	 */
	protected void initWebView()
	{
        //动态视窗
        if(Build.VERSION.SDK_INT>=16)
        {
        	mPlayerBG = (WebView)this.findViewById(R.id.player_bg);
        	mPlayerBG.getSettings().setJavaScriptEnabled(true);
    		mPlayerBG.loadUrl("file:///android_asset/"+"player_bg.html?lang="+IptvApplication.Language+"&qyid="+UserInfo.getQID()+"&sid="+UserInfo.getSupplierId()+"&date="+SystemHelper.getFakeRandom());
    		mPlayerBG.addJavascriptInterface(new InJavaScriptLocal(), "obj_AD");
    		if(Build.VERSION.SDK_INT>=16){
    			mPlayerBG.getSettings().setAllowUniversalAccessFromFileURLs(true);
    		}
    		mPlayerBG.setWebViewClient(new WebViewClient(){
    			@Override  
                public void onPageFinished(WebView view, String url) {
    				if (IptvApplication.isSupportAD){
    				}
    			}
    		});		
        } else {
            mNoSignal = (ImageView)findViewById(R.id.no_signal);
            mNoSignal.setBackgroundResource(R.drawable.no_signal);
        }
	}
	
	/**
	 * Shown by the decoder error handler when playback fails; afterPrepared hides it again.
	 */
	private void ShowBG(){
        if(Build.VERSION.SDK_INT>=16)
        {
    		mPlayerBG.setVisibility(View.VISIBLE);
        }else{
            mNoSignal.setVisibility(View.VISIBLE);
        }
	}
	
	private void HideBG(){
        if(Build.VERSION.SDK_INT>=16)
        {
    		mPlayerBG.setVisibility(View.INVISIBLE);
        }else{
            mNoSignal.setVisibility(View.INVISIBLE);
        }
	}
	
    /**
     * Object exposed to the background page as obj_AD. Log writes the page's text to logcat under
     * tag "xxx", and Skip does nothing.
     */
    final class InJavaScriptLocal{
    	public void Log(String s)
    	{
    		android.util.Log.i("xxx","Log = "+s);
    	}
    	public void Skip()
    	{
    		
    	}
    }
    
	/**
	 * Sets up the hardware decoder. Prepared starts playback and runs afterPrepared. An IO error
	 * schedules a replay one second later. Any other error shows the background, resets the player
	 * and restarts the channel through onChannelSwitch. That restart happens only if the link had
	 * reached the playing state, so an error before preparation does not loop.
	 */
	protected void initVideoView() {
		vv.setRatioInfo(RatioInfo.Auto, SystemHelper.getScreenWidth(this), SystemHelper.getScreenHeight(this));
		vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				vv.start();
				afterPrepared();
			}
		});
		vv.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				switch(what)
				{
				case MediaPlayer.MEDIA_ERROR_IO:
					channelHandler.sendEmptyMessageDelayed(RETRY_PLAY, Const.SECOND);
					break;
				default:
					// 黑屏
					ShowBG();
					mPreparing.Hide(); 
					mp.reset();
					if (mCurrentLink != null)
					{
						if (mCurrentLink.mIsPlaying)
						{
							mCurrentLink.mIsPlaying = false;
							onChannelSwitch(mCurrentLink);
						}
					}
					break;
				}
				return false;
			}
		});
		vv.setOnInfoListener(new MediaPlayer.OnInfoListener() {

			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				switch (what) {
				// Uses mCurrentLink without a null check; buffering events arrive only after a
				// link has been handed to the player.
				case MediaPlayer.MEDIA_INFO_BUFFERING_START:

					showBuffering(mCurrentLink.getId());
					break;
				case MediaPlayer.MEDIA_INFO_BUFFERING_END:
					hideBuffering();
					break;
				}
				return false;
			}
		});
		//使用软件解码
		if (IptvApplication.useVitamio)
		{
			// Only done here if useVitamio is already on at start; otherwise the settings dialog's
			// dismiss handler does it later.
			initSoftVideoView();
		}
	}

	/** Sets the soft decoder up, once: at the start, or when the settings turn it on later. */
	private void initSoftVideoView() {
		mSoftReady = true;
		vv_soft.initVideoView();
		// Unlike the hardware listener, this one does not start playback; it only runs
		// afterPrepared.
		vv_soft.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(com.calnonex.MediaPlayer.MediaPlayer mp) {
				afterPrepared();
			}
		});
	}

	/**
	 * The channel list must exist before the other two bars are set up, because their listeners
	 * read mChannelListBar.
	 */
	private void init_Catagory() {
		View viewLeft = getLayoutInflater().inflate(R.layout.channel_list, null);
		mFlipperLeft.addView(viewLeft);
		mChannelListBar = (ChannelListBar) viewLeft.findViewById(R.id.channelList);
		init_ChannelListBar();
		init_ProgramInfoBar();
		init_ControllerBar();
	}

	/**
	 * Picking a channel stops the current link, adds its viewing time to the statistics, then
	 * switches. The starting category is chosen in order: the "Catagory" intent extra if present,
	 * otherwise the adapter's default for trial users, otherwise whatever setCatagoryAdapter
	 * returned.
	 */
	private void init_ChannelListBar() {
		mChannelListBar.setOnChannelSelectedListener(new ChannelListBar.OnChannelSelectedListener() {
			@Override
			public void OnChannelSelected(LinkEntity link, int index) {
				mCurrentLink.Stop(vv,vv_soft);
				saveStatistics(mCurrentLink);
				onChannelSwitch(link);
			}
		});
		CategoryEntity defaultCatagary = mChannelListBar.setCatagoryAdapter(app.gCatagoryAdapter);
		
		String catagory = getIntent().getStringExtra("Catagory");
		// A do/while(false) block used only so that break can skip the later choices.
		do{
			//优先采用参进来的catagory
			if (catagory != null) {
				defaultCatagary = app.gCatagoryAdapter.getByName(catagory);
				break;
			}
			//试用客户，采用default catagary
			if (UserInfo.getProductInfo().isTrialUser()){
				defaultCatagary = mChannelListBar.mCatagoryAdapter.getDefault();
				break;
			}			
		}while(false);
		mChannelListBar.setCatagory(defaultCatagary);
		mChannelListBar.setStatistics(mKeyMapStatistics);
	}

	public void init_ProgramInfoBar() {
		// When the info bar goes idle, every overlay is hidden only if both the channel list and
		// the controller bar are idle too. Otherwise the info bar is marked busy so it stays up.
		mProgramInfoBar.setOnIdleListener(new ProgramInfoBar.OnIdleListener() {
			@Override
			public void OnIdle() {
				if (mChannelListBar != null && mChannelListBar.isIdle()
						&& mControllerBar != null && mControllerBar.isIdle()) {
					hideControls();
				} else {
					mProgramInfoBar.busy();
				}
			}
		});
	}

	/**
	 * The controller bar is built from the favourite category's links and starts hidden. Its
	 * callbacks do four things: toggle the channel list through the flipper, apply an aspect ratio
	 * to whichever decoder is active, refresh the list (action 1), hide the overlays (action 2),
	 * or open the settings dialog.
	 */
	public void init_ControllerBar() {
		
		mControllerBar.Init(app.gCatagoryAdapter.getFavorite().getLinkList());
		mControllerBar.Hide();
		mControllerBar.setOnShowListListener(new ControllerBar.OnShowListListener() {
			@Override
			public void OnShowList(boolean isShowList) {
				if (isShowList && mFlipperLeft.getDisplayedChild() == 0) {
					mFlipperLeft.showNext();
					mChannelListBar.setFocused();
					mChannelListBar.setHide(false);
				} else if (mFlipperLeft.getDisplayedChild() > 0) {
					mFlipperLeft.showPrevious();
					mChannelListBar.setHide(true);
				}
			}
		});
		mControllerBar.setOnRatioChangedListener(new ControllerBar.OnRatioChangedListener() {
			@Override
			public void OnRatioChanged(RatioInfo ratio) {
				if (!IptvApplication.useVitamio)
				{
					vv.setRatioInfo(ratio, SystemHelper.getScreenWidth(app), SystemHelper.getScreenHeight(app));
				}else{
					vv_soft.setRatioInfo(ratio, SystemHelper.getScreenWidth(app), SystemHelper.getScreenHeight(app));
				}
			}
		});
		mControllerBar.setOnControllerActionListener(new ControllerBar.OnControllerActionListener() {
			@Override
			public void OnControllerAction(int resId) {
				if (resId == 1) {
					mChannelListBar.mChannelAdapter.notifyDataSetInvalidated();
				} else if (resId == 2) {
					hideControls();
				} else if (resId == R.id.control_settings) {
					SettingsDialog dlog = new SettingsDialog(LivePlayer.this);
					// After settings close, this sets up the soft decoder if it was just enabled,
					// reapplies clock and bit-rate visibility, and redraws both bars. It also
					// resets the logo once and clears the flag that asked for it.
					dlog.setOnDismissListener(new DialogInterface.OnDismissListener(){
						@Override
						public void onDismiss(DialogInterface dialog) {
							if (IptvApplication.useVitamio && !mSoftReady) {
								initSoftVideoView();
							}
							setSettings();
							mProgramInfoBar.Show(mCurrentLink);
							mControllerBar.Show(mCurrentLink);
							if (IptvApplication.logoUpdated){
								mProgramInfoBar.resetLogo();
								IptvApplication.logoUpdated=false;
							}
						}
					});
					dlog.show();
				}
			}
		});
	}

	/**
	 * Starts from the list's current channel. A positive "FavoriteChannel1" extra overrides it,
	 * and an id not found in the list falls back to the current channel again.
	 */
	private void init_Channel() {
		mCurrentLink = mChannelListBar.getCurrentChannel();
		
		int channelId = getIntent().getIntExtra("FavoriteChannel1", 0);
		if (channelId > 0) {
			mCurrentLink = mChannelListBar.getChannelById(channelId);
		}
		if (mCurrentLink == null) {
			mCurrentLink = mChannelListBar.getCurrentChannel();
		}
		
		onChannelSwitch(mCurrentLink);
	}

	/**
	 * Without supplier ads, the tip message is shown only if it has at least two characters. With
	 * ads, two marquee lines are filled, and the supplier's listener either reloads and restarts
	 * their scrolling or stops both.
	 */
	private void showAdMessage() {
		if (!Suppiler.hasAD()) {
			if (app.gTipMessage != null && app.gTipMessage.length() > 1) {
				adMessagerView.setVisibility(View.VISIBLE);
				adMessagerView.show(app.gTipMessage);
			}
		} else {
			final MarqueeTextView ad1 = (MarqueeTextView) findViewById(R.id.ad1);
			final MarqueeTextView ad2 = (MarqueeTextView) findViewById(R.id.ad2);
			ad1.init(app.gADMessage1);
			ad2.init(app.gADMessage2);
			Suppiler suppiler = new Suppiler(app);
			suppiler.setOnAdMessageListener(new Suppiler.OnAdMessageListener() {
				@Override
				public void OnAdMessageAction(boolean notStop) {
					if (notStop) {
						ad1.init(app.gADMessage1);
						ad1.startScroll(true);
						ad2.init(app.gADMessage2);
						ad2.startScroll(false);
					} else {
						ad1.stopScroll();
						ad2.stopScroll();
					}
				}
			});
		}
	}
	
	private void HideAdMessage()
	{
		if (adMessagerView!=null)
			adMessagerView.setVisibility(View.GONE);
	}

	/**
	 * Shows both bars and the channel list. It also hides the typed channel number, the "changing
	 * to" text and the tip banner so they do not overlap the overlays.
	 */
	private void showControls() {
		mProgramInfoBar.Show(mCurrentLink);
		mControllerBar.Show(mCurrentLink);
		mProgramNumber.setVisibility(View.GONE);
		mChangingTo.setVisibility(View.GONE);
		HideAdMessage();
		if (mFlipperLeft.getDisplayedChild() == 0) {
			mFlipperLeft.showNext();
			mChannelListBar.setFocused();
			mChannelListBar.setHide(false);
		}
	}

	private void hideControls() {

		if (mFlipperLeft.getDisplayedChild() > 0) {
			mFlipperLeft.showPrevious();
			mChannelListBar.setHide(true);
		}
		mProgramInfoBar.Hide();
		mControllerBar.Hide();
		mProgramNumber.setVisibility(View.GONE);
		mChangingTo.setVisibility(View.GONE);
	}

	protected void showBuffering(int videoId) {
		mBuffering.Show(videoId);
	}

	protected void hideBuffering() {
		mBuffering.Hide();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Number entry works only while the list is hidden and after Init. Digits append; a fourth
		// digit restarts entry with just that digit, so "123" followed by 4 becomes "4". Delete
		// removes the last digit, and every change re-arms the three-second switch timer.
		if (mFlipperLeft.getDisplayedChild() == 0 && playFlag) {
			if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
				mChannelNumberInputKeys += (keyCode - KeyEvent.KEYCODE_0);
				if (mChannelNumberInputKeys.length() > 3) {
					mChannelNumberInputKeys = "" + (keyCode - KeyEvent.KEYCODE_0);
				}
				postChannelSwitch();
			} else if (keyCode == KeyEvent.KEYCODE_DEL) {
				if (mChannelNumberInputKeys.length() > 0) {
					mChannelNumberInputKeys = mChannelNumberInputKeys.substring(0, mChannelNumberInputKeys.length() - 1);
					postChannelSwitch();
				}
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
				mProgramNumber.setVisibility(View.GONE);
			}
		}
		// Returns the superclass result normally. If back was false, it returns true and resets
		// back to true in one expression.
		return back ? super.onKeyDown(keyCode, event) : (back = true);
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
		}
		// Every trackball event is consumed, so none reach the default handling.
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back or Escape first closes visible overlays, and only opens the exit dialog when none
		// are shown. Either way the key is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode==KeyEvent.KEYCODE_ESCAPE) {
			if (mProgramInfoBar.getVisibility() == View.VISIBLE) {
				hideControls();
			} else {
				quit();
			}
			return true;
		}

		// With the info bar hidden, left and right change the music stream volume and show the
		// system volume UI.
		if (mProgramInfoBar.getVisibility() != View.VISIBLE && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
					AudioManager.FLAG_SHOW_UI);
		} else if (mProgramInfoBar.getVisibility() != View.VISIBLE && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
					AudioManager.FLAG_SHOW_UI);
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
			if (playFlag) {
				showControls();
			}
		} else if (mFlipperLeft.getDisplayedChild() == 0 && keyCode == KeyEvent.KEYCODE_DPAD_UP && playFlag) {
			postChannelSwitch(false);
		} else if (mFlipperLeft.getDisplayedChild() == 0 && keyCode == KeyEvent.KEYCODE_DPAD_DOWN && playFlag) {
			postChannelSwitch(true);
		}
		return back ? super.onKeyUp(keyCode, event) : (back = true);
	}
	
	/**
	 * Runs on the main thread after ForceTV has been initialised. playFlag is set first, and the
	 * category list must be built before init_Channel reads the current channel from it.
	 */
	public void Init() {
		playFlag = true;
		init_Catagory();
		init_Channel();
		
		InitGesture();
		
		setSettings();
	}

	/**
	 * A fling must travel more than 50 px along an axis. The velocity limit of 0 only rules out a
	 * velocity of exactly zero.
	 */
	private int minFlingDistance = 50; //最小距离
	private int minVelocity = 0; //最小速度
	private GestureDetector gestureDetector;
	
	private void InitGesture()
	{
		gestureDetector = new GestureDetector(this,
		new GestureDetector.OnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
				// Horizontal flings are tested first and do nothing, so a diagonal fling is
				// ignored. For example, a fling from (100,300) to (200,100) has an x gain of 100,
				// which exceeds 50, so it lands in the empty horizontal branch. An upward fling
				// moves to the previous channel and a downward one to the next.
				if (mFlipperLeft.getDisplayedChild() == 0 && playFlag) {
					if (e1.getX() - e2.getX() > minFlingDistance
					&& Math.abs(velocityX) > minVelocity) {
					
					} else if (e2.getX() - e1.getX() > minFlingDistance
					&& Math.abs(velocityX) > minVelocity) {
					
					} else if (e1.getY() - e2.getY() > minFlingDistance
					&& Math.abs(velocityY) > minVelocity) { // 上滑
					postChannelSwitch(false);
					} else if (e2.getY() - e1.getY() > minFlingDistance
					&& Math.abs(velocityY) > minVelocity) { // 下滑
					postChannelSwitch(true);
					}
				}

				return false;
			}
			@Override
			public void onLongPress(MotionEvent e) {
			}
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
				return false;
			}
			@Override
			public void onShowPress(MotionEvent e) {
			}
			// With the list hidden, a tap shows the overlays. Otherwise only a tap on the right
			// half hides them: on a 1920 px wide screen, x = 1000 is past 960 and hides them.
			@Override public boolean onSingleTapUp(MotionEvent e) {
				if (mFlipperLeft.getDisplayedChild() == 0 && playFlag) {
					showControls();
				} else {
					if (e.getX() > SystemHelper.getScreenWidth(app)/2) {
						hideControls();
					}
				}
				return false;
			}
		});
	}
	
	/**
	 * The URL is built once, with the serial number filled into two slots. The task posts it with
	 * the session cookie one second after start and then every 300 000 ms.
	 */
	private void doKeepConnect()
	{
		String url = String.format(Const.HD_Login1, app.HD_Server,UserInfo.getSN(),UserInfo.getSN());

		connectServerTask = new TimerTask() {
			@Override
			public void run() {
				Date nowTime = new Date(System.currentTimeMillis());
				SimpleDateFormat sdFormatter = new SimpleDateFormat("yyyy-MM-dd hh:mm");
				sdFormatter.format(nowTime);
				NetHelper.HttpPost_UseCookie(url,null,app.sessionid);
			}
		};
		connectTimer.schedule( connectServerTask, Const.SECOND, 300*1000);//每隔5分钟，向服务器发一次请求
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new HomeWatcher is made on each resume because onPause stops the previous one.
		initHomeWatcher();
		
		// beforeQuit paused the decoder without clearing mIsPlaying, so a channel that had
		// prepared before the pause is switched to again on return.
		if (isOnPause && mCurrentLink!=null && mCurrentLink.mIsPlaying){
			onChannelSwitch(mCurrentLink);
		}
	}
	
	/**
	 * Clears the user info and stops the soft player, ignoring any exception, then kills its own
	 * process. Static statistics maps and application state therefore do not carry over to the
	 * next launch.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		UserInfo.remove();
		try{
			if (vv_soft!=null)
				vv_soft.stop();
		}catch(Exception e)
		{
			
		}
		android.os.Process.killProcess(android.os.Process.myPid()); 
	}

	/**
	 * isOnPause is set before anything else so onResume can replay the channel. beforeQuit runs on
	 * every pause, not only on exit.
	 */
	@Override
	protected void onPause() {
		isOnPause = true;
		super.onPause();
		mHomeWatcher.stopWatch();
		beforeQuit();
	}

	/**
	 * Drops pending tip, switch-retry and replay messages so none fire while the app is in the
	 * background. It pauses whichever decoder is active and asks the local server to stop the
	 * channel. It also records the channel and its viewing time, sends channel statistics and
	 * reports traffic totals. Home presses call it directly as well.
	 */
	private void beforeQuit(){
		channelHandler.removeMessages(SHOW_ACCOUNT_INFO);
		channelHandler.removeMessages(RETRY_SWITCHCHANNEL);
		channelHandler.removeMessages(RETRY_PLAY);
		// mCurrentLink is only set after Init has created mChannelListBar, so the list is safe to
		// use in this branch.
		if (mCurrentLink!=null){
			if (IptvApplication.useVitamio){
				vv_soft.pause();
			}else{
				vv.pause();
			}
			
			new DoStop().execute(mCurrentLink);

			mChannelListBar.saveRecoredChannel(mCurrentLink.getId());
			saveStatistics(mCurrentLink);
			sendStatistics();
		}
		CMSInfoReport report = new CMSInfoReport();
		report.execute(UserInfo.getQID(),UserInfo.getHWID(),"Traffic_Stat",mNetTrafficBar.statistics());
	}
	
	private DoValidChannel mValidChannelTask = null;
	/**
	 * Cancelling the previous task means its onPostExecute is not called. Only the latest
	 * validation result can then start a switch or the unauthorized prompt.
	 */
	private void ValidChannel(LinkEntity link){
		if (mValidChannelTask != null)
			mValidChannelTask.cancel(true);
		mValidChannelTask = new DoValidChannel();
		mValidChannelTask.execute(link);
	}
	
	private DoSwitchChannel mSwitchChannel=null;
	/**
	 * Cancels any earlier switch request so an older response cannot schedule playback or retries
	 * for a channel the user has left.
	 */
	private void SwitchChannel(LinkEntity link) {
		if (mSwitchChannel != null)
			mSwitchChannel.cancel(true);
		mSwitchChannel=new DoSwitchChannel();
		mSwitchChannel.execute(link);
	}
	
	private static final int SHOW_ACCOUNT_INFO = 102;
	
	/**
	 * Restarts the account-tip timer at 180 000 ms, records the channel as last watched and plays
	 * it through PlayHD. It then starts the FCCS health check against the local server and stamps
	 * the prepare start time.
	 */
	protected void playVideo(LinkEntity link) {
		channelHandler.removeMessages(SHOW_ACCOUNT_INFO);
		channelHandler.sendEmptyMessageDelayed(SHOW_ACCOUNT_INFO, 3*60*1000);
		mChannelListBar.saveRecoredChannel(link.getId());
		link.PlayHD(vv,vv_soft);
		mFccsHealthCheckView.start(app.LOCAL_Server);
		
		beforePrepared();
	}

	private static final int CHANNEL_SWITCH = 21;
	/**
	 * Digits typed on the remote, at most three. onChannelSwitch empties it.
	 */
	private String mChannelNumberInputKeys = ""; 
	
	Handler channelHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Plays whatever channel the list currently points at; postChannelSwitch moves
				// that pointer before this fires.
				case CHANNEL_SWITCH:
					onChannelSwitch(mChannelListBar.getCurrentChannel());
					break;
				case SHOW_ACCOUNT_INFO:
					adMessagerView.setVisibility(View.VISIBLE);
					adMessagerView.show(String.format(getString(R.string.time_tip, UserInfo.getQID()))); 
					// After each tip, the next one is scheduled at a random delay between 180 000
					// ms and Const.HOUR.
					channelHandler.sendEmptyMessageDelayed(SHOW_ACCOUNT_INFO, SystemHelper.getRandom(180*1000,Const.HOUR));
					break;
				case RETRY_PLAY:
					playVideo(mCurrentLink);
					break;
				case RETRY_SWITCHCHANNEL:
					// Post-decrement: the retry runs only if the counter was above zero before
					// this check.
					if (Retry_SwitchChannelCount--> 0)
					{
						Toast.makeText(app, R.string.retry, Toast.LENGTH_LONG).show();
						SwitchChannel(mCurrentLink);
					}
					break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Trial users and accounts whose expiry is 0 are sent to Recharge, with the channel name and
	 * request code 3. Everyone else gets a short toast.
	 */
	private void showUnauthorized()
	{
		if (UserInfo.getProductInfo().isTrialUser() || UserInfo.getProductInfo().getExpire()==0){
			Intent intent = new Intent();
			intent.setClass(app, Recharge.class);
			intent.putExtra("Unauthorized",true);
			intent.putExtra("ChannelName",mChannelListBar.getCurrentChannel().getDisplayName());
			startActivityForResult(intent, 3);
			return;
		}
		Toast.makeText(app,R.string.ua_msg1,Toast.LENGTH_SHORT).show();
	}
	/**
	 * Each call cancels the pending switch and re-arms it for one second. Several quick presses
	 * therefore step the list several times but play only the last channel. Viewing time for the
	 * channel being left is saved before the list moves.
	 */
	public void postChannelSwitch(boolean isNext) {
		channelHandler.removeMessages(CHANNEL_SWITCH);
		channelHandler.sendEmptyMessageDelayed(CHANNEL_SWITCH, Const.SECOND);
		saveStatistics(mChannelListBar.getCurrentChannel());
		LinkEntity link = isNext ? mChannelListBar.getNextChannel() : mChannelListBar.getPreviousChannel();
		mProgramInfoBar.Show(link);
	}

	/**
	 * Waits three seconds after the last digit. The typed number is 1-based, so "12" selects list
	 * position 11 when the list has at least 12 channels. An empty entry, "0" or a number past the
	 * end leaves the selection unchanged.
	 */
	public void postChannelSwitch() {
		channelHandler.removeMessages(CHANNEL_SWITCH);
		channelHandler.sendEmptyMessageDelayed(CHANNEL_SWITCH, Const.Three_SECOND);
		mProgramNumber.setVisibility(View.VISIBLE);
		mProgramNumber.setText(mChannelNumberInputKeys);
		int idx = mChannelNumberInputKeys.length() > 0 ? Integer.parseInt(mChannelNumberInputKeys) : 0;
		if (idx>0 && idx <=mChannelListBar.mChannelAdapter.getCount())
		{
			mChannelListBar.getChannel(idx-1);
		}
	}
	
	/**
	 * For a real link, this shows the info bar and the "changing to" text, makes it current and
	 * shows the preparing indicator. FYHD links then go through validation, which leads to the
	 * switch request and then playback. Other links play at once, and any pending switch retry is
	 * dropped. A null link only refreshes the controller bar and marks the list's selected row as
	 * current.
	 */
	private void onChannelSwitch(LinkEntity link) {
		mChannelNumberInputKeys = "";
		
		if (link != null) {
			mProgramNumber.setVisibility(View.GONE);
			mProgramInfoBar.Show(link);
			mControllerBar.Refresh(link);
			mChangingTo.setVisibility(View.VISIBLE);
			mChangingTo.setText(getString(R.string.changing_channel_to) + link.getDisplayName());
			mCurrentLink = link;			
			mPreparing.Show(link.getId());
			if (link.isFYHD())
			{
				ValidChannel(link);
			}else{
				link.PlayFree(vv,vv_soft);
				
				mChannelListBar.saveRecoredChannel(link.getId());
				Retry_SwitchChannelCount=0;
				channelHandler.removeMessages(RETRY_SWITCHCHANNEL);
			}
		} else {
			mControllerBar.Show(null);
			mChannelListBar.mChannelAdapter.setCurrent(mChannelListBar.getList().getSelectedItemPosition());
		}
	}

	private void setSettings() {
		mDigitalClock.setVisibility(app.display_DigitalClock ? View.VISIBLE : View.INVISIBLE);
		mNetTrafficBar.setVisibility(!app.display_BitRate ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * Asks for confirmation; only "yes" runs the TV-off animation that finishes the activity.
	 */
	private void quit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.msg_exit_play).setTitle(R.string.title_warning)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						quit_tv_off();
					}
				}).setNegativeButton(android.R.string.no, null);
		AlertDialog ad = builder.create();
		ad.show();
	}

	private void quit_tv_off() {

		ImageView iv_bg = (ImageView) findViewById(R.id.tvoff_bg);
		final ImageView iv_line = (ImageView) findViewById(R.id.tvoff_line);
		iv_bg.setVisibility(View.VISIBLE);
		// finish is called from onAnimationEnd, so the activity closes only after the TV-off
		// animation has played.
		Animation tvOffAnim = AnimationUtils.loadAnimation(this, R.anim.tv_off);
		tvOffAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				iv_line.setVisibility(View.GONE);
				finish();
			}
		});
		iv_line.setVisibility(View.VISIBLE);
		iv_line.startAnimation(tvOffAnim);
	}

	//监控，记录
	public static Map<Integer, Long> mKeyMapStatisticsLast = new HashMap<Integer, Long>();//最近记录，来自本地存储和最近操作
	public static Map<Integer, Long> mKeyMapStatistics = new HashMap<Integer, Long>(); //总记录
	/**
	 * Loads the totals, then folds each "statistics_last" entry into them, writes the totals back
	 * and empties the "statistics_last" file. For example, totals {5:100} and last {5:30, 7:20}
	 * become totals {5:130, 7:20}, while the "last" map holds {5:30, 7:20}. Any exception, such as
	 * a non-numeric key, stops the rest and is logged.
	 */
	private void loadStatistics(){
		
		try{
			SharedPreferences sp1 = getSharedPreferences("statistics", Context.MODE_PRIVATE);
			Map<String, ?> content1 = null;
			if (sp1 != null) {
				content1 = sp1.getAll();
				for (Map.Entry<String, ?> entry : content1.entrySet()) {
					int key = Integer.parseInt(entry.getKey());
					// Casting the Object to long unboxes a Long. Any other stored type throws
					// ClassCastException, which the catch below handles.
					long value = (long) entry.getValue();
					mKeyMapStatistics.put(key, value);
				}
			}
			
			SharedPreferences sp = getSharedPreferences("statistics_last", Context.MODE_PRIVATE);
			if (null != sp && null!=sp1) {
				SharedPreferences.Editor editor = sp1.edit();
				Map<String, ?> content = sp.getAll();
				for (Map.Entry<String, ?> entry : content.entrySet()) {
					int key = Integer.parseInt(entry.getKey());
					long value = (long) entry.getValue();
					mKeyMapStatisticsLast.put(Integer.parseInt(entry.getKey()), (long) entry.getValue());
					if (mKeyMapStatistics.containsKey(key)){
						value += mKeyMapStatistics.get(key);
					}
					mKeyMapStatistics.put(key, value);
					editor.putLong("" + key, value);
				}
				editor.commit();
				sp.edit().clear().commit();
			}
		}catch(Exception e)
		{
			Log.i("xxx",e.getMessage());
		}
	}

	/**
	 * Sends only when there is recorded time. Each entry becomes one JSON object, and values of 10
	 * or less produce an empty object. So {5:30, 7:8} gives [{"5":30},{}], in HashMap order.
	 */
	private void sendStatistics() {
		JSONArray jsArr = new JSONArray();
		if (mKeyMapStatisticsLast.size()>0){
			for (Map.Entry<Integer, Long> item : mKeyMapStatisticsLast.entrySet()) {
				
				JSONObject jsTemp = new JSONObject();
				try{
					if (item.getValue() > 10) {	
						jsTemp.put(String.valueOf(item.getKey()), item.getValue());
					}
				} catch(JSONException e){
					e.printStackTrace();
				}
				jsArr.put(jsTemp);
			}
			
		CMSInfoReport report = new CMSInfoReport();
		report.execute(UserInfo.getQID(),UserInfo.getHWID(),"Channel_Stat",jsArr.toString());
		report.setOnReportSentListener(new CMSInfoReport.OnReportSentListener(){
			@Override
			public void OnReportSent(String status) {
			}});
		}
	}
	
	/**
	 * refreshStatistics updates StatisticsCurrent, which is then added to both the map and the
	 * stored preference. For example, a stored 30 for id 5 plus 12 new becomes 42.
	 */
	private void saveStatistics(LinkEntity link){
		if (link != null) {
			link.refreshStatistics();
			if (mKeyMapStatisticsLast.containsKey(link.getId())) {
				// The in-memory map keeps a running sum per id, and so does the file entry for it.
				mKeyMapStatisticsLast.put(link.getId(), mKeyMapStatisticsLast.get(link.getId()) + link.StatisticsCurrent);
			} else {
				mKeyMapStatisticsLast.put(link.getId(), link.StatisticsCurrent);
			}
	
			SharedPreferences sp = getSharedPreferences("statistics_last", Context.MODE_PRIVATE);
			if (null != sp && link!=null) {
				sp.edit().putLong("" + link.getId(), sp.getLong("" + link.getId(), 0) + link.StatisticsCurrent).commit();
			}
		}
	}
	
	/**
	 * Zero means no measurement is pending. Only playVideo sets it, so channels started through
	 * PlayFree add no time.
	 */
	private long prepareTime=0;
	private void beforePrepared(){
		prepareTime=System.currentTimeMillis();
	}
	
	/**
	 * Marks the link as playing, which onResume and the error handler rely on, and clears the
	 * preparing UI. If a start time was stamped, the elapsed time is added once; a stamp at 10 000
	 * and preparation at 12 500 adds 2 500 ms.
	 */
	private void afterPrepared(){
		mCurrentLink.mIsPlaying = true;
		mPreparing.Hide();
        HideBG();
		mChangingTo.setVisibility(View.GONE);
		if (prepareTime>0){
			mNetTrafficBar.appendDeduction(System.currentTimeMillis()-prepareTime);
			prepareTime=0;
		}
	}
	
	/**
	 * The gesture detector, once InitGesture has run, and the background WebView both see every
	 * touch before normal dispatch. A swipe therefore switches channels even over other views.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (gestureDetector != null) {
			gestureDetector.onTouchEvent(ev);
		}
		if (mPlayerBG!=null)
			mPlayerBG.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * Initialises the ForceTV client off the main thread, then runs Init on the main thread when
	 * that finishes.
	 */
	class PageTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			ForceTV.initForceClient();
			return null;
		}
		
		@Override
		public void onPostExecute(String result) {
			Init();
		}
	}
	
    /**
     * Sends a stop_chan request to the local server in the background; the result is not used.
     */
    public class DoStop extends AsyncTask<LinkEntity, Void, LinkEntity> {
        @Override
        public LinkEntity doInBackground(LinkEntity... params) {
            String url = app.LOCAL_Server+"api?func=stop_chan&id=";
            NetHelper.HttpGet_Uncheck(url);
            return params[0];
        }
        @Override
        public void onPostExecute(LinkEntity result) {

        }
    }
	/**
	 * Posts the film id to the validation URL with the session cookie. A valid response that
	 * setValidResult accepts resets both counters and continues to SwitchChannel, and a rejected
	 * one shows the unauthorized prompt. An invalid response re-validates the list's current
	 * channel, not the link passed in, until Retry_ValidateCount runs out.
	 */
	public class DoValidChannel extends AsyncTask<LinkEntity, Void, AsyncResult> {
		@Override
		public AsyncResult doInBackground(LinkEntity... params) {
			LinkEntity link = params[0];
			String url = String.format(Const.HD_PlayValidate,app.HD_Server) + link.getFilmid();
			String result = NetHelper.HttpPost_UseCookie(url, null,app.sessionid);
			return new AsyncResult(result,link);
		}
		@Override
		public void onPostExecute(AsyncResult asy) {
			if (asy.isResultValid()){
				LinkEntity link = (LinkEntity) asy.getExtra();
				if (link.setValidResult(asy.getResult())) {
					Retry_SwitchChannelCount=3;
					Retry_ValidateCount=3;
					hideBuffering();
					SwitchChannel(link);
				} else {
					showUnauthorized();
				}
			}else{
				if (Retry_ValidateCount == 0)
				{
					showUnauthorized();
				}else{
					Retry_ValidateCount--;
					ValidChannel(mChannelListBar.getCurrentChannel());
				}
			}
		}
    }
	/**
	 * Removes any pending replay before asking the channel's switch host, so an earlier success
	 * cannot play over the new request. A response containing "success" schedules playVideo one
	 * second later. Any other valid response retries in three seconds, limited by
	 * Retry_SwitchChannelCount. An invalid response schedules nothing.
	 */
	public class DoSwitchChannel extends AsyncTask<LinkEntity, Void, AsyncResult> {
		@Override
		public AsyncResult doInBackground(LinkEntity... params) {
			channelHandler.removeMessages(RETRY_PLAY);
			LinkEntity link = params[0];
			String url = link.getSwitchChannelHost(app.playkey);
			String result = NetHelper.HttpGet_Uncheck(url);
			return new AsyncResult(result,link);
		}
		@Override
		public void onPostExecute(AsyncResult asy) {
			if (asy.isResultValid()){
				String result=asy.getResult();
				LinkEntity link = (LinkEntity)asy.getExtra();
				if (result.contains("success"))
				{
					channelHandler.sendEmptyMessageDelayed(RETRY_PLAY, Const.SECOND);
					Retry_SwitchChannelCount=0;
					channelHandler.removeMessages(RETRY_SWITCHCHANNEL);
				}else{
					channelHandler.removeMessages(RETRY_SWITCHCHANNEL);
					channelHandler.sendEmptyMessageDelayed(RETRY_SWITCHCHANNEL,Const.Three_SECOND);
				}
			}
		}
	}
}
