/*
 * Shows announcements as a list of keys beside a WebView that loads the page for the chosen key.
 * On create it loads a local loading page. If the application holds announcement keys, it asks
 * CMSSysCodeList for their URLs, and the reply fills mList in key order and opens the last entry.
 * Choosing an entry, by click or by that reply, loads its URL, stores the time under its key in
 * the "announcement" preferences and redraws the list, where keys with no record get a red marker.
 * The page can close the activity through the obj_announcement bridge.
 */
package com.brinoren.iptv.standard.h5;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brinoren.iptv.standard.CMSSysCodeList;
import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.subscription.UserInfo;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Announcement_h5 extends Activity {
	
	private IptvApplication app = null;
	private SharedPreferences sp = null;
	private WebView webView = null;
	private ListView listView = null;
	
	/**
	 * URLs in the same order as app.AnnouncementKeys, so index i here is the page for key i. It
	 * stays null until the CMS reply arrives, so clicks before then load nothing.
	 */
	private List<String> mList;
	
	private AnnouncementAdapter mAnnouncementAdapter = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.announcement_h5);
		
		this.app = (IptvApplication) getApplication();
		
		webView = (WebView) findViewById(R.id.announcement_webview);
		listView = (ListView) findViewById(R.id.announcement_list);
		
		WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
		
        // Universal file access exists only from API 16 (JELLY_BEAN), so older devices skip the
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        	webSettings.setAllowUniversalAccessFromFileURLs(true);
        }

        webView.addJavascriptInterface(new InJavaScriptLocal(), "obj_announcement");
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });
        
        webView.loadUrl("file:///android_asset/announcement_loading.html");
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ItemSelected(position);
			}	
        });
        
        // With no keys there is no adapter and no CMS request, so the list stays empty and the
        // loading page remains.
        if(app.AnnouncementKeys != null) {
        	mAnnouncementAdapter = new AnnouncementAdapter();
			listView.setAdapter(mAnnouncementAdapter);
			
			sendCMSSysCodeList(app.AnnouncementKeys);
        }
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		sp = null;
		mList = null;
		
		super.onDestroy();
		
        if (webView != null) {
        	webView.removeAllViews();
        	webView.destroy();
        }
        
        webView = null;
        
        // Replaces the layout with a blank view so the destroyed WebView is no longer in the
        // activity's view hierarchy.
        setContentView(new View(this));
	}

    final class InJavaScriptLocal {       
        public void quit() {
        	Announcement_h5.this.finish();
        }
    }

    // 系统公告=系统通知
	public void sendCMSSysCodeList(final String[] mAnnouncements) {
        CMSSysCodeList sysCode = new CMSSysCodeList();
        sysCode.execute(mAnnouncements);
		sysCode.setOnSystemInfoListener(new CMSSysCodeList.OnSystemInfoListener(){
			@Override
			public void OnSystemInfo(String recvBuf) {

				mList = new LinkedList<String>();
				
				try {
					JSONObject mJSONObject = new JSONObject(recvBuf);
					
					int result = mJSONObject.getInt("result");
					if(result == 0) {
						JSONObject tmp = (JSONObject)mJSONObject.get("data");
						
						for(int i = 0; i < mAnnouncements.length; i ++) {
							String mAnnouncement = mAnnouncements[i];
							
							if(tmp.has(mAnnouncement)) {
								String url = (String) (tmp.getJSONArray(mAnnouncement)).get(0);
								
								// The random parameter makes each request URL differ, and the
								// language and account id are passed to the page.
								url = url + "?lang=" + IptvApplication.Language + "&qyid="+ UserInfo.getQID() + "&random=" + Math.random();
								
								mList.add(url);
							} else {
								// Keeps the URL list in step with the keys.
								mList.add("");
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				if(mList.size() == 0) {
					mList.add("");
				}
				
				// Opens the last entry; the placeholder above keeps the list non-empty, so the
				// index is at least 0.
				ItemSelected(mList.size() - 1);
			}
		});
	}
	
	private void ItemSelected(int position) {
		// Ignores positions outside mList, and calls made after onDestroy has cleared the WebView
		// or the list.
		if(webView != null && mList != null && position >= 0 && position < mList.size()) {
			webView.loadUrl(mList.get(position));
			// Position indexes both mList and AnnouncementKeys, which relies on the reply loop
			// adding one entry per key.
			writeAnnouncementLog(app.AnnouncementKeys[position]);
			mAnnouncementAdapter.notifyDataSetInvalidated();
		}
	}
	
	private void writeAnnouncementLog(String key) {
    	if(sp == null) {
        	sp = getSharedPreferences("announcement", MODE_PRIVATE);
    	}

		sp.edit().putString(key, "" + System.currentTimeMillis()).commit();
	}
	
	/**
	 * Only presence matters; the stored timestamp is never read in this class.
	 */
	private boolean checkAnnouncementLog(String key) {
    	if(sp == null) {
        	sp = getSharedPreferences("announcement", MODE_PRIVATE);
    	}
    	
		return sp.contains(key);
	}
    
    public class AnnouncementAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		
		public AnnouncementAdapter() {
			mInflater = LayoutInflater.from(app);
		}

		@Override
		public int getCount() {
			return app.AnnouncementKeys != null ? app.AnnouncementKeys.length : 0;
		}

		@Override
		public Object getItem(int position) {
			return app.AnnouncementKeys[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			
			if (convertView == null) {
				holder = new ViewHolder();
				
				convertView = mInflater.inflate(R.layout.announcement_listitem, null);
				holder.name = (TextView) convertView.findViewById(R.id.text_title);
				holder.isNew = (ImageView) convertView.findViewById(R.id.image_new);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Keys never opened have no record and show a red marker; notifyDataSetInvalidated
			// after each selection redraws the rows so the marker clears.
			if(!checkAnnouncementLog(app.AnnouncementKeys[position])) {
				holder.isNew.setBackgroundColor(Color.RED);
			} else {
				holder.isNew.setBackgroundColor(Color.TRANSPARENT);
			}

			holder.name.setText(app.AnnouncementKeys[position]);
			
			return convertView;
		}

		class ViewHolder {
			TextView name;
			ImageView isNew;
		}
	}
}
