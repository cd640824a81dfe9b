/*
 * Account summary dialog that always shows the contract info and a quit button. In flavors other
 * than "lite" it also shows phone, email and WeChat binding status with bind/update buttons, plus
 * clear, recharge and credit buttons. SMS support controls the phone row. The retail flag controls
 * the WeChat row and credit button. The three bind buttons all open the same RegOrRetrieve screen.
 * Recharge, credit and bind close this dialog. Clear opens a dialog on top and keeps this one
 * open.
 */
package com.brinoren.iptv.standard.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brinoren.iptv.standard.BuildConfig;
import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.subscription.Recharge;
import com.brinoren.iptv.standard.subscription.RegOrRetrieve;
import com.brinoren.iptv.standard.subscription.UserInfo;
import com.brinoren.iptv.standard.view.BaseDialog;

public class AccountDialog extends BaseDialog {

	private TextView mUserInfo;
	private TextView mHasPhone;
	private TextView mHasEmail;
	private TextView mHasWeixin;
	private Button mBindPhone;
	private Button mBindEmail;
	private Button mBindWeixin;
	private Button mUserClear;
	private Button mRecharge;
	private Button mCredit;
	private Button mQuit;
	private IptvApplication app;

	public AccountDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_dialog);

		setWidth();
		setTitle(R.string.account);

		app = (IptvApplication) mContext.getApplicationContext();
		mUserInfo = (TextView) findViewById(R.id.account_userinfo);
		mHasPhone = (TextView) findViewById(R.id.account_tv_bind_phone);
		mHasEmail = (TextView) findViewById(R.id.account_tv_bind_email);
		mHasWeixin = (TextView) findViewById(R.id.account_tv_bind_weixin);
		mBindPhone = (Button) findViewById(R.id.account_btn_bind_phone);
		mBindEmail = (Button) findViewById(R.id.account_btn_bind_email);
		mBindWeixin = (Button) findViewById(R.id.account_btn_bind_weixin);
		mUserClear = (Button) findViewById(R.id.account_btn_user_clear);
		mRecharge = (Button) findViewById(R.id.account_btn_recharge);
		mCredit = (Button) findViewById(R.id.account_btn_credit);
		mQuit = (Button) findViewById(R.id.account_btn_quit);

		// In the lite build these views are hidden and their listeners are never attached, so only
		// the info text and quit remain.
		if (BuildConfig.FLAVOR.equals("lite")) {
			mHasPhone.setVisibility(View.GONE);
			mHasEmail.setVisibility(View.GONE);
			mHasWeixin.setVisibility(View.GONE);
			mBindPhone.setVisibility(View.GONE);
			mBindEmail.setVisibility(View.GONE);
			mBindWeixin.setVisibility(View.GONE);
			mUserClear.setVisibility(View.GONE);
			mRecharge.setVisibility(View.GONE);
			mCredit.setVisibility(View.GONE);
		} else {
			// Without SMS support, the phone status and bind button are hidden.
			if(!app.isSupportSMS){
				mHasPhone.setVisibility(View.GONE);
				mBindPhone.setVisibility(View.GONE);
			}
			// Outside retail builds, WeChat binding and credit are hidden.
			if(!IptvApplication.isRetail){
				mHasWeixin.setVisibility(View.GONE);
				mBindWeixin.setVisibility(View.GONE);
				mCredit.setVisibility(View.GONE);
			}

			// Each status text and button label is chosen from the matching UserInfo flag: bound
			// shows the bound message and an update button, unbound shows the unbound message and
			// a bind button.
			mHasPhone.setText(UserInfo.hasSimNo ? R.string.account_msg_bound_phone
					: R.string.account_msg_unbind_phone);
			mHasEmail.setText(UserInfo.hasEmail ? R.string.account_msg_bound_email
					: R.string.account_msg_unbind_email);
			mHasWeixin
					.setText(UserInfo.hasWeixin ? R.string.account_msg_bound_weixin
							: R.string.account_msg_unbind_weixin);
	
			mBindPhone.setText(UserInfo.hasSimNo ? R.string.account_btn_update
					: R.string.account_btn_bind);
			mBindEmail.setText(UserInfo.hasEmail ? R.string.account_btn_update
					: R.string.account_btn_bind);
			mBindWeixin.setText(UserInfo.hasWeixin ? R.string.account_btn_update
					: R.string.account_btn_bind);
			
			mBindPhone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BindUser();
				}
			});
			mBindEmail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BindUser();
				}
			});
			mBindWeixin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BindUser();
				}
			});
			mUserClear.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opened with the clicked view's context; this dialog stays open behind it.
					new AccountClearDialog(v.getContext()).show();
				}
			});
			mRecharge.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Starts the Recharge activity from the dialog's context, then dismisses this
					// dialog.
					Intent intent = new Intent();
					intent.setClass(mContext, Recharge.class);
					mContext.startActivity(intent);
					AccountDialog.this.dismiss();
				}
			});
			mCredit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The credit dialog is shown before this one is dismissed.
					new CreditDialog(mContext).show();
					AccountDialog.this.dismiss();
				}
			});
		}
		// Set in every flavor, outside the lite branch.
		mUserInfo.setText(UserInfo.getContractInfoString());
		mQuit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AccountDialog.this.dismiss();
			}
		});
	}
	/**
	 * Shared by all three bind buttons: opens RegOrRetrieve with extra "type" set to 1, then
	 * dismisses this dialog.
	 */
	private void BindUser(){
		Intent intent = new Intent();
		intent.setClass(mContext, RegOrRetrieve.class);
		intent.putExtra("type",1);
		mContext.startActivity(intent);
		AccountDialog.this.dismiss();
	}
}
