/*
 * Shows the about text with zoom buttons that enlarge or shrink its font, and returns to the logon
 * screen from the back menu item or the Back key. The font size is a static field, so a size
 * chosen here is kept for later openings while the process lives.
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

public class Copyright extends Activity {

	/**
	 * Text size in sp shared by every instance of this screen; each zoom step changes it by 2, and
	 * zoom-out never takes it below 16.
	 */
	static long size = 16;
	TextView content = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.copyright);
        
        content = findViewById(R.id.cprtv);
        content.setText(getString(R.string.about));
        
        // The stored size is not applied at creation, so the text keeps its layout size until the
        // first zoom click.
        zoomControls = findViewById(R.id.zoomcontrols);
        zoomControls.setOnZoomInClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				size += 2;
				content.setTextSize(size);
			}			
		});
        zoomControls.setOnZoomOutClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				// Shrink only while the result stays at least 16: from 20 it goes to 18, but at 16
				// nothing changes.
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
			Copyright.this.finish();
			break;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean onKeyDown;
		// Back starts a new logon screen and finishes this one instead of the default handling.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			Intent intent = new Intent();
			intent.setClass(this, MTLogon.class);
			startActivity(intent);
			Copyright.this.finish();
			onKeyDown = true;
		}
		else{
			onKeyDown = super.onKeyDown(keyCode, event);
		}
		return onKeyDown;
	}
	private ZoomControls zoomControls;
	
}
