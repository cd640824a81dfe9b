/*
 * Dialog listing four interface languages; tapping one reports a locale string to the listener and
 * closes the dialog. Positions map in list order to zh_CN, zh_TW, en_US and th_TH, and any other
 * position falls back to zh_CN.
 */
package com.brinoren.iptv.standard.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brinoren.iptv.standard.R;

import java.util.Locale;

public class Language extends BaseDialog {

	private ListView mlvLanguage;

	public interface OnLanguageChangedListener {
		void OnLanguageChanged(String language);
	}

	private OnLanguageChangedListener onLanguageChangedListener;

	public void setOnLanguageChangedListener(OnLanguageChangedListener onLanguageChangedListener) {
		this.onLanguageChangedListener = onLanguageChangedListener;
	}

	public Language(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.language);
		setWidth();
		setTitle(R.string.settings_language);
		mlvLanguage = (ListView) findViewById(R.id.language_list);
		// Switch positions must follow the order of the labels in the adapter below.
		mlvLanguage.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String language = Locale.CHINA.toString();
				switch (position) {

				case 1:
					language = Locale.TAIWAN.toString();
					break;
				case 2:
					language = Locale.US.toString();
					break;
				case 3:
					language = "th_TH";
					break;
				case 0:
				default:
					language = Locale.CHINA.toString();
					break;
				}

				// The listener is notified before dismiss, so it runs while the dialog is still
				// showing.
				if (onLanguageChangedListener != null)
					onLanguageChangedListener.OnLanguageChanged(language);

				dismiss();
			}
		});

		// Labels are in the same order as the switch cases: Simplified Chinese, Traditional
		// Chinese, English, Thai.
		mlvLanguage.setAdapter(new ArrayAdapter<Object>(mContext, R.layout.language_listitem, R.id.language_text, new String[] { "简体中文", "繁體中文",
				"English", "Thai" }));
	}
}
