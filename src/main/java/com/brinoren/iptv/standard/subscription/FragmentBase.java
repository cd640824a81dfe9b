/*
 * Hosts the shared logic for the fragments that bind or retrieve an account through a verification
 * code sent to a phone or email address. Init must run first: it wires the views inside the host
 * RegOrRetrieve activity and loads the input history. The result handlers and VerifyCodeSend parse
 * the server's JSON reply and report it through mContext.setStateString, using 0 with success
 * texts and 1 with error texts. Input history is kept as one semicolon-joined string in the
 * "rr_his" preferences, under the key chosen by getHisKey.
 */
package com.brinoren.iptv.standard.subscription;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.net.NetHelper;
import com.brinoren.iptv.standard.utils.Const;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentBase extends Fragment {
	protected static final int RESET_VERIFYCODE = 10;
	protected RegOrRetrieve mContext;
	private SharedPreferences mPreferences; 
	private InputMethodManager imm;
	
	AutoCompleteTextView mInput = null;
	TextView mCode = null;
	Button mSendVerifyCode;
	Button mBtnAction;
	
	/**
	 * Must run before saveHis or any result handler, because it sets mContext, mPreferences and
	 * the view fields they use. The cast assumes the hosting activity is a RegOrRetrieve.
	 */
	protected void Init(View activity)
	{
		mContext = (RegOrRetrieve) getActivity();
		mInput= (AutoCompleteTextView) activity.findViewById(R.id.rr_input);
		mCode= (TextView) activity.findViewById(R.id.rr_code);
		mSendVerifyCode= (Button) activity.findViewById(R.id.rr_btn_sendverifycode);
		mBtnAction= (Button) activity.findViewById(R.id.rr_btn_action);
		imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		mInput.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only on key-down of DPAD_CENTER or ENTER is the soft keyboard requested.
				// Returning false lets the view still handle the key itself.
				if(event.getAction()==KeyEvent.ACTION_DOWN && (keyCode== KeyEvent.KEYCODE_DPAD_CENTER||keyCode==KeyEvent.KEYCODE_ENTER))
					imm.showSoftInput(v, 0);
				return false;
			}
		});
		
		// The send-code button is optional in a layout, so the listener and the handler's
		// re-enable are null-guarded.
		if(mSendVerifyCode!=null)
			mSendVerifyCode.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					SendVerifyCode();
				}
			});
		
        mPreferences = mContext.getSharedPreferences("rr_his", Context.MODE_PRIVATE);
		// With no stored history, "".split(";") yields one empty string, so the drop-down then
		// holds a single blank entry.
		String hisInputs= mPreferences.getString(getHisKey(), "");
		
		ArrayAdapter<String> av = new ArrayAdapter<String>(mContext,android.R.layout.simple_dropdown_item_1line, hisInputs.split(";")); 
		mInput.setAdapter(av);	
	}
	
	/**
	 * Does nothing here; subclasses override it to start their own code request.
	 */
	protected void SendVerifyCode()
	{
		
	}
	
	/**
	 * Re-enables the send-code button when a message with what RESET_VERIFYCODE arrives; other
	 * message codes are ignored.
	 */
	protected Handler mHandler= new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			case RESET_VERIFYCODE:
				if(mSendVerifyCode!=null)
					mSendVerifyCode.setEnabled(true);
				break;
			}
		}
		
	};
	
	/**
	 * An empty or null reply reports a server error without parsing. A reply with result 0 shows
	 * the bound text and calls mContext.callback(). Any other result shows the server's msg, and
	 * malformed JSON reports a server error.
	 */
	protected void BindResult(String result)
	{
		boolean isSuccess= false;
		try {
			if(result!=null)
				isSuccess|= !result.equals("");
			
			if(!isSuccess)
			{
				mContext.setStateString(1, getString(R.string.rr_state_server_error));
				return;
			}

			JSONObject objJson= new JSONObject(result);
			int Result= objJson.getInt("result");
			String Msg= objJson.getString("msg");
			
			if(Result== 0)
			{
				mContext.setStateString(0, getString(R.string.rr_state_binded));
				mContext.callback();
			}
			else
			{
				mContext.setStateString(1, Msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			mContext.setStateString(1, getString(R.string.rr_state_server_error));
		}
		
	}
	
	protected void RetrieveResult(String result)
	{
		if(result==null|| result.equals(""))
		{
			mContext.setStateString(1, getString(R.string.rr_state_server_error));
			return;
		}
		try {
			JSONObject objJson= new JSONObject(result);
			int Result= objJson.getInt("result");
			String Msg= objJson.getString("msg");
			
			if(Result== 0)
			{//update userinfo
				// Success also needs UserInfo.updateUser to accept the "user" object; when it
				// refuses, the retrieve-fail text is shown with the server msg appended.
				if(UserInfo.updateUser(objJson.getJSONObject("user")))
				{
					mContext.setStateString(0, getString(R.string.rr_state_retrieved));
					mContext.callback();
				}
				else
					mContext.setStateString(1, getString(R.string.rr_state_retrieve_fail)+Msg);
			}
			else
			{
				mContext.setStateString(1, Msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			mContext.setStateString(1, getString(R.string.rr_state_server_error));
		}
		
	}
	
	/**
	 * params are [type, address, extra]. "byPhone" selects the SIM endpoint and any other value
	 * selects the email endpoint. The address is URL-encoded and params[2] is inserted as given.
	 */
	public class VerifyCodeSend extends AsyncTask<String, Void, String> {
		String mInputString= "";
		@Override
		public String doInBackground(String... params) {
			String byType= params[0];
			// Kept so onPostExecute can name the address in the success message.
			mInputString=params[1];
			String serviceResult;
			if(byType.equals("byPhone"))
			{
				String url= String.format(IptvApplication.CMS_Server+ Const.api_CMS_SimVerifySend,  Uri.encode(mInputString), params[2]);
				serviceResult= NetHelper.HttpGet_Uncheck(url);
			}
			else
			{
				String url= String.format(IptvApplication.CMS_Server+ Const.api_CMS_EmailVerifySend, Uri.encode(mInputString), params[2]);
				serviceResult= NetHelper.HttpGet_Uncheck(url);
			}
			return serviceResult;
		}
		
		@Override
		public void onPostExecute(String result) {
			if(result==null|| result.equals(""))
			{
				mContext.setStateString(1, getString(R.string.rr_state_server_error));
				return;
			}
			try {

				JSONObject objJson= new JSONObject(result);
				int Result= objJson.getInt("result");
				String Msg= objJson.getString("msg");
				
				if(Result== 0)
				{
					String successMsg= String.format(getString(R.string.rr_state_code_sent), mInputString);
					mContext.setStateString(0, successMsg);
				}
				else
				{
					mContext.setStateString(1, Msg);

				}
			} catch (JSONException e) {
				// A malformed reply is only logged, so the state text stays as it was.
				e.printStackTrace();
			}
		}

	}

	/**
	 * Default history key; subclasses can override it so each input type keeps its own list.
	 */
	protected String getHisKey() {
		return Const.Emails;
	}
	
	protected void saveHis(String hisKey)
	{
		String s= mPreferences.getString(hisKey, "");
		String newKey= mInput.getText().toString();
		// Wrapping both sides in semicolons matches whole entries only. For example, with s
		// "a@x;b@y", the entry "b@y" is found in ";a@x;b@y;" and nothing is written, while "a@" is
		// not found and gets appended.
		if(!(";"+ s+ ";").contains(";"+ newKey+ ";"))
		{
			if(s.length()>0)
				s+=";";
			s+= newKey;
			
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putString(hisKey, s);
			editor.commit();
		}
	}
	
	protected String getQID()
	{
		return UserInfo.getQID();
	}
}
