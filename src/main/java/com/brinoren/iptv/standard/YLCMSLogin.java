/*
 * Runs a two-step login against the server named by app.HD_Server on AsyncTask threads, and
 * reports progress, success and failure through optional listeners. login starts DoLogin, whose
 * reply supplies the session cookie and a key kept in mPWDkey. Only a result of "3" goes on to
 * DoLogin2, which hashes that key with the stored password. DoLogin2 stores the play key, may
 * replace the stored password, and then calls the prepared listener with an empty string. Failures
 * go to the error listener with the step's rating (35 or 45) as the what code.
 */
package com.brinoren.iptv.standard;

import android.os.AsyncTask;

import com.brinoren.iptv.standard.net.NetHelper;
import com.brinoren.iptv.standard.security.MD5;
import com.brinoren.iptv.standard.security.TripleDES2;
import com.brinoren.iptv.standard.subscription.UserInfo;
import com.brinoren.iptv.standard.utils.Const;

import org.json.JSONException;
import org.json.JSONObject;

public class YLCMSLogin {	
	IptvApplication app = null;
	/**
	 * Key from the first reply. DoLogin2 reads it for both the password hash and the mpwd
	 * decryption, so DoLogin must have set it first.
	 */
	private String mPWDkey = null;

	private ICMSLogin.OnPreparedListener mOnPreparedListener;
	private ICMSLogin.OnErrorListener mOnErrorListener;
	private ICMSLogin.OnInfoListener mOnInfoListener;

	public void setOnPreparedListener(ICMSLogin.OnPreparedListener listener) {
		mOnPreparedListener = listener;
	}

	public void setOnErrorListener(ICMSLogin.OnErrorListener listener) {
		mOnErrorListener = listener;
	}

	public void setOnInfoListener(ICMSLogin.OnInfoListener listener) {
		mOnInfoListener = listener;
	}

	/**
	 * Passes true, so DoLogin keeps the serial number UserInfo already holds.
	 */
	public void login(IptvApplication app) {
		this.app = app;
		new DoLogin().execute((Boolean) true);
	}

	/**
	 * Progress goes out as info "setRating" with 1 and the step value (30, 35, 40 or 45). Calls
	 * made from doInBackground reach the listener on the worker thread.
	 */
	private void setRating(int rating) {
		if (mOnInfoListener != null) {
			mOnInfoListener.onInfo("setRating", 1, rating);
		}
	}

	private void OnPrepared(String shifturl) {
		if (mOnPreparedListener != null) {
			mOnPreparedListener.onPrepared(shifturl);
		}
	}

	/**
	 * Forwards to onError, and every failure path in this class goes through here.
	 */
	private void ErrorAndReport(String msg, int what, int extra) {
		onError(msg, what, extra);
	}

	private void onError(String msg, int what, int extra) {
		if (mOnErrorListener != null) {
			mOnErrorListener.onError(msg, what, extra);
		}
	}
	
	/**
	 * Posts with the session cookie to confirm the password change, and ignores the reply.
	 */
	public class ComfirmPwdChange extends AsyncTask<Void, Void, String>{
    	@Override
    	public String doInBackground(Void... params) {
    		String url = String.format(Const.HD_UpdatePwdService, app.HD_Server);
    		return NetHelper.HttpPost_UseCookie(url, null,app.sessionid);
    	}
    	
    	@Override
    	public void onPostExecute(String strResult) {

    	}
    }
	
	public class DoLogin2 extends AsyncTask<Void, Void, String> {
		@Override
		public String doInBackground(Void... params) {
			setRating(40);
			String m = "";
			MD5 mm = new MD5();
			// The hash input is the server key followed by the stored password, e.g. key "k" and
			// password "p" hash the text "kp".
			m = mm.getMD5(mPWDkey + UserInfo.getUserPWD());
			String url = String.format(Const.HD_Login2, app.HD_Server, UserInfo.getSN(), UserInfo.getSN(),							
				UserInfo.getUserName(), m);
	
			return NetHelper.HttpPost_UseCookie(url, null,app.sessionid);
		}

		@Override
		public void onPostExecute(String strResult) {
			setRating(45);
			String result = "";
			try {
				JSONObject js = new JSONObject(strResult);
				result = js.getString("result");
				if (result.equals("1")) {
					if (js.has("playkey")) {
						LocalService.PlayKey = js.getString("playkey");
						app.playkey = js.getString("playkey");
					}

					// The new password arrives encrypted with the same key. It is decrypted and
					// saved before the confirmation is posted.
					if (js.has("mpwd")) {
						String oldPwdString = js.getString("mpwd");
						oldPwdString = TripleDES2
								.decrypt(oldPwdString, mPWDkey);
						UserInfo.updateUser(UserInfo.getUserName(),
								oldPwdString);
						new ComfirmPwdChange().execute();
					}

					// Runs whether or not playkey or mpwd were present.
					OnPrepared("");

				} else {
					ErrorAndReport(result + app.getString(R.string.rr_error_account_error), 45, 0);
				}
			} catch (JSONException e) {
				// The message is the result read before the parse failed, or empty, followed by
				// "J".
				ErrorAndReport(result + "J", 45, 0);
				e.printStackTrace();
			}

		} 
	}

	public class DoLogin extends AsyncTask<Boolean, Void, String> {
		@Override
		public String doInBackground(Boolean... params) {
			setRating(30);
			boolean isQUser = params[0];
			if (!isQUser) {
				UserInfo.setSN(UserInfo.getHWID());
			}
			String url = String.format(Const.HD_Login1, app.HD_Server, UserInfo.getSN(), UserInfo.getSN());
			// No cookie is sent here. The cookie this request sets becomes the session for the
			// later calls.
			return NetHelper.HttpPost_UseCookie(url, null,null);
		}

		@Override
		public void onPostExecute(String result) {
			setRating(35);
			// Read from NetHelper before parsing, so the session is kept even when the reply is an
			// error.
			app.sessionid = NetHelper.CookieString;
			String strResult = "N/A";
			// If the reply cannot be parsed, strResult stays "N/A" and that text is reported with
			// what 35.
			try {
				JSONObject json = new JSONObject(result);
				if (json != null) {
					strResult = json.getString("result");
					mPWDkey = json.getString("key");
				}
			} catch (JSONException e) {
			}

			// Only "3" means the first step passed.
			if (strResult.equals("3")) {
				System.out.println("Start Login...");
				new DoLogin2().execute();
			} else {
				ErrorAndReport(strResult, 35, 0);
			}
		}
	}

}
