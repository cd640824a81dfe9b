/*
 * List row for a section heading. Each call inflates a new listview_item_section view rather than
 * reusing the passed layout, and writes the text given to setText into section_title.
 */
package com.brinoren.iptv.standard.view.listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brinoren.iptv.standard.R;

/**
 * A header row of a list; not clickable.
 */
public class SectionListElement implements IListElement {
	private String mText;

	public void setText(String text) {
		mText = text;
	}

	@Override
	public int getLayoutId() {
		return R.layout.listview_item_section;
	}

	@Override
	public View getViewForListElement(LayoutInflater inflater, Context context, View layout) {
		View view = inflater.inflate(getLayoutId(), null);
		TextView tv = (TextView) view.findViewById(R.id.section_title);
		tv.setText(mText);
		return view;
	}

	@Override
	public boolean isClickable() {
		return false;
	}
}
