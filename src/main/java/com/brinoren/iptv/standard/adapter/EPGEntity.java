/*
 * Holds one programme-guide entry, builds entries from JSON into a forward-linked day schedule,
 * and shows each entry as a non-clickable list row. Entries have to be created in time order, each
 * passing the previous one, because a new entry closes the previous entry by copying its own start
 * as that entry's end. The last entry of the day keeps the 23:59 end. Times are kept both as a
 * date-plus-time string and as epoch milliseconds from one shared formatter, and getPlayType
 * compares the millisecond pair with the clock.
 */
package com.brinoren.iptv.standard.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.utils.APIHelper;
import com.brinoren.iptv.standard.view.listview.IListElement;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class EPGEntity implements IListElement {

	public final static int EPG_Nothing = 0;
	public final static int EPG_Current = 1;
	public final static int EPG_PlayBack = 2;
	public int mIndex;// 自定义下标

	// 从0:00 - 24:00 及后一天0:00 按此排序
	public String DisplayTime;// 节目播放的时间（目前用于显示）
	public String Name;// 节目名称
	public String ID;// 媒体ID
	public String sStartTime;// 节目的开始时间，格式 yyyy-MM-ddHH:mm
	public Long lStartTime;
	public String sEndTime;// 节目的结束时间，格式 yyyy-MM-ddHH:mm
	public Long lEndTime;
	public EPGEntity mNext; // 指向下一个EPG
	/**
	 * The pattern has no separator between date and time, so the date and a time such as "20:30"
	 * are concatenated directly before parsing; parsing uses the default time zone.
	 */
	private static SimpleDateFormat sdf_time_long = new SimpleDateFormat("yyyy-MM-ddHH:mm");// 默认格式

	public String getContent() {

		return DisplayTime + " " + Name;
	}

	/**
	 * @param aDate
	 *            yyyy-MM-dd
	 */
	public EPGEntity(Context aContext, String aDate) {
		// Placeholder covering the whole given day, from 00:00 to 23:59, labelled with a localized
		// string.
		Name = aContext.getString(R.string.epg_continue);
		DisplayTime = "00:00";
		sStartTime = aDate + DisplayTime;
		lStartTime = getTimeStamp(sStartTime);
		sEndTime = aDate + "23:59";
		lEndTime = getTimeStamp(sEndTime);
	}

	public EPGEntity(JSONObject jo, EPGEntity aEntity) {
		this.Name = APIHelper.getJsonStringSafely(jo, "name");
		this.DisplayTime = APIHelper.getJsonStringSafely(jo, "epgtime");
		String Date = APIHelper.getJsonStringSafely(jo, "date");
		this.sStartTime = Date + DisplayTime;// 格式 yyyy-MM-ddHH:mm
		lStartTime = getTimeStamp(sStartTime);
		// Closes the previous entry at this start: a 20:00 entry followed by a 21:30 entry gets
		// 21:30 as its end.
		if (null != aEntity) {
			aEntity.mNext = this;
			aEntity.sEndTime = sStartTime;
			aEntity.lEndTime = lStartTime;
		}
		// 初始end时间是23:59 后面会被更新
		this.sEndTime = Date + "23:59";
		lEndTime = getTimeStamp(sEndTime);
	}

	public int getPlayType() {
		int nRet = EPG_PlayBack;
		long currentTime = System.currentTimeMillis();// 获取当前时间
		// With start 20:00 and end 21:00, a clock of 20:30 gives EPG_Current, 21:10 gives
		// EPG_PlayBack and 19:00 gives EPG_Nothing; because the comparisons are strict, exactly
		// 20:00 or exactly 21:00 also gives EPG_Nothing.
		if (lStartTime < currentTime && currentTime < lEndTime) {
			nRet = EPG_Current;
		} else if (lEndTime < currentTime) {
			nRet = EPG_PlayBack;
		} else {
			nRet = EPG_Nothing;
		}
		return nRet;
	}

	public String getStartTime() {
		return sStartTime;
	}

	public String getEndTime() {
		return sEndTime;
	}

	public long getLongStartTime() {
		return lStartTime;
	}

	public long getLongEndTime() {
		return lEndTime;
	}

	/**
	 * Returns 0 when the string does not parse, and getPlayType then treats that time as long
	 * past.
	 */
	public static Long getTimeStamp(String sTime) {
		Long lRet = 0l;
		try {
			Date d = sdf_time_long.parse(sTime);
			lRet = d.getTime();
		} catch (ParseException e) {
		}
		return lRet;
	}

	@Override
	public int getLayoutId() {
		return R.layout.epg_listitem;
	}

	@Override
	public View getViewForListElement(LayoutInflater aInflater, Context aContext, View aConvertView) {
		LinearLayout epg = (LinearLayout) aInflater.inflate(getLayoutId(), null);
		TextView tv = (TextView) epg.findViewById(R.id.epgitem);
		tv.setText(getContent());
		return epg;
	}

	@Override
	public boolean isClickable() {
		return false;// 暂时不可点击
	}
}
