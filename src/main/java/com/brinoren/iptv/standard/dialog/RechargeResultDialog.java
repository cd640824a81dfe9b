/*
 * Reports a recharge outcome and records the user's next step in the static field Return, which
 * the caller can read after the dialog closes. A nonzero result shows the given message with a
 * failure icon and relabels Quit. Retry and Others each set Return and dismiss, while Quit ends
 * the whole app process.
 */
package com.brinoren.iptv.standard.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.view.BaseDialog;

public class RechargeResultDialog extends BaseDialog{
	public static int Return_Retry = 0;
	public static int Return_Other = 1;
	/**
	 * Static, so it is shared by all instances and keeps the last choice until another button sets
	 * it.
	 */
	public static int Return = Return_Retry; 
	private TextView mTips;
	private Button mRetry;
	private Button mOthers;
    private Button mQuit;
	private int mResult;
	private String mMsg;
	public RechargeResultDialog(Context context,int result, String msg) {
		super(context);
		mResult = result;
		mMsg = msg;
	}
	public void showRechargeCardResult()
	{
		// show() must come first, because the first show runs onCreate, which assigns mOthers.
		show();
		mOthers.setVisibility(View.VISIBLE);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recharge_result_dialog);
		setWidth();
		setTitle(mContext.getString(R.string.title_warning));

		IptvApplication app = (IptvApplication) mContext.getApplicationContext();
		mTips = (TextView)findViewById(R.id.recharge_result_tips);
		mRetry = (Button)findViewById(R.id.recharge_result_btn_retry);
		mOthers = (Button)findViewById(R.id.recharge_result_btn_others);
		mQuit = (Button)findViewById(R.id.recharge_result_btn_quit);
		
		mRetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Return = Return_Retry;
				dismiss();
			}
		});

		mOthers.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Return = Return_Other;
				dismiss();
			}
		});
		mQuit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ends the process instead of dismissing, so Return is left unchanged.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		// With a result of 0, the tips text and the Quit label stay as the layout defines them.
		if( 0 != mResult ){
			mTips.setText(mMsg);
			mTips.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.ic_recharge_fail),
										null, null, null);
			mQuit.setText(R.string.rr_btn_quit);
		}
	}
}
