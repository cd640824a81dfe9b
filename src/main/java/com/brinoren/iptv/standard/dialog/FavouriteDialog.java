/*
 * Shows a favourites list backed by an adapter the caller passes in, together with the channel
 * entry the dialog acts on. The favourite add button flags that entry as a favourite, appends it
 * to the shared adapter and tells the list to rebuild, so the new entry appears at once. Quit
 * dismisses the dialog. The adapter and the entry are the caller's own objects, so every change
 * made here stays visible to the caller after the dialog closes.
 */
package com.brinoren.iptv.standard.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.adapter.FavouriteAdapter;
import com.brinoren.iptv.standard.adapter.LinkEntity;
import com.brinoren.iptv.standard.view.BaseDialog;

public class FavouriteDialog extends BaseDialog {
	/**
	 * Shared with the caller, so additions made here are visible wherever that adapter is used.
	 */
	FavouriteAdapter mFavouriteAdapter;
    /**
     * The entry the add button acts on. It is flagged in place, so the caller's object changes
     * too.
     */
    LinkEntity mLink;
    
	private TextView mNote;
	private ListView mFavouriteList;
	private ListView mBlackList;
	private ImageButton mFavouriteList_Add;
	private ImageButton mFavouriteList_Remove;
	private ImageButton mBlackList_Add;
	private ImageButton mBlackList_Remove;
    private Button mQuit;
	
	public FavouriteDialog(Context context, FavouriteAdapter favAdapter, LinkEntity link) {
		super(context);
		mFavouriteAdapter = favAdapter;
		mLink = link;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.favourite_dialog);
		setWidth();
		setTitle(mContext.getString(R.string.favourite_title));

		IptvApplication app = (IptvApplication) mContext.getApplicationContext();
		mNote = (TextView) findViewById(R.id.account_note);
		mFavouriteList = (ListView) findViewById(R.id.favourite_list);
		mBlackList = (ListView) findViewById(R.id.blacklist_list);
		mFavouriteList_Add = (ImageButton) findViewById(R.id.favourite_btn_add);
		mFavouriteList_Remove = (ImageButton) findViewById(R.id.favourite_btn_remove);
		mBlackList_Add = (ImageButton) findViewById(R.id.blacklist_btn_add);
		mBlackList_Remove = (ImageButton) findViewById(R.id.blacklist_btn_remove);
	    mQuit = (Button) findViewById(R.id.favourite_btn_quit);
	    
	    mFavouriteList_Add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is set before Add, so the entry is already marked as a favourite when
				// the adapter stores it.
				mLink.mIsFavorite = true;
				mFavouriteAdapter.Add(mLink);
				// Signals the list to rebuild from the adapter so the added entry is drawn.
				mFavouriteAdapter.notifyDataSetInvalidated();
			}
		});
	    
	    mFavouriteList_Remove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		
			}
		});
	    
	    mBlackList_Add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		
			}
		});
	    
	    mBlackList_Remove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		
			}
		});

	    mQuit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	    
	    mFavouriteList.setAdapter(mFavouriteAdapter);
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
}
