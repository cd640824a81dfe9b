/*
 * Full-screen dialog showing a local account page, which receives the current user's data once it
 * loads and whose buttons call back through the obj_userinfo bridge. Each bridge method opens
 * another screen (account binding, the credit dialog or recharge) and then dismisses this dialog.
 */
package com.brinoren.iptv.standard.h5.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.dialog.CreditDialog;
import com.brinoren.iptv.standard.subscription.Recharge;
import com.brinoren.iptv.standard.subscription.RegOrRetrieve;
import com.brinoren.iptv.standard.subscription.UserInfo;
import com.brinoren.iptv.standard.view.BaseDialog;

import org.json.JSONObject;

public class AccountDialog_h5 extends BaseDialog {
	private IptvApplication app;
    private WebView mWebView = null;
   
    public AccountDialog_h5(Context context) {
    	super(context);
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.single_h5);
		
        // Must be set before the page loads, since onPageFinished reads app.isRetail.
        app = (IptvApplication) mContext.getApplicationContext();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		mWebView = (WebView) findViewById(R.id.webview_h5);
        
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface(new InJavaScriptLocal(), "obj_userinfo");
        mWebView.setWebViewClient(new WebViewClient() {
 
            @Override
            public void onPageFinished(WebView view, String url) {
            	// Passes the user data into the page's setUserInfo function. JSONObject.quote
            	// wraps and escapes the four string values so they form valid JavaScript string
            	// literals, while the three flags and isRetail are inserted as they are.
            	mWebView.loadUrl("javascript:setUserInfo(" + JSONObject.quote(UserInfo.getQID()) + ", " + JSONObject.quote(UserInfo.getSN()) + ", " + JSONObject.quote(UserInfo.getQPWD()) + ", " + JSONObject.quote(UserInfo.mProductInfo.getContractInfo()) + ", " + UserInfo.hasSimNo + ", " + UserInfo.hasEmail + ", "+ UserInfo.hasWeixin +", " + app.isRetail + ")");
            }
        });
        
        mWebView.loadUrl("file:///android_asset/account_info.html");
	}

    final class InJavaScriptLocal {
    	
        public void BindUser() {
    		Intent intent = new Intent();
			intent.setClass(mContext, RegOrRetrieve.class);
			intent.putExtra("type", 1);
			mContext.startActivity(intent);
			
        	// The new activity is started before dismissing, so the dialog's context is still
        	// usable for startActivity.
        	AccountDialog_h5.this.dismiss();
        }
    	
        public void Credit() {
    		new CreditDialog(mContext).show();
    		
        	AccountDialog_h5.this.dismiss();
        }

        public void Recharge() {
    		Intent intent = new Intent();
			intent.setClass(mContext, Recharge.class);
			mContext.startActivity(intent);
    		
        	AccountDialog_h5.this.dismiss();
        }
    }
}
