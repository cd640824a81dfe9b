/*
 * A dialog that keeps the context it was built with, can set its window width from the screen
 * width, and closes itself on Back or Escape.
 */
package com.brinoren.iptv.standard.view;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.brinoren.iptv.standard.utils.SystemHelper;

public class BaseDialog extends Dialog {

	/**
	 * The context this dialog was constructed with.
	 */
	protected Context mContext;
	
	public BaseDialog(Context context) {
		super(context);
		mContext = context;
	}

	public void setWidth() {
		Window dialogWindow = this.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		
		// Division comes first, so the width rounds down: a 1000 px screen gives 1000 / 3 * 2 =
		// 333 * 2 = 666 px.
		lp.width = SystemHelper.getScreenWidth(mContext) / 3 * 2;
		dialogWindow.setAttributes(lp);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_ESCAPE:
				dismiss();
				break;
			}
		}
		// Returns false even after dismissing, so the key is reported as not handled.
		return false;
	}
}
