/*
 * Shows a list of channels and keeps them chained to their neighbours. Order sorts the given list
 * in place, so the caller's list changes too. It then links every channel to its neighbours in a
 * ring. getView marks the channel chosen through setCurrent, and shows a one-based number, the
 * name and a favorite icon.
 */
package com.brinoren.iptv.standard.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.R;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ChannelAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;

	private List<LinkEntity> mList;
	private IptvApplication app;

	private LinkEntity mCurrent = null;
	/**
	 * While true, recycled rows are returned without rebinding, so they keep what they last
	 * showed.
	 */
	public boolean isHide = true;

	public ChannelAdapter(Context context, List<LinkEntity> list) {
		mContext = context;
		app = (IptvApplication) mContext.getApplicationContext();
		mInflater = LayoutInflater.from(context);
		mList = list;
		Order();
	}

	/*
	 * Sorts the channels and links them into a circular previous/next chain.
	 */
	public void Order() {
		// With orderByStatistics, higher Statistics values come first, and equal values fall back
		// to name order under the Chinese collator. Otherwise names alone decide the order.
		if (IptvApplication.orderByStatistics) {
			Comparator<LinkEntity> comp = new Comparator<LinkEntity>() {
				@Override
				public int compare(LinkEntity p1, LinkEntity p2) {
					if (p1.Statistics == p2.Statistics) {
						return Collator.getInstance(Locale.CHINESE).compare(
								p1.getDisplayName(), p2.getDisplayName());
					}
					return p1.Statistics > p2.Statistics ? -1 : 1;
				}
			};
			Collections.sort(mList, comp);
		} else {
			Comparator<LinkEntity> comp = new Comparator<LinkEntity>() {
				@Override
				public int compare(LinkEntity p1, LinkEntity p2) {
					return Collator.getInstance(Locale.CHINESE).compare(
							p1.getDisplayName(), p2.getDisplayName());
				}
			};
			Collections.sort(mList, comp);
		}
		// For A, B, C the links become A-B, B-C and C-A in both directions. A single channel is
		// left unlinked because the loop never runs.
		if (mList != null && mList.size() > 0) {
			LinkEntity head = mList.get(0);
			LinkEntity last = null;
			for (int i = 1; i < mList.size(); i++) {
				LinkEntity p = mList.get(i - 1);
				last = mList.get(i);
				last.setPrevious(p);
				p.setNext(last);
			}
			if (last != null) {
				last.setNext(head);
				head.setPrevious(last);
			}
		}
	}

	public LinkEntity getItemById(int id) {
		for (LinkEntity link : mList)
			if (link.getId() == id)
				return link;

		// An unknown id falls back to the first channel, or to null when the list is empty.
		return mList != null && mList.size() > 0 ? mList.get(0) : null;
	}

	@Override
	public int getCount() {
		return mList != null ? mList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
				
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.channel_listitem, null);
			holder.favorite = (ImageView) convertView
					.findViewById(R.id.cl_item_favorite);
			holder.index = (TextView) convertView.findViewById(R.id.cl_item_index);
			holder.name = (TextView) convertView.findViewById(R.id.cl_item_name);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			if (isHide) {
				return convertView;
			}
		}
		LinkEntity column = mList.get(position);
		
		if (column == mCurrent)
			convertView.setBackgroundResource(R.drawable.catagory_current);
		else
			convertView.setBackgroundResource(0);
		
		// One-based, e.g. position 0 shows "1 ".
		holder.index.setText((position + 1) + " ");
		holder.name.setText(column.getDisplayName());
		holder.favorite.setVisibility(column.mIsFavorite ? View.VISIBLE
				: View.GONE);

		return convertView;
	}

	public LinkEntity setCurrent(int position) {
		// An out-of-range position leaves the current channel unchanged and returns it.
		if (position >= 0 && position < mList.size()) {
			mCurrent = mList.get(position);
			notifyDataSetChanged();
		}
		return mCurrent;
	}

	public int indexOf(LinkEntity entity) {
		return mList.indexOf(entity);
	}

	class ViewHolder {
		TextView index;
		TextView name;
		ImageView favorite;
	}
}
