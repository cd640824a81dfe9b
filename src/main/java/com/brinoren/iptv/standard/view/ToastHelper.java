/*
 * Shows a long toast, either around a custom view, which supplies the context, or as plain text
 * for the given context.
 */
package com.brinoren.iptv.standard.view;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

public class ToastHelper {

	public static void showToast(View view) {
		Toast toast = new Toast(view.getContext());
		toast.setView(view);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}
}
