/*
 * Shows a channel's program guide as section headers and program entries. setEPG parses the guide
 * once per channel id and caches it by day offset: 0 for today, -1 for yesterday and 1 for
 * tomorrow. setCurrent rebuilds the shown list from that cache: a today header and today's
 * entries, then a tomorrow header and tomorrow's entries. getCurrentPosition and getCurrentEPG
 * find the first entry whose play type is 1.
 */
package com.brinoren.iptv.standard.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.utils.Const;
import com.brinoren.iptv.standard.view.listview.IListElement;
import com.brinoren.iptv.standard.view.listview.SectionListElement;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EPGAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Mixes SectionListElement headers with EPGEntity rows, and each element builds its own view.
	 */
	private List<IListElement> mCurrentList;
	/**
	 * Maps a channel id to a map from day offset to that day's entries.
	 */
	private HashMap<Integer, HashMap<Integer, List<EPGEntity>>> mData;
	private List<EPGEntity> mToday;
	private List<EPGEntity> mYesterday;
	private List<EPGEntity> mTomorrow;

	public EPGAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mData = new HashMap<Integer, HashMap<Integer, List<EPGEntity>>>();
	}

	public List<IListElement> getList() {
		return mCurrentList;
	}

	public void setEPG(LinkEntity link, String epg) {
		// A channel already cached skips parsing and is only shown again.
		if (!mData.containsKey(link.getId())) {
			mCurrentList = new LinkedList<IListElement>();
			mToday = new LinkedList<EPGEntity>();
			mYesterday = new LinkedList<EPGEntity>();
			mTomorrow = new LinkedList<EPGEntity>();

			try {
				JSONObject _epg = new JSONObject(epg);
				String updatedate = _epg.getString("updatedate");
				JSONObject data = _epg.getJSONObject("data");
				JSONArray today = data.getJSONArray("today");
				JSONArray yesterday = data.getJSONArray("yesterday");
				JSONArray tomorrow = data.getJSONArray("tomorrow");
				Date date = new Date((new Date(System.currentTimeMillis()))
						.getTime());
				// Each day list starts with an entry built from the date text. Every later entry
				// is built with the one before it.
				EPGEntity last = new EPGEntity(mContext,
						dateFormatter.format(System.currentTimeMillis()));
				mToday.add(last);
				for (int i = 0; i < today.length(); i++) {
					last = new EPGEntity((JSONObject) today.opt(i), last);
					mToday.add(last);
				}

				// Yesterday's and tomorrow's dates are now minus or plus Const.ONE_DAY, formatted
				// in the default time zone.
				last = new EPGEntity(mContext,
						dateFormatter.format(System.currentTimeMillis()
								- Const.ONE_DAY));
				mYesterday.add(last);
				for (int i = 0; i < yesterday.length(); i++) {
					last = new EPGEntity((JSONObject) yesterday.opt(i), last);
					mYesterday.add(last);
				}

				last = new EPGEntity(
						mContext,
						dateFormatter.format(System.currentTimeMillis()
								+ Const.ONE_DAY));
				mTomorrow.add(last);
				for (int i = 0; i < tomorrow.length(); i++) {
					last = new EPGEntity((JSONObject) tomorrow.opt(i), last);
					mTomorrow.add(last);
				}

				HashMap<Integer, List<EPGEntity>> item = new HashMap<Integer, List<EPGEntity>>();
				item.put(0, mToday);
				item.put(-1, mYesterday);
				item.put(1, mTomorrow);
				// Reached only when all of the JSON parsed. On a JSONException nothing is cached,
				// setCurrent returns false, and the shown list is the fresh empty one with no
				// change notice.
				mData.put(link.getId(), item);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		setCurrent(link.getId());
	}

	/**
	 * Returns false for a channel with no cached guide and leaves the shown list as it was.
	 */
	public boolean setCurrent(int channel) {
		if (mData.containsKey(channel)) {
			HashMap<Integer, List<EPGEntity>> item = mData.get(channel);
			if (item != null) {
				// The list object is cleared and refilled rather than replaced, so holders of
				// getList see the new content.
				mCurrentList.clear();

				addSectionHeaderItem(mContext.getString(R.string.epg_today));
				// The yesterday list is cached but not shown here.
				mCurrentList.addAll(item.get(0));

				addSectionHeaderItem(mContext.getString(R.string.epg_tomorrow));
				mCurrentList.addAll(item.get(1));

				notifyDataSetChanged();
				return true;
			}
		}
		return false;
	}

	/**
	 * The index counts headers too. With today's header at 0 and its date entry at 1, today's
	 * third program is at 4, provided nothing earlier has play type 1.
	 */
	public int getCurrentPosition() {
		if (mCurrentList != null) {
			for (int i = 0; i < mCurrentList.size(); i++) {
				// the list also holds section headers
				if (mCurrentList.get(i) instanceof EPGEntity) {
					EPGEntity entity = (EPGEntity) mCurrentList.get(i);
					if (entity.getPlayType() == 1)
						return i;
				}
			}
		}
		return -1;
	}

	public EPGEntity getCurrentEPG() {
		if (mCurrentList != null) {
			for (int i = 0; i < mCurrentList.size(); i++) {
				if (mCurrentList.get(i) instanceof EPGEntity) {
					EPGEntity entity = (EPGEntity) mCurrentList.get(i);
					if (entity.getPlayType() == 1)
						return entity;
				}
			}
		}
		return null;
	}

	public void MoveNext() {

	}

	public void MovePrevious() {

	}

	@Override
	public int getCount() {
		return mCurrentList != null ? mCurrentList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mCurrentList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return mCurrentList.get(position).getViewForListElement(mInflater, mContext, convertView);
	}
	
	/**
	 * Field initializers run before the constructor body, so these formatters are ready when
	 * setEPG first runs.
	 */
	private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat sdFormatter = new SimpleDateFormat("yyyy-MM-ddHH:mm");
	public void addSectionHeaderItem(String item) {
		SectionListElement listelement = new SectionListElement();
		listelement.setText(item);
		mCurrentList.add(listelement);
	}
	
	class ViewHolder {
		TextView text;
	}
}
