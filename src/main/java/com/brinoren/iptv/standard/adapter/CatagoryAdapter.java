/*
 * Builds the category list shown beside the channels from a server JSON object, and fills each
 * category with its channels. Categories come from the pipe-separated "tag" string. An All entry
 * comes first, and a Favorite entry comes second or last according to app.display_favouriteUp.
 * Each channel from "tvlist" is kept once by id and goes into All. It also joins every category
 * whose name it carries as a tag, and goes into Favorite when its id is among the comma-separated
 * ids saved in the "favorite" preferences. getView highlights the entry chosen through setCurrent.
 */
package com.brinoren.iptv.standard.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.R;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatagoryAdapter extends BaseAdapter {

	private LayoutInflater mInflater;

	private List<CategoryEntity> mList;
	private IptvApplication app;

	private CategoryEntity mAll;
	private CategoryEntity mFavorite;
	private CategoryEntity mDefault;

	private CategoryEntity mCurrent;
	private SharedPreferences mPreferences;

	/**
	 * A JSONException stops filling at that point. Entries already added stay, and Favorite is
	 * still appended when it belongs last.
	 */
	public CatagoryAdapter(IptvApplication app, Context context, JSONObject jsonObject) {
		this.app = app;
		mInflater = LayoutInflater.from(context);

		mAll = new CategoryEntity(context.getString(R.string.catagory_all));
		mFavorite = new CategoryEntity(context.getString(R.string.catagory_favourite));
		mList = new LinkedList<CategoryEntity>();
		mList.add(mAll);
		if (app.display_favouriteUp)
			mList.add(mFavorite);
		try {
			String tags = jsonObject.getString("tag");
			String[] s = tags.split("\\|");
			for (int i = 0; i < s.length; i++) {
				CategoryEntity e = new CategoryEntity(s[i]);
				// When app.display_Free is false, the tag whose name matches catagory_free is
				// dropped.
				if (!(app.display_Free == false & e.getDisplayName()
						.equals(context.getString(R.string.catagory_free)))) {
					// Names are compared with every entry so far, including All and Favorite, so a
					// tag equal to either of them is skipped.
					boolean dulp = false;
					for (CategoryEntity ce : mList) {
						if (ce.getDisplayName().equals(e.getDisplayName())) {
							dulp = true;
							break;
						}
					}
					if (!dulp) {
						mList.add(e);
						// Every tag added is flagged default, so mDefault ends up as the last one
						// added. With no tags it stays null.
						e.setDefault(true);
						mDefault = e;
					}
				}
			}

			JSONArray tvlist = jsonObject.getJSONArray("tvlist");
			List<LinkEntity> listAllChannels = new LinkedList<LinkEntity>();
			List<LinkEntity> listFavoriteChannels = new LinkedList<LinkEntity>();
			String sFavoriteChannels = LoadFavoritChannels(context);
			String[] sFavoriteChannelArr = sFavoriteChannels.split(",");
			List<String> listFC = Arrays.asList(sFavoriteChannelArr);
			for (int i = 0; i < tvlist.length(); ++i) {
				LinkEntity link = new LinkEntity((JSONObject) tvlist.get(i));

				boolean dulp = false;
				for (LinkEntity lk : listAllChannels) {
					if (lk.getId() == link.getId()) {
						dulp = true;
						break;
					}
				}
				if (!dulp) {
					// When app.display_Free is false, only channels for which isFYHD is true are
					// kept.
					if (!(app.display_Free == false & !link.isFYHD())) {
						listAllChannels.add(link);
						// This loop also reaches All and Favorite when they are already in mList,
						// but their lists are replaced right after the loop.
						for (CategoryEntity e : mList) {
							if (link.ContainsTag(e.getDisplayName()))
								e.getLinkList().add(link);
						}
						// Ids are matched as text, e.g. a saved "12,40" marks channels 12 and 40.
						// An empty saved string splits into one empty id and marks none.
						if (listFC.contains(link.getId() + "")) {
							link.mIsFavorite = true;
							listFavoriteChannels.add(link);
						}
					}
				}
			}
			mAll.setLinkList(listAllChannels);
			mFavorite.setLinkList(listFavoriteChannels);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (!app.display_favouriteUp)
			mList.add(mFavorite);

	}

	private String LoadFavoritChannels(Context context) {
		// The preferences are opened once and then cached.
		if (mPreferences == null)
			mPreferences = context.getSharedPreferences("favorite",
					context.MODE_PRIVATE);
		String fav = mPreferences.getString("favorite", "");
		if (fav.equals("")) {
			fav = "";
		}

		return fav;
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
			convertView = mInflater.inflate(R.layout.catagory_listitem, null);
			holder.name = (TextView) convertView.findViewById(R.id.channelList_catagory_text);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		CategoryEntity column = mList.get(position);
		// Compared by identity, so only the object set through setCurrent is highlighted.
		if (column == mCurrent)
			holder.name.setBackgroundResource(R.drawable.catagory_current);
		else
			holder.name.setBackgroundResource(0);
		holder.name.setText(column.getDisplayName());

		return convertView;
	}

	/**
	 * An entry whose isCatagory is false is not selected. The previous current entry, possibly
	 * null, is returned instead.
	 */
	public CategoryEntity setCurrent(int position) {
		CategoryEntity e = mList.get(position);
		if (e.isCatagory()) {
			mCurrent = e;
			notifyDataSetChanged();
		}
		return mCurrent;
	}

	public boolean isAll(CategoryEntity name) {
		return mAll == name;
	}

	public boolean isFavorite(CategoryEntity name) {
		return mFavorite == name;
	}

	/**
	 * Changes only the reference used by isAll and getAll. The entry already in mList stays as it
	 * is.
	 */
	public void setAll(CategoryEntity name) {
		mAll = name;
		return;
	}
	public CategoryEntity getAll() {
		return mAll;
	}

	public CategoryEntity getFavorite() {
		return mFavorite;
	}
	public CategoryEntity getDefault() {
		return mDefault;
	}

	/**
	 * Unknown names fall back to All.
	 */
	public CategoryEntity getByName(String name) {
		for (CategoryEntity e : mList) {
			if (e.getDisplayName().equals(name))
				return e;
		}
		return mAll;
	}

	class ViewHolder {
		TextView name;
	}
}
