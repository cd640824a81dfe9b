/*
 * Offers up to four download locations for a new version as radio choices, with a SelfClickButton
 * Cancel that can dismiss the dialog by itself. The constructor stores the URLs and the message.
 * onCreate hides choices two to four when their URL is null or empty and arms the Cancel button.
 * OK stops that button, shows a progress dialog and starts DownloadFileTask with the URL whose
 * index matches the checked radio child's position in the group.
 */
package com.brinoren.iptv.standard.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.update.DownloadFileTask;
import com.brinoren.iptv.standard.view.BaseDialog;
import com.brinoren.iptv.standard.view.SelfClickButton;

public class UpdateDialog extends BaseDialog {
	/**
	 * Index i must correspond to the i-th child of mServerGroup, because the OK handler maps the
	 * checked child's position to a URL.
	 */
	private String[] mUrls = new String[4];
	private String mMsg = "";

	private RadioGroup mServerGroup;
	private Button mOK;
	private SelfClickButton mCancle;

	private ProgressDialog mProgressDialog;
	private boolean isUpgrading = false;

	public UpdateDialog(Context context, String url1, String url2, String url3, String url4, String msg) {
		super(context);

		mUrls[0] = url1;
		mUrls[1] = url2;
		mUrls[2] = url3;
		mUrls[3] = url4;
		mMsg = msg;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.update_dialog);

		setWidth();
		setTitle(mContext.getString(R.string.title_has_new_version));

		TextView tips = (TextView) findViewById(R.id.update_tips);
		// servers[0] is never looked up and the loop starts at 1, so the first choice is always
		// shown whatever url1 holds.
		View servers[] = new View[4];
		servers[1] = findViewById(R.id.update_server2);
		servers[2] = findViewById(R.id.update_server3);
		servers[3] = findViewById(R.id.update_server4);

		mServerGroup = (RadioGroup) findViewById(R.id.update_server_group);

		mOK = (Button) findViewById(R.id.update_btn_ok);
		mCancle = (SelfClickButton) findViewById(R.id.update_btn_cancel);

		for (int i = 1; i < 4; i++) {
			if (mUrls[i] == null || mUrls[i].equals("")) {
				servers[i].setVisibility(View.GONE);
			} else {
				servers[i].setVisibility(View.VISIBLE);
			}
		}

		// stop() comes before init(60) so that the button restarts from a known state; when it
		// fires its self-click, the listener below dismisses the dialog.
		if (mCancle != null) {
			mCancle.setVisibility(View.VISIBLE);
			mCancle.stop();
			mCancle.setText(android.R.string.cancel);
			mCancle.init(60);
		}

		tips.setText(mMsg + mContext.getString(R.string.update_comfirm_tips));

		mOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCancle.stop();
				mCancle.setText(android.R.string.cancel);

				mProgressDialog = new ProgressDialog(mContext);
				mProgressDialog.setMessage(mContext.getString(R.string.loading_update));
				mProgressDialog.setIndeterminate(false);
				mProgressDialog.setMax(100);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();

				// Compares each child's id with the checked id; if no child matches, no download
				// is started even though the progress dialog is already showing.
				int id = mServerGroup.getCheckedRadioButtonId();
				for (int i = 0; i < 4; i++) {
					if (mServerGroup.getChildAt(i).getId() == id) {
						// Keeps the leading slash of the last path segment, as in "/app.apk".
						String fileName = mUrls[i].substring(mUrls[i].lastIndexOf("/"));

						new DownloadFileTask(mProgressDialog).execute(mUrls[i], fileName);
						break;
					}
				}
			}
		});

		// stop() comes before dismiss() so that the button does not fire its self-click later.
		mCancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCancle.stop();
				dismiss();
			}
		});

		mCancle.setOnSelfClickListener(new SelfClickButton.OnSelfClickListener() {
			@Override
			public void OnSelfClick() {
				dismiss();
			}
		});
	}

}
