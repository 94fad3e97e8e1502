/*
 * Edits two options used after a successful logon: btCtrl, which makes the logon screen disable
 * Bluetooth, and lgsExit, which makes it finish. The stored values are loaded through JalleDorInfo
 * into the checkboxes; the OK menu item writes both back as one tagged string, and back or the
 * Back key returns to the logon screen without saving.
 */
package com.brameto.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.Toast;

import com.jalledor.info.JalleDorInfo;

public class JalleDorActivity extends Activity{

	CheckBox btCtrl = null;
	CheckBox lgsExit = null;
	/**
	 * After LoadInfo, si exposes btCtrl and lgsExit as strings that are compared with "true".
	 */
	JalleDorInfo si = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jalledor);
		btCtrl = findViewById(R.id.btCtrl);
		lgsExit = findViewById(R.id.lgsExit);
		si = new JalleDorInfo(this);
		si.LoadInfo();
		// Only the exact string "true" checks a box; any other stored text leaves it unchecked.
		if(si.btCtrl.equals("true")){
			btCtrl.setChecked(true);
		}
		else{
			btCtrl.setChecked(false);
		}
		if(si.lgsExit.equals("true")){
			lgsExit.setChecked(true);
		}
		else{
			lgsExit.setChecked(false);
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.lgsmenu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case R.id.lgsOK:
			/*
			 * 保存所有选项内容
			 */
			String content = "<BTC>" + btCtrl.isChecked() + "</BTC><LGE>" + lgsExit.isChecked() + "</LGE>";
			// Both checked gives <BTC>true</BTC><LGE>true</LGE>; booleans concatenate as exactly
			// "true" or "false", which matches the comparison in onCreate.
			si.Save(content);
			Toast.makeText(this, "已保存认证设置", Toast.LENGTH_LONG).show();
			break;
		// Unsaved checkbox changes are dropped here, since only lgsOK calls Save.
		case R.id.lgsback:
			/*
			 * 返回不作修改
			 */
			Intent backIntent = new Intent();
			backIntent.setClass(this, MTLogon.class);
			startActivity(backIntent);
			JalleDorActivity.this.finish();
			break;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean onKeyDown;
		// Back key behaves like the back menu item and also discards changes.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			Intent backIntent = new Intent();
			backIntent.setClass(this, MTLogon.class);
			startActivity(backIntent);
			JalleDorActivity.this.finish();
			onKeyDown = true;
		}
		else{
			onKeyDown = super.onKeyDown(keyCode, event);
		}
		return onKeyDown;
	}

}
