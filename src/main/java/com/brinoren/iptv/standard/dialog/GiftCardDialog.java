/*
 * Offers the user a gift card from a server-supplied list and reports the choice back through
 * OnGiftCardListener. Callers pass the JSON list to Show, which fills mList with card number to
 * card type before calling show(), so onCreate can list the card types. Use runs GiftCardUse,
 * which posts one card number to the CMS gift card API off the main thread. On a result of 0, only
 * Quit stays visible. Skip reports action 1 and Quit reports action 0 to the listener before
 * dismissing.
 */
package com.brinoren.iptv.standard.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.net.NetHelper;
import com.brinoren.iptv.standard.subscription.UserInfo;
import com.brinoren.iptv.standard.utils.Const;
import com.brinoren.iptv.standard.view.BaseDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftCardDialog extends BaseDialog  {
	private ListView mListView;
	private Button mUse;
	private Button mSkip;
	private Button mQuit;
    private TextView mResult;
    private TextView mInfo;
    /**
     * Maps card number to card type; a repeated card number keeps the type of its last entry.
     */
    private Map<String, String> mList;
    private IptvApplication app;

	public void setOnGiftCardUseListener( OnGiftCardListener l ){
		onGiftCardListener = l;
	}
    private GiftCardDialog.OnGiftCardListener onGiftCardListener;
	public GiftCardDialog(Context context) {
		super(context);
	}
	public void Show(String jsonGiftCardList){
		mList = new HashMap<String, String>();
		try {
			JSONArray array = new JSONArray(jsonGiftCardList);
			// A parse error stops the loop but keeps the cards already added, and the dialog is
			// still shown.
			for( int i=0; i<array.length(); ++i ){
				JSONObject obj = (JSONObject) array.opt(i);
				mList.put(obj.getString("cardNO"), obj.getString("type"));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		show();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.giftcard_dialog);
		app = (IptvApplication) mContext.getApplicationContext();

		setWidth();
		setTitle(R.string.title_warning);
		mInfo = (TextView)findViewById(R.id.giftcard_info);
		mResult = (TextView)findViewById(R.id.giftcard_result);
		mListView = (ListView)findViewById(R.id.giftcard_list);
		mUse = (Button)findViewById(R.id.giftcard_btn_yes);
		mSkip = (Button)findViewById(R.id.giftcard_btn_no);
		mQuit = (Button)findViewById(R.id.giftcard_btn_quit);
		// Relies on mList having been filled by Show. The rows show card types, not card numbers,
		// in the map's iteration order.
		mListView.setAdapter(new ArrayAdapter(mContext, R.layout.giftcard_listitem, R.id.giftcard_name, mList.values().toArray() ));
		mUse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The card used is the map's first key. HashMap order is not insertion order, so
				// it need not be the first card in the JSON.
				String[] keys = mList.keySet().toArray(new String[0]);
				// Nothing parsed, so there is no card to use.
				if( keys.length == 0 )
					return;
				String keyfirst = keys[0];
				new GiftCardUse().execute(keyfirst);
			}
		});
		mSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 if( onGiftCardListener != null )
					 onGiftCardListener.OnGiftCard(1,"");
				 dismiss();
			}
		});
		mQuit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 if( onGiftCardListener != null )
					 onGiftCardListener.OnGiftCard(0,"");
				 dismiss();
			}
		});
		// Focus starts on Skip.
		mSkip.requestFocusFromTouch();
	}
	public boolean hasGiftCard(){
		// Returns false before Show has run, or when no card was parsed.
		return ((mList != null) && (mList.size()>0));
	}
	public interface OnGiftCardListener{
		 public void OnGiftCard(int actionID, String value);
	}
	public class GiftCardUse extends AsyncTask<String, Void, String>{
		@Override
		public String doInBackground(String... params) {
			String url = app.CMS_Server + Const.api_CMS_GiftCard;
			JSONObject o = new JSONObject();
			try {
				o.put("qyyjid", UserInfo.getQID());
				o.put("qyyjpwd", UserInfo.getQPWD());
				o.put("cardNO", params[0]);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return NetHelper.HttpPost_Json(url,o.toString());
		}

		@Override
		public void onPostExecute(String result) {
			try {
				if( result != null ){
					JSONObject objJson = new JSONObject(result);
					int nResult = objJson.getInt("result");
					String msg = objJson.getString("msg");
					// Success hides Use and Skip so the same card cannot be sent again, leaving
					// only Quit, which reports action 0.
					if( nResult == 0 ){
						mQuit.setVisibility(View.VISIBLE);
						mUse.setVisibility(View.GONE);
						mSkip.setVisibility(View.GONE);
						mResult.setTextColor(Color.GREEN);
					}else{
						mResult.setTextColor(Color.RED);
					}
					mResult.setText(msg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
