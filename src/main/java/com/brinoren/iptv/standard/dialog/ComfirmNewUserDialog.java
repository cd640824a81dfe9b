/*
 * Dialog that asks the user to enter "yes" with the on-screen Y, E and S buttons and a backspace
 * button before a new user is created. The confirm button sets a flag and dismisses the dialog
 * only when the text matches. The cancel button dismisses without setting it. A caller reads isYes
 * after the dialog closes to tell confirmation from cancellation.
 */
package com.brinoren.iptv.standard.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.view.BaseDialog;

public class ComfirmNewUserDialog extends BaseDialog {

	private EditText mComfirm;
	private Button mYes;
	private Button mQuit;
	private Button mBtnY;
	private Button mBtnE;
	private Button mBtnS;
	private ImageButton mBtnDel;
	/**
	 * Starts false and is never reset, so once confirmed it stays true for this instance.
	 */
	private boolean isComfirmed = false;

	public ComfirmNewUserDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comfirm_dialog);
		mComfirm = (EditText) findViewById(R.id.account_comfirm);
		mYes = (Button) findViewById(R.id.account_create_btn_yes);
		mQuit = (Button) findViewById(R.id.account_create_btn_no);
		mBtnY = (Button) findViewById(R.id.account_create_btn_y);
		mBtnE = (Button) findViewById(R.id.account_create_btn_e);
		mBtnS = (Button) findViewById(R.id.account_create_btn_s);
		mBtnDel = (ImageButton) findViewById(R.id.account_create_btn_backspace);
		setTitle(R.string.title_warning);

		mYes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The match ignores case. Wrong text leaves the dialog open and the field
				// unchanged, unlike AccountClearDialog, which empties the field.
				if (mComfirm.getText().toString().toLowerCase().equals("yes")) {
					// Set before dismiss so anything reacting to the dismissal already sees true.
					isComfirmed = true;
					ComfirmNewUserDialog.this.dismiss();
				}
			}
		});

		mQuit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaves isComfirmed false, so isYes reports a cancel.
				ComfirmNewUserDialog.this.dismiss();
			}
		});

		mBtnY.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mComfirm.setText(mComfirm.getText().toString() + "y");
			}
		});
		mBtnE.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mComfirm.setText(mComfirm.getText().toString() + "e");
			}
		});
		mBtnS.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mComfirm.setText(mComfirm.getText().toString() + "s");
			}
		});
		
		mBtnDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String s = mComfirm.getText().toString();
				if(s.length()>0){
					mComfirm.setText(s.substring(0,s.length()-1));
				}
			}
		});

		// Done once in onCreate, so focus is placed on cancel only when the dialog is first built,
		// not on each later show.
		mQuit.requestFocusFromTouch();
	}

	public boolean isYes() {
		return isComfirmed;
	}
}
