package com.brinoren.iptv.standard.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brinoren.iptv.standard.CMSInfoReport;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports the client to the CMS (key security_check) and shows the reply's msg over the player when its result is not
 * 0. Playback is left alone.
 */
public class SecurityCheckView extends TextView {
	/** The server's "foo", set from the DNS config. */
	public static String Foo = "";

	public SecurityCheckView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(String cmsServer, String qid, String hwid, String packageName, int versionCode) {
		setVisibility(GONE);
		CMSInfoReport report = new CMSInfoReport();
		report.setOnReportSentListener(new CMSInfoReport.OnReportSentListener() {
			@Override
			public void OnReportSent(String reply) {
				try {
					JSONObject json = new JSONObject(reply);
					if (json.getInt("result") != 0) {
						setText(json.optString("msg"));
						setVisibility(VISIBLE);
					}
				} catch (JSONException e) {
				}
			}
		});
		report.execute(qid, hwid, "security_check", cmsServer + "," + packageName + "," + versionCode + "," + Foo);
	}
}
