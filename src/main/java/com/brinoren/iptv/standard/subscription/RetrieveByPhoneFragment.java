/*
 * Fragment that recovers an account by phone. It reuses BindByPhoneFragment's Init and the
 * by_phone layout, and changes only the action button and the code request. The user requests a
 * code for an 11-character number, then submits the number with a six-character code.
 * GetBackUserBySim runs the GET request in the background and passes the reply to RetrieveResult.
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
import com.brinoren.iptv.standard.utils.Const;

public class RetrieveByPhoneFragment extends BindByPhoneFragment {

	public class GetBackUserBySim extends AsyncTask<String, Void, String> {

		@Override
		public String doInBackground(String... params) {
			// The number is URL encoded into the first slot of the format and the code fills the
			// second.
			String host = String.format(IptvApplication.CMS_Server
					+ Const.api_CMS_GetBackUserBySim, Uri.encode(params[0]), params[1]);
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
	public static RetrieveByPhoneFragment newInstance(int index) {
		RetrieveByPhoneFragment f = new RetrieveByPhoneFragment();
		Bundle args = new Bundle();
		args.putInt("index", index);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = null;
		// Without a container no view is created and no listeners are set.
		if (container == null) {
			return null;
		}
		view = inflater.inflate(R.layout.by_phone, null, false);

		Init(view);

		mBtnAction.setText(R.string.rr_btn_retrieve_by_phone);
		mBtnAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Exactly 6 code characters are required before the request is sent.
				if (mCode.getText().length() == 6) {
					new GetBackUserBySim().execute(mInput.getText().toString(), mCode.getText()
							.toString());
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
		// Only the length is checked: exactly 11 characters. The button stays disabled and
		// RESET_VERIFYCODE is posted after a minute.
		if (mInput.getText().length() == 11) {
			mHandler.sendEmptyMessageDelayed(RESET_VERIFYCODE, Const.MINUTE);
			mSendVerifyCode.setEnabled(false);
			new VerifyCodeSend().execute("byPhone", mInput.getText().toString(), "2");
			// The number is saved to history under the phone-number key only after it passes the
			// length check.
			saveHis(Const.PhoneNumbers);
		} else {
			mContext.setStateString(1, getString(R.string.rr_input_phonenumber_validate));
		}
	}
}
