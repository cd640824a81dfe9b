/*
 * Shows the user's credit points and lets them spend a fixed 6 points through a server exchange.
 * onCreate binds the views, fills the rule text with the user ID and calls refresh. refresh writes
 * the balance and enables the use button only when at least 6 points remain. Pressing use disables
 * the button and runs ScoreExchange, which posts the request off the main thread. On a result of 0
 * it lowers the cached credit by 6 and calls refresh again. Tapping the rule header or the
 * how-to-use header shows or hides its detail text.
 */
package com.brinoren.iptv.standard.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.net.NetHelper;
import com.brinoren.iptv.standard.subscription.UserInfo;
import com.brinoren.iptv.standard.utils.Const;
import com.brinoren.iptv.standard.view.BaseDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditDialog extends BaseDialog  {
	private TextView mRuleShort;
    private TextView mRule;
    private TextView mHowToUseShort;
    private TextView mHowToUse;
    private TextView mNote;
    private TextView mResult;
    private Button mUse;
    private Button mQuit;
    
	
	public CreditDialog(Context context) {
		super(context);
	}
	private IptvApplication app;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credit_dialog);
		setWidth();
		setTitle(mContext.getString(R.string.title_warning));

		app = (IptvApplication) mContext.getApplicationContext();
		
		mRuleShort = (TextView)findViewById(R.id.credit_rule_short);
		mRule = (TextView)findViewById(R.id.credit_rule);
		mHowToUseShort = (TextView)findViewById(R.id.credit_howtouse_short);
		mHowToUse = (TextView)findViewById(R.id.credit_howtouse);
		mNote = (TextView)findViewById(R.id.credit_userinfo);
		mResult = (TextView)findViewById(R.id.credit_result);
		mUse = (Button)findViewById(R.id.credit_btn_use);
		mQuit = (Button)findViewById(R.id.credit_btn_quit);
		// The rule text is set only once here, while the balance text is rebuilt on every refresh
		// call.
		mRule.setText(String.format(mContext.getString(R.string.credit_rule), UserInfo.getQID()));
		refresh();
		mRuleShort.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mRule.setVisibility( mRule.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
		mHowToUseShort.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mHowToUse.setVisibility( mHowToUse.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
		mUse.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mUse.setEnabled(false);
				// The button stays disabled until onPostExecute, so a second tap cannot start
				// another request while one is pending. The 6 passed here reaches the server as
				// exchangeScore.
				new ScoreExchange().execute(6);
			}
		});

		mQuit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Focus starts on Quit rather than Use.
		mQuit.requestFocusFromTouch();
	}
    private void refresh(){
    	int points = UserInfo.getCredit();
    	mNote.setText(String.format(mContext.getString(R.string.credit_balance), UserInfo.getQID(),points ));
    	// Example: 10 points shows 4 left after use and enables Use; 5 points shows the shortage
    	// note and disables it.
    	if( points >= 6 ){
    		mNote.append("\n" + String.format(mContext.getString(R.string.credit_balance_canuse), points - 6 ));
    		mUse.setEnabled(true);
    	}else{
    		mNote.append("\n" + mContext.getString(R.string.credit_balance_less));
    		mUse.setEnabled(false);
    	}
    }
	public class ScoreExchange extends AsyncTask<Integer, Void, String>{

		@Override
		public String doInBackground(Integer... params) {
			String url = app.CMS_Server + Const.api_Score_Exchange;
			JSONObject o = new JSONObject();
			try {
				o.put("qyyjid", UserInfo.getQID());
				o.put("qyyjpwd", UserInfo.getQPWD());
				o.put("exchangeScore", params[0]);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return NetHelper.HttpPost_Json(url,o.toString());
		}
		@Override
		public void onPostExecute(String result) {
			// The button is re-enabled first, so a failed or unparsable reply leaves it usable. On
			// success, the refresh below may disable it again when the new balance is under 6.
			mUse.setEnabled(true);
			try {
				// A null reply shows no message; only the button state changes.
				if( result != null ){
					JSONObject objJson = new JSONObject(result);
					int nResult = objJson.getInt("result");
					String msg = objJson.getString("msg");
					if( nResult == 0 ){
						// The locally cached balance is lowered by the same 6 that was sent,
						// rather than being read back from the server.
						UserInfo.setCredit( UserInfo.getCredit() - 6 );
						refresh();
						mResult.setTextColor(Color.GREEN);
					}else{
						mResult.setTextColor(Color.RED);
					}
					mResult.setVisibility(View.VISIBLE);
					mResult.setText(msg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
