package com.brinoren.iptv.standard;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.brinoren.iptv.standard.chiphelper.ChipHelper;
import com.brinoren.iptv.standard.dialog.SettingsDialog;

public class IptvSettings extends Activity {
	IptvApplication app = null;
	@Override  
	public void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);
		
		ChipHelper.getChipID();
		
	    app = (IptvApplication)(getApplication());
	    // Preferences are loaded into the app fields before onResume shows the dialog.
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
		// A dialog is shown on both resume and pause. Dismissing any of them finishes the
		// activity.
		showDialog();
	}

	private void showDialog() {
		SettingsDialog dialog = new SettingsDialog(this);
	    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
	    	@Override
	    	public void onDismiss(DialogInterface arg0) {
	    		finish();
	    	}
		});
		dialog.show();
	}
}
