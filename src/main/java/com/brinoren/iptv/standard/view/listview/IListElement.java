/*
 * Contract for a list entry: the layout it inflates, how it fills a view from that layout, and
 * whether it accepts clicks.
 */
package com.brinoren.iptv.standard.view.listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public interface IListElement {

    int getLayoutId();

    View getViewForListElement(LayoutInflater inflater, Context context, View layout);

    boolean isClickable();

}
