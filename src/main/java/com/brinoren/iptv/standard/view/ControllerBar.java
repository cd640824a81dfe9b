/*
 * Hosts the on-screen control bar of the player, with five image buttons for favourite, aspect
 * ratio, settings, account and announcements, plus a tip line naming whichever button has focus.
 * The bar is built in onFinishInflate, which looks up the buttons and starts the announcement-list
 * request, while Init, Show, Refresh and Hide are driven by the host. Clicks and focus changes
 * stamp the busy time that isIdle checks for auto-hiding. Favourites are toggled on the shared
 * list given to Init and written to preferences as comma-separated ids, and the announcement badge
 * counts fetched keys not yet recorded as read.
 */
package com.brinoren.iptv.standard.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brinoren.iptv.standard.BuildConfig;
import com.brinoren.iptv.standard.CMSSysCodeList;
import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.adapter.LinkEntity;
import com.brinoren.iptv.standard.devices.m3.M3SystemHelper;
import com.brinoren.iptv.standard.dialog.AccountDialog;
import com.brinoren.iptv.standard.h5.Announcement_h5;
import com.brinoren.iptv.standard.subscription.Suppiler;
import com.brinoren.iptv.standard.utils.Const;
import com.brinoren.iptv.standard.utils.SystemHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ControllerBar extends TableLayout implements View.OnFocusChangeListener {

	/**
	 * Used for the application object, toasts, preferences, dialogs and starting the announcement
	 * activity.
	 */
	private Context mContext;
	private IptvApplication app;

	/**
	 * Shared favourites list handed in by Init; setFavorite and SaveFavorite edit it in place, so
	 * Init must run before the favourite button is used.
	 */
	private List<LinkEntity> mFavoriteChannels = null;
	private ImageButton mFavourite;
	private ImageButton mRatio;
	private ImageButton mSettings;
	private ImageButton mUserInfo;
	private ImageButton mAnnouncement;

	/**
	 * Link shown by the bar; set by both Show and Refresh and read by the favourite button.
	 */
	private LinkEntity mCurrentLink;

	private TextView mControllerTips = null;

	/**
	 * Receives the new aspect ratio after each ratio-button click.
	 */
	public interface OnRatioChangedListener {
		void OnRatioChanged(RatioInfo ratio);
	}

	/**
	 * Receives action codes: 1 when a favourite is removed, 2 when announcements open, or the
	 * settings button's view id.
	 */
	public interface OnControllerActionListener {
		void OnControllerAction(int action);
	}

	/**
	 * Host-side listener for list show/hide; the setter stores it.
	 */
	public interface OnShowListListener {
		void OnShowList(boolean show);
	}

	private int mIdleTimeout = Const.TEN_SECOND;// 10s

	private OnRatioChangedListener onRatioChangedListener;

	private OnShowListListener onShowListListener;

	private OnControllerActionListener onControllerActionListener;

	public void setOnRatioChangedListener(OnRatioChangedListener onRatioChangedListener) {
		this.onRatioChangedListener = onRatioChangedListener;
	}

	public void setOnShowListListener(OnShowListListener onShowListListener) {
		this.onShowListListener = onShowListListener;
	}

	public void setOnControllerActionListener(OnControllerActionListener onControllerActionListener) {
		this.onControllerActionListener = onControllerActionListener;
	}

	public ControllerBar(Context context) {
		super(context);
		this.mContext = context;
	}

	public ControllerBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
	}

	/**
	 * Child views exist only after inflation, so the lookups in init run here rather than in the
	 * constructors; they are skipped in the layout editor.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (!isInEditMode())
			init();
	}

	private void init() {
		// The application object holds state shared across screens, here the ratio and the
		// announcement keys.
		app = (IptvApplication) mContext.getApplicationContext();
		mFavourite = (ImageButton) findViewById(R.id.control_favourite);
		mRatio = (ImageButton) findViewById(R.id.control_vratio);
		mSettings = (ImageButton) findViewById(R.id.control_settings);
		mUserInfo = (ImageButton) findViewById(R.id.control_userinfo);
		mAnnouncement = (ImageButton) findViewById(R.id.control_announcement);

		mControllerTips = (TextView) findViewById(R.id.controller_tips);

		mFavourite.setOnFocusChangeListener(this);
		mRatio.setOnFocusChangeListener(this);
		mSettings.setOnFocusChangeListener(this);
		mUserInfo.setOnFocusChangeListener(this);
		mAnnouncement.setOnFocusChangeListener(this);

		// Flips the link's flag first, then lets setFavorite add or remove it by list membership,
		// not by the flag.
		mFavourite.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mCurrentLink != null) {
					mCurrentLink.mIsFavorite = !mCurrentLink.mIsFavorite;
					mFavourite.setImageResource(mCurrentLink.mIsFavorite ? R.drawable.ctrl_favorite : R.drawable.ctrl_unfavorite);
					setFavorite(mCurrentLink);
				} else {
					mFavourite.setImageResource(R.drawable.ctrl_unfavorite);
				}
			}
		});

		mRatio.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Marks activity so the idle timer restarts.
				busy();
				M3SystemHelper.setScreenMode(1);
				// Cycles 0, 1, 2, 3, then back to 0; e.g. ratio 3 becomes 0 on the next click.
				app.ratio = app.ratio == 3 ? 0 : app.ratio + 1;
				mRatio.setImageLevel(app.ratio);

				// RatioInfo is indexed by the ratio, so it needs at least four constants for
				// values 0 to 3.
				if (onRatioChangedListener != null)
					onRatioChangedListener.OnRatioChanged(RatioInfo.values()[app.ratio]);
			}
		});

		mSettings.setOnClickListener(mControllerActionClickListener);

		mUserInfo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new AccountDialog(mContext).show();
			}
		});

		mAnnouncement.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reports action 2 before the announcement activity is started.
				if (onControllerActionListener != null)
					onControllerActionListener.OnControllerAction(2);
				Intent intent = new Intent();
				intent.setClass(mContext, Announcement_h5.class);
				mContext.startActivity(intent);
			}
		});
		// The announcement key depends on the build flavor: a fixed key for retail and lite,
		// otherwise one built from the supplier id.
		if (BuildConfig.FLAVOR.equals("retail"))
			getAnnouncementList("Announcement_s0");
		else if (BuildConfig.FLAVOR.equals("lite"))
			getAnnouncementList("Announcement_lite");
		else
			getAnnouncementList("Announcement_v" + Suppiler.getId());
	}

	/**
	 * Links the favourites list and syncs the ratio icon with the stored ratio.
	 */
	public void Init(List<LinkEntity> list) {
		mFavoriteChannels = list;
		mRatio.setImageLevel(app.ratio);
	}

	/**
	 * Refreshes the idle stamp, shows the bar, updates the favourite icon and recounts unread
	 * announcements.
	 */
	public void Show(LinkEntity link) {
		busy();
		setVisibility(VISIBLE);
		mCurrentLink = link;
		Refresh(link);
		
		refreshAnnouncementButton(checkAnnouncementLog());
	}

	/**
	 * The icon is only updated while the bar is visible and a link is set; the link is stored
	 * either way.
	 */
	public void Refresh(LinkEntity link) {
		mCurrentLink = link;
		if (getVisibility() == VISIBLE && mCurrentLink != null)
			mFavourite.setImageResource(mCurrentLink.mIsFavorite ? R.drawable.ctrl_favorite : R.drawable.ctrl_unfavorite);
	}

	/**
	 * Shared by the settings button; forwards the clicked view's id as the action code.
	 */
	private OnClickListener mControllerActionClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (onControllerActionListener != null)
				onControllerActionListener.OnControllerAction(v.getId());
		}
	};

	/**
	 * Time of the last activity in wall-clock milliseconds; 0 until busy is first called.
	 */
	private long lastTimeStamp = 0;

	public void busy() {
		lastTimeStamp = System.currentTimeMillis();
	}

	/**
	 * True once more than mIdleTimeout ms have passed since the last busy call.
	 */
	public boolean isIdle() {
		return System.currentTimeMillis() - lastTimeStamp > mIdleTimeout;
	}

	/**
	 * Removes the link if the list already holds it, else adds it; only removal reports action 1;
	 * both paths toast the name and save.
	 */
	public void setFavorite(LinkEntity link) {
		if (mFavoriteChannels.contains(link)) {
			mFavoriteChannels.remove(link);
			if (onControllerActionListener != null)
				onControllerActionListener.OnControllerAction(1);
			Toast.makeText(mContext, String.format(mContext.getString(R.string.favorite_removed), link.getDisplayName()), Toast.LENGTH_LONG)
					.show();
		} else {
			mFavoriteChannels.add(link);
			Toast.makeText(mContext, String.format(mContext.getString(R.string.favorite_added), link.getDisplayName()), Toast.LENGTH_LONG).show();
		}
		SaveFavorite();
	}

	private SharedPreferences mPreferences;

	/**
	 * Stores ids joined with a trailing comma, e.g. ids 5 and 12 give "5,12,"; null entries are
	 * skipped and nothing is written while the list is null.
	 */
	public void SaveFavorite() {
		if (mPreferences == null)
			mPreferences = mContext.getSharedPreferences("favorite", Context.MODE_PRIVATE);
		if (mFavoriteChannels != null) {
			StringBuilder sb = new StringBuilder();
			for (LinkEntity link : mFavoriteChannels)
				if (link != null)
					sb.append(link.getId() + ",");
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putString("favorite", sb.toString());
			// commit writes synchronously before returning.
			editor.commit();
		}
	}

	public void Hide() {
		setVisibility(INVISIBLE);
		mControllerTips.setVisibility(INVISIBLE);
	}

	/**
	 * Maps each button's view id to the tip string shown when it gains focus.
	 */
	Map<Integer, Integer> mKeyMap = new HashMap<Integer, Integer>() {
		{
			put(R.id.control_favourite, R.string.ctrl_favorite);
			put(R.id.control_vratio, R.string.ctrl_ratio);
			put(R.id.control_settings, R.string.ctrl_settings);
			put(R.id.control_userinfo, R.string.ctrl_account);
			put(R.id.control_announcement, R.string.ctrl_announcement);
		}
	};

	/**
	 * Only the five buttons registered in init send focus here, and each has an entry in mKeyMap,
	 * so the lookup finds a value.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			busy();
			mControllerTips.setVisibility(VISIBLE);
			int res = mKeyMap.get(v.getId());
			mControllerTips.setText(res);
		}
	}

	/**
	 * With a positive count the number is drawn onto a copy of the announcement bitmap; otherwise
	 * the plain icon is restored.
	 */
	private void refreshAnnouncementButton(int count) {
		if (count > 0) {
			BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.ctrl_announcement);
			mAnnouncement.setImageBitmap(SystemHelper.appendText(bd.getBitmap(), count + ""));
		} else
			mAnnouncement.setImageResource(R.drawable.ctrl_announcement);
	}

	/**
	 * Counts keys missing from the "announcement" preferences, e.g. keys n1, n2 with only n1
	 * stored gives 1; with no keys yet the result is 0.
	 */
	public int checkAnnouncementLog() {
		int r = 0;
		SharedPreferences sp = mContext.getSharedPreferences("announcement", Context.MODE_PRIVATE);
		if (sp != null && app.AnnouncementKeys != null) {
			for (String s : app.AnnouncementKeys)
				if (!sp.contains(s))
					r++;
		}
		return r;
	}

	/**
	 * Requests the system code list for the given key and, on a JSON reply with result 0, takes
	 * the first string under data[key] as comma-separated announcement keys.
	 */
	public void getAnnouncementList(final String announcementBase) {
		CMSSysCodeList sysCode = new CMSSysCodeList();
		sysCode.execute(announcementBase);
		sysCode.setOnSystemInfoListener(new CMSSysCodeList.OnSystemInfoListener() {

			@Override
			public void OnSystemInfo(String report) {
				try {
					JSONObject json = new JSONObject(report);
					int result = json.getInt("result");
					if (result == 0) {
						JSONObject data = (JSONObject) json.get("data");
						if (data.has(announcementBase)) {
							String s = data.getJSONArray(announcementBase).optString(0);
							// Stored on the application so later Show calls can recount without
							// refetching.
							app.AnnouncementKeys = s.split(",");
							refreshAnnouncementButton(checkAnnouncementLog());
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
