/*
 * Screen for recovering an account from a WeChat identifier and a 4-character verification code.
 * The view, input fields, button and state display come from FragmentBase and are used after
 * Init(view). A click checks the code length, then runs GetBackUserByWeixin, which sends a CMS GET
 * request in the background and passes the raw response back to RetrieveResult on the UI thread.
 * getHisKey supplies "WeChat" as this screen's key to the base class.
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

public class RetrieveByWeixinFragment extends FragmentBase {

	/**
	 * The index is stored in the arguments bundle under "index", so it survives fragment
	 * recreation.
	 */
	public static RetrieveByWeixinFragment newInstance(int index) {
		RetrieveByWeixinFragment f = new RetrieveByWeixinFragment();

		Bundle args = new Bundle();
		args.putInt("index", index);
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = null;

		// With no container nothing is inflated, the listener is never attached and null is
		// returned.
		if (container == null) {
			return view;
		}
		view = inflater.inflate(R.layout.by_weixin, null, false);
		Init(view);
		mBtnAction.setText(R.string.rr_btn_retrieve_by_weixin);
		mBtnAction.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only a code of exactly 4 characters sends a request; any other length shows the
				// validation message through state slot 1 instead.
				if (mCode.getText().length() == 4) {
					new GetBackUserByWeixin()
							.execute(mInput.getText().toString(), mCode
									.getText().toString());
				} else {
					mContext.setStateString(1,
							getString(R.string.rr_input_verifycode_validate4));
				}
			}
		});

		return view;
	}

	@Override
	protected String getHisKey() {
		return "WeChat";
	}

	public class GetBackUserByWeixin extends AsyncTask<String, Void, String> {
		@Override
		public String doInBackground(String... params) {
			// The identifier is URI-encoded before being put into the format template, but the
			// verification code is inserted unchanged.
			String host = String.format(IptvApplication.CMS_Server
					+ Const.api_CMS_GetBackUserByWeixin, Uri.encode(params[0]), params[1]);

			return NetHelper.HttpGet_Uncheck(host);
		}

		@Override
		public void onPostExecute(String result) {
			RetrieveResult(result);
		}
	}
}
