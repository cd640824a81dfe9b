/*
 * Fragment that recovers an account by email. The user sends a verification code to an address,
 * then submits the address with a six-character code. GetBackUserByEmail runs the GET request in
 * the background and passes the reply to RetrieveResult. The views, handler and helpers come from
 * FragmentBase through Init.
 */
package com.brinoren.iptv.standard.subscription;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.net.NetHelper;
import com.brinoren.iptv.standard.utils.APIHelper;
import com.brinoren.iptv.standard.utils.Const;

public class RetrieveByEmailFragment extends FragmentBase {
	public class GetBackUserByEmail extends AsyncTask<String, Void, String> {

		@Override
		public String doInBackground(String... params) {
			// params fill the URL format in order, address (URL encoded) then code.
			String host = String.format(IptvApplication.CMS_Server
					+ Const.api_CMS_GetBackUserByEmail, Uri.encode(params[0]), params[1]);
			return NetHelper.HttpGet_Uncheck(host);

		}

		@Override
		public void onPostExecute(String result) {
			RetrieveResult(result);
		}
	}

	/**
	 * Stores the index in the fragment arguments.
	 */
	public static RetrieveByEmailFragment newInstance(int index) {
		RetrieveByEmailFragment f = new RetrieveByEmailFragment();
		Bundle args = new Bundle();
		args.putInt("index", index);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = null;
		// Without a container no view is created, so Init and the button wiring are skipped.
		if (container == null) {
			return null;
		}
		view = inflater.inflate(R.layout.by_email, null, false);
		view.getContext();

		Init(view);

		mBtnAction.setText(R.string.rr_btn_retrieve_by_email);
		mBtnAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The code must have exactly 6 characters; otherwise a red message is shown and no
				// request is made.
				if (mCode.getText().length() == 6) {
					new GetBackUserByEmail().execute(mInput.getText()
							.toString(), mCode.getText().toString());
				} else {
					mContext.setStateString(1,
							getString(R.string.rr_input_verifycode_validate));
				}
			}
		});

		return view;
	}

	@Override
	protected void SendVerifyCode() {
		if (APIHelper.isEmail(mInput.getText().toString())) {
			// The send button stays disabled and RESET_VERIFYCODE is posted after a minute. The
			// address is saved to history only when it passes the email check.
			mHandler.sendEmptyMessageDelayed(RESET_VERIFYCODE, Const.MINUTE);
			mSendVerifyCode.setEnabled(false);
			new VerifyCodeSend().execute("byEmail", mInput.getText().toString(), "2");
			saveHis(Const.Emails);
		} else {
			mContext.setStateString(1, getString(R.string.rr_input_email_validate));
		}
	}

}
