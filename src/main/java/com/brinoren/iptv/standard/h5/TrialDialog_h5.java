/*
 * Shows a trial-card page in a WebView dialog and records the page's choice in the static CardNo.
 * That is the card number passed to Trial through the obj_trial bridge, or null when the page
 * calls Skip. Both calls dismiss the dialog, and CardNo is reset on each create so an earlier
 * answer does not carry over.
 */
package com.brinoren.iptv.standard.h5;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.view.BaseDialog;

public class TrialDialog_h5 extends BaseDialog {
	private IptvApplication app;
    private WebView mWebView = null;
	/**
	 * Static, so the value stays readable after the dialog instance has been dismissed.
	 */
	public static String CardNo = null;
	
	public TrialDialog_h5(Context context) {
		super(context);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.single_h5);
		setWidth();
		setTitle(R.string.trial_card_use);
		
		CardNo = null;

        mWebView = (WebView) findViewById(R.id.webview_h5);
        
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface(new InJavaScriptLocal(), "obj_trial");
        mWebView.setWebViewClient(new WebViewClient() {
 
            @Override
            public void onPageFinished(WebView view, String url) {
            	
            }
        });
        
        mWebView.loadUrl("file:///android_asset/trial_card.html");
	}

	@Override
	protected void onStop() {
		super.onStop();

        // The WebView is destroyed on each stop, so the page's state does not survive the dialog
        // closing.
        if (mWebView != null) {
        	mWebView.removeAllViews();
        	mWebView.destroy();
        }
        
        mWebView = null;
	}
	
    final class InJavaScriptLocal {
        
        public void Trial(String cardno) {
    		CardNo = cardno;
    		TrialDialog_h5.this.dismiss();
        }
    	
        public void Skip() {
    		TrialDialog_h5.this.CardNo = null;
    		TrialDialog_h5.this.dismiss();
        }
    }
}
