/*
 * onCreate sets up the WebView with JavaScript and the bridge before loading, because a bridge
 * added with addJavascriptInterface only reaches pages loaded after it. onDestroy removes the
 * WebView's children and destroys it.
 */
package com.brinoren.iptv.standard.h5;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.subscription.UserInfo;

/**
 * Recharge page (asset alipay.html) for the current qyid; the page's obj_alipay.quit() closes it.
 */
public class Alipay_h5 extends Activity {
	private WebView webView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.single_h5);

		webView = (WebView) findViewById(R.id.webview_h5);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new InJavaScriptLocal(), "obj_alipay");
		// A plain WebViewClient keeps the links the page opens inside this WebView instead of
		// handing them to a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl("file:///android_asset/alipay.html?qyid=" + UserInfo.getQID());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (webView != null) {
			webView.removeAllViews();
			webView.destroy();
		}
		webView = null;
	}

	final class InJavaScriptLocal {
		public void quit() {
			Alipay_h5.this.finish();
		}
	}
}
