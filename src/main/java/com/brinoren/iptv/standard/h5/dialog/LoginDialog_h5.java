/*
 * Dialog showing the local login page in a WebView, sized by setWidth, which receives the current
 * user's account data once the page finishes loading.
 */
package com.brinoren.iptv.standard.h5.dialog;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.subscription.UserInfo;
import com.brinoren.iptv.standard.view.BaseDialog;

import org.json.JSONObject;

public class LoginDialog_h5 extends BaseDialog {
	private IptvApplication app;
    private WebView mWebView = null;
   
    public LoginDialog_h5(Context context) {
    	super(context);
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.single_h5);
		
        // Read before the page loads, because onPageFinished uses app.isRetail.
        app = (IptvApplication) mContext.getApplicationContext();
		setWidth();
		
		mWebView = (WebView) findViewById(R.id.webview_h5);
        
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface(new InJavaScriptLocal(), "obj_login");
        mWebView.setWebViewClient(new WebViewClient() {
 
            @Override
            public void onPageFinished(WebView view, String url) {
            	// Same setUserInfo call as the account dialog: the four strings are quoted and
            	// escaped by JSONObject.quote, and the flags are inserted unquoted.
            	mWebView.loadUrl("javascript:setUserInfo(" + JSONObject.quote(UserInfo.getQID()) + ", " + JSONObject.quote(UserInfo.getSN()) + ", " + JSONObject.quote(UserInfo.getQPWD()) + ", " + JSONObject.quote(UserInfo.mProductInfo.getContractInfo()) + ", " + UserInfo.hasSimNo + ", " + UserInfo.hasEmail + ", "+ UserInfo.hasWeixin +", " + app.isRetail + ")");
            }
        });
        
        mWebView.loadUrl("file:///android_asset/login.html");
	}

    /**
     * Registered with the page under the name obj_login.
     */
    final class InJavaScriptLocal {
    	
        public void Login() {
    		
        }
    }
}
