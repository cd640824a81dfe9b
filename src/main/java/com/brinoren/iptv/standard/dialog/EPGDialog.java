/*
 * Shows today's program guide in a list backed by an EPGAdapter that the caller supplies. The
 * dialog only binds that adapter in onCreate and closes on Quit, so the caller owns and fills the
 * guide data.
 */
package com.brinoren.iptv.standard.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.adapter.EPGAdapter;
import com.brinoren.iptv.standard.view.BaseDialog;

//Electronic Program Guide
public class EPGDialog extends  BaseDialog  {
	private IptvApplication app;
	private ListView mToday;
	private Button mQuit;
	private EPGAdapter mEPGAdapter;
	public EPGDialog(Context context, EPGAdapter epgAdapter){
		super(context);
		mEPGAdapter = epgAdapter;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.epg_dialog);
		setWidth();
		this.setTitle(R.string.epg_today);
		app = (IptvApplication)mContext.getApplicationContext();
		mToday = (ListView)findViewById(R.id.epg_list_today);
		mQuit = (Button)findViewById(R.id.epg_btn_quit);
		mQuit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// The adapter is attached only after setContentView, because the list view exists only
		// from that point on.
		mToday.setAdapter(mEPGAdapter);
   }
}
