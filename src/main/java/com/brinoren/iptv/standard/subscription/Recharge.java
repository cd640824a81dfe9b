/*
 * Full-screen activity that lets the current user top up an account. The card button reveals the
 * card entry layout. The Alipay button is shown only in retail builds and opens an H5 page for the
 * result. The recharge button sends the user id, password, card number and code to the recharge
 * endpoint in the background. The server's reply is shown in the title-bar state text and in a
 * RechargeResultDialog.
 */
package com.brinoren.iptv.standard.subscription;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.dialog.RechargeResultDialog;
import com.brinoren.iptv.standard.h5.Alipay_h5;
import com.brinoren.iptv.standard.net.NetHelper;
import com.brinoren.iptv.standard.utils.Const;

import org.json.JSONException;
import org.json.JSONObject;

public class Recharge extends Activity {
	private IptvApplication app;
	Button mRecharge;
	Button mRechargeByCard;
	Button mRechargeByAlipay;
	Button mQuit;
	TextView mTitle;
	TextView mState; 
	EditText mInput;
	EditText mCode = null;
	LinearLayout mLayout_recharge = null;
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Window features must be requested before any content is set, so this comes ahead of
    	// setContentView.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.recharge);
		
		app = (IptvApplication) this.getApplication();
		mTitle= (TextView) findViewById(R.id.titlebar_title);
		mState= (TextView) findViewById(R.id.titlebar_state);
		mInput= (EditText) findViewById(R.id.rr_input);
		mCode= (EditText) findViewById(R.id.rr_code);
		
		mRechargeByCard  = (Button) findViewById(R.id.recharge_btn_card);
		mRechargeByAlipay  = (Button) findViewById(R.id.recharge_btn_alipay);
		mRecharge  = (Button) findViewById(R.id.recharge_btn_recharge);
		mQuit  = (Button) findViewById(R.id.recharge_btn_quit);
		mLayout_recharge = (LinearLayout) findViewById(R.id.layout_recharge);
		
		if(!IptvApplication.isRetail){
			mRechargeByAlipay.setVisibility(View.GONE);
		}

		mTitle.setText(UserInfo.getQID()+getString(R.string.recharge_title));
		mState.setText(getString(R.string.recharge_txt_uerid)+UserInfo.getQID()+getString(R.string.recharge_txt_way2pay));
		
		mRechargeByCard.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Once the card path is chosen, both choice buttons are hidden and only the entry
				// form remains.
				mLayout_recharge.setVisibility(View.VISIBLE);
				mRechargeByCard.setVisibility(View.GONE);
				mRechargeByAlipay.setVisibility(View.GONE);
			}
		});
		mRechargeByAlipay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//跳转至支付宝充值
				 Intent intent = new Intent();
				 intent.setClass(Recharge.this, Alipay_h5.class);
				 // Opens the Alipay page with request code 1.
				 startActivityForResult(intent,1);
			}
		});
		
		mRecharge.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disabled until onPostExecute re-enables it, so only one request runs at a time.
				// The four arguments must match the order of the placeholders in api_CMS_Recharge.
				mRecharge.setEnabled(false);
				new CMSRecharge().execute(UserInfo.getQID(), UserInfo.getQPWD(), mInput.getText().toString(), mCode.getText().toString());
			}
		});
		
		mQuit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Recharge.this.setResult(RESULT_OK,null);
				Recharge.this.finish();
			}
		});
		
		// When launched for a channel the user may not watch, the default state text is replaced
		// by the channel name and the unauthorized message.
		if (getIntent().getBooleanExtra("Unauthorized", false)) {
			this.mState.setText(getIntent().getStringExtra("ChannelName")+" "+ getString(R.string.ua_msg));
		}
	}
	
	public class CMSRecharge extends AsyncTask<String, Void, String> {

		@Override
		public String doInBackground(String... params) {
			// The cast spreads the four strings as separate format arguments instead of one array
			// argument.
			String url= String.format(IptvApplication.CMS_Server+Const.api_CMS_Recharge, (Object[])params);
			return NetHelper.HttpGet_Uncheck(url);
		}
		
		@Override
		public void onPostExecute(String result) {
			mRecharge.setEnabled(true);
			// A null reply only re-enables the button, and malformed JSON is only logged. In both
			// cases no message or dialog is shown.
			if(result!=null){
				try {
					JSONObject objJson;
					objJson = new JSONObject(result);
					int Result= objJson.getInt("result");
					String Msg= objJson.getString("msg");
					mState.setText(Msg);
					// Clears any icon beside the state text so only the server message shows.
					mState.setCompoundDrawables(null, null, null, null);
					new RechargeResultDialog(Recharge.this, Result, Msg).show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	}
}
