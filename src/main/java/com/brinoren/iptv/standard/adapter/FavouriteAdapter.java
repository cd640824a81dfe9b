/*
 * Adapts the link list of a favourites category to a channel list view, numbering the rows from 1
 * and marking favourites with an icon. Add appends straight to the category's list, so the list
 * only shows the new link after the adapter's notifyDataSetChanged is called.
 */
package com.brinoren.iptv.standard.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinoren.iptv.standard.R;

public class FavouriteAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private CategoryEntity mFavorite;
	private SharedPreferences mPreferences;
	private LinkEntity mCurrent = null;

	public FavouriteAdapter(Context aContext, CategoryEntity aFavorite) {
		mInflater = LayoutInflater.from(aContext);
		mFavorite = aFavorite;
	}

	public void Add(LinkEntity aLink){
		mFavorite.getLinkList().add(aLink);
	}
	
	/**
	 * Opens the "favorite" preferences file on first use and caches it; an empty or missing stored
	 * value comes back as null.
	 */
	private String LoadFavoritChannels(Context aContext) {
		if (mPreferences == null) {
			mPreferences = aContext.getSharedPreferences("favorite", Context.MODE_PRIVATE);
		}
		String sRet = mPreferences.getString("favorite", "");
		if (sRet.equals("")) {
			sRet = null;
		}
		return sRet;
	}
	@Override
	public int getCount() {
		// A null category gives zero rows, so the list never asks getItem or getView for a row.
		return (null != mFavorite) ? mFavorite.getLinkList().size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mFavorite.getLinkList().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row keeps its child views in its tag, so findViewById runs only when a row is
		// first inflated.
		if (null == convertView) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.channel_listitem, null);
			holder.favorite = (ImageView) convertView.findViewById(R.id.cl_item_favorite);
			holder.name = (TextView) convertView.findViewById(R.id.cl_item_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		LinkEntity le = mFavorite.getLinkList().get(position);
		// The highlighted row is chosen by reference comparison; the else branch clears the
		// background because a recycled view may still carry the highlight from another row.
		if(mCurrent == le){
			convertView.setBackgroundResource(R.drawable.catagory_current);
		}else{
			convertView.setBackgroundResource(0);
		}
		// Row numbers start at 1: position 0 shows as "1 " followed by the name.
		holder.name.setText((position + 1) + " " + le.getDisplayName());
		holder.favorite.setVisibility(le.mIsFavorite ? View.VISIBLE : View.GONE);
		return convertView;
	}

	class ViewHolder {
		ImageView favorite;
		TextView name;
	}

}
