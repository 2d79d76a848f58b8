/*
 * Shows a fixed "Auto-Test Results" title with the message passed under BUNDLE_KEY_MESSAGE, and
 * closes when OK is pressed.
 */
package com.teltario.service.cloudstorage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shows Auto-Test Results Activity 
 *
 */
public class AutoTestResultsDialogActivity extends Activity {
	
	/**
	 * Senders must put their text under this same key; the field is not final, so changing it at
	 * runtime changes which extra is read.
	 */
	public static String BUNDLE_KEY_MESSAGE="key_message";
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.autotest_result_dialog_activity);
		Intent i = getIntent();
		
		TextView tvTitle = (TextView)findViewById(R.id.title);
		tvTitle.setText("Auto-Test Results");
		
		TextView tvMsg = (TextView)findViewById(R.id.msg);
		// Null when the launching intent has no such extra.
		String msg = i.getStringExtra(BUNDLE_KEY_MESSAGE);
		tvMsg.setText(msg);
		  
		Button btnOK = (Button)findViewById(R.id.ok);
		btnOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}
}
