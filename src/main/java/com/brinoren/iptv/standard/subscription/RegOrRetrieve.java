/*
 * Full-screen activity that gets a device an account: it can create a new user on the server, log
 * in with a typed id and password, bind the account, or retrieve an existing account. The "type"
 * intent extra picks the first screen through setState, which stores it in mType and shows or
 * hides the step panels. Buttons then switch states or hand the chosen bind or retrieve method to
 * TitlesFragment through setFragmentState. In the bind state a handler countdown closes the screen
 * with RESULT_OK unless a key press or a bind button stops it. Callers get RESULT_OK,
 * RESULT_CANCELED, or 2 after a manual login.
 */
package com.brinoren.iptv.standard.subscription;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brinoren.iptv.standard.CMSInfoReport;
import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.chiphelper.ChipHelper;
import com.brinoren.iptv.standard.dialog.ComfirmNewUserDialog;
import com.brinoren.iptv.standard.net.NetHelper;
import com.brinoren.iptv.standard.utils.Const;
import com.brinoren.iptv.standard.utils.SystemHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class RegOrRetrieve extends Activity implements View.OnClickListener {

	/**
	 * Posts the model, an empty balanceId and the package prefix as JSON to the user-create
	 * endpoint, then updates the status line from the reply on the UI thread.
	 */
	public class CMSUserCreate extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String host = IptvApplication.CMS_Server + Const.api_CMS_UserCreateByPost;
			JSONObject body = new JSONObject();
			try {
				body.put("model", SystemHelper.getModel());
				body.put("balanceId", "");
				body.put("prefix",
						SystemHelper.getPrefix(app.getPackageName()));
			} catch (JSONException e) {
				// On a put failure the body is still sent with whatever keys were added before it.
				e.printStackTrace();
			}

			return NetHelper.HttpPost_Json(host, body.toString());
		}

		@Override
		public void onPostExecute(String result) {
			// A null or blank reply is a failure; the create button was disabled before execute,
			// so it must be re-enabled here or no retry is possible.
			if (result == null || result.trim().equals("")) {
				setStateString(1, getString(R.string.rr_state_user_created_fail));
				mCreate.setEnabled(true);
				return;
			}

			try {
				JSONObject objJson = new JSONObject(result);
				// A result of 0 is success; any other value shows the server's "msg" in red and
				// allows another try.
				int Result = objJson.getInt("result");
				if (Result == 0) {
					boolean bRet = UserInfo.updateUser(objJson
							.getJSONObject("user"));
					// When updateUser returns false no green message is shown, but the flow below
					// still continues.
					if (bRet) {
						setStateString(0,
								getString(R.string.rr_state_user_created));
					}
					// Retail builds go on to the bind screen. Other builds close with RESULT_OK.
					if (IptvApplication.isRetail) {
						setState(1);
					} else {
						setResult(RESULT_OK, null);
						finish();
					}
				} else {
					String Msg = objJson.getString("msg");
					setStateString(1, Msg);
					mCreate.setEnabled(true);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A reply that is not valid JSON only re-enables the button; the status line keeps
				// its previous text.
				mCreate.setEnabled(true);
			}

		}
	}

	private IptvApplication app;
	LinearLayout mFragment = null;
	LinearLayout mClarifyUser;
	LinearLayout mStep1;
	LinearLayout mStep2_Bind;
	LinearLayout mStep2_Retrieve;
	TextView mLoginTitle = null;
	TextView mState;
	TextView mTitle;
	TextView mQYID;
	TextView mQYPWD = null;
	Button mUserReport;
	Button mQuit;
	Button mbtnLogin;
	Button mCreate;
	Button mBindByPhone;
	Button mBindByEmail;
	Button mBindByWeixin;
	Button mRetrieve;
	Button mIsOldUser = null;
	Button mRetrieveByPhone;
	Button mRetrieveByEmail;
	Button mRetrieveByWeixin = null;
	/**
	 * Current screen state from setState; the quit button, the countdown label and onKeyDown all
	 * branch on whether it is 1.
	 */
	int mType = 0;
	/**
	 * Remaining countdown ticks for the bind screen, decremented by mHandler.
	 */
	int mNoActionCount = 5;
	/**
	 * Set from the "isHome" extra equal to 1; when true, leaving the bind screen first asks
	 * whether to show binding at startup.
	 */
	boolean isHome = false;

	private static final int NOACTION = 1;
	/**
	 * Countdown: setState(1) posts the first NOACTION and each message re-posts itself one
	 * Const.SECOND later. Trace from 5: the ticks leave 4, 3, 2, 1, 0 and post again, and the
	 * sixth tick finds 0, so the screen finishes after six delays.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == NOACTION) {
				// Post-decrement compares the old value, so the label shows the count after
				// decrementing, ending at "(0)".
				if (mNoActionCount-- > 0) {
					mHandler.sendEmptyMessageDelayed(NOACTION, Const.SECOND);
					if (mType == 1)// 如果在绑定界面，则在退出按钮提示自动退出时间；
					{
						mQuit.setText(getString(R.string.rr_btn_later) + "("
								+ mNoActionCount + ")");
					}
				} else {
					setResult(RESULT_OK, null);
					finish();
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, and the full-screen flag is set
		// before the layout is inflated.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bind_or_retrieve);

		app = (IptvApplication) this.getApplication();

		mLoginTitle = (TextView) findViewById(R.id.rr_logintitle);
		mFragment = (LinearLayout) findViewById(R.id.rr_fragment);
		mClarifyUser = (LinearLayout) findViewById(R.id.rr_clarifyUser);
		mStep1 = (LinearLayout) findViewById(R.id.rr_step1);
		mStep2_Bind = (LinearLayout) findViewById(R.id.rr_step2_bind);
		mStep2_Retrieve = (LinearLayout) findViewById(R.id.rr_step2_retrieve);
		mTitle = (TextView) findViewById(R.id.titlebar_title);
		mState = (TextView) findViewById(R.id.titlebar_state);
		mQuit = (Button) findViewById(R.id.rr_btn_quit);
		mbtnLogin = (Button) findViewById(R.id.rr_btn_login);
		mCreate = (Button) findViewById(R.id.rr_btn_create);
		mBindByPhone = (Button) findViewById(R.id.rr_btn_bindbyphone);
		mBindByEmail = (Button) findViewById(R.id.rr_btn_bindbyemail);
		mBindByWeixin = (Button) findViewById(R.id.rr_btn_bindbyweixin);
		mRetrieve = (Button) findViewById(R.id.rr_btn_retrieve);
		mRetrieveByPhone = (Button) findViewById(R.id.rr_btn_retrievebyphone);
		mRetrieveByEmail = (Button) findViewById(R.id.rr_btn_retrievebyemail);
		mRetrieveByWeixin = (Button) findViewById(R.id.rr_btn_retrievebyweixin);
		mUserReport = (Button) findViewById(R.id.rr_btn_user_report);
		mIsOldUser = (Button) findViewById(R.id.rr_btn_isOldUser);
		mQYID = (TextView) findViewById(R.id.qyidinput);
		mQYPWD = (TextView) findViewById(R.id.qypwdinput);
		// Non-retail builds hide both WeChat buttons, and without SMS support both phone buttons
		// are hidden.
		if (!IptvApplication.isRetail) {
			mBindByWeixin.setVisibility(View.GONE);
			mRetrieveByWeixin.setVisibility(View.GONE);
		}
		if (!app.isSupportSMS) {
			mBindByPhone.setVisibility(View.GONE);
			mRetrieveByPhone.setVisibility(View.GONE);
		}
		// Appends ":HID->" and the stored SN to the title text already in the layout.
		String loginTitle = (String) mLoginTitle.getText() + ":"
				+ "HID->"
				+ UserInfo.getSN();
		mLoginTitle.setText(loginTitle);

		mTitle.setText(R.string.rr_title);
		mQuit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the bind screen counts as done and returns RESULT_OK; every other state
				// returns RESULT_CANCELED.
				if (mType == 1) {
					if (isHome) {
						// Both answers save isShowStartUpBind, OK as true and cancel as false, and
						// then close with RESULT_OK.
						AlertDialog myDialog = new AlertDialog.Builder(
								RegOrRetrieve.this)
								.setMessage(R.string.rr_msg_nexttip)
								.setIcon(R.mipmap.ic_logo_retail)
								.setPositiveButton(
										android.R.string.ok,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

												UserInfo.isShowStartUpBind = true;
												UserInfo.save();

												setResult(RESULT_OK, null);
												finish();
											}

										})
								.setNegativeButton(
										android.R.string.cancel,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

												UserInfo.isShowStartUpBind = false;
												UserInfo.save();

												setResult(RESULT_OK, null);
												finish();
											}
										}).create();
						myDialog.show();

					} else {
						setResult(RESULT_OK, null);
						finish();
					}
				} else {
					setResult(RESULT_CANCELED, null);
					finish();
				}
			}
		});

		// 跳过当前用户申诉，用户已存在不用申诉到服务器查询
		mIsOldUser.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mStep1.setVisibility(View.VISIBLE);
				mClarifyUser.setVisibility(View.GONE);
				mRetrieve.requestFocus();
			}
		});

		// 使用已存在用户登录
		mbtnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String id = mQYID.getText().toString();
				String pwd = mQYPWD.getText().toString();
				// An empty id or password shows a toast and keeps the screen open.
				if (id.equals("") || pwd.equals("")) {
					Toast.makeText(RegOrRetrieve.this,
							R.string.rr_error_empty_pwd, Toast.LENGTH_LONG)
							.show();
					return;
				}
				// Builds the user from the typed credentials and sets the SN to the hardware id;
				// result code 2 tells the caller that a manual login happened.
				UserInfo.buildUserInfo(RegOrRetrieve.this, id, pwd);
				UserInfo.setSN(UserInfo.getHWID());
				setResult(2, null);
				finish();
			}
		});

		// 为机器创建新用户
		mCreate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final ComfirmNewUserDialog dialog = new ComfirmNewUserDialog(
						RegOrRetrieve.this);
				// Creation starts only if the dialog was confirmed when it was dismissed.
				// Disabling the button first stops a second request until onPostExecute re-enables
				// it or the screen finishes.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						if (dialog.isYes()) {
							mCreate.setEnabled(false);
							new CMSUserCreate().execute();
						}
					}
				});
				dialog.show();
			}
		});

		// The three bind buttons share the activity's onClick, which maps them to fragment types 0
		// to 2.
		mBindByPhone.setOnClickListener(this);
		mBindByEmail.setOnClickListener(this);
		mBindByWeixin.setOnClickListener(this);

		// 申诉此机器已有盒子
		mRetrieve.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setState(2);
			}
		});
		mRetrieveByPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retrieve buttons hide their panel and open fragment types 3 (phone), 4 (email)
				// and 5 (WeChat), following on from bind types 0 to 2.
				mStep2_Retrieve.setVisibility(View.GONE);
				setFragmentState(3);
			}
		});

		mRetrieveByEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mStep2_Retrieve.setVisibility(View.GONE);
				setFragmentState(4);
			}
		});

		mRetrieveByWeixin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mStep2_Retrieve.setVisibility(View.GONE);
				setFragmentState(5);
			}
		});

		mUserReport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button stays disabled after the report is started, so each screen sends at
				// most one report.
				mUserReport.setEnabled(false);
				new CMSInfoReport().execute(new String[] { UserInfo.getQID(),
						UserInfo.getHWID(), "userEmpty",
						UserInfo.getClearInfo() });
			}
		});
		// With no "type" extra the screen starts in state 0; isHome is read afterwards but is only
		// used later, on a quit click.
		setState(getIntent().getIntExtra("type", 0));
		isHome = getIntent().getIntExtra("isHome", 0) == 1;
	}

	/**
	 * Shows the fragment container and tells the TitlesFragment with id titles which method to
	 * show; the cast requires that fragment to be in the layout.
	 */
	private void setFragmentState(int type) {
		mFragment.setVisibility(View.VISIBLE);
		TitlesFragment f = (TitlesFragment) getFragmentManager()
				.findFragmentById(R.id.titles);
		f.Init(type);
	}

	/**
	 * Switches the visible panels, title, status text and quit label for one state: 0 first login,
	 * 1 bind, 2 retrieve, 3 login with clarification, 4 retrieve with optional report, 5 account
	 * error. Any other value changes only mType.
	 */
	private void setState(int type) {
		mType = type;
		if (type == 0) {
			// Login 首次登录状态
			mTitle.setText(getString(R.string.rr_title_regorretrieve));
			// State 0 hides all step panels but leaves mClarifyUser as it is in the layout.
			setStateString(-1, "");
			mQuit.setText(R.string.rr_btn_quit);
			mStep1.setVisibility(View.GONE);
			mStep2_Bind.setVisibility(View.GONE);
			mStep2_Retrieve.setVisibility(View.GONE);
			TextView tvSN = (TextView) findViewById(R.id.rr_sn);
			tvSN.setText(ChipHelper.getChipID());

		} else if (type == 1) {
			// Bind
			mTitle.setText(String.format(getString(R.string.rr_title_bind),
					UserInfo.getQID()));
			setStateString(-1, getString(R.string.rr_state_bind));
			mQuit.setText(R.string.rr_btn_later);
			mClarifyUser.setVisibility(View.GONE);
			mStep1.setVisibility(View.GONE);
			mStep2_Bind.setVisibility(View.VISIBLE);
			// Starts the inactivity countdown handled by mHandler.
			mHandler.sendEmptyMessageDelayed(NOACTION, Const.SECOND);
		} else if (type == 2) {
			// isOldUer
			mTitle.setText(getString(R.string.rr_title_retrieve));
			setStateString(-1, getIntent().getStringExtra("msg") + "\r\n"
					+ getString(R.string.rr_state_retrieve));
			mQuit.setText(R.string.rr_btn_quit);
			mClarifyUser.setVisibility(View.GONE);
			mStep1.setVisibility(View.GONE);
			mStep2_Retrieve.setVisibility(View.VISIBLE);
		} else if (type == 3) {
			mTitle.setText(getString(R.string.rr_title_regorretrieve));
			setStateString(1, getIntent().getStringExtra("msg") + "\r\n"
					+ getString(R.string.rr_state_retrieve));
			mQYID.setText(UserInfo.getQID());
			mQuit.setText(R.string.rr_btn_quit);
			// By default the id field is editable and the clarify panel is shown first; mIsOldUser
			// then moves on to step 1. When changing is not allowed, step 1 is shown directly with
			// the id locked.
			if (getIntent().getBooleanExtra("canChangeUser", true)) {
				mQYID.setEnabled(true);// 当前用户号码可输入，可修改
				mClarifyUser.setVisibility(View.VISIBLE);
				mStep1.setVisibility(View.GONE);
			} else {
				mQYID.setEnabled(false);// 当前用户号码不可输入，不可修改
				mClarifyUser.setVisibility(View.GONE);
				mStep1.setVisibility(View.VISIBLE);
			}
			mStep2_Bind.setVisibility(View.GONE);
			mStep2_Retrieve.setVisibility(View.GONE);
			TextView tvSN = (TextView) findViewById(R.id.rr_sn);
			tvSN.setText(ChipHelper.getChipID());
		} else if (type == 4) {
			mTitle.setText(getString(R.string.rr_title_regorretrieve));
			setStateString(1, UserInfo.getQID() + "\r\n"
					+ getIntent().getStringExtra("msg") + "\r\n");
			mQuit.setText(R.string.rr_btn_quit);
			mStep1.setVisibility(View.GONE);
			mStep2_Bind.setVisibility(View.GONE);
			mStep2_Retrieve.setVisibility(View.VISIBLE);
			// Only the report path is offered here, because all three retrieve buttons are hidden
			// even though their panel is visible.
			mRetrieveByPhone.setVisibility(View.GONE);
			mRetrieveByEmail.setVisibility(View.GONE);
			mRetrieveByWeixin.setVisibility(View.GONE);
			TextView tvSN = (TextView) findViewById(R.id.rr_sn);
			tvSN.setText(ChipHelper.getChipID());
			// 申诉按钮
			if (getIntent().getBooleanExtra("allowReport", false)) {
				mUserReport.setVisibility(View.VISIBLE);
			} else {
				mUserReport.setVisibility(View.INVISIBLE);
			}
		} else if (type == 5) {
			// 账户有误，请联系供应商
			mTitle.setText(R.string.rr_error_account_error);
			setStateString(
					1,
					UserInfo.getQID()
							+ "\r\n"
							+ getIntent().getStringExtra("msg")
							+ "\r\n"
							+ getString(R.string.rr_error_connect_supplier));
			mClarifyUser.setVisibility(View.GONE);
			mStep1.setVisibility(View.GONE);
			mStep2_Bind.setVisibility(View.GONE);
			mStep2_Retrieve.setVisibility(View.GONE);
		}
	}

	/**
	 * Colours the status line by type: 0 green on black text, 1 red with white text, and any other
	 * value transparent with white text.
	 */
	public void setStateString(int type, String s) {
		if (type == 0) {
			mState.setBackgroundColor(Color.GREEN);
			mState.setTextColor(Color.BLACK);
		} else if (type == 1) {
			mState.setBackgroundColor(Color.RED);
			mState.setTextColor(Color.WHITE);
		} else {
			mState.setBackgroundColor(Color.TRANSPARENT);
			mState.setTextColor(Color.WHITE);
		}
		mState.setText(s);
	}

	/**
	 * Public so that other components can close this screen with RESULT_OK.
	 */
	public void callback() {
		setResult(RESULT_OK, null);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key cancels the countdown and resets the quit label to drop the count. It returns
		// false, so this method reports the key as not consumed.
		mHandler.removeMessages(NOACTION);
		if (mType == 1) {
			mQuit.setText(R.string.rr_btn_later);
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		// Choosing a bind method stops the countdown and replaces the bind panel with the fragment
		// for that method.
		mHandler.removeMessages(NOACTION);
		mStep2_Bind.setVisibility(View.GONE);
		mQuit.setText(R.string.rr_btn_later);
		if (v.getId() == R.id.rr_btn_bindbyphone) {
			setFragmentState(0);
		} else if (v.getId() == R.id.rr_btn_bindbyemail) {
			setFragmentState(1);
		} else if (v.getId() == R.id.rr_btn_bindbyweixin) {
			setFragmentState(2);
		}
	}
}
