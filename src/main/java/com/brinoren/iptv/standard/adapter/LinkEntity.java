/*
 * Represents one channel. It is built from a JSON record and holds the name, media format, an
 * optional film id, plain stream URLs and tags; it can play itself on one of two video views and
 * tracks watch time. A channel with a film id goes through validation: setValidResult parses the
 * server's XML reply and stores the film id and the decrypted link. getSwitchChannelHost and
 * getVideoPath put those values into local-server URLs, so setValidResult has to run first. Other
 * channels play one of their own URLs, resolving letv addresses through a shared parser, and each
 * Play call stamps a start time that Stop turns into accumulated seconds.
 */
package com.brinoren.iptv.standard.adapter;

import android.util.Log;
import android.view.View;

import com.brinoren.iptv.standard.CMSInfoReport;
import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.io.XmlHelper;
import com.brinoren.iptv.standard.parser.BaseParser;
import com.brinoren.iptv.standard.parser.letv.LetvParser;
import com.brinoren.iptv.standard.security.TripleDES2;
import com.brinoren.iptv.standard.subscription.UserInfo;
import com.brinoren.iptv.standard.utils.Const;
import com.brinoren.iptv.standard.view.VideoView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinkEntity {
	/**
	 * Read once when the class loads; both the switch command URL and the HD video path start with
	 * it.
	 */
	public static String LocalServer = IptvApplication.LOCAL_Server;

	private int mId;// tvId
	private String filmname;// 节目名
	private String filmid;
	private String videoid;
	private String mMediaFormat;
	private String mLogo_res;// Logo资源名称
	private String mIconUrl;
	public boolean mIsFavorite;// 默认不是收藏
	private long mLastStamp = 0;// 上次取历史的时间戳
	private long mStartTime = 0;
	private int sequence;
	private LinkEntity mPrevious;
	private LinkEntity mNext;
	/**
	 * Filled from the "urls" array in JSON order and used when the channel has no film id.
	 */
	private List<String> mNON_FY_Url = new LinkedList<String>();// 非FY的url集合
	private List<String> mTagList = new LinkedList<String>();

	public LinkEntity(JSONObject jo) {
		// tvid and format are required. A missing one throws JSONException, which is caught and
		// logged, so fields parsed before it stay set and the rest keep their defaults.
		try {
			setId(jo.getInt("tvid"));
			filmname = (jo.has("filmname")) ? jo.getString("filmname") : "no name";
			mMediaFormat = jo.getString("format");
			if (jo.has("filmid")) {
				filmid = jo.getString("filmid");
			}
			if (jo.has("urls") && !jo.isNull("urls")) {
				JSONArray urls = jo.getJSONArray("urls");
				for (int i = 0; i < urls.length(); i++) {
					String url = (String) urls.opt(i);
					mNON_FY_Url.add(url);
				}
			}
			if (jo.has("tvtag")) {
				JSONArray tags = jo.getJSONArray("tvtag");
				for (int i = 0; i < tags.length(); i++) {
					String tag = (String) tags.opt(i);
					mTagList.add(tag);
				}
			}
		} catch (JSONException e) {
			Log.i("xxx", "JSONException = " + e.getMessage());

			e.printStackTrace();
		}
	}

	public void setId(int aId) {
		this.mId = aId;
		// The logo name follows the id: id 12 gives "tv_12.png".
		setLogoRes("tv_" + aId + ".png");
	}

	public int getId() {
		return this.mId;
	}

	public String getDisplayName() {
		return (null != filmname) ? filmname : "No Name";
	}

	public String getFilmid() {
		return this.filmid;
	}

	public String getIconUrl() {
		return this.mIconUrl;
	}

	public String getLogoRes() {
		return mLogo_res;
	}

	public LinkEntity setLogoRes(String aLogo_res) {
		this.mLogo_res = aLogo_res;
		return this;
	}

	public LinkEntity getNext() {
		return mNext;
	}

	public LinkEntity setNext(LinkEntity aLe) {
		// Returns the neighbour just set rather than this, so chained calls move along the list.
		this.mNext = aLe;
		return mNext;
	}

	public LinkEntity getPrevious() {
		return mPrevious;
	}

	public LinkEntity setPrevious(LinkEntity aLe) {
		this.mPrevious = aLe;
		return mPrevious;
	}

	// /////////////////////////FY playback//////////////
	public String getSwitchChannelHost(String playKey) {
		// Uses mValidFilmId and mValidLink from setValidResult; before that call they are null and
		// appear in the URL as the text "null". The userid parameter packs the user name, the
		// serial and playKey behind $-prefixed labels.
		StringBuilder sb = new StringBuilder();
		sb.append(LocalServer + "cmd.xml?cmd=switch_chan&id=" + mValidFilmId + "&server="
				+ FccsServer.getFccsServer()
				+ "&link=" + mValidLink);
		sb.append("&userid=$user=").append(UserInfo.getUserName()).append("$mac=").append(UserInfo.getSN()).append("$key=");
		sb.append(playKey);
		return sb.toString();
	}

	public String getVideoPath() {
		// Only channels with a film id get a path: a valid film id "abc" with format "m3u8" gives
		// LocalServer + "abc.m3u8", and other channels get an empty string.
		return isFYHD() ? LocalServer + mValidFilmId + "."+mMediaFormat : "";
	}

	public String mValidResult, mValidFilmId, mValidLink;
	private static List<String> keys = new LinkedList<String>() {
		{
			add("result");
			add("filmid");
			add("link");
			add("info");
		}
	};

	public boolean setValidResult(String aResult) {
		// Values are looked up by position in keys: 0 is result, 1 is filmid, 2 is link.
		Map<String, String> map = XmlHelper.getKeyMap(aResult, keys);
		mValidResult = map.get(keys.get(0));
		mValidFilmId = map.get(keys.get(1));
		mValidLink = map.get(keys.get(2));
		// 密码解密
		if (null != mValidLink && !mValidLink.equals("")) {
			mValidLink = TripleDES2.decrypt(mValidLink, "newiptv");
		}
		// Only the exact string "1" counts as playable, and a missing result counts as failure.
		boolean bRet = (null != mValidResult && mValidResult.equals("1")) ? true : false;// result为1说明url是可以播放的
		if (!bRet) {
			// 提交valid info错误信息
			String info = map.get("info");
			// The report text is id:name:info, e.g. "12:News:" followed by the server's info (or
			// "null" if absent), URL-encoded before it is sent with the user's ids.
			info = getId() + ":" + getDisplayName() + ":" + info;
			try {
				info = URLEncoder.encode(info, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			CMSInfoReport m = new CMSInfoReport();
			m.execute(UserInfo.getQID(), UserInfo.getHWID(), "valid_error", info);
		}
		return bRet;
	}

	public boolean isFYHD() {
		// Any non-null film id, even an empty one, selects the validated local-server path instead
		// of the free URLs.
		return filmid != null;
	}

	public boolean ContainsTag(String aTag) {
		return (null != mTagList && mTagList.contains(aTag));
	}

	private String getTVieUrl() {
		String sRet = null;
		for (String url : mNON_FY_Url) {
			if (url.startsWith("tvie://")) {
				sRet = url;
				break;
			}
		}
		return sRet;
	}

	private String getLetvUrl() {// 返回letv中的url，否则返回list中的第一个
		String sRet = null;
		for (String url : mNON_FY_Url) {
			if (url.contains("letv")) {
				sRet = url;
				break;
			}
		}
		// With no URLs at all the result is an empty string, which PlayFree passes straight to the
		// view.
		if (null == sRet)// 防止为空
			sRet = (null != mNON_FY_Url && mNON_FY_Url.size() > 0) ? mNON_FY_Url.get(0) : "";
		return sRet;
	}

	public void PlayHD(VideoView aVV) {
		mStartTime = System.currentTimeMillis();
		String path = getVideoPath();
		aVV.setVideoPath(path);
	}

	public void PlayHD(VideoView aVV, com.calnonex.MediaPlayer.VideoView aVV_S) {
		mStartTime = System.currentTimeMillis();
		// useVitamio decides which of the two views is shown and given the path; the other view is
		// hidden.
		if (!IptvApplication.useVitamio) {
			String path = getVideoPath();
			aVV.setVisibility(View.VISIBLE);
			aVV.setVideoPath(path);
			if (aVV_S != null)
				aVV_S.setVisibility(View.GONE);
		} else {
			try {
				aVV_S.setVisibility(View.VISIBLE);
				aVV_S.setVideoPath(getVideoPath());
				aVV.setVisibility(View.GONE);
				aVV_S.start();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static LetvParser mLetvParser = null;

	public void PlayFree(final VideoView aVV) {
		mStartTime = System.currentTimeMillis();
		final String letv = getLetvUrl();
		// letv addresses are resolved asynchronously, so the view gets its path only when the
		// parser calls back with the resolved URL.
		if (null != letv && letv.contains("letv")) {
			if (null == mLetvParser)
				mLetvParser = new LetvParser();
			// The shared parser answers to the views of the latest play.
			mLetvParser.setOnCallBackListener(new BaseParser.OnCallBackListener() {
				@Override
				public void OnCallBack(String aUrl) {
					aVV.setVideoPath(aUrl);
				}
			});
			mLetvParser.Parse(letv);
		} else {
			aVV.setVideoPath(letv);
		}

	}

	public void PlayFree(final VideoView aVV, final com.calnonex.MediaPlayer.VideoView aVV_S) {
		mStartTime = System.currentTimeMillis();
		final String letv = getLetvUrl();
		if (null != letv && letv.contains("letv")) {
			if (null == mLetvParser)
				mLetvParser = new LetvParser();
			// The shared parser answers to the views of the latest play.
			mLetvParser.setOnCallBackListener(new BaseParser.OnCallBackListener() {
				@Override
				public void OnCallBack(String aUrl) {
					// Same view choice as PlayHD, made when the resolved URL arrives.
					if (!IptvApplication.useVitamio) {
						aVV.setVisibility(View.VISIBLE);
						aVV.setVideoPath(aUrl);
						aVV_S.setVisibility(View.GONE);
					} else
						try {
							aVV_S.setVisibility(View.VISIBLE);
							aVV_S.setVideoPath(aUrl);
							aVV.setVisibility(View.GONE);
							aVV_S.start();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}

				}
			});
			mLetvParser.Parse(letv);
		} else {
			// URLs without "letv" always play on the standard view.
			aVV.setVisibility(View.VISIBLE);
			aVV.setVideoPath(letv);
			aVV_S.setVisibility(View.GONE);
		}
	}

	// 终止播放，释放资源
	public long Stop(VideoView aVV) {
		// Stops the view only if it is playing, but statistics are updated either way.
		if (null != aVV && aVV.isPlaying()) {
			aVV.stopPlayback();
			mIsPlaying = false;
		}
		return refreshStatistics();
	}

	public long Stop(VideoView aVV, com.calnonex.MediaPlayer.VideoView aVV_S) {
		if (null != aVV && aVV.isPlaying()) {
			aVV.stopPlayback();
			mIsPlaying = false;
		}
		// The second view is stopped only in useVitamio mode, and its errors are logged and
		// ignored so the statistics are still counted.
		if (IptvApplication.useVitamio && null != aVV_S) {
			try {
				if (aVV_S.isPlaying()) {
					aVV_S.stop();
					mIsPlaying = false;
				}
			} catch (Exception e) {
				Log.i("xxx", "mpeg error" + e.getMessage());
			}
		}
		return refreshStatistics();
	}

	public boolean mIsPlaying = false;
	public long Statistics = 0;// 总计选看时间（单位秒）包括计费和非计费
	public long StatisticsCurrent = 0;

	public long refreshStatistics() {
		// Adds the whole seconds since the last Play call (integer division by Const.SECOND drops
		// the remainder) and clears the start stamp, so a second Stop without a new Play adds
		// nothing.
		if (mStartTime > 0) {// 如果mStartTime小于0不统计（finish）
			StatisticsCurrent += (System.currentTimeMillis() - mStartTime) / Const.SECOND;
			mStartTime = 0;
		}
		return StatisticsCurrent;
	}
}
