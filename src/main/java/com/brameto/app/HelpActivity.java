/*
 * Shows the help text with zoom buttons that change its font size, and returns to the logon screen
 * from the menu's back item or the Back key. Its size counter is static and separate from the
 * about screen's, so each screen remembers its own size.
 */
package com.brameto.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.ZoomControls;

public class HelpActivity extends Activity {

	/**
	 * Font size in sp for every instance of this class; zoom-in has no upper limit, zoom-out stops
	 * at 16.
	 */
	static long size = 16;
	TextView content = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        
        // Content must be found before the zoom listeners run, because both of them resize it.
        content = findViewById(R.id.helptext);
        content.setText(getString(R.string.help_detail));
        zoomControls = findViewById(R.id.zoomcontrols);
        zoomControls.setOnZoomInClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				size += 2;
				content.setTextSize(size);
			}			
		});
        zoomControls.setOnZoomOutClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				// From 18 a zoom-out gives 16; from 16 the check fails and the size stays put.
				if((size-2)>=16){
					size -= 2;
					content.setTextSize(size);
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.cprmenu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case R.id.cprback:
			Intent intent = new Intent();
			intent.setClass(this, MTLogon.class);
			startActivity(intent);
			HelpActivity.this.finish();
			break;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean onKeyDown;
		// Back key repeats the menu's back action: open the logon screen, then finish this one.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			Intent intent = new Intent();
			intent.setClass(this, MTLogon.class);
			startActivity(intent);
			HelpActivity.this.finish();
			onKeyDown = true;
		}
		else{
			onKeyDown = super.onKeyDown(keyCode, event);
		}
		return onKeyDown;
	}
	private ZoomControls zoomControls;
	
}
