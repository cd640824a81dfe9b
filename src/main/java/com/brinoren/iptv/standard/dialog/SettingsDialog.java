/*
 * Shows a settings panel whose toggles mirror fields on the IptvApplication object, plus buttons
 * for language, TV logo refresh, data wipe, network test, version check and closing. onCreate
 * binds the views and handlers, then loadSettings copies the application fields into the toggles.
 * When the dialog stops, saveSettings writes the toggles back to the application and to the
 * "settings" shared preferences, unless the clear-data action has set skipSave. The version check
 * posts a JSON request, parses the JSON reply and passes a newer version's URL to
 * doNewVersionUpdate, which downloads it through DownloadFileTask behind a progress dialog.
 */
package com.brinoren.iptv.standard.dialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.brinoren.iptv.standard.BuildConfig;
import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.NetTest;
import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.adapter.FccsServer;
import com.brinoren.iptv.standard.io.FileHelper;
import com.brinoren.iptv.standard.io.ZipExtractorTask;
import com.brinoren.iptv.standard.net.DownloaderTask;
import com.brinoren.iptv.standard.net.NetHelper;
import com.brinoren.iptv.standard.update.DownloadFileTask;
import com.brinoren.iptv.standard.update.UpdateHelper;
import com.brinoren.iptv.standard.utils.AwaitTask;
import com.brinoren.iptv.standard.utils.Const;
import com.brinoren.iptv.standard.utils.SystemHelper;
import com.brinoren.iptv.standard.view.BaseDialog;
import com.brinoren.iptv.standard.view.Language;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsDialog extends BaseDialog {
	private ToggleButton mDigitalClock, mBitRate, mEPG, mLogo, mFreeChannels,mIsFavouriteUp,mHideExpireDate;
	private ToggleButton mUseVitamio, mUseCMSServer2, mFccsAuto, mOrderByStatistics,mSelfStart;
	private Button mLanguage, mUpdateTvLogo, mClearData,mNetTest, mUpdate, mQuit;

	private IptvApplication app;
	private ProgressDialog mProgressDialog;
	private AlertDialog mUpdateDialog;
	/**
	 * Set only by the clear-data confirmation, so that onStop does not write the current toggle
	 * values back after app.clearSettings has reset them.
	 */
	private boolean skipSave = false;
	/**
	 * Ends with a slash, so appending a bare file name gives a full path inside the app's files
	 * directory.
	 */
	private String LocalDataPath;

	public SettingsDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings);
		    mContext.getApplicationInfo(); 
		    LocalDataPath =  mContext.getFilesDir().getAbsolutePath()+"/";
		

		setWidth();
		setTitle(mContext.getString(R.string.settings));

		app = (IptvApplication) mContext.getApplicationContext();

		mDigitalClock = (ToggleButton) findViewById(R.id.settings_digitalclock);
		mBitRate = (ToggleButton) findViewById(R.id.settings_bitrate);
		mEPG = (ToggleButton) findViewById(R.id.settings_epg);
		mLogo = (ToggleButton) findViewById(R.id.settings_logo);
		mFreeChannels = (ToggleButton) findViewById(R.id.settings_free);
		mIsFavouriteUp = (ToggleButton) findViewById(R.id.settings_favourite_up);
		mHideExpireDate= (ToggleButton) findViewById(R.id.settings_hide_expire_date);
		mUseVitamio = (ToggleButton) findViewById(R.id.settings_usevitamio);
		mUseCMSServer2 = (ToggleButton) findViewById(R.id.settings_usecmsserver2);
		mFccsAuto = (ToggleButton) findViewById(R.id.settings_fccs);
		mOrderByStatistics = (ToggleButton) findViewById(R.id.settings_orderby);
		mSelfStart = (ToggleButton) findViewById(R.id.settings_selfstart);

		mLanguage = (Button) findViewById(R.id.settings_language);
		mUpdateTvLogo = (Button) findViewById(R.id.settings_update_tvlogo);
		mClearData = (Button) findViewById(R.id.settings_clear_data);
		mNetTest = (Button) findViewById(R.id.settings_net_test);
		mUpdate = (Button) findViewById(R.id.settings_update);
		mQuit = (Button) findViewById(R.id.settings_quit);

		// lite 版本隐藏 vitamio 选项
		if (BuildConfig.FLAVOR.equals("lite")) {
			mUseVitamio.setVisibility(View.GONE);
		}

		mLanguage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Language language = new Language(mContext);
				language.show();
				// The callback stores the chosen locale in IptvApplication.Language through
				// refreshLanguageDisplay; it reaches the preferences only when saveSettings runs
				// on stop.
				language.setOnLanguageChangedListener(new Language.OnLanguageChangedListener() {
					@Override
					public void OnLanguageChanged(String locale) {
						refreshLanguageDisplay(locale);
					}
				});
			}
		});

		mUpdateTvLogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String TV_Logo = app.gTV_Logo;
				
				// Downloads the app.gTV_Logo URL into the files directory. The callback ignores
				// the file name it receives and looks for the archive at LocalDataPath +
				// app.gTV_LogoPackageName instead.
				DownloaderTask dt = new DownloaderTask(TV_Logo, LocalDataPath,mContext);
				dt.setOnDownloadListener(new DownloaderTask.OnDownloadListener() {
					@Override
					public void OnDownloaded(String filename) {
						String sPackage = LocalDataPath+app.gTV_LogoPackageName;
			
						// Extracts into the same directory the archive was downloaded to; after
						// success it sets app.logoUpdated and shows a toast.
						ZipExtractorTask task = new ZipExtractorTask(sPackage,LocalDataPath, mContext, true);
						task.setOnExtractListener(new ZipExtractorTask.OnExtractListener() {

							@Override
							public void OnExtracted(String filename) {
								app.logoUpdated = true;
								Toast.makeText(mContext, R.string.tvlogo_updated, Toast.LENGTH_LONG).show();
							}
						});
						task.execute();
					}
				});
				dt.execute();
			}
		});

		mClearData.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage(R.string.settings_clear_data_warning).setTitle(R.string.title_warning)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Deletes files, clears the WebView cache and resets the
								// application settings. skipSave must be set before dismiss(),
								// because dismissing runs onStop, which would otherwise save the
								// old toggle states again.
								FileHelper.deleteAllFiles(mContext.getFilesDir());
								NetHelper.clearWebViewCache(mContext);
								app.clearSettings();

								skipSave = true;
								Toast.makeText(mContext, R.string.settings_clear_data_done, Toast.LENGTH_LONG).show();
								dismiss();
							}
						}).setNegativeButton(android.R.string.no, null);

				AlertDialog ad = builder.create();
				ad.show();
			}
		});
		
		
		mNetTest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the NetTest activity with an explicit intent; this dialog stays open
				// behind it.
				Intent intent = new Intent();
		        intent.setClass(mContext, NetTest.class);
		        mContext.startActivity(intent);

			}
		});
		

		mUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// onParse builds the request {Package, Version, locale} and returns the raw reply
				// of the POST to app.CMS_Server + Const.VersionUpdaterQYLive; onPost receives that
				// string.
				new AwaitTask<String>(new AwaitTask.ParseCallBack<String>() {
					@Override
					public String onParse() {
						int version = UpdateHelper.getVersionCode(mContext, mContext.getPackageName());
						JSONObject j = new JSONObject();
						try {
							j.put("Package", SystemHelper.getFakePackageName(app.getPackageName()));
							j.put("Version", version);
							j.put("locale", SystemHelper.getLocale(mContext));
						} catch (JSONException e) {
							e.printStackTrace();
						}

						return NetHelper.HttpPost_Json(app.CMS_Server + Const.VersionUpdaterQYLive, j.toString());
					}
				}, new AwaitTask.PostCallBack<String>() {
					@Override
					public void onPost(String result) {
						// A null or empty reply ends the check with no message to the user.
						if (result == null || result.equals(""))
							return;

						int versionCode = UpdateHelper.getVersionCode(mContext, mContext.getPackageName());

						StringBuilder UpdateMessage = new StringBuilder();
						UpdateMessage.append("");

						try {
							// A missing "Version" or "Package" key, or a malformed reply, throws
							// into the outer catch, and nothing is shown.
							JSONObject jsonResult = new JSONObject(result);
							int version = jsonResult.getInt("Version");// 版本
							String p = jsonResult.getString("Package");

							if (jsonResult.has("UpdateInfo")) {
								UpdateMessage.append(jsonResult.getString("UpdateInfo"));
								UpdateMessage.append("\n");
								UpdateMessage.append("");
							}

							String url = null;
							// A missing or JSON-null "Url" is treated as "already the latest
							// version".
							if (jsonResult.has("Url") && !jsonResult.isNull("Url")){							
								url = jsonResult.getString("Url");
							}

							String alreadyLatest = String.format(mContext.getString(R.string.settings_update_latest_already), versionCode);
							if (url != null) {
								// If the package name does not match, nothing is shown. Example:
								// the server reports Version 12 and 11 is installed, so the update
								// dialog opens; if it reports 11, the "latest" toast appears.
								if (SystemHelper.getFakePackageName(app.getPackageName()).equals(p)) {
									if (version > versionCode) {
										// 有新版本
										doNewVersionUpdate(url, UpdateMessage.toString());
									}else {
										// 已经是最新版
										Toast.makeText(mContext, alreadyLatest, Toast.LENGTH_LONG).show();
									}
								}


							} else {
								// 已经是最新版
								Toast.makeText(mContext, alreadyLatest, Toast.LENGTH_LONG).show();
							}
						} catch (Exception ex) {
						}
					}
				}).execute();
			}
		});

		mQuit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// Gives the Quit button the initial focus.
		mQuit.requestFocusFromTouch();

		// Runs last because it dereferences every view bound above.
		loadSettings();
	}

	/**
	 * Also calls refreshLanguageDisplay, which reassigns IptvApplication.Language from
	 * app.Language and relabels the language button.
	 */
	public void loadSettings() {
		mDigitalClock.setChecked(app.display_DigitalClock);
		mBitRate.setChecked(app.display_BitRate);
		mEPG.setChecked(app.display_EPG);
		mLogo.setChecked(app.display_Logo);
		mFreeChannels.setChecked(app.display_Free);
		mIsFavouriteUp.setChecked(app.display_favouriteUp);
		mHideExpireDate.setChecked(app.hide_expire_date);
		mUseVitamio.setChecked(app.useVitamio);
		mUseCMSServer2.setChecked(app.useCMS_Server2);
		mUseCMSServer2.setChecked(app.useCMS_Server2);
		mFccsAuto.setChecked(app.fccsAuto);
		mOrderByStatistics.setChecked(app.orderByStatistics);
		mSelfStart.setChecked(app.selfStart);

		refreshLanguageDisplay(app.Language);
	}

	/**
	 * Updates the in-memory application fields first and then the "settings" preferences. Each
	 * toggle key receives the same value as its field. "FccsCurrent" comes from FccsServer, not
	 * from a toggle, and "Locale" from the static IptvApplication.Language.
	 */
	public void saveSettings() {
		app.display_DigitalClock = mDigitalClock.isChecked();
		app.display_BitRate = mBitRate.isChecked();
		app.display_EPG = mEPG.isChecked();
		app.display_Logo = mLogo.isChecked();
		app.display_Free = mFreeChannels.isChecked();
		app.display_favouriteUp=mIsFavouriteUp.isChecked();
		app.hide_expire_date=mHideExpireDate.isChecked();
		app.useVitamio = mUseVitamio.isChecked();
		app.useCMS_Server2 = mUseCMSServer2.isChecked();
		app.fccsAuto = mFccsAuto.isChecked();
		app.orderByStatistics = mOrderByStatistics.isChecked();
		app.selfStart = mSelfStart.isChecked();

		SharedPreferences sp = mContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putBoolean("DigitalClock", mDigitalClock.isChecked());
		edit.putBoolean("BitRate", mBitRate.isChecked());
		edit.putBoolean("EPG", mEPG.isChecked());
		edit.putBoolean("Logo", mLogo.isChecked());
		edit.putBoolean("FreeChannels", mFreeChannels.isChecked());
		edit.putBoolean("FavouriteUp", mIsFavouriteUp.isChecked());
		edit.putBoolean("HideExpireDate", mHideExpireDate.isChecked());
		edit.putBoolean("UseVitamio", mUseVitamio.isChecked());
		edit.putBoolean("UseCMSServer2", mUseCMSServer2.isChecked());
		edit.putBoolean("FccsAuto", mFccsAuto.isChecked());
		edit.putString("FccsCurrent", FccsServer.getFccsServer());
		edit.putBoolean("OrderBy", mOrderByStatistics.isChecked());
		edit.putBoolean("SelfStart", mSelfStart.isChecked());

		edit.putString("Locale", IptvApplication.Language);
		// commit() writes synchronously; its boolean success result is not checked.
		edit.commit();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Both dismiss() and the dialog leaving the screen reach this point, so saving happens on
		// every normal close.
		if (!skipSave) {
			saveSettings();
		}
	}

	/**
	 * Stores the locale code, then shows the string returned by SystemHelper.switchLanguage after
	 * the label, as "<settings_language> - <returned text>".
	 */
	private void refreshLanguageDisplay(String language) {
		IptvApplication.Language = language;
		language = SystemHelper.switchLanguage(mContext, IptvApplication.Language);
		mLanguage.setText(mContext.getResources().getString(R.string.settings_language) + " - " + language);
	}

	/**
	 * 弹出新版本更新的消息窗口
	 * 
	 * @param versionUrl 安装包下载地址
	 * @param versionMsg 更新说明
	 */
	private void doNewVersionUpdate(String versionUrl, String versionMsg) {
		String fileName = versionUrl.substring(versionUrl.lastIndexOf("/"));

		// Stored in a field so that the negative button's listener can dismiss this same dialog.
		mUpdateDialog = new AlertDialog.Builder(mContext).setTitle(R.string.title_has_new_version)
				.setMessage(versionMsg).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A non-cancelable progress bar from 0 to 100 is passed to
						// DownloadFileTask, which receives the URL and the file name as its
						// parameters.
						mProgressDialog = new ProgressDialog(mContext);
						mProgressDialog.setMessage(mContext.getString(R.string.loading_update));
						mProgressDialog.setIndeterminate(false);
						mProgressDialog.setMax(100);
						mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						mProgressDialog.setCancelable(false);
						mProgressDialog.show();

						new DownloadFileTask(mProgressDialog).execute(versionUrl, fileName);
					}
				}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						mUpdateDialog.dismiss();
					}
				}).show();
	}
}
