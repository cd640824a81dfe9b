/*
 * Activity that only shows SettingsDialog: onCreate reads the chip ID and loads saved settings
 * into the application, onResume opens the dialog, and dismissing it finishes the activity.
 */
package com.brinoren.iptv.standard;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.brinoren.iptv.standard.chiphelper.ChipHelper;
import com.brinoren.iptv.standard.dialog.SettingsDialog;

public class IptvSettings extends Activity {
	IptvApplication app = null;
	private SettingsDialog mDialog = null;
	@Override  
	public void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);
		
		ChipHelper.getChipID();
		
	    app = (IptvApplication)(getApplication());
	    app.loadSettings();
	}
	
	@Override  
	protected void onResume() {  
		super.onResume();
		showDialog();
	}
	
	@Override  
	protected void onPause() {  
		super.onPause();
		// The dialog shown at resume stays, so no second one opens here. Dismissing it finishes
		// the activity.
		showDialog();
	}

	private void showDialog() {
		// mDialog is never set back to null, so each activity instance creates at most one dialog
		// and later calls return here.
		if (mDialog != null)
			return;
		mDialog = new SettingsDialog(this);
	    mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
	    	@Override
	    	public void onDismiss(DialogInterface dialog) {
	    		finish();
	    	}
		});
		mDialog.show();
	}
}
