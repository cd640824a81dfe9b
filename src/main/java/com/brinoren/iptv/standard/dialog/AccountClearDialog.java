/*
 * Confirmation dialog for clearing the account. The user must enter "yes" with the on-screen Y, E
 * and S buttons and a backspace button. On confirmation it sends a "clear" report through
 * CMSInfoReport with the account ID, hardware ID and clear info. When the report-sent callback
 * fires, the stored user info is cleared and the process ends. The cancel button dismisses the
 * dialog and gets focus each time it starts.
 */
package com.brinoren.iptv.standard.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brinoren.iptv.standard.CMSInfoReport;
import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.subscription.UserInfo;
import com.brinoren.iptv.standard.view.BaseDialog;

public class AccountClearDialog extends BaseDialog {

	private Button mQuit;
	private Button mUserClear;
	private Button mBtnY;
	private Button mBtnE;
	private Button mBtnS;
	private ImageButton mBtnDel;
	private EditText mComfirm;
	private TextView mNote;
	
	public AccountClearDialog(Context context) {
		super(context);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_clear_dialog);
		
		setWidth();
		setTitle(mContext.getString(R.string.title_warning));
		IptvApplication app = (IptvApplication) mContext
				.getApplicationContext();
		mNote = (TextView) findViewById(R.id.account_note);
		mComfirm = (EditText) findViewById(R.id.account_comfirm);
		mUserClear = (Button) findViewById(R.id.account_clear_btn_yes);
		mQuit = (Button) findViewById(R.id.account_clear_btn_no);
		mBtnY = (Button) findViewById(R.id.account_clear_btn_y);
		mBtnE = (Button) findViewById(R.id.account_clear_btn_e);
		mBtnS = (Button) findViewById(R.id.account_clear_btn_s);
		mBtnDel = (ImageButton) findViewById(R.id.account_clear_btn_backspace);
		
		mNote.setText(mContext.getString(R.string.account_msg_userclear1));
		// The note shows the first warning text, the contract info on a new line, and then the
		// second warning text.
		mNote.append( "\n" + UserInfo.getContractInfoString() );
		mNote.append(mContext.getString(R.string.account_msg_userclear));
		
		mUserClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is lower-cased before comparing, so "YES" or "Yes" also passes. Any
				// other text empties the field.
				if (mComfirm.getText().toString().toLowerCase().equals("yes")) {
					// Disabled so further presses cannot send more reports while the first is
					// pending.
					mUserClear.setEnabled(false);
					CMSInfoReport mCMSInfoReport = new CMSInfoReport();
	        		mCMSInfoReport.execute(new String[]{UserInfo.getQID(), 
	        				UserInfo.getHWID(), "clear", UserInfo.getClearInfo()});
	        		mCMSInfoReport.setOnReportSentListener(new CMSInfoReport.OnReportSentListener() {
						@Override
						public void OnReportSent(String strReport) {
							UserInfo.clear();
		    	        	// The process ends immediately after the stored user info is cleared.
		    	        	System.exit(0);
						}
					});
				} else {
					mComfirm.setText("");
				}
			}
		});

		mQuit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AccountClearDialog.this.dismiss();
			}
		});
		mBtnY.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mComfirm.setText(mComfirm.getText().toString()+"y");
			}
		});
		mBtnE.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mComfirm.setText(mComfirm.getText().toString()+"e");
			}
		});
		mBtnS.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mComfirm.setText(mComfirm.getText().toString()+"s");
			}
		});
		
		mBtnDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String s = mComfirm.getText().toString();
				// Guards the empty field, where substring would otherwise get a negative end
				// index.
				if(s.length()>0){
					mComfirm.setText(s.substring(0,s.length()-1));
				}
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs on every show, so focus returns to the cancel button each time the dialog
		// appears.
		mQuit.requestFocusFromTouch();
	}
}
